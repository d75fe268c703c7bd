/*
 * Shows a checkable list of user profiles, sorted by name when the adapter is built, where the
 * signed-in user is labelled with the "you" string. Each bind puts a circular initials icon on the
 * check box at once, then loads the user's display picture through DataHelper.loadUser and Glide
 * and swaps it in when it arrives. Ticking a box writes the selection into the shared UserProfile
 * objects, rebinds every row and reports the row position to UserSelectListener. Rows for the
 * signed-in user, or with role 1, are forced selected and disabled on each bind.
 */
package de.dalnolio.smaccloud.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.User;
import de.dalnolio.smaccloud.model.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChannelUserListAdapter extends RecyclerView.Adapter<ChannelUserListAdapter.UserViewHolder> {

    Context context;
    /**
     * Shared by all binds and overwritten on each one, so between binds they hold the icons of the
     * last row bound.
     */
    Bitmap userDefaultIconBitmap, userDefaultProfileIconBitmapImage;
    LayoutInflater inflater;
    UserSelectListener userSelectListener;
    private int selectedPosition = -1;
    /**
     * Held by reference: the constructor and updateData store the caller's list, so selection
     * flags set here are seen by the caller.
     */
    public List<UserProfile> arrayListUser = new ArrayList<>();

    public ChannelUserListAdapter(Context context, List<UserProfile> mlist, UserSelectListener userSelectListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        arrayListUser = mlist;
        this.userSelectListener = userSelectListener;
        // Sorts the caller's list in place by name in natural String order, so uppercase sorts
        // before lowercase; a null name throws here.
        Collections.sort(mlist, new Comparator<UserProfile>() {
            @Override
            public int compare(UserProfile lhs, UserProfile rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayListUser.size();
    }

    /**
     * Unlike the constructor, this does not sort, so the new list shows in its given order.
     */
    public void updateData(List<UserProfile> mlist) {
        arrayListUser = mlist;
        notifyDataSetChanged();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onBindViewHolder(final UserViewHolder holder, final int position) {
        UserProfile currentItem = arrayListUser.get(position);

        holder.textView.setText(currentItem.getName());
        // The row whose id matches the id from PreferenceHelper.getUserId shows the "you" label on
        // both the text and the check box instead of the name.
        if (currentItem.getId() == PreferenceHelper.getUserId(context)) {
            holder.textView.setText(context.getString(R.string.label_you));
            holder.checkBox.setText(context.getString(R.string.label_you));
        } else {
            holder.textView.setText(currentItem.getName());
            holder.checkBox.setText(currentItem.getName());
        }

        // DataHelper.loadUser gets a User that carries only this id; the displayPicture handed to
        // Glide below is read from it after the call.
        User user = new User();
        try {
            user.id = currentItem.getId();
            DataHelper.loadUser(context, user);
            try {
                Bitmap initialsBitmap = Helper.getNameInitialBitmap(currentItem.getName());
                // getDimension gives pixels, truncated to int; at density 3, 35 dp becomes 105 px
                // square.
                userDefaultIconBitmap = Bitmap.createScaledBitmap(initialsBitmap, (int) context.getResources().getDimension(R.dimen.thirty_five_dp), (int) context.getResources().getDimension(R.dimen.thirty_five_dp), false);
                // This field holds the icon of the row bound most recently. The fallback in
                // onResourceReady uses this row's copy, taken below.
                userDefaultProfileIconBitmapImage = Helper.getCircularBitmap(userDefaultIconBitmap, Color.WHITE, Color.WHITE);
                // The initials icon is set right away, so the row has an icon before Glide answers
                // or if the load fails.
                holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), userDefaultProfileIconBitmapImage), null, null, null);

            } catch (Exception e) {
                Helper.logException(e);

            }

            final Bitmap rowDefaultIcon = userDefaultProfileIconBitmapImage;
            // The target writes straight into this holder's check box; since holders are marked
            // non-recyclable, the result lands on the row that asked for it.
            Glide.with(context)
                    .asBitmap()
                    .load(user.displayPicture)
                    .apply(new RequestOptions().dontAnimate())
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            try {

                                // Scaled and circled the same way as the initials icon, so both
                                // icons have the same size.
                                Bitmap userImageBitmap = Helper.getCircularBitmap(Bitmap.createScaledBitmap(resource, (int) context.getResources().getDimension(R.dimen.thirty_five_dp), (int) context.getResources().getDimension(R.dimen.thirty_five_dp), false), Color.WHITE, Color.WHITE);
                                if (holder.checkBox.getCompoundDrawables() != null && holder.checkBox.getCompoundDrawables().length > 0) {
                                    // The left drawable is replaced only when its pixels differ.
                                    // If it is null or not a BitmapDrawable, the cast or getBitmap
                                    // throws and the catch below restores this row's initials
                                    // icon.
                                    if (!userImageBitmap.sameAs(((BitmapDrawable) holder.checkBox.getCompoundDrawables()[0]).getBitmap())) {
                                        holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), userImageBitmap), null, null, null);
                                    }
                                } else {
                                    holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), userImageBitmap), null, null, null);

                                }
                            } catch (Exception e1) {
                                // Falls back to the icon captured for this row, not the shared
                                // field, which a later bind may have changed.
                                if (rowDefaultIcon != null)
                                    holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), rowDefaultIcon), null, null, null);


                            }

                        }
                    });
        } catch (Exception e) {
            // A failure in loadUser or in starting the Glide request is logged and leaves the
            // initials icon in place.
            Helper.logException(e);
        }


        // The tag carries the profile so the click handler reads it from the view without a list
        // lookup.
        holder.checkBox.setTag(arrayListUser.get(position));
        holder.checkBox.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                UserProfile profile = (UserProfile) cb.getTag();

                // The tagged profile and the list entry at the bound position are normally the
                // same object; both get the flag, then every row is rebound before the listener
                // hears of the change.
                profile.setSelected(cb.isChecked());
                arrayListUser.get(position).setSelected(cb.isChecked());
                notifyDataSetChanged();
                userSelectListener.onUserSelected(position);
            }
        });

        // Checked for the signed-in user or role 1 on every bind, so such rows cannot be unticked;
        // setSelected(true) also writes into the shared list.
        if (currentItem.getId() == PreferenceHelper.getUserId(context) || currentItem.getRole() == 1) {
            currentItem.setSelected(true);
            holder.checkBox.setChecked(true);
            holder.checkBox.setEnabled(false);
        } else {
            holder.checkBox.setChecked(currentItem.isSelected());
        }
        // Holders are never reused for other positions, so the captured position, the click
        // listener and the Glide callback stay with this row.
        holder.setIsRecyclable(false);
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_itemlist, null);
        UserViewHolder userView = new UserViewHolder(listItem);
        userView.setIsRecyclable(false);
        return userView;
    }

    /**
     * Ids equal positions, so an item's id changes whenever it moves in the list.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Inner class, so it can use the adapter's context to theme the check box.
     */
    public class UserViewHolder extends RecyclerView.ViewHolder {
        LinearLayout parentLayout;

        TextView textView;
        AppCompatCheckBox checkBox;

        public UserViewHolder(View itemView) {
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.textview_user_item);
            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.checkbox_user_item);

            parentLayout = itemView.findViewById(R.id.parentLayout);
            Helper.applyThemeToViews(parentLayout);


            Helper.applyCheckBoxTheme(context, checkBox);
        }

    }

    /**
     * Called with the row position after the selection flag is written and a rebind is requested.
     */
    public interface UserSelectListener {
        void onUserSelected(int pos);
    }
}
