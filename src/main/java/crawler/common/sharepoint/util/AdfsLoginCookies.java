/*
 * One process-wide holder for login cookies and their expiry time, created lazily by a
 * synchronized accessor.
 */
package crawler.common.sharepoint.util;

public class AdfsLoginCookies {
  public long expiresSystemMillis;
  public String cookies;
  private static AdfsLoginCookies adfsLoginCookies=null;
  public static synchronized AdfsLoginCookies  getAdfsLoginCookies(){
    if( adfsLoginCookies==null){
      adfsLoginCookies  = new AdfsLoginCookies();
    }
    return adfsLoginCookies;
  }

}
