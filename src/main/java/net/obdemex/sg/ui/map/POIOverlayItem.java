/*
 * Wraps a POI as an osmdroid overlay item and keeps its id, priority, picture id and type next to
 * the title, description and point held by the base item. The LocalizedPOI constructor copies
 * these fields from a POI, and the marker is anchored at its bottom centre. getMarker returns the
 * item's own marker with the given state applied, or null when none is set.
 */
package net.obdemex.sg.ui.map;

import android.graphics.drawable.Drawable;

import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.geom.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class POIOverlayItem extends OverlayItem {

    private final Integer poiId;
    private final int priority;
    private final int pictureId;
    private final int type;

    /**
     * A null pictureId is stored as -1.
     */
    public POIOverlayItem(Integer id, int priority, String title, String description,
            Integer pictureId, Point position, int type) {
        // position must not be null; its latitude and longitude become the item's GeoPoint.
        super(title, description, new GeoPoint(position.getLatitude(), position.getLongitude()));
        this.poiId = id;
        this.priority = priority;
        this.pictureId = pictureId != null ? pictureId : -1;
        this.type = type;
        // Bottom-centre anchoring puts the foot of a pin-style marker on the POI's exact point.
        mHotspotPlace = HotspotPlace.BOTTOM_CENTER;
    }

    public POIOverlayItem(LocalizedPOI poi) {
        this(poi.getId(), poi.getPriority(), poi.getTitle(), poi.getDescription(),
                poi.getPictureId(), poi.getPosition(), poi.getType());
    }

    @Override
    public Drawable getMarker(int pStateBitset) {
        // Returns null when no marker has been set; otherwise the state bits are applied to the
        // shared drawable before it is returned.
        if (mMarker == null) {
            return null;
        } else {
            setState(mMarker, pStateBitset);
            return mMarker;
        }
    }

    @Override
    public void setMarker(Drawable mMarker) {
        super.setMarker(mMarker);
    }

    public Integer getPoiId() {
        return poiId;
    }

    public int getType() {
        return type;
    }

    public int getPriority() {
        return priority;
    }

    public int getPictureId() {
        return pictureId;
    }

    @Override
    public String toString() {
        return "POIOverlayItem [id=" + poiId + ", title=" + mTitle + "]";
    }

}
