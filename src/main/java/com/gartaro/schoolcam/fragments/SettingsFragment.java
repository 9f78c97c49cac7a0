/*
 * Builds the settings screen: three rows handed to SettingsAdapter, plus about and logout buttons.
 * The send-log row reaches sendLog through a listener set on the adapter, and sendLog dumps the
 * process's logcat into the body of an e-mail intent. Logout goes to the app's current service
 * manager when one is set.
 */
package com.gartaro.schoolcam.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.gartaro.schoolcam.R;
import com.gartaro.schoolcam.activities.AboutActivity;
import com.gartaro.schoolcam.adapters.SettingsAdapter;
import com.gartaro.schoolcam.app.SchoolCamApp;
import com.gartaro.schoolcam.managers.SharedPrefsManager;
import com.gartaro.schoolcam.model.Setting;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The settings list (upload immediately, upload over mobile data, send the log by e-mail), the
 * about page and logging out.
 */
public class SettingsFragment extends Fragment {

    /**
     * Told when the user taps the send-log row.
     */
    public interface SendLogSettingListener {
        void sendLogByEmail ();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        SettingsAdapter adapter = new SettingsAdapter(getActivity());
        // Routes the send-log row's tap back into this fragment, where the e-mail is built.
        adapter.setSendLogSettingListener(new SendLogSettingListener() {
            @Override
            public void sendLogByEmail () {
                sendLog();
            }
        });
        // Row values are read from the preferences once, when the view is created; a change made
        // elsewhere shows only after the view is built again.
        adapter.setSettings(getSettings());
        ((ListView) view.findViewById(R.id.lvSettings)).setAdapter(adapter);

        view.findViewById(R.id.btnAbout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });

        view.findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Without a service manager the tap does nothing.
                if (SchoolCamApp.getInstance().getServiceManager() != null) {
                    SchoolCamApp.getInstance().getServiceManager().logout();
                }
            }
        });

        return view;
    }

    /**
     * The rows in the order SettingsAdapter handles them.
     */
    private ArrayList<Setting> getSettings () {
        SharedPrefsManager prefs = SchoolCamApp.getInstance().getPrefs();
        ArrayList<Setting> settings = new ArrayList<>();
        // The send-log row stores no preference, so its state is always passed as false.
        settings.add(newSetting(R.string.setting_upload_immediately,
                R.string.setting_upload_immediately_description, prefs.uploadImmediately()));
        settings.add(newSetting(R.string.setting_upload_mobile_data,
                R.string.setting_upload_mobile_data_description, prefs.isUploadOn3GAllowed()));
        settings.add(newSetting(R.string.setting_send_log, R.string.setting_send_log_description, false));
        return settings;
    }

    private Setting newSetting (int name, int description, boolean isOn) {
        Setting setting = new Setting();
        setting.name = getString(name);
        setting.description = getString(description);
        setting.isOn = isOn;
        return setting;
    }

    /**
     * Opens an e-mail to the contact address carrying the app's log, read with `logcat -d`
     * (an app may read its own log).
     */
    private void sendLog () {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle e-mail.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_us_email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_log_subject));
        // The whole log is read on the calling thread before the intent starts, so a long log
        // delays the response to the tap.
        emailIntent.putExtra(Intent.EXTRA_TEXT, readLog());

        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            // With no app able to send the e-mail, startActivity throws and the user sees a
            // generic error toast instead of a crash.
            Toast.makeText(getActivity(), R.string.generic_error, Toast.LENGTH_SHORT).show();
        }
    }

    private String readLog () {
        StringBuilder log = new StringBuilder();
        try {
            // The -d flag dumps the buffered log and exits instead of streaming, so the read loop
            // below ends at the end of the dump.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so each line gets its newline back here.
                log.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            // A failure is logged and whatever was read so far is still returned; if exec itself
            // fails the e-mail body is empty.
            Log.e(SchoolCamApp.TAG, "Cannot read the log", e);
        }
        return log.toString();
    }
}
