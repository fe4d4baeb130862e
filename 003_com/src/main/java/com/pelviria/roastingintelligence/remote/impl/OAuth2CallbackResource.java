/*
 * JAX-RS GET endpoint that the authorization server redirects the browser to after login. It
 * passes the code and state to the injected OAuth2Connection and answers the browser with a small
 * HTML page for success or failure.
 */
package com.pelviria.roastingintelligence.remote.impl;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the browser's redirect from the authorization server and finishes the login.
 */
@Path("roastingintelligence/callback")
public class OAuth2CallbackResource {

    private final Logger logger = LoggerFactory.getLogger(OAuth2CallbackResource.class);

    @Inject
    private OAuth2Connection connection;

    @GET
    @Produces(MediaType.TEXT_HTML)
    public Response callback(@QueryParam("code") String code, @QueryParam("state") String state,
            @QueryParam("error") String error) {
        // A redirect without a code answers 400, with the server's error parameter, or "no code"
        // when there is none.
        if (code == null) {
            logger.warn("Login callback without code: {}", error);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(page("Login failed: " + (error != null ? error : "no code"))).build();
        }
        try {
            connection.finishFlow(code, state);
        } catch (RuntimeException ex) {
            logger.error("Error finishing login", ex);
            return Response.serverError().entity(page("Login failed.")).build();
        }
        return Response.ok(page("Login successful. You can close this window.")).build();
    }

    private static String page(String text) {
        // Every "<" becomes "&lt;", so text from the error parameter is shown literally instead of
        // being read as tags.
        return "<html><body><p>" + text.replace("<", "&lt;") + "</p></body></html>";
    }
}
