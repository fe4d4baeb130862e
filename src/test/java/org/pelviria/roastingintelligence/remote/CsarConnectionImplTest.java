/*
 * Exercises CsarConnectionImpl against a local stub server after a real OAuth2 sign-in. The
 * server, authenticator and connection are static and shared by all tests; they are set up once in
 * signIn and torn down in close, so each test sees what earlier ones stored. Signing in needs the
 * order shown. The connection is handed the authenticator before the authenticator is initialized
 * with the server URI and a callback that keeps the refresh token. open is called only after the
 * browser step has reached the callback.
 */
package org.pelviria.roastingintelligence.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.pelviria.roastingintelligence.remote.impl.OAuth2Connection;
import com.pelviria.util.model.Unit;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppHarness;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.stubserver.StubServer;

/**
 * Signs in with OAuth2Connection against the stand-in server (the browser step is a plain GET that
 * follows the authorize redirect to the callback), then runs the core calls of CsarConnectionImpl.
 */
class CsarConnectionImplTest {

    private static StubServer server;
    private static OAuth2Connection authenticator;
    private static CsarConnectionImpl connection;
    private static final AtomicReference<String> storedRefreshToken = new AtomicReference<>();

    @BeforeAll
    static void signIn() throws Exception {
        server = new StubServer(0, new File("stubs/org/pelviria/stubserver/stub-data.json")).start();
        URI uri = URI.create(server.getBaseUrl() + "/");
        authenticator = new OAuth2Connection(null);
        connection = new CsarConnectionImpl(new Version("3.0.0"), uri);
        connection.init(authenticator);
        // storedRefreshToken::set is the callback that receives the refresh token, which
        // signsInAsTheConfiguredUser checks later.
        authenticator.init(uri, storedRefreshToken::set);

        AppHarness.waitFor("free login callback port", AppHarness::callbackPortFree, 60_000); // the harness's program signs in too
        // The browser: open the authorization page and follow the redirect to the program's callback.
        String authorizationUri = authenticator.initFlow().start();
        // Following redirects ALWAYS carries the request from the authorization page through to
        // the program's local callback; the body is passed as the failure message so an error page
        // shows in the report.
        HttpResponse<String> page = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build()
                .send(HttpRequest.newBuilder(URI.create(authorizationUri)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode(), page.body());
        connection.open();
    }

    @AfterAll
    static void close() {
        // invalidate runs before close, and the server is stopped only after the connection is
        // done with it.
        connection.invalidate();
        connection.close();
        server.stop();
    }

    @Test
    void signsInAsTheConfiguredUser() throws Exception {
        assertNotNull(storedRefreshToken.get());
        assertFalse(authenticator.isExpired());
        assertEquals("roaster@example.test", connection.getCurrentUser().getUsername());
        connection.log();
    }

    @Test
    void loadsMachinesAndProfiles() {
        Collection<Machine> machines = connection.getMachines();
        // Long.valueOf(1).equals compares the boxed id without unboxing, so a machine with a null
        // id is skipped instead of throwing.
        Machine roaster = machines.stream().filter(m -> Long.valueOf(1).equals(m.getId())).findFirst().orElseThrow();
        assertEquals(4, roaster.getEvents().length);
        assertEquals(2, connection.getProfiles(1L).size());
    }

    @Test
    void uploadsRoastAndReadsItBack() {
        Roast roast = new Roast();
        roast.setMachine(1L);
        roast.setProfile(21L);
        roast.setStartDate(new Date(1765000000000L));
        // The end date is 600000 ms, ten minutes, after the start.
        roast.setEndDate(new Date(1765000600000L));
        roast.setStartWeight(new Measure(12, Unit.KG));
        roast.setEndWeight(new Measure(10.2, Unit.KG));
        roast.getLot().getSources().add(new LotTransaction(31L, new Measure(12, Unit.KG)));

        // startRoast returns the lot whose id is used to read the record back, and by then it is
        // expected to have given the lot an id tag.
        Long lotId = connection.startRoast(roast).getId();
        assertNotNull(roast.getLot().getIdTag());
        connection.finishRoast(roast);

        Roast stored = connection.getProcessingRecord(lotId, Unit.CELSIUS);
        assertEquals(lotId, stored.getLot().getId());
        assertEquals(roast.getStartDate(), stored.getStartDate());
        assertEquals(10.2, stored.getEndWeight().getAmount(), 1e-9);
    }

    @Test
    void uploadsBetweenBatchLog() {
        UnsavedBetweenBatchLog log = new UnsavedBetweenBatchLog(new Date(1765000000000L));
        log.setPreviousBatch(901L);
        log.setNextBatch(902L);
        log.setStartDate(new Date(1765000600000L));
        connection.storeBetweenBatchLog(log);

        // The count of one relies on no other test storing a log whose next batch is 902.
        Collection<BetweenBatchLog> logs = connection.getBetweenBatchLogs(List.of(902L));
        assertEquals(1, logs.size());
        assertEquals(901L, logs.iterator().next().getPreviousBatch());
    }

    @Test
    void signsInAgainAfterUnauthorized() {
        // This expires tokens for the shared connection, so tests that run after it also depend on
        // the connection signing in again.
        server.expireAccessTokens();
        // The call is still expected to return machine 1's two profiles, so an unauthorized answer
        // has to lead to a new sign-in and a retried request rather than an error.
        assertEquals(2, connection.getProfiles(1L).size());
    }
}
