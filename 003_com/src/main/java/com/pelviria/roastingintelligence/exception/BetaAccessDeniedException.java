package com.pelviria.roastingintelligence.exception;

/**
 * Thrown when the user is not registered in any ongoing beta program.
 */
public class BetaAccessDeniedException extends Exception {

    /**
     * Kept fixed so serialized forms stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A checked exception, so callers must handle or declare it.
     */
    public BetaAccessDeniedException() {
        super();
    }

    public BetaAccessDeniedException(String message) {
        super(message);
    }
}
