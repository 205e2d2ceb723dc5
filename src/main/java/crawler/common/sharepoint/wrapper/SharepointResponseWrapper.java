package crawler.common.sharepoint.wrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.ws.AsyncHandler;
import javax.xml.ws.Response;

/**
 * Receives the answer of an asynchronous SOAP call: the response bean, or the exceptions it
 * ended with. done is set once the caller stopped waiting.
 */
public class SharepointResponseWrapper<T> implements AsyncHandler<T> {
  public volatile T response;
  public final List<Exception> exceptions = new CopyOnWriteArrayList<>();
  public final AtomicBoolean done = new AtomicBoolean(false);
  private final CountDownLatch answered = new CountDownLatch(1);
  private final SharepointPropertiesWrapper sharepointPropertiesWrapper;

  public SharepointResponseWrapper(SharepointPropertiesWrapper sharepointPropertiesWrapper) {
    this.sharepointPropertiesWrapper = sharepointPropertiesWrapper;
  }

  @Override
  public void handleResponse(Response<T> res) {
    try {
      response = res.get();
    } catch (Exception e) {
      exceptions.add(e);
    } finally {
      answered.countDown();
    }
  }

  /**
   * Waits up to servicesTimeout ms and tells whether the answer came.
   */
  public boolean waitForResponse() throws InterruptedException {
    return answered.await(sharepointPropertiesWrapper.servicesTimeout, TimeUnit.MILLISECONDS);
  }
}
