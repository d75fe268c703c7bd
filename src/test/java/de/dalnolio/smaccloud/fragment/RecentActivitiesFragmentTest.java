/*
 * Checks the dashboard's activities screen, which lists files the user has opened. Recent orders
 * them by last visit, Most visited by number of visits, and a row can open its file again. A
 * SignedIn stub server holds a channel with two PDFs. Visits are made either by tapping rows in
 * MediaActivity or directly through DataHelper.saveVisit. activities() opens the dashboard and
 * switches it to the activities section. The last two tests check where a row's icon picture comes
 * from: the device copy when the server's copy does not decode, and not a late picture when the
 * row has since been bound to another file.
 */
package de.dalnolio.smaccloud.fragment;

import static de.dalnolio.smaccloud.SignedIn.await;
import static de.dalnolio.smaccloud.SignedIn.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.SignedIn;
import de.dalnolio.smaccloud.activity.DashboardActivity;
import de.dalnolio.smaccloud.activity.DocumentViewerActivity;
import de.dalnolio.smaccloud.activity.MediaActivity;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.User;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The files opened from a channel show in Recent, last opened first, and in Most visited, most opened first. */
@RunWith(RobolectricTestRunner.class)
public class RecentActivitiesFragmentTest {
    /** A picture of one pixel. */
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
    /**
     * A fresh SignedIn for each test. tearDown stops its server.
     */
    private SignedIn signedIn;
    private Channel channel;

    @Before
    public void setUp() throws Exception {
        signedIn = new SignedIn();
        channel = signedIn.channel("Team");
        // minutes.pdf is at position 0 of the channel list and notes.pdf at position 1, as the
        // positions used in the first test rely on.
        signedIn.media(channel, -1, "minutes.pdf", "application/pdf", new byte[]{1});
        signedIn.media(channel, -1, "notes.pdf", "application/pdf", new byte[]{1});
    }

    @After
    public void tearDown() {
        signedIn.server.stop();
    }

    /** The texts of one view of each row. */
    private static List<String> rows(android.app.Activity activity, int list, int text) {
        // Reads rows until row() returns null, past the last laid-out child. The list is complete
        // only if every row fits on screen.
        List<String> texts = new ArrayList<>();
        for (int i = 0; row(activity.findViewById(list), i) != null; i++) texts.add(((TextView) row(activity.findViewById(list), i).findViewById(text)).getText().toString());
        return texts;
    }

    private static void open(MediaActivity activity, int position) throws Exception {
        // Only the intent is recorded; the viewer never runs here, so the visit is counted on the
        // tap itself. The assertion also confirms the row was a file, not a folder.
        row(activity.findViewById(R.id.recyclerMediaList), position).performClick();
        assertEquals(DocumentViewerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The visits are told apart by their time.
        Thread.sleep(5);
    }

    private static DashboardActivity activities() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Switches to the activities section as tapping its menu entry would. Idling lets the
        // fragment load its lists.
        dashboard.navigationView.getMenu().performIdentifierAction(R.id.menuActivities, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard;
    }

    @Test
    public void openedFilesShowByLastVisitAndByNumberOfVisits() throws Exception {
        Intent intent = new Intent(signedIn.app, MediaActivity.class).putExtra("extra_channel", channel).putExtra("extra_view", false).putExtra("extra_parent", -1);
        MediaActivity media = Robolectric.buildActivity(MediaActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // notes.pdf is opened twice and then minutes.pdf once. minutes.pdf is the last visit, but
        // notes.pdf has more visits.
        open(media, 1);
        open(media, 1);
        open(media, 0);

        DashboardActivity dashboard = activities();

        // minutes.pdf was opened last, so it leads Recent.
        assertEquals(Arrays.asList("minutes.pdf", "notes.pdf"), rows(dashboard, R.id.recyclerRecent, R.id.txtFileName));
        dashboard.findViewById(R.id.rdoMostVisited).performClick();
        // Choosing the radio button shows the Most visited list.
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.recyclerMostVisited).getVisibility());
        // notes.pdf with 2 visits comes first, then minutes.pdf with 1.
        assertEquals(Arrays.asList("notes.pdf", "minutes.pdf"), rows(dashboard, R.id.recyclerMostVisited, R.id.txtFileName));
        assertEquals(Arrays.asList("2", "1"), rows(dashboard, R.id.recyclerMostVisited, R.id.txtVisitCount));

        // A row opens its file again.
        shadowOf(dashboard).clearNextStartedActivities();
        // Row 1 is minutes.pdf. parentLayout is the part of the row that takes the click.
        row(dashboard.findViewById(R.id.recyclerMostVisited), 1).findViewById(R.id.parentLayout).performClick();
        assertEquals(DocumentViewerActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    /** The server's copy is no picture; real decoding tells it from the copy on the device. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureTheServerCannotShowIsDrawnFromItsCopyOnTheDevice() throws Exception {
        // The server copy is a single byte under an image type, which cannot be decoded as a
        // picture.
        Media picture = signedIn.media(channel, -1, "photo.png", "image/png", new byte[]{1});
        // The device copy lives in the files directory with the media id as its file name, the
        // same path the download tests read.
        Files.write(new File(signedIn.app.getFilesDir(), String.valueOf(picture.id)).toPath(), PNG);
        // A single visit puts the picture alone in Most visited, at row 0.
        DataHelper.saveVisit(signedIn.app, picture.id, signedIn.userId);
        ImageView icon = row(activities().findViewById(R.id.recyclerMostVisited), 0).findViewById(R.id.imgIcon);
        // Waits until the icon leaves CENTER_CROP, then expects FIT_XY for a picture drawn from
        // the device copy.
        await(() -> icon.getScaleType() != ImageView.ScaleType.CENTER_CROP);
        assertEquals(ImageView.ScaleType.FIT_XY, icon.getScaleType());
    }

    @Test
    public void aPictureStillLoadingForAReusedRowDoesNotLandOnIt() throws Exception {
        // The latch holds every request to the slow server until the test releases it. The
        // thumbnail can therefore only arrive after the row has been rebound.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which is read back later through
        // getAddress().
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // When the wait is interrupted, no response is sent.
                return;
            }
            exchange.sendResponseHeaders(200, PNG.length);
            exchange.getResponseBody().write(PNG);
            exchange.close();
        });
        // A cached pool keeps one blocked request from stopping the server from taking others.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        try {
            Media picture = signedIn.media(channel, -1, "photo.png", "image/png", new byte[]{1});
            // The picture is visited first and memo.pdf 5 ms later. In Recent, memo.pdf is
            // therefore position 0 and the picture position 1.
            DataHelper.saveVisit(signedIn.app, picture.id, signedIn.userId);
            Thread.sleep(5);
            DataHelper.saveVisit(signedIn.app, signedIn.media(channel, -1, "memo.pdf", "application/pdf", new byte[]{1}).id, signedIn.userId);
            RecyclerView list = activities().findViewById(R.id.recyclerRecent);
            // Once the dashboard's sync has stored the media, the picture's thumbnail is one the server holds back.
            User me = new User();
            me.id = signedIn.userId;
            // The user's name is stored only once the dashboard's sync has run. Waiting for it
            // keeps that sync from overwriting the thumbnailUrl written next.
            await(() -> {
                DataHelper.loadUser(signedIn.app, me);
                return me.name != null;
            });
            // Points the picture's thumbnail at the slow server, so its request blocks.
            picture.thumbnailUrl = "http://127.0.0.1:" + slow.getAddress().getPort() + "/photo.png";
            picture.insertIntoDatabase(signedIn.app);

            // A holder shows the picture and is reused for the PDF before the picture's thumbnail comes.
            RecyclerView.Adapter adapter = list.getAdapter();
            // One holder is bound first to position 1, the picture, which starts the thumbnail
            // load. It is then bound to position 0, memo.pdf, as RecyclerView does when it reuses
            // a row.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, 1);
            adapter.bindViewHolder(holder, 0);
            ImageView icon = holder.itemView.findViewById(R.id.imgIcon);
            // FIT_CENTER shows the PDF binding is done. Only then is the latch released, and the
            // looper is idled for about two seconds so a late thumbnail has every chance to land.
            await(() -> icon.getScaleType() == ImageView.ScaleType.FIT_CENTER);
            release.countDown();
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // The icon still shows memo.pdf's generic file icon, not the picture.
            assertEquals(R.drawable.ic_unknown_file_svg, shadowOf(icon.getDrawable()).getCreatedFromResId());
        } finally {
            // Released again here so that a failure before the first countDown does not leave
            // server threads waiting. stop(0) then closes the server at once.
            release.countDown();
            slow.stop(0);
        }
    }
}
