/*
 * Robolectric tests of rules in the support classes: how NoticeServer builds and classifies raw
 * requests, when a NoticeAd counts as valid, and which JSON key NewsData takes a preview's story
 * ID from. The first test runs a JDK HttpServer that echoes the request URI as the response body,
 * answering 404 for /missing, 500 for /broken and 200 for everything else, so the body shows
 * exactly what NoticeServer sent.
 */
package com.cyvivik.CapitalsKremlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvivik.CapitalsKremlin.support.NewsData;
import com.cyvivik.CapitalsKremlin.support.NoticeAd;
import com.cyvivik.CapitalsKremlin.support.NoticeServer;
import com.cyvivik.CapitalsKremlin.support.PreviewData;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest extends Harness {

    @Test
    public void tagIsAppendedAndOnly404IsAFailure() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", x -> {
            byte[] body = x.getRequestURI().toString().getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/missing") ? 404
                    : x.getRequestURI().getPath().equals("/broken") ? 500 : 200, body.length);
            try (OutputStream os = x.getResponseBody()) {
                os.write(body);
            }
        });
        echo.start();
        try {
            String base = "http://127.0.0.1:" + echo.getAddress().getPort();
            NoticeServer server = NoticeServer.instance(RuntimeEnvironment.getApplication());
            NoticeServer.ServerResults r = server.sendRawRequest(base + "/x?cat=3");
            assertEquals(NoticeServer.RESULT_SUCCESS, r.resultCode);
            // The tag is appended with & when the URL already has a query and with ? when it has
            // none, as the /y request shows.
            assertEquals("/x?cat=3&tag=CK", r.jsonData);
            assertEquals("/y?tag=CK", server.sendRawRequest(base + "/y").jsonData);
            // More 404s than the pool holds connections: each must give its connection back.
            for (int i = 0; i < 3; i++)
                assertEquals(NoticeServer.RESULT_FAILURE_RESPONSE, server.sendRawRequest(base + "/missing").resultCode);
            r = server.sendRawRequest(base + "/broken");
            // A 500 still counts as success and its body is returned; only the 404 gives
            // RESULT_FAILURE_RESPONSE.
            assertEquals(NoticeServer.RESULT_SUCCESS, r.resultCode);
            assertEquals("/broken?tag=CK", r.jsonData);
        } finally {
            // stop(0) shuts the echo server down without a grace period, in the finally block, so
            // it runs even when an assertion fails.
            echo.stop(0);
        }
        // A port with nothing listening gives RESULT_FAILURE_CONNECTION rather than any response
        // code.
        assertEquals(NoticeServer.RESULT_FAILURE_CONNECTION, NoticeServer.instance(RuntimeEnvironment.getApplication())
                .sendRawRequest("http://127.0.0.1:" + closedPort() + "/x").resultCode);
    }

    @Test
    public void noticeAdNeedsAUrlAndTheFieldsOfItsType() {
        // An image ad needs image and url, while an icon ad needs icon, title and url.
        assertTrue(new NoticeAd("{\"image\":\"i\",\"url\":\"u\"}").isValid());
        assertTrue(new NoticeAd("{\"icon\":\"i\",\"title\":\"t\",\"url\":\"u\"}").isValid());
        // An ad that has the fields of both kinds is typed as an image ad.
        assertEquals(NoticeAd.TYPE_IMAGE, new NoticeAd("{\"image\":\"i\",\"icon\":\"i\",\"title\":\"t\",\"url\":\"u\"}").getType());
        assertFalse(new NoticeAd("{\"image\":\"i\"}").isValid());
        // An empty image string counts as missing, and an icon ad without a title is invalid.
        assertFalse(new NoticeAd("{\"image\":\"\",\"url\":\"u\"}").isValid());
        assertFalse(new NoticeAd("{\"icon\":\"i\",\"url\":\"u\"}").isValid());
        // Text that is not JSON gives an invalid ad rather than an exception.
        assertFalse(new NoticeAd("not json").isValid());
    }

    @Test
    public void previewIdComesFromLatestThenStoryThenId() throws Exception {
        NewsData data = NewsData.instance();
        String rest = ",\"name\":\"n\",\"source\":\"s\",\"timestamp\":1,\"count\":3,\"summary\":\"t\",\"url\":\"u\",\"image\":false}";
        // latest_id takes precedence over story_id, and story_id over id.
        assertEquals(1, unpack(data, "{\"latest_id\":1,\"story_id\":2,\"id\":3" + rest).storyID);
        assertEquals(2, unpack(data, "{\"story_id\":2,\"id\":3" + rest).storyID);
        PreviewData p = unpack(data, "{\"id\":3" + rest);
        assertEquals(3, p.storyID);
        // A count of 3 gives a relatedCount of 2, and an image of false gives an imageID of -1.
        assertEquals(2, p.relatedCount);
        assertEquals(-1, p.imageID);
        // Unpacking also caches the preview under its story ID, and getCachedPreview(3) must
        // return a preview equal to it.
        assertEquals(p, data.getCachedPreview(3));
    }

    private static PreviewData unpack(NewsData data, String json) throws Exception {
        // unpackPreviewData is called by name through ReflectionHelpers, with its JSONObject
        // parameter type given explicitly.
        return ReflectionHelpers.callInstanceMethod(data, "unpackPreviewData",
                ReflectionHelpers.ClassParameter.from(JSONObject.class, new JSONObject(json)));
    }
}
