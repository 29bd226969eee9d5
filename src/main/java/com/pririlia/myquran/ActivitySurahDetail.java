/*
 * Shows a surah's ayahs in an ayah-list fragment, can layer a tafsir fragment over it, and links
 * the screen to PlayerService for audio. onCreate reads surah, ayah and mode from the intent and
 * creates the list fragment only when the fragment manager has no restored one with its tag; a
 * restored tafsir fragment is picked up the same way. The service is bound in onResume and
 * released in onStop; once connected it is handed to FragmentPlayer, and the floating button uses
 * it to expand the player or report missing audio. Menu items open ActivityPreferences at a chosen
 * section.
 */
package com.pririlia.myquran;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pririlia.myquran.callback.OnAyahSelectListener;
import com.pririlia.myquran.data.Bookmark;
import com.pririlia.myquran.preferences.ActivityPreferences;
import com.pririlia.myquran.preferences.FragmentReciterSettings;
import com.pririlia.myquran.preferences.FragmentTranslationSettings;
import com.pririlia.myquran.threads.PlayerService;
import com.pririlia.myquran.ui.AyahDialog;

public class ActivitySurahDetail extends AppCompatActivity implements OnAyahSelectListener{

    FrameLayout ayahContainer;
    FragmentAyahList fragmentAyahList;
    private FragmentTafsir fragmentTafsir;
    /**
     * mode comes from the AyahsMode extra and is passed unchanged to the list fragment.
     */
    int surahId, ayahId, mode;
    Bookmark bookmark;
    private boolean isPlayerBound;
    /**
     * Stays null until onServiceConnected runs, which is why the button's click handler checks it.
     */
    private PlayerService playerService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surah_detail);

        Toolbar toolbar=(Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Missing extras default to 0; ActivityExtra sends no AyahsMode, so mode is 0 for screens
        // opened from there.
        surahId=getIntent().getIntExtra("SelectedSurah", 0);
        ayahId=getIntent().getIntExtra("SelectedAyah", 0);
        mode=getIntent().getIntExtra("AyahsMode", 0);
        ayahContainer=(FrameLayout) findViewById(R.id.ayahs);
        bookmark=new Bookmark(this);

        // Fragments are tagged with their class name so that, after recreation, the instance
        // restored by the fragment manager is reused instead of a second list being added on top.
        if(getSupportFragmentManager().findFragmentByTag(FragmentAyahList.class.getName())==null)
            setSurahFragment(surahId, ayahId);
        else
            fragmentAyahList=(FragmentAyahList) getSupportFragmentManager().findFragmentByTag(FragmentAyahList.class.getName());

        if(getSupportFragmentManager().findFragmentByTag(FragmentTafsir.class.getName())!=null)
            fragmentTafsir=(FragmentTafsir) getSupportFragmentManager().findFragmentByTag(FragmentTafsir.class.getName());

        FloatingActionButton fab=(FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until the player service connects there is nothing to show yet.
                if(playerService == null) return;
                // An empty player means no audio is loaded, so the dialog is shown instead of
                // expanding the player.
                if(!playerService.isPlayerEmpty()) {
                    FragmentPlayer.expand(ActivitySurahDetail.this);
                } else {
                    new MaterialDialog.Builder(ActivitySurahDetail.this)
                            .title(R.string.error)
                            .content(R.string.no_available_audio)
                            .positiveText(R.string.close)
                            .show();
                }
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setSurahFragment(int sid, int aid){
        fragmentAyahList=new FragmentAyahList();
        Bundle bundle=new Bundle();
        bundle.putInt("SelectedSurah", sid);
        bundle.putInt("AyahsMode", mode);
        // SelectedAyah is put only when positive: a missing extra gives aid 0, and the key is then
        // left out of the bundle entirely.
        if(aid>0)bundle.putInt("SelectedAyah", aid);
        fragmentAyahList.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.ayahs, fragmentAyahList, FragmentAyahList.class.getName())
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_surah_detail, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Each item passes a section name through ActivityPreferences.OPEN_PREFERENCE; the
            // first two use fragment class names, the third a fixed key.
            case R.id.change_reciter: openSettings(FragmentReciterSettings.class.getName()); break;
            case R.id.change_translation: openSettings(FragmentTranslationSettings.class.getName()); break;
            case R.id.change_settings: openSettings("change_settings"); break;
            // Only home returns true here; the settings items break out and reach the false below.
            case android.R.id.home: super.onBackPressed(); return true;
        }
        return false;
    }

    private void openSettings(String openPreference){
        Intent intent=new Intent(this, ActivityPreferences.class);
        // With null, no extra is added and ActivityPreferences is started without a section.
        if(openPreference!=null)
            intent.putExtra(ActivityPreferences.OPEN_PREFERENCE, openPreference);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent playerIntent=new Intent(this, PlayerService.class);
        // BIND_AUTO_CREATE starts the service if needed. isPlayerBound records the binding, so
        // onStop releases it even before the connection arrives.
        isPlayerBound=bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(isPlayerBound) {
            unbindService(playerConnection);
            isPlayerBound=false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The player is collapsed before state is saved; onRestoreInstanceState expands it again
        // when PlayerService.getPlayerVisibility() reports it visible.
        FragmentPlayer.collapse(this, false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(PlayerService.getPlayerVisibility())
            FragmentPlayer.expand(this);
    }


    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast expects PlayerService to return its LocalBinder, which gives direct access
            // to the service object.
            PlayerService.LocalBinder binder=(PlayerService.LocalBinder) iBinder;
            playerService=binder.getService();
            isPlayerBound=true;
            // FragmentPlayer receives the service through a static setter, so the player fragment
            // can reach it without holding this activity.
            FragmentPlayer.setPlayerService(playerService);
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            isPlayerBound=false;
        }
    };

    @Override
    public void onAyahSelected(String caller, int surahId, int ayahId) {
        // Only selections coming from AyahDialog open the tafsir; any other caller is ignored.
        if(caller.equals(AyahDialog.class.getName())){
            fragmentTafsir=new FragmentTafsir();

            Bundle bundle=new Bundle();
            bundle.putInt("SelectedSurah", surahId);
            bundle.putInt("SelectedAyah", ayahId);
            fragmentTafsir.setArguments(bundle);
            // add rather than replace keeps the ayah list underneath, and the back stack entry
            // lets back remove the tafsir and show the list again.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.ayahs, fragmentTafsir, FragmentTafsir.class.getName())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
                    .commit();

            // The tafsir fragment shares the list's quick-scroll object; fragmentAyahList is
            // assigned in onCreate on both branches, so it is set by the time a selection arrives.
            fragmentTafsir.setQuickScroll(fragmentAyahList.getQuickScroll());
        }
    }
}
