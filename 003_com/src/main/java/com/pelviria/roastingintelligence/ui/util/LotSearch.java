package com.pelviria.roastingintelligence.ui.util;

import javafx.scene.control.ComboBox;

import org.pelviria.roastingintelligence.model.Lot;

/**
 * Search in a lot combo box that also finds a lot by its id tag or its project's name.
 */
public class LotSearch extends ComboBoxSearch<Lot> {

    public LotSearch(ComboBox<Lot> comboBox) {
        super(comboBox);
    }

    @Override
    protected boolean matches(Lot lot, String searchTerm) {
        // The base class's match is tried first. The id tag and the project name can only add
        // hits, never remove them.
        if (super.matches(lot, searchTerm)) {
            return true;
        }
        if (lot == null) {
            return false;
        }
        // The term and both fields go through the same lower-casing and normalize, so they are
        // compared in one form. Only the term is trimmed.
        String term = normalize(searchTerm.trim().toLowerCase());
        return lot.getIdTag() != null && normalize(lot.getIdTag().toLowerCase()).contains(term)
                || lot.getProject() != null && lot.getProject().toString() != null
                        && normalize(lot.getProject().toString().toLowerCase()).contains(term);
    }
}
