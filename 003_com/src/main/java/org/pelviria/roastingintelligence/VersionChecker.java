/*
 * Fetches a version file from the codebase URL named by a system property and reads up to three
 * lines from it: the latest, recommended and required versions. It then compares the running
 * version first against the required one and then against the recommended one, and publishes one
 * critical or warning message through the listener. Running it as a Runnable lets the fetch happen
 * off the caller's thread.
 */
package org.pelviria.roastingintelligence;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Check for the latest version. If outdated, publish a message. */
public class VersionChecker implements Runnable {

   private final Logger logger = LoggerFactory.getLogger(VersionChecker.class);

   private final MessageListener _messageListener;

   private final Version _version;

   /** The latest version is only logged */
   private Version _lastestVersion, _recommendedVersion, _requiredVersion;

   public VersionChecker(MessageListener messageListener, Version version) {
      _messageListener = messageListener;
      _version = version;
   }

   @Override
   public void run() {
      String urlWebstart = System.getProperty("com.pelviria.roastingintelligence.codebase");
      // Without the codebase property there is nothing to fetch, so the check only logs a warning
      // and publishes nothing.
      if (urlWebstart != null) {
         logger.info("Retrieving version file {}{}", urlWebstart, "/version5.txt");
         BufferedReader reader = null;
         try {
            URL versionFileUrl = new URL(urlWebstart + "/version5.txt");
            URLConnection connection = versionFileUrl.openConnection();
            // Both timeouts are 9000 ms, so an unreachable or slow server ends the check with an
            // exception rather than hanging the thread.
            connection.setConnectTimeout(9000);
            connection.setReadTimeout(9000);

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String versionString = reader.readLine();
            _lastestVersion = new Version(versionString);

            logger.info("Latest version is {}", _lastestVersion);

            // The second and third lines are optional; a missing line leaves that field null,
            // which skips its comparison below.
            if ((versionString = reader.readLine()) != null) {
               _recommendedVersion = new Version(versionString);
               logger.info("Recommended version is {}", _recommendedVersion);
            }

            if ((versionString = reader.readLine()) != null) {
               _requiredVersion = new Version(versionString);
               logger.info("Required version is {}", _requiredVersion);
            }

         } catch (Exception ex) {
            // Any fetch or parse failure is rethrown after the finally block closes the reader, so
            // the comparisons below are never reached in that case.
            throw new RuntimeException("Error checking versions", ex);

         } finally {
            IOUtils.closeQuietly(reader);
         }

         // Required is tested before recommended, so a version lower than both gets only the
         // CRITICAL message, never also the warning.
         if (_requiredVersion != null && _version.compareTo(_requiredVersion) < 0) {
            _messageListener.publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_(
                  "Your current application version ({0}) is lower than the minimum required version ({1})!\n"
                        + "Please install an update from {2}!", _version, _requiredVersion, urlWebstart));

         } else if (_recommendedVersion != null && _version.compareTo(_recommendedVersion) < 0) {
            _messageListener.publishMessage(MessageListener.MessageType.WARN, Messages.m_(
                  "Your current application version ({0}) is lower than the recommended version ({1})!\n"
                        + "Please install an update from {2}!", _version, _recommendedVersion, urlWebstart));
         }

      } else {
         logger.warn("No webstart URL set. Aborting version check.");
      }
   }

}
