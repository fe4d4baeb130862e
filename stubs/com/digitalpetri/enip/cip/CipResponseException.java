// Stand-in for digitalpetri's EtherNet/IP client (com.digitalpetri.enip), which no Maven registry serves.

package com.digitalpetri.enip.cip;

public class CipResponseException extends Exception {

    /**
     * Additional status is dropped here; the library's exception keeps both.
     */
    public CipResponseException(int generalStatus, int[] additionalStatus) {
        super(String.format("status=0x%02X", generalStatus));
    }
}
