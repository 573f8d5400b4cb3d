package net.obdemex.sg.data;

/**
 * Process-wide mutable state; the zoom defaults match the 1 to 18 range of MapDescription.DEFAULT.
 */
public class MapInfo {

    public static String mapName = "";
    public static String attribution = "";
    public static int minZoom = 1;
    public static int maxZoom = 18;
}
