/*
 * Runs the first-launch setup flow: an intro screen and then three setup pages for translation,
 * tafsir and reciter settings, all driven by one step counter. onClick moves the counter forward
 * from 0 to 3 and swaps the visible layout with slide animations. onBackPressed walks the counter
 * back down from 3 or 2. Two settings fragments are placed into the page containers when the
 * activity is created. Skipping, or pressing the button on the last page, stores FirstLaunch as
 * false and opens ActivitySurahList.
 */
package com.pririlia.myquran;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririlia.myquran.preferences.FragmentReciterSettings;
import com.pririlia.myquran.preferences.FragmentTranslationSettings;

public class Intro extends AppCompatActivity implements View.OnClickListener {
    SharedPreferences settings;
    LinearLayout controlLayout;
    TextView beginText, skipText, titleText;
    /**
     * Begun once in onCreate and committed there. A committed transaction cannot be reused, so any
     * later fragment change needs a new one.
     */
    FragmentTransaction transaction;

    RelativeLayout container1, container2, container3;
    LinearLayout setupLayout, introFragment;
    FrameLayout frameLayout1, frameLayout2;

    View divider;

    /**
     * Current page: 0 is the intro, 1 is translation (container1), 2 is tafsir (container2) and 3
     * is reciter (container3). onClick and onBackPressed both read and change it, and the button
     * texts, the title and the Up arrow must stay in line with it.
     */
    int step = 0;

    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        transaction = getSupportFragmentManager().beginTransaction();

        // ActionBar
        getSupportActionBar().setTitle("");
        getSupportActionBar().setElevation(0);
        // The transparent background and zero elevation leave only the Up arrow visible over the
        // layout. The title is empty because titleText shows it instead.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        // TextViews
        beginText = (TextView) findViewById(R.id.begin);
        skipText = (TextView) findViewById(R.id.skip);
        titleText = (TextView) findViewById(R.id.title);

        beginText.setOnClickListener(this);
        skipText.setOnClickListener(this);

        // Layouts
        introFragment = (LinearLayout) findViewById(R.id.intro_fragment);
        setupLayout = (LinearLayout) findViewById(R.id.setup_layout);
        controlLayout = (LinearLayout) findViewById(R.id.control_layout);

        container1 = (RelativeLayout) findViewById(R.id.container_1);
        container2 = (RelativeLayout) findViewById(R.id.container_2);
        container3 = (RelativeLayout) findViewById(R.id.container_3);

        // Fragments
        frameLayout1 = (FrameLayout) findViewById(R.id.fragment1);

        frameLayout2 = (FrameLayout) findViewById(R.id.fragment2);

        divider = findViewById(R.id.divider);

        // Replace intro screen Fragments with setup Fragments
        FragmentTranslationSettings translationSettings = new FragmentTranslationSettings();
        // Both editors are the same fragment class. setMode picks Quran translation or tafsir
        // editing before the fragment is attached.
        FragmentTranslationSettings tafsirSettings = new FragmentTranslationSettings();

        translationSettings.setMode(FragmentTranslationSettings.EditMode.QuranEditor);
        tafsirSettings.setMode(FragmentTranslationSettings.EditMode.TafsirEditor);

        transaction.replace(R.id.fragment1, translationSettings);
        transaction.replace(R.id.fragment2, tafsirSettings);
        // commit schedules both replacements; it does not run them at once.
        transaction.commit();


        // The reciter fragment is not added by the transaction above; it is looked up by id. The
        // cast and the next call therefore need a fragment already attached at R.id.fragment3, or
        // a NullPointerException follows.
        FragmentReciterSettings reciterSettings = (FragmentReciterSettings) getSupportFragmentManager().findFragmentById(R.id.fragment3);
        // Keeps the reciter fragment's own menu items out of this activity's action bar.
        reciterSettings.setHasOptionsMenu(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skip:
                // Skip works from any step and leaves step unchanged.
                Intent intent = new Intent(Intro.this, ActivitySurahList.class);
                startActivity(intent);

                // Write first launch as false
                settings.edit().putBoolean("FirstLaunch", false).commit();
                break;

            case R.id.begin:
                // Load animations

                Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.left_in);
                Animation slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.left_out);
                // A fresh set of animations is loaded on every click, so the hidden view and the
                // shown view never share one Animation instance.
                Animation hideAndSwitch = AnimationUtils.loadAnimation(this, R.anim.hide_for_switch);

                // Each case sets step inside itself and then breaks, so one click advances exactly
                // one page.
                switch (step) {
                    // First step — begin
                    case 0:
                        // Begin fragment out
                        startHide(slideInAnimation, introFragment);

                        // Setup fragment in
                        startShow(slideOutAnimation, setupLayout);

                        // Animate color
                        TransitionDrawable background = (TransitionDrawable) controlLayout.getBackground();
                        // The cast needs the control bar's background to be a TransitionDrawable.
                        // This fades it to its second layer over 300 ms, and going back never
                        // reverses it.
                        background.startTransition(300);

                        // Change step and change text
                        step = 1;
                        beginText.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        skipText.setTextColor(getResources().getColor(R.color.textGrey));
                        beginText.setText(R.string.intro_next);

                        // Set title
                        titleText.setText(getResources().getString(R.string.intro_translation));

                        divider.setBackgroundColor(getResources().getColor(R.color.divider_grey));
                        break;

                    // Second step — show tafsir settings
                    case 1:
                        // Enable Up button
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                        // Hide current container
                        startHide(slideInAnimation, container1);

                        // Show next container
                        startShow(slideOutAnimation, container2);

                        // Change title
                        hideAndSwitch(hideAndSwitch, titleText, getResources().getString(R.string.intro_tafsir));

                        // Change step
                        step = 2;
                        break;

                    case 2:
                        // Hide current container
                        startHide(slideInAnimation, container2);

                        // Show next container
                        startShow(slideOutAnimation, container3);

                        // Change text of button
                        beginText.setText(R.string.intro_done);

                        // Change title
                        hideAndSwitch(hideAndSwitch, titleText, getResources().getString(R.string.intro_reciter));

                        // Change step
                        step = 3;
                        break;

                    // On the last page the flag is written before the activity starts. step stays
                    // 3, so further clicks repeat this exit.
                    case 3:
                        settings.edit().putBoolean("FirstLaunch", false).commit();

                        Intent intent1 = new Intent(Intro.this, ActivitySurahList.class);
                        startActivity(intent1);
                        break;
                }
                break;
        }
    }

    /**
     * Visibility is set first and the animation is then played on the view, as in startShow.
     * Callers pass the left_in or right_in animation here and left_out or right_out to startShow.
     */
    protected void startHide(Animation animation, View view) {
        view.setVisibility(View.GONE);

        view.setAnimation(animation);
        view.startAnimation(animation);
    }

    protected void startShow(Animation animation, View view) {
        view.setVisibility(View.VISIBLE);

        view.setAnimation(animation);
        view.startAnimation(animation);
    }

    /**
     * The text is replaced at once, and hide_for_switch then plays on the already changed view.
     */
    protected void hideAndSwitch(Animation animation, TextView textView, String text) {
        textView.setText(text);
        textView.setAnimation(animation);
        textView.startAnimation(animation);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selected item, the Up arrow included, is handled as back. The Up arrow is shown
        // only at steps 2 and 3.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Loaded from the right_* set, so pages slide the opposite way from onClick.
        Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.right_in);
        Animation slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.right_out);
        Animation hideAndSwitch = AnimationUtils.loadAnimation(this, R.anim.hide_for_switch);

        // Going back from step 3 touches only container3, container2 and the texts. The Up arrow
        // stays enabled because step 2 still shows it.
        if (step == 3) {
            step = 2;
            startHide(slideInAnimation, container3);
            startShow(slideOutAnimation, container2);
            hideAndSwitch(hideAndSwitch, titleText, getResources().getString(R.string.intro_tafsir));

            // Undoes the done label that was set on entering step 3.
            beginText.setText(R.string.intro_next);

        } else if (step == 2) {
            step = 1;

            // Disable Up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            // Hide tafsir container
            startHide(slideInAnimation, container2);

            // Show translation container
            startShow(slideOutAnimation, container1);

            beginText.setText(R.string.intro_next);

            // Change title
            hideAndSwitch(hideAndSwitch, titleText, getResources().getString(R.string.intro_translation));

        } else if (step == 0) {
            // Only step 0 leaves the activity. Step 1 matches no branch, so back on the
            // translation page changes nothing and the intro screen cannot be reached again.
            super.onBackPressed();
        }
    }

}
