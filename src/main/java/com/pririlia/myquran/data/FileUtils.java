/*
 * Holds file helpers: copying a bundled asset database over the app's database file, appending
 * timestamped entries to a log file in the app's files folder, and reading an asset text file line
 * by line. A successful database copy also writes a log entry through writeLog.
 */
package com.pririlia.myquran.data;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    private static final String DB_PATH = "/data/data/com.pririlia.myquran/databases";
    public static final String LOG_FILE = "log.txt";

    /**
     * Overwrites the database file named databaseName with the asset of the same name. Returns true only when
     * the whole copy finished; an IOException is printed and gives false.
     */
    public static boolean copyDatabaseFileFromAssets(Context c, String databaseName) {
        boolean copied = false;
        Log.d("myQuranTag", "FileUtils : копирование базы данных " + databaseName);
        try {
            InputStream myInput = c.getAssets().open(databaseName);
            String outFileName = c.getDatabasePath(databaseName).toString();
            // The databases folder is created when absent because FileOutputStream does not create
            // parent directories.
            File f = new File(DB_PATH);
            if (!f.exists()) {
                f.mkdir();
                Log.d("myQuranTag", "FileUtils: создана папка " + DB_PATH);
            }
            OutputStream myOutput = new FileOutputStream(outFileName);
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read reports the end of the asset.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            myOutput.close();
            myInput.close();
            copied = true;
            writeLog(FileUtils.class.getSimpleName(), c, "FileUtils: Скопирована база данных " + databaseName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return copied;
    }

    public static void writeLog (String tag, Context c, String toAppend) {
        File file = new File(c.getFilesDir() + "/" + LOG_FILE);
        // The log is deleted once it is over 2000000 bytes, so it restarts empty instead of
        // growing without bound.
        if (file.length() > 2000000) file.delete();
        if (!file.exists()) {
            try {
                file.createNewFile();
                file.mkdirs();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        BufferedWriter writer = null;
        try {
            // FileWriter opens the file in append mode, so each call adds an entry after the
            // earlier ones.
            writer = new BufferedWriter(new FileWriter(file, true));
            long now = System.currentTimeMillis();
            // Each entry starts with the tag, then the day of month, full month name, and hour and
            // minute of one timestamp in the default locale, followed by the text and a blank
            // line.
            String time = String.format(tag + ": %td %tB %tH:%tM", now, now, now, now);
            writer.write(time + ": \n");
            writer.write(toAppend + "\n\n");
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns every line of the asset without line terminators; failing to open the asset throws,
     * while a read error midway is printed and the lines read so far are returned.
     */
    public static List<String> readTextFile (Context c, String fileName) throws IOException {
        List<String> list = new ArrayList<>();
        BufferedReader reader = null;
        InputStreamReader isr = new InputStreamReader(c.getAssets().open(fileName));
        try {
            reader = new BufferedReader(isr);
            String strLine;
            while ((strLine = reader.readLine()) != null) {
                list.add(strLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            reader.close();
            isr.close();
        }
        return list;
    }
}
