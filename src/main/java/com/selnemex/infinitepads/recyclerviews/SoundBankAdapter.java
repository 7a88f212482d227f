/*
 * Shows a list of SoundBank names in a RecyclerView, with the same selection highlighting as the
 * patch list. One int holds the selected position, so at most one row is coloured as selected.
 * Clicks report only the adapter position to a listener, and the owner moves the highlight with
 * setSelectedPosition. It reuses the patch browser's text colour resources.
 */
package com.selnemex.infinitepads.recyclerviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selnemex.infinitepads.R;
import com.selnemex.infinitepads.SoundBank;

import java.util.List;

/**
 * A custom RecyclerView adapter for soundbanks
 */

public class SoundBankAdapter extends RecyclerView.Adapter<SoundBankAdapter.SoundBankViewHolder> {

    private Context mContext;
    /**
     * Held by reference, not copied. Later edits by the caller are seen only after
     * notifyDataSetChanged, which setData calls.
     */
    private List<SoundBank> mData;
    /**
     * Stays at its old index when setData swaps in a new list, so a caller that wants no highlight
     * must pass NO_POSITION itself.
     */
    private int mSelectedPosition = RecyclerView.NO_POSITION; // used to determine if an item is currently selected
    /**
     * Read in onCreateViewHolder and captured by each holder. Setting it after holders exist
     * leaves those holders with the old or null listener.
     */
    private OnItemClickListener mOnItemClickListener;

    public static class SoundBankViewHolder extends RecyclerView.ViewHolder {
        private TextView mTextView;
        private ViewGroup mLayout;

        public SoundBankViewHolder(View v, final OnItemClickListener listener) {
            super(v);

            mTextView = v.findViewById(R.id.view_soundbank_tv);
            mLayout = v.findViewById(R.id.view_soundbank_layout);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // A holder whose row is being removed, or whose data change has not been
                        // laid out yet, returns NO_POSITION, and the click is ignored.
                        int index = getAdapterPosition();
                        if (index != RecyclerView.NO_POSITION) {
                            listener.onItemClick(index);
                        }
                    }
                }
            });
        }
    }

    public SoundBankAdapter(Context context, List<SoundBank> data) {
        mContext = context;
        mData = data;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @NonNull
    @Override
    public SoundBankViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_soundbank, parent, false);
        return new SoundBankViewHolder(v, mOnItemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull SoundBankViewHolder holder, int position) {
        SoundBank soundBank = mData.get(position);
        holder.mTextView.setText(soundBank.getName());

        // Visually indicate it's selected by coloring the relevant views accordingly
        holder.mLayout.setSelected(position == mSelectedPosition);
        // Set in both branches, because holders are recycled: a holder that drew the selected bank
        // must get the normal colour back when it shows another row.
        int color = (position == mSelectedPosition ?
                mContext.getResources().getColor(R.color.color_fragment_patch_browser_text_selected) :
                mContext.getResources().getColor(R.color.color_fragment_patch_browser_text)
        );
        holder.mTextView.setTextColor(color);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Notifying just the two affected rows avoids a full rebind. Going from 0 to 3 redraws row 0
     * without the highlight, then row 3 with it.
     */
    public void setSelectedPosition(int position) {
        int oldPosition = mSelectedPosition;
        mSelectedPosition = position;
        notifyItemChanged(oldPosition); // updates view at old position
        notifyItemChanged(mSelectedPosition); // updates view at new position
    }

    /**
     * Replaces the list and rebinds every row; the selection index is not cleared.
     */
    public void setData(List<SoundBank> data) {
        mData = data;
        notifyDataSetChanged();
    }
}
