package org.pelviria.roastingintelligence.model;

/**
 * The lot chosen for a blend component in a scheduled roast; JSON {componentId, lotId}.
 */
public class ComponentLot {

    /**
     * Refers to BlendComponent.getId; both ids are null until set.
     */
    private Long _componentId;
    private Long _lotId;

    public Long getComponentId() {
        return _componentId;
    }

    public void setComponentId(Long componentId) {
        _componentId = componentId;
    }

    public Long getLotId() {
        return _lotId;
    }

    public void setLotId(Long lotId) {
        _lotId = lotId;
    }
}
