/*
 * Backs a ListView of settings rows, each with a name, a description and a switch. Toggling the
 * switch on position 0 or 1 writes straight to the shared preferences: upload immediately and
 * upload on 3G. Position 2 hides its switch and sends the log by email through the listener when
 * the whole row is clicked. setSettings must be called before the list asks for its count, and the
 * send-log listener must be set before row 2 is clicked.
 */
package com.gartaro.schoolcam.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.gartaro.schoolcam.R;
import com.gartaro.schoolcam.app.SchoolCamApp;
import com.gartaro.schoolcam.fragments.SettingsFragment;
import com.gartaro.schoolcam.managers.SharedPrefsManager;
import com.gartaro.schoolcam.model.Setting;

import java.util.ArrayList;

/**
 * Adapter class for storing list of settings user can change
 *
 */
public class SettingsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Null until setSettings runs; getCount and getItem dereference it.
     */
    private ArrayList<Setting> mSettings;
    /**
     * Used only by the position 2 row's click handler.
     */
    private SettingsFragment.SendLogSettingListener sendLogSettingListener;

    /**
     * Constructor
     *
     * @param context - Context used to obtain the layout inflater.
     */
    public SettingsAdapter(Context context) {
        // Fails at construction instead of at the first getView.
        if (context == null)
            throw new NullPointerException("Context can't be null");

        mInflater = LayoutInflater.from(context);
    }

    /**
     * Set settings to display at the list
     *
     * @param settings - Array list of settings
     */
    public void setSettings(ArrayList<Setting> settings) {
        mSettings = settings;
        // Makes the ListView query getCount and getView again so the new list is shown.
        notifyDataSetChanged();
    }

    public void setSendLogSettingListener(SettingsFragment.SendLogSettingListener sendLogSettingListener) {
        this.sendLogSettingListener = sendLogSettingListener;
    }

    @Override
    public int getCount () {
        return mSettings.size();
    }

    @Override
    public Setting getItem (int position) {
        return mSettings.get(position);
    }

    @Override
    public long getItemId (int position) {
        // Ids are just positions; the list has no stable ids.
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder viewHolder;

        if (v == null) {
            // A new row and holder are built only when the ListView has no recycled row to pass
            // in.
            v = mInflater.inflate(R.layout.settings_listview_item, null);
            viewHolder = new ViewHolder();
            viewHolder.txtName = v.findViewById(R.id.txtName);
            viewHolder.txtDescription = v.findViewById(R.id.txtDescription);
            viewHolder.optionSwitch = v.findViewById(R.id.optionSwicth);
            // Attached once per inflated row, not per bind, so it reads the row's current position
            // from the switch tag at event time rather than capturing a position.
            viewHolder.optionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPrefsManager prefs = SchoolCamApp.getInstance().getPrefs();
                    int position = (int) buttonView.getTag();
                    switch (position) {
                        case 0:
                            // Writes only when the value differs, so a callback that carries the
                            // value already stored, such as one fired while binding, does not
                            // write the preference again.
                            if (prefs.uploadImmediately() != isChecked) {
                                prefs.setUploadImmediately(isChecked);
                            }
                            break;
                        case 1:
                            if (prefs.isUploadOn3GAllowed() != isChecked) {
                                prefs.setIsUploadOn3gAllowed(isChecked);
                            }
                            break;

                        // Other positions, including the send-log row at 2, have no preference
                        // behind their switch.
                        default:
                            break;
                    }
                }
            });
            // The holder is stored on the row so a recycled convertView can skip the findViewById
            // lookups.
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        Setting s = getItem(position);

        viewHolder.txtName.setText(s.name);
        viewHolder.txtDescription.setText(s.description);
        // The tag is set before setChecked because setChecked can fire the listener, which must
        // then read this row's position and not the one it was last bound to.
        viewHolder.optionSwitch.setTag(position);
        viewHolder.optionSwitch.setChecked(s.isOn);
        // Position 2 is the send-log row: its switch is hidden and the whole row becomes the
        // action.
        if (position == 2) {
            viewHolder.optionSwitch.setVisibility(View.GONE);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Throws if setSendLogSettingListener was never called.
                    sendLogSettingListener.sendLogByEmail();
                }
            });
        } else {
            // A row reused from position 2 gets its switch back and loses the send-log click.
            viewHolder.optionSwitch.setVisibility(View.VISIBLE);
            v.setOnClickListener(null);
            // setOnClickListener makes a view clickable even when passed null, so clickability is
            // cleared separately to stop a recycled row from taking clicks.
            v.setClickable(false);
        }

        return v;
    }

    /**
     * Helper class for holding the view
     */
    static class ViewHolder {
        TextView txtName;
        TextView txtDescription;
        SwitchCompat optionSwitch;
    }
}
