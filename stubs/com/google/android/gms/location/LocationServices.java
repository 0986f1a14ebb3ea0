// Stand-in for Google Play services' com.google.android.gms.location.LocationServices: the API
// name a GoogleApiClient is built with and the geofencing service.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
