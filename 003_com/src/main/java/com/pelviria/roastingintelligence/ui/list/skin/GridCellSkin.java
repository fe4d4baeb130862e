/*
 * Skins a grid cell with the standard cell skin base, adding nothing of its own.
 */
package com.pelviria.roastingintelligence.ui.list.skin;

import com.pelviria.roastingintelligence.ui.list.GridCell;

import javafx.scene.control.skin.CellSkinBase;

/**
 * Skin for grid cell
 */
public class GridCellSkin<T> extends CellSkinBase<GridCell<T>> {
    public GridCellSkin(GridCell<T> control) {
        super(control);
    }
}
