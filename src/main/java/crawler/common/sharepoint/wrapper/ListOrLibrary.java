package crawler.common.sharepoint.wrapper;

/**
 * A list or library of a site: its internal name as id, its default view URL and its base type.
 */
public class ListOrLibrary {
  public String id;
  public String relativeUrl;
  public String type;

  @Override
  public String toString() {
    return "ListOrLibrary[id=" + id + ", relativeUrl=" + relativeUrl + ", type=" + type + "]";
  }
}
