/*
 * Stand-in for pjsua2's Endpoint (native pjsip binding): the one SIP library of the process, on the JAIN-SIP
 * reference implementation. It makes the transports (on a free port when asked for port 0, which JAIN-SIP
 * refuses), sends the accounts' requests and hands each one's final answer back (408 when none came, as pjsip
 * reports a transaction timeout), answers incoming MESSAGE and NOTIFY requests and gives them to the account
 * they are for, and writes its log lines to the LogWriter.
 */
package org.pjsip.pjsua2;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Endpoint implements SipListener {
  /** pjsua is one library per process: QliqSip reaches the endpoint and its accounts through this. */
  static volatile Endpoint instance;

  final Map<Integer, Account> accounts = new ConcurrentHashMap<>();
  final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "pjsua-timer");
    thread.setDaemon(true);
    return thread;
  });
  final Random random = new Random();
  AddressFactory addresses;
  HeaderFactory headers;
  MessageFactory messages;
  String userAgent;
  private SipStack stack;
  private SipProvider provider;
  private LogConfig logConfig;
  private final List<ListeningPoint> transports = new CopyOnWriteArrayList<>();
  private final Map<ClientTransaction, Answer> pending = new ConcurrentHashMap<>();
  private final AtomicInteger lastAccountId = new AtomicInteger(-1);

  /** Takes the final answer to a request: its status, and the response (null when none came). */
  interface Answer {
    void onAnswer(int code, Response response);
  }

  public void libCreate() throws Exception {
    SipFactory factory = SipFactory.getInstance();
    factory.setPathName("gov.nist");
    addresses = factory.createAddressFactory();
    headers = factory.createHeaderFactory();
    messages = factory.createMessageFactory();
    instance = this;
  }

  public Version libVersion() {
    // Always reports this fixed text, unlike pjsua2, whose version comes from the native pjsip
    // library underneath.
    return new Version("1.3.0 (JAIN-SIP)");
  }

  public void libInit(EpConfig cfg) throws Exception {
    // Only the log settings and the user agent are taken from the config, while pjsua2 also
    // applies the rest of it, such as the media and thread settings.
    logConfig = cfg.getLogConfig();
    userAgent = cfg.getUaConfig().userAgent;
  }

  public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
    if (stack == null) {
      Properties properties = new Properties();
      properties.setProperty("javax.sip.STACK_NAME", "pjsua2-" + System.identityHashCode(this));
      properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
      properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
      // the server's NOTIFYs come outside any subscription
      properties.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
      // Of the TLS settings only the protocol is used here, while pjsua2 also applies the
      // certificates, ciphers and peer verification.
      if (cfg.getTlsConfig().method != null) {
        properties.setProperty("gov.nist.javax.sip.TLS_CLIENT_PROTOCOLS", cfg.getTlsConfig().method.protocol);
      }
      stack = SipFactory.getInstance().createSipStack(properties);
    }
    ListeningPoint transport = null;
    for (int attempt = 0; transport == null; attempt++) {
      int port = (cfg.port != 0) ? (int) cfg.port : freePort(type);
      try {
        // Always binds every local interface, while pjsua2 binds the config's bound address when
        // one is set.
        transport = stack.createListeningPoint(type.ipv6 ? "::" : "0.0.0.0", port, type.transport);
      } catch (Exception e) {
        // another socket may have taken the free port in between
        if (cfg.port != 0 || attempt == 5) {
          throw e;
        }
      }
    }
    if (provider == null) {
      provider = stack.createSipProvider(transport);
      provider.addSipListener(this);
    } else {
      provider.addListeningPoint(transport);
    }
    stack.start();
    transports.add(transport);
    log(3, "SIP " + type.transport.toUpperCase() + " transport started on port " + transport.getPort());
    return transports.size() - 1;
  }

  private static int freePort(pjsip_transport_type_e type) throws Exception {
    if ("udp".equals(type.transport)) {
      try (DatagramSocket socket = new DatagramSocket(0)) {
        return socket.getLocalPort();
      }
    }
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Unregisters the accounts (waiting up to 2 s for the answers) and stops the stack. */
  public void libDestroy() throws Exception {
    for (Account account : accounts.values()) {
      account.delete();
    }
    for (int waited = 0; !pending.isEmpty() && waited < 2000; waited += 20) {
      Thread.sleep(20);
    }
    timer.shutdownNow();
    if (stack != null) {
      stack.stop();
      stack = null;
    }
    if (instance == this) {
      instance = null;
    }
  }

  public void delete() {
    if (instance == this) {
      try {
        libDestroy();
      } catch (Exception e) {
        log(1, "Cannot destroy the library: " + e);
      }
    }
  }

  int addAccount(Account account) {
    int id = lastAccountId.incrementAndGet();
    accounts.put(id, account);
    return id;
  }

  /** The transport with this id, or the first one for -1. */
  ListeningPoint transport(int id) {
    return transports.get(Math.max(id, 0));
  }

  void shutdownTransports() {
    for (ListeningPoint transport : transports) {
      try {
        provider.removeListeningPoint(transport);
        stack.deleteListeningPoint(transport);
      } catch (Exception e) {
        log(1, "Cannot shut down the " + transport.getTransport() + " transport: " + e);
      }
    }
  }

  /** The local address that packets to this host leave from, for the Via and Contact headers. */
  static String localAddressTo(String host, int port) throws Exception {
    try (DatagramSocket socket = new DatagramSocket()) {
      socket.connect(new InetSocketAddress(host, (port > 0) ? port : 5060));
      return socket.getLocalAddress().getHostAddress().replaceAll("%.*", "");
    }
  }

  Request request(String method, URI requestUri, Address from, Address to, String callId, long cseq,
                  ListeningPoint transport, String localHost) throws Exception {
    List<ViaHeader> via = new ArrayList<>();
    via.add(headers.createViaHeader(localHost, transport.getPort(), transport.getTransport(), null));
    Request request = messages.createRequest(requestUri, method, headers.createCallIdHeader(callId),
        headers.createCSeqHeader(cseq, method), headers.createFromHeader(from, Long.toHexString(random.nextLong())),
        headers.createToHeader(to, null), via, headers.createMaxForwardsHeader(70));
    if (userAgent != null) {
      request.addHeader(headers.createHeader("User-Agent", userAgent));
    }
    return request;
  }

  /** Sends a request in a new transaction (a fresh Via branch each time); answer gets its final answer. */
  void send(Request request, Answer answer) throws SipException {
    ((ViaHeader) request.getHeader(ViaHeader.NAME)).removeParameter("branch");
    ClientTransaction transaction = provider.getNewClientTransaction(request);
    pending.put(transaction, answer);
    log(4, "TX " + request.getMethod() + ":\r\n" + request);
    try {
      transaction.sendRequest();
    } catch (SipException e) {
      pending.remove(transaction);
      throw e;
    }
  }

  /** Sends an OPTIONS to the server and waits up to 10 s: true when it answers. */
  boolean ping(String host, int port, pjsip_transport_type_e type) {
    try {
      ListeningPoint transport = provider.getListeningPoint(type.transport);
      SipURI server = addresses.createSipURI(null, host);
      server.setPort(port);
      server.setTransportParam(type.transport);
      Address address = addresses.createAddress(server);
      Request options = request(Request.OPTIONS, server, address, address, Long.toHexString(random.nextLong()), 1,
          (transport != null) ? transport : transport(-1), localAddressTo(host, port));
      CountDownLatch answered = new CountDownLatch(1);
      AtomicReference<Response> response = new AtomicReference<>();
      send(options, (code, r) -> {
        response.set(r);
        answered.countDown();
      });
      answered.await(10, TimeUnit.SECONDS);
      return response.get() != null;
    } catch (Exception e) {
      log(1, "Cannot ping " + host + ":" + port + ": " + e);
      return false;
    }
  }

  static Exception error(String title, int code, String reason) {
    return new Exception("Title: " + title + "\nCode: " + code + "\nDescription: " + reason);
  }

  void log(int level, String msg) {
    LogConfig cfg = logConfig;
    if (cfg == null || cfg.writer == null || level > cfg.level) {
      return;
    }
    // Only the CR and newline flags are honoured, while pjsip also prefixes the time, level,
    // sender and other parts when their decoration flags are set.
    if ((cfg.decor & pj_log_decoration.PJ_LOG_HAS_CR.swigValue()) != 0) {
      msg += "\r";
    }
    if ((cfg.decor & pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()) != 0) {
      msg += "\n";
    }
    cfg.writer.write(new LogEntry(level, msg));
  }

  /** The account a request is for: the one named in its Request-URI, else the first one. */
  private Account accountFor(Request request) {
    String user = (request.getRequestURI() instanceof SipURI) ? ((SipURI) request.getRequestURI()).getUser() : null;
    Account first = null;
    for (Account account : accounts.values()) {
      if (account.user.equals(user)) {
        return account;
      }
      first = (first == null) ? account : first;
    }
    return first;
  }

  @Override
  public void processRequest(RequestEvent event) {
    Request request = event.getRequest();
    log(4, "RX " + request.getMethod() + ":\r\n" + request);
    try {
      ServerTransaction transaction = event.getServerTransaction();
      if (transaction == null) {
        transaction = provider.getNewServerTransaction(request);
      }
      Account account = accountFor(request);
      boolean handled = (account != null)
          && (Request.MESSAGE.equals(request.getMethod()) || Request.NOTIFY.equals(request.getMethod()));
      // Every method but MESSAGE and NOTIFY gets 501, OPTIONS included, whereas pjsua answers an
      // out-of-dialog OPTIONS with 200 OK.
      Response response = messages.createResponse(
          handled ? Response.OK : (account == null) ? Response.NOT_FOUND : Response.NOT_IMPLEMENTED, request);
      ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(Long.toHexString(random.nextLong()));
      transaction.sendResponse(response);
      if (handled) {
        account.receive(request);
      }
    } catch (TransactionAlreadyExistsException e) {
      // a retransmission: its transaction answers it
    } catch (Exception e) {
      log(1, "Cannot handle the incoming " + request.getMethod() + ": " + e);
    }
  }

  @Override
  public void processResponse(ResponseEvent event) {
    Response response = event.getResponse();
    log(4, "RX " + response.getStatusCode() + ":\r\n" + response);
    if (response.getStatusCode() >= 200 && event.getClientTransaction() != null) {
      Answer answer = pending.remove(event.getClientTransaction());
      if (answer != null) {
        answer.onAnswer(response.getStatusCode(), response);
      }
    }
  }

  @Override
  public void processTimeout(TimeoutEvent event) {
    if (!event.isServerTransaction()) {
      Answer answer = pending.remove(event.getClientTransaction());
      if (answer != null) {
        log(2, "No answer to " + event.getClientTransaction().getRequest().getMethod());
        answer.onAnswer(Response.REQUEST_TIMEOUT, null);
      }
    }
  }

  @Override
  public void processIOException(IOExceptionEvent event) {
    log(1, "Transport error with " + event.getHost() + ":" + event.getPort() + "/" + event.getTransport());
  }

  @Override
  public void processTransactionTerminated(TransactionTerminatedEvent event) {
  }

  @Override
  public void processDialogTerminated(DialogTerminatedEvent event) {
  }
}
