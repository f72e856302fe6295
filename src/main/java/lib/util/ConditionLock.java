/*
 * Lock handle whose close releases a ReentrantLock that LockProvider acquired, so
 * try-with-resources marks out a locked region. The condition is created on first use from that
 * lock. await, awaitMillis and signalAll need the calling thread to hold the lock, as
 * ReentrantLock conditions require.
 */
package lib.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class ConditionLock implements AutoCloseable {
  /**
   * Package-private so LockProvider can lock it directly.
   */
  final ReentrantLock reentrantLock = new ReentrantLock();
  private Condition condition;
  
  ConditionLock() {}
  
  private Condition getCondition() {
    Condition condition;
    if (this.condition != null) {
      condition = this.condition;
    }
    else
      this.condition = condition = reentrantLock.newCondition();
    
    return condition;
  }
  
  public void await() throws InterruptedException {
    getCondition().await();
  }
  
  public void awaitMillis(long time) throws InterruptedException {
    getCondition().await(time, TimeUnit.MILLISECONDS);
  }
  
  public void signalAll() {
    getCondition().signalAll();
  }
  
  @Override
  public void close() {
    reentrantLock.unlock();
  }
}
