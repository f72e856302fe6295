/*
 * Growable list of primitive ints that appends values and reads them by index; iteration goes
 * through IntListIterator, which reads the package-visible size field.
 */
package lib.util;

import java.util.Arrays;
import java.util.Iterator;

public class IntList implements Iterable<Integer> {
	int size;
	private int[] elements;

	public IntList() {
		elements = new int[10];
	}

	private void grow() {
		assert size == elements.length;
		// Grows by half plus one, e.g. a full capacity of 10 becomes 16.
		int newCapacity = size + (size >> 1) + 1;
		elements = Arrays.copyOf(elements, newCapacity);
	}

	public void add(int e) {
		if (size == elements.length)
			grow();
		elements[size++] = e;
	}

	public int get(int index) {
		if (index >= size)
			throw new ArrayIndexOutOfBoundsException(index);
		return elements[index];
	}

	public boolean isEmpty() {
		return size == 0;
	}

	@Override
	public Iterator<Integer> iterator() {
		return new IntListIterator(this);
	}
}
