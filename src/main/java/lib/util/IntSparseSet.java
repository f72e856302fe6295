package lib.util;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Implements a sparse set of integers, based on a tree of 16-slot nodes stored in an int array.
 */
public class IntSparseSet implements Iterable<Integer> {
	/**
	 * Word 0 to 127 is the root of 128 slots; each later node takes 16 words. A child offset of 0
	 * means absent, since offset 0 is always the root.
	 */
	private int[] words = new int[13 * 16];
	/**
	 * Next unused node offset; room for 5 child nodes is allocated at start.
	 */
	private int nodeEnd = 8 * 16;
	/**
	 * Freed nodes are chained through their first word; 0 ends the chain.
	 */
	private int freeList;
	private int count;
	private int cachedIndex = -1;
	private int cachedLeaf;

	/**
	 * Removes all elements from this set.
	 */
	public void clear() {
		// Only words in use are zeroed; words past nodeEnd are zeroed again by allocNode.
		for (int i = 0; i < nodeEnd; i++)
			words[i] = 0;
		nodeEnd = 8 * 16;
		freeList = 0;
		count = 0;
		cachedIndex = -1;
	}

	/**
	 * Adds the specified element to this set if it is not already present.
	 * @param element element to be added to this set
	 * @return <code>true</code> if the element was added successfully, <code>false</code> if the element was already present
	 */
	public boolean add(int element) {
		int baseKey = leafBase(element);
		// Levels take 7, 4, 4, 4, 4 and 4 bits of the element, leaving 5 bits for a bit in a
		// 32-bit leaf word.
		int leaf = cachedIndex == baseKey ? cachedLeaf : childOrAlloc(15, childOrAlloc(15, childOrAlloc(15,
				childOrAlloc(127, 0, element, 25), element, 21), element, 17), element, 13);
		cachedIndex = baseKey;
		cachedLeaf = leaf;

		// The last level stores a bit mask rather than a node offset.
		int childIndex = childSlot(15, childOrAlloc(15, leaf, element, 9), element, 5);
		int old = words[childIndex];
		int bit = bitFor(element);
		boolean wasAbsent = (bit & old) == 0;
		if (wasAbsent) {
			words[childIndex] = old | bit;
			count++;
		}
		return wasAbsent;
	}

	/**
	 * Returns <code>true</code> if this set contains the specified element.
	 * @param element element whose presence in this set is to be tested
	 * @return <code>true</code> if this set contains the specified element
	 */
	public boolean contains(int element) {
		return containsBit(element);
	}

	private boolean containsBit(int element) {
		int baseKey = leafBase(element);
		int leaf;

		if (cachedIndex == baseKey) {
			leaf = cachedLeaf;
		} else {
			int l;
			if ((l = childAt(127, 0, element, 25)) == 0)
				return false;
			if ((l = childAt(15, l, element, 21)) == 0)
				return false;
			if ((l = childAt(15, l, element, 17)) == 0)
				return false;
			if ((l = childAt(15, l, element, 13)) == 0)
				return false;
			cachedIndex = baseKey;
			leaf = cachedLeaf = l;
		}

		if ((leaf = childAt(15, leaf, element, 9)) == 0)
			return false;

		if ((leaf = childAt(15, leaf, element, 5)) == 0)
			return false;
		// Bits 0-4 of the element pick the bit: element 37 tests bit 5.
		return (leaf & bitFor(element)) != 0;
	}

	public boolean remove(int element) {
		int i25 = childSlot(127, 0, element, 25);
		int w25 = words[i25];
		if (w25 == 0)
			return false;
		int i21 = childSlot(15, w25, element, 21);
		int w21 = words[i21];
		if (w21 == 0)
			return false;
		int i17 = childSlot(15, w21, element, 17);
		int w17 = words[i17];
		if (w17 == 0)
			return false;
		int i13 = childSlot(15, w17, element, 13);
		int w13 = words[i13];
		if (w13 == 0)
			return false;
		int i9 = childSlot(15, w13, element, 9);
		int w9 = words[i9];
		if (w9 == 0)
			return false;
		int i5 = childSlot(15, w9, element, 5);
		int w = words[i5];
		if (w == 0)
			return false;
		int bit = bitFor(element);
		if ((w & bit) == 0)
			return false;
		w &= ~bit;
		words[i5] = w;
		count--;
		if (w != 0)
			return true;
		// Each emptied node is returned to the free list and unlinked from its parent, walking
		// upward.
		if (releaseNode(w9))
			return true;
		words[i9] = 0;
		if (releaseNode(w13))
			return true;
		words[i13] = 0;
		// The leaf node cached for the upper bits may just have been freed.
		cachedIndex = -1;
		if (releaseNode(w17))
			return true;
		words[i17] = 0;
		if (releaseNode(w21))
			return true;
		words[i21] = 0;
		if (releaseNode(w25))
			return true;
		words[i25] = 0;
		// When the set is empty, all nodes are reclaimed at once by resetting nodeEnd.
		if (count == 0) {
			nodeEnd = 8 * 16;
			freeList = 0;
		}
		return true;
	}

	/**
	 * @return <code>true</code> if this set contains no elements.
	 */
	public boolean isEmpty() {
		return count == 0;
	}

	private int leafBase(int element) {
		// Clears the low 13 bits, the part resolved below the cached node: 0x12345 gives 0x12000.
		return element & ~0x1FFF;
	}

	private int childOrAlloc(int mask, int offset, int element, int shift) {
		int index = childSlot(mask, offset, element, shift);
		int child = words[index];
		if (child == 0) {
			int p = allocNode(index);
			return p;
		}
		return child;
	}

	private int childAt(int mask, int offset, int element, int shift) {
		return words[childSlot(mask, offset, element, shift)];
	}

	private int childSlot(int mask, int offset, int element, int shift) {
		return offset + extractBits(mask, element, shift);
	}

	private int extractBits(int mask, int element, int shift) {
		int v = element >>> shift;
		int b = maskBits(mask, v);
		return b;
	}

	private int maskBits(int mask, int element) {
		int b = mask & element;
		return b;
	}

	private int bitFor(int element) {
		int b = maskBits(0x1F, element);
		return 1 << b;
	}

	private boolean releaseNode(int offset) {
		for (int k = offset + 15; k >= offset; k--)
			if (words[k] != 0)
				return true;
		// Only an all-zero node is freed; its first word then links to the previous free node.
		words[offset] = freeList;
		freeList = offset;
		return false;
	}

	private int allocNode(int index) {
		int offset;
		if (freeList == 0) {
			offset = nodeEnd;
			nodeEnd += 16;
			// Doubles storage once the new node would pass the end of the array.
			if (nodeEnd > words.length) {
				words = Arrays.copyOf(words, words.length * 2);
			}
		} else {
			offset = freeList;
			freeList = words[freeList];
		}
		words[offset] = 0;
		words[index] = offset;
		return offset;
	}

	/**
	 * Finds the first element, searching the root from slot 64 (negative elements) if <code>top</code>,
	 * or from slot 0 otherwise.
	 * @return the element found, or <code>Integer.MAX_VALUE</code> (<code>top</code>)
	 * 		or <code>Integer.MIN_VALUE</code> if there is none
	 */
	int findExtreme(boolean top) {
		int k = 0;
		cachedIndex = -1;
		// Root slot 64 onward holds elements with the sign bit set, so top starts from the most
		// negative elements.
		int i = nextSetIndex(k, top ? 64 : 0);
		if (i < 0)
			return top ? Integer.MAX_VALUE : Integer.MIN_VALUE;
		int current = 0;
		for (int shift = 25;; shift -= 4) {
			k |= i << shift;
			current = words[current + i];
			i = shift == 5 ? lowestBit(current, 0) : nextSetIndex(current, 0);
			assert i >= 0;
			if (shift == 13) {
				cachedIndex = k;
				cachedLeaf = current;
			}
			if (shift == 5)
				break;
		}
		return k | i;
	}

	/**
	 * Returns the given element if this set contains it, otherwise the greatest element in this set
	 * less than it, or <code>null</code> if there is no such element.
	 * @param element the value to match
	 * @return the greatest element less than or equal to {@code element}, or <code>null</code> if there is no such element
	 */
	public Integer ceiling(int element) {
		// Despite the name, this returns the element or the greatest one below it.
		return contains(element) ? element : floor(element);
	}

	/**
	 * Returns the greatest element in this set strictly less than the given element, or <code>null</code> if there is no such element.
	 * @param element the value to match
	 * @return the greatest element less than {@code element}, or <code>null</code> if there is no such element
	 */
	public Integer floor(int element) {
		int floor = lowerThan(element);
		return floor < element ? floor : null;
	}

	private int lowerThan(int element) {
		// look for the greatest element up to element - 1
		int nonPosInt = element - 1;
		int baseKey = leafBase(nonPosInt);
		if (cachedIndex == baseKey) {
			baseKey |= ceilingIn(15, nonPosInt, cachedLeaf, 9);
			if (element > baseKey)
				return baseKey;
		}
		cachedIndex = -1;

		int res = ceilingIn(127, nonPosInt, 0, 25);
		if (element > res) {
			cachedIndex = leafBase(res);
			return res;
		}

		// nothing found below element: stop if element is negative, otherwise continue with the negative elements
		if (element < 0)
			return element;

		assert element >= 0;
		// After the non-negative part fails, -1 starts the search at the top of the negative
		// elements.
		res = ceilingIn(127, -1, 0, 25);
		if (element > res) {
			cachedIndex = leafBase(res);
			return res;
		}
		return element;
	}

	private int ceilingIn(int mask, int element, int offset, int shift) {
		int i;
		int current;

		if (shift == 1) {
			// leaf word: highest set bit at or below the element's low 5 bits
			int r = highestBit(offset, maskBits(0x1F, element));
			if (r < 0) {
				// no such bit
				return Integer.MAX_VALUE;
			}
			return r;
		}

		i = extractBits(mask, element, shift);
		// can find entry in current or earlier nodes
		i = lastSetIndex(offset, i);
		if (i < 0) {
			// no entry at or before key in this node
			return Integer.MAX_VALUE;
		}
		if (i != extractBits(mask, element, shift)) // on a different node than the original one
			element = -1;
		current = words[offset + i];

		int nonPosInt = ceilingIn(15, element, current, shift - 4);

		// nothing found below this child, try the previous one
		if (nonPosInt == Integer.MAX_VALUE) {
			i = lastSetIndex(offset, i - 1);
			if (i < 0) {
				// no earlier child
				return Integer.MAX_VALUE;
			}
			current = words[offset + i];

			int lastInt = ceilingIn(15, -1, current, shift - 4);
			if (lastInt == Integer.MAX_VALUE) {
				// no entries below the previous child
				return Integer.MAX_VALUE;
			}

			nonPosInt = lastInt;
		}
		if (shift == 13)
			cachedLeaf = words[offset + i];
		return nonPosInt | (i << shift);
	}

	/**
	 * Finds the last non-zero slot of a node at or before the given index.
	 * @param offset offset of the node
	 * @param lastPossible the last allowed set index
	 * @return index of closest set if there is any, <code>-1</code> otherwise
	 */
	private int lastSetIndex(int offset, int lastPossible) {
		for (int i = lastPossible; i >= 0; i--)
			if (words[offset + i] != 0)
				return i;
		return -1;
	}

	/**
	 * Returns the highest set bit of <code>num</code> at or below position <code>ceilingOrLess</code>.
	 * @return the bit position, or <code>-1</code> if there is none
	 */
	private int highestBit(int num, int ceilingOrLess) {
		// Shifts bit ceilingOrLess to the top so leading zeros count the distance down to the next
		// set bit.
		int bit = Integer.numberOfLeadingZeros(num << (31 - ceilingOrLess));
		return bit == 32 ? -1 : ceilingOrLess - bit;
	}

	/**
	 * Returns the least element in this set strictly greater than the given element, or <code>null</code> if there is no such element.
	 * @param element the value to match
	 * @return the least element greater than {@code element}, or <code>null</code> if there is no such element
	 */
	public Integer higher(int element) {
		int higher = higherInternal(element);
		return higher > element ? higher : null;
	}

	final int higherInternal(int element) {
		// look for the least element from element + 1 on
		int nonNegInt = element + 1;
		int baseKey = leafBase(nonNegInt);
		if (cachedIndex == baseKey) {
			baseKey |= floorIn(15, nonNegInt, cachedLeaf, 9);
			if (element < baseKey)
				return baseKey;
		}
		cachedIndex = -1;

		int res = floorIn(127, nonNegInt, 0, 25);

		if (element < res) {
			cachedIndex = leafBase(res);
			return res;
		}

		// no entry after element: stop if element is non-negative, otherwise continue with the non-negative elements
		if (element >= 0)
			return element;

		assert element < 0;
		res = findExtreme(false);
		if (element < res)
			return res;
		return element;
	}

	private int floorIn(int mask, int element, int offset, int shift) {
		int i;
		int current;

		if (shift == 1) {
			// leaf word: lowest set bit at or above the element's low 5 bits
			int r = lowestBit(offset, maskBits(0x1F, element));
			if (r < 0) {
				// no such bit
				return Integer.MIN_VALUE;
			}
			return r;
		}

		i = extractBits(mask, element, shift);
		// can find entry in current or later nodes
		i = nextSetIndex(offset, i);
		if (i < 0) {
			// no entry at or after key in this node
			return Integer.MIN_VALUE;
		}
		if (i != extractBits(mask, element, shift)) // on a different node than the original one
			element = 0;
		current = words[offset + i];

		int nonNegInt = floorIn(15, element, current, shift - 4);

		// nothing found below this child, try the next one
		if (nonNegInt == Integer.MIN_VALUE) {
			i = nextSetIndex(offset, i + 1);
			if (i < 0) {
				// no later child
				return Integer.MIN_VALUE;
			}
			current = words[offset + i];

			int firstInt = floorIn(15, 0, current, shift - 4);
			if (firstInt == Integer.MIN_VALUE) {
				// no entries below the next child
				return Integer.MIN_VALUE;
			}

			nonNegInt = firstInt;
		}
		if (shift == 13)
			cachedLeaf = words[offset + i];
		return nonNegInt | (i << shift);
	}

	/**
	 * Finds the first non-zero slot of a node at or after the given index.
	 * @param offset offset of the node (0 for the 128-slot root)
	 * @param lastPossible the first index to look at
	 * @return index of closest set if there is any, <code>-1</code> otherwise
	 */
	private int nextSetIndex(int offset, int lastPossible) {
		// The root has 128 slots and other nodes 16.
		for (int i = lastPossible, max = offset == 0 ? 8 * 16 : 16; i < max; i++)
			if (words[offset + i] != 0)
				return i;
		return -1;
	}

	/**
	 * Finds the first set from the specified index
	 * @param num num to obtain bit
	 * @param newIndex first bit position to look at
	 * @return index of first set, or <code>-1</code> if there are none
	 */
	private int lowestBit(int num, int newIndex) {
		// Arithmetic shift is fine here because newIndex is at most 31 and a kept sign bit only
		// appears at bit 31.
		int bit = Integer.numberOfTrailingZeros(num >> newIndex);
		return bit == 32 ? -1 : newIndex + bit;
	}

	@Override
	public Iterator<Integer> iterator() {
		return new IntSparseSetIterator(this);
	}
}
