/*
 * Checks that each pair of label and value arrays for the distance settings has the same length,
 * and that WebActivity loads the URL given in its "url" extra into its WebView.
 */
package com.cyvazo.gumione;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void distanceChoicesPairEachLabelWithItsValue() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Labels and values are matched by index, so a length mismatch would leave a label without
        // a value or a value without a label.
        assertEquals(res.getStringArray(R.array.pref_entries_order_view_distance).length,
                res.getIntArray(R.array.distance_help_order_view).length);
        assertEquals(res.getStringArray(R.array.pref_assign_length_entries).length,
                res.getIntArray(R.array.distance_help).length);
    }

    @Test
    public void webPageOpensTheGivenUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", "http://127.0.0.1:4300/cbboard/free/list.aspx");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.wv_Web);
        // The shadow reports the last URL handed to loadUrl.
        assertEquals("http://127.0.0.1:4300/cbboard/free/list.aspx", shadowOf(web).getLastLoadedUrl());
    }
}
