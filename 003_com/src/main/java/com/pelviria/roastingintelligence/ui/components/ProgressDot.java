/*
 * A ProgressBar whose only change is its default skin, a ProgressDotSkin; both constructors behave
 * as ProgressBar's do.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.components.skin.ProgressDotSkin;

import javafx.scene.control.ProgressBar;
import javafx.scene.control.Skin;

public class ProgressDot extends ProgressBar {

	public ProgressDot() {
		super();
	}

	public ProgressDot(double progress) {
		super(progress);
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		return new ProgressDotSkin(this);
	}

}
