/*
 * An HBox control made of a clickable switch pane and a caption label, both injected from its FXML
 * when JavaFxUtil.loadComponent runs in the constructor. A click on the switch flips the on
 * property, and a listener on that property adds or removes the toggle-switch--off style class so
 * the look follows the state. The captionPosition property reorders the two children so the label
 * sits left or right of the switch. The tooltip property installs its Tooltip on the whole control
 * rather than on one child.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.HorizontalDirection;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ToggleSwitch extends HBox implements Initializable
{
	private static final Log _log = LogFactory.getLog(ToggleSwitch.class);

	private final StringProperty text = new SimpleStringProperty();
	private final BooleanProperty on = new SimpleBooleanProperty();
	/**
	 * Starts at LEFT, and invalidated does not run for that initial value. The reordering assumes
	 * exactly two children, the label and the switch: LEFT moves the node at index 1 to the front
	 * when the label is not already first, and RIGHT moves a leading label to the end. The
	 * instanceof checks make a repeated value leave the order as it is.
	 */
	private final ObjectProperty<HorizontalDirection> captionPosition = new SimpleObjectProperty<HorizontalDirection>(HorizontalDirection.LEFT)
	{
		@Override
		protected void invalidated()
		{
			Node firstNode = ToggleSwitch.this.getChildren().get(0);

			if (get() == HorizontalDirection.LEFT && !(firstNode instanceof Label))
			{
				Node label = ToggleSwitch.this.getChildren().remove(1);
				ToggleSwitch.this.getChildren().add(0, label);
			}
			else if (get() == HorizontalDirection.RIGHT && firstNode instanceof Label)
			{
				ToggleSwitch.this.getChildren().remove(0);
				ToggleSwitch.this.getChildren().add(firstNode);
			}
		}
	};
	/**
	 * Created only on the first call to tooltipProperty, so a control that never gets a tooltip
	 * holds none.
	 */
	private ObjectProperty<javafx.scene.control.Tooltip> tooltip;
	@FXML
	private Pane switcher;
	@FXML
	private Label textLabel;

	public ToggleSwitch()
	{
		JavaFxUtil.loadComponent(this);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources)
	{
		// Each click on the switch pane inverts the current state, so two clicks restore it.
		switcher.setOnMouseClicked(e -> on.set(!on.get()));

		on.addListener((s, o, n) -> {
			if (o == n)
			{
				return;
			}

			// Becoming true removes the off class and becoming false adds it, so the style class
			// list tracks the state only through changes.
			if (n)
			{
				getStyleClass().remove("toggle-switch--off");
			}
			else
			{
				getStyleClass().add("toggle-switch--off");
			}
		});
	}

	public Label getTextLabel()
	{
		return textLabel;
	}

	public StringProperty textProperty()
	{
		return text;
	}

	public String getText()
	{
		return text.get();
	}

	public void setText(String text)
	{
		this.text.set(text);
	}

	public BooleanProperty onProperty()
	{
		return on;
	}

	public boolean isOn()
	{
		return on.get();
	}

	public void setOn(boolean on)
	{
		this.on.set(on);
	}

	public ObjectProperty<HorizontalDirection> captionPositionProperty()
	{
		return captionPosition;
	}

	public HorizontalDirection isCaptionPosition()
	{
		return captionPosition.get();
	}

	public void setCaptionPosition(HorizontalDirection captionPosition)
	{
		this.captionPosition.set(captionPosition);
	}

	public final ObjectProperty<javafx.scene.control.Tooltip> tooltipProperty()
	{
		// The anonymous property remembers the previously installed tooltip in old, so a new value
		// first uninstalls the old one before installing the new one; setting the same instance
		// again does nothing, and null only uninstalls.
		if (tooltip == null)
		{
			tooltip = new ObjectPropertyBase<javafx.scene.control.Tooltip>()
			{
				private javafx.scene.control.Tooltip old = null;

				@Override
				protected void invalidated()
				{
					javafx.scene.control.Tooltip t = get();
					if (t != old)
					{
						if (old != null)
						{
							javafx.scene.control.Tooltip.uninstall(ToggleSwitch.this, old);
						}
						if (t != null)
						{
							javafx.scene.control.Tooltip.install(ToggleSwitch.this, t);
						}
						old = t;
					}
				}

				// Bean and name identify the property to listeners and bindings as "tooltip" of
				// this control.
				@Override
				public Object getBean()
				{
					return ToggleSwitch.this;
				}

				@Override
				public String getName()
				{
					return "tooltip";
				}
			};
		}
		return tooltip;
	}

	public final javafx.scene.control.Tooltip getTooltip()
	{
		// Reads without creating the lazy property, returning null when none was ever set.
		return (tooltip == null) ? null : tooltip.getValue();
	}

	public final void setTooltip(javafx.scene.control.Tooltip value)
	{
		tooltipProperty().setValue(value);
	}

	public void toggle()
	{
		setOn(!isOn());
	}

	public Node getSwitcher()
	{
		return switcher;
	}
}
