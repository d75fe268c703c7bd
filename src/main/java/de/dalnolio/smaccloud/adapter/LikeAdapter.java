/*
 * Lists the users who liked something, one row per UserLike, showing the user's name, the like's
 * insert date and the profile picture loaded through Glide. The list is kept by reference and its
 * size is the item count. Theming is applied once when each holder is created, not on every bind.
 */
package de.dalnolio.smaccloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.model.User;
import de.dalnolio.smaccloud.model.UserLike;
import de.dalnolio.smaccloud.widgets.RoundedImageView;

import java.text.ParseException;
import java.util.ArrayList;

public class LikeAdapter extends RecyclerView.Adapter<LikeAdapter.LikeViewHolder> {

    private ArrayList<UserLike> userLikes;
    private Context context;
    private LayoutInflater inflater;


    public LikeAdapter(Context context, ArrayList<UserLike> userLikes) {
        this.context = context;
        this.userLikes = userLikes;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public int getItemCount() {
        return userLikes.size();
    }

    @Override
    public void onBindViewHolder(final LikeViewHolder holder, final int position) {
        // The user is read without a null check, so every UserLike must carry a user.
        User user = userLikes.get(position).user;
        holder.userNameText.setText(user.name);
        try {
            // The insert date is formatted with Helper.getDateFormat(), and the resulting string
            // is parsed back with the same format. Only ParseException is caught: it goes to
            // Helper.handleException, and the date text keeps its previous value.
            String userDate = Helper.getDateFormat().format(userLikes.get(position).insertDate);
            Helper.getDateFormat().parse(userDate);
            holder.insertDateText.setText(userDate);
        } catch (ParseException e) {
            Helper.handleException(e);
        }
        // asBitmap decodes the picture as a still bitmap, and ic_user is shown while it loads and
        // when displayPicture fails to load.
        Glide
                .with(context)
                .asBitmap()
                .load(user.displayPicture)
                .apply(new RequestOptions().centerCrop()
                        .placeholder(R.drawable.ic_user)
                        .error(R.drawable.ic_user))
                .into(holder.userImage);
    }

    @Override
    public LikeViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.partial_like_users, parent, false);
        return new LikeViewHolder(view);
    }

    class LikeViewHolder extends RecyclerView.ViewHolder {

        RoundedImageView userImage;
        TextView userNameText;
        TextView insertDateText;
        LinearLayout parentLayout;

        private LikeViewHolder(View itemView) {
            super(itemView);
            itemView.setId(R.id.itemView);
            userImage = (RoundedImageView) itemView.findViewById(R.id.img_user);
            userNameText = (TextView) itemView.findViewById(R.id.labelUserName);
            insertDateText = (TextView) itemView.findViewById(R.id.labelInsertDate);
            parentLayout = (LinearLayout) itemView.findViewById(R.id.parentLayout);
            // Theming is applied once here for each holder, so a holder bound again for another
            // position keeps the theme without applying it again.
            Helper.applyThemeToViews(itemView);
        }
    }


}
