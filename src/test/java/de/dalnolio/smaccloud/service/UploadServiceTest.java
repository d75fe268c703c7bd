package de.dalnolio.smaccloud.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.activity.InfectedFileListActivity;
import de.dalnolio.smaccloud.activity.ShowGalleryItemListActivity;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.SelectedMediaFromGalleryModel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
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

/** UploadService against the stub server: the chunked path with a lost chunk, and a corrupted upload offered again. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private int userId;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        ShowGalleryItemListActivity.selectedMediaFromGalleryModels.clear();
        ShowGalleryItemListActivity.infectedFileList.clear();
        JSONObject user = post("User", "SIGN_UP", "{\"Name\":\"Ann\",\"Email\":\"ann@example.org\",\"Password\":\"pw\"}");
        userId = user.getInt("Id");
        PreferenceHelper.setUserId(app, userId);
        PreferenceHelper.setAccessToken(app, user.getString("AccessToken"));
        PreferenceHelper.setOrganizationId(app, user.getString("Org_Id"));
        PreferenceHelper.setEncryptionKey(app, user.getString("CryptoKey"));
    }

    @After
    public void tearDown() {
        UploadService.chunkSize = 50000000;
        server.stop();
    }

    private JSONObject post(String path, String action, String payload) throws Exception {
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("Request", "{\"Action\":\"" + action + "\",\"Payload\":" + payload + "}").build();
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + path).post(body).build()).execute()) {
            return new JSONObject(response.body().string()).getJSONObject("Payload");
        }
    }

    /** A channel on the server and on the device, as a sync leaves it. */
    private Channel channel(boolean cipher) throws Exception {
        if (cipher) post("Crypto", "ENABLE_CRYPTO", "{\"UserId\":\"" + userId + "\"}");
        ArrayList<Channel> channels = new ArrayList<>();
        Channel.parseChannels(post("Channel", "CREATE_CHANNEL_NEW", "{\"Name\":\"C\",\"UserId\":\"" + userId + "\",\"IsCipher\":\""
                + (cipher ? 1 : 0) + "\",\"UsersToAssign\":[]}").getJSONArray("Channels"), channels);
        channels.get(0).insertIntoDatabase(app);
        return channels.get(0);
    }

    /** Queues a file as ShowGalleryItemListActivity does and starts the service. */
    private void queue(Channel channel, String name, byte[] data) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), data);
        SelectedMediaFromGalleryModel item = new SelectedMediaFromGalleryModel();
        item.setMediaName(name);
        item.setMediaBitmapPath(file.getPath());
        item.setFileType("application/octet-stream");
        item.setMediaDescription("");
        item.setChannelId(channel.id);
        item.setParentId(-1);
        ShowGalleryItemListActivity.selectedMediaFromGalleryModels.add(item);
        app.startService(new Intent(app, UploadService.class));
        runStartedUploadService();
    }

    /** Runs the UploadService that was started last, until the queue is empty. */
    private void runStartedUploadService() throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(UploadService.class.getName())) started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
        await(ShowGalleryItemListActivity.selectedMediaFromGalleryModels::isEmpty);
    }

    private static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Media stored(Channel channel, String name) throws Exception {
        ArrayList<Media> media = new ArrayList<>();
        DataHelper.getChannelMedia(app, channel.id, media);
        for (Media m : media) if (m.name.equals(name)) return m;
        return null;
    }

    @Test
    public void sendsAPlainFileInChunksAndResendsTheChunkTheMergeMisses() throws Exception {
        // two chunks, sent side by side; the server loses the second
        UploadService.chunkSize = 1000;
        byte[] data = new byte[1500];
        new Random(3).nextBytes(data);
        Channel channel = channel(false);
        server.loseChunk(1);

        queue(channel, "big.bin", data);

        Media media = stored(channel, "big.bin");
        assertEquals(data.length, media.size);
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(media.url).build()).execute()) {
            assertArrayEquals(data, response.body().bytes());
        }
    }

    @Test
    public void aCorruptedUploadIsListedAndItsRetryUploadsItAgain() throws Exception {
        Channel channel = channel(true);
        server.corruptNextFile();

        queue(channel, "secret.txt", "the plan".getBytes());

        assertEquals("secret.txt", ShowGalleryItemListActivity.infectedFileList.get(0).getMediaName());
        InfectedFileListActivity screen = Robolectric.buildActivity(InfectedFileListActivity.class).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.txtUploadHeaderCount)).getText().toString().endsWith("(1)"));
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recyclerUploadInfectedFileList)).getAdapter().getItemCount());
        screen.findViewById(R.id.imgRetryUploadInfectedFiles).performClick();

        assertTrue(ShowGalleryItemListActivity.infectedFileList.isEmpty());
        assertEquals("secret.txt", ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(0).getMediaName());
        runStartedUploadService();
        assertEquals(1, stored(channel, "secret.txt").isCipher);
    }
}
