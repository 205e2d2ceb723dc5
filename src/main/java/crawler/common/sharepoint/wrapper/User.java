package crawler.common.sharepoint.wrapper;

/**
 * A Sharepoint or AD user. nameInAcl is the name written into the ACLs.
 */
public class User extends SharepointItem {
  public String name;
  public String nameInAcl;

  @Override
  public String toString() {
    return "User[id=" + id + ", name=" + name + ", nameInAcl=" + nameInAcl + "]";
  }
}
