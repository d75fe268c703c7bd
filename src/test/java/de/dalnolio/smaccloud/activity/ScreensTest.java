/*
 * Drives several smaller screens under Robolectric against a local StubServer: the entry screen's
 * info page and links, storage totals by media type, plan buying and the about screen, the terms
 * list, the CC and BCC address editors, and downloading a corrupted file again. Each test builds
 * its activity with Robolectric.buildActivity(...).setup(), clicks views, then polls with
 * SignedIn.await until background work has landed. It then checks views, stored preferences,
 * database rows or the intents the shadows recorded. setUp gives every test a fresh server, a
 * NetworkService binding and a JVM-wide proxy rule, and tearDown undoes the proxy rule and stops
 * the server.
 */
package de.dalnolio.smaccloud.activity;

import static de.dalnolio.smaccloud.SignedIn.await;
import static de.dalnolio.smaccloud.SignedIn.row;
import static de.dalnolio.smaccloud.activity.CreateUserActivityTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.NetworkService;
import de.dalnolio.smaccloud.data.CommonDatabaseHelper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.service.DownloadService;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.MediaAllDownload;
import de.dalnolio.smaccloud.model.TitleDescription;
import de.dalnolio.smaccloud.model.UserPreference;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubstore.PlayStore;

/** The entry screen's links and the smaller screens of the dashboard's drawer. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * A new server is started in setUp for every test and stopped in tearDown, so no test sees
     * another's accounts.
     */
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when the test instance is created, which is before setUp replaces the default, so this
     * holds the original selector that tearDown puts back.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // Screens that bind exactly this Intent receive the binder of a NetworkService set up
        // here, as they would on a device.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NetworkService.class),
                new ComponentName(app, NetworkService.class), Robolectric.setupService(NetworkService.class).onBind(new Intent()));
        // Nothing but the stub server may be reached: other hosts go to a closed port.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Loopback requests go direct to the stub server; any other host is sent through
                // an HTTP proxy on loopback port 1, where the connection fails, so no request
                // leaves the machine.
                return Collections.singletonList("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            // Failed connections to that port are the expected outcome, so nothing is done with
            // them.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void tearDown() {
        // The default selector is JVM-wide, not per test, so it must be restored or later test
        // classes would inherit the loopback-only rule.
        ProxySelector.setDefault(proxies);
        server.stop();
    }

    /**
     * Reads a TextView's current text as a String, or throws ClassCastException if the id belongs
     * to another kind of view.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theEntryScreensInfoPageOpensInTheAppAndItsLinksInTheBrowser() {
        // setup() runs the activity through create, start and resume, so its views and click
        // listeners exist.
        DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();

        demo.findViewById(R.id.img_info).performClick();
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // screen started, in order.
        Intent info = shadowOf(demo).getNextStartedActivity();
        WebViewerActivity viewer = Robolectric.buildActivity(WebViewerActivity.class, info).setup().get();
        WebView page = viewer.findViewById(R.id.userAgreementWebView);
        assertEquals("https://www.docshare.example/mobile-pricing/", shadowOf(page).getLastLoadedUrl());
        // A link for an app that is not installed shows its web page instead
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "intent://app#Intent;scheme=smac;S.browser_fallback_url=https%3A%2F%2Fwww.docshare.example%2Fapp;end");
        assertEquals("https://www.docshare.example/app", shadowOf(page).getLastLoadedUrl());

        shadowOf(demo).clickMenuItem(R.id.action_information);
        Intent help = shadowOf(demo).getNextStartedActivity();
        demo.findViewById(R.id.txt_smac_link).performClick();
        // Two intents are popped in the order they were started: the menu item's help page first,
        // then the credit link.
        Intent credit = shadowOf(demo).getNextStartedActivity();
        // Action and data are compared as one string so a failure shows both at once.
        assertEquals(Intent.ACTION_VIEW + " https://www.docshare.example/help/", help.getAction() + " " + help.getData());
        assertEquals(Intent.ACTION_VIEW + " https://www.devstudio.example", credit.getAction() + " " + credit.getData());
    }

    @Test
    public void storageSumsTheDownloadedMediaByType() throws Exception {
        // The static _database field is set to null through reflection, so a handle from an
        // earlier test is not used for this one.
        Field database = CommonDatabaseHelper.class.getDeclaredField("_database");
        database.setAccessible(true);
        database.set(null, null);
        // Each row is mime type, size in bytes, and the isDownloaded flag; the audio file is not
        // downloaded and the folder has size 0.
        Object[][] media = {{"image/png", 1000L, 1}, {"application/octet-stream", 500L, 1}, {"video/mp4", 4000L, 1},
                {"application/pdf", 300L, 1}, {"text/plain", 700L, 1}, {"audio/mpeg", 9000L, 0}, {"folder", 0L, 1}};
        for (int i = 0; i < media.length; i++) {
            Media m = new Media();
            m.id = 900 + i;
            m.parentId = -1;
            m.name = "m" + i;
            m.mimeType = (String) media[i][0];
            m.size = (Long) media[i][1];
            // The row is inserted first; isDownloaded is set only after, so the flag reaches the
            // database through updateMedia alone.
            m.insertIntoDatabase(app);
            m.isDownloaded = (Integer) media[i][2];
            DataHelper.updateMedia(app, m);
        }

        StorageActivity storage = Robolectric.buildActivity(StorageActivity.class).setup().get();
        // The used-space text is filled when the screen's computation is done, so its being
        // non-empty marks the point where all totals can be read.
        await(() -> text(storage, R.id.textUsedDiskSpace).length() > 0);

        // image/png 1000 plus application/octet-stream 500 gives 1500, so the octet-stream file is
        // counted with the images.
        assertEquals(Helper.formatFileSize(1500), text(storage, R.id.textImagesMemorySize));
        assertEquals(Helper.formatFileSize(4000), text(storage, R.id.textVideosMemorySize));
        // The only audio file is not downloaded, so its total is zero, which shows as the bare
        // byte label rather than a formatFileSize result.
        assertEquals(app.getString(R.string.label_byte), text(storage, R.id.textAudiosMemorySize));
        assertEquals(Helper.formatFileSize(300), text(storage, R.id.textDocumentsMemorySize));
        // The text file's 700 bytes appear as other media, yet the used space checked next is 1500
        // + 4000 + 300 = 5800, without those 700.
        assertEquals(Helper.formatFileSize(700), text(storage, R.id.textOtherMediaMemorySize));
        // Other files are left out of the used space
        assertEquals(Helper.formatFileSize(5800), text(storage, R.id.textUsedDiskSpace));
    }

    @Test
    public void withBillingUnpaidNoPlanIsBoughtAndAboutUsShowsTheFreePlan() throws Exception {
        // Signs Ann up through the stub server so the screens below act for a signed-in user.
        post(server, "SIGN_UP", "{\"Name\":\"Ann\",\"Email\":\"ann@example.org\",\"Password\":\"secret1\"}", true);
        // The store is installed before the plans screen is built, so the screen finds it when it
        // starts.
        PlayStore.install(app);

        UpgradePlanActivity plans = Robolectric.buildActivity(UpgradePlanActivity.class).setup().get();
        RecyclerView list = plans.findViewById(R.id.recyclerUpgradePlans);
        // The adapter is set only once the plans have loaded, so its presence marks the end of
        // loading.
        await(() -> list.getAdapter() != null);
        // A RecyclerView has no child views until measured and laid out; 1080 by 5000 pixels is
        // tall enough for every row, so getChildAt works for each one.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        // The four paid plans at the store's prices, none of them the organisation's
        assertEquals(4, list.getAdapter().getItemCount());
        // Row 0's purchase button shows the monthly price followed by the month label.
        assertEquals("4.99 EUR / " + app.getString(R.string.label_month), ((TextView) list.getChildAt(0).findViewById(R.id.buttonPurchasePlan)).getText().toString());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every laid-out row has its stamp hidden, so no plan is marked as the one the
            // organisation holds.
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.layoutStampImage).getVisibility());
        }
        // The click on the second plan's buy button has no checked outcome; the test goes on only
        // if it does not throw.
        list.getChildAt(1).findViewById(R.id.buttonPurchasePlan).performClick();

        // The plan stored on the device is out of date; the server's is the free plan
        PreferenceHelper.setAssociatedPlan(app, "smaccloud.plan1.standard.monthly");
        // The stale plan is stored before AboutUsActivity is built, so only the screen's own
        // refresh can turn it into smaccloud.free.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // The stored plan and the version check finish separately, so both are awaited before any
        // text is read.
        await(() -> PreferenceHelper.getAssociatedPlan(app).equals("smaccloud.free")
                && about.findViewById(R.id.progressCheckVersion).getVisibility() == View.GONE);

        assertEquals(app.getString(R.string.label_free), text(about, R.id.txt_plan_value));
        assertEquals(app.getString(R.string.label_free), text(about, R.id.txt_licence_value));
        // The store page could not be read: no update is offered
        assertEquals(View.GONE, about.findViewById(R.id.btnUpdateApp).getVisibility());
    }

    @Test
    public void theTermsListShowsItsEightItems() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        ListView list = terms.findViewById(R.id.termsAndConditionListView);

        assertEquals(8, list.getAdapter().getCount());
        // Index 7 is the eighth and last item, whose title comes from R.string.title8.
        assertEquals(app.getString(R.string.title8), ((TitleDescription) list.getAdapter().getItem(7)).getTitle());
    }

    @Test
    public void aSavedCcListIsShownAgainAndAnInvalidAddressIsRefused() {
        // User id 4711 keys the stored preferences that both editor screens and
        // UserPreference.load read.
        PreferenceHelper.setUserId(app, 4711);
        CcAddressChipLayoutActivity cc = Robolectric.buildActivity(CcAddressChipLayoutActivity.class).setup().get();
        cc.emailRows.get(0).emailInput.setText("boss@example.org");
        shadowOf(cc).clickMenuItem(R.id.action_done);
        // The screen finishing after done shows the single address was accepted and saved.
        assertTrue(cc.isFinishing());

        // A second, new instance shows the address again, so it is read back from storage and not
        // kept in the first screen.
        cc = Robolectric.buildActivity(CcAddressChipLayoutActivity.class).setup().get();
        assertEquals("boss@example.org", cc.emailRows.get(0).emailInput.getText().toString());
        // The add button appends a second row, which is the one at index 1.
        cc.emailRows.get(0).addButton.performClick();
        cc.emailRows.get(1).emailInput.setText("not an address");
        shadowOf(cc).clickMenuItem(R.id.action_done);

        // One invalid row stops the whole save: the screen stays open, a toast asks to check the
        // address, and the stored list still holds only the first address.
        assertFalse(cc.isFinishing());
        assertEquals(app.getString(R.string.msg_please_check_your_email), ShadowToast.getTextOfLatestToast());
        UserPreference stored = new UserPreference();
        stored.userId = 4711;
        stored.load(app);
        assertEquals("[\"boss@example.org\"]", stored.ccEmails);
    }

    @Test
    public void bccAddressesTypedInTheChipFieldAreSaved() {
        PreferenceHelper.setUserId(app, 4711);
        BccAddressChipLayoutActivity bcc = Robolectric.buildActivity(BccAddressChipLayoutActivity.class).setup().get();
        RecyclerView chips = bcc.findViewById(R.id.chips_recycler);
        // The last child of the chip list is the typing field; chips made earlier come before it.
        EditText typed = (EditText) chips.getChildAt(chips.getChildCount() - 1);
        // a space turns the first into a chip; the second stays typed
        typed.setText("chief@example.org ");
        typed.setText("boss@example.org");
        shadowOf(bcc).clickMenuItem(R.id.action_done);

        UserPreference stored = new UserPreference();
        stored.userId = 4711;
        stored.load(app);
        // Both addresses are stored as a JSON array in the order typed: the chip first, then the
        // text still in the field.
        assertEquals("[\"chief@example.org\",\"boss@example.org\"]", stored.bccEmails);
    }

    @Test
    public void aCorruptedDownloadsRowFetchesTheFileAgain() throws Exception {
        // Same reset of the static database handle as in the storage test, for the same reason.
        Field database = CommonDatabaseHelper.class.getDeclaredField("_database");
        database.setAccessible(true);
        database.set(null, null);
        Media file = new Media();
        file.id = 950;
        file.channelId = 7;
        file.parentId = -1;
        file.name = "plan.txt";
        file.insertIntoDatabase(app);
        // The corrupted flag is set after the insert and written by updateMedia, as with
        // isDownloaded above.
        file.isCorrupted = 1;
        DataHelper.updateMedia(app, file);

        InfectedFileListActivity screen = Robolectric.buildActivity(InfectedFileListActivity.class).setup().get();
        // Row 0 is the single corrupted file inserted above; its download icon starts the fetch.
        row(screen.findViewById(R.id.recyclerDownloadInfectedFileList), 0).findViewById(R.id.image_download).performClick();

        // Started services come back one at a time in start order; others started by the screen
        // are skipped until DownloadService's intent is found.
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(DownloadService.class.getName())) started = shadowOf(app).getNextStartedService();
        // The service gets its work as a parcelable list under "downloadlist"; the first entry
        // must name the file and its channel.
        MediaAllDownload download = started.<MediaAllDownload>getParcelableArrayListExtra("downloadlist").get(0);
        assertEquals(950 + " " + 7, download.mediaId + " " + download.channelId);
    }
}
