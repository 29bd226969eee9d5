/*
 * Builds and shows a bottom-anchored rating dialog that asks the user for an emoji score. The
 * dialog is inflated once in the constructor and reused by each showDialog call. A score below 4
 * opens a feedback email and resets the RateCounter. A score of 4 or more opens the store page and
 * calls setCancelled. Both paths then close the dialog.
 */
package com.pririlia.myquran.preferences;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.pririlia.myquran.MyQuran;
import com.pririlia.myquran.R;
import com.pririlia.myquran.data.RateCounter;
import com.pririlia.myquran.ui.EmojiRatingBar;

import java.util.Locale;

public class RateAppController implements EmojiRatingBar.OnEmojiClickListener {
    Context context;
    EmojiRatingBar ratingBar;
    AlertDialog.Builder builder;
    AlertDialog alertDialog;
    RateCounter rateCounter;

    /**
     * The RateCounter wraps the given preferences, and init builds the dialog right away, so
     * showDialog can be called straight after construction.
     */
    public RateAppController(Context context, SharedPreferences settings) {
        this.context = context;
        rateCounter=new RateCounter(settings);
        init();
    }

    /**
     * Shows the already-built dialog and reports a "Rate" screen view.
     */
    public void showDialog(){
        alertDialog.show();
        MyQuran.sendScreen("Rate");
    }

    protected void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_rate_app, null);
        ratingBar = (EmojiRatingBar) view.findViewById(R.id.emojiRating);
        ratingBar.setEmojiClickListener(this);

        builder = new AlertDialog.Builder(context, R.style.myCustomDialog);
        builder.setView(view);
        alertDialog = builder.create();
        // The dialog window is stretched to full width with no side margin and pinned to the
        // bottom of the screen.
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.horizontalMargin = 0.f;
        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);
    }

    private void sendEmail(){
        // Stays empty if the package lookup fails, so the mail then shows a blank version.
        String versionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The "message/rfc822" type narrows the chooser toward mail apps.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@mail.example"});
        String text = context.getResources().getString(R.string.rate_mail_placeholder);
        // Version, SDK level, device model and country are appended to the localized placeholder
        // text, one line each except the last.
        text += "myQuran Version: "+versionName+ System.getProperty("line.separator");
        text += "OS Version: "+Build.VERSION.SDK_INT+ System.getProperty("line.separator");
        text += "Device: "+Build.MODEL+ System.getProperty("line.separator");
        text += "Country: "+Locale.getDefault().getDisplayCountry();
        intent.putExtra(Intent.EXTRA_TEXT   , text);
        Log.d("myQuranTag",getClass().getSimpleName()+": отправка письма ");
        // With no app able to handle the intent, the failure is only logged.
        try {
            context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.send_mail)));
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    private void openGPlay(){
        // The market: scheme opens the store app; if nothing handles it, the same page is opened
        // through a web URL.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    @Override
    public void onEmojiClick(int number) {
        Log.d("myQuranTag", getClass().getSimpleName() + ": number " + number);
        // For example, a score of 3 sends feedback mail and resets the counter, while 4 or 5 leads
        // to the store; the dialog closes after 50 ms either way.
        if (number < 4){
            sendEmail();
            MyQuran.sendEvent("Rate", "Rate cancelled");
            rateCounter.resetCount();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    alertDialog.dismiss();
                }
            }, 50);

        } else if (number >= 4){
            MyQuran.sendEvent("Rate", "Rate");
            rateCounter.setCancelled();
            openGPlay();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    alertDialog.dismiss();
                }
            }, 50);
        }
    }
}
