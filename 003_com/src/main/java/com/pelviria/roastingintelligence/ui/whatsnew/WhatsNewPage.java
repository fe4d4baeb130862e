package com.pelviria.roastingintelligence.ui.whatsnew;

import java.net.URL;
import java.util.List;

import javafx.scene.Node;

import org.controlsfx.control.action.Action;

/**
 * A page of the "What's new" dialog. Pages are found through {@link java.util.ServiceLoader} and
 * shown in the order of their identifiers.
 */
public interface WhatsNewPage {

    /** Unique, ascending number of the page */
    int identifier();

    String title();

    /** Banner image (SVG or bitmap) or null */
    URL image();

    /** Marks the page's banner as needing the user's attention */
    boolean needsAttention();

    /**
     * The page's content nodes. AbstractPage builds new ones on every call.
     */
    List<Node> contentNodes();

    /** Optional action offered on the page, or null */
    Action action();

    /** A disabled page is not shown */
    boolean disabled();
}
