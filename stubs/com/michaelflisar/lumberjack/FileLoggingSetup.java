// Replacement for the Lumberjack logging library (not served here): the file-logging settings
// that LogHelper builds for FileLoggingTree.
package com.michaelflisar.lumberjack;

import android.content.Context;

import java.io.File;

public class FileLoggingSetup {
    public enum Mode { NumberedFiles }

    final File folder;
    Mode mode = Mode.NumberedFiles;
    int logsToKeep = 1;
    String pattern = "%msg %n";
    long sizeLimit = 10L * 1024 * 1024;

    public FileLoggingSetup(Context context) {
        // The app's files folder, where LogHelper and LogsFragment look for *.log files.
        folder = context.getFileStreamPath("");
    }

    public FileLoggingSetup withMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    public FileLoggingSetup withLogsToKeep(int logsToKeep) {
        this.logsToKeep = logsToKeep;
        return this;
    }

    public FileLoggingSetup withPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    /** "500KB", "10MB", "1GB" or a plain byte count. */
    public FileLoggingSetup withNumberedFileSizeLimit(String limit) {
        String value = limit.trim().toUpperCase();
        long unit = 1;
        if (value.endsWith("KB")) unit = 1024L;
        else if (value.endsWith("MB")) unit = 1024L * 1024;
        else if (value.endsWith("GB")) unit = 1024L * 1024 * 1024;
        sizeLimit = Long.parseLong(value.replaceAll("[^0-9]", "")) * unit;
        return this;
    }
}
