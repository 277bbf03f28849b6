/*
 * Writes to the Android log under a tag that names the calling class, method and source line, so
 * messages can be traced to where they came from without passing a tag.
 */
package app.log;

import android.util.Log;

public class DebugLog
{
    public DebugLog()
    {

    }

    public static void logErrorCode(int error_code)
    {
        // Frame 3 is taken as the caller of this method; calling these methods through another
        // helper would make the tag name that helper instead.
        String fullClassName = Thread.currentThread().getStackTrace()[3].getClassName();
        String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
        String methodName = Thread.currentThread().getStackTrace()[3].getMethodName() + "(" + ")";
        int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
        // The tag reads like "[DYINFO] CommonUtils.distanceMeters() : " followed by the line
        // number, with the package stripped from the class name.
        String Tag = "[DYINFO]" + " " + className + "." + methodName + " : " + lineNumber;

        Log.e(Tag, String.valueOf(error_code));
    }

    public static void logError(String msg)
    {
        String fullClassName = Thread.currentThread().getStackTrace()[3].getClassName();
        String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
        String methodName = Thread.currentThread().getStackTrace()[3].getMethodName() + "(" + ")";
        int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
        String Tag = "[DYINFO]" + " " + className + "." + methodName + " : " + lineNumber;

        Log.e(Tag, msg);
    }

    public static void logDebug(String msg)
    {
        String fullClassName = Thread.currentThread().getStackTrace()[3].getClassName();
        String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
        String methodName = Thread.currentThread().getStackTrace()[3].getMethodName() + "(" + ")";
        int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
        String Tag = "[DYINFO]" + " " + className + "." + methodName + " : " + lineNumber;

        // Uses the same tag as logError, but logs at debug priority instead of error.
        Log.d(Tag, msg);
    }
}
