package org.pelviria.roastingintelligence.measurement;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * This interface has to be implemented for every different device type used for
 * measurements, e.g. Artisan, temperature sensor etc.
 *
 *
 */
public interface MeasurementSourceFactory {

   /**
    * Ordering comparator that groups types of measurement sources to be next to
    * each other in the list. The group of a factory follows from its position in
    * {@link Defaults#SOURCE_FACTORIES} and the boundaries in
    * {@link Defaults#SOURCE_FACTORY_GROUPS}. Within a group, order alphabetically
    * by the translated name.
    */
   Comparator<? super MeasurementSourceFactory> SOURCE_FACTORY_COMPARATOR = (sf1, sf2) -> {
      // A null factory gets 0 and so sorts before every real factory.
      int g1 = groupIndexOf(sf1);
      int g2 = groupIndexOf(sf2);
      // Group indexes are non-negative, so subtraction cannot overflow except for an index of
      // Integer.MAX_VALUE against a negative one, which cannot occur here.
      return g1 != g2 ? (g1 - g2) : Messages.m_(sf1.toString()).compareToIgnoreCase(Messages.m_(sf2.toString()));
   };

   static int groupIndexOf(MeasurementSourceFactory sf) {
      if (sf == null) {
         // No factory comes first
         return 0;
      }
      // A class missing from SOURCE_FACTORIES gives -1, which still falls in the first group above
      // -1 rather than going last.
      int index = ArrayUtils.indexOf(Defaults.SOURCE_FACTORIES, sf.getClass());
      // The first group boundary above the factory's index; unknown factories go last
      return Stream.of(Defaults.SOURCE_FACTORY_GROUPS)
            .mapToInt(Integer::intValue)
            .sorted()
            .filter(g -> g > index)
            .findFirst()
            .orElse(Integer.MAX_VALUE);
   }

   /** The number of channels handled by this device */
   int getChannelCount();

   /** The measurement types handled by this device */
   String[] getTypes();

   /** The unit of the given measurement type */
   Unit getUnit(String name);

   /** The parameters that are required by this measurement source */
   Set<SourceParameter> getParameters();

   /**
    * Do the setup with the given parameters. The parameters have to match the
    * ones defined in {@link #getParameters()}
    */
   void setup(Set<SourceParameter> parameters) throws Exception;

   /**
    * Check if there are non-fatal warnings that the user should know about.
    */
   default List<String> getSetupWarnings() {
      return Collections.emptyList();
   }

   default List<ConfigurationWarning> getConfigurationWarnings(Set<Channel> channels) {
      return Collections.emptyList();
   }

   /**
    * Generate the measurement sources using the given channels
    */
   MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException;

   /**
    * Return the alias of the given measurement name. By default this is the name itself.
    */
   default String getAlias(String measurement) {
      return measurement;
   }

   /** 
    * Return true if auto start is supported with the given parameters
    */
   default boolean supportsAutoStart(Set<SourceParameter> parameters) {
      return false;
   }

   /**
    * Return true if this factory supports automatic mode for the given measurement
    */
   default boolean supportsAutoMode(String measurement) {
      return false;
   }

   /**
    * Return the measurement used in automatic mode for the given measurement, or null if there is none.
    */
   default String getAutoModeMeasurement(String measurement) {
      return null;
   }

   /**
    * Return the measurement used in manual mode for the given measurement, or null if there is none.
    */
   default String getManualModeMeasurement(String measurement) {
      return null;
   }

   /** The control types (states) that are supported by this source factory */
   default ControlState[] getSupportedStates(Set<SourceParameter> parameters) {
      return new ControlState[0];
   }

   default int getSamplingInterval() {
      // Milliseconds between samples by default, i.e. one per second.
      return 1000;
   }

   /** Return an optional filter curve model for the given measurement, or null if there is none.
    */
   default CurveModel getFilterCurveModel(String measurement, CurveModel source) {
      return null;
   }

   /**
    * Return true if the filter option is supported with the given parameters.
    */
   default boolean supportsFilterOption(Set<SourceParameter> parameters) {
      return false;
   }

   public static record ConfigurationWarning(String title, String message) {
      // Empty on purpose
   }

}
