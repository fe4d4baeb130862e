package org.pelviria.roastingintelligence.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One component of a profile's blend: its share and the lots that may supply it (first preferred).
 */
public class BlendComponent implements Identifiable {

    private Long _id;
    private String _name;
    /**
     * A fraction, not a percent despite the name: 0.25 is a quarter of the blend.
     */
    private BigDecimal _percentage;
    private List<Long> _lotIds = new ArrayList<>();

    @Override
    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        _id = id;
    }

    @Override
    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    /**
     * @return the share of the blend as a fraction, e.g. 0.25
     */
    public BigDecimal getPercentage() {
        return _percentage;
    }

    public void setPercentage(BigDecimal percentage) {
        _percentage = percentage;
    }

    public List<Long> getLotIds() {
        return _lotIds;
    }

    public void setLotIds(List<Long> lotIds) {
        // Null becomes an empty list. Order matters, since the first lot is the preferred one.
        _lotIds = lotIds != null ? lotIds : new ArrayList<>();
    }
}
