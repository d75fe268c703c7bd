/*
 * Lists who liked a media item. onCreate reads the media, initViews binds the likes list to a
 * LikeAdapter, and once NetworkService is connected loadInitialData asks for GET_MEDIA_LIKES.
 * onServerResponse refills that same list in place and shows the empty-state text when no like
 * came back.
 */
package de.dalnolio.smaccloud.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.adapter.LikeAdapter;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.RequestParams;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.UserLike;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Who liked a media item (extra_media), as the server lists them.
 */
public class UserLikeViewActivity extends Activity {

    private static final int REQUEST_GET_LIKES = 101;

    private Media media;
    /**
     * Final and shared with the adapter, so the list is refilled in place and never replaced.
     */
    private final ArrayList<UserLike> likes = new ArrayList<>();
    private RecyclerView likeRecycler;
    private TextView noLikesText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        media = getIntent().getParcelableExtra("extra_media");
        setContentView(R.layout.activity_user_like_view);
        Helper.setupActivity(this);
        applyThemeColors();
        // media must be present; its name is read here right away, and loadInitialData sends its
        // id.
        setTitle(getString(R.string.label_likes) + " - " + media.name);
    }

    @Override
    protected void initViews() {
        super.initViews();
        likeRecycler = findViewById(R.id.recyclerLikes);
        noLikesText = findViewById(R.id.txtNoLikes);
        likeRecycler.setLayoutManager(new LinearLayoutManager(this));
        likeRecycler.setAdapter(new LikeAdapter(this, likes));
    }

    @Override
    protected void loadInitialData() {
        super.loadInitialData();
        if (Helper.isNetworkAvailable(context)) {
            sendRequest(REQUEST_GET_LIKES, ApiEndpoints.likeMedia, "GET_MEDIA_LIKES",
                    RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))),
                    RequestParams.stringParam("MediaId", String.valueOf(media.id)),
                    RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)));
        } else {
            // Offline, the list stays empty and txtNoLikes keeps the visibility its layout gives
            // it.
            showMessage(getString(R.string.msg_please_check_your_connection));
        }
    }

    @Override
    protected void onServerResponse(int requestCode, boolean ok, String response) {
        super.onServerResponse(requestCode, ok, response);
        // Answers to other request codes are ignored here.
        if (requestCode != REQUEST_GET_LIKES) return;
        if (!ok) {
            showMessage(getString(R.string.msg_cannot_complete_request));
            return;
        }
        try {
            JSONObject answer = new JSONObject(response);
            // A missing Status reads as 0 and counts as success.
            int status = answer.optInt("Status");
            if (status == 21131) {
                showSyncDialog(this, getString(R.string.sync_for_removed_media_update_dialog));
            } else if (status > 0) {
                showMessage(LoginActivity.errorText(context, answer));
            } else {
                // Cleared first, so a reload after a reconnect does not add the same likes twice.
                likes.clear();
                JSONArray payload = answer.optJSONArray("Payload");
                for (int i = 0; payload != null && i < payload.length(); i++) {
                    UserLike like = new UserLike();
                    UserLike.fromJson(payload.getJSONObject(i), like);
                    likes.add(like);
                }
                // The adapter holds this same list, so a full data-set change is enough to redraw
                // it.
                likeRecycler.getAdapter().notifyDataSetChanged();
                // The empty-state text shows only when no like came back, for example when Payload
                // is missing or empty.
                noLikesText.setVisibility(likes.isEmpty() ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {
            Helper.logException(e);
            showMessage(getString(R.string.msg_invalid_response_from_server));
        }
    }
}
