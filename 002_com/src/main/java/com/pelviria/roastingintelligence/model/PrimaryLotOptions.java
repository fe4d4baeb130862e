/*
 * Builds, for one blend component, an ordered list of lots and a fallback lot. The factory puts
 * the component's own lots first, in the order of its lot ids, then appends every other lot from
 * the map, with a LinkedHashSet keeping first-seen order without duplicates. With automatic
 * replacement on, out-of-stock component lots are dropped and an in-stock candidate is preferred
 * as the fallback. The stock checks below drive both steps.
 */
package com.pelviria.roastingintelligence.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Machine;

public final class PrimaryLotOptions {

    private final List<Lot> orderedLots;
    private final Lot fallbackLot;

    private PrimaryLotOptions(final List<Lot> orderedLots, final Lot fallbackLot) {
        this.orderedLots = Collections.unmodifiableList(orderedLots);
        this.fallbackLot = fallbackLot;
    }

    public static PrimaryLotOptions of(final Map<Long, Lot> lots, final BlendComponent component,
            final boolean automaticReplacement) {
        final List<Lot> componentLots = getComponentLots(lots, component);
        // Out-of-stock component lots are skipped only if at least one in-stock component lot
        // exists; when none does, all component lots stay in the list.
        final boolean hasReplacement = automaticReplacement
                && componentLots.stream().anyMatch(PrimaryLotOptions::isReplacementCandidate);
        final Set<Lot> orderedLots = new LinkedHashSet<>();

        for (Lot lot : componentLots) {
            if (hasReplacement && lot.isOutOfStock()) {
                continue;
            }
            orderedLots.add(lot);
        }

        // Skipped component lots are not brought back here, because they are still contained in
        // componentLots.
        for (Lot lot : lots.values()) {
            if (!componentLots.contains(lot)) {
                orderedLots.add(lot);
            }
        }

        // With a component, candidates are its lots minus those skipped above, which retainAll
        // removes; without one, every ordered lot is a candidate. Example: component lots A (out
        // of stock) and B (in stock) with replacement on give candidates [B] and fallback B.
        final List<Lot> fallbackCandidates = component != null
            ? new ArrayList<>(componentLots)
            : new ArrayList<>(orderedLots);

        fallbackCandidates.retainAll(orderedLots);

        Lot fallbackLot = automaticReplacement
                ? fallbackCandidates.stream().filter(PrimaryLotOptions::isReplacementCandidate).findFirst().orElse(null)
                : null;

        // Without replacement, or with no in-stock candidate, the first candidate is used; with no
        // candidates the fallback stays null.
        if (fallbackLot == null && !fallbackCandidates.isEmpty()) {
            fallbackLot = fallbackCandidates.get(0);
        }

        return new PrimaryLotOptions(new ArrayList<>(orderedLots), fallbackLot);
    }

    /**
     * Replacement applies only when enabled and the machine is either absent or not used for
     * samples.
     */
    public static boolean isReplacementEnabled(final boolean automaticReplacement, final Machine machine) {
        return automaticReplacement && (machine == null || !machine.isForSamples());
    }

    /**
     * Lot ids with no entry in the map are skipped; a null component yields an empty list.
     */
    public static List<Lot> getComponentLots(final Map<Long, Lot> lots, final BlendComponent component) {
        final List<Lot> componentLots = new ArrayList<>();
        if (component != null) {
            for (Long lotId : component.getLotIds()) {
                final Lot lot = lots.get(lotId);
                if (lot != null) {
                    componentLots.add(lot);
                }
            }
        }
        return componentLots;
    }

    public static boolean isReplacementCandidate(final Lot lot) {
        return isInStock(lot);
    }

    public static boolean acceptsReplacements(final Lot lot) {
        return isInStock(lot);
    }

    private static boolean isInStock(final Lot lot) {
        return lot != null && !lot.isOutOfStock();
    }

    public List<Lot> getOrderedLots() {
        return orderedLots;
    }

    public Lot getFallbackLot() {
        return fallbackLot;
    }

}
