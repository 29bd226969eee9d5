// Stand-in for com.nullwire.trace.ExceptionHandler (android-remote-stacktrace, not served): keeps
// the stack trace of each uncaught exception in a file of the app's files dir, tagged with the
// address reports go to, then hands the exception on to the previous handler.
package com.nullwire.trace;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class ExceptionHandler {

    public static void register(Context context, String url) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Registered once: later calls find this handler in place.
        if (!(current instanceof Handler)) {
            Thread.setDefaultUncaughtExceptionHandler(new Handler(context.getFilesDir(), url, current));
        }
    }

    private static class Handler implements Thread.UncaughtExceptionHandler {
        private final File dir;
        private final String url;
        private final Thread.UncaughtExceptionHandler previous;

        Handler(File dir, String url, Thread.UncaughtExceptionHandler previous) {
            this.dir = dir;
            this.url = url;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, System.currentTimeMillis() + ".stacktrace")))) {
                out.println(url);
                e.printStackTrace(out);
            } catch (IOException ignored) {
            }
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        }
    }
}
