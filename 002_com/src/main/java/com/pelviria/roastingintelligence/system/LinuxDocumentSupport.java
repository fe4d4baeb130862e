/*
 * Opens a URI on Linux by calling the XDG desktop portal's OpenURI method over the D-Bus session
 * bus through the gdbus tool. If that attempt fails, the URI goes to a fallback DocumentSupport.
 * tryOpenViaPortal reports success only when gdbus exits with code zero within the timeout.
 * Timeouts, other exit codes, I/O errors and interruption all log and return false.
 */
package com.pelviria.roastingintelligence.system;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

public class LinuxDocumentSupport implements DocumentSupport {

   /**
    * Upper bound on waiting for gdbus, so a stalled D-Bus call cannot block the caller
    * indefinitely.
    */
   private static final long              GDBUS_TIMEOUT_SECONDS = 5;

   private final DocumentSupport fallback;

   public LinuxDocumentSupport(DocumentSupport fallback) {
      this.fallback = fallback;
   }

   @Override
   public void openDocument(URI uri) {
      if (tryOpenViaPortal(uri)) {
         return;
      }
      logger.warn("Falling back to {} for URI {}", fallback.getClass().getSimpleName(), uri);
      fallback.openDocument(uri);
   }

   private boolean tryOpenViaPortal(URI uri) {
      try {
         // The empty string is OpenURI's parent-window argument and "{}" is an empty options
         // dictionary; toASCIIString percent-encodes any non-ASCII characters.
         var process = new ProcessBuilder("gdbus",
                                          "call",
                                          "--session",
                                          "--dest",
                                          "org.freedesktop.portal.Desktop",
                                          "--object-path",
                                          "/org/freedesktop/portal/desktop",
                                          "--method",
                                          "org.freedesktop.portal.OpenURI.OpenURI",
                                          "",
                                          uri.toASCIIString(),
                                          "{}").start();
         if (!process.waitFor(GDBUS_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            // A timed-out process is killed so it does not linger after false is returned.
            process.destroyForcibly();
            logger.error("Timed out opening URI {} via XDG portal", uri);
            return false;
         }
         var exitCode = process.exitValue();
         if (exitCode == 0) {
            return true;
         }
         logger.error("gdbus exited with {} while opening URI {}", exitCode, uri);
         return false;
      } catch (IOException ex) {
         logger.error("Error opening URI " + uri + " via XDG portal", ex);
         return false;
      } catch (InterruptedException ex) {
         // Restores the interrupt flag that InterruptedException cleared, so callers further up
         // can still see the interruption.
         Thread.currentThread().interrupt();
         logger.error("Interrupted opening URI " + uri + " via XDG portal", ex);
         return false;
      }
   }
}
