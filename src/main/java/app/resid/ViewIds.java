/*
 * Four compile-time int constants; the first three are consecutive and the fourth lies apart.
 */
package app.resid;

public final class ViewIds
{
    public final static int viewIdFirst = 2131296529;
    public final static int viewIdSecond = 2131296530;
    public final static int viewIdThird = 2131296531;
    public final static int viewIdFourth = 2131296560;
}
