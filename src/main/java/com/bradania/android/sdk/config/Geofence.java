/*
 * Plain value holder for a circular area given by an id, a latitude, a longitude and a radius.
 * Unlike its neighbours it has no Gson annotations.
 */
package com.bradania.android.sdk.config;

public class Geofence {

    private String geofenceId;
    private double latitude;
    private double longitude;
    private long radius;

    /**
     * Leaves the id null and the coordinates and radius at 0.
     */
    public Geofence() {

    }

    /**
     * Stores the radius argument unchanged, as a whole number.
     */
    public Geofence(String id, double latitude, double longitude, long radiusInMeters) {
        this.geofenceId = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radiusInMeters;
    }

    public String getGeofenceId() {
        return geofenceId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getRadius() {
        return radius;
    }

    @Override
    public String toString() {
        return "ExGeofence{" +
                "id='" + geofenceId + '\'' +
                ", lat=" + latitude +
                ", lon=" + longitude +
                ", radius=" + radius +
                '}';
    }
}
