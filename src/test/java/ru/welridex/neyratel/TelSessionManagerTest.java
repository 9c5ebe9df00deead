/*
 * Checks that TelSessionManager normalizes the saved login, keeps the server choice over logout,
 * and orders the candidate server URLs from the server mode and the remembered address.
 */
package ru.welridex.neyratel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelSessionManagerTest {

    private final TelSessionManager session = new TelSessionManager(RuntimeEnvironment.getApplication());
    private final String[] defaults = TelSessionManager.DEFAULT_ENDPOINTS;

    @Test
    public void loginIsNormalizedAndLogoutKeepsTheServerChoice() {
        // The leading @ and the @domain are stripped and the result is lowercased; a null display
        // name falls back to the username.
        session.saveLogin("t", "@Anna@neyratel.example", null, null);
        assertTrue(session.isLoggedIn());
        assertEquals("anna", session.getUsername());
        assertEquals("anna", session.getDisplayName());
        // "@" normalizes to an empty username, and that counts as not logged in.
        session.saveLogin("t", "@", "", "");
        assertFalse(session.isLoggedIn());

        session.setServerMode("https://tel.example.org//");
        session.setActiveBaseUrl("https://remembered.example");
        // Logout clears the login but keeps the server mode, with its trailing slashes already
        // stripped.
        session.logout();
        assertFalse(session.isLoggedIn());
        assertEquals("https://tel.example.org", session.getServerMode());
        session.setServerMode("  ");
        assertEquals("https://remembered.example", session.getActiveBaseUrl());
    }

    @Test
    public void candidatesPutTheFixedOrRememberedServerFirst() {
        assertArrayEquals(defaults, session.getCandidateBaseUrls());
        // The trailing slash is stripped, and the empty value on the next line does not clear the
        // remembered URL.
        session.setActiveBaseUrl(defaults[1] + "/");
        session.setActiveBaseUrl("");
        // A remembered default moves to the front while the others keep their order. A URL outside
        // the defaults also goes first, and the list stays three long, so the last default drops
        // off.
        assertArrayEquals(new String[]{ defaults[1], defaults[0], defaults[2] }, session.getCandidateBaseUrls());
        session.setActiveBaseUrl("http://127.0.0.1:9");
        assertArrayEquals(new String[]{ "http://127.0.0.1:9", defaults[0], defaults[1] }, session.getCandidateBaseUrls());
        // A fixed mode gives one candidate and also becomes the active URL.
        session.setServerMode("http://127.0.0.1:8080/");
        assertArrayEquals(new String[]{ "http://127.0.0.1:8080" }, session.getCandidateBaseUrls());
        assertEquals("http://127.0.0.1:8080", session.getActiveBaseUrl());
    }
}
