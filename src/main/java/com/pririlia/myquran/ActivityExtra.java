/*
 * Hosts one of two list screens, supplications or sajdas, chosen by the EXTRA_CONTENT string in
 * the launching intent. onCreate sets up the toolbar with an up arrow, then installs the matching
 * fragment into the container through replaceFragment. Ayah selections from those fragments arrive
 * through OnAyahSelectListener and are forwarded to openAyahForSurah, which starts the surah
 * detail screen.
 */
package com.pririlia.myquran;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.pririlia.myquran.callback.OnAyahSelectListener;

public class ActivityExtra extends AppCompatActivity implements OnAyahSelectListener {

    /**
     * Key of the intent extra whose value should be one of the CONTENT_ constants below; any other
     * value leaves the container empty and only logs.
     */
    public static final String EXTRA_CONTENT="ExtraContent";
    public static final String CONTENT_SUPPLICATIONS="Supplications";
    public static final String CONTENT_SAJDAS="Sajdas";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back. True is returned for every item, so all menu items count
        // as handled.
        if(item.getItemId() == android.R.id.home)
            onBackPressed();

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void openAyahForSurah(int surahId, int ayahId){
        Intent intent = new Intent(this, ActivitySurahDetail.class);
        // These keys match the ones ActivitySurahDetail reads; AyahsMode is not set here, so there
        // it falls back to 0.
        intent.putExtra("SelectedSurah", surahId);
        intent.putExtra("SelectedAyah", ayahId);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extra);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if(getIntent().getStringExtra(EXTRA_CONTENT).equals(CONTENT_SUPPLICATIONS)){
            FragmentSupplicationList fSupplications=new FragmentSupplicationList();
            // Passing false keeps the first fragment off the back stack, so back leaves the
            // activity instead of showing an empty container.
            replaceFragment(fSupplications, false);
        } else if(getIntent().getStringExtra(EXTRA_CONTENT).equals(CONTENT_SAJDAS)){
            FragmentSajdas fSajdas=new FragmentSajdas();
            replaceFragment(fSajdas, false);
        } else
            Log.d("myQuranTag", getClass().getSimpleName()+": empty ");
    }

    private void replaceFragment(Fragment fragment, boolean addToBackStack){
        FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
        if(addToBackStack)
            transaction.addToBackStack(null);
        transaction.replace(R.id.container, fragment).commit();
    }

    @Override
    public void onAyahSelected(String caller, int surahId, int ayahId) {
        // The caller tag is ignored, so a selection from either list opens the ayah the same way.
        openAyahForSurah(surahId, ayahId);
    }
}
