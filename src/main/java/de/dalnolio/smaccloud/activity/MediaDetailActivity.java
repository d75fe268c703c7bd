/*
 * Builds the whole screen once in onCreate from the intent extras and the local database, with no
 * server request. The place line joins the channel's name with the parent folder's name, loaded by
 * id when one is given. The picture comes from the downloaded file for images, else from the
 * thumbnail URL, else the type icon. The menu's rows lead, with the same media and channel, to the
 * comment and like screens.
 */
package de.dalnolio.smaccloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.adapter.MenuAdapter;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;

import java.io.File;

/**
 * The details of a media item (extra_media in extra_channel, folder extra_parent): picture, name,
 * type, size, dates and place, with the way to its comments and likes: a menu whose likes row shows
 * the like icon once the user liked the media.
 */
public class MediaDetailActivity extends Activity implements AdapterView.OnItemClickListener {

    private Media media;
    private Channel channel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // media must be present, since setTitle reads its name; channel may be null and is checked
        // below.
        media = getIntent().getParcelableExtra("extra_media");
        channel = getIntent().getParcelableExtra("extra_channel");
        int parentId = getIntent().getIntExtra("extra_parent", -1);
        setContentView(R.layout.activity_media_detail);
        Helper.setupActivity(this);
        applyThemeColors();
        setTitle(media.name);

        // With channel "Team" and a parent folder "Photos" the place reads "Team / Photos"; with
        // neither it is empty.
        String place = channel != null && channel.name != null ? channel.name : "";
        if (parentId != -1) {
            try {
                Media folder = new Media();
                folder.id = parentId;
                // loadMedia fills the folder by its id; if its name stays null, only the channel's
                // name is shown.
                DataHelper.loadMedia(context, folder);
                if (folder.name != null) place += " / " + folder.name;
            } catch (Exception e) {
                Helper.logException(e);
            }
        }
        ((TextView) findViewById(R.id.txtMediaName)).setText(media.name);
        ((TextView) findViewById(R.id.txtMediaType)).setText(getString(R.string.label_type) + ": " + media.mimeType);
        ((TextView) findViewById(R.id.txtMediaSize)).setText(getString(R.string.label_size) + ": " + Helper.formatFileSize(media.size));
        ((TextView) findViewById(R.id.txtMediaCreated)).setText(getString(R.string.label_created) + ": " + (media.createdDate != null ? Helper.getDateTimeFormat().format(media.createdDate) : ""));
        ((TextView) findViewById(R.id.txtMediaUpdated)).setText(getString(R.string.label_updated) + ": " + (media.updatedDate != null ? Helper.getDateTimeFormat().format(media.updatedDate) : ""));
        ((TextView) findViewById(R.id.txtMediaPlace)).setText(getString(R.string.label_place) + ": " + place);

        ImageView mediaImage = findViewById(R.id.imgMediaDetail);
        int icon = Helper.getIconForMimeType(media.mimeType);
        // A downloaded file lives in the app's files directory, named by the media id.
        File file = new File(getFilesDir(), String.valueOf(media.id));
        // The local file is used only when isDownloaded is 1, the file exists and the type starts
        // with "image"; otherwise a thumbnail starting with "http" is used as it is, a relative
        // one is prefixed with BASE_URL, and an empty or null one leaves the icon.
        Object source = media.isDownloaded == 1 && file.exists() && media.mimeType != null && media.mimeType.startsWith("image") ? file
                : media.thumbnailUrl == null || media.thumbnailUrl.isEmpty() ? null
                : media.thumbnailUrl.startsWith("http") ? media.thumbnailUrl : ApiEndpoints.BASE_URL + media.thumbnailUrl;
        if (source != null) {
            // The type icon serves as placeholder while loading and as the picture when loading
            // fails.
            Glide.with(this).load(source).apply(new RequestOptions().fitCenter().placeholder(icon).error(icon)).into(mediaImage);
        } else {
            mediaImage.setImageResource(icon);
        }
        ListView menu = findViewById(R.id.listMediaMenu);
        // Whether the media is liked comes from the local database for this media and the current
        // user id; both rows get the same icon.
        menu.setAdapter(new MenuAdapter(this, DataHelper.isMediaLiked(context, media.id, PreferenceHelper.getUserId(context)),
                new int[]{R.drawable.ic_user, R.drawable.ic_user}, new String[]{getString(R.string.label_comments), getString(R.string.label_likes)}));
        menu.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 1 opens the likes; every other position opens the comments.
        Intent intent = new Intent(context, position == 1 ? UserLikeViewActivity.class : UserCommentViewActivity.class);
        intent.putExtra("extra_media", media);
        intent.putExtra("extra_channel", channel);
        startActivity(intent);
    }
}
