/*
 * Drives one signed-in user through the like, likes-list and comment screens with Robolectric,
 * checking each step against the server that SignedIn starts. setUp builds a fresh SignedIn with a
 * channel and one image media before each test, and tearDown stops that server so the next test
 * starts a new one. The single test is an ordered scenario: the like must be stored before the
 * details screen shows the like icon, and the first comment screen is reused at the end so its
 * list has already bound one row when the second comment arrives. Robolectric records started
 * activities but does not launch them, so each next screen is built by hand from the recorded
 * intent.
 */
package de.dalnolio.smaccloud.activity;

import static de.dalnolio.smaccloud.SignedIn.await;
import static de.dalnolio.smaccloud.SignedIn.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.SignedIn;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Liking a picture in the image pager and commenting on it, against the stub server; the likes (reached through the details) and comments screens list them. */
@RunWith(RobolectricTestRunner.class)
public class UserCommentViewActivityTest {
    private SignedIn signedIn;
    private Channel channel;
    private Media media;

    @Before
    public void setUp() throws Exception {
        signedIn = new SignedIn();
        channel = signedIn.channel("Team");
        media = signedIn.media(channel, -1, "view.jpg", "image/jpeg", new byte[]{1, 2, 3});
    }

    @After
    public void tearDown() {
        signedIn.server.stop();
    }

    /**
     * Reads the adapter's item count directly, so it can only be called once setup has attached an
     * adapter to the RecyclerView.
     */
    private static int rows(android.app.Activity activity, int recyclerId) {
        return ((RecyclerView) activity.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    private Intent forMedia(Class<?> screen) {
        // The comment screen is opened with the keys extra_media and extra_channel, while the
        // pager below takes its media under extraMedia, so this helper is not used for the pager.
        return new Intent(signedIn.app, screen).putExtra("extra_media", media).putExtra("extra_channel", channel);
    }

    @Test
    public void aLikeAndACommentReachTheServerAndTheirLists() throws Exception {
        Intent open = new Intent(signedIn.app, ImagePagerViewerActivity.class).putExtra("extraMedia", media);
        ImagePagerViewerActivity pager = Robolectric.buildActivity(ImagePagerViewerActivity.class, open).setup().get();
        shadowOf(pager).clickMenuItem(R.id.action_like);
        // await gets the same condition the next line asserts, so the assertion fails only if
        // waiting ended without the like being stored locally.
        await(() -> DataHelper.isMediaLiked(signedIn.app, media.id, signedIn.userId));
        assertTrue(DataHelper.isMediaLiked(signedIn.app, media.id, signedIn.userId));

        // The picture's details lead to its likes; that row shows the like icon now.
        shadowOf(pager).clickMenuItem(R.id.action_info);
        // getNextStartedActivity takes the intent the info menu item recorded, and the details
        // screen is built from it.
        MediaDetailActivity detail = Robolectric.buildActivity(MediaDetailActivity.class, shadowOf(pager).getNextStartedActivity()).setup().get();
        ListView menu = detail.findViewById(R.id.listMediaMenu);
        // Position 1 of the details menu is taken as the likes row; getView builds it fresh with
        // no recycled view, and its icon is compared by the resource id the drawable was created
        // from.
        View likesRow = menu.getAdapter().getView(1, null, menu);
        assertEquals(R.drawable.ic_like, shadowOf(((ImageView) likesRow.findViewById(R.id.img_menu)).getDrawable()).getCreatedFromResId());
        // Clicking the same position 1 makes the details screen start the likes list, built on the
        // next line from that intent.
        menu.performItemClick(likesRow, 1, 1);
        UserLikeViewActivity likes = Robolectric.buildActivity(UserLikeViewActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // Exactly one row is expected: the single like this user made above.
        await(() -> rows(likes, R.id.recyclerLikes) == 1);
        assertEquals(1, rows(likes, R.id.recyclerLikes));

        UserCommentViewActivity comments = Robolectric.buildActivity(UserCommentViewActivity.class, forMedia(UserCommentViewActivity.class)).setup().get();
        // Runs the main looper's pending tasks so the screen's start-up work is done before the
        // send button is polled.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> comments.findViewById(R.id.btnSendComment).isEnabled());
        ((EditText) comments.findViewById(R.id.edtComment)).setText("Nice view");
        comments.findViewById(R.id.btnSendComment).performClick();
        await(() -> rows(comments, R.id.recyclerComments) == 1);
        assertEquals(1, rows(comments, R.id.recyclerComments));
        // An empty edit field after the row appears shows that the screen cleared its input once
        // the comment was sent.
        assertEquals("", ((EditText) comments.findViewById(R.id.edtComment)).getText().toString());

        // A new screen lists the comment from the server.
        UserCommentViewActivity again = Robolectric.buildActivity(UserCommentViewActivity.class, forMedia(UserCommentViewActivity.class)).setup().get();
        // This instance sent nothing, so its single row can only come from loading the server's
        // comments.
        await(() -> rows(again, R.id.recyclerComments) == 1);
        assertEquals(1, rows(again, R.id.recyclerComments));

        // A second comment that day: with the list bound again, the day's header stays above the first comment alone.
        ((EditText) comments.findViewById(R.id.edtComment)).setText("Again");
        // Sent through the first screen, not the second one, so its list goes from one bound row
        // to two.
        comments.findViewById(R.id.btnSendComment).performClick();
        await(() -> rows(comments, R.id.recyclerComments) == 2);
        RecyclerView list = comments.findViewById(R.id.recyclerComments);
        // Both comments share the same day, so the date label shows on row 0 and is hidden on row
        // 1; a label on both would mean each row decides its header on its own.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.textDateLabel).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.textDateLabel).getVisibility());
    }
}
