/*
 * Creates executors and started threads, through a reflective static method when one was found at
 * class load and through plain JDK calls otherwise. Both finders return null, so newExecutor gives
 * a cached thread pool and startThread a started daemon thread.
 */
package lib.util;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadSupport {
  private static final Method newExecutorMethod = findExecutorMethod();
  private static final Method startThreadMethod = findThreadMethod();
  
  private static Method findExecutorMethod() {
    return null;
  }
  
  public static ExecutorService newExecutor() {
    if (newExecutorMethod == null)
      return Executors.newCachedThreadPool();
    
    try {
      return (ExecutorService)newExecutorMethod.invoke(null);
    }
    catch (Exception e) {
      // Reflection failures are rethrown unchecked; Errors pass through as they are.
      throw SystemUtil.toRuntimeException(e);
    }
  }
  
  private static Method findThreadMethod() {
    return null;
  }
  
  public static Thread startThread(Runnable task) {
    if (startThreadMethod == null) {
      Thread thread = new Thread(task);
      // Daemon, so these threads do not keep the JVM alive.
      thread.setDaemon(true);
      thread.start();
      return thread;
    }
    
    try {
      return (Thread)startThreadMethod.invoke(null, task);
    }
    catch (Exception e) {
      throw SystemUtil.toRuntimeException(e);
    }
  }
}
