/*
 * Builds and holds a MaterialDialog that shows one ayah's Arabic text, translation and
 * "surah:ayah" index, with icons to favorite, share and bookmark and a button to open the tafsir.
 * The constructor inflates the view, sets the starting star and bookmark icons and builds the
 * dialog at once, so show() and isShowing() work right after construction. Favorite taps go to the
 * caller's listener, and switchFavorite flips the star and the ayah's flag together. Share and
 * bookmark taps are handled here. The positive button reports the ayah through the host activity,
 * which must implement OnAyahSelectListener.
 */
package com.pririlia.myquran.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pririlia.myquran.ActivitySurahList;
import com.pririlia.myquran.MyQuran;
import com.pririlia.myquran.R;
import com.pririlia.myquran.callback.OnAyahSelectListener;
import com.pririlia.myquran.data.Bookmark;
import com.pririlia.myquran.model.Ayah;

public class AyahDialog implements View.OnClickListener{
    private Activity context;
    private LayoutInflater inflater;
    private MaterialDialog.Builder builder;
    private MaterialDialog materialDialog;
    private View dialogView;
    private Ayah ayah;
    private Typeface arabicFont;
    private TextView arabic, index, translation;
    private ImageView favorite, share, bookmarkView;
    private boolean isBookmark = false;
    private OnAyahSelectListener ayahSelectListener;
    private int surahId;
    Bookmark bookmark;
    SharedPreferences preferences;

    public AyahDialog(Activity context, View.OnClickListener listener, int surahId, Ayah ayah) {

        this.context = context;
        this.surahId = surahId;
        // The incoming surah id is stored one higher; for example, 0 becomes 1. The field is the
        // number that is displayed, shared, bookmarked and reported.
        this.surahId++;
        inflater = LayoutInflater.from(context);
        dialogView = inflater.inflate(R.layout.dialog_ayah, null);
        this.ayah = ayah;

        // The Arabic font is loaded from the app's assets each time a dialog is constructed.
        arabicFont = Typeface.createFromAsset(context.getAssets(), "AraAlBayanRegular.otf");

        arabic = (TextView) dialogView.findViewById(R.id.arabic);
        index = (TextView) dialogView.findViewById(R.id.index);
        translation = (TextView) dialogView.findViewById(R.id.translation);

        favorite = (ImageView) dialogView.findViewById(R.id.favorite);
        share = (ImageView) dialogView.findViewById(R.id.share);
        bookmarkView = (ImageView) dialogView.findViewById(R.id.bookmark);

        // The bookmark's stored surah and ayah decide whether the bookmark icon starts out filled.
        bookmark = new Bookmark(context);

        // Only the filled state is set here; otherwise the layout's default star icon stays.
        if (ayah.isFavorite())
            favorite.setImageResource(R.drawable.ic_star_24dp);

        if (surahId == bookmark.getSurah() && ayah.getId() == bookmark.getAyah()) {
            bookmarkView.setImageResource(R.drawable.ic_bookmark_24dp);
            isBookmark = true;
        }

        arabic.setTypeface(arabicFont);

        // Favorite taps go to the caller's listener rather than to this class, so the creator of
        // the dialog decides what a favorite tap does.
        favorite.setOnClickListener(listener);
        share.setOnClickListener(this);
        bookmarkView.setOnClickListener(this);

        // The host activity must implement OnAyahSelectListener, or this cast throws
        // ClassCastException.
        ayahSelectListener = (OnAyahSelectListener) context;

        buildDialog();

        // The preferences are only read on share taps, so they are needed only after construction
        // finishes.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Changes the icon and the ayah's favorite flag in one step, so the star keeps matching the
     * model.
     */
    public void switchFavorite() {
        if (ayah.isFavorite()) {
            favorite.setImageResource(R.drawable.ic_star_outline_24dp);
            ayah.setFavorite(false);
        } else {
            favorite.setImageResource(R.drawable.ic_star_24dp);
            ayah.setFavorite(true);
        }
    }

    public boolean isShowing() {
        return materialDialog.isShowing();
    }

    public Ayah getAyah() {
        return ayah;
    }

    /**
     * Called by the constructor; each call replaces materialDialog with a newly built dialog over
     * the same inflated view.
     */
    public void buildDialog() {
        builder = new MaterialDialog.Builder(context);
        // The tag carries the ayah, so code that holds the view can find out which ayah it shows.
        dialogView.setTag(ayah);
        builder.customView(dialogView, false);
        builder.positiveText(R.string.open_tafsir);
        builder.positiveColor(ContextCompat.getColor(context, R.color.colorPrimary));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                if (ayahSelectListener != null) {
                    // Reports the one-based surah number and the ayah id, named by this class.
                    ayahSelectListener.onAyahSelected(AyahDialog.this.getClass().getName(),
                            surahId, ayah.getId());
                }
            }
        });
        arabic.setText(ayah.getArabic());
        translation.setText(ayah.getTranslation());

        // For example, a surah field of 2 and ayah 255 show "2:255".
        index.setText(surahId + ":" + ayah.getId());

        materialDialog = builder.build();
    }

    public void show() {
        materialDialog.show();
    }

    /**
     * The share text is the optional Arabic and the optional translation, each followed by a blank
     * line, then the localized Quran title with "surah:ayah", a hashtag and a store link,
     * separated by blank lines. With both flags false, only the reference, hashtag and link
     * remain.
     */
    public void shareText(boolean arabicActive, boolean translationActive) {
        StringBuilder stringBuilder = new StringBuilder();
        if (arabicActive) {
            stringBuilder.append(ayah.getArabic());
            stringBuilder.append(System.getProperty("line.separator"));
            stringBuilder.append(System.getProperty("line.separator"));
        }
        if (translationActive) {
            stringBuilder.append(ayah.getTranslation());
            stringBuilder.append(System.getProperty("line.separator"));
            stringBuilder.append(System.getProperty("line.separator"));
        }
        stringBuilder.append(context.getResources()
                .getString(R.string.quran_title) + " " + surahId + ":" + ayah.getId());
        stringBuilder.append(System.getProperty("line.separator"));
        stringBuilder.append(System.getProperty("line.separator"));
        stringBuilder.append("#myQuran");
        stringBuilder.append(System.getProperty("line.separator"));
        stringBuilder.append(System.getProperty("line.separator"));
        stringBuilder.append("https://play.google.com/store/apps/details?id=com.pririlia.myquran");

        Intent sendIntent = new Intent();

        // ACTION_SEND with the text/plain type lets the system offer any app that accepts shared
        // text.
        sendIntent.setAction(Intent.ACTION_SEND);
        String text = stringBuilder.toString();
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        // Request code 20 is what the activity's onActivityResult receives when the share activity
        // returns.
        context.startActivityForResult(sendIntent, 20);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share:
                // Both flags default to true when they have never been saved.
                boolean arabic = preferences.getBoolean("ArabicTextVisible", true);
                boolean translation = preferences.getBoolean("TranslationTextVisible", true);
                shareText(arabic, translation);
                break;

            case R.id.bookmark:
                // Toggles the icon, the isBookmark flag and the stored bookmark together, so a
                // second tap undoes the first.
                if (isBookmark) {
                    bookmarkView.setImageResource(R.drawable.ic_bookmark_outline_24dp);
                    bookmark.resetBookmark();
                    isBookmark = false;
                } else {
                    bookmark.setBookmark(surahId, ayah.getId());
                    bookmarkView.setImageResource(R.drawable.ic_bookmark_24dp);
                    isBookmark = true;
                }

                // In the two-pane layout, the host must be an ActivitySurahList so its bookmark
                // control can follow this toggle.
                if (MyQuran.isTwoPane())
                    ((ActivitySurahList) context).setBookmarkVisibility(isBookmark);

                break;
        }
    }
}
