/*
 * Provides a clickable text node that behaves like a hyperlink: it gets a hand cursor and the
 * hyperlink accessibility role, and a mouse click opens its URL. A click on an enabled node with a
 * non-blank URL marks the link visited and then hands the URL to performUrlNavigation. Addresses
 * starting with mailto: go to the desktop mail client, and any other address goes to the
 * application's document viewer, with the desktop browser as a fallback. The visited flag is
 * created lazily and drives both the :visited CSS pseudo-class and the VISITED accessibility
 * attribute.
 */
package com.pelviria.roastingintelligence.ui.components;

import java.awt.Desktop;
import java.net.URI;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.BooleanPropertyBase;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.css.PseudoClass;
import javafx.css.StyleableProperty;
import javafx.scene.AccessibleAttribute;
import javafx.scene.AccessibleRole;
import javafx.scene.Cursor;
import javafx.scene.text.Text;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HyperlinkText extends Text {

	private static final String DEFAULT_STYLE_CLASS = "hyperlink-text";
	private static final PseudoClass PSEUDO_CLASS_VISITED = PseudoClass.getPseudoClass("visited");
	private static final Logger LOGGER = LoggerFactory.getLogger(HyperlinkText.class);

	/**
	 * Holds the address to open. It is read when the click happens, so a change made after
	 * construction takes effect on the next click.
	 */
	private final StringProperty url = new SimpleStringProperty(this, "url");

	/**
	 * Stays null until visitedProperty() or setVisited() first needs it, so links that are never
	 * clicked carry no property.
	 */
	private BooleanProperty visited;

	public HyperlinkText() {
		initialize();
	}

	public HyperlinkText(String text) {
		super(text);
		initialize();
	}

	public HyperlinkText(String text, String url) {
		this(text);
		setUrl(url);
	}

	public StringProperty urlProperty() {
		return url;
	}

	public String getUrl() {
		return url.get();
	}

	public void setUrl(String url) {
		this.url.set(url);
	}

	private void initialize() {
		// Replaces every style class that Text sets up with just this one, so stylesheets can
		// target the link alone.
		getStyleClass().setAll(DEFAULT_STYLE_CLASS);
		setAccessibleRole(AccessibleRole.HYPERLINK);
		((StyleableProperty<Cursor>) cursorProperty()).applyStyle(null, Cursor.HAND);
		// Reads the URL through getUrl() on each click rather than capturing it here, because the
		// URL is usually set after initialize() runs.
		setOnMouseClicked(e -> handleClicked(getUrl()));
	}

	private void handleClicked(String url) {
		// Disabled links and blank URLs (null, empty or whitespace only) are ignored entirely:
		// they are not marked visited and nothing is opened.
		if (isDisabled() || StringUtils.isBlank(url)) {
			return;
		}
		// Setting a bound JavaFX property throws, so when visited is bound its state comes from
		// the binding and the click leaves it alone.
		if ((visited == null) || !visited.isBound()) {
			setVisited(true);
		}
		performUrlNavigation(url);
	}

	/**
	 * Both branches defer the work with Platform.runLater, so the desktop call runs after the
	 * current mouse event has been handled.
	 */
	private static void performUrlNavigation(final String url) {
		if (url.startsWith("mailto:")) {
			// open as mail
			Platform.runLater(() -> {
				try {
					Desktop.getDesktop().mail(new URI(url));
				} catch (Exception ex) {
					LOGGER.error("Error opening mail client: {}", url, ex);
				}
			});
		} else {
			// open in browser
			Platform.runLater(() -> {
				try {
					RoastingIntelligenceApp.showDocument(url);
				} catch (Exception ex) {
					// backup
					try {
						Desktop.getDesktop().browse(URI.create(url));
					} catch (Exception exx) {
						LOGGER.error("Error opening url: {}", url, exx);
					}
				}
			});
		}
	}

	public final BooleanProperty visitedProperty() {
		if (visited == null) {
			visited = new BooleanPropertyBase() {
				@Override
				protected void invalidated() {
					// Toggles the :visited pseudo-class on every change, so a stylesheet can
					// recolor links that have already been followed.
					pseudoClassStateChanged(PSEUDO_CLASS_VISITED, get());
				}

				@Override
				public Object getBean() {
					return HyperlinkText.this;
				}

				@Override
				public String getName() {
					return "visited";
				}
			};
		}
		return visited;
	}

	public final void setVisited(boolean value) {
		visitedProperty().set(value);
	}

	public final boolean isVisited() {
		// Reports false without creating the property, so simply querying the state does not
		// allocate it.
		return visited == null ? false : visited.get();
	}

	@Override
	protected Cursor getInitialCursor() {
		return Cursor.HAND;
	}

	@Override
	public Object queryAccessibleAttribute(AccessibleAttribute attribute, Object... parameters) {
		switch (attribute) {
		// Lets assistive technology report whether this link has been followed, using the same
		// flag that the CSS state uses.
		case VISITED:
			return isVisited();
		default:
			return super.queryAccessibleAttribute(attribute, parameters);
		}
	}
}
