/*
 * Checked exception for a failed Sharepoint credentials check, carrying a message and optionally
 * the underlying cause.
 */
package crawler.common.sharepoint.exception;

public class SharepointCredentialsValidationException extends Exception {
  private static final long serialVersionUID = -8263566027279017507L;

  public SharepointCredentialsValidationException(String msg) {
    super(msg);
  }

  public SharepointCredentialsValidationException(String msg, Throwable t) {
    super(msg, t);
  }
}
