package com.pelviria.roastingintelligence.ui.util;

import javafx.fxml.JavaFXBuilderFactory;
import javafx.util.Builder;
import javafx.util.BuilderFactory;

/**
 * Builder factory for loading FXML. The application's own components are created by the
 * FXMLLoader through their no-argument constructors; every other type is delegated to the
 * JavaFX builder factory.
 */
public class DelegatingBuilderFactory implements BuilderFactory {

    private final BuilderFactory delegate = new JavaFXBuilderFactory();

    @Override
    public Builder<?> getBuilder(Class<?> type) {
        String name = type.getName();
        if (name.startsWith("com.pelviria.") || name.startsWith("org.pelviria.")) {
            // Returning null means the FXMLLoader gets no builder and creates the object itself.
            // This covers every class under either package prefix.
            return null;
        }
        return delegate.getBuilder(type);
    }
}
