package com.pelviria.roastingintelligence.system;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens external URIs in a platform-appropriate way.
 */
public interface DocumentSupport {

   Logger logger = LoggerFactory.getLogger(DocumentSupport.class);

   /**
    * Opens the given URI in a platform-appropriate way.
    *
    * @param uri the URI to open
    */
   default void showDocument(String uri) {
      final URI parsedUri;
      try {
         parsedUri = URI.create(uri);
      } catch (IllegalArgumentException ex) {
         logger.error("Invalid URI: " + uri, ex);
         return;
      }
      final String scheme = parsedUri.getScheme();
      // Only http and https go on to the platform opener; a URI with no scheme or any other scheme
      // is logged and dropped.
      if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
         logger.warn("Refusing to open URI with unsupported scheme: {}", uri);
         return;
      }
      openDocument(parsedUri);
   }

   void openDocument(URI uri);

}
