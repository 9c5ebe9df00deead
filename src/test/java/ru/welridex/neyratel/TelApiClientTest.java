/*
 * Checks TelApiClient against the local server that TelTestSupport starts for each test and sets
 * as the fixed server. The checks cover three things: auto mode getting past an unreachable
 * address, the saved token going with each call with refusals raised as ApiException, and absolute
 * URLs that ignore the server setting.
 */
package ru.welridex.neyratel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

public class TelApiClientTest extends TelTestSupport {

    /**
     * Port 0 lets the system pick a free port, and the socket closes when the try block ends, so
     * the URL points at a port where nothing listens and a connection is refused.
     */
    private static String deadUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    public void autoModePassesAnUnreachableServerAndRemembersTheOneThatAnswered() throws Exception {
        // This is the session's own static array rather than a copy, so writing to it changes the
        // defaults; the finally block restores entry 0 for later tests.
        String[] defaults = TelSessionManager.DEFAULT_ENDPOINTS;
        String firstDefault = defaults[0];
        defaults[0] = server.baseUrl();
        try {
            session.setServerMode(TelSessionManager.SERVER_AUTO);
            session.setActiveBaseUrl(deadUrl());
            signIn("anna");
            assertEquals(server.baseUrl(), session.getActiveBaseUrl());
        } finally {
            defaults[0] = firstDefault;
        }

        // A fixed server mode gives a single candidate, so the dead port fails with
        // ConnectException and nothing falls back.
        session.setServerMode(deadUrl());
        try {
            api.getChats();
            fail("no server answered");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void tokenGoesWithEveryCallAndErrorsCarryTheServersText() throws Exception {
        signIn("anna");
        assertEquals(0, api.getChats().size());
        session.saveLogin("stale-token", "anna", "", "");
        try {
            api.getChats();
            fail("a stale token is refused");
        } catch (TelApiClient.ApiException e) {
            assertEquals(401, e.httpCode);
            assertEquals("Требуется вход", e.getMessage());
        }
    }

    @Test
    public void fullUrlsBypassTheServerSettingAndDownloadsMakeTheirFolder() throws Exception {
        signIn("anna");
        String avatar = server.baseUrl() + "/api/tel/avatar/anna";
        // Only the absolute avatar URL can still reach the server here, and tel_downloads does not
        // yet exist in the new temp folder.
        session.setServerMode(deadUrl());
        File out = new File(Files.createTempDirectory("tel").toFile(), "tel_downloads/anna.png");
        api.downloadToFile(avatar, out);
        assertArrayEquals(Files.readAllBytes(new File("stubs/avatars/anna.png").toPath()), Files.readAllBytes(out.toPath()));
    }
}
