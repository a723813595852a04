package technology.grandma.rabbit;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;

/**
 * An item placed on the map at a position, with a size and an anchor.
 * */

interface MapItem {
    LatLong getLatLong();
    float getHorizontalOffset();
    float getVerticalOffset();
    String getMarkerName();
    String getTitle();
    int getHeight();
    int getWidth();
    boolean hasDetail();
    void onTap(Point position);
 }
