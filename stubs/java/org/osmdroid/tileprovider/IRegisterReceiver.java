/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid.tileprovider;

/** What a tile provider would register broadcast receivers with; the app passes none. */
public interface IRegisterReceiver {
}
