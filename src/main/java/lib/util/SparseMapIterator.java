/*
 * Yields the map's values in ascending signed key order, negative keys first; each search writes
 * the found value into keyHolder and returns its key.
 */
package lib.util;

import java.util.Iterator;

class SparseMapIterator implements Iterator<Object> {
	
	final IntSparseMap map;
	private Object[] keyHolder;
	private int current;
	private int next;
	private boolean hasMore;

	SparseMapIterator(IntSparseMap i) {
		map = i;
		hasMore = !map.isEmpty();
		keyHolder = new Object[1];
		current = Integer.MAX_VALUE;
		next = map.findFirst(true, keyHolder);
	}

	public boolean hasNext() {
		return hasMore;
	}

	public Object next() {
		current = next;
		// Read before findNextKey overwrites the holder with the following value.
		Object val = keyHolder[0];
		next = map.findNextKey(current, keyHolder);
		hasMore = current < next;
		return val != IntSparseMap.NULL_MARKER ? val : null;
	}

	@Override
	public void remove() {
		assert current <= next;
		map.remove(current);
	}
}
