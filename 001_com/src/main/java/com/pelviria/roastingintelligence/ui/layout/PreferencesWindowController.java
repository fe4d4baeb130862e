/*
 * Builds the preferences window from PreferencesWindow.fxml, wires its pages together and exposes
 * them to the rest of the application. The constructor registers the controller in the Context
 * singleton and then loads the FXML, and the loader calls initialize during that load. initialize
 * binds the shared unit properties to the units page and links the configuration, measurement and
 * control pages through shared lists. Afterwards callers set machines, preferences and button
 * handlers through the public methods, which mostly delegate to the configuration page. The list
 * of control states is kept here, seeded from saved preferences and topped up with the states that
 * the chosen sources support.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.model.ControlStateConfiguration;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.ControlStateConfigurationPanel;
import com.pelviria.roastingintelligence.ui.components.SeparatorHeading;
import com.pelviria.roastingintelligence.ui.layout.preferences.ChartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.ControlSliderPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.ControlSwitchPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.GeneralPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.InterfacePreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.LabelsPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.MeasurementPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.PreferencesPanel;
import com.pelviria.roastingintelligence.ui.layout.preferences.RorPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.SmartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.UnitPreferencesPage;
import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.GroupMember;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.MultiResourceBundle;

public class PreferencesWindowController implements Initializable {
  private static final Log LOG = LogFactory.getLog(PreferencesWindowController.class);

  @FXML
  private VBox mainContainer;

  @FXML
  private VBox menuContainer;
  @FXML
  private ToggleGroup menuToggleGroup;
  @FXML
  private ToggleButton generalItem;
  @FXML
  private ToggleButton unitsItem;
  @FXML
  private ToggleButton interfaceItem;
  @FXML
  private ToggleButton rorItem;
  @FXML
  private ToggleButton smartItem;
  @FXML
  private ToggleButton chartItem;
  @FXML
  private ToggleButton labelsItem;
  @FXML
  private ToggleButton configurationItem;
  
  @FXML
  private StackPane centralContainer;
  @FXML
  private ScrollPane generalPane;
  @FXML
  private GeneralPreferencesPage generalPreferencesPage;

  @FXML
  private ScrollPane unitsPane;
  @FXML
  private UnitPreferencesPage unitsPreferencesPage;

  @FXML
  private ScrollPane interfacePane;
  @SuppressWarnings("unused")
  @FXML
  private InterfacePreferencesPage interfacePreferencesPage;

  @FXML
  private ScrollPane rorPane;
  @FXML
  private RorPreferencesPage rorPreferencesPage;

  @FXML
  private ScrollPane smartPane;
  @FXML
  private SmartPreferencesPage smartPreferencesPage;

  @FXML
  private ScrollPane chartPane;
  @FXML
  private ChartPreferencesPage chartPreferencesPage;

  @FXML
  private ScrollPane labelsPane;
  @FXML
  private LabelsPreferencesPage labelsPreferencesPage;

  @FXML
  private ConfigurationPreferencesPage configurationPreferencesPage;
  
  @FXML
  private HBox buttonBar;
  @FXML
  private Button cancelButton;
  @FXML
  private Button saveButton;

  /**
   * Root node returned by the FXML load; set once in the constructor.
   */
  private final PreferencesPanel preferencesPanel;
  /**
   * Observable list handed out by getObservableConnectors; nothing in this class adds to it, so
   * its content comes from callers.
   */
  private final ObservableList<MeasurementSourceFactory> connectors = FXCollections.observableArrayList();
  /**
   * Control states shown on the switch page, filled by applyPreferences and addSupportedStates.
   */
  private final ObservableList<ControlStateConfiguration> states = FXCollections.observableArrayList();

  public PreferencesWindowController() {
    // Registration comes before the load so that Context.getPage already reaches this controller
    // while pages are being built and initialized.
    Context.get().setPreferencesController(this);
    // The bundle merges the general messages with the Unit enum translations, so FXML keys for
    // unit names resolve too.
    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("PreferencesWindow.fxml"),
        new JavaFxUtil.FailSafeResourceBundle(new MultiResourceBundle(Messages.getBundle(), Messages.forEnum(Unit.class))));
    // The controller is set explicitly, so the FXML must not declare fx:controller; load then
    // injects the fields and calls initialize.
    fxmlLoader.setController(this);
    try {
      preferencesPanel = fxmlLoader.load();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    // Prevent deselection of menu items.
    menuToggleGroup.selectedToggleProperty().addListener((ChangeListener<Toggle>) (obsVal, oldVal, newVal) -> {
      // Clicking the selected ToggleButton again would leave the group with no selection, so the
      // previous toggle is reselected at once.
      if (newVal == null) {
        oldVal.setSelected(true);
      }
    });
    
    // Keep temperature unit fresh for other components.
    Context context = Context.get();
    // Each unit property follows the units page: the binding recomputes whenever the selected
    // toggle of the matching group changes.
    context.temperatureUnitProperty().bind(
        Bindings.createObjectBinding(
            () -> unitsPreferencesPage.getTemperatureUnit(), 
            new Observable[] { unitsPreferencesPage.getTemperatureUnitToggleGroup().selectedToggleProperty() }));
    context.pressureUnitProperty().bind(Bindings.createObjectBinding(() -> unitsPreferencesPage.getPressureUnit(),
        unitsPreferencesPage.getPressureUnitToggleGroup().selectedToggleProperty()));
    context.weightUnitProperty().bind(Bindings.createObjectBinding(() -> unitsPreferencesPage.getWeightUnit(),
        unitsPreferencesPage.getWeightUnitToggleGroup().selectedToggleProperty()));
    // The chart axis limits are in temperature units, so their unit properties follow the shared
    // temperature unit rather than being set separately.
    chartPreferencesPage.chartYAxisMinUnitProperty().bind(context.temperatureUnitProperty());
    chartPreferencesPage.chartYAxisMaxUnitProperty().bind(context.temperatureUnitProperty());
    chartPreferencesPage.chartRorMinUnitProperty().bind(context.temperatureUnitProperty());
    chartPreferencesPage.chartRorMaxUnitProperty().bind(context.temperatureUnitProperty());

    // The channels of the configuration page are edited on the measurement page, the control
    // channels and states on the control pages.
    MeasurementPreferencesPage measurementPage = getPage(MeasurementPreferencesPage.class);
    // Both pages show one channel view, so an edit on the measurement page is seen by the
    // configuration page.
    configurationPreferencesPage.setChannelView(measurementPage.getChannelView());
    measurementPage.getEmptyStateList().setListViewItems(configurationPreferencesPage.getObservableChannels());
    // The regex needs at least one character before "control" or "Control" at the end of the name,
    // so a channel named exactly "Control" is not offered as a slider.
    getPage(ControlSliderPreferencesPage.class).getSliderControlsEmptyStateList().setListViewItems(
        configurationPreferencesPage.getObservableChannels().filtered(c -> c.getName().matches(".+[cC]ontrol")));
    ControlSwitchPreferencesPage switchPage = getPage(ControlSwitchPreferencesPage.class);
    // Each cell keeps one state panel and refills it per item instead of building a new panel on
    // each update.
    switchPage.getSwitchControlChannelView().setCellFactory(v -> new ListCell<>() {
      private final ControlStateConfigurationPanel statePanel = new ControlStateConfigurationPanel(c -> { });

      @Override
      protected void updateItem(ControlStateConfiguration item, boolean empty) {
        super.updateItem(item, empty);
        // Cells are reused for other items or left empty, so the panel is reset and the graphic
        // cleared to avoid showing a stale state.
        if (empty || item == null) {
          statePanel.reset();
          setGraphic(null);
        } else {
          statePanel.init(item);
          setGraphic(statePanel);
        }
        // Text is always cleared because the whole content is shown by the graphic.
        setText(null);
      }
    });
    // The switch page lists the same live states list that getStates returns, so changes there are
    // what callers read.
    switchPage.getSwitchControlsEmptyStateList().setListViewItems(states);
    ((Toggle) menuContainer.lookup("#" + ControlSwitchPreferencesPage.class.getSimpleName())).selectedProperty()
        .addListener((o, wasSelected, selected) -> addSupportedStates());

    // On Windows the button order in the bar is reversed, so the order in the FXML fits the other
    // platforms.
    if (SystemUtils.IS_OS_WINDOWS) {
      ArrayList<Node> buttons = new ArrayList<>(buttonBar.getChildren());
      Collections.reverse(buttons);
      buttonBar.getChildren().setAll(buttons);
    }

    // Radio buttons marked translate-userdata get their label from the Unit constant named by
    // their user data; a value that is not a Unit constant name makes Unit.valueOf throw
    // IllegalArgumentException.
    JavaFxUtil.newRecursiveChildrenStream(centralContainer)
        .filter(n -> n instanceof RadioButton)
        .filter(n -> n.getStyleClass().contains("translate-userdata"))
        .forEach(n -> {
          RadioButton r = (RadioButton) n;
          r.setText(
              Messages.m_(Unit.valueOf(r.getUserData().toString())));
        });
    
    // Applied last so that it covers all nodes built and relabelled above.
    JavaFxUtil.setDefaultLineSpacing(mainContainer);
  }
  
  @SuppressWarnings("unchecked")
  public <T extends Node> T getPage(Class<T> pageClass) {
    // Searches all descendants of the central container and returns the first of the requested
    // class, or null when none is found or the class is null.
    return pageClass != null ? 
        JavaFxUtil.newRecursiveChildrenStream(centralContainer, pageClass).findFirst().orElse(null) : null;
  }
  
  /**
   * Menu items carry the simple class name of their page as id, which is how the page class is
   * mapped to its toggle; unknown classes and non-toggle nodes are ignored.
   */
  public void selectPage(Class<? extends Node> pageClass) {
    if (pageClass != null) {
      String pageIdentifier = pageClass.getSimpleName();
      Node node = menuContainer.lookup("#" + pageIdentifier);
      if (node != null) {
        if (node instanceof Toggle) {
          // Selection is deferred with runLater, so it happens on the FX application thread after
          // the current event has been handled.
          Platform.runLater(() -> menuToggleGroup.selectToggle((Toggle) node));
        }
      }
    }
  }

  /**
   * Walks a subtree and disables only leaf nodes and controls, leaving containers enabled.
   */
  private void setDisableRecursively(Node n, boolean disable) {
    // Exclude heading markers and nodes with a fixed state.
    if (n instanceof SeparatorHeading) {
      return;
    } else if (n.getStyleClass().contains("always-enabled") || n.getStyleClass().contains("always-disabled")) {
      return;
    } else {
      // A scroll pane is not disabled itself, only its content, so it keeps its own enabled state
      // while its fields are disabled.
      if (n instanceof ScrollPane) {
        ScrollPane s = (ScrollPane) n;
        setDisableRecursively(s.getContent(), disable);
        return;
      } else if (n instanceof Pane) {
        Pane p = (Pane) n;
        // A pane with children is only walked into; an empty pane falls through and is disabled
        // itself.
        if (!p.getChildrenUnmodifiable().isEmpty()) {
          p.getChildrenUnmodifiable().forEach(c -> setDisableRecursively(c, disable));
          return;
        }
      } else if (n instanceof Text) {
        if (disable) {
          // The style class is added only once even when the walk is repeated.
          if (n.getStyleClass().stream().filter(s -> "text-disabled".equals(s)).count() == 0) {
            n.getStyleClass().add("text-disabled");
          }
        } else {
          // ObservableList.remove removes one occurrence per call, so the loop runs once per
          // counted occurrence to clear duplicates as well.
          long count = n.getStyleClass().stream().filter(s -> "text-disabled".equals(s)).count();
          while(count > 0) {
            n.getStyleClass().remove("text-disabled");
            count--;
          }
        }
      }

      // Exceptions from setDisable, such as the one a bound disable property raises, are ignored
      // so the walk goes on with the remaining siblings.
      try {
        n.setDisable(disable);
      } catch(Exception e) {}
    }
  }
  
  public void setDisablePartially(boolean disable) {
    // The flag is stored in the Context first, so pages can read it through isPartiallyDisabled.
    Context.get().setPartiallyDisabled(disable);
    centralContainer.getChildren().forEach(t -> setDisableRecursively(t, disable));
  }
  
  /**
   * Only the general and chart pages have change labels reset here.
   */
  public void resetChangeLabels() {
    generalPreferencesPage.resetChangeLabel();
    chartPreferencesPage.resetChangeLabel();
  }
  
  public void setSaveHandler(EventHandler<ActionEvent> saveHandler) {
    saveButton.setOnAction(saveHandler);
  }
  
  public void setCancelHandler(EventHandler<ActionEvent> cancelHandler) {
    cancelButton.setOnAction(cancelHandler);
  }

  public PreferencesPanel getPreferencesPanel() {
    return preferencesPanel;
  }

  public void setCsarConnection(CsarConnection connection) {
    configurationPreferencesPage.setConnection(connection);
  }

  public String[] getChannelOrder() {
    return configurationPreferencesPage.getChannelOrder();
  }

  public void setChannelOrder(String[] channelOrder) {
    configurationPreferencesPage.setChannelOrder(channelOrder);
  }

  /**
   * Offers the machines of the groups the user is a member of.
   */
  public void setMachines(Collection<Machine> machines, Map<String, GroupMember> groupMembers) {
    // A machine is kept when it has no group, when no membership map is given, or when its group
    // code is a key of the map; with a null map every machine is offered.
    configurationPreferencesPage.setMachines(machines.stream()
        .filter(m -> m.getGroup() == null || groupMembers == null || groupMembers.containsKey(m.getGroup().getCode()))
        .collect(Collectors.toList()));
  }

  /**
   * Selects the machine; without permission for it, its measurement and control pages stay closed.
   */
  public void setMachine(Machine machine, boolean riPermissionGranted) {
    configurationPreferencesPage.setMachine(machine);
    // The three pages are matched to their menu items by simple class name; items not found in the
    // menu are skipped.
    for (Class<?> page : List.of(MeasurementPreferencesPage.class, ControlSliderPreferencesPage.class, ControlSwitchPreferencesPage.class)) {
      Node item = menuContainer.lookup("#" + page.getSimpleName());
      if (item != null) {
        item.setDisable(!riPermissionGranted);
      }
    }
  }

  public Machine getMachine() {
    return configurationPreferencesPage.getMachine();
  }

  /**
   * The configuration page is applied first because addSupportedStates reads the channels from it;
   * saved states replace the list before the supported ones are added.
   */
  public void applyPreferences(Machine machine, Preferences preferences) {
    configurationPreferencesPage.applyPreferences(machine, preferences);
    states.setAll(preferences.getStates());
    addSupportedStates();
  }

  /**
   * Offers the control states of the sources chosen for the channels; the saved ones keep their settings.
   */
  private void addSupportedStates() {
    // Distinct factory classes of the channels are turned into instances, each asked for its
    // states with its own device parameters; every new state is added as a
    // ControlStateConfiguration with false, and contains is checked as each one is added, so a
    // state equal to a saved one or to one added earlier in the same pass is skipped.
    getChannels().stream().map(Channel::getSourceFactory).filter(Objects::nonNull).distinct()
        .map(RoastingIntelligenceApp::retrieveSingleton)
        .flatMap(f -> Stream.of(f.getSupportedStates(getDeviceParameters(f.getClass()))))
        .map(state -> new ControlStateConfiguration(state, false))
        .filter(c -> !states.contains(c)).forEach(states::add);
  }

  public Collection<Channel> getChannels() {
    return configurationPreferencesPage.getChannels();
  }

  public List<ControlStateConfiguration> getStates() {
    // Returns the live observable list, not a copy, so callers see and can change the same states
    // the switch page shows.
    return states;
  }

  public Set<SourceParameter> getDeviceParameters(Class<? extends MeasurementSourceFactory> sourceFactoryClass) {
    return configurationPreferencesPage.getDeviceParameters(sourceFactoryClass);
  }

  public ObservableList<MeasurementSourceFactory> getObservableConnectors() {
    return connectors;
  }

  public Set<MeasurementSourceFactory> getUnconnectedConnectors() {
    // Copies the connectors into a new set in list order, dropping duplicates; later changes to
    // the set do not reach the observable list.
    return new LinkedHashSet<>(connectors);
  }

  /**
   * Singleton context shared across the preference pages.
   */
  public static final class Context {
    /**
     * Holder idiom: the instance is built on first call, when ContextHolder is initialized, which
     * the JVM does only once.
     */
    public static Context get() {
      return ContextHolder.INSTANCE;
    }

    private Context() {
      // Exists to prevent instantiation.
    }

    /**
     * Starts false until a page sets it.
     */
    private final BooleanProperty flickPredictionPossible = new SimpleBooleanProperty(false);
    private final BooleanProperty partiallyDisabled = new SimpleBooleanProperty();
    
    private final ObjectProperty<Unit> temperatureUnit = new SimpleObjectProperty<>();
    private final ObjectProperty<Unit> pressureUnit = new SimpleObjectProperty<>();
    private final ObjectProperty<Unit> weightUnit = new SimpleObjectProperty<>();
    /**
     * Holds null when no such factory is set.
     */
    private final ObjectProperty<Class<? extends MeasurementSourceFactory>> autoStartSourceFactory = new SimpleObjectProperty<>();

    /**
     * Set by the controller constructor; getPage needs it and cannot be used before a controller
     * exists.
     */
    private PreferencesWindowController preferencesController;

    /**
     * Converts the given Celsius default to Fahrenheit if that unit is selected.
     */
    public int getDefault(Double defaultValue, boolean relative) {
        // With Fahrenheit selected the value is converted and rounded half-even, so 392.5 gives
        // 392 and 393.5 gives 394; with any other unit, including none, intValue truncates, so
        // 12.7 gives 12. A null defaultValue throws NullPointerException on either path.
        return Unit.FAHRENHEIT.equals(temperatureUnit.get()) ? 
            Unit.FAHRENHEIT
            .from(new BigDecimal(defaultValue.doubleValue()), Unit.CELSIUS, null, relative)
              .setScale(0, RoundingMode.HALF_EVEN)
              .intValue() : 
            defaultValue.intValue();
    }
    
    public <T extends Node> T getPage(Class<T> pageClass) {
      // Delegates to the registered controller, so the search covers the pages of the most
      // recently constructed window.
      return preferencesController.getPage(pageClass);
    }

    public ObjectProperty<Unit> temperatureUnitProperty() {
      return temperatureUnit;
    }
    
    public Unit getTemperatureUnit() {
      return temperatureUnit.get();
    }

    public ObjectProperty<Unit> pressureUnitProperty() {
      return pressureUnit;
    }

    public ObjectProperty<Unit> weightUnitProperty() {
      return weightUnit;
    }

    /**
     * The first source factory of the configured channels that can detect the start, or null.
     */
    public ObjectProperty<Class<? extends MeasurementSourceFactory>> autoStartSourceFactoryProperty() {
      return autoStartSourceFactory;
    }

    public void setAutoStartSourceFactory(Class<? extends MeasurementSourceFactory> sourceFactory) {
      autoStartSourceFactory.set(sourceFactory);
    }

    public BooleanProperty flickPredictionPossibleProperty() {
      return flickPredictionPossible;
    }
    
    public boolean isFlickPredictionPossible() {
      return flickPredictionPossible.get();
    }

    public void setFlickPredictionPossible(boolean flickPredictionPossible) {
      this.flickPredictionPossible.set(flickPredictionPossible);
    }

    public BooleanProperty partiallyDisabledProperty() {
      return partiallyDisabled;
    }
    
    public boolean isPartiallyDisabled() {
      return partiallyDisabled.get();
    }

    public void setPartiallyDisabled(boolean partiallyDisabled) {
      this.partiallyDisabled.set(partiallyDisabled);
    }

    private void setPreferencesController(PreferencesWindowController preferencesController) {
      this.preferencesController = preferencesController;
    }

    private static class ContextHolder {

      /**
       * Built eagerly when the holder class loads, which happens on the first call of get.
       */
      private static final Context INSTANCE = new Context();
    }
  }
}
