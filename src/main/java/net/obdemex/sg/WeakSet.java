/*
 * Delegates every operation to a set view of a WeakHashMap, so an element drops out once nothing
 * else holds it strongly and the garbage collector clears it. Size and iteration can therefore
 * shrink between calls without any remove, and membership follows the elements' equals and
 * hashCode.
 */
package net.obdemex.sg;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A set that holds its elements weakly, so registered views and listeners can still be collected;
 * the Set counterpart of WeakValueHashMap.
 */
public class WeakSet<E> extends AbstractSet<E> {

	private final Set<E> elements = Collections.newSetFromMap(new WeakHashMap<E, Boolean>());

	@Override
	public boolean add(E e) {
		return elements.add(e);
	}

	@Override
	public boolean remove(Object o) {
		return elements.remove(o);
	}

	@Override
	public boolean contains(Object o) {
		return elements.contains(o);
	}

	@Override
	public Iterator<E> iterator() {
		return elements.iterator();
	}

	@Override
	public int size() {
		return elements.size();
	}
}
