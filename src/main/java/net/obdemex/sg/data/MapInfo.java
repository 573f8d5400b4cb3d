/*
 * Process-wide mutable map settings in static fields, starting with an empty name and SGConstants
 * zoom bounds.
 */
package net.obdemex.sg.data;

import net.obdemex.sg.SGConstants;

public class MapInfo {

    public static String mapName = "";
    public static String attribution = "";
    public static int minZoom = SGConstants.MIN_ZOOM;
    public static int maxZoom = SGConstants.MAX_ZOOM;
}
