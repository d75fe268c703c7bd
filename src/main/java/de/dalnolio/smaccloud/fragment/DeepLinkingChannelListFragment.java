/*
 * Shows a grid of channels or media items that is reached either from a shared link or by opening
 * an item in an earlier grid. initializeComponents sets up the grid and its adapter, then
 * loadContent reads the arguments. A "receivedURL" argument posts a channel-share or folder-share
 * request keyed by the link's last path segment, while a "selectedMedia" argument posts a request
 * for that item's children. onNetworkResponse turns the response's Payload into mediaList, which
 * the adapter also holds, and sorts it. Clicking a folder or channel pushes a new instance of this
 * fragment with the clicked item as its argument. Helper.showLoader is cleared before each request
 * and set back to true on every response.
 */
package de.dalnolio.smaccloud.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.adapter.DeepLinkingMediaListRecyclerAdapter;
import de.dalnolio.smaccloud.base.BaseFragment;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.RequestParams;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;

public class DeepLinkingChannelListFragment extends BaseFragment implements DeepLinkingMediaListRecyclerAdapter.OnMediaItemClickListener {

    private RecyclerView recyclerMediaList;
    private ShimmerFrameLayout parentShimmerLayout;

    private DeepLinkingMediaListRecyclerAdapter mediaListRecyclerAdapter;

    /**
     * Shared with the adapter, so it is always cleared and refilled in place rather than replaced.
     * loadContent only requests data while it is empty.
     */
    private ArrayList<Media> mediaList = new ArrayList<>();
    private static final String KEY_SELECTED_MEDIA = "selectedMedia";
    /**
     * The item this grid lists the children of. It is set only from the "selectedMedia" argument,
     * and onResume uses it for the title.
     */
    private Media parentMedia;
    /**
     * Stamped onto every item parsed from a media-list response, so the items passed on to
     * children and to Helper.openMedia carry it.
     */
    private int channelId;
    /**
     * Request codes that onNetworkResponse uses to tell which parser to run.
     */
    private static final int REQUEST_GET_CHANNEL_LIST = 101;
    private static final int REQUEST_GET_MEDIA_LIST = 102;

    /**
     * Matched as substrings of the received link. The channel type is tested first, so a link
     * containing both words is handled as a channel share.
     */
    private static final String SHARE_LINK_TYPE_CHANNEL = "sharechannel";
    private static final String SHARE_LINK_TYPE_FOLDER = "sharefolder";

    @Override
    protected void bindEvents() {
        super.bindEvents();

    }

    @Override
    protected void initializeComponents() {
        super.initializeComponents();


        this.parentShimmerLayout = findViewById(R.id.parentShimmerLayout);

        this.recyclerMediaList = findViewById(R.id.recyclerMediaList);
        // Sets the layout manager from the current orientation before the adapter is attached.
        updateGridLayout(getResources().getConfiguration());
        this.mediaListRecyclerAdapter = new DeepLinkingMediaListRecyclerAdapter(this.activity, this.mediaList, this);
        this.mediaListRecyclerAdapter.setGrid(true);
        this.recyclerMediaList.setAdapter(this.mediaListRecyclerAdapter);

        //Handle data here related to deep linking
        loadContent();
    }

    private void loadContent() {
        // A fragment whose list is already filled, such as one shown again when navigating back,
        // skips the request and only hides the shimmer.
        if (this.getArguments() != null && this.mediaList.isEmpty()) {
            this.parentShimmerLayout.setVisibility(View.VISIBLE);
            this.parentShimmerLayout.startShimmer();

            if (this.getArguments().containsKey("receivedURL")) {
                String receivedURL = this.getArguments().getString("receivedURL");
                if (receivedURL != null) {
                    // Java's split drops trailing empty strings, so "a/sharefolder/12/abc/" still
                    // gives the guid "abc", and the segment before it ("12") becomes channelId.
                    String[] receivedURLSections = receivedURL.split("/");
                    String guid = receivedURLSections[receivedURLSections.length - 1];
                    // A link with neither share type posts no request, and the shimmer started
                    // above keeps running.
                    if (receivedURL.contains(SHARE_LINK_TYPE_CHANNEL)) {
                        Helper.showLoader = false;
                        this.postNetworkRequest(REQUEST_GET_CHANNEL_LIST, ApiEndpoints.CHANNEL_SHARE, "GET_CHANNEL_SHARE", RequestParams.stringParam("UnicGuid", guid));
                    } else if (receivedURL.contains(SHARE_LINK_TYPE_FOLDER)) {
                        // The share is fetched by its guid alone, so a link whose segment before it
                        // is not a channel number still loads; channelId then stays 0.
                        try {
                            this.channelId = Integer.parseInt(receivedURLSections[receivedURLSections.length - 2]);
                        } catch (NumberFormatException e) {
                            Helper.logException(e);
                        }
                        Helper.showLoader = false;
                        this.postNetworkRequest(REQUEST_GET_MEDIA_LIST, ApiEndpoints.MEDIA_SHARE, "GET_FOLDER_SHARE", RequestParams.stringParam("UnicGuid", guid));
                    }
                }
            } else if (this.getArguments().containsKey(KEY_SELECTED_MEDIA)) {
                this.parentMedia = this.getArguments().getParcelable(KEY_SELECTED_MEDIA);
                if (this.parentMedia != null) {
                    this.channelId = this.parentMedia.channelId;
                    if (this.activity.getSupportActionBar() != null)
                        this.activity.getSupportActionBar().setTitle(this.parentMedia.name);
                    // A non-empty mimeType marks a folder, whose children are fetched by ParentId.
                    // Without one, the item is a channel: its id goes as ChannelId, with ParentId
                    // -1 selecting the channel's top level.
                    if (this.parentMedia.mimeType != null && !this.parentMedia.mimeType.isEmpty()) {
                        Helper.showLoader = false;
                        this.postNetworkRequest(REQUEST_GET_MEDIA_LIST, ApiEndpoints.MEDIA_SHARE, "GET_MEDIA_FOLDER_SHARE", RequestParams.stringParam("ParentId", String.valueOf(this.parentMedia.id)));
                    } else {
                        Helper.showLoader = false;
                        this.postNetworkRequest(REQUEST_GET_MEDIA_LIST, ApiEndpoints.MEDIA_SHARE, "GET_MEDIA_CHANNEL_SHARE", RequestParams.stringParam("ChannelId", String.valueOf(this.parentMedia.id)), RequestParams.stringParam("ParentId", String.valueOf(-1)));
                    }
                }
            }
        } else {
            // Nothing is loaded here, so the placeholder is removed at once.
            this.parentShimmerLayout.setVisibility(View.GONE);
            this.parentShimmerLayout.stopShimmer();
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_deep_linking_channel_list, container, false);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateGridLayout(newConfig);
    }

    /**
     * The null check covers a configuration change that arrives before the grid has been looked
     * up.
     */
    private void updateGridLayout(Configuration newConfig) {
        if (this.recyclerMediaList != null) {
            // Tablets get 4 columns in portrait and 5 in landscape; phones always get 2.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (Helper.isTablet(this.activity)) {
                    this.recyclerMediaList.setLayoutManager(new GridLayoutManager(this.context, 4));
                } else {
                    this.recyclerMediaList.setLayoutManager(new GridLayoutManager(this.context, 2));
                }
            } else {
                if (Helper.isTablet(this.activity)) {
                    this.recyclerMediaList.setLayoutManager(new GridLayoutManager(this.context, 5));
                } else {
                    this.recyclerMediaList.setLayoutManager(new GridLayoutManager(this.context, 2));
                }
            }
        }
    }

    /**
     * The shimmer is hidden for every response, but a failed status leaves mediaList unchanged.
     */
    @Override
    protected void onNetworkResponse(int request, boolean checkStatus, String response) {
        super.onNetworkResponse(request, checkStatus, response);
        Helper.showLoader = true;
        this.parentShimmerLayout.stopShimmer();
        this.parentShimmerLayout.setVisibility(View.GONE);
        Helper.logMessage(response);
        if (checkStatus) {
            if (request == REQUEST_GET_CHANNEL_LIST) {
                try {
                    JSONObject responseJSON = new JSONObject(response);
                    ArrayList<Channel> channelList = new ArrayList<>();
                    // Channels come back as a separate type and are copied into Media with only
                    // id, name and thumbnail. Their mimeType stays unset, which onItemClick reads
                    // as "channel".
                    Channel.parseChannels(responseJSON.optJSONArray("Payload"), channelList);
                    this.mediaList.clear();
                    for (Channel channel : channelList) {
                        Media media = new Media();
                        media.id = channel.id;
                        media.name = channel.name;
                        media.thumbnailUrl = channel.thumbnailUrl;
                        this.mediaList.add(media);
                    }
                    sortMediaList();
                } catch (Exception e) {
                    Helper.logException(e);
                }
            } else if (request == REQUEST_GET_MEDIA_LIST) {
                try {
                    JSONObject responseJSON = new JSONObject(response);
                    this.mediaList.clear();
                    // The list is already cleared when parseMedia runs, so a failure here is only
                    // logged after the old items are gone.
                    Media.parseMedia(responseJSON.optJSONArray("Payload"), this.mediaList);
                    //Assign Channel Id
                    for (Media media : this.mediaList) {
                        media.channelId = this.channelId;
                    }
                    sortMediaList();
                } catch (Exception e) {
                    Helper.logException(e);
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (this.activity.getSupportActionBar() != null) {
            // Restores the title on return, because a child fragment pushed on top may have
            // changed it.
            this.activity.getSupportActionBar().setTitle(this.parentMedia != null ? this.parentMedia.name : getString(R.string.app_name));
        }
    }

    /**
     * id is the clicked position in mediaList. The size check ignores a position that is past the
     * end of the list.
     */
    @Override
    public void onItemClick(int id, View view) {
        if (this.mediaList != null && this.mediaList.size() > id) {
            Media media = this.mediaList.get(id);
            // Any non-empty mimeType other than "folder" is a file to open. Folders and channels,
            // which have no mimeType, open another grid instead.
            if (media.mimeType != null && !media.mimeType.isEmpty() && !media.mimeType.equals("folder"))
                Helper.openMedia(activity, media, this.mediaList, true);
            else {
                if (media.mimeType == null || media.mimeType.isEmpty()) {
                    // For a channel, its own id becomes channelId. The next fragment copies this
                    // into its channelId and stamps it onto every child it loads.
                    media.channelId = media.id;//assign channelId
                }
                DeepLinkingChannelListFragment fragment = new DeepLinkingChannelListFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable(KEY_SELECTED_MEDIA, media);
                fragment.setArguments(bundle);
                this.navigateToFragment(R.id.layoutDeepLinkingFragmentContainer, fragment, true);
            }
        }
    }

    private void sortMediaList() {
        // Newest first by updatedDate, or by createdDate for an item without one. Items with
        // neither date come last.
        Collections.sort(this.mediaList, (first, second) -> {
            Date date1 = first.updatedDate != null ? first.updatedDate : first.createdDate;
            Date date2 = second.updatedDate != null ? second.updatedDate : second.createdDate;
            if(date1 != null && date2 != null)
                return date2.compareTo(date1);

            // Both dates are present on most items, and date2.compareTo(date1) reverses the
            // natural order. An item updated later therefore sorts ahead of one updated earlier.
            return date1 != null ? -1 : date2 != null ? 1 : 0;
        });

        // The adapter reads this same list, so a notify is all it needs to show the new order.
        if (this.mediaListRecyclerAdapter != null)
            this.mediaListRecyclerAdapter.notifyDataSetChanged();
    }
}
