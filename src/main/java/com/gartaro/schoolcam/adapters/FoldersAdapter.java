/*
 * Renders a mixed list of folder rows in a RecyclerView: section headers, a "choose folder" row
 * that shows the signed-in cloud service's icon, and plain folder rows. Each item's type ordinal
 * is used as the view type. onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder casts the holder back by the same ordinal. Clicks on choose-folder and
 * normal-folder rows are passed to the FolderSelectedListener with the bound item. Headers get no
 * click listener.
 */
package com.gartaro.schoolcam.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartaro.schoolcam.R;
import com.gartaro.schoolcam.app.SchoolCamApp;
import com.gartaro.schoolcam.managers.ServiceManager;
import com.gartaro.schoolcam.model.FolderItem;

import java.util.ArrayList;

public class FoldersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept by reference, not copied; positions index straight into it for view types, binding and
     * count, so callers that change it must notify the adapter afterwards.
     */
    private ArrayList<FolderItem> itemList;
    /**
     * Receives clicks from both clickable row kinds; must be non-null before any such row is
     * clicked.
     */
    private FolderSelectedListener folderSelectedListener;

    public FoldersAdapter(ArrayList<FolderItem> itemList, FolderSelectedListener folderSelectedListener) {
        this.itemList = itemList;
        this.folderSelectedListener = folderSelectedListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType comes from getItemViewType, which returns the item's ItemType ordinal, so
        // comparing against each constant's ordinal picks the layout for that type.
        if (viewType == FolderItem.ItemType.HEADER.ordinal()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder_section, parent, false);
            return new ViewHolderHeader(view);
        } else if (viewType == FolderItem.ItemType.CHOOSE_FOLDER.ordinal()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choose_folder, parent, false);
            return new ViewHolderChooseFolder(view);
        } else if (viewType == FolderItem.ItemType.NORMAL_FOLDER.ordinal()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gdrive_picker_item, parent, false);
            return new ViewHolderNormalFolder(view);
        } else {
            // Reached for any ordinal other than the three handled types, for example if ItemType
            // gains a constant that has no layout here.
            throw new RuntimeException("The type has to be valid");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Declared final so the anonymous click listeners below can capture the item bound at this
        // position.
        final FolderItem item = itemList.get(position);

        if (holder.getItemViewType() == FolderItem.ItemType.HEADER.ordinal()) {
            ViewHolderHeader viewHolder = (ViewHolderHeader) holder;
            viewHolder.tvTitle.setText(item.title);

            // Visibility is set in both branches because holders are recycled: a header that hid
            // its subtitle could otherwise be reused for one that has a subtitle and keep it
            // hidden.
            if (item.subtitle != null) {
                viewHolder.tvSubtitle.setVisibility(View.VISIBLE);
                viewHolder.tvSubtitle.setText(item.subtitle);
            } else {
                viewHolder.tvSubtitle.setVisibility(View.GONE);
            }

        } else if (holder.getItemViewType() == FolderItem.ItemType.CHOOSE_FOLDER.ordinal()) {
            ViewHolderChooseFolder viewHolder = (ViewHolderChooseFolder) holder;
            viewHolder.tvTitle.setText(item.title);

            // Read at bind time, so a change of service shows after the row is rebound; GOOGLE
            // gets the Drive icon and every other value, NOTHING included, gets the Dropbox icon.
            int loginService = SchoolCamApp.getInstance().getPrefs().getLoginService();
            viewHolder.ivService.setImageResource(loginService == ServiceManager.GOOGLE ? R.drawable.icon_gd : R.drawable.icon_dropbox);

            // A fresh listener on each bind replaces the recycled holder's old one, so a click
            // always reports the item now shown.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    folderSelectedListener.onFolderItemClick(item);
                }
            });

        } else if (holder.getItemViewType() == FolderItem.ItemType.NORMAL_FOLDER.ordinal()) {
            ViewHolderNormalFolder viewHolder = (ViewHolderNormalFolder) holder;
            viewHolder.tvTitle.setText(item.title);

            viewHolder.ivFolder.setImageResource(R.drawable.ic_folder_black_24dp);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    folderSelectedListener.onFolderItemClick(item);
                }
            });
        }
    }

    @Override
    public int getItemCount () {
        return itemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Ties each position's view type to its item's type, which both onCreateViewHolder and
        // onBindViewHolder rely on.
        return itemList.get(position).type.ordinal();
    }

    static class ViewHolderHeader extends RecyclerView.ViewHolder {

        TextView tvTitle;
        TextView tvSubtitle;

        ViewHolderHeader(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvSubtitle = view.findViewById(R.id.tvSubtitle);
        }
    }

    static class ViewHolderChooseFolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        ImageView ivService;

        ViewHolderChooseFolder(View view) {
            super(view);
            // The choose-folder and normal-folder layouts share the itemText and itemIcon ids, so
            // both holders look up the same ids.
            tvTitle = view.findViewById(R.id.itemText);
            ivService = view.findViewById(R.id.itemIcon);
        }
    }

    static class ViewHolderNormalFolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        ImageView ivFolder;

        ViewHolderNormalFolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.itemText);
            ivFolder = view.findViewById(R.id.itemIcon);
        }
    }

    /**
     * Implemented by the screen that owns the list; it gets the clicked FolderItem, whether that
     * row is the choose-folder row or a normal folder.
     */
    public interface FolderSelectedListener {
        void onFolderItemClick(FolderItem item);
    }
}
