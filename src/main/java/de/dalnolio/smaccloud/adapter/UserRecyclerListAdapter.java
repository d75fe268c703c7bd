/*
 * Shows users as rows with a profile picture, name, email, mobile number and role, plus edit and
 * delete icons. The signed-in user, matched against PreferenceHelper.getUserId, is labelled with
 * R.string.label_you. Their row and any row with roleId 1 never show the edit or delete icons. On
 * other rows each icon appears only if the matching PreferenceHelper permission check passes. Icon
 * clicks go to UserClickListener with the adapter position and the clicked icon, so the receiver
 * tells edit from delete by the view.
 */
package de.dalnolio.smaccloud.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.User;
import de.dalnolio.smaccloud.widgets.RoundedImageView;

import java.util.ArrayList;

public class UserRecyclerListAdapter extends RecyclerView.Adapter<UserRecyclerListAdapter.UserViewHolder> {
    private LayoutInflater inflater;
    private Context context;
    /**
     * The list passed to the constructor, not a copy. addAllData refills this same object, so the
     * caller sees the change too.
     */
    private ArrayList<User> userArrayList;
    private UserRecyclerListAdapter.UserClickListener clickListener;

    /**
     * This Adapter use to show all users
     *
     * @param context       application context
     * @param userArrayList List of users to show
     */
    public UserRecyclerListAdapter(Context context, ArrayList<User> userArrayList) {
        this.context = context;
        this.userArrayList = userArrayList;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Set the new list in the existing list
     *
     * @param userList list of users
     */
    public void addAllData(ArrayList<User> userList) {
        // Clears and then copies, so the adapter keeps its original list reference instead of
        // switching to userList.
        this.userArrayList.clear();
        this.userArrayList.addAll(userList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return userArrayList.size();
    }

    /**
     * set listener to user item
     *
     * @param clickListener user click listener
     */
    public void setClickListener(UserRecyclerListAdapter.UserClickListener clickListener) {
        this.clickListener = clickListener;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
        final User user = userArrayList.get(position);
        // Show user name
        if (user.id == PreferenceHelper.getUserId(context)) {
            holder.nameText.setText(R.string.label_you);
        } else {
            holder.nameText.setText(user.name);
        }
        // set profile image
        try {
            // The load started for the user this holder showed before is cancelled and the picture
            // dropped, so a late one cannot land on this row.
            Glide.with(context).clear(holder.imageTarget);
            holder.profileImage.setImageDrawable(null);
            // The placeholder and error image are both an initial drawn from the user's name. A
            // failed load then also sets the initial bitmap directly.
            holder.imageTarget = Glide.with(context)
                    .asBitmap()
                    .load(user.displayPicture)
                    .apply(new RequestOptions()
                            .placeholder(Helper.getNameInitialDrawable(user.name))
                            .error(Helper.getNameInitialDrawable(user.name))
                            .dontAnimate())
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            holder.profileImage.setImageBitmap(Helper.getNameInitialBitmap(user.name));
                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            holder.profileImage.setImageBitmap(resource);
                        }
                    });
        } catch (Exception e) {
            // A failure while setting up the image is logged only; the rest of the row is still
            // bound.
            Helper.logException(e);
        }

        // Set user email
        holder.emailText.setText(user.email);

        // Set user mobile number
        if (user.mobileNumber != null && user.mobileNumber.length() >= 10) {
            holder.mobileText.setText(user.mobileNumber);
        } else {
            holder.mobileText.setText("");
        }
        // Set user role
        holder.roleText.setText(user.roleName);

        // INVISIBLE rather than GONE, so both icons keep their space and rows stay aligned.
        if (user.id == PreferenceHelper.getUserId(context) || user.roleId == 1) {
            holder.editUserIcon.setVisibility(View.INVISIBLE);
            holder.deleteUserIcon.setVisibility(View.INVISIBLE);
        } else {
            // A new PreferenceHelper is built for each permission check. Each icon is checked on
            // its own.
            if (new PreferenceHelper(context).canEditUser()) {
                holder.editUserIcon.setVisibility(View.VISIBLE);
            } else {
                holder.editUserIcon.setVisibility(View.INVISIBLE);
            }

            if (new PreferenceHelper(context).canDeleteUser()) {
                holder.deleteUserIcon.setVisibility(View.VISIBLE);
            } else {
                holder.deleteUserIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.user_management_user_list_item_single, viewGroup, false);
        return new UserViewHolder(view);
    }

    /**
     * Not static, so the icon handlers read the adapter's current clickListener at click time.
     */
    class UserViewHolder extends RecyclerView.ViewHolder {
        // View elements
        RoundedImageView profileImage;
        TextView nameText, emailText, mobileText, roleText;
        ImageView editUserIcon, deleteUserIcon;
        SimpleTarget<Bitmap> imageTarget;

        private UserViewHolder(View view) {
            super(view);
            view.setId(R.id.itemView);

            profileImage = view.findViewById(R.id.imgUserProfilePicture);
            nameText = view.findViewById(R.id.txtUserName);
            emailText = view.findViewById(R.id.txtUserEmailId);
            mobileText = view.findViewById(R.id.txtUserMobileNo);
            roleText = view.findViewById(R.id.txtUserRole);
            editUserIcon = view.findViewById(R.id.imgEditUser);
            deleteUserIcon = view.findViewById(R.id.imgDeleteUser);

            // Both icons are tinted with the theme colour once, when the holder is created.
            editUserIcon.setColorFilter(Color.parseColor(PreferenceHelper.getThemeColor(context)));
            deleteUserIcon.setColorFilter(Color.parseColor(PreferenceHelper.getThemeColor(context)));

            editUserIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        // Passes the icon field itself, so the listener can compare the view to
                        // tell edit from delete.
                        clickListener.onItemClick(getAdapterPosition(), editUserIcon);
                    }
                }
            });

            deleteUserIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        clickListener.onItemClick(getAdapterPosition(), deleteUserIcon);
                    }
                }
            });

            Helper.applyThemeToViews(view);
        }
    }

    /**
     * The view argument is either the edit icon or the delete icon of the clicked row.
     */
    public interface UserClickListener {
        void onItemClick(int position, View view);
    }
}
