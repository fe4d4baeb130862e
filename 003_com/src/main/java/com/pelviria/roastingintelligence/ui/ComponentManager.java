/*
 * Saves JavaFX layout state to a Preferences node and reads it back: window bounds and maximized
 * flag, titled-pane expansion, split-pane divider positions, and plain boolean and integer
 * properties. Each store overload writes keys built from a caller-supplied name, and the matching
 * restore overload reads the same keys, using a default when nothing was stored. The split-pane
 * restore overloads work out default positions and then all hand off to the array-based restore.
 */
package com.pelviria.roastingintelligence.ui;

import java.awt.Frame;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.geometry.Point2D;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.apache.commons.lang3.SystemUtils;

/**
 * Manage the restore and store of the display of different components of the graphical interface.
 */
public class ComponentManager {

	private static final String PREF_EXPANDED = "expanded";
	private static final String PREF_POSITION = "position";
	private static final String PREF_STATE = "extendedState";
	private static final String PREF_X = "x";
	private static final String PREF_Y = "y";
	private static final String PREF_HEIGHT = "height";
	private static final String PREF_WIDTH = "width";

	private final Preferences preferences;

	public ComponentManager(Preferences preferences) {
		this.preferences = preferences;
	}

	private String getPropertyName(String key, String property) {
		return key + "." + property;
	}

	/**
	 * Builds keys such as "main.divider2.position" for key "main", qualifier "divider", index 2.
	 */
	private String getIndexedPropertyName(String key, String qualifier, String property, int index) {
		return key + "." + qualifier + Integer.toString(index) + "." + property;
	}

	/**
	 * Window bounds live under "<name>.bounds.", for example "win.bounds.x".
	 */
	private String getBoundsPropertyName(String key, String property) {
		return key + ".bounds." + property;
	}

	/**
	 * A default of -1 marks a missing value. Saved bounds are applied only when the top-left
	 * corner and the point (x+width, y+height) fall inside the same screen. For example, x=100,
	 * width=800 passes on a 1920-wide screen but fails if x=1500.
	 */
	private void restoreBoundsAndExtendedState(Stage stage, String stageName) {
		int x = preferences.getInt(getBoundsPropertyName(stageName, PREF_X), -1);
		int y = preferences.getInt(getBoundsPropertyName(stageName, PREF_Y), -1);
		int width = preferences.getInt(getBoundsPropertyName(stageName, PREF_WIDTH), -1);
		int height = preferences.getInt(getBoundsPropertyName(stageName, PREF_HEIGHT), -1);
		boolean maximized =
				preferences.getInt(getBoundsPropertyName(stageName, PREF_STATE), Frame.NORMAL) == Frame.MAXIMIZED_BOTH;
		if (x >= 0 && y >= 0 && width > 0 && height > 0) {
			for (Screen screen : Screen.getScreens()) {
				if (screen.getBounds().contains(x, y) && screen.getBounds().contains(x + width, y + height)) {
					// The maximized flag is set first, and the saved bounds are applied right
					// after it.
					if (maximized) {
						stage.setMaximized(true);
					}
					stage.setX(x);
					stage.setY(y);
					stage.setWidth(width);
					stage.setHeight(height);
					return;
				}
			}
		} else if (x == -1 && y == -1 && width == -1 && height == -1) {
			stage.sizeToScene();
		}
		// Every path that did not apply saved bounds ends here, placing the stage at the position
		// JavaFxUtil computes.
		Point2D position = JavaFxUtil.getScreenPosition(stage, null);
		stage.setX(position.getX());
		stage.setY(position.getY());
	}

	public void store(Stage stage, String stageName) {
		// Coordinates and sizes are cast to int, so any fractional part is dropped.
		preferences.putInt(getBoundsPropertyName(stageName, PREF_X), (int) stage.getX());
		preferences.putInt(getBoundsPropertyName(stageName, PREF_Y), (int) stage.getY());
		preferences.putInt(getBoundsPropertyName(stageName, PREF_WIDTH), (int) stage.getWidth());
		preferences.putInt(getBoundsPropertyName(stageName, PREF_HEIGHT), (int) stage.getHeight());
		// The AWT Frame state constants encode the maximized flag, matching the comparison in
		// restoreBoundsAndExtendedState.
		preferences.putInt(getBoundsPropertyName(stageName, PREF_STATE), stage.isMaximized() ? Frame.MAXIMIZED_BOTH : Frame.NORMAL);
	}

	public void restore(Stage stage, String stageName) {
		// On Windows the restore is queued with Platform.runLater, so it runs later on the FX
		// thread; on other systems it runs immediately.
		if (SystemUtils.IS_OS_WINDOWS) {
			Platform.runLater(() -> restoreBoundsAndExtendedState(stage, stageName));
		} else {
			restoreBoundsAndExtendedState(stage, stageName);
		}
	}

	public void store(TitledPane titledPane, String titledPaneName) {
		preferences.putBoolean(getPropertyName(titledPaneName, PREF_EXPANDED), titledPane.isExpanded());
	}

	public void restore(TitledPane titledPane, String titledPaneName) {
		// A pane with no stored state is restored expanded.
		titledPane.setExpanded(preferences.getBoolean(getPropertyName(titledPaneName, PREF_EXPANDED), true));
	}

	private String getDividerPropertyName(String key, String property, int dividerIndex) {
		return getIndexedPropertyName(key, "divider", property, dividerIndex);
	}

	public void store(SplitPane splitPane, String splitPaneName) {
		store(splitPane, splitPaneName, 0);
	}

	public void store(SplitPane splitPane, String splitPaneName, int index) {
		store(splitPane, splitPaneName, new int[] { index });
	}

	/**
	 * Every index must be a valid divider index, or getDividers().get throws.
	 */
	public void store(SplitPane splitPane, String splitPaneName, int[] indexes) {
		for (int i : indexes) {
			preferences.putDouble(getDividerPropertyName(splitPaneName, PREF_POSITION, i),
					splitPane.getDividers().get(i).getPosition());
		}
	}

	public void restore(SplitPane splitPane, String splitPaneName) {
		restore(splitPane, splitPaneName, 0, 0.5);
	}

	public void restore(SplitPane splitPane, String splitPaneName, double def) {
		restore(splitPane, splitPaneName, 0, def);
	}

	/**
	 * The default comes from the current position of other dividers. With one divider it is 0.5.
	 * With dividers [0.4, 0.8] and index 1 it is (1+0.4)/2 = 0.7, and with index 0 it is 0.8/2 =
	 * 0.4.
	 */
	public void restore(SplitPane splitPane, String splitPaneName, int index) {
		double def = 0.5;
		if (splitPane.getDividers().size() > 1) {
			if (index == 0) {
				def = splitPane.getDividers().get(1).getPosition() / 2;
			} else if (index == splitPane.getDividers().size() - 1) {
				def = (1 + splitPane.getDividers().get(0).getPosition()) / 2;
			} else {
				def = (splitPane.getDividers().get(index - 1).getPosition() + splitPane.getDividers().get(index + 1)
						.getPosition()) / 2;
			}
		}
		restore(splitPane, splitPaneName, index, def);

	}

	public void restore(SplitPane splitPane, String splitPaneName, int index, double def) {
		restore(splitPane, splitPaneName, new int[] { index }, new double[] { def });
	}

	public void restore(SplitPane splitPane, String splitPaneName, int[] indexes) {
		// The defaults split the pane evenly but follow the position in the indexes array, not the
		// divider index. With 3 dividers the step is 0.25, so indexes {0, 2} get defaults 0.25 and
		// 0.5.
		double defaultValue = 1.0 / (1 + splitPane.getDividers().size());
		double[] def = new double[indexes.length];
		for (int i = 0; i < indexes.length; ++i) {
			def[i] = (i + 1) * defaultValue;
		}
		restore(splitPane, splitPaneName, indexes, def);
	}

	/**
	 * def is read in step with indexes, so it must be at least as long.
	 */
	public void restore(SplitPane splitPane, String splitPaneName, int[] indexes, double[] def) {
		for (int i = 0; i < indexes.length; ++i) {
			int index = indexes[i];
			double value = def[i];
			splitPane.getDividers().get(index)
					.setPosition(preferences.getDouble(getDividerPropertyName(splitPaneName, PREF_POSITION, index), value));
		}
	}

	public void store(BooleanProperty prop, String propName) {
		// The property name is used as the key as-is, with no prefix or suffix.
		preferences.putBoolean(propName, prop.get());
	}

	public void restore(BooleanProperty prop, String propName, boolean def) {
		prop.set(preferences.getBoolean(propName, def));
	}

	public void store(IntegerProperty prop, String propName) {
		preferences.putInt(propName, prop.get());
	}

	public void restore(IntegerProperty prop, String propName, int def) {
		prop.set(preferences.getInt(propName, def));
	}
}
