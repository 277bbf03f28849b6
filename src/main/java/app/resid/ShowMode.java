/*
 * Three options, ALWAYS, ADAPTIVE and NEVER, with ordinals 0, 1 and 2.
 */
package app.resid;

public enum ShowMode
{
    ALWAYS,
    ADAPTIVE,
    NEVER
}
