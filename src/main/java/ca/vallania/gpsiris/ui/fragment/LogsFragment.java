/*
 * Shows the app's log text in an editable view and lets the user email it as an attachment. When
 * the view is created, readLogFiles joins every file ending in "log" from the app's private files
 * directory and puts the result in the view. The options menu either jumps to the end of the text
 * or calls sendLog. sendLog writes the view's current text to logs.txt in the external files
 * directory and offers it through an email chooser. onActivityResult deletes that file when the
 * chooser returns.
 */
package ca.vallania.gpsiris.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.models.LogEntry;
import ca.vallania.gpsiris.services.utils.LogHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Timer;

public class LogsFragment extends GpsIrisFragment {
    private EditText textViewLogs;
    /**
     * Created in onCreateView, then cancelled and set to null in onDestroyView, so each new view
     * gets a fresh Timer.
     */
    private Timer timer;
    /**
     * Upper bound on how many log entries one call of loadLogsByBatch appends.
     */
    private final int LOG_BATCH_TO_LOAD = 250;
    private boolean isRunning = true;
    /**
     * Position in logHelper.logs of the next entry loadLogsByBatch appends; it only grows, by at
     * most LOG_BATCH_TO_LOAD per call.
     */
    private int logIndex = 0;
    private LogHelper logHelper;

    public static LogsFragment newInstance() {
        LogsFragment fragment = new LogsFragment();
        // An empty Bundle is attached so getArguments() returns non-null for this fragment.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_simple_log, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_logs, container, false);
        textViewLogs = (EditText) rootView.findViewById(R.id.textView_logs);
        logHelper = LogHelper.getInstance(getActivity().getApplication());
        timer = new Timer();

        // The view is filled from disk synchronously, before it is returned.
        readLogFiles();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        timer.cancel();
        timer = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_page_bottom:
                // Putting the cursor after the last character makes the EditText scroll to the
                // final line.
                textViewLogs.setSelection(textViewLogs.getText().length());
                return true;
            case R.id.action_send:
                sendLog();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs when the chooser started by sendLog returns, whatever the request or result code,
        // and removes the logs.txt that sendLog wrote.
        File file = new File(getActivity().getExternalFilesDir(null), "logs.txt");
        file.delete();
    }

    /**
     * Appends the next slice of in-memory entries as "HH:mm:ss.SSS : message" lines. For example,
     * with logIndex 500 and 620 entries, stopIndex 750 is clipped to 620, so entries 500 to 619
     * are appended and logIndex becomes 620. Later calls then append nothing until more entries
     * arrive.
     */
    private void loadLogsByBatch() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        if (this.logHelper != null && this.logHelper.logs != null) {
            String logs = "";
            int stopIndex = logIndex + LOG_BATCH_TO_LOAD;
            if (stopIndex > logHelper.logs.size())
                stopIndex = logHelper.logs.size();

            for (int i = logIndex; i < stopIndex; i++) {
                LogEntry entry = this.logHelper.logs.get(i);
                logs += String.format("%s : %s\n", dateFormat.format(entry.date()), entry.log);
            }

            textViewLogs.append(logs);
            logIndex = stopIndex;
        }
    }

    /**
     * Sends the text currently in the view, including any user edits, not the files on disk.
     * logs.txt is overwritten on each send. A write failure shows an error and sends nothing.
     */
    private void sendLog() {
        String logFormatted = textViewLogs.getText().toString();
        File file = null;

        try {
            String filename = "logs.txt";
            File path = getActivity().getExternalFilesDir(null);
            file = new File(path, filename);

            FileOutputStream stream = new FileOutputStream(file);
            try {
                stream.write(logFormatted.getBytes());
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
            return;
        }

        // The file is handed over through the URI from LogHelper.getSharedUri, and the
        // read-permission flag below lets the receiving app open it.
        Uri attachment = LogHelper.getSharedUri(getActivity(), file);
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setData(Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        email.setType("text/plain");
        // Add extra to set your subject
        // string.
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.LogsViewController_email_subject));
        // Add extra to set your email body string.
        email.putExtra(Intent.EXTRA_TEXT, getString(R.string.LogsViewController_email_body));
        // Add extra that point to location of you attachement
        // file.
        email.putExtra(Intent.EXTRA_STREAM, attachment);
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser starts only if some activity can handle the send. Request code 0 brings the
        // result back to onActivityResult.
        if (email.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(email, getString(R.string.LogsViewController_email_title)), 0);
        }
    }

    /**
     * Keeps a file when the last dot-separated part of its name is "log". "gps.2.log" is kept, and
     * so is a file named just "log", because splitting it gives ["log"]. Files are joined in
     * listFiles order, and setText replaces anything already shown.
     */
    private void readLogFiles() {
        Context context = getGpsIrisActivity().getApplicationContext();

        String absolutePath = context.getFileStreamPath("").getAbsolutePath();
        File dir = new File(absolutePath);
        String txt = "";

        for (File logFile : dir.listFiles()) {
            String[] nameParts = logFile.getName().split("\\.");
            String ext = nameParts[nameParts.length - 1];
            if (ext.equals("log")) {
                txt = txt.concat(readTextFile(logFile));
            }
        }

        textViewLogs.setText(txt);
    }

    /**
     * Adds '\n' after every line, so a file with no final newline gains one. If the file cannot be
     * opened, it returns "". If reading fails partway, it returns the lines read up to that point.
     */
    private String readTextFile(File file) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();

        try {
            reader = new BufferedReader(new FileReader(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        }

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return builder.toString();
    }
}
