package de.dalnolio.smaccloud.fragment;

import static de.dalnolio.smaccloud.SignedIn.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.SignedIn;
import de.dalnolio.smaccloud.activity.DashboardActivity;
import de.dalnolio.smaccloud.activity.DocumentViewerActivity;
import de.dalnolio.smaccloud.activity.MediaActivity;
import de.dalnolio.smaccloud.model.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The files opened from a channel show in Recent, last opened first, and in Most visited, most opened first. */
@RunWith(RobolectricTestRunner.class)
public class RecentActivitiesFragmentTest {
    private SignedIn signedIn;
    private Channel channel;

    @Before
    public void setUp() throws Exception {
        signedIn = new SignedIn();
        channel = signedIn.channel("Team");
        signedIn.media(channel, -1, "minutes.pdf", "application/pdf", new byte[]{1});
        signedIn.media(channel, -1, "notes.pdf", "application/pdf", new byte[]{1});
    }

    @After
    public void tearDown() {
        signedIn.server.stop();
    }

    /** The texts of one view of each row. */
    private static List<String> rows(android.app.Activity activity, int list, int text) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; row(activity.findViewById(list), i) != null; i++) texts.add(((TextView) row(activity.findViewById(list), i).findViewById(text)).getText().toString());
        return texts;
    }

    private static void open(MediaActivity activity, int position) throws Exception {
        row(activity.findViewById(R.id.recyclerMediaList), position).performClick();
        assertEquals(DocumentViewerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The visits are told apart by their time.
        Thread.sleep(5);
    }

    @Test
    public void openedFilesShowByLastVisitAndByNumberOfVisits() throws Exception {
        Intent intent = new Intent(signedIn.app, MediaActivity.class).putExtra("extra_channel", channel).putExtra("extra_view", false).putExtra("extra_parent", -1);
        MediaActivity media = Robolectric.buildActivity(MediaActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        open(media, 1);
        open(media, 1);
        open(media, 0);

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.navigationView.getMenu().performIdentifierAction(R.id.menuActivities, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("minutes.pdf", "notes.pdf"), rows(dashboard, R.id.recyclerRecent, R.id.txtFileName));
        dashboard.findViewById(R.id.rdoMostVisited).performClick();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.recyclerMostVisited).getVisibility());
        assertEquals(Arrays.asList("notes.pdf", "minutes.pdf"), rows(dashboard, R.id.recyclerMostVisited, R.id.txtFileName));
        assertEquals(Arrays.asList("2", "1"), rows(dashboard, R.id.recyclerMostVisited, R.id.txtVisitCount));

        // A row opens its file again.
        shadowOf(dashboard).clearNextStartedActivities();
        row(dashboard.findViewById(R.id.recyclerMostVisited), 1).findViewById(R.id.parentLayout).performClick();
        assertEquals(DocumentViewerActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }
}
