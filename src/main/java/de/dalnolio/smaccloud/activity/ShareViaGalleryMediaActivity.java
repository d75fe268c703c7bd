/*
 * The static currentParentId and selectedFolderId are written by the fragments and read here,
 * while the back-stack count tells the level: one entry means the channel's top level. showLevel
 * pushes a fragment with the channel, folder and parent id as arguments; showFolderContent first
 * loads the folder tapped last by id. Back pops levels and closes the screen at the top.
 */
package de.dalnolio.smaccloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.fragment.ShareViaGalleryMediaFragment;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;

/**
 * Chooses the folder of a channel (extra_channel) that files go to. Each folder level is a
 * ShareViaGalleryMediaFragment on the back stack; the button takes the level shown and returns
 * "SelectedChannel" and "SelectedFolder" (-1 at the channel's top level).
 */
public class ShareViaGalleryMediaActivity extends Activity {

    /**
     * Set by the level shown: the folder's id, or the channel's id at the top level.
     */
    public static int currentParentId;
    /**
     * The folder without subfolders tapped last; showFolderContent opens it.
     */
    public static int selectedFolderId;

    private Channel channel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channel = getIntent().getParcelableExtra("extra_channel");
        setContentView(R.layout.activity_share_via_gallery_media);
        Helper.setupActivity(this);
        applyThemeColors();
        // The first level gets extra_parent, -1 when absent, and no folder.
        showLevel(getIntent().getIntExtra("extra_parent", -1), null);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        findViewById(R.id.btnSelectFolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("SelectedChannel", channel.id);
                // A count above 1 means a folder level is shown, so currentParentId holds a folder
                // id; at the top it holds the channel's id, so -1 goes back instead. Going
                // channel, then folder A gives count 2 and A's id.
                result.putExtra("SelectedFolder", fragmentManager.getBackStackEntryCount() > 1 ? currentParentId : -1);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    private void showLevel(int parentId, Media folder) {
        ShareViaGalleryMediaFragment fragment = new ShareViaGalleryMediaFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_channel", channel);
        bundle.putParcelable("extra_media", folder);
        bundle.putInt("extra_parent", parentId);
        fragment.setArguments(bundle);
        // The button and onBackPressed read levels from the back-stack count, so each call must
        // add exactly one entry.
        addFragment(R.id.layoutDynamicFrame, fragment, true);
    }

    /**
     * Opens the folder tapped last, so that its files show and it can be taken.
     */
    public void showFolderContent() {
        try {
            Media folder = new Media();
            folder.id = selectedFolderId;
            // When loading fails the error is only logged and no level is pushed.
            DataHelper.loadMedia(context, folder);
            showLevel(selectedFolderId, folder);
        } catch (Exception e) {
            Helper.logException(e);
        }
    }

    @Override
    public void onBackPressed() {
        // At the top level the screen closes instead of popping its last fragment, which would
        // leave it empty; no result is set, so the caller gets RESULT_CANCELED.
        if (fragmentManager.getBackStackEntryCount() <= 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
