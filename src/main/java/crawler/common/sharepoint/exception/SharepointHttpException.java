package crawler.common.sharepoint.exception;

/**
 * An HTTP error response from a Sharepoint service.
 */
public class SharepointHttpException extends SharepointException {
  private static final long serialVersionUID = 1L;

  public SharepointHttpException(String msg) {
    super(msg);
  }

  public SharepointHttpException(String msg, Throwable t) {
    super(msg, t);
  }
}
