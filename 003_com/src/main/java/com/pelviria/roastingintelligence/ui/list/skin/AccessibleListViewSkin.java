/*
 * Exposes the protected horizontal and vertical scroll bars of a list view's virtual flow. The
 * skin installs its own flow subclass in createVirtualFlow, and the public accessors cast the
 * skin's flow back to that subclass to reach getHbar and getVbar.
 */
package com.pelviria.roastingintelligence.ui.list.skin;

import javafx.scene.control.IndexedCell;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.skin.ListViewSkin;
import javafx.scene.control.skin.VirtualFlow;

public class AccessibleListViewSkin<T> extends ListViewSkin<T> {
	public AccessibleListViewSkin(ListView<T> control) {
		super(control);
	}

	public final ScrollBar accessHbar() {
		return accessVirtualFlow().accessHbar();
	}

	public final ScrollBar accessVbar() {
		return accessVirtualFlow().accessVbar();
	}

	public final AccessibleVirtualFlow<ListCell<T>> accessVirtualFlow() {
		// The cast holds because createVirtualFlow returns this subclass, which the base skin then
		// uses as its flow.
		return (AccessibleVirtualFlow<ListCell<T>>) getVirtualFlow();
	}

	@Override
	protected VirtualFlow<ListCell<T>> createVirtualFlow() {
		return new AccessibleVirtualFlow<>();
	}

	/**
	 * Only widens the protected scroll bar getters of VirtualFlow to public access.
	 */
	public static class AccessibleVirtualFlow<C extends IndexedCell> extends VirtualFlow<C> {
		public final ScrollBar accessHbar() {
			return getHbar();
		}

		public final ScrollBar accessVbar() {
			return getVbar();
		}
	}
}
