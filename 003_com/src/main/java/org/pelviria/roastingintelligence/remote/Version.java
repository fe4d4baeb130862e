/*
 * Parses version strings such as 1.2.3-beta-4 into integer parts plus an optional lowercase
 * classifier and classifier number, and orders them. The constructor lowercases and trims the
 * input, matches it against PATTERN and fills the final fields. Both comparison methods read only
 * the parsed array and classifier fields, never the original text.
 */
package org.pelviria.roastingintelligence.remote;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable<Version> {

  /**
   * Group 1 is two or more dot-separated numbers. Group 2 is a classifier of a letter followed by
   * at least one more letter or digit. Group 3 is an optional number after a dot or hyphen. For
   * example, 1.2.3-rc.1 gives 1.2.3, rc and 1.
   */
  public static final Pattern PATTERN = Pattern.compile("(\\d+(?:\\.\\d+)+)(?:\\-(\\p{Alpha}+\\p{Alnum}+)(?:[\\.\\-](\\d+))?)?");

  private final String _version;
  private final Integer[] _versionArray;
  private final String _classifier;
  private final Integer _classifierVersion;

  public Version(String versionString) {
    // Input that does not match throws IllegalArgumentException. A numeric part too large for an
    // int makes Integer.valueOf throw NumberFormatException.
    Matcher matcher = PATTERN.matcher(versionString.toLowerCase().trim());
    if (matcher.matches()) {
      _version = matcher.group(1);

      List<Integer> versionPartList = new ArrayList<>();
      String[] versionParts = _version.split("\\.");
      for (String versionPart : versionParts) {
        versionPartList.add(Integer.valueOf(versionPart));
      }

      if (versionPartList.size() < 2) {
        throw new IllegalArgumentException("Illegal version - MAJOR.MINOR is required: " + _version);
      }

      this._versionArray = versionPartList.toArray(new Integer[versionPartList.size()]);

      if (matcher.group(2) != null) {
        _classifier = matcher.group(2);
        if (matcher.group(3) != null) {
          _classifierVersion = Integer.valueOf(matcher.group(3));
        } else {
          _classifierVersion = null;
        }
      } else {
        _classifier = null;
        _classifierVersion = null;
      }
    } else {
      throw new IllegalArgumentException("Version string \"" + versionString + "\" not supported!");
    }
  }

  public String getVersion() {
    return _version;
  }

  public String getClassifier() {
    return _classifier;
  }

  public Integer getClassifierVersion() {
    return _classifierVersion;
  }

  @Override
  public String toString() {
    String s = _version;
    if (_classifier != null) {
      s += "-" + _classifier;
      if (_classifierVersion != null) {
        // A hyphen always goes before the classifier number, so 1.2-rc.1 prints as 1.2-rc-1.
        s += "-" + _classifierVersion;
      }
    }
    return s;
  }

  @Override
  public int compareTo(Version o) {
    int result = 0;

    // Missing trailing parts count as 0, so 1.2 equals 1.2.0. The first part that differs decides
    // the order, and the raw difference is returned.
    for (int i = 0; i < Math.max(_versionArray.length, o._versionArray.length); i++) {
      int v1 = _versionArray.length > i ? _versionArray[i] : 0;
      int v2 = o._versionArray.length > i ? o._versionArray[i] : 0;
      result = v1 - v2;
      if (result != 0) {
        return result;
      }
    }
    // With equal numbers, a version without a classifier ranks above one with it (1.2 > 1.2-beta),
    // and classifiers compare alphabetically (alpha < beta). After that, a missing classifier
    // number ranks below a present one (1.2-beta < 1.2-beta-1).
    if (result == 0) {
      if (_classifier == null) {
        if (o._classifier != null) {
          // The version with classifier is lower!
          result = 1;
        }
      } else if (o._classifier == null) {
        // The version with classifier is lower!
        result = -1;
      } else {
        result = _classifier.compareTo(o._classifier);
      }

      if (result == 0) {
        if (_classifierVersion == null) {
          if (o._classifierVersion != null) {
            // The local version has no classifier version and counts as lower
            result = -1;
          }
        } else if (o._classifierVersion == null) {
          // The other version has no classifier version and counts as lower
          result = 1;
        } else {
          result = _classifierVersion.compareTo(o._classifierVersion);
        }
      }
    }
    return result;
  }
  
  /**
   * Compares only the major and minor versions, no classifier, no patch level
   * 
   * @param o The Version to compare to
   * @return < 0 if o has a higher version
   */
  public int compareMajorAndMinorVersionTo(Version o) {
    int result = 0;

    // Only the first two parts count, so 1.2.5 and 1.2.0-beta compare as 0.
    for (int i = 0; i < 2; i++) {
      int v1 = _versionArray.length > i ? _versionArray[i] : 0;
      int v2 = o._versionArray.length > i ? o._versionArray[i] : 0;
      result = v1 - v2;
      if (result != 0) {
        return result;
      }
    }
    return result;
  }
}
