/*
 * Immutable pair of a child id and a relation type; both are boxed and may be null, since the
 * constructor does not check them.
 */
package net.obdemex.sg.data;

/** A link to another POI or container; the type is one of the SGConstants relation codes. */
public class Relation {

	private final Integer childId;
	private final Integer type;

	public Relation(Integer childId, Integer type) {
		this.childId = childId;
		this.type = type;
	}

	public Integer getChildId() {
		return childId;
	}

	public Integer getType() {
		return type;
	}
}
