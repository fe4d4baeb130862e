// Stand-in for digitalpetri's EtherNet/IP client (com.digitalpetri.enip), which no Maven registry serves.
// The stand-in holds no shared event loop or timer, so there is nothing to release.

package com.digitalpetri.enip;

public final class EtherNetIpShared {

    private EtherNetIpShared() {
    }

    public static void releaseSharedResources() {
    }
}
