/*
 * Bridges a Unity game to an account, payment, push and analytics SDK. Unity calls the public
 * methods, which do their work, often on the UI thread through runOnUiThread, and reply through
 * UnityPlayer.UnitySendMessage to the "AndroidManager" object, usually as '&'-joined strings.
 * onCreate runs SetupForIGGPlatform before any code reads IGGSDK.sharedInstance() settings such as
 * the game id. _emailSelected carries a chosen email from the confirmation dialogs to the bind and
 * switch calls, and to their retries in onActivityResult. _paymentManager must be built by
 * GetPurchaseItemList before Purchase runs. The private "pref" preferences file holds the
 * launch-day, first-login, config-cache and shortcut flags.
 */
package com.syvitia.android.guardianleague_pub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AppEventsLogger;
import com.google.payment.Purchase;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.IGGSDKConstant.IGGIDC;
import com.syvitia.sdk.IGGSDKConstant.IGGLoginType;
import com.syvitia.sdk.IGGURLBundle;
import com.syvitia.sdk.account.GooglePlay;
import com.syvitia.sdk.account.IGGAccountBind;
import com.syvitia.sdk.account.IGGAccountBind.BindListener;
import com.syvitia.sdk.account.IGGAccountLogin;
import com.syvitia.sdk.account.IGGAccountLogin.LoginListener;
import com.syvitia.sdk.account.IGGAccountLogin.SwitchLoginListener;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.account.IGGDeviceGuest;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.payment.IGGCurrency;
import com.syvitia.sdk.payment.IGGGameItem;
import com.syvitia.sdk.payment.IGGPayment;
import com.syvitia.sdk.payment.IGGPayment.IGGPurchaseFailureType;
import com.syvitia.sdk.payment.IGGPayment.IGGPurchaseListener;
import com.syvitia.sdk.payment.IGGPayment.PaymentItemsListener;
import com.syvitia.sdk.payment.IGGPaymentPayload;
import com.syvitia.sdk.push.IGGGCMPushNotification;
import com.syvitia.sdk.push.IGGPushNotification;
import com.syvitia.sdk.service.IGGAppConfig;
import com.syvitia.sdk.service.IGGAppConfigService;
import com.syvitia.sdk.service.IGGAppConfigService.AppConfigListener;
import com.syvitia.util.DeviceUtil;
import com.syvitia.util.LocalStorage;
import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class EclipseBasicActivity extends UnityPlayerNativeActivity 
{
	/**
	 * Written only by the Yes handlers of the two confirmation dialogs. It is read by
	 * BindToGoolePlay and IGGAccountByGooglePlay, including when onActivityResult reruns them
	 * after reauthorization. It must therefore still hold the chosen email when that activity
	 * result arrives.
	 */
	String _emailSelected;
	/**
	 * Static, and replaced by a new instance on each CreatePaymentManager call. Purchase
	 * dereferences it without a check, while onActivityResult checks it for null before routing
	 * payment results.
	 */
	public static IGGPayment _paymentManager;
	/**
	 * Set by ResponseLogin only when the platform is IGG, so it stays null until a login succeeds;
	 * onDestroy checks for that.
	 */
	IGGGCMPushNotification _notification;
	/**
	 * Email of the current Google Play login, or "" for any other login type. Starting at "" lets
	 * SwitchGoogleAccount call equals on it before any login. That method leaves this email out of
	 * its list.
	 */
	String _myGoogleAccount = "";
	/**
	 * Set to true by LinkGoogleAccount and to false by SwitchGoogleAccount, marking which account
	 * flow was started last.
	 */
	public boolean _accountLink = true;
	public boolean _test = true;
	

	
	/**
	 * Serves both as the package name whose signatures createKey looks up and as the extra key put
	 * on the launcher shortcut intent.
	 */
	private static final String EXTRA_KEY =  "com.syvitia.android.guardianleague_pub"; 
	public static final String TAG = "GuardianLeague";
   

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		 // Only logs signature hashes, so it can run before the SDK is configured.
		 createKey(this);
		
		// Must come before the getGameId call below, which reads the id set inside this method.
		SetupForIGGPlatform();

		// AppsFlyer tracking
		String strUserId=""; 
        // The AppsFlyer user id is the JSON text {"g_id":<game id>}. If put throws, strUserId
        // stays "" and tracking is still sent with that empty id.
        JSONObject jsonObject = new JSONObject();   
        try
        {
        	jsonObject.put("g_id", IGGSDK.sharedInstance().getGameId());
        	strUserId = jsonObject.toString();
        }   
        catch (Exception e)
        {
        }

        Log.d(TAG, "AppsFlyerLib customerUserData:"+strUserId);
        String devKey = "YOUR_APPSFLYER_DEV_KEY";
        // The user id and dev key are set before sendTracking so that the first tracking call
        // carries them.
        AppsFlyerLib.setAppUserId(strUserId);
        AppsFlyerLib.setAppsFlyerKey(devKey); 
        AppsFlyerLib.sendTracking(getApplicationContext());
        // Acts only on the first run; the "sc1" flag inside addShortcut blocks later calls.
        addShortcut();
	}
	
	@Override  
	   protected void onPause() { 
	       super.onPause();  
	       
	       Log.d(TAG, "AppEventsLogger.deactivateApp");
	       // Paired with activateApp in onResume, so Facebook app events see each foreground span.
	       AppEventsLogger.deactivateApp(this);
	   } 
		
	@Override  
		protected void onResume() { 
	       super.onResume();  
	       
	       Log.d(TAG, "AppEventsLogger.activateApp");
	       AppEventsLogger.activateApp(this);
	       
	       // Runs on every resume, but AFIGGLanunch sends at most once per UTC day, and only while
	       // a session exists.
	       AFIGGLanunch();
	   }
	@Override 
	protected void onDestroy() { 
       super.onDestroy();
       
       if(IGGSDK.sharedInstance().getPlatform() == IGGSDKConstant.IGGPlatform.IGG && _notification != null){
    	   _notification.onDestroy();
       }
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		Log.d(TAG, "onWindowFocusChanged:"+Boolean.toString(hasFocus));
	       super.onWindowFocusChanged(hasFocus);
	   }
	
	
	/**
	 * Sends the AppsFlyer "IGG_LAUNCH" event at most once per UTC calendar day, and only when a
	 * login session exists. It compares calendar dates, not elapsed time. Example: a send saved at
	 * 23:50 UTC on one day and a resume at 00:10 UTC the next day differ in DAY_OF_MONTH, so the
	 * event is sent again after 20 minutes. The "lanuchTime" key must keep this spelling to match
	 * stored values.
	 */
	void AFIGGLanunch()
	{
		SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);

		
		boolean sendAfMsg = true;
		// The default 0 means no send has been recorded, so the date check is skipped and sending
		// stays allowed.
		long launchTime = pref.getLong("lanuchTime", 0);
		
		if( 0L < launchTime){
		
			Calendar saveCal = Calendar.getInstance();
			// Both calendars use UTC, so the same-day test does not change with the device's time
			// zone.
			saveCal.setTimeZone(TimeZone.getTimeZone("UTC"));
			saveCal.setTimeInMillis(launchTime);



			Calendar nowCal = Calendar.getInstance();
			nowCal.setTimeZone(TimeZone.getTimeZone("UTC"));



			if( nowCal.get(Calendar.YEAR) == saveCal.get(Calendar.YEAR) &&
					nowCal.get(Calendar.MONTH) == saveCal.get(Calendar.MONTH) &&
					nowCal.get(Calendar.DAY_OF_MONTH) == saveCal.get(Calendar.DAY_OF_MONTH) ){
				sendAfMsg = false;
			}
		}
		
		if( null != IGGAccountSession.currentSession && sendAfMsg )
		{
			// The timestamp is written only when the event is actually sent. A resume with no
			// session therefore leaves the next resume free to try again that same day.
			Editor editor = pref.edit();
			editor.putLong("lanuchTime", System.currentTimeMillis() );
			editor.commit();
        	
        	
			Map<String, Object> eventValue = new HashMap<String, Object>(); 
			eventValue.put("g_id", IGGSDK.sharedInstance().getGameId());
			eventValue.put("userid", IGGAccountSession.currentSession.getIGGId());
			AppsFlyerLib.trackEvent(getApplicationContext(), "IGG_LAUNCH",eventValue);
			Log.d(TAG,"appsflyer_event : IGG_LAUNCH");
		
		}else{
			// This branch covers both causes, a null session or an already-sent day, and logs the
			// flag so the two can be told apart.
			Log.e(TAG,"appsflyer_event : IGG_LAUNCH error(session null) or "+ sendAfMsg);
		}
	}
		

	

	/**
	 * Reads the stored access key from the "igg_login_session" LocalStorage and passes it to
	 * Unity's ResponseReadAccessKey. When the value read equals "", no message is sent, so Unity
	 * gets no reply in that case.
	 */
	public void IGGLanunch()
	{
		Log.d(TAG, "IGGLanunch");
		
		LocalStorage store =new LocalStorage(IGGSDK.sharedInstance().getApplication(),"igg_login_session");
		String key =store.readString("accesskey");
		if(!"".equals(key))
		{
			Log.d(TAG, "IGGLanunch getKey");
			UnityPlayer.UnitySendMessage("AndroidManager","ResponseReadAccessKey",key);
		}
	
	}
	
	public void IGGAppConfig()
	{
		Log.d(TAG, "IGGAppConfig");
		
		// The config load and its callback are started from the UI thread.
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				IGGAppConfigService appConfigService = new IGGAppConfigService();
				// On success the raw config is cached in "pref" under "server_config_cache" and
				// sent to Unity. On failure the cache is sent instead, and if the cache is empty
				// the literal "Error" is sent. Each callback sends exactly one ResponseAppConfig.
				appConfigService.load("server_config", 
						IGGSDKConstant.IGGAppConfigContentFormat.DEFAULT, 
						new AppConfigListener(){
					@Override
					
					public void onAppConfigLoadFinished(IGGError error,
							IGGAppConfig appconfig) {
						SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
						
						String strKey = "server_config_cache";
						String out = "Error";
						// Success needs both an error object reporting none and a non-null config;
						// anything else takes the cache path.
						if( error.isNone() && null != appconfig ){

							Log.d(TAG, "onAppConfigLoadFinished : succeed");
							
							out = appconfig.getRawString();
							
							Editor editor = pref.edit();
							editor.putString(strKey,out);
							editor.commit();
							
							Log.d(TAG, "onAppConfigLoadFinished : save server_config");
						}
						else{
							
							Log.d(TAG, "onAppConfigLoadFinished : failed");
							
							String cache = pref.getString(strKey, "");
							
							if(!"".equals(cache))
							{
								Log.d(TAG, "onAppConfigLoadFinished : load server_config");
								out = cache;
							}
						}
						
						
						
						

						UnityPlayer.UnitySendMessage("AndroidManager","ResponseAppConfig",out);
					}
				
				});
				
			}
			
			
		});
	}
	
	
	
	
	public void IGGLogin()
	{
		Log.d(TAG, "IGGLogin");
		// Reports the start to Unity's AndroidLog before the real login runs.
		UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog","IGGLogin Begin");
		
		IGGAccountLogin();
	}
	
	/**
	 * Runs the account login on the UI thread, where LoginFailed builds its dialogs. A missing
	 * network, a null session, an invalid session and an expired local session each open
	 * LoginFailed. Its only button reruns this method, and the dialog cannot be cancelled, so the
	 * user loops here until a valid session reaches ResponseLogin with IsGuest false.
	 */
	void IGGAccountLogin()
	{
		Log.d(TAG, "IGGAccountLogin");
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{	
				if (!DeviceUtil.isNetworkConnected(EclipseBasicActivity.this)) 
				{
					Log.d(TAG, "IGGAccountLogin : Network disconnected");
					LoginFailed( "Network disconnected");
					
					return;
				}
				IGGAccountLogin account = new IGGAccountLogin();
				account.login(new LoginListener() {
					
					@Override
					public void onLoginFinished(IGGAccountSession session) {
						if (session == null) {
							LoginFailed( "Request failed");
						} else if (session.isValid()) {
							ResponseLogin(false, session);
							
						} else {
							LoginFailed( "Login failed");
						}
					}
					
					@Override
					public void onLocalSessionExpired(boolean isExpired, IGGAccountSession session) {
						if(isExpired){
							LoginFailed( "IGGid:"+session.getIGGId()+" Local session is expired and be deleted, please login again");
						}
					}
				});
			}
			
		});
	}
	
	/**
	 * Retry dialog: it cannot be cancelled, and its only button reloads the app config through
	 * IGGAppConfig.
	 */
	private void AppconfigFailed( String result)
	{
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(result).setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
        	public void onClick(DialogInterface dialog, int id) 
        	{
        		IGGAppConfig();
        		return;
        	}
        });
		
		
		
		
		AlertDialog alert = alt_bld.create();
		alert.show();
	}
	
	/**
	 * Retry dialog for guest login; its only button calls IGGGuestLogin again.
	 */
	private void GuestLoginFailed(String result)
	{
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(result).setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
        	public void onClick(DialogInterface dialog, int id) 
        	{
        		IGGGuestLogin();
        		return;
        	}
        });
		
		
		
		
		AlertDialog alert = alt_bld.create();
		alert.show();
	}
	
	/**
	 * Retry dialog for account login; its only button calls IGGAccountLogin again, closing the
	 * retry loop described there.
	 */
	private void LoginFailed( String result)
	{
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(result).setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
        	public void onClick(DialogInterface dialog, int id) 
        	{
        		IGGAccountLogin();
        		return;
        	}
        });
		
		
		
		
		AlertDialog alert = alt_bld.create();
		alert.show();
	}
	
	
	/**
	 * Logs in as a device guest. Unlike IGGAccountLogin it does not switch to the UI thread
	 * itself. A null or invalid session only shows a toast, with no retry. Only a missing network
	 * or an expired local session opens the GuestLoginFailed retry dialog. A valid session goes to
	 * ResponseLogin with IsGuest true.
	 */
	public void IGGGuestLogin()
	{
		Log.d(TAG, "IGGGuestLogin");
		UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog","IGGGuestLogin Begin");
		
		Log.e("deviceLoginButton","device Login");
		
		if (!DeviceUtil.isNetworkConnected(EclipseBasicActivity.this)) 
		{
			Log.d(TAG, "IGGGuestLogin : Network disconnected");
			GuestLoginFailed( "Network disconnected");
			return;
		}
		
		IGGDeviceGuest deviceGuest = new IGGDeviceGuest();
		IGGAccountLogin account = new IGGAccountLogin();
		account.loginAsGuest(deviceGuest, new LoginListener() {
			
			@Override
			public void onLoginFinished(IGGAccountSession session) {
				if (session == null) {
					showToast("Request failed");
				} else if (session.isValid()) {
					ResponseLogin(true, session);
				} else {
					showToast("Login failed");
				}
			}
			
			@Override
			public void onLocalSessionExpired(boolean isExpired, IGGAccountSession session) {
				if(isExpired){
					GuestLoginFailed( "IGGid:"+session.getIGGId()+" Local session is expired and be deleted, please login again");
				}
			}
		});
	}
	
	/**
	 * Runs after every successful login. It sends one-time AppsFlyer events, the daily launch
	 * event and push registration, then hands Unity the session details. The SIGN_UP and
	 * DAY2_RETENTION flags live in the "appsflyer_event_file" LocalStorage. Once written they stop
	 * the event for good, whichever account logs in later.
	 */
	void ResponseLogin(boolean IsGuest, IGGAccountSession session)
	{
		LocalStorage ls =new LocalStorage(IGGSDK.sharedInstance().getApplication(),"appsflyer_event_file");
		boolean blSignUpFlag = ls.readBoolean("signUpFlag");
		if( !blSignUpFlag ){
			ls.writeBoolean("signUpFlag",true);
			
			Map<String, Object> eventValue = new HashMap<String, Object>(); 
			eventValue.put("g_id", IGGSDK.sharedInstance().getGameId());
			eventValue.put("userid", session.getIGGId());
			AppsFlyerLib.trackEvent(getApplicationContext(), "SIGN_UP",eventValue);
			Log.d(TAG,"appsflyer_event : SIGN_UP");
		}
		
		
		// The first login call stores "first"=1 and the current time. A later login at least one
		// full day after that time sends DAY2_RETENTION once and sets day2Flag. Example: a login
		// 23 hours after the first gives day 0 and nothing is sent; at 25 hours day is 1 and the
		// event fires.
		boolean blDay2Flag =  ls.readBoolean("day2Flag");
		if( !blDay2Flag )
		{
			SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
			int first = pref.getInt("first", 0);
			if( 0 == first )
			{
				Editor editor = pref.edit();
				editor.putInt("first", 1);
				editor.putLong("time", System.currentTimeMillis() );
				editor.commit();
			}
			else{
				
				long firstTime = pref.getLong("time", 0);
				if( 0L < firstTime)
				{
		
					// Milliseconds are cut to whole seconds. TimeUnit then truncates, so 90000 s
					// gives day 1, hours 25 and minutes 1500. Hours and minutes are totals used
					// only for the log line.
					long elapsedTime = (System.currentTimeMillis() - firstTime )/ 1000L;
					
					
			        int day = (int) TimeUnit.SECONDS.toDays(elapsedTime);
			        int hours = (int) TimeUnit.SECONDS.toHours(elapsedTime);
			        int minutes = (int) TimeUnit.SECONDS.toMinutes(elapsedTime);
			        
			        Log.d(TAG, "check day:"+day+" hours:"+hours+" minutes:"+minutes);
			        
			        if(1 <= day)
			        {
						ls.writeBoolean("day2Flag",true);
						
						Map<String, Object> eventValue = new HashMap<String, Object>(); 
						eventValue.put("g_id", IGGSDK.sharedInstance().getGameId());
						eventValue.put("userid", session.getIGGId());
						AppsFlyerLib.trackEvent(getApplicationContext(), "DAY2_RETENTION",eventValue);
						Log.d(TAG,"appsflyer_event : DAY2_RETENTION");
			        }
				}
			}
		}
		
		
		// Also called from onResume; the same-UTC-day guard there keeps a login right after a
		// resume from sending twice.
		AFIGGLanunch();
		
		if( IGGSDK.sharedInstance().getPlatform() == IGGSDKConstant.IGGPlatform.IGG ){
				
				// Push is keyed to IGGAccountSession.currentSession's id, not to the session
				// parameter. The receiver only logs each incoming notification's text.
				_notification = IGGPushNotification.sharedInstance().initialize(IGGAccountSession.currentSession.getIGGId());
				
					
				_notification.registerReceiver(new BroadcastReceiver() {
					
					@Override
					public void onReceive(Context context, Intent intent) {
						 String newMessage = intent.getExtras().getString("com.syvitia.sdk.push.NOTIFICATION_ACTION");
						 Log.i("GCMActivity", newMessage);
					}
				});
		}
		
		// Unity receives twelve '&'-separated fields: access key, IGG id, bind flag, login type,
		// email or "none", language, device model, OS release, forum URL, game id, Android id,
		// service URL. Unity reads them by position, so their order must stay fixed.
		StringBuilder sendData = new StringBuilder();
		sendData.append(session.getAccesskey());
		sendData.append("&");
		sendData.append(session.getIGGId());
		sendData.append("&");
		sendData.append(session.isHasBind());
		sendData.append("&");
		sendData.append(session.getLoginType());
		sendData.append("&");

		// The email comes from the session extras only for Google Play logins. It is kept in
		// _myGoogleAccount so SwitchGoogleAccount can leave it out.
		if( session.getLoginType() == IGGSDKConstant.IGGLoginType.GOOGLE_PLAY )
		{
			_myGoogleAccount = (String)session.getExtra().get("email");
			sendData.append(_myGoogleAccount);
		}else
		{
			_myGoogleAccount = "";
			sendData.append("none");
		}
		
		Log.d(TAG, "login _myGoogleAccount:"+_myGoogleAccount);
		
		sendData.append("&");
		// Upper-casing with Locale.US keeps the language code the same on every device locale;
		// under Turkish rules, for example, "i" would become a dotted capital.
		sendData.append(DeviceUtil.getLanguage(IGGSDK.sharedInstance().getApplication()).toUpperCase(Locale.US));
		sendData.append("&");
		sendData.append(android.os.Build.MODEL);
		sendData.append("&");
		sendData.append(android.os.Build.VERSION.RELEASE);
		sendData.append("&");
		sendData.append(IGGURLBundle.sharedInstance().forumURL());
		sendData.append("&");
		sendData.append(IGGSDK.sharedInstance().getGameId());
		sendData.append("&");
		sendData.append(android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
		sendData.append("&");
		sendData.append(IGGURLBundle.sharedInstance().serviceURL());
		
		// The same payload goes to a different Unity method depending on whether the login was a
		// guest login.
		if( IsGuest )
		{
			UnityPlayer.UnitySendMessage("AndroidManager","ResponseGuestLogin",sendData.toString());
		}else
		{
			UnityPlayer.UnitySendMessage("AndroidManager","ResponseLogin",sendData.toString());
		}
	}
	
	/**
	 * Sends "<type>&<email>" to Unity. link picks ResponseLinkGoogleAccount, otherwise
	 * ResponseSwitchGoogleAccount. Each cancel, failure and success path of both flows ends here,
	 * with NONE and "none" for anything but success.
	 */
	void ResponseAccount(boolean link, IGGSDKConstant.IGGLoginType type, String email)
	{
		StringBuilder sendData = new StringBuilder();
		sendData.append(type.toString());
		sendData.append("&");
		sendData.append(email);
		if(link){
			UnityPlayer.UnitySendMessage("AndroidManager","ResponseLinkGoogleAccount", sendData.toString());
		}else
		{
			UnityPlayer.UnitySendMessage("AndroidManager","ResponseSwitchGoogleAccount", sendData.toString());
		}
	}
	
	/**
	 * Starts linking a Google account to the current session. With no session, or a session
	 * already bound, it replies NONE at once. Otherwise it lists the locally registered emails; a
	 * pick goes to ConfirmLinkGoogleAccount and Back replies NONE.
	 */
	public void LinkGoogleAccount()
	{
		_accountLink = true;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				if( null == IGGAccountSession.currentSession){
					
					ResponseAccount(true, IGGLoginType.NONE , "none");
					return;
				}
				
				if(IGGAccountSession.currentSession.isHasBind()){
					ResponseAccount(true, IGGLoginType.NONE , "none");
					showToast("Has bound");
					return;
				}
				
				final String []names = GooglePlay.getLocalRegisteredEmails();
				
				
				AlertDialog.Builder builder = new AlertDialog.Builder(EclipseBasicActivity.this);
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {         
				    @Override        
				    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {   
							// Keys other than Back return false, so the dialog keeps its default
							// handling for them.
							boolean keyReturn = false;
							
						    if (keyCode == KeyEvent.KEYCODE_BACK) {   
								ResponseAccount(true, IGGLoginType.NONE , "none");
								Log.d(TAG, "LinkGoogleAccount KeyEvent.KEYCODE_BACK");
								dialog.dismiss();        
								keyReturn = true;  
							}
						    return keyReturn;      
						}
				});
				builder.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// names is final and captured, so the clicked index maps to the same array
						// the dialog showed.
						ConfirmLinkGoogleAccount(names[which]);
					}
				}).create().show();
			}
		});
    }
	
	/**
	 * Yes checks the network first and replies NONE if it is down. Otherwise it stores the email
	 * in _emailSelected and binds. No replies NONE. The dialog cannot be cancelled, so one of the
	 * two buttons must be chosen.
	 */
	void ConfirmLinkGoogleAccount(String selectedName)
	{
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage("Once you link your account. you won't be able to unlink it. Proceed?").setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		{
        	public void onClick(DialogInterface dialog, int id) 
        	{
        		if (!DeviceUtil.isNetworkConnected(EclipseBasicActivity.this)) 
        		{
        			ResponseAccount(true, IGGLoginType.NONE , "none");
        			showToast("Network disconnected");
        			return;
        		}

        		_emailSelected = selectedName;
        		
        		BindToGoolePlay();
        	}
        });
		alt_bld.setNegativeButton("No", new DialogInterface.OnClickListener() 
		{
        	public void onClick(DialogInterface dialog, int id) 
        	{
        		ResponseAccount(true, IGGLoginType.NONE , "none");
        	}
        });
		
		
		AlertDialog alert = alt_bld.create();
		alert.show();
	}
	
	/**
	 * Binds the current session to the email in _emailSelected, so onActivityResult can rerun it
	 * with the same email. On failure the toast is picked by reAuthorized first, then by replaced.
	 * Each failure, reauthorization included, replies NONE at once. A later
	 * REQUEST_CODE_BIND_REAUTH result with RESULT_OK reruns this bind.
	 */
	private void BindToGoolePlay() {
		
		new IGGAccountBind().bindToGooglePlay(_emailSelected, this, new BindListener() {
				@Override
				public void onBindFinished(boolean isBind, boolean replaced, boolean reAuthorized) {
					if (isBind) {
						ResponseAccount(true, IGGLoginType.GOOGLE_PLAY, _emailSelected);
					} else {
						if (reAuthorized) {
							showToast("First time authority of Google, need to called repeatedly");
						} else {
							if (replaced) {
								showToast("Binding failed, your Google Play account has bound with another guest account");
							} else {
								showToast("Binding failed, please retry");
							}
						}
						ResponseAccount(true, IGGLoginType.NONE , "none");
					}
				}
			});
	}
	
	
	
	/**
	 * Offers a switch to another account. The list is "Guest" at index 0, then the local emails
	 * other than _myGoogleAccount. Example: local emails [a, b] with a logged in give ["Guest",
	 * "b"]; index 0 picks guest and index 1 picks b. Back replies NONE on the switch channel.
	 */
	public void SwitchGoogleAccount()
	{
		_accountLink = false;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				Log.d(TAG, "SwitchGoogleAccount");
				
				final String [] arAccount = GooglePlay.getLocalRegisteredEmails();
				List<String> items = new ArrayList<String>();
				items.add("Guest");
				
				for (int i = 0; i < arAccount.length; i++) {
					if(!_myGoogleAccount.equals(arAccount[i])){
						items.add(arAccount[i]);
					}
				}
				
				final String []names = items.toArray(new String[items.size()]);
				
					AlertDialog.Builder builder = new AlertDialog.Builder(EclipseBasicActivity.this);
					builder.setOnKeyListener(new DialogInterface.OnKeyListener() {         
					    @Override        
					    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {   
								boolean keyReturn = false;
								
							    if (keyCode == KeyEvent.KEYCODE_BACK) {   
									ResponseAccount(false, IGGLoginType.NONE , "none");
									Log.d(TAG, "SwitchGoogleAccount KeyEvent.KEYCODE_BACK");
									dialog.dismiss();        
									keyReturn = true;  
								}
							    return keyReturn;      
							}
					});
					builder.setItems(names, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The index goes along so the confirmation can tell the Guest entry,
							// always at 0, from an email.
							ConfirmSwitchGoogleAccount(names[which],which);
						}
					}).create().show();
				
				
				
			}
		});
    }
	
	/**
	 * Yes checks the network, then stores the selection, which is "Guest" for index 0. Index 0
	 * calls no SDK login here and only replies GUEST with "none". Any other index starts a Google
	 * Play login. No replies NONE.
	 */
	void ConfirmSwitchGoogleAccount(String selectedName, int which)
	{
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage("This will log you in to another account. switch account now?").setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		{
        	public void onClick(DialogInterface dialog, int id) 
        	{
        		if (!DeviceUtil.isNetworkConnected(EclipseBasicActivity.this)) 
        		{
        			ResponseAccount(false, IGGLoginType.NONE , "none");
        			showToast("Network disconnected");
        			return;
        		}
        		
        		_emailSelected = selectedName;
        		
        		if( 0== which){
        			ResponseAccount(false, IGGLoginType.GUEST , "none");
        		}
        		else{
        			IGGAccountByGooglePlay();
        		}
        	}
        });
		alt_bld.setNegativeButton("No", new DialogInterface.OnClickListener() 
		{
        	public void onClick(DialogInterface dialog, int id) 
        	{
        		ResponseAccount(false, IGGLoginType.NONE , "none");
        	}
        });
		
		
		AlertDialog alert = alt_bld.create();
		alert.show();
	}
	
	/**
	 * Logs in with the Google Play email in _emailSelected, on the UI thread, since
	 * onActivityResult also calls it. A null session without reAuthorized replies NONE. A null
	 * session with reAuthorized sends nothing here; the REQUEST_CODE_LOGIN_REAUTH result in
	 * onActivityResult later retries or replies NONE. A non-null session that is not valid also
	 * sends nothing.
	 */
	private void IGGAccountByGooglePlay()
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{			
				Log.d(TAG, "IGGAccountByGooglePlay");
				Log.d(TAG, "_emailSelected:"+_emailSelected);
				IGGAccountLogin account = new IGGAccountLogin();
				account.loginWithGooglePlay(_emailSelected, EclipseBasicActivity.this, new SwitchLoginListener() {
					@Override
					public void onSwitchLoginFinished(IGGAccountSession session, boolean reAuthorized) {
						if( null == session && !reAuthorized)
						{
							ResponseAccount(false, IGGLoginType.NONE , "none");
							showToast("Failed to switch account!");
							return;
						}
						
						
						if( IGGSDK.sharedInstance().getPlatform() == IGGSDKConstant.IGGPlatform.IGG )
						{
							// On the IGG platform, push for the current session's IGG id is
							// uninitialized before the switch result is reported.
							IGGGCMPushNotification notification = IGGPushNotification.sharedInstance().initialize(IGGAccountSession.currentSession.getIGGId());
							notification.uninitialize();
						}
						Log.e("loginWithGooglePlay", "Back to IndexActivity");
						if (null != session && session.isValid()) 
						{
							ResponseAccount(false, IGGLoginType.GOOGLE_PLAY, _emailSelected);
						} 
					}
				});
			}
		});
	}
	
	
	
	
	
	public void GetPurchaseItemList()
	{
		// Creating the payment manager on the UI thread also starts its item load. Each call
		// replaces the static _paymentManager.
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{	
				CreatePaymentManager();	
			}
			
			
		});
	}
	

	

	/**
	 * Needs a logged-in session, since it reads IGGAccountSession.currentSession without a check.
	 * A preparing failure only shows a toast. A starting failure and a purchase failure send
	 * "failed" to Unity's ResponsePruchase, whose spelling must match the Unity side. A successful
	 * purchase only shows a toast, with no message to Unity.
	 */
	public void CreatePaymentManager()
	{
		_paymentManager = new IGGPayment(this,IGGSDK.sharedInstance().getGameId(),IGGAccountSession.currentSession.getIGGId(),new IGGPurchaseListener() {

			@Override
			public void onIGGPurchasePreparingFinished(boolean success, String errorMsg) {
				Log.d(TAG, "onIGGPurchasePreparingFinished with " + Boolean.toString(success));
				if (!success) {
					Log.d(TAG, "onIGGPurchasePreparingFinished error: " + errorMsg);
					Toast.makeText(getApplicationContext(), "Initialization failed, cannot purchase", Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onIGGPurchaseStartingFinished(boolean success) {
				if (!success) {
					Toast.makeText(EclipseBasicActivity.this, "Last order in progress, please try again later", Toast.LENGTH_LONG).show();
					UnityPlayer.UnitySendMessage("AndroidManager","ResponsePruchase","failed");
				}
			}

			@Override
			public void onIGGPurchaseFinished(Purchase purchase) {
				Toast.makeText(EclipseBasicActivity.this, "Payment succeeded", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onIGGPurchaseFailed(IGGPurchaseFailureType failureType, Purchase purchase) {
				// The gateway and in-app billing failure types get their own toasts. Every failure
				// type, including any other, then reports "failed" to Unity.
				if (failureType == IGGPurchaseFailureType.IGG_GATEWAY) {
					Toast.makeText(EclipseBasicActivity.this, "Succeeded to make a purchase, but failed on the communication with IGG Payment Gateway",
							Toast.LENGTH_LONG).show();
				} else if (failureType == IGGPurchaseFailureType.IAB_PURCHASE) {
					Toast.makeText(EclipseBasicActivity.this, "Failed to make a purchase", Toast.LENGTH_LONG).show();
			
					
				}
				
				
				UnityPlayer.UnitySendMessage("AndroidManager","ResponsePruchase","failed");
			}

		});
		// Sends one Unity message per item as "index&count&id&title&flag&point&price currency",
		// with a 1-based index. Unity can tell the last item by index equal to count. Example:
		// three items give "1&3&…", "2&3&…" and "3&3&…". An empty list sends nothing.
		_paymentManager.loadItems("android", new PaymentItemsListener() {

			@Override
			public void onPaymentItemsLoadFinished(IGGError error, List<IGGGameItem> gameItems) {
			
				
					for (int i = 0; i < gameItems.size(); i++) {
						IGGGameItem item = gameItems.get(i);

						String price = "Unknown";
						try {
							// Prices are formatted in USD. If that throws, price stays "Unknown",
							// but the currency display is still appended after it.
							item.getPurchase().setCurrency(IGGCurrency.Currency.USD);
							price = item.getPurchase().getFormattedPrice();
							
							
						} catch (Exception e) {
							e.printStackTrace();
						}

						StringBuilder sendData = new StringBuilder();
						sendData.append(i+1);
						sendData.append("&");
						sendData.append(gameItems.size());
						sendData.append("&");
						sendData.append(item.getId());
						sendData.append("&");
						sendData.append(item.getTitle());
						sendData.append("&");
						sendData.append(item.getFlag());
						sendData.append("&");
						sendData.append(item.getPoint());
						sendData.append("&");
						sendData.append(price);
						sendData.append(" ");
						sendData.append(item.getPurchase().getCurrencyDisplay());
						Log.d(TAG, "loadItems" +sendData.toString());
					 	UnityPlayer.UnitySendMessage("AndroidManager","ResponseGetPurchaseItemList",sendData.toString());
					}
			}
			

		});

	}
	
	/**
	 * Pays through the manager built by CreatePaymentManager, which must have run first. The IGG
	 * id comes from the current session, while the userId argument becomes the character id.
	 */
	public void Purchase(String serverId, String userId, String productId){
		Log.d(TAG, "Purchase " +productId);
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{	
				IGGPaymentPayload payload = new IGGPaymentPayload();
				payload.setServerId(serverId);
				payload.setIggId(IGGAccountSession.currentSession.getIGGId());
				payload.setCharacterId(userId);
				_paymentManager.pay(productId, payload );
			}
			
			
		});
	}
	
	
	/**
	 * Login reauth with RESULT_OK retries the Google Play switch login; any other result replies
	 * NONE on the switch channel. Bind reauth with RESULT_OK retries the bind, and RESULT_CANCELED
	 * replies NONE on the link channel. Other result codes there send nothing. Any other request
	 * goes first to the payment helper when it is available, and reaches super only if the helper
	 * does not handle it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.d(TAG, "onActivityResult===="+requestCode+"====="+resultCode);
		
		//验证登录信息返回值
	
		if(requestCode == IGGAccountLogin.REQUEST_CODE_LOGIN_REAUTH){
			Log.d(TAG, "REQUEST_CODE_LOGIN_REAUTH");
			if(resultCode == RESULT_OK){
				IGGAccountByGooglePlay();
			}
			else{
				ResponseAccount(false, IGGLoginType.NONE , "none");
			}
		}else if(requestCode == IGGAccountBind.REQUEST_CODE_BIND_REAUTH){
			Log.d(TAG, "REQUEST_CODE_BIND_REAUTH");
			if(resultCode == RESULT_OK){
				BindToGoolePlay();
			}
			else if(resultCode == RESULT_CANCELED){
				ResponseAccount(true, IGGLoginType.NONE , "none");
			}
		}else if (_paymentManager != null && _paymentManager.isAvailable()){
			Log.d(TAG, "Payment");
		    if (!_paymentManager.getIABHelper().handleActivityResult(requestCode, resultCode, data)) {
		        super.onActivityResult(requestCode, resultCode, data);
		    }
		}else{	
			Log.d("onActivityResult", "onActivityResult");
			super.onActivityResult(requestCode, resultCode, data);
		}
	};
	
	/**
	 * Long toast on this activity, used for user-facing account errors.
	 */
	private void showToast(String str){
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}
	
	
	

	/**
	 * Every setting is applied before initialize(). The IGG platform chosen here is what
	 * onDestroy, ResponseLogin and IGGAccountByGooglePlay test before touching push. Unity's
	 * AndroidLog gets a begin and an end marker around the setup.
	 */
	private void SetupForIGGPlatform()
	{
		UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog","SetupForIGGPlatform Begin");
		
		IGGSDK.sharedInstance().setPlatform(IGGSDKConstant.IGGPlatform.IGG);
		IGGSDK.sharedInstance().setFamily(IGGSDKConstant.IGGFamily.IGG);
		IGGSDK.sharedInstance().setApplication(getApplication());
		IGGSDK.sharedInstance().setGameId("YOUR_GAME_ID");
		IGGSDK.sharedInstance().setSecretKey("YOUR_SECRET_KEY");
		IGGSDK.sharedInstance().setEnhancedSecretKey("YOUR_SECRET_KEY");
		IGGSDK.sharedInstance().setPaymentKey("YOUR_PAYMENT_PUBLIC_KEY");
		IGGSDK.sharedInstance().setGCMSenderId("YOUR_GCM_SENDER_ID");
		IGGSDK.sharedInstance().setIDC( IGGIDC.SND );
		IGGSDK.sharedInstance().initialize();
		
		UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog","SetupForIGGPlatform End");
		
	}
	
	  /**
	   * Runs only while "sc1" is 0. It broadcasts two uninstall-shortcut requests for this
	   * activity, one without and one with the launcher category. It then broadcasts an install
	   * request with the app name, the icon and "duplicate" false. It sets "sc1" to 1 whether or
	   * not the launcher acted, so this never runs again.
	   */
	  private void addShortcut() {
		    SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
		    
			int first = pref.getInt("sc1", 0);

			if( 0 == first ){
		    /*for Unistall shortcut*/
		    String clsName = EclipseBasicActivity.this.getPackageName()+ "." + EclipseBasicActivity.this.getLocalClassName();
		    ComponentName comp = new ComponentName(EclipseBasicActivity.this.getPackageName(), clsName);

		    Intent shortcut = new Intent();
		    shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
		        new Intent(Intent.ACTION_MAIN).setComponent(comp));
		    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
		    shortcut.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
		    sendBroadcast(shortcut);
		    
		    /*for Unistall shortcut with launcher category*/
		    String clsNameHTC = EclipseBasicActivity.this.getPackageName()+ "." + EclipseBasicActivity.this.getLocalClassName();
		    ComponentName compHTC = new ComponentName(EclipseBasicActivity.this.getPackageName(), clsNameHTC);

		    Intent shortcutHTC = new Intent();
		    shortcutHTC.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
		        new Intent(Intent.ACTION_MAIN ).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(compHTC));
		    shortcutHTC.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
		    shortcutHTC.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
		    sendBroadcast(shortcutHTC);

		    /*for Create shortcut*/
		    Intent launchIntent = new Intent(getApplicationContext(), EclipseBasicActivity.class); 
		    launchIntent.setAction(Intent.ACTION_MAIN);
		    launchIntent.setClassName(EclipseBasicActivity.this, getClass().getName());
		    // The launch intent carries an extra under EXTRA_KEY, so starts from this shortcut can
		    // be told apart.
		    launchIntent.putExtra( EXTRA_KEY, "guardianleague");
		    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            |Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		    final Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.app_icon);
			
		    Intent intent = new Intent();
		    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
		    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,iconResource);
		    intent.putExtra("duplicate", false);
		    intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		    sendBroadcast(intent);
		    
		    Editor editor = pref.edit();
			editor.putInt("sc1",1);
			editor.commit();
			}
		  }
	  
	  
	  /**
	   * Looks up the package named by EXTRA_KEY with its signatures and logs the Base64 SHA-1
	   * digest of each one under "KeyHash:". A missing package or algorithm is only logged, so
	   * onCreate continues either way.
	   */
	  private void createKey(Activity activity)
	  {
	     try {
	         PackageInfo info =  getPackageManager().getPackageInfo(EXTRA_KEY, PackageManager.GET_SIGNATURES);
	         for (Signature signature : info.signatures) {
	             MessageDigest md = MessageDigest.getInstance("SHA");
	             md.update(signature.toByteArray());
	             Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
	         }
	         } catch (NameNotFoundException e) {
	             Log.d("KeyHash:", "NameNotFoundException", e);
	         } catch (NoSuchAlgorithmException e) {
	             Log.d("KeyHash:", "NoSuchAlgorithmException", e);
	      }
	  }
	  
	  
}
