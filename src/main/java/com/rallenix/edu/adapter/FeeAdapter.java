/*
 * Lists fee transactions as cards with a collapsible details section, marking each as complete
 * (green check, receipt button that opens the receipt URL in WebViewActivity) or incomplete
 * (yellow exclamation, receipt hidden). When built as selectable, selected positions are kept in a
 * SparseBooleanArray: toggleSelection and selectNone change it and ask for a rebind, and
 * onBindViewHolder then paints each card green or white from it. Expanding and collapsing share
 * one height animation built by slideAnimator, and every bind resets a row to collapsed.
 */
package com.rallenix.edu.adapter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.activity.WebViewActivity;
import com.rallenix.edu.model.FeeViewModel;

import java.util.ArrayList;

public class FeeAdapter extends RecyclerView.Adapter<FeeAdapter.FeeViewHolder> {
    private Context context;
    private ArrayList<FeeViewModel> transactionList;
    public ClickListener clickListener;
    /**
     * Selected rows keyed by adapter position; a key is present only while selected, so its size
     * is the selection count.
     */
    private SparseBooleanArray selectedItems;
    private boolean isSelectable;
    /**
     * Position last passed to toggleSelection, or -1; set back to -1 once that row is rebound.
     */
    private int currentSelection = -1;
    /**
     * Read once to choose between setBackgroundDrawable and setBackground below.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    public FeeAdapter(Context context, ArrayList<FeeViewModel> transactionList, boolean isSelectable) {
        this.transactionList = transactionList;
        this.context = context;
        this.isSelectable = isSelectable;
        selectedItems = new SparseBooleanArray();
    }

    @Override
    public FeeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_fee, viewGroup, false);
        return new FeeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FeeViewHolder holder, final int position) {
        final FeeViewModel transaction = transactionList.get(position);

        // initialize item view
        holder.textViewAmount.setText(String.valueOf(transaction.getAmount()));
        holder.textViewDescription.setText(String.valueOf(transaction.getDescription()));
        holder.textViewNames.setText(transaction.getParticularsNameString());
        holder.textViewAmounts.setText(transaction.getParticularsAmountString());
        holder.textViewReceipt.setText(String.valueOf(transaction.getReceiptNo()));
        holder.textViewFeeType.setText(transaction.getFeeType());

        // customize item view
        if (!transaction.getComplete()) {
            // Incomplete fees hide the receipt section and get a yellow exclamation badge;
            // complete ones show the receipt and a green check.
            holder.linearLayoutReceipt.setVisibility(View.GONE);
            holder.imageViewFee.setImageResource(R.drawable.ic_exclamation);

            holder.cardViewParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelection(position);
                }
            });
            // setBackground exists only from API 16 (JELLY_BEAN), so older devices use
            // setBackgroundDrawable.
            if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                holder.imageViewFee.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.round_yellow));
            } else {
                holder.imageViewFee.setBackground(ContextCompat.getDrawable(context, R.drawable.round_yellow));
            }
        } else {
            holder.linearLayoutReceipt.setVisibility(View.VISIBLE);
            holder.imageViewFee.setImageResource(R.drawable.ic_done);

            if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                holder.imageViewFee.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.round_green));
            } else {
                holder.imageViewFee.setBackground(ContextCompat.getDrawable(context, R.drawable.round_green));
            }

            // Opens the receipt in WebViewActivity, passing its URL under the "URL" extra.
            holder.imageButtonReceipt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("URL", transaction.getReceiptUrl());
                    context.startActivity(intent);
                }
            });
        }
        // Holders are recycled, so every bind restarts with details collapsed and the button
        // reading show more; a holder expanded for one fee would otherwise stay open for the next.
        collapse(holder.linearLayoutExpandCollapse);
        holder.buttonExpandCollapse.setText(context.getResources().getString(R.string.show_more));
        holder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_collapse, 0, 0, 0);

        holder.buttonExpandCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility is the expanded state: expand sets VISIBLE at once, while collapse
                // sets GONE only when its animation ends.
                if (holder.linearLayoutExpandCollapse.getVisibility() == View.GONE) {
                    expand(holder.linearLayoutExpandCollapse);
                    holder.buttonExpandCollapse.setText(context.getResources().getString(R.string.show_less));
                    holder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand, 0, 0, 0);
                } else {
                    collapse(holder.linearLayoutExpandCollapse);
                    holder.buttonExpandCollapse.setText(context.getResources().getString(R.string.show_more));
                    holder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_collapse, 0, 0, 0);
                }
            }
        });

        holder.cardViewParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing while no ClickListener is set.
                if (clickListener == null) return;
                clickListener.onItemClick(v, transaction, position);
            }
        });

        // Selection coloring is applied only for selectable adapters; otherwise the card
        // background is left untouched.
        if (isSelectable) {
            toggleCheckedIcon(holder, position);
        }
    }

    /**
     * Paints the card light green when the position is selected and white otherwise, and clears
     * currentSelection once the row it names is redrawn.
     */
    private void toggleCheckedIcon(FeeViewHolder holder, int position) {
        if (selectedItems.get(position, false)) {
            holder.cardViewParent.setBackgroundColor(context.getResources().getColor(R.color.greenLighten3));
            if (currentSelection == position) {
                resetCurrentIndex();
            }
        } else {
            holder.cardViewParent.setBackgroundColor(context.getResources().getColor(R.color.white));
            if (currentSelection == position) {
                resetCurrentIndex();
            }
        }
    }

    /**
     * Flips the entry for pos: selecting stores true, deselecting deletes the key instead of
     * storing false, which keeps getSelectedItemCount exact. Only that row is rebound so its color
     * updates; toggling 4 twice leaves the count at 0.
     */
    public void toggleSelection(int pos) {
        currentSelection = pos;
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Copies the selected keys in ascending position order, since SparseBooleanArray keeps keys
     * sorted; toggling 5 then 2 yields [2, 5].
     */
    public ArrayList<Integer> getSelectedItems() {
        ArrayList<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    /**
     * Returns the adapter's own list, not a copy; changes made through it need a notify call to
     * appear.
     */
    public ArrayList<FeeViewModel> getAllItems() {
        return transactionList;
    }

    public void resetCurrentIndex() {
        currentSelection = -1;
    }

    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(View v, FeeViewModel transaction, int pos);
    }

    /**
     * Clears every selection and rebinds all rows so selectable cards turn white again.
     */
    public void selectNone() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.transactionList.size();
    }

    /**
     * Shows the layout, measures its natural height with unspecified width and height so nothing
     * limits it, then animates the height from 0 to that value; content measuring 240 px grows
     * from 0 to 240.
     */
    private void expand(LinearLayout linearLayout) {
        linearLayout.setVisibility(View.VISIBLE);
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        linearLayout.measure(widthSpec, heightSpec);
        ValueAnimator valueAnimator = slideAnimator(0, linearLayout.getMeasuredHeight(), linearLayout);
        valueAnimator.start();
    }

    /**
     * Animates from the current on-screen height down to 0 and sets GONE only at the end, so the
     * layout stays visible while it slides. On a row not yet laid out getHeight is 0, so the
     * animation runs from 0 to 0 and just hides it.
     */
    private void collapse(final LinearLayout collapsibleLayout) {
        int finalHeight = collapsibleLayout.getHeight();
        ValueAnimator valueAnimator = slideAnimator(finalHeight, 0, collapsibleLayout);
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                collapsibleLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.start();
    }

    /**
     * Builds, but does not start, an animator that writes each animated int into the layout's
     * height; reassigning the params makes the view lay out again at that height.
     */
    private ValueAnimator slideAnimator(int start, int end, final LinearLayout collapsibleLayout) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = collapsibleLayout.getLayoutParams();
                layoutParams.height = value;
                collapsibleLayout.setLayoutParams(layoutParams);
            }
        });
        return valueAnimator;
    }


    /**
     * Looks up each row's views once when the row is inflated, so binding only sets their
     * contents.
     */
    class FeeViewHolder extends RecyclerView.ViewHolder {
        TextView textViewDescription, textViewFeeType, textViewAmount, textViewNames, textViewAmounts, textViewReceipt;
        ImageView imageViewFee;
        LinearLayout linearLayoutExpandCollapse, linearLayoutReceipt;
        CardView cardViewParent;
        Button buttonExpandCollapse;
        ImageButton imageButtonReceipt;

        FeeViewHolder(View itemView) {
            super(itemView);
            cardViewParent = itemView.findViewById(R.id.cardViewParent);
            textViewDescription = itemView.findViewById(R.id.textViewDescription);
            textViewFeeType = itemView.findViewById(R.id.textViewFeeType);
            imageViewFee = itemView.findViewById(R.id.imageViewFee);
            linearLayoutExpandCollapse = itemView.findViewById(R.id.linearLayoutExpandCollapse);
            textViewAmount = itemView.findViewById(R.id.textViewAmount);
            textViewNames = itemView.findViewById(R.id.textViewNames);
            textViewAmounts = itemView.findViewById(R.id.textViewAmounts);
            buttonExpandCollapse = itemView.findViewById(R.id.buttonExpandCollapse);
            imageButtonReceipt = itemView.findViewById(R.id.imageButtonReceipt);
            textViewReceipt = itemView.findViewById(R.id.textViewReceipt);
            linearLayoutReceipt = itemView.findViewById(R.id.linearLayoutReceipt);
        }
    }
}
