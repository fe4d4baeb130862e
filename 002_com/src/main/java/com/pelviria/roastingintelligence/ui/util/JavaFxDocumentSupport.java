/*
 * Adapts JavaFX HostServices to the DocumentSupport interface, so a URI can be opened through the
 * platform's host services.
 */
package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.system.DocumentSupport;

import java.net.URI;

import javafx.application.HostServices;

public class JavaFxDocumentSupport implements DocumentSupport {

    private final HostServices hostServices;

    public JavaFxDocumentSupport(HostServices hostServices) {
        this.hostServices = hostServices;
    }

    @Override
    public void openDocument(URI uri) {
        // The URI is passed in its string form because showDocument takes a String.
        hostServices.showDocument(uri.toString());
    }
}
