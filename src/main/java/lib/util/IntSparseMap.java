package lib.util;

import java.util.Iterator;

/**
 * Implements a sparse map of integers to objects, based on a tree of nodes of hexadecimal bits.
 * Allows containing <code>null</code> values.
 */
public final class IntSparseMap {
	/**
	 * Stands in for stored nulls so an empty slot (null) stays distinct from a key mapped to null.
	 */
	static final Object NULL_MARKER = new Object();
	/**
	 * Eight levels of 16 slots consume the 32-bit key 4 bits at a time, from bits 28-31 down to
	 * bits 0-3.
	 */
	private final Object[] root = new Object[16];
	private int count;
	private int cachedIndex = -1;
	private Object[] cachedLeaf;
	
	/**
	 * Insert the specified value for <code>key</code>, replacing the existing value if any,
	 * and returning the old value if replaced.
	 */
	public Object put(int key, Object val) {
		// The cache maps the upper 20 bits of a key to its level-12 node, skipping five levels for
		// nearby keys.
		int baseKey = baseKey(key);
		Object[] leaf = cachedIndex == baseKey ? cachedLeaf : childOrCreate(childOrCreate(
				childOrCreate(childOrCreate(childOrCreate(root, key, 28), key, 24),
						key, 20), key, 16), key, 12);
		cachedIndex = baseKey;
		cachedLeaf = leaf;

		Object[] child1 = childOrCreate(leaf, key, 8);
		Object[] child2 = childOrCreate(child1, key, 4);
		int index = slotIndex(key);
		Object old = child2[index];
		child2[index] = val == null ? NULL_MARKER : val;
		// Only a truly empty slot raises the count; replacing a value, even null, does not.
		if (old == null)
			count++;
		return old != NULL_MARKER ? old : null;
	}

	/**
	 * Retrieves the object associated with <code>key</code>.
	 * @param key key whose associated value is to be returned
	 * @return the value, or <code>null</code> if this map contains no mapping for the key
	 */
	public Object get(int key) {
		Object[] leaf;
		int baseKey = baseKey(key);
		if (cachedIndex == baseKey) {
			leaf = cachedLeaf;
		} else { // move from root until unable to find matching child
			Object[] l;
			if ((l = childAt(root, key, 28)) == null)
				return null;
			if ((l = childAt(l, key, 24)) == null)
				return null;
			if ((l = childAt(l, key, 20)) == null)
				return null;
			if ((l = childAt(l, key, 16)) == null)
				return null;
			if ((l = childAt(l, key, 12)) == null)
				return null;
			cachedIndex = baseKey;
			leaf = cachedLeaf = l;
		}

		Object[] l;
		if ((l = childAt(leaf, key, 8)) == null)
			return null;
		if ((l = childAt(l, key, 4)) == null)
			return null;

		Object o = l[slotIndex(key)];
		return o != NULL_MARKER ? o : null;
	}

	/**
	 * Immediately removes all the object associated with <code>key</code>.
	 * @param key key whose mapping is to be removed from the map
	 * @return the value that was associated with <code>key</code>,
	 * 		or <code>null</code> if there was no mapping for key
	 * 		(a <code>null</code> return can also indicate that
	 * 		the map previously associated <code>null</code> with <code>key</code>)
	 */
	public Object remove(int key) {
		int i28 = indexAt(key, 28);
		Object[] c28 = (Object[]) root[i28];
		if (c28 == null)
			return null;
		int i24 = indexAt(key, 24);
		Object[] c24 = (Object[]) c28[i24];
		if (c24 == null)
			return null;
		int i20 = indexAt(key, 20);
		Object[] c20 = (Object[]) c24[i20];
		if (c20 == null)
			return null;
		int i16 = indexAt(key, 16);
		Object[] c16 = (Object[]) c20[i16];
		if (c16 == null)
			return null;
		int i12 = indexAt(key, 12);
		Object[] c12 = (Object[]) c16[i12];
		if (c12 == null)
			return null;
		int i8 = indexAt(key, 8);
		Object[] c8 = (Object[]) c12[i8];
		if (c8 == null)
			return null;
		int i4 = indexAt(key, 4);
		Object[] c4 = (Object[]) c8[i4];
		if (c4 == null)
			return null;

		int index4 = slotIndex(key);
		Object v = c4[index4];
		if (v == null)
			return null;
		if (v == NULL_MARKER)
			v = null;
		// After clearing the slot, empty nodes are detached bottom-up until one still has entries.
		c4[index4] = null;
		count--;

		if (hasEntries(c4))
			return v;
		c8[i4] = null;
		if (hasEntries(c8))
			return v;
		c12[i8] = null;
		if (hasEntries(c12))
			return v;
		c16[i12] = null;
		// the cached leaf node may just have been detached
		cachedIndex = -1;
		cachedLeaf = null;

		if (hasEntries(c16))
			return v;
		c20[i16] = null;
		if (hasEntries(c20))
			return v;
		c24[i20] = null;
		if (hasEntries(c24))
			return v;
		c28[i24] = null;
		if (hasEntries(c28))
			return v;
		root[i28] = null;
		return v;
	}

	/**
	 * @return <code>true</code> if this map contains no key-value mappings.
	 */
	public boolean isEmpty() {
		return count == 0;
	}

	private int baseKey(int key) {
		// Clears the low 12 bits: 0x12345 gives 0x12000.
		return key & ~0xFFF;
	}

	// returns the new Object[16] at the corresponding index if child was null
	private Object[] childOrCreate(Object[] node, int key, int shift) {
		int index = indexAt(key, shift);
		Object[] child = (Object[]) node[index];
		if (child == null)
			child = (Object[]) (node[index] = new Object[16]);
		return child;
	}

	// returns the child node, or null if not present
	private Object[] childAt(Object[] node, int key, int shift) {
		return (Object[]) node[indexAt(key, shift)];
	}

	// returns the 4 bits of key starting at shift
	private int indexAt(int key, int shift) {
		return slotIndex(key >>> shift);
	}

	private int slotIndex(int key) {
		return key & 0xF;
	}

	private boolean hasEntries(Object[] node) { 
		for (Object o : node)
			if (o != null)
				return true;
		return false;
	}

	/**
	 * With top set, searching starts at root slot 8, the negative keys, so iteration begins at the
	 * most negative key. Returns Integer.MIN_VALUE when empty.
	 */
	int findFirst(boolean top, Object[] valKey) {
		Object[] node;
		int sum = 0;
		cachedIndex = -1;
		cachedLeaf = null;
		node = root;
		int low = top ? 8 : 0;
		int i = nextNonNull(node, low);
		if (i < 0) {
			if (top) {
				i = nextNonNull(node, 0);
			}
			if (i < 0) {
				// there are no entries
				return Integer.MIN_VALUE;
			}
		}
		for (int shift = 28;; shift -= 4) {
			// Collects one 4-bit digit per level; the loop stops at the level-4 node, whose slot i
			// is the last digit.
			sum |= i << shift;
			node = (Object[]) node[i];
			i = nextNonNull(node, 0);
			assert i >= 0;
			if (shift == 12) {
				cachedIndex = sum;
				cachedLeaf = node;
			}
			if (shift == 4)
				break;
		}
		if (valKey != null) {
			assert valKey.length == 1;
			valKey[0] = node[i];
		}
		return sum | i;
	}

	/**
	 * Returns k itself when no greater key exists; callers detect the end by the result not being
	 * larger.
	 */
	int findNextKey(int k, Object[] valKey) {
		// At Integer.MAX_VALUE this wraps to MIN_VALUE, and the search then finds no greater key.
		int key = k + 1;
		int baseKey = baseKey(key);
		if (cachedIndex == baseKey) {
			// try the cached leaf first
			baseKey |= findNextIn(key, valKey, cachedLeaf, 8);
			if (k < baseKey)
				return baseKey;
		}
		cachedIndex = -1;
		cachedLeaf = null;

		int res = findNextIn(key, valKey, root, 28);

		if (k < res) {
			cachedIndex = baseKey(res);
			return res;
		}

		// no entry after k: stop if k is non-negative, otherwise continue with the non-negative keys
		if (k >= 0)
			return k;

		assert k < 0;
		res = findFirst(false, valKey);
		if (k < res)
			return res;
		return k;
	}

	/**
	 * Returns the low bits of the first key at or after key below node, or Integer.MIN_VALUE when
	 * there is none.
	 */
	private int findNextIn(int key, Object[] valKey, Object[] node, int shift) {
		Object[] child, v;
		int i;

		// leaf level
		if (shift == 0) {
			int j = nextNonNull(node, slotIndex(key));
			if (j < 0) {
				// no entry at or after key in this leaf
				return Integer.MIN_VALUE;
			}
			// found first leaf entry after key
			if (valKey != null) {
				assert valKey.length == 1;
				valKey[0] = node[j];
			}
			return j;
		}

		int index = indexAt(key, shift);
		// can find entry in current or later nodes
		i = nextNonNull(node, index);
		if (i < 0) {
			// no entry at or after key in this node
			return Integer.MIN_VALUE;
		}
		if (index < i) // on a different node than the original one
			key = 0;
		child = (Object[]) node[i];
		v = child;

		int nonNegInt = findNextIn(key, valKey, v, shift - 4);

		// nothing found below this child, try the next one
		if (nonNegInt < 0) {
			i = nextNonNull(node, i + 1);
			if (i < 0) {
				// no later child
				return Integer.MIN_VALUE;
			}
			child = (Object[]) node[i];
			v = child;

			int firstInt = findNextIn(0, valKey, v, shift - 4);
			if (firstInt == Integer.MIN_VALUE) {
				// no entries below the next child
				return Integer.MIN_VALUE;
			}
			nonNegInt = firstInt;
		}
		if (shift == 12)
			cachedLeaf = (Object[]) node[i];
		return nonNegInt | (i << shift);
	}

	/**
	 * Finds the first index non null from the specified index in the specified node.
	 * @param node node to look for non null elements
	 * @param low low index to look for non null elements
	 * @return first index non null, or <code>-1</code> if there is none
	 */
	private int nextNonNull(Object[] node, int low) {
		for (int i = low; i < node.length; i++)
			if (node[i] != null)
				return i;
		return -1;
	}

	public Iterable<Object> keys() {
		return this::keyIterator;
	}

	public Iterator<Object> keyIterator() {
		return new SparseMapIterator(this);
	}
}
