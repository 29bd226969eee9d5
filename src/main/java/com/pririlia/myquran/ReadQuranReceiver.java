/*
 * Shows the daily reading reminder and keeps the reminder alarm chain going. When the alarm fires,
 * onReceive checks the Notifications preference. If it is on, buildNotification posts a
 * notification that opens ActivitySurahList and schedules this receiver again for 19:30 the next
 * day through setUpNextAlarm. setUpNextAlarm also schedules alarms for other receivers, keyed by
 * request code.
 */
package com.pririlia.myquran;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pririlia.myquran.data.FileUtils;

import java.util.Calendar;

public class ReadQuranReceiver extends BroadcastReceiver{
    
    SharedPreferences preferences;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Defaults to true, so reminders run until the user turns them off. When off, only a log
        // line is written and no next alarm is set, so the chain stops until something else calls
        // setUpNextAlarm.
        boolean notificationsEnabled = preferences.getBoolean("Notifications", true);
        
        if(notificationsEnabled){
            buildNotification(context);
        } else {
            FileUtils.writeLog(getClass().getSimpleName(), 
            		context, 
            		"Уведомления не включены. Будильник не сработал");
            Log.d("myQuranTag", getClass().getSimpleName() + ": " +  "Уведомления не включены. Будильник не сработал ");
        }   
    }
    
    private static void buildNotification(final Context context){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Notification.Builder builder = new Notification.Builder(context);
        
        Intent notificationIntent = new Intent(context, ActivitySurahList.class);
        // Request code 1930 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every reminder
        // rather than creating a new one each day.
        PendingIntent pi = PendingIntent.getActivity(context, 1930, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        builder.setContentTitle(context.getResources().getString(R.string.app_name)).
                setContentText(context.getResources().getString(R.string.every_day_notification)).
                setTicker(context.getResources().getString(R.string.every_day_notification)).
                setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher)).
                setSmallIcon(R.drawable.notification_launcher_icon).
                setContentIntent(pi);
                
        
        Notification notification = builder.build();
        
        // Time-based ids differ from day to day, so each reminder is posted as a new notification
        // and does not replace the previous one. The cast keeps only the low 32 bits.
        int notificationId = (int) System.currentTimeMillis();
        nm.notify(notificationId, notification);
        
        Calendar newCalendar = Calendar.getInstance();
        newCalendar.set(Calendar.HOUR_OF_DAY, 19); 
        newCalendar.set(Calendar.MINUTE, 30);
        // Always tomorrow at 19:30, whatever the time is now. Seconds and milliseconds keep their
        // current values: firing at 19:30:04 schedules 19:30:04 the next day.
        newCalendar.add(Calendar.DATE, 1);
        
        setUpNextAlarm(context, newCalendar, new Intent(context, ReadQuranReceiver.class), 1930);
        
        long today = System.currentTimeMillis();
        // Each %t conversion consumes its own argument, which is why the same time is passed four
        // times.
        String log = String.format("%td %tB %tH:%tM. Сработало уведомление. ", today, today, today, today);                  
        FileUtils.writeLog(ReadQuranReceiver.class.getSimpleName(), context, log);             
    }
    
    public static void setUpNextAlarm(final Context context, Calendar newCalendar, Intent intent, int requestCode){
        String stringDate = String.format("Будильник установлен на %td %tB %tH:%tM", newCalendar.getTimeInMillis(), newCalendar.getTimeInMillis(), newCalendar.getTimeInMillis(), newCalendar.getTimeInMillis());
        Log.d("myQuranTag", "ReadQuranReceiver :  " + stringDate);
        FileUtils.writeLog(ReadQuranReceiver.class.getSimpleName(), context, stringDate);
                
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A PendingIntent matches by request code and intent target, so the same pair cancels and
        // replaces the earlier alarm. Different request codes keep separate alarms.
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        am.cancel(pi);
        
        // Lollipop and later use setAlarmClock, with the same PendingIntent also serving as the
        // clock info's show intent. KitKat uses setExact. Older versions use set, which fires at
        // the exact time on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(newCalendar.getTimeInMillis(), pi);
            am.setAlarmClock(alarmClockInfo , pi);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            am.setExact(AlarmManager.RTC_WAKEUP, newCalendar.getTimeInMillis(), pi);            
        } else {
            am.set(AlarmManager.RTC_WAKEUP, newCalendar.getTimeInMillis(), pi);            
        }       
    }
}
