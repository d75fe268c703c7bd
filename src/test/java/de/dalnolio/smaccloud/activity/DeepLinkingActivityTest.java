/*
 * Each test starts from a signed-in fixture with one channel holding one file. It triggers a share
 * from a screen, takes the link text out of the chooser intent that screen started, and opens the
 * link as a browser would. Resolving the VIEW intent through the package manager checks that the
 * manifest routes the link to DeepLinkingActivity before the activity is built by hand. The shared
 * list is then read row by row after a full layout.
 */
package de.dalnolio.smaccloud.activity;

import static de.dalnolio.smaccloud.SignedIn.await;
import static de.dalnolio.smaccloud.SignedIn.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.SignedIn;
import de.dalnolio.smaccloud.model.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Links handed out by the share actions open in DeepLinkingActivity and list what was shared. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkingActivityTest {
    private SignedIn signedIn;
    private Channel channel;

    @Before
    public void setUp() throws Exception {
        signedIn = new SignedIn();
        channel = signedIn.channel("Team");
        // A parentId of -1 puts the file at the top of the channel, and non-null data makes it a
        // file rather than a folder.
        signedIn.media(channel, -1, "agenda.pdf", "application/pdf", new byte[]{1});
    }

    @After
    public void tearDown() {
        signedIn.server.stop();
    }

    /** The link in the chooser the screen started, opened as a browser would open it. */
    private DeepLinkingActivity openSharedLink(android.app.Activity screen) throws Exception {
        // The share waits on the network, so the chooser may only be started after a few looper
        // rounds.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The intent wrapped inside the chooser carries the link as its text extra.
        String link = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // BROWSABLE is added the way a browser adds it, so resolution finds only activities that
        // accept links from outside the app.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(DeepLinkingActivity.class.getName(), signedIn.app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(DeepLinkingActivity.class, view).setup().get();
    }

    /** The names the shared list shows once it has loaded. */
    private static List<String> shown(DeepLinkingActivity activity) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recyclerMediaList);
        // The wait lasts only until the adapter has items, and row() lays the rows out afterwards.
        await(() -> list.getAdapter().getItemCount() > 0);
        List<String> names = new ArrayList<>();
        // The loop stops at the first null child, just past the last row. row() measures and lays
        // out the list again on every call.
        for (int i = 0; row(list, i) != null; i++) names.add(((TextView) row(list, i).findViewById(R.id.labelName)).getText().toString());
        return names;
    }

    @Test
    public void aSharedChannelsLinkShowsTheChannelAndItsMedia() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Activities started during the dashboard's setup are cleared, so the next started one is
        // the share chooser.
        shadowOf(dashboard).clearNextStartedActivities();
        // The channels to share are passed as a JSON array of objects with an Id, here only the
        // one channel.
        dashboard.shareChannels(new JSONArray().put(new JSONObject().put("Id", channel.id)));

        DeepLinkingActivity link = openSharedLink(dashboard);
        assertEquals(Arrays.asList("Team"), shown(link));
        // Tapping the channel row loads its contents into the same list. Idling runs the posted
        // work before the list is read again.
        row(link.findViewById(R.id.recyclerMediaList), 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("agenda.pdf"), shown(link));

        // The files of a link open for viewing only.
        row(link.findViewById(R.id.recyclerMediaList), 0).performClick();
        // The next started activity is the one opened by tapping the file row.
        Intent viewer = shadowOf(link).getNextStartedActivity();
        assertEquals(DocumentViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The extra is read with false as its default, so a missing extra fails the assertion.
        assertTrue(viewer.getBooleanExtra("extraIsForViewOnly", false));
    }

    @Test
    public void aFileSharedFromTheSearchOpensThroughItsLink() throws Exception {
        MediaSearchActivity search = Robolectric.buildActivity(MediaSearchActivity.class).setup().get();
        ListView results = search.findViewById(R.id.list_search_result);
        await(() -> results.getAdapter().getCount() == 1);
        // Calling the long-click listener directly selects the only result, so the multi-share
        // action clicked next has a file to share.
        results.getOnItemLongClickListener().onItemLongClick(results, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(search).clickMenuItem(R.id.action_share_multiple);

        DeepLinkingActivity link = openSharedLink(search);
        assertEquals(Arrays.asList("agenda.pdf"), shown(link));
        // The same link without its channel number
        Uri bare = Uri.parse(link.getIntent().getDataString().replace("/" + channel.id + "/", "/"));
        assertEquals(Arrays.asList("agenda.pdf"), shown(Robolectric.buildActivity(DeepLinkingActivity.class, new Intent(Intent.ACTION_VIEW, bare)).setup().get()));
    }
}
