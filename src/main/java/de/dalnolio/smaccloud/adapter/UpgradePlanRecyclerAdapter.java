/*
 * Shows in-app purchase plans from a list of SkuDetails, one card each, with a cleaned title, a
 * one-line description and a price button labelled per month. The plan whose productId equals
 * currentPlanId shows a stamp: themed as active when isPlanActive is true, otherwise red as
 * expired. Purchase taps go, with the adapter position, to a PlanClickListener set after
 * construction.
 */
package de.dalnolio.smaccloud.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.SkuDetails;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;

import java.util.List;

public class UpgradePlanRecyclerAdapter extends RecyclerView.Adapter<UpgradePlanRecyclerAdapter.PlanViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    private List<SkuDetails> planDetailArrayList;

    private String currentPlanId;
    private PlanClickListener clickListener;
    private boolean isPlanActive;

    class PlanViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, descriptionView, stampText;
        FrameLayout stampLayout;
        ImageView stampImage;
        Button purchaseButton;

        private PlanViewHolder(View itemView) {
            super(itemView);
            itemView.setId(R.id.itemView);
            titleView = itemView.findViewById(R.id.txtPlanTitle);
            descriptionView = itemView.findViewById(R.id.txtPlanDescription);
            stampLayout = itemView.findViewById(R.id.layoutStampImage);
            stampImage = itemView.findViewById(R.id.imgStampActive);
            stampText =  itemView.findViewById(R.id.txtStampActive);
            purchaseButton = itemView.findViewById(R.id.buttonPurchasePlan);
            // Set once per holder. It reads clickListener at tap time, so a listener set later
            // still works. getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the item
            // is removed or pending layout.
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onPlanSelected(getAdapterPosition(), purchaseButton);
                    }
                }
            });
            // Theming is applied only when the holder is created, not on each rebind.
            Helper.applyThemeToViews(itemView);

        }
    }

    public UpgradePlanRecyclerAdapter(Context context, List<SkuDetails> planDetailArrayList, String currentPlanId, boolean isPlanActive) {
        super();
        this.context = context;
        this.planDetailArrayList = planDetailArrayList;
        this.currentPlanId = currentPlanId;
        this.isPlanActive = isPlanActive;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return planDetailArrayList.size();
    }

    public void setClickListener(PlanClickListener clickListener) {
        this.clickListener = clickListener;
        // Rebinds every row, although the purchase handlers already read the field at tap time.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull PlanViewHolder holder, int position) {
        final SkuDetails planDetails = planDetailArrayList.get(position);
        // The greedy pattern removes everything from the first "(" to the last ")", so "Pro Plan
        // (Monthly)" becomes "Pro Plan" after trim.
        holder.titleView.setText(planDetails.title.replaceAll("\\(.*\\)", "").trim());
        // Newlines are removed rather than replaced with spaces, so "Line one\nLine two" shows as
        // "Line oneLine two".
        holder.descriptionView.setText(planDetails.description.replace("\n", ""));
        // The button shows the library's priceText, then " / ", then the label_month string.
        holder.purchaseButton.setText(planDetails.priceText + " / " + context.getString(R.string.label_month));
        // With a null currentPlanId, equals returns false and every stamp stays hidden.
        if (planDetails.productId.equals(currentPlanId)) {
            holder.stampLayout.setVisibility(View.VISIBLE);
            if (isPlanActive) {
                holder.stampText.setText(R.string.label_active);
                holder.stampText.setTextColor(Color.parseColor(PreferenceHelper.getThemeColor(context)));
                holder.stampImage.setColorFilter(Color.parseColor(PreferenceHelper.getThemeColor(context)));
            } else {
                holder.stampText.setText(R.string.label_expired);
                holder.stampText.setTextColor(Color.RED);
                holder.stampImage.setColorFilter(Color.RED);
            }
        } else {
            // Needed because a recycled holder may still show the stamp from the current plan's
            // row.
            holder.stampLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public PlanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.upgrade_plan_list_item_single, parent, false);
        return new PlanViewHolder(view);
    }

    /**
     * Receives the adapter position and the purchase button that was tapped.
     */
    public interface PlanClickListener {
        void onPlanSelected(int position, View view);
    }
}
