package com.pelviria.roastingintelligence.exception;

/**
 * Thrown when the browser login did not finish in time.
 */
public class LoginTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it can pass through callbacks without being declared.
     */
    public LoginTimeoutException() {
        super();
    }
}
