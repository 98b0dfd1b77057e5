/*
 * Runs the native pjsua2 SIP stack for the signed-in user and carries JSON payloads as SIP instant
 * messages, encrypted with public keys. tryToLoadStack loads the library, sipStart builds the
 * endpoint, transport and QliqSip helper, and addAccount then configures, creates and registers
 * MyAccount. Outgoing messages are sent in plain text, encrypted, or queued until a key download
 * finishes; each send is tracked by sequence number until a status arrives. Incoming bodies are
 * decrypted and parsed, then passed to listeners keyed by type, command and subject; messages that
 * cannot be decrypted yet are stored until a contact or private key arrives. A connectivity
 * receiver fails pending sends and restarts the stack when the network changes.
 */
package com.bravilin.pjsip;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.models.common.JsonMessage;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.models.qliqconnect.SoundNotificationProfile;
import com.bravilin.models.qliqconnect.SoundSetting;
import com.bravilin.models.sip.SipContact;
import com.bravilin.network.ServerApi;
import com.bravilin.qx.web.NetworkMonitor;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.EncryptedSipMessageDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.db.ReceivedPushNotificationDao;
import com.bravilin.services.db.SipContactDAO;
import com.bravilin.services.db.SoundSettingsDAO;
import com.bravilin.services.gcm.GcmMessagingUtil;
import com.bravilin.services.sip.GetAnySipContactOrPrivateKeyHelper;
import com.bravilin.services.sip.JsonMessageListener;
import com.bravilin.services.web.SetDeviceStatusService;
import com.bravilin.sip.SipService;
import com.bravilin.sip.api.SipProfile;
import com.bravilin.sip.api.SipUri;
import com.bravilin.sip.service.Credentials;
import com.bravilin.sip.service.QliqService;
import com.bravilin.ui.common.main.Session;
import com.bravilin.ui.common.main.SplashActivity;
import com.bravilin.utils.AppInfo;
import com.bravilin.utils.Crypto;
import com.bravilin.utils.Log;
import com.bravilin.utils.LogUtils;
import com.bravilin.utils.MD5;
import com.bravilin.utils.NetworkUtils;
import com.bravilin.utils.NotificationHelper;
import com.bravilin.utils.UnixTimestamp;
import com.bravilin.utils.UserNotifications;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.QliqSip;
import org.pjsip.pjsua2.SWIGTYPE_p_void;
import org.pjsip.pjsua2.SendInstantMessageParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjsip_ssl_method;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;

/**
 * Acts as the callback target for key-download tasks started with this as the listener, and for
 * the contact and private-key helper created in setService.
 */
public class Sip implements PublicKeyDownloadListener, GetAnySipContactOrPrivateKeyHelper.Listener
{
	public static final String TAG = "Sip";
		
	public static final String MIME_TEXT_PLAIN = "text/plain";
	/**
	 * Used as the marker for encrypted content: outgoing encrypted bodies carry this type, and
	 * incoming bodies with this type are decrypted before parsing.
	 */
	public static final String MIME_TEXT_BASE64 = "application/octet-stream";

	private QliqService mService;
	private SipService mSipService;
    private MyAccount mAccount;
    private SipProfile mSipProfile;
    private QliqSip mQliqSip;
    private TransportConfig mTransportConfig;
    private pjsip_transport_type_e mTransportType;
    private MyLogWriter mLogWriter;

    /**
     * Status reported to listeners and in the registration broadcast when a send fails or is cut
     * short for lack of connectivity; isNetworkErrorCode treats it as a network error.
     */
    private static final int PJSIP_SC_REQUEST_PENDING = 491;
    
    private static final String USER_AGENT = "QliqAndroid";
    
    private Credentials mCredentials;
    
    private ConnectivyBroadcastReceiver mConnectivyBroadcastReceiver;
    
    private GetAnySipContactOrPrivateKeyHelper mGetAnySipContactHelper;

    /**
     * Set to false when connectivity is lost or the network changes.
     */
    boolean mIsRegistered;
    boolean mIsNewMessageExpected;
    /**
     * True only between a complete sipStart and cleanPjsua; addAccount refuses to run and sipStop
     * does nothing while it is false.
     */
    private boolean created = false;

	/**
	 * Difference applied by adjustedTimeFromNetwork and adjustTimeForNetwork, in the same units as
	 * UnixTimestamp values.
	 */
	private long serverTimeDelta;
    
    /**
     * Messages handed to the stack and still awaiting a final status, keyed by seq. Every access
     * is synchronized on the map itself, because status callbacks and the connectivity thread also
     * read it.
     */
    HashMap<Long, SipMessage> mSentMessagesBySeq = new HashMap<Long, SipMessage>();
    /**
     * Messages waiting for a recipient key, keyed by recipient qliq id; the list is removed before
     * its messages are resent or failed.
     */
    HashMap<String, List<SipMessage>> mMessagesToResend = new HashMap<String, List<SipMessage>>();
    /**
     * Qliq ids that already have a key download running, so repeated sends to the same id start
     * only one task.
     */
    HashSet<String> mQliqIdsWithGetKeyTasks = new HashSet<String>();
    
    /**
     * Reset to zero each time sipStart builds the stack.
     */
    long mStatReceivedMessages, mStatReceivedNotifies, mStatSentMessages;
    
    /**
     * Set when connectivity is lost; the receiver asks for an online restart only while it is
     * true, and setRegistered(false) clears it so a later network return does not re-register.
     */
    boolean mIsOfflineDueToConnectionLoss = false;
    /**
     * Stays -1 until transportCreate succeeds; addAccount binds the account to this transport.
     */
    private int mTransportId = -1;
    HashSet<String> mStaleXhashes = new HashSet<String>();
    
    /**
     * Both flags are static, so the library load is attempted once per process; once a link error
     * marks the stack corrupted, later calls to tryToLoadStack fail at once.
     */
    private static boolean sipStackIsCorrupted;
    private static boolean hasSipStack;

    /**
     * Three levels: type, then command, then subject, then listeners. A subject of "*" is treated
     * as a wildcard when messages are dispatched.
     */
    private HashMap<String, HashMap<String, HashMap<String, ArrayList<JsonMessageListener> >>> typeJsonListenerMap = new HashMap<String, HashMap<String,HashMap<String,ArrayList<JsonMessageListener>>>>();

	/**
	 * The credentials are used later for device status, key downloads and the JNI init; setService
	 * must also be called before sending, because the connectivity check needs mService.
	 */
	public Sip(Credentials creds) 
	{
		mCredentials = creds;
	}
	
	/**
	 * A non-null service registers the connectivity receiver and creates the contact/key helper. A
	 * null service unregisters the receiver from the service held so far, which is why mService is
	 * replaced only at the end.
	 */
	public void setService(QliqService s) 
	{
		if(s != null)
		{
			mConnectivyBroadcastReceiver = new ConnectivyBroadcastReceiver();
            s.registerReceiver(mConnectivyBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			mGetAnySipContactHelper = new GetAnySipContactOrPrivateKeyHelper(s, mCredentials);
		}
		else
		{
			if(mConnectivyBroadcastReceiver != null && mService != null)
			{
				Log.i(TAG, "Unregistering mConnectivyBroadcastReceiver", new Object[] {});
	            mService.unregisterReceiver(mConnectivyBroadcastReceiver);
				mConnectivyBroadcastReceiver = null;
			}
		}
		this.mService = s;
	}
	
	public void setSipService(SipService s) 
	{
		this.mSipService = s;
	}
	
	public QliqService getService() 
	{
		return mService;
	}
	
	public SipService getSipService() 
	{
		return mSipService;
	}
	
	public GetAnySipContactOrPrivateKeyHelper getAnySipContactOrPrivateKeyHelper()
	{
		return mGetAnySipContactHelper;
	}
    
    public long getStatReceivedMessages() {
		return mStatReceivedMessages;
	}
	
	public long getStatReceivedNotifies() {
		return mStatReceivedNotifies;
	}

	public long getStatSentMessages() {
		return mStatSentMessages;
	}

	/**
	 * Static, so the endpoint outlives any one Sip instance; sipStart creates it only when it is
	 * null, and destroyEndPoint sets it back to null.
	 */
	public static Endpoint endPoint;
    
	/**
	 * Every message still waiting for a final status is reported with 491. Each is removed from
	 * mSentMessagesBySeq by onSipMessageStatus, so a copy is iterated. mAccount must be non-null.
	 */
	private void changeAllSendingMessageStatusToNetworkError()
	{
		int errorCode = pjsip_status_code.PJSIP_SC_REQUEST_PENDING.swigValue();
		List<SipMessage> pending;
		// The lock is held only while copying, so status callbacks fired by onSipMessageStatus can
		// take it again to remove their entries.
		synchronized (mSentMessagesBySeq) {
			pending = new ArrayList<SipMessage>(mSentMessagesBySeq.values());
		}
		for (SipMessage msg : pending) 
		{
			mAccount.onSipMessageStatus(msg, errorCode);
		}
	}
	
	public Context getContext() {
		return mService;
	}
    
    public QliqUser getMyUser()
    {
    	return QliqUserDAO.getMyUser();
    }
    
    boolean mWasIPv6Used;
    public boolean wasIPv6Used() {
    	return mWasIPv6Used;
    }
    
    /**
     * Checks run in order: stack loaded, profile present, host non-empty. Example: stack loaded
     * and profile.host empty logs "no mSipProfile.host" and returns -1, while a usable host
     * returns 1 or 0 from QliqSip.shouldUseIPv6.
     */
    public int shouldUseIPv6() // -1 - unknown, 0 - no, 1 - yes 
    {
    	int    result     = -1;
    	String reasonBad = "no SIP stack";
    	
    	if (hasSipStack == false) {
    		// so what we will return is -1
    	} else if (mSipProfile == null) {
    		reasonBad = "no SIP profile";
    	} else if (TextUtils.isEmpty(mSipProfile.host) == true) {
    		reasonBad = "no mSipProfile.host";
    	} else {
        	result = QliqSip.shouldUseIPv6(mSipProfile.host) ? 1 : 0;
    		reasonBad = null;
    	}

    	if (reasonBad != null) {
    		Log.e(TAG, "Cannot determine IPv6 status: " + reasonBad, new Object[] {});
    	}

    	return result;
    }
    
    /**
     * A link error sets sipStackIsCorrupted for good. Any other exception returns false but leaves
     * both flags unset, so a later call tries the load again.
     */
    public boolean tryToLoadStack() {
    	if(hasSipStack) {
    		return true;
    	}
    	if(sipStackIsCorrupted) {
    		return false;
    	}
    	try {
			Log.i(TAG, "Loading SIP stack", new Object[] {});
    		System.loadLibrary("pjsua2");
    		Log.i(TAG, "SIP stack loaded", new Object[] {});
    		hasSipStack = true;
    		return true;
    	} catch (UnsatisfiedLinkError e) {
    		Log.e(TAG, "We have a problem with the current stack.... NOT YET Implemented", e);
    		hasSipStack = false;
        sipStackIsCorrupted = true;
    		return false;
    	} catch (Exception ex) 
    	{
    		Log.e(TAG, "We have a problem with the current stack....", ex);
    	}
    	return false;
    }
    
    /**
     * Needs the loaded stack and a profile from setProfile, because the transport choice reads
     * mSipProfile.host and mSipProfile.transport. Returns true at once when already created; an
     * existing static endpoint is reused and not recreated.
     */
    public boolean sipStart() throws SipService.SameThreadException 
    {
    	if (hasSipStack == false) {
    		Log.e(TAG, "We have no sip stack, we can't start", new Object[] {});
    		return false;
    	}
    	
    if(!created){
        Log.d(TAG, "Starting sip stack", new Object[] {});
        mStatReceivedMessages = 0;
        mStatReceivedNotifies = 0;
        mStatSentMessages = 0;
        
        if(endPoint == null){
        endPoint = new Endpoint();
			try {
				endPoint.libCreate();
			} catch (Exception e) {
				Log.e(TAG, "Failed to create pjsua library objects", new Object[] {});
				return false;
			}
		}
		
        EpConfig ep_cfg = new EpConfig();
        // Level 6 is set for both the custom writer and the console output.
        ep_cfg.getLogConfig().setLevel(6);
        ep_cfg.getLogConfig().setConsoleLevel(6);
        LogConfig log_cfg = ep_cfg.getLogConfig();

		mLogWriter = new MyLogWriter(getContext());
        log_cfg.setWriter(mLogWriter);
        
        // the log writer adds its own line endings
        log_cfg.setDecor(log_cfg.getDecor() & ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue()|pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));

        // Built as "QliqAndroid <device> (Android <version code>) pjproject <full lib version>",
        // so the endpoint must already exist before this line.
        ep_cfg.getUaConfig().setUserAgent(USER_AGENT + " " + Device.getDeviceName() + " (Android " + AppInfo.getAppVersionCode(getContext()) + ") pjproject " + endPoint.libVersion().getFull());
              
        mQliqSip = new QliqSip();
                
        try {
			endPoint.libInit(ep_cfg);
		} catch (Exception e) {
			return false;
		}
                
        try 
        {
        	mTransportConfig = new TransportConfig();
        	// Port 0 lets the system pick the local port.
        	mTransportConfig.setPort(0);
        	mTransportId = -1;

        	// The result is kept so wasIPv6Used can report the family that was actually chosen.
        	mWasIPv6Used = QliqSip.shouldUseIPv6(mSipProfile.host);

        	// Mapping from profile.transport: 2 gives TCP, 3 gives TLS restricted to TLS 1.2, and
        	// any other value gives UDP; the IPv6 variant is used when the host calls for it.
        	// Example: transport 3 with an IPv6 host gives PJSIP_TRANSPORT_TLS6.
        	pjsip_transport_type_e transportTypeToCreate = pjsip_transport_type_e.PJSIP_TRANSPORT_UDP;
        	if(mSipProfile.transport.intValue() == 2)
        	{
        		if (mWasIPv6Used) {
        			transportTypeToCreate = pjsip_transport_type_e.PJSIP_TRANSPORT_TCP6;
        		} else {
        			transportTypeToCreate = pjsip_transport_type_e.PJSIP_TRANSPORT_TCP;
        		}
        	}
        	else if(mSipProfile.transport.intValue() == 3)
        	{
        		if (mWasIPv6Used) {
        			transportTypeToCreate = pjsip_transport_type_e.PJSIP_TRANSPORT_TLS6;
        		} else {
        			transportTypeToCreate = pjsip_transport_type_e.PJSIP_TRANSPORT_TLS;
        		}
        		mTransportConfig.getTlsConfig().setMethod(pjsip_ssl_method.PJSIP_TLSV1_2_METHOD);
        	}
        	// If creation throws, the endpoint is destroyed and sipStart returns false.
        	mTransportId = endPoint.transportCreate(transportTypeToCreate, mTransportConfig);
        	// Kept for addAccount, which passes its numeric value to the ping setup.
        	mTransportType = transportTypeToCreate;
		} catch (Exception e) {
			e.printStackTrace();
			destroyEndPoint();
			return false;
		}

        // The local key pair and its password go to the JNI helper together with the qliq id and
        // email; its log file is the app log path with "_jni" appended.
        String publicKey = Crypto.getInstance().publicKeyString();
        String privKey = Crypto.getInstance().privateKeyString();
        String password = Crypto.getInstance().getPrivateKeyPassword();

		String filePath = LogUtils.getLogFile(QliqApplication.getApp()).filePath + "_jni";
        mQliqSip.init(getMyUser().getQliqId(), mCredentials.getEmail(), publicKey, privKey, password, filePath);
                
        // Set only after every step has succeeded; each earlier failure returns false and leaves
        // it false.
        created = true;
    }
    return true;
    }
    
    public boolean isStarted() {
		return created;
	}
    
    /**
     * Always returns true; teardown runs only when the stack was created.
     */
    public boolean sipStop() throws SipService.SameThreadException 
    {
    	Log.i(TAG, ">> SIP STOP <<", new Object[] {});

    	boolean ret = true;

    	if (created == true)
    		cleanPjsua();
    	
    	return ret;
    }
    
    /**
     * Restarts with whatever profile mSipProfile holds at that moment; returns false if the new
     * start fails.
     */
    public boolean sipRestart() throws SipService.SameThreadException
    {
    	boolean ret = false;
    	
    	if (sipStop())
    		ret = sipStart();
    	
    	return ret;
    }

    /**
     * delete and the null assignment run even when libDestroy throws, so the next sipStart always
     * builds a new Endpoint.
     */
    private void destroyEndPoint()
    {
    	try {
    	    endPoint.libDestroy();
    	} catch (Exception e) {
    	    Log.e(TAG, "Cannot destroy endPoint:", e);
    	}
    	endPoint.delete();
    	endPoint = null;
    }

    /**
     * The endpoint is destroyed before the wrapper objects that depend on it are deleted; clearing
     * created at the end lets sipStart build everything again.
     */
    private void cleanPjsua() throws SipService.SameThreadException
        {
        	Log.d(TAG, "Detroying...", new Object[] {});
         	System.gc();
   		
     	destroyEndPoint();

        	mQliqSip.delete();
        	mQliqSip = null;

      	mAccount.delete();
        	mAccount = null;
        	
        	mTransportConfig.delete();
        	mTransportConfig = null;
        	
        	mLogWriter.delete();
        	mLogWriter = null;
        	
        	created = false;
       }

	public void setProfile(SipProfile mSipProfile) {
		this.mSipProfile = mSipProfile;
	}

	public SipProfile getProfile() {
		return mSipProfile;
	}
	
	/**
	 * Ignored when the stack has not been started, since mQliqSip is null then.
	 */
	public void setKeyPair(String qliqId, String publicKey, String privKey, String privKeyPassword) {
		if(mQliqSip!=null)
			mQliqSip.saveKeysForUser(qliqId, publicKey, privKey, privKeyPassword);
	}
	
	/**
	 * Stores the profile and takes the user's qliq id from the account URI (the part before '@'),
	 * then makes that user current. Any earlier account is deleted and replaced. Failures during
	 * creation or registration are only logged, so the method returns true whenever the stack is
	 * created.
	 */
	public boolean addAccount(SipProfile profile) throws SipService.SameThreadException 
	{
		if(!created){
			Log.e(TAG, "PJSIP is not started here, nothing can be done", new Object[] {});
			return false;
		}

		setProfile(profile);
		
		String qliqId = qliqIdFromSipUri(SipUri.undecorateSipUri(profile.accountSipUri));
		
		QliqUserDAO.setMyUser(QliqUserDAO.getUserWithId(qliqId));

		
		if(mAccount != null && mAccount.isValid()) 
		{
			Log.d(TAG, "Removing previous account", new Object[] {});
			
			mAccount.delete();
			mAccount = null;
		}
		
		mAccount = new MyAccount(this, sipProfileToAccountConfig(profile));
		
		// report the device status when in foreground or when push notifications are pending
		if( (Session.getInstance().isRunningInForeground() || ReceivedPushNotificationDao.selectAll().size() > 0) ) 
		{
			SetDeviceStatusService deviceStatusService;
			deviceStatusService = new SetDeviceStatusService(QliqService.getInstance());
			try {
				deviceStatusService.setDeviceStatus(mCredentials.getEmail(), mCredentials.getPasswordBase64());
			} catch (Exception ex) {
				Log.e(TAG, "Cannot set device status: " + ex.getClass().getCanonicalName() + ": " + ex.getMessage(), new Object[] {});
			}
		}

		try 
		{
			// The ping helper gets host, port and the transport type chosen in sipStart, and the
			// account is bound to the transport id created there, before create and registration.
			mQliqSip.initPingServer(profile.host, profile.port, mTransportType.swigValue());
        	mAccount.cfg.getSipConfig().setTransportId(mTransportId);
            mAccount.create(mAccount.cfg);

            mAccount.setRegistration(true);
      	} 
     	catch (Exception err) 
     	{
        	Log.e(TAG, err.toString(), new Object[] {});
        }
	
		return true;
	}

	private void addSipHeader(String name, String value, SipHeaderVector headers)
	{
		SipHeader hdr = new SipHeader();
		hdr.setHName(name);
		hdr.setHValue(value);
		headers.add(hdr);		
	}
	
	/**
	 * When offline, the listener is told 491 and false is returned before the message is recorded.
	 * Otherwise the extension headers are built, the message is recorded by seq, and it is sent
	 * under its call id. If sending throws, the status is taken from the exception text, e.g. "...
	 * Code: 403" gives 403 and text without a code gives -1.
	 */
	private boolean pjSendMessage(SipMessage sipMessage, String mimeType) {
		
		String sipUri = sipUriFromQliqId(sipMessage.toQliqId);
		Log.i(TAG, "SIP sending message to: " + sipUri + ", call-id: " + sipMessage.callId, new Object[] {});
		
		if (!NetworkUtils.hasInternetConnection(mService))
		{
			Log.e(TAG, "Not sending SIP message because connectivity is offline, call-id: " + sipMessage.callId, new Object[] {});
			
			if (sipMessage.listener != null) {
				sipMessage.listener.onSipMessageStatusChanged(sipMessage, sipMessage.callId, PJSIP_SC_REQUEST_PENDING, null, 0, 0, 0);
			}
			
			return false;
		}
				
        SendInstantMessageParam sendParam = new SendInstantMessageParam();
        SipHeaderVector tdata = new SipHeaderVector();
        
        // The receiver side compares this hash with the MD5 of its own public key, as
        // processRemoteNotificationWithQliqMessage does, to know which key encrypted the body.
        if(!TextUtils.isEmpty(sipMessage.usedPublicKey))
        {
        	//X-hash:  MD_Hash(Public_Key)
        	String xhash = MD5.md5(sipMessage.usedPublicKey);
        	addSipHeader("X-hash", xhash, tdata);
        }

        // The sender's display name is sent only with offline messages and only when the profile
        // has one.
        if(sipMessage.offline) 
        {
        	addSipHeader("X-offline", "yes", tdata);
        	if(mSipProfile != null && !TextUtils.isEmpty(mSipProfile.display_name)) {
        		addSipHeader("X-sendername", mSipProfile.display_name, tdata);
        	}
		}
        
        if(sipMessage.pushNotify) 
        	addSipHeader("X-pushnotify", "yes", tdata);
        
        
        if (sipMessage.priority != ChatMessage.Priority.UNKNOWN) {
			addSipHeader("X-priority", sipMessage.priority.toString(), tdata);
		}
        
        if(!TextUtils.isEmpty(sipMessage.alsoNotify))
			addSipHeader("X-also-notify", sipMessage.alsoNotify, tdata);

        if(!TextUtils.isEmpty(sipMessage.serverContext))
       		addSipHeader("X-server-context", sipMessage.serverContext, tdata);
       		
       		if(!TextUtils.isEmpty(sipMessage.status))
			addSipHeader("X-status", sipMessage.status, tdata);

       	    // Sent only for a positive time, as "at=<value>;", e.g. 12345 gives "at=12345;".
       	    if (sipMessage.createdAt > 0)
       		addSipHeader("X-created", "at=" + String.valueOf(sipMessage.createdAt) + ";", tdata);

       	    if(!TextUtils.isEmpty(sipMessage.conversationUuid))
			addSipHeader("X-conversation-uuid", sipMessage.conversationUuid, tdata);

       	if(sipMessage.isBroadcast)
       		addSipHeader("X-group-broadcast", "yes", tdata);

       	if(!TextUtils.isEmpty(sipMessage.pagerInfo))
       		addSipHeader("X-send-pager", sipMessage.pagerInfo, tdata);

  		//Add Multiparty header if not sending message to a contact
       	SipContact.SipContactType sipContactType = SipContactDAO.getTypeForQliqId(sipMessage.toQliqId);
       	
       	// Recipients that are neither plain users nor of unknown type get the multiparty headers:
       	// X-multiparty carries the destination URI, and X-groupmessage is "yes" only for a Group.
       	if (sipContactType != SipContact.SipContactType.User && sipContactType != SipContact.SipContactType.Unknown)
        	{
        		addSipHeader("X-multiparty", sipUri, tdata);
        		addSipHeader("X-groupmessage", sipContactType == SipContact.SipContactType.Group?"yes":"no", tdata);
        	}
        	
        String device_uuid = Device.getUuid(mService);
        if(!TextUtils.isEmpty(device_uuid))
		addSipHeader("X-instance", "<urn:uuid:" + device_uuid + ">", tdata);
        
        // The checksum covers the content as sent, so for encrypted messages it is the MD5 of the
        // Base64 text.
        if(!TextUtils.isEmpty(sipMessage.content))
		addSipHeader("X-checksum", MD5.md5(sipMessage.content), tdata);
		
		// sipUriFromQliqId returns the URI without a scheme when the account URI carries one, so
		// the prefix is added here.
		if(!sipUri.startsWith("sip:"))
			sipUri = "sip:"+sipUri;
		
       	Log.i(TAG, "Sending sip msg: content length: " + sipMessage.content.length(), new Object[] {});
        
		sendParam.setContent(sipMessage.content);
		sendParam.setContentType(mimeType);
		sendParam.getTxOption().setHeaders(tdata);
    	
        try {
        	// The seq is passed as the request's user data and also keys the map entry. The entry
        	// is added before sending, so a status that arrives quickly can be matched; if sending
        	// throws, the caller removes it.
        	sendParam.setUserData(new SWIGTYPE_p_void(sipMessage.seq, false));
        	synchronized (mSentMessagesBySeq) { mSentMessagesBySeq.put(sipMessage.seq, sipMessage); }
        	// Counted before the send call, so failed attempts are included.
        	mStatSentMessages++;
        	mAccount.sendInstantMessageWithCallId(sipUri, sendParam, sipMessage.callId);
        	Log.i(TAG, "Sent message to " + sipMessage.toQliqId + ", call-id:" + sipMessage.callId, new Object[] {});
		} 
        catch (Exception e) 
        {
			e.printStackTrace();
			
            Log.e(TAG, 
				  "Error sending message to " + sipMessage.toQliqId + ", message len: " + sipMessage.content.length() + " call-id: " + sipMessage.callId  + " account id: " + (mAccount != null ? String.valueOf(mAccount.getId()) : "none") + ", exception:" + e,
				  new Object[] {});

            if (sipMessage.listener != null) {
            	Matcher m = Pattern.compile("Code:\\s+(\\d+)").matcher(String.valueOf(e.getMessage()));
            	int finalStatus = -1;
            	if (m.find()) {
            		finalStatus = Integer.valueOf(m.group(1));
            	}
            	sipMessage.listener.onSipMessageStatusChanged(sipMessage, sipMessage.callId, finalStatus, null, 0, 0, 0);
            }
            

        	return false;
		}

    	return true;
	}
	
	/**
	 * Gets a new seq and holds the plain text in plainContentCopy with content null; the encrypted
	 * or plain send path fills content later.
	 */
	public SipMessage toSipMessage(String toQliqId,
    		String msg, boolean offline, boolean pushNotify, String callId, 
    		ChatMessage.Priority priority, String alsoNotify, String serverContext, String status, long created, String conversationUuid,
			SipMessageStatusListener listener, Object userData) 
	{
		SipMessage sipMsg = new SipMessage();
		
		sipMsg.seq = SipMessage.nextSeq();
		sipMsg.fromQliqId = getMyUser().qliqId;
		sipMsg.toQliqId = toQliqId;
		sipMsg.content = null;
		sipMsg.plainContentCopy = msg;
		sipMsg.usedPublicKey = null;	//set it in sendEncryptedMessage()
		sipMsg.isOurMessage = true;
		sipMsg.listener = listener;
		sipMsg.userData = userData;
		sipMsg.offline = offline;
		sipMsg.pushNotify = pushNotify;
		sipMsg.callId = callId;
		sipMsg.priority = priority;
		sipMsg.alsoNotify = alsoNotify;
		sipMsg.serverContext = serverContext;
		sipMsg.status = status;
		sipMsg.createdAt = created;
		sipMsg.conversationUuid = conversationUuid;
		return sipMsg;
	}

	public long sendMessage(String toQliqId,
			String msg, boolean offline, boolean pushNotify, String callId, 
			ChatMessage.Priority priority, String alsoNotify, String serverContext, String status, long created, String conversationUuid,
			SipMessageStatusListener listener, Object userData) 
	{
		SipMessage sipMsg = toSipMessage(toQliqId, msg, offline, pushNotify, callId, priority, alsoNotify, serverContext, status, created, conversationUuid, listener, userData);
		return sendMessage(sipMsg);
	}

    /**
     * Pager messages go out as plain text even when a key exists. Otherwise a known key means
     * encryption, and a missing key queues the message for a key download. Returns the seq on
     * success, -1 on a failed send, and 0 when the message is queued or anything throws.
     */
    public long sendMessage(SipMessage sipMessage) {
    	long sequence = 0;
		try {
			Log.i(TAG, "sendMessage: " + sipMessage.callId, new Object[] {});
			
			String publicKey = findPublicKeyForQliqId(sipMessage.toQliqId);
			//first pager message
			if ((!TextUtils.isEmpty(sipMessage.pagerInfo))) {
				sequence = sendPlainTextMessage(sipMessage);
			}
			else if (!TextUtils.isEmpty(publicKey)) 
			{
				sequence = sendEncryptedMessage(sipMessage, publicKey);
			}
			else
			{
				Log.i(TAG, "No pubkey, scheduling message resend " + sipMessage.callId, new Object[] {});
				scheduleMessageResend(sipMessage, sipMessage.toQliqId);
			}
		} catch (Throwable e) {
			Log.e(TAG, e.toString(), new Object[] {});
		}

		return sequence;
    }
	
	/**
	 * usedPublicKey is recorded because pjSendMessage derives X-hash from it and
	 * onPublicKeyDownloaded compares it with a newly fetched key.
	 */
	private long sendEncryptedMessage(SipMessage sipMessage, String publicKey)
	{
		// encrypt the message
    	sipMessage.content = Crypto.encryptToBase64(sipMessage.plainContentCopy, publicKey);
    	sipMessage.usedPublicKey = publicKey;

    	return sendPlainTextMessage(sipMessage, MIME_TEXT_BASE64);
	}

	/**
	 * A random UUID is used as the call id when none is given; on failure the seq entry is dropped
	 * so it is not later reported as a network error.
	 */
	private long sendPlainTextMessage(SipMessage sipMessage, String mimeType) {
		if(TextUtils.isEmpty(sipMessage.callId)) {
			sipMessage.callId = UUID.randomUUID().toString();
		}	

    	if (!pjSendMessage(sipMessage, mimeType))
    	{
    		synchronized (mSentMessagesBySeq) { mSentMessagesBySeq.remove(sipMessage.seq); }
    		return -1;
    	} 
    	else 
    	{
    		return sipMessage.seq;
    	}
	}
	
	/**
	 * Content already set by the caller is sent as it is; only an empty content falls back to the
	 * plain text copy.
	 */
	public long sendPlainTextMessage(SipMessage sipMessage) {
		if (TextUtils.isEmpty(sipMessage.content)) {
			sipMessage.content = sipMessage.plainContentCopy;
		}
		return sendPlainTextMessage(sipMessage, MIME_TEXT_PLAIN);
	}

	/**
	 * Find a public key matching the given qliq id among contacts and the current user
	 * @param qliqId
	 * @return the public key, or null
	 */
	private String findPublicKeyForQliqId(String qliqId)
	{
		// Messages to the current user are encrypted with the local public key; any other id uses
		// the key stored for that contact, and the result may be null.
		if ((getMyUser() != null) && TextUtils.equals(getMyUser().qliqId, qliqId))
		{
			return Crypto.getInstance().publicKeyString();
		}
		else
		{
			return SipContactDAO.getPublicKeyForQliqId(qliqId);
		}
	}

	/**
	 * Creates missing levels as needed and ignores a listener already in the same list; passing
	 * "*" as subject registers a wildcard listener for that type and command.
	 */
	public void addJsonMessageListener(String type, String command, String subject, JsonMessageListener listener)
	{
		HashMap<String, HashMap<String, ArrayList<JsonMessageListener> >> commandMap = typeJsonListenerMap.get(type);
		if(commandMap==null){
			commandMap = new HashMap<String, HashMap<String,ArrayList<JsonMessageListener>>>();
			typeJsonListenerMap.put(type, commandMap);
		}
		
		HashMap<String, ArrayList<JsonMessageListener>> subjectMap = commandMap.get(command);
		if(subjectMap==null){
			subjectMap = new HashMap<String, ArrayList<JsonMessageListener>>();
			commandMap.put(command, subjectMap);
		}
		
		ArrayList<JsonMessageListener> list = subjectMap.get(subject);
		if(list==null){
			list = new ArrayList<JsonMessageListener>();
			subjectMap.put(subject, list);
		}
		
		if(!list.contains(listener)){
			list.add(listener);
		}
	}
	
	/**
	 * A missing type or command returns null without checking wildcards. When wildcard listeners
	 * exist, a new list is returned with exact-subject listeners first, e.g. A on "x" and W on "*"
	 * gives [A, W] for "x" and [W] for "y". Otherwise the stored list itself is returned.
	 */
	private ArrayList<JsonMessageListener> getListenersForJsonMessage(String type, String command, String subject, boolean useWildcard)
	{
		ArrayList<JsonMessageListener> result = null;
		
		HashMap<String, HashMap<String, ArrayList<JsonMessageListener> >> commandMap = typeJsonListenerMap.get(type);
		if(commandMap==null){
			return null;
		}
		
		HashMap<String, ArrayList<JsonMessageListener>> subjectMap = commandMap.get(command);
		if(subjectMap==null){
			return null;
		}
		
		ArrayList<JsonMessageListener> list = subjectMap.get(subject);
		if(useWildcard){
			ArrayList<JsonMessageListener> _listeners = subjectMap.get("*");
			if(_listeners!=null&&_listeners.size()>0){
				if(list!=null) {
					result = (ArrayList<JsonMessageListener>) list.clone();
				} else {
					result = new ArrayList<JsonMessageListener>();
				}
				result.addAll(_listeners);
				return result;
			}
		}
		
		return list;
	}
	
		
	/**
	 * Listeners are called in list order; an exception from one stops the rest and propagates to
	 * the caller.
	 */
	private void onMessageReceived(JsonMessage jsonMsg, Map extra_headers) {
		ArrayList<JsonMessageListener> listeners = getListenersForJsonMessage(jsonMsg.type, jsonMsg.command, jsonMsg.subject, true);
		
		if(listeners!=null){
			for(JsonMessageListener l: listeners){
				l.onJsonMessageReceived(jsonMsg, extra_headers);
			}
		}
	}

	/**
	 * Handles a message delivered through a push bundle. It runs checks in order (msg, ruser equal
	 * to the current user, fuser), then skips call ids already stored as chat messages. Only
	 * bodies addressed to the current user with the Base64 type are decrypted here, after their
	 * xhash matches the local key; group bodies stay encrypted for onMessageReceived.
	 */
	public void processRemoteNotificationWithQliqMessage(Bundle bundle)
	{
		String rawMessage = bundle.getString("msg");
		String ruserQliqId = bundle.getString("ruser");
		String fuserQliqId = bundle.getString("fuser");
		String toQliqId = bundle.getString("touser");
		String xhash = bundle.getString("xhash");
		String callId = bundle.getString("call_id");
		String contentType = bundle.getString("content_type");
		
		String decodedOrPlainMsg = rawMessage;
		
		// The expected hash is the MD5 of the local public key, matching the X-hash a sender puts
		// on messages encrypted with that key.
		String expectedXhash = MD5.md5(Crypto.getInstance().publicKeyString());
		
		String myQliqId = QliqUserDAO.getMyUser().qliqId;
		
		HashMap extra_headers = new HashMap();
		
		if(TextUtils.isEmpty(rawMessage))
		{
			Log.e(TAG, "Remote Notification does not have 'msg' field", new Object[] {});
			return;
		}
		
		if(TextUtils.isEmpty(ruserQliqId))
		{
			Log.e(TAG, "Remote Notification does not have 'ruser' field", new Object[] {});
			return;
		}
									
		if(!TextUtils.equals(ruserQliqId, myQliqId))
		{
			Log.e(TAG, "Remote Notification with message is not for current user: ruser: " + ruserQliqId + " current user: " + myQliqId, new Object[] {});
			return;			
		}
			
		if(TextUtils.isEmpty(fuserQliqId))
		{
			Log.e(TAG, "Remote Notification does not have 'fuser' field", new Object[] {});
			return;
		}
		
		ChatMessage chatMessage = ChatMessageDAO.getMessageWithUuid(callId);
		if(chatMessage != null)
		{
			Log.e(TAG, "Already have the message from Remote Notification with Call-ID: " + callId, new Object[] {});
			return;
		}
		
		if (TextUtils.equals(toQliqId, myQliqId) && 
			TextUtils.equals(contentType, MIME_TEXT_BASE64))
		{
			if(TextUtils.isEmpty(xhash))
			{
				Log.e(TAG, "Remote Notification does not have 'xhash' field", new Object[] {});
				return;
			}
			
			if(!MD5.equals(xhash, expectedXhash))
			{
				Log.e(TAG, "Remote Notification with message has invalid xhash value", new Object[] {});
				return;
			}
			
			try 
            {
				decodedOrPlainMsg = Crypto.getInstance().decryptFromBase64(rawMessage);
				// After local decryption the type is switched so onMessageReceived does not try to
				// decrypt again.
				contentType = MIME_TEXT_PLAIN;
			} 
            catch (Exception e) 
            {
            	Log.e(TAG, "Cannot decrypt message from Remote Notification call-id: " + callId + " exception: " + e, new Object[] {});
            	return;
			}
		}
		
        try {
        	
			// Extra headers arrive as a JSON object string; a missing field becomes "{}", and
			// malformed JSON is printed and leaves only the headers read before the error.
			JSONObject json = new JSONObject(bundle.getString("xheaders", "{}"));
			 Iterator<String> iter = json.keys();
			 while (iter.hasNext()) 
			 {
				    String key = iter.next();
				    extra_headers.put(key, json.getString(key));
			  }
		} 
        catch (JSONException e) 
        {			e.printStackTrace();
        }

        onMessageReceived(fuserQliqId, toQliqId, decodedOrPlainMsg, contentType, extra_headers);
	}
	
	/**
	 * Adds the message to the queue for qliqId and starts at most one key task per id: a user key
	 * task for User contacts, a group key-pair task for Groups. Any other type fails at once
	 * through onPublicKeyDownloadFailed with error 0, which fails the whole queue, this message
	 * included.
	 */
	void scheduleMessageResend(SipMessage message, String qliqId) 
	{
		if (message == null) {
			Log.e(TAG, "Requested a pubkey download for a null message", new Object[] {});
			return;
		}
		
		if (TextUtils.isEmpty(qliqId)) {
			Log.e(TAG, "Requested a pubkey download for empty qliq id", new Object[] {});
			return;
		}
		
		List<SipMessage> messagesToResend = mMessagesToResend.get(qliqId);
		if (messagesToResend == null) {
			messagesToResend = new ArrayList<SipMessage>();
			mMessagesToResend.put(qliqId, messagesToResend);
		}
		
		messagesToResend.add(message);
		
		if (!mQliqIdsWithGetKeyTasks.contains(qliqId)) {
			
			if (SipContactDAO.getTypeForQliqId(qliqId) == SipContact.SipContactType.User)
			{
				Log.i(TAG, "This is an user, starting GetPublicKeyTask for qliq id: " + qliqId, new Object[] {});
				final GetPublicKeyTask getKeyTask = new GetPublicKeyTask();
				mQliqIdsWithGetKeyTasks.add(qliqId);
				getKeyTask.execute(mCredentials.getEmail(), mCredentials.getPasswordBase64(), qliqId, this);
			}
			else if (SipContactDAO.getTypeForQliqId(qliqId) == SipContact.SipContactType.Group)
			{
				Log.i(TAG, "This is a group, starting GetGroupKeyPairTask for qliq id: " + qliqId, new Object[] {});
				final GetGroupKeyPairTask getGroupKeyTask = new GetGroupKeyPairTask();
				mQliqIdsWithGetKeyTasks.add(qliqId);
				getGroupKeyTask.execute(getContext(), mCredentials.getEmail(), mCredentials.getPasswordBase64(), qliqId, this);
			}
			else
			{
				Log.e(TAG, "Cannot determine if this is an user or group, cannot get pubkey for qliq id: " + qliqId, new Object[] {});
				onPublicKeyDownloadFailed(qliqId, 0);
			}
		}
		else {
			Log.i(TAG, "There is already a get pubkey task for qliq id: " + qliqId, new Object[] {});
		}
	}

	@Override
	public void onPublicKeyDownloaded(String qliqId, String publicKey) 
	{
		// The queue is removed before resending, so a resend that queues again starts a new list.
		List<SipMessage> messagesToResend = mMessagesToResend.get(qliqId);
		if (messagesToResend != null) {
			mMessagesToResend.remove(qliqId);
			List<SipMessage> oldKeyMessages = new ArrayList<SipMessage>();
			for(SipMessage message: messagesToResend){
				// A message queued for lack of a key has a null usedPublicKey, so it is always
				// resent. Only a key equal to the one already used is reported with
				// EXTRA_STATUS_PUBLIC_KEY_MISMATCH and not resent.
				if(TextUtils.equals(message.usedPublicKey, publicKey))
				{
					Log.e(TAG, "Updated public key is the same as the old one. I won't resend the message for "+qliqId, new Object[] {});					
					
					oldKeyMessages.add(message);
					continue;	
				}
				
				Log.i(TAG, "Resending messages with new pubkey for qliq id: " + qliqId, new Object[] {});
				mSipService.sendMessage(message);
			}
			for(SipMessage message: oldKeyMessages){
				if (message.listener != null) {
					// the public key did not change, so the message is not resent
					message.listener.onSipMessageStatusChanged(message, "", ChatMessage.EXTRA_STATUS_PUBLIC_KEY_MISMATCH, null, 0,0,0);
				}
				
			}
		}
		else {
			Log.e(TAG, "Downloaded public key but no list of pending messages for qliq id: " + qliqId, new Object[] {});
		}

		// Runs after the resends, so the task marker is cleared only once the queue has been
		// handled.
		onPublicKeyDownloadFinished(qliqId);
	}

	/**
	 * The queue for the id is removed and each queued message's listener gets the mapped error
	 * code with an empty call id; the messages are not resent.
	 */
	@Override
	public void onPublicKeyDownloadFailed(String qliqId, int webServiceError) 
	{
		Log.i(TAG, "pubkey download failed for qliq id: " + qliqId + " web service error: " + webServiceError, new Object[] {});
		
		List<SipMessage> messagesToResend = mMessagesToResend.get(qliqId);
		if (messagesToResend != null) {
			mMessagesToResend.remove(qliqId);
			// Web service errors NOT_CONTACT, NOT_MEMBER_OF_GROUP and PUBLIC_KEY_NOT_SET map to the
			// EXTRA_STATUS code of the same name. Any other error maps to
			// EXTRA_STATUS_CANNOT_GET_PUBLIC_KEY.
			int errorListenerCode=ChatMessage.EXTRA_STATUS_CANNOT_GET_PUBLIC_KEY;
			switch (webServiceError) {
			case ServerApi.ERROR_CODE_NOT_CONTACT:
				errorListenerCode=ChatMessage.EXTRA_STATUS_NOT_CONTACT;
				break;
			case ServerApi.ERROR_CODE_NOT_MEMBER_OF_GROUP:
				errorListenerCode=ChatMessage.EXTRA_STATUS_NOT_MEMBER_OF_GROUP;
				break;
			case ServerApi.ERROR_CODE_PUBLIC_KEY_NOT_SET:
				errorListenerCode=ChatMessage.EXTRA_STATUS_PUBLIC_KEY_NOT_SET;
				break;
				
			default:
				break;
			}
			for(SipMessage message: messagesToResend){
				if (message.listener != null) {
					message.listener.onSipMessageStatusChanged(message, "", errorListenerCode,null, 0,0,0);
				}
				
			}
		}
		
		onPublicKeyDownloadFinished(qliqId);
	}
	
	private void onPublicKeyDownloadFinished(String qliqId)
	{
		Log.i(TAG, "pubkey download finished for qliq id: " + qliqId, new Object[] {});
		// Clearing the marker lets the next scheduleMessageResend for this id start a new
		// download.
		mQliqIdsWithGetKeyTasks.remove(qliqId);
	}

	/**
	 * Uses this device's uuid for the logout request.
	 */
	public boolean setRegistered(boolean reg, boolean logout) 
	{
		return setRegistered(reg, logout, Device.getUuid(getContext()));
	}
	
	private boolean setRegistered(boolean reg, boolean logout, String deviceUuid) 
	{
		// Going offline on purpose clears the connection-loss flag, so a later network return does
		// not re-register. On logout, a logout request with the account id and device uuid is sent
		// before unregistering.
		if(!reg) {
	    	mIsOfflineDueToConnectionLoss = false;
	    	if (logout && mAccount!=null)	{
				Log.i(TAG, "The device uuid for logout request: "+deviceUuid, new Object[] {});
				QliqSip.sendLogoutRequest(mAccount.getId(), deviceUuid);
			}
		}
		
		Log.i(TAG, "Sending registration: " + reg + " logout: " + logout, new Object[] {});
		// Returns false when setRegistration throws, including when no account exists yet.
		try {
			if(reg)
				mAccount.setRegistration(true);
			else 
				mAccount.setRegistration(false);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Only unregisters the connectivity receiver; the stack and account are left as they are.
	 */
	public void destroy() 
	{
		try {
			Log.d(TAG, "destroy()", new Object[] {});
			if(mConnectivyBroadcastReceiver != null) {
				Log.i(TAG, "Unregistering mConnectivyBroadcastReceiver", new Object[] {});
				mService.unregisterReceiver(mConnectivyBroadcastReceiver);
				mConnectivyBroadcastReceiver = null;
			} else {
				Log.i(TAG, "mConnectivyBroadcastReceiver == null", new Object[] {});
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

    /**
     * Turns connectivity broadcasts into offline and online handling. It ignores a repeat of the
     * same online state within 1000 ms unless the IP, network type or Wi-Fi SSID changed. The last
     * state is remembered so changes can be detected.
     */
    private class ConnectivyBroadcastReceiver extends BroadcastReceiver 
    {
        /**
         * -1 marks that no event has been accepted yet; afterwards it holds 1 for online and 0 for
         * offline.
         */
        private int mLastConnectivityEvent = -1;
        private long mLastConnectivityEventMillis = 0;
        private String mLastIpAddress;
        private String mLastWifiSSID;
        private int mLastConnectionType = -1;

        @Override
        public void onReceive(Context context, Intent intent) 
        {
			try {
				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) == false)
					return;
				
				boolean isOnline = false;
				String  ip       = null;
				int     type     = -1;
				String  ssid     = null;
				
				NetworkInfo activeNetwork = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				// With no active network, state stays offline with type -1, IP null and SSID null.
				if (activeNetwork == null) {
					Log.i(TAG, "Connectivity changed to offline", new Object[] {});
				} else {
					try {
						String ssidInfo = "";
						isOnline = activeNetwork.isConnected();
						type = activeNetwork.getType();
						String typeName = "";

						if (type == ConnectivityManager.TYPE_WIFI) {
							typeName = "WIFI";
							WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
							WifiInfo   wifiInfo     = wifiManager.getConnectionInfo();
							if (wifiInfo != null) {
								ip   = formatIpAddress(wifiInfo.getIpAddress());
								ssid = wifiInfo.getSSID();
								ssidInfo = "new SSID: " + ssid;
							}
						} else {
							// For any network other than Wi-Fi, an IPv4 address is tried first,
							// then any non-loopback address.
							typeName = "cellular";
							ip       = getLocalIpAddress(true);
							if (TextUtils.isEmpty(ip)) {
								ip = getLocalIpAddress(false);
							}
						}
						String isOnlineText = isOnline ? "online" : "offline";
						if (!TextUtils.isEmpty(ip)) {
							Log.i(TAG, "Connectivity changed to " + isOnlineText + " type: " + typeName + " new IP: " + ip + " " + ssidInfo, new Object[] {});
						} else {
							Log.e(TAG, "Connectivity changed to " + isOnlineText + " type: " + typeName + " but cannot retrieve IP info", new Object[] {});
						}
					} catch (Exception ex) {
						Log.e(TAG, "Connectivity changed but exception occurred when trying to get IP address", ex);
					}
				}
				
				long  nowMillis = SystemClock.uptimeMillis();
				int  isOnlineInt = isOnline ? 1 : 0;
				// Example: two online events 300 ms apart with the same IP, type and SSID are
				// ignored; the same pair with a new IP is handled.
				boolean connectionTypeChanged = type != mLastConnectionType;
				boolean ignore = ((nowMillis - mLastConnectivityEventMillis < 1000) && 
						   (isOnlineInt == mLastConnectivityEvent)) ? true : false;
				// IP and SSID changes count only while online, so offline repeats are judged by
				// state and type alone.
				boolean ipWasChanged   = isOnline && !TextUtils.equals(ip,   mLastIpAddress  );
				boolean wifiWasChanged = isOnline && !TextUtils.equals(ssid, mLastWifiSSID);

				if (ignore && !ipWasChanged && !connectionTypeChanged && !wifiWasChanged) {
					Log.i(TAG, "Connectivity changed, online: " + isOnline + " but ignored (repated)", new Object[] {});
				} else {
					// Read before the fields are overwritten, so the first accepted event is never
					// treated as a network switch.
					boolean isFirstConnectivityEvent = (mLastConnectivityEvent == -1);
					mLastConnectivityEvent       = isOnlineInt;
					mLastConnectivityEventMillis = nowMillis;
					mLastIpAddress               = ip;
					mLastConnectionType          = type;
					mLastWifiSSID                = ssid;
					final boolean isOnline2           = isOnline;
					final boolean noConnectivity      = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					final String reason              = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);

					// The handling runs on a new thread, and threads run one at a time because
					// they synchronize on the receiver.
					new Thread() {
						public void run() {
							synchronized (ConnectivyBroadcastReceiver.this) {
								Log.i(TAG, "Connectivity changed bg handler thread, online: " + isOnline2 + 
																			", no connectivity: " + noConnectivity + ", reason: " + reason, new Object[] {});

								// A switch while online counts as a loss followed by a return.
								// Example: Wi-Fi to cellular with a new IP fails pending sends
								// with 491 and sets the loss flag, then the online branch below
								// asks for a restart in the same pass.
								if (isOnline2 && !isFirstConnectivityEvent && (ipWasChanged || wifiWasChanged || connectionTypeChanged)) {
									mIsRegistered = false;
									mIsOfflineDueToConnectionLoss = true;
									Sip.this.onConnectivityOffline();
								}
								
								if (isOnline2 == false) {
									mIsRegistered = false;
									mIsOfflineDueToConnectionLoss = true;
									Sip.this.onConnectivityOffline();
								} else {
									// The first online event after startup, or one after a
									// deliberate unregistration, does not restart anything,
									// because the flag is false then.
									if (mIsOfflineDueToConnectionLoss) {
										mSipService.onConnectivityOnline();
									} else {
										Log.i(TAG, "Connectivity changed, mIsOfflineDueToConnectionLoss: " + mIsOfflineDueToConnectionLoss, new Object[] {});
									}
								}

								notifyQxNetworkMonitor(isOnline2);
							}
						}
					}.start();
				}

			} catch (Throwable t) {
				Log.e(TAG, t.toString(), new Object[] {});
			}
        }
        
        /**
         * Returns the host address of a non-loopback address, IPv4 only when asked. The break ends
         * only the address loop, so each later interface with a matching address replaces result.
         * Returns null when none is found or listing fails.
         */
        public String getLocalIpAddress(boolean ipv4Only) 
        {
        	String result = null;
        	try {
        		for (Iterator<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); interfaces.hasNext(); ) {
        			for (Iterator<InetAddress> addresses = Collections.list(interfaces.next().getInetAddresses()).iterator(); addresses.hasNext(); ) {
        				InetAddress inetAddress = addresses.next();
        				if(!inetAddress.isLoopbackAddress() && (!ipv4Only || inetAddress instanceof Inet4Address)) {
        					result = inetAddress.getHostAddress();
        					if (!TextUtils.isEmpty(result)) {
        						break;
        					}
        				}
        			}
        		}
        	} catch (Exception e) {
        		Log.e(TAG, e.toString(), new Object[] {});
        	}
        	
        	return result;
        }
        
        public String formatIpAddress(int ip) 
        {
        	return String.format(Locale.US, "%d.%d.%d.%d",
        							(ip & 0xff),
        							(ip >> 8  & 0xff),
        							(ip >> 16 & 0xff),
        							(ip >> 24 & 0xff));
        }
        
        private void notifyQxNetworkMonitor(boolean isOnline2) 
        {
        	// Skipped until the Qx library is initialized.
        	if (QliqApplication.getApp().isQxLibInitialized() == false) {
        		return;
        	}
        	NetworkMonitor networkMonitor = NetworkMonitor.instance();
        	if (networkMonitor != null) {
        		networkMonitor.notifyNetworkChanged(isOnline2);
        	}
        }
    }
	
	/**
	 * Fails every pending send with 491, then broadcasts REGISTRATION_CHANGED locally with
	 * registered false and status 491; any error is only logged.
	 */
	private void onConnectivityOffline() 
	{		
		try 
		{
			Log.i(TAG, "Connectivity is offline so broadcasting SIP unregistered status", new Object[] {});
			
			changeAllSendingMessageStatusToNetworkError();
			
			mIsRegistered = false;

			Intent intent = new Intent("com.bravilin.sip.service.REGISTRATION_CHANGED");
			
			intent.putExtra("registered", mIsRegistered);
			intent.putExtra("status", PJSIP_SC_REQUEST_PENDING);
			QliqApplication.sendLocalBroadcast(intent);
		} 
		catch (Throwable ex) 
		{
			Log.e(TAG, ex.toString(), new Object[] {});
		}
	}
	
	/**
	 * Does nothing without a valid account. Pending sends are failed first because the restart
	 * destroys the transport they used; the same profile is then added again. The connection-loss
	 * flag is not cleared here.
	 */
	public void onConnectivityOnline() 
	{
		Log.i(TAG, "Trying to restart SIP connection", new Object[] {});
		
		try 
		{
			if(mAccount == null || !mAccount.isValid())
				Log.i(TAG, "Cannot restart SIP because no account or invalid account", new Object[] {});
			else
			{
				changeAllSendingMessageStatusToNetworkError();
				if(sipRestart())
					addAccount(mSipProfile);
			}
		} 
		catch (Throwable ex) 
		{
			Log.e(TAG, ex.toString(), new Object[] {});
		}
	}
	
	/**
	 * Needs a started stack; when the ping cannot be sent, the whole stack is restarted through
	 * onConnectivityOnline.
	 */
	public void pingServerAndShutdownTransportsOnFailure()
	{
		if(mQliqSip == null) {
			Log.e(TAG, "Cannot ping server because mQliqSip is null", new Object[] {});
			return;
		}
		
		Log.i(TAG, "Attempting to ping server", new Object[] {});
		if (mQliqSip.pingServer()) {
			Log.i(TAG, "Ping server sent successfully", new Object[] {});
		} else {
			Log.e(TAG, "Ping server failed, shutting down SIP transport", new Object[] {});
			onConnectivityOnline();
		}
	}
	
	/**
	 * sipStart chooses the transport from the profile still held in mSipProfile; the new profile
	 * is stored only when addAccount runs.
	 */
	public void changeAccount(SipProfile profile) 
	{
		Log.i(TAG, "Trying to restart sip and set new account", new Object[] {});
		
		try 
		{
			if (sipRestart())
				addAccount(profile);
		} 
		catch (SipService.SameThreadException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Prefixes the push registration id with "android|", e.g. "abc" gives "android|abc"; returns
	 * an empty string when there is none.
	 */
	public static String getDeviceKey(Context context)
	{
		String registrationId = GcmMessagingUtil.getRegistrationId(context);
		if(!TextUtils.isEmpty(registrationId))
		{
			registrationId = "android|"+registrationId;
		}
		else
		{
			registrationId = "";
		}
		
		return registrationId;
	}
	
	/**
	 * Sends a message with empty content whose meaning is carried in the X-status header; it needs
	 * a valid account, and its entry is removed from the sent map if sending fails.
	 */
	private void sendStatus(String status, String toQliqId, String callId, String serverContext, String alsoNotify, SipMessageStatusListener listener)
	{
		if(mAccount == null || !mAccount.isValid()) 
		{
			Log.e(TAG, "Cannot send status '" + status + "' because cannot get acc info", new Object[] {});
			return;
		}
		
		SipMessage sipMsg = new SipMessage();
		sipMsg.toQliqId = toQliqId;
		sipMsg.callId = callId;
		sipMsg.content = "";
		sipMsg.status = status;
		sipMsg.serverContext = serverContext;
		sipMsg.alsoNotify = alsoNotify;
		sipMsg.listener = listener;
		
		Log.i(TAG, "Sending status '" + status + "' for message: " + callId, new Object[] {});
		
       	if (!pjSendMessage(sipMsg, MIME_TEXT_PLAIN))
    	{
       		synchronized (mSentMessagesBySeq) { mSentMessagesBySeq.remove(sipMsg.seq); }
    	} 
	}
	
	public void sendOpenedStatus(String toQliqId, String callId, String serverContext, SipMessageStatusListener listener)
	{
		sendStatus("opened", toQliqId, callId, serverContext, null, listener);
	}
	
	public void sendDeletedStatus(String callId, String serverContext, SipMessageStatusListener listener)
	{
		sendStatus("deleted; reason=user", getMyUser().qliqId, // we send the status to ourselves
					callId, serverContext, null, listener);
	}
	
	public void sendRecalledStatus(String toQliqId, String callId, String serverContext, String alsoNotify, SipMessageStatusListener listener)
	{
		sendStatus("deleted; reason=recall", toQliqId, callId, serverContext, alsoNotify, listener);
	}
	
	/**
	 * Set from outside; it is added to times read from the network and subtracted from times sent
	 * to it.
	 */
	public void setServerTimeDelta(long delta)
	{
		serverTimeDelta = delta;
	}

	/**
	 * On success, stored messages to and from the sender are replayed through onMessageReceived
	 * and each stored row is deleted, even when the replay throws. A replay whose sender is still
	 * unknown is stored again as a new row. Two error codes are only logged, other errors do
	 * nothing, and the stored messages remain in all these cases.
	 */
	@Override
	public void onGetSipContactFinished(String qliqId, int error,
			Object userData) 
	{
		if (error == 0) 
		{
			Log.i(TAG, "Got contact information for received message from: " + qliqId, new Object[] {});
			
			for(EncryptedSipMessage msg : EncryptedSipMessageDAO.messagesWithToQliqId(qliqId)) 
			{
				try 
				{
					onMessageReceived(msg.fromQliqId, msg.toQliqId, msg.body, msg.mime, msg.extraHeaders);
				} 
				catch (Exception e) 
				{
					Log.e(TAG, "Cannot decrypt message to: " + msg.toQliqId + ", from: " + msg.fromQliqId+" with the new key: " + e.toString(), new Object[] {});
				}
				EncryptedSipMessageDAO.delete(msg.id);
			}
			
			for(EncryptedSipMessage msg : EncryptedSipMessageDAO.messagesWithFromQliqId(qliqId)) 
			{
				try 
				{
					onMessageReceived(msg.fromQliqId, msg.toQliqId, msg.body, msg.mime, msg.extraHeaders);
				} 
				catch (Exception e) 
				{
					Log.e(TAG, "Cannot process message to: " + msg.toQliqId + ", from: " + msg.fromQliqId + " with the new key: " + e.toString(), new Object[] {});
				}
				EncryptedSipMessageDAO.delete(msg.id);
			}
		}
		else if (error == 103 || error == 104) {
			Log.i(TAG, "Received a message from an user that is no longer a contact: " + qliqId, new Object[] {});
		}
	}

	/**
	 * On success, stored messages to the group are decrypted with the downloaded key and passed on
	 * as plain text; each row is deleted whether or not decryption worked. On error the stored
	 * messages remain.
	 */
	@Override
	public void onGetPrivateKeyFinished(String qliqId, int error,
			Object userData, String privateKey)
	{
		if (error == 0) 
		{
			if(mService == null) {
				Log.e(TAG, "Downloaded private key but mService is null", new Object[] {});
				return;
			}
			
			Log.i(TAG, "Received private key for " + qliqId + " will try to process pending messages now", new Object[] {});
			
			for(EncryptedSipMessage msg : EncryptedSipMessageDAO.messagesWithToQliqId(qliqId)) 
			{
				try 
				{
					String decodedBody = Crypto.getInstance().decryptWithKeyFromBase64(msg.body, privateKey, "groupchat");
					onMessageReceived(msg.fromQliqId, msg.toQliqId, decodedBody, MIME_TEXT_PLAIN, msg.extraHeaders);
				} 
				catch (Exception e) 
				{
					Log.e(TAG, "Cannot decrypt message to: " + msg.toQliqId + ", from: " + msg.fromQliqId + " with the new key: " + e.toString(), new Object[] {});					
				}
				EncryptedSipMessageDAO.delete(msg.id);
			}
		}
		else
		{
			Log.e(TAG, "Failed to get private key for " + qliqId + " error: " + error, new Object[] {});	
		}
	}
	
	/**
	 * True for the undecipherable, bad request and not acceptable statuses.
	 */
	public static boolean sipStatusCodeRequiresResending(int statusCode)
	{
		return (statusCode == pjsip_status_code.PJSIP_SC_UNDECIPHERABLE.swigValue()) || 
			   (statusCode == pjsip_status_code.PJSIP_SC_BAD_REQUEST.swigValue()) || 
			   (statusCode == pjsip_status_code.PJSIP_SC_NOT_ACCEPTABLE.swigValue());
	}
	
	public void setIsNewMessageExpected(boolean is)
	{
		mIsNewMessageExpected = is;
	}
	
	public boolean getIsNewMessageExpected() 
	{
		return mIsNewMessageExpected;
	}

	/**
	 * Posts a notification that opens the splash screen with count 1; FLAG_CANCEL_CURRENT replaces
	 * an earlier pending intent for the same request code.
	 */
	public static void showCannotRetrievePendingMessageAlert(Context context)
	{
		Intent showSplashIntent = new Intent(context, SplashActivity.class);
		showSplashIntent.putExtra("count", 1);
		showSplashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		NotificationHelper.createPushNotification(context, 
												  context.getString(R.string.push_notification_new_msg_ticker),
												  "A qliq message cannot be retrieved because of connectivity issues. Please check the connectivity and open the app to retrieve the message",
												  0, 
											PendingIntent.getActivity(context, 0 /* reqCode */, showSplashIntent, PendingIntent.FLAG_CANCEL_CURRENT));
	}
	
    public static String qliqIdFromSipUri(String sipUri)
    {
    	int atIndex = sipUri.indexOf('@');
    	return sipUri.substring(0, atIndex);
    }
    
    private String sipUriFromQliqId(String qliqId)
    {
    	String myAccountSipUri = mSipProfile.accountSipUri;
    	int atIndex = myAccountSipUri.indexOf("@");
    	return (qliqId + myAccountSipUri.substring(atIndex));
    }
    
    /**
     * Stores the message as received with the current time, for replay once a contact or private
     * key is available.
     */
    private void insertEncryptedSipMessage(String fromQliqId, String toQliqId, String content, String contentType, Map headers)
    {
    	EncryptedSipMessage msg = new EncryptedSipMessage();
		msg.fromQliqId = fromQliqId;
		msg.toQliqId = toQliqId;
		msg.body = content;
		msg.timestamp = UnixTimestamp.now();
		msg.mime = contentType;
		msg.extraHeaders = (HashMap) headers;
		EncryptedSipMessageDAO.insert(msg);
    }
	
	/**
	 * The sender "notifier" skips the user lookup. An unknown sender is stored and its contact
	 * requested. Base64 bodies to the current user use the local private key; other Base64 bodies
	 * use the stored private key of the group or conversation. Plain text is parsed as it is, and
	 * parse or listener errors are logged.
	 */
	public void onMessageReceived(String fromQliqId, String toQliqId, String content, String contentType, Map headers) 
	{
		boolean doCancel = false;
		
		if(!"notifier".equals(fromQliqId))
		{
			QliqUser user = QliqUserDAO.getUserWithId(fromQliqId);
			if(user==null) {
				Log.e(TAG, "Received a message from unknown qliq id: " + fromQliqId, new Object[] {});
				insertEncryptedSipMessage(fromQliqId, toQliqId, content, contentType, headers);
				mGetAnySipContactHelper.getContact(fromQliqId, GetAnySipContactOrPrivateKeyHelper.ProbableContactType.USER, headers, (GetAnySipContactOrPrivateKeyHelper.Listener)this, null);
				return;
			}
		}
		
		String processedBody = content;
		
		QliqUser me = getMyUser();
		
		String privateKey = null;
		
		if(MIME_TEXT_BASE64.equals(contentType))
		{
			if(me!=null && toQliqId.equals(me.qliqId))
			{
				Log.e(TAG, "To user message remains encrypted here", new Object[] {});
				if(mService == null) {
					Log.e(TAG, "mService is null, cannot decrypt message to user", new Object[] {});
					// With no service the message is dropped, not stored.
					doCancel=true;
				}	else {
					try 
					{
						processedBody = Crypto.getInstance().decryptFromBase64(content);
					} 
					catch (Exception e) 
					{
						Log.e(TAG, "Cannot decrypt message from: " + fromQliqId + ": " + e.toString(), new Object[] {});
						doCancel=true;
					}
				}
			}
			else {
				// message to a group or multiparty conversation, encrypted with its own key pair
				boolean needsPrivateKey = false;
				privateKey = SipContactDAO.getPrivateKeyForQliqId(toQliqId);
				if(TextUtils.isEmpty(privateKey)) {
					doCancel=true;
					needsPrivateKey=true;
					Log.w(TAG, "Cannot find private key for: " + toQliqId, new Object[] {});
				} else {
					if(mService == null) {
						Log.e(TAG, "mService is null, cannot decrypt message to group or mp", new Object[] {});
						doCancel=true;
					} else {
						try 
						{
							processedBody = Crypto.getInstance().decryptWithKeyFromBase64(content, privateKey, "groupchat");
						} catch (Exception e) 
						{
							Log.e(TAG, "Cannot decrypt message from: " + fromQliqId + ": " + e.toString(), new Object[] {});
							doCancel=true;
							needsPrivateKey=true;
						}
					}
				}
				
				// When the key is missing or fails to decrypt, the unchanged encrypted body is
				// stored and a private key is requested, as a Group when the contact type says so
				// and as UNKNOWN otherwise; onGetPrivateKeyFinished replays it later.
				if(needsPrivateKey) 
				{
					//save the message
					insertEncryptedSipMessage(fromQliqId, toQliqId, processedBody, contentType, headers);				
					if(SipContactDAO.getTypeForQliqId(toQliqId) == SipContact.SipContactType.Group) {
						mGetAnySipContactHelper.getPrivateKey(toQliqId, GetAnySipContactOrPrivateKeyHelper.ProbableContactType.GROUP, headers, (GetAnySipContactOrPrivateKeyHelper.Listener)this, null);
					} else {
						mGetAnySipContactHelper.getPrivateKey(toQliqId, GetAnySipContactOrPrivateKeyHelper.ProbableContactType.UNKNOWN, headers, (GetAnySipContactOrPrivateKeyHelper.Listener)this, null);					
					}
				}
			}
			
			if(doCancel) 
			{
				return;
			}
		}
	    
		try 
		{
			JsonMessage jsonMsg = JsonMessage.parseJson(processedBody);
			jsonMsg.toQliqId = toQliqId;
			jsonMsg.fromQliqId = fromQliqId;
			onMessageReceived(jsonMsg, headers);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "Cannot process message from: " + fromQliqId + " the body: '" + processedBody + "'", ex);
		}
	}

	/**
	 * Example with delta 30: a network time of 1000 becomes 1030 here, and adjustTimeForNetwork
	 * turns 1030 back into 1000.
	 */
	public UnixTimestamp adjustedTimeFromNetwork(UnixTimestamp timestampFromNetwork) 
	{
        return new UnixTimestamp(timestampFromNetwork.getUnixTimestamp() + serverTimeDelta);
    }
	
	public UnixTimestamp adjustTimeForNetwork(UnixTimestamp timestampInMem) 
	{
        return new UnixTimestamp(timestampInMem.getUnixTimestamp() - serverTimeDelta);
    }

	/**
	 * Builds the account from the profile: a digest credential only when a username is set, with
	 * the profile data as a plain password; only the first proxy; a first registration retry after
	 * 5 s, then every 1800 s; contact rewriting and ICE off. The registration headers carry the
	 * key hash, push device key, sound settings and bulk support.
	 */
	private AccountConfig sipProfileToAccountConfig(SipProfile profile) {
		final AccountConfig cfg = new AccountConfig();
		cfg.setIdUri(profile.accountSipUri);
		cfg.getRegConfig().setRegistrarUri(profile.reg_uri);
		
		AuthCredInfoVector creds = cfg.getSipConfig().getAuthCreds();
		creds.clear();
		if (!TextUtils.isEmpty(profile.username)) {
			creds.add(new AuthCredInfo("digest",
					profile.realm,
					profile.username,
					0,
					profile.data));
		}
		
		if (profile.proxies != null && profile.proxies.length > 0) {
            final StringVector proxies = cfg.getSipConfig().getProxies();
            proxies.clear();
            proxies.add(profile.proxies[0]);
    	}
		
		cfg.getRegConfig().setFirstRetryIntervalSec(5);
		cfg.getRegConfig().setRetryIntervalSec(1800);
		
		cfg.getNatConfig().setContactRewriteUse(0);
		cfg.getNatConfig().setContactUseSrcPort(0);
		cfg.getNatConfig().setIceEnabled(false);
		
        String instanceId = null;
        // The same device uuid also appears in each message's X-instance header, so registrations
        // and messages carry one instance id.
        String device_uuid = Device.getUuid(mService);
        if (!TextUtils.isEmpty(device_uuid)) {
        	instanceId = "<urn:uuid:" + device_uuid + ">";
			cfg.getNatConfig().setSipOutboundInstanceId(instanceId);
        }
        
        SipHeaderVector headers = new SipHeaderVector();
        
        Log.i(TAG, "profile.publicKeyString: " + profile.publicKeyString, new Object[] {});

        if(!TextUtils.isEmpty(profile.publicKeyString))
        {
        	String xhash = MD5.md5(profile.publicKeyString);
        	Log.i(TAG, "public key md5: " + xhash, new Object[] {});
        	
        	addSipHeader("X-hash", xhash, headers);
        }

		String deviceKey = getDeviceKey(getContext());
		if(!TextUtils.isEmpty(deviceKey))
		{
			Log.i(TAG, "registrationId: "+deviceKey, new Object[] {});

			addSipHeader("X-devkey", deviceKey, headers);
		} else {
			Log.e(TAG, "The device key is empty!", new Object[] {});
		}

		// Parallel to headerNamesForPriorities by index, e.g. URGENT at index 1 pairs with
		// "X-urgent".
		UserNotifications.EventPriority[] eps = new UserNotifications.EventPriority[]
		                     							{UserNotifications.EventPriority.NORMAL,
			 												UserNotifications.EventPriority.URGENT,
			 												UserNotifications.EventPriority.ASAP,
			 												UserNotifications.EventPriority.FYI};

		String[] headerNamesForPriorities = new String[]{"X-normal", "X-urgent", "X-asap", "X-fyi"}; 
		
		for(int i = 0; i < eps.length; i++) {
			SoundSetting setting = SoundSettingsDAO.getSoundSetting(UserNotifications.SoundEvent.INCOMING, eps[i]);
			SoundNotificationProfile soundNotificationProfile = null;
			
			if(setting != null) {
				soundNotificationProfile = setting.getProfile();
			}
			
			if(soundNotificationProfile != null) {
				// The reminder interval is multiplied by 60, e.g. 5 gives "repeat=300;
				// sound=\"<path>\""; priorities without a sound profile send no header.
				String header = 
						"repeat=" + soundNotificationProfile.getReminderInterval()*60 + "; " +
						"sound=\"" + soundNotificationProfile.getSoundFilePath() + "\"";
				
				addSipHeader(headerNamesForPriorities[i], header, headers);
			}
		}

		addSipHeader("X-bulk-cn-supported", "yes", headers);
		cfg.getRegConfig().setHeaders(headers);
		
		return cfg;
    }
	
	/**
	 * Groups the request timeout, the 491 used for offline failures, service unavailable and one
	 * further code as network errors.
	 */
	public static boolean isNetworkErrorCode(int sipStatusCode)
	{
		return ((sipStatusCode == 408/*request timeout*/) || 
				(sipStatusCode == PJSIP_SC_REQUEST_PENDING) || 
				(sipStatusCode == 503/*service unavailable*/) || 
				(sipStatusCode == 70018));
	}

	public static int undecipherableMessageStatus()
	{
		return 493;
	}
}
