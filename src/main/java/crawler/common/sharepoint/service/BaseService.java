/*
 * Wraps a JAX-WS port of a Sharepoint SOAP service in Apache CXF and sets up its authentication,
 * transport settings and error mapping once per instance. The constructor derives the full
 * endpoint address and its scheme-host-port root. init() then builds the port through
 * createBean(), which also keeps the CXF client and HTTP conduit that close() releases. Service
 * calls run through call(), which retries with the builder from newRetryerBuilder().
 * waitForResponse() either times out or passes the collected exceptions to analyzeResponse(),
 * which turns them into typed Sharepoint exceptions.
 */
package crawler.common.sharepoint.service;

import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.RetryerBuilder;
import com.ixsadex.connectors.anda.ADFSAuthenticator;
import com.ixsadex.connectors.anda.SharepointOnlineAuthenticator;
import com.ixsadex.connectors.anda.SharepointOnlineMissingRequiredCookies;
import com.sun.xml.bind.v2.ContextFactory;

import crawler.common.sharepoint.Retryer;
import crawler.common.sharepoint.exception.SharepointException;
import crawler.common.sharepoint.exception.SharepointForbiddenException;
import crawler.common.sharepoint.exception.SharepointHttpException;
import crawler.common.sharepoint.exception.SharepointInternalServerErrorException;
import crawler.common.sharepoint.exception.SharepointNotFoundException;
import crawler.common.sharepoint.exception.SharepointSSLException;
import crawler.common.sharepoint.exception.SharepointServiceUnavailableException;
import crawler.common.sharepoint.exception.SharepointUnauthorizedException;
import crawler.common.sharepoint.util.InvalidXmlEntityInterceptor;
import crawler.common.sharepoint.util.SharepointConstants;
import crawler.common.sharepoint.util.SharepointOnlineHeaderInterceptor;
import crawler.common.sharepoint.util.SharepointOnlineHeaderUtil;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SharepointResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base class for Sharepoint SOAP services
 */
public class BaseService<T> {
  private static final Logger LOG = LoggerFactory.getLogger(BaseService.class);
  private static final String SOAP_FAULT_MESSAGE = "org.apache.cxf.binding.soap.SoapFault:";
  private static final String MESSAGE_NOT_AVAILABLE = "Message not available";
  private static final String SSL_HANDSHAKE_MESSAGE = "javax.net.ssl.SSLHandshakeException";
  private static final String SSL_ERROR_MESSAGE = "javax.net.ssl.SSLException";
  private final Pattern SOAP_FAULT_PATTERN = Pattern.compile(SOAP_FAULT_MESSAGE + " (.*)");
  private final Pattern SSL_HANDSHAKE_PATTERN = Pattern.compile(SSL_HANDSHAKE_MESSAGE + ": (.*)");
  private final Pattern SSL_ERROR_PATTERN = Pattern.compile(SSL_ERROR_MESSAGE + ": (.*)");
  /**
   * Base URL of the service; joined to reference with no separator added, so any slash between
   * them must already be in one of the two strings.
   */
  protected String endpoint;
  protected Class<T> soapClass;
  protected String reference;
  protected QName soapService;
  /**
   * The port built by init(); it stays null until init() has run.
   */
  protected T soap;
  protected SharepointPropertiesWrapper sharepointPropertiesWrapper;
  protected String endpointAddress;
  /**
   * Scheme, host and optional port of endpointAddress; it stays null when the constructor cannot
   * parse the address.
   */
  protected String sharePointUrlString;
  /**
   * One Retryer shared by every builder this instance makes; each newRetryerBuilder() run
   * registers its exception classes on it again.
   */
  private Retryer retryer = new Retryer();
  private SharepointOnlineHeaderUtil sharepointOnlineHeaderUtil = new SharepointOnlineHeaderUtil();
  /**
   * Kept from createBean() so close() can release the client and its conduit.
   */
  private Client client;
  private HTTPConduit http;

  <S> RetryerBuilder<S> newRetryerBuilder(RetryerBuilder<S> builder) {
    retryer.addExceptionClass(SharepointHttpException.class);
    retryer.addExceptionClass(SharepointInternalServerErrorException.class);
    retryer.addExceptionClass(SharepointServiceUnavailableException.class);
    retryer.addExceptionClass(NullPointerException.class);
    return retryer.newRetryerBuilder(builder)
        .withWaitStrategy(SharepointConstants.SHAREPOINT_WAIT_STRATEGY)
        .withStopStrategy(SharepointConstants.SHAREPOINT_STOP_STRATEGY)
        .withRetryListener(new RetryListener() {
          @Override
          public <V> void onRetry(Attempt<V> attempt) {
            // Only the logging is switched by RETRY_ENABLED; the listener stays attached either
            // way.
            if (SharepointConstants.RETRY_ENABLED) {
              if (attempt.hasException()) {
                // SLF4J treats the trailing Throwable with no placeholder as the exception to log,
                // so the stack trace is printed after the two filled values.
                LOG.warn("Error: {}, retry: [{}]", attempt.getExceptionCause().getMessage(), attempt.getAttemptNumber(),
                    attempt.getExceptionCause());
              } else if (attempt.hasResult() && attempt.getAttemptNumber() > 1) {
                // Logs a success only after at least one failed attempt, with the time elapsed
                // since the first try.
                LOG.info("Attempt # {} returned a result. Time since first attempt: {} ms",
                    attempt.getAttemptNumber(), attempt.getDelaySinceFirstAttempt());
              }
            }
          }
        });
  }

  /**
   * Service Constructor
   *
   * @param endpoint                   Service Endpoint
   * @param soapClass                  Service SOAP client class
   * @param reference                  Resource final path
   * @param soapService                SOAP Service
   * @param sharepointPropertiesWrapper Sharepoint Properties
   */
  public BaseService(String endpoint, Class<T> soapClass, String reference, QName soapService,
      SharepointPropertiesWrapper sharepointPropertiesWrapper) {
    this.endpoint = endpoint;
    this.soapClass = soapClass;
    this.reference = reference;
    this.soapService = soapService;
    this.sharepointPropertiesWrapper = sharepointPropertiesWrapper;
    endpointAddress = endpoint + reference;
    try {
      URI sharePointUri = new URI(endpointAddress);
      sharePointUrlString = sharePointUri.getScheme() + "://" + sharePointUri.getHost() +
          ((sharePointUri.getPort() != -1) ? ":" + sharePointUri.getPort() : "");
    } catch (URISyntaxException e) {
      // The error is only logged, so construction still succeeds with sharePointUrlString left
      // null.
      LOG.error("Invalid sharepoint URI {}", endpointAddress, e);
    }
  }

  /**
   * Sets the context class loader and creates the service bean.
   */
  public void init() {
    // Makes JAX-WS/JAXB lookups on this thread use the loader that holds the JAXB ContextFactory;
    // the loader is left set after init() returns.
    Thread.currentThread().setContextClassLoader(ContextFactory.class.getClassLoader());
    soap = createBean();
  }

  /**
   * Retries the callable if it fails with exceptions defined using newRetryerBuilder() method.
   * Returns the result of callable call.
   *
   * @param callable The callable
   * @return Result of the callable call
   * @throws Exception
   */
  public <V> V call(Callable<V> callable) throws Exception {
    // With retries on, guava-retrying wraps failures: a RetryException once the stop strategy ends
    // the attempts, and an ExecutionException for exceptions it does not retry.
    if(SharepointConstants.RETRY_ENABLED) {
      RetryerBuilder<V> retryerBuilder = newRetryerBuilder(RetryerBuilder.<V>newBuilder())
          .retryIfExceptionOfType(SharepointOnlineMissingRequiredCookies.class);
      return retryerBuilder.build().call(callable);
    }
    // Without retries, the callable runs once and its exception propagates unwrapped.
    return callable.call();
  }

  /**
   * Creates a bean service and returns to be consumed by BaseService.
   *
   * @return T Service bean (WebService)
   */
  protected T createBean() {
    // The service is created from its QName alone, with no WSDL location; the address it calls is
    // set on the request context further down.
    Service service = Service.create(soapService);
    T soap = service.getPort(soapClass);
    BindingProvider bindingProvider = (BindingProvider) soap;
    SharepointOnlineAuthenticator sharePointOnlineAuthenticator = null;
    ADFSAuthenticator adfsAuthenticator = null;
    // Three modes: Online with its own login, Online through ADFS when an STS issuer URI is set,
    // and on-premises with NT credentials.
    if (sharepointPropertiesWrapper.sharepointOnline) {
      try {
        if (StringUtils.isEmpty(sharepointPropertiesWrapper.adfsStsIssuerUri)) {
          // This login retry runs whether RETRY_ENABLED is set or not, and it also retries when
          // the required cookies are missing.
          sharePointOnlineAuthenticator = newRetryerBuilder(RetryerBuilder.<SharepointOnlineAuthenticator>newBuilder())
              .retryIfExceptionOfType(SharepointOnlineMissingRequiredCookies.class).build()
              .call(() -> {
                SharepointOnlineAuthenticator res = new SharepointOnlineAuthenticator();
                res.authenticate(sharepointPropertiesWrapper.username, sharepointPropertiesWrapper.password, endpointAddress);
                return res;
              });
        } else {
          // Recomputed here because the ADFS cookie request at the interceptor setup below depends
          // on this root URL.
          URI sharePointUri = new URI(endpointAddress);
          sharePointUrlString = sharePointUri.getScheme() + "://" + sharePointUri.getHost() +
              ((sharePointUri.getPort() != -1) ? ":" + sharePointUri.getPort() : "");
          // Only created here; the ADFS cookies are fetched after the CXF client exists.
          adfsAuthenticator = new ADFSAuthenticator();
        }
      } catch (Exception e) {
        // The retryer wraps a failure it does not retry; the cause given is the authenticator's own.
        throw new RuntimeException("Could not authenticate with Microsoft Office 365 Online Login Server.", e instanceof ExecutionException ? e.getCause() : e);
      }
    } else {
      // No workstation is given; the domain comes from the properties.
      final Credentials credentials = new NTCredentials(sharepointPropertiesWrapper.username, sharepointPropertiesWrapper.password,
          null, sharepointPropertiesWrapper.domain);
      // Stored under the Credentials class name, the key the CXF async HTTP conduit reads for NTLM
      // credentials.
      bindingProvider.getRequestContext().put(Credentials.class.getName(), credentials);
    }

    // Selects CXF's asynchronous HTTP conduit, which the NT credentials above are meant for.
    bindingProvider.getRequestContext().put("use.async.http.conduit", Boolean.TRUE);
    bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, this.endpointAddress);

    // We enable logging of xmls sent to Sharepoint services for diagnostics
    if (sharepointPropertiesWrapper.logSoapMessages) {
      // JAX-WS returns a copy of the handler chain, so the handler only takes effect once the list
      // is set back at setHandlerChain below.
      List<Handler> chain = bindingProvider.getBinding().getHandlerChain();
      chain.add(new SOAPHandler<SOAPMessageContext>() {
        @Override
        public boolean handleMessage(SOAPMessageContext context) {
          String endpointAddress = (String) context.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
          SOAPMessage msg = context.getMessage();
          Boolean outbound = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
          // Each message is serialized in full and logged in both directions; a serialization
          // failure is logged and the message still goes through.
          try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            msg.writeTo(out);
            // Decodes with the platform default charset.
            String str = new String(out.toByteArray());
            LOG.info("Sharepoint xml [" + endpointAddress + "]" + (outbound ? " (Outbound)" : " (Inbound)") + ": " + str);
          } catch (Exception e) {
            LOG.error("Cannot get soap xml from message ", e);
          }
          // The UTF-8 encoding is set only on outbound messages, after they have been logged.
          if(outbound) {
            try {
              context.getMessage().setProperty(SOAPMessage.CHARACTER_SET_ENCODING, "UTF-8");
            } catch (Exception e) {
              throw new RuntimeException(e);
            }
          }
          return true;
        }

        @Override
        public boolean handleFault(SOAPMessageContext context) {
          return true;
        }

        @Override
        public void close(MessageContext context) {
        }

        @Override
        public Set<QName> getHeaders() {
          return null;
        }
      });
      bindingProvider.getBinding().setHandlerChain(chain);
    }

    client = ClientProxy.getClient(bindingProvider);
    // The same interceptor type is added in both directions, so requests and responses are both
    // filtered.
    if (sharepointPropertiesWrapper.replaceInvalidXmlEntities) {
      client.getOutInterceptors().add(new InvalidXmlEntityInterceptor());
      client.getInInterceptors().add(new InvalidXmlEntityInterceptor());
    }
    // Sharepoint Online sends the login's security cookies and server digest on each outbound
    // request.
    if (sharePointOnlineAuthenticator != null) {
      client.getOutInterceptors().add(new SharepointOnlineHeaderInterceptor(sharePointOnlineAuthenticator.getSecurityCookies(),
          sharePointOnlineAuthenticator.getServerDigest()));
    } else if (adfsAuthenticator != null) {
      try {
        if (sharepointPropertiesWrapper.diagnosticMode) {
          LOG.info("Getting cookies from ADFS with adfsStsIssuerUri {}", sharepointPropertiesWrapper.adfsStsIssuerUri);
        }
        // Fetching the ADFS cookies can fail through a retryer, which is why its
        // ExecutionException and RetryException are caught just below.
        client.getOutInterceptors().add(new SharepointOnlineHeaderInterceptor(sharepointOnlineHeaderUtil.getAdfsCookies(
            adfsAuthenticator, sharepointPropertiesWrapper, sharePointUrlString)));
      } catch (ExecutionException ee) {
        throw new RuntimeException("Could not authenticate with ADFS due to error during execution", ee);
      } catch (RetryException re) {
        // The RetryException is dropped, and its cause is passed on as the reason.
        throw new RuntimeException("Could not authenticate with ADFS retries exceeded due to error", re.getCause());
      }
    }
    // A JVM system property of the same name overrides the per-endpoint StAX child-element limit;
    // otherwise it is raised to 5000000.
    client.getEndpoint().put("org.apache.cxf.stax.maxChildElements", System.getProperty("org.apache.cxf.stax.maxChildElements") != null ?
        System.getProperty("org.apache.cxf.stax.maxChildElements") : "5000000");
    http = (HTTPConduit) client.getConduit();
    HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();
    // The same servicesTimeout value is used for both connecting and receiving, and CXF reads both
    // in milliseconds.
    httpClientPolicy.setConnectionTimeout(sharepointPropertiesWrapper.servicesTimeout);
    httpClientPolicy.setAllowChunking(false);
    httpClientPolicy.setReceiveTimeout(sharepointPropertiesWrapper.servicesTimeout);
    httpClientPolicy.setAutoRedirect(true);
    // One retransmit: a 401 after the HTTP client's own login attempt then ends in an HTTPException
    // instead of an authorization loop
    httpClientPolicy.setMaxRetransmits(1);
    // Turns off matching the certificate's common name against the host.
    if (sharepointPropertiesWrapper.avoidSslHostnameVerification) {
      TLSClientParameters tlsClientParameters = new TLSClientParameters();
      tlsClientParameters.setDisableCNCheck(true);
      http.setTlsClientParameters(tlsClientParameters);
    }
    http.setClient(httpClientPolicy);
    return soap;
  }

  /**
   * Waits for response
   *
   * @param sharepointResponseWrapper Sharepoint Async Response Wrapper
   * @param response                   Response
   * @throws Exception
   */
  protected void waitForResponse(SharepointResponseWrapper<?> sharepointResponseWrapper, Future<?> response) throws Exception {
    // A true result means the response finished within the wait, so the exceptions it collected
    // are checked. Returning normally means none applied.
    if (sharepointResponseWrapper.waitForResponse()) {
      analyzeResponse(sharepointResponseWrapper);
      return;
    }
    // The wrapper is flagged done first, then the pending request is cancelled with interruption
    // allowed.
    sharepointResponseWrapper.done.set(true);
    response.cancel(true);
    throw new TimeoutException(String.format("Max. time (%s = %s) exceeded while waiting for Sharepoint response.",
        "sharepoint_services_timeout", sharepointPropertiesWrapper.servicesTimeout));
  }

  /**
   * Getting the message with first match pattern of SOAP error
   *
   * @param message
   * @return message Error message
   */
  private String getStatusMessage(String message) {
    // We  first search for a message just for the httpexception message
    Pattern patternMessage = Pattern.compile("('[0-9]+\\:.*')");
    // From "HTTP response '401: Unauthorized' when communicating", the greedy match runs to the
    // last quote on the line and yields "'401: Unauthorized'".
    Matcher matcherMessage = patternMessage.matcher(message);
    if (matcherMessage.find()) {
      return matcherMessage.group(1);
    } else {
      return MESSAGE_NOT_AVAILABLE;
    }
  }

  /**
   * Getting current SOAP error status code
   *
   * @param statusMessage
   * @return status Status code
   */
  private int getStatus(String statusMessage) {
    // Takes the first run of digits: "'401: Unauthorized'" gives 401, and "Message not available"
    // has no digits and gives -1.
    Pattern patternStatus = Pattern.compile("([0-9]+)");
    Matcher matcherStatus = patternStatus.matcher(statusMessage);
    if (matcherStatus.find()) {
      return Integer.parseInt(matcherStatus.group(0).trim());
    } else {
      return -1;
    }
  }

  /**
   * Returns the pattern's first group, the rest of the line after the prefix, or "Message not
   * available" when the prefix is absent.
   */
  private String getMessageByPattern(String message, Pattern pattern) {
    Matcher matcherMessage = pattern.matcher(message);
    if (matcherMessage.find()) {
      return matcherMessage.group(1);
    } else {
      return MESSAGE_NOT_AVAILABLE;
    }
  }

  /**
   * Analyze current SOAP response for errors
   *
   * @param sharepointResponseWrapper Sharepoint Async Response Wrapper
   */
  private void analyzeResponse(SharepointResponseWrapper<?> sharepointResponseWrapper) throws SharepointException {
    // An empty list means the call succeeded, so nothing is thrown.
    List<Exception> exceptions = sharepointResponseWrapper.exceptions;
    if (exceptions.size() == 0) {
      return;
    }

    String message = null;
    Exception exception = null;
    // The first exception whose message mentions HTTPException decides the result, even when other
    // exceptions come before it in the list.
    for (Exception e : exceptions) {
      if (StringUtils.contains(e.getMessage(), "HTTPException")) {
        message = e.getMessage();
        exception = e;
        break;
      }
    }

    if (message != null && exception != null) {
      String statusMessage = getStatusMessage(message);

      int status = getStatus(statusMessage);

      // Any other status, including -1, falls to SharepointHttpException. The 500, 503 and default
      // types are the ones registered in newRetryerBuilder(), while 401, 403 and 404 are not.
      switch (status) {
        case 401:
          throw new SharepointUnauthorizedException("HTTP response " + statusMessage + " for endpoint: " + this.endpointAddress, exception);
        case 403:
          throw new SharepointForbiddenException("HTTP response " + statusMessage + " for endpoint: " + this.endpointAddress, exception);
        case 404:
          throw new SharepointNotFoundException("HTTP response " + statusMessage + " for endpoint: " + this.endpointAddress, exception);
        case 500:
          throw new SharepointInternalServerErrorException("HTTP response " + statusMessage + " for endpoint: " + this.endpointAddress, exception);
        case 503:
          throw new SharepointServiceUnavailableException("HTTP response " + statusMessage + " for endpoint: " + this.endpointAddress, exception);
        default:
          throw new SharepointHttpException("HTTP response " + statusMessage + " for endpoint: " + this.endpointAddress, exception);
      }
    }

    // Without an HTTP error, the first exception that matches a case below is thrown, and the ones
    // that match none are only logged.
    for (Exception e : exceptions) {
      // Unchecked exceptions are rethrown as they are, before any of the message checks.
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }

      if (StringUtils.contains(e.getMessage(), SOAP_FAULT_MESSAGE)) {
        String causeMsg = "(not available)";

        if (e.getCause() != null) {
          // A SOAP fault message is assumed to carry a SoapFault as its cause.
          SoapFault cause = (SoapFault) e.getCause();
          if (cause.hasDetails()) {
            Element detailElm = cause.getDetail();
            if (detailElm != null) {
              NodeList errorStrings = detailElm.getElementsByTagName("errorstring");
              NodeList errorCodes = detailElm.getElementsByTagName("errorcode");
              // Only the first errorstring and errorcode elements of the fault detail are read,
              // with "(not available)" used when either is missing.
              String errorString = (errorStrings.getLength() > 0) ? errorStrings.item(0).getTextContent() : "(not available)";
              String errorCode = (errorCodes.getLength() > 0) ? errorCodes.item(0).getTextContent() : "(not available)";
              causeMsg = String.format("Got fault from Sharepoint Service error string: \"%s\", errorCode: \"%s\"", errorString, errorCode);
            }
          }
        }
        throw new SharepointException("Soap fault from sharepoint soap service " + getMessageByPattern(e.getMessage(), SOAP_FAULT_PATTERN) + " Cause: " + causeMsg);
      }
      if (StringUtils.contains(e.getMessage(), SSL_HANDSHAKE_MESSAGE)) {
        throw new SharepointSSLException("SSL Handshake issue. Check your SSL configuration settings. " + getMessageByPattern(e.getMessage(), SSL_HANDSHAKE_PATTERN));
      }
      if (StringUtils.contains(e.getMessage(), SSL_ERROR_MESSAGE)) {
        throw new SharepointSSLException("Error related to SSL configuration. Check your SSL configuration settings. " + getMessageByPattern(e.getMessage(), SSL_ERROR_PATTERN));
      }
      // Unmatched exceptions are logged so the loop can go on to the next one.
      LOG.error("Sharepoint error for endpoint: " + endpointAddress, e);
    }
    // Reached only when no exception matched any case.
    throw new SharepointException("Unknown HTTP status response for endpoint: " + this.endpointAddress);
  }

  public void close() {
    // Both fields are null until createBean() has run, so close() is harmless before init().
    if (http != null) {
      http.close();
    }
    if (client != null) {
      client.destroy();
    }
  }

  public SharepointPropertiesWrapper getSharepointPropertiesWrapper() {
    return sharepointPropertiesWrapper;
  }
}
