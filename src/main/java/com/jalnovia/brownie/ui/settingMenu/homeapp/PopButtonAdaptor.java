/*
 * Binds a list of UIButton items to rows that each show a button's name, and reports row taps to a
 * single listener set from outside. The adapter keeps the list it was given, and swapItems
 * replaces that list's contents in place. It uses a DiffUtil result so the RecyclerView animates
 * only the rows that changed. Each ViewHolder installs its click handler once, at creation, and
 * reads the listener field only when a tap happens, so a listener set later still receives taps.
 */
package com.jalnovia.brownie.ui.settingMenu.homeapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.ui.model.UIButton;

import java.util.List;

public class PopButtonAdaptor extends RecyclerView.Adapter<PopButtonAdaptor.ViewHolder> {
    private List<UIButton> mUIButtons;
    private Context mContext;
    private OnItemClickListener mClickListener;
    private Context getContext() {
        return mContext;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public PopButtonAdaptor(Context context, List<UIButton> uiButtons) {
        mUIButtons = uiButtons;
        mContext = context;
    }

    public void setOnItemClickListener(PopButtonAdaptor.OnItemClickListener listener) {
        mClickListener = listener;
    }

    /**
     * The diff is computed while mUIButtons still holds the old items, because clearing first
     * would compare against an empty list. The new items are then copied into the same list
     * object, so the adapter keeps its own list rather than the caller's.
     */
    public void swapItems(List<UIButton> uiButtons) {
        PopButtonDiffUtils callback = new PopButtonDiffUtils(this.mUIButtons, uiButtons);
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback);
        this.mUIButtons.clear();
        this.mUIButtons.addAll(uiButtons);
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public PopButtonAdaptor.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.item_pop_button, parent, false);
        return new ViewHolder(mContext, itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position){
        UIButton uiButton = mUIButtons.get(position);
        viewHolder.popButtonName.setText(uiButton.getName());
    }

    @Override
    public int getItemCount(){
        return mUIButtons.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView popButtonName;
        private Context context;

        public ViewHolder(final Context context, final View itemView) {
            super(itemView);
            popButtonName = (TextView) itemView.findViewById(R.id.pop_button_name);
            this.context = context;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null) {
                        // getAdapterPosition returns NO_POSITION when the row's item was removed,
                        // or when the adapter changed and layout has not caught up. Such taps are
                        // dropped rather than reported with a stale index.
                        final int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            mClickListener.onItemClick(itemView, pos);
                        }
                    }
                }
            });
        }
    }
}
