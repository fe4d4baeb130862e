/*
 * Adds a blend profile choice above the name field of the manual blend dialog and requires a
 * profile before OK is enabled. The profiles are fetched for the selected machine's group, and the
 * blend is created from the chosen profile's id, the trimmed name and the roasts' composition.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import java.util.List;
import java.util.function.Consumer;

import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.BlendProfile;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.CsarConnection;

/**
 * Dialog that blends the selected roasts into a new blend lot of a blend profile.
 */
public class BlendWithProfilePanel extends ManualBlendPanel {
    private final ComboBox<BlendProfile> profileComboBox = new ComboBox<>();

    private BlendWithProfilePanel(List<Roast> roasts, List<BlendProfile> profiles) {
        super(roasts);
        profileComboBox.setItems(FXCollections.observableArrayList(profiles));
        profileComboBox.setMaxWidth(Double.MAX_VALUE);
        // Inserted at index 0, so the profile label and box come before the name label and field
        // that the parent constructor added.
        getChildren().addAll(0, List.of(new Label(m_("Blend profile")), profileComboBox));
        // the blend is named after its profile unless the user names it
        profileComboBox.valueProperty().addListener((o, ov, nv) -> {
            // Only a blank name is replaced, so a typed name survives a profile change; once a
            // name is filled in, picking another profile keeps the first profile's name.
            if (nv != null && nameField.getText().isBlank()) {
                nameField.setText(nv.getName());
            }
        });
    }

    @Override
    protected Observable[] getValidityDependencies() {
        // Both properties must be listed, or OK would not re-enable after a profile is picked.
        return new Observable[] { nameField.textProperty(), profileComboBox.valueProperty() };
    }

    @Override
    protected boolean isValid() {
        return super.isValid() && profileComboBox.getValue() != null;
    }

    public static void showWindow(Node owner, CsarConnection connection, List<Roast> roasts, AppModel appModel, Consumer<Lot> blendCreated) {
        String groupId = appModel.getSelectedMachine().getGroup().getCode();
        // List.copyOf throws if the fetched profiles contain a null.
        BlendWithProfilePanel panel = new BlendWithProfilePanel(roasts, List.copyOf(connection.getBlendProfiles(groupId)));
        show(owner, m_("Blend with profile"), panel,
                name -> connection.createBlendWithProfile(panel.profileComboBox.getValue().getId(), name, composition(roasts)), blendCreated);
    }
}
