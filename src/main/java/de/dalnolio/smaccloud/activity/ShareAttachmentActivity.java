/*
 * selectedMediaList is static and shared with MediaAttachmentActivity, which adds and removes
 * entries itself; this screen only reads its size for the title and its items on Attach. Only a
 * fresh start clears and seeds the list, so a recreated screen keeps its picks. Given a channel,
 * the picker opens at once and the title count refreshes on return. Attach copies each file into a
 * cache folder under its own name and offers them through FileProvider to a chooser.
 */
package de.dalnolio.smaccloud.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.adapter.ChannelAttachAdapter;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.UserPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Attaches media to an e-mail. The media it was opened with (Helper.attachMedia) is picked, and
 * MediaAttachmentActivity, opened at that media's folder or from the channel list, picks more.
 * Attach sends the picked files, which must be on the device, with the default CC and BCC
 * addresses.
 */
public class ShareAttachmentActivity extends Activity {

    /**
     * Tags the picker launch so onActivityResult knows to refresh the count.
     */
    private static final int REQUEST_CODE_ATTACH = 1101;

    /**
     * The media picked to attach.
     */
    public static List<Media> selectedMediaList = new ArrayList<>();

    private final ArrayList<Channel> channels = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_attachment);
        Helper.setupActivity(this);
        applyThemeColors();
        try {
            // A failure to read the channels is only logged and the list shows empty.
            DataHelper.getChannels(context, channels);
        } catch (Exception e) {
            Helper.logException(e);
        }
        RecyclerView channelRecycler = findViewById(R.id.recyclerChannels);
        channelRecycler.setLayoutManager(new LinearLayoutManager(this));
        channelRecycler.setAdapter(new ChannelAttachAdapter(this, channels));
        findViewById(R.id.btnAttach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAttachments();
            }
        });

        // Only on a fresh start: clearing after a recreation would drop the picks made so far.
        if (savedInstanceState == null) {
            selectedMediaList.clear();
            Media media = getIntent().getParcelableExtra("extra_media");
            // A folder is never attached, so opened with a folder the list starts empty.
            if (media != null && !"folder".equals(media.mimeType)) selectedMediaList.add(media);
            Channel channel = getIntent().getParcelableExtra("extra_channel");
            if (channel != null) {
                Intent intent = new Intent(context, MediaAttachmentActivity.class);
                intent.putExtra("extra_channel", channel);
                // The parent folder makes the picker start at that level; it is -1 when the intent
                // has none.
                intent.putExtra("extra_parent", getIntent().getIntExtra("extra_parent", -1));
                startActivityForResult(intent, REQUEST_CODE_ATTACH);
            }
        }
        showCount();
    }

    private void showCount() {
        setTitle(getString(R.string.label_attach) + " (" + selectedMediaList.size() + ")");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, because the picker changes the static list directly; the
        // count is refreshed after any return.
        if (requestCode == REQUEST_CODE_ATTACH) showCount();
    }

    private void sendAttachments() {
        if (selectedMediaList.isEmpty()) {
            showMessage(getString(R.string.msg_select_files_to_attach));
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        File folder = new File(getCacheDir(), "attach");
        folder.mkdirs();
        try {
            for (Media media : selectedMediaList) {
                File file = new File(getFilesDir(), String.valueOf(media.id));
                // One file missing from the device stops the whole send and names that file;
                // nothing is offered.
                if (media.isDownloaded != 1 || !file.exists()) {
                    showMessage(media.name + ": " + getString(R.string.label_download_first_dialog));
                    return;
                }
                // The copy carries the media's name, which the mail shows.
                File copy = new File(folder, media.name);
                FileUtils.copyFile(file, copy);
                // getUriForFile throws when no provider with this authority covers the cache path;
                // that lands in the catch and shows the try-again message.
                uris.add(FileProvider.getUriForFile(this, getPackageName() + ".provider", copy));
            }
        } catch (Exception e) {
            Helper.logException(e);
            showMessage(getString(R.string.msg_please_try_again_later));
            return;
        }
        // The CC and BCC defaults are read from the local store for the current user id.
        UserPreference preference = new UserPreference();
        preference.userId = PreferenceHelper.getUserId(context);
        preference.load(context);
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
        send.setType("*/*");
        send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The addresses are stored as JSON array text and turned into a String array, so an array
        // of two strings gives two CC entries; null stored text adds no CC.
        if (preference.ccEmails != null) send.putExtra(Intent.EXTRA_CC, new Gson().fromJson(preference.ccEmails, String[].class));
        if (preference.bccEmails != null) send.putExtra(Intent.EXTRA_BCC, new Gson().fromJson(preference.bccEmails, String[].class));
        // Read permission lets the receiving app open the content URIs.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, getString(R.string.label_attach)));
    }
}
