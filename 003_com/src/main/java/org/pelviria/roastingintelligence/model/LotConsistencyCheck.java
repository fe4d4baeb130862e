package org.pelviria.roastingintelligence.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's check of a roasted lot against its goals: how many were checked and the alerts.
 */
public class LotConsistencyCheck {

    /**
     * The id of the roasted lot.
     */
    private Long _lot;
    private int _checkCount;
    private List<String> _alerts = new ArrayList<>();

    public Long getLot() {
        return _lot;
    }

    public void setLot(Long lot) {
        _lot = lot;
    }

    public int getCheckCount() {
        return _checkCount;
    }

    public void setCheckCount(int checkCount) {
        _checkCount = checkCount;
    }

    public List<String> getAlerts() {
        return _alerts;
    }

    public void setAlerts(List<String> alerts) {
        // Null becomes an empty list, so a missing list and no alerts look the same.
        _alerts = alerts != null ? alerts : new ArrayList<>();
    }
}
