package org.pelviria.roastingintelligence.listener;

/**
 * Receives messages meant for the user.
 */
public interface MessageListener {

    /**
     * Severity of a message; FATAL ends the application.
     */
    enum MessageType {
        INFO, SUCCESS, WARN, ERROR, CRITICAL, FATAL
    }

    /**
     * Called with a severity and the text meant for the user.
     */
    void publishMessage(MessageType type, String message);
}
