/*
 * Stand-in for the platform's com.ibm.misc.Debug tracing class, which does not
 * come from Maven Central. Tracing is off (getInstance answers null) unless the
 * system property com.ibm.misc.Debug is "true"; then every call prints a line
 * to System.err.
 */
package com.ibm.misc;

public class Debug {

    private final String name;

    private Debug(String name) {
        this.name = name;
    }

    public static Debug getInstance(String name) {
        return Boolean.getBoolean("com.ibm.misc.Debug") ? new Debug(name) : null;
    }

    private void print(long type, Object where, String what, Object data) {
        if (data instanceof Object[]) {
            data = java.util.Arrays.deepToString((Object[]) data);
        } else if (data instanceof byte[]) {
            data = java.util.Arrays.toString((byte[]) data);
        }
        System.err.println(name + " " + type + " " + where + " " + what + (data == null ? "" : " " + data));
    }

    public void entry(long type, Object where, String method) {
        print(type, where, "entry " + method, null);
    }

    public void entry(long type, String where, String method, Object arg) {
        print(type, where, "entry " + method, arg);
    }

    public void entry(long type, String where, String method, Object arg1, Object arg2) {
        print(type, where, "entry " + method, new Object[] { arg1, arg2 });
    }

    public void exit(long type, String where, String method) {
        print(type, where, "exit " + method, null);
    }

    public void exit(long type, String where, String method, Object result) {
        print(type, where, "exit " + method, result);
    }

    public void text(long type, String where, String method, String text) {
        print(type, where, method, text);
    }

    public void exception(long type, String where, String method, Throwable t) {
        print(type, where, "exception " + method, t);
    }
}
