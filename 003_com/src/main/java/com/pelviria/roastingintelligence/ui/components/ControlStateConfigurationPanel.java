/*
 * Configuration row for one control state in a draggable list, with an enable toggle and an
 * expandable titled pane. init attaches a configuration, and the toggle's listener writes the
 * enabled flag back to it and notifies the listener. The initializing flag lets init set the
 * toggle without expanding the pane. When the state comes from the device simulator, the
 * simulator's name appears beside the toggle text.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.listener.ControlStateConfigurationListener;
import com.pelviria.roastingintelligence.model.ControlStateConfiguration;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.impl.simulation.DeviceSimulatorSourceFactory;
import org.pelviria.roastingintelligence.util.Messages;

public class ControlStateConfigurationPanel extends AbstractDraggableConfigurationPanel {

	@FXML
	private Label dragRegion;
	@FXML
	private ToggleSwitch enableSwitch;
	@FXML
	private TitledPaneRight titledPanel;

	/**
	 * visibleName is bound to stateName, so it always mirrors it, and callers get only read-only
	 * views of both.
	 */
	private final StringProperty stateName = new SimpleStringProperty();
	private final StringProperty visibleName = new SimpleStringProperty();

	private final ControlStateConfigurationListener controlStateConfigurationListener;
	private ControlStateConfiguration stateConfiguration;
	/**
	 * True only while init runs; it suppresses auto-expansion but not listener notifications.
	 */
	private boolean initializing = false;

	public ControlStateConfigurationPanel(ControlStateConfigurationListener controlStateConfigurationListener) {
		JavaFxUtil.loadComponent(this);
		this.controlStateConfigurationListener = controlStateConfigurationListener;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		initializeEnableSwitch();
		initializeEnableSwitchText();
		initializeVisibleName();
	}

	private void initializeVisibleName() {
		visibleName.bind(stateName);
	}

	private void initializeEnableSwitchText() {
		Label switchTextLabel = enableSwitch.getTextLabel();
		switchTextLabel.setGraphicTextGap(0);
		switchTextLabel.setContentDisplay(ContentDisplay.RIGHT);
		// The graphic shows the simulation source name (if the demo simulator is used) as a secondary label
		switchTextLabel.graphicProperty().bind(Bindings.createObjectBinding(() -> {
			String extraText = "";
			String demoSource = getDemoSourceName();
			if (demoSource != null) {
				extraText += " [" + demoSource + "]";
			}
			Label graphicContent = null;
			if (StringUtils.isNotBlank(extraText)) {
				graphicContent = new Label(extraText);
				graphicContent.getStyleClass().add("channel-secondary-title");
			}
			return graphicContent;
		}, stateName));
	}

	private void initializeEnableSwitch() {
		// Set before the listener is added, so this first value does not notify anyone.
		enableSwitch.setOn(false);
		enableSwitch.onProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				boolean enabled = newValue;
				if (stateConfiguration != null) {
					stateConfiguration.setEnabled(enabled);
				}
				// Only a user enabling a collapsed row expands it; init never does.
				if (!titledPanel.isExpanded() && enabled && !initializing) {
					titledPanel.setExpanded(true);
				}
				// The listener fires for every change, including one made by init. During reset
				// the configuration is already null, so a switch that was on notifies with null.
				controlStateConfigurationListener.settingsChanged(stateConfiguration);
			}
		});
	}

	public void init(ControlStateConfiguration stateConfiguration) {
		assert Platform.isFxApplicationThread();
		initializing = true;
		try {
			// reset clears the configuration before turning the switch off, so the previous
			// configuration's enabled flag is left unchanged.
			reset();
			this.stateConfiguration = stateConfiguration;
			stateName.set(Messages.m_(stateConfiguration.getState().getName()));
			// An enabled configuration flips the switch on and fires the listener. A disabled one
			// leaves the switch off from reset, so no event fires.
			enableSwitch.setOn(stateConfiguration.isEnabled());
		} finally {
			// Cleared in finally so that an exception during init cannot leave auto-expansion
			// blocked.
			initializing = false;
		}
	}

	@Override
	public void reset() {
		this.stateConfiguration = null;
		this.stateName.set(null);
		this.enableSwitch.setOn(false);
	}

	@Override
	public Node getDragRegion() {
		return dragRegion;
	}

	public ReadOnlyStringProperty stateNameProperty() {
		return stateName;
	}

	public String getStateName() {
		return stateName.get();
	}

	public ReadOnlyStringProperty visibleNameProperty() {
		return visibleName;
	}

	public String getVisibleName() {
		return visibleName.get();
	}

	@Override
	public BooleanProperty expandedProperty() {
		return titledPanel.expandedProperty();
	}

	private String getDemoSourceName() {
		String demoSource = null;
		if (stateConfiguration != null
				&& DeviceSimulatorSourceFactory.class.equals(stateConfiguration.getState().getSourceFactory())) {
			// Strip the parenthesised part from the simulator's display name
			demoSource = Messages.m_(DeviceSimulatorSourceFactory.class.getSimpleName());
			// Removes each parenthesised part, then collapses double spaces and trims. For
			// example, "Simulator (Demo) X" becomes "Simulator  X", then "Simulator X". Each pair
			// of spaces is replaced only once, so three spaces in a row become two.
			demoSource = demoSource.replaceAll("\\((.*?)\\)", "");
			demoSource = demoSource.replace("  ", " ");
		}
		return demoSource != null ? demoSource.trim() : null;
	}
}
