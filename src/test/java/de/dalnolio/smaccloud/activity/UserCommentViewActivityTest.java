package de.dalnolio.smaccloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.NetworkService;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Liking a picture in the image pager and commenting on it, against the stub server; the likes (reached through the details) and comments screens list them. */
@RunWith(RobolectricTestRunner.class)
public class UserCommentViewActivityTest {
    private StubServer server;
    private Application app;
    private final ArrayList<Channel> channels = new ArrayList<>();
    private final ArrayList<Media> media = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        JSONObject user = post("User", "SIGN_UP", "{\"Name\":\"Ann\",\"Email\":\"ann@example.org\",\"Password\":\"pw\"}", null);
        PreferenceHelper.setUserId(app, user.getInt("Id"));
        PreferenceHelper.setAccessToken(app, user.getString("AccessToken"));
        PreferenceHelper.setOrganizationId(app, user.getString("Org_Id"));
        Channel.parseChannels(post("Channel", "CREATE_CHANNEL_NEW", "{\"Name\":\"Team\",\"UserId\":\"" + user.getInt("Id") + "\",\"UsersToAssign\":[]}", null).getJSONArray("Channels"), channels);
        channels.get(0).insertIntoDatabase(app);
        String file = "{\"Name\":\"view.jpg\",\"MimeType\":\"image/jpeg\",\"UserId\":\"" + user.getInt("Id") + "\",\"ParentId\":\"-1\",\"ChannelId\":\"" + channels.get(0).id + "\"}";
        Media.parseMedia(post("File", "CREATE_FILE_NEW", file, new byte[]{1, 2, 3}).getJSONArray("Media"), media);
        media.get(0).insertIntoDatabase(app);
        NetworkService.RequestBinder binder = (NetworkService.RequestBinder) Robolectric.setupService(NetworkService.class).onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkService.class), binder);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Test setup straight to the server; returns the answer's Payload. */
    private JSONObject post(String path, String action, String payload, byte[] file) throws Exception {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("Request", "{\"Action\":\"" + action + "\",\"Payload\":" + payload + "}");
        if (file != null) body.addFormDataPart("file", "view.jpg", RequestBody.create(null, file));
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + path).post(body.build()).build()).execute()) {
            return new JSONObject(response.body().string()).getJSONObject("Payload");
        }
    }

    private static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static int rows(android.app.Activity activity, int recyclerId) {
        return ((RecyclerView) activity.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    private Intent forMedia(Class<?> screen) {
        return new Intent(app, screen).putExtra("extra_media", media.get(0)).putExtra("extra_channel", channels.get(0));
    }

    @Test
    public void aLikeAndACommentReachTheServerAndTheirLists() throws Exception {
        Intent open = new Intent(app, ImagePagerViewerActivity.class).putExtra("extraMedia", media.get(0));
        ImagePagerViewerActivity pager = Robolectric.buildActivity(ImagePagerViewerActivity.class, open).setup().get();
        shadowOf(pager).clickMenuItem(R.id.action_like);
        int userId = PreferenceHelper.getUserId(app);
        await(() -> DataHelper.isMediaLiked(app, media.get(0).id, userId));
        assertTrue(DataHelper.isMediaLiked(app, media.get(0).id, userId));

        // The picture's details lead to its likes; that row shows the like icon now.
        shadowOf(pager).clickMenuItem(R.id.action_info);
        MediaDetailActivity detail = Robolectric.buildActivity(MediaDetailActivity.class, shadowOf(pager).getNextStartedActivity()).setup().get();
        ListView menu = detail.findViewById(R.id.listMediaMenu);
        View likesRow = menu.getAdapter().getView(1, null, menu);
        assertEquals(R.drawable.ic_like, shadowOf(((ImageView) likesRow.findViewById(R.id.img_menu)).getDrawable()).getCreatedFromResId());
        menu.performItemClick(likesRow, 1, 1);
        UserLikeViewActivity likes = Robolectric.buildActivity(UserLikeViewActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        await(() -> rows(likes, R.id.recyclerLikes) == 1);
        assertEquals(1, rows(likes, R.id.recyclerLikes));

        UserCommentViewActivity comments = Robolectric.buildActivity(UserCommentViewActivity.class, forMedia(UserCommentViewActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> comments.findViewById(R.id.btnSendComment).isEnabled());
        ((EditText) comments.findViewById(R.id.edtComment)).setText("Nice view");
        comments.findViewById(R.id.btnSendComment).performClick();
        await(() -> rows(comments, R.id.recyclerComments) == 1);
        assertEquals(1, rows(comments, R.id.recyclerComments));
        assertEquals("", ((EditText) comments.findViewById(R.id.edtComment)).getText().toString());

        // A new screen lists the comment from the server.
        UserCommentViewActivity again = Robolectric.buildActivity(UserCommentViewActivity.class, forMedia(UserCommentViewActivity.class)).setup().get();
        await(() -> rows(again, R.id.recyclerComments) == 1);
        assertEquals(1, rows(again, R.id.recyclerComments));
    }
}
