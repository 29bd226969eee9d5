/*
 * Hosts the settings screens: it shows FragmentPreferences in the container, or jumps straight to
 * the reciter or translation settings when the launching intent names one under OPEN_PREFERENCE.
 * From onResume to onStop it binds to PlayerService and listens to the default SharedPreferences.
 * The bound service is handed to FragmentPlayer. A change to "QuranReciter", or the callback from
 * FragmentReciterSettings, is forwarded to the service's changeReciter. Back and Up pop the back
 * stack to the sub-screen that FragmentPreferences last opened.
 */
package com.pririlia.myquran.preferences;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.pririlia.myquran.FragmentPlayer;
import com.pririlia.myquran.R;
import com.pririlia.myquran.threads.PlayerService;
import com.nullwire.trace.ExceptionHandler;

public class ActivityPreferences extends AppCompatActivity implements Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener, FragmentReciterSettings.OnReciterSettingsChangedListener {
    /**
     * Intent extra key whose value is a fragment class name. Only the FragmentReciterSettings and
     * FragmentTranslationSettings names are acted on.
     */
    public static final String OPEN_PREFERENCE = "OpenPreference";
    /**
     * Value of that extra, or null when none was given. onOptionsItemSelected uses its null-ness
     * to decide what Up does.
     */
    private String open;
    private PlayerService playerService;
    private boolean isPlayerBound;
    private SharedPreferences preferences;
    private FragmentPreferences fragmentPreferences;

    /**
     * On connect, the local binder yields the service instance. It is stored here and also passed
     * to FragmentPlayer's static setter, so the player screen talks to the same instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            playerService = binder.getService();
            isPlayerBound = true;
            FragmentPlayer.setPlayerService(playerService);
        }

        public void onServiceDisconnected(ComponentName className) {
            isPlayerBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.register(getApplicationContext(), "http://crashreports.example/data/android/stack/");
        setContentView(R.layout.activity_preferences);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the FragmentManager restores the fragment under its class-name tag. It
        // is reused so that a second copy is not stacked on top.
        if (getSupportFragmentManager().findFragmentByTag(FragmentPreferences.class.getName()) == null) {
            fragmentPreferences = new FragmentPreferences();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragmentPreferences, FragmentPreferences.class.getName()).commit();
        } else {
            fragmentPreferences = (FragmentPreferences) getSupportFragmentManager().findFragmentByTag(FragmentPreferences.class.getName());
        }

        if (getIntent().getStringExtra(OPEN_PREFERENCE) != null) {
            open = getIntent().getStringExtra(OPEN_PREFERENCE);
            if (open.equals(FragmentReciterSettings.class.getName())) {
                // This replaceFragment adds no back-stack entry, so back from a directly opened
                // sub-screen leaves the activity.
                replaceFragment(new FragmentReciterSettings());
            } else if (open.equals(FragmentTranslationSettings.class.getName())) {
                replaceFragment(new FragmentTranslationSettings());
            }
        }
    }

    private void replaceFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.container, fragment)
                .commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up acts as back only when the activity was opened for a specific sub-screen.
                // Otherwise the case falls through to default.
                if (open != null) {
                    onBackPressed();
                    consumed = true;
                    break;
                }
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    protected void onResume() {
        super.onResume();
        preferences.registerOnSharedPreferenceChangeListener(this);
        Intent playerIntent = new Intent(this, PlayerService.class);
        // The result of bindService is kept in isPlayerBound, so onStop unbinds only when the bind
        // request was accepted.
        isPlayerBound = bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        if (isPlayerBound) {
            unbindService(playerConnection);
            isPlayerBound = false;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Other preference keys are ignored. Only the reciter key makes the service reload.
        if (key.equals("QuranReciter")) {
            playerService.changeReciter();
        }
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Pops inclusively back to the entry named by getActiveFragment, the class name that
            // FragmentPreferences.replaceFragment used as the back-stack name. This removes that
            // sub-screen and anything pushed above it.
            getSupportFragmentManager().popBackStack(fragmentPreferences.getActiveFragment(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onReciterSettingsChanged() {
        // Called by FragmentReciterSettings after it deletes downloaded audio, so the service can
        // re-read the current reciter.
        playerService.changeReciter();
    }
}
