/*
 * Value key for a map tile, equal and hashed on all of x, y and z, so it can index maps. toString
 * gives z/x/y, so TileKey(3, 5, 4) prints 4/3/5.
 */
package net.obdemex.sg.geom;

/** A map tile: x and y at zoom z. */
public class TileKey {

	private final int x;
	private final int y;
	private final int z;

	public TileKey(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TileKey && ((TileKey) o).x == x && ((TileKey) o).y == y && ((TileKey) o).z == z;
	}

	@Override
	public int hashCode() {
		return (z * 31 + x) * 31 + y;
	}

	@Override
	public String toString() {
		return z + "/" + x + "/" + y;
	}
}
