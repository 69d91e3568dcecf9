/*
 * Binds a list of Item values to WearableListView rows. onCreateViewHolder inflates item_list and
 * keeps its three views in an ItemViewHolder. onBindViewHolder then copies the icon, title and
 * name of the item at that position into them. The list is the caller's own object, stored without
 * a copy.
 */
package com.selreren.wear;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selreren.R;

import java.util.List;

/**
 * Rows of the watch's pass list: the pass's icon, title and name.
 */
public class Adapter extends WearableListView.Adapter {
    private final List<Item> items;
    private final LayoutInflater inflater;

    public Adapter(Context context, List<Item> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(inflater.inflate(R.layout.item_list, parent, false));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ItemViewHolder instances.
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        Item item = items.get(position);
        itemHolder.ivIcon.setImageBitmap(item.getIcon());
        itemHolder.tvTitle.setText(item.getTitle());
        itemHolder.tvName.setText(item.getName());
    }

    @Override
    public int getItemCount() {
        // The count follows the list's size at each call.
        return items.size();
    }

    /**
     * Looks the views up once per holder, so binding a reused row needs no findViewById calls.
     */
    static class ItemViewHolder extends WearableListView.ViewHolder {
        private final ImageView ivIcon;
        private final TextView tvTitle;
        private final TextView tvName;

        ItemViewHolder(View itemView) {
            super(itemView);
            ivIcon = (ImageView) itemView.findViewById(R.id.ivIcon);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
        }
    }
}
