/*
 * Binds UserComment items to chat-style rows showing name, text and time, with a divider above
 * every row but the first. Alignment is chosen by comparing the comment's userId with the stored
 * user id. Each bind first gives the content bubble fresh LinearLayout params at half the screen
 * width. setAlignment then sets gravity, background and icons, and narrows the bubble to a third
 * of the screen on tablets. A date header shows only where a comment's day differs from the row
 * above, so comments of one day must sit next to each other to share one header.
 */
package de.dalnolio.smaccloud.adapter;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.UserComment;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Shows comments like a chat: own comments on the right, others on the left, with a date header
 * above the first comment of each day in the list.
 */
public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference and replaced wholesale by addMoreData.
     */
    private ArrayList<UserComment> userComments;

    private Activity activity;
    private LayoutInflater inflater;

    public CommentAdapter(Activity activity, ArrayList<UserComment> userCommentList) {
        this.activity = activity;
        this.userComments = userCommentList;
        inflater = LayoutInflater.from(activity);
    }


    /*
     *  Aligns own comments to the right side and other comments to the left side
     *
     * */
    private void setAlignment(CommentViewHolder holder, boolean isMe) {
        // Each branch sets the icons, bubble background, gravity and parent alignment rules, so a
        // holder reused from the other side shows nothing of its old alignment.
        if (isMe) {
            //set right message bubble
            holder.rightUserIcon.setVisibility(View.VISIBLE);
            holder.leftUserIcon.setVisibility(View.GONE);
            holder.contentBackground.setBackgroundResource(R.drawable.in_message_bg);
            // This cast holds because onBindViewHolder installs LinearLayout params on the bubble
            // just before calling this.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentBackground.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            Helper.applyThemeToViews(holder.relativeParentLayout);
            if (Helper.isTablet(this.activity)) {
                // On tablets the bind-time half width is cut to a third; on a 1200 px wide screen,
                // 600 px becomes 400 px.
                layoutParams.width = Helper.getScreenWidth(activity) / 3;
            }
            holder.contentBackground.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams r_layoutParams = (RelativeLayout.LayoutParams) holder.parentLayout.getLayoutParams();

            // Passing 0 removes the opposite rule; if a reused holder kept both left and right
            // rules, the bubble would stretch across the parent.
            r_layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            r_layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.parentLayout.setLayoutParams(r_layoutParams);

            //set text gravity
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) holder.commentLabel.getLayoutParams();
            layoutParams1.gravity = Gravity.RIGHT;
            holder.commentLabel.setLayoutParams(layoutParams1);
            // The same params object is set on all three labels, so they share one gravity.
            holder.userNameLabel.setLayoutParams(layoutParams1);
            holder.insertDateLabel.setLayoutParams(layoutParams1);
        } else {
            //set left message bubble
            holder.rightUserIcon.setVisibility(View.GONE);
            holder.leftUserIcon.setVisibility(View.VISIBLE);
            // The left side uses out_message_bg and is not re-themed, unlike the right side.
            holder.contentBackground.setBackgroundResource(R.drawable.out_message_bg);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentBackground.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            if (Helper.isTablet(this.activity)) {
                layoutParams.width = Helper.getScreenWidth(activity) / 3;
            }
            holder.contentBackground.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) holder.parentLayout.getLayoutParams();
            // Mirrors the right branch: the right rule is cleared before the left one is added.
            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            holder.parentLayout.setLayoutParams(layoutParams1);
            //set text gravity
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) holder.commentLabel.getLayoutParams();
            layoutParams2.gravity = Gravity.LEFT;
            holder.commentLabel.setLayoutParams(layoutParams2);
            holder.userNameLabel.setLayoutParams(layoutParams2);
            holder.insertDateLabel.setLayoutParams(layoutParams2);
        }
    }


    /**
     * Replace the comments shown in the recycler view
     */
    public void addMoreData(ArrayList<UserComment> userCommentsTemp) {
        // Replaces the whole list rather than appending, and rebinds every row.
        userComments = userCommentsTemp;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return userComments.size();
    }

    /**
     * set the comment data
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        // Safe because onCreateViewHolder only ever creates CommentViewHolder.
        CommentViewHolder holder = (CommentViewHolder) h;
        UserComment userComment = userComments.get(position);
        // userComment.user must be non-null, or this throws outside the try block.
        holder.userNameLabel.setText(userComment.user.name);
        holder.commentLabel.setText(userComment.text);
        // New params on every bind reset the width that setAlignment may have narrowed for an
        // earlier item.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Helper.getScreenWidth(activity) / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.contentBackground.setLayoutParams(layoutParams);

        //date formatting
        try {
            if (userComment.insertDate != null) {
                String commentDateString = Helper.getDateTimeFormat().format(userComment.insertDate);
                holder.insertDateLabel.setText(commentDateString);

                // The day key and the today/yesterday strings use the same label format, so the
                // comparison is a plain string match. The header shows where the day differs from
                // the comment above, whatever order the rows are bound in.
                String key = Helper.getDateLabelFormat().format(userComment.insertDate);
                // The first row, or a previous comment with no date, always gets a header.
                UserComment previous = position > 0 ? userComments.get(position - 1) : null;
                if (previous == null || previous.insertDate == null || !key.equals(Helper.getDateLabelFormat().format(previous.insertDate))) {

                    Calendar calToday = Calendar.getInstance();
                    String todayStr = Helper.getDateLabelFormat().format(calToday.getTime());
                    // Calendar.add rolls across month and year bounds, so yesterday is right on
                    // the first of a month.
                    calToday.add(Calendar.DAY_OF_MONTH, -1);
                    String yesterdayStr = Helper.getDateLabelFormat().format(calToday.getTime());

                    // Today and yesterday get localized words; any other day shows the formatted
                    // label as it is.
                    if (key.equalsIgnoreCase(todayStr)) {
                        holder.dateLabel.setText(activity.getString(R.string.label_today));
                    } else if (key.equalsIgnoreCase(yesterdayStr)) {
                        holder.dateLabel.setText(activity.getString(R.string.label_yesterday));
                    } else {
                        holder.dateLabel.setText(key);
                    }
                    holder.dateLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.dateLabel.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Formatting errors are logged, and the date labels keep their earlier
            // state.
            Helper.logException(e);
        }

        // hide the divider for the first item
        if (position == 0) {
            // The first row has no divider, since nothing sits above it.
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);

        }

        // Comparing both ids as strings works whatever numeric type each side uses; a null userId
        // becomes the string "null" and never matches.
        boolean isOwnComment = String.valueOf(PreferenceHelper.getUserId(activity)).equalsIgnoreCase(String.valueOf(userComment.userId));
        // set alignment for comment
        setAlignment(holder, isOwnComment);
    }

    /**
     * Load the comment item list view
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is a single view type, so viewType is ignored.
        View view;
        view = inflater.inflate(R.layout.partial_comment_user, parent, false);
        return new CommentViewHolder(view);
    }


    /**
     * Initialization the view holder
     */
    class CommentViewHolder extends RecyclerView.ViewHolder {

        TextView userNameLabel, commentLabel, dateLabel;
        ImageView leftUserIcon, rightUserIcon;
        TextView insertDateLabel;
        View divider;
        LinearLayout parentLayout;

        public LinearLayout contentBackground;
        RelativeLayout relativeParentLayout;

        public CommentViewHolder(View itemView) {
            super(itemView);
            // Sets the root id to R.id.itemView, as the channel holder does.
            itemView.setId(R.id.itemView);
            dateLabel = (TextView) itemView.findViewById(R.id.textDateLabel);
            divider = itemView.findViewById(R.id.divider_view);
            userNameLabel = (TextView) itemView.findViewById(R.id.labelUserName);
            leftUserIcon = (ImageView) itemView.findViewById(R.id.img_user_left);
            rightUserIcon = (ImageView) itemView.findViewById(R.id.img_user_right);
            insertDateLabel = (TextView) itemView.findViewById(R.id.labelInsertDate);
            commentLabel = (TextView) itemView.findViewById(R.id.labelComment);
            parentLayout = (LinearLayout) itemView.findViewById(R.id.parentLayout);
            contentBackground = (LinearLayout) itemView.findViewById(R.id.linearContentBackground);
            relativeParentLayout = (RelativeLayout) itemView.findViewById(R.id.reletiveparentLayout);
        }
    }
}
