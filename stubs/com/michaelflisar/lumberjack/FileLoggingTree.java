// Replacement for the Lumberjack logging library (not served here): a Timber tree that writes each
// line, laid out by the setup's pattern, to numbered log files (log_0.log is the current one) in
// the app's files folder, rolling at the size limit and keeping the set number of old files.
package com.michaelflisar.lumberjack;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class FileLoggingTree extends Timber.Tree {
    private static final Pattern DATE = Pattern.compile("%d\\{([^}]*)\\}");

    private final FileLoggingSetup setup;

    public FileLoggingTree(FileLoggingSetup setup) {
        this.setup = setup;
    }

    @Override
    protected synchronized void log(int priority, String tag, String message, Throwable t) {
        File current = file(0);
        if (current.length() >= setup.sizeLimit) {
            roll();
        }
        try (FileWriter writer = new FileWriter(current, true)) {
            writer.write(format(message));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String format(String message) {
        Matcher matcher = DATE.matcher(setup.pattern);
        StringBuffer line = new StringBuffer();
        while (matcher.find()) {
            String date = new SimpleDateFormat(matcher.group(1), Locale.US).format(new Date());
            matcher.appendReplacement(line, Matcher.quoteReplacement(date));
        }
        matcher.appendTail(line);
        return line.toString().replace("%msg", message).replace("%n", "\n");
    }

    /** log_0 becomes log_1 and so on; the file past logsToKeep is dropped. */
    private void roll() {
        file(setup.logsToKeep).delete();
        for (int i = setup.logsToKeep - 1; i >= 0; i--) {
            file(i).renameTo(file(i + 1));
        }
    }

    private File file(int number) {
        return new File(setup.folder, "log_" + number + ".log");
    }
}
