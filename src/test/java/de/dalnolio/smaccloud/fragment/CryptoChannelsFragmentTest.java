/*
 * Exercises the crypto channel screen under Robolectric, reusing ChannelsFragmentTest's setup,
 * teardown, login and post helpers through a held instance. Each test logs in, switches the
 * dashboard to crypto channels through the navigation menu and checks the trial offer, the expiry
 * dialogs or a new encrypted channel with its upload. Expired states are reached by moving the
 * server's trial dates backwards, and the last test removes the active network so only stored
 * expiry data can decide. The static isCryptoCheckPending flag is set before every test so the
 * screen repeats its entitlement check instead of keeping a result from an earlier test.
 */
package de.dalnolio.smaccloud.fragment;

import static de.dalnolio.smaccloud.SignedIn.await;
import static de.dalnolio.smaccloud.fragment.ChannelsFragmentTest.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.activity.CreateUserActivity;
import de.dalnolio.smaccloud.activity.DashboardActivity;
import de.dalnolio.smaccloud.activity.ShowGalleryItemListActivity;
import de.dalnolio.smaccloud.activity.UpgradeSubscriptionPlanActivity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.service.UploadService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The crypto channels of the dashboard against the stub server: the trial, its expiry, a crypto channel and its encrypted upload. */
@RunWith(RobolectricTestRunner.class)
public class CryptoChannelsFragmentTest {
    /**
     * Held as a field rather than extended, so its own tests do not run again here; its setUp and
     * tearDown are therefore called by hand.
     */
    private final ChannelsFragmentTest base = new ChannelsFragmentTest();
    private Application app;

    @Before
    public void setUp() throws Exception {
        base.setUp();
        app = RuntimeEnvironment.getApplication();
        // A fresh start of the app checks the entitlement once
        CryptoChannelsFragment.isCryptoCheckPending = true;
    }

    @After
    public void tearDown() {
        base.tearDown();
    }

    private DashboardActivity openCrypto() throws Exception {
        DashboardActivity dashboard = base.login("ann@example.org", 0);
        // Selects the crypto channels entry as a tap would; idling the main looper runs the
        // resulting fragment change before returning.
        dashboard.navigationView.getMenu().performIdentifierAction(R.id.menuCryptoChannels, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard;
    }

    private static int visibility(DashboardActivity dashboard, int id) {
        return dashboard.findViewById(id).getVisibility();
    }

    @Test
    public void theFreeTrialUnlocksCryptoChannelsWhoseFilesGoUpEncrypted() throws Exception {
        DashboardActivity dashboard = openCrypto();
        assertEquals(View.VISIBLE, visibility(dashboard, R.id.parentLayoutFreeTrialCrypto));
        assertEquals(View.GONE, visibility(dashboard, R.id.frameLayoutChannelList));
        // The store's price of the monthly crypto subscription
        TextView price = dashboard.findViewById(R.id.txtCryptoStartingPrice);
        // The price arrives asynchronously from the store, so the test waits for any text first.
        await(() -> price.length() > 0);
        assertEquals("9.99 EUR / " + app.getString(R.string.label_month), price.getText().toString());

        // Starting the trial enables crypto in preferences and swaps the trial offer for the
        // channel list.
        dashboard.findViewById(R.id.buttonFreeTrial).performClick();
        await(() -> visibility(dashboard, R.id.frameLayoutChannelList) == View.VISIBLE);
        assertEquals(View.GONE, visibility(dashboard, R.id.parentLayoutFreeTrialCrypto));
        assertTrue(PreferenceHelper.isCryptoEnabled(app));

        dashboard.findViewById(R.id.layoutCreateChannel).performClick();
        Dialog dialog = awaitDialog(R.id.edittext_channel);
        // A user added from the dialog joins its list
        dialog.findViewById(R.id.img_add_user).performClick();
        // The add-user button starts CreateUserActivity; creating Bob on the server and returning
        // RESULT_OK makes the dialog reload its users, now two.
        Intent addUser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(CreateUserActivity.class.getName(), addUser.getComponent().getClassName());
        base.post("User", "CREATE_USER", "{\"UserId\":" + base.ann + ",\"Name\":\"Bob\",\"Email\":\"bob@example.org\"}");
        shadowOf(dashboard).receiveResult(addUser, android.app.Activity.RESULT_OK, null);
        RecyclerView users = dialog.findViewById(R.id.recycler_view_user);
        await(() -> users.getAdapter().getItemCount() == 2);
        assertEquals(2, users.getAdapter().getItemCount());
        ((EditText) dialog.findViewById(R.id.edittext_channel)).setText("Vault");
        dialog.findViewById(R.id.txt_save).performClick();
        await(() -> !dialog.isShowing());

        assertEquals(1, ChannelsFragmentTest.list(dashboard).getAdapter().getItemCount());
        ArrayList<Channel> channels = new ArrayList<>();
        // Reads the app's locally stored channels, where isCipher 1 marks the new channel as
        // crypto.
        DataHelper.getChannels(app, channels);
        Channel vault = channels.get(0);
        assertEquals("Vault", vault.name);
        assertEquals(1, vault.isCipher);

        // A file shared into the crypto channel goes up encrypted with the user's key
        byte[] data = "the safe's code".getBytes(StandardCharsets.UTF_8);
        // The plaintext is written to a file and shared to the picker as ACTION_SEND, with the
        // crypto channel as the target.
        File file = new File(app.getFilesDir(), "code.txt");
        Files.write(file.toPath(), data);
        Intent share = new Intent(app, ShowGalleryItemListActivity.class).setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)).putExtra("extra_channel", vault);
        ShowGalleryItemListActivity picker = Robolectric.buildActivity(ShowGalleryItemListActivity.class, share).setup().get();
        await(() -> picker.findViewById(R.id.recyclerGalleryItems).getVisibility() == View.VISIBLE);
        picker.findViewById(R.id.btnUpload).performClick();
        // The picker finishes after handing the upload on, which marks the point to look for the
        // started service.
        await(picker::isFinishing);
        // Started services are taken in order until the UploadService intent, skipping others
        // started on the way.
        Intent started = shadowOf(app).getNextStartedService();
        while (started.getComponent() == null || !started.getComponent().getClassName().equals(UploadService.class.getName())) started = shadowOf(app).getNextStartedService();
        // Started services are not run automatically, so the service is built from that intent and
        // its start command is run by hand.
        Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
        ArrayList<Media> uploaded = new ArrayList<>();
        // Polls the channel's local media until the upload appears; getChannelMedia throws checked
        // exceptions, which the lambda rethrows unchecked.
        await(() -> {
            try {
                DataHelper.getChannelMedia(app, vault.id, uploaded);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return !uploaded.isEmpty();
        });
        assertEquals(1, uploaded.get(0).isCipher);
        // The stored size equals the encrypted length of the data under the user's key, not the
        // 15-byte plaintext length, showing the file went up encrypted.
        assertEquals(Helper.encryptBytes(PreferenceHelper.getEncryptionKey(app), data).length, uploaded.get(0).size);
    }

    @Test
    public void anEndedTrialShowsItsGraceDaysAndRefusesNewChannels() throws Exception {
        // Enables crypto on the server and moves its trial start 31 days back, which the dialog
        // reports as 14 days left.
        base.post("Crypto", "ENABLE_CRYPTO", "{\"UserId\":" + base.ann + "}");
        base.server.backdateCryptoTrials(31);
        DashboardActivity dashboard = openCrypto();

        Dialog expired = awaitDialog(R.id.btnContinue);
        assertEquals("Your free trial ends in 14 days.", ((TextView) expired.findViewById(R.id.txtMessage)).getText().toString());
        // Buying from the dialog opens UpgradeSubscriptionPlanActivity.
        expired.findViewById(R.id.btnBuyNow).performClick();
        assertEquals(UpgradeSubscriptionPlanActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        // Creating a channel now shows the expired message, and the expired state is stored in
        // preferences.
        dashboard.findViewById(R.id.layoutCreateChannel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Your subscription has expired.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(PreferenceHelper.isCryptoExpired(app));
    }

    @Test
    public void offlineTheStoredExpiryStillHolds() throws Exception {
        base.post("Crypto", "ENABLE_CRYPTO", "{\"UserId\":" + base.ann + "}");
        // 46 days back lies past the point where the 31-day case still offered continuing.
        base.server.backdateCryptoTrials(46);
        DashboardActivity dashboard = base.login("ann@example.org", 0);
        // With no active network the screen cannot ask the server, so the expiry stored during
        // login must decide.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        dashboard.navigationView.getMenu().performIdentifierAction(R.id.menuCryptoChannels, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Past the grace days only buying is offered
        Dialog expired = awaitDialog(R.id.btnBuyNow);
        // Continue is hidden, leaving buying as the only way forward.
        assertEquals(View.GONE, expired.findViewById(R.id.btnContinue).getVisibility());
    }
}
