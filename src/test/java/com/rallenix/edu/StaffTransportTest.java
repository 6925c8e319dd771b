/*
 * Opens the transport screen from the staff drawer and checks the selected vehicle, its tracking
 * page, its route's stoppages with fares, and the hidden Clear button and logs item. Vehicle v1
 * runs route r1, and stoppages st1 and st2 are on r1 while st3 is on r2. So only Gate and Park, at
 * 500 and 700, may be listed.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;
import com.rallenix.edu.activity.StaffTransportActivity;

import org.junit.Test;

/** The center's vehicles from the staff drawer. */
public class StaffTransportTest extends AppTest {

    @Test
    public void showsAVehiclesTrackingPageStoppagesAndFares() throws Exception {
        put(C + "transport/vehicle/v1", "{\"vehicleName\":\"Bus 1\",\"vehicleNo\":\"KA01\",\"route\":\"r1\",\"tracking\":\"https://track.example/v1\"}");
        put(C + "transport/stoppage", "{\"st1\":{\"route\":\"r1\",\"name\":\"Gate\",\"fare\":500},\"st2\":{\"route\":\"r1\",\"name\":\"Park\",\"fare\":700},"
                + "\"st3\":{\"route\":\"r2\",\"name\":\"Lake\",\"fare\":900}}");
        // r_transport is the only flag passed here; the hidden logs item checked below depends on
        // that.
        StaffTransportActivity screen = drawer("\"r_transport\":true", R.id.nav_transport, StaffTransportActivity.class);

        assertEquals("Bus 1", ((Spinner) screen.findViewById(R.id.spinnerBusRoutes)).getSelectedItem());
        // The WebView loads the vehicle's tracking URL as given.
        assertEquals("https://track.example/v1", shadowOf((WebView) screen.findViewById(R.id.webViewTransport)).getLastLoadedUrl());
        // Names and fares each sit in one TextView, one line per stoppage with a trailing newline.
        // Lake, at 900 on r2, is left out.
        assertEquals("Gate\nPark\n", text(screen, R.id.textViewTransportName));
        assertEquals(": 500 Rs/mo\n: 700 Rs/mo\n", text(screen, R.id.textViewTransportFare));
        // no map places markers, so no Clear is offered (it would clear a map that is not there)
        assertFalse(screen.findViewById(R.id.buttonClear).isShown());
        // the drawer offers only what the permissions allow
        assertFalse(((NavigationView) screen.findViewById(R.id.navigationView)).getMenu().findItem(R.id.nav_logs).isVisible());
    }
}
