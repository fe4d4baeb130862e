/*
 * Defines one "What's new" page about detachable sidebars, holding only a title and body text
 * handed to AbstractPage.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import org.pelviria.roastingintelligence.util.Messages;

public class N06_DetachableSidebars extends AbstractPage
{
    
    /**
     * Public and without parameters, so WhatsNewDialog.lookupPages(String) can create it by
     * reflection; otherwise it logs a warning and skips the page.
     */
    public N06_DetachableSidebars()
    {
        super(Messages.m_("Bending RI to your needs: Detachable Sidebars"),
                Messages.m_("Do you edit your roasted batches while the next batch is in its drying phase? "
                        + "Is your screen rather small and in need of decluttering? Or do you work "
                        + "with two screens and want to keep some sidebars visible at all times?"
                        + "\n\nRI has you covered with another step towards customization! "
                        + "Detach and reattach sidebars at any time."));
    }
    
}
