package crawler.common.sharepoint.exception;

/**
 * Checked exception for errors reported by, or met while talking to, Sharepoint services.
 */
public class SharepointException extends Exception {
  private static final long serialVersionUID = 1L;

  public SharepointException(String msg) {
    super(msg);
  }

  public SharepointException(String msg, Throwable t) {
    super(msg, t);
  }
}
