package org.pelviria.roastingintelligence.measurement.impl;

/**
 * Yang-Chia roasters carry the same Autonics TK4S PID controllers on a Modbus RTU line, so their
 * factory differs only in the name the user picks.
 */
public class YangChiaSourceFactory extends AutonicsTk4sSourceFactory {
}
