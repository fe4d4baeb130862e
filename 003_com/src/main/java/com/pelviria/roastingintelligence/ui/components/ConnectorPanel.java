/*
 * Shows one measurement connector as a row with its name, a "not used" marker and buttons to
 * configure or delete it. init must run before either button is used, because both actions read
 * the connector, parameter set and remover it stores. The configuration dialog builds one control
 * per visible parameter in a grid and keeps each one in an identity map keyed by its parameter. On
 * OK, or when an update button is pressed, updateDeviceParameters reads those controls back into
 * the same parameter objects and tells the listener that the connector's settings changed.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.ResourceBundleListCell;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.IntegerStringConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.pelviria.roastingintelligence.listener.ConnectorConfigurationListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.RefreshableSourceParameter;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.OverrideResourceBundle;

public class ConnectorPanel extends HBox {
	@FXML
	private Label connectorName;
	@FXML
	private Label connectorNotUsed;
	@FXML
	private Button configureButton;

	/**
	 * Keyed by object identity, so two parameters that compare equal still get separate controls.
	 * Entries are only ever put, never removed, so reopening the dialog replaces each parameter's
	 * entry with its newly built control.
	 */
	private final Map<SourceParameter, Control> parameterComponents = new IdentityHashMap<>();
	private final ConnectorConfigurationListener connectorConfigurationListener;
	private MeasurementSourceFactory connector;
	/**
	 * Set handed in by init; updateDeviceParameters changes these objects in place and returns
	 * this same set.
	 */
	private Set<SourceParameter> deviceParameters;
	private Runnable connectorRemover;

	public ConnectorPanel(ConnectorConfigurationListener connectorConfigurationListener) {
		JavaFxUtil.loadComponent(this);
		this.connectorConfigurationListener = connectorConfigurationListener;
	}

	public void init(MeasurementSourceFactory connector, Set<SourceParameter> deviceParameters, Runnable connectorRemover) {
		assert Platform.isFxApplicationThread();
		this.connector = connector;
		this.deviceParameters = deviceParameters;
		this.connectorRemover = connectorRemover;
		// The connector's toString result is used as the message key for the displayed name.
		connectorName.setText(Messages.m_(connector.toString()));
		// The button is disabled when the factory reports no parameters, although the dialog
		// itself lists the entries of deviceParameters.
		configureButton.setDisable(connector.getParameters().isEmpty());
	}

	@FXML
	public void deleteConnector(ActionEvent e) {
		// Before init sets a remover, pressing delete does nothing.
		if (connectorRemover != null) {
			connectorRemover.run();
		}
	}

	public void setNotUsedVisible(boolean visible) {
		connectorNotUsed.setVisible(visible);
	}

	@FXML
	public void showConnectorConfigurationDialog(ActionEvent e) {

		Dialog<Set<SourceParameter>> dialog = new Dialog<>();
		dialog.setTitle(Messages.m_("Parameters"));
		dialog.setHeaderText(Messages.m_(connector.getClass().getSimpleName()));
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		dialog.getDialogPane().getStylesheets().add(JavaFxController.STYLE_SHEET);
		dialog.getDialogPane().lookupButton(ButtonType.OK).getStyleClass().add("button--primary");
		dialog.getDialogPane().lookupButton(ButtonType.CANCEL).getStyleClass().add("button--plain");

		ColumnConstraints c1 = new ColumnConstraints();
		c1.setHalignment(HPos.RIGHT);
		// Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so neither column shrinks below its
		// preferred width.
		c1.setMinWidth(Double.NEGATIVE_INFINITY);

		ColumnConstraints c2 = new ColumnConstraints();
		c2.setFillWidth(true);
		c2.setHgrow(Priority.ALWAYS);
		c2.setMinWidth(Double.NEGATIVE_INFINITY);

		GridPane gridPane = new GridPane();
		gridPane.setPadding(new Insets(10));
		gridPane.getColumnConstraints().addAll(c1, c2);
		gridPane.setHgap(10);
		gridPane.setVgap(10);

		// Counts grid rows, not parameters: a refreshable parameter takes two rows, its control
		// and an update button below it. For example, three visible parameters with one
		// refreshable end with row at 4.
		int row = 0;
		for (SourceParameter parameter : deviceParameters) {
			if (parameter.isHidden()) {
				continue;
			}
			addParameterComponent(parameter, gridPane, row);
			if (parameter instanceof RefreshableSourceParameter rp) {
				Button refreshButton = new Button(Messages.m_("Update"), Icon.SYNC.load());
				// Pressing update first writes every control's value into the parameters and
				// notifies the listener, so those values stay stored even if the dialog is then
				// cancelled. The refreshed options then replace the combo box items. The cast
				// holds only when addParameterComponent built a combo box for this parameter.
				refreshButton.setOnAction(event -> {
					@SuppressWarnings("unchecked")
					var comboBox = (ComboBox<String>) parameterComponents.get(rp);
					comboBox.getItems().setAll(rp.refresh(updateDeviceParameters()));
				});
				row++;
				gridPane.add(refreshButton, 1, row);
			}
			row++;
		}

		// Show scroll pane to allow scrolling for many parameters
		if (row > 5) {
			// Six or more grid rows switch the dialog to a resizable, scrollable layout.
			dialog.setResizable(true);
			ScrollPane scrollPane = new ScrollPane(gridPane);
			scrollPane.setFitToWidth(true);
			dialog.getDialogPane().setContent(scrollPane); // Show the parameters in the scroll pane
		} else {
			dialog.getDialogPane().setContent(gridPane);
		}

		// OK returns the updated set. Cancel or close returns null and writes nothing, although
		// values written by earlier update presses remain.
		dialog.setResultConverter(buttonType -> {
			if (ButtonType.OK.equals(buttonType)) {
				return updateDeviceParameters();
			} else {
				return null;
			}
		});

		dialog.show();
		// The dialog's window exists only after show(), so the stage is resized here rather than
		// before showing.
		if (row > 5) {
			Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
			JavaFxUtil.showSafeStage(stage, 300, 300, stage.getWidth(), stage.getHeight(), 32);
		}
	}

	/**
	 * The type checks run in order: Boolean, then Integer, then Double, then options. A typed
	 * parameter that also has options therefore gets a checkbox or text field, not a combo box.
	 * getParameterValue must follow the same order.
	 */
	private void addParameterComponent(SourceParameter parameter, GridPane gridPane, int row) {
		var label = parameter.getDisplayName() != null ? parameter.getDisplayName() : Messages.m_(parameter.getName());
		var value = parameter.getValue();
		if (Boolean.class.equals(parameter.getType())) {
			var checkbox = new CheckBox(label);
			// parseBoolean is true only for "true", ignoring case; a null or any other value
			// leaves the box unchecked.
			checkbox.setSelected(Boolean.parseBoolean(value));
			// The checkbox carries its own label text, so column 0 stays empty on this row.
			gridPane.add(checkbox, 1, row);
			parameterComponents.put(parameter, checkbox);
		} else if (Integer.class.equals(parameter.getType())) {
			var formatter = new TextFormatter<>(new IntegerStringConverter());
			var textField = new TextField();
			textField.setTextFormatter(formatter);
			// A stored value that is not a valid integer makes Integer.valueOf throw, and the
			// dialog is not built.
			formatter.setValue(value != null ? Integer.valueOf(value) : null);
			gridPane.add(new Label(label), 0, row);
			gridPane.add(textField, 1, row);
			parameterComponents.put(parameter, textField);
		} else if (Double.class.equals(parameter.getType())) {
			var formatter = new TextFormatter<>(new DoubleStringConverter());
			var textField = new TextField();
			textField.setTextFormatter(formatter);
			formatter.setValue(value != null ? Double.valueOf(value) : null);
			gridPane.add(new Label(label), 0, row);
			gridPane.add(textField, 1, row);
			parameterComponents.put(parameter, textField);
		} else if (parameter.getOptions() != null) {
			if (parameter instanceof RefreshableSourceParameter rp) {
				// Options are refreshed from the values already stored in the parameters, because
				// controls for later parameters do not exist yet at this point.
				var options = rp.refresh(new ArrayList<>(deviceParameters));
				rp.setOptions(options);
			}
			// Options with a non-null display name are shown under that name; all other options
			// are left to the message bundle's own entries.
			var bundle = new OverrideResourceBundle(Messages.getBundle());
			Stream.of(parameter.getOptions()).map(o -> Pair.of(o, parameter.getOptionDisplayName(o))).filter(p -> p.getRight() != null)
					.forEach(p -> bundle.override(p.getLeft(), p.getRight()));
			var comboBox = new ComboBox<>(FXCollections.observableArrayList(parameter.getOptions()));
			comboBox.setMaxWidth(Double.MAX_VALUE);
			comboBox.setButtonCell(new ResourceBundleListCell<String>(bundle));
			comboBox.setCellFactory(listView -> new ResourceBundleListCell<>(bundle));
			// The stored value is preselected; getParameterValue reports null if no option ends up
			// selected.
			comboBox.getSelectionModel().select(value);
			gridPane.add(new Label(label), 0, row);
			gridPane.add(comboBox, 1, row);
			parameterComponents.put(parameter, comboBox);
		} else {
			gridPane.add(new Label(label), 0, row);
			var textField = new TextField(value);
			gridPane.add(textField, 1, row);
			parameterComponents.put(parameter, textField);
		}
	}

	/**
	 * Writes all control values into the shared parameter set and notifies the listener; every
	 * parameter that is not hidden must have a control in parameterComponents by now.
	 */
	private Set<SourceParameter> updateDeviceParameters() {
		// Hidden parameters never get a control, so they are skipped here and keep their stored
		// value.
		for (SourceParameter parameter : deviceParameters) {
			if (!parameter.isHidden()) {
				parameter.setValue(getParameterValue(parameter));
			}
		}
		// Fires on every call, including each update-button press, not only on OK.
		connectorConfigurationListener.settingsChanged(connector);
		return deviceParameters;
	}

	private String getParameterValue(SourceParameter parameter) {
		if (Boolean.class.equals(parameter.getType())) {
			CheckBox checkbox = (CheckBox) parameterComponents.get(parameter);
			return Boolean.toString(checkbox.isSelected());
		} else if (Integer.class.equals(parameter.getType())) {
			TextField textField = (TextField) parameterComponents.get(parameter);
			@SuppressWarnings("unchecked")
			final TextFormatter<Integer> formatter = (TextFormatter<Integer>) textField.getTextFormatter();
			// An empty integer field has a null formatter value and is stored as null.
			return formatter.getValue() != null ? formatter.getValue().toString() : null;
		} else if (Double.class.equals(parameter.getType())) {
			TextField textField = (TextField) parameterComponents.get(parameter);
			@SuppressWarnings("unchecked")
			final TextFormatter<Double> formatter = (TextFormatter<Double>) textField.getTextFormatter();
			return formatter.getValue() != null ? formatter.getValue().toString() : null;
		} else if (parameter.getOptions() != null) {
			@SuppressWarnings("unchecked")
			ComboBox<String> comboBox = (ComboBox<String>) parameterComponents.get(parameter);
			// A selected index of -1 means nothing is selected, and the parameter is cleared to
			// null.
			return comboBox.getSelectionModel().getSelectedIndex() != -1 ? comboBox.getSelectionModel().getSelectedItem() : null;
		} else {
			TextField textField = (TextField) parameterComponents.get(parameter);
			// Blank or whitespace-only text is stored as null; any other text is stored as typed,
			// including surrounding spaces.
			return StringUtils.isNotBlank(textField.getText()) ? textField.getText() : null;
		}
	}

}
