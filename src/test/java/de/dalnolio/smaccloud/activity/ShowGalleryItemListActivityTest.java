/*
 * Shares a text file into ShowGalleryItemListActivity with a target channel, checks the queue
 * entry the picker makes, and then runs UploadService on that entry against the stub server.
 * SignedIn supplies the signed-in app, the running server and a channel, and tearDown stops that
 * server. The static selectedMediaFromGalleryModels queue ties the picker to the service: the
 * picker fills it, the upload empties it. A second test round-trips a queue entry through a
 * Parcel.
 */
package de.dalnolio.smaccloud.activity;

import static de.dalnolio.smaccloud.SignedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.SignedIn;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A file shared into the app is queued by the picker and uploaded by UploadService to the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ShowGalleryItemListActivityTest {
    private SignedIn signedIn;
    private Application app;
    private Channel channel;

    @Before
    public void setUp() throws Exception {
        // SignedIn provides the application, a running stub server and a signed-in user for this
        // test.
        signedIn = new SignedIn();
        app = signedIn.app;
        // The queue is static, so it is emptied to keep entries from earlier tests out of get(0).
        ShowGalleryItemListActivity.selectedMediaFromGalleryModels.clear();
        channel = signedIn.channel("Team");
    }

    @After
    public void tearDown() {
        signedIn.server.stop();
    }

    @Test
    public void aSharedFileIsQueuedForTheChannelAndUploaded() throws Exception {
        byte[] data = "minutes of the meeting".getBytes(StandardCharsets.UTF_8);
        File file = new File(app.getFilesDir(), "notes.txt");
        Files.write(file.toPath(), data);
        Intent share = new Intent(app, ShowGalleryItemListActivity.class).setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)).putExtra("extra_channel", channel);
        ShowGalleryItemListActivity activity = Robolectric.buildActivity(ShowGalleryItemListActivity.class, share).setup().get();
        await(() -> activity.findViewById(R.id.recyclerGalleryItems).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.btnUpload).performClick();
        // The picker finishing after the upload click shows the entry was queued.
        await(activity::isFinishing);
        SelectedMediaFromGalleryModel item = ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(0);
        assertEquals("notes.txt", item.getMediaName());
        assertEquals(channel.id, item.getChannelId());
        // Parent id -1 places the file at the channel's root.
        assertEquals(-1, item.getParentId());
        // The queue holds a copy in the cache, so removing the item leaves the shared file alone.
        assertTrue(item.getMediaBitmapPath().startsWith(app.getCacheDir().getPath()));
        assertEquals(1, PreferenceHelper.getUploadMediaCount(app));

        // Started services come back one at a time in start order; others are skipped until
        // UploadService's intent is found or none is left.
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !started.getComponent().getClassName().equals(UploadService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // The service is created and given the intent with startId 1, which starts the upload.
        Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
        // The upload removes the entry from the queue, so an empty queue marks its end.
        await(ShowGalleryItemListActivity.selectedMediaFromGalleryModels::isEmpty);

        ArrayList<Media> stored = new ArrayList<>();
        // Parent -1 loads the root-level media, where the uploaded file is stored.
        DataHelper.loadMediaList(app, -1, stored);
        Media uploaded = null;
        for (Media media : stored) if (media.name.equals("notes.txt")) uploaded = media;
        assertEquals(channel.id, uploaded.channelId);
        // The stored size is the 22 bytes of "minutes of the meeting" in UTF-8.
        assertEquals(data.length, uploaded.size);
        // Uploading from the cached copy leaves the shared file in place.
        assertTrue(file.exists());
    }

    @Test
    public void aQueuedItemKeepsItsCompressionAndRemovalThroughAParcel() {
        SelectedMediaFromGalleryModel item = new SelectedMediaFromGalleryModel();
        item.setCompressMedia(true);
        item.setCompressMediaPath("/cache/small.jpg");
        item.setRemoveMediaFromPhone(true);
        item.setChannelId(7);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Reading starts where the data position is, so it is rewound to 0 before the copy is
        // created.
        parcel.setDataPosition(0);
        SelectedMediaFromGalleryModel copy = SelectedMediaFromGalleryModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Both flags, the compressed path and the channel id survive the round trip.
        assertTrue(copy.isCompressMedia() && copy.isRemoveMediaFromPhone());
        assertEquals("/cache/small.jpg", copy.getCompressMediaPath());
        assertEquals(7, copy.getChannelId());
    }
}
