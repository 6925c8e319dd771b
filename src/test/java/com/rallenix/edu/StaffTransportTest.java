package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;
import com.rallenix.edu.activity.StaffDashboardActivity;
import com.rallenix.edu.activity.StaffTransportActivity;

import org.junit.Test;

/** The center's vehicles from the staff drawer: J78. */
public class StaffTransportTest extends AppTest {

    @Test
    public void showsAVehiclesTrackingPageStoppagesAndFares() throws Exception {
        put(C + "transport/vehicle/v1", "{\"vehicleName\":\"Bus 1\",\"vehicleNo\":\"KA01\",\"route\":\"r1\",\"tracking\":\"https://track.example/v1\"}");
        put(C + "transport/stoppage", "{\"st1\":{\"route\":\"r1\",\"name\":\"Gate\",\"fare\":500},\"st2\":{\"route\":\"r1\",\"name\":\"Park\",\"fare\":700},"
                + "\"st3\":{\"route\":\"r2\",\"name\":\"Lake\",\"fare\":900}}");
        String uid = account("staff@x.example");
        put("user/" + uid + "/authorization/DEMO", "{\"r_transport\":true}");
        put("user/" + uid + "/roles/DEMO", "{\"c1\":{\"name\":\"Class X\",\"batches\":{\"b1\":\"Morning\"}}}");
        put(C + "staff/profile/" + uid, "{\"name\":\"Ravi Kumar\"}");
        StaffDashboardActivity home = signIn("staff@x.example", StaffDashboardActivity.class);
        NavigationView nav = home.findViewById(R.id.navigationView);
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_transport));
        StaffTransportActivity screen = follow(home, StaffTransportActivity.class);

        assertEquals("Bus 1", ((Spinner) screen.findViewById(R.id.spinnerBusRoutes)).getSelectedItem());
        assertEquals("https://track.example/v1", shadowOf((WebView) screen.findViewById(R.id.webViewTransport)).getLastLoadedUrl());
        assertEquals("Gate\nPark\n", text(screen, R.id.textViewTransportName));
        assertEquals(": 500 Rs/mo\n: 700 Rs/mo\n", text(screen, R.id.textViewTransportFare));
        // no map places markers, so no Clear is offered (it would clear a map that is not there)
        assertFalse(screen.findViewById(R.id.buttonClear).isShown());
    }
}
