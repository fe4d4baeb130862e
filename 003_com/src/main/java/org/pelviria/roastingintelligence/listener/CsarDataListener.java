package org.pelviria.roastingintelligence.listener;

import com.pelviria.roastingintelligence.Data;

import java.util.Collection;

import org.pelviria.roastingintelligence.model.WorkerTask;

/**
 * Told when data from the server has arrived and when local roasts have been uploaded.
 */
public interface CsarDataListener {

    /**
     * Called with the data the server sent.
     */
    void dataReceived(Data data);

    /**
     * Called with the worker tasks received from the server.
     */
    void tasksReceived(Collection<WorkerTask> tasks);

    /**
     * A positive count reports uploaded roasts, a negative one a failed upload with its cause.
     */
    void roastsUploaded(int count, Throwable ex);
}
