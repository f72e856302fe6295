/*
 * Walks an IntList by position, boxing each int; hasMore is set up front from isEmpty and
 * recomputed after every read against the list's current size.
 */
package lib.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

class IntListIterator implements Iterator<Integer> {
	final IntList list;
	private int index;
	private boolean hasMore;

	IntListIterator(IntList i) {
		list = i;
		hasMore = !list.isEmpty();
		index = 0;
	}

	public boolean hasNext() {
		return hasMore;
	}

	public Integer nextInt() {
		if (!hasMore)
			throw new NoSuchElementException();
		Integer val = list.get(index++);
		hasMore = index < list.size;
		return val;
	}

	@Override
	public Integer next() {
		return nextInt();
	}
}
