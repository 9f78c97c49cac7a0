package com.gartaro.schoolcam.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.gartaro.schoolcam.R;

/**
 * Empty state of the uploads screen, shown while the queue holds no files.
 */
public class EmptyUploadQueueFragment extends Fragment {

    public EmptyUploadQueueFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_empty_upload_queue, container, false);
    }
}
