/*
 * Hosts the settings fragment under an action bar whose up arrow simply closes the screen.
 */
package com.gartaro.schoolcam.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.gartaro.schoolcam.R;
import com.gartaro.schoolcam.fragments.SettingsFragment;

/**
 * Settings screen, opened from the uploads menu. It hosts SettingsFragment and, as an
 * authenticated screen, closes when the user logs out.
 */
public class SettingsActivity extends BaseAuthenticatedActivity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.menu_settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A recreated activity gets its fragment back from the saved state, so adding it again
        // here would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settingsContainer, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // The up arrow finishes this activity instead of starting a parent screen, so the user
        // returns to the screen that opened settings.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
