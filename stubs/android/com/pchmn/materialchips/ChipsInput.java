/*
 * Stand-in for MaterialChipsInput's com.pchmn.materialchips.ChipsInput, the chip input of the CC and
 * BCC screens. It holds a list (RecyclerView, id chips_recycler) of chips, each with a label and an
 * info, followed by the typing field (ChipsInputEditText). Tapping a chip removes it. Listeners hear
 * of typed text, added and removed chips. Members are those the screens call.
 */
package com.pchmn.materialchips;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pchmn.materialchips.model.ChipInterface;
import com.pchmn.materialchips.views.ChipsInputEditText;

import de.dalnolio.smaccloud.R;

import java.util.ArrayList;
import java.util.List;

public class ChipsInput extends LinearLayout {

    public interface ChipsListener {
        void onChipAdded(ChipInterface chip, int newSize);

        void onChipRemoved(ChipInterface chip, int newSize);

        void onTextChanged(CharSequence text);
    }

    private static class Chip implements ChipInterface {
        private final String label;
        private final Object info;

        Chip(String label, Object info) {
            this.label = label;
            this.info = info;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public Object getInfo() {
            return info;
        }
    }

    private static final int TYPE_CHIP = 0, TYPE_EDIT = 1;

    private final List<ChipInterface> chips = new ArrayList<>();
    private final List<ChipsListener> listeners = new ArrayList<>();
    private final ChipsInputEditText editText;
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    public ChipsInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        editText = new ChipsInputEditText(context);
        editText.setSingleLine(true);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                for (ChipsListener listener : new ArrayList<>(listeners))
                    listener.onTextChanged(s);
            }
        });

        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                return position < chips.size() ? TYPE_CHIP : TYPE_EDIT;
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = viewType == TYPE_EDIT ? editText : new TextView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
                if (holder.getItemViewType() != TYPE_CHIP)
                    return;
                TextView chipView = (TextView) holder.itemView;
                int padding = Math.round(8 * getResources().getDisplayMetrics().density);
                chipView.setPadding(padding, padding / 2, padding, padding / 2);
                chipView.setText(chips.get(position).getLabel() + "  \u2715");
                // A tap anywhere on the chip removes it, whereas in the library a chip is removed
                // through its own delete icon.
                chipView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = holder.getAdapterPosition();
                        if (index >= 0 && index < chips.size())
                            removeChipAt(index);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return chips.size() + 1;
            }
        };

        RecyclerView recycler = new RecyclerView(context);
        recycler.setId(R.id.chips_recycler);
        // Chips are stacked one per full-width row, with the typing field in the last row. In the
        // library they flow side by side.
        recycler.setLayoutManager(new LinearLayoutManager(context));
        // Without change animations the one typing field is never shown twice.
        recycler.setItemAnimator(null);
        recycler.setAdapter(adapter);
        addView(recycler, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addChipsListener(ChipsListener listener) {
        listeners.add(listener);
    }

    /** Adds a chip and clears the typing field. */
    public void addChip(String label, String info) {
        ChipInterface chip = new Chip(label, info);
        chips.add(chip);
        adapter.notifyItemInserted(chips.size() - 1);
        editText.getText().clear();
        for (ChipsListener listener : new ArrayList<>(listeners))
            listener.onChipAdded(chip, chips.size());
    }

    public List<ChipInterface> getSelectedChipList() {
        return new ArrayList<>(chips);
    }

    /** Removes every chip whose info equals the given one. */
    public void removeChipByInfo(Object info) {
        for (int i = chips.size() - 1; i >= 0; i--) {
            Object chipInfo = chips.get(i).getInfo();
            if (info == null ? chipInfo == null : info.equals(chipInfo))
                removeChipAt(i);
        }
    }

    private void removeChipAt(int index) {
        ChipInterface chip = chips.remove(index);
        adapter.notifyItemRemoved(index);
        for (ChipsListener listener : new ArrayList<>(listeners))
            listener.onChipRemoved(chip, chips.size());
    }
}
