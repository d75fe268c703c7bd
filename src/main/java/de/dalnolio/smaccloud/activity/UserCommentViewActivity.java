/*
 * Shows a media item's comments and posts new ones, driven by the base Activity's life cycle.
 * onCreate reads the media and the optional channel from the intent, and setContentView then
 * triggers initViews and initListeners. The NetworkService connection triggers loadInitialData.
 * The list request and a posted comment both answer in onServerResponse, which tells them apart by
 * request code and shares its status handling between them. The comments field is the list on
 * screen: a loaded list replaces it, and a posted comment is appended to it.
 */
package de.dalnolio.smaccloud.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.adapter.CommentAdapter;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.RequestParams;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.UserComment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The comments on a media item (extra_media, extra_channel) from the server, and a field to add
 * one once they are shown. Without a network the comment is kept for the next sync. RESULT_OK tells the caller a
 * comment was added.
 */
public class UserCommentViewActivity extends Activity {

    /**
     * Tells the list request apart from a posted comment, which answers with
     * MediaActivity.commentRequestCode, inside onServerResponse.
     */
    private static final int REQUEST_GET_COMMENTS = 101;

    private Media media;
    /**
     * Null when the caller passed no channel; sendComment then looks the channel id up by the
     * media id.
     */
    private Channel channel;
    private ArrayList<UserComment> comments = new ArrayList<>();
    private CommentAdapter commentAdapter;
    private RecyclerView commentRecycler;
    private EditText commentInput;
    private View sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // media must be present, since setTitle below reads its name right away and every request
        // sends its id.
        media = getIntent().getParcelableExtra("extra_media");
        channel = getIntent().getParcelableExtra("extra_channel");
        setContentView(R.layout.activity_user_comment_view);
        Helper.setupActivity(this);
        applyThemeColors();
        setTitle(getString(R.string.label_comment) + " - " + media.name);
    }

    @Override
    protected void initViews() {
        super.initViews();
        commentRecycler = findViewById(R.id.recyclerComments);
        commentInput = findViewById(R.id.edtComment);
        commentRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts on the empty comments list; answers later hand it new data through
        // addMoreData.
        commentAdapter = new CommentAdapter(this, comments);
        commentRecycler.setAdapter(commentAdapter);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        sendButton = findViewById(R.id.btnSendComment);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
    }

    @Override
    protected void loadInitialData() {
        super.loadInitialData();
        // This runs once the service is connected, which comes after onCreate, so media and the
        // sendButton found in initListeners already exist here.
        if (Helper.isNetworkAvailable(context)) {
            // A comment is sent only after the list arrived, which would otherwise replace it.
            sendButton.setEnabled(false);
            sendRequest(REQUEST_GET_COMMENTS, ApiEndpoints.likeMedia, "GET_MEDIA_COMMENTS",
                    RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))),
                    RequestParams.stringParam("MediaId", String.valueOf(media.id)),
                    RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)));
        } else {
            // Offline, the button stays enabled and the list stays empty; a comment typed now goes
            // to the offline store through sendComment.
            showMessage(getString(R.string.msg_please_check_your_connection));
        }
    }

    private void sendComment() {
        // Surrounding spaces are dropped, so a text of only spaces sends nothing.
        String text = commentInput.getText().toString().trim();
        if (text.isEmpty()) return;
        Helper.hideKeyboard(commentInput);
        if (Helper.isNetworkAvailable(context)) {
            // The channel id comes from the passed channel, or from DataHelper by the media id
            // when none was passed. The input keeps its text until the answer, because
            // onServerResponse reads it again if the server refuses the comment.
            sendRequest(MediaActivity.commentRequestCode, ApiEndpoints.likeMedia, "MEDIA_COMMENT",
                    RequestParams.stringParam("ChannelId", String.valueOf(channel != null ? channel.id : DataHelper.getChannelIdOfMedia(context, media.id))),
                    RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))),
                    RequestParams.stringParam("MediaId", String.valueOf(media.id)),
                    RequestParams.stringParam("Comment", text),
                    RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)),
                    RequestParams.stringParam("DeviceId", PreferenceHelper.getDeviceId(context)));
        } else {
            // Without a network the comment goes to the local store with no server id, and the
            // input is cleared at once; the comment is not added to the shown list.
            Helper.saveOfflineComment(this, media, text);
            commentInput.setText("");
            showMessage(getString(R.string.msg_comment_saved_offline));
        }
    }

    @Override
    protected void onServerResponse(int requestCode, boolean ok, String response) {
        super.onServerResponse(requestCode, ok, response);
        // Any answer, to either request, re-enables the button that loadInitialData disabled.
        sendButton.setEnabled(true);
        // A failed transport only shows a message; for a posted comment the text stays in the
        // input for another try.
        if (!ok) {
            showMessage(getString(R.string.msg_cannot_complete_request));
            return;
        }
        try {
            JSONObject answer = new JSONObject(response);
            // optInt gives 0 when Status is missing, so such an answer counts as success; any
            // positive Status is an error.
            int status = answer.optInt("Status");
            // Status 21131 shows the sync dialog instead of the server's error text, for both
            // requests.
            if (status == 21131) {
                showSyncDialog(this, getString(R.string.sync_for_removed_media_update_dialog));
            } else if (status > 0) {
                if (requestCode == MediaActivity.commentRequestCode) {
                    // A refused comment is kept offline using the text still in the input; this
                    // branch does not clear the input.
                    Helper.saveOfflineComment(this, media, commentInput.getText().toString().trim());
                }
                showMessage(LoginActivity.errorText(context, answer));
            } else if (requestCode == REQUEST_GET_COMMENTS) {
                // The answer's Payload array becomes a new list, and a missing Payload gives an
                // empty one. A bad element throws into the catch below before the field is
                // replaced, so the old list stays.
                ArrayList<UserComment> list = new ArrayList<>();
                JSONArray payload = answer.optJSONArray("Payload");
                for (int i = 0; payload != null && i < payload.length(); i++) {
                    UserComment comment = new UserComment();
                    UserComment.fromJson(payload.getJSONObject(i), comment);
                    list.add(comment);
                }
                // The field now points at the new list, so a comment posted afterwards is appended
                // to it.
                comments = list;
                commentAdapter.addMoreData(comments);
            } else if (requestCode == MediaActivity.commentRequestCode) {
                UserComment comment = new UserComment();
                // Payload must be an object here; otherwise getJSONObject throws and the catch
                // shows the invalid-response message.
                UserComment.fromJson(answer.getJSONObject("Payload"), comment);
                // Only a comment with a positive server id is stored locally; it is shown either
                // way.
                if (comment.commentId > 0) comment.save(context);
                comments.add(comment);
                commentAdapter.addMoreData(comments);
                // New comments go at the end, so the list scrolls to the last position.
                commentRecycler.scrollToPosition(comments.size() - 1);
                commentInput.setText("");
                setResult(RESULT_OK);
            }
        } catch (Exception e) {
            Helper.logException(e);
            showMessage(getString(R.string.msg_invalid_response_from_server));
        }
    }
}
