/*
 * Edits one channel in a collapsible titled pane. init fills the controls from a channel while the
 * updating flag is set, so the value listeners registered in initialize ignore those programmatic
 * changes. Afterwards each user edit passes through changed, which writes it into the channel and
 * notifies the listener. Choosing a source also shows a row with its input selector and connector
 * panel. reset detaches the channel, so later control events write nothing.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.IntStream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import org.pelviria.roastingintelligence.listener.ChannelConfigurationListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Configuration of one measurement channel: its source, color, offset, visibility and RoR. Every
 * change is written into the channel and reported to the listener.
 */
public class ChannelConfigurationPanel extends AbstractDraggableConfigurationPanel {

    private final ChannelConfigurationListener listener;

    private final Label dragRegion = new Label(null, Icon.REORDER.load("icon--muted"));

    private final TitledPaneRight titledPane = new TitledPaneRight();

    private final ComboBox<MeasurementSourceFactory> sourceSelect = new ComboBox<>();

    private final ColorPicker colorPicker = new ColorPicker();

    private final MeasureEditor offsetEditor = new MeasureEditor();

    private final CheckBox chartCheckBox = new CheckBox(Messages.m_("Chart"));

    private final CheckBox statusCheckBox = new CheckBox(Messages.m_("Status"));

    private final CheckBox rorCheckBox = new CheckBox(Messages.m_("RoR"));

    /** The input of a multi-channel source the channel reads */
    private final ComboBox<Integer> indexSelect = new ComboBox<>();

    /** Edits the device parameters of the chosen source (the connector) */
    private final ConnectorPanel connectorPanel = new ConnectorPanel(c -> changed(ch -> { }));

    private final HBox connectorRow = new HBox(8, indexSelect, connectorPanel);

    /**
     * Parameter sets per factory class, handed over by init and looked up in showConnector; it is
     * an empty map until init runs.
     */
    private Map<Class<? extends MeasurementSourceFactory>, Set<SourceParameter>> deviceParameters = Map.of();

    /**
     * Null before init and after reset; changed does nothing while it is null.
     */
    private Channel channel;

    /** Set while the panel shows a channel, so the controls' listeners do not write back */
    private boolean updating;

    public ChannelConfigurationPanel(ChannelConfigurationListener listener) {
        this.listener = listener;
        getStyleClass().add("channel-configuration-panel");
        // The popup list and the closed box each get a cell, so both show "None" for the null
        // entry and the translated class name otherwise.
        sourceSelect.setCellFactory(lv -> new SourceListCell());
        sourceSelect.setButtonCell(new SourceListCell());
        sourceSelect.setMaxWidth(Double.MAX_VALUE);
        // Binding managed to visible keeps the hidden RoR box from taking room in its row.
        rorCheckBox.managedProperty().bind(rorCheckBox.visibleProperty());

        GridPane settings = new GridPane();
        settings.setHgap(8);
        settings.setVgap(4);
        settings.addRow(0, new Label(Messages.m_("Source")), sourceSelect);
        settings.addRow(1, new Label(Messages.m_("Color")), colorPicker);
        settings.addRow(2, new Label(Messages.m_("Offset")), offsetEditor);
        settings.addRow(3, new Label(Messages.m_("Show in")), new HBox(8, chartCheckBox, statusCheckBox, rorCheckBox));
        // Placed in column 1 only, so the connector row lines up under the editors with no label
        // beside it.
        settings.add(connectorRow, 1, 4);
        // The hidden connector row and index selector take no layout space.
        connectorRow.managedProperty().bind(connectorRow.visibleProperty());
        indexSelect.managedProperty().bind(indexSelect.visibleProperty());
        titledPane.setContent(settings);
        titledPane.setExpanded(false);
        titledPane.setGraphic(dragRegion);
        getChildren().add(titledPane);
        // Called here with nulls because the panel is built in code; it only registers the
        // listeners.
        initialize(null, null);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        setAlignment(Pos.CENTER_LEFT);
        // Stores the class of the chosen factory, not the instance; the null "None" entry clears
        // it.
        sourceSelect.valueProperty().addListener((s, o, n) -> changed(c -> c.setSourceFactory(n != null ? n.getClass() : null)));
        // This listener does not go through changed, so it also runs during init and keeps the
        // connector row in step with the selection.
        sourceSelect.valueProperty().addListener((s, o, n) -> showConnector(n));
        // A null selection, as when the items are replaced, keeps the channel's current index.
        indexSelect.valueProperty().addListener((s, o, n) -> changed(c -> c.setIndex(n != null ? n : c.getIndex())));
        colorPicker.valueProperty().addListener((s, o, n) -> changed(c -> c.setColor(n != null ? JavaFxUtil.colorToAwt(n) : null)));
        // Clearing the offset editor stores 0 rather than null.
        offsetEditor.valueProperty().addListener((s, o, n) -> changed(c -> c.setOffset(n != null ? n.doubleValue() : 0)));
        chartCheckBox.selectedProperty().addListener((s, o, n) -> changed(c -> c.setVisibility(visibility())));
        statusCheckBox.selectedProperty().addListener((s, o, n) -> changed(c -> c.setVisibility(visibility())));
        rorCheckBox.selectedProperty().addListener((s, o, n) -> changed(c -> c.setRorEnabled(n)));
    }

    /**
     * Builds the set from both boxes, so with neither checked the channel gets an empty set. RoR
     * is stored separately.
     */
    private EnumSet<Channel.Visibility> visibility() {
        EnumSet<Channel.Visibility> visibility = EnumSet.noneOf(Channel.Visibility.class);
        if (chartCheckBox.isSelected()) {
            visibility.add(Channel.Visibility.CHART);
        }
        if (statusCheckBox.isSelected()) {
            visibility.add(Channel.Visibility.STATUS);
        }
        return visibility;
    }

    /**
     * Applies an edit only while a channel is shown and no refresh is running, then reports the
     * whole channel to the listener.
     */
    private void changed(java.util.function.Consumer<Channel> change) {
        if (!updating && channel != null) {
            change.accept(channel);
            listener.settingsChanged(channel);
        }
    }

    /** Shows the channel; its source can be chosen among the given factories. */
    public void init(Channel channel, Collection<MeasurementSourceFactory> sourceFactories,
            Map<Class<? extends MeasurementSourceFactory>, Set<SourceParameter>> deviceParameters) {
        // The flag is set before any control is filled. The finally block clears it even if a
        // control throws, so later user edits still get through.
        updating = true;
        try {
            this.channel = channel;
            this.deviceParameters = deviceParameters;
            titledPane.setText(Messages.m_(channel.getName()));
            List<MeasurementSourceFactory> sources = new ArrayList<>();
            // The leading null item is the "None" choice.
            sources.add(null);
            sources.addAll(sourceFactories);
            sourceSelect.getItems().setAll(sources);
            // Matches by class equality with the channel's stored factory class. With no match the
            // value is null and "None" is shown, e.g. when the stored class is absent from
            // sourceFactories.
            sourceSelect.setValue(sourceFactories.stream().filter(f -> f.getClass().equals(channel.getSourceFactory())).findFirst().orElse(null));
            colorPicker.setValue(channel.getColor() != null ? JavaFxUtil.colorFromAwt(channel.getColor()) : null);
            offsetEditor.setValue(channel.getOffset());
            chartCheckBox.setSelected(channel.isVisible(Channel.Visibility.CHART));
            statusCheckBox.setSelected(channel.isVisible(Channel.Visibility.STATUS));
            // Visibility is set before selection, so the box is hidden for channels without RoR
            // support.
            rorCheckBox.setVisible(channel.isRorSupported());
            rorCheckBox.setSelected(channel.isRorEnabled());
            // Called directly as well, because setValue notifies no change listener when the value
            // is unchanged.
            showConnector(sourceSelect.getValue());
        } finally {
            updating = false;
        }
    }

    /** Shows the chosen source's inputs and parameters; deleting the connector clears the source. */
    private void showConnector(MeasurementSourceFactory connector) {
        // With no source, or no channel shown, the row is hidden; the isVisible check below relies
        // on this.
        connectorRow.setVisible(connector != null && channel != null);
        if (connectorRow.isVisible()) {
            // Sources without inputs hide the index selector. A count of 4 offers the indices 0 to
            // 3.
            indexSelect.setVisible(connector.getChannelCount() > 0);
            indexSelect.getItems().setAll(IntStream.range(0, connector.getChannelCount()).boxed().toList());
            // This also runs outside init; when not updating, this write goes through changed and
            // reports the channel again.
            indexSelect.setValue(channel.getIndex());
            // A class without parameters falls back to an empty set. The callback resets the
            // source to "None", which clears the channel's source and hides this row through the
            // listeners.
            connectorPanel.init(connector, deviceParameters.getOrDefault(connector.getClass(), Set.of()), () -> sourceSelect.setValue(null));
        }
    }

    /** The unit the offset is entered in */
    public ObjectProperty<Unit> offsetUnitProperty() {
        return offsetEditor.unitProperty();
    }

    @Override
    public void reset() {
        // Guards the clearing steps so they write nothing into the channel being dropped.
        updating = true;
        try {
            channel = null;
            titledPane.setText(null);
            // Only the source list and the offset are cleared; the other controls keep their
            // values until the next init.
            sourceSelect.getItems().clear();
            offsetEditor.setValue(null);
        } finally {
            updating = false;
        }
    }

    @Override
    public Node getDragRegion() {
        return dragRegion;
    }

    @Override
    public BooleanProperty expandedProperty() {
        return titledPane.expandedProperty();
    }

    private static class SourceListCell extends ListCell<MeasurementSourceFactory> {
        @Override
        protected void updateItem(MeasurementSourceFactory item, boolean empty) {
            super.updateItem(item, empty);
            // Empty cells show nothing, the null item shows "None", and the others show the
            // translated simple class name.
            setText(empty ? null : item == null ? Messages.m_("None") : Messages.m_(item.getClass().getSimpleName()));
        }
    }
}
