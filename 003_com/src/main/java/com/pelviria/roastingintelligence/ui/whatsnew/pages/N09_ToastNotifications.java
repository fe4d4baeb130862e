/*
 * Defines a "What's new" page about in-app notifications, with a fixed title and body passed to
 * AbstractPage.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import org.pelviria.roastingintelligence.util.Messages;

public class N09_ToastNotifications extends AbstractPage {

	public N09_ToastNotifications() {
		// The pieces join into one string before Messages.m_ gets it; \n\n leaves a blank line.
		super(Messages.m_("Ready for timely and clear system notifications?"),
				Messages.m_("RI always aims to keep its users informed about what is going on. "
						+ "And while most events are relevant, many should be communicated to users without "
						+ "the need for them to react.\n\nThat is why in RI 5 we implemented “In-app notifications”: "
						+ "key event information without disruption."));

	}

}
