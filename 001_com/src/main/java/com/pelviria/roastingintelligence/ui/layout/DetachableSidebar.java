/*
 * An abstract BorderPane sidebar that lives in a SlidingPanel and can move into its own Stage and
 * back. showWindow records the current SlidingPanel parent, removes the sidebar from it and places
 * it in a window built on first use. hideWindow reverses this by re-adding the sidebar to that
 * recorded parent. The attach and detach buttons swap their disabled states on each move, and the
 * detached property tracks where the sidebar is. hideWindow, attach and detach rely on the parent
 * stored by an earlier showWindow.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.Tooltip;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.pelviria.roastingintelligence.util.Messages;

public abstract class DetachableSidebar extends BorderPane implements Initializable
{
	private final BooleanProperty detached = new SimpleBooleanProperty();
	@FXML
	protected VBox headerBox;
	@FXML
	protected Button attachButton;
	@FXML
	protected Button detachButton;
	private final StringProperty title = new SimpleStringProperty();
	private SlidingPanel parent;
	private Stage detachedWindow;
	private BorderPane detachedRoot;

	public DetachableSidebar()
	{
		// Any new parent other than a SlidingPanel or this sidebar's own detached root throws,
		// while a null parent during a move is allowed.
		parentProperty().addListener((s, o, n) -> {
			if (n != null)
			{
				if (!(n instanceof SlidingPanel) && n != detachedRoot)
				{
					throw new IllegalStateException(String.format("Parent of %s must not be changed!", getClass().getSimpleName()));
				}
			}
		});
	}

	@Override
	public void initialize(URL location, ResourceBundle resources)
	{
		attachButton.setTooltip(new Tooltip(Messages.m_("Attach sidebar")));
		detachButton.setTooltip(new Tooltip(Messages.m_("Detach sidebar")));
		JavaFxUtil.configureTooltips(this);
		JavaFxUtil.setDefaultLineSpacing(this);
	}

	public StringProperty titleProperty()
	{
		return title;
	}

	public String getTitle()
	{
		return title.get();
	}

	public void setTitle(String title)
	{
		this.title.set(title);
	}

	public void showWindow()
	{
		// Must be called while the sidebar sits in a SlidingPanel; the cast fails for any other
		// parent.
		parent = (SlidingPanel) getParent();
		parent.getChildren().remove(this);

		// The window and its root are built once and reused on every later detach.
		if (detachedWindow == null)
		{
			detachedRoot = new BorderPane();
			detachedRoot.getStyleClass().add("root--detached-sidebar");
			detachedWindow = new Stage();
			detachedWindow.titleProperty().bind(titleProperty());
			detachedWindow.setMinWidth(200);
			detachedWindow.setMinHeight(400);
			detachedWindow.setScene(new Scene(detachedRoot));
			detachedWindow.getScene().getStylesheets().add(JavaFxController.STYLE_SHEET);
			// Closing the window puts the sidebar back into the panel but hides it.
			detachedWindow.setOnCloseRequest(e -> {
				hideWindow();
				setVisible(false);
			});
		}

		// Accepted by the parent listener because detachedRoot is the allowed second parent.
		detachedRoot.setCenter(this);

		// Toggling instead of setting relies on the two buttons starting in opposite states;
		// hideWindow toggles them back.
		attachButton.setDisable(!attachButton.isDisabled());
		detachButton.setDisable(!detachButton.isDisabled());
		detached.set(true);
		detachedWindow.show();
	}

	@FXML
	void detach()
	{
		showWindow();
		// Calls slide on the panel the sidebar was just removed from.
		parent.slide();
	}

	public void hideWindow()
	{
		detachedWindow.hide();
		detachedRoot.setCenter(null);

		attachButton.setDisable(!attachButton.isDisabled());
		detachButton.setDisable(!detachButton.isDisabled());
		// Re-added at the end of the recorded parent's children.
		parent.getChildren().add(this);
		detached.set(false);
	}

	@FXML
	void attach()
	{
		hideWindow();
		// slide is called only when the parent is not visible.
		parent.switchPanel(this);
		if (!parent.isVisible())
		{
			parent.slide();
		}
	}

	public Stage getDetachedWindow()
	{
		return detachedWindow;
	}

	public ReadOnlyBooleanProperty detachedProperty()
	{
		return detached;
	}

	public boolean isDetached()
	{
		return detached.get();
	}
}
