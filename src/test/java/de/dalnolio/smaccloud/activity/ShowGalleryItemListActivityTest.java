package de.dalnolio.smaccloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.SelectedMediaFromGalleryModel;
import de.dalnolio.smaccloud.service.UploadService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** A file shared into the app is queued by the picker and uploaded by UploadService to the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ShowGalleryItemListActivityTest {
    private StubServer server;
    private Application app;
    private final ArrayList<Channel> channels = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        ShowGalleryItemListActivity.selectedMediaFromGalleryModels.clear();
        JSONObject user = post("User", "SIGN_UP", "{\"Name\":\"Ann\",\"Email\":\"ann@example.org\",\"Password\":\"pw\"}");
        PreferenceHelper.setUserId(app, user.getInt("Id"));
        PreferenceHelper.setAccessToken(app, user.getString("AccessToken"));
        PreferenceHelper.setOrganizationId(app, user.getString("Org_Id"));
        JSONObject created = post("Channel", "CREATE_CHANNEL_NEW", "{\"Name\":\"Team\",\"UserId\":\"" + user.getInt("Id") + "\",\"UsersToAssign\":[]}");
        Channel.parseChannels(created.getJSONArray("Channels"), channels);
        channels.get(0).insertIntoDatabase(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Test setup straight to the server; returns the answer's Payload. */
    private JSONObject post(String path, String action, String payload) throws Exception {
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("Request", "{\"Action\":\"" + action + "\",\"Payload\":" + payload + "}").build();
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + path).post(body).build()).execute()) {
            return new JSONObject(response.body().string()).getJSONObject("Payload");
        }
    }

    private static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void aSharedFileIsQueuedForTheChannelAndUploaded() throws Exception {
        byte[] data = "minutes of the meeting".getBytes(StandardCharsets.UTF_8);
        File file = new File(app.getFilesDir(), "notes.txt");
        Files.write(file.toPath(), data);
        Intent share = new Intent(app, ShowGalleryItemListActivity.class).setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)).putExtra("extra_channel", channels.get(0));
        ShowGalleryItemListActivity activity = Robolectric.buildActivity(ShowGalleryItemListActivity.class, share).setup().get();
        await(() -> activity.findViewById(R.id.recyclerGalleryItems).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.btnUpload).performClick();
        await(activity::isFinishing);
        SelectedMediaFromGalleryModel item = ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(0);
        assertEquals("notes.txt", item.getMediaName());
        assertEquals(channels.get(0).id, item.getChannelId());
        assertEquals(-1, item.getParentId());
        // The queue holds a copy in the cache, so removing the item leaves the shared file alone.
        assertTrue(item.getMediaBitmapPath().startsWith(app.getCacheDir().getPath()));
        assertEquals(1, PreferenceHelper.getUploadMediaCount(app));

        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !started.getComponent().getClassName().equals(UploadService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
        await(ShowGalleryItemListActivity.selectedMediaFromGalleryModels::isEmpty);

        ArrayList<Media> stored = new ArrayList<>();
        DataHelper.loadMediaList(app, -1, stored);
        Media uploaded = null;
        for (Media media : stored) if (media.name.equals("notes.txt")) uploaded = media;
        assertEquals(channels.get(0).id, uploaded.channelId);
        assertEquals(data.length, uploaded.size);
        assertTrue(file.exists());
    }
}
