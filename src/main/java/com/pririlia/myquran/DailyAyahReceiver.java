/*
 * Shows a daily ayah notification when an alarm fires, or only writes a log entry if the
 * "Notifications" preference is off. buildNotification calls getDailyAyah first. That call fills
 * the dailyAyah text and the pi content intent, which the notification builder then reads. After
 * posting, the receiver schedules itself for 10:30 the next day with request code 1030, the same
 * number used as the notification id.
 */
package com.pririlia.myquran;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pririlia.myquran.data.CommonDatabase;
import com.pririlia.myquran.data.FileUtils;
import com.pririlia.myquran.data.TranslationDatabase;
import com.pririlia.myquran.data.Translations;

import java.util.Calendar;

public class DailyAyahReceiver extends BroadcastReceiver {
	private CommonDatabase commonDatabase;
	private TranslationDatabase translationDatabase;
	private String dailyAyah;
	private int[] dailyAyahIndex;
	private PendingIntent pi;
	private SharedPreferences preferences;

	@Override
	public void onReceive(Context context, Intent intent) {

		// A missing "Notifications" preference counts as enabled, so a fresh install gets
		// notifications.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean notificationsEnabled = preferences.getBoolean("Notifications", true);

		if (notificationsEnabled) {
			buildNotification(context);
		} else {
			FileUtils.writeLog(getClass().getSimpleName(), context, "Уведомления не включены. Будильник не сработал");
			Log.d("myQuranTag", getClass().getSimpleName() + ": Уведомления не включены. Будильник не сработал ");
		}
	}



	private void buildNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder = new Notification.Builder(context);

		// Must run before the builder chain, because it sets dailyAyah and pi; without it the text
		// and the content intent would be left unset.
		getDailyAyah(context);

		builder
				.setContentTitle(context.getResources().getString(R.string.daily_ayah))
				.setContentText(dailyAyah)
				.setTicker(context.getResources().getString(R.string.daily_ayah))
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
				.setSmallIcon(R.drawable.notification_launcher_icon)
				.setContentIntent(pi);

		Notification notification;
		// A fixed id makes each day's notification replace the previous one instead of stacking.
		int id = 1030;
		notification = builder.build();
		notificationManager.notify(id, notification);

		// Schedule the next notification for tomorrow at 10:30
		Calendar calendar = Calendar.getInstance();
		// The hour and minute are set on today's date and then one day is added. For example, a
		// firing on the 5th schedules 10:30 on the 6th, whatever time it fired.
		calendar.set(Calendar.HOUR_OF_DAY, 10);
		calendar.set(Calendar.MINUTE, 30);
		calendar.add(Calendar.DATE, 1);
		ReadQuranReceiver.setUpNextAlarm(context, calendar, new Intent(context, DailyAyahReceiver.class), 1030);

		long today = System.currentTimeMillis();
		String log = String.format("%td %tB %tH:%tM. Сработало уведомление. ", today, today, today, today);
		FileUtils.writeLog(ReadQuranReceiver.class.getSimpleName(), context, log);
	}

	/**
	 * Maps the day of the year (1 to 366) to a [surah number, ayah] pair through CommonDatabase
	 * and loads that ayah's text from the selected translation. Both databases are closed before
	 * the tap intent is built from the pair.
	 */
	public void getDailyAyah(Context context) {


		Class<?> activityClass;
		commonDatabase = new CommonDatabase(context);
		translationDatabase = new TranslationDatabase(context, Translations.getFullQuranTranslation(context));
		Calendar calendar = Calendar.getInstance();
		int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		dailyAyahIndex = commonDatabase.getDailyAyahIndex(dayOfYear);
		dailyAyah = translationDatabase.getDailyAyah(dailyAyahIndex[0], dailyAyahIndex[1]);

		commonDatabase.close();
		translationDatabase.closeDatabase();
		// A two-pane layout opens the surah list activity, which hosts the detail itself;
		// otherwise the detail activity opens directly.
		activityClass = MyQuran.isTwoPane() ? ActivitySurahList.class : ActivitySurahDetail.class;
		Intent detailIntent = new Intent(context, activityClass);
		// The surah number is shifted down by one for the extra, so a pair of [2, 255] sends
		// SelectedSurah 1 and SelectedAyah 255.
		detailIntent.putExtra("SelectedSurah", dailyAyahIndex[0] - 1);
		detailIntent.putExtra("SelectedAyah", dailyAyahIndex[1]);
		// The current time cut to an int gives each PendingIntent its own request code, so earlier
		// notifications keep their own targets.
		pi = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}



}
