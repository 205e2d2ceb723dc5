/*
 * Holds a Cookie value and an optional request digest for one connection, and writes them as
 * headers onto either a header map or an Apache HttpRequest. The cookie comes either from the
 * caller or from an ADFS login through getAdfsCookies. getAdfsCookies caches the result in the
 * process-wide AdfsLoginCookies holder. It logs in again only when the cached cookies are missing
 * or past their expiry, retrying with the shared strategies. A setter must run before headers are
 * written, because cookieStr is null until then.
 */
package crawler.common.sharepoint.util;

import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.RetryerBuilder;
import com.ixsadex.connectors.anda.ADFSAuthenticator;

import crawler.common.sharepoint.exception.SharepointNotFoundException;
import crawler.common.sharepoint.exception.SharepointServiceUnavailableException;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.HttpRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointOnlineHeaderUtil {
  private static final Logger LOG = LoggerFactory.getLogger(SharepointOnlineHeaderUtil.class);

  private String cookieStr;
  /**
   * Optional; it is written only when non-null, and only setCookies(String, String) changes it.
   */
  private String digest;

  public void setAdfsCookies(ADFSAuthenticator adfsAuthenticator, SharepointPropertiesWrapper sharepointPropertiesWrapper, String sharePointUrlString) throws ExecutionException, RetryException {
    this.cookieStr = getAdfsCookies(adfsAuthenticator, sharepointPropertiesWrapper, sharePointUrlString);
  }

  public void setCookies(String cookiesStr, String digest) {
    this.cookieStr = cookiesStr;
    this.digest = digest;
  }

  /**
   * Any digest set earlier is kept and is still sent.
   */
  public void setCookies(String cookiesStr) {
    this.cookieStr = cookiesStr;
  }

  public void writeHeadersToHeaderMap(Map<String, List<String>> headers) {
    // put replaces any Cookie entry already in the map instead of adding to it.
    headers.put("Cookie", Arrays.asList(cookieStr));
    if (digest != null)
      headers.put("X-RequestDigest", Arrays.asList(digest));
  }

  public void writeHeadersToRequest(HttpRequest request) {
    // setHeader overwrites any existing header of the same name.
    request.setHeader("Cookie", cookieStr);
    if (digest != null)
      request.setHeader("X-RequestDigest", digest);
  }

  public String getAdfsCookies(final ADFSAuthenticator adfsAuthenticator, final SharepointPropertiesWrapper sharepointPropertiesWrapper, final String sharePointUrlString) throws ExecutionException, RetryException {
    AdfsLoginCookies adfsLoginCookies = AdfsLoginCookies.getAdfsLoginCookies();
    // The cookies are shared by every instance, so the check and the refresh lock them, not this instance.
    synchronized (adfsLoginCookies) {
      // Never-fetched cookies give -1 and force a login; otherwise this is the milliseconds left.
      // For example, expiry 1000 and now 400 gives 600, so the cookies are reused; now 1200 gives
      // -200, so they are refreshed. Exactly 0 still reuses.
      long timeUntilCookieExpires = adfsLoginCookies.cookies == null ? -1 : adfsLoginCookies.expiresSystemMillis - System.currentTimeMillis();

      if (timeUntilCookieExpires < 0) {
        if (LOG.isInfoEnabled())
          LOG.info("Need to generate cookies because " + (adfsLoginCookies.cookies == null ? "this is the first time it has been called" : "timeUntilCookiesExpires = " + timeUntilCookieExpires));

        // Only the two listed exceptions are retried; any other failure surfaces as
        // ExecutionException. Running out of attempts raises RetryException. The lock stays held
        // during waits, so other threads block until the login finishes.
        String cookies = RetryerBuilder.<String>newBuilder()
            .retryIfExceptionOfType(SharepointServiceUnavailableException.class)
            .retryIfExceptionOfType(SharepointNotFoundException.class)
            .withWaitStrategy(SharepointConstants.SHAREPOINT_WAIT_STRATEGY)
            .withStopStrategy(SharepointConstants.SHAREPOINT_STOP_STRATEGY)
            .withRetryListener(new RetryListener() {
              @Override
              public <V> void onRetry(Attempt<V> attempt) {
                if (attempt.hasException()) {
                  LOG.info("Retryer got exception on retry # {}, wait time so far {} ms: {}", attempt.getAttemptNumber(), attempt.getDelaySinceFirstAttempt(), ExceptionUtils.getFullStackTrace(attempt.getExceptionCause()));
                } else if (attempt.hasResult() && attempt.getAttemptNumber() > 1) {
                  LOG.info("Retryer got result on retry # {}, wait time so far {} ms.", attempt.getAttemptNumber(), attempt.getDelaySinceFirstAttempt(), attempt.getResult());
                }
              }
            }).build().call(() -> adfsAuthenticator.getAuthCookies(sharepointPropertiesWrapper.username, sharepointPropertiesWrapper.password, sharePointUrlString, sharepointPropertiesWrapper.adfsStsIssuerUri, sharepointPropertiesWrapper.diagnosticMode));

        // The expiry moves forward only for a non-empty result, by the configured refresh rate
        // from now.
        if (cookies != null && !cookies.isEmpty()) {
          if (sharepointPropertiesWrapper.diagnosticMode) {
            // Only the length is logged; the cookies themselves are credentials
            LOG.info("Got cookies from adfsOffice365Auth login ({} characters)", cookies.length());
          }

          adfsLoginCookies.expiresSystemMillis = System.currentTimeMillis() + sharepointPropertiesWrapper.loginCookieRefreshRateMs;
        } else {
          LOG.error("Was not able from cookies from adfsOffice365Auth login.");
        }

        // Stored even when null or empty. A null result makes the next call log in again. An empty
        // result leaves the old expiry in place, so the next call decides by that old expiry.
        adfsLoginCookies.cookies = cookies;
      } else if (LOG.isInfoEnabled()) {
        LOG.info("Re-using adfs login cookies. Time until expiration: {} ms", timeUntilCookieExpires);
      }
      // Read inside the lock, so the caller gets exactly the value just checked or stored.
      return adfsLoginCookies.cookies;
    }
  }
}
