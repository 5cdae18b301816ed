/*
 * Appends one tab-separated line per registration event to a text file under the SD card path.
 * prepareLogFile must run first: until it sets logFile, writeRegLog drops events, and closeLogFile
 * drops them again. Once the file reaches 5120 bytes it is renamed to the backup name, and the
 * previous backup is deleted.
 */
package unnamed;

import android.util.Log;

import com.torlazo.hpe.jni.HpnsPlatformAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class RegInfoLog {
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat eventTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
    private static SimpleDateFormat mEventTimeFormat = new SimpleDateFormat("MM-dd_HH-mm-ss");
    private static File logFile = null;
    /**
     * Appended to the SD card path, so both log files sit in the same hpns/RegInfo folder.
     */
    private static String logDirectory = File.separator + "hpns/RegInfo/";

    /**
     * Returns null for a null exception; otherwise returns the exception text followed by one line
     * per stack frame.
     */
    private static String stackTraceToString(Exception e) {
        if (e == null) {
            return null;
        }
        String mSb = e.toString();
        StackTraceElement[] mStackElement = e.getStackTrace();
        int i = 0;

        while ((mStackElement != null) && (i < mStackElement.length)) {
            StackTraceElement stackElement = mStackElement[i];
            mSb = mSb + "\n" + stackElement.toString();
            i++;
        }
        return mSb;
    }

    public static void prepareLogFile() {
        String mLogName = HpnsPlatformAdapter.getSDCardPath() + logDirectory + "hesineRegInfo.txt";
        String mLogBName = HpnsPlatformAdapter.getSDCardPath() + logDirectory + "hesineRegInfoBak.txt";
        try {
            logFile = new File(mLogName);
            if (!logFile.getParentFile().exists())
                logFile.getParentFile().mkdirs();

            // A missing file is created. A file of 5120 bytes or more is rotated, so the backup
            // holds at most the previous full log.
            if (!logFile.exists()) {
                logFile.createNewFile();
            } else if (logFile.length() >= 5120L) {
                File mbFile = new File(mLogBName);
                if (mbFile.exists()) mbFile.delete();

                logFile.renameTo(mbFile);

                logFile = null;
                logFile = new File(mLogName);
                logFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each line is the month-day and time, the event id, then "appId:", "regId:" and "error code:"
     * fields, ending with CRLF.
     */
    public static void writeRegLog(String eventId, int appId, String regId, int ec) {
        if ((logFile == null) || (!logFile.exists())) {
            Logger.error("TAG", "the file save regId not exist");
            return;
        }

        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8"), 8000);

            String log = eventTimeFormat.format(new Date()) + "\t" + eventId
                    + "\t appId:" + appId
                    + "\t regId:" + regId
                    + "\t error code:" + ec;
            log = log + "\r\n";
            bw.write(log);
        } catch (Exception e) {
            Log.e("Global", "log output exception,maybe the log file is not exists," + stackTraceToString(e));
        } finally {
            try {
                if ((bw != null))
                    bw.close();
                // The size check runs after closing, so the write that crosses 5120 bytes stays in
                // the old file before rotation.
                if ((logFile != null) && (logFile.length() >= 5120L))
                    prepareLogFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeLogFile() {
        // Does not delete the file; it only stops writeRegLog until prepareLogFile runs again.
        logFile = null;
    }
}
