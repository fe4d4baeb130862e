package com.pelviria.roastingintelligence.model;

import java.util.Objects;

import org.pelviria.roastingintelligence.model.ControlState;

/**
 * A control state (an on/off switch of the machine) as configured in the preferences. Two
 * configurations are equal when their states are, as enabling one must not change its identity.
 */
public class ControlStateConfiguration {

    private ControlState state;
    private boolean enabled;

    /**
     * A configuration made here has a null state until setState is called.
     */
    public ControlStateConfiguration() {
    }

    public ControlStateConfiguration(ControlState state, boolean enabled) {
        this.state = state;
        this.enabled = enabled;
    }

    public ControlState getState() {
        return state;
    }

    public void setState(ControlState state) {
        this.state = state;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object obj) {
        // The enabled flag is ignored, so toggling a configuration inside a list or set still
        // finds it. Two configurations with null states are equal.
        return obj instanceof ControlStateConfiguration && Objects.equals(state, ((ControlStateConfiguration) obj).state);
    }

    @Override
    public int hashCode() {
        // Hashes only the state, to match equals.
        return Objects.hashCode(state);
    }

    @Override
    public String toString() {
        return state + (enabled ? " (enabled)" : " (disabled)");
    }
}
