/*
 * Tests MultiDownloadService, which downloads one media into the app's files directory, against
 * the SignedIn stub server. upload() creates a new channel holding one file, plain or encrypted
 * with the user's key, and stores it locally. download() marks the file as downloading, starts the
 * service, and waits for either the app broadcast of completion or a local message_fail. Plain
 * files are fetched in ranges by DownloadFileFastFromURL tasks, whose ends are counted in
 * MultiDownloadService.fileDetails. Crypto files are checked against their hash and stored
 * decrypted. The tests cover a success, a link that does not answer, a failed range, a file that
 * cannot be written and a key that does not decrypt.
 */
package de.dalnolio.smaccloud.service;

import static de.dalnolio.smaccloud.SignedIn.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dalnolio.smaccloud.SignedIn;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.MediaFastDownload;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Downloading one media against the stub server: in ranges when plain, checked and decrypted when crypto. */
@RunWith(RobolectricTestRunner.class)
public class MultiDownloadServiceTest {
    private SignedIn signedIn;
    private Application app;
    /**
     * Filled on the receiver's thread and read by the test, so a copy-on-write list avoids
     * concurrent modification.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        signedIn = new SignedIn();
        app = signedIn.app;
        // Collects both the progress and the failure messages the service sends through
        // LocalBroadcastManager.
        IntentFilter filter = new IntentFilter("message_progress");
        filter.addAction("message_fail");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        signedIn.server.stop();
    }

    /** A new channel with one file, stored on the device as a sync stores it. */
    private Media upload(boolean cipher, byte[] data) throws Exception {
        // Crypto must be enabled for the user before a cipher channel can be made.
        if (cipher) signedIn.post("Crypto", "ENABLE_CRYPTO", "{\"UserId\":\"" + signedIn.userId + "\"}", null);
        JSONObject channel = signedIn.post("Channel", "CREATE_CHANNEL_NEW", "{\"Name\":\"C\",\"UserId\":\"" + signedIn.userId + "\",\"IsCipher\":\"" + (cipher ? 1 : 0) + "\",\"UsersToAssign\":[]}", null);
        String file = "{\"Name\":\"a.bin\",\"UserId\":\"" + signedIn.userId + "\",\"ParentId\":\"-1\",\"ChannelId\":\"" + channel.getJSONArray("Channels").getJSONObject(0).getInt("Id") + "\"";
        if (cipher) {
            // Encrypted with the user's stored key. The hash covers the encrypted bytes, with "17"
            // as its second input to match the Timestamp sent, so the service can check it.
            data = Helper.encryptBytes(PreferenceHelper.getEncryptionKey(app), data);
            file += ",\"Timestamp\":\"17\",\"Hash\":\"" + Helper.computeHash(new ByteArrayInputStream(data), "17".getBytes(StandardCharsets.UTF_8)) + "\"";
        }
        ArrayList<Media> media = new ArrayList<>();
        // The server answers with a Media array whose single entry is the new file.
        Media.parseMedia(signedIn.post("File", cipher ? "CREATE_CIPHER_FILE" : "CREATE_FILE_NEW", file + "}", data).getJSONArray("Media"), media);
        media.get(0).insertIntoDatabase(app);
        return media.get(0);
    }

    /** Starts the service as DocumentViewerActivity does and runs it until it reports the end. */
    private Media download(Media media, String url) throws Exception {
        // Set first, as the screen does before starting the service, so the tests can see the
        // service clear it.
        media.isDownloading = 1;
        DataHelper.updateMedia(app, media);
        // The position is passed as a string.
        Intent intent = new Intent(app, MultiDownloadService.class).setAction("start_download")
                .putExtra("media_object", media).putExtra("position", "0").putExtra("url", url);
        Robolectric.buildService(MultiDownloadService.class, intent).create().startCommand(0, 1);
        // Success arrives as an app-wide broadcast and failure as a local one, so both lists are
        // checked.
        await(() -> ended("BROADCAST_MEDIA_DOWNLOAD_COMPLETE", shadowOf(app).getBroadcastIntents()) || ended("message_fail", broadcasts));
        return load(media);
    }

    private Media load(Media media) throws Exception {
        Media stored = new Media();
        stored.id = media.id;
        DataHelper.loadMedia(app, stored);
        return stored;
    }

    /** The plain link, asked for as a screen asks. */
    private String link(Media media) throws Exception {
        // A bare base Activity is enough to call getDownloadLink. Its callback comes later, so the
        // test waits for the link.
        Activity screen = Robolectric.buildActivity(Activity.class).create().get();
        String[] link = new String[1];
        screen.getDownloadLink(media, url -> link[0] = url);
        await(() -> link[0] != null);
        return link[0];
    }

    /**
     * True if any intent in the list has the given action.
     */
    private static boolean ended(String action, List<Intent> sent) {
        for (Intent intent : sent) if (action.equals(intent.getAction())) return true;
        return false;
    }

    /**
     * The last local broadcast, which tells how the download ended.
     */
    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * media_from_service carries the Media as the service last saw it, including its progress.
     */
    private static Media stored(Intent intent) {
        return intent.getParcelableExtra("media_from_service");
    }

    private byte[] localCopy(Media media) throws Exception {
        return Files.readAllBytes(new File(app.getFilesDir(), String.valueOf(media.id)).toPath());
    }

    @Test
    public void downloadsAFileInRangesFromTheLinkOfItsScreen() throws Exception {
        // An odd size, so the ranges cannot split it evenly and the leftover bytes must still
        // arrive.
        byte[] data = new byte[100003];
        // Seeded, so the content is the same on every run.
        new Random(1).nextBytes(data);
        Media media = upload(false, data);

        Media stored = download(media, link(media));

        assertArrayEquals(data, localCopy(media));
        assertEquals(1, stored.isDownloaded);
        assertEquals(0, stored.isDownloading);
        assertEquals(100, stored.progress);
        // every range task ended, and their parts are gone
        assertEquals(4, MultiDownloadService.fileDetails.get(media.id).finishedThreads);
        // No range part is left under chunk_files.
        assertEquals(0, new File(app.getFilesDir(), "chunk_files").list().length);
        // Only progress messages were sent locally, no failure.
        for (Intent intent : broadcasts) assertEquals("message_progress", intent.getAction());
        assertEquals(100, stored(last()).progress);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last app broadcast announces completion.
        assertEquals("BROADCAST_MEDIA_DOWNLOAD_COMPLETE", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void aLinkThatDoesNotAnswerFailsTheDownload() throws Exception {
        Media media = upload(false, new byte[10]);

        // f999.bin is a file the server does not hold, so the request fails.
        Media stored = download(media, signedIn.server.baseUrl() + "file/f999.bin/a.bin");

        assertEquals("message_fail", last().getAction());
        assertEquals(0, stored.isDownloaded);
        assertEquals(0, stored.isDownloading);
        // No partial local file is left.
        assertFalse(new File(app.getFilesDir(), String.valueOf(media.id)).exists());
    }

    /** Two ranges as the service starts them; the first fails before the last one ends. */
    @Test
    public void aFailedRangeFailsTheDownloadThoughTheLastRangeSucceeds() throws Exception {
        // 2000 bytes split by hand over 2 tasks, covering bytes 0 to 999 and 1000 to 1999. Both
        // write under the media id as the file name.
        Media media = upload(false, new byte[2000]);
        String name = String.valueOf(media.id);
        MultiDownloadService service = Robolectric.setupService(MultiDownloadService.class);
        // A fresh counter for this media, as the service makes before starting its tasks.
        MultiDownloadService.fileDetails.put(media.id, new MediaFastDownload());
        new DownloadFileFastFromURL(app, media, "0", 0, 1000, 2, 2000, 0, 999, name, service)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, signedIn.server.baseUrl() + "file/f999.bin/a.bin");
        // Waits for the failed range to end before starting the second one, so the failure is
        // already recorded when the last range finishes.
        await(() -> MultiDownloadService.fileDetails.get(media.id).finishedThreads == 1);
        new DownloadFileFastFromURL(app, media, "0", 1, 1000, 2, 2000, 1000, 1999, name, service)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link(media));
        await(() -> MultiDownloadService.fileDetails.get(media.id).finishedThreads == 2);

        // Although the last range succeeded, the media is not marked downloaded.
        assertEquals(0, load(media).isDownloaded);
    }

    @Test
    public void aFileThatCannotBeStoredFailsTheDownload() throws Exception {
        Media media = upload(false, new byte[10]);
        // a folder where the file goes: writing it fails as on a full disk
        new File(app.getFilesDir(), media.id + "/x").mkdirs();

        Media stored = download(media, link(media));

        assertEquals("message_fail", last().getAction());
        assertEquals(0, stored.isDownloaded);
    }

    @Test
    public void downloadsACryptoFileChecksItsHashAndStoresItDecrypted() throws Exception {
        byte[] data = new byte[10000];
        new Random(2).nextBytes(data);
        Media media = upload(true, data);
        assertEquals(1, media.isCipher);

        // The url is null, and the crypto download succeeds without it.
        Media stored = download(media, null);

        assertArrayEquals(data, localCopy(media));
        assertEquals(1, stored.isDownloaded);
        assertEquals(0, stored.isCorrupted);
        // No encrypt_ file is left beside the decrypted copy.
        assertFalse(new File(app.getFilesDir(), "encrypt_" + media.id).exists());
    }

    @Test
    public void aCryptoFileThatDoesNotDecryptWithTheUsersKeyFailsTheDownload() throws Exception {
        Media media = upload(true, new byte[10000]);
        // Changing the stored key after the upload means the file no longer decrypts on the
        // device.
        PreferenceHelper.setEncryptionKey(app, "another key");

        Media stored = download(media, null);

        assertEquals("message_fail", last().getAction());
        assertEquals(0, stored.isDownloaded);
    }
}
