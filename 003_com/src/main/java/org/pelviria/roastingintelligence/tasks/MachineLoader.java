/*
 * Loads all machines from the server into a synchronized map and stores that map in the app
 * model's data. An authorization failure publishes a warning message and is rethrown, so the
 * machine map stays unchanged. If the selected machine's group is on hold, that machine is put
 * back into the map, so lookups by its id, such as the cached lookup in DataLoader, still find it.
 * Errors in that hold check are only logged and do not stop the map from being stored.
 */
package org.pelviria.roastingintelligence.tasks;

import jakarta.ws.rs.NotAuthorizedException;

import java.util.Collections;
import java.util.Map;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.CollectionUtil;
import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MachineLoader extends AbstractMessagePublisher implements Runnable {

    private final Logger logger = LoggerFactory.getLogger(MachineLoader.class);
    private final CsarConnection _connection;
    private final AppModel _appModel;

    public MachineLoader(CsarConnection connection, AppModel appModel) {
        this._connection = connection;
        this._appModel = appModel;
    }

    @Override
    public void run() {
        Map<Long, Machine> machines;
        try {
            // Wrapped in a synchronized map because the map is shared through the app model with
            // tasks running on other threads.
            machines = Collections.synchronizedMap(CollectionUtil.toMap(_connection.getMachines()));
        } catch (NotAuthorizedException ex) {
            publishMessage(MessageListener.MessageType.WARN, Messages.AUTHORIZATION_FAILED_MESSAGE);
            // Rethrowing skips setMachines, so the previous machine map remains in the model.
            throw ex;
        }

        // Keep the selected machine in the map if its group is on hold
        try {
            Machine selectedMachine = _appModel.getSelectedMachine();
            if (selectedMachine != null && _connection.isGroupOnHold(selectedMachine.getGroup().getCode())) {
                // The selected machine replaces any entry the server returned under the same id.
                machines.put(selectedMachine.getId(), selectedMachine);
            }
        } catch (Exception ex) {
            logger.error("Error checking hold", ex);
        }

        _appModel.getData().setMachines(machines);
        logger.info("Machines loaded");
    }
}
