/*
 * Holds a linked list of POI overlay items inside one overlay item with an empty title and
 * description, placed at latitude 0, longitude 0.
 */
package net.obdemex.sg.ui.map;

import java.util.LinkedList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class POIGroupItem extends OverlayItem {
    List<POIOverlayItem> pois = new LinkedList<POIOverlayItem>();
    
    public POIGroupItem() {
        super("", "", new GeoPoint(0, 0));
    }
    
    public void addPOI(POIOverlayItem item) {
        
    }

}
