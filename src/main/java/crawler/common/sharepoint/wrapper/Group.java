package crawler.common.sharepoint.wrapper;

/**
 * A Sharepoint group (sharepointGroup true) or an AD group. Nested members are resolved by
 * loginName.
 */
public class Group extends SharepointItem {
  public String name;
  public String nameInAcl;
  public String loginName;
  public boolean sharepointGroup;

  @Override
  public String toString() {
    return "Group[id=" + id + ", name=" + name + ", nameInAcl=" + nameInAcl + ", loginName=" + loginName
        + ", sharepointGroup=" + sharepointGroup + "]";
  }
}
