package com.pelviria.roastingintelligence.util;

import com.pelviria.roastingintelligence.Data;

import java.util.ArrayList;
import java.util.List;

import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.MeasureFormat;

/**
 * Formatting helpers for the synced data.
 */
public final class DataUtil {

    private DataUtil() {
    }

    /**
     * The source lots of a roast with their amounts, e.g. "[PG-0001] Colombia 4 kg, [PG-0002]
     * Kenya 2 kg". Lots missing from the data are shown by their id.
     */
    public static String formatSourceLotsInfo(Data data, Roast roast) {
        MeasureFormat measureFormat = MeasureFormat.getInstance();
        List<String> parts = new ArrayList<>();
        for (LotTransaction transaction : roast.getLot().getSources()) {
            // A null data or a lot id missing from the lots falls back to showing the id itself.
            Lot lot = data != null ? data.getLots().get(transaction.getLot()) : null;
            String text = lot != null ? String.format("[%s] %s", lot.getIdTag(), lot.getName()) : String.valueOf(transaction.getLot());
            // The weight is optional. Without it, no amount is appended.
            if (transaction.getWeight() != null) {
                text += " " + measureFormat.format(transaction.getWeight());
            }
            parts.add(text);
        }
        // A roast without sources gives an empty string.
        return String.join(", ", parts);
    }
}
