package de.dalnolio.smaccloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.dalnolio.smaccloud.base.NetworkService;
import de.dalnolio.smaccloud.data.CommonDatabaseHelper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import stubstore.PlayStore;

/**
 * Test fixture: a stub server with an administrator signed up and signed in on the device, a
 * database of the test alone, NetworkService and the store's billing stand-in bound; channels,
 * folders and files are made on the server and stored on the device as a sync stores them.
 */
public class SignedIn {
    public final StubServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    public final int userId;

    public SignedIn() throws Exception {
        server = StubServer.start();
        // The static database handle is cleared by reflection before anything is inserted. This
        // way the helper opens a database for this test's application instead of reusing one left
        // over from an earlier test.
        Field database = CommonDatabaseHelper.class.getDeclaredField("_database");
        database.setAccessible(true);
        database.set(null, null);
        // The sign-up answer's Payload supplies the id, token, organisation, rights and key that
        // are stored in preferences below.
        JSONObject user = post("User", "SIGN_UP", "{\"Name\":\"Ann\",\"Email\":\"ann@example.org\",\"Password\":\"pw\"}", null);
        userId = user.getInt("Id");
        PreferenceHelper.setUserId(app, userId);
        PreferenceHelper.setAccessToken(app, user.getString("AccessToken"));
        PreferenceHelper.setOrganizationId(app, user.getString("Org_Id"));
        PreferenceHelper.setUserRights(app, user.getJSONArray("UserRights").toString());
        PreferenceHelper.setEncryptionKey(app, user.getString("CryptoKey"));
        // Robolectric does not start services by itself. This registration makes every bindService
        // call for NetworkService receive the binder of a service set up here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NetworkService.class),
                new ComponentName(app, NetworkService.class), Robolectric.setupService(NetworkService.class).onBind(new Intent()));
        PlayStore.install(app);
    }

    /** The answer's Payload. */
    public JSONObject post(String path, String action, String payload, byte[] file) throws Exception {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("Request", "{\"Action\":\"" + action + "\",\"Payload\":" + payload + "}");
        // The file part is sent with no media type under the fixed file name f.
        if (file != null) body.addFormDataPart("file", "f", RequestBody.create(null, file));
        // The response is closed by try-with-resources after its body has been read in full. An
        // answer that is not JSON, or that has no Payload object, throws JSONException.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + path).post(body.build()).build()).execute()) {
            return new JSONObject(response.body().string()).getJSONObject("Payload");
        }
    }

    public Channel channel(String name) throws Exception {
        ArrayList<Channel> channels = new ArrayList<>();
        // Only the first parsed channel is stored and returned. An answer with an empty Channels
        // array throws IndexOutOfBoundsException.
        Channel.parseChannels(post("Channel", "CREATE_CHANNEL_NEW", "{\"Name\":\"" + name + "\",\"UserId\":\"" + userId + "\"}", null).getJSONArray("Channels"), channels);
        channels.get(0).insertIntoDatabase(app);
        return channels.get(0);
    }

    /** A file, or a folder when data is null, at the top of the channel or in the folder parentId. */
    public Media media(Channel channel, int parentId, String name, String type, byte[] data) throws Exception {
        ArrayList<Media> media = new ArrayList<>();
        // The action is chosen by whether data is null. Callers in these tests pass -1 as parentId
        // for the top of the channel.
        Media.parseMedia(post("File", data == null ? "CREATE_FOLDER" : "CREATE_FILE_NEW", "{\"Name\":\"" + name + "\",\"MimeType\":\"" + type + "\",\"UserId\":\""
                + userId + "\",\"ChannelId\":\"" + channel.id + "\",\"ParentId\":\"" + parentId + "\"}", data).getJSONArray("Media"), media);
        media.get(0).insertIntoDatabase(app);
        return media.get(0);
    }

    /** Runs the main thread until done or 10 seconds have passed. */
    public static void await(BooleanSupplier done) throws Exception {
        // Each round idles the main looper to run posted tasks, then sleeps 20 ms so background
        // work can post its result. The method returns quietly on timeout, so callers must assert
        // afterwards.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The row at position after laying the list out with room for every row. */
    public static View row(RecyclerView list, int position) {
        // An exact size of 480 by 20000 pixels gives room for every row, so the child index
        // matches the adapter position. Past the last row, getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        return list.getChildAt(position);
    }

    /** Hands the screen's result back to the screen that asked for it. */
    public static void answer(android.app.Activity from, android.app.Activity to) {
        // Takes the request that the screen to started for a result and delivers the result code
        // and data that the screen from set. This throws if to started nothing for a result.
        Intent request = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }
}
