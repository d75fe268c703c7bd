/*
 * Shows how much device storage is in use. loadInitialData reads the total and free bytes of the
 * data partition. It then walks the media records from DataHelper, sums the sizes of downloaded
 * non-folder files by MIME category and writes each sum into its label. applyTheme colors the
 * toolbar and page from the theme and accent preferences; it runs during loading, again from
 * onResume, and whenever the messaging service fires the registered refresh listener. The
 * toolbar's Home item acts as Back.
 */
package de.dalnolio.smaccloud.activity;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.service.FCMMessagingService;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;

public class StorageActivity extends Activity {

    /**
     * Label views bound in loadInitialData; they stay null until it has run.
     */
    TextView totalDiskSpaceText, usedDiskSpaceText, freeSpaceText, imagesSizeText, videosSizeText, audiosSizeText, documentsSizeText, otherMediaSizeText,storageText,mediaText;
    public LinearLayout parentLayout;
    /**
     * Running total of counted bytes; as a field it starts at 0 and is only ever added to.
     */
    long usedBytes;
    /**
     * Holds the media records fetched in loadInitialData; a new list is created on each call.
     */
    ArrayList<Media> mediaList;

    @Override
    protected void initListeners() {
        super.initListeners();
    }

    @Override
    protected void loadInitialData() {

        super.loadInitialData();
        // Measures the internal data partition, so the total and free figures describe app
        // storage, not external storage.
        File root = Environment.getDataDirectory();
        StatFs stat = new StatFs(root.getPath());

        long totalDiskSpace;
        long freeSpace;
        // getTotalBytes and getAvailableBytes exist only from API 18. Older devices multiply block
        // size by block count instead, e.g. 4,096-byte blocks × 250,000 blocks gives 1,024,000,000
        // bytes. Available bytes leave out blocks reserved for the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            totalDiskSpace = stat.getTotalBytes();
            freeSpace = stat.getAvailableBytes();
        } else {
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            totalDiskSpace = blockSize * stat.getBlockCount();
            freeSpace = stat.getBlockSize() * availableBlocks;
        }
        mediaText = (TextView) findViewById(R.id.txt_media);
        storageText = (TextView) findViewById(R.id.txt_storage);
        totalDiskSpaceText = (TextView) findViewById(R.id.textTotalDiskSpace);
        totalDiskSpaceText.setText(Helper.formatFileSize(totalDiskSpace));

        usedDiskSpaceText = (TextView) findViewById(R.id.textUsedDiskSpace);

        freeSpaceText = (TextView) findViewById(R.id.textFreeSpace);
        freeSpaceText.setText(Helper.formatFileSize(freeSpace));

        imagesSizeText = (TextView) findViewById(R.id.textImagesMemorySize);

        videosSizeText = (TextView) findViewById(R.id.textVideosMemorySize);

        audiosSizeText = (TextView) findViewById(R.id.textAudiosMemorySize);

        documentsSizeText = (TextView) findViewById(R.id.textDocumentsMemorySize);

        otherMediaSizeText = (TextView) findViewById(R.id.textOtherMediaMemorySize);

        parentLayout = (LinearLayout) findViewById(R.id.parentLayout);


        applyTheme();
        // The listener is a single static field, so this replaces whatever screen registered
        // before. Only the last screen to register gets re-themed on a refresh message, and this
        // screen's destroy releases the field.
        FCMMessagingService.refreshListener = refreshListener = new FCMMessagingService.RefreshListener() {
            @Override
            public void onRefresh() {
                applyTheme();
            }
        };

        // A ParseException thrown anywhere in this block jumps to the catch, so labels not yet
        // reached keep their previous text, including the used-space label.
        try {
            mediaList = new ArrayList<>();
            DataHelper.getAllMedia(context,mediaList);
            long imageSize = 0, videoSize = 0, audioSize = 0, documentSize = 0, otherMediaSize = 0;
            for (Media m : mediaList) {

                // only count downloaded files, not folders
                if (m != null && m.isDownloaded == 1 && m.isDownloading == 0 && m.mimeType != null && !m.mimeType.contains("folder")) {
                    // The checks run in order and the first match wins, so the generic
                    // "application/octet-stream" counts as an image. For example, "video/mp4" adds
                    // to videoSize, "application/pdf" to documentSize, and "text/plain" falls
                    // through to otherMediaSize. Matching uses contains, so any substring places a
                    // type, not just its prefix.
                    if (m.mimeType.contains("image") || m.mimeType.equalsIgnoreCase("application/octet-stream")) {
                        imageSize += m.size;
                    } else if (m.mimeType.contains("video")) {
                        videoSize += m.size;
                    } else if (m.mimeType.contains("audio")) {
                        audioSize += m.size;
                    } else if (m.mimeType.contains("application/pdf")) {
                        documentSize += m.size;
                    } else {
                        otherMediaSize += m.size;
                    }
                }
            }

            // For example, images 3,000 + videos 2,000 + audio 0 + documents 500 raises usedBytes
            // by 5,500.
            usedBytes += imageSize + videoSize + audioSize + documentSize;
            usedDiskSpaceText.setText(Helper.formatFileSize(usedBytes));
            // A category with nothing counted shows the label_byte string instead of a formatted
            // zero; the same rule holds for each of the five category labels.
            if (imageSize > 0) {
                imagesSizeText.setText(Helper.formatFileSize(imageSize));
            } else {
                imagesSizeText.setText(getString(R.string.label_byte));
            }

            if (videoSize > 0) {
                videosSizeText.setText(Helper.formatFileSize(videoSize));
            } else {
                videosSizeText.setText(getString(R.string.label_byte));
            }

            if (audioSize > 0) {
                audiosSizeText.setText(Helper.formatFileSize(audioSize));
            } else {
                audiosSizeText.setText(getString(R.string.label_byte));
            }

            if (documentSize > 0) {
                documentsSizeText.setText(Helper.formatFileSize(documentSize));
            } else {
                documentsSizeText.setText(getString(R.string.label_byte));
            }

            if (otherMediaSize > 0) {
                otherMediaSizeText.setText(Helper.formatFileSize(otherMediaSize));
            } else {
                otherMediaSizeText.setText(getString(R.string.label_byte));
            }
        } catch (ParseException e) {
            // The error is only logged, so the screen stays open with whatever labels were filled
            // before the failure.
            Helper.logException(e);
        }


    }

    /**
     * Rebuilds the toolbar through initToolbar on each call and then colors it, so repeated calls
     * from onResume and the refresh listener pick up the current preferences. The action bar steps
     * are skipped when there is no action bar, but the page views are themed either way.
     * Color.parseColor throws IllegalArgumentException if a stored color string cannot be parsed.
     */
    public void applyTheme() {

        initToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.label_storage));
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(PreferenceHelper.getThemeColor(context))));

            Drawable drawable = getResources().getDrawable(R.drawable.ic_back_material_vector);
            // SRC_ATOP tints the back arrow so the accent color replaces its pixels while keeping
            // its shape.
            drawable.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.SRC_ATOP);

            getSupportActionBar().setHomeAsUpIndicator(drawable);
            toolbar.setTitleTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        }
        Helper.applyThemeToViews(findViewById(R.id.parentLayout));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadInitialData looks up its views in this layout, so the layout has to be set before
        // that hook runs.
        setContentView(R.layout.activity_setting_storage);
        Helper.setupActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the toolbar's Up arrow. It is handled as Back and returns true to consume the
        // event, while any other item goes to the base class.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the theme when the user returns here, so color changes made on another screen
        // show up.
        applyTheme();
    }
}
