/*
 * Keeps a concurrent set of exception classes and registers each one on a RetryerBuilder, so a
 * retryer built from it retries whenever a call throws one of them.
 */
package crawler.common.sharepoint;

import com.github.rholder.retry.RetryerBuilder;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Collects the exception classes that a retryer built from it retries on.
 */
public class Retryer {
  /**
   * The set ignores duplicates and allows additions while newRetryerBuilder iterates.
   */
  private final Set<Class<? extends Throwable>> exceptionClasses = new CopyOnWriteArraySet<>();

  public void addExceptionClass(Class<? extends Throwable> exceptionClass) {
    exceptionClasses.add(exceptionClass);
  }

  public <S> RetryerBuilder<S> newRetryerBuilder(RetryerBuilder<S> builder) {
    for (Class<? extends Throwable> exceptionClass : exceptionClasses) {
      builder.retryIfExceptionOfType(exceptionClass);
    }
    return builder;
  }
}
