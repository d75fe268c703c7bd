/*
 * Connects push messages to the rest of the app. A new token goes straight to
 * FCMInstanceIdService.sendToken. Theme pushes update PreferenceHelper and then call the static
 * refreshListener on the main thread. Every other push is stored through
 * DataHelper.updateAnnouncement before a broadcast to SyncNotification. Screens set and clear
 * refreshListener themselves, and the service keeps no other state.
 */
package de.dalnolio.smaccloud.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Announcement;

import java.util.Map;

import org.json.JSONObject;

/**
 * Receives the pushes. A message whose data "type" is "refresh" stores the colours it carries
 * ("ThemeColor", "AccentColor") and lets the screen registered last re-apply its theme; any
 * other message is kept as an announcement and shown as a notification through SyncNotification
 * (data "title" and "body", else the notification's own).
 */
public class FCMMessagingService extends FirebaseMessagingService {
    /** The screen created last sets this, and its destroy clears it; only it is re-themed. */
    public static RefreshListener refreshListener;

    public interface RefreshListener {
        void onRefresh();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Sends the token it was given directly instead of fetching it again through refreshToken.
        new FCMInstanceIdService(this).sendToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        // Calling equals on the literal copes with pushes that have no "type" key, where get
        // returns null.
        if ("refresh".equals(data.get("type"))) {
            // Only the colours a push carries are stored. A refresh push without either one still
            // re-themes the screen with the colours already stored.
            if (data.containsKey("ThemeColor"))
                PreferenceHelper.setThemeColor(this, data.get("ThemeColor"));
            if (data.containsKey("AccentColor"))
                PreferenceHelper.setAccentColor(this, data.get("AccentColor"));
            // Pushes arrive on a worker thread; the screen is re-themed on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The listener is read when the runnable runs, not when it is posted, so a
                    // screen destroyed in between is skipped.
                    if (refreshListener != null)
                        refreshListener.onRefresh();
                }
            });
        } else {
            // Kept for the dashboard's notifications popup (AnnouncementAdapter): its type, the
            // media and user it is about, and the whole data for the text.
            JSONObject value = new JSONObject(data);
            Announcement announcement = new Announcement();
            // The data map holds only strings, and optInt converts numeric text, so a MediaId of
            // "17" becomes 17. A missing or non-numeric value gives 0, and a missing type gives
            // null.
            announcement.type = value.optString("type", null);
            announcement.associatedId = value.optInt("MediaId");
            announcement.userId = value.optInt("UserId");
            announcement.value = value.toString();
            DataHelper.updateAnnouncement(this, announcement);
            // The data fields take precedence over the notification's own title and body. Both
            // values can still end up null and are sent that way.
            String title = data.get("title");
            String message = data.get("body");
            if (remoteMessage.getNotification() != null) {
                if (title == null) title = remoteMessage.getNotification().getTitle();
                if (message == null) message = remoteMessage.getNotification().getBody();
            }
            // An explicit broadcast addressed to the SyncNotification class, which builds the
            // visible notification.
            Intent intent = new Intent(this, SyncNotification.class);
            intent.putExtra("title", title);
            intent.putExtra("message", message);
            sendBroadcast(intent);
        }
    }
}
