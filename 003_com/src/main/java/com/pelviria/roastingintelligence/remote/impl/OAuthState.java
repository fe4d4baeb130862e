package com.pelviria.roastingintelligence.remote.impl;

import org.glassfish.jersey.client.oauth2.OAuth2CodeGrantFlow;

/**
 * Holds the OAuth2 flow in progress, shared by the login and the callback that finishes it.
 */
public final class OAuthState {

    private static final OAuthState INSTANCE = new OAuthState();

    /**
     * volatile so that a flow set on one thread is seen by the callback on another. It is null
     * until a flow is set.
     */
    private volatile OAuth2CodeGrantFlow flow;

    private OAuthState() {
    }

    public static OAuthState get() {
        return INSTANCE;
    }

    public OAuth2CodeGrantFlow getFlow() {
        return flow;
    }

    public void setFlow(OAuth2CodeGrantFlow flow) {
        this.flow = flow;
    }
}
