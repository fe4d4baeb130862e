package org.pelviria.roastingintelligence.measurement.impl;

/**
 * Vortecs Pro roasters carry the same Autonics TK4S PID controllers on a Modbus RTU line, so their
 * factory differs only in the name the user picks.
 */
public class VortecsProSourceFactory extends AutonicsTk4sSourceFactory {
}
