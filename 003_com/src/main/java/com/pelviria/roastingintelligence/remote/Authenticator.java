package com.pelviria.roastingintelligence.remote;

import jakarta.ws.rs.client.Client;

/**
 * Authenticates the requests of a REST client. The connection hands its client to open, which
 * registers what is needed to authenticate and signs in.
 */
public interface Authenticator extends AutoCloseable {

    void open(Client client);

    /**
     * Marks the credentials as no longer wanted, so close discards them on the server too.
     */
    void invalidate();

    /**
     * Narrowed from AutoCloseable so that closing throws no checked exception.
     */
    @Override
    void close();
}
