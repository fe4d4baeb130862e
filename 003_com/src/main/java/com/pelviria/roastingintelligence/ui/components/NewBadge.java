package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.value.ChangeListener;
import javafx.scene.Parent;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.remote.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A "NEW" badge that only displays itself if the version given it matches the
 * major and minor version of the application model given to it.
 */
public class NewBadge extends Label {
	/**
	 * An instance logger rather than a static one, so each badge creates its own reference.
	 */
	private final Logger logger = LoggerFactory.getLogger(NewBadge.class);
	private AppModel appModel;
	private Version version;

	public NewBadge() {
		// The cast picks the (AppModel, Version) constructor. Without an app model the badge
		// starts hidden and stays hidden until setAppModel is called.
		this((AppModel) null, null);
	}

	public NewBadge(Version version) {
		this((AppModel) null, version);
	}

	public NewBadge(AppModel appModel, Version version) {
		this.appModel = appModel;
		this.version = version;
		init();
		updateVisibility();
	}

	public AppModel getAppModel() {
		return appModel;
	}

	public void setAppModel(AppModel appModel) {
		this.appModel = appModel;
		updateVisibility();
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
		updateVisibility();
	}

	public void setVersion(String version) {
		setVersion(new Version(version));
	}

	private void init() {
		getStyleClass().addAll("tag", "tag--badge", "tag--info");
		setContentDisplay(ContentDisplay.TEXT_ONLY);
		setText("NEW");

		// Binding managed to visible means a hidden badge takes up no layout space in its parent.
		managedProperty().bind(visibleProperty());

		// Rechecks visibility whenever the badge is added to, moved between or removed from a
		// parent, which also repeats the warning below on each of those changes.
		parentProperty().addListener((ChangeListener<Parent>) (observable, oldValue, newValue) -> {
			updateVisibility();
		});

	}

	private void updateVisibility() {
		boolean shouldBeVisibile = false;
		if (appModel != null && version != null) {
			// Visible only when both the app model and the version are set and their major and
			// minor parts compare equal, so patch-level differences still show the badge.
			shouldBeVisibile = version.compareMajorAndMinorVersionTo(appModel.getVersion()) == 0;
		}
		setVisible(shouldBeVisibile);
		if (!shouldBeVisibile) {
			// Log the version mismatch so that we can remember to remove it.
			logger.warn("NewBadge for version {} doesn't match application version {}, and should be removed!", version,
					appModel != null ? appModel.getVersion() : null);
		}
	}
}
