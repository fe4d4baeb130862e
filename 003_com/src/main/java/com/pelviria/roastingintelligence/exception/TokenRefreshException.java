package com.pelviria.roastingintelligence.exception;

/**
 * Thrown when the stored refresh token could not be exchanged for a new access token.
 */
public class TokenRefreshException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The cause is kept so the underlying failure stays visible in the stack trace.
     */
    public TokenRefreshException(String message, Throwable cause) {
        super(message, cause);
    }
}
