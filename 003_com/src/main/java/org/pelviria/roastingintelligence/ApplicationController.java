package org.pelviria.roastingintelligence;

import java.util.List;

import org.pelviria.roastingintelligence.listener.MessageListener;

/**
 * The front end the application runs with (JavaFX windows or the console). It receives the
 * messages of the RoastingManager and drives the roasts.
 */
public interface ApplicationController extends MessageListener {

    /**
     * @param setupWarnings warnings from setting up the measurement sources, to show the user
     */
    void start(List<String> setupWarnings) throws Throwable;

    /**
     * Ends the application; the shutdown hook does the final saving and exits.
     */
    void close();

    /**
     * close runs the hook given here, so it must be set before close is called if the final saving
     * is to happen.
     */
    void setShutdownHook(Runnable shutdownHook);

    /**
     * @return false if the roast could not be started
     */
    boolean startRoasting();

    /**
     * The roast stays open after stopping; finishRoasting saves it.
     */
    void stopRoasting();

    /**
     * Saves the stopped roast.
     */
    void finishRoasting();
}
