// Stand-in for Google Play services maps (a renderer): a marker image; holds what it was made from
// (a Bitmap or a hue).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final Object source;

    BitmapDescriptor(Object source) {
        this.source = source;
    }
}
