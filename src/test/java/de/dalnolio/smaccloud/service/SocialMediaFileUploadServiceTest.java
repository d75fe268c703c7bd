/*
 * Robolectric tests of SocialMediaFileUploadService against a signed-in SignedIn fixture and its
 * local server, which is made fresh before each test and stopped after it. The first test writes a
 * picture into the folder the service scans and stores the backup choices. It attaches
 * SocialMediaBackupFragment, catches the service start this causes and runs it, then checks the
 * last-backup row, the new folder, the downloaded bytes and that the picture stays. The second
 * makes a run fail by swapping the organisation id, then restores the id and runs again. The third
 * broadcasts to a destroyed service and expects no notification.
 */
package de.dalnolio.smaccloud.service;

import static de.dalnolio.smaccloud.SignedIn.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.SignedIn;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.fragment.SocialMediaBackupFragment;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Media;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The backup screen starts SocialMediaFileUploadService, which backs up the WhatsApp pictures it finds, also after a refused chunk; an ended service ignores the screen. */
@RunWith(RobolectricTestRunner.class)
public class SocialMediaFileUploadServiceTest {
    private SignedIn signedIn;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager hands its receivers the application it was first made with, an earlier test's.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The field is private, so reflection has to open it first.
        instance.setAccessible(true);
        // Clearing the static singleton makes the next getInstance build one with this test's
        // application.
        instance.set(null, null);
        // SignedIn supplies the application and the server that the tests use.
        signedIn = new SignedIn();
        app = signedIn.app;
    }

    @After
    public void tearDown() {
        // Each test gets a new SignedIn in setUp, so its server is stopped here.
        signedIn.server.stop();
    }

    /** The WhatsApp pictures folder the service reads, fixed with the external storage of the test that loaded it. */
    private static File pictures() throws Exception {
        // Reading the service's own field, rather than rebuilding the path, keeps the test writing
        // where the service looks.
        Field folder = SocialMediaFileUploadService.class.getDeclaredField("WHATS_APP_IMAGES_FOLDER_PATH");
        folder.setAccessible(true);
        return (File) folder.get(null);
    }

    /**
     * Looks up the named media in the local database under the WhatsApp folder's Images subfolder
     * and returns null when it is absent. Checked exceptions are wrapped, so the method can be
     * called inside await lambdas.
     */
    private Media backedUp(String name) {
        try {
            int folder = DataHelper.getSubFolderId(app, DataHelper.getFolderId(app, "WhatsApp"), "Images");
            ArrayList<Media> media = new ArrayList<>();
            DataHelper.loadMediaList(app, folder, media);
            for (Media m : media) if (m.name.equals(name)) return m;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    @Test
    public void createsTheWhatsAppChannelAndFolderAndBacksUpAPictureFoundThere() throws Exception {
        byte[] data = "a picture".getBytes();
        File pictures = pictures();
        // mkdirs also creates any missing parent directories of the folder.
        pictures.mkdirs();
        File picture = new File(pictures, "IMG-1.jpg");
        Files.write(picture.toPath(), data);
        // what the screen's WhatsApp dialog and frequency list store
        PreferenceHelper.setWhatsAppImagesBackup(app, true);
        PreferenceHelper.setSocialMediaBackUpToCloud(app, app.getString(R.string.back_up_to_smac_cloud_option_value_weekly));

        // A plain host activity is built and set up, and the fragment is committed with commitNow
        // so that its preferences exist before findPreference runs.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SocialMediaBackupFragment screen = new SocialMediaBackupFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        ListPreference frequency = screen.findPreference(app.getString(R.string.PREF_KEY_SOCIAL_MEDIA_BACK_UP_TO_SMAC_CLOUD));
        // The list shows the stored weekly value, which is the state in which the screen starts
        // the service.
        assertEquals(app.getString(R.string.back_up_to_smac_cloud_option_value_weekly), frequency.getValue());

        // Skips services started for other reasons; if the screen never started this one, the loop
        // ends in a NullPointerException.
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(SocialMediaFileUploadService.class.getName())) started = shadowOf(app).getNextStartedService();
        // Runs the service with the exact intent the screen sent: onCreate, then onStartCommand
        // with flags 0 and start id 1.
        Robolectric.buildService(SocialMediaFileUploadService.class, started).create().startCommand(0, 1);
        // the screen shows when the backup ended
        Preference lastBackup = screen.findPreference(app.getString(R.string.PREF_KEY_SOCIAL_MEDIA_LAST_BACKUP_DATE));
        await(lastBackup::isVisible);
        assertTrue(lastBackup.isVisible());
        // The service also stores the time of the backup in preferences.
        assertFalse(PreferenceHelper.getLastBackupTime(app).isEmpty());

        // -1 is the value that means no folder, so a different id shows the service created the
        // WhatsApp folder.
        assertNotEquals(-1, DataHelper.getFolderId(app, "WhatsApp"));
        Media media = backedUp("IMG-1.jpg");
        // Downloads the upload from the URL in its media record and compares it byte for byte with
        // what was written.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(media.url).build()).execute()) {
            assertArrayEquals(data, response.body().bytes());
        }
        // "never delete from the phone" is the default
        assertTrue(picture.exists());
    }

    @Test
    public void aChunkTheServerRefusesLeavesThePictureForTheNextRun() throws Exception {
        // Both calls return the same static folder.
        pictures().mkdirs();
        Files.write(new File(pictures(), "IMG-2.jpg").toPath(), "a picture".getBytes());
        PreferenceHelper.setWhatsAppImagesBackup(app, true);
        // The server already holds a WhatsApp channel with an Images folder when the service runs.
        signedIn.media(signedIn.channel("WhatsApp"), -1, "Images", "folder", null);
        // an organisation the server does not know refuses the chunk (404)
        String organization = PreferenceHelper.getOrganizationId(app);
        PreferenceHelper.setOrganizationId(app, "999999");
        Robolectric.buildService(SocialMediaFileUploadService.class).create().startCommand(0, 1);
        // A toast is the visible sign that the first run failed.
        await(() -> ShadowToast.getLatestToast() != null);

        PreferenceHelper.setOrganizationId(app, organization);
        // A new service instance; the picture is still in the folder, so this run uploads it.
        Robolectric.buildService(SocialMediaFileUploadService.class).create().startCommand(0, 1);
        // Waits until the media record appears in the local database.
        await(() -> backedUp("IMG-2.jpg") != null);
        assertNotNull(backedUp("IMG-2.jpg"));
    }

    @Test
    public void anEndedServiceLeavesTheScreensBroadcastAlone() throws Exception {
        // Creates an instance and destroys it at once, so only an ended service exists when the
        // broadcast arrives.
        Robolectric.buildService(SocialMediaFileUploadService.class).create().destroy();
        // the screen starts the service anew when none runs; a broadcast now finds only ended ones
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("upload_social_media_upload_list"));
        shadowOf(Looper.getMainLooper()).idle();
        // No notification at all means nothing acted on the broadcast.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }
}
