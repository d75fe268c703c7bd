/*
 * Renders one card per map entry of subscription plans, each with the plan name, a bulleted
 * feature list and price rows built from that entry's SkuDetails list. Card order follows the
 * map's key order, because onBindViewHolder turns a position into the key at that index. A
 * one-element list is drawn as the free plan. Otherwise element 0 feeds the monthly row and
 * element 1 the yearly row, and each row is tagged with its SkuDetails. currentPlanId and
 * isPlanActive decide which row is marked as current and whether it gets a check or a warning
 * icon, while showPlanStatusString decides whether other cards show an upgrade or downgrade label.
 * A click on a price row is forwarded to PlanClickListener with the adapter position and the row
 * view.
 */
package de.dalnolio.smaccloud.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.SkuDetails;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Helper;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * This Adapter use to show all subscription plans
 */
public class UpgradeSubscriptionPlanRecyclerAdapter extends RecyclerView.Adapter<UpgradeSubscriptionPlanRecyclerAdapter.PlanViewHolder> {
    /**
     * The keys serve only for ordering and lookup by position. Each value list holds either one
     * entry (free card) or at least two entries (monthly at index 0, yearly at index 1).
     */
    private LinkedHashMap<String, List<SkuDetails>> planDetailArrayList;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Compared exactly against SkuDetails.productId, and passed to Helper.getPlanName and
     * Helper.getPlanFeatures. The free-card branch instead checks whether it contains "free".
     */
    private String currentPlanId;
    /**
     * isPlanActive picks a check icon or a warning icon for the current plan's row.
     * showPlanStatusString decides whether non-current cards show or hide their upgrade/downgrade
     * label.
     */
    private boolean showPlanStatusString, isPlanActive;
    /**
     * Stays null until setClickListener is called. Until then, price-row clicks are ignored.
     */
    private PlanClickListener clickListener;

    public UpgradeSubscriptionPlanRecyclerAdapter(Context context, LinkedHashMap<String,
            List<SkuDetails>> planDetailArrayList, String planId, boolean isPlanActive, boolean isShowPlanStatusString) {
        this.context = context;
        this.planDetailArrayList = planDetailArrayList;
        this.currentPlanId = planId;
        this.isPlanActive = isPlanActive;
        this.showPlanStatusString = isShowPlanStatusString;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Show status of Paln
     *
     * @param planType plan type like Free, Standard etc
     * @return plan status for a each plan(Show 'Current plan', 'Upgrade to', 'Downgrade to', etc.)
     */
    private String setPlanStatusString(String planType) {
        // Both sides are display names from Helper.getPlanName, so planType must come from the
        // same call (as at the caller). Example: if the current name is the standard label, a
        // planType of free or crypto gives "downgrade to" and any other gives "upgrade to". If the
        // current plan is free or crypto, every other plan reads "upgrade to". Any other current
        // plan makes every other plan read "downgrade to".
        String currentPlan = Helper.getPlanName(context, currentPlanId);
        if (planType.equals(currentPlan)) {
            return context.getString(R.string.label_current_plan);
        } else if (currentPlan.equals(context.getString(R.string.label_free)) ||
                currentPlan.equals(context.getString(R.string.label_plan_crypto))) {
            return context.getString(R.string.label_upgrade_to);
        } else if (currentPlan.equals(context.getString(R.string.label_plan_standard))) {
            if (planType.equals(context.getString(R.string.label_free)) ||
                    planType.equals(context.getString(R.string.label_plan_crypto))) {
                return context.getString(R.string.label_downgrade_to);
            } else {
                return context.getString(R.string.label_upgrade_to);
            }
        } else {
            return context.getString(R.string.label_downgrade_to);
        }
    }

    @Override
    public int getItemCount() {
        // One card per map key, including keys whose list is null or empty; those cards keep
        // whatever the holder last showed.
        return planDetailArrayList.size();
    }

    /**
     * set listener to the plan item
     *
     * @param clickListener plan listener
     */
    public void setClickListener(PlanClickListener clickListener) {
        this.clickListener = clickListener;
        // Forces every visible card to rebind. The holders read clickListener at click time, not
        // at bind time.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull PlanViewHolder holder, int position) {
        // Builds a key array on each bind and picks the key at this position. Example: for keys
        // inserted as a, b, c, position 1 gives the list stored under b.
        List<SkuDetails> mlist = planDetailArrayList.get(planDetailArrayList.keySet().toArray()[position]);
        if (mlist != null && !mlist.isEmpty()) {
            holder.planNameText.setText(Helper.getPlanName(context, mlist.get(0).productId));

            // Create Plan Features list
            StringBuilder stringBuilder = new StringBuilder();
            // Features depend on both this card's product and the current plan id, so the same
            // card can list different features for different users.
            List<String> follow = Helper.getPlanFeatures(context, mlist.get(0).productId, currentPlanId);
            for (String item : follow) {
                // Each feature becomes one line of the form "•", tab, feature text, newline.
                stringBuilder.append("\u2022").append("\t").append(item).append("\n");
            }
            holder.planFeaturesText.setText(stringBuilder);

            // A single entry is the free plan
            if (mlist.size() == 1) {
                // Create free plan item
                holder.planNameText.setBackgroundResource(R.drawable.gray_gradient_background);
                holder.monthlyPriceText.setText(context.getString(R.string.label_free));
                holder.monthlyPriceDescription.setText(context.getString(R.string.label_upgrade_your_subscription));
                holder.monthlyPriceDescription.setTextColor(Color.RED);
                holder.monthlyPriceDescription.setVisibility(View.VISIBLE);
                // The tag lets the click listener recover the SkuDetails from the clicked row
                // view.
                holder.monthlyPriceRow.setTag(mlist.get(0));
                // Uses a substring test on the id, not the name comparison used for paid plans.
                if (currentPlanId.contains("free")) {
                    holder.planStatusText.setText(context.getString(R.string.label_current_plan));
                    holder.monthlyStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_circle_select));
                    holder.monthlyPriceRow.setVisibility(View.VISIBLE);
                    holder.yearlyPriceRow.setVisibility(View.GONE);
                } else {
                    // Hide the free plan option if current plan is not free
                    holder.planStatusText.setVisibility(View.INVISIBLE);
                    // The card stays in the list, but its price rows are removed and the status
                    // text keeps its space while invisible.
                    holder.monthlyPriceRow.setVisibility(View.GONE);
                    holder.yearlyPriceRow.setVisibility(View.GONE);
                }
            } else {
                holder.planNameText.setBackgroundResource(R.drawable.button_gradient);
                // Create plan item with monthly and yearly price
                holder.monthlyPriceText.setText(mlist.get(0).priceText + " / " + context.getString(R.string.label_month));
                holder.monthlyPriceDescription.setVisibility(View.GONE);
                // Reads index 1, so a paid entry must hold at least two SkuDetails.
                holder.yearlyPriceText.setText(mlist.get(1).priceText + " / " + context.getString(R.string.label_year));
                // Both price rows are shown again, as a recycled holder may come from the hidden
                // free plan row.
                holder.monthlyPriceRow.setVisibility(View.VISIBLE);
                holder.yearlyPriceRow.setVisibility(View.VISIBLE);
                // An exact product id match marks this card as current. Which of the two ids
                // matched decides whether the monthly row or the yearly row gets the status icon.
                if (mlist.get(0).productId.equals(currentPlanId) || mlist.get(1).productId.equals(currentPlanId)) {
                    holder.planStatusText.setVisibility(View.VISIBLE);
                    holder.planStatusText.setText(context.getString(R.string.label_current_plan));
                    if (mlist.get(0).productId.equals(currentPlanId)) {
                        // Check if the plan month plan is active
                        if (isPlanActive) {
                            holder.monthlyStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_circle_select));
                            holder.monthlyStatusIcon.setColorFilter(Color.WHITE);
                            holder.monthlyPriceText.setTextColor(Color.WHITE);
                        } else {
                            // An inactive current plan gets a red-tinted warning icon, while its
                            // price text stays white.
                            holder.monthlyStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_warning_black_24dp));
                            holder.monthlyStatusIcon.setColorFilter(Color.RED);
                            holder.monthlyPriceText.setTextColor(Color.WHITE);
                        }
                    } else {
                        // Check if the plan yearly plan is active
                        if (isPlanActive) {
                            holder.yearlyStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_circle_select));
                            holder.yearlyStatusIcon.setColorFilter(Color.WHITE);
                            holder.yearlyPriceText.setTextColor(Color.WHITE);
                        } else {
                            holder.yearlyStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_warning_black_24dp));
                            holder.yearlyStatusIcon.setColorFilter(Color.RED);
                            holder.yearlyPriceText.setTextColor(Color.WHITE);
                        }
                    }
                } else if (Helper.getPlanName(context, mlist.get(0).productId).equals(Helper.getPlanName(context, currentPlanId))) {
                    holder.planStatusText.setVisibility(View.VISIBLE);
                    holder.planStatusText.setText(context.getString(R.string.label_current_plan));
                    if (isPlanActive) {
                        holder.monthlyStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_circle_select));
                        holder.monthlyStatusIcon.setColorFilter(Color.WHITE);
                        holder.monthlyPriceText.setTextColor(Color.WHITE);
                    } else {
                        holder.monthlyStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_warning_black_24dp));
                        holder.monthlyStatusIcon.setColorFilter(Color.RED);
                        holder.monthlyPriceText.setTextColor(Color.RED);
                    }
                } else {
                    // Card is not the current plan: it shows the computed upgrade/downgrade label
                    // only when enabled, and both rows get the deselect icon.
                    if (showPlanStatusString) {
                        holder.planStatusText.setVisibility(View.VISIBLE);
                        holder.planStatusText.setText(setPlanStatusString(Helper.getPlanName(context, mlist.get(0).productId)));
                    } else {
                        holder.planStatusText.setVisibility(View.GONE);
                    }
                    holder.monthlyStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_circle_deselect));
                    holder.yearlyStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_circle_deselect));
                }

                // Tags are set in every paid-card branch, so clicks always carry the matching
                // SkuDetails.
                holder.monthlyPriceRow.setTag(mlist.get(0));
                holder.yearlyPriceRow.setTag(mlist.get(1));
            }
        }
    }

    @Override
    public PlanViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The parent is passed only for layout parameters. RecyclerView attaches the view itself.
        View view = inflater.inflate(R.layout.upgrade_subscription_plan_list_item_single, viewGroup, false);
        return new PlanViewHolder(view);
    }

    /**
     * Not static, so its click handlers read the adapter's clickListener field directly.
     */
    class PlanViewHolder extends RecyclerView.ViewHolder {
        // View elements
        TextView planStatusText, planNameText, planFeaturesText,
                monthlyPriceText, monthlyPriceDescription,
                yearlyPriceText, yearlyPriceDescription;
        ImageView monthlyStatusIcon, yearlyStatusIcon;
        TableRow monthlyPriceRow, yearlyPriceRow;

        private PlanViewHolder(View view) {
            super(view);
            // Every card root gets the same id, R.id.itemView.
            view.setId(R.id.itemView);
            planStatusText = view.findViewById(R.id.textPlanStatus);
            planNameText = view.findViewById(R.id.textPlanName);
            planFeaturesText = view.findViewById(R.id.textPlanFeatures);

            monthlyPriceRow = view.findViewById(R.id.layout_month_plan_price);
            monthlyStatusIcon = view.findViewById(R.id.img_monthly_plan_status);
            monthlyPriceText = view.findViewById(R.id.textMonthlyPlanPrice);
            monthlyPriceDescription = view.findViewById(R.id.textMonthlyPlanPriceDescription);

            yearlyPriceRow = view.findViewById(R.id.layout_yearly_plan_price);
            yearlyStatusIcon = view.findViewById(R.id.img_yearly_plan_status);
            yearlyPriceText = view.findViewById(R.id.textYearlyPlanPrice);
            yearlyPriceDescription = view.findViewById(R.id.textYearlyPlanPriceDescription);

            monthlyPriceRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        // getAdapterPosition() is passed as is; it is RecyclerView.NO_POSITION
                        // (-1) when the holder is no longer bound to an item.
                        clickListener.onPlanClick(getAdapterPosition(), view);
                    }
                }
            });

            yearlyPriceRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        clickListener.onPlanClick(getAdapterPosition(), view);
                    }
                }
            });

            // Runs after all child views are looked up, so the theme reaches the whole card.
            Helper.applyThemeToViews(view);
        }
    }

    /**
     * The view argument is the clicked price row. Its tag is the SkuDetails set during binding.
     */
    public interface PlanClickListener {
        void onPlanClick(int position, View view);
    }
}
