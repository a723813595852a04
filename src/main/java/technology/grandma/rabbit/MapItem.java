package technology.grandma.rabbit;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;

/**
 * An item placed on the map at a position, with a size and an anchor.
 * */

interface MapItem {
    LatLong getLatLong();
    float d();
    float g();
    String c();
    String getTitle();
    int a();
    int f();
    boolean h();
    void e(Point position);
 }
