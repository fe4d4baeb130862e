package org.pelviria.roastingintelligence.model;

import java.util.Collection;

/**
 * Something that holds timed comments over a bean temperature curve: a running roast or the
 * between-batch phase.
 */
public interface Commentable {

    /**
     * No two comments share a time, because addComment replaces the comment with the same time.
     */
    Collection<RoastingComment> getComments();

    /**
     * @return the comment replaced by this one (same time), or null
     */
    RoastingComment addComment(RoastingComment comment);

    void removeComment(RoastingComment comment);

    /**
     * Callers change the comment themselves and then call this so the listeners learn of the
     * change.
     */
    void fireCommentUpdated(RoastingComment comment);

    void addCommentListener(CommentListener listener);

    void removeCommentListener(CommentListener listener);

    /**
     * @return the bean temperature at the given time (within 500 ms), or null
     */
    Measure getTempAtTime(long time);

    /**
     * @return the time after which the bean temperature last stayed above the given value
     */
    Long getTimeForTemp(double temp);

    /**
     * @return the time nearest to the given time at which the bean temperature reaches the value
     */
    Long getTimeForTemp(long time, double temp);

    /**
     * @return the elapsed time in ms
     */
    Long getDuration();
}
