// Stand-in for digitalpetri's EtherNet/IP client (com.digitalpetri.enip), which no Maven registry serves.

package com.digitalpetri.enip.cip.epath;

public final class PortSegment extends EPathSegment {

    /**
     * Both arguments are dropped here; the library's segment encodes them.
     */
    public PortSegment(int portId, byte[] linkAddress) {
    }
}
