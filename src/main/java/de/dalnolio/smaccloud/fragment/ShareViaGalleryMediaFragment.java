/*
 * Lists the media of a channel's top level or of one folder, read through DataHelper, for sharing
 * into. A parent id of -1 selects the channel level, and any other value selects that folder.
 * initializeComponents loads the list, records the shown parent in
 * ShareViaGalleryMediaActivity.currentParentId and sorts folders to the front before notifying the
 * adapter. onResume titles the action bar with the channel or folder name, and a finished download
 * redraws the list.
 */
package de.dalnolio.smaccloud.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.activity.ShareViaGalleryMediaActivity;
import de.dalnolio.smaccloud.adapter.ShareViaGalleryMediaAdapter;
import de.dalnolio.smaccloud.base.BaseFragment;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.service.DownloadFileFromURL;
import de.dalnolio.smaccloud.widgets.ListDividerDecoration;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ShareViaGalleryMediaFragment extends BaseFragment implements DownloadFileFromURL.DownloadCallback {

    private RecyclerView listChannels;
    private ArrayList<Media> media;
    private ShareViaGalleryMediaAdapter mediaAdapter;
    private Channel channel;
    private Media mediaItem;
    /**
     * -1 means the channel's top level. Any other value is the id of the folder being shown.
     */
    private int parentId = -1;
    private RecyclerView recyclerView;

    @Override
    protected void initializeComponents() {
        super.initializeComponents();

        Bundle b = getArguments();
        if (b != null) {
            channel = b.getParcelable("extra_channel");
            // getInt returns 0 when the key is missing, so the channel level is only chosen when
            // -1 is passed explicitly or when there are no arguments.
            parentId = b.getInt("extra_parent");
            if(parentId != -1)
                mediaItem=b.getParcelable("extra_media");
        }

        listChannels = findViewById(R.id.listChannels);
        listChannels.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ShareViaGalleryMediaFragment.this.getActivity());
        listChannels.setLayoutManager(linearLayoutManager);
        listChannels.addItemDecoration(new ListDividerDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        listChannels.setItemAnimator(new DefaultItemAnimator());

        media = new ArrayList<>();
        mediaAdapter = new ShareViaGalleryMediaAdapter(activity, media);
        listChannels.setAdapter(mediaAdapter);

        try {


            if (parentId == -1) {
                // At the channel level, the channel's id is recorded as the current parent.
                DataHelper.getChannelMedia(context, channel.id, media);//call and parse media list
                ShareViaGalleryMediaActivity.currentParentId = channel.id;
            }

            else {
                ShareViaGalleryMediaActivity.currentParentId = parentId;
                DataHelper.loadMediaList(context, parentId, media);
            }

            // Folders go first, and the rest are ordered by mimeType string. For example, video,
            // folder and image become folder, image, video. Every item needs a non-null mimeType,
            // since compare calls equals and compareTo on it.
            Collections.sort(media, new ShareViaGalleryMediaFragment.DefaultAtStartComparator<>("folder"));
            mediaAdapter.notifyDataSetChanged();
        } catch (ParseException e) {
            Helper.logException(e);
        }
    }

    /**
     * T is only used through equals against each item's mimeType. Two folders compare as equal, so
     * their order among themselves comes from the sort alone.
     */
    class DefaultAtStartComparator<T extends Comparable> implements Comparator<Media> {
        private final T defaultValue;

        public DefaultAtStartComparator(T defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public int compare(Media o1, Media o2) {
            if (o1.mimeType.equals(defaultValue)) {
                return o2.mimeType.equals(defaultValue) ? 0 : -1;
            } else if (o2.mimeType.equals(defaultValue)) {
                return 1;
            }
            return o1.mimeType.compareTo(o2.mimeType);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_share_via_gallery_media, container, false);
    }

    @Override
    public void onResume() {
        try {
            if (parentId != -1) {
                // Only the id is set. DataHelper.loadMedia fills in the rest so the folder's name
                // can title the action bar.
                Media folder = new Media();
                folder.id = parentId;
                // Each lookup runs on every resume, so a renamed folder shows its current name.
                DataHelper.loadMedia(context, folder);
                activity.getSupportActionBar().setTitle(folder.name);
            } else
                activity.getSupportActionBar().setTitle(channel.name);
        } catch (Exception e) {
            Helper.logException(e);
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mediaAdapter.notifyDataSetChanged();
    }

    @Override
    public void statusOfDownload(Media media, int progress) {
    }

    @Override
    public void processFinish(String output, Media media, int status) {
        mediaAdapter.notifyDataSetChanged();
    }
}
