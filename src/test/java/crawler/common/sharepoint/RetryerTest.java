/*
 * Checks that the project's Retryer configures a guava-retrying builder so that it retries only
 * the exception classes added to it.
 */
package crawler.common.sharepoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RetryerTest {

  @Test
  public void retriesOnlyTheAddedExceptionClasses() throws Exception {
    Retryer retryer = new Retryer();
    retryer.addExceptionClass(IllegalStateException.class);
    AtomicInteger attempts = new AtomicInteger();
    com.github.rholder.retry.Retryer<String> built = retryer.newRetryerBuilder(RetryerBuilder.<String>newBuilder())
        .withStopStrategy(StopStrategies.stopAfterAttempt(3)).build();
    assertEquals("ok", built.call(() -> {
      // Fails on the first two attempts, so the third and last allowed attempt returns "ok".
      if (attempts.incrementAndGet() < 3) {
        throw new IllegalStateException();
      }
      return "ok";
    }));
    attempts.set(0);
    assertThrows(ExecutionException.class, () -> built.call(() -> {
      attempts.incrementAndGet();
      throw new IllegalArgumentException();
    }));
    // An exception class that was never added stops the retrying after one attempt, and the call
    // ends in an ExecutionException.
    assertEquals(1, attempts.get());
  }
}
