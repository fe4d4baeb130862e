package org.pelviria.roastingintelligence.measurement;

import java.util.Collection;

import org.pelviria.roastingintelligence.model.Channel;

/**
 * A source whose device version can be checked against the configured channels.
 */
public interface CheckableSource extends MeasurementSource {

    /** A message for the user when the device does not fit, otherwise null. */
    String checkVersion(Collection<Channel> channels);
}
