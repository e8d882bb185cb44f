/*
 * Tests how RearEndorsementTest.testRearEndorsement scores a back image against the expected
 * endorsements. A loopback HttpServer answers each OCR request with the status and JSON the test
 * set, and it records the query and body it received. Each test sets reply, and sometimes status,
 * before calling test(), then checks the returned result and the static endorsementScore, or
 * decodes the image from the recorded request. status, reply and request are volatile because the
 * server's handler thread and the test thread share them.
 */
package com.alvetec.viplibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.alvetec.viplibrary.RearEndorsementTest.IURearEndorsement;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RearEndorsementTest's scoring of the OCR reply, against a loopback server that answers with the
 * given JSON and keeps the image it was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class EndorsementScoringTest {
    private static HttpServer server;
    private static volatile int status;
    private static volatile String reply;
    private static volatile String request;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/annotate", exchange -> {
            // The raw query and the body are joined by a space. ISO-8859-1 maps each byte to one
            // character, so the body is kept as sent.
            request = exchange.getRequestURI().getRawQuery() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which is how an empty reply goes
            // out.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @Before
    public void replyOk() {
        // Every test starts from a 200 status and no recorded request.
        status = 200;
        request = null;
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void bestEndorsementIsScoredAgainstTheThreshold() {
        // one letter misread: 1 of 20 letters off gives 95
        reply = annotations("FOR", "MOBILE", "DEPOSlT", "ONLY");
        // A score equal to the threshold passes (95 at 95) and one point higher fails. With two
        // expected endorsements, the better match is the one scored.
        assertEquals(IURearEndorsement.VIP_ENDORSEMENT_TEST_PASSED, test(95, "Pay to Example Bank", "For mobile deposit only"));
        assertEquals(95, RearEndorsementTest.endorsementScore);
        assertEquals(IURearEndorsement.VIP_ENDORSEMENT_TEST_FAILED, test(96, "Pay to Example Bank", "For mobile deposit only"));

        // what was sent: the right quarter of the 400x200 back turned a quarter left (its top,
        // red, now at the left), 200x100
        Matcher content = Pattern.compile("\"content\": \"([^\"]+)\"").matcher(request);
        // The base64 image is read from the content field of the recorded JSON body; the colour
        // checks below are loose because the image went through JPEG.
        content.find();
        byte[] jpeg = Base64.getDecoder().decode(content.group(1));
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals("200x100", sent.getWidth() + "x" + sent.getHeight());
        assertTrue(Color.red(sent.getPixel(50, 50)) > 200 && Color.blue(sent.getPixel(50, 50)) < 60);
        assertTrue(Color.blue(sent.getPixel(150, 50)) > 200 && Color.red(sent.getPixel(150, 50)) < 60);
        // The key argument is sent as the key query parameter.
        assertEquals("key=secret", request.substring(0, request.indexOf(' ')));
    }

    @Test
    public void preprintedPhrasesDoNotCount() {
        // the printed line (read with one letter wrong) holds FOR and ONLY, but is not an endorsement
        reply = annotations("F0R", "FINANCIAL", "INSTITUTION", "USE", "ONLY");
        // The printed phrase scores 0, so the test fails even at threshold 50.
        assertEquals(IURearEndorsement.VIP_ENDORSEMENT_TEST_FAILED, test(50, "For deposit only"));
        assertEquals(0, RearEndorsementTest.endorsementScore);

        reply = annotations("F0R", "FINANCIAL", "INSTITUTION", "USE", "ONLY", "FOR", "DEPOSIT", "ONLY");
        // When the endorsement's words follow, they match exactly and pass at threshold 100.
        assertEquals(IURearEndorsement.VIP_ENDORSEMENT_TEST_PASSED, test(100, "For deposit only"));
    }

    @Test
    public void errorRepliesFailAndMissingSettingsSkip() {
        reply = "{\"error\":{\"code\":403,\"message\":\"The request is missing a valid API key.\"}}";
        // An error body, a 500 status with otherwise good annotations, and an empty body each
        // fail.
        assertEquals(IURearEndorsement.VIP_ENDORSEMENT_TEST_FAILED, test(50, "For deposit only"));
        status = 500;
        reply = annotations("FOR", "DEPOSIT", "ONLY");
        assertEquals(IURearEndorsement.VIP_ENDORSEMENT_TEST_FAILED, test(50, "For deposit only"));
        status = 200;
        reply = "";
        assertEquals(IURearEndorsement.VIP_ENDORSEMENT_TEST_FAILED, test(50, "For deposit only"));

        request = null;
        // An empty key or an empty endorsement list gives NOT_TESTED, and no request reaches the
        // server.
        assertEquals(IURearEndorsement.VIP_ENDORSEMENT_TEST_NOT_TESTED,
                RearEndorsementTest.testRearEndorsement(back(), new ArrayList<>(Arrays.asList("For deposit only")), (short) 50, url(), ""));
        assertEquals(IURearEndorsement.VIP_ENDORSEMENT_TEST_NOT_TESTED,
                RearEndorsementTest.testRearEndorsement(back(), new ArrayList<>(), (short) 50, url(), "secret"));
        assertNull(request);
    }

    private static IURearEndorsement test(int threshold, String... endorsements) {
        // Wraps the endorsements in a mutable list and passes the threshold as a short, with the
        // key whose query parameter the first test checks.
        return RearEndorsementTest.testRearEndorsement(back(), new ArrayList<>(Arrays.asList(endorsements)), (short) threshold, url(), "secret");
    }

    private static String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/annotate";
    }

    /** A white back whose right quarter is red above and blue below. */
    private static Bitmap back() {
        Bitmap back = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        back.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(back);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(300, 0, 400, 100, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(300, 100, 400, 200, paint);
        return back;
    }

    /** A reply as the vision service gives it: the whole text first, then each word, 30 px tall. */
    private static String annotations(String... words) {
        // The first annotation covers the whole phrase, from x 10 to 10 + 60 per word. Word i then
        // gets its own box from 10 + 60i to 60 + 60i, so with three words the phrase spans 10..190
        // and the middle word spans 70..120.
        StringBuilder json = new StringBuilder("{\"responses\":[{\"textAnnotations\":[")
                .append(annotation(String.join(" ", words), 10, 10 + 60 * words.length));
        for (int i = 0; i < words.length; i++)
            json.append(',').append(annotation(words[i], 10 + 60 * i, 60 + 60 * i));
        return json.append("]}]}").toString();
    }

    private static String annotation(String text, int left, int right) {
        // Four vertices, going clockwise from the top left, between y 10 and 40; the text is
        // inserted without JSON escaping.
        return String.format("{\"locale\":\"en\",\"description\":\"%s\",\"boundingPoly\":{\"vertices\":"
                + "[{\"x\":%d,\"y\":10},{\"x\":%d,\"y\":10},{\"x\":%d,\"y\":40},{\"x\":%d,\"y\":40}]}}", text, left, right, right, left);
    }
}
