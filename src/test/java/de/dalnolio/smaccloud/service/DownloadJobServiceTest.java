/*
 * Checks downloading channel files in bulk against the SignedIn stub server. The first test runs
 * the whole path. A selection and the download action in MediaActivity mark the files as
 * downloading and start DownloadService, which schedules a job with JobScheduler. Robolectric does
 * not run scheduled jobs, so the test calls DownloadJobService itself with the pending job's id
 * and extras. The second test builds the job extras by hand for two crypto files. stored() rereads
 * a media row, and a false DownloadService.isDownloading marks the end of the job.
 */
package de.dalnolio.smaccloud.service;

import static de.dalnolio.smaccloud.SignedIn.await;
import static de.dalnolio.smaccloud.SignedIn.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.SignedIn;
import de.dalnolio.smaccloud.activity.MediaActivity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Downloading the files selected in a channel: DownloadService schedules the job, DownloadJobService fetches them one by one. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobServiceTest {
    private SignedIn signedIn;
    private Channel channel;
    /**
     * Each file's content is its own name, so a download can be checked byte for byte.
     */
    private final Media[] files = new Media[2];

    @Before
    public void setUp() throws Exception {
        signedIn = new SignedIn();
        channel = signedIn.channel("Team");
        files[0] = signedIn.media(channel, -1, "a.pdf", "application/pdf", "a.pdf".getBytes());
        files[1] = signedIn.media(channel, -1, "b.pdf", "application/pdf", "b.pdf".getBytes());
    }

    @After
    public void tearDown() {
        signedIn.server.stop();
    }

    /**
     * Rereads the row by id, so the test sees the flags the services wrote rather than the object
     * it built. Checked exceptions are rethrown unchecked so the method can be called inside await
     * lambdas.
     */
    private Media stored(int index) {
        Media media = new Media();
        media.id = files[index].id;
        try {
            DataHelper.loadMedia(signedIn.app, media);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return media;
    }

    @Test
    public void theSelectedFilesAreDownloadedByTheScheduledJob() throws Exception {
        Intent open = new Intent(signedIn.app, MediaActivity.class).putExtra("extra_channel", channel).putExtra("extra_view", false).putExtra("extra_parent", -1);
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A long press on row 0 starts the selection and a tap on row 1 adds to it, so both files
        // are selected.
        row(activity.findViewById(R.id.recyclerMediaList), 0).performLongClick();
        row(activity.findViewById(R.id.recyclerMediaList), 1).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_download);
        // The download action marks a file as downloading before any service runs.
        assertEquals(1, stored(1).isDownloading);

        // Other services may have been started too, so the queue is read until DownloadService's
        // intent turns up.
        Intent started = shadowOf(signedIn.app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(DownloadService.class.getName())) started = shadowOf(signedIn.app).getNextStartedService();
        // Running its start command makes DownloadService schedule the job under DOWNLOAD_JOB_ID.
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        JobInfo job = ((JobScheduler) signedIn.app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(DownloadJobService.DOWNLOAD_JOB_ID);
        // Carries the pending job's id and extras. The remaining arguments are null, zero or
        // false.
        JobParameters parameters = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
        Robolectric.buildService(DownloadJobService.class).create().get().onStartJob(parameters);
        // Waits until both files are downloaded and the static isDownloading flag has dropped,
        // which marks the end of the whole job.
        await(() -> stored(0).isDownloaded == 1 && stored(1).isDownloaded == 1 && !DownloadService.isDownloading);

        for (int i = 0; i < 2; i++) {
            assertEquals(1, stored(i).isDownloaded);
            assertEquals(0, stored(i).isDownloading);
            // The local copy is named after the media id, not the file name.
            assertArrayEquals(files[i].name.getBytes(), Files.readAllBytes(new File(signedIn.app.getFilesDir(), String.valueOf(files[i].id)).toPath()));
        }
        assertFalse(DownloadService.isDownloading);
    }

    /** Crypto files as the server keeps them: one made with the user's key, one with another key. */
    @Test
    public void cryptoFilesAreStoredDecryptedAndOneThatDoesNotDecryptIsNotDownloaded() throws Exception {
        // Enables crypto for the user on the server, then creates a cipher channel (IsCipher 1) to
        // hold the files.
        signedIn.post("Crypto", "ENABLE_CRYPTO", "{\"UserId\":\"" + signedIn.userId + "\"}", null);
        int channelId = signedIn.post("Channel", "CREATE_CHANNEL_NEW", "{\"Name\":\"C\",\"UserId\":\"" + signedIn.userId + "\",\"IsCipher\":\"1\",\"UsersToAssign\":[]}", null)
                .getJSONArray("Channels").getJSONObject(0).getInt("Id");
        String list = "";
        for (int i = 0; i < 2; i++) {
            // File 0 is encrypted with the user's stored key and file 1 with a different key, so
            // only file 0 decrypts on the device.
            byte[] data = Helper.encryptBytes(i == 0 ? PreferenceHelper.getEncryptionKey(signedIn.app) : "another key", "plain".getBytes());
            ArrayList<Media> media = new ArrayList<>();
            // The hash covers the encrypted bytes, with "1" as its second input, matching the
            // Timestamp sent in the same request.
            Media.parseMedia(signedIn.post("File", "CREATE_CIPHER_FILE", "{\"Name\":\"c.bin\",\"UserId\":\"" + signedIn.userId + "\",\"ParentId\":\"-1\",\"ChannelId\":\"" + channelId
                    + "\",\"Timestamp\":\"1\",\"Hash\":\"" + Helper.computeHash(new ByteArrayInputStream(data), "1".getBytes()) + "\"}", data).getJSONArray("Media"), media);
            (files[i] = media.get(0)).insertIntoDatabase(signedIn.app);
            // Builds the downloadlist extra. For example, ids 7 and 8 in channel 3 give
            // [{"mediaId":7,"channelId":3},{"mediaId":8,"channelId":3}].
            list += (i == 0 ? "[" : ",") + "{\"mediaId\":" + files[i].id + ",\"channelId\":" + channelId + "}";
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putString("downloadlist", list + "]");
        Robolectric.buildService(DownloadJobService.class).create().get()
                .onStartJob(new JobParameters(null, null, DownloadJobService.DOWNLOAD_JOB_ID, extras, null, null, 0, false, false, false, null, null, null));
        // The file that does not decrypt is marked corrupted. Waiting for that and for the flag
        // means both files have been handled.
        await(() -> stored(1).isCorrupted == 1 && !DownloadService.isDownloading);

        // The local copy holds the decrypted text.
        assertArrayEquals("plain".getBytes(), Files.readAllBytes(new File(signedIn.app.getFilesDir(), String.valueOf(files[0].id)).toPath()));
        assertEquals(1, stored(0).isDownloaded);
        assertEquals(0, stored(1).isDownloaded);
        // No local file remains for the file that failed.
        assertFalse(new File(signedIn.app.getFilesDir(), String.valueOf(files[1].id)).exists());
    }
}
