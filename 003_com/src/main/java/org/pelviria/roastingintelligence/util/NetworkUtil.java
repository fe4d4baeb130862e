package org.pelviria.roastingintelligence.util;

/**
 * Network address helpers.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * The network part of an address: the address with all bits beyond the prefix length
     * cleared, e.g. 192.168.1.17/24 gives 192.168.1.0.
     */
    public static byte[] getSubnetMask(byte[] address, short prefixLength) {
        byte[] network = new byte[address.length];
        for (int i = 0; i < address.length; i++) {
            // Each byte keeps between 0 and 8 leading bits. With prefix 20, byte 2 gets 4 bits and
            // mask 0xf0, and bytes 3 and on are cleared.
            int bits = Math.max(0, Math.min(8, prefixLength - i * 8));
            int mask = bits == 0 ? 0 : (0xff << (8 - bits)) & 0xff;
            network[i] = (byte) (address[i] & mask);
        }
        return network;
    }
}
