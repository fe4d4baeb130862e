package com.pelviria.roastingintelligence.ui.whatsnew;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.text.Text;

import org.controlsfx.control.action.Action;

/**
 * Page with a title and a text. The identifier is the number in the class name (N06_... is 6) and
 * the banner image is a resource named like the class (.svg or .png) next to it, if present.
 */
public abstract class AbstractPage implements WhatsNewPage {

    private final String title;

    private final String text;

    protected AbstractPage(String title, String text) {
        this.title = title;
        this.text = text;
    }

    @Override
    public int identifier() {
        // Takes the first run of digits: "N06_Foo" gives "06", which is 6, and "N12_V2" gives 12.
        // A name without digits is left unchanged, and parseInt then throws NumberFormatException.
        return Integer.parseInt(getClass().getSimpleName().replaceAll("^\\D*(\\d+).*$", "$1"));
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public URL image() {
        // SVG is preferred over PNG. Both names are resolved relative to the class's own package.
        URL svg = getClass().getResource(getClass().getSimpleName() + ".svg");
        return svg != null ? svg : getClass().getResource(getClass().getSimpleName() + ".png");
    }

    @Override
    public boolean needsAttention() {
        return false;
    }

    @Override
    public List<Node> contentNodes() {
        // Returns a new list with a new Text on every call, because a JavaFX node can have only
        // one parent. The list is mutable, so subclasses can add nodes.
        List<Node> nodes = new ArrayList<>();
        Text content = new Text(text);
        content.getStyleClass().add("whatsnew-page__text");
        nodes.add(content);
        return nodes;
    }

    @Override
    public Action action() {
        return null;
    }

    @Override
    public boolean disabled() {
        return false;
    }
}
