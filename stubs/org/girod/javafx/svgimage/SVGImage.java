// Stand-in for the fxsvgimage library (org.girod.javafx.svgimage), published only on JitPack, not on a Maven registry.

package org.girod.javafx.svgimage;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.transform.Scale;

public class SVGImage extends Group {

    private final double width;
    private final double height;

    SVGImage(double width, double height) {
        this.width = width;
        this.height = height;
    }

    /** The width of the image as drawn (SVG width or viewBox width, times the load scale). */
    public double getWidth() {
        return width;
    }

    /** The height of the image as drawn (SVG height or viewBox height, times the load scale). */
    public double getHeight() {
        return height;
    }

    /** A copy of this image scaled to the given width, keeping its aspect ratio (this image is emptied). */
    public SVGImage scaleTo(double width) {
        double factor = this.width > 0 ? width / this.width : 1;
        Group content = new Group(getChildren().toArray(new Node[0]));
        content.getTransforms().add(new Scale(factor, factor));
        SVGImage scaled = new SVGImage(width, height * factor);
        scaled.getChildren().add(content);
        scaled.getStyleClass().setAll(getStyleClass());
        scaled.getStylesheets().setAll(getStylesheets());
        return scaled;
    }
}
