/*
 * Builds three fixed lookup tables at class load that map a goal name to the Checker that
 * evaluates it, and hands one out through getChecker according to the roasting phase and whether
 * the check is post-roast. The default table is built first, and the between-batches and
 * post-roast tables each start as a copy of it with some entries replaced. Because the post-roast
 * table takes one entry from the between-batches table, the static block must fill the
 * between-batches table before the post-roast one. Entries that are not replaced hold the same
 * Checker instances in every table, so any state inside a checker is shared across phases. After
 * static initialisation, nothing in this class writes to the tables again; getChecker only reads
 * them.
 */
package com.pelviria.roastingintelligence.model.livegoals;

import com.pelviria.roastingintelligence.model.RoastingPhase;
import com.pelviria.roastingintelligence.model.livegoals.checkers.ChargeChecker;
import com.pelviria.roastingintelligence.model.livegoals.checkers.ConstantBeanTempChecker;
import com.pelviria.roastingintelligence.model.livegoals.checkers.ConstantRoRChecker;
import com.pelviria.roastingintelligence.model.livegoals.checkers.DevelopmentTimeChecker;
import com.pelviria.roastingintelligence.model.livegoals.checkers.DevelopmentTimeRatioChecker;
import com.pelviria.roastingintelligence.model.livegoals.checkers.DurationChecker;
import com.pelviria.roastingintelligence.model.livegoals.checkers.EndChecker;
import com.pelviria.roastingintelligence.model.livegoals.checkers.EndWeightChecker;
import com.pelviria.roastingintelligence.model.livegoals.checkers.FirstCrackChecker;
import com.pelviria.roastingintelligence.model.livegoals.checkers.RoRChecker;
import com.pelviria.roastingintelligence.model.livegoals.checkers.RoastValue2Checker;
import com.pelviria.roastingintelligence.model.livegoals.checkers.RoastValueChecker;
import com.pelviria.roastingintelligence.model.livegoals.checkers.SimpleRorChecker;
import com.pelviria.roastingintelligence.model.livegoals.checkers.StartWeightChecker;
import com.pelviria.roastingintelligence.model.livegoals.checkers.WeightLossChecker;

import java.util.HashMap;
import java.util.Map;

/**
 * Constant declarations for Roast IntelliGame checkers.
 *
 */
public final class Checkers {

  /**
   * Immutable table used for live (non-post-roast) checks during the ROASTING phase; it is also
   * the base copied into the other two tables.
   */
  private static final Map<String, Checker> DEFAULT_CHECKERS;

  /**
   * Table for the BETWEEN_BATCHES phase: a mutable copy of the defaults with 27 entries replaced.
   * Other entries, such as beanRoR or firstCrack, are the same instances as in DEFAULT_CHECKERS.
   */
  private static final Map<String, Checker> BB_CHECKERS;

  /**
   * Table for post-roast checks during ROASTING: a mutable copy of the defaults with five entries
   * replaced.
   */
  private static final Map<String, Checker> PR_CHECKERS;

  static {

    // Map.ofEntries builds an unmodifiable map and throws IllegalArgumentException on a duplicate
    // key, so a repeated name here fails class initialisation instead of silently overwriting.
    // Each key equals the name passed to its checker, and the suffixed temperature keys pass the
    // sensor column as a separate argument, while the bare chargeTemperature and endTemperature
    // keys read beanTemperature.
    DEFAULT_CHECKERS =
            Map.ofEntries(
                    Map.entry(
                            "chargeTemperature-afterburnerTemperature",
                            new ChargeChecker("chargeTemperature-afterburnerTemperature",
                                            "afterburnerTemperature", false, false)),
                    Map.entry(
                            "chargeTemperature-afterburnerTemperature2",
                            new ChargeChecker("chargeTemperature-afterburnerTemperature2",
                                            "afterburnerTemperature2", false, false)),
                    Map.entry(
                            "chargeTemperature-burnerTemperature",
                            new ChargeChecker("chargeTemperature-burnerTemperature",
                                            "burnerTemperature", false, false)),
                    Map.entry(
                            "chargeTemperature-drumTemperature",
                            new ChargeChecker("chargeTemperature-drumTemperature",
                                            "drumTemperature", false, false)),
                    Map.entry(
                            "chargeTemperature-exhaustTemperature",
                            new ChargeChecker("chargeTemperature-exhaustTemperature",
                                            "exhaustTemperature", false, false)),
                    Map.entry(
                            "chargeTemperature-inletTemperature",
                            new ChargeChecker("chargeTemperature-inletTemperature", "inletTemperature", false, false)),
                    Map.entry(
                            "chargeTemperature-otherTemperature",
                            new ChargeChecker("chargeTemperature-otherTemperature", "otherTemperature", false, false)),
                    Map.entry(
                            "chargeTemperature-returnTemperature",
                            new ChargeChecker("chargeTemperature-returnTemperature",
                                            "returnTemperature", false, false)),
                    Map.entry(
                            "chargeTemperature-stackTemperature",
                            new ChargeChecker("chargeTemperature-stackTemperature", "stackTemperature", false, false)),
                    Map.entry(
                            "endTemperature-afterburnerTemperature",
                            new EndChecker("endTemperature-afterburnerTemperature",
                                            "afterburnerTemperature", false, false)),
                    Map.entry(
                            "endTemperature-afterburnerTemperature2",
                            new EndChecker("endTemperature-afterburnerTemperature2",
                                            "afterburnerTemperature2", false, false)),
                    Map.entry(
                            "endTemperature-burnerTemperature",
                            new EndChecker("endTemperature-burnerTemperature", "burnerTemperature", false, false)),
                    Map.entry(
                            "endTemperature-drumTemperature",
                            new EndChecker("endTemperature-drumTemperature", "drumTemperature", false, false)),
                    Map.entry(
                            "endTemperature-exhaustTemperature",
                            new EndChecker("endTemperature-exhaustTemperature", "exhaustTemperature", false, false)),
                    Map.entry(
                            "endTemperature-inletTemperature",
                            new EndChecker("endTemperature-inletTemperature", "inletTemperature", false, false)),
                    Map.entry(
                            "endTemperature-otherTemperature",
                            new EndChecker("endTemperature-otherTemperature", "otherTemperature", false, false)),
                    Map.entry(
                            "endTemperature-returnTemperature",
                            new EndChecker("endTemperature-returnTemperature", "returnTemperature", false, false)),
                    Map.entry(
                            "endTemperature-stackTemperature",
                            new EndChecker("endTemperature-stackTemperature", "stackTemperature", false, false)),
                    Map.entry("airflow", new ChargeChecker("airflow", false, false)),
                    Map.entry("ambientTemperature", new ChargeChecker("ambientTemperature", false, false)),
                    Map.entry("beanRoR", new RoRChecker()),
                    Map.entry("chargeTemperature",
                                    new ChargeChecker("chargeTemperature", "beanTemperature", false, true)),
                    Map.entry("constantBeanTemp", new ConstantBeanTempChecker()),
                    Map.entry("constantRoR", new ConstantRoRChecker()),
                    Map.entry("developmentTime", new DevelopmentTimeChecker()),
                    Map.entry("developmentTimeRatio", new DevelopmentTimeRatioChecker()),
                    Map.entry("duration", new DurationChecker()),
                    Map.entry("endTemperature",
                                    new EndChecker("endTemperature", "beanTemperature", false, true)),
                    Map.entry("endWeight", new EndWeightChecker()),
                    Map.entry("firstCrack", new FirstCrackChecker()),
                    Map.entry("gas", new ChargeChecker("gas", false, false)),
                    Map.entry("roastValue", new RoastValueChecker()),
                    Map.entry("roastValue2", new RoastValue2Checker()),
                    Map.entry("simpleRor10", new SimpleRorChecker("simpleRor10", 10L)),
                    Map.entry("simpleRor15", new SimpleRorChecker("simpleRor15", 15L)),
                    Map.entry("simpleRor30", new SimpleRorChecker("simpleRor30", 30L)),
                    Map.entry("simpleRor60", new SimpleRorChecker("simpleRor60", 60L)),
                    Map.entry("startWeight", new StartWeightChecker()),
                    Map.entry("weightLoss", new WeightLossChecker()));

    // A HashMap copy is needed because the Map.ofEntries result is unmodifiable and put on it
    // would throw UnsupportedOperationException.
    BB_CHECKERS = new HashMap<>(DEFAULT_CHECKERS);
    // Each replacement below is the same checker type with the same name and column as the
    // default, differing only in a boolean argument that is true here instead of false. Putting an
    // existing key replaces the entry, so the table keeps the same key set as DEFAULT_CHECKERS.
    BB_CHECKERS.put("chargeTemperature-afterburnerTemperature",
            new ChargeChecker("chargeTemperature-afterburnerTemperature", "afterburnerTemperature", true, false));
    BB_CHECKERS.put("chargeTemperature-afterburnerTemperature2",
            new ChargeChecker("chargeTemperature-afterburnerTemperature2", "afterburnerTemperature2", true, false));
    BB_CHECKERS.put("chargeTemperature-burnerTemperature", new ChargeChecker("chargeTemperature-burnerTemperature", "burnerTemperature", true, false));
    BB_CHECKERS.put("chargeTemperature-drumTemperature", new ChargeChecker("chargeTemperature-drumTemperature", "drumTemperature", true, false));
    BB_CHECKERS.put("chargeTemperature-exhaustTemperature", new ChargeChecker("chargeTemperature-exhaustTemperature", "exhaustTemperature", true, false));
    BB_CHECKERS.put("chargeTemperature-inletTemperature", new ChargeChecker("chargeTemperature-inletTemperature", "inletTemperature", true, false));
    BB_CHECKERS.put("chargeTemperature-otherTemperature", new ChargeChecker("chargeTemperature-otherTemperature", "otherTemperature", true, false));
    BB_CHECKERS.put("chargeTemperature-returnTemperature", new ChargeChecker("chargeTemperature-returnTemperature", "returnTemperature", true, false));
    BB_CHECKERS.put("chargeTemperature-stackTemperature", new ChargeChecker("chargeTemperature-stackTemperature", "stackTemperature", true, false));
    BB_CHECKERS.put("endTemperature-afterburnerTemperature", new EndChecker("endTemperature-afterburnerTemperature", "afterburnerTemperature", true, false));
    BB_CHECKERS.put("endTemperature-afterburnerTemperature2", new EndChecker("endTemperature-afterburnerTemperature2", "afterburnerTemperature2", true, false));
    BB_CHECKERS.put("endTemperature-burnerTemperature", new EndChecker("endTemperature-burnerTemperature", "burnerTemperature", true, false));
    BB_CHECKERS.put("endTemperature-drumTemperature", new EndChecker("endTemperature-drumTemperature", "drumTemperature", true, false));
    BB_CHECKERS.put("endTemperature-exhaustTemperature", new EndChecker("endTemperature-exhaustTemperature", "exhaustTemperature", true, false));
    BB_CHECKERS.put("endTemperature-inletTemperature", new EndChecker("endTemperature-inletTemperature", "inletTemperature", true, false));
    BB_CHECKERS.put("endTemperature-otherTemperature", new EndChecker("endTemperature-otherTemperature", "otherTemperature", true, false));
    BB_CHECKERS.put("endTemperature-returnTemperature", new EndChecker("endTemperature-returnTemperature", "returnTemperature", true, false));
    BB_CHECKERS.put("endTemperature-stackTemperature", new EndChecker("endTemperature-stackTemperature", "stackTemperature", true, false));
    // The two-argument ChargeChecker form takes no column, as in the defaults for airflow,
    // ambientTemperature and gas.
    BB_CHECKERS.put("airflow", new ChargeChecker("airflow", true, false));
    BB_CHECKERS.put("ambientTemperature", new ChargeChecker("ambientTemperature", true, false));
    // Both boolean arguments are true here, whereas the suffixed temperature entries keep the
    // second argument false, matching their defaults.
    BB_CHECKERS.put("chargeTemperature", new ChargeChecker("chargeTemperature", "beanTemperature", true, true));
    // Checkers whose defaults use a no-argument constructor get a single true argument in this
    // table.
    BB_CHECKERS.put("duration", new DurationChecker(true));
    BB_CHECKERS.put("endTemperature", new EndChecker("endTemperature", "beanTemperature", true, true));
    BB_CHECKERS.put("gas", new ChargeChecker("gas", true, false));
    // The window length passed as 10L, 15L, 30L or 60L is unchanged from the default; only the
    // added true differs.
    BB_CHECKERS.put("simpleRor10", new SimpleRorChecker("simpleRor10", 10L, true));
    BB_CHECKERS.put("simpleRor15", new SimpleRorChecker("simpleRor15", 15L, true));
    BB_CHECKERS.put("simpleRor30", new SimpleRorChecker("simpleRor30", 30L, true));
    BB_CHECKERS.put("simpleRor60", new SimpleRorChecker("simpleRor60", 60L, true));
    // This instance is reused by PR_CHECKERS below, so it must be stored before that table is
    // built.
    BB_CHECKERS.put("startWeight", new StartWeightChecker(true));

    // Also starts from the full default set, so any name missing from the replacements below still
    // resolves to the default instance.
    PR_CHECKERS = new HashMap<>(DEFAULT_CHECKERS);
    // The five replaced entries in this table cover weights and roast values; every other entry is
    // shared with DEFAULT_CHECKERS.
    PR_CHECKERS.put("endWeight", new EndWeightChecker(true));
    PR_CHECKERS.put("roastValue", new RoastValueChecker(true));
    PR_CHECKERS.put("roastValue2", new RoastValue2Checker(true));
    // Takes the exact between-batches instance instead of building a new one. If BB_CHECKERS had
    // no startWeight entry at this point, get would return null and HashMap would store that null,
    // so the lookup would later yield no checker.
    PR_CHECKERS.put("startWeight", BB_CHECKERS.get("startWeight"));
    PR_CHECKERS.put("weightLoss", new WeightLossChecker(true));
  }

  /**
   * Returns the {@link Checker} for a goal.
   *
   * @param checkerName
   *        the name as a {@link String}. Denotes the name of the goal checked by the returned
   *        {@link Checker}
   * @param phase
   *        the {@link RoastingPhase}
   * @param isPostRoast
   *        true if used to check post roast goals, false if used to check game time goals
   * @return the {@link Checker}, or null if non-existing or not applicable
   */
  public static Checker getChecker(String checkerName, RoastingPhase phase, boolean isPostRoast) {
    // A switch on a null enum throws NullPointerException, so a missing phase is answered with
    // null before the switch.
    if (phase == null) {
      return null;
    }
    Checker checker;
    // For example, getChecker("startWeight", BETWEEN_BATCHES, false) and getChecker("startWeight",
    // ROASTING, true) both return the same StartWeightChecker(true) instance.
    switch (phase) {
      case ROASTING:
        // For a null name, DEFAULT_CHECKERS.get throws NullPointerException because unmodifiable
        // JDK maps reject null lookups, whereas PR_CHECKERS, a HashMap, just returns null. An
        // unknown name returns null from either table.
        checker = isPostRoast ? PR_CHECKERS.get(checkerName) : DEFAULT_CHECKERS.get(checkerName);
        break;
      case BETWEEN_BATCHES:
        // The isPostRoast flag is ignored in this phase, and the between-batches table answers
        // both live and post-roast requests.
        checker = BB_CHECKERS.get(checkerName);
        break;
      default:
        // Any other phase has no table, so every name yields null, as documented for
        // not-applicable cases.
        checker = null;
        break;
    }
    return checker;
  }

  /**
   * Private constructor with no body, so the class is used only through its static lookup.
   */
  private Checkers() {}
}
