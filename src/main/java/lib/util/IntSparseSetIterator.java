/*
 * Visits set elements in ascending signed order, negatives first, by asking the set for each next
 * higher element after the current one.
 */
package lib.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

class IntSparseSetIterator implements Iterator<Integer> {

	final IntSparseSet set;
	private int current;
	private int next;
	private boolean hasMore;

	IntSparseSetIterator(IntSparseSet i) {
		set = i;
		hasMore = true;
		current = Integer.MAX_VALUE;
		next = set.findExtreme(true);
		// With no negative element findExtreme(true) gives MAX_VALUE, so restart from root slot 0,
		// where MIN_VALUE means the set is empty.
		if (next > 0) {
			next = set.findExtreme(false);
			hasMore = next >= 0;
		}
	}

	public boolean hasNext() {
		return hasMore;
	}

	public Integer nextInt() {
		if (!hasMore)
			throw new NoSuchElementException();
		current = next;
		next = set.higherInternal(current);
		// higherInternal returns current itself when nothing follows, which ends iteration.
		hasMore = current < next;
		return current;
	}

	@Override
	public void remove() {
		assert current <= next;
		if (!set.remove(current))
			throw new NoSuchElementException();
	}

	@Override
	public Integer next() {
		return nextInt();
	}
}
