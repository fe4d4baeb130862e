/*
 * Uploads the alarm preferences waiting in the outbox directory as "alarms.json", then moves the
 * file into the sent directory. The file is parsed and written back out as a JSON string before it
 * goes to the connection. Any failure is logged, and the file stays in the outbox for a later run.
 */
package org.pelviria.roastingintelligence.tasks;

import com.pelviria.roastingintelligence.config.FileSystemConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileReader;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmUploader extends AbstractMessagePublisher implements Runnable {

    private final Logger logger = LoggerFactory.getLogger(AlarmUploader.class);
    private final AppModel appModel;
    private final CsarConnection connection;

    public AlarmUploader(AppModel appModel, CsarConnection connection) {
        this.appModel = appModel;
        this.connection = connection;
    }

    @Override
    public void run() {
        FileSystemConfiguration.Directories directories = appModel.getDirectories();
        File alarmsFile = new File(directories.outboxDirectory(), "alarms.json");
        // A missing file means there is nothing pending, so the run ends without contacting the
        // server.
        if (alarmsFile.exists()) uploadAlarms(alarmsFile);
    }

    private void uploadAlarms(File file) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Parsing first means malformed JSON throws here and is never sent; a new default
            // mapper writes the tree compactly.
            JsonNode rootNode = objectMapper.readTree(new FileReader(file));
            logger.info("Uploading alarms for user {}", appModel.getUserName());
            connection.storeAlarmPreferences(objectMapper.writeValueAsString(rootNode));
            FileSystemConfiguration.Directories directories = appModel.getDirectories();
            // The move happens only after storeAlarmPreferences returns normally, so a failed
            // upload leaves the file in the outbox.
            file.renameTo(new File(directories.sentDirectory(), file.getName()));
        } catch (Exception ex) {
            logger.error("Error uploading alarms preferences.", ex);
        }
    }
}
