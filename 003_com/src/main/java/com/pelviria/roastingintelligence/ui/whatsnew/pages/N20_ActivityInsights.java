/*
 * Defines a "What's new" page about activity insights in the System sidebar, with a title and body
 * passed to AbstractPage.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import org.pelviria.roastingintelligence.util.Messages;

public class N20_ActivityInsights extends AbstractPage {

	/**
	 * Needs no arguments because lookupPages(String) instantiates page classes through their
	 * declared no-arg constructor.
	 */
	public N20_ActivityInsights() {
		super(Messages.m_("Activity insights about roasting data"),
				Messages.m_("We’ve introduced a new section in the System sidebar called “Activity insights”, "
						+ "where you can track key metrics like roasted and aborted batches, as well as "
						+ "weight outliers since your last login. "
						+ "We’ll continue expanding these insights to provide greater value and clarity "
						+ "as to how the application is used."));
	}
}
