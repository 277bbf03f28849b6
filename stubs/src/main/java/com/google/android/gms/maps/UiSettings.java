// Stand-in for the Google Maps SDK's UiSettings (play-services-maps, not served). Its callers use
// four minified setters a, b, c, d(boolean) (controls and gestures switched on; which is which the
// minified names don't tell): each is kept in its own field.
package com.google.android.gms.maps;

public final class UiSettings {
    public boolean aEnabled;
    public boolean bEnabled;
    public boolean cEnabled;
    public boolean dEnabled;

    public void a(boolean enabled) {
        aEnabled = enabled;
    }

    public void b(boolean enabled) {
        bEnabled = enabled;
    }

    public void c(boolean enabled) {
        cEnabled = enabled;
    }

    public void d(boolean enabled) {
        dEnabled = enabled;
    }
}
