/*
 * Writes server answers into the local database the way the sync services handle them, item by
 * item according to sync type, and reads them back through DataHelper's queries. apply is the
 * shared entry point; ADD is the base answer with one cipher channel, a folder link, a folder and
 * an image file with its version, and later answers change or delete those same ids. Before each
 * test the helper's static _database field is cleared by reflection so a new database opens on
 * that test's application context. The last test reads localized texts shipped with the app rather
 * than synced data.
 */
package de.dalnolio.smaccloud.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.ChannelFiles;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.MediaAllDownload;
import de.dalnolio.smaccloud.model.User;
import de.dalnolio.smaccloud.model.UserComment;
import de.dalnolio.smaccloud.model.UserLike;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Server answers stored by sync type, and read back through the queries the screens run. */
@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static final String ADD = "{\"Channels\":[{\"Id\":7,\"Name\":\"WhatsApp\",\"IsCipher\":1,\"CreatedOn\":\"2024-05-01 10:00:00\",\"SyncType\":1,\"User\":{\"Id\":3,\"Name\":\"Ann\",\"SyncType\":1}}],"
            + "\"ChannelFiles\":[{\"ChannelId\":7,\"MediaId\":20,\"SyncType\":1}],"
            + "\"Media\":[{\"Id\":20,\"ChannelId\":7,\"ParentId\":-1,\"Name\":\"Images\",\"MimeType\":\"folder\",\"SyncType\":1,\"User\":{\"Id\":3,\"Name\":\"Ann\"}},"
            + "{\"Id\":21,\"ChannelId\":7,\"ParentId\":20,\"Name\":\"a.jpg\",\"MimeType\":\"image/jpeg\",\"Size\":5,\"SyncType\":1,\"User\":{\"Id\":3,\"Name\":\"Ann\"},"
            + "\"Version\":{\"Id\":30,\"SyncType\":1,\"User\":{\"Id\":3,\"Name\":\"Ann\"}}}]}";

    @Before
    public void freshDatabase() throws Exception {
        // The helper keeps the first context it was given; each test has its own application.
        Field helper = CommonDatabaseHelper.class.getDeclaredField("_database");
        helper.setAccessible(true);
        // Setting the static to null makes the next call build a helper on this test's context;
        // without it the first test's context would keep being used.
        helper.set(null, null);
    }

    /** The services' handling of an upload answer: each item by its sync type, then its user. */
    private void apply(String payloadJson) throws Exception {
        JSONObject payload = new JSONObject(payloadJson);
        ArrayList<Channel> channels = new ArrayList<>();
        Channel.parseChannels(payload.optJSONArray("Channels"), channels);
        for (Channel channel : channels) {
            if (channel.syncType == 1) channel.insertIntoDatabase(context);
            if (channel.syncType == 2) channel.updateInDatabase(context);
            if (channel.syncType == 3) channel.deleteFromDatabase(context);
            // The channel's user is inserted after every channel, whatever its sync type.
            channel.user.insertIntoDatabase(context);
        }
        ArrayList<ChannelFiles> links = new ArrayList<>();
        ChannelFiles.parseChannelFiles(payload.optJSONArray("ChannelFiles"), links);
        for (ChannelFiles link : links) {
            // Links have only two cases: type 3 deletes, every other value inserts.
            if (link.syncType == 3) link.deleteFromDatabase(context);
            else link.insertIntoDatabase(context);
        }
        ArrayList<Media> mediaList = new ArrayList<>();
        Media.parseMedia(payload.optJSONArray("Media"), mediaList);
        for (Media media : mediaList) {
            if (media.syncType == 1) media.insertIntoDatabase(context);
            if (media.syncType == 2) media.updateInDatabase(context);
            if (media.syncType == 3) media.deleteFromDatabase(context);
            // Folders have no version; for every other item the version is inserted, on updates
            // and deletes as well.
            if (!media.mimeType.equals("folder")) media.version.insertIntoDatabase(context);
        }
    }

    @Test
    public void anAnswerIsReadBackByChannelFolderAndSearchScreens() throws Exception {
        apply(ADD);

        ArrayList<Channel> channels = new ArrayList<>();
        DataHelper.getChannels(context, channels);
        assertEquals(1, channels.size());
        assertEquals("WhatsApp", channels.get(0).name);
        assertNotNull(channels.get(0).createdOn);
        assertTrue(DataHelper.isCipherChannel(context, 7));
        // getFolderId looks a channel up by name and getSubFolderId a folder by channel and name;
        // both give -1 when nothing matches, as the Audio lookup shows.
        assertEquals(7, DataHelper.getFolderId(context, "WhatsApp"));
        assertEquals(20, DataHelper.getSubFolderId(context, 7, "Images"));
        assertEquals(-1, DataHelper.getSubFolderId(context, 7, "Audio"));

        ArrayList<Media> top = new ArrayList<>();
        // Only folder 20 comes back for the channel; the file is reached through loadMediaList by
        // its parent id 20.
        DataHelper.getChannelMedia(context, 7, top);
        assertEquals(1, top.size());
        assertEquals(20, top.get(0).id);
        ArrayList<Media> inFolder = new ArrayList<>();
        DataHelper.loadMediaList(context, 20, inFolder);
        assertEquals("a.jpg", inFolder.get(0).name);
        assertEquals(30, inFolder.get(0).version.id);
        assertEquals(7, DataHelper.getChannelIdOfMedia(context, 21));
        assertEquals(20, DataHelper.getParentFolderId(context, 21));
        // A top-level item's ParentId of -1 comes back as it is.
        assertEquals(-1, DataHelper.getParentFolderId(context, 20));
        // getMediaCount gives 1 for channel 7 although two media rows carry that channel id.
        assertEquals(1, DataHelper.getMediaCount(context, 7));

        User user = new User();
        user.id = 3;
        // loadUser fills the passed object from the row with its id.
        DataHelper.loadUser(context, user);
        assertEquals("Ann", user.name);
    }

    @Test
    public void updatesKeepTheDownloadStateAndDeletesRemove() throws Exception {
        apply(ADD);
        Media file = new Media();
        file.id = 21;
        DataHelper.loadMedia(context, file);
        file.isDownloaded = 1;
        // The file is marked downloaded locally before the update answer arrives; that answer has
        // no download field, so the check below shows the update keeps the local flag.
        DataHelper.updateMedia(context, file);

        apply("{\"Channels\":[],\"ChannelFiles\":[{\"ChannelId\":7,\"MediaId\":20,\"SyncType\":3}],"
                + "\"Media\":[{\"Id\":21,\"ChannelId\":7,\"ParentId\":20,\"Name\":\"b.jpg\",\"MimeType\":\"image/jpeg\",\"SyncType\":2,\"CurrentVersionId\":31},"
                + "{\"Id\":20,\"ChannelId\":7,\"ParentId\":-1,\"Name\":\"Images\",\"MimeType\":\"folder\",\"SyncType\":3}]}");

        DataHelper.loadMedia(context, file);
        assertEquals("b.jpg", file.name);
        assertEquals(1, file.isDownloaded);
        // Name and version come from the update answer, while isDownloaded stays 1 from the local
        // change.
        assertEquals(31, file.version.id);
        Media folder = new Media();
        folder.id = 20;
        DataHelper.loadMedia(context, folder);
        // loading a deleted id leaves id at -1, the sign that no row was found.
        assertEquals(-1, folder.id);
        ArrayList<Media> top = new ArrayList<>();
        DataHelper.getChannelMedia(context, 7, top);
        assertTrue(top.isEmpty());

        // An answer with only a channel of type 3 removes the channel, so both the list and the
        // lookup by name come back empty.
        apply("{\"Channels\":[{\"Id\":7,\"Name\":\"WhatsApp\",\"SyncType\":3}]}");
        ArrayList<Channel> channels = new ArrayList<>();
        DataHelper.getChannels(context, channels);
        assertTrue(channels.isEmpty());
        assertEquals(-1, DataHelper.getFolderId(context, "WhatsApp"));
    }

    @Test
    public void corruptedAndRunningDownloadsAreListed() throws Exception {
        apply(ADD);
        Media file = new Media();
        file.id = 21;
        DataHelper.loadMedia(context, file);
        file.isCorrupted = 1;
        DataHelper.updateMedia(context, file);

        ArrayList<Media> infected = new ArrayList<>();
        // An extra entry is added first; the size of 1 afterwards shows getInfectedDownloads
        // replaces the list's content rather than appending to it.
        infected.add(new Media());
        DataHelper.getInfectedDownloads(context, infected);
        assertEquals(1, infected.size());
        assertEquals(21, infected.get(0).id);
        assertEquals(1, DataHelper.getInfectedDownloadCount(context));

        ArrayList<MediaAllDownload> downloads = new ArrayList<>();
        DataHelper.loadDownloadList(context, downloads);
        // A corrupted file that is not downloading does not appear in the download list.
        assertTrue(downloads.isEmpty());
        file.isCorrupted = 0;
        file.isDownloading = 1;
        DataHelper.updateMedia(context, file);
        DataHelper.loadDownloadList(context, downloads);
        assertEquals(1, downloads.size());
        assertEquals(7, downloads.get(0).channelId);
        // Each download entry carries the channel id and the id of the file's version from ADD.
        assertEquals(30, downloads.get(0).versionId);
        // With isCorrupted cleared, the infected count drops back to 0.
        assertEquals(0, DataHelper.getInfectedDownloadCount(context));
    }

    @Test
    public void offlineLikesAndCommentsWaitForSync() throws Exception {
        UserComment offline = new UserComment();
        offline.mediaId = 21;
        offline.text = "first";
        offline.save(context);
        offline.text = "second";
        offline.save(context);
        UserComment fromServer = new UserComment();
        UserComment.fromJson(new JSONObject("{\"Id\":5,\"MediaId\":21,\"UserId\":3,\"Comment\":\"hi\"}"), fromServer);
        fromServer.save(context);
        fromServer.save(context);
        // Four saves, two of a comment without a server id and two of one with Id 5, give a
        // pending count of 2.
        assertEquals(2, DataHelper.getPendingSyncCount(context));

        assertFalse(DataHelper.isMediaLiked(context, 21, 3));
        UserLike like = new UserLike();
        UserLike.fromJson(new JSONObject("{\"Id\":9,\"MediaId\":21,\"UserId\":3,\"InsertDate\":\"2024-05-01 10:00:00\"}"), like);
        like.save(context);
        // isMediaLiked checks by media and user id; the like from the server leaves the pending
        // count unchanged.
        assertTrue(DataHelper.isMediaLiked(context, 21, 3));
        assertEquals(2, DataHelper.getPendingSyncCount(context));
    }

    @Test
    public void statusCodesHaveTheirShippedTextsInEachLanguageAndUnknownOnesNone() {
        assertEquals("Wrong password.", DataHelper.getErrorMessage(context, "2104", "en-en"));
        assertEquals("Falsches Passwort.", DataHelper.getErrorMessage(context, "2104", "de-de"));
        // An unknown status code gives an empty string, not a fallback text.
        assertEquals("", DataHelper.getErrorMessage(context, "9999", "en-en"));
        // Without a language argument, getLocalizedText gives the English text under the test's
        // default locale.
        assertEquals("Wrong password.", DataHelper.getLocalizedText(context, "2104", Helper.TYPE_STATUS_MESSAGE));
        // The English delete-reason list holds four entries.
        assertEquals(4, DataHelper.getLocalizedList(context, "en-en", Helper.TYPE_DELETE_REASON).size());
    }
}
