/*
 * Splits a cell's text into JavaFX Text pieces so that each occurrence of the current search
 * string is shown bold, and shows them in a TextFlow in place of the plain label. The list cell
 * reads the text the superclass has just set and asks the static splitter for pieces. It then
 * clears that text and installs the flow as the graphic. The splitter can also be called on its
 * own with any highlight and default style.
 */
package com.pelviria.roastingintelligence.ui.util;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.apache.commons.lang3.StringUtils;

public class SearchHighlightingListCell<T> extends TranslatedListCell<T> {
    private final boolean ignoreCase;
    private final ReadOnlyStringProperty searchTextProperty;

    public static List<Text> getHighlightedTextComponents(String text, String searchText, boolean ignoreCase, String highlightStyle) {
        return getHighlightedTextComponents(text, searchText, ignoreCase, highlightStyle, null);
    }

    /**
     * When ignoreCase is set, matching runs on lowercased copies, but pieces are cut from the
     * original text by length, so its case is kept. Example: "Dark Roast" with "roast" splits into
     * tokens "dark " and "", giving "Dark " in the default style and "Roast" highlighted. Empty
     * text or search yields one piece holding the whole text.
     */
    public static List<Text> getHighlightedTextComponents(String text, String searchText, boolean ignoreCase, String highlightStyle, String defaultStyle ) {
        final List<Text> segments = new ArrayList<>();
        if ( StringUtils.isNotEmpty(searchText) && StringUtils.isNotEmpty(text) ) {

            int index = 0;
            final String actualText = ignoreCase ? text.toLowerCase() : text;
            final String actualSearchText = ignoreCase ? searchText.toLowerCase() : searchText;
            final String[] tokens = StringUtils.splitByWholeSeparatorPreserveAllTokens(actualText, actualSearchText);

            if ( StringUtils.isNotEmpty(tokens[0]) ) {
                segments.add( style( new Text(text.substring(index, index + tokens[0].length())), defaultStyle ) );
                index += tokens[0].length();
            }
            // Each token after the first follows one match, so a match piece of the search length
            // is added before it; empty tokens between adjacent matches add nothing.
            for ( int i = 1; i < tokens.length; i++ ) {
                segments.add( style(new Text(text.substring(index, index + searchText.length())), highlightStyle) );
                index += searchText.length();
                if ( StringUtils.isNotEmpty(tokens[i]) ) {
                    segments.add( style(new Text(text.substring(index, index + tokens[i].length())), defaultStyle) );
                    index += tokens[i].length();
                }
            }
        } else {
            segments.add( style(new Text(text), defaultStyle) );
        }
        return segments;
    }

    /**
     * A null or blank style leaves the Text unstyled.
     */
    private static Text style(Text text, String style) {
        if ( StringUtils.isNotBlank(style) ) {
            text.setStyle(style);
        }

        return text;
    }

    public SearchHighlightingListCell(ReadOnlyStringProperty searchTextProperty, boolean ignoreCase) {
        this(null, searchTextProperty, ignoreCase);
    }

    public SearchHighlightingListCell(String nullText, ReadOnlyStringProperty searchTextProperty, boolean ignoreCase) {
        super(nullText);
        this.searchTextProperty = searchTextProperty;
        this.ignoreCase = ignoreCase;
    }

    @Override protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);

        // Disabled cells keep the plain text set by the superclass.
        if ( isDisable() ) {
            return;
        }

        final String text = getText();
        final String searchText = searchTextProperty.get();
        final List<Text> segments = getHighlightedTextComponents( text, searchText, ignoreCase, "-fx-font-weight: bold;" );
        if (segments.isEmpty()) {
            return;
        }

        setText(null);
        setGraphic(new TextFlow(segments.toArray(new Text[0])));
    }
}
