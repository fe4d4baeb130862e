/*
 * Turns a roast into a printable label in two steps. The static toData method maps each slot of
 * the label preferences to a component from COMPONENTS, looked up by id. It stores the component's
 * title and text under the slot name and always adds a QR code entry and a style entry. The
 * constructor reads such a map and lays the slots out in rows, placing the QR image above or below
 * them. Slots without data are skipped and rows left empty are dropped. RoastInfoPanel uses the
 * same component list.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.text.DurationFormat;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Printable label of a roast. The label has named slots (A; B.1-B.3; C; D.1-D.3; E.1-E.3; F) that
 * the preferences fill with roast fields, and a QR code with the roast's link at the top or the
 * bottom. The card style only has the slots A, B.1-B.3 and F.
 */
public class RoastLabel extends VBox {

    /** Where the QR code is printed */
    public enum QrCodePosition {
        /**
         * HIDDEN is also used when no QR code entry or no position preference exists.
         */
        TOP, BOTTOM, HIDDEN
    }

    /** The layouts of a label */
    public enum RoastLabelStyle {
        DEFAULT, CARD
    }

    /** A roast field that can be put into a slot of the label */
    public static final class RoastLabelComponent {

        /**
         * The id is what the preference mapping stores as the value of a slot.
         */
        private final String id;

        private final String name;

        /**
         * For the date component this function returns null and is never used; valueOf formats the
         * date instead.
         */
        private final BiFunction<Data, Roast, String> value;

        private RoastLabelComponent(String id, String name, BiFunction<Data, Roast, String> value) {
            this.id = id;
            this.name = name;
            this.value = value;
        }

        public String getId() {
            return id;
        }

        /** The translated name of the field */
        public String getName() {
            return name;
        }

        /** The field's text for the roast, dates in the given pattern (null: default format) */
        String valueOf(Data data, Roast roast, String datePattern) {
            // The date is handled apart from the value function because it needs the pattern; it
            // uses the end date, falls back to the start date, and gives null if both are missing.
            return DATE_KEY.equals(id) ? formatDate(roast.getEndDate() != null ? roast.getEndDate() : roast.getStartDate(), datePattern)
                    : value.apply(data, roast);
        }
    }

    /** The title and the text of one slot */
    public static final class RoastLabelData {

        private final String title;

        private final String value;

        public RoastLabelData(String title, String value) {
            this.title = title;
            this.value = value;
        }

        public String getTitle() {
            return title;
        }

        public String getValue() {
            return value;
        }
    }

    /** Data key of the QR code: its title is the {@link QrCodePosition}, its value the roast link */
    public static final String QR_CODE = "QR";

    /** Data key of the label style: its value is the {@link RoastLabelStyle} */
    public static final String STYLE = "STYLE";

    private static final String DATE_KEY = "endDate";

    /**
     * The list order is the row order of RoastInfoPanel; each value function returns null when the
     * roast lacks the field, so blank rows are skipped. For weight loss the negated weight change
     * goes through a percent format, e.g. a change of -0.15 prints as 15%.
     */
    private static final List<RoastLabelComponent> COMPONENTS = List.of(
            new RoastLabelComponent("lotName", Messages.m_("Name"), (d, r) -> r.getLot() != null ? r.getLot().getName() : null),
            new RoastLabelComponent("lotIdTag", Messages.m_("ID"), (d, r) -> r.getLot() != null ? r.getLot().getIdTag() : null),
            new RoastLabelComponent(DATE_KEY, Messages.m_("Date"), (d, r) -> null),
            new RoastLabelComponent("startWeight", Messages.m_("startWeight"), (d, r) -> format(r.getStartWeight())),
            new RoastLabelComponent("endWeight", Messages.m_("endWeight"), (d, r) -> format(r.getEndWeight())),
            new RoastLabelComponent("weightLoss", Messages.m_("weightLoss"),
                    (d, r) -> r.getStartWeight() != null && r.getEndWeight() != null
                            ? NumberFormat.getPercentInstance().format(-r.getWeightChange()) : null),
            new RoastLabelComponent("duration", Messages.m_("duration"),
                    (d, r) -> r.getStartDate() != null || r.getEndDate() != null
                            ? DurationFormat.getDurationInstance(false).format(r.getDuration()) : null),
            new RoastLabelComponent("profile", Messages.m_("Profile"), (d, r) -> profileName(d, r)),
            new RoastLabelComponent("machine", Messages.m_("Machine"), (d, r) -> machineName(d, r)),
            new RoastLabelComponent("worker", Messages.m_("Roasted by"), (d, r) -> r.getWorker()),
            new RoastLabelComponent("roastValue", Messages.m_("roastValue"), (d, r) -> format(r.getMeasures().get("roastValue"))),
            new RoastLabelComponent("roastValue2", Messages.m_("roastValue2"), (d, r) -> format(r.getMeasures().get("roastValue2"))),
            new RoastLabelComponent("notes", Messages.m_("Notes"), (d, r) -> r.getNotes()));

    /**
     * Each inner array is one horizontal row of slots; a slot name also forms its CSS class and
     * node id, with the dot replaced by a dash.
     */
    private static final String[][] DEFAULT_ROWS = { { "A" }, { "B.1", "B.2", "B.3" }, { "C" }, { "D.1", "D.2", "D.3" },
            { "E.1", "E.2", "E.3" }, { "F" } };

    /**
     * With the card style, data for C, D and E slots is ignored.
     */
    private static final String[][] CARD_ROWS = { { "A" }, { "B.1", "B.2", "B.3" }, { "F" } };

    public RoastLabel(Map<String, RoastLabelData> data, QrCodeRenderer qrCodeRenderer, boolean titleVisible) {
        getStyleClass().add("roast-label");
        RoastLabelData style = data.get(STYLE);
        // Only the exact value "CARD" selects the card layout; any other value, or no style entry,
        // gives the default layout.
        boolean card = style != null && RoastLabelStyle.CARD.name().equals(style.getValue());
        if (card) {
            getStyleClass().add("roast-label--card");
        }

        RoastLabelData qrCode = data.get(QR_CODE);
        // Without a QR code entry the position is HIDDEN, so the check below reaches
        // qrCode.getValue() only when the entry exists.
        QrCodePosition position = qrCode != null ? QrCodePosition.valueOf(qrCode.getTitle()) : QrCodePosition.HIDDEN;
        ImageView qrCodeView = null;
        // A blank link shows no image even if a position is set; if encoding fails the renderer
        // returns null and the view stays empty.
        if (position != QrCodePosition.HIDDEN && StringUtils.isNotBlank(qrCode.getValue())) {
            qrCodeView = new ImageView(qrCodeRenderer.render(qrCode.getValue()));
            qrCodeView.setId("qrCode");
            qrCodeView.setPreserveRatio(true);
            // The image is scaled to a third of the label's width, with its height following the
            // ratio.
            qrCodeView.fitWidthProperty().bind(widthProperty().divide(3));
        }
        if (qrCodeView != null && position == QrCodePosition.TOP) {
            getChildren().add(centered(qrCodeView));
        }
        for (String[] row : card ? CARD_ROWS : DEFAULT_ROWS) {
            HBox rowBox = new HBox();
            rowBox.getStyleClass().add("roast-label__row");
            for (String slot : row) {
                RoastLabelData slotData = data.get(slot);
                if (slotData != null) {
                    rowBox.getChildren().add(createSlot(slot, slotData, titleVisible));
                }
            }
            // A row none of whose slots has data is left out entirely, so unmapped rows leave no
            // gap.
            if (!rowBox.getChildren().isEmpty()) {
                getChildren().add(rowBox);
            }
        }
        if (qrCodeView != null && position == QrCodePosition.BOTTOM) {
            getChildren().add(centered(qrCodeView));
        }
    }

    /**
     * The wrapper grows vertically, so the QR code box takes the label's spare height, and its
     * content is centered.
     */
    private static Node centered(Node node) {
        HBox box = new HBox(node);
        box.setAlignment(Pos.CENTER);
        VBox.setVgrow(box, Priority.ALWAYS);
        return box;
    }

    /**
     * Slots in one row grow equally and share its width; e.g. slot "B.2" gets class
     * "roast-label__slot--B-2" and value id "slot-B-2". A null value is shown as an empty label.
     */
    private static Node createSlot(String slot, RoastLabelData slotData, boolean titleVisible) {
        VBox box = new VBox();
        box.getStyleClass().addAll("roast-label__slot", "roast-label__slot--" + slot.replace('.', '-'));
        HBox.setHgrow(box, Priority.ALWAYS);
        box.setMaxWidth(Double.MAX_VALUE);
        if (titleVisible && slotData.getTitle() != null) {
            Label title = new Label(slotData.getTitle());
            title.getStyleClass().add("roast-label__title");
            box.getChildren().add(title);
        }
        Label value = new Label(StringUtils.defaultString(slotData.getValue()));
        value.setId("slot-" + slot.replace('.', '-'));
        value.setWrapText(true);
        value.getStyleClass().add("roast-label__value");
        box.getChildren().add(value);
        return box;
    }

    /** The roast fields that can be placed on a label */
    public static List<RoastLabelComponent> getComponents() {
        return COMPONENTS;
    }

    /**
     * Collects what a label of the roast shows, following the label preferences: slot name to
     * title and text, plus the QR code and the style entries.
     *
     * @param datePattern pattern of the date (see {@link DateTimeFormatter}) or null for the default format
     */
    public static Map<String, RoastLabelData> toData(AppModel model, Roast roast, String datePattern) {
        Preferences preferences = model.getPreferences();
        Map<String, RoastLabelData> data = new LinkedHashMap<>();
        for (Map.Entry<String, String> slot : preferences.getPrintLabelMapping().entrySet()) {
            COMPONENTS.stream().filter(c -> c.getId().equals(slot.getValue())).findFirst()
                    .ifPresent(c -> data.put(slot.getKey(), new RoastLabelData(c.getName(), c.valueOf(model.getData(), roast, datePattern))));
        }
        // The path is absolute, so resolving replaces any path of the base URI; e.g. a lot id of
        // 42 links to /r/roast/42 on the base host. Without a base URI, lot or lot id, the link is
        // null.
        String link = model.getUri() != null && roast.getLot() != null && roast.getLot().getId() != null
                ? model.getUri().resolve(String.format("/r/roast/%s", roast.getLot().getId())).toString() : null;
        QrCodePosition position = preferences.getPrintQrCodePosition() != null ? preferences.getPrintQrCodePosition() : QrCodePosition.HIDDEN;
        // The QR entry is always added: its title carries the position name and its value the
        // link, possibly null, which the constructor treats as no image.
        data.put(QR_CODE, new RoastLabelData(position.name(), link));
        // The style entry has no title; its value is the raw preference string read by the
        // constructor.
        data.put(STYLE, new RoastLabelData(null, preferences.getPrintLabelStyle()));
        return data;
    }

    /**
     * A blank pattern uses the locale's short date format; any other pattern goes through
     * DateTimeFormatter in the system time zone, e.g. "dd.MM.yyyy".
     */
    private static String formatDate(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        if (StringUtils.isBlank(pattern)) {
            return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
        }
        return DateTimeFormatter.ofPattern(pattern).format(date.toInstant().atZone(ZoneId.systemDefault()));
    }

    private static String format(Measure measure) {
        return measure != null ? measure.toString() : null;
    }

    private static String profileName(Data data, Roast roast) {
        // Null when no data is loaded, the roast has no profile id, or the id is not among the
        // loaded profiles.
        Profile profile = data != null && roast.getProfile() != null ? data.getProfiles().get(roast.getProfile()) : null;
        return profile != null ? profile.getName() : null;
    }

    private static String machineName(Data data, Roast roast) {
        // Null when no data is loaded, the roast has no machine id, or the id is not among the
        // loaded machines.
        Machine machine = data != null && roast.getMachine() != null ? data.getMachines().get(roast.getMachine()) : null;
        return machine != null ? machine.getName() : null;
    }
}
