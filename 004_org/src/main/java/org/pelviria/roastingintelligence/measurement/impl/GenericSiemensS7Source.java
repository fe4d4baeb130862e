/*
 * Reads one 4-byte value per configured measure from a single data block of a Siemens S7 PLC. Each
 * value is decoded with one shared Storage format. The client and readiness come from
 * AbstractSiemensS7Source, and getValues only reads while isReady is true.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.util.Storage;

public class GenericSiemensS7Source extends AbstractSiemensS7Source {

  private static final Log _log = LogFactory.getLog(GiesenPlcSource.class);

  private final Map<String, Integer> _configs;
  private final int _db;
  private final Storage _storage;
  
  /**
   * Storage and the name-to-offset map must not be null. The data block number is taken as given,
   * and the map is kept by reference.
   */
  public GenericSiemensS7Source(MeasurementSourceFactory factory, InetAddress ipAddress, int slot, int db, Storage storage, Map<String, Integer> configs) {
    super(factory, ipAddress, slot);
    _db = db;
    if (storage == null) {
      throw new IllegalArgumentException("Storage format must not be null");
    }
    _storage = storage;
    if (configs == null) {
      throw new IllegalArgumentException("Configurations must not be null");
    }
    _configs = configs;
  }
  
  @Override
  public Map<String, Double> getValues() {
    if (!isReady()) {
      return Collections.emptyMap();
    }
    Map<String, Double> values = new HashMap<>();
    try {
      for (Map.Entry<String,Integer> config : _configs.entrySet()) {
        // A measure with a null offset is skipped, so it is absent from the result rather than
        // mapped to zero.
        if (config.getValue() == null) {
          continue;
        }
        byte[] buffer = new byte[4];
        // 132 (0x84) is the S7 data block area
        int errorCode = _client.ReadArea(132, _db, config.getValue(), buffer.length, buffer);
        handleError(errorCode, buffer);
        double value = _storage.extractS7(buffer);
        values.put(config.getKey(), value);
      }
    }
    catch (Exception ex) {
      _log.error("Error reading from PLC DB " + _db, ex);
    }
    return values;
  }

}
