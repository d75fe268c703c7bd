/*
 * Follows a picture shared with ACTION_SEND and no target channel through the picker, the channel
 * list and the folder list, then checks that the queued entry has the channel and folder picked.
 * Each screen is built from the intent the one before it started for a result, and SignedIn.answer
 * passes the results back in reverse order. The static selectedMediaFromGalleryModels queue is
 * shared with the activities, so setUp empties it, and the database gets a channel with one folder
 * under it.
 */
package de.dalnolio.smaccloud.activity;

import static de.dalnolio.smaccloud.SignedIn.answer;
import static de.dalnolio.smaccloud.SignedIn.await;
import static de.dalnolio.smaccloud.SignedIn.row;
import static org.junit.Assert.assertEquals;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A picture shared into the app without a target goes to the channel and folder picked for it. */
@RunWith(RobolectricTestRunner.class)
public class ShareViaGalleryMediaActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Also read by the test to find this channel's row among all stored channels.
     */
    private final Channel channel = new Channel();

    @Before
    public void setUp() {
        PreferenceHelper.setUserId(app, 1);
        // The queue is static and outlives each test in the JVM, so an entry left by another test
        // would otherwise be read as this one's.
        ShowGalleryItemListActivity.selectedMediaFromGalleryModels.clear();
        channel.id = 925;
        channel.name = "Trips";
        channel.insertIntoDatabase(app);
        // A folder at the channel's root, parentId -1, with mimeType "folder", gives the channel
        // something to open into.
        Media folder = new Media();
        folder.id = 926;
        folder.channelId = 925;
        folder.parentId = -1;
        folder.name = "Summer";
        folder.mimeType = "folder";
        folder.insertIntoDatabase(app);
    }

    @Test
    public void aSharedPictureIsQueuedForTheFolderPicked() throws Exception {
        File picture = new File(app.getFilesDir(), "beach.jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
        // Confirms the manifest routes an image/jpeg ACTION_SEND to the picker, so the share
        // reaches it as it would from another app.
        assertEquals(ShowGalleryItemListActivity.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        ShowGalleryItemListActivity share = Robolectric.buildActivity(ShowGalleryItemListActivity.class, send).setup().get();
        await(() -> share.findViewById(R.id.recyclerGalleryItems).getVisibility() == View.VISIBLE);
        share.findViewById(R.id.btnUpload).performClick();

        // peekNextStartedActivityForResult leaves the request in place; its intent builds the
        // channel list.
        AddMediaFromGalleryActivity channels = Robolectric.buildActivity(AddMediaFromGalleryActivity.class, shadowOf(share).peekNextStartedActivityForResult().intent).setup().get();
        ArrayList<Channel> stored = new ArrayList<>();
        DataHelper.getChannels(app, stored);
        int position = 0;
        while (stored.get(position).id != channel.id) position++;
        // The channel has a folder, so the tap opens it rather than taking it.
        row(channels.findViewById(R.id.recyclerChannels), position).findViewById(R.id.parentLayout).performClick();
        ShareViaGalleryMediaActivity folders = Robolectric.buildActivity(ShareViaGalleryMediaActivity.class, shadowOf(channels).peekNextStartedActivityForResult().intent).setup().get();
        // Row 0 is the only folder, "Summer".
        row(folders.findViewById(R.id.listChannels), 0).findViewById(R.id.parentLayout).performClick();
        // Runs the work the tap posted to the main thread before the folder is confirmed.
        shadowOf(Looper.getMainLooper()).idle();
        folders.findViewById(R.id.btnSelectFolder).performClick();

        // Results go back innermost first: the folder list answers the channel list, which then
        // answers the picker.
        answer(folders, channels);
        answer(channels, share);
        await(share::isFinishing);
        SelectedMediaFromGalleryModel queued = ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(0);
        assertEquals("beach.jpg", queued.getMediaName());
        assertEquals(925, queued.getChannelId());
        // The queued entry keeps the folder's id, 926, as its parent, not the channel root.
        assertEquals(926, queued.getParentId());
    }
}
