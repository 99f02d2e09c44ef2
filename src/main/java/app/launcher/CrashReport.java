package app.launcher;

import java.io.File;

/** A crash report the launcher has found but that isn't dismissed yet. */
public final class CrashReport {

    public final File file;
    /**
     * Holds the text after "summary: " when present, otherwise the whole content.
     */
    public final String summary;
    public final String content;

    public CrashReport(File file, String summary, String content) {
        this.file = file;
        this.summary = summary;
        this.content = content;
    }
}
