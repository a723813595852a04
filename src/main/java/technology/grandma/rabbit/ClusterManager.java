/*
 * Groups map items whose markers overlap on screen and draws each group as a single marker with
 * its count, as one layer of a MapView. The constructor adds the layer and subscribes it to map
 * position changes, and destroy undoes both and releases the cached bitmaps. Items enter through
 * canAdd then addItem, which leaves the groups untouched until redraw or a zoom change runs
 * regroup. regroup, draw and onTap share the items, bitmaps and clusters under this object's
 * monitor. clusterZoom records the zoom the groups were built for, which onChange compares against
 * and onTap uses to convert taps.
 */
package technology.grandma.rabbit;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.model.common.Observer;

import technology.grandma.rabbit.catalog.SvgDrawableLoader;

/**
 * A map layer that draws each item as its marker bitmap at its position. Up to maxClusterZoom the
 * items whose markers overlap on screen form one group, drawn as the first item's marker labelled
 * with the group's size; the groups are rebuilt when the zoom level changes and on redraw. A tap
 * on a single item's marker is passed to that item (unless ignoreOnTap).
 */
class ClusterManager<T extends MapItem> extends Layer implements Observer {
    private static final float LABEL_TEXT_SIZE = 12;
    private final Context context;
    private final MapView mapView;
    private final byte maxClusterZoom;
    private final boolean ignoreOnTap;
    private final List<T> items = new ArrayList<>();
    /** Marker bitmaps by name and size, shared by the items that use them. */
    private final Map<String, Bitmap> bitmaps = new HashMap<>();
    /**
     * Created once and passed to every group label regroup builds.
     */
    private final Paint labelPaint = AndroidGraphicFactory.INSTANCE.createPaint();
    /** The groups, in drawing order, as built for clusterZoom. */
    final List<Cluster> clusters = new ArrayList<>();
    /**
     * Starts at -1, below any zoom level, so the first onChange always regroups.
     */
    private byte clusterZoom = -1;

    /**
     * label is set only for groups of more than one item; single-item groups keep it null.
     */
    class Cluster implements BoundedContainer<T> {
        final List<T> items = new ArrayList<>();
        /** The first item's marker in map pixels at clusterZoom. */
        final Rectangle area;
        TextLabel label;

        /**
         * area stays the first item's rectangle, so later items are matched only against the first
         * marker and never against the union of the group.
         */
        Cluster(T first, Rectangle area) {
            this.items.add(first);
            this.area = area;
        }
    }

    /**
     * Registers as a layer and a position observer at once; destroy removes both in the same
     * pairing.
     */
    ClusterManager(Context context, MapView mapView, byte maxClusterZoom, boolean ignoreOnTap) {
        this.context = context;
        this.mapView = mapView;
        this.maxClusterZoom = maxClusterZoom;
        this.ignoreOnTap = ignoreOnTap;
        mapView.getLayerManager().getLayers().add(this);
        mapView.getModel().mapViewPosition.addObserver(this);
    }

    /** An item goes in once, and only with a position and a marker bitmap for its name. */
    synchronized boolean canAdd(T item) {
        // Besides checking, getMarkerBitmap loads and caches the bitmap, which getArea and draw
        // then read without a null check, so canAdd must run before addItem.
        return item.getLatLong() != null && !items.contains(item) && getMarkerBitmap(item) != null;
    }

    /**
     * No checks and no regrouping: callers go through canAdd first and call redraw once the items
     * are in.
     */
    synchronized void addItem(T item) {
        items.add(item);
    }

    void redraw() {
        // Regroups even when the zoom is unchanged, which is needed after items were added because
        // onChange regroups only on a zoom change.
        regroup(mapView.getModel().mapViewPosition.getZoomLevel());
        requestRedraw();
    }

    void destroy() {
        // Unhooked before the state is cleared so no further position change reaches regroup.
        mapView.getModel().mapViewPosition.removeObserver(this);
        mapView.getLayerManager().getLayers().remove(this);
        synchronized (this) {
            // Gives up this layer's reference to each cached bitmap so mapsforge can recycle it.
            for (Bitmap bitmap : bitmaps.values())
                bitmap.decrementRefCount();
            bitmaps.clear();
            items.clear();
            clusters.clear();
        }
        TextLabel.clearAll();
    }

    /** Called on every change of the map position; only a new zoom level regroups. */
    @Override
    public void onChange() {
        // Fires on panning too, so the zoom comparison keeps plain moves from rebuilding the
        // groups.
        byte zoom = mapView.getModel().mapViewPosition.getZoomLevel();
        if (zoom != clusterZoom) {
            regroup(zoom);
            requestRedraw();
        }
    }

    private Bitmap getMarkerBitmap(MapItem item) {
        // The same marker name at two sizes gets two bitmaps, e.g. "pin/32x48" and "pin/24x36".
        String key = item.getMarkerName() + "/" + item.getWidth() + "x" + item.getHeight();
        Bitmap bitmap = bitmaps.get(key);
        if (bitmap == null) {
            Drawable drawable = SvgDrawableLoader.loadSvgDrawable(context, item.getMarkerName(), item.getWidth(), item.getHeight());
            // A failed load is not cached, so every later call tries to load it again.
            if (drawable == null)
                return null;
            bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
            bitmaps.put(key, bitmap);
        }
        return bitmap;
    }

    /** The item's marker in map pixels: centred on its position, shifted by its offsets times its size. */
    private Rectangle getArea(T item, long mapSize) {
        Bitmap bitmap = getMarkerBitmap(item);
        // Offsets are fractions of the bitmap size: with height 60 and vertical offset -0.5, y
        // moves up 30, so the rectangle spans y-60 to y and its bottom edge sits on the position.
        double x = MercatorProjection.longitudeToPixelX(item.getLatLong().longitude, mapSize)
                + item.getHorizontalOffset() * bitmap.getWidth();
        double y = MercatorProjection.latitudeToPixelY(item.getLatLong().latitude, mapSize)
                + item.getVerticalOffset() * bitmap.getHeight();
        return new Rectangle(x - bitmap.getWidth() / 2.0, y - bitmap.getHeight() / 2.0,
                x + bitmap.getWidth() / 2.0, y + bitmap.getHeight() / 2.0);
    }

    /** Each item joins the first group whose marker its own marker overlaps, if zoom allows groups. */
    private synchronized void regroup(byte zoom) {
        clusters.clear();
        // The world width in pixels at this zoom, e.g. 256-pixel tiles at zoom 10 give 262144, so
        // areas at different zooms are not comparable.
        long mapSize = MercatorProjection.getMapSize(zoom, displayModel.getTileSize());
        for (T item : items) {
            Rectangle area = getArea(item, mapSize);
            Cluster group = null;
            // Above maxClusterZoom no group is searched, so every item stands alone.
            if (zoom <= maxClusterZoom) {
                // Greedy and order-dependent: if B overlaps A it joins A's group, but a C that
                // overlaps only B starts its own group because only A's rectangle is tested.
                for (Cluster cluster : clusters) {
                    if (cluster.area.intersects(area)) {
                        group = cluster;
                        break;
                    }
                }
            }
            if (group == null)
                clusters.add(new Cluster(item, area));
            else
                group.items.add(item);
        }
        // Only real groups get a count label, sized to the first item's marker on which it is
        // drawn.
        for (Cluster cluster : clusters) {
            if (cluster.items.size() > 1) {
                Bitmap marker = getMarkerBitmap(cluster.items.get(0));
                cluster.label = new TextLabel(context, String.valueOf(cluster.items.size()), marker,
                        new Point(0, 0), LABEL_TEXT_SIZE, marker.getWidth(), marker.getHeight(), labelPaint);
                cluster.label.createLabelBitmap(cluster.label.getText(), cluster.label.getPaint());
            }
        }
        // Set after the groups are complete, so onChange and onTap see the zoom that matches
        // clusters.
        clusterZoom = zoom;
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        // The drawing zoom can differ from clusterZoom, so positions are recomputed at this zoom
        // while the grouping from clusterZoom is kept.
        long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());
        for (Cluster cluster : clusters) {
            Rectangle area = getArea(cluster.items.get(0), mapSize);
            // Map pixels minus the view's top-left give canvas pixels; the cast truncates toward
            // zero.
            canvas.drawBitmap(getMarkerBitmap(cluster.items.get(0)), (int) (area.left - topLeftPoint.x),
                    (int) (area.top - topLeftPoint.y));
            if (cluster.label != null) {
                // the count, centred on the marker and moved by the label's offset
                Bitmap labelBitmap = cluster.label.createLabelBitmap(cluster.label.getText(), cluster.label.getPaint());
                Point centre = area.getCenter();
                canvas.drawBitmap(labelBitmap,
                        (int) (centre.x - topLeftPoint.x - labelBitmap.getWidth() / 2.0 + cluster.label.getOffset().x),
                        (int) (centre.y - topLeftPoint.y - labelBitmap.getHeight() / 2.0 + cluster.label.getOffset().y));
            }
        }
    }

    /** The topmost marker under the tap takes it; a group's marker passes it on to no item. */
    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
        // Returning false leaves the tap to the layers below.
        if (ignoreOnTap)
            return false;
        T tapped = null;
        synchronized (this) {
            // Converted at clusterZoom because the stored areas were computed at that zoom.
            Point tap = MercatorProjection.getPixel(tapLatLong,
                    MercatorProjection.getMapSize(clusterZoom, displayModel.getTileSize()));
            // Walks backwards because later groups are drawn over earlier ones, so the topmost
            // marker wins.
            for (int i = clusters.size() - 1; i >= 0; i--) {
                Cluster cluster = clusters.get(i);
                if (cluster.area.contains(tap)) {
                    // Returning false lets a group's marker pass the tap on without any item
                    // reacting.
                    if (cluster.items.size() > 1)
                        return false;
                    tapped = cluster.items.get(0);
                    break;
                }
            }
        }
        if (tapped == null)
            return false;
        // Called outside the lock so the item's own work does not hold up drawing or regrouping.
        tapped.onTap(tapXY);
        return true;
    }
}
