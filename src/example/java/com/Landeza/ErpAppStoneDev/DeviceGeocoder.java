// Plays the device's geocoder under Robolectric (set in robolectric.properties): every Geocoder the app creates
// answers with the addresses given here. Robolectric's own ShadowGeocoder keeps them per instance, out of reach.
package com.Landeza.ErpAppStoneDev;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these methods in place of Geocoder's own, so every new Geocoder(context) in
 * MapLocation reads the one static list below.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    /** The addresses found at any position. */
    public static List<Address> addresses = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        // Always true, so code that checks isPresent first goes on to geocoding.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // The position is ignored; returns a view of the shared list capped at maxResults, so one
        // address with maxResults 1 gives it, and an empty list gives an empty list.
        return addresses.subList(0, Math.min(maxResults, addresses.size()));
    }
}
