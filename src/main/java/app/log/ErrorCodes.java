/*
 * Flags codes from 0x1000 up to but excluding 0x13E8, a span of 1000 values.
 */
package app.log;

public class ErrorCodes
{

    public static boolean isCustomErrorCode(int errorCode)
    {
        return (errorCode >= 0x1000 && errorCode < 0x13E8);
    }

}
