/*
 * Part of the JavaFX application controller. It anchors a comment pop-over on the roasting chart,
 * fills and shows a roast info window, and builds the keyboard shortcut window once on first use.
 * It also opens the onboarding tour and the what's-new dialog, and drives label printing. For
 * printing, printRoastsCustom loads saved printer, orientation and label size into
 * printWindowController, wires its preview, print and system-dialog callbacks, and blocks on the
 * print window. printRoasts builds a PrinterJob on the FX thread, lays out one RoastLabel per
 * selected page, and hands the labels to printRegions, which prints them on the roasting manager's
 * executor.
 */
package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.KeyCodeCombinationLabel;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.ui.util.Tours;
import com.pelviria.roastingintelligence.ui.whatsnew.WhatsNewDialog;
import com.pelviria.util.model.Unit;
import com.sun.javafx.print.PrintHelper;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Point2D;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.PageRange;
import javafx.print.Paper;
import javafx.print.PrintResolution;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleEdge;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
		RoastingAnalyzerListener, SettingsListener {

	/**
	 * Chosen once per OS and added to both the preview scene and each print scene, so labels get
	 * the same styling in both.
	 */
	public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

	private final Log log = LogFactory.getLog(JavaFxController.class);
	private final RoastingIntelligenceApp application;
	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;

	/**
	 * The chart node and its canvas are what showCommentPopOver anchors to and measures against.
	 */
	private Node chartPanel;
	private CurveChart roastingChart;
	private ChartCanvas roastingChartCanvas;

	/**
	 * Shown with showAndWait by printRoastsCustom after printWindowController has been filled in.
	 */
	private Stage printWindow;
	private ButtonBarWindow roastInfoWindow;
	private BorderPane mainPanel;

	/**
	 * One panel reused for every roast; showRoastInfo re-initialises it on each call instead of
	 * building a new one.
	 */
	private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();

	private PopOverHandler<CommentPopupContent> commentPopOver;

	/**
	 * Holds the selected printer, orientation, label width and height, and unit that previewRoast
	 * and printRoasts read back.
	 */
	private PrintWindowController printWindowController;
	private ButtonBarWindow keyboardShortcutsWindow;

	@SuppressWarnings("unused")
	private void showCommentPopOver() {
		// A NaN result is taken to mean no annotated time, and the pop-over then points at the
		// centre of the canvas.
		double largestAnnotatedTime = roastingChart.getLargestAnnotatedTime();

		if (Double.isNaN(largestAnnotatedTime)) {
			commentPopOver.show(
					chartPanel,
					PopOver.ArrowLocation.LEFT_CENTER,
					roastingChartCanvas.localToScreen(new Point2D(roastingChartCanvas.getWidth() / 2.0, roastingChartCanvas.getHeight() / 2.0))
			);
		}
		else {
			// Converts the annotated time from chart data units to a pixel x inside the plot's
			// data area, using the domain axis edge. The y coordinate stays at the canvas's
			// mid-height.
			Rectangle2D dataArea = roastingChartCanvas.getRenderingInfo().getPlotInfo().getDataArea();
			XYPlot plot = roastingChart.getJFreeChart().getXYPlot();
			RectangleEdge xAxisEdge = plot.getDomainAxisEdge();

			double value2D = plot.getDomainAxis().valueToJava2D(largestAnnotatedTime, dataArea, xAxisEdge);

			commentPopOver.show(
					chartPanel,
					PopOver.ArrowLocation.LEFT_CENTER,
					roastingChartCanvas.localToScreen(new Point2D(value2D, roastingChartCanvas.getHeight() / 2.0))
			);
		}
	}

	@SuppressWarnings("unused")
	private void showRoastInfo(Roast roast) {
		// Runs on every call, even when the window is already open, so an open window switches to
		// the new roast and its lot tag title.
		roastInfoPanel.init(appModel.getData(), roast);
		roastInfoWindow.setTitle(roast.getLot().getIdTag());

		roastInfoWindow.toFront();
		// Size limits are set only when the window is not yet showing. A window that is already
		// open keeps the limits it has.
		if (!roastInfoWindow.isShowing()) {

			// on Windows the size limits are applied only after the window is shown
			Runnable sizeSetter = () -> {
				roastInfoWindow.setMinWidth(600);
				roastInfoWindow.setMinHeight(300);
				roastInfoWindow.setMaxWidth(800);
				roastInfoWindow.setMaxHeight(600);
			};
			if (!SystemUtils.IS_OS_WINDOWS) {
				sizeSetter.run();
			}

			// On other systems the limits were applied before show(). On Windows they are queued
			// after it.
			roastInfoWindow.show();

			if (SystemUtils.IS_OS_WINDOWS) {
				Platform.runLater(sizeSetter);
			}
		}
	}

	public void showKeyboardShortcuts() {
		// Must run on the FX application thread. The assert is checked only when assertions are
		// enabled.
		assert Platform.isFxApplicationThread();

		// initialize
		if (keyboardShortcutsWindow == null) {
			// content
			Map<String, Collection<KeyboardShortcut>> shortcuts = new LinkedHashMap<>();

			// General
			shortcuts.put(Messages.m_("General"), Arrays.asList(
					KeyboardShortcut.ESC,
					KeyboardShortcut.F1,
					KeyboardShortcut.CTRL_E,
					KeyboardShortcut.CTRL_P,
					KeyboardShortcut.CTRL_S,
					KeyboardShortcut.CTRL_COMMA,
					KeyboardShortcut.SHIFT_CTRL_COMMA
			));

			// Roasting
			shortcuts.put(Messages.m_("Roasting"), Arrays.asList(
					KeyboardShortcut.CTRL_ENTER,
					KeyboardShortcut.SHIFT_ENTER,
					KeyboardShortcut.SHIFT_CTRL_ENTER,
					KeyboardShortcut.CTRL_ESC,
					KeyboardShortcut.SHIFT_CTRL_A
			));

			// Slider controls
			shortcuts.put(Messages.m_("Slider controls"), Arrays.asList(
					KeyboardShortcut.ADD,
					KeyboardShortcut.SUBTRACT,
					KeyboardShortcut.ARROW_UP,
					KeyboardShortcut.ARROW_DOWN,
					KeyboardShortcut.CTRL_ARROW_LEFT,
					KeyboardShortcut.CTRL_ARROW_RIGHT,
					KeyboardShortcut.CTRL_WHEEL_SLIDER
			));

			// Charts
			shortcuts.put(Messages.m_("Charts"), Arrays.asList(
					KeyboardShortcut.CTRL_R,
					KeyboardShortcut.CTRL_WHEEL_CHART
			));

			// Comments
			shortcuts.put(Messages.m_("Comments"), Arrays.asList(
					KeyboardShortcut.CTRL_1,
					KeyboardShortcut.CTRL_2,
					KeyboardShortcut.CTRL_3,
					KeyboardShortcut.CTRL_4,
					KeyboardShortcut.CTRL_5
			));

			// create content container
			VBox shortcutList = new VBox();
			// The LinkedHashMap keeps insertion order, so headings appear as General, Roasting,
			// Slider controls, Charts, Comments.
			shortcutList.getStyleClass().add("keyboard-shortcut-list");

			// fill content container
			for (Map.Entry<String, Collection<KeyboardShortcut>> e : shortcuts.entrySet()) {
				Node headingLabel = new Label(e.getKey());
				headingLabel.getStyleClass().add("keyboard-shortcut-heading");
				shortcutList.getChildren().add(headingLabel);

				for (KeyboardShortcut shortcut : e.getValue()) {
					KeyCodeCombinationLabel label = new KeyCodeCombinationLabel();
					// The enum constant name doubles as the message key for the label text.
					label.setText(Messages.m_(shortcut.name()));

					// Custom shortcuts pass their own key code together with the combination; all
					// others pass only the combination.
					if (shortcut.isCustom()) {
						label.setCustomKeyCode(shortcut.getCustomKeyCode(), shortcut.getKeyCodeCombination());
					}
					else {
						label.setKeyCodeCombination(shortcut.getKeyCodeCombination());
					}

					shortcutList.getChildren().add(label);
				}
			}

			// create scroll pane
			ScrollPane shortcutsContainer = new ScrollPane(shortcutList);
			shortcutsContainer.getStyleClass().add("keyboard-shortcut-container");

			// create button bar window
			keyboardShortcutsWindow = new ButtonBarWindow()
					.withButton(Messages.m_("Close"), true, true, e -> keyboardShortcutsWindow.hide());
			// Owned by the main stage and built only on the first call. Later calls reuse the same
			// window and its content.
			keyboardShortcutsWindow.initOwner(application.getStage());
			keyboardShortcutsWindow.setMinWidth(520);
			keyboardShortcutsWindow.setMaxHeight(800);
			keyboardShortcutsWindow.setTitle(Messages.m_("Keyboard shortcuts"));
			keyboardShortcutsWindow.getRoot().setCenter(shortcutsContainer);
		}

		// show!
		if (WindowManager.get().register(keyboardShortcutsWindow, "KEYBOARD_SHORTCUTS_WINDOW_ID")) {
			// Shown only when WindowManager registration returns true.
			JavaFxUtil.showSafeStage(keyboardShortcutsWindow, 520, 600, 0, 1, 32);
		}
	}

	/**
	 * ActionEvent overload for event wiring; the event itself is ignored.
	 */
	public void showKeyboardShortcuts(ActionEvent e) {
		showKeyboardShortcuts();
	}

	@SuppressWarnings("unused")
	public void showInterfaceTour(ActionEvent e) {
		Tours.onboardingTour(appModel.getPreferences()).show(mainPanel);
	}

	@SuppressWarnings("unused")
	public void showWhatsNew(ActionEvent e) {
		// The dialog reads and writes the int preference "whatsNewIdentifier", where -1 means
		// nothing stored yet. A new dialog is built on every call.
		WhatsNewDialog whatsNewDialog = WhatsNewDialog.builder(
				() -> preferences.getPreferences().getInt("whatsNewIdentifier", -1),
				i -> preferences.getPreferences().putInt("whatsNewIdentifier", i)
		)
				.withTitle("Roasting Intelligence 5.0: What’s new?")
				.centered(true)
				.build()
				.lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages");
		if (WindowManager.get().register(whatsNewDialog, "WHATS_NEW_WINDOW_ID")) {
			whatsNewDialog.showAt(application.getStage().getScene());
		}
	}

	private void previewRoast(Map<String, RoastLabel.RoastLabelData> data, Integer baseFontSize) {
		// Orientations other than PORTRAIT swap the axes. For example, a 62 x 29 label in
		// LANDSCAPE gives pageWidth 29 and pageHeight 62.
		boolean portraitMode = PageOrientation.PORTRAIT.equals(printWindowController.getOrientation());
		double pageWidth = portraitMode ? printWindowController.getWidth() : printWindowController.getHeight();
		double pageHeight = portraitMode ? printWindowController.getHeight() : printWindowController.getWidth();

		// The QR factor grows by 0.01 per font point above 6. Size 6 gives 0.20 and size 10 gives
		// 0.24.
		RoastLabel roastLabel = new RoastLabel(data, new QrCodeRenderer(100, 100, 0.20 + ((baseFontSize - 6) * 0.01)));
		roastLabel.setPrefWidth(pageWidth);
		roastLabel.setPrefHeight(pageHeight);

		// on Windows the size limits are applied only after the window is shown
		Runnable sizeSetter = () -> {
			roastLabel.setMinWidth(pageWidth);
			roastLabel.setMinHeight(pageHeight);
			roastLabel.setMaxWidth(pageWidth);
			roastLabel.setMaxHeight(pageHeight);
		};
		if (!SystemUtils.IS_OS_WINDOWS) {
			sizeSetter.run();
		}

		// Narrow pages are enlarged for display: under 100 gives 4x, under 200 gives 3x, under 300
		// gives 2x, otherwise 1x. A page width of 150 is scaled 3x into a 450-wide window.
		double scaleFactor = 1.0;
		if (pageWidth < 100) {
			scaleFactor = 4.0;
		} else if (pageWidth < 200) {
			scaleFactor = 3.0;
		} else if (pageWidth < 300) {
			scaleFactor = 2.0;
		}

		roastLabel.getTransforms().add(Scale.scale(scaleFactor, scaleFactor));
		if (PageOrientation.REVERSE_LANDSCAPE.equals(printWindowController.getOrientation())) {
			// Added after the scale, with its pivot at the label's unscaled centre, so a reverse
			// landscape preview shows upside down.
			roastLabel.getTransforms().add(Rotate.rotate(180, pageWidth / 2, pageHeight / 2));
		}

		Stage window = new Stage();
		window.initOwner(application.getStage());
		// Blocks input to the application's other windows while the preview is open.
		window.initModality(Modality.APPLICATION_MODAL);
		window.setTitle(Messages.m_("Print preview"));
		// The window is sized to the scaled page so the enlarged label fits exactly.
		window.setMinWidth(pageWidth * scaleFactor);
		window.setWidth(pageWidth * scaleFactor);
		window.setMinHeight(pageHeight * scaleFactor);
		window.setHeight(pageHeight * scaleFactor);

		window.setScene(new Scene(new AnchorPane(roastLabel)));
		window.getScene().getStylesheets().add(STYLE_SHEET);

		// The preview font is the base size times 0.29 points, before the visual scale is applied.
		window.getScene().getRoot().setStyle(String.format("-fx-font-size: %spt", baseFontSize * 0.29));
		window.show();

		if (SystemUtils.IS_OS_WINDOWS) {
			Platform.runLater(sizeSetter);
		}
	}

	private void printRegions(PrinterJob printerJob, Region... regions) {
		// Pages print on the roasting manager's executor, not the FX thread, in the order the
		// regions are given. Only pages whose printPage returns true are logged.
		roastingManager.getExecutor().submit(() -> {

			for (Region region : regions) {
				if (printerJob.printPage(region)) {
					PrintResolution resolution = printerJob.getJobSettings().getPrintResolution();
					PageLayout pageLayout = printerJob.getJobSettings().getPageLayout();
					log.info(String.format(
							"Printing %s %s x %s to %s %s x %s w/ print res %s x %s",
							region.getClass().getSimpleName(),
							region.getWidth(),
							region.getHeight(),
							pageLayout.getPaper(),
							pageLayout.getPrintableWidth(),
							pageLayout.getPrintableHeight(),
							resolution.getFeedResolution(),
							resolution.getCrossFeedResolution()
					));
				}
			}

			// endJob runs after all regions, whether or not each page printed; the completion
			// message is logged only when it returns true.
			if (printerJob.endJob()) {
				log.info("Printing done");
			}

		});
	}

	private void printRoasts(final AppModel model, final Roast... roasts) {
		// The whole job is set up inside runLater, so callers on any thread get FX-thread printing
		// setup.
		Platform.runLater(() -> {
			final PrinterJob printerJob = PrinterJob.createPrinterJob();
			// Reads roasts[0], so at least one roast is required. Three roasts whose first tag is
			// A12 give the name "Roast A12 + 2".
			String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
			if (roasts.length > 1) {
				jobName += " + " + (roasts.length - 1);
			}
			printerJob.getJobSettings().setJobName(jobName);
			// One page per roast, numbered from 1 through roasts.length.
			printerJob.getJobSettings().setPageRanges(new PageRange(1, roasts.length));
			//noinspection deprecation
			Paper paper = PrintHelper.createPaper(
					"CustomLabel",
					printWindowController.getWidth(),
					printWindowController.getHeight(),
					JavaFxUtil.toPrintUnit(printWindowController.getUnit())
			);
			// Zero margins and the controller's orientation, on paper sized from the controller's
			// width, height and unit.
			PageLayout pageLayout = printerJob.getPrinter().createPageLayout(
					paper,
					printWindowController.getOrientation(),
					0, 0, 0, 0
			);
			printerJob.getJobSettings().setPageLayout(pageLayout);

			// Labels are built only if the user confirms the print dialog.
			if (printerJob.showPrintDialog(application.getStage())) {
				List<RoastLabel> labels = new ArrayList<>();
				// Re-read because the dialog may have replaced the layout set above.
				pageLayout = printerJob.getJobSettings().getPageLayout();
				for (PageRange range : printerJob.getJobSettings().getPageRanges()) {
					// Page ranges are 1-based and inclusive. Range 2-3 visits indexes 1 and 2 of
					// roasts.
					for (int i = range.getStartPage() - 1; i < range.getEndPage(); i++) {
						Roast roast = roasts[i];
						// The QR side is the print font size times 30, so size 10 gives a 300 x
						// 300 renderer.
						RoastLabel roastLabel = new RoastLabel(
								RoastLabel.toData(model, roast),
								new QrCodeRenderer(model.getPreferences().getPrintFontSize() * 30, model.getPreferences().getPrintFontSize() * 30, 0.25)
						);
						roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
						roastLabel.setPrefHeight(pageLayout.getPrintableHeight());

						Scene scene = new Scene(new AnchorPane(roastLabel), pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight());
						scene.getStylesheets().add(STYLE_SHEET);
						scene.getRoot().setStyle(String.format("-fx-font-size: %spt", model.getPreferences().getPrintFontSize()));
						// Showing and then hiding the stage applies the stylesheet and lays out
						// the label, so it has its size before printPage renders it.
						Stage stage = new Stage();
						stage.setScene(scene);
						stage.show();
						stage.hide();

						labels.add(roastLabel);
					}
				}

				// The labels are handed over in page order for printing in the background.
				printRegions(printerJob, labels.toArray(new Region[labels.size()]));
			}
		});
	}

	/**
	 * Convenience overload that uses the controller's own appModel.
	 */
	private void printRoastsCustom(Roast... roasts) {
		printRoastsCustom(appModel, roasts);
	}

	private void printRoastsCustom(final AppModel model, final Roast... roasts) {
		assert Platform.isFxApplicationThread();

		// The printer list is loaded into the window before the saved selection is restored.
		printWindowController.init(Printer.getAllPrinters());

		PrinterJob defaultPrinterJob = null;
		// Defaults to PORTRAIT. A stored name that is not a PageOrientation constant makes valueOf
		// throw IllegalArgumentException.
		String orientation = preferences.getPreferences().get("PrinterJob.orientation", PageOrientation.PORTRAIT.name());
		printWindowController.setOrientation(PageOrientation.valueOf(orientation)); // restore last configuration
		// The saved printer is matched by name against the installed printers; no stored name or
		// no match leaves defaultPrinter null.
		String printerName = preferences.getPreferences().get("PrinterJob.printer", null);
		Printer defaultPrinter = Printer
				.getAllPrinters()
				.stream()
				.filter(p -> p.getName().equals(printerName))
				.findFirst()
				.orElse(null);

		// Falls back to the system default printer, which only then is selected in the window.
		if (defaultPrinter == null) {
			defaultPrinter = Printer.getDefaultPrinter();
		}
		if (defaultPrinter != null) {
			defaultPrinterJob = PrinterJob.createPrinterJob(defaultPrinter);
			printWindowController.setSelectedPrinter(defaultPrinter);
		}

		// fall back to the system default job, then to the first printer found
		if (defaultPrinterJob == null) {
			defaultPrinterJob = PrinterJob.createPrinterJob();
			// If the system default job also fails, the first installed printer is tried. With
			// none, an error alert is shown and the window never opens.
			if (defaultPrinterJob == null) {
				defaultPrinterJob = Printer.getAllPrinters().stream().findFirst().map(PrinterJob::createPrinterJob).orElse(null);
				if (defaultPrinterJob == null) {
					JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"), Messages.m_("No printer found!"));
					return;
				}
			}
		}

		// -1 marks an unsaved size. The saved label size is used only when both width and height
		// are positive.
		double labelWidth = preferences.getPreferences().getDouble("PrintDialog.pageFormat.width", -1.0);
		double labelHeight = preferences.getPreferences().getDouble("PrintDialog.pageFormat.height", -1.0);

		if (labelWidth > 0 && labelHeight > 0) {
			printWindowController.setWidth(labelWidth);
			printWindowController.setHeight(labelHeight);
		} else {
			// Without a resolved printer, the controller keeps whatever size it already had.
			if (defaultPrinter != null) {
				Paper paper = defaultPrinter.getDefaultPageLayout().getPaper();
				// Paper sizes are in points, 72 per inch. A 612 x 792 page becomes 8.5 x 11
				// inches, then is converted to the controller's unit and rounded half-to-even.
				Measure w = new Measure(paper.getWidth() / 72.0, Unit.IN);
				Measure h = new Measure(paper.getHeight() / 72.0, Unit.IN);
				printWindowController.setWidth(MathUtil.roundHalfToEven(w.toUnit(printWindowController.getUnit()).getAmount(), 0));
				printWindowController.setHeight(MathUtil.roundHalfToEven(h.toUnit(printWindowController.getUnit()).getAmount(), 0));
			}
		}

		// Each callback captures this model and these roasts and casts its event to ActionEvent.
		printWindowController.setOnSwitchToSystemDialogue(e -> printLabelsFromWindow(model, roasts, (ActionEvent) e));

		printWindowController.setOnPreview(e -> previewCustomLabel(model, roasts, (ActionEvent) e));

		printWindowController.setOnPrint(e -> printCustomLabels(roasts, model, (ActionEvent) e));

		// Blocks until the print window closes; printing or previewing happens through the
		// callbacks while it is open.
		printWindow.showAndWait();
	}

}
