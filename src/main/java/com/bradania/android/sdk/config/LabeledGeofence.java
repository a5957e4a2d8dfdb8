/*
 * Adds a free-text label to a Geofence; it has no no-argument constructor, so the label is always
 * given at construction.
 */
package com.bradania.android.sdk.config;

public class LabeledGeofence extends Geofence {

    private String label;

    public LabeledGeofence(String id, double latitude, double longitude, long radiusInMeters, String label) {
        super(id, latitude, longitude, radiusInMeters);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

}
