/*
 * Uploads the live-goal preferences waiting in the outbox as "livegoals.json", then moves the file
 * into the sent directory. The file is read with the application charset, parsed, and sent again
 * as a JSON string. I/O errors are logged and leave the file in the outbox so a later run can try
 * again. Other exceptions propagate out of run.
 */
package org.pelviria.roastingintelligence.tasks;

import com.pelviria.roastingintelligence.config.FileSystemConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveGoalUploader extends AbstractMessagePublisher implements Runnable {

    private final Logger logger = LoggerFactory.getLogger(LiveGoalUploader.class);
    private final AppModel appModel;
    private final CsarConnection connection;

    public LiveGoalUploader(AppModel appModel, CsarConnection connection) {
        this.appModel = appModel;
        this.connection = connection;
    }

    @Override
    public void run() {
        FileSystemConfiguration.Directories directories = appModel.getDirectories();
        File liveGoalsFile = new File(directories.outboxDirectory(), "livegoals.json");
        if (liveGoalsFile.exists()) {
            uploadLiveGoals(liveGoalsFile);
        }
    }

    private void uploadLiveGoals(File file) {
        Path path = Paths.get(file.getAbsolutePath());

        // The reader is closed by try-with-resources whether the upload succeeds or fails.
        try (BufferedReader br = Files.newBufferedReader(path, Defaults.CHARSET)) {

            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode rootNode = objectMapper.readTree(br);

            logger.info("Uploading live goals for user {}", appModel.getUserName());
            // The tree is written out compactly by a fresh default mapper, and the move below
            // happens only if this call returns normally.
            connection.storeLiveGoalPreferences(objectMapper.writeValueAsString(rootNode));

            FileSystemConfiguration.Directories directories = appModel.getDirectories();

            // Move file to 'sent' directory
            if (!file.renameTo(new File(directories.sentDirectory(), file.getName()))) {
                // A failed move only logs a warning, so the file stays in the outbox and is
                // uploaded again on the next run.
                logger.warn("Failed to move live goals file\n\t{}\nto sent directory\n\t{}", file.getAbsolutePath(), directories.sentDirectory().getAbsolutePath());
            }
        } catch (IOException ex) {
            logger.error("Error uploading live goals preferences.", ex);
        }
    }
}
