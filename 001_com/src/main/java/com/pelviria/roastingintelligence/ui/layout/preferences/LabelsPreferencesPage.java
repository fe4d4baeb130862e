/*
 * Backs the label preferences pane. Its initialize method localizes the QR placement options,
 * lists the font sizes with a " pt" suffix, and lets the two toggle groups drive the label
 * editor's QR position and reduced style. The preferences window reads and writes the settings
 * through the getter and setter pairs, and the style and mapping setters defer their work with
 * Platform.runLater. For a preview, the page builds a separate AppModel holding one machine, one
 * profile and a blend lot made of two component lots, plus a matching roast. It hands both to the
 * print function, which must be set beforehand.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.DragAndDropLabelEditor;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.util.RendererListCell;
import com.pelviria.util.model.Unit;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Messages;

public class LabelsPreferencesPage extends GridPane implements Initializable {

	@FXML
	private ToggleGroup qrCodeToggleGroup;
	@FXML
	private RadioButton qrCodeRadioTop;
	@FXML
	private RadioButton qrCodeRadioBottom;
	@FXML
	private RadioButton qrCodeRadioNone;
	@FXML
	private ToggleGroup printLabelStyleToggleGroup;
	@FXML
	private ComboBox<Integer> printFontSizeComboBox;
	@FXML
	private DragAndDropLabelEditor printLabelEditor;

	/**
	 * Assigned through setPrintFunction. printLabelPreview calls it without a null check, so it
	 * must be set before the preview action is used.
	 */
	private BiConsumer<AppModel, Roast> printFunction;

    public LabelsPreferencesPage() {
        JavaFxUtil.loadComponent(this);
    }

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		qrCodeRadioTop.setText(Messages.c_("Option for placement of QR code",
				"Top"));
		qrCodeRadioBottom.setText(Messages.c_(
				"Option for placement of QR code", "Bottom"));
		qrCodeRadioNone.setText(Messages.c_("Option for placement of QR code",
				"None"));

		printFontSizeComboBox.setItems(FXCollections
				.observableArrayList(Defaults.PRINT_FONT_SIZES));
		// The same renderer is used for the list cells and the button cell, so a size of 12 shows
		// as "12 pt" both in the open list and in the closed box.
		printFontSizeComboBox
				.setCellFactory(listView -> new RendererListCell<Integer>(
						v -> v + " pt"));
		printFontSizeComboBox
				.setButtonCell(new RendererListCell<Integer>(v -> v + " pt"));

		// The binding recomputes whenever the selected QR toggle changes and reads the enum from
		// that toggle's user data. A QR toggle must therefore be selected, or
		// getPrintLabelQrCodePosition cannot read it.
		printLabelEditor.qrCodePositionProperty().bind(
				Bindings.createObjectBinding(() -> getPrintLabelQrCodePosition(),
						qrCodeToggleGroup.selectedToggleProperty()));

		// The first style is selected before the listener below is attached, so this initial
		// choice leaves the editor's reduced style unchanged.
		printLabelStyleToggleGroup.selectToggle(printLabelStyleToggleGroup
				.getToggles().get(0));
		
		printLabelStyleToggleGroup.selectedToggleProperty().addListener(
				(observable, oldToggle, newToggle) -> {
					// The listener reads the selection from the group instead of newToggle. User
					// data "CARD" switches the editor to its reduced style, and any other value
					// restores the full style.
					String labelStyle = printLabelStyleToggleGroup.getSelectedToggle().getUserData().toString();
					switch (labelStyle) {
									case "CARD":
											printLabelEditor.setReducedStyle(true);
											break;
									default:
											printLabelEditor.setReducedStyle(false);
											break;
					}
				});
	}

	@FXML
	public void resetPrintLabel() {
		printLabelEditor.setLabelMapping(Defaults.PRINT_LABEL_MAPPING);
	}

	@FXML
	public void printLabelPreview() throws URISyntaxException {

		// The preview uses the page's current, unsaved values, which createPreviewModel copies
		// into a fresh model. The roast then looks up its lot in that model's data.
		AppModel model = createPreviewModel();
		Roast roast = createPreviewRoast(model.getData());

		printFunction.accept(model, roast);
	}

	public RoastLabel.QrCodePosition getPrintLabelQrCodePosition() {

		// valueOf needs the toggle's user data to match a QrCodePosition constant name exactly;
		// otherwise it throws IllegalArgumentException.
		return RoastLabel.QrCodePosition.valueOf(qrCodeToggleGroup
				.getSelectedToggle().getUserData().toString());
	}

	public void setPrintLabelQrCodePosition(
			RoastLabel.QrCodePosition qrCodePosition) {

		// The enum name is the key matched against the toggles' user data, mirroring how
		// getPrintLabelQrCodePosition reads it back.
		JavaFxUtil.selectToggle(qrCodeToggleGroup, qrCodePosition.name());
	}
	
	public String getPrintLabelStyle() {
		return printLabelStyleToggleGroup.getSelectedToggle().getUserData().toString();
	}

	public void setPrintLabelStyle(String printLabelTemplate) {
		// The selection is deferred with runLater, and a null template falls back to "DEFAULT". A
		// getPrintLabelStyle call made right after this still sees the previous selection until
		// the queued task has run.
		Platform.runLater(() -> JavaFxUtil.selectToggle(
				printLabelStyleToggleGroup, printLabelTemplate != null ? printLabelTemplate
						: "DEFAULT"));
	}

	public Integer getPrintFontSize() {
		return printFontSizeComboBox.getValue();
	}

	public void setPrintLabelFontSize(Integer printFontSize) {

		printFontSizeComboBox.setValue(printFontSize);
	}
	
	public Map<String,String> getPrintLabelMapping() {
		return printLabelEditor.getLabelMapping();
	}
	
	public void setPrintLabelMapping(Map<String,String> printLabelMapping) {
		// Also deferred, so getPrintLabelMapping keeps returning the old mapping until the FX
		// thread runs the queued task.
		Platform.runLater(() -> printLabelEditor.setLabelMapping(printLabelMapping));
	}

	public void setPrintFunction(
			BiConsumer<AppModel, Roast> printFunction) {
		this.printFunction = printFunction;
	}

	private AppModel createPreviewModel() throws URISyntaxException {

		// This model's preferences carry the four print settings taken from the page's controls,
		// so the preview reflects the current choices.
		AppModel model = new AppModel(new Version("99.0"));
		model.getPreferences().setPrintFontSize(getPrintFontSize());
		model.getPreferences().setPrintQrCodePosition(getPrintLabelQrCodePosition());
		model.getPreferences().setPrintLabelStyle(getPrintLabelStyle());
		model.getPreferences().setPrintLabelMapping(printLabelEditor.getLabelMapping());

		// The machine and the profile are both keyed 1, matching the ids that createPreviewRoast
		// sets on the roast.
		Map<Long, Machine> machines = new HashMap<>();
		machines.put(1L, new Machine(1L, "", "", "Probat Probatone", null));
		model.getData().setMachines(machines);
		
		Map<Long, Profile> profiles = new HashMap<>();
		profiles.put(1L, new Profile(1L, "Colombia Filter"));
		model.getData().setProfiles(profiles);

		// LinkedHashMap keeps insertion order, so the two component lots come before the blend.
		Map<Long, Lot> lots = new LinkedHashMap<>();
		
		Lot source1 = new Lot(2L, "Component #1");
		source1.setIdTag("PG-0001");
		lots.put(source1.getId(), source1);
		
		Lot source2 = new Lot(3L, "Component #2");
		source2.setIdTag("PG-0002");
		lots.put(source2.getId(), source2);

		Lot lot = new Lot(1L, "Colombia Blend");
		lot.setIdTag("PR-0123");
		
		// The blend lists its two components by id, with 4 kg and 2 kg, which add up to the
		// roast's 6 kg start weight.
		lot.getSources().add(new LotTransaction(source1.getId(), new Measure(4d, Unit.KG)));
		lot.getSources().add(new LotTransaction(source2.getId(), new Measure(2d, Unit.KG)));
		
		lots.put(lot.getId(), lot);
		model.getData().setLots(lots);
		
		return model;
	}

	private Roast createPreviewRoast(Data data) {

		Roast roast = new Roast();
		// Lot id 1 is the blend added in createPreviewModel, so the data passed in must come from
		// that model.
		roast.setLot(data.getLots().get(1L));
		roast.setWorker("John Doe");
		roast.setMachine(1L);
		roast.setProfile(1L);
		roast.setEndDate(new Date());
		// The start time is the end time minus 12 * 60 * 1000 ms, so the preview roast lasts 12
		// minutes and ends now.
		roast.setStartDate(new Date(roast.getEndDate().getTime() - 12 * 60 * 1000));
		// 6 kg in and 5.5 kg out gives a weight loss of 0.5 kg, about 8.3 percent.
		roast.setStartWeight(new Measure(6d, Unit.KG));
		roast.setEndWeight(new Measure(5.5d, Unit.KG));
		roast.getMeasures().put("ambientTemperature", new Measure(18d, Unit.CELSIUS));
		roast.getMeasures().put("roastValue", new Measure(83d, Unit.AGTRON_COMMERCIAL));
		roast.setNotes("Lorem ipsum dolor sit amet, consectetur adipisici elit, sed eiusmod tempor "
				+ "incidunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis "
				+ "nostrud exercitation ullamco laboris nisi ut aliquid ex ea commodi consequat.");
		return roast;
	}
}
