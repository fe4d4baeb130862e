/*
 * Reads a JSON object keyed by source-factory class simple names, each holding an object of
 * parameter name to text value, into an insertion-ordered map from factory name to the matching
 * parameters. Factories come from the application's service lookup; unknown factories are logged
 * and dropped, unknown parameter names skipped, while their tokens are still consumed.
 */
package org.pelviria.roastingintelligence.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceParameterDeserializer extends StdDeserializer<Map<String, Set<SourceParameter>>> {
  private static final long serialVersionUID = 4748802054729803626L;
  
  private final Logger logger = LoggerFactory.getLogger(SourceParameterDeserializer.class);

  public SourceParameterDeserializer() {
    super(Set.class);
  }
  
  @Override
  public Map<String, Set<SourceParameter>> deserialize(JsonParser jp, DeserializationContext ctxt)
      throws IOException, JsonProcessingException {
    Set<MeasurementSourceFactory> factories = RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class);
    Map<String, Set<SourceParameter>> sourceConfiguration = new LinkedHashMap<>();
    while(jp.nextToken() != JsonToken.END_OBJECT) {
      String factoryName = jp.getCurrentName();
      // Matches on simple class name only; the first factory in the set whose simple name equals
      // the field wins.
      Optional<MeasurementSourceFactory> factory = factories.stream()
          .filter(f -> f.getClass().getSimpleName().equals(factoryName)).findFirst();
      // Created even for an unknown factory so its nested object can still be read; nothing is
      // added to it then, because the lookup below searches an empty set.
      Set<SourceParameter> parameters = new LinkedHashSet<>();
      if(factory.isPresent()) {
        sourceConfiguration.put(factoryName, parameters);
      } else {
        logger.warn("Ignoring unkown source factory {}", factoryName);
      }
      if(jp.nextToken() == JsonToken.START_OBJECT) {
        while(jp.nextToken() != JsonToken.END_OBJECT) {
          if(jp.getCurrentToken() == JsonToken.FIELD_NAME) {
            String name = jp.getText();
            // Jackson's nextTextValue returns null when the value is not a JSON string, so a
            // numeric value leaves the parameter with null.
            String value = jp.nextTextValue();
            // The SourceParameter returned by the factory's getParameters is itself given the
            // value and added, found by exact name match.
            SourceParameter param = factory.map(MeasurementSourceFactory::getParameters).orElse(Collections.emptySet())
                .stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
            if(param != null) {
              param.setValue(value);
              parameters.add(param);
            }
          }
        }
      }
    }
    return sourceConfiguration;
  }

}
