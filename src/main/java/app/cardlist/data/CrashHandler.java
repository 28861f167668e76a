/*
 * Process-wide handler for uncaught exceptions. install must run first: it keeps the previous
 * default handler, registers this object, and creates the intent that opens CrashActivity. For a
 * non-null throwable, uncaughtException gathers package version and Build fields into deviceInfo,
 * trims old .txt logs, and writes a new log file under the data directory. showLogDetail then
 * reads that file back into the report intent. Next it waits three seconds, copies the Stamp
 * database to external storage when write permission is granted, starts CrashActivity with the
 * stack trace and ends the process.
 */
package app.cardlist.data;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.yl.fadr.datestamp.CrashActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Saved by install; it is consulted only when the throwable is null.
     */
    public Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Created on the first getInstance call and reused after that.
     */
    public static CrashHandler instance;
    public Context context;
    public Intent reportIntent;
    /**
     * Filled by collectLogDetail; it is never cleared, so later crashes overwrite keys in place.
     */
    public Map<String, String> deviceInfo = new HashMap<>();
    /**
     * Provides the timestamp text used in both the log file names and the backup file names.
     */
    public DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    /**
     * Crash log folder, relative to Environment.getDataDirectory(); uncaughtException later reuses
     * this field for the backup path.
     */
    public String logDir = "/data/com.yl.fadr.datestamp/CrashLog/";
    /**
     * Log count above which limitAppLogCount starts deleting.
     */
    public int maxLogCount = 5;

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * Sets context and reportIntent, which uncaughtException and showLogDetail both depend on, so
     * it must run before any crash.
     */
    public void install(Context context) {
        this.context = context;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        reportIntent = new Intent(this.context, CrashActivity.class);
    }

    // When an uncaughtException occurs, this method will be triggered.
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // True exactly when the throwable is non-null.
        boolean isUnexpectedCrash;
        if(e != null) {
            collectLogDetail(context, deviceInfo);
            limitAppLogCount();
            writeLogFile(deviceInfo, e);
            isUnexpectedCrash = true;
        }
        else isUnexpectedCrash = false;
        // Only a null throwable reaches the previous handler; every real crash takes the else
        // branch and ends in System.exit.
        if (!isUnexpectedCrash && this.defaultHandler != null) {
            this.defaultHandler.uncaughtException(t, e);
        } else {
            // The three-second pause runs before the backup and the activity launch; an
            // interruption is only logged.
            try { Thread.sleep(3000L); } catch (InterruptedException error) { Log.e("CrashHandler", "error : ", error); }
            // if the storage write permission is granted, this will backup the database.
            if(ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)
            try {// 自動儲存
                // Overwrites logDir with the backup's relative path. The log file for this crash
                // has already been written, and the process exits below.
                logDir = "/Datestamp/CrashAutoBackup-"+ dateFormat.format(new Date())+".db";
                FileChannel source;
                FileChannel destination;
                File sdCard = Environment.getExternalStorageDirectory();
                File data = Environment.getDataDirectory();
                String destPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                // Splitting "/Datestamp/CrashAutoBackup-<time>.db" gives "", "Datestamp" and the
                // file name. Joining all but the last part with "/" turns the external root into
                // root + "/Datestamp/", so only the folder is created here.
                String[] path = logDir.split("/");
                if (path.length > 1) {
                    for (int p = 0; p < path.length - 1; p++) {
                        destPath += path[p] + "/";
                    }
                    File dir = new File(destPath);
                    // mkdir creates a single level only.
                    if (!dir.exists())
                        dir.mkdir();
                }
                // The copy is attempted only when the external storage root reports it can be
                // written.
                if (sdCard.canWrite()) {
                    // Path of the live database, relative to the data directory.
                    String currentDBPath = "data/com.yl.fadr.datestamp/databases/Stamp.db";
                    String backupDBPath = logDir;
                    File currentDB = new File(data, currentDBPath);
                    File backupDB = new File(sdCard, backupDBPath);

                    if (!backupDB.exists())
                        backupDB.createNewFile();
                    if (currentDB.exists()) {
                        source = new FileInputStream(currentDB).getChannel();
                        destination = new FileOutputStream(backupDB).getChannel();
                        // Copies source.size() bytes, starting at position 0, into the newly
                        // opened backup file.
                        destination.transferFrom(source, 0, source.size());
                        source.close();
                        destination.close();
                        Toast.makeText(context,"Database crash auto backup succeeded!",Toast.LENGTH_SHORT).show();
                    }
                }
                else Log.i("CrashHandler", "backupDatabase: can not write to sd");
            } catch (Exception backupError) {
                // Any backup failure is logged, and the crash report still launches.
                Log.i("CrashHandler", "backupDatabase: Backup exception");
            }

            reportIntent.setAction("com.yl.fadryl.datestamp.SEND_LOG");
            // NEW_TASK is needed to start an activity from a non-Activity context; together with
            // CLEAR_TASK it replaces the existing task.
            reportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The full stack trace goes alongside "crash_report_detail", which showLogDetail
            // already put on this intent.
            reportIntent.putExtra("crash_report", Log.getStackTraceString(e));
            context.startActivity(reportIntent);
            // Ends the process right after the launch request is sent to the system.
            System.exit(1);
        }
    }

    /**
     * Records versionName and versionCode, storing the text "null" when versionName is null. It
     * then reads every declared field of Build by reflection. Each field has its own try block, so
     * one failing field is logged and the rest are still collected.
     */
    private void collectLogDetail(Context ctx, Map<String, String> infos) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 1);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = ""+pi.versionCode;
                infos.put("versionName", versionName);
                infos.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            Log.e("CrashHandler", "an error occured when collect package info", nameNotFound);
        }

        Field[] fields = Build.class.getDeclaredFields();
        Field[] fieldArray = fields;
        int fieldCount = fields.length;

        for(int index = 0; index < fieldCount; ++index) {
            Field field = fieldArray[index];

            try {
                field.setAccessible(true);
                // get(null) only works for static fields, and toString fails on a null value; both
                // cases land in the catch below.
                infos.put(field.getName(), field.get((Object)null).toString());
            } catch (Exception fieldError) {
                Log.e("CrashHandler", "an error occured when collect crash info", fieldError);
            }
        }
    }

    // Once there are more than maxLogCount crash logs, deletes all but the first one listed.
    private void limitAppLogCount() {
        try {
            // Looks in logDir under the data directory and counts only .txt files.
            File dir = new File(Environment.getDataDirectory(), logDir);
            if (dir.isDirectory()) {
                File[] files = dir.listFiles(new LogFileFilter());
                if (files != null && files.length > 0 && files.length > maxLogCount) {
                    int i = 0;
                    // The index is incremented before each delete, so files[0] is never removed.
                    // For example, 6 files with maxLogCount 5 deletes files[1] through files[5].
                    // listFiles gives no defined order, so which file survives is not chosen by
                    // age.
                    while (i < files.length - 1) {
                        i++;
                        files[i].delete();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("CrashHandler", "limitAppLogCount - " + ex.getMessage());
        }
    }

    /**
     * Builds the log text as one "key=value" line per deviceInfo entry, followed by the printed
     * stack traces of the throwable and of each cause in its chain.
     */
    private void writeLogFile(Map<String, String> log, Throwable ex) {
        StringBuffer logBuffer = new StringBuffer();
        Iterator<Map.Entry<String, String>> entryIterator = log.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<String, String> entry = entryIterator.next();
            logBuffer.append(entry.getKey() + "=" + entry.getValue() + "\n");
        }

        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);

        for(Throwable cause = ex; cause != null; cause = cause.getCause()) {
            cause.printStackTrace(pw);
        }

        pw.close();
        String result = writer.toString();
        logBuffer.append(result);
        File sdcard = Environment.getDataDirectory();

        try {
            long timestamp = System.currentTimeMillis();
            String time = this.dateFormat.format(new Date());
            // The name has the form "crash-<formatted time>-<milliseconds>.txt"; its .txt suffix
            // is what LogFileFilter counts.
            String fileName = "crash-" + time + "-" + timestamp + ".txt";
            File dir = new File(sdcard, this.logDir);
            if(!dir.exists()) {
                dir.mkdirs();
            }
            Log.i("CrashHandler", "saveCatchInfo2File: " +sdcard+this.logDir);
            // The path is built by joining strings, which relies on logDir starting and ending
            // with "/". For example, "/data" + "/data/com.yl.fadr.datestamp/CrashLog/" gives a
            // valid folder.
            File file = new File(sdcard+this.logDir, fileName);
            if(!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(sdcard+this.logDir+fileName);
            // getBytes uses the platform default charset.
            fos.write(logBuffer.toString().getBytes());
            // FileOutputStream writes are not buffered, so the file already holds the text when
            // showLogDetail reads it, even though the stream is closed only afterward.
            showLogDetail(sdcard + this.logDir + fileName);
            fos.close();
        } catch (Exception writeError) {
            Log.e("CrashHandler", "an error occured while writing file...", writeError);
        }
    }

    /**
     * Accepts files by their .txt suffix alone.
     */
    public class LogFileFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            String fileName = pathname.getName();
            return fileName.endsWith(".txt")?true:false;
        }
    }

    /**
     * Reads the log line by line, echoes each line to Logcat, and joins the lines with "\n". The
     * finally block stores the text under "crash_report_detail", which may be empty after a read
     * error. If the file is missing, it shows a toast and returns without setting that extra.
     */
    public final void showLogDetail(String logPath) {
        String logDetail = "";
        File file = new File(logPath);
        if(!file.exists()) {
            Toast.makeText(this.context, "日志文件不存在！", Toast.LENGTH_SHORT).show();
            return;
        }
        BufferedReader reader = null;
        InputStreamReader inputStreamReader = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(logPath);
            inputStreamReader=new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);
            String tempString = "";
            while((tempString = reader.readLine()) != null){
                Log.i("info:", tempString);
                logDetail += tempString+"\n";

            }
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        } finally {

            try {
                reportIntent.putExtra("crash_report_detail",logDetail);
                reader.close();
                inputStream.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }
}
