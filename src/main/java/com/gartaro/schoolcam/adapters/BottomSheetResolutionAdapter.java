/*
 * Binds a list of resolution items to checkable rows and forwards each row tap to the listener
 * given at construction. The adapter keeps the very list it was handed, so it reads whatever that
 * list holds at bind time.
 */
package com.gartaro.schoolcam.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartaro.schoolcam.R;
import com.gartaro.schoolcam.model.ResolutionItem;

import java.util.List;
import java.util.Locale;

/**
 * Rows of the resolution sheet: one "width x height" per size, the current one checked. A tap
 * reports the row's item to the listener.
 */
public class BottomSheetResolutionAdapter extends RecyclerView.Adapter<BottomSheetResolutionAdapter.ViewHolder> {

    private List<ResolutionItem> itemList;
    private OnResolutionItemClickListener listener;

    public BottomSheetResolutionAdapter(List<ResolutionItem> itemList, OnResolutionItemClickListener listener) {
        this.itemList = itemList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_resolution, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The item is final so the click listener created below captures this row's item;
        // rebinding a recycled holder replaces its listener, so a tap reports the item last bound
        // to that row.
        final ResolutionItem item = itemList.get(position);
        // Locale.US keeps the digits plain whatever the device language; a 1920 by 1080 size reads
        // "1920 x 1080".
        holder.tvResolution.setText(String.format(Locale.US, "%d x %d", item.size.width, item.size.height));
        // Only items whose isCurrent is true show a check, so the list marks as many rows as the
        // data marks current.
        holder.tvResolution.setChecked(item.isCurrent);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        CheckedTextView tvResolution;

        ViewHolder(View itemView) {
            super(itemView);
            tvResolution = itemView.findViewById(R.id.tvResolution);
        }
    }
}
