/*
 * Saves a model's user name, refresh token, remember-me flag and offline counters to a preference
 * node, then loads the node into a fresh model. It checks that the token is not stored as written,
 * yet comes back equal, along with both counters.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.UUID;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.remote.Version;

class PreferencesStoreTest {

    /**
     * A random node name for each test instance keeps runs apart; removeNode below deletes the
     * node after each test.
     */
    private final Preferences prefs = Preferences.userRoot().node("org/pelviria/roastingintelligence-test-" + UUID.randomUUID());

    @AfterEach
    void removeNode() throws Exception {
        prefs.removeNode();
    }

    @Test
    void keepsTheEncryptedTokenAndOfflineCountersOverARestart() throws Exception {
        AppModel appModel = new AppModel(new Version("5.0"));
        appModel.setUserName("roaster");
        appModel.setRefreshToken("refresh-token");
        appModel.setRememberMe(true);
        appModel.setScore(1700000000000L);
        appModel.setCount(7L);
        new PreferencesStore(prefs, appModel).save();

        String stored = prefs.get("refreshToken", null);
        assertNotNull(stored);
        assertNotEquals("refresh-token", stored);

        // A new model plays the part of a restart: everything it holds comes from the node.
        AppModel restarted = new AppModel(new Version("5.0"));
        new PreferencesStore(prefs, restarted).load();
        assertEquals("refresh-token", restarted.getRefreshToken());
        assertEquals(1700000000000L, restarted.getScore());
        assertEquals(7L, restarted.getCount());
    }
}
