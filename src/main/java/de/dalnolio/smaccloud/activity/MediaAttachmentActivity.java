/*
 * parentIds is a stack of folder ids whose bottom entry is extra_parent; loadMedia always shows
 * the top entry, a folder tap pushes and back pops. selectedIds holds the ids of the static
 * selectedMediaList and is what the adapter reads to mark picked rows, so every tap changes both
 * together. The result carries no data: the caller reads the static list.
 */
package de.dalnolio.smaccloud.activity;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.fragment.MediaFragment;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;

import java.util.ArrayList;

/**
 * Picks files of a channel (extra_channel, from folder extra_parent) into
 * ShareAttachmentActivity.selectedMediaList: a tap on a file picks or drops it, a tap on a folder
 * opens it, back goes up a level. Done returns RESULT_OK.
 */
public class MediaAttachmentActivity extends Activity {

    private Channel channel;
    private final ArrayList<Integer> parentIds = new ArrayList<>();
    private final ArrayList<Media> mediaList = new ArrayList<>();
    private final ArrayList<Integer> selectedIds = new ArrayList<>();
    private RecyclerView mediaRecycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channel = getIntent().getParcelableExtra("extra_channel");
        // extra_parent defaults to -1 when the intent has none; this bottom entry is never popped.
        parentIds.add(getIntent().getIntExtra("extra_parent", -1));
        setContentView(R.layout.activity_media_attachment);
        Helper.setupActivity(this);
        applyThemeColors();
        setTitle(channel.name);
        // Seeding from the static list marks files picked earlier, such as the one
        // ShareAttachmentActivity was opened with.
        for (Media media : ShareAttachmentActivity.selectedMediaList) selectedIds.add(media.id);
        mediaRecycler = findViewById(R.id.recyclerMediaList);
        mediaRecycler.setLayoutManager(new LinearLayoutManager(this));
        mediaRecycler.setAdapter(new MediaFragment.MediaListAdapter(this, mediaList, selectedIds, false, new MediaFragment.MediaListAdapter.OnMediaClickListener() {
            @Override
            public void onMediaClick(int position) {
                Media media = mediaList.get(position);
                // A folder is never picked: the tap pushes its id and reloads at that level.
                if ("folder".equals(media.mimeType)) {
                    parentIds.add(media.id);
                    loadMedia();
                } else if (selectedIds.remove(Integer.valueOf(media.id))) {
                    ShareAttachmentActivity.selectedMediaList.remove(media);
                    mediaRecycler.getAdapter().notifyItemChanged(position);
                } else {
                    selectedIds.add(media.id);
                    ShareAttachmentActivity.selectedMediaList.add(media);
                    mediaRecycler.getAdapter().notifyItemChanged(position);
                }
            }

            @Override
            public void onMediaLongClick(int position) {
                // A long press acts like a tap.
                onMediaClick(position);
            }
        }));
        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        loadMedia();
    }

    private void loadMedia() {
        int parentId = parentIds.get(parentIds.size() - 1);
        try {
            DataHelper.loadMediaList(context, parentId, mediaList);
            // The loop runs backward so a removal does not shift entries yet to be checked; only
            // items of this channel remain.
            for (int i = mediaList.size() - 1; i >= 0; i--) {
                if (mediaList.get(i).channelId != channel.id) mediaList.remove(i);
            }
        } catch (Exception e) {
            Helper.logException(e);
        }
        mediaRecycler.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back pops one folder level; at the bottom, leaving also returns RESULT_OK, so picks made
        // count even without Done.
        if (parentIds.size() > 1) {
            parentIds.remove(parentIds.size() - 1);
            loadMedia();
        } else {
            setResult(RESULT_OK);
            super.onBackPressed();
        }
    }
}
