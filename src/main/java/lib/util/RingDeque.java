/*
 * Growable double-ended queue kept in a circular array. head marks the first element, size counts
 * the elements, and logical position i lives at slot index(i). Adding to a full deque at either
 * end doubles the array first, and removals null out the freed slot. RingDequeIterator reads
 * elements, size and index directly to walk positions 0 to size-1.
 */
package lib.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class RingDeque implements Iterable {
  /**
   * Starts at 16 slots, and grow only ever doubles it.
   */
  Object[] elements = new Object[16];
  private int head;
  int size;
  
  public RingDeque() {}
  
  private void grow() {
    final int start = head;
    
    assert size == elements.length;

    Object[] a = new Object[elements.length * 2];

    // Copies the run from head to the array end, then the wrapped part, so the elements sit in
    // order from slot 0. E.g. with length 16 and head 12, slots 12-15 move to 0-3 and slots 0-11
    // to 4-15.
    System.arraycopy(elements, start, a, 0, elements.length - start);
    
    if (start > 0) {
      System.arraycopy(elements, 0, a, elements.length - start, start);
      head = 0;
    }

    elements = a;
  }
  
  public Object get(int index) {
    if (index < 0 || index >= size)
      throw new ArrayIndexOutOfBoundsException();

    return elements[index(index)];
  }
  
  public Object getFirst() {
    if (size == 0) throw new NoSuchElementException();
    return elements[head];
  }

  public Object getLast() {
    if (size == 0) throw new NoSuchElementException();
    return elements[index(size - 1)];
  }
  
  public void addFirst(Object o) {
    if (size == elements.length)
      grow();
    
    ++size;
    // Steps head back one slot with wrap-around: with head 0 and length 16, index(15) gives slot
    // 15.
    head = index(elements.length - 1);
    elements[head] = o;
  }
  
  public void addLast(Object o) {
    if (size == elements.length)
      grow();

    // index(size) is the first free slot after the last element; size is incremented only after it
    // is used.
    elements[index(size++)] = o;
  }
  
  public Object removeFirst() {
    if (size == 0) throw new NoSuchElementException();
    --size;
    Object o = elements[head];
    elements[head] = null;
    head = index(1);
    return o;
  }

  public Object removeLast() {
    if (size == 0) throw new NoSuchElementException();
    
    final int i = index(--size);
    Object o = elements[i];
    elements[i] = null;
    return o;
  }
  
  // capacity is always a power of two, so masking wraps the index
  int index(int offset) {
    return (head + offset) & (elements.length - 1);
  }
  
  public void add(Object o) {
    addLast(o);
  }
  
  public void addAll(Collection c) {
    for (Object o : c)
      addLast(o);
  }
  
  public void offer(Object o) {
    addLast(o);
  }
  
  public Object pollLast() {
    return removeLast();
  }
  
  public Object peekLast() {
    return getLast();
  }

  public void clear() {
    if (size == 0)
      return;
    
    // end is one past the last element. When the elements wrap or fill the whole array, end is not
    // above head, so the range is cleared in two pieces.
    final int end = index(size);
    if (head < end) {
      clearRange(head, end);
    }
    else {
      clearRange(head, elements.length);
      clearRange(0, end);
    }

    size = 0;
    head = 0;
  }
  
  private void clearRange(int start, int end) {
    for (int i=start; i < end; ++i)
      elements[i] = null;
  }
  
  public int size() {
    return size;
  }
  
  public boolean isEmpty() {
    return size == 0;
  }
  
  @Override
  public Iterator iterator() {
    return new RingDequeIterator(this);
  }
}
