/*
 * Refreshes the group-member data for the selected machine's group in the app model's live Data,
 * without making a copy, and then fires the data-received event. The machine is looked up by the
 * selected machine's id in the cached machine map, so that map must already be loaded.
 */
package org.pelviria.roastingintelligence.tasks;

import com.pelviria.roastingintelligence.ui.PermissionNotificationController;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupMemberLoader extends AbstractMessagePublisher implements Runnable {

    private final Logger logger = LoggerFactory.getLogger(GroupMemberLoader.class);
    private final AppModel appModel;
    private final CsarConnection connection;

    public GroupMemberLoader(AppModel appModel, CsarConnection connection) {
        this.appModel = appModel;
        this.connection = connection;
    }

    @Override
    public void run() {
        Machine machine = appModel.getData().getMachines().get(appModel.getSelectedMachine().getId());
        String groupCode = machine.getGroup().getCode();
        // The live data object is updated in place, unlike DataLoader, which updates a copy and
        // swaps it in.
        PermissionNotificationController.updateSingleGroupMember(appModel.getData(), groupCode, connection);

        logger.info("Group members synced from server");
        appModel.fireCsarDataReceived();
    }
}
