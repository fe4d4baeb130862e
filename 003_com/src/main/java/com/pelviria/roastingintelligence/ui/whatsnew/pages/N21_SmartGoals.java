/*
 * Defines a "What's new" page about smart goals in the Reference Information box, with a title and
 * body passed to AbstractPage.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import org.pelviria.roastingintelligence.util.Messages;

public class N21_SmartGoals extends AbstractPage {

	public N21_SmartGoals() {
		// The body is concatenated into one string before Messages.m_ receives it.
		super(Messages.m_("Better Guidance While Roasting: Smart goals"),
				Messages.m_("The Reference Information box is redefined. Choose and reorder parameters to monitor, "
						+ "displaying reference values alongside current readings. "
						+ "If roast goals are configured on the web platform, they will display instead—"
						+ "giving you goal ranges and live feedback to help you proactively stay on target "
						+ "and hit your goals while roasting."));
	}
}
