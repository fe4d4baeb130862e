/*
 * Extends the JavaFX tooltip so it can show a keyboard shortcut as its graphic and place itself
 * relative to the node it is installed on. Setting the shortcut property replaces the graphic with
 * a KeyCodeCombinationLabel, or clears it for null. When shown, it first shows at the requested
 * anchor so its skin and size exist. It then looks for the node carrying this tooltip in the owner
 * scene and shows again below that node, or above it when there is no room, centred horizontally.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.layout.Region;
import javafx.stage.PopupWindow;
import javafx.stage.Screen;
import javafx.stage.Window;

public class Tooltip extends javafx.scene.control.Tooltip
{
	/**
	 * Vertical offset between the owner node and the tooltip.
	 */
	public static final double VERTICAL_OFFSET = 6;

	/**
	 * The initial value is null, so the constructor's setShortcut(null) causes no invalidation and
	 * the graphic stays empty.
	 */
	private final ObjectProperty<KeyboardShortcut> shortcut = new SimpleObjectProperty<KeyboardShortcut>(this, "shortcut", null)
	{
		@Override
		protected void invalidated()
		{
			setGraphic(get() == null ? null : new KeyCodeCombinationLabel(get().getKeyCodeCombination()));
		}
	};

	public Tooltip()
	{
		this(null, null);
	}

	public Tooltip(String text)
	{
		this(text, null);
	}

	public Tooltip(String text, KeyboardShortcut shortcut)
	{
		super(text);

		init(shortcut);
	}

	public KeyboardShortcut getShortcut()
	{
		return shortcut.get();
	}

	public void setShortcut(KeyboardShortcut keyboardShortcut)
	{
		shortcut.set(keyboardShortcut);
	}

	public ObjectProperty<KeyboardShortcut> shortcutProperty()
	{
		return shortcut;
	}

	@Override
	public void show(Window ownerWindow, double anchorX, double anchorY)
	{
		super.show(ownerWindow, anchorX, anchorY);

		// Matches the node whose properties map holds this instance under the key
		// "javafx.scene.control.Tooltip". When no node matches, the tooltip stays at the anchor
		// passed in.
		JavaFxUtil.newRecursiveChildrenStream(ownerWindow.getScene().getRoot())
				// find node that has this tooltip
				.filter(n -> n.getProperties().get("javafx.scene.control.Tooltip") == this).findFirst().ifPresent(ownerNode -> {
					Bounds ownerBounds = ownerNode.localToScreen(ownerNode.getBoundsInLocal());
					// When the owner's bounds touch no screen, the list is empty and the first
					// placement is kept; otherwise the first screen listed gives the limits.
					ObservableList<Screen> screens = Screen.getScreensForRectangle(ownerBounds.getMinX(), ownerBounds.getMinY(), ownerBounds.getWidth(), ownerBounds.getHeight());

					if (!screens.isEmpty())
					{
						Screen screen = screens.get(0);
						Rectangle2D screenBounds = screen.getVisualBounds();

						// The skin's root region gives the size measured after the first show.
						Region region = (Region) getSkin().getNode();

						PopupWindow.AnchorLocation location = PopupWindow.AnchorLocation.CONTENT_TOP_LEFT;

						// preferably below the owner node
						double y = ownerBounds.getMaxY() + VERTICAL_OFFSET;

						// Example: owner maxY 900 gives y 906; with a region height of 40 that
						// ends at 946, past a screen maxY of 940, so y becomes owner minY minus
						// 40, minus 2, minus the offset.
						if (y + region.getHeight() > screenBounds.getMaxY())
						{
							// switch to above the owner node if beyond screen
							y = ownerBounds.getMinY() - region.getHeight() - 2.0 - VERTICAL_OFFSET;
						}

						// horizontally centered on the owner node
						double x = ownerBounds.getMinX() + (ownerBounds.getWidth() - region.getWidth()) / 2.0;

						// Only the left edge x is compared: left of the screen it aligns with the
						// owner's left edge, and right of screen maxX it aligns the tooltip's
						// right edge with the owner's right edge.
						if (x < screenBounds.getMinX())
						{
							// stick at left border if beyond
							x = ownerBounds.getMinX();
						}
						else if (x > screenBounds.getMaxX())
						{
							// stick at right border if beyond
							x = ownerBounds.getMaxX() - region.getWidth();
						}

						// The second show moves the already open popup to the corrected screen
						// point.
						super.show(ownerWindow, x, y);
					}
				});
	}

	private void init(KeyboardShortcut keyboardShortcut)
	{
		setShortcut(keyboardShortcut);
	}
}
