/*
 * Shows the upload queue as a grid of thumbnails under a header with a status line, a progress
 * bar, a file count and a start/stop button, and mirrors the queue manager held by SchoolCamApp.
 * While resumed the fragment registers itself as the manager's IQueue listener, and each callback
 * refreshes the header and the nested adapter. Most callbacks post their view work through
 * runOnUiThread. The adapter keeps edit-mode selection and the uploading row by position, so each
 * removal must shift those positions. Selected rows can be deleted through the manager or copied
 * into the public Pictures directory, and the host activity is told whenever the refreshed queue
 * is empty.
 */
package com.gartaro.schoolcam.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartaro.datasourceframework.assets.CommonFile;
import com.gartaro.schoolcam.R;
import com.gartaro.schoolcam.app.SchoolCamApp;
import com.gartaro.schoolcam.managers.IQueue;
import com.gartaro.schoolcam.managers.QueueManager;
import com.gartaro.schoolcam.model.SchoolCamFile;
import com.bumptech.glide.Glide;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnEmptyQueueListener}
 * interface.
 */
public class UploadQueueFragment extends Fragment implements IQueue {
    /**
     * Used as the log tag for file copies and as the name of the subfolder under Pictures that
     * saveSelectedItems writes to.
     */
    public static  String                 TAG        = "UploadCam";
    private static SimpleDateFormat       dateFormat = new SimpleDateFormat("MMMM dd yyyy, HH:mm", Locale.US);
    private        RecyclerView           mRecyclerView;
    private        OnEmptyQueueListener   mListener;
    private        ProgressBar            mHeaderSpinner;
    private        ProgressBar            mHeaderProgressBar;
    private        TextView               mHeaderStatus;
    private        TextView               mHeaderFilesInQueue;
    private        Button                 mHeaderButton;
    private        LinearLayout           mLlPremium;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public UploadQueueFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are looked up before updateHeader runs at the end of this method, because
        // updateHeader writes to all of them.
        View view = inflater.inflate(R.layout.fragment_upload_queue, container, false);

        mLlPremium = view.findViewById(R.id.llPremium);

        mRecyclerView = view.findViewById(R.id.recyclerView);
        setupRecyclerView(mRecyclerView);
        mHeaderSpinner = view.findViewById(R.id.spinner);
        setupSpinner(mHeaderSpinner);
        mHeaderProgressBar = view.findViewById(R.id.progressBar);
        setupProgressBar(mHeaderProgressBar);
        mHeaderStatus = view.findViewById(R.id.txtStatus);
        mHeaderFilesInQueue = view.findViewById(R.id.txtNumFiles);
        mHeaderButton = view.findViewById(R.id.btnHeader);

        mHeaderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button toggles: when the queue is idle it starts an upload, and in any other
                // state it stops it. The bar is reset first so that a new run does not show the
                // last file's percentage.
                if (SchoolCamApp.getInstance().getQueueManager().getStatus() == QueueManager.QueueStatus.IDLE) {
                    mHeaderProgressBar.setProgress(0);
                    // Only the NO_WIFI result gives feedback here. Other start results leave the
                    // header to the listener callbacks.
                    if (SchoolCamApp.getInstance().getQueueManager().startUpload() == QueueManager.StartResult.NO_WIFI) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle).create();
                        alertDialog.setTitle(R.string.title_queue_error);
                        alertDialog.setMessage(getString(R.string.no_wifi_error_message));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                                getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                }
                else {
                    SchoolCamApp.getInstance().getQueueManager().stopUpload();
                }
            }
        });

        updateHeader(SchoolCamApp.getInstance().getQueueManager().getStatus(), 0);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at attach time with a message
            // naming it, not later at the first onEmptyQueue call.
            mListener = (OnEmptyQueueListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnEmptyQueueListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is tied to onResume and released in onPause, so queue events only reach
        // this fragment while it is in the foreground.
        SchoolCamApp.getInstance().getQueueManager().setListener(this);
        // The premium banner is hidden for the pro version and shown otherwise. This is rechecked
        // on every resume.
        if (SchoolCamApp.getInstance().isProVersion()) {
            mLlPremium.setVisibility(View.GONE);
        }
        else {
            mLlPremium.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Only an IllegalArgumentException whose message says the receiver was not registered
            // is swallowed and logged. Any other one is rethrown.
            SchoolCamApp.getInstance().getQueueManager().setListener(null);
        } catch (IllegalArgumentException e) {
            if (e.getMessage().contains("Receiver not registered")) {
                // Ignore this exception. This is exactly what is desired
                Log.w(SchoolCamApp.TAG, "Tried to unregister the reciver when it's not registered");
            } else {
                // unexpected, re-throw
                throw e;
            }
        }
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // Two columns in portrait and three in landscape. Since the view is rebuilt on rotation,
        // the count follows the current orientation.
        int columns = 2;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columns = 3;
        }

        recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), columns));
        recyclerView.setAdapter(new SchoolCamFileRecyclerViewAdapter(getActivity(),
                getQueueItems()));


    }

    private void setupSpinner(ProgressBar spinner) {
        Drawable drawable = spinner.getIndeterminateDrawable();
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
    }

    private void setupProgressBar(ProgressBar progressBar) {
        Drawable drawable = progressBar.getProgressDrawable();
        // SRC_ATOP paints white over the drawable's opaque pixels, so the header progress track
        // shows in white.
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    }


    /**
     * The progress value is already a percentage: callers pass 0, or the manager's fraction times
     * 100.
     */
    private void updateHeader(QueueManager.QueueStatus status, int progress) {
        Resources res = getResources();

        if (status == QueueManager.QueueStatus.UPLOADING) {
            mHeaderSpinner.setVisibility(View.VISIBLE);
            mHeaderProgressBar.setVisibility(View.VISIBLE);
            mHeaderProgressBar.setProgress(progress);

            mHeaderStatus.setText(R.string.uploading);
            mHeaderButton.setText(R.string.stop);
        }
        else {
            // INVISIBLE rather than GONE keeps the spinner and bar's space, so the header layout
            // does not jump between states.
            mHeaderSpinner.setVisibility(View.INVISIBLE);
            mHeaderProgressBar.setVisibility(View.INVISIBLE);
            mHeaderStatus.setText(R.string.ready);
            mHeaderButton.setText(R.string.start);
        }

        // The count comes from the manager's current list, not the adapter's, e.g. 3 items gives
        // "3 " followed by the files-in-the-queue text.
        int numFiles = SchoolCamApp.getInstance().getQueueManager().getItems().size();
        mHeaderFilesInQueue.setText(numFiles + " " + res.getString(R.string.files_in_the_queue));
    }

    private ArrayList<SchoolCamFile> getQueueItems() {
        return SchoolCamApp.getInstance().getQueueManager().getItems();
    }


    /**
     * Reloads the manager's list into the adapter. An empty result is reported to the host
     * activity before the grid is rebound.
     */
    public void updateItems() {
        SchoolCamFileRecyclerViewAdapter adapter = (SchoolCamFileRecyclerViewAdapter) mRecyclerView.getAdapter();
        ArrayList<SchoolCamFile> items = getQueueItems();

        if (items.size() == 0) {
            mListener.onEmptyQueue();
        }

        adapter.updateItems(items);
    }

    public void setEdit(boolean edit) {
        SchoolCamFileRecyclerViewAdapter adapter = (SchoolCamFileRecyclerViewAdapter) mRecyclerView.getAdapter();
        // Leaving edit mode also drops every selection inside the adapter.
        adapter.setEditing(edit);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment so they are told when the upload queue becomes empty.
     */
    public interface OnEmptyQueueListener {
        void onEmptyQueue();
    }

    public void deleteSelectedItems() {
        SchoolCamFileRecyclerViewAdapter adapter = (SchoolCamFileRecyclerViewAdapter) mRecyclerView.getAdapter();
        TreeSet<Integer> selectedItems = adapter.getSelectedItems();

        //To prevent the problems with removing items from the list while iterating
        for (Iterator<Integer> iterator = Lists.newArrayList(selectedItems.descendingIterator()).iterator(); iterator.hasNext(); ) {
            int selectedItem = iterator.next();
            SchoolCamFile item = adapter.getValueAt(selectedItem);

            // Deletion goes through the queue manager. The adapter row itself is removed in
            // onItemDeleted.
            SchoolCamApp.getInstance().getQueueManager().deleteItem(item);
        }
    }

    /**
     * Copies each selected item's large image into Pictures/UploadCam under its own file name.
     * Returns false as soon as one copy fails, and true when all succeed or nothing is selected.
     */
    public boolean saveSelectedItems() {
        SchoolCamFileRecyclerViewAdapter adapter = (SchoolCamFileRecyclerViewAdapter) mRecyclerView.getAdapter();
        TreeSet<Integer> selectedItems = adapter.getSelectedItems();
        boolean success = true;

        //To prevent the problems with removing items from the list while iterating
        for (Iterator<Integer> iterator = Lists.newArrayList(selectedItems.descendingIterator()).iterator(); iterator.hasNext(); ) {
            // The check comes before the next item is read, so items after a failed copy are
            // skipped.
            if (!success)
                break;

            int selectedItem = iterator.next();
            SchoolCamFile item = adapter.getValueAt(selectedItem);
            Uri path = Uri.parse(item.largeImageURL);
            // largeImageURL is parsed as a URI and only its path part is used as the source file.
            File source = new File(path.getPath());

            File destinationDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), TAG);
            // Make sure the Pictures directory exists.
            if(!destinationDir.mkdirs()) {
                // This failure is only logged. Whether the file can be written is decided by copy
                // below.
                Log.e(TAG, "Directory not created");
            }

            File destination = new File(destinationDir, item.filename);

            success = copy(source, destination);
        }

        return success;
    }

    /**
     * Streams the file through a 1024-byte buffer, e.g. 2500 bytes are written as 1024, 1024 and
     * 452, then read returns -1 and the loop ends. FileOutputStream replaces any existing
     * destination file.
     */
    private boolean copy(File src, File dst) {
        InputStream in  = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return true;
        }
        catch(IOException ex) {
            // On an IOException both streams that were opened are closed, close errors are
            // ignored, and the original message is logged before returning false.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e1) {
            }

            Log.e(TAG, ex.getMessage());
            return false;
        }
    }

    @Override
    public void onUploadError(SchoolCamFile lastFile) {
        // Callbacks arrive from the manager and touch views, so the toast is posted to the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), R.string.error_uploading_file, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void listenerAttached() {
        // Runs a full refresh when the listener is attached: the list, the header with zero
        // progress, and the highlight on whatever the manager is uploading right now.
        updateItems();
        QueueManager manager = SchoolCamApp.getInstance().getQueueManager();
        updateHeader(manager.getStatus(), 0);
        ((SchoolCamFileRecyclerViewAdapter)mRecyclerView.getAdapter()).setUploadingItem(manager.getUploadingItem());
    }

    @Override
    public void listenerWillBeReleased() {
        // Do nothing
    }

    @Override
    public void newFilesEnqueued(int numFiles) {
        // The list and the header count are refreshed from the manager. The numFiles argument is
        // not read here.
        updateItems();
        updateHeader(SchoolCamApp.getInstance().getQueueManager().getStatus(), 0);
    }

    @Override
    public void uploadStarted(SchoolCamFile firstFile) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The header is redrawn from the manager's status, and the first file gets the
                // upload overlay with its bar reset to zero.
                updateHeader(SchoolCamApp.getInstance().getQueueManager().getStatus(), 0);
                ((SchoolCamFileRecyclerViewAdapter)mRecyclerView.getAdapter()).setUploadingItem(firstFile);
            }
        });
    }

    @Override
    public void uploadStopped() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The highlight is cleared before the list is reloaded, so no row keeps the
                // overlay after stopping.
                updateHeader(SchoolCamApp.getInstance().getQueueManager().getStatus(), 0);
                ((SchoolCamFileRecyclerViewAdapter)mRecyclerView.getAdapter()).setUploadingItem(null);
                updateItems();
            }
        });
    }

    @Override
    public void onFileUploadingChanged(SchoolCamFile item) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Moves the overlay to the new file, and setUploadingItem resets the cell progress
                // to zero.
                updateHeader(SchoolCamApp.getInstance().getQueueManager().getStatus(), 0);
                ((SchoolCamFileRecyclerViewAdapter)mRecyclerView.getAdapter()).setUploadingItem(item);
            }
        });
    }

    @Override
    public void onFileUploadProgressUpdate(float progress) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // progress is a fraction that is scaled to a percentage for both bars, e.g. 0.42
                // becomes 42.
                updateHeader(SchoolCamApp.getInstance().getQueueManager().getStatus(), (int)(progress * 100f));
                ((SchoolCamFileRecyclerViewAdapter)mRecyclerView.getAdapter()).setUploadingProgress(progress);
            }
        });
    }

    @Override
    public void onItemDeleted(SchoolCamFile item) {
        // The row is removed in place rather than reloading the whole list. A full updateItems
        // only runs once the queue is empty, so the host still gets onEmptyQueue.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((SchoolCamFileRecyclerViewAdapter)mRecyclerView.getAdapter()).removeItem(item);
                updateHeader(SchoolCamApp.getInstance().getQueueManager().getStatus(), 0);
                if (getQueueItems().size() == 0)
                    updateItems();
            }
        });
    }

    /**
     * Adapter showing a grid of SchoolCamFiles.
     */
    public static class SchoolCamFileRecyclerViewAdapter
            extends RecyclerView.Adapter<SchoolCamFileRecyclerViewAdapter.ViewHolder> {

        /**
         * Selected rows by adapter position. A sorted set lets removeItem split it around a
         * removed index.
         */
        private       TreeSet<Integer>                mSelectedItems = new TreeSet<>();
        private       List<SchoolCamFile>             mItems;
        private       boolean                         mEditing;
        /**
         * Position of the row showing the upload overlay, or -1 when none is shown.
         */
        private       int                             mUploadingItemPosition = -1;
        /**
         * The progress bar of the holder that was last bound at the uploading position.
         * setUploadingProgress writes to it directly, without rebinding.
         */
        private       ProgressBar                     mUploadingProgressBar;

        public SchoolCamFileRecyclerViewAdapter(Context context, List<SchoolCamFile> items) {
            mItems = items;
        }

        public TreeSet<Integer> getSelectedItems() {
            // Returns a copy, so callers can iterate while the adapter's own set changes.
            return new TreeSet<Integer>(mSelectedItems);
        }

        public void setEditing(boolean edit) {
            mEditing = edit;

            if (!mEditing)
                mSelectedItems.clear();

            notifyDataSetChanged();
        }



        public void removeItem(SchoolCamFile item) {
            if (item == null)
                return;

            // Rows are found by assetId, so an item that is not in the list gives -1 and is
            // ignored.
            int index = getPosition(item);

            if (index < 0 || index >= mItems.size())
                return;

            mItems.remove(index);
            notifyItemRemoved(index);
            // The selection is kept by position, so the rows below the removed one move up a place.
            TreeSet<Integer> selected = new TreeSet<>(mSelectedItems.headSet(index));
            for (int below : mSelectedItems.tailSet(index, false))
                selected.add(below - 1);
            mSelectedItems = selected;
        }


        /**
         * Only acts in edit mode and returns how many positions it was given. The whole selection
         * is cleared afterwards.
         */
        public int removeItemsAt(ArrayList<Integer> items) {
            if (!mEditing)
                return 0;

            // From the last position up, so each removal leaves the positions still to remove in place.
            Collections.sort(items, Collections.reverseOrder());
            for (int selectedItem : items) {
                mSelectedItems.remove(selectedItem);
                // selectedItem is an int, so this calls List.remove(int) by index, while the
                // TreeSet call above removes the boxed value.
                mItems.remove(selectedItem);
                notifyItemRemoved(selectedItem);
            }

            int numItemsDeleted = items.size();
            mSelectedItems.clear();
            return numItemsDeleted;
        }

        public SchoolCamFile getValueAt(int index) {
            return mItems.get(index);
        }

        public void updateItems(List<SchoolCamFile> items) {
            // The list reference replaces the old one, and all rows are rebound.
            mItems = items;
            notifyDataSetChanged();
        }

        public void setUploadingItem(SchoolCamFile item) {
            if (item == null)
                mUploadingItemPosition = -1;
            else
                mUploadingItemPosition = getPosition(item);

            // Binding happens on a later layout pass, so the zero reset goes to the bar that was
            // captured at the previous bind.
            notifyDataSetChanged();
            setUploadingProgress(0);
        }

        public void setUploadingProgress(float progress) {
            if (mUploadingProgressBar != null) {
                Log.d(SchoolCamApp.TAG, "not null, progress = " + mUploadingProgressBar.getProgress());
                Log.d(SchoolCamApp.TAG, "new progress = " + progress);
                // The same fraction-to-percent scaling as the header, e.g. 0.75 sets 75.
                mUploadingProgressBar.setProgress((int)(progress * 100f));
            } else{
                Log.d(SchoolCamApp.TAG, "NULL!");
            }
        }

        /**
         * A linear search by assetId equality that returns the first match, or -1 when none
         * matches.
         */
        private int getPosition(SchoolCamFile item) {
            for (int i = 0, n = mItems.size(); i < n; i++) {
                if (mItems.get(i).assetId.equals(item.assetId)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.upload_queue_list_item, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            SchoolCamFile item = mItems.get(position);

            String dateText;

            // A missing date shows as empty text. Audio items replace it with the voice-note title
            // further down.
            if (item.dateTaken != null)
                dateText = dateFormat.format(item.dateTaken);
            else
                dateText = "";

            holder.mTextView.setText(dateText);

            // Edit state is rebuilt on every bind from mSelectedItems, so recycled holders never
            // carry another row's check mark.
            if (mEditing) {
                boolean checked = mSelectedItems.contains(position);
                holder.mCheck.setVisibility(View.VISIBLE);
                holder.mCheck.setSelected(checked);
                holder.mTextBackground.setSelected(checked);
            }
            else {
                holder.mCheck.setVisibility(View.GONE);
                holder.mTextBackground.setSelected(false);
            }

            // The date is hidden under the upload overlay, and this holder's bar becomes the one
            // that setUploadingProgress updates.
            if (position == mUploadingItemPosition) {
                holder.mFlUploadSelection.setVisibility(View.VISIBLE);
                holder.mTextView.setVisibility(View.INVISIBLE);
                mUploadingProgressBar = holder.mProgressBar;
            }
            else {
                holder.mFlUploadSelection.setVisibility(View.GONE);
                holder.mTextView.setVisibility(View.VISIBLE);
            }

            if (item.assetType == CommonFile.FileType.VIDEO) {
                holder.mVideoIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder.mVideoIcon.setVisibility(View.GONE);
            }

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps only toggle selection in edit mode. This holder is updated directly
                    // instead of being rebound, so its current position is read at the tap: a
                    // removal above it shifts the row without binding it again.
                    if (mEditing) {
                        int current = holder.getAdapterPosition();
                        if (mSelectedItems.contains(current))
                            mSelectedItems.remove(current);
                        else
                            mSelectedItems.add(current);

                        boolean checked = mSelectedItems.contains(current);
                        holder.mCheck.setSelected(checked);
                        holder.mTextBackground.setSelected(checked);
                    }
                }
            });

            // Audio items use a fixed drawable and title. Every other type loads its thumbnail
            // through Glide, scaled to fit inside the image view.
            if (item.assetType == CommonFile.FileType.AUDIO) {
                holder.mImageView.setImageResource(R.drawable.audio_file);
                holder.mTextView.setText(R.string.title_voice_note);
            }
            else {
                Glide.with(holder.mImageView.getContext())
                        .load(mItems.get(position).thumbnailImageURL)
                        .fitCenter()
                        .into(holder.mImageView);
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Holds the cell's views, looked up once when the holder is created, for onBindViewHolder
         * to reuse.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final View               mView;
            public final ImageView          mImageView;
            public final ImageView          mVideoIcon;
            public final TextView           mTextView;
            public final FrameLayout        mTextBackground;
            public final ImageView          mCheck;
            public final RelativeLayout     mFlUploadSelection;
            public final ProgressBar        mProgressBar;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mImageView = view.findViewById(R.id.imgAsset);
                mVideoIcon = view.findViewById(R.id.imgVideoIcon);
                mTextView = view.findViewById(R.id.txtDate);
                mTextBackground = view.findViewById(R.id.frTextBg);
                mCheck = view.findViewById(R.id.imgCheck);
                mFlUploadSelection = view.findViewById(R.id.flUploadSelection);
                mProgressBar = view.findViewById(R.id.progressBar);
            }

            @Override
            public String toString() {
                // Adds the cell's current text to the default description.
                return super.toString() + " '" + mTextView.getText();
            }
        }
    }
}
