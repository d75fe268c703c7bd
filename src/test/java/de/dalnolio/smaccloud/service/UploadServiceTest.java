/*
 * Robolectric tests of UploadService, driven through the static queue in
 * ShowGalleryItemListActivity. Items are built from files in the cache folder, the service is run
 * from the intent it was started with or built directly, and most tests wait until the queue is
 * empty before checking what the server stored. Helpers create a channel on the server and insert
 * it locally, fake the chunk metadata left by an interrupted run, and swap the server for one that
 * gives a single fixed answer. chunkSize is a static shared by every test, so tearDown restores
 * it, and setUp clears the static lists.
 */
package de.dalnolio.smaccloud.service;

import static de.dalnolio.smaccloud.SignedIn.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.SignedIn;
import de.dalnolio.smaccloud.activity.InfectedFileListActivity;
import de.dalnolio.smaccloud.activity.ShowGalleryItemListActivity;
import de.dalnolio.smaccloud.base.ProgressRequestBody;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.ChunkMetaData;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.SelectedMediaFromGalleryModel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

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

/** UploadService against the stub server: the chunked path with a lost chunk or resumed, a corrupted upload offered again, a queue of two, answers it cannot use, and a file that cannot be opened. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
    private SignedIn signedIn;
    private Application app;
    /**
     * Takes the server's place once serverAnswers runs; tearDown stops whichever of the two is
     * still listening.
     */
    private HttpServer otherServer;
    /**
     * volatile, because the server's handler thread reads the answer while the test thread changes
     * it between phases.
     */
    private volatile int answerCode;
    private volatile String answerBody;
    /**
     * Counts the requests the replacement server has answered, so tests can wait for a given
     * number.
     */
    private final AtomicInteger answered = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        signedIn = new SignedIn();
        app = signedIn.app;
        // Both lists are static and would otherwise keep items from earlier tests.
        ShowGalleryItemListActivity.selectedMediaFromGalleryModels.clear();
        ShowGalleryItemListActivity.infectedFileList.clear();
    }

    @After
    public void tearDown() {
        // Restores the value after tests that lower it to 1000, so later tests split files as
        // usual.
        UploadService.chunkSize = 50000000;
        // When a replacement server exists, the first server was already stopped in serverAnswers,
        // so only one of them is stopped here.
        if (otherServer != null) otherServer.stop(0);
        else signedIn.server.stop();
    }

    /** A channel on the server and on the device, as a sync leaves it. */
    private Channel channel(boolean cipher) throws Exception {
        // A cipher channel needs crypto enabled for the user before it is created.
        if (cipher) signedIn.post("Crypto", "ENABLE_CRYPTO", "{\"UserId\":\"" + signedIn.userId + "\"}", null);
        ArrayList<Channel> channels = new ArrayList<>();
        // The first entry of the Channels array in the answer is used; IsCipher is sent as the
        // string "1" or "0".
        Channel.parseChannels(signedIn.post("Channel", "CREATE_CHANNEL_NEW", "{\"Name\":\"C\",\"UserId\":\"" + signedIn.userId + "\",\"IsCipher\":\""
                + (cipher ? 1 : 0) + "\",\"UsersToAssign\":[]}", null).getJSONArray("Channels"), channels);
        // Stored on the device so that the service can find the channel.
        channels.get(0).insertIntoDatabase(app);
        return channels.get(0);
    }

    /** Queues a file as ShowGalleryItemListActivity does and starts the service. */
    private void queue(Channel channel, String name, byte[] data) throws Exception {
        item(channel, new File(app.getCacheDir(), name), data);
        app.startService(new Intent(app, UploadService.class));
        runStartedUploadService();
    }

    /** Queues a file as ShowGalleryItemListActivity does. */
    private SelectedMediaFromGalleryModel item(Channel channel, File file, byte[] data) throws Exception {
        Files.write(file.toPath(), data);
        SelectedMediaFromGalleryModel item = new SelectedMediaFromGalleryModel();
        item.setMediaName(file.getName());
        item.setMediaBitmapPath(file.getPath());
        item.setFileType("application/octet-stream");
        item.setMediaDescription("");
        item.setChannelId(channel.id);
        item.setParentId(-1);
        ShowGalleryItemListActivity.selectedMediaFromGalleryModels.add(item);
        return item;
    }

    /** The chunks an earlier, interrupted run of the item left behind; those named were stored. */
    private void resumed(SelectedMediaFromGalleryModel item, int size, int... stored) {
        ArrayList<ChunkMetaData> chunks = new ArrayList<>();
        // Builds one entry per chunk of size bytes. For example, 3000 bytes with chunkSize 1000
        // gives i = 0, 1, 2, and 5 bytes with the default chunkSize gives a single entry.
        for (int i = 0; i * UploadService.chunkSize < size; i++) {
            ChunkMetaData chunk = new ChunkMetaData();
            chunk.uploadUid = "earlier";
            chunk.fileName = item.getMediaName();
            chunk.chunkIndex = i;
            // Ceiling division: (3000 + 999) / 1000 = 3, and (1500 + 999) / 1000 = 2.
            chunk.totalChunks = (int) ((size + UploadService.chunkSize - 1) / UploadService.chunkSize);
            chunk.totalFileSize = size;
            // Every chunk is full except the last, which holds the remainder, e.g. 500 bytes for
            // 1500 bytes in chunks of 1000.
            chunk.chunkSize = Math.min(size - i * UploadService.chunkSize, UploadService.chunkSize);
            chunk.orgId = Long.parseLong(PreferenceHelper.getOrganizationId(app));
            // A chunk counts as stored when its index appears anywhere in stored; the other chunks
            // stay false.
            for (int s : stored) chunk.isCompleted |= s == i;
            chunks.add(chunk);
        }
        item.setChunkMetaDataList(chunks);
    }

    /** From now on a server in the stub's place gives every request this answer. */
    private void serverAnswers(int code, String body) throws Exception {
        answerCode = code;
        answerBody = body;
        // Later calls only change the answer, which the running handler picks up from the fields.
        if (otherServer != null) return;
        signedIn.server.stop();
        // The first server is stopped first so that its port is free, and the replacement binds
        // the same loopback port from baseUrl, so the app's configured address now reaches it.
        otherServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(signedIn.server.baseUrl()).getPort()), 0);
        otherServer.createContext("/", exchange -> {
            // The request body is read to the end before answering.
            exchange.getRequestBody().readAllBytes();
            answered.incrementAndGet();
            // The length given is the body's character count, which matches its bytes for the
            // ASCII answers used here.
            exchange.sendResponseHeaders(answerCode, answerBody.length());
            exchange.getResponseBody().write(answerBody.getBytes());
            exchange.close();
        });
        otherServer.start();
    }

    /** Runs the UploadService that was started last, until the queue is empty. */
    private void runStartedUploadService() throws Exception {
        // Skips other started services until UploadService; if it was never started, the loop ends
        // in a NullPointerException.
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(UploadService.class.getName())) started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
        // An empty queue means every item has left it, whether stored or moved to
        // infectedFileList.
        await(ShowGalleryItemListActivity.selectedMediaFromGalleryModels::isEmpty);
    }

    /**
     * Returns null when the channel has no media of that name in the local database.
     */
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
        // 1500 bytes with chunkSize 1000 gives chunks of 1000 and 500 bytes; the fixed seed 3
        // makes the data the same on every run.
        byte[] data = new byte[1500];
        new Random(3).nextBytes(data);
        Channel channel = channel(false);
        // Index 1 is the second chunk, the 500-byte one.
        signedIn.server.loseChunk(1);

        queue(channel, "big.bin", data);

        Media media = stored(channel, "big.bin");
        // The full size of 1500 shows the lost chunk was sent again.
        assertEquals(data.length, media.size);
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(media.url).build()).execute()) {
            assertArrayEquals(data, response.body().bytes());
        }
    }

    @Test
    public void aResumedUploadSendsEachUnfinishedChunkWithItsOwnBytes() throws Exception {
        // three chunks; the client holds chunk 1 as stored, so the server's merge asks for it
        UploadService.chunkSize = 1000;
        // 3000 bytes makes three chunks of 1000. Chunks 0 and 2 are sent, and chunk 1 only when
        // the merge asks for it, so every chunk must carry its own 1000-byte slice for the bytes
        // to match.
        byte[] data = new byte[3000];
        new Random(5).nextBytes(data);
        Channel channel = channel(false);
        resumed(item(channel, new File(app.getCacheDir(), "resumed.bin"), data), data.length, 1);

        app.startService(new Intent(app, UploadService.class));
        runStartedUploadService();

        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(stored(channel, "resumed.bin").url).build()).execute()) {
            assertArrayEquals(data, response.body().bytes());
        }
    }

    @Test
    public void theNextItemOfTheQueueShowsAsRunningOnceTheFirstIsDone() throws Exception {
        Channel channel = channel(false);
        SelectedMediaFromGalleryModel first = item(channel, new File(app.getCacheDir(), "first.txt"), "one".getBytes());
        SelectedMediaFromGalleryModel second = item(channel, new File(app.getCacheDir(), "second.txt"), "two".getBytes());
        // Built and started directly, with no startService intent.
        Robolectric.buildService(UploadService.class).create().startCommand(0, 1);
        // the main thread's tasks one at a time, up to the answer that ends the first upload
        long end = System.currentTimeMillis() + 10000;
        while (ShowGalleryItemListActivity.selectedMediaFromGalleryModels.contains(first) && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(second.isUploadingRunning());
    }

    @Test
    public void anAnswerTheUploadCannotUseLeavesTheItemFreeForALaterStart() throws Exception {
        // A cipher channel for the whole-file case and a plain one for the chunked case.
        Channel cipher = channel(true), plain = channel(false);
        // a gateway's error page for a whole (cipher) upload
        serverAnswers(502, "Bad Gateway");
        SelectedMediaFromGalleryModel whole = item(cipher, new File(app.getCacheDir(), "whole.txt"), "secret".getBytes());
        Robolectric.buildService(UploadService.class).create().startCommand(0, 1);
        // The item stays in the queue, and the check is that it is no longer marked as running.
        await(() -> answered.get() == 1 && !whole.isUploadingRunning());
        assertFalse(whole.isUploadingRunning());

        // an error for the merge of a chunked upload whose one chunk an earlier run stored
        ShowGalleryItemListActivity.selectedMediaFromGalleryModels.clear();
        // The HTTP status is 200, but the JSON body carries Status 404.
        serverAnswers(200, "{\"Status\":404,\"Message\":\"Unknown upload\"}");
        SelectedMediaFromGalleryModel chunked = item(plain, new File(app.getCacheDir(), "chunked.txt"), "plain".getBytes());
        // "plain" is 5 bytes, which makes one chunk under the default chunkSize, and it is marked
        // stored. The only request is therefore the merge, which brings answered to 2.
        resumed(chunked, 5, 0);
        Robolectric.buildService(UploadService.class).create().startCommand(0, 1);
        await(() -> answered.get() == 2 && !chunked.isUploadingRunning());
        assertFalse(chunked.isUploadingRunning());
    }

    @Test
    public void aCorruptedUploadIsListedAndItsRetryUploadsItAgain() throws Exception {
        Channel channel = channel(true);
        // The server corrupts the next file it receives.
        signedIn.server.corruptNextFile();

        queue(channel, "secret.txt", "the plan".getBytes());

        // The corrupted upload ends up in infectedFileList.
        assertEquals("secret.txt", ShowGalleryItemListActivity.infectedFileList.get(0).getMediaName());
        InfectedFileListActivity screen = Robolectric.buildActivity(InfectedFileListActivity.class).setup().get();
        // The header ends with the list's size in brackets.
        assertTrue(((TextView) screen.findViewById(R.id.txtUploadHeaderCount)).getText().toString().endsWith("(1)"));
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recyclerUploadInfectedFileList)).getAdapter().getItemCount());
        // The retry moves the item back into the queue and starts the service, which the next
        // lines check and then run.
        screen.findViewById(R.id.imgRetryUploadInfectedFiles).performClick();

        assertTrue(ShowGalleryItemListActivity.infectedFileList.isEmpty());
        assertEquals("secret.txt", ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(0).getMediaName());
        runStartedUploadService();
        // The stored record is marked as cipher, value 1.
        assertEquals(1, stored(channel, "secret.txt").isCipher);
    }

    @Test
    public void aFileThatCannotBeOpenedFailsItsBodyWithAnIOException() {
        // The file is never created: building the body succeeds, and only writeTo fails.
        ProgressRequestBody body = new ProgressRequestBody("text/plain", new File(app.getCacheDir(), "gone.txt"), null, 0, -1, null);
        assertThrows(FileNotFoundException.class, () -> body.writeTo(new Buffer()));
    }
}
