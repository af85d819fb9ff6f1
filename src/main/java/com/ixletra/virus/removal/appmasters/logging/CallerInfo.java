/*
 * Formats stack frames for log lines: one method renders a chosen frame as "[file | line | method]
 * ", the other returns its caller's method name.
 */
package com.ixletra.virus.removal.appmasters.logging;

public abstract class CallerInfo {
    public static String getFileLineMethod(int groupIndex) {
        // Frame 0 is this method, 1 its caller and 2 the caller's caller.
        StackTraceElement traceElement = ((new Exception().getStackTrace()))[groupIndex];
        StringBuffer toStringBuffer = new StringBuffer("[").append(
                traceElement.getFileName()).append(" | ").append(
                traceElement.getLineNumber()).append(" | ").append(
                traceElement.getMethodName()).append("]");
        return toStringBuffer.toString() + " ";
    }

    public static String _FUNC_() {
        StackTraceElement[] elements = (new Exception()).getStackTrace();
        return elements[1].getMethodName();
    }
}
