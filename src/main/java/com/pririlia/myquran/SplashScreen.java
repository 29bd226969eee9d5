package com.pririlia.myquran;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pririlia.myquran.data.FileUtils;

import java.util.Calendar;

public class SplashScreen extends AppCompatActivity {
    Context context;

    ImageView logo;
    SharedPreferences preferences;

    /**
     * Runs the asset copies, the 2.5 s wait, alarm setup and navigation off the UI thread.
     */
    Thread thread = new Thread(new Runnable() {

        @Override
        public void run() {

            // Распаковываем файл Корана, если это первый запуск. Кроме того, во второй раз распаковываем файл, общий для БД Корана и переводов

            boolean firstLaunch = preferences.getBoolean("FirstLaunch", true);
            if (firstLaunch) {
                Log.d("myQuranTag", getClass().getSimpleName() + ": "  + "Первый запуск ");

                // On a fresh install the stored version is 0, so CommonDatabase is copied again
                // below in the same run.
                FileUtils.copyDatabaseFileFromAssets(SplashScreen.this, "quran_en");
                FileUtils.copyDatabaseFileFromAssets(SplashScreen.this, "CommonDatabase");
                FileUtils.copyDatabaseFileFromAssets(SplashScreen.this, "tafsir_en");
            }

            try {
                // The splash stays at least 2.5 s after the copies. An interrupt only shortens the
                // wait.
                Thread.sleep(2500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Устанавливаем уведомление — чтение Корана
            Calendar rqCalendar = Calendar.getInstance();
            rqCalendar.set(Calendar.HOUR_OF_DAY, 19);
            rqCalendar.set(Calendar.MINUTE, 30);

            // Дата меньше текущей, увеличиваем день на 1
            if(rqCalendar.getTimeInMillis() < System.currentTimeMillis()){
                rqCalendar.add(Calendar.DATE, 1);
            }

            // Устанавливаем уведомление
            ReadQuranReceiver.setUpNextAlarm(context,
                    rqCalendar,
                    new Intent(context, ReadQuranReceiver.class),
                    1930);

            // Устанавливаем уведомление — аят дня

            Calendar dCalendar = Calendar.getInstance();
            dCalendar.set(Calendar.HOUR_OF_DAY, 10);
            dCalendar.set(Calendar.MINUTE, 30);

            // Дата меньше текущей, увеличиваем день на 1
            if(dCalendar.getTimeInMillis() < System.currentTimeMillis()){
                dCalendar.add(Calendar.DATE, 1);
            }

            // Устанавливаем уведомление
            ReadQuranReceiver.setUpNextAlarm(context,
                    dCalendar,
                    new Intent(context, DailyAyahReceiver.class),
                    1030);            

            // Если сохраненная версия приложения меньше текущей
            boolean mustUpdate = mustUpdateFiles();

            // .. то обновляем файлы
            if (mustUpdate) {
                FileUtils.copyDatabaseFileFromAssets(SplashScreen.this, "CommonDatabase");

                Log.d("myQuranTag", getClass().getSimpleName() + ": " +  "нужно обновить файлы ");

                FileUtils.writeLog(SplashScreen.class.getSimpleName(),
                        SplashScreen.this,
                        "Обновление базы данных CommonDatabase");
            }

            // Если это первый запуск, переходим на активити Intro
            if (firstLaunch) {

                // FirstLaunch is still true here; only Intro's Skip or Done clears it. Leaving
                // Intro any other way repeats the first-launch copies on the next start.
                Intent intentIntro = new Intent(context, Intro.class);

                startActivity(intentIntro);

            }

            // Если это НЕ первый запуск, переходим на главную активити со списком сур
            else {

                Intent intent = new Intent(SplashScreen.this, ActivitySurahList.class);
                startActivity(intent);
            }

        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Устанавливаем переменную context
        context = this;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Find Views
        logo = (ImageView) findViewById(R.id.logo);

        // Set up visibility for View to INVISIBLE for animation
        logo.setVisibility(View.INVISIBLE);

        // Set up animation
        Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.logo_fade_in);

        logo.setAnimation(fadeInAnimation);
        logo.startAnimation(fadeInAnimation);

        // Set up animation listener
        // We need it to set visible only when animation ends

        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                logo.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Выполняем все задачи и переходим на другую активити
        thread.start();

    }

    /**
     * Метод проверяет версию БД с общей таблицей.
     *
     * @return Возвращает true, если сохраненная в настройках версия меньше текущей (или не задана),
     * и сохраняет текущую версию. Возвращает false, если версия не обновлена.
     */
    private boolean mustUpdateFiles() {

        // Текущая версия в SharedPreferences
        int currentVersionNumber = preferences.getInt("myQuranVersion", 0);

        // Новая версия
        int newVersionNumber = 12;
        // Raising 12 forces CommonDatabase to be copied again on the next launch after an update.
        boolean mustUpdate = false;

        if (currentVersionNumber == 0 || currentVersionNumber < newVersionNumber) {
            preferences.edit().putInt("myQuranVersion", newVersionNumber).commit();
            mustUpdate = true;
        }

        return mustUpdate;
    }
}
