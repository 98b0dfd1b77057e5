/*
 * Turns server change notifications (CNs) into local work and reports each one's outcome back to
 * cppProcessor. Incoming SIP JSON messages are rebuilt as JSON text and handed to cppProcessor.
 * This class registers itself as cppProcessor's listener and receives change notifications through
 * onChangeNotificationReceived, which dispatches on the type string to one process* handler. Each
 * handler syncs data through a web service, updates preferences or triggers logout. It then calls
 * onProcessingFinished with the notification's database id and a status: 0, the service's network
 * or HTTP status, or -1 after an exception. Several handlers run on new threads or in service
 * callbacks, so completion is reported asynchronously.
 */
package com.bravilin.services.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.models.common.JsonMessage;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.models.qliqconnect.MultiParty;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.qx.web.ChangeNotificationListener;
import com.bravilin.qx.web.UploadToQliqStorTask;
import com.bravilin.services.db.MultiPartyDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.web.BaseService;
import com.bravilin.services.web.GetAllOnCallGroupsService;
import com.bravilin.services.web.GetContactInfoService;
import com.bravilin.services.web.GetDeviceStatusService;
import com.bravilin.services.web.GetMultiPartyService;
import com.bravilin.services.web.GetOnCallGroupService;
import com.bravilin.services.web.GetPresenceStatusService;
import com.bravilin.services.web.GetSecuritySettingsService;
import com.bravilin.services.web.QuickMessagesService;
import com.bravilin.services.web.ReportIncidentService;
import com.bravilin.services.web.UserConfigService;
import com.bravilin.sip.api.SipProfile;
import com.bravilin.sip.service.Credentials;
import com.bravilin.sip.service.QliqService;
import com.bravilin.ui.common.main.Session;
import com.bravilin.utils.AppInfo;
import com.bravilin.utils.Crypto;
import com.bravilin.utils.ISO8601DateParser;
import com.bravilin.utils.Log;
import com.bravilin.utils.MD5;
import com.bravilin.utils.NetworkActiviyIndicator;
import com.bravilin.utils.NotificationHelper;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter between cppProcessor and the app. It is created with the login credentials and the
 * QliqConnect instance that some handlers delegate to.
 */
public class ChangeNotificationProcessor extends ChangeNotificationListener implements JsonMessageListener {
	private static final String TAG = ChangeNotificationProcessor.class.getSimpleName();
	public static final String ACTION_APP_UPDATE_AVAILABLE = "com.bravilin.qliqconnect.APP_UPDATE_AVAILABLE";
	
    /**
     * Preference key set to true when an application CN finds an update available.
     */
    public static final String APP_UPDATE_NOTIFICATION_RECEIVED = "app_update_notification_recieved";
    
	/**
	 * Credentials captured at construction. Some handlers use these, while the presence,
	 * multiparty, security-settings and quick-messages handlers read them from Session at run time
	 * instead.
	 */
	private Credentials mCredentials;
	private Context mContext;
	private QliqConnect mQliqConnect;
	/**
	 * Receives raw SIP JSON and completion statuses keyed by database id, and calls back into this
	 * object as its listener.
	 */
	private com.bravilin.qx.web.ChangeNotificationProcessor cppProcessor;
	
	public ChangeNotificationProcessor(Context context, Credentials credentials, QliqConnect qliqconnect) {
		mContext = context;
		mCredentials = credentials;
		mQliqConnect = qliqconnect;
        // The device UUID is fixed into cppProcessor when it is built; processDevice and
        // processPlRequest read it again to match incoming UUIDs.
        String deviceUuid = Device.getUuid(context);
		cppProcessor = new com.bravilin.qx.web.ChangeNotificationProcessor(deviceUuid);
		// Without this registration, notifications parsed by cppProcessor would not reach
		// onChangeNotificationReceived.
		cppProcessor.setListener(this);
	}
	
    @Override
	public void onJsonMessageReceived(JsonMessage jsonMessage, Map map) {
    	try {
    		JSONObject obj = new JSONObject();
    		obj.put("Type", jsonMessage.type);
    		obj.put("Command", jsonMessage.command);
    		obj.put("Subject", jsonMessage.subject);
    		// Object data takes precedence over array data; if both are null, the Data key is
    		// omitted entirely.
    		if (jsonMessage.data != null) {
    			obj.put("Data", jsonMessage.data);
    		} else if (jsonMessage.dataArray != null) {
    			obj.put("Data", jsonMessage.dataArray);
    		}

    		cppProcessor.onSipMessage(obj.toString());
    	} catch (JSONException e) {
    		Log.e(getClass().getSimpleName(), "Error while serializing message to JSON", e);
    	}
    	
    }

	@Override
	public boolean onChangeNotificationReceived(final int databaseId, final String type, 
			final String qliqId, final String changeNotification) {
		
        // Counted before parsing, so even malformed notifications are registered with the activity
        // indicator.
        NetworkActiviyIndicator.getInstance().registerChangeNotification();
		JSONObject cn = null;
		try {
			cn = new JSONObject(changeNotification);
		} catch (JSONException e1) {
			Log.e(TAG, "Cannot parse CN JSON", e1);
			return false;
		}
		
		if(type.equals("user")) {
			processUser(databaseId, qliqId);
		} else if(type.equals("group")) {
			processGroup(databaseId, qliqId, cn.optString("operation"));
		} else if(type.equals("device")) {
			// For device CNs only the target device's UUID is taken from the body; the qliqId
			// argument is not used.
			processDevice(databaseId, cn.optString("device_uuid"));
		} else if(type.equals("presence")) {
			processPresence(databaseId, qliqId, cn);
		} else if(type.equals("application")) {
			// version_number arrives as a string and is parsed to an int here, e.g. "42" becomes
			// 42, before it is stored as the current version.
			processApplication(databaseId, cn.optString("version"), 
					Integer.parseInt(cn.optString("version_number")));
		} else if (type.equals("login_credentials")) {
			// Email and public-key fingerprint from the CN are compared with the local user to
			// decide whether to log out.
			processLoginCredentials(databaseId, qliqId, cn.optString("email"), cn.optString("pubkey_md5"), cn.optString("reason"));
		} else if (type.equals("logout")) {
			processLogout(databaseId);
		} else if (type.equals("multiparty")) {
			processMultiparty(databaseId, qliqId);
		} else if (type.equals("security_settings")) {
			processSecuritySettings(databaseId);
		} else if (type.equals("quick_messages")) {
			processQuickMessages(databaseId, qliqId);
		} else if (type.equals("sync_contacts")) {
			processSyncContacts(databaseId);
		} else if (type.equals("sync_conversations")) {
			processSyncConversations(databaseId);
		} else if (type.equals("oncall_group")){
            processOnCallGroup(databaseId, qliqId);
        } else if (type.equals("sync_oncall_groups")){
            processSyncOnCallGroups(databaseId);
        } else if (type.equals("conversation") ){
        	processConversation(databaseId, cn);
        } else if (type.equals("qliqstor-upload-status") ){
        	processQliqStorUploadStatus(databaseId, type, cn);
        } else {
        	// Unrecognized types are neither processed nor acknowledged to cppProcessor.
        	return false;
        }
		
		return true;
	}


    /**
     * Forwards the service result's networkErrorOrHttpStatus as the completion status, so a failed
     * HTTP call is reported with its own code rather than 0.
     */
    private void onProcessingFinished(int databaseId, BaseService.Result result) {
        cppProcessor.onProcessingFinished(databaseId, result.networkErrorOrHttpStatus);
    }

    /**
     * Any exception is reported as status -1; the throwable itself is not passed on.
     */
    private void onProcessingFinished(int databaseId, Throwable throwable) {
        cppProcessor.onProcessingFinished(databaseId, -1);
    }

    /**
     * A user CN about the signed-in user reloads the full user config. A CN about anyone else
     * refreshes only that contact's info and then broadcasts a contact-changed intent carrying the
     * qliqId.
     */
    private void processUser(final int databaseId, final String qliqId) {
		try{
            if(QliqUserDAO.getMyUser().qliqId.equals(qliqId)){
                Log.i(TAG,"Received 'user' CN, calling get_user_config", new Object[0]);
                UserConfigService userConfigService = new UserConfigService(mContext);
                userConfigService.enqueue(mCredentials.getEmail(), mCredentials.getPasswordBase64(), true, false, new UserConfigService.ResultCallback() {
                    @Override
                    public void onResponse(UserConfigService.Result result) {
                        onProcessingFinished(databaseId, result);
                        // Error code 100 on the user config call is treated as the account's email
                        // having changed. Saved credentials are erased and the user is logged out
                        // with the password-or-email-changed message.
                        if (result.errorCode == 100) {
                            Log.i(TAG, "User's email changed, need to logout", new Object[0]);
                            String reason = mContext.getString(R.string.TextAutoLoggedOutBecausePasswordOrEmailChanged);
                            QliqConnect.logoutAndEraseSavedCredentials(mContext, reason, null);
                        } else {
                            // When the config reports changed SIP server settings, a new
                            // SipProfile is built from the freshly stored user and applied to the
                            // running SIP stack.
                            if (result.sipServerConfigChanged) {
                                SipProfile sipProfile = new SipProfile(mContext, QliqUserDAO.getMyUser());
                                QliqService.getInstance().getSip().changeAccount(sipProfile);
                            }
                        }
                    }
                });
            } else {
                Log.i(TAG, "Received 'user' CN, calling get_contact_info", new Object[0]);
                GetContactInfoService getContactInfoService = new GetContactInfoService(mContext);
                getContactInfoService.enqueue(mCredentials.getEmail(), mCredentials.getPasswordBase64(), qliqId, true,
                        new BaseService.ResultCallback() {
                    @Override
                    public void onResponse(BaseService.Result result) {
                        // The local broadcast goes out before completion is reported, regardless
                        // of the result's status.
                        Intent changeNotificationIntent = new Intent("com.bravilin.ACTION_CONTACT_GROUP_CHANGED");
                        changeNotificationIntent.putExtra("qliqId", qliqId);
                        QliqApplication.sendLocalBroadcast(changeNotificationIntent);
                        onProcessingFinished(databaseId, result);
                    }
                });

            }

        }catch (Throwable e) {
            Log.e(TAG, "processUserChangeNotification error: "+e.toString(),new Object[0]);
            onProcessingFinished(databaseId, e);
        }
    }

	/**
	 * A group CN is handled by reloading the whole user config, and the completion status comes
	 * from that call's result.
	 */
	private void processGroup(final int databaseId, final String grouoId, final String operation) {
		try {
			UserConfigService userConfigService = new UserConfigService(mContext);

            userConfigService.enqueue(mCredentials.getEmail(), mCredentials.getPasswordBase64(), true, false,
                    new UserConfigService.ResultCallback() {
				@Override
				public void onResponse(UserConfigService.Result result) {
					onProcessingFinished(databaseId, result);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
            onProcessingFinished(databaseId, e);
		}
	}
	
	private void processDevice(final int databaseId, final String deviceUuid) {
		// Only a CN naming this device triggers a status fetch; CNs for other devices are
		// acknowledged with 0 right away.
		String myDeviceUuid = Device.getUuid(mContext);
		if (TextUtils.equals(myDeviceUuid, deviceUuid)) {
            try {
                GetDeviceStatusService service = new GetDeviceStatusService(mContext);
                // The flowable is subscribed on the io scheduler, so the request runs off the
                // calling thread and the consumers run when it completes.
                service
                        .getDeviceStatusAsFlowable(mCredentials.getEmail(), mCredentials.getPasswordBase64())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Consumer<GetDeviceStatusService.DeviceStatus>() {
                            @Override
                            public void accept(GetDeviceStatusService.DeviceStatus deviceStatus) throws Exception {
                                // Success is acknowledged before any wipe or logout, so the CN is
                                // reported even if logout tears down the session.
                                cppProcessor.onProcessingFinished(databaseId, 0);
                                // On a remote wipe, local data is erased using the current user's
                                // qliqId before logout is started; the order matters because
                                // logout could make getMyUser() unavailable.
                                if (deviceStatus.wipe) {
                                    Log.i(TAG, "Wipe data because device is wiped remotely", new Object[0]);
                                    QliqConnect.wipeData(QliqUserDAO.getMyUser().qliqId, mContext);
                                    Log.i(TAG, "Initiating logout because device is wiped remotely", new Object[0]);
                                    QliqApplication.getApp().doLogout(false, null);
                                }

                                // The wipe and lock flags are broadcast whether or not a wipe
                                // happened, so listeners can react to a lock-only status.
                                Intent intent = new Intent("com.bravilin.services.web.DEVICE_STATUS_CHANGED");
                                Bundle extras = new Bundle();
                                extras.putBoolean("force_wipe", deviceStatus.wipe);
                                extras.putBoolean("force_lock", deviceStatus.lock);
                                intent.putExtras(extras);
                                QliqApplication.sendLocalBroadcast(intent);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                onProcessingFinished(databaseId, throwable);
                            }
                        });
            } catch (Throwable throwable) {
                onProcessingFinished(databaseId, throwable);
            }
		} else {
            cppProcessor.onProcessingFinished(databaseId, 0);
		}
	}
	
	private void processPresence(final int databaseId, final String qliqId, final JSONObject data) {
		// Runs on a new thread because the presence service calls here are synchronous.
		new Thread(new Runnable() {
			@Override
			public void run() {
				GetPresenceStatusService service = new GetPresenceStatusService(mContext);
				// If the CN carries a payload object, it is stored directly without a network
				// request; otherwise presence for qliqId is fetched with the session's
				// credentials.
				JSONObject payload = data.optJSONObject("payload");
				try {
					if(payload != null) {
						service.storePresenceStatusData(payload);
					} else {
						Session session = Session.getInstance();
						Credentials cr = session.getCredentials();
						service.getPresenceStatus(cr.getEmail(), cr.getPasswordBase64(), qliqId);
					}
					cppProcessor.onProcessingFinished(databaseId, 0);
				} catch (Exception exp) {
					Log.e(TAG, "Cannot get presence status for qliq id: " + qliqId + ": " + exp.getMessage(), new Object[0]);
					onProcessingFinished(databaseId, exp);
				}    			
			}
			
		}).start();
	}
	
	/**
	 * Saves the server's version number and checks whether an update is available. If so, it sets
	 * the update flag and either posts a push notification (app in background) or sends a local
	 * broadcast (app in foreground). It always acknowledges with 0.
	 */
	private void processApplication(int databaseId, String version, int versionNumber) {
        SharedPreferences.Editor sharedPrefEditor =  
               		PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        sharedPrefEditor.putInt("current_version", versionNumber);
        // commit() writes synchronously, so the new current_version is persisted before
        // isUpdateAvailable is called.
        sharedPrefEditor.commit(); 
        
		if(AppInfo.getInstance().isUpdateAvailable(mContext)) {
	        sharedPrefEditor =  PreferenceManager.getDefaultSharedPreferences(mContext).edit();
	        sharedPrefEditor.putBoolean(APP_UPDATE_NOTIFICATION_RECEIVED, true);
	        sharedPrefEditor.commit();
	        
			if(!Session.getInstance().isRunningInForeground()) {
				PendingIntent pi = PendingIntent.getActivity(mContext, 0, 
											AppInfo.getInstance().getAppPageIntent(mContext), PendingIntent.FLAG_CANCEL_CURRENT);
	    		NotificationHelper.createPushNotification(mContext,
	    				                                    mContext.getString(R.string.update_is_available), 
	    						                            mContext.getString(R.string.update_is_available), 1, pi);
			} else {
				QliqApplication.sendLocalBroadcast(new Intent(ACTION_APP_UPDATE_AVAILABLE));
			}
		}
               
		cppProcessor.onProcessingFinished(databaseId, 0);
	}
	
	/**
	 * Logs out when the CN targets the signed-in user and either the email differs or the
	 * public-key MD5 differs from the local key's. The message is chosen from two string
	 * resources: an empty reason selects the password-or-email text. The CN is acknowledged with 0
	 * before logout starts.
	 */
	private void processLoginCredentials(int databaseId, String qliqId, String email, String pubkeyMd5, String reason) {
		boolean doLogout = false;
		String logoutMessage = null;
		if (QliqUserDAO.getMyUser().qliqId.equals(qliqId)) {
		    Log.i(TAG, "Received login credentials change notification", new Object[0]);
		    QliqUser myUser = QliqUserDAO.getMyUser();
		    if (myUser == null) {
		    	Log.e(TAG, "Cannot get my user", new Object[0]);
		    } else {
				if (TextUtils.equals(qliqId, myUser.qliqId)) {
				    if (!TextUtils.equals(email, myUser.email)) {
		                Log.i(TAG, "User's email changed, need to logout", new Object[0]);
		                doLogout = true;
		                // Clearing the reason forces the password-or-email-changed message for an
		                // email change, whatever reason the CN carried.
		                reason = null;
				    } else if (!MD5.equals(pubkeyMd5, MD5.md5(Crypto.getInstance().publicKeyString()))) {
		                Log.i(TAG, "User's public key changed, need to logout", new Object[0]);
		                doLogout = true;
				    } else {
				    	doLogout = false;
				    }

				    if (doLogout) {
						if (!TextUtils.isEmpty(reason)) {
							logoutMessage = mContext.getString(R.string.TextAutoLoggedOutBecause);
						} else {
							logoutMessage = mContext.getString(R.string.TextAutoLoggedOutBecausePasswordOrEmailChanged);
						}
				    }
				}	
		    }
		}
		
		// Acknowledgement comes before logout, so the completion status is reported while the
		// session still exists.
		cppProcessor.onProcessingFinished(databaseId, 0);
		if (doLogout) {
			QliqConnect.logoutAndEraseSavedCredentials(mContext, logoutMessage, null);
		}
	}

	/**
	 * Acknowledges with 0 first, then starts logout, so the CN is reported before the session
	 * ends.
	 */
	private void processLogout(int databaseId) {
		Log.i(TAG, "Logging out due to 'logout' CN", new Object[0]);
		cppProcessor.onProcessingFinished(databaseId, 0);
		QliqApplication.getApp().doLogout(true, null);
	}

	private void processMultiparty(final int databaseId, final String qliqId) {
		// An empty qliqId cannot be looked up, so the CN is acknowledged with 0 and no request is
		// sent.
		if (TextUtils.isEmpty(qliqId)) {
			Log.e(TAG, "Bug: qliqId is empty", new Object[0]);
			cppProcessor.onProcessingFinished(databaseId, 0);
			return;
		}
				
		try {
			GetMultiPartyService service = new GetMultiPartyService(mContext);
	        Session session = Session.getInstance();
	        Credentials cr = session.getCredentials();
	        service.enqueue(cr.getEmail(), cr.getPasswordBase64(), qliqId, new BaseService.ResultCallback() {
				@Override
				public void onResponse(BaseService.Result result) {
					// 105: the user is no longer allowed to message this multiparty
					if (result != null && result.errorCode == 105) {
						MultiParty mp = MultiPartyDAO.getMultiParty(qliqId);
						if (mp != null) {
							// The stored multiparty is marked read-only for this user; if it is
							// not in the local database, nothing is saved.
							mp.canMessage = false;
							MultiPartyDAO.saveMultiParty(mp);
						}
					}
					
					onProcessingFinished(databaseId, result);
				}
			});
		} catch (Throwable exp) {
			Log.e(TAG, "Cannot get multiparty with qliq id: " + qliqId + ": " + exp.getMessage(), new Object[0]);
			onProcessingFinished(databaseId, exp);
		}    			
	}
	
	private void processSecuritySettings(final int databaseId) {
		// The security settings call is synchronous, so it runs on its own thread. Credentials are
		// read from Session before the try, so the failure log can include the email.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Session session = Session.getInstance();
				Credentials cr = session.getCredentials();
				try {
					new GetSecuritySettingsService(mContext).getSecuritySettings(cr.getEmail(), cr.getPasswordBase64());
					cppProcessor.onProcessingFinished(databaseId, 0);
				} catch (Exception e) {
					Log.e(TAG, "Cannot get security settings for userid : " + cr.getEmail() + ": " + e.getMessage(), new Object[0]);
					onProcessingFinished(databaseId, e);
				}                
			}
		}).start();
	}

	private void processQuickMessages(final int databaseId, final String qliqId) {
		// Here qliqId serves only in the failure log; the quick messages fetched are those of the
		// session's user.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Session session = Session.getInstance();
					Credentials cr = session.getCredentials();
					new QuickMessagesService(mContext).getQuickMessages(cr.getEmail(), cr.getPasswordBase64());
					cppProcessor.onProcessingFinished(databaseId, 0);
				} catch (Exception e) {
					Log.e(TAG, "Cannot get quick messages for qliqid : " + qliqId + ": " + e.getMessage(), new Object[0]);
					onProcessingFinished(databaseId, e);
				}
			}
		}).start();
	}

	private void processSyncContacts(final int databaseId) {
		Log.i(TAG, "change notification 'sync_contacts' received", new Object[0]);
		// Acknowledged before the sync starts, so a failing contact sync does not change the
		// reported status.
		cppProcessor.onProcessingFinished(databaseId, 0);
		
		// Running outside of the notification thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				mQliqConnect.syncContactsOnCurrentThread();
			}
		}).start();		
	}

	/**
	 * Repairs conversations with missing contacts, then unregisters and re-registers SIP, all on
	 * the calling thread, before acknowledging with 0.
	 */
	private void processSyncConversations(final int databaseId) {
		mQliqConnect.fixConversationsWithMissingContacts();
		mQliqConnect.getSipService().setRegistered(false, false);
		mQliqConnect.getSipService().setRegistered(true, false);
		
		cppProcessor.onProcessingFinished(databaseId, 0);
	}

    /**
     * For this CN type the qliqId argument carries the on-call group UUID. The fetch is tagged
     * with the change-notification request reason, and its result supplies the completion status.
     */
    private void processOnCallGroup(final int databaseId, final String oncallGroupUuid) {
        Log.i(TAG, "change notification 'oncall_group' received for " + oncallGroupUuid,
                new Object[0]);
        try {
            final String userName = mCredentials.getEmail();
            final String base64pwd = mCredentials.getPasswordBase64();
            GetOnCallGroupService service = new GetOnCallGroupService(mContext.getApplicationContext());
            service.enqueue(userName, base64pwd, oncallGroupUuid,
                    GetOnCallGroupService.OnCallGroupRequestReason.ChangeNotificationRequestReason,
                    new BaseService.ResultCallback() {
                        @Override
                        public void onResponse(BaseService.Result result) {
                            onProcessingFinished(databaseId, result);
                        }
                    });
        } catch (Throwable throwable) {
            Log.e(TAG, throwable.toString(), new Object[0]);
            onProcessingFinished(databaseId, throwable);
        }

    }

    /**
     * The outer try covers reading credentials and starting the thread; the inner try covers the
     * synchronous fetch of all on-call groups. Either failure is reported as -1.
     */
    private void processSyncOnCallGroups(final int databaseId) {
        Log.i(TAG, "change notification 'sync_oncall_groups' received", new Object[0]);
        try{
            final String userName = mCredentials.getEmail();
            final String base64pwd = mCredentials.getPasswordBase64();

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						GetAllOnCallGroupsService service = new GetAllOnCallGroupsService(
								mContext.getApplicationContext());
						service.get(userName, base64pwd, true);
						cppProcessor.onProcessingFinished(databaseId, 0);
					} catch (Throwable throwable) {
						Log.e(TAG, throwable.toString(), new Object[0]);
						onProcessingFinished(databaseId, throwable);
					}
				}
			}).start();
        } catch (Throwable throwable) {
            Log.e(TAG, throwable.toString(), new Object[0]);
            onProcessingFinished(databaseId, throwable);
        }
	}
	
	private void processConversation(final int databaseId, JSONObject data) {
    	try {
			// getJSONObject throws when payload is missing or not an object; the catch then
			// reports -1 instead of acknowledging with 0.
			JSONObject payload = data.getJSONObject("payload");
			String convUuid = payload.optString("conversation_uuid");
			boolean muted = payload.optBoolean("muted");
			// Applies the muted flag from the payload to the conversation identified by its UUID,
			// using the constructor's credentials.
			QliqConnect.setConversationMuted(0L, convUuid, muted, mCredentials, null);
			cppProcessor.onProcessingFinished(databaseId, 0);
		} catch (Throwable throwable) {
			Log.e(TAG, throwable.toString(), new Object[0]);
			onProcessingFinished(databaseId, throwable);
		}
	}

	private void processQliqStorUploadStatus(final int databaseId, String type, JSONObject data) {
		// The payload is passed to the upload task as JSON text. A missing payload is only logged,
		// and the CN is still acknowledged with 0.
		JSONObject payload = data.optJSONObject("payload");
		if (payload != null) {
			UploadToQliqStorTask.processChangeNotification(type, payload.toString());
		} else {
			Log.e(TAG, type + " CN has no 'payload' JSON object", new Object[0]);
		}
		cppProcessor.onProcessingFinished(databaseId, 0);	
	}
	
    /**
     * Forwards session start to cppProcessor.
     */
    public void onSessionStarted() {
    	cppProcessor.onSessionStarted();
    }

	/**
	 * Handles a pull-logs request outside the CN path, so nothing is reported to cppProcessor. It
	 * sends an error report with the default attachments, adding the database when attach_database
	 * is true. The report is sent on a new thread using credentials from QliqPreferences.
	 */
	public void processPlRequest(JSONObject data) {
    	final String deviceUuid = Device.getUuid(mContext);

		String uuidFromRequest = data.optString("device_uuid");
		// An empty device_uuid is treated as addressed to every device; only a non-empty UUID that
		// differs from this device's causes the request to be ignored.
		if (!TextUtils.isEmpty(uuidFromRequest) && !TextUtils.equals(uuidFromRequest, deviceUuid)) {
			Log.w(TAG, "Received pl-request for another device", new Object[0]);
			return;
		}
		Log.i(TAG, "Received pl-request", new Object[0]);
		final boolean attachDatabase = data.optBoolean("attach_database", false);
		String validUpToStr = data.optString("valid_until");
		if (!TextUtils.isEmpty(validUpToStr)) {
			try {
				Date validUpTo = ISO8601DateParser.parse(validUpToStr);
				Date currentDate = new Date();
				// For example, a valid_until one hour before now makes
				// currentDate.after(validUpTo) true, and the request is dropped. A valid_until
				// that cannot be parsed is logged and the request still proceeds.
				if (currentDate.after(validUpTo)) {
					Log.e(TAG, "The pl-request has expired 'valid_until':" + validUpToStr + 
							", now:" + currentDate, new Object[0]);
					return;
				}
			} catch (ParseException e) {
				Log.e(TAG, "Cannot parse pl-request 'valid_until' as date", e);
			}
		}
		
		
		new Thread(new Runnable() {
			@Override
			public void run() {
		    	ReportIncidentService service = new ReportIncidentService(mContext);
				String userEmail = QliqPreferences.getUserName();
				String password = QliqPreferences.getPassword();
				try {
					String reportNumber = service.sendErrorReportWithDefaultAttachments(mContext,
							userEmail, password, deviceUuid, 
							"Pulled Logs (Android)",
	    			    	"automatic (no comments)",
	    			    	null, 
	    			    	attachDatabase,
	    			    	false);
					Log.i(TAG, "Sent error report number " + reportNumber, new Object[0]);
				} catch (Throwable throwable) {
					// Failures are only logged; the request is not retried.
					Log.e("processPlRequest", throwable.toString(), new Object[0]);
				}
			}
		}).start();
	}
}
