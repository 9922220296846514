/*
 * Sets up app logging to the console and to numbered log files on first use. It can gather every
 * .log file in the internal files directory into one text file in the external files directory. It
 * then offers that file by email through a chooser, shared as a content URI from the app's file
 * provider. readTextFile supplies each log's text to getLogsFile, and emailAllLogs builds on
 * getLogsFile and getSharedUri.
 */
package ca.vallania.gpsiris.services.utils;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.models.LogEntry;
import ca.vallania.gpsiris.ui.activity.GpsIrisActivity;

import androidx.core.content.FileProvider;

import com.michaelflisar.lumberjack.FileLoggingSetup;
import com.michaelflisar.lumberjack.FileLoggingTree;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import timber.log.ConsoleTree;
import timber.log.Timber;

public class LogHelper {

    public ArrayList<LogEntry> logs;

    /**
     * Shared by initialize and getInstance; only the first call's context is kept.
     */
    private static LogHelper mInstance;
    private Context context;

    public static void initialize(Context context) {
        if (mInstance == null)
        {
            mInstance = new LogHelper(context);
        }
    }
    public static LogHelper getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new LogHelper(context);
        }
        return mInstance;
    }

    public LogHelper(Context context) {
        this.context = context;

        // Numbered files of up to 10 MB each with one kept; each line is a millisecond timestamp,
        // a tab, a pipe and the message.
        FileLoggingSetup setup = new FileLoggingSetup(context)
                .withMode(FileLoggingSetup.Mode.NumberedFiles)
                .withLogsToKeep(1)
                .withPattern("%d{yyyy-MM-dd HH:mm:ss.SSS}" + '\t' + '|' + "%msg %n")
                .withNumberedFileSizeLimit("10MB");

        // Trees are planted on construction, so the guarded initialize or getInstance keeps them
        // from being planted twice.
        Timber.plant(new ConsoleTree());
        Timber.plant(new FileLoggingTree(setup));
    }


    public File getLogsFile(GpsIrisActivity context) {

        // Extract the application files listing

        String filesDir = context.getApplicationContext().getFileStreamPath("").getAbsolutePath();
        File fileDir = new File(filesDir);

        File[] fileList = fileDir.listFiles();
        String allLogs = "";

        // The last dot-separated part of the name must be "log": "app.log" matches, "app.log.1"
        // doesn't.
        for (File file : fileList) {
            String[] res = file.getName().split("\\.");
            String ext = res[res.length - 1];
            if (ext.equals("log")) {
                // Each file's text is put before what was gathered so far, so the combined text
                // runs in reverse of the listing order, which File.listFiles doesn't guarantee.
                allLogs = readTextFile(file) + allLogs;
            }
        }

        File logsFile = null;

        try {
            String activityLogsFileName = "gpsiris_logs.txt";

            // Use the context to get the external files directory path
            logsFile = new File(context.getExternalFilesDir(null), activityLogsFileName);

            // Overwrites any earlier export; getBytes uses the platform default charset.
            FileOutputStream stream = new FileOutputStream(logsFile);

            try {
                stream.write(allLogs.getBytes());
            } finally {
                stream.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return logsFile;
    }

    
    public void emailAllLogs(GpsIrisActivity context) {

        // Create attachment file path
        File logsFile = getLogsFile(context);
        if (logsFile == null) {
            return;
        }

        Uri fileUri = getSharedUri(context, logsFile);

        // Create the email intent.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: limits the chooser to email apps.
        emailIntent.setData(Uri.parse("mailto:"));

        // Set the email subject, body, recipients, and attachment
        String[] recipients = {"support@vendor.example"};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.LogsViewController_email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.LogsViewController_email_body));
        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // The URI is also set as clip data so the read grant flag below applies to the attachment.
        emailIntent.setClipData(ClipData.newRawUri("", fileUri));
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Launch the email intent.
        if (emailIntent.resolveActivity(context.getActivity().getPackageManager()) != null) {
            context.startActivityForResult(Intent.createChooser(emailIntent, context.getString(R.string.LogsViewController_email_title)), 0);
        }
    }

    /**
     * The attachment is shared through the app's file provider (the manifest's authority), which
     * the recipient may read once the intent grants it.
     */
    public static Uri getSharedUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Returns an empty string when the file can't be opened, and the text read so far if reading
     * fails midway.
     */
    private String readTextFile(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        }
        StringBuilder log = new StringBuilder();
        String line = "";
        try {
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with '\n', so "\r\n" endings become '\n' and a final line
                // without a newline gains one.
                log.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return log.toString();
    }


}
