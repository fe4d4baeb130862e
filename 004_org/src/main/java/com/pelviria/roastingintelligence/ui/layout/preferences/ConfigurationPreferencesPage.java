/*
 * Lets the user pick a machine, loads that machine's stored preferences over the remote connection
 * on a background thread, and merges them with the machine's channel names into an observable
 * channel list. Each channel is shown in a reusable list cell that can be dragged to reorder the
 * list. The channel list, the deviceParameters map keyed by source factory class and the
 * filteredSourceFactories cache are shared by all of the methods. They drive the flick-prediction,
 * auto-start and filter flags that are pushed to the preferences Context. setChannelView and
 * setConnection must be called before a machine switch, and setMachines wires the combo box action
 * that starts a switch.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import static com.pelviria.roastingintelligence.ui.JavaFxController.STYLE_SHEET;
import static org.pelviria.roastingintelligence.Defaults.COLORS;
import static org.pelviria.roastingintelligence.RoastingIntelligenceApp.retrieveSingleton;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.ChannelConfigurationPanel;
import com.pelviria.roastingintelligence.ui.components.DragAndDropPlaceholder;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController.Context;
import com.pelviria.roastingintelligence.ui.util.MachineListCell;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.util.ChannelComparator;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.model.Unit;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.listener.ChannelConfigurationListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.util.Messages;

public class ConfigurationPreferencesPage extends GridPane implements Initializable, ChannelConfigurationListener {

	/**
	 * The dragboard carries only the item's hashCode under this format. The format just marks
	 * drags that start in these cells, and the dragged Channel itself travels through the
	 * draggedChannel field.
	 */
	private static final DataFormat DATA_FORMAT = new DataFormat(new String[]{ChannelListCell.class.getSimpleName()});

	private final Log log = LogFactory.getLog(ConfigurationPreferencesPage.class);

	@FXML
	private ComboBox<Machine> machineComboBox;
	@FXML
	private CheckBox timeLapseCheckBox;
	/**
	 * This field is not injected by FXML; setChannelView supplies it. It must be set before
	 * settingsChanged copies a color to a controller channel, because that step calls refresh on
	 * it.
	 */
	private ListView<Channel> channelView;
	@FXML
	private CheckBox filterCheckbox;

	/**
	 * The single worker thread runs preference loads one at a time, in the order they were
	 * submitted.
	 */
	private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("PreferencesSync"));
	private final BooleanProperty showDemoOptions = new SimpleBooleanProperty();
	private final Collection<MeasurementSourceFactory> sourceFactories = new LinkedHashSet<>();
	/**
	 * These are the names ChannelComparator uses to sort merged channels. A completed drop
	 * rewrites them with the list's new order.
	 */
	private String[] channelOrder;
	private final ObservableList<Channel> channels = FXCollections.observableArrayList();
	private CsarConnection connection;
	/**
	 * Holds the factories found in the constructor that have non-empty parameters, plus every
	 * entry written by setDeviceParameters.
	 */
	private final Map<Class<? extends MeasurementSourceFactory>, Set<SourceParameter>> deviceParameters = new HashMap<>();
	private final BorderPane dragOverWrapper = new BorderPane();
	private final DragAndDropPlaceholder dragOverPlaceholder = new DragAndDropPlaceholder();
	/**
	 * The id of the machine whose preferences were last requested. It stops a reload when the same
	 * machine is selected again.
	 */
	private Long _machineId;
	/**
	 * Shared by all cells: the source cell sets it when a drag is detected, the target cell reads
	 * it on drop, and it is cleared after a completed move.
	 */
	private Channel draggedChannel;
	private final BooleanProperty filterPossible = new SimpleBooleanProperty(false);
	/**
	 * A cache that only checkFilterPossible refills. setFiltered and getFiltered see only the
	 * factories found at the last check.
	 */
	private final Set<Class<? extends MeasurementSourceFactory>> filteredSourceFactories = new LinkedHashSet<>();

	/**
	 * The service lookup runs before JavaFxUtil.loadComponent, so the factory collection and the
	 * parameter map are already filled when the component loads.
	 */
	public ConfigurationPreferencesPage() {
		for(MeasurementSourceFactory sourceFactory : RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class)) {
			Set<SourceParameter> parameters = sourceFactory.getParameters();
			// A factory without parameters is still listed in sourceFactories but gets no map
			// entry, so getDeviceParameters(Class) returns an empty set for it.
			if(!parameters.isEmpty()) {
				this.deviceParameters.put(sourceFactory.getClass(), parameters);
			}
			this.sourceFactories.add(sourceFactory);
		}
		JavaFxUtil.loadComponent(this);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		Callback<ListView<Machine>, ListCell<Machine>> machineCellFactory = listView -> new MachineListCell();
		// The button cell gets its own MachineListCell instance, because a JavaFX node can have
		// only one parent. The factory is called with null since this cell belongs to no popup
		// list.
		this.machineComboBox.setButtonCell(machineCellFactory.call(null));
		this.machineComboBox.setCellFactory(machineCellFactory);
		// Toggling the checkbox writes the new state into the filter parameter of every cached
		// filtering factory.
		this.filterCheckbox.selectedProperty()
				.addListener((observable, oldValue, newValue) -> setFiltered(newValue));
	}

	public void setChannelView(ListView<Channel> channelView) {
		this.channelView = channelView;
		this.channelView.setCellFactory(listView -> new ChannelListCell());
	}

	public Machine getMachine() {
		return this.machineComboBox.getSelectionModel().getSelectedItem();
	}

	public void setMachine(Machine machine) {
		this.machineComboBox.getSelectionModel().select(machine);
	}

	public void setMachines(Collection<Machine> machines) {
		// The action handler is detached while the items are replaced, so no action fired by the
		// replacement starts a preference load.
		this.machineComboBox.setOnAction(null);
		this.machineComboBox.setItems(FXCollections.observableArrayList(machines));
		this.machineComboBox.setOnAction(e -> switchMachine(machineComboBox.getValue()));
	}

	public boolean isTimeLapseEnabled() {
		return this.timeLapseCheckBox.isSelected();
	}

	public void setTimeLapseEnabled(boolean timeLapseEnabled) {
		this.timeLapseCheckBox.setSelected(timeLapseEnabled);
	}

	public BooleanProperty showDemoOptionsProperty() {
		return this.showDemoOptions;
	}

	public boolean getShowDemoOptions() {
		return this.showDemoOptions.get();
	}

	public void setShowDemoOptions(boolean showDemoOptions) {
		this.showDemoOptions.set(showDemoOptions);
	}

	public BooleanProperty filterPossibleProperty() {
		return this.filterPossible;
	}

	public boolean getFilterPossible() {
		return this.filterPossible.get();
	}

	public void setFilterPossible(boolean filterPossible) {
		this.filterPossible.set(filterPossible);
	}

	public Collection<Channel> getChannels() {
		// Returns a new set holding the same Channel objects in list order. Edits to the set leave
		// the page's list alone, but edits to the channels reach it.
		return new LinkedHashSet<>(this.channels);
	}

	public void setChannels(Collection<Channel> channels) {
		this.channels.setAll(channels);
	}

	public ObservableList<Channel> getObservableChannels() {
		return this.channels;
	}

	public String[] getChannelOrder() {
		return this.channelOrder;
	}

	public void setChannelOrder(String[] channelOrder) {
		this.channelOrder = channelOrder;
	}

	public Map<Class<? extends MeasurementSourceFactory>, Set<SourceParameter>> getDeviceParameters() {
		// The map view is read-only, but its parameter sets are the live ones that setFiltered
		// writes into.
		return Collections.unmodifiableMap(this.deviceParameters);
	}

	public Set<SourceParameter> getDeviceParameters(Class<? extends MeasurementSourceFactory> sourceFactoryClass) {
		if(this.deviceParameters.containsKey(sourceFactoryClass)) {
			return this.deviceParameters.get(sourceFactoryClass);
		}
		return Collections.emptySet();
	}

	public void setDeviceParameters(Class<? extends MeasurementSourceFactory> sourceFactory, Set<SourceParameter> parameters) {
		this.deviceParameters.put(sourceFactory, parameters);
	}

	public void setConnection(CsarConnection connection) {
		this.connection = connection;
	}

	public Collection<MeasurementSourceFactory> getSourceFactories() {
		return Collections.unmodifiableCollection(this.sourceFactories);
	}

	public boolean checkGasEnabled() {
		for(Channel channel : this.channels) {
			// Only an active channel named "gas" that has a source factory counts. The result
			// feeds the flick-prediction flag.
			if(channel.isActive() && "gas".equals(channel.getName()) && channel.getSourceFactory() != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Must run on the FX thread; the assert only fires when assertions are enabled. Trace with
	 * machine channels [a, b, c] and stored channel b at index 5: a is new and gets index 0, b is
	 * cloned and moves index to 6, and c is new and gets index 6.
	 */
	public void applyPreferences(Machine selectedMachine, Preferences preferences) {
		assert javafx.application.Platform.isFxApplicationThread();

		if(selectedMachine != null && selectedMachine.getChannels() != null) {
			int c = 0;
			int index = 0;
			List<Channel> mergedChannels = new LinkedList<>();
			for(String channelName : selectedMachine.getChannels()) {
				// Null preferences or a null channel list give an empty stream, so the channel is
				// treated as new and gets defaults.
				Channel channel = Optional.ofNullable(preferences)
						.map(Preferences::getChannels)
						.map(Collection::stream)
						.orElse(Stream.empty())
						.filter(cc -> channelName.equals(cc.getName()))
						.findFirst().orElse(null);
				if(channel == null) {
					channel = new Channel(channelName);
					// New channels are numbered after the last matched stored channel, or from 0
					// when none came before.
					channel.setIndex(index++);

					if("beanTemperature".equals(channelName)) {
						channel.setRorEnabled(true);
					} else if(channelName.matches(".+[cC]ontrol")) {
						channel.setVisibility(EnumSet.of(Channel.Visibility.CHART));
					}

					// c counts every name, matched or not, so the color follows the position in
					// the machine's list. Past the end of COLORS no color is set.
					if(c < COLORS.length) {
						channel.setColor(COLORS[c]);
					}
				} else {
					index = channel.getIndex() + 1;
					// The page works on a clone of the stored channel rather than on the instance
					// inside preferences.
					channel = channel.clone();
				}
				mergedChannels.add(channel);

				if(channel.getSourceFactory() != null) {
					MeasurementSourceFactory sourceFactory =
							retrieveSingleton(channel.getSourceFactory());
					// Stores the factory's parameters as merged by the loaded preferences under
					// the channel's factory class, replacing any earlier entry for that class.
					setDeviceParameters(channel.getSourceFactory(),
							preferences.merge(sourceFactory));
				}
				c++;
			}
			Collections.sort(mergedChannels, new ChannelComparator(this.channelOrder));
			this.channels.setAll(mergedChannels);
		} else {
			this.channels.clear();
		}

		// The order matters: checkFilterPossible refills the cache that getFiltered then reads to
		// set the checkbox.
		Context.get().setFlickPredictionPossible(checkGasEnabled());
		checkAutoStartPossible();
		this.filterPossible.set(checkFilterPossible());
		this.filterCheckbox.selectedProperty().set(getFiltered());
	}

	@Override
	public void settingsChanged(Channel channel) {
		// Reaches the page through the Context lookup rather than this.
		Context context = Context.get();
		ConfigurationPreferencesPage configurationPage = context.getPage(ConfigurationPreferencesPage.class);
		context.setFlickPredictionPossible(configurationPage.checkGasEnabled());
		if(!channel.getName().matches(".+[cC]ontrol")) {
			// Synchronize channel color for controller too
			configurationPage.getChannels()
					.stream()
					.filter(c -> c.getName().matches(channel.getName() + "Control"))
					.findFirst()
					.ifPresent(c -> {
						c.setColor(channel.getColor());
						this.channelView.refresh();
					});
		}

		// A settings change can switch a channel's activity or factory, so both derived flags are
		// recomputed.
		checkAutoStartPossible();
		this.filterPossible.set(checkFilterPossible());
	}

	/**
	 * Pass the first source factory that supports auto start (or null if none does) to the preferences context.
	 */
	public void checkAutoStartPossible() {
		// The list follows channel order, so the first entry belongs to the earliest qualifying
		// channel. A factory shared by several channels appears once per channel.
		List<Class<? extends MeasurementSourceFactory>> autoStartSourceFactories = findAutoStartSourceFactories();
		Context.get().setAutoStartSourceFactory(autoStartSourceFactories.isEmpty() ? null : autoStartSourceFactories.get(0));
	}


	/**
	 * Find those source factories that support auto start
	 */
	public List<Class<? extends MeasurementSourceFactory>> findAutoStartSourceFactories() {
		List<Class<? extends MeasurementSourceFactory>> autoStartSourceFactories = new ArrayList<>();
		for(Channel channel : this.channels) {
			// Only active channels with a factory and stored parameters are considered. The
			// factory singleton decides based on those parameters.
			if (channel.isActive() && channel.getSourceFactory() != null) {
				MeasurementSourceFactory sourceFactory =
						retrieveSingleton(channel.getSourceFactory());
				Set<SourceParameter> parameters = this.deviceParameters.get(channel.getSourceFactory());
				if (parameters != null && sourceFactory.supportsAutoStart(parameters)) {
					autoStartSourceFactories.add(channel.getSourceFactory());
				}
			}
		}
		return autoStartSourceFactories;
	}

	/**
	 * Check to see if any source factories exist that support filtering and return true when any one is found
	 */
	public boolean checkFilterPossible() {
		// Clearing first drops factories that no longer qualify. The LinkedHashSet collapses
		// duplicates from the list.
		this.filteredSourceFactories.clear();
		this.filteredSourceFactories.addAll(findFilteredSourceFactories());
		return this.filteredSourceFactories.size() > 0;
	}

	/**
	 * Update the setting for whether the filter is selected or not
	 */
	public void setFiltered(boolean isFiltered) {
		for (Class<? extends MeasurementSourceFactory> filteredSourceFactory : this.filteredSourceFactories) {
			Set<SourceParameter> parameters = this.deviceParameters.get(filteredSourceFactory);
			// Only parameters named "filter" change, and they get the text "true" or "false". Each
			// cached class has a map entry, since findFilteredSourceFactories required one.
			for (SourceParameter parameter : parameters) {
				if ("filter".equals(parameter.getName())) {
					parameter.setValue(String.valueOf(isFiltered));
				}
			}
		}
	}

	/**
	 * Get the current setting for filter based on the settings for all available sourcefactories.
	 * If any source factory is set to filter, return true.
	 */
	public boolean getFiltered() {
		for (Class<? extends MeasurementSourceFactory> filteredSourceFactory : this.filteredSourceFactories) {
			Set<SourceParameter> parameters = this.deviceParameters.get(filteredSourceFactory);
			for (SourceParameter parameter : parameters) {
				// Boolean.valueOf is true only for "true" in any letter case. A null or any other
				// value counts as false.
				if ("filter".equals(parameter.getName()) && Boolean.valueOf(parameter.getValue())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Find those source factories that support filtering
	 */
	public List<Class<? extends MeasurementSourceFactory>> findFilteredSourceFactories() {
		// The same class may appear more than once here; checkFilterPossible removes the repeats.
		List<Class<? extends MeasurementSourceFactory>> filteredSourceFactories = new ArrayList<>();
		for(Channel channel : this.channels) {
			if (channel.isActive() && channel.getSourceFactory() != null) {
				MeasurementSourceFactory sourceFactory =
						retrieveSingleton(channel.getSourceFactory());
				Set<SourceParameter> parameters = this.deviceParameters.get(channel.getSourceFactory());
				if (parameters != null && sourceFactory.supportsFilterOption(parameters)) {
					filteredSourceFactories.add(channel.getSourceFactory());
				}
			}
		}
		return filteredSourceFactories;
	}

	private void switchMachine(Machine selectedMachine) {
		// Trace: selecting A loads it; selecting A again does nothing; selecting null and then A
		// loads again. The id is recorded at submission, before loading finishes.
		if(selectedMachine != null) {
			// The selected machine must have a non-null id for this comparison.
			if(selectedMachine.getChannels() != null && !selectedMachine.getId().equals(this._machineId)) {
				loadPreferences(selectedMachine, this::applyPreferences);
				this._machineId = selectedMachine.getId();
			}
		} else {
			this._machineId = null;
		}
	}

	private void loadPreferences(Machine selectedMachine, BiConsumer<Machine, Preferences> consumer) {
		this.log.info("Loading preferences for machine " + selectedMachine.getId());

		// The task's owner is the page's window, so the page must be in a scene attached to a
		// Stage.
		ProgressTask<Preferences> syncTask = new ProgressTask<Preferences>((Stage)this.getScene().getWindow(), Messages.m_("Loading machine preferences ...")) {
			@Override
			protected Preferences call() throws Exception {
				// Runs on the PreferencesSync thread. Missing JSON yields null preferences, which
				// applyPreferences treats as having no stored channels.
				String json = ConfigurationPreferencesPage.this.connection.loadPreferences(selectedMachine.getId());
				if(json != null) {
					ConfigurationPreferencesPage.this.log.info("Preferences loaded for machine " + selectedMachine.getId());
					JsonReader jsonReader = new JsonReader();
					return jsonReader.readPreferences(new StringReader(json));
				}
				ConfigurationPreferencesPage.this.log.info("No preferences found for machine " + selectedMachine.getId());
				return null;
			}

			@Override
			protected void done() {
				// get() rethrows a task failure. In that case the consumer receives an empty
				// Preferences, so the machine's channels still appear with defaults. runLater
				// hands either result to the FX thread that applyPreferences asserts.
				try {
					Preferences preferences = get();
					Platform.runLater(() -> consumer.accept(selectedMachine, preferences));
				} catch(Exception ex) {
					ConfigurationPreferencesPage.this.log.error("Error loading preferences", ex);
					Platform.runLater(() -> consumer.accept(selectedMachine, new Preferences()));
				}
				super.done();
			}

			@Override
			protected void succeeded() {
				ConfigurationPreferencesPage.this.log.info("Preferences loaded");
			}

			@Override
			protected void cancelled() {
				ConfigurationPreferencesPage.this.log.info("Preferences loading cancelled");
			}

			@Override
			protected void failed() {
				// Logs only the message at info level, or the full exception when info is off but
				// debug is on.
				if(ConfigurationPreferencesPage.this.log.isInfoEnabled()) {
					ConfigurationPreferencesPage.this.log.info("Error loading preferences: " + getException().getMessage());
				} else if(ConfigurationPreferencesPage.this.log.isDebugEnabled()) {
					ConfigurationPreferencesPage.this.log.debug("Error loading preferences", getException());
				}
			}
		};
		this.syncExecutor.execute(syncTask);
	}

	/**
	 * Each cell owns one configuration panel, which is reused for every item the cell shows.
	 */
	private final class ChannelListCell extends ListCell<Channel> {

		private final ChannelConfigurationPanel channelPanel = new ChannelConfigurationPanel(ConfigurationPreferencesPage.this);

		private ChannelListCell() {
			getStylesheets().add(STYLE_SHEET);

			this.channelPanel.getDragRegion().setOnDragDetected(e -> {
				ClipboardContent content = new ClipboardContent();
				content.put(DATA_FORMAT, getItem().hashCode());

				SnapshotParameters params = new SnapshotParameters();
				// The drag image is a snapshot at the panel's size. Its offsets are half the image
				// width and minus half its height.
				WritableImage dragImage = new WritableImage((int)this.channelPanel.getWidth(), (int)this.channelPanel.getHeight());
				WritableImage snapshot = this.channelPanel.snapshot(params, dragImage);

				Dragboard dragBoard = this.channelPanel.startDragAndDrop(TransferMode.MOVE);
				dragBoard.setContent(content);
				dragBoard.setDragView(snapshot, snapshot.getWidth() / 2, -snapshot.getHeight() / 2);

				draggedChannel = getItem();
				this.channelPanel.getStyleClass().add("channel-configuration-panel--dragged");
				e.consume();
			});
			this.channelPanel.setOnDragOver(e -> {
				// A move is accepted only for this format and onto a non-empty cell. The wrapper
				// shows a placeholder below the panel, and the graphic check avoids rebuilding it
				// on every drag-over event.
				if(e.getGestureSource() != this && e.getDragboard().hasContent(DATA_FORMAT) && getItem() != null) {
					e.acceptTransferModes(TransferMode.MOVE);
					if(getGraphic() != dragOverWrapper) {
						dragOverWrapper.setBottom(dragOverPlaceholder);
						dragOverWrapper.setCenter(this.channelPanel);
						setGraphic(dragOverWrapper);
					}
				}
				e.consume();
			});
			this.channelPanel.setOnDragEntered(e -> {
				// The cell that shows the dragged channel itself gets no drag-over style.
				if(getItem() != draggedChannel) {
					getStyleClass().add("channel-configuration-panel--dragover");
				}
				e.consume();
			});
			this.channelPanel.setOnDragExited(e -> {
				// The wrapper is emptied and the panel is put back as the cell's graphic.
				dragOverWrapper.setTop(null);
				dragOverWrapper.setBottom(null);
				dragOverWrapper.setCenter(null);
				setGraphic(this.channelPanel);
				getStyleClass().remove("channel-configuration-panel--dragover");
				e.consume();
			});
			this.channelPanel.setOnDragDropped(e -> {
				if(getItem() == null) {
					return;
				}
				boolean success = false;
				Dragboard dragBoard = e.getDragboard();
				if(dragBoard.hasContent(DATA_FORMAT)) {
					ConfigurationPreferencesPage configurationPage = Context.get().getPage(ConfigurationPreferencesPage.class);
					ObservableList<Channel> channels = configurationPage.getObservableChannels();

					// Trace with [A, B, C, D]: dropping A (index 0) on C's lower half gives
					// newIndex 3. Removing A shifts C down, so A is inserted at 2, giving [B, C,
					// A, D]. Dropping D on B's upper half gives newIndex 1, so the result is [A,
					// D, B, C].
					int oldIndex = channels.indexOf(draggedChannel);
					int newIndex = channels.indexOf(getItem());

					if(e.getY() > this.channelPanel.getHeight() / 2) {
						newIndex++;
					}
					channels.remove(draggedChannel);
					if(newIndex > oldIndex) {
						channels.add(newIndex - 1, draggedChannel);
					} else {
						channels.add(newIndex, draggedChannel);
					}

					// Saving the new order keeps it when applyPreferences next sorts the channels.
					configurationPage.setChannelOrder(channels.stream().map(Channel::getName).collect(Collectors.toList()).toArray(new String[0]));

					success = true;
				}
				e.setDropCompleted(success);
				e.consume();
			});
			this.channelPanel.setOnDragDone(e -> {
				this.channelPanel.getStyleClass().remove("channel-configuration-panel--dragged");
				// draggedChannel is cleared only after a completed move.
				if(e.getTransferMode() == TransferMode.MOVE) {
					Dragboard dragBoard = e.getDragboard();
					dragBoard.clear();
					draggedChannel = null;
				}
				e.consume();
			});

			Platform.runLater(this.channelPanel::layout);
		}

		@Override
		protected void updateItem(Channel item, boolean empty) {
			super.updateItem(item, empty);
			setPadding(new Insets(0));
			// The offset unit is unbound before reset, so an empty cell stays unbound from the
			// previous item's unit property.
			if(empty || item == null) {
				this.channelPanel.offsetUnitProperty().unbind();
				this.channelPanel.reset();
				setGraphic(null);
			} else {
				UnitPreferencesPage unitsPage = Context.get().getPage(UnitPreferencesPage.class);
				ConfigurationPreferencesPage configurationPage = Context.get().getPage(ConfigurationPreferencesPage.class);
				// Keeps factories that report a unit for this channel name. Demo factories are
				// left out unless demo options are shown.
				Collection<MeasurementSourceFactory> selectableSourceFactories = configurationPage.getSourceFactories()
						.stream()
						.filter(sf -> (Context.get().getPage(ConfigurationPreferencesPage.class).getShowDemoOptions() || ! (sf instanceof DemoSourceFactory)) && sf.getUnit(item.getName()) != null)
						.collect(Collectors.toList());
				// Unit groups are tried in order: temperature, pressure, then weight. Failing all
				// three, the panel is bound to a fixed property holding the first factory unit
				// found.
				if(containsUnit(item, selectableSourceFactories, unitsPage.getTemperatureUnitToggleGroup())) {
					this.channelPanel.offsetUnitProperty().bind(Context.get().temperatureUnitProperty());
				} else if(containsUnit(item, selectableSourceFactories, unitsPage.getPressureUnitToggleGroup())) {
					this.channelPanel.offsetUnitProperty().bind(Context.get().pressureUnitProperty());
				} else if(containsUnit(item, selectableSourceFactories, unitsPage.getWeightUnitToggleGroup())) {
					this.channelPanel.offsetUnitProperty().bind(Context.get().weightUnitProperty());
				} else {
					selectableSourceFactories
							.stream()
							.map(sf -> sf.getUnit(item.getName()))
							.filter(u -> Objects.nonNull(u))
							.findFirst()
							.ifPresent(u -> this.channelPanel.offsetUnitProperty().bind(new SimpleObjectProperty<Unit>(u)));
				}
				this.channelPanel.init(item, selectableSourceFactories, configurationPage.getDeviceParameters());
				setGraphic(this.channelPanel);
			}
			setText(null);
		}

		private boolean containsUnit(Channel channel, Collection<? extends MeasurementSourceFactory> sourceFactories, ToggleGroup group) {
			// Takes the first non-null unit any factory reports for the channel. It matches when a
			// toggle's user data equals that unit's name() string, e.g. a unit whose name() is X
			// matches only a toggle whose user data is the String X.
			Optional<Unit> optionalUnit = sourceFactories
					.stream()
					.map(sf -> sf.getUnit(channel.getName()))
					.filter(u -> Objects.nonNull(u))
					.findFirst();
			return optionalUnit.isPresent() ?
					group.getToggles()
							.stream()
							.map(Toggle::getUserData)
							.anyMatch(ud -> Objects.equals(ud, optionalUnit.get().name())) :
					false;
		}
	}
}
