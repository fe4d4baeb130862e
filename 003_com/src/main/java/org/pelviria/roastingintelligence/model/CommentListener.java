package org.pelviria.roastingintelligence.model;

/**
 * Notified when comments of a Commentable change.
 */
public interface CommentListener {

    void commentAdded(RoastingComment comment);

    /**
     * Called through Commentable.fireCommentUpdated after a comment was changed in place.
     */
    void commentUpdated(RoastingComment comment);

    void commentRemoved(RoastingComment comment);
}
