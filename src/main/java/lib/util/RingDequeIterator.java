/*
 * Walks a RingDeque from first to last by logical position, reading the deque's live size and
 * array on every call; remove always throws.
 */
package lib.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

class RingDequeIterator implements Iterator {
  final RingDeque owner;
  private int position;
  
  RingDequeIterator(RingDeque owner) {
    this.owner = owner;
    position = 0;
  }
  
  @Override
  public boolean hasNext() {
    return position < owner.size;
  }
  
  @Override
  public Object next() {
    if (position >= owner.size)
      throw new NoSuchElementException();

    return owner.elements[owner.index(position++)];
  }
  
  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
