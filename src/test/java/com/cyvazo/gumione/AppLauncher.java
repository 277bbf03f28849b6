/*
 * Drives the app under Robolectric for a set time and reports what ends up on screen. start
 * prepares the device and the servers, then alternates idling the main looper with building the
 * next activity or service the app has started; each built activity becomes the one it reports on.
 * Afterwards print walks the visible view tree of the shown dialog or that activity, and
 * screenshot draws the same view into a PNG. print and screenshot are static helpers that only
 * read the view.
 */
package com.cyvazo.gumione;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.dispatch.socket.DispatchClient;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import stubs.server.DispatchData;
import stubs.server.StandInServers;

/**
 * Starts the app under Robolectric as its host would, with the stand-in servers on this machine:
 * {@code mvn -q test -Dtest=AppLauncher} (surefire's default pattern skips this class in {@code mvn test}).
 * It grants the permissions, points the server setting at 127.0.0.1, creates the launcher activity, lets
 * the main looper run (creating each activity and service the app starts), then prints the visible screen
 * and writes target/screenshots/app.png. Whatever the app asks of its user (the terms) is left unanswered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GET_PERMISSIONS is needed for requestedPermissions to be filled in; granting them all up
        // front lets the app's permission checks pass.
        PackageInfo info = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_host", "127.0.0.1").commit();
        // The servers are started before the first activity so its connection finds them
        // listening; the finally block stops them even when a step throws.
        StandInServers servers = new StandInServers(DispatchData.load(), 4300, 8585,
                DispatchClient.PRIMARY_PORT, 8798).start();
        try {
            Activity top = Robolectric.buildActivity(MainTabActivity.class).setup().get();
            // The system property gives the run time in seconds, defaulting to 10. For example,
            // -Dlauncher.seconds=30 gives a 30000 ms loop.
            long end = System.currentTimeMillis() + Long.getLong("launcher.seconds", 10) * 1000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                // Each pass takes at most one started activity and one started service; an intent
                // without a component is dropped unbuilt. The 50 ms sleep lets socket threads move
                // on between passes.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup().get();
                }
                Intent service = shadowOf(app).getNextStartedService();
                if (service != null && service.getComponent() != null) {
                    // Robolectric only records service starts, so each one is created and given
                    // one start command here (flags 0, start id 1).
                    Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                            .asSubclass(Service.class), service).create().startCommand(0, 1);
                }
                Thread.sleep(50);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog that is still showing covers the activity, so its window is printed and
            // captured instead.
            View screen = dialog != null && dialog.isShowing()
                    ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
            System.out.println("== " + top.getClass().getSimpleName()
                    + (dialog != null && dialog.isShowing() ? " with a dialog" : ""));
            print(screen, "");
            screenshot(screen, new File("target/screenshots/app.png"));
        } finally {
            servers.stop();
        }
    }

    static void print(View view, String indent) {
        // INVISIBLE and GONE views are skipped with their whole subtree, and each level indents by
        // two spaces.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Only positive ids are named; views without an id report View.NO_ID, which is -1.
        String id = view.getId() > 0 ? " #" + idName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i), indent + "  ");
        }
    }

    static String idName(View view) {
        try {
            // Ids that come from no resource make this throw, and the numeric id is printed
            // instead.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }

    static void screenshot(View view, File file) throws Exception {
        // A view that was never laid out has width and height 0, so the image falls back to 480 by
        // 800.
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
