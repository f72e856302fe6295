/*
 * Hands out one shared ConditionLock, already locked, so callers close it to unlock.
 */
package lib.util;

public final class LockProvider {
  private final ConditionLock lock;
  
  public LockProvider() {
    lock = new ConditionLock();
  }
  
  public ConditionLock lock() {
    lock.reentrantLock.lock();
    return lock;
  }
}
