package de.dalnolio.smaccloud.service;

import static de.dalnolio.smaccloud.SignedIn.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.SignedIn;
import de.dalnolio.smaccloud.activity.InfectedFileListActivity;
import de.dalnolio.smaccloud.activity.ShowGalleryItemListActivity;
import de.dalnolio.smaccloud.base.ProgressRequestBody;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.SelectedMediaFromGalleryModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** UploadService against the stub server: the chunked path with a lost chunk, a corrupted upload offered again, and a file that cannot be opened. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
    private SignedIn signedIn;
    private Application app;

    @Before
    public void setUp() throws Exception {
        signedIn = new SignedIn();
        app = signedIn.app;
        ShowGalleryItemListActivity.selectedMediaFromGalleryModels.clear();
        ShowGalleryItemListActivity.infectedFileList.clear();
    }

    @After
    public void tearDown() {
        UploadService.chunkSize = 50000000;
        signedIn.server.stop();
    }

    /** A channel on the server and on the device, as a sync leaves it. */
    private Channel channel(boolean cipher) throws Exception {
        if (cipher) signedIn.post("Crypto", "ENABLE_CRYPTO", "{\"UserId\":\"" + signedIn.userId + "\"}", null);
        ArrayList<Channel> channels = new ArrayList<>();
        Channel.parseChannels(signedIn.post("Channel", "CREATE_CHANNEL_NEW", "{\"Name\":\"C\",\"UserId\":\"" + signedIn.userId + "\",\"IsCipher\":\""
                + (cipher ? 1 : 0) + "\",\"UsersToAssign\":[]}", null).getJSONArray("Channels"), channels);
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
        signedIn.server.loseChunk(1);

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
        signedIn.server.corruptNextFile();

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

    @Test
    public void aFileThatCannotBeOpenedFailsItsBodyWithAnIOException() {
        ProgressRequestBody body = new ProgressRequestBody("text/plain", new File(app.getCacheDir(), "gone.txt"), null, 0, -1, null);
        assertThrows(FileNotFoundException.class, () -> body.writeTo(new Buffer()));
    }
}
