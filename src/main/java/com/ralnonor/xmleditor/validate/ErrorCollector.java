/*
 * Each reported problem is stored with its severity and location in arrival order, and the worst
 * severity so far is tracked; callers read both once parsing or validation is done.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.util.Misc;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xml.LocatorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every message reported to it, in order, as Problem entries.
 */
public class ErrorCollector implements ErrorCallback {
    private ArrayList fErrors = new ArrayList();
    /**
     * Starts at 0, so it stays 0 until the first report.
     */
    private int fMaxSeverity;

    /** One message: severity 1 warning, 2 error, 3 fatal; locator may be null. */
    public static class Problem {
        public final int severity;
        public final String message;
        public final LocatorInfo locator;

        Problem(int severity, String message, LocatorInfo locator) {
            this.severity = severity;
            this.message = message;
            this.locator = locator;
        }

        public String toString() {
            if (locator == null || locator.getSystemId() == null)
                return message;
            return Misc.getName(locator.getSystemId()) + ":" + locator.getLineNumber() + ": " + message;
        }
    }

    public void error(int severity, String message, LocatorInfo locator) {
        fErrors.add(new Problem(severity, message, locator));
        // Keeps the worst severity even when milder ones come later; reports of 2 then 1 leave 2.
        fMaxSeverity = Math.max(fMaxSeverity, severity);
    }

    /** 0 when nothing was reported. */
    public int getMaxSeverity() {
        return fMaxSeverity;
    }

    public List getErrors() {
        // This is the live list, not a copy, so later reports appear in it.
        return fErrors;
    }
}
