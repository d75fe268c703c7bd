/*
 * Runs a JDK HttpServer on the address ApiEndpoints points at and sends requests through
 * NetworkService's binder, recording what the server received in seen and replying with strings
 * queued in answers. Each test queues one answer per HTTP call it expects before sending; the
 * handler takes them first in, first out, so the count and order of queued answers decide which
 * call gets which reply. The callback writes one string into result, and send waits for it while
 * running the main looper, which the callback needs in order to set result. The last test
 * registers the same binder with the application so an Activity subclass can make its own request
 * on create.
 */
package de.dalnolio.smaccloud.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.helper.PreferenceHelper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NetworkService's request envelope, its token-refresh and forced-logout answers, and a screen's request. */
@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {
    /** One request as the server saw it. */
    static class Seen {
        /**
         * request stays null when the body has no multipart part named Request.
         */
        String path, authorization, contentType, request;
    }

    private HttpServer server;
    /**
     * Copy-on-write lists because the handler runs on the server's thread while the test thread
     * adds answers and reads what was seen.
     */
    private final List<Seen> seen = new CopyOnWriteArrayList<>();
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private Activity activity;
    private NetworkService.RequestBinder binder;
    private String result;

    /** The server address the app uses; the setting is made here unless the build made it. */
    private static String serverUrl() throws Exception {
        // The port is found by binding port 0 and closing the socket, so it was free a moment
        // earlier; the property is set once and stays for the rest of the JVM.
        if (System.getProperty("smaccloud.server") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("smaccloud.server", "http://127.0.0.1:" + socket.getLocalPort() + "/");
            }
        }
        return ApiEndpoints.BASE_URL;
    }

    @Before
    public void setUp() throws Exception {
        // Listens on the port taken from BASE_URL so the app's requests reach this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(serverUrl()).getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
        activity = Robolectric.buildActivity(Activity.class).create().get();
        // The service's binder is used directly, without going through bindService; the last test
        // registers this same binder for the screen.
        binder = (NetworkService.RequestBinder) Robolectric.setupService(NetworkService.class).onBind(new Intent());
        PreferenceHelper.setUserId(activity, 42);
        // The Authorization header starts with the stored token, so the tests below see it begin
        // with old242 and, after a refresh stores a new token, with new242.
        PreferenceHelper.setAccessToken(activity, "old");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        Seen request = new Seen();
        request.path = exchange.getRequestURI().getPath();
        request.authorization = exchange.getRequestHeaders().getFirst("Authorization");
        request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Finds the part named Request, skips its headers up to the blank line, and takes the text
        // up to the next boundary line; this relies on the CRLF line ends multipart bodies use.
        int part = body.indexOf("name=\"Request\"");
        if (part >= 0) {
            int start = body.indexOf("\r\n\r\n", part) + 4;
            request.request = body.substring(start, body.indexOf("\r\n--", start));
        }
        seen.add(request);
        // Each call consumes the oldest queued answer, and every reply is HTTP 200 whatever its
        // JSON says.
        byte[] bytes = answers.remove(0).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void send(String... serverAnswers) throws Exception {
        for (String answer : serverAnswers) answers.add(answer);
        // Request code 7 with a string UserId, the string "true" as Flag and a one-element Users
        // array; the first test checks how each of these arrives in the payload.
        binder.execute(activity, 7, ApiEndpoints.USER_API, "GET_USERS", (code, ok, message) -> result = code + " " + ok + " " + message,
                RequestParams.stringParam("UserId", "42"), RequestParams.stringParam("Flag", "true"),
                RequestParams.arrayParam("Users", new JSONArray("[{\"Id\":3}]")));
        await(() -> result != null);
    }

    /** Runs the main thread until done, or until every answer is taken and a second has passed. */
    private void await(BooleanSupplier done) throws Exception {
        // settled counts loops after the answer queue empties: 50 loops of about 20 ms give
        // roughly a second, and the whole wait is capped at five seconds. A timeout returns
        // quietly and leaves the failure to the caller's assertions.
        long end = System.currentTimeMillis() + 5000, settled = 0;
        while (System.currentTimeMillis() < end && !done.getAsBoolean() && settled < 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            if (answers.isEmpty()) settled++;
        }
    }

    /** A screen that asks the server as soon as it is created. */
    public static class Screen extends Activity {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Sent from onCreate, before the service is bound; the test checks that
            // loadInitialData runs before this request's answer arrives.
            sendRequest(3, ApiEndpoints.USER_API, "GET_USER_DETAILS");
        }

        @Override
        protected void loadInitialData() {
            events.add("data");
        }

        @Override
        protected void onServerResponse(int requestCode, boolean ok, String response) {
            events.add(requestCode + " " + ok + " " + response);
        }
    }

    @Test
    public void sendsTheActionAndPayloadAsTheRequestPartWithTheUsersAuthorization() throws Exception {
        send("{\"Status\":0,\"Payload\":[]}");

        Seen request = seen.get(0);
        assertEquals("/User", request.path);
        assertTrue(request.contentType.startsWith("multipart/form-data"));
        assertTrue(request.authorization.startsWith("old242"));
        JSONObject envelope = new JSONObject(request.request);
        assertEquals("GET_USERS", envelope.getString("Action"));
        JSONObject payload = envelope.getJSONObject("Payload");
        assertEquals("42", payload.get("UserId"));
        // The string "true" given as Flag arrives as a JSON boolean, while the string "42" stays a
        // string.
        assertEquals(Boolean.TRUE, payload.get("Flag"));
        assertEquals(3, payload.getJSONArray("Users").getJSONObject(0).getInt("Id"));
        assertEquals("7 true {\"Status\":0,\"Payload\":[]}", result);
    }

    @Test
    public void status2113RefreshesTheTokenAndResendsTheRequest() throws Exception {
        // Three answers for three calls: the original request, the token refresh, and the resend.
        send("{\"Status\":2113}", "{\"Status\":0,\"Payload\":{\"AccessToken\":\"new\"}}", "{\"Status\":0,\"Payload\":\"done\"}");

        assertEquals(3, seen.size());
        assertEquals(URI.create(ApiEndpoints.refreshTokenUrl).getPath(), seen.get(1).path);
        assertTrue(seen.get(1).authorization.startsWith("old242"));
        assertEquals("new", PreferenceHelper.getAccessToken(activity));
        assertTrue(seen.get(2).authorization.startsWith("new242"));
        // The resend repeats the identical Request part; only the Authorization header differs.
        assertEquals(seen.get(0).request, seen.get(2).request);
        assertEquals("7 true {\"Status\":0,\"Payload\":\"done\"}", result);
    }

    @Test
    public void aRefreshWithoutANewTokenStillAnswersTheRequest() throws Exception {
        send("{\"Status\":2113}", "{\"Status\":2102,\"Message\":\"Invalid\"}");
        // A refresh answered with a non-zero status is passed to the callback as the request's
        // answer, with ok true.
        assertEquals("7 true {\"Status\":2102,\"Message\":\"Invalid\"}", result);
        // result is cleared so the next send waits for a new answer rather than returning at once.
        result = null;
        send("{\"Status\":2113}", "{\"Status\":0}");
        // A refresh with status 0 but no AccessToken, like the non-JSON reply below, gives ok
        // false with "200" as the message.
        assertEquals("7 false 200", result);
        result = null;
        send("{\"Status\":2113}", "busy");
        assertEquals("7 false 200", result);
    }

    @Test
    public void status2102LogsTheUserOut() throws Exception {
        send("{\"Status\":2102}");

        // Status 2102 clears the stored user id to -1 and the logged-in flag, and the callback is
        // never called, so send's wait runs until the queue settles.
        assertEquals(-1, PreferenceHelper.getUserId(activity));
        assertFalse(PreferenceHelper.isUserLoggedIn(activity));
        assertNull(result);
    }

    @Test
    public void aScreensFirstRequestWaitsForTheServiceAndAnswersInOnServerResponse() throws Exception {
        // Queued before the screen exists, because the screen sends its request inside onCreate.
        answers.add("{\"Status\":0}");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), NetworkService.class), binder);
        Screen screen = Robolectric.buildActivity(Screen.class).create().get();
        await(() -> screen.events.size() == 2);

        assertEquals("GET_USER_DETAILS", new JSONObject(seen.get(0).request).getString("Action"));
        // loadInitialData's event comes first, then the answer to request code 3 through
        // onServerResponse.
        assertEquals(Arrays.asList("data", "3 true {\"Status\":0}"), screen.events);
    }
}
