package de.dalnolio.smaccloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.RequestParams;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.fragment.ImagePagerViewerSingleItemFragment;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.UserLike;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * The full-screen pictures of a folder, one ImagePagerViewerSingleItemFragment a page, opened at
 * extraMedia (Helper.openMedia). Unless view-only, the menu likes the picture shown, opens its
 * comments and its details.
 */
public class ImagePagerViewerActivity extends Activity {

    private ArrayList<Media> mediaList;
    private boolean viewOnly;
    private ViewPager imagePager;
    private final LinkedHashMap<Integer, String> previewUrls = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Media media = getIntent().getParcelableExtra("extraMedia");
        mediaList = getIntent().getParcelableArrayListExtra("extraMediaList");
        viewOnly = getIntent().getBooleanExtra("extraIsForViewOnly", false);
        if (mediaList == null || mediaList.isEmpty()) {
            mediaList = new ArrayList<>();
            mediaList.add(media);
        }
        // The pages show the thumbnail while the full picture loads.
        for (Media item : mediaList) {
            if (item.thumbnailUrl != null && !item.thumbnailUrl.isEmpty()) {
                previewUrls.put(item.id, item.thumbnailUrl.startsWith("http") ? item.thumbnailUrl : ApiEndpoints.BASE_URL + item.thumbnailUrl);
            }
        }
        setContentView(R.layout.activity_image_pager_viewer);
        Helper.setupActivity(this);
        applyThemeColors();
        imagePager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return new ImagePagerViewerSingleItemFragment(context, mediaList.get(position), previewUrls);
            }

            @Override
            public int getCount() {
                return mediaList.size();
            }
        });
        imagePager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle();
            }
        });
        imagePager.setCurrentItem(Math.max(0, mediaList.indexOf(media)), false);
        showTitle();
    }

    @Override
    protected void initViews() {
        super.initViews();
        imagePager = findViewById(R.id.pagerImages);
    }

    private Media currentMedia() {
        return mediaList.get(imagePager.getCurrentItem());
    }

    private void showTitle() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(currentMedia().name);
            getSupportActionBar().setSubtitle((imagePager.getCurrentItem() + 1) + "/" + mediaList.size());
        }
        invalidateOptionsMenu();
    }

    private Channel channelOf(Media media) {
        Channel channel = new Channel();
        try {
            channel.id = DataHelper.getChannelIdOfMedia(context, media.id);
            DataHelper.loadChannel(context, channel);
        } catch (Exception e) {
            Helper.logException(e);
        }
        return channel;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (viewOnly) return super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_image_pager_viewer, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem like = menu.findItem(R.id.action_like);
        if (like != null) {
            like.setEnabled(!DataHelper.isMediaLiked(context, currentMedia().id, PreferenceHelper.getUserId(context)));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Media media = currentMedia();
        if (item.getItemId() == R.id.action_like) {
            like(media);
        } else if (item.getItemId() == R.id.action_comment) {
            Intent intent = new Intent(context, UserCommentViewActivity.class);
            intent.putExtra("extra_media", media);
            intent.putExtra("extra_channel", channelOf(media));
            startActivity(intent);
        } else if (item.getItemId() == R.id.action_info) {
            Intent intent = new Intent(context, MediaDetailActivity.class);
            intent.putExtra("extra_channel", channelOf(media));
            intent.putExtra("extra_media", media);
            intent.putExtra("extra_parent", media.parentId);
            startActivity(intent);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * MEDIA_LIKE as in DocumentViewerActivity; without a network the like is kept for the sync.
     */
    private void like(Media media) {
        if (new PreferenceHelper(context).isLikeDisabled()) {
            new AlertDialog.Builder(context).setTitle(R.string.disable_like_title).setMessage(R.string.disable_like_message)
                    .setPositiveButton(R.string.ok, null).show();
        } else if (Helper.isNetworkAvailable(context)) {
            sendRequest(MediaActivity.likeRequestCode, ApiEndpoints.likeMedia, "MEDIA_LIKE",
                    RequestParams.stringParam("ChannelId", String.valueOf(DataHelper.getChannelIdOfMedia(context, media.id))),
                    RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))),
                    RequestParams.stringParam("MediaId", String.valueOf(media.id)),
                    RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)),
                    RequestParams.stringParam("DeviceId", PreferenceHelper.getDeviceId(context)));
        } else {
            Helper.saveOfflineLike(this, media);
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onServerResponse(int requestCode, boolean ok, String response) {
        super.onServerResponse(requestCode, ok, response);
        if (requestCode != MediaActivity.likeRequestCode) return;
        if (!ok) {
            showMessage(getString(R.string.msg_cannot_complete_request));
            return;
        }
        try {
            JSONObject answer = new JSONObject(response);
            int status = answer.optInt("Status");
            if (status == 21131) {
                showSyncDialog(this, getString(R.string.sync_for_removed_media_update_dialog));
            } else if (status > 0) {
                showMessage(LoginActivity.errorText(context, answer));
            } else {
                // A like the server already had answers without a Payload.
                UserLike like = new UserLike();
                JSONObject payload = answer.optJSONObject("Payload");
                if (payload != null) {
                    UserLike.fromJson(payload, like);
                } else {
                    like.mediaId = currentMedia().id;
                    like.userId = PreferenceHelper.getUserId(context);
                    like.isLiked = 1;
                }
                like.save(context);
                showMessage(getString(R.string.msg_media_liked));
            }
        } catch (Exception e) {
            Helper.logException(e);
            showMessage(getString(R.string.msg_invalid_response_from_server));
        }
        invalidateOptionsMenu();
    }
}
