/*
 * Runs an Android service that keeps one socket session to a CAP server and turns the server's XML
 * events into call state for bound clients. Static helpers such as call, hangup and transfer wrap
 * each request in an intent to this service, and onStart reads the stored settings and dispatches
 * on the action. connectSocket opens a plain or TLS socket on its own thread, starts capReceiver
 * and sends the first authentication request. capReceiver cuts the byte stream into whole
 * documents for msgReceived, which pull-parses them through processStartElement and
 * processEndElement, signs the nonce to register, keeps the session alive with a timer and merges
 * call updates into activeCalls for every Messenger client registered through IncomingHandler.
 * Fields such as connected, connectionState, socket and the parser fields are shared between the
 * service, connection, receiver and timer threads, and send writes only while connectionState is
 * CAPStateLogin or CAPStateReady.
 */
package com.dalrivio.callcontrol;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalrivio.callcontrol.BroadWorksCall.bwPersonalities;
import com.dalrivio.callcontrol.BroadWorksCall.bwStates;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CAPSession extends Service {
	public static final String TAG = "CAPSession";
	/**
	 * One-shot flag read by call(). When it is set, the next call() becomes a transfer of the
	 * active call to that number, and the flag is then cleared.
	 */
	public static Boolean blindTransferNextCall = false;
	/**
	 * Intent actions sent by the static helpers below and matched in onStart. Each must stay
	 * distinct, because onStart compares them with equals in a fixed if-else chain.
	 */
	public static String ACTION_CONNECT = "com.acme.callcontrol.capsession.CONNECT";
	public static String ACTION_DISCONNECT = "com.acme.callcontrol.capsession.DISCONNECT";
	public static String ACTION_CALL = "com.acme.callcontrol.capsession.CALL";
	public static String ACTION_REDIAL = "com.acme.callcontrol.capsession.REDIAL";
	public static String ACTION_HANGUP = "com.acme.callcontrol.capsession.HANGUP";
	public static String ACTION_TRANSFER = "com.acme.callcontrol.capsession.TRANSFER";
	public static String ACTION_TRANSFER_TO_VM = "com.acme.callcontrol.capsession.TRANSFERVM";
	public static String ACTION_ANSWER = "com.acme.callcontrol.capsession.ANSWER";
	public static String ACTION_HOLD = "com.acme.callcontrol.capsession.HOLD";
	public static String ACTION_SWITCH = "com.acme.callcontrol.capsession.SWITCH";
	public static String ACTION_MERGE = "com.acme.callcontrol.capsession.MERGE";
	public static String ACTION_PULL = "com.acme.callcontrol.capsession.PULL";

	/**
	 * What codes of the Messenger protocol. 1 and 2 arrive from clients in IncomingHandler, and
	 * the others are sent to clients. MSG_CAP_ABOUT_L1 and MSG_CAP_ABOUT_L2 share the values 1 and
	 * 2 with the register codes, so a receiver cannot tell them apart by what alone.
	 */
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_PROFILE_UPDATE = 111;
	static final int MSG_SHOWINCALL = 108;
	static final int MSG_SHOWKEYPAD = 109;
	static final int MSG_CAP_ABOUT_L1 = 1;
	static final int MSG_CAP_ABOUT_L2 = 2;
	static final int MSG_CAP_ACTION_UPDATE = 113;
	static final int MSG_CAP_STATUS_UPDATE = 114;
	static final int MSG_CAP_ENABLE_TRANSFER = 115;
	static final int MSG_CAP_ENABLE_TRANSFER_TO_VM = 116;
	static final int MSG_CAP_CALL_UPDATE = 117;
	static final int MSG_PHONE_PERMISSION_MISSING = 118;

	/**
	 * Start and end markers that capReceiver uses to find a complete message in the byte stream.
	 * The start marker has no closing bracket, so it matches whatever attributes follow the tag
	 * name.
	 */
	private static String BSDOC_BEGIN_TAG ="<BroadsoftDocument";
	private static String BSDOC_END_TAG = "</BroadsoftDocument>";
	/**
	 * Placeholder in the CAP.callAction template. It is replaced by one of the three verbs below
	 * to build hold, release and answer requests.
	 */
	private static String CALLACTION = "ACTION";
	private static String CALLACTION_HOLD = "Hold";
	private static String CALLACTION_RELEASE = "Release";
	private static String CALLACTION_ANSWER = "Answer";

	/**
	 * Static connection settings that every onStart overwrites from the stored preferences. The
	 * values here apply only before the first onStart. beta defaults to true when read from
	 * preferences, and when it is set connectSocket enables the strong cipher list.
	 */
	private static Integer port=2208;
	public static boolean useSSL=false;
	private static boolean beta=false;

	/**
	 * Static, so the receiver loop, the connectivity receiver and callers outside the service all
	 * see one value. capReceiver keeps reading only while it is true, so it is set before the
	 * receiver thread starts and cleared on every close path.
	 */
	public static boolean connected=false;
	/**
	 * Last text passed to updateActivitiesWithResult. lastStatus() returns it to clients that were
	 * not registered when it was sent.
	 */
	public static String lastStatusMessage="";
	
	/**
	 * Per-message call-update values that processEndElement fills and msgReceived copies into a
	 * BroadWorksCall. A new callUpdate does not reset these, unlike the remote name, the redirect
	 * fields and the times. An update that omits one of these elements therefore keeps the
	 * previous message's value.
	 */
	private static bwStates bwState=bwStates.idle;
	private static int bwReleaseCause=0;
	private static bwPersonalities bwPersonality=bwPersonalities.broadWorksOriginator;
	/**
	 * bwOffHook mirrors the offHook element of a sessionUpdate, and msgReceived reads it to detect
	 * a hang-up. initialUpdate is cleared at each profileUpdate command and set only if that
	 * message carries the initial-update element.
	 */
	private static boolean bwOffHook = false;
	private static boolean initialUpdate = false;
	
	/**
	 * Keepalive period for the infoRequest timer: 29*1000 = 29000 ms. It is used both as the first
	 * delay and as the repeat period.
	 */
	private static int KEEPALIVE_INTERVAL = 29*1000;

	/**
	 * Streams of the current socket. capReceiver reads from in, while send opens a new writer on
	 * socket.getOutputStream() for each message.
	 */
	OutputStream out;
	InputStream in;
	String message;
	PrintStream os;
	Socket socket = null;
	Integer state = 0;

	private String providerName = "";
	private String username=null;
	private String password=null;
	private String hostname=null;
	/**
	 * Parser state for the message being handled. bwCommand holds the commandType of the command
	 * element, and currentStringValue holds the text of the element that just closed. msgReceived
	 * resets both at the start of each document.
	 */
	private String bwCommand="";
	private String bwApplicationId=null;
	/**
	 * connectSocket clears bwNonce and bwFailureCause before authentication, so a value left from
	 * an earlier session can neither sign nor fail the new one.
	 */
	private String bwNonce="";
	private String bwFailureCause=null;
	private String currentStringValue="";
	/**
	 * currentUserId comes from the user element of the registerResponse command. It replaces
	 * USERID in every later outgoing message.
	 */
	private String currentUserId=null;
	private String bwMyPhoneNumber=null;
	private String bwRemoteName=null;
	private String bwRemoteNumber=null;
	private String bwRedirectFromName=null;
	private String bwRedirectFromReason=null;
	private String bwRedirectFromNumber=null;
	private String bwUserLogoutReason=null;
	/**
	 * Call id from the most recent callUpdate. It is the target when hold, answer or transfer get
	 * no call id, and the release fallback when no unheld call is known.
	 */
	private String bwCallId=null;
	/**
	 * Copied into activeCalls. A non-null value makes releaseCall release every known call.
	 */
	private String bwConferenceState = null;

	private long callAnswerTime=0;
	private long callStartTime=0;

	/**
	 * Preferences wrapped by ObscuredSharedPreferences. They are recreated on each onStart and
	 * read by onStart and connectSocket.
	 */
	SharedPreferences sp;
	/**
	 * Context stored by setContext. Every static helper builds its intent with it, and
	 * initiateCallBackTo and connectSocket also use it, so setContext must run first.
	 */
	static Context capContext=null;
	/**
	 * onStart checks connection_thread so that only one connect attempt runs at a time. The
	 * DISCONNECT path joins receiver_thread.
	 */
	Thread connection_thread = null;
	Thread receiver_thread = null;
	/**
	 * NotVerified after onCreate, Connecting while the socket opens, Login once it is up, Ready
	 * after registerResponse and NotConnected after any close. It returns to NotVerified after a
	 * connect failure or an empty nonce.
	 */
	public ConnectionStates connectionState;
	DB db=null;
	/**
	 * Keepalive timer created on each registerResponse and cancelled on every disconnect path.
	 * Each registerResponse replaces the field with a new Timer.
	 */
	Timer timer=null;
	Runnable connect_runable;

	ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.
	int mValue = 0;
	BroadcastReceiver receiverInUse = null;
	/**
	 * Calls known in the current session. Every successful connect replaces it with a new empty
	 * list, and it is sent as the message obj to clients.
	 */
	ActiveCalls activeCalls=null;

	final Messenger mMessenger = new Messenger(new IncomingHandler()); // Target we publish for clients to send messages to IncomingHandler.

	// on a connectivity change the socket is dropped and, if the network is up, a new connection is started
	private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The connectivity broadcast carries the NetworkInfo under the networkInfo extra. A
			// missing extra counts as no connectivity.
			NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
			boolean hasConnectivity = (networkInfo != null && networkInfo.isConnected());
			Log.d(TAG, "Connecting changed: hasConnectivity=" + hasConnectivity);
			// Without connectivity only the state changes to not connected. The socket is left
			// open until its own read fails.
			if (!hasConnectivity) {
				connected=false;
				connectionState=ConnectionStates.CAPStateNotConnected;
			} else {
				// When connectivity returns, the old socket is closed first. A read blocked in the
				// old capReceiver then throws and ends that loop before a new connection is
				// opened.
				try {
					if (socket!=null) {
						Log.d(TAG, "mConnectivityChanged, s.close()");
						socket.close();
					}
				} catch (IOException e) {
					Log.d(TAG, "mConnectivityChanged - IOException doing a s.close() " + e.getMessage());
				}
				connected=false;
				connectionState=ConnectionStates.CAPStateNotConnected;
				// The keepalive belongs to the old session. The next registerResponse creates a
				// new one.
				if (timer!=null) timer.cancel();
				timer = null;
				// Clients see the connecting text with the host name before the new connect thread
				// starts.
				updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE,String.format(getResources().getString(R.string.connecting),hostname));
				connect_runable = new connectSocket();
				new Thread(connect_runable).start();
			}
		}
	};


	/**
	 * Pushes the whole activeCalls object as the obj of an MSG_CAP_CALL_UPDATE message to each
	 * registered client. Clients whose Messenger throws are dropped, as in the other broadcast
	 * helpers.
	 */
	private void updateActivitiesWithActiveCalls() {
		if (activeCalls.calls!=null) {
			Log.d(TAG,"updateActivitiesWithActiveCalls - activeCalls.calls.size():"+ activeCalls.calls.size());
		} else {
			Log.d(TAG,"updateActivitiesWithActiveCalls - activeCalls.calls is null");
		}


		for (int i = mClients.size() - 1; i >= 0; i--) {
			try {
				mClients.get(i).send(Message.obtain(null, MSG_CAP_CALL_UPDATE, activeCalls));
			} catch (RemoteException e) {
				// The client is dead. Remove it from the list; we are going through the list from back to front. so this is safe to do inside the loop.
				mClients.remove(i);
			}
		}
	}


	/**
	 * Sends a bare what code with no payload, for example MSG_SHOWINCALL or MSG_SHOWKEYPAD.
	 */
	private void updateActivities(int messageToSend) {
		for (int i = mClients.size() - 1; i >= 0; i--) {
			try {
				mClients.get(i).send(Message.obtain(null, messageToSend));
			} catch (RemoteException e) {
				// The client is dead. Remove it from the list; we are going through the list from back to front. so this is safe to do inside the loop.
				mClients.remove(i);
			}
		}
	}


	/**
	 * Stores the text in lastStatusMessage before sending, so it is recorded even when no client
	 * is registered. The text travels as the message obj.
	 */
	private void updateActivitiesWithResult(int messageToSend, String messageWithDetail) {
		CAPSession.lastStatusMessage = messageWithDetail;
		Log.d(TAG,"updateActivitiesWithResult "+ Messages.name(messageToSend)+ " '"+messageWithDetail+"', (mClients.size()="+mClients.size()+")");

		for (int i = mClients.size() - 1; i >= 0; i--) {
			try {
				mClients.get(i).send(Message.obtain(null, messageToSend, messageWithDetail));
			} catch (RemoteException e) {
				// The client is dead. Remove it from the list; we are going through the list from back to front. so this is safe to do inside the loop.
				mClients.remove(i);
			}
		}
	}


	/**
	 * Returns the last text sent through updateActivitiesWithResult, or the empty string if none
	 * has been sent yet.
	 */
	public static String lastStatus() {
		Log.d(TAG,"lastStatus(), lastStatusMessage: "+CAPSession.lastStatusMessage);
		return CAPSession.lastStatusMessage;
	}

	/**
	 * Must be called before any static helper below, because they all use capContext to address
	 * the service.
	 */
	public static void setContext(Context context) {
		Log.d(TAG,"setContext()");
		CAPSession.capContext=context;
	}

	/**
	 * Each static helper starts this service with an explicit intent that carries an action and
	 * extras. The work happens in onStart on the service's main thread.
	 */
	public static void connect() {
		Intent broadcastIntent = new Intent(capContext, CAPSession.class);
		broadcastIntent.setAction(ACTION_CONNECT);
		capContext.startService(broadcastIntent);
	}

	public static void disconnect() {
		Intent broadcastIntent = new Intent(capContext, CAPSession.class);
		broadcastIntent.setAction(ACTION_DISCONNECT);
		capContext.startService(broadcastIntent);
	}

	/**
	 * A null or empty number sends nothing, unless blindTransferNextCall is set. In that case
	 * transfer() still runs and sends a transfer with no number, which onStart treats as a consult
	 * transfer.
	 */
	public static void call(String number) {
		if (blindTransferNextCall) {
			Log.d(TAG,"call("+number+"), but blindTransferNextCall is on, so -> transfer()");
			transfer(number);
			// The flag is cleared after the transfer intent is sent, so only one call is turned
			// into a transfer.
			blindTransferNextCall = false;
		} else {
			Intent broadcastIntent = new Intent(capContext, CAPSession.class);
			if (number!=null && number.length()>0) {
				broadcastIntent.setAction(ACTION_CALL);
				broadcastIntent.putExtra("number", number);
				capContext.startService(broadcastIntent);
			}
		}
	}

	public static void redial() {
		Intent broadcastIntent = new Intent(capContext, CAPSession.class);
		broadcastIntent.setAction(ACTION_REDIAL);
		capContext.startService(broadcastIntent);
	}

	/**
	 * Unlike transferToVM, a missing number still sends the intent. transferCall then joins the
	 * two current calls instead of transferring to a number.
	 */
	public static void transfer(String number) {
		Intent broadcastIntent = new Intent(capContext, CAPSession.class);
		broadcastIntent.setAction(ACTION_TRANSFER);
		if (number!=null && number.length()>0) {
			Log.d(TAG,"transfer("+number+")");
			broadcastIntent.putExtra("number", number);
		} else {
			Log.d(TAG,"transfer() with no number");
		}
		capContext.startService(broadcastIntent);
	}

	/**
	 * Sends nothing when the number is null or empty.
	 */
	public static void transferToVM(String number) {
		Intent broadcastIntent = new Intent(capContext, CAPSession.class);
		if (number!=null && number.length()>0) {
			Log.d(TAG,"transfer("+number+")");
			broadcastIntent.setAction(ACTION_TRANSFER_TO_VM);
			broadcastIntent.putExtra("number", number);
			capContext.startService(broadcastIntent);
		} else {
			Log.d(TAG,"transfer() with no number");
		}
	}

	public static void hangup(String callId) {
		Intent broadcastIntent = new Intent(capContext, CAPSession.class);
		broadcastIntent.setAction(ACTION_HANGUP);
		broadcastIntent.putExtra("callid", callId);
		capContext.startService(broadcastIntent);
	}

	/**
	 * A null or empty callid makes onStart answer the first call in activeCalls.
	 */
	public static void answer(String callId) {
		Intent broadcastIntent = new Intent(capContext, CAPSession.class);
		broadcastIntent.setAction(ACTION_ANSWER);
		broadcastIntent.putExtra("callid", callId);
		capContext.startService(broadcastIntent);
	}

	/**
	 * A null or empty callid makes holdCall use bwCallId, the call from the latest callUpdate.
	 */
	public static void hold(String callId) {
		Intent broadcastIntent = new Intent(capContext, CAPSession.class);
		broadcastIntent.setAction(ACTION_HOLD);
		broadcastIntent.putExtra("callid", callId);
		capContext.startService(broadcastIntent);
	}

	/**
	 * Pull holds the current call and then asks for a callback to *11 through initiateCallBackTo.
	 * It does nothing while no call is known.
	 */
	public static void pull() {
		Intent broadcastIntent = new Intent(capContext, CAPSession.class);
		broadcastIntent.setAction(ACTION_PULL);
		capContext.startService(broadcastIntent);
	}

	/**
	 * Switch and merge act only when exactly two calls are known. Switch answers whichever call is
	 * held, and merge starts a conference of both.
	 */
	public static void switch_calls() {
		Intent broadcastIntent = new Intent(capContext, CAPSession.class);
		broadcastIntent.setAction(ACTION_SWITCH);
		capContext.startService(broadcastIntent);
	}


	public static void merge_calls() {
		Intent broadcastIntent = new Intent(capContext, CAPSession.class);
		broadcastIntent.setAction(ACTION_MERGE);
		capContext.startService(broadcastIntent);
	}
	
	/**
	 * Binding returns the Messenger's binder, so bound clients reach the service only through
	 * IncomingHandler messages. Replies go to the replyTo Messenger each client registers.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	/**
	 * Handles client registration on the service's main looper. Register adds the replyTo
	 * Messenger and at once sends it the current calls, and unregister removes it. Registering the
	 * same Messenger twice adds it twice.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case MSG_REGISTER_CLIENT:
					mClients.add(msg.replyTo);
					Log.d(TAG, "IncomingHandler.handleMessage, MSG_REGISTER_CLIENT: "+msg.replyTo);
					updateActivitiesWithActiveCalls(); // update the reg'ed client of current calls.
					break;
				case MSG_UNREGISTER_CLIENT:
					mClients.remove(msg.replyTo);
					Log.d(TAG, "IncomingHandler.handleMessage, MSG_UNREGISTER_CLIENT: "+msg.replyTo);
					break;

			default:
				super.handleMessage(msg);
			}
		}
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate() ");
		super.onCreate();

		connected = false;
		receiverInUse = null;
		db=null;
		db = new DB(this);
		db.open();
		this.connectionState=ConnectionStates.CAPStateNotVerified;

		activeCalls = new ActiveCalls();
		activeCalls.calls = new ArrayList<BroadWorksCall>();
	}

	/**
	 * Only writes a debug log line.
	 */
	public void IsBoundable() {
		Log.d(TAG,"vi vader i bind");
	}

	/**
	 * Closes the socket, so the capReceiver loop ends on its failed read, and marks the session
	 * not connected. The keepalive timer is cancelled when capReceiver ends.
	 */
	public void closeConnection() {
		Log.d(TAG, "closeConnection()");
		
		try {
			if (socket!=null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		connected=false;
		connectionState=ConnectionStates.CAPStateNotConnected;

		if (receiverInUse!=null) {
			unregisterReceiver(receiverInUse);
			receiverInUse = null;
		}
	}


	@Override
	public void onStart(Intent intent, int startId) {

		sp = new ObscuredSharedPreferences(this, this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE));

		Resources res=this.getResources();

		this.username = sp.getString("username", "");
		String domain = sp.getString("domain", "");
		if (this.username !=null && this.username.length()>0 && !this.username.contains("@") && (domain!=null && domain.length()>0)) {
			if (!domain.contains("@")) {
				this.username +="@";
			}
			this.username += domain;
		}
		this.password = sp.getString("password", "");
		this.hostname = sp.getString("hostname", "");

		CAPSession.port = sp.getInt("port", 2208);
		CAPSession.useSSL = sp.getBoolean("useSSL",false);
		this.providerName = sp.getString("provider", "");
		CAPSession.beta = sp.getBoolean("beta",true);


		// One stored provider name makes onStart return right after loading the settings, so no
		// action is handled for it.
		if (providerName.equals("kpnzapperlite")) {
			Log.d(TAG,"onStart() lite version - aborting");	
			return;
		}

		// With Client Call Control, the application id is androidCallControl followed by the SHA
		// digest of the full username. Otherwise Client License 3 gives a fixed id. If neither has
		// ever set it, bwApplicationId stays null and every action is ignored below.
		if (db.isAssigned("Client Call Control")) {
			this.bwApplicationId ="androidCallControl"+
					OCIClientUtil.shaMessageDigest(this.username);
		} else {
			if (db.isAssigned("Client License 3")) {
				this.bwApplicationId ="Client License 3";
			}
		}

		if (intent==null) {
			Log.d(TAG,"onStart() intent==null - aborting");	
			return;
		}

		if (intent.getAction() == null) {
			Log.d(TAG,"onStart() intent.getAction()==null - aborting");	
			return;
		}

		if (bwApplicationId==null) {
			Log.d(TAG,"onStart() bwApplicationId==null - no CAP service is assigned - ignoring intent....");	
			return;
		}

		super.onStart(intent, startId);

		// DISCONNECT runs its steps in order: join the connect thread, unregister if Ready, close
		// the socket, then join the receiver. Each join waits at most 1000 ms. Any exception skips
		// the remaining steps in the try, but not the timer and state resets after it.
		if (intent.getAction().equals(ACTION_DISCONNECT)) {
			Log.d(TAG,"onStart() DISCONNECT, connectionState: "+this.connectionState);
			updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE,res.getString(R.string.not_connected));
			try {
				// a connection being made ends first, so that its socket is the one closed here
				if (connection_thread != null) connection_thread.join(1000);
				// unRegister goes out only once registration has completed.
				if (this.connectionState==ConnectionStates.CAPStateReady) send(CAP.unRegister);
				if (this.socket != null) this.socket.close();
				// the closed socket's receiver ends by marking CAP not connected: let it end before a new connection starts
				if (receiver_thread != null) receiver_thread.join(1000);
			} catch (Exception e) {
				Log.e(TAG, "onStart() DISCONNECT, Exception: "+e.getMessage());	
			}
			if (this.timer!=null) this.timer.cancel();

			timer = null;
			connected=false;
			connectionState=ConnectionStates.CAPStateNotConnected;
			if (receiverInUse !=null) {
				unregisterReceiver(receiverInUse);
				receiverInUse = null;
			}
		} else if (intent.getAction().equals(ACTION_CONNECT)) {
				Log.d(TAG,"onStart() ACTION_CONNECT");
				// Only the verified owner account may connect. Otherwise clients are told the
				// account needs verification.
				if (db.isOwner(this)) {
					// A new connect thread starts only when the session is not connected, not
					// already connecting and no earlier connect thread is alive. Repeated CONNECT
					// intents therefore do not open parallel sockets.
					if (!connected && (this.connectionState != ConnectionStates.CAPStateConnecting) && (connection_thread == null || !connection_thread.isAlive())) {
						updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE,String.format(getResources().getString(R.string.connecting),hostname));
						connect_runable = new connectSocket();
						connection_thread = new Thread(connect_runable);
						if (connection_thread!=null) { 
							connection_thread.start();
						} else {
							Log.d(TAG,"onStart() ACTION_CONNECT - aborted - new Thread(connect_runable) returned nada");	
						}
					} else {
						Log.d(TAG,"onStart() ACTION_CONNECT - aborted - connected: "+connected+", connectionState: "+this.connectionState);	
					}				
				} else {
					Log.d(TAG,"onStart() ACTION_CONNECT - aborted - account needs verification....");	
					updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE,res.getString(R.string.not_connected_not_verified));
			}
			} else if (intent.getAction().equals(ACTION_CALL)) {
				Log.d(TAG,"onStart() ACTION_CALL");

				// Separators are stripped before routing, so +45 12-34 becomes +451234.
				String numberToCall = PhoneNumberUtils.stripSeparators(intent.getExtras().getString("number"));
				Log.d(TAG,"onStart() ACTION_CALL - number to call:"+numberToCall);

				// Routing order for a new call when no call is in progress: a native dial through
				// the phone app when isVamoAssigned is true, then a Mobility callthrough, then an
				// Anywhere callthrough. Each one returns once it takes the call. The CAP callback
				// runs only when none applies or a call is already up.
				if (db.isVamoAssigned() && ((activeCalls==null) || (activeCalls.calls==null) || (activeCalls.calls.size()==0))) {
					// True unless Remote Office is both assigned and active.
					if	(!db.isAssigned("Remote Office") || (db.isAssigned("Remote Office") && (db.isActive("Remote Office")==false))) {

						// Without CALL_PHONE permission, clients get MSG_PHONE_PERMISSION_MISSING
						// and nothing is dialled, not even by callback, because the return below
						// is reached in both branches.
						if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
								== PackageManager.PERMISSION_GRANTED) {

							updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE,numberToCall);
							Intent dialIntent = new Intent("android.intent.action.CALL");
							dialIntent.setData(Uri.parse("tel:" + numberToCall));
							dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(dialIntent);
						} else {
							updateActivitiesWithResult(MSG_PHONE_PERMISSION_MISSING,res.getString(R.string.call_phone_not_permitted));
						}
						return;
					}
				}
				if (db.isAssigned("BroadWorks Mobility") && db.isActive("BroadWorks Mobility") && ((activeCalls==null) || (activeCalls.calls==null) || (activeCalls.calls.size()==0))) {
					// Callthrough needs an xsphostname preference and is skipped for two provider
					// names. The Mobility number stored in the DB is passed as the phone to ring.
					if (!providerName.equals("vodafone") && !providerName.equals("acme") && !this.sp.getString("xsphostname","").equals("")) {
						// if Mobility is active and we aren't in a call, ask for an XSI callthrough
						new XSIActions().callthroughTo(capContext, numberToCall,db.getAttributeValue("BroadWorks Mobility","mobilePhoneNumber"));
						return;
					}
				}
				// Anywhere callthrough needs its dial method attribute to equal Callthrough and an
				// xsphostname preference. Without an active Anywhere location, only a status
				// message is sent and no call is placed.
				if (db.isAssigned("BroadWorks Anywhere") && db.getAttributeValue("BroadWorks Anywhere","A_anywhere_dialmethod").equals("Callthrough") && ((activeCalls==null) || (activeCalls.calls==null) || (activeCalls.calls.size()==0))) {
					if (!this.sp.getString("xsphostname","").equals("")) {
						// if Anywhere is callthrough, and we aren't in a call, ask for an XSI callthrough
						if  (db.getActiveAnywhereLocationCount()>0) {
							new XSIActions().callthroughTo(capContext, numberToCall,db.getFirstAnywhereLocationNumber());
						} else {
							updateActivitiesWithResult(MSG_CAP_STATUS_UPDATE,res.getString(R.string.anywhere_callthrough_requires_location));
						}
						return;
					}
				}					

				// default action, rely on callback from BW network
				initiateCallBackTo(numberToCall);
			} else if (intent.getAction().equals(ACTION_REDIAL)) {
				Log.d(TAG,"onStart() ACTION_REDIAL");
				initiateRedial();
			} else if (intent.getAction().equals(ACTION_TRANSFER)) {
				Log.d(TAG,"onStart() ACTION_TRANSFER");
				// The number extra is optional for TRANSFER. A null number makes transferCall try
				// a consult transfer between the two current calls.
				String numberToCall;	
				Bundle extras=intent.getExtras();
				if (extras!=null) {
					numberToCall = extras.getString("number");
				} else {
					numberToCall = null;
				}
				Log.d(TAG,"onStart() ACTION_TRANSFER - number to transfer active call to:"+numberToCall);
				transferCall(null,numberToCall); // null value means the active call!
			} else if (intent.getAction().equals(ACTION_TRANSFER_TO_VM)) {
				// Always carries a number, because transferToVM sends this intent only with one.
				String numberToCall = intent.getExtras().getString("number");
				Log.d(TAG,"onStart() ACTION_TRANSFER_TO_VM - number to transfer active call to:"+numberToCall);
				transferCallToVM(null,numberToCall); // null value means the active call!
			} else if (intent.getAction().equals(ACTION_HANGUP)) {
				String callToHangup=intent.getExtras().getString("callid");
				Log.d(TAG,"onStart() HANGUP - callId to hangup:"+callToHangup);
				releaseCall(callToHangup);
			} else if (intent.getAction().equals(ACTION_ANSWER)) {
				String callToAnswer=intent.getExtras().getString("callid");
				if ((callToAnswer==null) || (callToAnswer.length()==0)) {
					callToAnswer = activeCalls.calls.get(0).callid;
				}
				Log.d(TAG,"onStart() ANSWER - callId to answer:"+callToAnswer);
				answerCall(callToAnswer);
			} else if (intent.getAction().equals(ACTION_HOLD)) {
				String callToHold=intent.getExtras().getString("callid");
				Log.d(TAG,"onStart() HOLD - callId to hold:"+callToHold);
				holdCall(callToHold);
			} else if (intent.getAction().equals(ACTION_SWITCH)) {
				// With two calls, the one in held state is answered. If call 0 is not held, call 1
				// is answered even when neither reports held.
				if ((activeCalls!=null) && (activeCalls.calls!=null) && (activeCalls.calls.size()==2)) {
					Log.d(TAG,"onStart() SWITCH - switching active calls"+activeCalls.calls);		
					if (activeCalls.calls.get(0).bwState==bwStates.held) {
						answerCall(activeCalls.calls.get(0).callid);
					} else {
						answerCall(activeCalls.calls.get(1).callid);
					}
				} else {
					Log.d(TAG,"onStart() SWITCH - but no active calls");	
				}
			} else if (intent.getAction().equals(ACTION_PULL)) {
				// Pull holds the named call, or bwCallId when no callid extra is given, and then
				// starts a callback to *11.
				if ((activeCalls!=null) && (activeCalls.calls!=null) && (activeCalls.calls.size()>0)) {
					String callIdToHold = null;

					Bundle extras=intent.getExtras();
					if (extras!=null) {
						callIdToHold = extras.getString("callid");
					}

					Log.d(TAG,"onStart() PULL - hold "+callIdToHold+" and dialing *11 ");
					holdCall(callIdToHold);
					initiateCallBackTo("*11");
				} else {
					Log.d(TAG,"onStart() PULL - but no active calls");	
				}
			} else if (intent.getAction().equals(ACTION_MERGE)) {
					if ((activeCalls!=null) && (activeCalls.calls!=null) && (activeCalls.calls.size()==2)) {
						Log.d(TAG,"onStart() MERGE - merging active calls (calling confStart())");	
						confStart();
					} else {
						Log.d(TAG,"onStart() MERGE - but no active calls");	
					}
			} else {
				Log.d(TAG,"onStart() unknown intent");
			}
	}


	@Override 
	public void onDestroy() { 
		// A null socket raises NullPointerException on close, which is caught and logged like any
		// other failure. The field is cleared afterwards.
		super.onDestroy(); 
		
		Log.d(TAG, "onDestroy() ");
		try {
			socket.close();
		} catch (NullPointerException e) {
			Log.d(TAG,"onDestroy() - NullPointerException on s.close() - "+ e.getMessage());
		} catch (IOException e) {
			Log.d(TAG,"onDestroy() - IOException on s.close() - "+ e.getMessage());
		} catch (Exception e) {
			Log.d(TAG,"onDestroy() - Exception on s.close() - "+ e.getMessage());
		}
		 socket = null;
	}

	/**
	 * Builds a transfer from the CAP templates. With a number, NUMBER becomes the stripped number
	 * and CALLID becomes the given id, else bwCallId, else empty. Without a number and with
	 * exactly two calls, a consult transfer joins call 0 and call 1. Outside CAPStateReady,
	 * clients are only told the session is not connected.
	 */
	private void transferCall(String callId, String numberToTransferTo) {
		String callActionToSend = CAP.callActionXfer;
		Resources res = this.getResources();

		if (this.connectionState==ConnectionStates.CAPStateReady) {
			if (numberToTransferTo!=null && numberToTransferTo.length()>0) {
				Log.d(TAG,"transferActiveCall - "+PhoneNumberUtils.stripSeparators(numberToTransferTo)+" (" + numberToTransferTo+")");
				callActionToSend = callActionToSend.replace("NUMBER", PhoneNumberUtils.stripSeparators(numberToTransferTo));

				if (callId!=null && callId.length()>0) { //a call was specified, use its id
					callActionToSend=callActionToSend.replace("CALLID", callId);
				} else { // use activecall (or first in chain of calls)
					if (this.bwCallId!=null && this.bwCallId.length()>0) {
						callActionToSend=callActionToSend.replace("CALLID", this.bwCallId);
					} else {
						callActionToSend=callActionToSend.replace("CALLID", "");
					}
				}
				send(callActionToSend);
			} else {
				if ((activeCalls!=null) && (activeCalls.calls!=null) && (activeCalls.calls.size()==2)) {
					Log.d(TAG,"transferCall - XferConsult callid1: "+activeCalls.calls.get(0).callid+ "state: "+activeCalls.calls.get(0).bwState+"("+activeCalls.calls.get(0).remoteName+")");
					Log.d(TAG,"transferCall - XferConsult callid2: "+activeCalls.calls.get(1).callid+ "state: "+activeCalls.calls.get(1).bwState+"("+activeCalls.calls.get(1).remoteName+")");
					// Call 0 fills CALLID1 and call 1 fills CALLID2, in list order, whichever of
					// them is held.
					send(CAP.callActionXferConsult.replace("CALLID1",activeCalls.calls.get(0).callid).replace("CALLID2",activeCalls.calls.get(1).callid));
				} else {
					updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE,res.getString(R.string.bad_transfer_data));
				} 
			}
		} else {
			updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE,res.getString(R.string.not_connected));
		}
	}

	/**
	 * Starts a conference of exactly two calls, filling CALLID1 and CALLID2 with calls 0 and 1.
	 * Any other call count, or a session that is not Ready, only sends a status text.
	 */
	private void confStart() {
		Resources res = this.getResources();

		if (this.connectionState==ConnectionStates.CAPStateReady) {
			if ((activeCalls!=null) && (activeCalls.calls!=null) && (activeCalls.calls.size()==2)) {
				Log.d(TAG,"confStart - callid1: "+activeCalls.calls.get(0).callid+ "state: "+activeCalls.calls.get(0).bwState+"("+activeCalls.calls.get(0).remoteName+")");
				Log.d(TAG,"confStart - callid2: "+activeCalls.calls.get(1).callid+ "state: "+activeCalls.calls.get(1).bwState+"("+activeCalls.calls.get(1).remoteName+")");
				send(CAP.callActionConfStart.replace("CALLID1",activeCalls.calls.get(0).callid).replace("CALLID2",activeCalls.calls.get(1).callid));
			} else {
				updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE,res.getString(R.string.bad_confstart_data));
			} 
		} else {
			updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE,res.getString(R.string.not_connected));
		}
	}

	/**
	 * Works like transferCall with a number, but uses the voicemail template. A null number sends
	 * nothing and gives no feedback, while an empty one is sent with an empty NUMBER.
	 */
	private void transferCallToVM(String callId, String numberToTransferTo) {
		String callActionToSend = CAP.callActionXferVM;
		Resources res = this.getResources();

		if (this.connectionState==ConnectionStates.CAPStateReady) {
			if (numberToTransferTo!=null) {
				Log.d(TAG,"transferActiveCall - "+PhoneNumberUtils.stripSeparators(numberToTransferTo)+" (" + numberToTransferTo+")");
				callActionToSend = callActionToSend.replace("NUMBER", PhoneNumberUtils.stripSeparators(numberToTransferTo));

				if (callId!=null && callId.length()>0) { //a call was specified, use its id
					callActionToSend=callActionToSend.replace("CALLID", callId);
				} else { // use activecall (or first in chain of calls)
					if (this.bwCallId!=null && this.bwCallId.length()>0) {
						callActionToSend=callActionToSend.replace("CALLID", this.bwCallId);
					} else {
						callActionToSend=callActionToSend.replace("CALLID", "");
					}
				}
				send(callActionToSend);
			}

		} else {
			updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE,res.getString(R.string.not_connected));
		}
	}
	
	/**
	 * Places a call either by handing the number to the phone app or by sending CAP.callActionDial
	 * so the server calls the user back. The phone app is used only when Mobilenabling is
	 * assigned, Remote Office is not both assigned and active, the SIM operator code is 23801
	 * while not roaming (or the model name contains google_sdk), and CALL_PHONE is granted. A null
	 * or empty number does nothing.
	 */
	private void initiateCallBackTo(String number) {
		String callActionToSend = CAP.callActionDial;
		Resources res = this.getResources();

		if (number!=null && number.length()>0) {
			String numberToDial = PhoneNumberUtils.stripSeparators(number);

				// The TelephonyManager comes from capContext, so setContext must have run.
				TelephonyManager tm = (TelephonyManager) capContext.getSystemService(Context.TELEPHONY_SERVICE);
				Log.d(TAG, "initiateCallBackTo - SimOperator is "+tm.getSimOperator()+", roaming:"+tm.isNetworkRoaming());

				Log.d(TAG, "initiateCallBackTo -  activeCalls.calls.size() "+ activeCalls.calls.size());
				if (	db.isAssigned("Mobilenabling") 
						&& (	!db.isAssigned("Remote Office") 
						|| (db.isAssigned("Remote Office") && (db.isActive("Remote Office")==false)))
						&& ((tm.getSimOperator().equals("23801") && tm.isNetworkRoaming()==false) || (Build.MODEL.contains("google_sdk")))
						&& ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
						)
				{
					updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE,numberToDial);
					Intent dialIntent = new Intent("android.intent.action.CALL");
					dialIntent.setData(Uri.parse("tel:" + numberToDial));
					dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(dialIntent);
				} else {

					// The callback path needs CAPStateReady. In any other state, only the
					// not-connected text is sent.
					if (this.connectionState==ConnectionStates.CAPStateReady) {
						if (numberToDial!=null) {
							Log.d(TAG,"initiateCallBackTo - "+PhoneNumberUtils.stripSeparators(numberToDial)+" (" + numberToDial+")");
							send(callActionToSend.replace("NUMBER", PhoneNumberUtils.stripSeparators(numberToDial)));
						}

					} else {
						updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE,res.getString(R.string.not_connected));
					}
				}
		}
	}
	
	/**
	 * Redial is sent without a connection check. send drops it when the session is not in Login or
	 * Ready.
	 */
	private void initiateRedial() {
		send(CAP.callActionRedial);
	}
	
	/**
	 * Releases a whole conference or a lone call by sending one release per call. Otherwise it
	 * releases the last call in the list that is not held, and falls back to bwCallId when every
	 * call is held or none is known.
	 */
	private void releaseCall(String callId) {
		String callActionToSend = CAP.callAction.replace(CALLACTION,CALLACTION_RELEASE);
		String callActionReleased = null;

		// With a conference state set and calls A and B, two releases go out and the list is
		// emptied at once. With A active, B held and no conference, only A is released.
		if ((this.activeCalls.bwConferenceState!=null) || (this.activeCalls.calls.size()==1)){ // hang up whole meeting or one solitary call
			ArrayList<BroadWorksCall> callsToRelease = new ArrayList<BroadWorksCall>(this.activeCalls.calls); // cleared before the releases go out: the receiver's removal of a released call cannot meet the clear
			if ((this.activeCalls!=null) && (this.activeCalls.calls!=null)) this.activeCalls.calls.clear();
			for (BroadWorksCall call : callsToRelease) {
				send(CAP.callAction.replace(CALLACTION,CALLACTION_RELEASE).replace("CALLID", call.callid));
			}
		} else { // hang up active call, or if none active, use the current call id
			for (BroadWorksCall call : this.activeCalls.calls) {
				if (call.bwState != bwStates.held) {
					callActionReleased = CAP.callAction.replace(CALLACTION,CALLACTION_RELEASE).replace("CALLID", call.callid);
				}  
			}
			if (callActionReleased==null) {
				callActionReleased=CAP.callAction.replace(CALLACTION,CALLACTION_RELEASE).replace("CALLID", this.bwCallId);
			}
			send(callActionReleased);
		}
	}

	/**
	 * Sends the answer verb for the given call, or for bwCallId when none is given. SWITCH uses
	 * the same request on the held call.
	 */
	private void answerCall(String callId) {
		String callActionToSend = CAP.callAction.replace(CALLACTION,CALLACTION_ANSWER);

		if (callId!=null && callId.length()>0) {
			send(callActionToSend.replace("CALLID", callId));
		} else {
			send(callActionToSend.replace("CALLID", this.bwCallId));		
		}
	}

	/**
	 * Sends the hold verb for the given call, or for bwCallId when none is given.
	 */
	private void holdCall(String callId) {
		String callActionToSend = CAP.callAction.replace(CALLACTION,CALLACTION_HOLD);

		if (callId!=null && callId.length()>0) {
			send(callActionToSend.replace("CALLID", callId));
		} else {
			send(callActionToSend.replace("CALLID", this.bwCallId));		
		}
	}

	/**
	 * Fills the placeholders and writes the message as one line. USERID is replaced before USER
	 * because USER is a prefix of USERID; the other order would turn USERID into the username
	 * followed by ID. In any state other than Login or Ready the message is only logged, and a
	 * write failure is printed and otherwise ignored.
	 */
	public void send(String message) {

		if (this.connectionState==ConnectionStates.CAPStateReady || this.connectionState==ConnectionStates.CAPStateLogin) {
			try {
				// A new writer wraps the socket's stream on each call, buffers up to 8192 chars
				// and flushes on println.
				PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()), 8192),true);
				if (currentUserId!=null) message=message.replace("USERID", currentUserId);
				if (this.username !=null) message=message.replace("USER", this.username);
				if (this.bwApplicationId !=null) message=message.replace("APPLICATIONID", this.bwApplicationId);
				out.println(message); 
				Log.d(TAG, "send: " + message);		
			} catch (IOException e) {
				e.printStackTrace();
			} 
		} else {
			Log.d(TAG, "send - not connected - could not send: "+OCIClientUtil.extractCommandTypeFromCommand(OCIClientUtil.CAP_COMMAND,message));		
		}
	}

	/**
	 * Reads the socket in 1024-byte chunks until connected turns false, the server ends the stream
	 * or a read fails. Each complete document goes to msgReceived on this thread. On any exit the
	 * thread cancels the keepalive and marks the session not connected.
	 */
	class capReceiver implements Runnable {
		public void run() {
			String buffer = "";
			String msg;

			Log.d(TAG, "capReceiver.run() ");
			try {
				// The condition is checked only between reads, so a blocked read ends only when
				// data arrives or the socket is closed.
				while (connected) {
					Integer bytesRead = 0;
					byte[] bytes = new byte[1024];
					bytesRead = in.read(bytes);
					if (bytesRead<0) break; // the server closed the connection
					if (bytesRead>0) {
						String receivedString = new String(bytes,0,bytesRead,"ISO-8859-1"); // ISO-8859-1 so that æøå decode correctly
						buffer+=receivedString;

						// check that message is complete
						if (buffer.contains(BSDOC_BEGIN_TAG) && buffer.contains(BSDOC_END_TAG)) {
							// Several documents in one buffer are handled in turn, and a partial
							// one stays for the next read. position is the index just past the end
							// tag. With the 20-character tag at index 100, the message is
							// characters 0 to 119 and the remainder begins at index 121.
							while (buffer.indexOf(BSDOC_END_TAG)>0) {

								Integer position = buffer.indexOf(BSDOC_END_TAG) + BSDOC_END_TAG.length();
								msg = buffer.substring(0,position);							

								if (position<buffer.length()) {
									buffer=buffer.substring(buffer.indexOf(BSDOC_END_TAG)+BSDOC_END_TAG.length()+1,buffer.length());
								} else {
									buffer="";
								}
								if (msg!=null && msg.length()>0) msgReceived(msg);
							}
						}
					}

				}
			} catch (IOException e) {
				Log.e(TAG, "capReceiver - IOException - "+e.getMessage());

				// Exception messages containing Socket or closed are only logged. Others reach
				// clients as a settings error that names the host.
				connected=false;
				connectionState=ConnectionStates.CAPStateNotConnected;
				if (!e.getMessage().contains("Socket") && !e.getMessage().contains("closed")) updateActivitiesWithResult(Messages.MSG_SETTINGS_ERROR,String.format(getString(R.string.IOException_error),hostname,e.getMessage()));
			} catch (NullPointerException e) {
				Log.e(TAG, "capReceiver - NullPointerException - "+e.getMessage());

				connected=false;
				connectionState=ConnectionStates.CAPStateNotConnected;
				updateActivitiesWithResult(Messages.MSG_SETTINGS_ERROR,String.format(getString(R.string.IOException_error),hostname,e.getMessage()));
			}
			if (timer!=null) timer.cancel();
			timer = null;
			Log.d(TAG, "capReceiver.run() ended");
			connected=false;
			connectionState=ConnectionStates.CAPStateNotConnected;
		}
	}

	/**
	 * Returns the display name of a matching contact, the last one when several match. The number
	 * comes back unchanged when nothing matches or READ_CONTACTS is not granted.
	 */
	private String lookupPhoneNumber(String phoneNumber) {
		Log.d(TAG,"lookupPhoneNumber:"+phoneNumber);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
				== PackageManager.PERMISSION_GRANTED) {
			String[] projection = new String[] {
					ContactsContract.Contacts.DISPLAY_NAME};
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
			Cursor c=this.getContentResolver().query(uri, projection, null, null, null);
			while(c.moveToNext()){
				phoneNumber = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			}
			c.close();
			}
		return phoneNumber;
	}

	/**
	 * Handles a closing tag using the text collected since its opening tag and the command type of
	 * the current message. Each command type reads only its own element names, so a state element
	 * inside a profileUpdate changes nothing.
	 */
	private void processEndElement(XmlPullParser parser) {

		// The nonce of responseAuthentication is kept so msgReceived can sign the register request
		// with it.
		if (this.bwCommand.equals("responseAuthentication")) {
			if (parser.getName().equals("nonce")) {
				this.bwNonce = this.currentStringValue;
			}			
		}

		if (this.bwCommand.equals(CAP.CMD_PROFILE_UPDATE)) {
			
			// dnd, ro, cfa and simring follow one rule. Empty text marks the service not assigned,
			// and any text marks it assigned. CAP.ON also marks it active, and any other text
			// marks it inactive.
			if (parser.getName().equals("dnd")) {
				if (this.currentStringValue!=null && this.currentStringValue.length()>0) {
					db.setAttributeValue("Do Not Disturb", "isAssigned","true");
					if (this.currentStringValue.equals(CAP.ON)) {
						db.setAttributeValue("Do Not Disturb", "isActive","true");
					} else {
						db.setAttributeValue("Do Not Disturb", "isActive","false");
					}	
				} else {
					db.setAttributeValue("Do Not Disturb", "isAssigned", "false");
				}
			}

			if (parser.getName().equals("ro")) {
				if (this.currentStringValue!=null && this.currentStringValue.length()>0) {
					db.setAttributeValue("Remote Office", "isAssigned","true");
					if (this.currentStringValue.equals(CAP.ON)) {
						db.setAttributeValue("Remote Office", "isActive","true");
					} else {
						db.setAttributeValue("Remote Office", "isActive","false");
					}
				} else {
					db.setAttributeValue("Remote Office", "isAssigned", "false");
				}
			}
			
			if (parser.getName().equals("cfa")) {
				if (this.currentStringValue!=null && this.currentStringValue.length()>0) {
					db.setAttributeValue("Call Forwarding Always", "isAssigned","true");
					if (this.currentStringValue.equals(CAP.ON)) {
						db.setAttributeValue("Call Forwarding Always", "isActive","true");
					} else {
						db.setAttributeValue("Call Forwarding Always", "isActive","false");
					}
				} else {
					db.setAttributeValue("Call Forwarding Always", "isAssigned", "false");
				}
			}
			
			// acdState and cpe are stored only when non-empty, so an empty element keeps the
			// earlier DB value.
			if (parser.getName().equals("acdState")) {
				if (this.currentStringValue!=null && this.currentStringValue.length()>0) {
					db.setAttributeValue("Call Center", "agentACDState",this.currentStringValue);
				}
			}
			
			if (parser.getName().equals("cpe")) {
				if (this.currentStringValue!=null && this.currentStringValue.length()>0) {
					db.setAttributeValue("CommPilot Express", "profile",this.currentStringValue);
				}
			}
			
			// The user's own number, shown in the status line while a broadWorksOriginator call is
			// alerting.
			if (parser.getName().equals("phone")) {
				this.bwMyPhoneNumber = this.currentStringValue;
			}
			
			// Any text marks call logs assigned, and empty text marks them not assigned.
			if (parser.getName().equals("callLogs")) {
				if (this.currentStringValue!=null && this.currentStringValue.length()>0) {
					db.setAttributeValue("Basic Call Logs", "isAssigned","true");
				} else {
					db.setAttributeValue("Basic Call Logs", "isAssigned","false");
				}
			}
			
			// callTransfer, threeWayCall and nWayCall count as assigned only when the text equals
			// CAP.ON. Empty or any other text marks them not assigned.
			if (parser.getName().equals("callTransfer")) {
				if (this.currentStringValue!=null && this.currentStringValue.length()>0 && this.currentStringValue.equals(CAP.ON)) {
					db.setAttributeValue("Call Transfer", "isAssigned","true");
				} else {
					db.setAttributeValue("Call Transfer", "isAssigned","false");
				}
			}
			
			if (parser.getName().equals("threeWayCall")) {
				if (this.currentStringValue!=null && this.currentStringValue.length()>0 && this.currentStringValue.equals(CAP.ON)) {
					db.setAttributeValue("Three-Way Call", "isAssigned","true");
				} else {
					db.setAttributeValue("Three-Way Call", "isAssigned","false");
				}
			}
			
			if (parser.getName().equals("nWayCall")) {
				if (this.currentStringValue!=null && this.currentStringValue.length()>0 && this.currentStringValue.equals(CAP.ON)) {
					db.setAttributeValue("N-Way Call", "isAssigned","true");
				} else {
					db.setAttributeValue("N-Way Call", "isAssigned","false");
				}
			}
			
			if (parser.getName().equals("simring")) {
				if (this.currentStringValue!=null && this.currentStringValue.length()>0) {
					db.setAttributeValue("Simultaneous Ring Personal", "isAssigned","true");
					if (this.currentStringValue.equals(CAP.ON)) {
						db.setAttributeValue("Simultaneous Ring Personal", "isActive","true");
					} else {
						db.setAttributeValue("Simultaneous Ring Personal", "isActive","false");
					}
				} else {
					db.setAttributeValue("Simultaneous Ring Personal", "isAssigned", "false");
				}
			}
			
			// The presence of this element, with any text, marks the profileUpdate as the initial
			// one. msgReceived then skips OCISession.read().
			if (parser.getName().equals(CAP.INITIAL_UPDATE)) {
				CAPSession.initialUpdate = true;
			}
		}
		


		if (this.bwCommand.equals(CAP.CMD_SESSION_UPDATE)) {
			if (parser.getName().equals("offHook")) { 
				// offHook is true only when the text equals CAP.TRUE. It is stored both statically
				// and on activeCalls so that clients see it.
				CAPSession.bwOffHook = this.currentStringValue.equals(CAP.TRUE);
				this.activeCalls.offHook = this.currentStringValue.equals(CAP.TRUE);
			}
			
		}

		if (this.bwCommand.equals(CAP.CMD_CALL_UPDATE)) {
			if (parser.getName().equals("state")) {
				// state and personality are numbers used as ordinals into the enums, so a value of
				// 2 selects the third constant. A value that fails to parse becomes 0 and
				// therefore selects the first constant.
				bwState = bwStates.values()[parse(this.currentStringValue)];
			}
			if (parser.getName().equals("releaseCause")) bwReleaseCause = parse(this.currentStringValue);
			if (parser.getName().equals("personality")) bwPersonality = bwPersonalities.values()[parse(this.currentStringValue)]; // originator destination
			
			if (parser.getName().equals("remoteName")) this.bwRemoteName = this.currentStringValue;
			if (parser.getName().equals("remoteNumber")) this.bwRemoteNumber = this.currentStringValue;
			if (parser.getName().equals("redirectFromName")) {
				this.bwRedirectFromName = this.currentStringValue;
			}
			if (parser.getName().equals("redirectFromNumber")) this.bwRedirectFromNumber = this.currentStringValue;
			if (parser.getName().equals("redirectFromReason")) this.bwRedirectFromReason = this.currentStringValue;
			
			// Times are parsed as longs. When missing or unparsable they stay 0, as reset at the
			// command start.
			if (parser.getName().equals("callStartTime")) {
				this.callStartTime = parse_long(this.currentStringValue);
			}

			if (parser.getName().equals("callAnswerTime")) this.callAnswerTime = parse_long(this.currentStringValue);
		}
	}

	/**
	 * Returns 0 when the text is null or not a decimal long, after logging the failure. Callers
	 * cannot tell a real 0 from a failed parse.
	 */
	private long parse_long(String string) {
		long result = 0;
		try {
			Log.d(TAG, "parse ("+string+")");
			result = Long.parseLong(string);
		} catch (Exception e) {
			Log.e(TAG, "parse ("+string+") failed, exception message: " + e.getMessage());
		}
		return result;
	}

	
	/**
	 * Returns 0 when the text is null or not a decimal int, after logging the failure. For state
	 * and personality this selects the first enum constant.
	 */
	private int parse(String string) {
		int result = 0;
		try {
			Log.d(TAG, "parse ("+string+")");
			result = Integer.parseInt(string);
		} catch (Exception e) {
			Log.e(TAG, "parse ("+string+") failed, exception message: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Handles an opening tag. It resets the text collector, and on a command element it records
	 * the commandType and resets the per-command fields. It then reads the attributes that carry
	 * ids, conference state and causes for the current command type.
	 */
	private void processStartElement(XmlPullParser parser) {

		// Initialise the string that will accumulate the <element> tag data
		this.currentStringValue="";

		if (parser.getName().equals(CAP.COMMAND)) {
			this.bwCommand="";
			for (Integer i=0;i<parser.getAttributeCount();i++) {
				if (parser.getAttributeName(i).equals("commandType")) {
					this.bwCommand = parser.getAttributeValue(i);
				}
			}
			// special handling for events
			if (this.bwCommand.equals(CAP.CMD_CALL_UPDATE)) {
				// Resets the remote name, redirect fields and times so an update without them does
				// not inherit them from the previous call. State, personality, release cause and
				// remote number are not reset.
				this.bwRemoteName = null;
				this.bwRedirectFromName = null;
				this.bwRedirectFromNumber = null;
				this.bwRedirectFromReason = null;
				this.callStartTime = 0;
				this.callAnswerTime = 0;
			}
			if (this.bwCommand.equals(CAP.CMD_PROFILE_UPDATE)) {
				// initialUpdate starts false for each profileUpdate and becomes true only if the
				// initial-update element closes.
				CAPSession.initialUpdate = false;
			}
			
			if (this.bwCommand.equals(CAP.CMD_SESSION_UPDATE)) {
				// Clears the conference state. It is set again only if the message carries a
				// conference element with a conferenceState attribute.
				this.bwConferenceState=null;
				activeCalls.bwConferenceState=this.bwConferenceState;
			}
		}

		if (this.bwCommand.equals(CAP.CMD_REGISTER_RESPONSE) && parser.getName().equals("user")) {
			currentUserId=null;
			// Stops at the first userUid attribute. A user element without one leaves
			// currentUserId null.
			for (Integer i=0;i<parser.getAttributeCount()&&currentUserId==null;i++) {
				if (parser.getAttributeName(i).equals("userUid")) {
					this.currentUserId = parser.getAttributeValue(i);
				}
			}
			if (this.currentUserId!=null) Log.d(TAG, "userUid: "+this.currentUserId);					
		}

		if (this.bwCommand.equals(CAP.CMD_UNREGISTER) && parser.getName().equals("user")) {
			this.bwUserLogoutReason=null;
			for (Integer i=0;i<parser.getAttributeCount();i++) {
				if (parser.getAttributeName(i).equals("userLogoutReason")) {
					this.bwUserLogoutReason = parser.getAttributeValue(i);
				}
			}
			if (this.bwUserLogoutReason!=null) Log.e(TAG, "userLogoutReason: "+this.bwUserLogoutReason);					
		}	

		// Any element of a callUpdate with a callId attribute sets bwCallId and adds that id to
		// activeCalls when it is new. The last such attribute in the message wins.
		if (this.bwCommand.equals(CAP.CMD_CALL_UPDATE)) {
			for (Integer i=0;i<parser.getAttributeCount();i++) {
				if (parser.getAttributeName(i).equals("callId")) {
					this.bwCallId = parser.getAttributeValue(i);
					if (activeCalls.findCallId(bwCallId) ==null) {
						activeCalls.addCallId(bwCallId);
					}
				}
			}		
		}

		if (this.bwCommand.equals(CAP.CMD_SESSION_UPDATE) && parser.getName().equals("conference")) {
			for (Integer i=0;i<parser.getAttributeCount();i++) {
				Log.d(TAG, parser.getName()+" - "+ parser.getAttributeName(i)+" = "+ parser.getAttributeValue(i));
				if (parser.getAttributeName(i).equals("conferenceState")) {
					this.bwConferenceState = parser.getAttributeValue(i);
					activeCalls.bwConferenceState = this.bwConferenceState;
				}
			}		
		}
		
		// A failure element in any message sets bwFailureCause, which makes msgReceived close the
		// connection. The cause is reset only here, when a failure element opens, and in
		// connectSocket.
		if (parser.getName().equals("failure")) {
			this.bwFailureCause=null;
			for (Integer i=0;i<parser.getAttributeCount();i++) {
				if (parser.getAttributeName(i).equals("failureCause")) {
					this.bwFailureCause = parser.getAttributeValue(i);
				}
			}
			if (this.bwFailureCause!=null) Log.e(TAG, "failureCause: "+this.bwFailureCause);					
	}

	}

	/**
	 * Parses one complete document and then acts on its command type. A failure closes the
	 * session, responseAuthentication signs the nonce, registerResponse makes the session ready
	 * and starts the keepalive, and unRegister marks it not connected. callUpdate updates the
	 * calls and clients, sessionUpdate reacts to a hang-up and profileUpdate refreshes the
	 * profile. A parse error is only logged, and fields set before the error are still acted on.
	 */
	public void msgReceived(String message) {
		Log.d(TAG, "msgReceived: " + message);
		Resources res = this.getResources();

		try {
			// A new namespace-aware pull parser is made for each message. START_DOCUMENT clears
			// bwCommand and the text collector.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(message));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT){
				if(eventType == XmlPullParser.START_DOCUMENT) {
					this.bwCommand="";
					this.currentStringValue="";
				} else if(eventType == XmlPullParser.END_DOCUMENT) {
					Log.d(TAG, "End document");
				} else if(eventType == XmlPullParser.START_TAG) {
					processStartElement(parser);
				} else if(eventType == XmlPullParser.END_TAG) {
					processEndElement(parser);
				} else if(eventType == XmlPullParser.TEXT) {
					// tag text may arrive in several events; only the last one is kept
					this.currentStringValue = parser.getText();
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, "XmlPullParserException - "+e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "IOException - "+e.getMessage());
		}

		// A failure cause, from this message or an earlier one in the session, marks the session
		// not connected, shows the cause text to clients and closes the socket.
		if (this.bwFailureCause!=null) {
			connectionState = ConnectionStates.CAPStateNotConnected;
			updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE,this.bwFailureCause);
			this.closeConnection();
		} else {
			if (this.bwCommand.equals("responseAuthentication")) {
				Log.d(TAG,"msgReceived: " + this.bwCommand);	

				// send registerRequest signed with the nonce
				this.bwNonce=this.bwNonce.trim();
				this.password=this.password.trim();
				if (this.bwNonce.length()>0) {
					// The signature is the MD5 of the nonce, a colon and the SHA digest of the
					// trimmed password. For example, nonce abc gives md5("abc:" + sha(password)),
					// which replaces SIGNEDPASSWORD.
					String shaPassword = OCIClientUtil.shaMessageDigest(this.password);

					String signedPassword=OCIClientUtil.md5MessageDigest(this.bwNonce+":"+shaPassword);

					send(CAP.registerRequest.replace("SIGNEDPASSWORD",signedPassword));
				} else {
					// An empty nonce calls db.resetOwner() and leaves the session in
					// CAPStateNotVerified without closing the socket.
					this.connectionState = ConnectionStates.CAPStateNotVerified;
					Log.e(TAG, "msgReceived: responseAuthentication with no nonce is not good - something is rotten - msg:"+message);	
					db.resetOwner();
				}
			} else {
				if (this.bwCommand.equals("registerResponse")) {
					Log.d(TAG,"msgReceived: " + this.bwCommand);	
					// The session becomes Ready first, which lets the call actions and the
					// keepalive task send.
					this.connectionState = ConnectionStates.CAPStateReady;
					send(CAP.acknowledgement.replace("MESSAGENAME","registerResponse"));
					updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE,res.getString(R.string.connected));

					// Each registerResponse creates a Timer that sends infoRequest every 29000 ms.
					// The task skips sending outside Ready but keeps running until the timer is
					// cancelled.
					timer = new Timer();
					timer.scheduleAtFixedRate(new TimerTask() {

						@Override
						public void run() {
							if (connectionState==ConnectionStates.CAPStateReady) {
								Log.d(TAG, "TimerTask.run() - connected==true");	
								send(CAP.infoRequest);
							} else {
								Log.e(TAG, "TimerTask.run() - connected!=true, connectionState:"+connectionState);	
							}

						} 		
					}, KEEPALIVE_INTERVAL, KEEPALIVE_INTERVAL); 
				} else {
					// A server unRegister stops the keepalive and shows not connected, but leaves
					// the socket open for the receiver.
					if (this.bwCommand.equals("unRegister")) {
						if (timer!=null) timer.cancel();
						timer = null;
						this.connectionState = ConnectionStates.CAPStateNotConnected;
						Log.e(TAG, "msgReceived: unRegister - disconnected by server");
						updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE,res.getString(R.string.not_connected));
					} else {
						if (this.bwCommand.equals(CAP.CMD_CALL_UPDATE)) {
							// A missing number is shown as the unknown text. A missing name is
							// looked up among the contacts, and the number itself is used when no
							// contact matches.
							if (bwRemoteNumber==null || bwRemoteNumber.length()==0) {
								bwRemoteNumber = res.getString(R.string.unknown);
							}
							if (bwRemoteName== null || bwRemoteName.length()==0) {
								bwRemoteName = lookupPhoneNumber(bwRemoteNumber);
							}
							Log.d(TAG,"msgReceived: callUpdate name:"+bwRemoteName+" number: "+bwRemoteNumber+" bwState:"+bwState+" bwPersonality:"+bwPersonality);

							String statusLine="";
							String actionLine="";

							// processStartElement has already added new ids to activeCalls, so
							// this normally finds an entry. Otherwise a new object is built, which
							// addReplaceCall stores in the live branch.
							BroadWorksCall callUpdate=activeCalls.findCallId(bwCallId);
							if (callUpdate==null) {
								callUpdate=new BroadWorksCall();
								callUpdate.callid=bwCallId;
							} 
							callUpdate.bwPersonality=bwPersonality;
							callUpdate.bwReleaseCause=bwReleaseCause;
							callUpdate.bwState=bwState;
							callUpdate.remoteName=bwRemoteName;
							callUpdate.remoteNumber=bwRemoteNumber;
							callUpdate.bwRedirectFromName=bwRedirectFromName;
							callUpdate.bwRedirectFromNumber=bwRedirectFromNumber;
							callUpdate.bwRedirectFromReason=bwRedirectFromReason;
							callUpdate.callStartTime=this.callStartTime;
							callUpdate.callAnswerTime=this.callAnswerTime;


							// live call
							if (bwState!=bwStates.released && bwState!=bwStates.detached) {
								updateActivities(MSG_SHOWINCALL);

								// A broadWorksOriginator call that is alerting shows the user's
								// own number as the one being called.
								if ((bwPersonality==bwPersonalities.broadWorksOriginator) && bwState==bwStates.alerting) {
									actionLine=String.format(res.getString(R.string.initate_call_back_to),bwRemoteNumber);
									statusLine=String.format(res.getString(R.string.calling),this.bwMyPhoneNumber);

									if (activeCalls.calls.size()==2) {
										// if two calls are received in the activeCalls.calls array, place other call on hold when incoming call is answered.					
										if (activeCalls.calls.get(0).callid.equals(bwCallId)) {
											holdCall(activeCalls.calls.get(1).callid);
										} else {
											holdCall(activeCalls.calls.get(0).callid);
										}
										// second call is answered by calling CAP.callAction again with a new callid
										answerCall(bwCallId);
									}

								}
								// For originator, active gives connected-to with the remote
								// number, and any other live state gives calling.
								if (bwPersonality==bwPersonalities.originator) {	
									if (bwState==bwStates.active) {
										statusLine=String.format(res.getString(R.string.connected_to),this.bwRemoteNumber);
										actionLine=res.getString(R.string.call_status_in_a_call);
									} else {
										statusLine=String.format(res.getString(R.string.calling),this.bwRemoteNumber);
										actionLine=String.format(res.getString(R.string.outgoing_call_to),this.bwRemoteNumber);
									}
								}
								// For destination, the incoming text prefers the name over the
								// number, and a redirect reason adds a redirected-from line, again
								// name before number. An active call replaces both lines with
								// connected-to and incoming-from.
								if (bwPersonality==bwPersonalities.destination) {
									if (bwRemoteName!=null && bwRemoteName.length()>0) {
										statusLine = String.format(res.getString(R.string.incoming_call_from),bwRemoteName);
									} else {
										statusLine = String.format(res.getString(R.string.incoming_call_from),bwRemoteNumber);									
									}

									if (bwRedirectFromReason!=null) {
										if (bwRedirectFromName!=null) {
											actionLine = String.format(res.getString(R.string.call_redirected_from),bwRedirectFromName,bwRedirectFromReason);
										} else {
											actionLine = String.format(res.getString(R.string.call_redirected_from),bwRedirectFromNumber,bwRedirectFromReason);											
										}
									}

									if (bwState==bwStates.active) {
										if (bwRemoteName!=null && bwRemoteName.length()>0) {
											statusLine = String.format(res.getString(R.string.connected_to),bwRemoteName);
										} else {
											statusLine = String.format(res.getString(R.string.connected_to),bwRemoteNumber);									
										}
										actionLine=String.format(res.getString(R.string.incoming_call_from),this.bwRemoteNumber);
									}
								}
								// Status and action travel with activeCalls, so each client gets
								// the texts together with the list.
								activeCalls.action = actionLine;
								activeCalls.status = statusLine;
								activeCalls.addReplaceCall(callUpdate);
								updateActivitiesWithActiveCalls();
								updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE,actionLine);
							} else {
								// released state - terminate call_id inside activecalls.

								String laststatus = res.getString(R.string.connected);
								// releaseCauses is indexed by the cause number. Cause 0, or a
								// cause at or beyond the array length, keeps the plain connected
								// text, so with 10 entries only causes 1 to 9 pick an entry. For a
								// broadWorksOriginator call the text names the failed callback
								// instead.
								String causes[] = getResources().getStringArray(R.array.releaseCauses);

								if (bwReleaseCause>0 && causes!=null && bwReleaseCause<causes.length) {
									laststatus = String.format(res.getString(R.string.connected_laststatus),causes[bwReleaseCause]);
									if (bwPersonality==bwPersonalities.broadWorksOriginator) {
										if (callUpdate.remoteNumber!=null) {
											laststatus=String.format(res.getString(R.string.callback_call_to_failed),callUpdate.remoteNumber, causes[bwReleaseCause]);
										} else {
											laststatus=String.format(getString(R.string.callback_call_failed),callUpdate.remoteNumber,causes[bwReleaseCause]);
										}
									}
								}
							
								// Only this call is removed. The keypad is shown once no call is
								// left, and the remaining list is always sent.
								activeCalls.removeCallId(bwCallId);
								if (activeCalls.calls.size()<1) {
									// when all calls are removed, finish
									updateActivitiesWithResult(MSG_SHOWKEYPAD,laststatus);
								}
								updateActivitiesWithActiveCalls();
							}
							// Sent for every callUpdate. For a released call, statusLine is still
							// the empty string.
							updateActivitiesWithResult(MSG_CAP_STATUS_UPDATE,statusLine);
						} else {
							if (this.bwCommand.equals(CAP.CMD_SESSION_UPDATE)) {
								Log.d(TAG,"msgReceived: " + this.bwCommand);

								if (CAPSession.bwOffHook==false) {
									// received a HungUp
									OCISession.readCalllog();
									updateActivities(MSG_SHOWKEYPAD);
								}
							} else {
								if (this.bwCommand.equals(CAP.CMD_PROFILE_UPDATE)) {
									updateActivities(MSG_PROFILE_UPDATE);
									// Only a non-initial profile update triggers
									// OCISession.read(). The initial one only notifies clients.
									if (CAPSession.initialUpdate==false) {
										Log.d(TAG,"msgReceived: profileUpdate, initialUpdate=no");
										OCISession.read();
									} else {
										Log.d(TAG,"msgReceived: profileUpdate, initialUpdate=yes");
									}
								} else {
									Log.d(TAG,"msgReceived: " + this.bwCommand+" message was:"+message);
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Runs on its own thread and builds a socket, either plain or TLS with a provider-dependent
	 * trust setup. It connects with OCISession.CONNECTION_TIMEOUT and checks the host name for
	 * TLS. It then starts capReceiver and sends registerAuthentication. A failure leaves connected
	 * false and the state NotVerified, and tells clients why.
	 */
	class connectSocket implements Runnable {

		public void run() {
			Log.d(TAG, "connectSocket.run("+hostname+", "+String.valueOf(port)+") ");
			// This socket is replaced below on both the TLS and the plain path before connecting.
			socket = new Socket();
			SocketAddress addr = new InetSocketAddress(hostname,port);
			Resources res=CAPSession.this.getResources();

			connectionState = ConnectionStates.CAPStateConnecting;
			try {
				connectionState = ConnectionStates.CAPStateConnecting;

				InetSocketAddress addr2 = new InetSocketAddress(hostname,port);

				if (useSSL) {
					SocketFactory sslSocketFactory =null;

					// CAP + KPN on Android < 6: trust the chain certs bundled in assets
					if (Build.VERSION.SDK_INT<23 && CAPSession.this.providerName.startsWith("kpn") && CAPSession.this.hostname.endsWith("kpn.net")) {
						try {
							// Each listed asset becomes one trusted certificate, stored under the
							// alias ca0 or ca1 in an empty in-memory KeyStore that is passed to
							// CustomTrustManager. Any failure in loading or setup falls back to
							// the default TLS factory.
							String cacertsFilename[] = {"StaatderNederlanden-G3-RootCA-G3.cer","StaatderNederlanden_RootCA-G2.cer"};
							KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
							trustStore.load(null, null);

							for (Integer i=0;i<cacertsFilename.length;i++) {
								Certificate ca = null;
								CertificateFactory cf = CertificateFactory.getInstance("X.509");
								InputStream caInput = capContext.getAssets().open(cacertsFilename[i]);
								try {
									ca = cf.generateCertificate(caInput);
									Log.d(TAG, cacertsFilename[i]+" loaded - "+"getSubjectDN()="+((X509Certificate)ca).getSubjectDN());
								} finally {
									caInput.close();
								}
								trustStore.setCertificateEntry("ca"+String.valueOf(i), ca);
							}

							Log.d(TAG,"trustStore.size()="+trustStore.size());
							TrustManager []trustManagers=new TrustManager[] {new CustomTrustManager(trustStore)};
							SSLContext sc = SSLContext.getInstance("TLS");
							sc.init(null, trustManagers, null);
							sslSocketFactory= sc.getSocketFactory();
						} catch (Exception e) {
							Log.d(TAG, "TrustManager screwup: "+e.getMessage());
							sslSocketFactory = SSLSocketFactory.getDefault();
						}
					} else if (CAPSession.this.providerName.equals("vodafone") && sp.getBoolean("use_hardcoded_ssl_certificate", false) && Build.VERSION.SDK_INT <21){
						try {
							SSLContext sslcontext = SSLContext.getInstance("TLS");
							sslcontext.init(null, new TrustManager[]{localTrustmanager}, new SecureRandom());
							sslSocketFactory= sslcontext.getSocketFactory();
						} catch (Exception e) {
							Log.d(TAG, "TrustManager screwup: "+e.getMessage());
							sslSocketFactory = SSLSocketFactory.getDefault();
						}


					} else if (CAPSession.this.providerName.equals("tele2") && sp.getBoolean("use_hardcoded_ssl_certificate", false)) {

						try {

							// Load the CA from the assets
							CertificateFactory cf = CertificateFactory.getInstance("X.509");
							InputStream caInput = null;
							Certificate ca = null;

							String filename = "COMODOHigh-AssuranceSecureServerCA.crt";
							Log.d(TAG, "TrustManager opening: "+filename);
							caInput = capContext.getAssets().open(filename);

							try {
								ca = cf.generateCertificate(caInput);
								Log.d(TAG, "ca=" + ((X509Certificate) ca).getSubjectDN());
							} finally {
								caInput.close();
							}

							// Create a KeyStore containing our trusted CAs
							KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
							keyStore.load(null, null);
							keyStore.setCertificateEntry("ca", ca);

							// Create a TrustManager that trusts the CAs in our KeyStore
							String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
							TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
							tmf.init(keyStore);

							// Create an SSLContext that uses our TrustManager
							SSLContext	context = SSLContext.getInstance("TLS");
							context.init(null, tmf.getTrustManagers(), null);
							sslSocketFactory= context.getSocketFactory();
						} catch (Exception e) {
							Log.d(TAG, "TrustManager screwup: "+e.getMessage());
							sslSocketFactory = SSLSocketFactory.getDefault();
						}
					} else { // not KPN, vodafone or tele2
						sslSocketFactory = SSLSocketFactory.getDefault();
					}

					// The socket is created unconnected, so cipher suites can be set before the
					// handshake.
					SSLSocket sslsocket =(SSLSocket)sslSocketFactory.createSocket();

					if (CAPSession.beta) {
						// activate all supported strong ciphers, implicitly ignoring the non-supported ones
						sslsocket.setEnabledCipherSuites(OCISession.strongCipherSuites(sslsocket));
					}

					// Some provider names, and hosts matched by an OCISession check, also get the
					// strong cipher list on SDK 21 and later, whatever beta is.
					if ((CAPSession.this.providerName.equals("onexs")||CAPSession.this.providerName.equals("tele2")||CAPSession.this.providerName.equals("routit")||OCISession.isHostedByRoutIT(capContext)) && android.os.Build.VERSION.SDK_INT >= 21) {
							sslsocket.setEnabledCipherSuites(OCISession.strongCipherSuites(sslsocket));
						Log.d(TAG, "lazy dutch mode and sdk level=" + android.os.Build.VERSION.SDK_INT+", enabled strong ciphers suites - "+ Arrays.toString(sslsocket.getEnabledCipherSuites()));
						}

					socket = sslsocket;
					socket.connect(addr2, OCISession.CONNECTION_TIMEOUT);
				} else {
					socket = new Socket();
					socket.connect(addr2,OCISession.CONNECTION_TIMEOUT);
				}

				if (useSSL) {
					// the certificate must name the configured host, as OCISession checks it
					if (!new StrictHostnameVerifier().verify(hostname, ((SSLSocket)socket).getSession())) {
						// On a name mismatch the socket is closed and an
						// SSLPeerUnverifiedException is thrown. It is an IOException whose message
						// contains neither Socket nor closed, so the handler below shows it to
						// clients as a settings error.
						socket.close();
						throw new SSLPeerUnverifiedException("Could not verify hostname "+hostname);
					}
					Log.d(TAG, "SSL connected to "+((SSLSocket)socket).getSession().getPeerHost()+" ---- saying hello now");
				} else {
					Log.d(TAG, "connected - saying hello now");
				}

				in = socket.getInputStream();				
				out = socket.getOutputStream();


				// connected must be true before the receiver starts, because its loop runs only
				// while it is true. The state passes through Connected to Login, the first state
				// in which send writes.
				CAPSession.connected = true;
				connectionState=ConnectionStates.CAPStateConnected;

				connectionState=ConnectionStates.CAPStateLogin;

				// Each connection starts with an empty call list and drops the calls of an earlier
				// session.
				activeCalls = new ActiveCalls();
				activeCalls.calls = new ArrayList<BroadWorksCall>(); 

				Runnable worker = new capReceiver();
				receiver_thread = new Thread(worker);
				receiver_thread.start();

				// The nonce and failure cause are cleared before registerAuthentication, so the
				// reply is judged only on what the server sends now.
				bwNonce="";
				bwFailureCause=null;
				send(CAP.registerAuthentication);

			} catch (SocketTimeoutException e) {
				// Every connect failure sets CAPStateNotVerified rather than NotConnected. A
				// timeout reports both host and port.
				connected=false;
				connectionState=ConnectionStates.CAPStateNotVerified;
				Log.e(TAG, "connectSocket.run() - SocketTimeoutException("+hostname+") - "+e.getMessage());
				updateActivitiesWithResult(Messages.MSG_SETTINGS_ERROR,String.format(res.getString(R.string.timeout_connecting),hostname,port));
			} catch (UnknownHostException e) {
				connected=false;
				connectionState=ConnectionStates.CAPStateNotVerified;
				Log.e(TAG, "connectSocket.run() - UnknownHostException("+hostname+") - "+e.getMessage());
				updateActivitiesWithResult(Messages.MSG_SETTINGS_ERROR,String.format(res.getString(R.string.UnknownHostException_error),hostname,e.getMessage()));
			} catch (IOException e) {
				connected=false;
				connectionState=ConnectionStates.CAPStateNotVerified;
				Log.e(TAG, "connectSocket.run() - IOException("+hostname+") - "+e.getMessage());
				if (!e.getMessage().contains("Socket") && !e.getMessage().contains("closed")) updateActivitiesWithResult(Messages.MSG_SETTINGS_ERROR,String.format(res.getString(R.string.IOException_error),hostname,e.getMessage()));
			}
		} // thread

		// this is from connectSocket
		public void disconnect() {
			// Closes the socket, cancels the keepalive, marks the session not connected and
			// unregisters receiverInUse if one is set.
			Log.d(TAG, "connectSocket.disconnect()");	
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "connectSocket.disconnect() - IOException() - "+ e.getMessage());
			}
			if (timer!=null) timer.cancel();
			timer = null;
			connected=false;
			connectionState=ConnectionStates.CAPStateNotConnected;
			if (receiverInUse!=null) {
				unregisterReceiver(receiverInUse);
				receiverInUse = null;
			}
		}
	}


	/**
	 * Passes both client and server checks to platformTrustManager(), so it accepts what the
	 * system default trust store accepts. A fresh platform manager is looked up on each call.
	 */
	TrustManager localTrustmanager = new X509TrustManager()
	{
		@Override
		public void checkClientTrusted(X509Certificate[] certificates, String authType)
				throws CertificateException
		{
			Log.d(TAG, "checkClientTrusted");
			// clientKey certificate is checked by the platform's default trust manager
			platformTrustManager().checkClientTrusted(certificates, authType);
		}
		@Override
		public void checkServerTrusted(X509Certificate[] certificates, String authType)
				throws CertificateException
		{
			// serverKey certificate is checked by the platform's default trust manager
			Log.d(TAG, "checkServerTrusted");  
			platformTrustManager().checkServerTrusted(certificates, authType);
		}
		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			Log.d(TAG, "localTrustmanager");
			try {
				// When no platform trust manager can be obtained, the accepted-issuers list is
				// empty instead of an exception being thrown.
				return platformTrustManager().getAcceptedIssuers();
			} catch (CertificateException e) {
				return new X509Certificate[0];
			}
		}

	}; 

	/**
	 * A TrustManagerFactory initialised with a null KeyStore uses the platform's default trusted
	 * certificates. The first X509TrustManager it offers is returned, and a setup error or the
	 * lack of one becomes a CertificateException.
	 */
	private static X509TrustManager platformTrustManager() throws CertificateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509TrustManager available");
	}

	public class NullHostNameVerifier implements HostnameVerifier {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			Log.i("RestUtilImpl", "Approving certificate for " + hostname);
			return true;
		}

	}

	/**
	 * Gives a caller in the same process the service instance itself, while onBind returns the
	 * Messenger binder.
	 */
	public class LocalBinder extends Binder {
		public CAPSession getService() {
			Log.d(TAG, "LocalBinder.getService() ");
			return CAPSession.this;
		}
	}

	// this is implied public static 
	public enum ConnectionStates {
		/**
		 * connectSocket and msgReceived move through Connecting, Connected, Login and Ready in
		 * that order. NotVerified is also the state after onCreate and after any connect failure.
		 */
		CAPStateNotConnected,
		CAPStateConnecting,
		CAPStateConnected,
		CAPStateLogin,
		CAPStateReady,
		
		CAPStateNotVerified,
		CAPStateNotLicensed
	}
	
}
