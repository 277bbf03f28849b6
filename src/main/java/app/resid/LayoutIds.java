/*
 * Holds one compile-time int constant, which is inlined into the code that reads it.
 */
package app.resid;

public final class LayoutIds
{
    public final static int layoutId = 2130968834;
}
