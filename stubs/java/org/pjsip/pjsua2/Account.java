/*
 * Stand-in for pjsua2's Account (native pjsip binding), subclassed by the app. Through the outbound proxy it
 * registers with digest authentication, refreshes the registration before it expires, retries a failed one
 * (first after firstRetryIntervalSec, then every retryIntervalSec) and unregisters, reporting each final answer
 * to onRegState. It sends out-of-dialog MESSAGEs with the caller's Call-ID (sendInstantMessageWithCallId, an
 * addition of the app's maker) and reports each one's final status once to onInstantMessageStatus. Incoming
 * MESSAGEs and NOTIFYs (onNotify, also an addition) reach the app with the whole raw message.
 */
package org.pjsip.pjsua2;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ListIterator;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.sip.ListeningPoint;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Account.create() wires the account to the single Endpoint, whose timer, sender, header factories
 * and account table every later call uses, so create() must succeed before any other method acts;
 * isValid() turns false after delete() and then silences answers that are still pending.
 * setRegistration() starts a loop of sendRegister(), the challenge wrapper authenticating() and
 * onRegisterAnswer(), which reschedules itself on the endpoint timer. Each REGISTER reuses one
 * Call-ID, and every request takes the next value of the shared CSeq counter.
 */
public class Account {
  String user;
  private int id = -1;
  private Endpoint endpoint;
  private AccountConfig config;
  private Address idAddress;
  private SipURI contactUri;
  private RouteHeader route;
  private ListeningPoint transport;
  private String localHost;
  private final String registerCallId = UUID.randomUUID().toString();
  private final AtomicLong cseq = new AtomicLong();
  private volatile boolean registrationWanted;
  private volatile boolean registered;
  private int failedRegistrations;
  private ScheduledFuture<?> nextRegister;

  public void create(AccountConfig cfg) throws Exception {
    Endpoint e = Endpoint.instance;
    if (e == null) {
      throw Endpoint.error("Account.create()", 503, "the library is not created");
    }
    idAddress = e.addresses.createAddress(cfg.idUri);
    user = ((SipURI) idAddress.getURI()).getUser();
    SipURI nextHop = (SipURI) e.addresses.createURI(cfg.getSipConfig().getProxies().isEmpty()
        ? cfg.getRegConfig().registrarUri : cfg.getSipConfig().getProxies().get(0));
    if (!cfg.getSipConfig().getProxies().isEmpty()) {
      route = e.headers.createRouteHeader(e.addresses.createAddress(nextHop));
    }
    transport = e.transport(cfg.getSipConfig().transportId);
    localHost = Endpoint.localAddressTo(nextHop.getHost(), nextHop.getPort());
    contactUri = e.addresses.createSipURI(user, localHost);
    contactUri.setPort(transport.getPort());
    contactUri.setTransportParam(transport.getTransport().toLowerCase());
    config = cfg;
    endpoint = e;
    id = e.addAccount(this);
  }

  public boolean isValid() {
    return id >= 0;
  }

  public int getId() {
    return id;
  }

  /** Leaves the library: a held registration is removed, and no callback comes any more. */
  public void delete() {
    if (!isValid()) {
      return;
    }
    endpoint.accounts.remove(id);
    id = -1;
    cancelNextRegister();
    if (registered) {
      registered = false;
      try {
        Request unregister = register(0, config.getNatConfig().sipOutboundInstanceId, true);
        endpoint.send(unregister, authenticating(unregister, (code, response) -> { }));
      } catch (Exception e) {
        endpoint.log(1, "Cannot unregister " + user + ": " + e);
      }
    }
  }

  public void setRegistration(boolean renew) throws Exception {
    if (!isValid()) {
      throw Endpoint.error("Account.setRegistration()", 503, "the account is not valid");
    }
    registrationWanted = renew;
    cancelNextRegister();
    sendRegister();
  }

  public void sendInstantMessageWithCallId(String uri, SendInstantMessageParam prm, String callId) throws Exception {
    if (!isValid()) {
      throw Endpoint.error("Account.sendInstantMessageWithCallId()", 503, "the account is not valid");
    }
    try {
      Address to = endpoint.addresses.createAddress(uri);
      Request message = request(Request.MESSAGE, to.getURI(), to, callId);
      for (SipHeader header : prm.getTxOption().headers) {
        message.addHeader(endpoint.headers.createHeader(header.hName, header.hValue));
      }
      String[] type = prm.contentType.split("/", 2);
      message.setContent(prm.content.getBytes(StandardCharsets.UTF_8), endpoint.headers.createContentTypeHeader(type[0], type[1]));
      SWIGTYPE_p_void userData = prm.userData;
      endpoint.send(message, authenticating(message, (code, response) -> {
        if (isValid()) {
          onInstantMessageStatus(new OnInstantMessageStatusParam(userData, uri, code,
              new SipRxData((response == null) ? "" : response.toString())));
        }
      }));
    } catch (Exception e) {
      throw Endpoint.error("Account.sendInstantMessageWithCallId()", 503, e.toString());
    }
  }

  public void onRegState(OnRegStateParam prm) {
  }

  public void onInstantMessage(OnInstantMessageParam prm) {
  }

  public void onInstantMessageStatus(OnInstantMessageStatusParam prm) {
  }

  public void onNotify(OnNotifyParam prm) {
  }

  /** The server's logout request for a device: an unREGISTER of that device's instance, marked X-logout. */
  void sendLogout(String agent) {
    try {
      Request logout = register(0, "<urn:uuid:" + agent + ">", false);
      logout.addHeader(endpoint.headers.createHeader("X-logout", "yes"));
      endpoint.send(logout, authenticating(logout,
          (code, response) -> endpoint.log((code / 100 == 2) ? 3 : 2, "Logout request for " + agent + ": " + code)));
    } catch (Exception e) {
      endpoint.log(1, "Cannot send the logout request: " + e);
    }
  }

  /** Hands an incoming MESSAGE or NOTIFY, already answered, to the app. */
  void receive(Request request) {
    String from = "<" + ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI() + ">";
    String to = "<" + ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI() + ">";
    SipRxData rdata = new SipRxData(request.toString());
    if (Request.NOTIFY.equals(request.getMethod())) {
      OnNotifyParam prm = new OnNotifyParam();
      prm.setFromUri(from);
      prm.setToUri(to);
      prm.setRdata(rdata);
      onNotify(prm);
      return;
    }
    ContentTypeHeader header = (ContentTypeHeader) request.getHeader(ContentTypeHeader.NAME);
    String contentType = (header == null) ? "" : header.getContentType() + "/" + header.getContentSubType();
    // this stack has no decryption of its own, so a body in the stack-encrypted type cannot be deciphered here
    if (contentType.equals(pjsua2JNI.QliqSip_mimeTypeEncrypted())) {
      contentType = pjsua2JNI.QliqSip_mimeTypeUndecipherable();
    }
    byte[] body = request.getRawContent();
    onInstantMessage(new OnInstantMessageParam(from, to, (body == null) ? "" : new String(body, StandardCharsets.UTF_8),
        contentType, rdata));
  }

  private void sendRegister() {
    if (!isValid()) {
      return;
    }
    int expires = registrationWanted ? (int) config.getRegConfig().timeoutSec : 0;
    try {
      Request register = register(expires, config.getNatConfig().sipOutboundInstanceId, true);
      endpoint.send(register, authenticating(register, (code, response) -> onRegisterAnswer(code, response)));
    } catch (Exception e) {
      endpoint.log(1, "Cannot send REGISTER: " + e);
      onRegisterAnswer(Response.SERVICE_UNAVAILABLE, null);
    }
  }

  private void onRegisterAnswer(int code, Response response) {
    if (!isValid()) {
      return;
    }
    int expiration = (code / 100 == 2) ? grantedExpiry(response) : -1;
    registered = expiration > 0;
    if (registrationWanted) {
      AccountRegConfig reg = config.getRegConfig();
      boolean first = (failedRegistrations == 0) && (reg.firstRetryIntervalSec > 0);
      failedRegistrations = registered ? 0 : failedRegistrations + 1;
      scheduleRegister(registered ? Math.max(expiration - 5, 1) : first ? reg.firstRetryIntervalSec : reg.retryIntervalSec);
    }
    endpoint.log((code / 100 == 2) ? 3 : 2, "Registration of " + user + ": " + code + ", expires " + expiration);
    onRegState(new OnRegStateParam(code, expiration));
  }

  /** The expiry the registrar holds for this device's Contact, or -1 when it holds none. */
  private int grantedExpiry(Response response) {
    for (ListIterator<?> it = response.getHeaders(ContactHeader.NAME); it.hasNext(); ) {
      ContactHeader contact = (ContactHeader) it.next();
      if (contactUri.equals(contact.getAddress().getURI())) {
        ExpiresHeader expires = response.getExpires();
        return (contact.getExpires() >= 0) ? contact.getExpires() : (expires != null) ? expires.getExpires() : -1;
      }
    }
    return -1;
  }

  private synchronized void scheduleRegister(long seconds) {
    cancelNextRegister();
    nextRegister = endpoint.timer.schedule(this::sendRegister, seconds, TimeUnit.SECONDS);
  }

  private synchronized void cancelNextRegister() {
    if (nextRegister != null) {
      nextRegister.cancel(false);
      nextRegister = null;
    }
  }

  private Request register(int expires, String instance, boolean withConfigHeaders) throws Exception {
    Request register = request(Request.REGISTER, endpoint.addresses.createURI(config.getRegConfig().registrarUri), idAddress,
        registerCallId);
    ContactHeader contact = endpoint.headers.createContactHeader(endpoint.addresses.createAddress(contactUri));
    if (instance != null) {
      contact.setParameter("+sip.instance", "\"" + instance + "\"");
    }
    register.addHeader(contact);
    register.addHeader(endpoint.headers.createExpiresHeader(expires));
    if (withConfigHeaders) {
      for (SipHeader header : config.getRegConfig().headers) {
        register.addHeader(endpoint.headers.createHeader(header.hName, header.hValue));
      }
    }
    return register;
  }

  private Request request(String method, URI requestUri, Address to, String callId) throws Exception {
    Request request = endpoint.request(method, requestUri, idAddress, to, callId, cseq.incrementAndGet(), transport, localHost);
    if (route != null) {
      request.addHeader((RouteHeader) route.clone());
    }
    return request;
  }

  /** Answers one digest challenge with the account's credentials and passes every other final answer on. */
  private Endpoint.Answer authenticating(Request request, Endpoint.Answer then) {
    return (code, response) -> {
      boolean challenged = (code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED)
          && request.getHeader(AuthorizationHeader.NAME) == null && request.getHeader(ProxyAuthorizationHeader.NAME) == null;
      if (challenged) {
        try {
          Request retry = (Request) request.clone();
          ((CSeqHeader) retry.getHeader(CSeqHeader.NAME)).setSeqNumber(cseq.incrementAndGet());
          if (authorize(retry, response)) {
            endpoint.send(retry, authenticating(retry, then));
            return;
          }
        } catch (Exception e) {
          endpoint.log(1, "Cannot answer the challenge to " + request.getMethod() + ": " + e);
        }
      }
      then.onAnswer(code, response);
    };
  }

  private boolean authorize(Request request, Response challenge) throws Exception {
    boolean proxy = challenge.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED;
    WWWAuthenticateHeader c = (WWWAuthenticateHeader) challenge.getHeader(proxy ? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
    AuthCredInfo cred = null;
    for (AuthCredInfo candidate : config.getSipConfig().getAuthCreds()) {
      if (c != null && ("*".equals(candidate.realm) || candidate.realm.equals(c.getRealm()))) {
        cred = candidate;
      }
    }
    if (cred == null) {
      return false;
    }
    AuthorizationHeader auth = proxy ? endpoint.headers.createProxyAuthorizationHeader("Digest")
        : endpoint.headers.createAuthorizationHeader("Digest");
    auth.setUsername(cred.username);
    auth.setRealm(c.getRealm());
    auth.setNonce(c.getNonce());
    auth.setURI(request.getRequestURI());
    auth.setAlgorithm("MD5");
    if (c.getOpaque() != null) {
      auth.setOpaque(c.getOpaque());
    }
    String ha1 = md5(cred.username + ":" + c.getRealm() + ":" + cred.data);
    String ha2 = md5(request.getMethod() + ":" + request.getRequestURI());
    if (c.getQop() != null) {
      String cnonce = Long.toHexString(endpoint.random.nextLong());
      auth.setQop("auth");
      auth.setCNonce(cnonce);
      auth.setNonceCount(1);
      auth.setResponse(md5(ha1 + ":" + c.getNonce() + ":00000001:" + cnonce + ":auth:" + ha2));
    } else {
      auth.setResponse(md5(ha1 + ":" + c.getNonce() + ":" + ha2));
    }
    request.setHeader(auth);
    return true;
  }

  private static String md5(String text) throws Exception {
    byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
    return String.format("%032x", new BigInteger(1, digest));
  }
}
