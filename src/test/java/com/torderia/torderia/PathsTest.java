/*
 * Checks how Serverless and Server turn a path into a request. Relative paths are joined to a base
 * taken from the settings, while an absolute URL is used as given. Photos are fetched by file name
 * or by child id, and a wrong stored password makes Server fail with IOException.
 */
package com.torderia.torderia;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.Response;

import org.junit.Test;

public class PathsTest extends AppCase {

    /**
     * Returns the body text and closes the response on every path, including when reading fails.
     */
    static String body(Response response) throws IOException {
        try (Response closed = response) {
            return closed.body().string();
        }
    }

    @Test
    public void serverlessTakesItsHostFromTheSettingWithOrWithoutScheme() throws Exception {
        signedIn();
        assertTrue(body(Serverless.get(app, "profile/")).contains(EMAIL));
        Util.settings(app).edit().putString("serverless", "https://app-server.example/webapp/api").commit();
        assertTrue(body(Serverless.get(app, "profile/")).contains(EMAIL));
        Util.settings(app).edit().putString("serverless", "nowhere.example/webapp/api").commit();
        // Without a scheme the value is still used as the host, and nowhere.example does not
        // resolve.
        assertThrows(UnknownHostException.class, () -> Serverless.get(app, "profile/"));
        // an absolute URL goes as it is
        assertTrue(body(Serverless.get(app, "https://gateway.service.example/webapp/api/fastrelease/")).contains("14"));
    }

    @Test
    public void serverJoinsPathsToItsBaseAndPhotosToTheirFolders() throws Exception {
        signedIn();
        assertTrue(body(Server.get(app, "profile/")).contains(EMAIL));
        assertTrue(body(Server.get(app, "https://gateway.service.example/webapp/api/classroom/2/")).contains("Bluebirds"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/photos/picker-41.png")),
                Server.get_photo(app, "picker-41.png").body().bytes());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/photos/child-13.png")),
                Server.get_hophop_photo(app, "13").body().bytes());

        Util.settings(app).edit().putString("password", "wrong").commit();
        assertThrows(IOException.class, () -> Server.get(app, "profile/"));
    }
}
