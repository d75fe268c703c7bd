/*
 * Feeds FCMMessagingService pushes built with RemoteMessage.Builder and checks what they do. A
 * push of type refresh carries colors and re-themes a screen that is already shown. Any other type
 * is stored as an unread notification and posted through NotificationManager. The last test stores
 * two announcements, opens the dashboard's notification popup, and checks that its adapter binds a
 * row without telling the list its data changed.
 */
package de.dalnolio.smaccloud.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.messaging.RemoteMessage;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.SignedIn;
import de.dalnolio.smaccloud.activity.DashboardActivity;
import de.dalnolio.smaccloud.activity.TermsActivity;
import de.dalnolio.smaccloud.data.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes: a refresh re-themes the screen shown; any other push becomes an announcement and a notification. */
@RunWith(RobolectricTestRunner.class)
public class FCMMessagingServiceTest {
    /**
     * The same application serves as the context for the service, the database and the
     * notification manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aRefreshPushRethemesTheScreenShown() {
        // This screen is already shown when the push arrives.
        TermsActivity screen = Robolectric.buildActivity(TermsActivity.class).setup().get();

        // setupService creates the service, and onMessageReceived is called directly, as the
        // messaging library would call it.
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app@fcm")
                .addData("type", "refresh").addData("AccentColor", "#FF0000").build());
        // Idles the main looper so anything the push posted to it has run.
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = screen.findViewById(androidx.appcompat.R.id.action_bar);
        TextView title = null;
        // The title is taken as the last TextView child of the action bar toolbar.
        for (int i = 0; i < toolbar.getChildCount(); i++) if (toolbar.getChildAt(i) instanceof TextView) title = (TextView) toolbar.getChildAt(i);
        // The push's #FF0000 equals Color.RED.
        assertEquals(Color.RED, title.getCurrentTextColor());
    }

    @Test
    public void anotherPushIsKeptForThePopupAndNotified() {
        // The check is relative to the count before the push, not an absolute number.
        int unread = DataHelper.getUnreadNotificationCount(app);

        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app@fcm")
                .addData("type", "CHANNEL_ASSIGNED").addData("title", "Team").addData("body", "You joined Team").build());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(unread + 1, DataHelper.getUnreadNotificationCount(app));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification stores its body text under android.text. The push body becomes that text.
        assertEquals("You joined Team", shadowOf(manager).getNotification(0).extras.getString("android.text"));
    }

    @Test
    public void thePopupBindsTheSecondAnnouncementWithoutRedrawingTheList() throws Exception {
        SignedIn signedIn = new SignedIn();
        try {
            // Crew is received before Team. The popup then lists Crew at position 1, so the newest
            // announcement comes first.
            for (String body : new String[]{"You joined Crew", "You joined Team"})
                Robolectric.setupService(FCMMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app@fcm")
                        .addData("type", "CHANNEL_ASSIGNED").addData("title", "Channel").addData("body", body).build());
            DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
            shadowOf(dashboard).clickMenuItem(R.id.action_notifications);
            ListView list = (ListView) dashboard.notificationPopup.getPopup().getContentView();
            // A one-element array lets the anonymous observer count into it.
            int[] changes = {0};
            list.getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    changes[0]++;
                }
            });
            // Binds row 1 with no view to reuse, as the ListView would.
            View row = list.getAdapter().getView(1, null, list);
            assertEquals("You joined Crew", ((TextView) row.findViewById(R.id.txt_media_name)).getText().toString());
            // Binding notified no observer, so the list was not redrawn.
            assertEquals(0, changes[0]);
        } finally {
            signedIn.server.stop();
        }
    }
}
