// Stand-in for digitalpetri's EtherNet/IP client (com.digitalpetri.enip), which no Maven registry serves.

package com.digitalpetri.enip;

import java.time.Duration;

public final class EtherNetIpClientConfig {

    private final String hostname;
    private final int vendorId;
    private final int serialNumber;

    private EtherNetIpClientConfig(Builder b) {
        hostname = b.hostname;
        vendorId = b.vendorId;
        serialNumber = b.serialNumber;
    }

    public static Builder builder(String hostname) {
        return new Builder(hostname);
    }

    public String getHostname() {
        return hostname;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public static final class Builder {

        private final String hostname;
        private int vendorId;
        private int serialNumber;

        private Builder(String hostname) {
            this.hostname = hostname;
        }

        public Builder setVendorId(int vendorId) {
            this.vendorId = vendorId;
            return this;
        }

        public Builder setSerialNumber(int serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        /**
         * The timeout is ignored here, so the built config holds none, whereas the library's
         * builder keeps it for the client.
         */
        public Builder setTimeout(Duration timeout) {
            return this;
        }

        public EtherNetIpClientConfig build() {
            return new EtherNetIpClientConfig(this);
        }
    }
}
