/*
 * Runs a background Android service that keeps one OCI socket session to a call-control server,
 * sends XML request documents, stores what the XML answers contain through db, and tells bound
 * clients through Messenger codes. Static helpers such as connect and verify only start the
 * service with an action. onStart loads login settings from preferences and, for verify, a
 * password change or a connectivity change, starts connectSocket on a new thread. connectSocket
 * opens a plain or TLS socket, starts OciReceiver, which cuts the stream into whole documents for
 * msgReceived, and sends the authentication request. msgReceived parses through
 * processStartElement and processEndElement and then acts on the response type. The static
 * connected flag and connectionState are shared by the main, receiver and timer threads, and send
 * writes only in the Login or Ready state.
 */
package com.dalrivio.callcontrol;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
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
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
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
import javax.net.ssl.SSLContext;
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

/**
 * One service instance handles every action. The static fields connected, connectionState,
 * verifyAtConnect and changePasswordAtConnect carry over from one intent to the next. Instance
 * fields such as socket, username, sessionID and the parse fields belong to the current connection
 * and the document being parsed, and each new connection or document overwrites them.
 */
public class OCISession extends Service {
 
	/**
	 * States set by connectSocket, msgReceived, the connectivity receiver and the timers. send
	 * writes only in OCIStateLogin and OCIStateReady. OCIStateNotVerified and OCIStateNotLicensed
	 * record why the last attempt failed. The DISCONNECT action keeps those two states instead of
	 * overwriting them with OCIStateNotConnected, so clients can still read the reason after the
	 * session is closed.
	 */
	public enum ConnectionStates {
		OCIStateNotConnected, 
		OCIStateConnecting, 
		OCIStateConnected, 
		OCIStateLogin, 
		OCIStateReady, 
		OCIStateNotVerified, 
		OCIStateNotLicensed, 
	}
	/**
	 * Input stream of the current socket. Only OciReceiver reads it, and connectSocket replaces it
	 * on every new connection.
	 */
	InputStream in;
	PrintStream os;
	SharedPreferences sp;
	/**
	 * Taken from the socket at connect time. send does not use it: each call builds its own writer
	 * from socket.getOutputStream().
	 */
	OutputStream out;
	String message;
	/**
	 * Used until onStart loads the stored port. The connect, verify and change-password actions
	 * all read the port again from preferences, with the same default.
	 */
	private Integer port = 2208;
	public boolean useSSL = false;
	Socket socket = null;
	Integer state = 0;
	/**
	 * Built by connectSocket for each connection. send puts it in place of the SESSION
	 * placeholder, so every request on one connection carries the same id.
	 */
	private String sessionID = "";
	public final static String TAG = "OCISession";
	/**
	 * Read from preferences with a default of true. When set, it adds log output and makes
	 * connectSocket restrict the TLS cipher suites.
	 */
	private boolean beta = false;
	
	/* username, password, hostname and port must be read from password protected storage */
	private String username = null;
	/**
	 * Loaded by onStart. msgReceived hashes it to sign the login request, so it must be loaded
	 * before the AuthenticationResponse arrives.
	 */
	private String password = null;
	/**
	 * Passed to InetSocketAddress in connectSocket. It is also compared with the stored fallback
	 * hosts when a login fails or times out, to decide whether to retry elsewhere.
	 */
	private String hostname = null;

	/**
	 * bwCommand holds the response type from the command element's type attribute, and
	 * bwCommandEcho holds its echo attribute. Both are cleared at the start of each document and
	 * at each command element, and msgReceived dispatches on them once parsing ends.
	 */
	private String bwCommand = "";
	private String bwCommandEcho = "";
	private String bwQueriedServiceName = ""; 
	/**
	 * Set only when a nonce element ends inside an AuthenticationResponse. It is not cleared per
	 * document, so it keeps the last nonce received until a later AuthenticationResponse replaces
	 * it.
	 */
	private String bwNonce = ""; 
	/**
	 * summaryEnglish and detail texts of the current document. The ErrorResponse branch of
	 * msgReceived searches them for error codes and service names to choose the message it sends
	 * to clients.
	 */
	private String bwSummaryEnglish = ""; 
	/**
	 * Text of the latest TEXT event. processStartElement clears it at every start tag, so at an
	 * end tag it holds the text that came after the most recent start tag.
	 */
	private String currentStringValue = ""; 
	private String bwErrorDetail = ""; 
  /**
   * Column counters for the row/col tables in list responses. Each counter is reset at a row start
   * or row end, and its value decides which field the next col value fills.
   */
  private int bwCallCenterColCount = 0; 
  private int bwUserPhoneDirectoryColCount = 0; 
  private int bwPortalColCount = 0; 
  private String bwPortalName = null;
  private String bwPortalNumber = null;
  private String bwPortalExtension = null;
  private String bwPortalLanguage = null;
  /**
   * Holds the first column of the current criteria-list row until the second column, the criteria
   * name, arrives and decides what happens to it.
   */
  private String bwSCACriteriaListLastIsActive = "false";
  private int bwSCACriteriaListColCount = 0;
  /**
   * Provider value from preferences. Several branches in readBWsettings, msgReceived,
   * processEndElement and connectSocket behave differently for particular values.
   */
  private String providerName = "";

  /**
   * Row objects filled while a list response is parsed. Each is created at its row or entry start
   * tag and handed to db at the matching end tag.
   */
  private CallCenter callCenter = null;
  private AnywhereLocation location = null;
  private PhoneDirectoryEntry phoneDirectoryEntry = null;
  private PersonalDirectoryEntry personalDirectoryEntry = null;
  private GroupDepartmentListEntry departmentEntry = null;
  private BroadWorksDeviceTag broadWorksDeviceTag = null;	
  private int departmentColCount = 0; 
  private logEntryType logEntry;
  /**
   * Latest connectSocket runnable. onStart and the connectivity receiver replace it each time they
   * start a new connection thread.
   */
  Runnable socketConnection = null;
  /**
   * Thread running OciReceiver for the current socket. closeSessionStillOpen waits on it before a
   * new connection is opened.
   */
  Thread receiverThread = null;
  /**
   * Static, so it keeps its value between intents. ACTION_VERIFY sets it, and after LoginResponse
   * it selects checkAssignedServices over the normal settings read and keepalive timer. It is
   * cleared once it has been used.
   */
  private static boolean verifyAtConnect;
  /**
   * Loop condition of OciReceiver and the gate for the write, read and directory actions.
   * connectSocket sets it true after the socket connects; every disconnect path and every receiver
   * failure sets it false.
   */
  public static boolean connected;
  /**
   * Set by ACTION_CHANGE_PASSWORD. On the next LoginResponse it makes msgReceived send the
   * password change instead of reading settings, and it is cleared there.
   */
  private static boolean changePasswordAtConnect;
  /**
   * Assigned only in one of the custom trust-store branches of connectSocket.
   */
  private static TrustManagerFactory tmf;
	/**
	 * Context used by the static helpers and by code that opens assets or preferences. setContext
	 * must run before connect, verify or any other static helper; otherwise
	 * ociContext.startService throws NullPointerException.
	 */
	static Context ociContext;
	/**
	 * Intent actions that onStart dispatches on. Each static helper below sends exactly one of
	 * them to this service.
	 */
	public static String ACTION_CONNECT = "com.example.callcontrol.ocisession.CONNECT";
	public static String ACTION_DISCONNECT = "com.example.callcontrol.ocisession.DISCONNECT";
	public static String ACTION_WRITE_SETTINGS = "com.example.callcontrol.ocisession.WRITE";
	public static String ACTION_READ_SETTINGS = "com.example.callcontrol.ocisession.READ";
	public static String ACTION_VERIFY = "com.example.callcontrol.ocisession.VERIFY";
	public static String ACTION_ADD_PERSONAL_PHONE_LIST_ENTRY = "com.example.callcontrol.ocisession.ADDPPLE";
	public static String ACTION_DELETE_PERSONAL_PHONE_LIST_ENTRY = "com.example.callcontrol.ocisession.DELETEPPLE";
	public static String ACTION_CHANGE_PASSWORD = "com.example.callcontrol.ocisession.CHANGEPASSWORD";
	public static String ACTION_READ_CALLLOG = "com.example.callcontrol.ocisession.READCALLLOG";
	public static String ACTION_READ_DIRECTORY = "com.example.callcontrol.ocisession.READDIRECTORY";
	/**
	 * Keepalive timer created after a normal login. It is cancelled by DISCONNECT, by a
	 * connectivity change, when OciReceiver ends and by connectSocket.disconnect.
	 */
	Timer pingTimer = null;
    /**
     * Indexes into the semicolon-separated hostnames preference that getHostnameProperty reads.
     */
    public static int kFirstHostname = 0;
    public static int kSecondHostname = 1;
    /**
     * Markers OciReceiver uses to frame messages: a document is complete once the buffer holds an
     * XML declaration and the document end tag.
     */
    private static String XML_BEGIN_TAG = "<?xml version=\"1.0\" encoding=\"";
    private static String BSDOC_END_TAG = "</BroadsoftDocument>";
    /**
     * Every read is first decoded with this charset. It maps each byte to exactly one char, so
     * OciReceiver can later recover the original bytes and decode them with the charset the
     * document declares.
     */
    public static String DEFAULT_ENCODING = "ISO-8859-1";
    /**
     * Milliseconds. Used both as the socket connect timeout and as the delay before the login
     * timer fires.
     */
    public static int CONNECTION_TIMEOUT = 10000;
  	/**
  	 * Used both as the initial delay and as the period of the keepalive timer scheduled after
  	 * login.
  	 */
  	private static int KEEPALIVE_INTERVAL = 29*1000; // 29 seconds
    /**
     * Guards the wait between sending the authentication request and the server's answer. It is
     * cancelled when a nonce arrives, at login, on certificate and connect errors, and on
     * disconnect.
     */
    Timer loginTimer = null;
  	/**
  	 * Placeholder in the is-assigned request templates. readBWsettings and checkAssignedServices
  	 * replace it with a service or service pack name.
  	 */
  	private static String SERVICE_TAG = "SERVICE"; 
  	/**
  	 * Written by connectSocket, msgReceived, the connectivity receiver and the timers. send reads
  	 * it to decide whether a request may go out.
  	 */
  	public static ConnectionStates connectionState;

    /**
     * Message codes sent to registered client Messengers. Clients switch on these values, so each
     * must stay distinct; the numbers are not in order (MSG_CALLLOG_UPDATED is 4).
     */
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_OCI_STATUS_UPDATE = 8;
    static final int MSG_OCI_VERIFY_DONE = 9;
    static final int MSG_DIRECTORY_UPDATED = 10;
    static final int MSG_SERVICES_UPDATED = 11;
    static final int MSG_PERSONAL_DIRECTORY_UPDATED = 12;
    static final int MSG_CALLLOG_UPDATED = 4;
    static final int MSG_SETTINGS_UPDATED = 5;
    static final int MSG_SETTINGS_ERROR = 6;
    static final int MSG_SETTINGS_SUCCESS = 7;
    static final int MSG_DND_UPDATED = 21;
    static final int MSG_CFA_UPDATED = 22;
    static final int MSG_CFB_UPDATED = 23;
    static final int MSG_CFNA_UPDATED = 24;
    static final int MSG_CFNR_UPDATED = 25;
    static final int MSG_ANYWHERE_UPDATED = 26;
    static final int MSG_SR_UPDATED = 28;
    static final int MSG_RO_UPDATED = 20;
    static final int MSG_CPE_UPDATED = 27;
    static final int MSG_CIDB_UPDATED = 29;
    static final int MSG_CC_UPDATED = 30;
    static final int MSG_MOBILITY_UPDATED = 31;
    static final int MSG_VOICEMESSAGING_UPDATED = 32;
    static final int MSG_GNF_UPDATED = 33;
    static final int MSG_SCA_UPDATED = 34;
    static final int MSG_CR_UPDATED = 35;
    static final int MSG_PASSWORD_UPDATED = 36;
    static final int MSG_PASSWORD_EXPIRED = 37; // Password expired
    static final int MSG_PASSWORD_EXPIRES_SOON = 38; // Password expires in a week or two

    /**
     * Opened in onCreate and used for every stored setting, list, flag and owner mark that this
     * service reads or writes.
     */
    DB db = null;
    /**
     * Connectivity receiver registered by ACTION_CONNECT. It is kept here so each disconnect path
     * can unregister it once and then set it to null.
     */
    BroadcastReceiver receiverInUse = null;
    /**
     * Reply Messengers of bound clients, added and removed through IncomingHandler. The update
     * methods drop any Messenger whose send fails.
     */
    ArrayList<Messenger> mClients = new ArrayList<>();
    int mValue = 0;
    /**
     * Binder handed out by onBind. Its handler is created with the service on the main thread, so
     * client messages are handled there.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
	
  	/**
  	 * Reads the 'hostnames' preference, a semicolon-separated list of host:port:ssl triples, and
  	 * returns one field of the entry at hostnameIndex. Example: with 'h1:2208:true;h2:443:false',
  	 * index kSecondHostname and property 'port' give '443'. An empty preference, an index past the
  	 * end of the list, an entry without exactly three fields or an unknown property all return an
  	 * empty string.
  	 */
  	public static String getHostnameProperty(Context context, int hostnameIndex, String property)
  	{
  		String value="";
			SharedPreferences prefs = new ObscuredSharedPreferences(context, context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE));
			if (!prefs.getString("hostnames","").equals(""))
			{
				String[] hostnames = prefs.getString("hostnames", "").split(";");
				if (hostnames.length>hostnameIndex)
				{
				// A host that contains a colon splits into more than three fields, so its entry
				// gives an empty value.
				String[] fields = hostnames[hostnameIndex].split(":");
				if (fields.length==3)
					{
					if (property.equals("hostname"))
						value=fields[0];
					else if (property.equals("port"))
						value=fields[1];
					else if (property.equals("useSSL"))
						value=fields[2];
					}
				}	
			}
    	return value;
  	}
  	
  	public static String getBWUsername(Context context)
  	{
			SharedPreferences prefs = new ObscuredSharedPreferences(context, context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE));
			String username = prefs.getString("username", "");
			String domain = prefs.getString("domain", "");
			if (username!=null && username.length()>0 && !username.contains("@"))
			{
				if (domain!=null && domain.length()>0)
				{
					if (!domain.contains("@"))
						username+="@";
					username+=domain;
				}
			}
			return username;
  	}
  	
  	/**
  	 * Returns true for a fixed set of stored provider values; for two of them only when the stored
  	 * hostname does not end with the suffix tested. The result decides the extra service pack
  	 * queries in readBWsettings and one license check in msgReceived.
  	 */
  	public static boolean isHostedByRoutIT(Context ociContext)
  	{
			SharedPreferences prefs = new ObscuredSharedPreferences(ociContext, ociContext.getSharedPreferences(ociContext.getPackageName(), Activity.MODE_PRIVATE));
			String hostname = prefs.getString("hostname", "");
			String provider = prefs.getString("provider", "");
			return (
					(provider.equals("routit") || provider.equals("vtel") || provider.equals("telfort") || (provider.equals("kpnzapperlite") && !hostname.endsWith("kpn.net")) || (provider.equals("kpn") && !hostname.endsWith("kpn.net")))
					);
  	}

	/**
	 * Sends a bare message code to every client. The loop runs from the end so that removing a
	 * client whose Messenger throws RemoteException does not shift the entries still to be
	 * visited.
	 */
	private void updateActivities(int msg)
	{
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                mClients.get(i).send(Message.obtain(null, msg));
            } catch (RemoteException e) {
                mClients.remove(i);
            }
        }
	}

    /**
     * Works like updateActivities but puts a text in the message's obj field. It carries error
     * texts and success details to clients.
     */
    private void updateActivitiesWithResult(int command, String result) {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                mClients.get(i).send(Message.obtain(null, command, result));
            } catch (RemoteException e) {
                mClients.remove(i);
            }
        }
    }
	
	/**
	 * Stores the context that the static helpers use to build and send their intents. Call it
	 * before any of them.
	 */
	public static void setContext(Context context)
	{
		Log.d(TAG,"setContext()");
		ociContext = context;
	}
	
	/**
	 * Asks the service to connect. For this action onStart only loads settings and registers
	 * mConnectivityChanged; that receiver opens the socket. CONNECTIVITY_ACTION is a sticky
	 * broadcast, so registering delivers the current network state at once.
	 */
	public static void connect()
	{
		Log.d(TAG,"connect()");
		Intent i = new Intent(ociContext, OCISession.class);
		i.setAction(ACTION_CONNECT);
		ociContext.startService(i);
	}
	
	/**
	 * Asks the service to log out if Ready, close the socket and unregister the connectivity
	 * receiver. Inside msgReceived this is how a failed license check or a completed verify ends
	 * the session.
	 */
	public static void disconnect()
	{
		Log.d(TAG,"disconnect()");
		Intent i = new Intent(ociContext, OCISession.class);
		i.setAction(ACTION_DISCONNECT);
		ociContext.startService(i);
	}
	
	/**
	 * Asks the service to push dirty settings through writeBWsettings. onStart ignores the action
	 * unless connected.
	 */
	public static void write()
	{
		Log.d(TAG,"write()");
		Intent i = new Intent(ociContext, OCISession.class);
		i.setAction(ACTION_WRITE_SETTINGS);
		ociContext.startService(i);
	}
	
	/**
	 * Asks the service to re-read every assigned setting. Ignored unless connected.
	 */
	public static void read()
	{
		Log.d(TAG,"read()");
		Intent i = new Intent(ociContext, OCISession.class);
		i.setAction(ACTION_READ_SETTINGS);
		ociContext.startService(i);
	}
	
	/**
	 * Asks the service to read only the basic call logs, by passing that setting name to
	 * readBWsettings.
	 */
	public static void readCalllog()
	{
		Log.d(TAG,"readCalllog()");
		Intent i = new Intent(ociContext, OCISession.class);
		i.setAction(ACTION_READ_CALLLOG);
		ociContext.startService(i);
	}
	
	public static void readDirectory()
	{
		Log.d(TAG,"readDirectory()");
		Intent i = new Intent(ociContext, OCISession.class);
		i.setAction(ACTION_READ_DIRECTORY);
		ociContext.startService(i);
	}
	
	/**
	 * Starts a new connection that runs checkAssignedServices after login. onStart calls
	 * db.resetDatabase before connecting.
	 */
	public static void verify()
	{
		Log.d(TAG,"verify()");
		Intent i = new Intent(ociContext, OCISession.class);
		i.setAction(ACTION_VERIFY);
		ociContext.startService(i);
	}
	
	
	/**
	 * Sends nothing unless both name and number are non-empty. The service strips separators from
	 * the number before building the request.
	 */
	public static void addToPersonalPhoneList(String name, String number)
	{
		Intent i = new Intent(ociContext, OCISession.class);
		if (number!=null && number.length()>0 && name!=null && name.length()>0 )
		{
		i.setAction(ACTION_ADD_PERSONAL_PHONE_LIST_ENTRY);
		i.putExtra("name", name);
		i.putExtra("number", number);
		ociContext.startService(i);
		}
	}
	
	/**
	 * Only the name identifies the entry: the service builds the delete request from the name
	 * alone.
	 */
	public static void deletePersonalPhoneListEntry(String name)
	{
		Intent i = new Intent(ociContext, OCISession.class);
		if (name!=null && name.length()>0 )
		{
		i.setAction(ACTION_DELETE_PERSONAL_PHONE_LIST_ENTRY);
		i.putExtra("name", name);
		ociContext.startService(i);
		}
	}

	/**
	 * The new password is not carried in the intent. msgReceived reads it from the 'new_password'
	 * preference after login, so it must be stored there first.
	 */
	public static void changePassword()
	{
		Intent i = new Intent(ociContext, OCISession.class);
		i.setAction(ACTION_CHANGE_PASSWORD);
		ociContext.startService(i);
	}
	
    /**
     * Clients bind to get the Messenger, then send MSG_REGISTER_CLIENT with their own replyTo so
     * that updates reach them.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return mMessenger.getBinder();
    }
 
    /**
     * Starts in OCIStateNotVerified, not NotConnected, so clients see an unverified account until
     * a verify or login succeeds.
     */
    @Override
    public void onCreate() {
		Log.d(TAG,"onCreate() ");
        super.onCreate();
        OCISession.connected=false;
        receiverInUse=null;
		db = new DB(this);
		db.open();	
		OCISession.connectionState = OCISession.ConnectionStates.OCIStateNotVerified;
    }
    
    public void IsBoundable(){
    	Log.d(TAG,"IsBoundable()");
    }
    
    /**
     * Gives callers in the same process the service object itself.
     */
    public class LocalBinder extends Binder {
    	public OCISession getService() {
    		Log.d(TAG,"LocalBinder.getService() ");
    		return OCISession.this;
    	}
    }

  	/**
  	 * Closes the socket, marks the session not connected and unregisters the connectivity
  	 * receiver. The login and keepalive timers are left as they are.
  	 */
  	public void closeConnection()
  	{
		Log.d(TAG,"closeConnection()");
  			try {
			if(socket!=null)
	  			socket.close();
			} catch (IOException e) {
				Log.d(TAG, "closeConnection() "+e.getMessage());
			}
  			OCISession.connected = false;
  			OCISession.connectionState = OCISession.ConnectionStates.OCIStateNotConnected;
			if (receiverInUse!=null)
			{
				unregisterReceiver(receiverInUse);
				receiverInUse=null;
			}
  	}

  	/*
  	 * Closes the socket of a session still open and lets its receiver end, so that the receiver reads nothing of the next connection's stream
  	 */
  	private void closeSessionStillOpen()
  	{
  		// The join waits at most one second. It returns sooner if OciReceiver ends first, which
  		// happens once its read on the closed socket fails.
  		try {
  			if (socket != null)
  				socket.close();
  			if (receiverThread != null)
  				receiverThread.join(1000);
  		} catch (Exception e) {
  			Log.d(TAG, "closeSessionStillOpen() "+e.getMessage());
  		}
  	}

    /**
     * Dispatches on the intent action; a null intent or action is ignored. Actions that start a
     * connection re-read the login settings from preferences every time, so a changed account
     * takes effect. Request actions use the open session and are dropped when not connected.
     */
    @Override
    public void onStart(Intent intent, int startId) {
		Log.d(TAG,"onStart()");
      super.onStart(intent, startId);
      if (intent==null)
      {
  		Log.d(TAG,"onStart() intent==null - aborting");
        return;

      }
      if (intent.getAction()==null)
      {
    	 Log.d(TAG,"onStart() intent.getAction()==null - aborting"); 
    	 return;
      }
      if (intent.getAction().equals(ACTION_CHANGE_PASSWORD))
      {
  		Log.d(TAG,"onStart() ACTION_CHANGE_PASSWORD");
  		// Preferences are read through ObscuredSharedPreferences. Every connection-starting action
  		// reads the same keys.
  		sp = new ObscuredSharedPreferences(this, (this.getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE)));
  		username = sp.getString("username", "");
  		String domain = sp.getString("domain","");
		// Joins username and domain the same way getBWUsername does.
		if (username!=null && username.length()>0 && !username.contains("@"))
		{
			if (domain!=null && domain.length()>0)
			{
				if (!domain.contains("@"))
					username+="@";
				username+=domain;
			}
		}
  		password = sp.getString("password", "");
  		hostname = sp.getString("hostname", "");
  		providerName = sp.getString("provider", "");
  		port = sp.getInt("port",2208);
  		useSSL=sp.getBoolean("useSSL",false);
        // Defaults to true when the preference is missing, the same as in the other connection
        // paths.
        beta = sp.getBoolean("beta", true);
  		changePasswordAtConnect=true;
		// The old session is closed first. connectSocket then runs on its own thread, because
		// Android rejects network I/O on the main thread.
		closeSessionStillOpen();
		socketConnection = new connectSocket();
  		new Thread(socketConnection).start();
      }
      else if (intent.getAction().equals(ACTION_DELETE_PERSONAL_PHONE_LIST_ENTRY))
      {
  		Log.d(TAG,"onStart() ACTION_DELETE_PERSONAL_PHONE_LIST_ENTRY");
  		Bundle b = intent.getExtras();
  		// The delete helper puts no number extra, so number appears only in the log. Only the name
  		// reaches the request.
  		String number = PhoneNumberUtils.stripSeparators(b.getString("number"));
  		String name = b.getString("name");
  		Log.d(TAG,"onStart() ACTION_DELETE_PERSONAL_PHONE_LIST_ENTRY, name: "+name+", number: "+number);
  		sendUserPersonalPhoneListDeleteListRequest(name);
      }
      else if (intent.getAction().equals(ACTION_ADD_PERSONAL_PHONE_LIST_ENTRY))
      {
  		Log.d(TAG,"onStart() ADD_PERSONAL_PHONE_LIST_ENTRY");
  		Bundle b = intent.getExtras();
  		String number = PhoneNumberUtils.stripSeparators(b.getString("number"));
  		String name = b.getString("name");
  		Log.d(TAG,"onStart() ADD_PERSONAL_PHONE_LIST_ENTRY, name: "+name+", number: "+number);
  		sendUserPersonalPhoneListAddListRequest(name, number);
      }
      else if (intent.getAction().equals(ACTION_DISCONNECT))
      {
  		Log.d(TAG,"onStart() DISCONNECT, connectionState: "+connectionState);
		// The keepalive timer stops first, so it cannot send on the socket being closed.
		if (pingTimer!=null)
			pingTimer.cancel();
		pingTimer = null;

      	try{
      		// Logout is sent only in Ready. A session still in Login is simply closed.
      		if (connectionState == ConnectionStates.OCIStateReady)
      			send(OCI.LogoutRequest);
  			if (socket!=null)
  				socket.close();
        }
        catch (Exception e){
          e.printStackTrace();
        }
      	OCISession.connected = false;
  		// A verify or license failure state is kept, so clients can still tell why the session
  		// ended.
  		if (OCISession.connectionState != OCISession.ConnectionStates.OCIStateNotVerified && OCISession.connectionState != OCISession.ConnectionStates.OCIStateNotLicensed)
  			OCISession.connectionState = OCISession.ConnectionStates.OCIStateNotConnected;
		if (receiverInUse!=null)
		{
			unregisterReceiver(receiverInUse);
			receiverInUse=null;
		}
      }
      else if (intent.getAction().equals(ACTION_CONNECT))
      {
  		Log.d(TAG,"onStart() CONNECT (connected: "+connected+", connectionState: "+connectionState);
    	// Nothing is done while a ready session exists. Otherwise the settings are loaded and the
    	// connectivity receiver is registered.
    	if (connected==true && connectionState == ConnectionStates.OCIStateReady)
    	{
    		Log.d(TAG,"already connected, not doing anything else....");
    	}
    	else
    	{
        	// A plain connect neither verifies nor changes the password, whatever an earlier
        	// action left in these static flags.
        	verifyAtConnect = false;
        	changePasswordAtConnect=false;
  		sp = new ObscuredSharedPreferences(this, (this.getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE)));
  		username = sp.getString("username", "");
  		String domain = sp.getString("domain","");
		if (username!=null && username.length()>0 && !username.contains("@"))
		{
			if (domain!=null && domain.length()>0)
			{
				if (!domain.contains("@"))
					username+="@";
				username+=domain;
			}
		}
  		password = sp.getString("password", "");
  		hostname = sp.getString("hostname", "");
  		providerName = sp.getString("provider", "");
  		port = sp.getInt("port",2208);
  		useSSL=sp.getBoolean("useSSL",false);
		beta = sp.getBoolean("beta", true);
		// Registering mConnectivityChanged is what opens the socket for this action. Each
		// disconnect path unregisters it.
		receiverInUse = mConnectivityChanged;
		registerReceiver(receiverInUse, new IntentFilter(ConnectivityManager
				.CONNECTIVITY_ACTION));
    	}
      }
      else if (intent.getAction().equals(ACTION_WRITE_SETTINGS))
      {
  		Log.d(TAG,"onStart() ACTION_WRITE_SETTINGS");
    	// Writes need the socket. A request made while not connected is dropped, not queued.
    	if (connected==true)
              writeBWsettings();
    	else{
            Log.d(TAG,"onStart() ACTION_WRITE_SETTINGS - ignored - not connected");
    	}
      }
      else if (intent.getAction().equals(ACTION_READ_SETTINGS))
      {
  		Log.d(TAG,"onStart() ACTION_READ_SETTINGS");
    	if (connected==true){
            readBWsettings(null);
        }
    	else{
            Log.d(TAG,"onStart() ACTION_READ_SETTINGS - ignored - not connected");
    	}
      }
      else if (intent.getAction().equals(ACTION_READ_CALLLOG))
      {
  		Log.d(TAG,"onStart() ACTION_READ_CALLLOG");
    	if (connected==true){
            readBWsettings("Basic Call Logs");
        }
    	else{
            Log.d(TAG,"onStart() ACTION_READ_CALLLOG - ignored - not connected");
    	}
      }
      else if (intent.getAction().equals(ACTION_READ_DIRECTORY))
      {
  		Log.d(TAG,"onStart() ACTION_READ_DIRECTORY");
    	if (connected==true){
            readBWdirectories(null);
        }
    	else{
            Log.d(TAG,"onStart() ACTION_READ_DIRECTORY - ignored - not connected");
    	}
      }
      else if (intent.getAction().equals(ACTION_VERIFY))
      {
  		Log.d(TAG,"onStart() ACTION_VERIFY");
  		
		// db.resetDatabase runs before the new connection and the assigned-service checks it leads
		// to.
		db.resetDatabase();
		sp = new ObscuredSharedPreferences(this, (this.getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE)));
		username = sp.getString("username", "");
		String domain = sp.getString("domain","");
		if (username!=null && username.length()>0 && !username.contains("@"))
		{
			if (domain!=null && domain.length()>0)
			{
				if (!domain.contains("@"))
					username+="@";
				username+=domain;
			}
		}
  		password = sp.getString("password", "");
  		hostname = sp.getString("hostname", "");
  		providerName = sp.getString("provider", "");
  		port = sp.getInt("port",2208);
  		useSSL=sp.getBoolean("useSSL",false);
		beta = sp.getBoolean("beta", true);
    	// Read after LoginResponse, where it selects checkAssignedServices over the normal
    	// settings read.
    	verifyAtConnect = true;
    	changePasswordAtConnect=false;
		closeSessionStillOpen();
		socketConnection = new connectSocket();
  		new Thread(socketConnection).start();
      }
      else{
  		Log.d(TAG,"onStart() unknown intent");
      }
    }
  
    /**
     * Reconnects the OCI socket when the network connectivity changes.
     */
    private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() { 
      // A connection-lost broadcast only marks the session down. Any other change, including a
      // network becoming available, closes the socket and starts a new connectSocket thread. A
      // broadcast without network info is ignored.
      @Override 
      public void onReceive(Context context, Intent intent) { 
    	NetworkInfo info = intent.getParcelableExtra(ConnectivityManager
                .EXTRA_NETWORK_INFO); 
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager
                .EXTRA_NO_CONNECTIVITY, false); 
		Log.d(TAG,"mConnectivityChanged: extraInfo="+intent.getStringExtra(ConnectivityManager
	                .EXTRA_EXTRA_INFO));
		Log.d(TAG,"mConnectivityChanged: noConnectivity="+noConnectivity);
		if (info!=null)
		{
			Log.d(TAG,"mConnectivityChanged: info.isConnected(): "+info.isConnected()+", info.isConnectedOrConnecting(): "+info.isConnectedOrConnecting()+", info.getExtraInfo():"+info.getExtraInfo()+", info.getReason():"+info.getReason());
			// Both must hold: the broadcast reports no connectivity and the reported network is
			// not connecting.
			if (noConnectivity && !info.isConnectedOrConnecting())
			{
				OCISession.connected= false;
				OCISession.connectionState=ConnectionStates.OCIStateNotConnected;
			}
			else
			{
        			// CAPSession.disconnect is called here; the next LoginResponse calls
        			// CAPSession.connect again.
        			CAPSession.disconnect();
        			try {
        				if (socket!=null){
        					Log.d(TAG,"mConnectivityChanged, socket.close()");
        					socket.close();
        				}
        			} catch (IOException e) {
        				Log.d(TAG,"mConnectivityChanged - IOException doing a socket.close() "+e.getMessage());
        			}
        			OCISession.connected= false;
        			OCISession.connectionState=ConnectionStates.OCIStateNotConnected;
        			// The keepalive timer of the previous login stops. A new one is started after
        			// the next normal login.
        			if (pingTimer!=null)
        				pingTimer.cancel();
        			pingTimer = null;
        			socketConnection = new connectSocket();
        			new Thread(socketConnection).start();
			}
		}
		else
		{
			Log.e(TAG,"mConnectivityChanged: info is null, so no action....");
		}
        } 
    }; 

    /**
     * Sends get requests for settings. Null reads all of them; otherwise one setting name, so
     * readBWsettings("Do Not Disturb") sends only the do-not-disturb request, and only when
     * db.isAssigned says it is assigned. The answers arrive later through OciReceiver and
     * msgReceived, which store them and notify clients.
     */
    public void readBWsettings(String bwSetting)
    {
    	Log.d(TAG,"readBWsettings("+bwSetting+")");
    	// The service pack checks and the policy, group and department queries run only on a full
    	// read, and only for providers that isHostedByRoutIT accepts.
    	if (bwSetting==null && isHostedByRoutIT(this))
    	{
      		send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "CallControl_Basic_V1"));
      		send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "CallControl_Advance_V1"));
    		send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "hipper_v1"));
    		send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "onderweg_v1"));
    		send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "overal_v1"));
    		send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "medewerkervast_v1"));
    		send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "Vamo_v1"));
    		send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "PremiumVamoMobFixed_v20"));
    		send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "PremiumVamoMobOnly_v20"));
    		send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "VamoMobFixed_v20"));
    		send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "VamoMobOnly_v20"));
    		send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "Vamo_v2"));
    		send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "VastMobiel"));
    		send(OCI.UserCallProcessingGetPolicyRequest18);
    		sendGroupCommand(OCI.GroupGetRequest14sp7);
    		sendGroupCommand(OCI.GroupCallProcessingGetPolicyRequest18);
    		// The department list is queried only when a user name is stored, since
    		// processEndElement matches department names against that name.
    		String name = db.getAttributeValue("User Information", "name").replace("&", "&amp;");
    		if (name!=null && name.length()>0)
    		{
    			sendGroupCommand(OCI.GroupDepartmentGetListRequest18);
    		}
    		send(OCI.SystemCallProcessingGetPolicyRequest19sp1);
    	}
		// On a full read for this provider, the one service pack that a license check in
		// msgReceived requires is queried too.
		if (bwSetting==null && providerName.equals("intechnology"))
		{
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "N-IPVC-856-Unity-Call-Control"));
		}
		// Selective call acceptance is read only when db.isVamoAssigned also holds.
		if ((bwSetting==null || bwSetting.equals("Selective Call Acceptance")) && db.isAssigned("Selective Call Acceptance") && db.isVamoAssigned())
		{
			send(OCI.UserSelectiveCallAcceptanceGetCriteriaListRequest);
		}
		if ((bwSetting==null || bwSetting.equals("Call Recording")) && db.isAssigned("Call Recording"))
		{
			// When the stored version starts with '2', the VERSION placeholder gets '20'; any
			// other version gets an empty suffix. This happens before send, whose own VERSION
			// replacement then finds nothing left to replace.
			String version = db.getAttributeValue("Server version", "version"); 
			if (version.startsWith("2"))
			{
				send(OCI.UserCallRecordingGetRequest.replace("VERSION", "20"));
			}
			else
			{
				send(OCI.UserCallRecordingGetRequest.replace("VERSION", ""));
			}
		}
		if ((bwSetting==null || bwSetting.equals("Calling Line ID Delivery Blocking")) && db.isAssigned("Calling Line ID Delivery Blocking"))
		{
			send(OCI.UserCallingLineIDDeliveryBlockingGetRequest);
		}
		// Call logs are skipped for the provider value tested here, even when the service is
		// assigned.
		if (providerName.equals("kpnzapperlite")==false && (bwSetting==null || bwSetting.equals("Basic Call Logs")) && db.isAssigned("Basic Call Logs"))
		{
			send(OCI.UserBasicCallLogsGetListRequest);
		}
		if ((bwSetting==null || bwSetting.equals("Do Not Disturb")) && db.isAssigned("Do Not Disturb"))
		{
			send(OCI.UserDoNotDisturbGetRequest);
		}
		if ((bwSetting==null || bwSetting.equals("Group Night Forwarding")) && db.isAssigned("Group Night Forwarding"))
		{
			send(OCI.UserGroupNightForwardingGetRequest);
		}
		if ((bwSetting==null || bwSetting.equals("Call Forwarding Always")) && db.isAssigned("Call Forwarding Always"))
		{
			send(OCI.UserCallForwardingAlwaysGetRequest);
		}
		if ((bwSetting==null || bwSetting.equals("Call Forwarding Not Reachable")) && db.isAssigned("Call Forwarding Not Reachable"))
		{
			send(OCI.UserCallForwardingNotReachableGetRequest);
		}
		if ((bwSetting==null || bwSetting.equals("Call Forwarding No Answer")) && db.isAssigned("Call Forwarding No Answer"))
		{
			send(OCI.UserCallForwardingNoAnswerGetRequest);
		}
		if ((bwSetting==null || bwSetting.equals("Call Forwarding Busy")) && db.isAssigned("Call Forwarding Busy"))
		{
			send(OCI.UserCallForwardingBusyGetRequest);
		}
		if ((bwSetting==null || bwSetting.equals("Remote Office")) && db.isAssigned("Remote Office"))
		{
			send(OCI.UserRemoteOfficeGetRequest);
		}
		if ((bwSetting==null || bwSetting.equals("BroadWorks Anywhere")) && db.isAssigned("BroadWorks Anywhere"))
		{
			// The portal list is read first, then the settings. Each location in the settings
			// answer leads to its own detail request.
			send(OCI.UserBroadWorksAnywhereGetAvailablePortalListRequest);
			send(OCI.UserBroadWorksAnywhereGetRequest);
		}
		// Call center is not gated by isAssigned. It is requested for every server version except
		// '13', and its answer sets 'Call Center' isAssigned from how many centers come back.
		if ((bwSetting==null || bwSetting.equals("Call Center")) && !db.getAttributeValue("Server version", "version").equals("13"))
		{
			send(OCI.UserCallCenterGetRequest);
		}
		if ((bwSetting==null || bwSetting.equals("CommPilot Express")) && db.isAssigned("CommPilot Express"))
		{
			send(OCI.UserCommPilotExpressGetRequest);
		}
		if ((bwSetting==null || bwSetting.equals("Simultaneous Ring Personal")) && db.isAssigned("Simultaneous Ring Personal"))
		{
			send(OCI.UserSimultaneousRingPersonalGetRequest);
		}
		if ((bwSetting==null || bwSetting.equals("Voice Portal Calling")) && db.isAssigned("Voice Portal Calling"))
		{
			send(OCI.UserVoicePortalCallingGetRequest);
		}
		if ((bwSetting==null || bwSetting.equals("Voice Messaging User")) && db.isAssigned("Voice Messaging User"))
		{
			String version = db.getAttributeValue("Server version", "version");
			if (version!=null)
			{
    			// Versions 13 to 16 use the older voice management request; every other version
    			// uses the 17 form.
    			if (version.startsWith("16") || version.startsWith("15") || version.startsWith("14") || version.startsWith("13"))
    			{
    				send(OCI.UserVoiceMessagingUserGetVoiceManagementRequest);
    			}
    			else
    			{
    				send(OCI.UserVoiceMessagingUserGetVoiceManagementRequest17);
    			}
			}
		}
		if ((bwSetting==null || bwSetting.equals("BroadWorks Mobility")) && db.isAssigned("BroadWorks Mobility"))
		{
			send(OCI.UserBroadWorksMobilityGetRequest);
		}
		// A full read ends with a software version request. Its answer triggers a user get
		// request, so user information is refreshed after the settings.
		if (bwSetting==null)
		{
			send(OCI.SystemSoftwareVersionGetRequest);
		}
    }
    
    /**
     * Requests the phone directory, the personal phone list, or both when bwSetting is null. For
     * one provider value, a group-scoped directory request is built from the stored service
     * provider and group ids unless the user's department path is 'Display'.
     */
    public void readBWdirectories(String bwSetting) 
    {
		if (bwSetting==null || bwSetting.equals("UserPhoneDirectory"))
		{
			String cmd = OCI.UserPhoneDirectoryGetListRequest;
			if (providerName.equals("mtnsb"))
			{
	    		String departmentFullPath = db.getAttributeValue("User Information", "departmentFullPath");
	    		if (departmentFullPath!=null && departmentFullPath.length()>0 && departmentFullPath.equals("Display"))
	    		{
	    			Log.d(TAG,"readBWdirectories() MTN mode - group manager");
	    		}
	    		else
	    		{
					cmd = OCI.UserPhoneDirectoryGetListRequestMTN.replace("DEPARTMENT", "Display").replace("SERVICEPROVIDERID", db.getAttributeValue("User Information", OCI.A_serviceProviderId)).replace("GROUPID", db.getAttributeValue("User Information", OCI.A_groupId));
	    			
	    			Log.d(TAG,"readBWdirectories() MTN mode: group member, command: "+cmd);
	    		}
			}
      	send(cmd);
		}
		if (bwSetting==null || bwSetting.equals("PersonalPhoneList"))
		{
      	send(OCI.UserPersonalPhoneListGetListRequest);
		}
	}

	/**
	 * Wraps a stored value in an element named after the attribute. Example: name 'isActive' with
	 * stored 'true' gives '<isActive>true</isActive>' followed by a line break. The value is
	 * inserted as stored, without escaping.
	 */
	public String getAttributeValue(String type, String name)
	{
		return "<"+name+">"+db.getAttributeValue(type,name)+"</"+name+">\n";
	}

	/**
	 * For each setting that db marks dirty, most of them also required to be assigned, builds a
	 * modify request from the stored values and sends it. The dirty flag is cleared right after
	 * sending, before any answer arrives. If the server replies with an ErrorResponse, msgReceived
	 * re-reads that setting so the stored values match the server again.
	 */
	public void writeBWsettings()
    {
		String cmd = null;

    	if ( db.isDirty("Call Recording") && db.isAssigned("Call Recording"))
    	{
    			cmd =  OCI.UserCallRecordingModifyRequest.replace("RECORDINGOPTION",db.getAttributeValue("Call Recording", "recordingOption") );
          	send(cmd);
          	db.setAttributeValue("Call Recording", "dirty","false");
        }

    	// The criteria needs up to three requests, in this order: add the VAMO criteria if the
    	// last criteria-list answer did not show it, switch it on or off, then replace its number
    	// list.
    	if (db.isDirty("Selective Call Acceptance") && db.isAssigned("Selective Call Acceptance") && db.isVamoAssigned())
    	{
    		Log.d(TAG,"writeBWsettings(Selective Call Acceptance) - A_SCA_isCreated="+db.getAttributeValue("Selective Call Acceptance", "isCreated"));
    		if (db.getAttributeValue("Selective Call Acceptance", "isCreated").equals("false"))
            {
                // A new criteria is added with the filler number. processEndElement skips that
                // number when the criteria is read back.
                cmd =  OCI.UserSelectiveCallAcceptanceAddCriteriaRequest16.replace("NAME","VAMO").replace("DUMMY","0999999999999999");
                send(cmd);
              	db.setAttributeValue("Selective Call Acceptance", "isCreated","true");
        		Log.d(TAG,"writeBWsettings(Selective Call Acceptance) - command="+cmd);
            }
            // ISACTIVE is filled with 'true' or 'false' from db.isActive for this setting.
            cmd = OCI.UserSelectiveCallAcceptanceModifyActiveCriteriaListRequest.replace("NAME","VAMO").replace("ISACTIVE",db.isActive("Selective Call Acceptance") ? "true" : "false");
            send(cmd);
    		Log.d(TAG,"writeBWsettings(Selective Call Acceptance) - command="+cmd);

    		Cursor c = db.getAllSCANumbers();
    		
            cmd =  "<criteriaName>VAMO</criteriaName>".concat("<fromDnCriteria><phoneNumberList>");
            // Example: two stored numbers give two phoneNumber elements. With no stored numbers
            // the filler number is written, so the list still holds one element.
            if (c.getCount()>0)
            {
                Log.d(TAG,"writeBWsettings() db.getAllSCANumbers(): "+c.getCount());
           	 	while(c.moveToNext()){
           	 		String phoneNumber = c.getString(c.getColumnIndex("phoneNumber"));
            		if (phoneNumber!=null && phoneNumber.length()>0)
            			cmd =  cmd.concat("<phoneNumber>"+phoneNumber+"</phoneNumber>");
           	 	}
         	}
            else
            {
            	cmd =  cmd.concat("<phoneNumber>0999999999999999</phoneNumber>");
            }
           cmd =  cmd.concat("</phoneNumberList></fromDnCriteria>");
           c.close();
           
           // The criteria name and number list built above go in place of the SETTINGS
           // placeholder.
           cmd = OCI.UserSelectiveCallAcceptanceModifyCriteriaRequest.replace("SETTINGS", cmd);
   		Log.d(TAG,"writeBWsettings(Selective Call Acceptance) - command="+cmd);
          send(cmd);
          db.setAttributeValue("Selective Call Acceptance", "dirty","false");
    	}

    	if (db.isDirty("User Information") && db.isVamoAssigned())
    	{
        // When user CLID settings apply and the policy is configurable CLID, the calling line id
        // number is written. Otherwise the mobility identity request carries the mobility CLID
        // choice and the mobile number. An empty CLID number sends nothing, but the dirty flag is
        // still cleared.
        if (
      		  db.getAttributeValue("User Information", "useUserCLIDSetting").equals("true")
      		  && db.getAttributeValue("User Information", "clidPolicy").equals("Use Configurable CLID")
      		  )
      	  {
        		String callingLineIdPhoneNumber = db.getAttributeValue("User Information", "callingLineIdPhoneNumber");
        		if (callingLineIdPhoneNumber!=null && callingLineIdPhoneNumber.length()>0)
        		{
          			cmd =  OCI.UserModifyRequest17sp4.replace("CLID", callingLineIdPhoneNumber);
          			Log.d(TAG,"writeBWsettings(User Information) - command="+cmd);
          			send(cmd);
        		}
        		else
        		{
        			Log.d(TAG,"writeBWsettings(User Information) - aborted, callingLineIdPhoneNumber empty");
        		}
      	  }
      	  else
      	  {
          			cmd =  OCI.UserBroadWorksMobilityMobileIdentityModifyRequest.replace("USEMOBILITYCLID",db.getAttributeValue("BroadWorks Mobility", "useMobilityCallingLineID")).replace("MOBILENUMBER",db.getAttributeValue("BroadWorks Mobility", "mobilePhoneNumber"));
    	  			send(cmd);
      	  }
      	  db.setAttributeValue("User Information", "dirty","false");
    	}

    	if (db.isDirty("Calling Line ID Delivery Blocking") && db.isAssigned("Calling Line ID Delivery Blocking"))
    	{
    			cmd =  OCI.UserCallingLineIDDeliveryBlockingModifyRequest.replace("ISACTIVE",db.getAttributeValue("Calling Line ID Delivery Blocking", "isActive") );
          	send(cmd);
          	db.setAttributeValue("Calling Line ID Delivery Blocking", "dirty","false");
        }

        if ( db.isDirty("CommPilot Express") && db.isAssigned("CommPilot Express"))
    	{
			cmd = OCI.UserCommPilotExpressModifyRequest;
				String profile = db.getAttributeValue("CommPilot Express", "profile");
				// An empty profile or 'none' is written as a nil profile element.
				if (profile.length()>0 && !profile.equals("none"))
				{
					cmd =  cmd.replace("PROFILE", profile);
				}
				else
				{
					cmd =  cmd.replace("<profile>PROFILE</profile>", "<profile xsi:nil=\"true\"/>");
				}
          	send(cmd);
          	db.setAttributeValue("CommPilot Express", "dirty","false");
    	}

        // Call centers are written whether or not 'Call Center' is assigned. Only centers whose
        // LogoffAllowed is 'true' are included, with '&' in their ids escaped.
        if (db.isDirty("Call Center") )
    	{
			cmd = OCI.UserCallCenterModifyRequest;
      	    String callCenterAvailability= ""; 
      	    Cursor c = db.getAllCallCenters();
      	    Log.d(TAG,"writeBWsettings() call centers: "+c.getCount());
         	 while(c.moveToNext()){
      	    	if (c.getString(c.getColumnIndex("LogoffAllowed")).equals("true"))
      	    	{
      	    		callCenterAvailability=callCenterAvailability.concat("<callCenterAvailability><serviceUserId>"+c.getString(c.getColumnIndex("ServiceUserId")).replace("&", "&amp;")+"</serviceUserId><available>"+c.getString(c.getColumnIndex("Available"))+"</available></callCenterAvailability>");
      	    	}
      	    	else
      	    	{
      	    		Log.d(TAG,"writeBWsettings() - LogoffAllowed="+c.getString(c.getColumnIndex("LogoffAllowed"))+" serviceUserId="+c.getString(c.getColumnIndex("ServiceUserId")));
      	    	}
      	    }
      	    c.close();
      	    String signinStatus = db.getAttributeValue("Call Center", "agentACDState");
      	    // The ACD state is sent only for the five values listed. Any other value, including
      	    // empty, removes the placeholder, so the request leaves the state out.
      	    if (
      	    		signinStatus.equals("Sign-In")
      	    		|| signinStatus.equals("Sign-Out")
      	    		|| signinStatus.equals("Available")
      	    		|| signinStatus.equals("Unavailable")
      	    		|| signinStatus.equals("Wrap-Up")
      	    		) 
      	    {
      	    	cmd =  cmd.replace("AGENTACDSTATE", "<agentACDState>"+signinStatus+"</agentACDState>");
      	    }
      	    else
      	    {
      	    	cmd =  cmd.replace("AGENTACDSTATE","");
      	    }
      	    cmd = cmd.replace("CALLCENTERAVAILABILITY", callCenterAvailability);
          	send(cmd);
          	db.setAttributeValue("Call Center", "dirty","false");
    	}

        if (db.isDirty("Remote Office") && db.isAssigned("Remote Office"))
    	{
			cmd = OCI.UserRemoteOfficeModifyRequest.replace("ISACTIVE", db.getAttributeValue("Remote Office", "isActive"));
			String phoneNumber = db.getAttributeValue("Remote Office", "remoteOfficePhoneNumber");
			// An empty number removes the whole element rather than sending it empty. The call
			// forwarding blocks below do the same.
			if (phoneNumber.length()>0)
			{
				cmd =  cmd.replace("PHONENUMBER", phoneNumber);
			}
			else
			{
				cmd =  cmd.replace("<remoteOfficePhoneNumber>PHONENUMBER</remoteOfficePhoneNumber>", "");
			}
          	send(cmd);
          	db.setAttributeValue("Remote Office", "dirty","false");
    	}

		if ( db.isDirty("Do Not Disturb") && db.isAssigned("Do Not Disturb"))
    	{
            // Both values are inserted as stored, so they must already be the text the server
            // expects.
            cmd =  OCI.UserDoNotDisturbModifyRequest.replace("ISACTIVE",db.getAttributeValue("Do Not Disturb", "isActive")).replace("RINGSPLASH",db.getAttributeValue("Do Not Disturb", "ringSplash") );
          	send(cmd);
          	db.setAttributeValue("Do Not Disturb", "dirty","false");
        }

      	if ( db.isDirty("Call Forwarding Always") && db.isAssigned("Call Forwarding Always"))
    	{
            	cmd =  OCI.UserCallForwardingAlwaysModifyRequest;
            	// For always-forwarding, ring splash comes from the stored isRingSplashActive
            	// value.
            	cmd =  cmd.replace("ISACTIVE",db.getAttributeValue("Call Forwarding Always", "isActive"));
            	cmd =  cmd.replace("RINGSPLASH",db.getAttributeValue("Call Forwarding Always", "isRingSplashActive"));
            	String phoneNumber = db.getAttributeValue("Call Forwarding Always", "forwardToPhoneNumber");
            	if (phoneNumber.length()>0)
            	{
            		cmd =  cmd.replace("PHONENUMBER", phoneNumber);
            	}
            	else
            	{
            		cmd =  cmd.replace("<forwardToPhoneNumber>PHONENUMBER</forwardToPhoneNumber>","");
            	}
          	send(cmd);
          	db.setAttributeValue("Call Forwarding Always", "dirty","false");
    		Log.d(TAG,"writeBWsettings(Call Forwarding Always) - command="+cmd);
        }

      	if ( db.isDirty("Call Forwarding Busy") && db.isAssigned("Call Forwarding Busy"))
    	{
            	cmd =  OCI.UserCallForwardingBusyModifyRequest;
            	cmd =  cmd.replace("ISACTIVE",db.getAttributeValue("Call Forwarding Busy", "isActive"));
            	String phoneNumber = db.getAttributeValue("Call Forwarding Busy", "forwardToPhoneNumber");
            	if (phoneNumber.length()>0)
            	{
            		cmd =  cmd.replace("PHONENUMBER", phoneNumber);
            	}
            	else
            	{
            		cmd =  cmd.replace("<forwardToPhoneNumber>PHONENUMBER</forwardToPhoneNumber>","");
            	}
          	send(cmd);
          	db.setAttributeValue("Call Forwarding Busy", "dirty","false");
        }

      	if ( db.isDirty("Call Forwarding No Answer") && db.isAssigned("Call Forwarding No Answer"))
    	{
            	cmd =  OCI.UserCallForwardingNoAnswerModifyRequest;
            	cmd =  cmd.replace("ISACTIVE",db.getAttributeValue("Call Forwarding No Answer", "isActive"));
            	// The number of rings is inserted as stored.
            	cmd =  cmd.replace("NOOFRINGS",db.getAttributeValue("Call Forwarding No Answer", "numberOfRings"));
            	String phoneNumber = db.getAttributeValue("Call Forwarding No Answer", "forwardToPhoneNumber");
            	if (phoneNumber.length()>0)
            	{
            		cmd =  cmd.replace("PHONENUMBER", phoneNumber);
            	}
            	else
            	{
            		cmd =  cmd.replace("<forwardToPhoneNumber>PHONENUMBER</forwardToPhoneNumber>","");
            	}
          	send(cmd);
          	db.setAttributeValue("Call Forwarding No Answer", "dirty","false");
        }

      	if ( db.isDirty("Call Forwarding Not Reachable") && db.isAssigned("Call Forwarding Not Reachable"))
    	{
                	cmd =  OCI.UserCallForwardingNotReachableModifyRequest;
                	cmd =  cmd.replace("ISACTIVE",db.getAttributeValue("Call Forwarding Not Reachable", "isActive"));
                	String phoneNumber = db.getAttributeValue("Call Forwarding Not Reachable", "forwardToPhoneNumber");
                	if (phoneNumber.length()>0)
                	{
                		cmd =  cmd.replace("PHONENUMBER", phoneNumber);
                	}
                	else
                	{
                		cmd =  cmd.replace("<forwardToPhoneNumber>PHONENUMBER</forwardToPhoneNumber>","");
                	}
          	send(cmd);
          	db.setAttributeValue("Call Forwarding Not Reachable", "dirty","false");
        }

        if ( db.isDirty("Simultaneous Ring Personal") && db.isAssigned("Simultaneous Ring Personal"))
    	{
                cmd =  OCI.UserSimultaneousRingPersonalModifyRequest;
                cmd =  cmd.replace("ISACTIVE",db.getAttributeValue("Simultaneous Ring Personal", "isActive"));
            	String incomingCalls = db.getAttributeValue("Simultaneous Ring Personal", "incomingCalls");
            	// An empty incomingCalls value drops its element.
            	if (incomingCalls!=null && incomingCalls.length()>0)
            	{
            		cmd =  cmd.replace("INCOMINGCALLS", incomingCalls);
            	}
            	else
            	{
            		cmd =  cmd.replace("<incomingCalls>INCOMINGCALLS</incomingCalls>","");
            	}
            	// The nil number list in the template is replaced only when numbers are stored.
            	// With none stored, the request keeps the list nil.
            	int count = db.getSimRingNumberCount();
            	if (count>0)
            	{
            		String simRingPhoneNumberList = "<simRingPhoneNumberList>";
            		Cursor c = db.getAllSimRingNumbers();
                	while(c.moveToNext()){
                		simRingPhoneNumberList+="<phoneNumber>"+c.getString(c.getColumnIndex("phoneNumber"))+"</phoneNumber>";
                	}
                	simRingPhoneNumberList+="</simRingPhoneNumberList>";
                	c.close();
            		cmd =  cmd.replace("<simRingPhoneNumberList xsi:nil=\"true\"/>", simRingPhoneNumberList);
            	}
          	send(cmd);
          	db.setAttributeValue("Simultaneous Ring Personal", "dirty","false");
    		Log.d(TAG,"UserSimultaneousRingPersonalModifyRequest: "+cmd);
        }

        if ( db.isDirty("BroadWorks Anywhere") && db.isAssigned("BroadWorks Anywhere") )
    	{
        	// For this request the ISACTIVE placeholder carries
        	// alertAllLocationsForClickToDialCalls.
        	cmd =  OCI.UserBroadWorksAnywhereModifyRequest.replace("ISACTIVE",db.getAttributeValue("BroadWorks Anywhere", "alertAllLocationsForClickToDialCalls"));
          	send(cmd);
          	db.setAttributeValue("BroadWorks Anywhere", "dirty","false");
         }

        if ( db.isDirty("Voice Portal Calling") && db.isAssigned("Voice Portal Calling") )
    	{
        	cmd =  OCI.UserVoicePortalCallingModifyRequest.replace("ISACTIVE",db.getAttributeValue("Voice Portal Calling", "isActive"));
          	send(cmd);
          	db.setAttributeValue("Voice Portal Calling", "dirty","false");
         }

        if (db.isDirty("BroadWorks Mobility") && db.isAssigned("BroadWorks Mobility"))
    	{
        	cmd = OCI.UserBroadWorksMobilityModifyRequest;
            	// The settings are joined in this fixed order, each wrapped in its element by
            	// getAttributeValue.
            	String settings = getAttributeValue("BroadWorks Mobility", "isActive") 
            		+ getAttributeValue("BroadWorks Mobility", "phonesToRing")
            		+ getAttributeValue("BroadWorks Mobility", "mobilePhoneNumber")
            		+ getAttributeValue("BroadWorks Mobility", "alertClickToDialCalls")
            		+ getAttributeValue("BroadWorks Mobility", "alertGroupPagingCalls")
            		+ getAttributeValue("BroadWorks Mobility", "enableDiversionInhibitor")
            		+ getAttributeValue("BroadWorks Mobility", "requireAnswerConfirmation")
            		+ getAttributeValue("BroadWorks Mobility", "broadworksCallControl");
            	cmd =  cmd.replace("SETTINGS", settings);
            	send(cmd);
            	db.setAttributeValue("BroadWorks Mobility", "dirty","false");
         }

		if (db.isDirty("Voice Messaging User") && db.isAssigned("Voice Messaging User"))
    	{
        	cmd = OCI.UserVoiceMessagingUserModifyVoiceManagementRequest;
            	String settings = getAttributeValue("Voice Messaging User", "isActive") 
            		+ getAttributeValue("Voice Messaging User", "processing");
            	// Email fields are added only in the email-only processing mode, and each address
            	// or transfer number follows its flag only when that flag is 'true'. Example:
            	// notify 'true' and carbon copy 'false' add the notify address but not the carbon
            	// copy address.
            	if (db.getAttributeValue("Voice Messaging User", "processing").equals("Deliver To Email Address Only"))
            	{
                	settings += getAttributeValue("Voice Messaging User", "voiceMessageDeliveryEmailAddress");
    				settings += getAttributeValue("Voice Messaging User", "sendVoiceMessageNotifyEmail");
    				if (db.getAttributeValue("Voice Messaging User", "sendVoiceMessageNotifyEmail").equals("true"))
    				{
    					settings += getAttributeValue("Voice Messaging User", "voiceMessageNotifyEmailAddress");
    				}
    				settings += getAttributeValue("Voice Messaging User", "sendCarbonCopyVoiceMessage");
    				if (db.getAttributeValue("Voice Messaging User", "sendCarbonCopyVoiceMessage").equals("true"))
    				{
    					settings += getAttributeValue("Voice Messaging User", "voiceMessageCarbonCopyEmailAddress");
    				}
    				settings += getAttributeValue("Voice Messaging User", "transferOnZeroToPhoneNumber");
    				if (db.getAttributeValue("Voice Messaging User", "transferOnZeroToPhoneNumber").equals("true"))
    				{
    					settings += getAttributeValue("Voice Messaging User", "transferPhoneNumber");
    				}
            	}
				settings += getAttributeValue("Voice Messaging User", "alwaysRedirectToVoiceMail");
				settings += getAttributeValue("Voice Messaging User", "busyRedirectToVoiceMail");
				settings += getAttributeValue("Voice Messaging User", "noAnswerRedirectToVoiceMail");
            	cmd =  cmd.replace("SETTINGS", settings);
            	send(cmd);
            	db.setAttributeValue("Voice Messaging User", "dirty","false");
    		}

    	// Each dirty location's action picks the request: 'delete', 'create', or a modify for
    	// anything else. After sending, a deleted location is removed locally and any other has
    	// its action cleared, before the server answers.
    	if (db.getDirtyAnywhereLocationCount()>0)
    	{
    		Cursor c = db.getDirtyAnywhereLocations();
    		Log.d(TAG,"getDirtyAnywhereLocations: "+c.getCount());
         	 while(c.moveToNext()){
        		AnywhereLocation a = db.getAnywhereLocation(c.getString(c.getColumnIndex("phoneNumber")));
        		if (a!=null)
        		{
        			if (a.action.equals("delete"))
        				cmd = OCI.UserBroadWorksAnywhereDeletePhoneNumberRequest;
        			else if(a.action.equals("create"))
        				cmd = OCI.UserBroadWorksAnywhereAddPhoneNumberRequest;
        			else 
        				cmd = OCI.UserBroadWorksAnywhereModifyPhoneNumberRequest;

        			cmd = cmd.replace("PHONENUMBER", a.phoneNumber);
        			cmd = cmd.replace("DESCRIPTION", a.description);
        			cmd = cmd.replace("ISACTIVE", a.isActive);
        			cmd = cmd.replace("BROADWORKSCALLCONTROL", a.broadworksCallControl);
        			cmd = cmd.replace("USEDIVERSIONINHIBITOR", a.useDiversionInhibitor);
        			cmd = cmd.replace("ANSWERCONFIRMATIONREQUIRED", a.answerConfirmationRequired);
        			// The new-number element is removed, so a modify keeps the location's current
        			// number.
        			cmd = cmd.replace("<newPhoneNumber>NEWNUMBER</newPhoneNumber>\n","");
        			a.dirty="false";
        			send(cmd);
        			if (a.action.equals("delete"))
        				db.deleteAnywhereLocation(a);
        			else
        			{
        				a.action="";
        				db.updateAnywhereLocation(a);
        			}
        			cmd = null;
        		}
         	 }
         	c.close();
    	}
    }


  	/**
  	 * Writes one request when connectionState is Login or Ready, after replacing every SESSION,
  	 * USER and VERSION in the text with the session id, the username and the stored server
  	 * version. In any other state the request is only logged and dropped. Example:
  	 * '<userId>USER</userId>' with username 'user1@dom' becomes '<userId>user1@dom</userId>'. A
  	 * write failure is logged and the request is lost.
  	 */
  	public void send(String command)
  	{
  		if (
  				connectionState==ConnectionStates.OCIStateReady
  				|| connectionState==ConnectionStates.OCIStateLogin
  				)
  		{
  		  	try {
  		  		// A new writer is built for each call. Autoflush makes println send the request at
  		  		// once.
  		  		PrintWriter outBuff = new PrintWriter(new BufferedWriter( new OutputStreamWriter(socket.getOutputStream()), 8192), true);
  		  		// The replacements apply to the whole text, including values such as names and
  		  		// numbers.
  		  		command = command.replace("SESSION", sessionID);
  		  		command = command.replace("USER", username);
  		  		command = command.replace("VERSION", db.getAttributeValue("Server version", "version"));
  				outBuff.println(command);
  				Log.d(TAG,"send: "+OCIClientUtil.extractCommandTypeFromCommand(OCIClientUtil.OCI_COMMAND, command));
  			} catch (IOException e) {
  				Log.d(TAG,"send - could not send: "+OCIClientUtil.extractCommandTypeFromCommand(OCIClientUtil.OCI_COMMAND, command)+" - "+e.getMessage());
  			}
  		}
  		else
  		{
  			Log.d(TAG,"send - not connected (connectionState:"+connectionState+") - could not send: "+OCIClientUtil.extractCommandTypeFromCommand(OCIClientUtil.OCI_COMMAND, command));
  		}
  	}

  	/**
  	 * Verification after login: a version request, then one is-assigned request per setting name
  	 * unless that setting says doNotCheckIsAssigned, then the call center request, and last the
  	 * initial version request. The echo of that last request starts the chain
  	 * UserGetRequestInitial, group password rules, verify done.
  	 */
  	public void checkAssignedServices()
  	{
  		Cursor c = db.getAllSettingNames();
  		Log.d(TAG,"checkAssignedServices - c.getCount(): "+c.getCount());
  		send(OCI.SystemSoftwareVersionGetRequest);
    	 while(c.moveToNext()){
    		 String settingName =  c.getString(0);
    		String value =  db.getAttributeValue(settingName, "doNotCheckIsAssigned");
    		if (value!=null && value.equals("true"))
    		{
    			Log.d(TAG,"checkAssignedServices, Not checking "+settingName);
    		}
    		else
    		{
    			Log.d(TAG,"checkAssignedServices, checking "+settingName);
    			// Settings marked 'servicePack' are checked as service packs. processEndElement
    			// stores each answer under the name taken from the response's echo attribute.
    			String command = db.getAttributeValue(settingName, "servicePack").equals("true") ? OCI.UserServicePackIsAssignedRequest : OCI.UserServiceIsAssignedRequest; 
    			command=command.replace(SERVICE_TAG, settingName);
    			send(command); 
    		}
    	 }
    	c.close();
    	if ( ! db.getAttributeValue("Server version", "version").equals("13"))
    	{
    	  	send(OCI.UserCallCenterGetRequest);
    	}
    	send(OCI.SystemSoftwareVersionGetRequestInitial);
  	}
  	
  	/*
  	 * PasswordModifyRequest
  	 */
  	public void sendPasswordModifyRequest(String oldPassword, String newPassword)
  	{
  		// Both passwords go in as character references built by characterReferences.
  		String cmd = OCI.PasswordModifyRequest.replace("NEWPASSWORD", characterReferences(newPassword)).replace("OLDPASSWORD", characterReferences(oldPassword));
  		send(cmd);
  	}

  	/*
  	 * A password as XML character references: valid XML whatever it holds, and no placeholder that send() replaces can appear in it
  	 */
  	private static String characterReferences(String text)
  	{
  		StringBuilder references = new StringBuilder();
  		// Steps by code point, so a character outside the basic plane becomes a single reference.
  		// Example: 'ab' becomes '&#97;&#98;'.
  		for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i)))
  			references.append("&#").append(text.codePointAt(i)).append(';');
  		return references.toString();
  	}
  	
  	public void sendUserBroadWorksAnywhereGetPhoneNumberRequest(String number)
  	{
  		// processStartElement handles the answer and takes the number from the echo, after the
  		// request name and colon.
  		String cmd = OCI.UserBroadWorksAnywhereGetPhoneNumberRequest.replace("PHONENUMBER", number);
  		send(cmd);
  	}

  	public void sendUserPersonalPhoneListDeleteListRequest(String name)
  	{
  		// Inline template. Its echo is the value the SuccessResponse branch matches to re-read the
  		// personal phone list. The name is inserted as given.
  		String cmd = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n<sessionId xmlns=\"\">SESSION</sessionId> \n<command xsi:type=\"UserPersonalPhoneListDeleteListRequest\" xmlns=\"\" echo=\"UserPersonalPhoneListDeleteListRequest\">\n<userId>USER</userId>\n<entryName>NAME</entryName>\n</command>\n</BroadsoftDocument>\n";
  		cmd = cmd.replace("NAME", name);
  		send(cmd);
  	}

  	public void sendUserPersonalPhoneListAddListRequest(String name, String number)
  	{
  		String cmd = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n<sessionId xmlns=\"\">SESSION</sessionId> \n<command xsi:type=\"UserPersonalPhoneListAddListRequest\" xmlns=\"\" echo=\"UserPersonalPhoneListAddListRequest\">\n<userId>USER</userId>\n<entry><entryName>NAME</entryName><phoneNumber>NUMBER</phoneNumber></entry>\n</command>\n</BroadsoftDocument>\n";
  		// NUMBER is replaced before NAME, so the first replacement does not touch a name that
  		// contains the word NUMBER.
  		cmd = cmd.replace("NUMBER", number);
  		cmd = cmd.replace("NAME", name);
  		send(cmd);
  	}

    
    /**
     * Parses one complete document, filling the parse fields and db through processStartElement
     * and processEndElement. It then acts on bwCommand and bwCommandEcho: login steps, list
     * replacement, client notices, follow-up requests and error reports. A parse error is logged,
     * and the dispatch still runs on whatever was read before it.
     */
    public void msgReceived(String msg)
    {
		Log.d(TAG,"msgReceived: "+msg); 
  		Resources res = getResources();
    	XmlPullParserFactory xppf = null;
    	XmlPullParser xpp = null;
  		try{
        xppf = XmlPullParserFactory.newInstance();
        xppf.setNamespaceAware(true);
        xpp = xppf.newPullParser();
        xpp.setInput(new StringReader (msg));
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) 
        {
            if(eventType == XmlPullParser.START_DOCUMENT) 
            {    
          	  // Cleared for each document so the previous message's values cannot steer this
          	  // message's dispatch.
          	  bwCommandEcho="";
          	  bwCommand = "";
			  bwQueriedServiceName = ""; 
			  currentStringValue = ""; 
			  bwSummaryEnglish = "";
			  bwErrorDetail  = ""; 
            } 
            else if(eventType == XmlPullParser.END_DOCUMENT) 
            {    
            	Log.d(TAG,"End document");
            } 
            else if(eventType == XmlPullParser.START_TAG)
            {
       		 processStartElement(xpp);
            } 
            else if(eventType == XmlPullParser.END_TAG) 
            {
            	processEndElement(xpp);
            } 
            else if(eventType == XmlPullParser.TEXT) 
            {
            	// Only the last text event is kept. processStartElement clears it at each start
            	// tag.
            	currentStringValue = xpp.getText();
            }
            eventType = xpp.next();
        }
  		}
  		catch (XmlPullParserException e)
  		{
  			Log.e(TAG,"XmlPullParserException - "+e.getMessage());
  		}
        catch (IOException e) 
        {
			Log.e(TAG,"IOException - "+e.getMessage()); 
		}
        
        if (bwCommand.equals(OCI.AuthenticationResponse))
        {
    		// The login request carries md5MessageDigest of the nonce, a colon and
    		// shaMessageDigest of the password. The login timer is cancelled here, before the
    		// login request goes out.
    		if (bwNonce.length()>0)
    		{
    			if (loginTimer!=null)
      			{
  					loginTimer.cancel();
  					loginTimer=null;
       			}
    			String hashedPassword = OCIClientUtil.shaMessageDigest(password);
    			String signedPassword = OCIClientUtil.md5MessageDigest(bwNonce + ":" + hashedPassword);
    			String cmd = OCI.LoginRequest14sp4.replace("SIGNEDPASSWORD", signedPassword);
    			send(cmd);
    		}
    		else
    		{
    			// An AuthenticationResponse without a nonce ends the attempt as not verified and
    			// calls db.resetOwner.
    			OCISession.connectionState = OCISession.ConnectionStates.OCIStateNotVerified;
    			Log.e(TAG,"msgReceived: AuthenticationResponse with no nonce is not good - something is rotten - msg:"+msg);
				db.resetOwner();
    		}
        }
        else if (bwCommand.startsWith("LoginResponse"))
        {
		if (loginTimer!=null)
		{
		loginTimer.cancel();
		loginTimer=null;
    		}
			  	  // From here on the state is Ready, which the keepalive timer and the DISCONNECT
			  	  // logout check for.
			  	  OCISession.connectionState = OCISession.ConnectionStates.OCIStateReady;
			  	Log.d(TAG, bwCommand+" received, connectionState:"+OCISession.connectionState);
			  	// A password-change login sends only the change. No CAPSession.connect, settings
			  	// read, keepalive or directory fetch follows on this connection.
			  	if (changePasswordAtConnect) // only when changing password
			  	{
					changePasswordAtConnect = false;
					sendPasswordModifyRequest(password, sp.getString("new_password", ""));
				}
				else{
					// An empty stored value counts as Integer.MAX_VALUE, so no notice follows.
					int passwordExpiresInDays = Integer.parseInt("".equals(db.getAttributeValue("User Information", "passwordExpiresDays"))?"2147483647":db.getAttributeValue("User Information", "passwordExpiresDays"));
			  	if(sp.getBoolean("useSSL",false)){
						Log.d(TAG,"LoginResponse, passwordExpiresDays: "+passwordExpiresInDays+", isPasswordOneWeekNoticeShown: "+sp.getBoolean("isPasswordOneWeekNoticeShown", false)+", isPasswordTwoWeekNoticeShown: "+sp.getBoolean("isPasswordTwoWeekNoticeShown", false));
				// Notices apply only with TLS. Negative days mean expired. Zero always gives the
				// expiring notice; otherwise it is sent below 15 days while the two-week notice is
				// unshown, or below 8 days while the one-week notice is unshown. Example: 10 days
				// with the two-week flag false sends MSG_PASSWORD_EXPIRES_SOON; with the flag
				// true, nothing is sent until below 8 days.
				if(passwordExpiresInDays < 0){
					updateActivities(MSG_PASSWORD_EXPIRED);
			  	} else if(passwordExpiresInDays == 0 || (passwordExpiresInDays < 15 && !sp.getBoolean("isPasswordTwoWeekNoticeShown", false)) || (passwordExpiresInDays < 8 && !sp.getBoolean("isPasswordOneWeekNoticeShown", false))){
					updateActivities(MSG_PASSWORD_EXPIRES_SOON);
			  	}
				  	}
        CAPSession.connect();
		// A verify login checks assigned services and starts no keepalive. The flag is cleared so
		// the next login reads settings normally.
		if (verifyAtConnect)
		{
			checkAssignedServices();
			verifyAtConnect = false;
		}
		else
		{
      	  readBWsettings(null);
			// Keepalive: a version request every KEEPALIVE_INTERVAL, starting one interval after
			// login, while the state is Ready. In any other state it only logs.
			pingTimer = new Timer();
			pingTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (OCISession.connectionState == OCISession.ConnectionStates.OCIStateReady)
				{
					Log.d(TAG,"TimerTask.run() - connected==true, connectionState:"+OCISession.connectionState);
	      			send(OCI.SystemSoftwareVersionGetRequest);
				}
				else
				{
					Log.d(TAG,"TimerTask.run() - connected!=true, connectionState:"+OCISession.connectionState);
				}
			}
			}, KEEPALIVE_INTERVAL, KEEPALIVE_INTERVAL);

			// A directory is fetched only when fewer than 100 of its entries are stored. For one
			// provider value the phone directory is always fetched and the personal list never is.
			// A fetched phone directory then leads to a call center read.
			if (db.getPhoneDirectoryCount()<100 || providerName.equals("mtnsb"))
			{
				readBWdirectories("UserPhoneDirectory");
			}
			if (db.getPersonalDirectoryCount()<100 && providerName.equals("mtnsb")==false)
			{
				readBWdirectories("PersonalPhoneList");
			}
		}
				}
        }
        else if (bwCommand.equals(OCI.kUserPersonalPhoneListGetListResponse))
        {
      	  Log.d(TAG,"UserPersonalPhoneListGetListResponse - db.replacePersonalDirectory()");
      	  // The personal entries were collected while parsing. db.replacePersonalDirectory runs
      	  // only now, after the whole list has been read.
      	  db.replacePersonalDirectory();
      	  updateActivities(MSG_PERSONAL_DIRECTORY_UPDATED);
        }
        else if (bwCommand.startsWith("UserSelectiveCallAcceptance"))
        {
		  	Log.d(TAG,bwCommand+" doing updateActivities(MSG_SCA_UPDATED);");
      	  updateActivities(MSG_SCA_UPDATED);
        }
        else if (bwCommand.equals(OCI.UserPhoneDirectoryGetListResponse))
        {
		  	Log.d(TAG,"UserPhoneDirectoryGetListResponse - db.replacePhoneDirectory()");
      	  // After the directory is replaced, the call center read follows from this answer, not
      	  // from login.
      	  db.replacePhoneDirectory();
      	  updateActivities(MSG_DIRECTORY_UPDATED);
      	if (beta && db.getPhoneDirectoryCount()<100)
      		printCursor("Directory:",db.getPhoneDirectory(), true);
   		 else 
   			Log.d(TAG,"UserPhoneDirectoryGetListResponse - db.replacePhoneDirectory() - done - doing a readBWsettings(DB.KEY_CALL_CENTER);");
   		
   		readBWsettings("Call Center");
        }
        else if (bwCommand.equals("UserBasicCallLogsGetListResponse"))
        {
      	  db.replaceCallLog();
      	  updateActivities(MSG_CALLLOG_UPDATED);
        }
        else if (bwCommand.equals("UserServiceIsAssignedResponse"))
        {
        }
        else if (bwCommand.equals("SystemSoftwareVersionGetResponse"))
        {
		  	// Maps the stored server version to the suffix of the user get request. Examples:
		  	// '22...' keeps the full version, '18sp1' gives '17', '17sp4' gives '17', '14sp7'
		  	// gives '14', '16' or '15sp2' give '15sp2', and '15sp1' gives '14'. Anything else
		  	// gives '17' for providers whose name starts with the prefix tested, otherwise an
		  	// empty suffix.
		  	String version  = db.getAttributeValue("Server version", "version");
		  	String command = null;
		  	if (version!=null)
		  	{
		  		if (version.startsWith("22"))
		  		{
		  			command = OCI.UserGetRequest.replace("VERSION", version);
		  		}
		  		else if (version.startsWith("21"))
		  		{
		  			command = OCI.UserGetRequest.replace("VERSION", "21");
		  		}
		  		else if (version.startsWith("20"))
		  		{
		  			command = OCI.UserGetRequest.replace("VERSION", "20");
		  		}
		  		else if (version.startsWith("19"))
		  		{
		  			command = OCI.UserGetRequest.replace("VERSION", "19");
		  		}
				else if (version.startsWith("18"))
				{
		  			command = OCI.UserGetRequest.replace("VERSION", "17");
				}
				else if (version.startsWith("17") || version.startsWith("14"))
				{
		  			command = OCI.UserGetRequest.replace("VERSION", version.substring(0, 2));
				}
		  		else if(version.startsWith("16") || version.startsWith("15sp2"))
		  		{
		  			command = OCI.UserGetRequest.replace("VERSION", "15sp2");
		  		}
		  		else if (version.startsWith("15"))
		  		{
		  			command = OCI.UserGetRequest.replace("VERSION", "14");
		  		}
		  		else if (providerName.startsWith("kpn"))
		  		{
		  			command = OCI.UserGetRequest.replace("VERSION", "17");
		  		}
		  		else
		  		{
		  			command = OCI.UserGetRequest.replace("VERSION", "");
		  		}
		  		// The echo of the version request sets the echo of the user get request, which is
		  		// how a verify run is told apart from a normal refresh.
		  		if (bwCommandEcho.equals("SystemSoftwareVersionGetRequestInitial"))
		  		{
		  			send(command.replace("ECHO", "UserGetRequestInitial"));
		  		}
		  		else
		  		{
		  			send(command.replace("ECHO", "UserGetRequest"));
		  		}
		  	}
        }        	
        else if (bwCommand.startsWith("UserSelectiveCallAcceptanceGetCriteriaListResponse"))
        {	
        }
        else if (bwCommand.startsWith("UserCallProcessingGetPolicyResponse"))
        {
        }
        else if (bwCommand.startsWith(OCI.GroupGetResponse))
        {
        	// A group answer notifies clients with the selective call acceptance code.
        	updateActivities(MSG_SCA_UPDATED);
        }
        else if (bwCommand.startsWith(OCI.UserGetResponse))
        {
        	String appname =  getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
        	// License checks for four provider cases. Each failure sets OCIStateNotLicensed, ends
        	// this session and CAPSession, calls db.resetOwner and sends a license error text to
        	// clients.
        	if (providerName.equals("vierstroom") && !db.getAttributeValue("User Information", OCI.A_groupId).equals("1.16003300"))
      	  {
        		connectionState = OCISession.ConnectionStates.OCIStateNotLicensed;
        		Log.e(TAG,"msgReceived: vierstroom license check failed, groupID:"+db.getAttributeValue("User Information", OCI.A_groupId));
        	  	// This is the static disconnect, which sends ACTION_DISCONNECT. That handler keeps
        	  	// OCIStateNotLicensed.
        	  	disconnect(); // from OCI
        	  	CAPSession.disconnect();
				db.resetOwner();
				updateActivitiesWithResult(MSG_SETTINGS_ERROR, String.format(res.getString(R.string.license_error),appname, "your administrator" ));
      	  }
        	else if (
        			isHostedByRoutIT(this) && ! db.isAllowedByRoutIT()
        			)
        	{
        		connectionState = OCISession.ConnectionStates.OCIStateNotLicensed;
        		Log.e(TAG,"msgReceived: routit license check failed");
        	  	disconnect(); // from OCI
        	  	CAPSession.disconnect();
				db.resetOwner();
				updateActivitiesWithResult(MSG_SETTINGS_ERROR, String.format(res.getString(R.string.license_error),appname, db.getAttributeValue("User Information", OCI.A_serviceProviderId) ));
        	}
        	else if (providerName.equals("intechnology") && ! db.isAssigned("N-IPVC-856-Unity-Call-Control") )
        	{
        		connectionState = OCISession.ConnectionStates.OCIStateNotLicensed;
        		Log.e(TAG,"msgReceived: license check failed (N-IPVC-856-Unity-Call-Control)");
        	  	disconnect(); // from OCI
        	  	CAPSession.disconnect();
				db.resetOwner();
				updateActivitiesWithResult(MSG_SETTINGS_ERROR, String.format(res.getString(R.string.license_error),appname, "your administrator" ));
        	}
        	else if (providerName.equals("onexs") && ! db.isAssigned("Call Notify") )
        	{
        		connectionState = OCISession.ConnectionStates.OCIStateNotLicensed;
        		Log.e(TAG,"msgReceived: onexs license check failed");
        	  	disconnect(); // from OCI
        	  	CAPSession.disconnect();
				db.resetOwner();
				updateActivitiesWithResult(MSG_SETTINGS_ERROR, String.format(res.getString(R.string.license_error),appname, db.getAttributeValue("User Information", OCI.A_serviceProviderId) ));
        	}
      	else if (bwCommandEcho.equals("UserGetRequestInitial"))
      	{
      		// During verify, the CLID policy and group details are read when db.isVamoAssigned
      		// holds. Then the group password rules are requested with an echo that marks them as
      		// the last verify step.
      		if (db.isVamoAssigned())
      		{
      			send(OCI.UserCallProcessingGetPolicyRequest18);
        		sendGroupCommand(OCI.GroupGetRequest14sp7);
      		}
      		sendGroupCommand(OCI.GroupPasswordRulesGetRequest.replace("ECHO", OCI.InitialGroupPasswordRulesGetResponse));
          	/**
        	 * Verification completes when the group password rules response arrives.
        	 */
      	}
        else if (bwCommandEcho.equalsIgnoreCase("UserGetRequest"))
        {
        }
        else if (providerName.equals("vodafone"))
        {
        }
        }
        else if (bwCommandEcho.equals(OCI.InitialGroupPasswordRulesGetResponse))
        {
        	db.setOwner(this);
    		if (
    			       db.isAssigned("Call Forwarding Always") 
    				|| db.isAssigned("Call Forwarding Busy") 
    				|| db.isAssigned("Call Forwarding No Answer") 
    				|| db.isAssigned("Call Forwarding Not Reachable") 
    				|| db.isAssigned("Group Night Forwarding") )
    		{
    			db.setAttributeValue("Call Forwarding", "isAssigned", "true");
    		}
    		else
    		{
    			db.setAttributeValue("Call Forwarding", "isAssigned", "false");
    		}
    		if (providerName.equals("tdca"))
    		{
    			db.setAttributeValue("About", "showInSettings", "true");
    		}
			Log.d(TAG, "msgReceived: UserGetRequestInitial - all is well, disconnecting....");
        	disconnect(); // from OCI
        	CAPSession.disconnect();
    		if (providerName.equals("tdca"))
    		{
    			db.setAttributeValue("Call Recording", "isAssigned", "false");
    		}
            updateActivities(MSG_OCI_VERIFY_DONE);
        }
        else if (bwCommand.startsWith("UserCallRecordingGetResponse"))
        {
      	  // Setting answers call db.setOwner and notify clients with that setting's code. The
      	  // values themselves were stored while parsing.
      	  db.setOwner(this);
      	  updateActivities(MSG_CR_UPDATED);
        }
        else if (bwCommand.equals("UserCallCenterGetResponse"))
        {
      	  db.setOwner(this);
      	  updateActivities(MSG_CC_UPDATED);
        }
      else if (bwCommand.equals("UserBroadWorksAnywhereGetResponse"))
      {
    	  updateActivities(MSG_ANYWHERE_UPDATED);
      	db.setOwner(this);
      }
      else if (bwCommand.equals("UserBroadWorksAnywhereGetAvailablePortalListResponse"))
      {
        if(beta){
          printCursor("portals:",db.getAllPortalNumbers(), true);
        }
        	db.setOwner(this);
      }
      else if (bwCommand.equals("UserRemoteOfficeGetResponse"))
      {
    	  updateActivities(MSG_RO_UPDATED);
      	db.setOwner(this);
      }
      else if (bwCommand.equals(OCI.UserDoNotDisturbGetResponse))
      {
    	  updateActivities(MSG_DND_UPDATED);
      	db.setOwner(this);
      }
      else if (bwCommand.equals("UserCallForwardingAlwaysGetResponse"))
      {
    	  updateActivities(MSG_CFA_UPDATED);
      	db.setOwner(this);
      }
      else if (bwCommand.equals("UserCallForwardingNotReachableGetResponse"))
      {
    	  updateActivities(MSG_CFNR_UPDATED);
      	db.setOwner(this);
      }
      else if (bwCommand.equals("UserCallForwardingNoAnswerGetResponse") || bwCommand.equals("UserCallForwardingNoAnswerGetResponse13mp16"))
      {
    	  updateActivities(MSG_CFNA_UPDATED);
      	db.setOwner(this);
      }
      else if (bwCommand.equals("UserCallForwardingBusyGetResponse"))
      {
    	  updateActivities(MSG_CFB_UPDATED);
      	db.setOwner(this);
      }
      else if (bwCommand.equals("UserBroadWorksAnywhereGetPhoneNumberResponse"))
      {
    	  updateActivities(MSG_ANYWHERE_UPDATED);
      	db.setOwner(this);
      }
      else if (bwCommand.equals("UserSimultaneousRingPersonalGetResponse"))
      {
    	  updateActivities(MSG_SR_UPDATED);
      	db.setOwner(this);
      }
      else if (bwCommand.equals("UserCommPilotExpressGetResponse"))
      {
    	  updateActivities(MSG_CPE_UPDATED);
      	db.setOwner(this);
      }
      else if (bwCommand.equals("UserCallingLineIDDeliveryBlockingGetResponse"))
      {
    	  updateActivities(MSG_CIDB_UPDATED);
      	db.setOwner(this);
      }
      else if (bwCommand.startsWith("UserBroadWorksMobilityGetResponse") || bwCommand.startsWith("UserBroadWorksMobilityMobileIdentityGetResponse"))
      {
    	  updateActivities(MSG_MOBILITY_UPDATED);
      	db.setOwner(this);
      }
      else if (bwCommand.equals("UserGroupNightForwardingGetResponse"))
      {
    	  updateActivities(MSG_GNF_UPDATED);
      	db.setOwner(this);
      }
      else if (bwCommand.startsWith("UserVoiceMessagingUserGetVoiceManagementResponse"))
      {
    	  updateActivities(MSG_VOICEMESSAGING_UPDATED);
      	db.setOwner(this);
      }
      else if (bwCommand.startsWith("UserSelectiveCallAcceptanceGetCriteriaResponse"))
      {
    	  updateActivities(MSG_SCA_UPDATED);
      	db.setOwner(this);
      }
    else if (bwCommand.equals("c:SuccessResponse"))
    {
    	// Success answers are told apart by their echo. Some trigger a re-read of the changed list
    	// or setting, and every one ends with MSG_SETTINGS_SUCCESS carrying the response type and
    	// echo.
    	Log.d(TAG,bwCommand+"("+bwCommandEcho+")");
    	if (bwCommandEcho.startsWith("PasswordModifyRequest"))
    	{
    		updateActivities(MSG_PASSWORD_UPDATED);
    	}
    	if (bwCommandEcho.startsWith("UserSelectiveCallAcceptanceModifyCriteriaRequest"))
    	{
    		readBWsettings("Selective Call Acceptance");
    	}
    	if (bwCommandEcho.startsWith("UserPersonalPhoneListAddListRequest") || bwCommandEcho.startsWith("UserPersonalPhoneListDeleteListRequest"))
    	{
    		readBWdirectories("PersonalPhoneList");
    	}
    	if (bwCommandEcho.startsWith("UserSimultaneousRingPersonalModifyRequest"))
    	{
    		readBWsettings("Simultaneous Ring Personal");
    	}
    	if (bwCommandEcho.startsWith("UserRemoteOfficeModifyRequest"))
    	{
    		updateActivities(MSG_RO_UPDATED);
    	}
    	updateActivitiesWithResult(MSG_SETTINGS_SUCCESS, bwCommand+"("+bwCommandEcho+")");
    }
    else if (bwCommand.equals("c:ErrorResponse"))
    {
    	// Errors are first matched on detail text, for cases that are handled quietly. Anything
    	// else gets a message chosen by echo, usually with a re-read of the setting whose write
    	// failed, and is sent to clients with MSG_SETTINGS_ERROR.
    	Log.e(TAG,bwCommand+" - "+bwCommandEcho+" "+bwErrorDetail);
    	// A server that rejects the version request is treated as version '13'. The version is
    	// stored, everything is read and clients are told that verification is done.
    	if (bwErrorDetail.contains("SystemSoftwareVersionGetRequest")) 
    	{
			db.setAttributeValue("Server version", "version", "13");
	  		Log.e(TAG,"Server version,  version="+"13");
			db.setOwner(this);
			readBWdirectories(null);
    		readBWsettings(null);
    		updateActivities(MSG_OCI_VERIFY_DONE);
    	}
    	else if (bwErrorDetail.contains("'Call Recording' is not a valid enumeration value for UserService")) 
    	{
    		Log.e(TAG,"Call Recording unknown UserService - ignored");
    		db.setAttributeValue("Call Recording", "isAssigned", "false");
    	}
    	else if (bwErrorDetail.contains("'BroadWorks Mobility' is not a valid enumeration value for UserService")) 
    	{
    		Log.e(TAG,"BroadWorks Mobility unknown UserService - ignored");
    		db.setAttributeValue("BroadWorks Mobility", "isAssigned", "false");
    	}
    	else if (bwErrorDetail.contains("'Group Night Forwarding' is not a valid enumeration value for UserService")) 
    	{
    		Log.e(TAG,"Group Night Forwarding unknown UserService - ignored");
    		db.setAttributeValue("Group Night Forwarding", "isAssigned", "false");
    	}
    	else if (
    			bwCommandEcho.contains("UserPhoneDirectoryGetListRequest") 
    			)
    	{
    		Log.e(TAG,"UserPhoneDirectoryGetListRequest failed - "+bwSummaryEnglish);
    	}
    	else if (bwErrorDetail.contains("BroadWorks Anywhere"))
    	{
    		Log.e(TAG,"BroadWorks Anywhere ignored");
    	}
    	else
    	{
        	String errorString = null; 
        	// Most modify failures re-read the setting, so the stored values match the server
        	// again after writeBWsettings cleared the dirty flag.
        	if (bwCommandEcho.startsWith("PasswordModifyRequest"))
        	{
        		errorString = getString(R.string.PasswordModifyRequestFailed);
        		disconnect();
        	}
        	else if (bwCommandEcho.startsWith("UserCallRecordingModifyRequest"))
        	{
        		errorString = getString(R.string.UserCallRecordingModifyRequestFailed);
        		readBWsettings("Call Recording");
        	}
        	else if (bwCommandEcho.startsWith("UserSelectiveCallAcceptanceModifyCriteriaRequest"))
        	{
        		errorString = getString(R.string.UserSelectiveCallAcceptanceModifyCriteriaRequestFailed);
        		readBWsettings("Selective Call Acceptance");
        	}
        	else if (bwCommandEcho.startsWith("UserSelectiveCallAcceptanceModifyActiveCriteriaListRequest"))
        	{
        		errorString = getString(R.string.UserSelectiveCallAcceptanceModifyActiveCriteriaListRequestFailed);
        		readBWsettings("Selective Call Acceptance");
        	}
        	else if (bwCommandEcho.equals("UserCallingLineIDDeliveryBlockingModifyRequest"))
        	{
        		errorString = getString(R.string.UserCallingLineIDDeliveryBlockingModifyRequestFailed);
        		readBWsettings("Calling Line ID Delivery Blocking");
        	}
        	else if (bwCommandEcho.equals("UserDoNotDisturbModifyRequest"))
        	{
        		errorString = getString(R.string.UserDoNotDisturbModifyRequestFailed);
        		readBWsettings("Do Not Disturb");
        	}
        	else if (bwCommandEcho.equals("UserCallForwardingAlwaysModifyRequest"))
        	{
        		errorString = getString(R.string.UserCallForwardingAlwaysModifyRequestFailed);
        		readBWsettings("Call Forwarding Always");
        	}
        	else if (bwCommandEcho.equals("UserCallForwardingNotReachableModifyRequest"))
        	{
        		errorString = getString(R.string.UserCallForwardingNotReachableModifyRequestFailed);
        		readBWsettings("Call Forwarding Not Reachable");
        	}
        	else if (bwCommandEcho.equals("UserCallForwardingNoAnswerModifyRequest"))
        	{
        		errorString = getString(R.string.UserCallForwardingNoAnswerModifyRequestFailed);
        		readBWsettings("Call Forwarding No Answer");
        	}
        	else if (bwCommandEcho.equals("UserCallForwardingBusyModifyRequest"))
        	{
        		errorString = getString(R.string.UserCallForwardingBusyModifyRequestFailed);
        		readBWsettings("Call Forwarding Busy");
        	}
        	else if (bwCommandEcho.equals("UserRemoteOfficeModifyRequest"))
        	{
        		errorString = getString(R.string.UserRemoteOfficeModifyRequestFailed);
        		readBWsettings("Remote Office");
        	}
        	else if (bwCommandEcho.equals("UserBroadWorksAnywhereModifyPhoneNumberRequest"))
        	{
        		errorString = getString(R.string.UserBroadWorksAnywhereModifyPhoneNumberRequestFailed);
        		readBWsettings("BroadWorks Anywhere");
        	}
        	else if (bwCommandEcho.equals("UserBroadWorksAnywhereAddPhoneNumberRequest"))
        	{
        		errorString = getString(R.string.UserBroadWorksAnywhereAddPhoneNumberRequestFailed);
        		readBWsettings("BroadWorks Anywhere");
        	}
        	else if (bwCommandEcho.equals("UserSimultaneousRingPersonalModifyRequest"))
        	{
        		errorString = getString(R.string.UserSimultaneousRingPersonalModifyFailed);
        		readBWsettings("Simultaneous Ring Personal");
				updateActivities(MSG_SETTINGS_SUCCESS);
			}
        	else if (bwCommandEcho.equals("UserBroadWorksMobilityModifyRequest"))
        	{
        		errorString = getString(R.string.UserBroadWorksMobilityModifyRequestFailed);
        		if (bwErrorDetail!=null && bwErrorDetail.length()>0)
        			bwSummaryEnglish = bwErrorDetail;
        		readBWsettings("BroadWorks Mobility");
        	}
        	else if (bwCommandEcho.startsWith("LoginRequest"))
        	{
        		errorString = getString(R.string.LoginRequestFailed);
        		Log.e(TAG,errorString);
            	Log.e(TAG,bwSummaryEnglish);
        	}
        	else if (bwCommandEcho.equals("AuthenticationRequest"))
        	{
				errorString = getString(R.string.AuthenticationRequestFailed);
			  	// A rejected authentication ends as not verified, resets the owner and stops the
			  	// login timer.
			  	OCISession.connectionState = OCISession.ConnectionStates.OCIStateNotVerified;
			  	db.resetOwner();
			  	Log.e(TAG, "c:ErrorResponse for AuthenticationRequest, setting connectionState = ConnectionStates.OCIStateNotVerified;");
        		if (loginTimer!=null)
        		{
        			loginTimer.cancel();
        		}
        		loginTimer=null;
				// For these two summary codes, two provider cases retry: each stores another host
				// in preferences, closes this session and starts verify again.
				if (
						bwSummaryEnglish.startsWith("[Error 5401]")
						|| bwSummaryEnglish.startsWith("[Error 4007]")
						) 
				{
	        		if (providerName.startsWith("kpn") && getBWUsername(ociContext).matches("(.*)imscore[12]?\\.net") && hostname.equals("zandvoort3.zipb.kpn.net"))
	        		{
		                /**
		                 * Retry with the IPC hostnames
		                 */
	        			Log.d(TAG,"KPN - trying with IPC hostnames ");
							sp.edit().putString("hostname", "zandvoort3.kpn.net").commit();
							sp.edit().putString("xsphostname", "https://vlissingen1.kpn.net").commit();
							disconnect();
							verify();
	        			bwSummaryEnglish=null;
	        		}
	        		// Switches TLS, port and hostname to the second entry of the hostnames
	        		// preference when the first entry failed.
	        		if ( providerName.equals("vodafone") && hostname.equals(getHostnameProperty(ociContext, kFirstHostname, "hostname"))  )
	        		{
		                /**
		                 * Try second profile for Vodafone
		                 */
	        			Log.d(TAG,"vodafone - trying with kSecondHostname ");
						sp.edit().putBoolean("useSSL", getHostnameProperty(ociContext, kSecondHostname, "useSSL").equals("true")).commit();
						sp.edit().putInt("port", Integer.parseInt(getHostnameProperty(ociContext, kSecondHostname, "port"))).commit();
						sp.edit().putString("hostname", getHostnameProperty(ociContext, kSecondHostname, "hostname")).commit();
						sp.edit().putString("xsphostname", "https://"+getHostnameProperty(ociContext, kSecondHostname, "hostname")).commit();
						disconnect();
						verify();
	        			bwSummaryEnglish=null;
	        		}
 				}
        	}
        	else if (bwCommandEcho!=null && bwCommandEcho.length()>0)
        	{
        		errorString = bwCommandEcho+" "+getString(R.string.failed);
        	}
        	else 
        	{
        		errorString = getString(R.string.error);
        	}
        	// The final message is errorString, ' - ', then the summary, with known codes replaced
        	// by localized texts. Example: a summary containing '[Error 4650]' becomes the
        	// bw_error_4650 string.
        	if (bwSummaryEnglish.contains("[Error 5700]"))
        	{
    			bwSummaryEnglish = getString(R.string.bw_error_5700);
        	}
        	// This code also marks the session not verified and reports the authentication failure
        	// at once.
        	if ( bwSummaryEnglish.contains("[Error 4008]"))
        	{
			  	errorString = getString(R.string.AuthenticationRequestFailed);
			  	OCISession.connectionState = OCISession.ConnectionStates.OCIStateNotVerified;
			  	db.resetOwner();
			  	Log.e(TAG, "c:ErrorResponse ("+bwSummaryEnglish+") for "+bwCommand+"/"+bwCommandEcho+", setting connectionState = ConnectionStates.OCIStateNotVerified;");
        		bwSummaryEnglish=null;
        		updateActivitiesWithResult(MSG_SETTINGS_ERROR,errorString);
        	}
        	if (errorString!=null)
      	  		Log.e(TAG, errorString);
        	if(bwSummaryEnglish!=null && bwSummaryEnglish.length()>0)
        	{
        		Log.e(TAG, bwSummaryEnglish);
        		if (bwSummaryEnglish.contains("[Error 4007]") || bwSummaryEnglish.contains("[Error 5401]") || bwSummaryEnglish.contains("[Error 4962]"))
        		{
        			bwSummaryEnglish = getString(R.string.Authentication_error_message);
        		} 
        		else if (bwSummaryEnglish.contains("[Error 4650]"))
        		{
        			bwSummaryEnglish = getString(R.string.bw_error_4650);
        		}
        		else if (bwSummaryEnglish.contains("[Error 4807]"))
        		{
        			bwSummaryEnglish = getString(R.string.bw_error_4807);
        		}
        		else if (bwSummaryEnglish.contains("[Error 4980]"))
        		{
        			bwSummaryEnglish = getString(R.string.bw_error_4980);
        		}
        		else if (bwSummaryEnglish.contains("[Error 4981]"))
        		{
        			bwSummaryEnglish = getString(R.string.bw_error_4981);
        		}
        		else if (bwSummaryEnglish.contains("[Error 5700]"))
        		{
        			bwSummaryEnglish = getString(R.string.bw_error_5700);
        		}
      	  	errorString = errorString.concat(" - ").concat(bwSummaryEnglish);
        	}
      	  	updateActivitiesWithResult(MSG_SETTINGS_ERROR,errorString);
    	}
    }
    else if (beta)
    {
    	Log.d(TAG,"no action  for "+bwCommand+" ("+bwCommandEcho+"):"+msg);
    }
    Log.d(TAG,"msgReceived: "+bwCommand+" ("+bwCommandEcho+")"); 
  }
    
  /*
   * Rather simple code for printing the contents of a cursor to the debug log....
   */
	public static void printCursor(String title, Cursor c, boolean closeCursor) {
		
		// Reads from the cursor's current position to the end. With closeCursor the cursor is
		// closed; otherwise the caller still owns it. Each row is logged as its column count
		// followed by 'name = value' pairs, for example '2 columns, name = x, number = y'.
		Log.d(TAG,title+c.getCount());
		 while(c.moveToNext()){
		    String rowData= c.getColumnCount()+" columns";
		    for (int i=0; i<c.getColumnCount(); ++i)
		    {
		      rowData+=", "+c.getColumnName(i)+" = "+c.getString(i);
		    }
	  		Log.d(TAG,rowData);
	    }
		if (closeCursor)
			c.close();
	}
	
	/**
	 * True for a non-empty trimmed string made only of digits, parentheses, slash, plus, space and
	 * hyphen. Example: ' +1 (2)3-4 ' is true, '12a' is false, and a null or blank string is false.
	 */
	public static boolean isPhoneNumber(String phoneNumber)
	{
		boolean yesItIsAPhoneNumber = false;
	    if (phoneNumber!=null)
	    {
		    phoneNumber = phoneNumber.trim(); 
		    if (phoneNumber!=null && phoneNumber.length()>0 && phoneNumber.matches("^([0-9\\(\\)\\/\\+ \\-]*)$"))
			    yesItIsAPhoneNumber = true;
	    }
	    return yesItIsAPhoneNumber;
	}
	
  /**
   * Handles a start tag. It clears the text buffer, reads the response type and echo from a
   * command element, and empties the lists that a response of that type rebuilds. Where a row or
   * entry of a known list starts, it creates a new row object.
   */
  private void processStartElement(XmlPullParser xpp)
  {
  	new ObscuredSharedPreferences(ociContext, ociContext.getSharedPreferences(ociContext.getPackageName(), Activity.MODE_PRIVATE));
  	currentStringValue="";
    if(xpp.getName().equals("command")) 
    {
			  bwCommandEcho = bwCommand = bwQueriedServiceName = "";
	        for(Integer i = 0;i < xpp.getAttributeCount(); i++)
	        {
	            // With a namespace-aware parser getAttributeName returns the local name, so 'type'
	            // is what matches the xsi:type attribute.
	            if(xpp.getAttributeName(i).equals("xsi:type") || xpp.getAttributeName(i).equals("type"))
	            {
	           	  bwCommand = xpp.getAttributeValue(i);
	            }
	            if(xpp.getAttributeName(i).equals("echo"))
	            {
	           	  bwCommandEcho = xpp.getAttributeValue(i);
	            }
	        }
	        // Clears the CLID number and name so a user answer without them leaves no old values
	        // behind.
	        if (bwCommand.startsWith("UserGetResponse"))
	      	{
		        db.setAttributeValue("User Information", "callingLineIdPhoneNumber", "");
		        db.setAttributeValue("User Information", "name", "");
	      	}
	        if (bwCommand.equals("UserBasicCallLogsGetListResponse"))
	        {
	      	  // A list that a response replaces is emptied at the response's command element,
	      	  // before any row is parsed.
	      	  db.emptyCallLog();
	        }
	        if (bwCommand.equals("UserCallCenterGetResponse"))
	        {
	      	  db.emptyCallCenters();
	      	db.setAttributeValue("Call Center", "agentACDState", "");
	      	  bwCallCenterColCount=0;
	        }
	        if (bwCommand.equals("UserBroadWorksAnywhereGetResponse"))
	        {
	      	  db.emptyAnywhereLocations();
	        }
	        if (bwCommand.equals("UserBroadWorksAnywhereGetPhoneNumberResponse"))
	        {
	      	  location = new AnywhereLocation();
	      	// Example: echo 'UserBroadWorksAnywhereGetPhoneNumberRequest:123' gives number '123'.
	      	String number = bwCommandEcho.replace("UserBroadWorksAnywhereGetPhoneNumberRequest:", "");
	      	if (number!=null && number.length()>0)
	      		location.phoneNumber=number;
	        }
	        if (bwCommand.equals("UserSimultaneousRingPersonalGetResponse"))
	        {
	      	  db.emptySimRingNumbers();
	        }
	        if (bwCommand.equals("UserCommPilotExpressGetResponse"))
	        {
      	  		db.setAttributeValue("CommPilot Express", "profile", "none");
	        }
	        if (bwCommand.equals("UserPhoneDirectoryGetListResponse"))
	        {
              Log.d(TAG,"processStartElement - UserPhoneDirectoryGetListResponse");
	      	  db.emptyPhoneDirectory();
	        }
	        if (bwCommand.equals("UserPersonalPhoneListGetListResponse"))
	        {
	      	  db.emptyPersonalDirectory();
	        }

	        if (bwCommand.equals("UserBroadWorksAnywhereGetAvailablePortalListResponse"))
	        {
	        	db.emptyAnywherePortalList();
	        }
	        
	        if (bwCommand.startsWith("UserSelectiveCallAcceptanceGetCriteriaResponse"))
	        {
	        	db.emptySCANumbers();	
	        }
	        if (bwCommand.startsWith("UserSelectiveCallAcceptanceGetCriteriaListResponse"))
	        {
	      	  // Reset so that writeBWsettings adds the criteria again unless this list shows it.
	      	  // processEndElement sets it back to 'true' when the VAMO row appears.
	      	  db.setAttributeValue("Selective Call Acceptance", "isCreated","false");
	        }
	        if (bwCommand.startsWith(BroadWorksDeviceTags.UserAccessDeviceTagsGetResponse))
	        {
	        }
	        if (bwCommand.startsWith(BroadWorksDeviceTags.GroupAccessDeviceCustomTagGetListResponse))
	        {
	        }
	    }
        if (bwCommand.startsWith("UserSelectiveCallAcceptanceGetCriteriaListResponse") && xpp.getName().equals("row")) 
        {
      	  bwSCACriteriaListColCount = 0;
        }
        if (bwCommand.equals("UserCallCenterGetResponse") && xpp.getName().equals("row")) 
        {
      	  callCenter = new CallCenter();
        }
        if (
        		(bwCommand.startsWith(BroadWorksDeviceTags.UserAccessDeviceTagsGetResponse) || bwCommand.startsWith(BroadWorksDeviceTags.GroupAccessDeviceCustomTagGetListResponse))
        		&& xpp.getName().equals("row")
        		) 
        {
      	  broadWorksDeviceTag = new BroadWorksDeviceTag();
        }
        if (bwCommand.equals("UserBroadWorksAnywhereGetResponse") && xpp.getName().equals("row")) 
        {
      	  location = new AnywhereLocation();
        }
        if (bwCommand.equals("UserPhoneDirectoryGetListResponse") && xpp.getName().equals("row")) 
        {
      	  bwUserPhoneDirectoryColCount = 0;
      	  phoneDirectoryEntry = new PhoneDirectoryEntry(); 
        }
        if (bwCommand.equals("UserPersonalPhoneListGetListResponse") && xpp.getName().equals("entry")) 
        {
      	  personalDirectoryEntry = new PersonalDirectoryEntry(); 
        }
        if (bwCommand.equals("UserBasicCallLogsGetListResponse") && (xpp.getName().equals("placed") || xpp.getName().equals("received") || xpp.getName().equals("missed")))
        {
            logEntry = new logEntryType();
        }
        if (bwCommand.equals("UserBroadWorksAnywhereGetAvailablePortalListResponse") && xpp.getName().equals("row"))
        {
        	bwPortalColCount = 0;
        	bwPortalName = null;
        	bwPortalNumber = null;
        	bwPortalExtension = null;
        	bwPortalLanguage = null;
        }
        
        if (bwCommand.startsWith("GroupDepartmentGetListResponse") && xpp.getName().equals("row"))
        {
        	departmentColCount = 0;
        	departmentEntry = new GroupDepartmentListEntry();
        }
  }

  /**
   * Handles an end tag. Based on the response type and element name, it stores currentStringValue
   * in db or in a row object, and at a row or entry end hands the finished object to db. Several
   * branches also send follow-up requests from here.
   */
  private void processEndElement(XmlPullParser xpp)
  {
 	  if (bwCommand.equals("AuthenticationResponse") && xpp.getName().equals("nonce")) 
      {
			  bwNonce = currentStringValue;
      }
      if (xpp.getName().equals("summaryEnglish")) 
      {
			  bwSummaryEnglish= currentStringValue;
      }
      if (xpp.getName().equals("detail")) 
      {
			  bwErrorDetail= currentStringValue;
      }
      
      // passwordExpiresDays is stored only with TLS and for providers other than the one excluded.
      // Otherwise Integer.MAX_VALUE is stored, so the expiry check after login sends nothing.
      if (bwCommand.startsWith("LoginResponse") && xpp.getName().equals("passwordExpiresDays"))
      {
      	if( sp.getBoolean("useSSL",false) && providerName.equals("onexs")==false){ // https 
  			db.setAttributeValue("User Information", xpp.getName(), currentStringValue);
		  } else { // no https - assume ok...
  			db.setAttributeValue("User Information", xpp.getName(), "2147483647");
		  }

  		Log.d(TAG,"LoginResponse,  "+xpp.getName()+"="+currentStringValue);
      }

      if (bwCommand.startsWith("GroupDepartmentGetListResponse"))
	{
      	// Only looking for the department matching the user's name
        String myDepartment = db.getAttributeValue("User Information", "name");
      	// Columns fill the entry in order from index 0. At row end, when the entry's name equals
      	// the stored user name, its calling line id number is stored as A_UI_departmentNumber.
      	if(xpp.getName().equals("col") )
      	{
      		switch (departmentColCount)
      		{
      		case 0:
      			departmentEntry.IsEnterpriseDepartment = currentStringValue;
      			break;
      		case 1:
      			departmentEntry.DepartmentName= currentStringValue;
      			break;
      		case 2:
      			departmentEntry.FullPathName= currentStringValue;
      			break;
      		case 3:
      			departmentEntry.callingLineIdName= currentStringValue;
      			break;
      		case 4:
      			departmentEntry.callingLineIdPhoneNumber= currentStringValue;
      			break;
      		}
      		departmentColCount++;
      	}
      	if(xpp.getName().equals("row") && myDepartment.equals(departmentEntry.DepartmentName) )
      	{
      		Log.d(TAG,bwCommand+" found "+myDepartment+", number is : "+departmentEntry.callingLineIdPhoneNumber);
      		db.setAttributeValue("User Information", "A_UI_departmentNumber", departmentEntry.callingLineIdPhoneNumber);
      	}
	}
      
      
      // A tag row has two columns: while the name is empty a column fills it, after that a column
      // fills the value. At row end, tags whose name does not start with '%BW' are logged, and the
      // row object is dropped.
      if (bwCommand.startsWith(BroadWorksDeviceTags.UserAccessDeviceTagsGetResponse) || bwCommand.startsWith(BroadWorksDeviceTags.GroupAccessDeviceCustomTagGetListResponse) )
      {
      	if(xpp.getName().equals("col") )
      	{
      		if (broadWorksDeviceTag.name.length()>0)
      		{
      			broadWorksDeviceTag.value = currentStringValue;
      		}
      		else
      		{
      			broadWorksDeviceTag.name = currentStringValue;
      		}
       	}
        	if (xpp.getName().equals("row"))
        	{
        		if (broadWorksDeviceTag.name.startsWith("%BW")==false)
        		{
      			Log.d(TAG,bwCommand+" "+broadWorksDeviceTag.name+" = "+broadWorksDeviceTag.value);
        		}
      			broadWorksDeviceTag=null;
        	}
      }
      if (bwCommand.startsWith("UserCallRecordingGetResponse"))
      {
    		Log.d(TAG,"Call Recording("+bwCommand+"),  "+xpp.getName()+"="+currentStringValue);
      	if( xpp.getName().equals("recordingOption")){
  			db.setAttributeValue("Call Recording", xpp.getName(), currentStringValue);
		  }
      }

      if (bwCommand.startsWith("UserSelectiveCallAcceptanceGetCriteriaResponse"))
      {
    	 	Log.d(TAG,"Selective Call Acceptance,  "+xpp.getName()+"="+currentStringValue);
      	if( xpp.getName().equals("fromDnCriteriaSelection") 
      			|| xpp.getName().equals("includeAnonymousCallers")
      			|| xpp.getName().equals("includeUnavailableCallers") 
      			){
  			db.setAttributeValue("Selective Call Acceptance", xpp.getName(), currentStringValue);
		  }
      	else if( xpp.getName().equals("phoneNumber") ){
      		// The filler number written by writeBWsettings is skipped, so the stored list holds
      		// only real numbers.
      		if (currentStringValue.equals("0999999999999999")==false)
      		{
          		db.addSCANumber(currentStringValue);
          		Log.d(TAG,"added SCA  phoneNumber "+currentStringValue+", count is now: "+db.getSCANumberCount());
      		}
      		else
      		{
        		Log.d(TAG,"found SCA dummy phoneNumber ("+currentStringValue+"), ignoring......");
      		}
		  }
      }

      if (bwCommand.startsWith("UserSelectiveCallAcceptanceGetCriteriaListResponse"))
      {
    	 	Log.d(TAG,"Selective Call Acceptance,  "+xpp.getName()+"="+currentStringValue);
      	if( xpp.getName().equals("BroadsoftDocument") )
		  {
  		  }
      	// In criteria rows, column 1 is the active flag and column 2 the name. The VAMO row stores
      	// its active flag, requests its criteria and marks it created; any other active criteria
      	// is switched off. Example: a row 'true', 'Work' sends a modify with Work set to 'false'.
      	if( xpp.getName().equals("col") )
		  {
     		bwSCACriteriaListColCount++;
      		if (bwSCACriteriaListColCount==1)
      		{
      			this.bwSCACriteriaListLastIsActive = currentStringValue;
      		}
      		else if (bwSCACriteriaListColCount==2)
      		{
      			if (currentStringValue!=null && currentStringValue.length()>0)
      			{
	      			if (currentStringValue.equals("VAMO"))
					{
	  					db.setAttributeValue("Selective Call Acceptance", "isActive", bwSCACriteriaListLastIsActive);
						String cmd = OCI.UserSelectiveCallAcceptanceGetCriteriaRequest.replace("NAME", "VAMO");
	      				send(cmd);
	              		db.setAttributeValue("Selective Call Acceptance", "isCreated","true");
					}
					else if (bwSCACriteriaListLastIsActive.equals("true"))
					{
						String cmd = OCI.UserSelectiveCallAcceptanceModifyActiveCriteriaListRequest.replace("NAME", currentStringValue).replace("ISACTIVE", "false"); 
						Log.d(TAG,"Found criteriaName="+currentStringValue+" to be active - deactivating it now -> command:"+cmd);
	      				send(cmd);
					}
      			}
      		}
		  }
      }

      // Only the listed user fields are stored, under 'User Information'.
      if (bwCommand.startsWith(OCI.UserGetResponse))
      {
      	  if( xpp.getName().equals(OCI.A_serviceProviderId) 
      			  || xpp.getName().equals(OCI.A_deviceName) 
      			  || xpp.getName().equals("phoneNumber")  
      			  || xpp.getName().equals("callingLineIdPhoneNumber")
      			  || xpp.getName().equals("name")
      			  || xpp.getName().equals("extension")
      			  || xpp.getName().equals("department")
      			  || xpp.getName().equals("departmentFullPath")
      			  || xpp.getName().equals(OCI.A_groupId)
      			  )
      	  {
      		  db.setAttributeValue("User Information", xpp.getName(), currentStringValue);
      		  Log.d(TAG,"User Information("+bwCommand+"),  "+xpp.getName()+"="+currentStringValue);
      	  }
      	  if (xpp.getName().equals(OCI.A_groupId))
      	  {
      	  }
      }      	
      
      if (bwCommand.startsWith("UserCallProcessingGetPolicyResponse"))
      {
    		Log.d(TAG,"User Information("+bwCommand+"),  "+xpp.getName()+"="+currentStringValue);
      	if( xpp.getName().equals("useUserCLIDSetting") 
      			|| xpp.getName().equals("clidPolicy")
      			){
  			db.setAttributeValue("User Information", xpp.getName(), currentStringValue);
		  }
      }      	
      
      if (bwCommand.startsWith("SystemCallProcessingGetPolicyResponse"))
      {
    		Log.d(TAG,"System Information("+bwCommand+"),  "+xpp.getName()+"="+currentStringValue);
      	if( xpp.getName().equals("useUserCLIDSetting") 
      			|| xpp.getName().equals("clidPolicy")
      			){
  			db.setAttributeValue("System Information", xpp.getName(), currentStringValue);
    		Log.d(TAG,"System Information("+bwCommand+"),  "+xpp.getName()+"="+currentStringValue);
		  }
      }      	
      
      if (bwCommand.startsWith("GroupCallProcessingGetPolicyResponse"))
      {
    		Log.d(TAG,"Group Information("+bwCommand+"),  "+xpp.getName()+"="+currentStringValue);
      	if( xpp.getName().equals("useGroupCLIDSetting") 
      			|| xpp.getName().equals("clidPolicy")
      			){
  			db.setAttributeValue("Group Information", xpp.getName(), currentStringValue);
    		Log.d(TAG,"Group Information("+bwCommand+"),  "+xpp.getName()+"="+currentStringValue);
		  }
      }      	
      
      if (bwCommand.startsWith(OCI.GroupGetResponse))
      {
    		Log.d(TAG,"Group Information("+bwCommand+"),  "+xpp.getName()+"="+currentStringValue);
      	if( xpp.getName().equals("callingLineIdDisplayPhoneNumber") 
      			|| xpp.getName().equals("callingLineIdPhoneNumber") 
      			){
  			db.setAttributeValue("Group Information", xpp.getName(), currentStringValue);
    		Log.d(TAG,"db.getAttributeValue(DB.KEY_GROUP_INFORMATION, xpp.getName()):"+db.getAttributeValue("Group Information", xpp.getName() ));
		  }
      }      	
      
      if (bwCommand.equals("UserServiceIsAssignedResponse"))
      {
    	  // The service name comes from the echo attribute. Example: echo 'Do Not Disturb' with
    	  // isAssigned 'true' stores 'true' as that setting's isAssigned.
    	  bwQueriedServiceName = bwCommandEcho;
    	  if (xpp.getName().equals("isAssigned"))
    	  {
              db.setAttributeValue(bwQueriedServiceName, "isAssigned", currentStringValue);
      		Log.d(TAG,bwQueriedServiceName+" -  isAssigned="+currentStringValue);
    	  }
      }
      if (bwCommand.equals("SystemSoftwareVersionGetResponse"))
      {
    	  if (xpp.getName().equals("version")){
              // The stored version sets the VERSION placeholder in later requests and the request
              // variants chosen by readBWsettings and msgReceived.
              db.setAttributeValue("Server version", "version", currentStringValue);
              Log.d(TAG,"Server version,  version="+currentStringValue);
    	  }
      }
      if (bwCommand.equals("UserCallingLineIDDeliveryBlockingGetResponse"))
      {
    	  if (xpp.getName().equals("isActive")){
            db.setAttributeValue("Calling Line ID Delivery Blocking", "isActive", currentStringValue);
    	  }
      }
      if (bwCommand.equals("UserVoicePortalCallingGetResponse"))
      {
    	  if (xpp.getName().equals("isActive")){
            db.setAttributeValue("Voice Portal Calling", "isActive", currentStringValue);
    	  }
      }
      if (bwCommand.equals("UserRemoteOfficeGetResponse"))
      {
    	  if (xpp.getName().equals("isActive")){
            db.setAttributeValue("Remote Office", "isActive", currentStringValue);
    	  }
    	  if (xpp.getName().equals("remoteOfficePhoneNumber")){
            db.setAttributeValue("Remote Office", "remoteOfficePhoneNumber", currentStringValue);
      	  // A number that passes isPhoneNumber is also added to the personal history, with the
      	  // contact name that lookupPhoneNumber finds, which may be null.
      	  if(isPhoneNumber(currentStringValue)){
      		  db.addPersonalHistoryNumber(lookupPhoneNumber(currentStringValue),currentStringValue);
      	  }
    	  }
      }
      if (bwCommand.equals("UserDoNotDisturbGetResponse"))
      {
    	  if (xpp.getName().equals("isActive")){
            db.setAttributeValue("Do Not Disturb", "isActive", currentStringValue);
    	  }
    	  if (xpp.getName().equals("ringSplash")){
            db.setAttributeValue("Do Not Disturb", "ringSplash", currentStringValue);
    	  }
      }
      if (bwCommand.equals("UserCallForwardingAlwaysGetResponse"))
      {
    	  if (xpp.getName().equals("isActive")){
            db.setAttributeValue("Call Forwarding Always", "isActive", currentStringValue);
    	  }
    	  if (xpp.getName().equals("isRingSplashActive")){
            db.setAttributeValue("Call Forwarding Always", "isRingSplashActive", currentStringValue);
    	  }
    	  if (xpp.getName().equals("forwardToPhoneNumber")){
            db.setAttributeValue("Call Forwarding Always", "forwardToPhoneNumber", currentStringValue);
      	  if(isPhoneNumber(currentStringValue)){
      		  db.addPersonalHistoryNumber(lookupPhoneNumber(currentStringValue),currentStringValue);
      	  }
    	  }
      }
      if (bwCommand.equals("UserCallForwardingNotReachableGetResponse"))
      {
    	  if (xpp.getName().equals("isActive")){
            db.setAttributeValue("Call Forwarding Not Reachable", "isActive", currentStringValue);
    	  }
    	  if (xpp.getName().equals("forwardToPhoneNumber")){
            db.setAttributeValue("Call Forwarding Not Reachable", "forwardToPhoneNumber", currentStringValue);
      	  if(isPhoneNumber(currentStringValue)){
      		  db.addPersonalHistoryNumber(lookupPhoneNumber(currentStringValue),currentStringValue);
      	  }
    	  }
      }
      if (bwCommand.equals("UserCallForwardingNoAnswerGetResponse") || bwCommand.equals("UserCallForwardingNoAnswerGetResponse13mp16") )
      {
    	  if (xpp.getName().equals("isActive")){
            db.setAttributeValue("Call Forwarding No Answer", "isActive", currentStringValue);
    	  }
    	  if (xpp.getName().equals("forwardToPhoneNumber")){
            db.setAttributeValue("Call Forwarding No Answer", "forwardToPhoneNumber", currentStringValue);
      	  if(isPhoneNumber(currentStringValue)){
      		  db.addPersonalHistoryNumber(lookupPhoneNumber(currentStringValue),currentStringValue);
      	  }
    	  }
    	  if (xpp.getName().equals("numberOfRings")){
            db.setAttributeValue("Call Forwarding No Answer", "numberOfRings", currentStringValue);
    	  }
      }
      if (bwCommand.equals("UserCallForwardingBusyGetResponse"))
      {
    	  if (xpp.getName().equals("isActive")){
            db.setAttributeValue("Call Forwarding Busy", "isActive", currentStringValue);
    	  }
    	  if (xpp.getName().equals("forwardToPhoneNumber")){
            db.setAttributeValue("Call Forwarding Busy", "forwardToPhoneNumber", currentStringValue);
      	  if(isPhoneNumber(currentStringValue)){
      		  db.addPersonalHistoryNumber(lookupPhoneNumber(currentStringValue),currentStringValue);
      	  }
    	  }
      }
      if (bwCommand.equals("UserBasicCallLogsGetListResponse"))
      {
    	  // An entry's end tag follows its children, so all fields are set when the entry is
    	  // inserted. A contact name found for the number replaces the server name, and the name
    	  // 'Unavailable' is replaced by the number.
    	  if (xpp.getName().equals("placed") || xpp.getName().equals("received") || xpp.getName().equals("missed"))
    	  {
    	  	logEntry.type = xpp.getName();
    	  	String lookedUpName = lookupPhoneNumber(logEntry.phoneNumber);
    	  	if (lookedUpName!=null && lookedUpName.length()>0)
    	  	{
    	  		logEntry.name=lookedUpName;
    	  	}
    	  	if (logEntry.name !=null && logEntry.name.length()>0 && logEntry.name.equals("Unavailable"))
    	  	{
    	  		logEntry.name = logEntry.phoneNumber;
    	  	}
    	  	db.insertCallLogEntry(logEntry.type, logEntry.phoneNumber, logEntry.name ,logEntry.countryCode, logEntry.time);
    	  }
          // Empty values are skipped. Each entry starts as a new logEntryType, so no field carries
          // over from the previous entry.
          if (currentStringValue!=null && currentStringValue.length()>0)
          {
              if (xpp.getName().equals("countryCode")){
                  logEntry.countryCode=currentStringValue;
           	  }
              else if (xpp.getName().equals("callLogId")){
               	logEntry.callLogId=currentStringValue;
          	  }
              else if (xpp.getName().equals("phoneNumber")){
               	logEntry.phoneNumber=currentStringValue;
          	  }
              else if (xpp.getName().equals("name")){
               	logEntry.name=currentStringValue;
          	  }
              else if (xpp.getName().equals("time")){
              	 logEntry.time=currentStringValue;
           	  }
          }
      }
      if (bwCommand.equals("UserBroadWorksAnywhereGetResponse"))
      {
    	  if (xpp.getName().equals("alertAllLocationsForClickToDialCalls")){
            db.setAttributeValue("BroadWorks Anywhere", "alertAllLocationsForClickToDialCalls", currentStringValue);
    		Log.d(TAG,"alertAllLocationsForClickToDialCalls = "+currentStringValue);
    	  }
          // In location rows, while the phone number is empty a column fills it; after that a
          // column fills the description. At row end the location is added and a detail request is
          // sent for its number. The detail answer updates the location when its document ends.
          if (xpp.getName().equals("col"))
          {
        	  if (location.phoneNumber.length()>0)
        	  {
        		  location.description = currentStringValue;
        	  }
        	  else
        	  {
        		  location.phoneNumber = currentStringValue;
        	  }
          }
          if (xpp.getName().equals("row"))
          {
            	db.addAnywhereLocation(location);
          	sendUserBroadWorksAnywhereGetPhoneNumberRequest(location.phoneNumber);
            	location=null;
          }
      }
      if (bwCommand.equals("UserBroadWorksAnywhereGetPhoneNumberResponse"))
      {
    	  if (xpp.getName().equals("description"))
    	  {
    		  location.description = currentStringValue;
    	  }
    	  if (xpp.getName().equals("isActive"))
    	  {
    		  location.isActive = currentStringValue;
    	  }
    	  if (xpp.getName().equals("broadworksCallControl"))
    	  {
    		  location.broadworksCallControl = currentStringValue;
    	  }
    	  if (xpp.getName().equals("useDiversionInhibitor"))
    	  {
    		  location.useDiversionInhibitor = currentStringValue;
    	  }
    	  if (xpp.getName().equals("answerConfirmationRequired"))
    	  {
    		  location.answerConfirmationRequired = currentStringValue;
    	  }
          if (xpp.getName().equals("BroadsoftDocument"))
          {
        	  	db.updateAnywhereLocation(location);
            	location=null;
          }
      }
      if (bwCommand.equals("UserCallCenterGetResponse"))
      {
    	  if (xpp.getName().equals("agentACDState")){
            db.setAttributeValue("Call Center", "agentACDState", currentStringValue);
    	  }
          if (xpp.getName().equals("BroadsoftDocument"))
          {
        	  // Checked at document end, after every row has been added: any center at all means
        	  // assigned.
        	  if (db.getCallCenterCount()>0)
        	  {
            	  db.setAttributeValue("Call Center", "isAssigned", "true");
        	  }
        	  else
        	  {
        		  db.setAttributeValue("Call Center", "isAssigned", "false");
        	  }
          }
          // Columns count from 1. An empty column still advances the count, so later values keep
          // their positions.
          if (xpp.getName().equals("col"))
          {
         		bwCallCenterColCount++;
        		if (currentStringValue!=null && currentStringValue.length()>0)
        		{
          	     	switch (bwCallCenterColCount)
               	 	{
               	 	case 1:
               	 		callCenter.ServiceUserId=currentStringValue;
                   	  	callCenter.Name=db.getCCName(callCenter.ServiceUserId);
                   		break;
               	 	case 2:
               	 		callCenter.PhoneNumber=currentStringValue;
                   		break;
               	 	case 3:
               	 		callCenter.Extension=currentStringValue;
                   		break;
               	 	case 4:
               	 		callCenter.Available=currentStringValue;
                   		break;
               	 	case 5:
               	 		callCenter.LogoffAllowed=currentStringValue;
                   		break;
               	 	}
        		}
          }
          if (xpp.getName().equals("row"))
          {
          		db.addCallCenter(callCenter);
        		bwCallCenterColCount=0;
          }
      }
      if (bwCommand.equals("UserPhoneDirectoryGetListResponse"))
      {
    	  // Columns 1 to 10 fill the entry. Number, extension and mobile are kept only when
    	  // isPhoneNumber accepts them.
    	  if (xpp.getName().equals("col"))
          {
         		bwUserPhoneDirectoryColCount++;
         		switch (bwUserPhoneDirectoryColCount)
         		{
           	 	case 1:
           	 		phoneDirectoryEntry.Name=currentStringValue;
               		break;
           	 	case 2:
           	 		if (isPhoneNumber(currentStringValue))
           	 		{
           	 			phoneDirectoryEntry.Number=currentStringValue;
           	 		}
               		break;
           	 	case 3:
           	 		if (isPhoneNumber(currentStringValue))
           	 		{
              			phoneDirectoryEntry.Extension=currentStringValue;
           	 		}
               		break;
           	 	case 4:
           	 		if (isPhoneNumber(currentStringValue))
           	 		{
              			phoneDirectoryEntry.Mobile=currentStringValue;
           	 		}
               		break;
           	 	case 5:
              		phoneDirectoryEntry.EmailAddress=currentStringValue;
               		break;
           	 	case 6:
              		phoneDirectoryEntry.Department=currentStringValue;
               		break;
           	 	case 7:
              		phoneDirectoryEntry.FirstName=currentStringValue;
               		break;
           	 	case 8:
              		phoneDirectoryEntry.LastName=currentStringValue;
               		break;
           	 	case 9:
              		phoneDirectoryEntry.UserId=currentStringValue;
               		break;
           	 	case 10:
              		phoneDirectoryEntry.Title=currentStringValue;
               		break;
         		}
          }
          if (xpp.getName().equals("row"))
          {
          	// Rows with an empty Name are dropped, and a '-' first or last name counts as blank.
          	// Display and sort names follow the 'Display order' and 'Sort order' preferences:
          	// first 'F' and last 'L' give 'F L' and 'FL' by default, 'L F' and 'LF' otherwise. A
          	// blank result falls back to Name. The entry is added only if it has a number or its
          	// first name is 'Call Center'.
          	if (phoneDirectoryEntry.Name.length()>0 )
          	{
          		phoneDirectoryEntry.DisplayName = phoneDirectoryEntry.FirstName + " " + phoneDirectoryEntry.LastName;
				
				if (!db.isEmpty(phoneDirectoryEntry.FirstName)&&phoneDirectoryEntry.FirstName.trim().equals("-"))
				phoneDirectoryEntry.FirstName = "";
				if (!db.isEmpty(phoneDirectoryEntry.LastName)&&phoneDirectoryEntry.LastName.trim().equals("-"))
				phoneDirectoryEntry.LastName = "";
				
				if (sp.getString("Display order","Firstname, LastName").equals("Firstname, LastName"))
          		phoneDirectoryEntry.DisplayName = phoneDirectoryEntry.FirstName + " " + phoneDirectoryEntry.LastName;
				else
				phoneDirectoryEntry.DisplayName = phoneDirectoryEntry.LastName  + " " + phoneDirectoryEntry.FirstName;
				
				if (sp.getString("Sort order","Firstname, LastName").equals("Firstname, LastName"))
					phoneDirectoryEntry.SortName = phoneDirectoryEntry.FirstName.trim() + phoneDirectoryEntry.LastName.trim();
				else
					phoneDirectoryEntry.SortName  = phoneDirectoryEntry.LastName + phoneDirectoryEntry.FirstName;
          		if (phoneDirectoryEntry.DisplayName.trim().length() == 0)
          			phoneDirectoryEntry.DisplayName = phoneDirectoryEntry.Name;
				if (phoneDirectoryEntry.SortName.trim().length() == 0)
					phoneDirectoryEntry.SortName = phoneDirectoryEntry.Name;
                if (phoneDirectoryEntry.Mobile.length()>0 || phoneDirectoryEntry.Extension.length()>0 || phoneDirectoryEntry.Number.length()>0 
                		|| (phoneDirectoryEntry.FirstName != null && phoneDirectoryEntry.FirstName.equals("Call Center")))
          		{
              		db.addPhoneDirectoryEntry(phoneDirectoryEntry);
          		}
          		else
          		{
              		Log.e(TAG,"UserPhoneDirectoryGetListResponse - no good numbers - ignoring entry - DisplayName="+phoneDirectoryEntry.DisplayName);
          		}
          	}
          	else
          	{
          		Log.e(TAG,"UserPhoneDirectoryGetListResponse - ignoring entry - FirstName:"+phoneDirectoryEntry.FirstName+" LastName:"+phoneDirectoryEntry.LastName);
          	}
        	phoneDirectoryEntry=null;
        	bwUserPhoneDirectoryColCount=0;
          }
      }
      if (bwCommand.equals("UserCommPilotExpressGetResponse"))
      {
    	  if (xpp.getName().equals("profile")){
            db.setAttributeValue("CommPilot Express", "profile", currentStringValue);
    	  }
      }
      
      if (bwCommand.equals("UserSimultaneousRingPersonalGetResponse"))
      {
    	  if (xpp.getName().equals("isActive") || xpp.getName().equals("incomingCalls"))
    	  {
            db.setAttributeValue("Simultaneous Ring Personal", xpp.getName(), currentStringValue);
    	  }
    	  if (xpp.getName().equals("simRingPhoneNumber"))
    	  {
        		db.addSimRingNumber(currentStringValue, "");
    	  }
      }
      
      if (bwCommand.equals("UserPersonalPhoneListGetListResponse"))
      {
    	  if (xpp.getName().equals("entryName"))
    	  {
    		  personalDirectoryEntry.entryName = currentStringValue;
    	  }
    	  if (xpp.getName().equals("phoneNumber"))
    	  {
    		  personalDirectoryEntry.phoneNumber = currentStringValue;
    	  }
    	  if (xpp.getName().equals("entry"))
    	  {
          		db.addPersonalDirectoryEntry(personalDirectoryEntry);
    		  personalDirectoryEntry = null;
    	  }
      }

      if (bwCommand.equals("UserBroadWorksAnywhereGetAvailablePortalListResponse") )
      {
    	  // Portal columns, counted from index 0, are name, number, extension and language. An
    	  // empty column leaves its field null but still advances the index.
    	  if (xpp.getName().equals("col"))
    	  {
    		  if (currentStringValue!=null && currentStringValue.length()>0 )
    		  {
        		  switch (bwPortalColCount)
        		  {
        		  case 0:
        			  bwPortalName = currentStringValue;
        			  break;
        		  case 1:
        			  bwPortalNumber = currentStringValue;
        			  break;
        		  case 2:
        			  bwPortalExtension = currentStringValue;
        			  break;
        		  case 3:
        			  bwPortalLanguage = currentStringValue;
        			  break;
        		  }
    		  }
    		  bwPortalColCount++;
    	  }
    	  if (xpp.getName().equals("row"))
    	  {
      			// Each portal row is added. The first portal number also becomes the default 'Call
      			// Method' portal number when none is stored.
      			db.addPortalNumber(bwPortalName, bwPortalNumber, bwPortalExtension, bwPortalLanguage);
      			// if there is no number for portalNumber set the value from the read list.
      			String portalNumber = db.getAttributeValue("Call Method", "portalNumber");
      			if (portalNumber == null || portalNumber.length() == 0 ) {
      				db.setAttributeValue("Call Method", "portalNumber", bwPortalNumber);
      			}
      			bwPortalColCount=0;
    	  }
      }
      if (bwCommand.startsWith("UserGroupNightForwardingGetResponse"))
      {
    		if( xpp.getName().equals("forwardToPhoneNumber") || xpp.getName().equals("groupNightForwarding")  || xpp.getName().equals("nightForwarding")){
        		Log.d(TAG,"Group Night Forwarding,  "+xpp.getName()+"="+currentStringValue);
    			db.setAttributeValue("Group Night Forwarding", xpp.getName(), currentStringValue);
            if(xpp.getName().equals("forwardToPhoneNumber") && isPhoneNumber(currentStringValue) ){
           	  db.addPersonalHistoryNumber(lookupPhoneNumber(currentStringValue),currentStringValue);
            }	
		  }
      }
      if (bwCommand.startsWith("UserBroadWorksMobilityGetResponse"))
      {
      	if( xpp.getName().equals("isActive") || xpp.getName().equals("phonesToRing") || xpp.getName().equals("mobilePhoneNumber")
      			|| xpp.getName().equals("alertClickToDialCalls") || xpp.getName().equals("alertGroupPagingCalls") || xpp.getName().equals("enableDiversionInhibitor") 
      			|| xpp.getName().equals("requireAnswerConfirmation") || xpp.getName().equals("broadworksCallControl") || xpp.getName().equals("useSettingLevel") 
      			|| xpp.getName().equals("denyCallOriginations") || xpp.getName().equals("denyCallTerminations")
      			){
    		Log.d(TAG,"BroadWorks Mobility,  "+xpp.getName()+"="+currentStringValue);
			db.setAttributeValue("BroadWorks Mobility", xpp.getName(), currentStringValue);
            if(xpp.getName().equals("mobilePhoneNumber") && isPhoneNumber(currentStringValue) ){
            	db.addPersonalHistoryNumber(lookupPhoneNumber(currentStringValue),currentStringValue);
            	// A mobile number that passes isPhoneNumber also triggers the mobile identity
            	// request, whose answer stores useMobilityCallingLineID.
            	send(OCI.UserBroadWorksMobilityMobileIdentityGetRequest.replace("MOBILENUMBER", currentStringValue));
            }
		  }
      }

      if (bwCommand.startsWith("UserBroadWorksMobilityMobileIdentityGetResponse"))
      {
      		Log.d(TAG,bwCommand+",  "+xpp.getName()+"="+currentStringValue);
          	if( xpp.getName().equals("useMobilityCallingLineID") ){
    			db.setAttributeValue("BroadWorks Mobility", xpp.getName(), currentStringValue);
    		}
      }
      if (bwCommand.startsWith("UserVoiceMessagingUserGetVoiceManagementResponse"))
      {
    	  if (
    			  xpp.getName().equals("isActive") || xpp.getName().equals("processing") || 
    			  xpp.getName().equals("voiceMessageDeliveryEmailAddress") || xpp.getName().equals("sendVoiceMessageNotifyEmail") || xpp.getName().equals("voiceMessageNotifyEmailAddress") ||
    			  xpp.getName().equals("sendCarbonCopyVoiceMessage") || xpp.getName().equals("voiceMessageCarbonCopyEmailAddress") || xpp.getName().equals("transferOnZeroToPhoneNumber") ||	xpp.getName().equals("transferPhoneNumber") ||
    			  xpp.getName().equals("alwaysRedirectToVoiceMail")	|| xpp.getName().equals("busyRedirectToVoiceMail") || xpp.getName().equals("noAnswerRedirectToVoiceMail")
    			  )
    	  { 
    		  db.setAttributeValue("Voice Messaging User", xpp.getName(), currentStringValue);
    		  if( xpp.getName().equals("transferPhoneNumber") && isPhoneNumber(currentStringValue) )
    		  {
    			  db.addPersonalHistoryNumber(lookupPhoneNumber(currentStringValue),currentStringValue);
    		  }
    	  }
      }
      // Every element with text in the password rules answer is stored under its own element name.
      if (bwCommand.startsWith(OCI.GroupPasswordRulesGetResponse))
      {
    	  if (xpp.getName()!=null && xpp.getName().length()>0)
    	  {
    		  if (currentStringValue!=null && currentStringValue.length()>0)
    		  {
    			  db.replaceAttributeValue(OCI.GroupPasswordRulesGetResponse, xpp.getName(), currentStringValue);
    		  }
    	  }
      }
  }

	/**
	 * Returns the display name of the last contact that matches the number, or null when
	 * READ_CONTACTS is not granted or nothing matches.
	 */
	private String lookupPhoneNumber(String phoneNumber)
	{
  	/*
  	 * Look up the contact display name for a phone number
  	 */
	  	String name = null;
	  	int granted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if (granted==PackageManager.PERMISSION_GRANTED) {
            String[] phoneLookupProjection = new String[] { Phone.DISPLAY_NAME };
            Uri phoneUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            Cursor phoneCursor = getContentResolver().query(phoneUri, phoneLookupProjection, null,
                    null, null);

            while (phoneCursor.moveToNext()) {
                name = phoneCursor
                        .getString(phoneCursor.getColumnIndex(Phone.DISPLAY_NAME));
            }
            phoneCursor.close();
        }
		return name;
	}

      /**
       * Runs on its own thread for each connection. While connected it reads the socket, collects
       * the text, and passes each complete document to msgReceived on this same thread. It ends on
       * end of stream or a read error, marking the session not connected and stopping the
       * keepalive.
       */
      class OciReceiver implements Runnable 
      {
    	  @Override
    	  public void run() {
    	  	  Log.d(TAG,"ociReceiver.run() ");
    	  	  String buffer = "";
    		  try
    		  {
    				while(connected)
    				{
    					// Each read takes up to 10000 bytes. A document may span several reads, so
    					// the buffer keeps whatever is left over.
    					byte b[] = new byte[10000];
    					Integer nBytesRead = in.read(b);
    					// read returns -1 at end of stream. Throwing here sends that case down the
    					// IOException path, which marks the session down.
    					if (nBytesRead < 0) // the server closed the connection
    						throw new IOException("end of stream");
                        if (nBytesRead > 0)
                        {
                            String encoding = DEFAULT_ENCODING;
                            buffer += new String(b, 0, nBytesRead, encoding);
                            if (buffer.contains(XML_BEGIN_TAG) && buffer.contains(BSDOC_END_TAG))
                            {
                                /**
                                 * Look for encoding in first line looking like this: <?xml version="1.0" encoding="utf-8"?>
                                 */
                                int i = buffer.indexOf(XML_BEGIN_TAG) + XML_BEGIN_TAG.length();
                                int j = buffer.indexOf("\"", i);
                                // Accepts a declared encoding of 5 to 9 characters. Example:
                                // 'UTF-8' (5) is used, while 'ISO-8859-1' (10) is rejected and
                                // leaves the default, which is the same charset.
                                if ((j-i) > 4 && (j-i) <10) { // simple range test to avoid substring exceptions with bad input
                                    encoding = buffer.substring(i, j);
                                    Log.d(TAG,"encoding:"+encoding);
                                }

                            	// Example: a buffer holding one full document and the start of the
                            	// next passes the first to msgReceived and keeps the rest for the
                            	// following reads.
                            	while(buffer.indexOf(BSDOC_END_TAG)>0)
                            	{
                                    i = buffer.indexOf(BSDOC_END_TAG) + BSDOC_END_TAG.length();
                            		String msg = "";
                                    if (encoding.equals(DEFAULT_ENCODING)) {
                            		    msg = buffer.substring(0, i);
                                    } else {
                                        // Getting the ISO-8859-1 bytes restores the bytes exactly
                                        // as read, and they are then decoded with the declared
                                        // charset.
                                        msg = new String((buffer.substring(0, i)).getBytes(DEFAULT_ENCODING), encoding);
                                    }

                            		if ((i)<buffer.length())
                            		{
                            			// Drops the end marker and the one character after it.
                            			buffer = buffer.substring(buffer.indexOf(BSDOC_END_TAG)+BSDOC_END_TAG.length()+1, buffer.length());
                            		}
                            		else
                            			buffer="";
            	                	if (msg!=null && msg.length()>0)
            	                		msgReceived(msg);
                            	}
                            }
                        	if (buffer!=null && buffer.trim().length()>0 && !buffer.contains(XML_BEGIN_TAG))
                        	{
                            	Log.d(TAG,"ociReceiver - buffer with no XML_BEGIN_TAG:"+buffer);
                        	}
                        }
    				}
    		  } catch (IOException e) {
    			  Log.d(TAG,"ociReceiver - IOException - "+e.getMessage());
    			  OCISession.connected= false;
    			  OCISession.connectionState=ConnectionStates.OCIStateNotConnected;
    		  }
			  catch (NullPointerException e){
				  Log.d(TAG,"ociReceiver - NullPointerException - "+e.getMessage());
				  OCISession.connected= false;
				  OCISession.connectionState=ConnectionStates.OCIStateNotConnected;
			  }
				// Runs however the loop ended.
				if (pingTimer!=null)
					pingTimer.cancel();
				pingTimer = null;
    			Log.d(TAG,"ociReceiver.run() ended....");
    	  }
      }
    
    /*
     * The socket's supported cipher suites less those with no or breakable encryption: anonymous, null, export, DES, RC2, RC4 and MD5
     */
    static String[] strongCipherSuites(SSLSocket socket) {
          ArrayList<String> suites = new ArrayList<String>();
          // Example: a suite with '_RC4_' or '_anon_' in its name is dropped, while
          // TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 is kept.
          for (String suite : socket.getSupportedCipherSuites())
              if (!suite.matches(".*(_anon_|_NULL_|_EXPORT|_DES_|DES40|_RC2_|_RC4_|_MD5).*"))
                  suites.add(suite);
          return suites.toArray(new String[0]);
      }

    /**
     * Returns the first X509TrustManager of the platform's default factory initialised with a null
     * KeyStore, that is, the system trust store. Any lookup failure becomes a
     * CertificateException.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
          try {
              TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
              factory.init((KeyStore) null);
              for (TrustManager tm : factory.getTrustManagers()) {
                  if (tm instanceof X509TrustManager) {
                      return (X509TrustManager) tm;
                  }
              }
          } catch (GeneralSecurityException e) {
              throw new CertificateException(e);
          }
          throw new CertificateException("No X509TrustManager available");
      }

    /**
     * Passes every check to a newly fetched platform trust manager. getAcceptedIssuers returns an
     * empty array when none can be obtained.
     */
    TrustManager localTrustmanager = new X509TrustManager() {
          @Override
          public X509Certificate[] getAcceptedIssuers() {
        	  Log.d(TAG,"ssl localTrustmanager");
              try {
                  return platformTrustManager().getAcceptedIssuers();
              } catch (CertificateException e) {
                  return new X509Certificate[0];
              }
          }
  		@Override
  		public void checkServerTrusted(X509Certificate[] chain, String authType)
  				throws CertificateException {
      	  Log.d(TAG,"ssl checkServerTrusted");
      	  platformTrustManager().checkServerTrusted(chain, authType);
  		}
  		@Override
  		public void checkClientTrusted(X509Certificate[] chain, String authType)
  				throws CertificateException {
        	  Log.d(TAG,"ssl checkClientTrusted");
        	  platformTrustManager().checkClientTrusted(chain, authType);
  		}
      };

      
      /**
       * Thrown by connectSocket when the peer host does not match the TLS session, and caught
       * there to report the failure.
       */
      class SSLHostnameVerificationFailedException extends Exception
      {
 		public SSLHostnameVerificationFailedException(String message) {
 			super(message);
 		}
      }

      /**
       * Fields of one call log entry. A new one is created at each placed, received or missed
       * start tag.
       */
      class logEntryType {
    	  String countryCode;
    	  String callLogId;
    	  String phoneNumber;
    	  String name;
    	  String time;
    	  String type;
    	  String date;
      }
      
      /**
       * Opens the connection on a worker thread. It chooses a socket factory, connects with
       * CONNECTION_TIMEOUT, checks the TLS session, starts OciReceiver, sends the authentication
       * request and starts the login timer. Connect and certificate failures are reported to
       * clients and leave the state OCIStateNotVerified.
       */
      class connectSocket implements Runnable 
      {
        @Override
        public void run() 
    	  {
        	Log.d(TAG,"connectSocket.run() - username: "+username+" hostname: "+hostname+":"+String.valueOf(port)+" useSSL: "+useSSL);
        	// A second run while one is still connecting returns at once. The state leaves
        	// Connecting only when this run reaches Login or a catch block.
        	if (connectionState == ConnectionStates.OCIStateConnecting)
        	{
        		Log.d(TAG,"connectSocket.run() - connectionState is OCIStateConnecting - skipping");
        		return;
        	}
        	// Example id: 'callControl-android-', the username hash, '-' and the current time in
        	// milliseconds, so each connection gets a new id.
        	sessionID = "callControl-android-"+OCIClientUtil.shaMessageDigest(username)+"-"+System.currentTimeMillis();
	        Resources res = getResources();
				try {
					OCISession.connectionState = OCISession.ConnectionStates.OCIStateConnecting;
					InetSocketAddress isa = new InetSocketAddress(hostname, port);
					if(useSSL)
					{
		        		SocketFactory socketfactory = null;
                        // Custom trust is used for two provider cases on older SDK levels, and for
                        // one more when the hardcoded certificate preference is on. Any failure
                        // while building the trust falls back to the default SSLSocketFactory.
                        if (
                        		Build.VERSION.SDK_INT < 23 &&
                        		( providerName.startsWith("kpn") && hostname.endsWith("kpn.net") )
                        	)
                		{
	        				try
	        				{
	                    	    String[] certificateFiles = {"StaatderNederlanden-G3-RootCA-G3.cer", "StaatderNederlanden_RootCA-G2.cer"};
	
	                    	    // Create a KeyStore containing our trusted CAs
	                        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	                        trustStore.load(null, null);
	                	    // Load Certificate Authorities (CAs)from Android application resource.
	                        for (int i=0; i<certificateFiles.length; i++)
	                        {
	                        		X509Certificate crt = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(ociContext.getAssets().open(certificateFiles[i]));
	                        		Log.d(TAG,certificateFiles[i]+" loaded - getSubjectDN()="+crt.getSubjectDN());
	                        		trustStore.setCertificateEntry("ca"+i, crt);
	                        }
	                	    
	                        Log.d(TAG,"trustStore.size()="+trustStore.size());
	                        // Create a TrustManager that trusts the CAs in our KeyStore.
	                        TrustManager[] tms = new TrustManager[1];
	                        // CustomTrustManager is built from the CA certificates loaded from the
	                        // assets above.
	                        tms[0] = new CustomTrustManager(trustStore);
	                        // Create an SSLContext that uses our TrustManager.
	        				SSLContext context = SSLContext.getInstance("TLS");
	        				context.init(null, tms, null);
				            socketfactory = context.getSocketFactory();
	        				}
	        			    catch (Exception e)
	        			    {
	        				    Log.d(TAG,"TrustManager screwup: " + e.getMessage());
	        				    socketfactory = SSLSocketFactory.getDefault();
	        			    }
                		}
                		else if ( providerName.equals("vodafone") && sp.getBoolean("use_hardcoded_ssl_certificate", false) && Build.VERSION.SDK_INT < 21) 	
                		{
	        				try
	        				{
				            // Create an SSLContext that uses our TrustManager
	        				SSLContext context = SSLContext.getInstance("TLS");
	        				  context.init(null, new TrustManager[] {localTrustmanager}, new SecureRandom());
				            socketfactory = context.getSocketFactory();
	        				}
	        			    catch (Exception e)
	        			    {
	        				    Log.d(TAG,"TrustManager screwup: " + e.getMessage());
	        				    socketfactory = SSLSocketFactory.getDefault();
	        			    }
                		}
                		else if ( providerName.equals("tele2") && sp.getBoolean("use_hardcoded_ssl_certificate", false)) 
                		{
	        				try
	        				{
	                    	    // Load Certificate Authorities (CAs)from Android application resource.
	                    	    CertificateFactory caF = CertificateFactory.getInstance("X.509");
	                    		String certificateFile = "COMODOHigh-AssuranceSecureServerCA.crt";
	                    		Certificate ca;
	                    		Log.d(TAG,"TrustManager opening: "+certificateFile);
	                    		InputStream caInput = ociContext.getAssets().open(certificateFile);
	
	                    		try {
	                    		      ca = caF.generateCertificate(caInput);
	                    		      Log.d(TAG,"ca="+((X509Certificate) ca).getSubjectDN());
	                    		} finally {
	                    		      caInput.close();
	                    		}
	                    		// Create a KeyStore containing our trusted CAs
	                    		String keyStoreType = KeyStore.getDefaultType();
	                    		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
	                    		keyStore.load(null, null);
	                    		keyStore.setCertificateEntry("ca", ca);
	                    		// Create a TrustManager that trusts the CAs in our KeyStore
	                    		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
	                    		tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
	                    		tmf.init(keyStore);
	
	                    		SSLContext context = SSLContext.getInstance("TLS");
				            context.init(null, tmf.getTrustManagers(), new SecureRandom());
				            socketfactory = context.getSocketFactory();
	        				}
	        			    catch (Exception e)
	        			    {
	        				    Log.d(TAG,"TrustManager screwup: " + e.getMessage());
	        				    socketfactory = SSLSocketFactory.getDefault();
	        			    }
                        }
                        else
                		{
			            socketfactory = SSLSocketFactory.getDefault();
                        }
				        // The socket is created unconnected so connect can apply the timeout.
				        socket = socketfactory.createSocket();
                        // Strong suites only are enabled in beta mode and on SDK 21 and later.
                        if (beta)
                        {
                			((SSLSocket) socket).setEnabledCipherSuites(strongCipherSuites((SSLSocket) socket));
                			Log.d(TAG, "beta mode, enabled all strong suites - "+ Arrays.toString(((SSLSocket) socket).getEnabledCipherSuites()));
                        }
                        if ( Build.VERSION.SDK_INT >= 21 ) {
                        	((SSLSocket) socket).setEnabledCipherSuites(strongCipherSuites((SSLSocket) socket));
							Log.d(TAG, "lazy dutch mode and sdk level=" + Build.VERSION.SDK_INT+", enabled all strong ciphers suites");
                        }
					}
					else
					{
				        socket = new Socket();	
					}
					// connect blocks for at most CONNECTION_TIMEOUT. A timeout raises
					// SocketTimeoutException, handled below.
					socket.connect(isa,CONNECTION_TIMEOUT);
					in = socket.getInputStream();
					out = socket.getOutputStream();
					if (useSSL)
					{
	        			// getSession runs the TLS handshake if it has not run yet.
	        			SSLSession session = ((SSLSocket) socket).getSession();
	        			// The server's first certificate is hashed with getCertificateHash and
	        			// compared with each bundled asset's hash, stopping at the first match. An
	        			// empty chain also raises CertificateException.
	        			if (providerName.startsWith("kpn")) {
	        				/*
	                          * The server's first certificate must match one of the bundled certificates
	                          */
	        				Certificate[] peerCertificates = session.getPeerCertificates();
		        			String[] x509 = { 
		        					"2017zandvoort3.zipb.kpn.net.der",
		        					"2017zandvoort3.kpn.net.der",
		        					"2017oca.voipit.nl_443.der",
		        					"2017oca.voipit.nl.der",
		        					"2017voipit.nl.der",
		        					"zandvoort3.kpn.net.der",
		        					"zandvoort3.zipb.kpn.net.der",
		        					"ws.voipit.nl.der",
		        					"tenrzandvoort3.kpn.net.der",
		        			};
		        			if (peerCertificates!=null && peerCertificates.length>0)
		        			{
			        			boolean ok=false;
			        			String peerCertificateHash = getCertificateHash(peerCertificates[0]);
				        			for (int i=0;i<x509.length && ok==false;i++)
				        			{
				        				if (compareCertificateHash(peerCertificateHash, x509[i]) ==true)
				        				{
				                	    	Log.d(TAG,"ssl certificates[0] from "+hostname+" matched "+x509[i]);
				        					ok = true;
				        				}
				        			}
					        		if (ok==false)
					        		{
		        						throw new CertificateException("ssl certificates[0] from "+hostname+" did not match any of the allowed certs!");
					        		}
		        			}
		        			else
		        			{
		        				throw new CertificateException("ssl certificates[0] is empty ");
		        			}
	        			}
	            		/**
	            		 * check SSL connection - did we connect to the server the client expects - compare CN against hostname
	            		 */
	    	        	StrictHostnameVerifier hv = new StrictHostnameVerifier();
	    	        	// StrictHostnameVerifier checks the certificate names against the host
	    	        	// given to the socket. A mismatch stops the connection before any request
	    	        	// is sent.
	    	        	if (hv.verify(session.getPeerHost(), session)==true)
	    	        	{
	                    	Log.d(TAG,"SSL connected to "+session.getPeerHost()+" using protocol: "+session.getProtocol()+" and cipher: "+session.getCipherSuite()+" - saying hello now");
	    	        	}
	    	        	else
	    	        	{
		                    Log.d(TAG,"SSL connected to "+session.getPeerHost()+" but StrictHostnameVerifier() says no thanks....");
		                    throw new SSLHostnameVerificationFailedException("Could not verify hostname");
	    	        	}
					}
					else
					{
                    Log.d(TAG,"connected to "+hostname+":"+String.valueOf(port)+" - saying hello now");
					}
					// The state goes to Connected and then straight to Login. Login lets send
					// write the authentication request.
					OCISession.connected = true;
					OCISession.connectionState = OCISession.ConnectionStates.OCIStateConnected;
					OCISession.connectionState = OCISession.ConnectionStates.OCIStateLogin;
      	    		
					/**
					 * Kick of receiver thread
					 */
        	    	OciReceiver receiver = new OciReceiver();
        	    	// The receiver starts before the request goes out, so OciReceiver reads the
        	    	// answer.
        	    	receiverThread = new Thread(receiver);
        	    	receiverThread.start();
        	    	send(OCI.AuthenticationRequest);
					// If there is no successful login within CONNECTION_TIMEOUT, try the fallback hosts or report an error.
			    	loginTimer = new Timer();
			    	loginTimer.schedule(new TimerTask() {
			        @Override
			        public void run() {
		  		  	// The task acts only if the session is not Ready. The nonce answer cancels it,
		  		  	// so it fires only when no authentication answer came within
		  		  	// CONNECTION_TIMEOUT. Inside this task disconnect() is
		  		  	// connectSocket.disconnect, which closes the socket directly.
		  		  	if (OCISession.connectionState==OCISession.ConnectionStates.OCIStateReady)
		  		  	{
                      Log.d(TAG, "login timer expired , but connectionState==ConnectionStates.OCIStateReady so ignoring....");
		  		  	}
		  		  	else{
				        OCISession.connected = false;
						OCISession.connectionState = OCISession.ConnectionStates.OCIStateNotVerified;
                        Log.d(TAG, "login timer expired - no answer on initial AuthenticationRequest to " + hostname);
                        // Two provider cases store another host and retry with verify. Otherwise
                        // clients get the timeout message.
                        if ( providerName.startsWith("kpn") && getBWUsername(ociContext).matches("(.*)imscore[12]?\\.net") && hostname.equals("zandvoort3.zipb.kpn.net")){
                        	Log.d(TAG,"login timer expired - kpn - trying with IPC hostnames");
							sp.edit().putString("hostname", "zandvoort3.kpn.net").commit();
							sp.edit().putString("xsphostname", "https://vlissingen1.kpn.net").commit();
							disconnect();
							verify();
                        } else if ( providerName.equals("vodafone") && hostname.equals(getHostnameProperty(ociContext, kFirstHostname, "hostname"))  ) {
                            Log.d(TAG,"login timer expired - vodafone - trying with kSecondHostname ");
							sp.edit().putBoolean("useSSL", getHostnameProperty(ociContext, kSecondHostname, "useSSL").equals("true")).commit();
							sp.edit().putInt("port", Integer.parseInt(getHostnameProperty(ociContext, kSecondHostname, "port"))).commit();
							sp.edit().putString("hostname", getHostnameProperty(ociContext, kSecondHostname, "hostname")).commit();
							sp.edit().putString("xsphostname", "https://"+getHostnameProperty(ociContext, kSecondHostname, "hostname")).commit();
							disconnect();
							verify();
                        } else {
                            updateActivitiesWithResult(MSG_SETTINGS_ERROR, getResources().getString(R.string.AuthenticationRequest_timeout_message));
                        }
		  		  	}
			        }
			    	}, CONNECTION_TIMEOUT);
				}
				catch (CertificateException ce)
				{
					// Certificate and host-name failures also close through
					// connectSocket.disconnect, reset ownership and clear the 'signedin'
					// preference. Timeouts and lookup failures only update the state and report.
					if (loginTimer!=null)
						loginTimer.cancel();
					loginTimer=null;
					disconnect();
					db.resetOwner();
					sp.edit().putBoolean("signedin", false).commit();
					OCISession.connected=false;
					OCISession.connectionState = OCISession.ConnectionStates.OCIStateNotVerified;
                    Log.d(TAG,"connectSocket.run() - CertificateException("+hostname+")");
                    updateActivitiesWithResult(MSG_SETTINGS_ERROR, String.format(res.getString(R.string.SSLCertificateException_error),hostname, ce.getMessage()));
				}
				catch (SSLHostnameVerificationFailedException ce)
				{
					if (loginTimer!=null)
						loginTimer.cancel();
					loginTimer=null;
					disconnect();
					db.resetOwner();
					sp.edit().putBoolean("signedin", false).commit();
					OCISession.connected = false;
					OCISession.connectionState = OCISession.ConnectionStates.OCIStateNotVerified;
                    Log.d(TAG, "connectSocket.run() - SSLHostnameVerificationFailedException(" + hostname + ")");
                    updateActivitiesWithResult(MSG_SETTINGS_ERROR, String.format(res.getString(R.string.SSLHostnameVerificationFailedException_error),hostname, ce.getMessage()));
				}
				catch (SocketTimeoutException te)
				{
					if (loginTimer!=null)
						loginTimer.cancel();
					loginTimer=null;
					OCISession.connected=false;
					OCISession.connectionState = OCISession.ConnectionStates.OCIStateNotVerified;
                    Log.d(TAG, "connectSocket.run() - SocketTimeoutException(" + hostname + ") - " + te.getMessage());
                    updateActivitiesWithResult(MSG_SETTINGS_ERROR, String.format(res.getString(R.string.timeout_connecting),hostname,port));
				}
				catch (UnknownHostException ce)
				{
					if (loginTimer!=null)
						loginTimer.cancel();
					loginTimer=null;
					OCISession.connected=false;
					OCISession.connectionState = OCISession.ConnectionStates.OCIStateNotVerified;
                    Log.d(TAG, "connectSocket.run() - UnknownHostException(" + hostname + ") - " + ce.getMessage());
                    updateActivitiesWithResult(MSG_SETTINGS_ERROR, String.format(res.getString(R.string.UnknownHostException_error),hostname, ce.getMessage()));
				}
				catch (IOException ie)
				{
					if (loginTimer!=null)
						loginTimer.cancel();
					loginTimer=null;
					OCISession.connected=false;
					OCISession.connectionState = OCISession.ConnectionStates.OCIStateNotVerified;
                    Log.d(TAG, "connectSocket.run() - IOException(" + hostname + "),  -  e.getMessage(): " + ie.getMessage());
                    // A certificate-path failure is reported as a host verification error. For
                    // providers other than the one excluded, a certificate cause while the
                    // hardcoded certificate preference is on turns that preference off and
                    // verifies again. Other errors are reported as they are.
                    if(ie.getMessage().contains("CertPathValidatorException")){
                        updateActivitiesWithResult(MSG_SETTINGS_ERROR, String.format(res.getString(R.string.SSLHostnameVerificationFailedException_error), hostname, ie.getMessage()));
                    } else if(       providerName.equals("vodafone") == false
                            && ie.getCause()!= null
                            && ie.getCause().getClass()!= null
                            && ie.getCause().getClass().getSimpleName()!= null
                            && ie.getCause().getClass().getSimpleName().equals("CertificateException")
                            && sp.getBoolean("use_hardcoded_ssl_certificate", false))
                    {
                        Log.d(TAG,"connectSocket.run() - e.getCause().getClass().getSimpleName() - "+ie.getCause().getClass().getSimpleName());
                        sp.edit().putBoolean("use_hardcoded_ssl_certificate", false).commit();
                        disconnect();
                        verify();
                    } else {
                        updateActivitiesWithResult(MSG_SETTINGS_ERROR, String.format(res.getString(R.string.IOException_error), hostname, ie.getMessage()));
                    }
				}
    	    }
        	/**
        	 * Within connectSocket, including its timer task, disconnect() resolves to this method
        	 * rather than the static one. It closes the socket, marks the session down,
        	 * unregisters the receiver and stops both timers, all without sending an intent.
        	 */
        	public void disconnect()
        	{
        		Log.d(TAG,"connectSocket.disconnet() ");
      			try {
        		  	if(socket!=null && !socket.isClosed()){
            			socket.close();
            			socket=null;
        		  	}
				} catch (IOException e) {
					Log.d(TAG, "connectSocket.disconnet() - IOException when doing socket.close()- "+e.getMessage());
				}
      			OCISession.connected = false;
      			OCISession.connectionState = OCISession.ConnectionStates.OCIStateNotConnected;
    			if (receiverInUse!=null)
    			{
    				unregisterReceiver(receiverInUse);
    				receiverInUse=null;
    			}
				if (loginTimer!=null)
					loginTimer.cancel();
				loginTimer=null;
				if (pingTimer!=null)
					pingTimer.cancel();
				pingTimer = null;
			}
      }
      /**
       * Loads a bundled certificate from the assets and hashes it. Any failure returns an empty
       * string.
       */
      String getCertificateHash(String certificateName)
      {
    	  String hash = "";
			try {
				Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(ociContext.getAssets().open(certificateName));
				if (certificate!=null)
				{
					hash = getCertificateHash (certificate);
				}
				else
				{
	                Log.d(TAG,"ssl getCertificateHash("+certificateName+") failed (certificate was null)");
				}
		  } catch (CertificateException e) {
              Log.d(TAG,"ssl getCertificateHash("+certificateName+") caused CertificateException: "+e.getMessage());
          } catch (IOException e) {
              Log.d(TAG,"ssl getCertificateHash("+certificateName+") caused IOException: "+e.getMessage());
          }
    	  return hash;
      }
      
      /**
       * Joins Integer.toHexString of each signature byte and hashes the text with
       * md5MessageDigest. Bytes are sign-extended, so 0x0A gives 'a' and 0xFF gives 'ffffffff'.
       * Both sides of compareCertificateHash are built with this routine.
       */
      String getCertificateHash (Certificate certificate)
      {
    	  String md5="";
    	  if (certificate!=null)
    	  {
      	  	final X509Certificate x509 = (X509Certificate) certificate;
		  	String hexaString = "";
			byte[] sigArray = x509.getSignature();
			for (int i = 0; i < sigArray.length; i++) { 
				 hexaString+= Integer.toHexString(sigArray[i]);
			} 
				
			md5 = OCIClientUtil.md5MessageDigest(hexaString);
	  		Log.d(TAG,"ssl hash for "+x509.getSubjectDN().getName()+": "+md5);
    	  }
    	  return md5;
      }

      
      /**
       * False for a null hash; otherwise true when it equals the hash of the named asset
       * certificate.
       */
      boolean compareCertificateHash(String certificateHash, String certificateName)
      {
  		boolean ok=false;
  		if (certificateHash!=null)
  		{
            ok = certificateHash.equals(getCertificateHash(certificateName));
        }
        return ok;
      }
   
    /**
     * Closing the socket makes OciReceiver's read fail, which ends its loop.
     */
    @Override
    public void onDestroy() 
    {
      super.onDestroy();
      Log.d(TAG,"onDestroy() ");
      try {
  		if (socket!=null)
  			socket.close();
        } catch (IOException e) {
  		e.getMessage();
        }
        socket = null;
    }

    /**
     * Fills the service provider and group ids with '&' escaped, so 'A&B' becomes 'A&amp;B', then
     * sends the command through send.
     */
    public void sendGroupCommand(String cmd)
	{
		String serviceProviderId = db.getAttributeValue("User Information", OCI.A_serviceProviderId).replace("&", "&amp;");
		String groupId = db.getAttributeValue("User Information", OCI.A_groupId).replace("&", "&amp;");
		cmd = cmd.replace("SERVICEPROVIDERID", serviceProviderId);
		cmd = cmd.replace("GROUPID", groupId);
		send(cmd);
	}
    
    /**
     * Runs on the main thread. Register and unregister keep mClients in line with the bound
     * clients, and any other code goes to the default Handler handling.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REGISTER_CLIENT:
                mClients.add(msg.replyTo);
                break;
            case MSG_UNREGISTER_CLIENT:
                mClients.remove(msg.replyTo);
                break;
            default:
                super.handleMessage(msg);
            }
        }
    }

}
