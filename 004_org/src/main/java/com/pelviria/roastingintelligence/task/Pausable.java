/*
 * Defines a task that runs repeatedly and can be paused and resumed.
 */
package com.pelviria.roastingintelligence.task;

public interface Pausable extends Runnable {
    boolean isPaused();
    void setPaused(boolean paused);
}
