/*
 * Holds a single public url field and no other state.
 */
package crawler.common.sharepoint.wrapper;

public class Site {
  public String url;
}
