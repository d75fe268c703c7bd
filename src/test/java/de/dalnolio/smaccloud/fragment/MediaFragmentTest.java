package de.dalnolio.smaccloud.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.activity.MediaActivity;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A channel's media in MediaActivity: its top level, a folder on the back stack, the multi-select. */
@RunWith(RobolectricTestRunner.class)
public class MediaFragmentTest {
    private Application app;
    private final Channel channel = new Channel();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceHelper.setUserId(app, 1);
        MediaFragment.isSelectionMode = false;
        MediaFragment.selectedMediaIds.clear();
        channel.id = 905;
        channel.name = "Team";
        channel.insertIntoDatabase(app);
        store(910, 905, -1, "Plans", "folder");
        store(911, 905, -1, "agenda.pdf", "application/pdf");
        store(912, 905, 910, "sketch.pdf", "application/pdf");
        store(913, 906, -1, "elsewhere.pdf", "application/pdf");
    }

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
        Intent intent = new Intent(app, MediaActivity.class).putExtra("extra_channel", channel)
                .putExtra("extra_view", false).putExtra("extra_parent", -1);
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static MediaFragment shown(MediaActivity activity) {
        return (MediaFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layoutDynamicFrame);
    }

    private static List<String> names(MediaFragment fragment) {
        List<String> names = new ArrayList<>();
        for (Media media : fragment.mediaList) names.add(media.name);
        return names;
    }

    /** The row at position after laying the list out. */
    private static View row(MediaFragment fragment, int position) {
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerMediaList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    @Test
    public void showsTheChannelsTopLevelAndOpensAFolderOnTheBackStack() {
        MediaActivity activity = open();
        assertEquals(Arrays.asList("Plans", "agenda.pdf"), names(shown(activity)));

        row(shown(activity), 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("sketch.pdf"), names(shown(activity)));
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Plans", "agenda.pdf"), names(shown(activity)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void longPressStartsTheSelectionHomeSelectsAllAndBackLeavesIt() {
        MediaActivity activity = open();
        row(shown(activity), 1).performLongClick();
        assertTrue(MediaFragment.isSelectionMode);
        assertEquals(Arrays.asList(911), MediaFragment.selectedMediaIds);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(2, MediaFragment.selectedMediaIds.size());

        // A tap in the selection drops the folder instead of opening it.
        row(shown(activity), 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(Arrays.asList(911), MediaFragment.selectedMediaIds);

        activity.onBackPressed();
        assertFalse(MediaFragment.isSelectionMode);
        assertTrue(MediaFragment.selectedMediaIds.isEmpty());
        assertFalse(activity.isFinishing());
    }
}
