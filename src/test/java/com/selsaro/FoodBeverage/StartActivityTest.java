/*
 * Robolectric test for StartActivity's network check. With no active network it shows the version
 * text and a retry button and sends no request. After a connection appears, tapping retry hides
 * both views, sends the request to the update host and moves on to MainActivity.
 */
package com.selsaro.FoodBeverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.evsatro.beldavio.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class StartActivityTest extends AppTestBase {

    @Test
    public void showsVersionAndRetriesWithoutNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the start screen treats as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        StartActivity start = launch(null).get();

        assertEquals("版本V1.0.0", ((TextView) start.findViewById(R.id.servison_tv)).getText().toString());
        assertEquals(View.VISIBLE, start.findViewById(R.id.error_textview).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.flush_btn).getVisibility());
        // An immediate poll that returns nothing shows no request went out while offline.
        assertNull(requests.poll());

        // A connected Wi-Fi network is installed before the tap, so the retry sees a network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        start.findViewById(R.id.flush_btn).performClick();

        assertEquals(View.GONE, start.findViewById(R.id.error_textview).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.flush_btn).getVisibility());
        // Waits up to ten seconds for the request, then checks it was sent to the update host.
        assertEquals("update.example", requests.poll(10, java.util.concurrent.TimeUnit.SECONDS).getHeader("Host"));
        await(() -> started(start) != null);
        assertEquals(MainActivity.class.getName(), started(start).getComponent().getClassName());
    }
}
