package com.pelviria.roastingintelligence.remote.impl;

/**
 * Told whenever OAuth2Connection receives a new refresh token, so it can be stored.
 */
@FunctionalInterface
public interface OAuth2TokenHandler {

    /**
     * refreshToken is the newly received token to store in place of the earlier one.
     */
    void refreshTokenChanged(String refreshToken);
}
