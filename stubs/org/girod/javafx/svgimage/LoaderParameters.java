// Stand-in for the fxsvgimage library (org.girod.javafx.svgimage), published only on JitPack, not on a Maven registry.

package org.girod.javafx.svgimage;

public class LoaderParameters {

    /** Scale of the loaded image; values not greater than 0 leave it unscaled. */
    public double scale = -1;

    /** Whether stroke widths scale with the image. */
    public boolean scaleLineWidth = true;

    /** Class-path resource of a style sheet added to the image, or null. */
    public String styleSheets;
}
