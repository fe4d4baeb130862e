/*
 * Keeps a vertical box of ControlSwitch nodes, one for each configured control state that has a
 * matching source. setSources records the available sources. updateControls then reconciles the
 * children with the preferences: it creates switches for newly configured states, drops switches
 * for states no longer configured and reorders the rest. A switch is created only when
 * updateControls runs while a matching source is known.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.model.ControlStateConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.layout.VBox;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.measurement.ControlStateSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.ControlState;

public class ControlStateBar extends VBox {

	/**
	 * Configuration objects are the keys, so finding an existing switch depends on how
	 * ControlStateConfiguration defines equality.
	 */
	private final Map<ControlStateConfiguration, ControlSwitch> controlSwitches = new HashMap<>();
	private final Set<ControlStateSource> sources = new HashSet<>();
	private final Log log = LogFactory.getLog(ControlStateBar.class);

	public boolean updateControls(AppModel appModel) {
		// Starts with every known configuration. Each one still configured is removed from this
		// list, so whatever is left over is stale.
		List<ControlStateConfiguration> toBeRemoved = new ArrayList<>(controlSwitches.keySet());
		final List<ControlStateConfiguration> stateConfigurations = appModel.getPreferences().getStates();
		stateConfigurations.forEach(configuration -> {
			ControlSwitch controlSwitch = controlSwitches.get(configuration);
			if (controlSwitch == null) {
				var controlStateSource = sourceFor(configuration);
				if (controlStateSource != null) {
					controlSwitch = new ControlSwitch(configuration, controlStateSource);
					controlSwitches.put(configuration, controlSwitch);
					getChildren().add(controlSwitch);
				} else {
					log.warn("No source found for control state " + configuration.getState().getName() + " ("
							+ configuration.getState().getSourceFactory().getSimpleName() + ")");
				}
			}
			toBeRemoved.remove(configuration);
		});

		// Delete all removed switches
		toBeRemoved.forEach(cs -> getChildren().remove(controlSwitches.remove(cs)));

		// Re-add all switches in configuration order to guarantee correct visual order
		stateConfigurations.forEach(sc -> {
			var controlSwitch = controlSwitches.get(sc);
			if (controlSwitch != null) {
				// Moving each switch to the end in configuration order leaves them sorted. For
				// example, children [B, A] with configuration [A, B] become [B, A] after A moves
				// and [A, B] after B moves.
				getChildren().remove(controlSwitch);
				getChildren().add(controlSwitch);
			}
		});

		// True when at least one switch is visible.
		return controlSwitches.values().stream().anyMatch(Node::isVisible);
	}

	public Map<ControlState, ControlSwitch> getControlSwitches() {
		// Re-keys the switches by their ControlState. If two configurations share a state, the one
		// reached later in the HashMap iteration wins, and that order is unspecified.
		return controlSwitches.entrySet().stream().map(entry -> Map.entry(entry.getKey().getState(), entry.getValue()))
				.collect(HashMap::new, (m, e) -> m.put(e.getKey(), e.getValue()), Map::putAll);
	}

	public void setSources(Set<MeasurementSource> measurementSources) {
		// Replaces the known sources. Existing switches keep the source they were built with; only
		// switches created afterwards use these.
		sources.clear();
		sources.addAll(
				measurementSources.stream().filter(ControlStateSource.class::isInstance).map(ControlStateSource.class::cast).toList());
	}

	private ControlStateSource sourceFor(ControlStateConfiguration stateConfiguration) {
		var controlState = stateConfiguration.getState();
		// Picks a source whose factory lists the state among those supported for its current
		// parameters. If several sources match, the HashSet order decides which is chosen.
		return sources.stream().filter(source -> List.of(source.getFactory().getSupportedStates(source.getFactory().getParameters()))
				.contains(controlState)).findFirst().orElse(null);
	}

}
