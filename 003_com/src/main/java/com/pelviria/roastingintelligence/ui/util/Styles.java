package com.pelviria.roastingintelligence.ui.util;

import javafx.geometry.Insets;

/**
 * Spacing constants shared by components laid out from code.
 */
public final class Styles {

    public static final Insets INSETS_EMPTY = Insets.EMPTY;

    /**
     * 4 pixels on all four sides.
     */
    public static final Insets INSETS_SMALL = new Insets(4);

    private Styles() {
    }
}
