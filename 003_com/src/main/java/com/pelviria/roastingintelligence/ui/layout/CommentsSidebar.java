package com.pelviria.roastingintelligence.ui.layout;

/**
 * The comments sidebar of the main window: the comment list of the roast or between-batch log
 * (CommentsPanel, with its CommentsPanel.fxml).
 */
public class CommentsSidebar extends CommentsPanel {
}
