package com.pririlia.myquran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import com.pririlia.myquran.callback.AudioPlayback;
import com.pririlia.myquran.callback.BackNavigation;
import com.pririlia.myquran.data.Translations;
import com.pririlia.myquran.threads.PlayerService;
import com.pririlia.myquran.ui.ScrollAwareFabBehavior;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * The host's part that a device and its installer play and Robolectric leaves out, shared by the
 * tests and the start: permissions, PlayerService binding, what the device reads from audio files,
 * and the stand-in download server.
 */
public final class Host {
    private static Process server;

    private Host() {
    }

    /** Installs the app as a device does and launches it from its launcher activity. */
    public static Activity start() throws Exception {
        install();
        return launch();
    }

    /** What the installer and the device do: grant the manifest's permissions, read audio and image files. */
    public static void install() throws Exception {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a device decodes image data only
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = dataSourcePath(source);
            if (new File(path).exists()) return new ShadowMediaPlayer.MediaInfo(60000, 0);
            return Host.<RuntimeException>sneaky(new FileNotFoundException(path));
        });
    }

    /** A later launch, the wizard done before: the app opens its surah list. */
    public static ActivitySurahList laterLaunch() throws Exception {
        return surahList().get();
    }

    /** A later launch from the launcher icon, keeping the surah list's controller. */
    public static ActivityController<ActivitySurahList> surahList() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(start()).edit().putBoolean("FirstLaunch", false).commit();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        splash.thread.join(20000);
        bindPlayer();
        ActivityController<ActivitySurahList> list = Robolectric.buildActivity(ActivitySurahList.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        idle();
        return list;
    }

    /** Taps an item of the activity's toolbar menu. */
    public static void menu(Activity activity, int id) {
        idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Taps the launcher icon: the splash does its work on its own thread, then opens a screen. */
    public static Activity launch() throws Exception {
        return after(Robolectric.buildActivity(SplashScreen.class).setup().get());
    }

    /** Waits for the splash's thread and opens the screen it starts. */
    public static Activity after(SplashScreen splash) throws Exception {
        splash.thread.join(20000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        bindPlayer();
        return open(next);
    }

    /** Starts the activity of an intent the app sent, as the system does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The system creates PlayerService and hands its binder to whoever binds it. */
    public static void bindPlayer() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PlayerService.class);
        PlayerService service = Robolectric.buildService(PlayerService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(intent));
    }

    /** Waits, with a bound, for what the app's own threads post back, idling the main looper. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the stand-in download server (stubs/server) once, in a process of its own. */
    public static synchronized void startServer() throws Exception {
        if (server == null) {
            String java = ProcessHandle.current().info().command().orElse("java");
            server = new ProcessBuilder(java, "stubs/server/DownloadServer.java", "target/server",
                    "target/server.p12", "changeit").inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        }
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    /**
     * A device starts each install with a new process; Robolectric keeps the app's static fields
     * from one test to the next, so they are set back to a new process's values here.
     */
    public static void reset() throws Exception {
        set(ActivitySurahList.class, "fragments", null);
        set(ActivitySurahList.class, "isSearchOpen", false);
        set(Translations.class, "preferences", null);
        set(FragmentAyahList.class, "surahId", 0);
        set(FragmentAyahList.class, "restoredPosition", 0);
        set(FragmentSurahList.class, "restoredPosition", 0);
        set(PlayerService.class, "playing", 0);
        set(PlayerService.class, "repeat", false);
        set(PlayerService.class, "isPlayerVisible", false);
        set(PlayerService.class, "downloads", new HashMap<>());
        set(FragmentPlayer.class, "playerService", null);
        set(ScrollAwareFabBehavior.class, "enabled", true);
        set(AudioPlayback.class, "listeners", new ArrayList<>());
        set(BackNavigation.class, "mListeners", new ArrayList<>());
        set(BackNavigation.class, "mKeys", new ArrayList<>());
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static String dataSourcePath(Object source) {
        try {
            Field field = source.getClass().getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> ShadowMediaPlayer.MediaInfo sneaky(Throwable e) throws E {
        throw (E) e;
    }
}
