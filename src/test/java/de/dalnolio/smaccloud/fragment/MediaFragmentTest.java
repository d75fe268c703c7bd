/*
 * Drives MediaActivity under Robolectric to check how its MediaFragment lists a channel's media.
 * setUp writes a channel and four media rows straight into the local database, so the first two
 * tests need no server. The move and pager tests instead start a SignedIn stub server and create
 * their media through it. MediaFragment keeps its selection in static fields, so setUp resets them
 * before each test; otherwise a selection left by one test would carry into the next. Each test
 * opens the activity with open(), finds the visible fragment with shown(), and clicks rows from
 * row(), idling the main looper after every step that posts work.
 */
package de.dalnolio.smaccloud.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.SignedIn;
import de.dalnolio.smaccloud.activity.AddMediaFromGalleryActivity;
import de.dalnolio.smaccloud.activity.ImagePagerViewerActivity;
import de.dalnolio.smaccloud.activity.MediaActivity;
import de.dalnolio.smaccloud.activity.ShareViaGalleryMediaActivity;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A channel's media in MediaActivity: its top level, a folder on the back stack, the multi-select, a move; the image pager. */
@RunWith(RobolectricTestRunner.class)
public class MediaFragmentTest {
    /**
     * The Robolectric application, used as the context for the database and the preferences.
     */
    private Application app;
    /**
     * JUnit builds a new test object for every test method, so each test gets its own Channel. The
     * move test overwrites its id before calling open().
     */
    private final Channel channel = new Channel();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Stores user 1 as the current user before any screen opens.
        PreferenceHelper.setUserId(app, 1);
        // isSelectionMode and selectedMediaIds are static and outlive a test. Clearing them here
        // makes each test start outside the selection with nothing picked.
        MediaFragment.isSelectionMode = false;
        MediaFragment.selectedMediaIds.clear();
        channel.id = 905;
        channel.name = "Team";
        channel.insertIntoDatabase(app);
        // Channel 905 gets a folder and a PDF at its top level (parent -1) and one PDF inside
        // folder 910. One more PDF belongs to channel 906 and must never show. The top level
        // therefore lists exactly Plans and agenda.pdf.
        store(910, 905, -1, "Plans", "folder");
        store(911, 905, -1, "agenda.pdf", "application/pdf");
        store(912, 905, 910, "sketch.pdf", "application/pdf");
        store(913, 906, -1, "elsewhere.pdf", "application/pdf");
    }

    /**
     * Writes one media row directly to the local database. A parentId of -1 means the top level,
     * the same value open() passes as extra_parent.
     */
    private void store(int id, int channelId, int parentId, String name, String type) {
        Media media = new Media();
        media.id = id;
        media.channelId = channelId;
        media.parentId = parentId;
        media.name = name;
        media.mimeType = type;
        media.insertIntoDatabase(app);
    }

    private MediaActivity open() {
        // An extra_parent of -1 asks for the channel's top level.
        Intent intent = new Intent(app, MediaActivity.class).putExtra("extra_channel", channel)
                .putExtra("extra_view", false).putExtra("extra_parent", -1);
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class, intent).setup().get();
        // Idles the main looper so work posted while the fragment loads its list has run before
        // the test reads that list.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static MediaFragment shown(MediaActivity activity) {
        // Returns whichever fragment currently fills R.id.layoutDynamicFrame. After a folder is
        // opened, this is the folder's fragment, not the first one.
        return (MediaFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layoutDynamicFrame);
    }

    /**
     * Keeps the names in mediaList order, so the assertions also check the order of the list.
     */
    private static List<String> names(MediaFragment fragment) {
        List<String> names = new ArrayList<>();
        for (Media media : fragment.mediaList) names.add(media.name);
        return names;
    }

    /** The row at position after laying the list out. */
    private static View row(MediaFragment fragment, int position) {
        // Robolectric does not lay views out by itself. Without this explicit measure and layout
        // at 480 by 800 pixels, the RecyclerView has no children and getChildAt returns null.
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerMediaList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // A child index equals an adapter position only while every row fits on screen. That holds
        // for the few rows these tests store.
        return list.getChildAt(position);
    }

    @Test
    public void showsTheChannelsTopLevelAndOpensAFolderOnTheBackStack() {
        MediaActivity activity = open();
        // The folder comes before the PDF, and the PDF from channel 906 is absent.
        assertEquals(Arrays.asList("Plans", "agenda.pdf"), names(shown(activity)));

        // Row 0 is the Plans folder. Outside the selection, a tap opens it as a new fragment.
        row(shown(activity), 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("sketch.pdf"), names(shown(activity)));
        // The back stack holds two entries: the top level and the folder.
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        // Back pops the folder fragment instead of finishing the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Plans", "agenda.pdf"), names(shown(activity)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void longPressStartsTheSelectionHomeSelectsAllAndBackLeavesIt() {
        MediaActivity activity = open();
        // Row 1 is agenda.pdf (id 911). A long press enters the selection with only that media
        // picked.
        row(shown(activity), 1).performLongClick();
        assertTrue(MediaFragment.isSelectionMode);
        assertEquals(Arrays.asList(911), MediaFragment.selectedMediaIds);

        // While selecting, Home selects everything at this level, so both 910 and 911 are picked.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(2, MediaFragment.selectedMediaIds.size());

        // A tap in the selection drops the folder instead of opening it.
        row(shown(activity), 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The back stack still holds only the top level, so the folder was not opened.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        // The tap removed folder 910 from the selection and left 911.
        assertEquals(Arrays.asList(911), MediaFragment.selectedMediaIds);

        // In the selection, Back first leaves the selection and empties it, without finishing the
        // activity.
        activity.onBackPressed();
        assertFalse(MediaFragment.isSelectionMode);
        assertTrue(MediaFragment.selectedMediaIds.isEmpty());
        assertFalse(activity.isFinishing());
    }
    @Test
    public void aMoveTakesTheSelectionIntoTheFolderPickedForIt() throws Exception {
        // SignedIn runs a stub server. The finally block stops it even when an assertion fails.
        SignedIn signedIn = new SignedIn();
        try {
            Channel team = signedIn.channel("Team");
            // Created on the stub server: a top-level folder and a one-byte PDF.
            Media plans = signedIn.media(team, -1, "Plans", "folder", null);
            signedIn.media(team, -1, "agenda.pdf", "application/pdf", new byte[]{1});
            // Points the shared channel at the server's channel, so open() shows what the server
            // created.
            channel.id = team.id;
            MediaActivity activity = open();
            row(shown(activity), 1).performLongClick();
            // The move asks for a target by starting a channel picker for a result.
            shadowOf(activity).clickMenuItem(R.id.action_move);

            // Each picker is built from the intent that the previous screen started for a result:
            // first the channel list, then the folder list of the tapped channel.
            AddMediaFromGalleryActivity channels = Robolectric.buildActivity(AddMediaFromGalleryActivity.class, shadowOf(activity).peekNextStartedActivityForResult().intent).setup().get();
            SignedIn.row(channels.findViewById(R.id.recyclerChannels), 0).findViewById(R.id.parentLayout).performClick();
            ShareViaGalleryMediaActivity folders = Robolectric.buildActivity(ShareViaGalleryMediaActivity.class, shadowOf(channels).peekNextStartedActivityForResult().intent).setup().get();
            // Row 0 of the folder list is expected to be Plans, the only folder in the channel.
            SignedIn.row(folders.findViewById(R.id.listChannels), 0).findViewById(R.id.parentLayout).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Confirms the picked folder. SignedIn.answer then hands each picker's result back to
            // the screen that started it, innermost first.
            folders.findViewById(R.id.btnSelectFolder).performClick();
            SignedIn.answer(folders, channels);
            SignedIn.answer(channels, activity);
            // The move goes through the server asynchronously, so the test waits until the top
            // level holds a single item.
            SignedIn.await(() -> shown(activity).mediaList.size() == 1);

            // agenda.pdf has left the top level, and the move also ended the selection.
            assertEquals(Arrays.asList("Plans"), names(shown(activity)));
            assertFalse(MediaFragment.isSelectionMode);
            row(shown(activity), 0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("agenda.pdf"), names(shown(activity)));
            // The moved file's parent is now the folder's server id.
            assertEquals(plans.id, shown(activity).mediaList.get(0).parentId);
        } finally {
            signedIn.server.stop();
        }
    }

    /**
     * Returns the width of the bitmap the ImageView shows, or 0 while it shows something that is
     * not a bitmap.
     */
    private static int width(ImageView image) {
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** The pager keeps the full picture, not the preview loaded beside it (capped at 1000 pixels), also after a rotation. */
    @Test
    public void thePagerShowsTheFullPictureAlsoAfterARotation() throws Exception {
        SignedIn signedIn = new SignedIn();
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The picture is 200 by 100 pixels. Its width of 200 is what the assertions use to
            // tell the full picture from anything else.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            Media picture = signedIn.media(signedIn.channel("Team"), -1, "view.png", "image/png", png.toByteArray());
            ActivityController<ImagePagerViewerActivity> pager = Robolectric.buildActivity(ImagePagerViewerActivity.class,
                    new Intent(app, ImagePagerViewerActivity.class).putExtra("extraMedia", picture)).setup();
            // Runs twice: once as started, and once after recreate(), which rebuilds the activity
            // the way a rotation does. The update clause recreates only after the first pass.
            for (int i = 0; i < 2; i++, pager.recreate()) {
                // Looked up again on every pass, because recreate() produces a new activity with
                // new views.
                ImageView image = pager.get().findViewById(R.id.imageFullScreen);
                // Waits for the full picture, then sleeps and idles so that a later load would
                // have had time to replace it before the final check.
                SignedIn.await(() -> width(image) == 200);
                Thread.sleep(300);
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(200, width(image));
            }
        } finally {
            signedIn.server.stop();
        }
    }
}
