/*
 * Fans each published message out to every registered listener. listeners() hands out the live
 * copy-on-write list, so callers register listeners through it and a publish in progress iterates
 * a snapshot.
 */
package org.pelviria.roastingintelligence.listener;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractMessagePublisher {

    private final CopyOnWriteArrayList<MessageListener> _messageListeners = new CopyOnWriteArrayList<>();

    public Collection<MessageListener> listeners() {
        return _messageListeners;
    }

    protected void publishMessage(MessageListener.MessageType type, String message) {
        for (MessageListener listener : _messageListeners) {
            listener.publishMessage(type, message);
        }
    }

}
