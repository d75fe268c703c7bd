/*
 * Creates four files in one channel, three of them named with "-1", and searches for that text so
 * each test starts from exactly those three results. The static Helper selections are cleared
 * first, because they outlive a test and would otherwise narrow the search. Results are compared
 * by the part of each name before the first hyphen, read straight from the adapter without any
 * layout.
 */
package de.dalnolio.smaccloud.activity;

import static de.dalnolio.smaccloud.SignedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.SignedIn;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The search over the device's files: typed text, the file-type filter, the sorts and the multi-delete. */
@RunWith(RobolectricTestRunner.class)
public class MediaSearchActivityTest {
    private SignedIn signedIn;
    private final ArrayList<Media> files = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        signedIn = new SignedIn();
        Helper.selectedChannels.clear();
        Helper.selectedFileTypes.clear();
        Channel channel = signedIn.channel("Team");
        // The sizes of 3, 9 and 5 bytes give the size sort a fixed order.
        files.add(signedIn.media(channel, -1, "photo-1.jpg", "image/jpeg", new byte[3]));
        files.add(signedIn.media(channel, -1, "plan-1.pdf", "application/pdf", new byte[9]));
        files.add(signedIn.media(channel, -1, "sketch-1.png", "image/png", new byte[5]));
        // This file is not named with "-1", so getting exactly three results proves that the typed
        // text filters.
        signedIn.media(channel, -1, "minutes.pdf", "application/pdf", new byte[1]);
    }

    @After
    public void tearDown() {
        signedIn.server.stop();
    }

    /** The search for the files named with "-1", once its list has loaded them. */
    private MediaSearchActivity search() throws Exception {
        MediaSearchActivity search = Robolectric.buildActivity(MediaSearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.edt_search)).setText("-1");
        await(() -> results(search).size() == 3);
        return search;
    }

    private static List<String> results(MediaSearchActivity search) {
        ListView list = search.findViewById(R.id.list_search_result);
        List<String> names = new ArrayList<>();
        // Splitting on "-" keeps the text before the first hyphen, e.g. photo-1.jpg gives photo.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Media) list.getAdapter().getItem(i)).name.split("-")[0]);
        return names;
    }

    @Test
    public void theTypeFilterAndTheSortsOrderWhatTheTextFinds() throws Exception {
        MediaSearchActivity search = search();
        assertEquals(Arrays.asList("photo", "plan", "sketch"), results(search));

        search.findViewById(R.id.btnFilter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog fragment is looked up by its tag after idling, because the fragment
        // transaction commits on the main looper.
        DialogFragment filter = (DialogFragment) search.getSupportFragmentManager().findFragmentByTag("filter_dialog");
        ((ListView) filter.getView().findViewById(R.id.list_file_types)).performItemClick(null, 0, 0);
        filter.dismiss();
        await(() -> results(search).size() == 2);
        assertEquals(Arrays.asList("photo", "sketch"), results(search));
        assertEquals("1", ((TextView) search.findViewById(R.id.txt_filter_total_items)).getText().toString());

        // Size, largest first
        search.findViewById(R.id.btnSort).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewSort)).performItemClick(null, 4, 4);
        await(() -> results(search).get(0).equals("sketch"));
        assertEquals(Arrays.asList("sketch", "photo"), results(search));
    }

    @Test
    public void selectedFilesAreDeletedOnTheServerAndLeaveTheList() throws Exception {
        MediaSearchActivity search = search();
        ListView list = search.findViewById(R.id.list_search_result);
        // The long press starts selection mode. Idling lets the screen apply it before the taps
        // that follow.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The tap that ends the long press selects nothing more; the next one adds its file.
        list.performItemClick(null, 0, 0);
        // Positions 0 and 2 are photo and sketch, which leaves plan unselected. The title then
        // shows the count, 2.
        list.performItemClick(null, 2, 2);
        assertEquals("2", search.getTitle().toString());

        shadowOf(search).clickMenuItem(R.id.action_delete_multiple);
        // The positive button confirms the delete of the selected files.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> results(search).size() == 1);

        assertEquals(Arrays.asList("plan"), results(search));
        // Only the server's yes deletes them on the device.
        assertFalse(DataHelper.mediaExists(signedIn.app, files.get(0).id));
        assertFalse(DataHelper.mediaExists(signedIn.app, files.get(2).id));
        // The static selection flag is off again once the delete has finished.
        assertFalse(MediaSearchActivity.selectionMode);
    }
}
