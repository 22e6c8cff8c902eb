/*
 * Hosts the app's main screen: a tab bar whose tabs each map to a fragment page in a ViewPager,
 * plus an in-call status strip and a mid-call dialog. onCreate moves old settings into obscured
 * storage on first run, reads manifest meta-data to pick the provider's colour, UI flags and tab
 * set, then builds the tabs and binds the OCI and CAP session services. Messages from the services
 * arrive through one Messenger and IncomingHandler; the handler acts on some of them (password
 * dialogs, call updates, permission requests) and then passes every message on to the attached tab
 * fragments. The call snapshot in mActiveCalls is shared by the status strip, the mid-call dialog
 * and the click handler, and a one-second timer redraws them while a call is shown. onResume
 * reopens the database and decides whether to show the disclaimer, connect, or send the user to
 * account setup; onPause disconnects and saves the selected tab.
 */
package com.dalrivio.callcontrol;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Single activity for the whole tabbed UI. Many fields are static, so tab indices, the title and
 * the UI flags written in onCreate stay in place for any other code that reads them while the
 * process lives.
 */
@SuppressWarnings("unused")
public class callcontrolTabBar extends AppCompatActivity {
    @SuppressWarnings("SpellCheckingInspection")
    public static final String TAG = "TabBar";
    /**
     * Replaced with a freshly opened DB on every onResume, and also in onCreate when a link
     * carries credentials. showPasswordExpirationDialog and updateMidCallScreen read it, so they
     * depend on one of those having run first.
     */
    private static DB db; // singleton instance of the DBwrapper
    /**
     * Static so the tab listener and onBackPressed can reset the up arrow and title. It is
     * assigned in onCreate from getSupportActionBar().
     */
    public static ActionBar mActionBar;
    /**
     * Ends up as the application label plus " versionName(versionCode)", with a suffix added when
     * beta is set. Tab selection and back navigation restore the action bar title to this value.
     */
    public static String mAppName = "";
    /**
     * Static; addTab appends to it, and onResume reaches into its first child to show or hide the
     * first tab.
     */
    private static TabLayout mTabLayout;

    // control UI behaviour during runtime
    public static Boolean showContactPicker=false;
    /**
     * These flags start false and are switched on, or set explicitly, only in some provider
     * branches of onCreate. Because they are static, a later onCreate in the same process keeps
     * whatever an earlier one set unless its branch sets them again.
     */
    public static Boolean showSettingDescriptions=false;
    public static Boolean showAddDeletePersonalDirectoryEntries=false;
    public static Boolean showSMSButtonForMobileEntries=false;
    public static Boolean showEmailEntries=false;

    /**
     * Positions of each page in both the TabLayout and the ViewPager, and they must match the
     * order in which onCreate calls addTab. A value of -1 marks a tab that is absent, and
     * getPosition() never returns -1. The default layout is keypad 0, contacts 1, directory 2, log
     * 3, settings 4. When the first tab is added, every index moves up by one and settings becomes
     * 5.
     */
    public static int tab_keypad=0;
    public static int tab_vamo=-1;
    public static int tab_contacts=1;
    public static int tab_enterprise=2;
    public static int tab_calllog=3;
    public static int tab_settings=4;
    public static int tab_personal=-1;



    /**
     * Request codes sent with ActivityCompat.requestPermissions. onRequestPermissionsResult only
     * reacts to kRequestCode_call_phone.
     */
    public static int kRequestCode_read_contacts=11;
    public static int kRequestCode_call_phone=12;


    /**
     * Created once all tabs are added, with the tab count as its page count. Page classes come
     * from the static PagerAdapter.tabClasses list that addTab fills.
     */
    private PagerAdapter mPagerAdapter;
    private Toolbar mToolbar;
    private ViewPager mViewPager;


    private Messenger ociBoundService = null;
    private Messenger capBoundService = null; // messenger of the bound CAP service


    /**
     * Set by doBindBWServices and cleared by doUnbindBWServices. unbindService therefore runs only
     * once per bind.
     */
    private Boolean mIsBound = false; // keep track of connection between interface and service(s)


    /**
     * Loaded from meta-data in onResume. Together with the stored disclaimerAccepted flag it
     * decides whether the disclaimer dialog blocks the connect path.
     */
    private Boolean disclaimerRequired = false;

    /**
     * Starts as "", so if the meta-data lookup throws before it is assigned, every provider
     * comparison fails and the defaults apply.
     */
    private String providerName = "";
    private String defaultDomainName = "";
    /**
     * Read from manifest meta-data in onCreate and onResume, and copied into preferences in
     * onResume. Bundle.getBoolean yields false when the key is missing.
     */
    boolean suggestGSMasUsername = false;
    boolean showAssignedServices = true;



    /**
     * Points at the obscured, package-named preference file almost everywhere. During first-run
     * migration in onCreate it briefly points at the default preferences, which are the migration
     * source.
     */
    SharedPreferences sp = null;

    /**
     * Written to preferences on each onResume and used in onCreate to add a warning suffix to the
     * title.
     */
    public Boolean beta = false; // when true, the app name is marked as beta

    /**
     * Holds the default grey unless a provider branch in onCreate replaces it. The result is
     * stored under "SEPERATOR_COLOR" for other screens.
     */
    public int seperatorColor = Color.GRAY;
    public int backgroundColor = Color.BLACK;
    public int normalTextColor = Color.LTGRAY;
    public int highligthedTextColor = Color.WHITE;

    // Variables for the Call Summary Sheet
    View active_call_status_button=null;
    public ActiveCalls mActiveCalls=null;
    /**
     * Exists only while the in-call strip is shown. It ticks every 1000 ms to redraw the strip and
     * an open mid-call dialog, and it is cancelled and cleared on hide and in onPause.
     */
    Timer mUpdateCallStatusSheetTimer=null;


    // Variables for the Mid Call screen.
    View mMidCallView=null;
    /**
     * The live mid-call dialog. hideInCallStatusButton dismisses and clears it, but mMidCallView
     * keeps pointing at the last inflated layout, so updates test isShown() before drawing.
     */
    AlertDialog mMidCallDialog=null;


    /**
     * The mask keeps only the screen-size bits of screenLayout. The size constants rise from small
     * to xlarge, so the >= test treats large and xlarge screens as tablets.
     */
    private boolean isTablet() {
        return (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * True when the snapshot holds at least one call. It is false before the first call update
     * arrives, because mActiveCalls is still null then.
     */
    public boolean inACall() {
        if ( mActiveCalls!=null && mActiveCalls.calls!=null && mActiveCalls.calls.size()>0)
            return true;
        else
            return false;
    }

    /**
     * Only logs the result, then lets the superclass route it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: RESULT_OK(" + resultCode + ")");
        } else {
            Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);

        }
        super.onActivityResult(requestCode, resultCode, intent); // hands a fragment's result to that fragment
    }


    /**
     * Builds a tab with a custom view from R.layout.tab_item and appends its fragment class to the
     * static PagerAdapter.tabClasses. The order of addTab calls fixes both the tab position and
     * the page class at that position, so it has to match the tab_* indices. All calls must come
     * before PagerAdapter is created.
     */
    private void addTab(String label, Drawable icon, Class<?> theClass) {
        TabLayout.Tab tab = mTabLayout.newTab();
        View view = LayoutInflater.from(this).inflate(R.layout.tab_item, null);
        view.setBackgroundResource(R.drawable.tab_item_bg_selector);
        ((TextView) view.findViewById(R.id.title)).setText(label);
        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        imageView.setImageDrawable(icon);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tab.setCustomView(view);
        // The text is set on the tab as well as in the custom view, so the tab still carries a
        // label apart from that view.
        tab.setText(label);
        mTabLayout.addTab(tab);
        // The list is static and add() appends to it. It lines up with the tabs only if it holds
        // exactly the classes added during this onCreate, in the same order.
        PagerAdapter.tabClasses.add(theClass);
    }


    /**
     * Order matters here. Migration and meta-data come first, then the provider settings that
     * change the tab indices, then addTab calls, then the pager (sized to the tab count), then the
     * saved-tab restore, and last the service binding and deep-link handling.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // A permit-all thread policy lets later code use the network and disk on the main thread
        // without StrictMode complaints. It is applied only on API levels above 9.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        /*
         * FIRST RUN WITH NEW STORAGE METHOD? INITIALIZE
         */


        SharedPreferences sp = new ObscuredSharedPreferences(this, this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE));
        // A missing "appname" in the obscured file is the marker that settings have not yet been
        // moved into the new storage.
        mAppName = sp.getString("appname", null);

        if (mAppName == null) {
            // first run with new settings storage mechanism; initialize
            Log.e(TAG,"first run with new settings storage mechanism - initalize, using values from SharedPreferences (if any)");
            sp.edit().putString("appname", this.getPackageName()).commit();

            // From here, the local sp is the obscured destination and this.sp is the
            // default-preferences source. Each put copies the old value, or the given default when
            // the old key is absent.
            this.sp = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing string key is copied across as null and a missing int or boolean gets the
            // literal default. For example, with no old "port", the new store gets 2208.
            sp.edit().putString("provider", this.sp.getString("provider", null)).commit();
            sp.edit().putInt("SEPERATOR_COLOR", this.sp.getInt("SEPERATOR_COLOR", Color.GRAY)).commit();
            sp.edit().putInt("activetab", this.sp.getInt("activetab", 0)).commit();
            sp.edit().putString("domain", this.sp.getString("domain", null)).commit();

            sp.edit().putBoolean("beta", this.sp.getBoolean("beta", beta)).commit();
            sp.edit().putBoolean("disclaimerAccepted", this.sp.getBoolean("disclaimerAccepted", false)).commit();
            sp.edit().putString("Display order", this.sp.getString("Display order", "Firstname, LastName")).commit();
            sp.edit().putString("Sort order", this.sp.getString("Sort order", "Firstname, LastName")).commit();
            sp.edit().putString("username", this.sp.getString("username", null)).commit();
            sp.edit().putString("password", this.sp.getString("password", null)).commit();
            sp.edit().putString("hostname", this.sp.getString("hostname", null)).commit();
            sp.edit().putString("xsphostname", this.sp.getString("xsphostname", null)).commit();
            sp.edit().putBoolean("useSSL", this.sp.getBoolean("useSSL", false)).commit();
            sp.edit().putInt("port", this.sp.getInt("port", 2208)).commit();
            sp.edit().putString("serviceprovider", this.sp.getString("serviceprovider", "")).commit();
            // "newserviceprovider" is filled from the old "serviceprovider" value, not from an old
            // "newserviceprovider" key.
            sp.edit().putString("newserviceprovider", this.sp.getString("serviceprovider", "")).commit();

            // remove the migrated values from the old storage
            this.sp.edit().remove("appname").commit();
            // Each migrated key is removed from the default preferences one by one, so only keys
            // outside this list remain for the dump below.
            this.sp.edit().remove("provider").commit();
            this.sp.edit().remove("SEPERATOR_COLOR").commit();
            this.sp.edit().remove("activetab").commit();
            this.sp.edit().remove("domain").commit();

            this.sp.edit().remove("beta").commit();
            this.sp.edit().remove("Display order").commit();
            this.sp.edit().remove("Sort order").commit();
            this.sp.edit().remove("username").commit();
            this.sp.edit().remove("password").commit();
            this.sp.edit().remove("hostname").commit();
            this.sp.edit().remove("useSSL").commit();
            this.sp.edit().remove("port").commit();
            this.sp.edit().remove("xsphostname").commit();
            this.sp.edit().remove("serviceprovider").commit();
            this.sp.edit().remove("newserviceprovider").commit();


            this.sp.edit().remove("disclaimerAccepted").commit();


            Log.e(TAG,"done - SharedPreferences now contains:");
            // Logs whatever is still in the default preferences after removal, which is every key
            // this migration did not touch.
            Map<String,?> keys = this.sp.getAll();

            for(Map.Entry<String,?> entry : keys.entrySet()){
                Log.e(TAG,entry.getKey() + ": " + entry.getValue().toString());
            }


        }

        // from here on, use the obscured storage
        this.sp = new ObscuredSharedPreferences(this, this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE));




        // These fallbacks stay in place if the package lookup throws. The title then becomes the
        // stored appname followed by " (1)".
        String versionName="";
        int versionCode=1;
        try {
            versionName=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionCode=getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            mAppName = this.getPackageManager().getApplicationLabel(this.getApplicationInfo()).toString();


        }catch (PackageManager.NameNotFoundException e){
            Log.e(TAG,"NameNotFoundException e: " + e.getMessage());
        }

        mAppName = mAppName.concat( " " + versionName + "(" + versionCode + ")");


        // beta is initialized to false and is not changed in the shown code before this test.
        if(beta){
            mAppName = mAppName.concat(" - beta - DO NOT COPY!");

        }


        // update the title
        this.setTitle(mAppName);


        // The composed title is saved for other code that reads "appname".
        this.sp.edit().putString("appname", mAppName).commit();

        try{
            // A missing metaData bundle makes bundle.getString throw NullPointerException, which
            // is caught here. The provider name then stays "", and the two booleans keep their
            // values from before the block.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            final Bundle bundle = ai.metaData;
            providerName = bundle.getString("provider");

            suggestGSMasUsername =  bundle.getBoolean("suggestGSMasUsername");
            showAssignedServices =  bundle.getBoolean("showAssignedServices");


        }catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG,"Failed to load meta-data, NameNotFound: " + e.getMessage());
        }catch (NullPointerException e) {
            Log.e(TAG,"Failed to load meta-data, NullPointer: " + e.getMessage());
        }


        // Each recognised provider value sets the separator colour and, in some branches, the
        // static UI flags. An unrecognised value keeps grey and the flags as they were.
        if (providerName.equals("kpn") || providerName.equals("kpnzapperlite"))
        {
            // This resets the upgrade-notice flag on every launch for these provider values, so
            // the notice counts as not yet shown.
            this.sp.edit().putBoolean("KPNUpgradeNoticeShown",false).commit();
            seperatorColor= Color.rgb(100,185,0);
        }
        else if (providerName.equals("onexs"))
        seperatorColor = Color.rgb(215,0,25);

        else if (providerName.equals("tele2"))
            seperatorColor = Color.WHITE;

        else if (providerName.equals("qsc")){

            seperatorColor = Color.rgb(243, 90, 0);
            showContactPicker=true;
            showSettingDescriptions=true;
            showAddDeletePersonalDirectoryEntries = true;
            showSMSButtonForMobileEntries = true;
            showEmailEntries=true;

        }
        else if (providerName.equals("mtnsb"))
            seperatorColor = Color.YELLOW; //MTN
        else if (providerName.equals("tdc")) {
            seperatorColor = Color.rgb(100, 100, 150);
            // Clears acceptance on every launch for this provider. onResume then shows the
            // disclaimer dialog again whenever disclaimerRequired is set.
            sp.edit().putBoolean("disclaimerAccepted", false).commit(); // the disclaimer has to be accepted again

        } else if (providerName.equals("winther")) {
            showContactPicker = false;
            showSettingDescriptions = true;
            showAddDeletePersonalDirectoryEntries = true;
            showSMSButtonForMobileEntries = true;
            showEmailEntries = true;
            seperatorColor = Color.GREEN; //Winther
        }else if (providerName.equals("intechnology")){
            seperatorColor = Color.rgb(102, 160, 203);

        }else if (providerName.equals("swisscom")) {
            seperatorColor = Color.rgb(25, 50, 122);
            // Same reset as above: for this provider the disclaimer must be accepted on each new
            // launch.
            sp.edit().putBoolean("disclaimerAccepted", false).commit(); // the disclaimer has to be accepted again
        }else if (providerName.equals("routit")) {
            seperatorColor = Color.RED; //Routit
            showContactPicker=false;
            showSettingDescriptions=false;
            showAddDeletePersonalDirectoryEntries = false;
            showSMSButtonForMobileEntries = true;
            showEmailEntries=true;
        }
        else if (providerName.equals("vierstroom")) // Vierstroom
            seperatorColor = Color.rgb(210, 26, 186);
        else if (providerName.equals("telfort"))
            seperatorColor = Color.rgb(42,42,136);
        else if (providerName.equals("vodafone"))
            seperatorColor = Color.rgb(195, 0, 11);
        else if (providerName.equals("tdca")) {

            showContactPicker = true;
            showSettingDescriptions = true;
            showAddDeletePersonalDirectoryEntries = true;
            showSMSButtonForMobileEntries = true;
            showEmailEntries = true;
            seperatorColor = Color.rgb(100, 172, 211); //TDC A/S

        }

        // Persisted so other screens can read the chosen colour from "SEPERATOR_COLOR".
        sp.edit().putInt("SEPERATOR_COLOR", seperatorColor).commit();

        sp.edit().putString("provider", providerName).commit();

        // update shared preferences to match this application's meta-data
        sp.edit().putBoolean("showAssignedServices", showAssignedServices);
        sp.edit().putBoolean("suggestGSMasUsername", suggestGSMasUsername);


        /*
         * Adjust the display based on screen orientation, if on ChaCha.
         */
        if (android.os.Build.MODEL.contains("ChaCha"))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        /*
         * Force portrait orientation on small screens.
         */
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getMetrics fills the struct with the current display size in pixels, which the next test
        // uses.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.e(TAG, "DisplayMetrics: " + displayMetrics);

        // If either side is under 600 px, portrait is forced. A 480x800 display is locked; a
        // 1200x1920 display is not locked here, though the tablet test below may still lock it.
        if (displayMetrics.widthPixels<600 || displayMetrics.heightPixels<600)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        /*
         * Phone-specific UI adjustment.
         */
        if (!isTablet()) {   // phone
            // Only screens with a large or xlarge size class keep free rotation.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Resources res = getResources(); // Resource object to get Drawables

        // set the action bar
        mActionBar = getSupportActionBar();

        /*
         * Initialize the tabs
         */


        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // The icons are loaded once and passed to addTab. The two optional tabs load their icons
        // inline.
        final Drawable settings = res.getDrawable(R.drawable.ic_tab_settings);
        final Drawable keypad = res.getDrawable(R.drawable.ic_tab_dialer);
        final Drawable contacts = res.getDrawable(R.drawable.ic_tab_contacts);
        final Drawable enterprise = res.getDrawable(R.drawable.ic_tab_enterprise);
        final Drawable calllog = res.getDrawable(R.drawable.ic_tab_calllog);




        // For these three providers the VAMO tab becomes position 0 and the other indices move up
        // by one. onResume later shows or hides that first tab according to the user's assignment.
        if(providerName.equals("routit") || providerName.equals("kpn") || providerName.equals("telfort")) {
            tab_vamo = 0;
            tab_keypad = 1;
            tab_contacts = 2;
            tab_enterprise = 3;
            tab_calllog = 4;
            tab_settings = 5;

            addTab(res.getString(R.string.vamo_title), res.getDrawable(R.drawable.ic_tab_vamo), VAMOPage.class);
        }else {
            tab_vamo=-1;
        }


        // The keypad tab is always added, right after the optional first tab.
        addTab(res.getString(R.string.dialer), keypad, Dialer.class);


        // The contacts tab is left out on some device models and for one provider. The tab_*
        // indices are not changed when it is skipped.
        if(!android.os.Build.MODEL.contains("Z10") && !android.os.Build.MODEL.contains("Q10") && !android.os.Build.MODEL.contains("BlackBerry") && !providerName.equals("mtnsb") ) {
            addTab(res.getString(R.string.contacts), contacts, Contacts.class);
        }


        //Add Personal option only for winther and qsc.
        if(providerName.equals("winther") || providerName.equals("qsc")) {
            // Inserts the personal directory at position 2. Directory, call log and settings move
            // up to 3, 4 and 5.
            tab_keypad=0;
            tab_contacts=1;
            tab_personal=2;
            tab_enterprise=3;
            tab_calllog=4;
            tab_settings=5;
            addTab(res.getString(R.string.favorites), res.getDrawable(R.drawable.ic_tab_personal), PersonalDirectory.class);
        }else {
            tab_personal=-1;
        }


        // The directory, call log (when present) and settings tabs follow in that order. Settings
        // is always added last.
        addTab(res.getString(R.string.directory), enterprise, EnterpriseDirectory.class);


        if(!providerName.equals("mtnsb")) {
            addTab(res.getString(R.string.calllog), calllog, CallLog.class);
        }

        addTab(res.getString(R.string.settings), settings, Settings.class);



        // Rebinds to the obscured store, the same file that was already bound after migration,
        // before the saved tab is read.
        this.sp = new ObscuredSharedPreferences(this, this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE));

        mViewPager = (ViewPager) findViewById(R.id.pager);
        // The page count is the number of tabs actually added, so it always matches the tab strip.
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), mTabLayout.getTabCount()); // one page per tab
        mViewPager.setAdapter(mPagerAdapter);
        // There are at most six pages, so a limit of five on each side keeps every tab fragment
        // created and attached. relay_message_to_fragments can then reach all of them.
        mViewPager.setOffscreenPageLimit(5);
        // The pager drives the tab highlight through this listener, and tab taps drive the pager
        // through mOnTabSelectedListener. Either side stays in sync with the other.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.addOnTabSelectedListener(mOnTabSelectedListener);
        // Restores the tab saved in onPause. With nothing saved, the default is the directory tab
        // for one provider and the keypad tab otherwise.
        setSelectedTab(this.sp.getInt("activetab", (providerName.equals("tdca"))?tab_enterprise:tab_keypad));

        // The strip starts hidden and appears only when MSG_SHOWINCALL arrives.
        active_call_status_button = findViewById(R.id.active_call_status_button);
        hideInCallStatusButton();

        //Bind the OCI and CAP services.
        doBindBWServices();

        // For this provider the app shows only the settings page, because the tab bar is removed
        // from layout with GONE.
        if (providerName.equals("kpnzapperlite")) {
            setSelectedTab(tab_settings);
            TabLayout tl = (TabLayout) findViewById(R.id.tab_layout);
            tl.setVisibility(View.GONE);

        }



        Intent intent = getIntent();

        if (intent != null) {
            // A launch link can carry "user" and "password" query parameters to prefill the
            // account settings.
            Uri openUri = intent.getData();
            if (openUri != null) {
                Log.e(TAG,"onCreate(), intent, openUri scheme: " + openUri.getScheme());
            /*
             * Get the user ID and password.
             */
                String user=openUri.getQueryParameter("user");
                String password=openUri.getQueryParameter("password");

                Log.e(TAG,"onCreate(), intent, openUri getQueryParameter(user): " + user);
                // Only whether a password was present gets logged, never its value.
                Log.e(TAG,"onCreate(), intent, openUri getQueryParameter(password): " + (password != null ? "<hidden>" : null));

                /*
                 * Set the settings and switch to the Account tab.
                 */
                if (!OCIClientUtil.isNullOrEmpty(user) || !OCIClientUtil.isNullOrEmpty(password)) {

                    // Only non-empty values overwrite the stored ones, so a link with just a user
                    // keeps the saved password.
                    if(!OCIClientUtil.isNullOrEmpty(user))
                        this.sp.edit().putString("username",user).commit();

                    if(!OCIClientUtil.isNullOrEmpty(password))
                        this.sp.edit().putString("password",password).commit();


                    db = new DB(this); // onResume, which makes the singleton, has not run yet
                    db.open();
                    // Clearing the database settings and setting signedin to false forces a fresh
                    // sign-in. onResume then opens AccountActivity, because signedin is false.
                    db.clearSettings();
                    this.sp.edit().putBoolean("signedin", false).commit();

                    // Shows the settings page holding the values just written.
                    setSelectedTab(tab_settings);
                }

            } else {
                Log.e(TAG,"onCreate(), intent, but no Uri");
            }
        } else {
            Log.e(TAG,"onCreate(), no intent");
        }



    }

    /**
     * Moving the pager also updates the tab highlight through the page-change listener. The null
     * check covers calls made before onCreate has created the pager.
     */
    public void setSelectedTab(int tab) {
        Log.d(TAG, "setSelectedTab("+tab+");");
        if (mViewPager!=null)
            mViewPager.setCurrentItem(tab);
        else
            Log.d(TAG, "setSelectedTab("+tab+") but mViewPager is null");

    }

    /**
     * Back first pops the child back stack of a visible fragment and restores the plain title
     * without the up arrow. Only when no visible fragment has child entries does the default back
     * action run.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed(), getBackStackEntryCount(): " + getSupportFragmentManager().getBackStackEntryCount());

        // Only the first visible fragment with child back-stack entries is popped; the method
        // returns right after.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                FragmentManager childFragmentManager = fragment.getChildFragmentManager();
                if (childFragmentManager.getBackStackEntryCount() > 0) {
                    childFragmentManager.popBackStack();
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    getSupportActionBar().setTitle(mAppName);
                    return;
                }
            }
        }

        super.onBackPressed();
    }

	/* ========================================================================= */

    void update_active_call_status_button(){
        // Draws the strip from calls.get(0) only. It shows the remote name, or the number when the
        // name is empty, or a formatted originator string. The second field shows elapsed time for
        // an active call and the state label otherwise. With no calls it hides the strip instead.
        if (active_call_status_button!=null) {
            if (mActiveCalls!=null && mActiveCalls.calls!=null && mActiveCalls.calls.size()>0 ) {
                active_call_status_button.setVisibility(View.VISIBLE);

                BroadWorksCall call;

                call=mActiveCalls.calls.get(0);

                if (call!=null) {
                    TextView name_view = (TextView)findViewById(R.id.activecall_name);

                    if (name_view!=null) {
                        name_view.setText(call.remoteName);
                        // A null or empty name falls back to the remote number, so the strip never
                        // shows a blank name when a number is known.
                        if (call.remoteName==null || call.remoteName.length()==0)
                            name_view.setText(call.remoteNumber);

                        // For an originator-personality call this formatted text replaces both the
                        // name and the number shown above.
                        if (call.bwPersonality==BroadWorksCall.bwPersonalities.broadWorksOriginator)
                            name_view.setText(String.format(getString(R.string.midcall_from_broadworks), call.remoteName));

                        Log.d(TAG, "update_active_call_status_button(), name_view:" + name_view.getText());
                    } else
                        Log.d(TAG, "update_active_call_status_button(), cannot find activecall_name ");

                    TextView duration_view = (TextView)findViewById(R.id.activecall_duration);

                    if (duration_view!=null) {
                        if (call.bwState==BroadWorksCall.bwStates.active) {
                            // Elapsed time is worked out from callStartTime on every tick of the
                            // one-second timer, so the duration counts up while the strip is
                            // visible.
                            duration_view.setText(DateTimeUtils.getInstance(this).calculateCallDurationFrom(call.callStartTime));
                        } else {
                            // The state enum's ordinal indexes R.array.callStates, so the array
                            // entries must stay in the same order as BroadWorksCall.bwStates.
                            duration_view.setText(getResources().getStringArray(R.array.callStates)[call.bwState.ordinal()]);

                        }

                        Log.d(TAG, "update_active_call_status_button(), duration_view:" + duration_view.getText());
                    }
                    else
                        Log.d(TAG, "update_active_call_status_button(), cannot find activecall_duration ");


                }
            } else {
                // An empty snapshot also stops the timer and dismisses the mid-call dialog through
                // hideInCallStatusButton.
                hideInCallStatusButton();
            }

        }
    }

	/* ========================================================================= */


    public void showPasswordExpirationDialog()
    {
        // Builds a blocking dialog from the "passwordExpiresDays" attribute and records which
        // expiry notices count as shown. The "later" button is offered only while the password has
        // not yet expired.
        Log.e(TAG,"showPasswordExpirationDialog");
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // Integer.MAX_VALUE stands for an unknown expiry, so none of the day thresholds below
        // match it.
        int kDefaultValue = 2147483647; //MAX INTEGER, used when no expiration value is known
        // An empty attribute maps to the default. Otherwise the text is parsed, so "5" gives 5 and
        // "-1" gives -1.
        int passwordExpiresDays = "".equals(db.getAttributeValue("User Information", "passwordExpiresDays")) ? kDefaultValue : Integer.parseInt(db.getAttributeValue("User Information", "passwordExpiresDays"));

        Log.e(TAG,"showPasswordExpirationDialog, passwordExpiresDays: " + db.getAttributeValue("User Information", "passwordExpiresDays"));
        alert.setTitle(R.string.password_expiration_message_header);


        // Thresholds: 5 days marks both notices as shown, 10 days marks only the two-week one, and
        // 20 days marks neither.
        if (passwordExpiresDays < 8) {  // a week or less left: mark both earlier notices as shown
            sp.edit().putBoolean("isPasswordTwoWeekNoticeShown", true).commit();
            sp.edit().putBoolean("isPasswordOneWeekNoticeShown", true).commit();

        }else if(passwordExpiresDays < 15){ // two weeks or less left: mark the two-week notice as shown
            sp.edit().putBoolean("isPasswordTwoWeekNoticeShown", true).commit();

        }


        // Negative means expired, 0 means expires today, and any other value formats the day
        // count. The raw attribute text is inserted, not the parsed number.
        String message = (passwordExpiresDays < 0) ? getString(R.string.password_expiration_message_expired) :

                ((passwordExpiresDays == 0) ? getString(R.string.password_expiration_message_expires_today) :

                        String.format(getString(R.string.password_expiration_message_expire_in_days), (db.getAttributeValue("User Information", "passwordExpiresDays"))));


        alert.setMessage(message);


        // At 0 or more days the user may postpone. An expired password gets only "change now", and
        // since the dialog cannot be cancelled, the user must go to ChangePassword.
        if (passwordExpiresDays > -1) {
            alert.setNegativeButton(R.string.password_expiration_alertview_later, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Log.e(TAG,"password expire warning, later selected");

                }
            });
        }

        alert.setPositiveButton(R.string.password_expiration_alertview_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.e(TAG,"password expire warning, change_now selected");
                startActivity(new Intent(callcontrolTabBar.this, ChangePassword.class));
            }
        });


        // Back and outside taps cannot close the dialog, so one of its buttons has to be pressed.
        alert.setCancelable(false);
        alert.show();

    }
	/* ========================================================================= */

    // Handle the tab selection.
    TabLayout.OnTabSelectedListener mOnTabSelectedListener = new TabLayout.OnTabSelectedListener(){

        // Resets the title and up arrow, logs which role the position has, then moves the pager.
        // Absent tabs have index -1 and never match. Any exception is logged and swallowed so tab
        // switching cannot crash the activity.
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            try {
                mActionBar.setDisplayHomeAsUpEnabled(false);
                mActionBar.setTitle(mAppName);

                if (tab != null) {
                    if (tab.getPosition() == tab_vamo) {
                        Log.d(TAG, "onTabSelected(), tab.getPosition() is  tab_vamo ("+tab.getPosition()+")");
                    } else if (tab.getPosition() == tab_keypad) {
                        Log.d(TAG, "onTabSelected(), tab.getPosition() is  tab_keypad ("+tab.getPosition()+")");
                    } else if (tab.getPosition() == tab_contacts) {
                        Log.d(TAG, "onTabSelected(), tab.getPosition() is  tab_contacts ("+tab.getPosition()+")");
                    }   else if (tab.getPosition() == tab_personal) {
                        Log.d(TAG, "onTabSelected(), tab.getPosition() is  tab_personal ("+tab.getPosition()+")");
                    } else if (tab.getPosition() == tab_enterprise) {
                        Log.d(TAG, "onTabSelected(), tab.getPosition() is  tab_enterprise ("+tab.getPosition()+")");
                    } else if (tab.getPosition() == tab_calllog) {
                        Log.d(TAG, "onTabSelected(), tab.getPosition() is  tab_calllog ("+tab.getPosition()+")");
                    } else if (tab.getPosition() == tab_settings) {
                        Log.d(TAG, "onTabSelected(), tab.getPosition() is  tab_settings ("+tab.getPosition()+")");
                    } else {
                        Log.d(TAG, "onTabSelected(), tab.getPosition() is" + tab.getPosition() + " (!)");
                    }

                    // Moves the pager to the tapped tab. This half of the sync runs on tab taps;
                    // the pager listener handles swipes.
                    mViewPager.setCurrentItem(tab.getPosition());

                } else {
                    Log.e(TAG, "onTabSelected(), tab is null");

                }

            }catch (Exception e) {
                Log.e(TAG, "onTabSelected(), exception: " + e.getMessage());
            }

        }

        // Unselect and reselect need no action; the pager follows selection alone.
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

	/* ========================================================================= */


    // Handler of incoming messages from clients.
    class IncomingHandler extends Handler {
        /**
         * mMessenger builds this handler during activity construction on the main thread, so
         * handleMessage runs there and can touch views directly. Every message, whether matched or
         * not, is then forwarded to the fragments.
         */
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 38: // password expires soon
                // Both codes open the same dialog, which reads the remaining days itself to pick
                // its wording.
                case 37: // password expired
                    Log.d(TAG, ((msg.what == 38) ? "MSG_PASSWORD_EXPIRES_SOON" : "MSG_PASSWORD_EXPIRED"));
                    showPasswordExpirationDialog();
                    break;

                case Messages.MSG_SHOWINCALL: {
                    Log.d(TAG, "MSG_SHOWINCALL - showing active_call_status_button");
                    showInCallStatusButton();
                    break;
                }
                case Messages.MSG_SHOWKEYPAD: {
                    hideInCallStatusButton();
                    Log.d(TAG, "MSG_SHOWKEYPAD - hiding active_call_status_button");
                    break;
                }

                case Messages.MSG_CAP_CALL_UPDATE:
                {

                    // The snapshot from the CAP service replaces the previous one, and the strip
                    // is redrawn at once instead of waiting for the next timer tick.
                    mActiveCalls=(ActiveCalls)msg.obj;
                    update_active_call_status_button();

                    break;
                }

                case Messages.MSG_PHONE_PERMISSION_MISSING: {
                    // The answer comes back in onRequestPermissionsResult under
                    // kRequestCode_call_phone.
                    ActivityCompat.requestPermissions(callcontrolTabBar.this, new String[]{Manifest.permission.CALL_PHONE}, kRequestCode_call_phone);
                    break;
                }

                default:
                    break;
            }

            // Fragments see every message after the activity's own handling, including the ones
            // handled above.
            relay_message_to_fragments(msg);

            super.handleMessage(msg);
        }
    }

	/* ========================================================================= */

    void relay_message_to_fragments(Message msg) {
        // Delivers a service message to each attached fragment of a known tab type. That includes
        // pager pages and any fragment pushed with showFragment. Fragments of other types are
        // skipped.
        final List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

        for (Fragment fragment : fragmentList) {
            if (fragment.isAdded()) { // prevent lifecycle problems
                if (fragment instanceof Dialer)
                    ((Dialer) fragment).messageReceived(msg);
                if (fragment instanceof VAMOPage)
                    ((VAMOPage) fragment).messageReceived(msg);
                if (fragment instanceof CallLog)
                    ((CallLog) fragment).messageReceived(msg);
                if (fragment instanceof EnterpriseDirectory)
                    ((EnterpriseDirectory) fragment).messageReceived(msg);
                if (fragment instanceof Settings)
                    ((Settings) fragment).messageReceived(msg);
                if (fragment instanceof Contacts)
                    ((Contacts) fragment).messageReceived(msg);
                if (fragment instanceof PersonalDirectory)
                    ((PersonalDirectory) fragment).messageReceived(msg);
                if (fragment instanceof EnterpriseDirectory)
                    ((EnterpriseDirectory) fragment).messageReceived(msg);
            }
        }
    }
    /**
     * Passed to the services as replyTo at registration, so all service replies come into
     * IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Only the call-phone request is checked. permissions and grantResults are parallel arrays,
     * and a denial shows a long snackbar on the content view.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == kRequestCode_call_phone) {
            for (int i=0; i<permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.CALL_PHONE)) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        // Show permission notice.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(findViewById(android.R.id.content), R.string.contact_fragment_phone_contacts_access_not_permitted, Snackbar.LENGTH_LONG).show();
                            }
                        });
                    }
                }

            }
        }
    }

    // Class for interacting with the main interface of the services.
    private ServiceConnection mConnection = new ServiceConnection() {
        // Both bindServices share this one connection object, so this callback runs once for each
        // service that connects. Each time, it wraps the binder in a Messenger and registers
        // mMessenger as the reply target.
        public void onServiceConnected(ComponentName className, IBinder service) {
            capBoundService = new Messenger(service);
            try {
                Message msg = Message.obtain(null, CAPSession.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                capBoundService.send(msg);

            } catch (RemoteException e) {
                Log.e(TAG,"RemoteException e: " + e.getMessage());
            }
        }

        // Called when a bound service's process goes away. Dropping the Messenger makes
        // doUnbindBWServices skip the unregister message.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            capBoundService = null;
            Log.e(TAG, "ServiceConnection.onServiceDisconnected(" + className.toString() + ")");
        }
    };

    /**
     * Binds both session services with auto-create and hands each class the base context through a
     * static setter. mIsBound is set right away, before the connection callbacks arrive.
     */
    private void doBindBWServices() {
        Log.e(TAG,"callcontrolTabBar.doBindService()");

        // Establish a connection with the services.
        bindService(new Intent(this, OCISession.class), mConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, CAPSession.class), mConnection, Context.BIND_AUTO_CREATE);

        CAPSession.setContext(getBaseContext());
        OCISession.setContext(getBaseContext());

        mIsBound = true;
    }

    /**
     * Sends an unregister message through the CAP Messenger, if one is held, then unbinds the
     * shared connection. A RemoteException from a crashed service is logged and unbinding still
     * goes ahead.
     */
    private void doUnbindBWServices() {
        Log.e(TAG, "doUnbindBWServices()");

        if (mIsBound) {
            // If we have received the service, and hence registered with
            // it, then now is the time to unregister.
            Message msg = Message.obtain(null, CAPSession.MSG_UNREGISTER_CLIENT);
            msg.replyTo = mMessenger;

            try {
                if (capBoundService != null)
                    capBoundService.send(msg);
                else
                    Log.e(TAG, "doUnbindBWServices - mBoundService == null");
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service
                // has crashed.
                Log.e(TAG, "doUnbindService - RemoteException e: " + e.getMessage());

            }

            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        } else
            Log.e(TAG, "doUnbindBWServices - mIsBound == falsel");
    }

    /**
     * Unbinds after the superclass teardown. onPause has already disconnected the sessions unless
     * stayConnected was set.
     */
    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy()");

        super.onDestroy();

        doUnbindBWServices();
    }
	/* ========================================================================= */

    public static boolean stayConnected = false;

    /**
     * Returns true from a fixed cutoff onward; !before() makes the exact instant count as ended.
     * Only the date and time fields down to seconds are set, so milliseconds come from the current
     * time.
     */
    private boolean isKPNEENSupportEnded() {
        Calendar now = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        endDate.set(Calendar.MONTH, Calendar.JULY);
        endDate.set(Calendar.YEAR, 2018);
        endDate.set(Calendar.DAY_OF_MONTH, 1);
        endDate.set(Calendar.HOUR_OF_DAY, 0);
        endDate.set(Calendar.MINUTE, 0);
        endDate.set(Calendar.SECOND, 0);

        return !now.before(endDate);
    }

    /**
     * After the cutoff this always returns true. Before it, it returns true only until
     * "KPNUpgradeNoticeShown" is set.
     */
    private boolean shouldShowKPNUpgradeNotice() {
        if (isKPNEENSupportEnded())
            return true;

        return !sp.getBoolean("KPNUpgradeNoticeShown", false);
    }

    /**
     * The package manager throws NameNotFoundException for a package that is not installed, so
     * reaching the next line means it exists.
     */
    private boolean isPackageInstalled(String packageName) {
        boolean installed = false;

        try {
            this.getPackageManager().getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        Log.e(TAG, "isPackageInstalled(" + packageName + ") = " + installed);

        return installed;
    }

    /**
     * Returns true only when all of these hold: a hostname is stored, the companion package is not
     * installed, the notice has not been shown, and the lowercased hostname contains neither
     * excluded fragment. An empty hostname stops the check at once.
     */
    private boolean shouldShowCCBWUpgradeNotice() {
        // get hostname setting (if no hostname setting, then no upgrade notice)
        String hostname = sp.getString("hostname", "").toLowerCase();

        if (hostname.length() <= 0)
            return false;

        if (isPackageInstalled("com.dalrivio.ccbw"))
            return false;

        if (sp.getBoolean("CCBWUpgradeNoticeShown", false))
            return false;

        if (hostname.contains("swisscom"))
            return false;

        if (hostname.contains("tds"))
            return false;

        return true;
    }

    /**
     * The database is opened before super.onResume, so fragments resuming afterwards and the
     * dialogs below find a ready db. stayConnected is cleared on each resume, so the next onPause
     * disconnects unless something sets it again.
     */
    @Override
    protected void onResume() {
        Log.e(TAG, "onResume()");
        stayConnected = false;

        // create the database singleton
        db = new DB(this);
        db.open();
        super.onResume();

        this.sp = new ObscuredSharedPreferences(this, this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE));


        String hardcodedHostname = "";
        String hostnames = "";
        /*
         * Init Meta Data.
		 */
        try {
            // The same meta-data as in onCreate, plus the disclaimer, domain and hostname keys. A
            // missing bundle throws, is caught, and leaves these fields at their earlier values.
            ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle bundle = ai.metaData;
            disclaimerRequired = bundle.getBoolean("disclaimerRequired");
            providerName = bundle.getString("provider");
            defaultDomainName = bundle.getString("domain");
            suggestGSMasUsername = bundle.getBoolean("suggestGSMasUsername");
            showAssignedServices = bundle.getBoolean("showAssignedServices");
            hardcodedHostname = bundle.getString("hostname");
            hostnames = bundle.getString("hostnames");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        // update shared preferences to match this application's meta-data
        SharedPreferences.Editor spe = sp.edit();
        // All preference writes in this block share one editor, which commits once after the
        // display-order default.
        spe.putString("provider", providerName);
        spe.putString("domain", defaultDomainName);
        spe.putBoolean("beta", beta);
        spe.putBoolean("suggestGSMasUsername", suggestGSMasUsername);

        spe.putBoolean("showAssignedServices", showAssignedServices);
        // Hostname values are stored only when the meta-data supplies a non-empty one. Otherwise
        // the previously stored value is left as is.
        if (hardcodedHostname != null && hardcodedHostname.length() > 0)
            spe.putString("hardcodedHostname", hardcodedHostname);
        if (hostnames != null && hostnames.length() > 0)
            spe.putString("hostnames", hostnames);

        // A blank display order resets both display and sort order to "Firstname, LastName".
        if (sp.getString("Display order", "") == null || sp.getString("Display order", "").equals("")) {
            spe.putString("Display order", "Firstname, LastName");
            spe.putString("Sort order", "Firstname, LastName");
        }
        spe.commit();

        String currentLanguage = Locale.getDefault().getLanguage();
        Log.e(TAG,"Locale: " + currentLanguage);


        Log.e(TAG,"kCCBWUpgradeNoticeShown is " + sp.getBoolean("CCBWUpgradeNoticeShown",false));


        // For a signed-in owner of one provider, a promo code is requested when the upgrade notice
        // is due. A stored code that is empty or not exactly 24 characters long triggers the
        // request.
        if (db.isOwner(this) && sp.getBoolean("signedin", false)) {

            if (providerName.equals("winther") && shouldShowCCBWUpgradeNotice()) {
                String promoCode = sp.getString("promoCode", "");
                Log.e(TAG,"shouldShowCCBWUpgradeNotice() said yes, promoCode is " + promoCode);

                if (promoCode == null || promoCode.isEmpty() || promoCode.length() != 24)
                    new CCPromo().requestCode(this,null);
            }
        }

        // When a disclaimer is required and not yet accepted, this dialog replaces the normal
        // connect path. The dialog has only the accept button. Accepting stores the flag, then
        // connects and reports usage for the owner or opens account setup for everyone else.
        if (disclaimerRequired && (!sp.getBoolean("disclaimerAccepted", false))) {
            Log.e(TAG,"disclaimerRequired && !sp.getBoolean(DB.DISCLAIMER_ACCEPTED, false)");
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(R.string.disclaimer_text);
            alert.setPositiveButton(R.string.disclaimer_surrender, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.e(TAG,"disclaimer - surrender");
                    SharedPreferences.Editor spe = sp.edit();
                    spe.putBoolean("disclaimerAccepted", true);

                    spe.commit();
                    if (db.isOwner(getBaseContext())) {
                        OCISession.connect();

                        new CCUsage().reportUsage(getBaseContext());

                    } else {
                        startActivity(new Intent(getBaseContext(), AccountActivity.class));
                    }
                }

            });

            alert.show();
        } else {
            // The normal path: a signed-in owner connects and reports usage, and anyone else is
            // sent to AccountActivity.
            if (db.isOwner(this) && sp.getBoolean("signedin", false)) {

                OCISession.connect(); //connect if the user is already signed in

                new CCUsage().reportUsage(this);

                /*
                 * Show or hide the VAMO tab depending on whether VAMO is
                 * assigned to this user, for providers that have that tab.
				 */
                if (providerName.equals("routit") || providerName.equals("kpn") || providerName.equals("telfort")) {
                    // For these providers the first tab is the VAMO tab. Its view, the first child
                    // of the tab strip, is shown or hidden according to the service assignment in
                    // the database.
                    if (db.isVamoAssigned()) {

                        Log.d(TAG,"routit,  vamo - unhiding vamo tab...");
                        ((ViewGroup)mTabLayout.getChildAt(0)).getChildAt(0).setVisibility(View.VISIBLE); // show the vamo tab
                    } else {
                        Log.d(TAG,"routit, no vamo - hiding vamo tab..., sp.getInt(DB.ACTIVE_TAB, "+tab_keypad+"): " + sp.getInt("activetab", tab_keypad));
                        ((ViewGroup)mTabLayout.getChildAt(0)).getChildAt(0).setVisibility(View.GONE); // hide the vamo tab
                        // If the saved tab was the hidden one, the keypad is selected instead. A
                        // saved 0 (VAMO) becomes keypad 1, while a saved 3 stays 3.
                        setSelectedTab((sp.getInt("activetab", tab_keypad) == tab_vamo) ? tab_keypad : sp.getInt("activetab", tab_keypad)); // re-select keypad if vamo was visible (otherwise tab empty)
                    }
                }
            } else {

                startActivity(new Intent(this, AccountActivity.class));
            }
        }


        // Every resume starts with the strip hidden, its timer stopped and the mid-call dialog
        // dismissed. A later MSG_SHOWINCALL brings the strip back.
        hideInCallStatusButton();

    }
	/* ========================================================================= */

    /*
     * Show a fragment in place of the pager, hiding the tabs and
     * enabling the up button.
     */
    private void showFragment(Fragment fragment, String title) {
        // Replaces the content of the pager container with the given fragment on the activity back
        // stack, under the title as tag and entry name. The tab bar is hidden and the up arrow
        // enabled.
        Log.d(TAG, "showFragment(" + title + ")");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.pager, fragment, title);
        ft.addToBackStack(title);
        ft.commit();

        mTabLayout.setVisibility(View.GONE);
        mActionBar.setDisplayHomeAsUpEnabled(true);
    }
	/* ========================================================================= */

    /*
     * Display upgrade notice dialog.
	 */
    void showUpgradeNotice()
    {
        // Offers to open the redeem URL built from the stored promo code, or to postpone. The
        // notice is marked as shown before the dialog appears, so it counts as shown whichever
        // button is pressed.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.upgrade_notice_title);
        alert.setMessage(R.string.upgrade_notice_text1);

        alert.setPositiveButton(R.string.upgrade_notice_btn_install_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.e(TAG,"upgrade_notice_btn_install_now");
                try {

                    // The promo code is URL-encoded as UTF-8, and an empty code produces a URL
                    // with an empty code parameter. The checked encoding exception is handled
                    // below with a toast.
                    String url = "https://play.google.com/redeem?code="+URLEncoder.encode(sp.getString("promoCode",""),"UTF-8");
                    // Opened with ACTION_VIEW. With no activity able to handle the URL,
                    // ActivityNotFoundException is caught and shown as a toast.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);


                } catch (ActivityNotFoundException e) {
                    Log.e(TAG,"upgrade_notice_btn_install_now, ActivityNotFoundException: " + e.getMessage());
                    Toast.makeText (getBaseContext(), "ActivityNotFoundException: " + e.getLocalizedMessage() , Toast.LENGTH_LONG).show();

                }
                catch (UnsupportedEncodingException e)
                {
                    Log.e(TAG,"upgrade_notice_btn_install_now, UnsupportedEncodingException: " + e.getMessage());
                    Toast.makeText (getBaseContext(), "UnsupportedEncodingException: " + e.getLocalizedMessage() , Toast.LENGTH_LONG).show();
                }
        }});

        alert.setNegativeButton(R.string.upgrade_notice_btn_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.e(TAG,"upgrade_notice_btn_later");
        }});

        // Written before alert.show(), so the flag is set even if the dialog is never answered.
        sp.edit().putBoolean("CCBWUpgradeNoticeShown",true).commit();

        alert.show();
    }

	/* ========================================================================= */

    @Override
    protected void onPause() {
        // Unless stayConnected is set, both sessions are disconnected whenever the activity leaves
        // the foreground. The redraw timer is stopped, and the selected tab position is saved for
        // the restore in onCreate.
        super.onPause();
        Log.e(TAG, "onPause()");

        if (!stayConnected) {
            OCISession.disconnect();
            CAPSession.disconnect();
            stayConnected = false;
        }

        if (mUpdateCallStatusSheetTimer!=null) {
            mUpdateCallStatusSheetTimer.cancel();
            mUpdateCallStatusSheetTimer=null;
        }

        // Save the tab selected.
        SharedPreferences sp = new ObscuredSharedPreferences(this, this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE));
        // This is the value read back as "activetab" in onCreate and onResume.
        sp.edit().putInt("activetab", mTabLayout.getSelectedTabPosition()).commit();

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "onStop()");
    }


    private void showInCallStatusButton() {
        // The view changes are posted to the UI thread, so this can be called from any thread. A
        // touch-down on the strip opens the mid-call dialog and consumes the event; other actions
        // are not consumed.
        runOnUiThread(new Runnable() {
            public void run() {
                // Implement code that interacts with the UI.
                Log.d(TAG, "showInCallStatusButton().runOnUiThread()");


                if (active_call_status_button != null) {
                    active_call_status_button.setVisibility(View.VISIBLE);

                    // fire show midcall screen on touch event
                    active_call_status_button.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {



                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                Log.e(TAG,"active_call_status_button.onTouch, event.getAction(): MotionEvent.ACTION_DOWN");
                                showMidCallScreen();
                                return true;
                            } else {
                                Log.e(TAG,"active_call_status_button.onTouch, event.getAction():" + event.getAction());
                                return false;
                            }
                        }
                    });

                } else {
                    Log.d(TAG, "showInCallStatusButton() could not find active_call_status_button");
                }
            }
        });

        // The null check keeps more than one timer from being started. The timer fires at once and
        // then every 1000 ms on its own thread, and each tick posts the redraw back to the UI
        // thread.
        if (mUpdateCallStatusSheetTimer == null) {
            mUpdateCallStatusSheetTimer = new Timer();
            mUpdateCallStatusSheetTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            update_active_call_status_button();
                            // The dialog is redrawn only while its view is actually on screen, so
                            // a dismissed dialog is left alone.
                            if (mMidCallView!=null && mMidCallView.isShown()) {
                                updateMidCallScreen();
                            }
                        }
                    });
                }
            }, 0, 1000);
        }


    }

    private void hideInCallStatusButton() {

        // Timer cancel, hide and dismiss all run inside one UI-thread runnable. A timer tick
        // already posted may still run once after this.
        runOnUiThread(new Runnable() {
            public void run() {
                // Implement code that interacts with the UI.
                Log.d(TAG, "hideInCallStatusButton().runOnUiThread()");

                if (mUpdateCallStatusSheetTimer!=null)
                    mUpdateCallStatusSheetTimer.cancel();
                mUpdateCallStatusSheetTimer=null;

                if (active_call_status_button != null) {
                    active_call_status_button.setVisibility(View.GONE);
                    Log.d(TAG, "hideInCallStatusButton().runOnUiThread() - active_call_status_button.isShown(): " + active_call_status_button.isShown());
                } else {
                    Log.d(TAG, "hideInCallStatusButton() could not find active_call_status_button");

                }


                // dismiss the mid-call screen
                if (mMidCallDialog != null) {
                    mMidCallDialog.dismiss();
                    mMidCallDialog=null;
                }

            }
        });

    }

	/* ========================================================================= */


    private void showMidCallScreen() {
        // Each open inflates a new midcall view and dialog. show() has to come before
        // updateMidCallScreen, because the update does nothing unless the view isShown().
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Inflate and set the layout for the dialog.
        // Pass null as the parent view because its going in the dialog layout.


        LayoutInflater inflater = LayoutInflater.from(this);
        mMidCallView = inflater.inflate(R.layout.midcall, null);
        builder.setView(mMidCallView);


        mMidCallDialog=builder.create();

        Log.e(TAG,"showMidCallScreen() - about to show()");

        // Showing first attaches the view, so the isShown() check in updateMidCallScreen passes
        // for the call right after.
        mMidCallDialog.show();


        updateMidCallScreen();

    }


    private void updateMidCallScreen() {


        Log.e(TAG, "updateMidCallScreen()");


        if (mMidCallView != null && mMidCallView.isShown()) {
            // The state labels are indexed by the enum ordinal, so their order must follow
            // BroadWorksCall.bwStates.
            String[] callStates = getResources().getStringArray(R.array.callStates);


            if (mActiveCalls != null && mActiveCalls.calls != null && mActiveCalls.calls.size() > 0) {
                Log.e(TAG, "updateMidCallScreen(), mActiveCalls.calls.size(): " + mActiveCalls.calls.size());

                BroadWorksCall call;

                call = mActiveCalls.calls.get(0);

                if (call != null) {
                    TextView active_call_status_sheet_line1_state_view = (TextView) mMidCallView.findViewById(R.id.line1_state);
                    if (active_call_status_sheet_line1_state_view != null)
                        active_call_status_sheet_line1_state_view.setText(callStates[call.bwState.ordinal()]);
                    TextView active_call_status_sheet_line1_label_view = (TextView) mMidCallView.findViewById(R.id.line1_label);

                    if (active_call_status_sheet_line1_label_view != null)
                        active_call_status_sheet_line1_label_view.setText(String.format(getResources().getString(R.string.line1_label), call.callid));

                    TextView active_call_status_sheet_line1_name_view = (TextView) mMidCallView.findViewById(R.id.line1_name);
                    if (active_call_status_sheet_line1_name_view != null) {

                        // Originator personality gets the originator format, destination gets
                        // "from", and any other personality gets "to". Each is formatted with the
                        // remote name.
                        if (call.bwPersonality == BroadWorksCall.bwPersonalities.broadWorksOriginator) {
                            active_call_status_sheet_line1_name_view.setText(String.format(getResources().getString(R.string.midcall_from_broadworks), call.remoteName));
                        } else if (call.bwPersonality == BroadWorksCall.bwPersonalities.destination)
                            active_call_status_sheet_line1_name_view.setText(String.format(getResources().getString(R.string.midcall_from), call.remoteName));
                        else
                            active_call_status_sheet_line1_name_view.setText(String.format(getResources().getString(R.string.midcall_to), call.remoteName));
                    }

                    TextView active_call_status_sheet_line1_number_view = (TextView) mMidCallView.findViewById(R.id.line1_number);
                    // The number line is blanked when it equals the name and the call is not
                    // originator-type. For example, name "123" with number "123" shows only the
                    // name line.
                    if (active_call_status_sheet_line1_number_view != null)
                        if ((call.remoteName != null && call.remoteNumber != null) && call.remoteName.equals(call.remoteNumber) && call.bwPersonality != BroadWorksCall.bwPersonalities.broadWorksOriginator)
                            active_call_status_sheet_line1_number_view.setText("");
                        else
                            active_call_status_sheet_line1_number_view.setText(call.remoteNumber);

					/* Switch call button. */
                    Button switchCallButton;

                    // Active shows "hold", held shows "resume", and any other state disables the
                    // button. keypadClickHandler picks its action from this label text.
                    switchCallButton = (Button) mMidCallView.findViewById(R.id.switch_calls);
                    switchCallButton.setEnabled(true);
                    if (call.bwState == BroadWorksCall.bwStates.active)
                        switchCallButton.setText(R.string.hold_call);
                    else if (call.bwState == BroadWorksCall.bwStates.held)
                        switchCallButton.setText(R.string.resume_call);
                    else
                        switchCallButton.setEnabled(false);

					/* Cancel button. */
                    Button cancelButton = (Button) mMidCallView.findViewById(R.id.cancel);

                    if (cancelButton != null)
                        cancelButton.setText(R.string.hangup);

					/* Add-call button. */
                    Button addCallButton;
                    addCallButton = (Button) mMidCallView.findViewById(R.id.add_call);
                    if (addCallButton != null) {
                        addCallButton.setText(R.string.add_call);
                        addCallButton.setEnabled(true);
                    }

					/* Transfer Call button. */
                    Button transferCallButton;
                    transferCallButton = (Button) mMidCallView.findViewById(R.id.transfer_call);

                    // Transfer needs two calls, so it stays off while there is only one.
                    transferCallButton.setEnabled(false);

                }

                // With a second call, the switch button becomes "switch calls" and merge is on.
                // Add is off, and transfer is on only when the second call is not alerting and
                // "Call Transfer" is assigned.
                if (mActiveCalls.calls.size() > 1) {

                    BroadWorksCall secondCall;
                    secondCall = mActiveCalls.calls.get(1);

                    if (secondCall != null) {
                        TextView active_call_status_sheet_line2_state_view = (TextView) mMidCallView.findViewById(R.id.line2_state);
                        if (active_call_status_sheet_line2_state_view != null)
                            active_call_status_sheet_line2_state_view.setText(callStates[secondCall.bwState.ordinal()]);

                        TextView active_call_status_sheet_line2_label_view = (TextView) mMidCallView.findViewById(R.id.line2_label);

                        if (active_call_status_sheet_line2_label_view != null)
                            active_call_status_sheet_line2_label_view.setText(String.format(getResources().getString(R.string.line2_label), secondCall.callid));

                        TextView active_call_status_sheet_line2_name_view = (TextView) mMidCallView.findViewById(R.id.line2_name);
                        if (active_call_status_sheet_line2_name_view != null) {

                            if (secondCall.bwPersonality == BroadWorksCall.bwPersonalities.broadWorksOriginator) {
                                active_call_status_sheet_line2_name_view.setText(String.format(getResources().getString(R.string.midcall_from_broadworks), secondCall.remoteName));
                            } else if (secondCall.bwPersonality == BroadWorksCall.bwPersonalities.destination)
                                active_call_status_sheet_line2_name_view.setText(String.format(getResources().getString(R.string.midcall_from), secondCall.remoteName));
                            else
                                active_call_status_sheet_line2_name_view.setText(String.format(getResources().getString(R.string.midcall_to), secondCall.remoteName));
                        }

                        TextView active_call_status_sheet_line2_number_view = (TextView) mMidCallView.findViewById(R.id.line2_number);
                        if (active_call_status_sheet_line2_number_view != null)
                            if ((secondCall.remoteName != null && secondCall.remoteNumber != null) && secondCall.remoteName.equals(secondCall.remoteNumber) && secondCall.bwPersonality != BroadWorksCall.bwPersonalities.broadWorksOriginator)
                                active_call_status_sheet_line2_number_view.setText("");
                            else
                                active_call_status_sheet_line2_number_view.setText(secondCall.remoteNumber);

						/* Switch call button. */
                        Button switchCallButton;

                        switchCallButton = (Button) mMidCallView.findViewById(R.id.switch_calls);
                        switchCallButton.setText(R.string.switch_calls);
                        switchCallButton.setEnabled(true);

						/* merge-call button. */
                        Button mergeCallButton = (Button) mMidCallView.findViewById(R.id.merge_calls);
                        mergeCallButton.setText(R.string.merge_calls);
                        mergeCallButton.setEnabled(true);

						/* add-call button. */
                        Button addCallButton;

                        addCallButton = (Button) mMidCallView.findViewById(R.id.add_call);
                        addCallButton.setEnabled(false);

						/* transfer call button. */
                        Button transferCallButton;
                        transferCallButton = (Button) mMidCallView.findViewById(R.id.transfer_call);

                        if (transferCallButton != null) {
                            if (secondCall.bwState != BroadWorksCall.bwStates.alerting && db.isAssigned("Call Transfer"))
                                transferCallButton.setEnabled(true);
                            else
                                transferCallButton.setEnabled(false);
                        }

                    }
                } else {

                    TextView active_call_status_sheet_line2_state_view = (TextView) mMidCallView.findViewById(R.id.line2_state);
                    if (active_call_status_sheet_line2_state_view != null)
                        active_call_status_sheet_line2_state_view.setText("");

                    TextView active_call_status_sheet_line2_label_view = (TextView) mMidCallView.findViewById(R.id.line2_label);

                    if (active_call_status_sheet_line2_label_view != null)
                        active_call_status_sheet_line2_label_view.setText(String.format(getResources().getString(R.string.line2_label), ""));

                    TextView active_call_status_sheet_line2_name_view = (TextView) mMidCallView.findViewById(R.id.line2_name);
                    if (active_call_status_sheet_line2_name_view != null) {
                        active_call_status_sheet_line2_name_view.setText("");
                    }

                    TextView active_call_status_sheet_line2_number_view = (TextView) mMidCallView.findViewById(R.id.line2_number);
                    if (active_call_status_sheet_line2_number_view != null)
                        active_call_status_sheet_line2_number_view.setText("");


					/* Merge-call button. */
                    Button mergeCallButton = (Button) mMidCallView.findViewById(R.id.merge_calls);
                    mergeCallButton.setText(R.string.merge_calls);
                    mergeCallButton.setEnabled(false);

					/* Add Call button. */
                    Button addCallButton;

                    addCallButton = (Button) mMidCallView.findViewById(R.id.add_call);
                    if (addCallButton != null) {
                        addCallButton.setTag(Dialer.DIAL);

                        if (call.bwState != BroadWorksCall.bwStates.alerting && db.isAssigned("Call Transfer"))
                            addCallButton.setEnabled(true);
                        else
                            addCallButton.setEnabled(false);
                    }

                }

                Log.e(TAG, "updateMidCallScreen - calls.bwConferenceState: " + mActiveCalls.bwConferenceState);
                // Any non-empty conference state other than "Released" turns off merge, switch and
                // add, and shows the in-conference label. This block runs last, so it overrides
                // every enablement above.
                if (mActiveCalls.bwConferenceState != null && mActiveCalls.bwConferenceState.length() > 0 && !mActiveCalls.bwConferenceState.equals("Released")) {
                    //disable / adjust screen according to conference state

                    Button mergeCallButton = (Button) mMidCallView.findViewById(R.id.merge_calls);
                    if (mergeCallButton != null)
                        mergeCallButton.setEnabled(false);

                    Button switchCallButton = (Button) mMidCallView.findViewById(R.id.switch_calls);
                    if (switchCallButton != null)
                        switchCallButton.setEnabled(false);

                    Button addCallButton = (Button) mMidCallView.findViewById(R.id.add_call);
                    if (addCallButton != null)
                        addCallButton.setEnabled(false);


                    TextView inConference = (TextView) mMidCallView.findViewById(R.id.in_conference_label);

                    if (inConference != null)
                        inConference.setVisibility(View.VISIBLE);
                } else {
                    TextView inConference = (TextView) mMidCallView.findViewById(R.id.in_conference_label);

                    if (inConference != null)
                        inConference.setVisibility(View.GONE);
                }

            } else {
                Log.e(TAG, "updateCallActivities(), ignored - calls==null, calls.call==null or calls.calls.size()==0");
            }
        } else {
            Log.e(TAG, "updateCallActivities(), ignored - mMidCallView==null");
        }
    }

	/* ========================================================================= */



    public void keypadClickHandler(View target) {
        // Routes mid-call button clicks by view id to CAPSession actions. Hang-up and hold pass an
        // empty call id, and transfer passes null.
        if (target.getId() == R.id.cancel) {
            Log.e(TAG, "mClickListener() - R.id.cancel");
            CAPSession.hangup("");
        } else if (target.getId() == R.id.add_call) {
            Log.e(TAG, "mClickListener() - R.id.add_call, target.getTag(): " + target.getTag());

            // A consult-transfer tag completes the transfer. Any other tag, such as DIAL, closes
            // the dialog and moves to the keypad to place another call.
            if (target.getTag() != null && target.getTag().equals(Dialer.XFER_CONSULT))
                CAPSession.transfer(null);
            else {
                mMidCallDialog.dismiss();
                setSelectedTab(tab_keypad);
            }

        } else if (target.getId() == R.id.transfer_call) {
            Log.e(TAG, "mClickListener() - R.id.transfer_call");

            // Transfer is sent only when exactly two calls are present. Any other count ignores
            // the click.
            if (mActiveCalls != null && mActiveCalls.calls != null && mActiveCalls.calls.size() == 2) {
                CAPSession.transfer(null);
            }
        } else if (target.getId() == R.id.pull_call) {
            Log.e(TAG, "mClickListener() - R.id.pull_call");
            CAPSession.pull();
        } else if (target.getId() == R.id.switch_calls) {
            Log.e(TAG, "mClickListener() - R.id.switch_calls");
            Button switchCallButton = (Button) target;

            // The action follows the label set by updateMidCallScreen, so changing those strings
            // changes what the button does. "Resume" is carried out as answer("").
            if (switchCallButton.getText().equals(this.getString(R.string.switch_calls))) {
                CAPSession.switch_calls();
            } else if (switchCallButton.getText().equals(this.getString(R.string.hold_call))) {
                CAPSession.hold("");
            } else if (switchCallButton.getText().equals(this.getString(R.string.resume_call))) {
                CAPSession.answer("");
            }
        } else if (target.getId() == R.id.merge_calls) {
            Log.e(TAG, "mClickListener() - R.id.merge_calls");

            // Merge is sent without arguments; the button is enabled only when two calls exist and
            // no conference is active.
            CAPSession.merge_calls();
        } else {
            Log.e(TAG, "mClickListener(), target.getId(): " + target.getId() + ", getTag(): " + target.getTag());
        }
    }

}
