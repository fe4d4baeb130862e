// Stand-in for digitalpetri's EtherNet/IP client (com.digitalpetri.enip), which no Maven registry serves.
// It opens no connection: connect() and invoke() complete exceptionally and the state stays "NotConnected".

package com.digitalpetri.enip.cip;

import com.digitalpetri.enip.EtherNetIpClientConfig;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.services.CipService;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public class CipClient {

    private final EtherNetIpClientConfig config;

    /**
     * The connection path is dropped here; the library's client routes along it.
     */
    public CipClient(EtherNetIpClientConfig config, EPath.PaddedEPath connectionPath) {
        this.config = config;
    }

    public EtherNetIpClientConfig getConfig() {
        return config;
    }

    public String getState() {
        return "NotConnected";
    }

    public CompletableFuture<CipClient> connect() {
        return CompletableFuture.failedFuture(
                new IOException("EtherNet/IP is not available (stand-in): " + config.getHostname()));
    }

    public CompletableFuture<CipClient> disconnect() {
        return CompletableFuture.completedFuture(this);
    }

    public <T> CompletableFuture<T> invoke(CipService<T> service) {
        return CompletableFuture.failedFuture(new IOException("not connected"));
    }
}
