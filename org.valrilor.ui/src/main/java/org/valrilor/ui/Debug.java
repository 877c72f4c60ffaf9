package org.valrilor.ui;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Diagnostic output of the ValriLor plug-ins. Errors and warnings go to the plug-in's log; trace
 * and diagnostic lines go to standard output when the system property valrilor.debug is set.
 */
public class Debug {

    /**
     * Read once at class load, so setting the property later has no effect. Only the value "true",
     * in any case, turns tracing on.
     */
    private static final boolean TRACE = Boolean.getBoolean("valrilor.debug");

    private static void log(int severity, Object o) {
        Throwable t = o instanceof Throwable ? (Throwable) o : null;
        // A throwable without a message is logged as "null", with its stack trace attached through
        // the status.
        String message = t != null ? String.valueOf(t.getMessage()) : String.valueOf(o);
        ILog.of(Debug.class).log(new Status(severity, AcmeUIPlugin.PLUGIN_ID, message, t));
    }

    public static void errorln(Object o) {
        log(IStatus.ERROR, o);
    }

    public static void warnln(Object o) {
        log(IStatus.WARNING, o);
    }

    public static void traceln(Object o) {
        if (TRACE) {
            System.out.println(o);
        }
    }

    public static void diagnoseln(Object o) {
        if (TRACE) {
            System.out.println(o);
        }
    }
}
