/*
 * Presents a dial keypad and an in-call control panel inside one Android fragment. Key presses,
 * long presses, context-menu picks and favorites-dialog picks become calls to CAPSession such as
 * call, transfer, hold and hangup. Call and status changes come back through messageReceived,
 * which keeps the latest ActiveCalls snapshot; updateCallActivities maps that snapshot onto two
 * call lines and the mid-call buttons. The static activeDisplay records which mode is showing and
 * decides whether the dial button, the one key and favorites picks dial or transfer. onCreateView
 * inflates mView and onActivityCreated opens db and finds numberView, so both must run before any
 * click is handled; view updates are posted through runOnUiThread and need an attached activity.
 */
package com.dalrivio.callcontrol;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Implementing OnLongClickListener lets the zero, delete and one keys all route long presses to
 * this fragment's onLongClick, which tells them apart by view id.
 */
public class Dialer extends Fragment implements View.OnLongClickListener {

    /**
     * Captured in onActivityCreated and used later for the preferences wrapper, the DB, dialogs
     * and toasts, so it is null before that callback.
     */
    Context me;
    public static final String TAG = "callcontrolDialer";

    /**
     * Tag values stored on the dialButton and add_call buttons; the click listener compares a
     * button's tag against them to choose between dialing, blind transfer and consulted transfer.
     */
    public static String XFER_CONSULT = "XferConsult";
    public static String XFER = "Xfer";
    public static String DIAL = "Dial";

    /**
     * Read from preferences in onActivityCreated and compared against fixed provider strings to
     * decide whether the pull button stays usable and whether the one key gets a voice mail long
     * press.
     */
    private static String providerName = "";
    /**
     * Static, so every instance shares one handle; it is opened in onActivityCreated and every
     * indicator, favorites and long-press path assumes it is already open.
     */
    private static DB db;
    /**
     * Holds the number being typed; every click, long press and paste reads its text, edits a copy
     * and writes the copy back, so it must be set before the first key press.
     */
    private TextView numberView = null;
    /**
     * Item ids for the number field's context menu; onContextItemSelected switches on them, and
     * any other id makes it return false.
     */
    private static final int DIALER_COPY = 1;
    private static final int DIALER_PASTE = 2;
    /**
     * Digit keys append only while the string is shorter than this, so typed digits stop at 44
     * characters; the long-press plus, the redial recall and paste do not check it.
     */
    private static final int maxDialStringLength = 44;
    /**
     * Filled from the call log at start and after each dial or transfer; an empty dial press loads
     * it into the field so a second press redials.
     */
    private String lastDialedNumber = "";
    /**
     * The last ActiveCalls object carried by a call message; it stays null until the first such
     * message, and the null checks below treat that as no calls.
     */
    private ActiveCalls activeCalls = null;
    private View mView;
    /**
     * Mirrors setUserVisibleHint and gates messageReceived, so messages that arrive while hidden
     * change nothing, not even activeCalls.
     */
    boolean mIsVisibleToUser = false;

    /**
     * Names the mode the fragment is in; showInCallStatus, showTransferKeypad and
     * onActivityCreated set it, and the click, favorites and call-update code branch on it.
     */
    public enum ActiveDisplay {
        DialerKeypad,
        DialerCallStatus,
        DialerTransfer,
        DialerAddCall
    }

    /**
     * Static so the mode survives fragment recreation; onActivityCreated resets it to the keypad
     * because a fresh view is always the keypad layout.
     */
    private static ActiveDisplay activeDisplay = ActiveDisplay.DialerKeypad;

    /**
     * When the page becomes visible, the action line, favorites icon and feature indicators are
     * refreshed; isAdded() guards this because each helper calls getActivity() and uses mView.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;
        Log.d(TAG, "setUserVisibleHint(), isVisibleToUser: " + isVisibleToUser);
        if (mIsVisibleToUser && isAdded()) {
            updateAction(CAPSession.lastStatus());
            update_dialpad();
            updateIndicators();
        }
    }

    /*
     * Update the line1 Action display.
     */
    private void updateAction(final String text) {
        // Posting through runOnUiThread lets status text arrive from any thread; the label is
        // looked up when the runnable runs, so a layout without the callaction view only logs
        // instead of failing.
        Dialer.this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView statusText = (TextView) Dialer.this.mView.findViewById(R.id.callaction);
                if (statusText != null) {
                    Log.v(TAG, "updateAction() - status.setText(" + text + ")");
                    statusText.setText(text);
                } else {
                    Log.v(TAG, "updateAction() - findViewById(R.id.callaction) returned nada");
                }
            }
        });
    }

    /*
     * Update the main Status display.
     */
    private void updateStatus(final String text) {
        // Writes the text to the conference label and then, through updateAction, to the action
        // line as well, as two separately posted runnables that run in posting order.
        Dialer.this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView statusText = (TextView) Dialer.this.mView.findViewById(R.id.in_conference_label);
                if (statusText != null) {
                    Log.v(TAG, "updateStatus() - status.setText(" + text + ")");
                    statusText.setText(text);
                } else {
                    Log.v(TAG, "updateStatus() - findViewById(R.id.in_conference_label) returned nada");
                }
            }
        });
        updateAction(text);
    }

    /*
     * Switch between the keypad and the in-call status display.
     */
    private void showInCallStatus(boolean showInCall) {
        // Clearing blindTransferNextCall on every switch means leaving the transfer keypad, in
        // either direction, cancels a pending blind transfer.
        Log.v(TAG, "showInCallStatus(" + showInCall + ")");
        CAPSession.blindTransferNextCall = false;

        // The in-call setup runs only when the display is not already call status, so repeated
        // requests keep the button states that updateCallActivities has set instead of disabling
        // them again.
        if (showInCall && activeDisplay != ActiveDisplay.DialerCallStatus) {
            setContentView(R.layout.midcall);
            showInCallTransferToVM(false);

            // Disable buttons until we know what's going on...
            Button target = (Button) mView.findViewById(R.id.switch_calls);
            // Switch and merge start disabled and are only enabled by updateCallActivities once it
            // knows the state of one or two calls.
            if (target != null) {
                target.setEnabled(false);
            }

            target = (Button) mView.findViewById(R.id.merge_calls);
            if (target != null) {
                target.setEnabled(false);
            }

            target = (Button) mView.findViewById(R.id.cancel);
            if (target != null) {
                // The multiply filter tints the hang-up button's existing background red rather
                // than replacing it.
                target.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
            }

            // For the three listed provider values the pull button keeps its label and enabled
            // state; for any other value, including an unset one, it is blanked and disabled.
            if (providerName.equals("routit") ||
                    providerName.equals("kpn") ||
                    providerName.equals("telfort")) {
                // leave button enabled
            } else {
                target = (Button) mView.findViewById(R.id.pull_call);
                if (target != null) {
                    target.setText("");
                    target.setEnabled(false);
                }
            }

            // Update our context view state
            activeDisplay = ActiveDisplay.DialerCallStatus;

        }

        // Returning to the keypad reattaches the long-press handlers for zero and delete, which
        // onLongClick uses for plus and clear-all.
        if (!showInCall && activeDisplay != ActiveDisplay.DialerKeypad) {

            setContentView(R.layout.keypad);

            ImageButton toChange = (ImageButton) mView.findViewById(R.id.zero);
            if (toChange != null) {
                toChange.setOnLongClickListener(this);
            }

            toChange = (ImageButton) mView.findViewById(R.id.deleteButton);
            if (toChange != null) {
                toChange.setOnLongClickListener(this);
            }

            toChange = (ImageButton) mView.findViewById(R.id.one);
            if (toChange != null) {
                // The one key gets a voice mail long press only for one provider value and only
                // when the voice messaging service is assigned in db; otherwise it shows the
                // no-voice-mail image and ignores long presses.
                if (providerName.equals("routit")) {
                    if (db.isAssigned("Voice Messaging User")) {
                        Log.e(TAG, "showInCallStatus(), routit/tdca, enabling VM on one key");
                        toChange.setOnLongClickListener(this);
                    } else {
                        toChange.setImageResource(R.drawable.dial_num_1_no_vm);
                        toChange.setLongClickable(false);
                    }
                } else {
                    toChange.setImageResource(R.drawable.dial_num_1_no_vm);
                    toChange.setLongClickable(false);
                }
            }


            // Update our context view state
            activeDisplay = ActiveDisplay.DialerKeypad;
            // The field is looked up again, cleared and re-registered for the copy and paste
            // context menu each time the keypad returns.
            numberView = (TextView) mView.findViewById(R.id.keypad_number);
            if (numberView != null) {
                numberView.setText("");
                registerForContextMenu(numberView);
            }

        }
        // updateCallActivities acts only in the call status display, so after a switch to the
        // keypad this call only logs; after a switch to call status it fills the lines from the
        // stored snapshot.
        updateIndicators();
        if (activeCalls != null) {
            updateCallActivities(activeCalls);
        }
    }

    void setContentView(int layout) {
        Log.d(TAG, "setContentView(), id: " + layout);
    }

    /**
     * Every key shares mClickListener, which tells keys apart by view id; an id missing from the
     * layout is skipped without error.
     */
    void setButtonListener(int buttonId) {
        ImageButton b = (ImageButton) mView.findViewById(buttonId);
        if (b != null) {
            b.setOnClickListener(mClickListener);
        }
    }

    /*
     * Set up the keypad dial button for either dialing or blind transfer.
     */
    private void showTransferKeypad(boolean showKeypad, String mode) {
        // Configures the dial button and the one key for a mode; the tag set here is what
        // mClickListener later reads to decide between a transfer and a call.
        Log.d(TAG, "showTransferKeypad() mode: " + mode);

        // A null mode, as from an add_call button without a tag, is treated as plain dialing.
        if (mode == null) {
            mode = DIAL;
        }

        ImageButton toChange = (ImageButton) mView.findViewById(R.id.dialButton);
        if (toChange != null) {
            toChange.setTag(mode);
            // Transfer mode marks the next call for blind transfer, swaps in the forward icon,
            // records DialerTransfer so favorites picks also transfer, and shows the transfer
            // prompt.
            if (mode.equals(XFER)) {
                CAPSession.blindTransferNextCall = true;
                toChange.setImageResource(R.drawable.stat_sys_phone_call_forward);
                activeDisplay = ActiveDisplay.DialerTransfer;
                updateAction(getResources().getString(R.string.transfer_call_message));
            } else {
                CAPSession.blindTransferNextCall = false;
                toChange.setImageResource(R.drawable.ic_dial_action_call);
                activeDisplay = ActiveDisplay.DialerKeypad;
                // With no snapshot or an empty call list the action line reads connected; a
                // non-empty list, and also a snapshot whose list is null, shows the add-call
                // prompt instead.
                if (activeCalls == null ||
                        (activeCalls != null && activeCalls.calls != null && activeCalls.calls.size() == 0)) {
                    updateAction(getResources().getString(R.string.connected));
                } else {
                    updateAction(getResources().getString(R.string.add_call_message));
                }
            }
        } else Log.e(TAG, "showTransferKeypad() could not find dialButton");

        toChange = (ImageButton) mView.findViewById(R.id.one);
        if (toChange != null) {
            // The voice mail long press is offered only in keypad mode; in transfer mode the one
            // key never accepts long presses, whatever the provider.
            if (activeDisplay == ActiveDisplay.DialerKeypad) {
                if (providerName.equals("routit") &&
                        db.isAssigned("Voice Messaging User")) {
                    toChange.setOnLongClickListener(this);
                    toChange.setImageResource(R.drawable.dial_num_1);
                } else {
                    toChange.setImageResource(R.drawable.dial_num_1_no_vm);
                    toChange.setLongClickable(false);
                }
            } else {
                toChange.setImageResource(R.drawable.dial_num_1_no_vm);
                toChange.setLongClickable(false);
            }
        } else Log.e(TAG, "showTransferKeypad() could not find oneButton");

    }

    /**
     * Reads the field, appends or edits a local copy, performs the button's action, refreshes the
     * action line, and writes the copy back as the field's new text.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String dialString = numberView.getText().toString();
            Resources res = getResources();

            // For example, a 43-character string plus a press on five becomes 44 characters; at 44
            // further digit presses add nothing, while action buttons still work.
            if (dialString.length() < maxDialStringLength) {
                if (v.getId() == R.id.one) {
                    dialString += "1";
                } else if (v.getId() == R.id.two) {
                    dialString += "2";
                } else if (v.getId() == R.id.three) {
                    dialString += "3";
                } else if (v.getId() == R.id.four) {
                    dialString += "4";
                } else if (v.getId() == R.id.five) {
                    dialString += "5";
                } else if (v.getId() == R.id.six) {
                    dialString += "6";
                } else if (v.getId() == R.id.seven) {
                    dialString += "7";
                } else if (v.getId() == R.id.eight) {
                    dialString += "8";
                } else if (v.getId() == R.id.nine) {
                    dialString += "9";
                } else if (v.getId() == R.id.star) {
                    dialString += "*";
                } else if (v.getId() == R.id.zero) {
                    dialString += "0";
                } else if (v.getId() == R.id.pound) {
                    dialString += "#";
                }
            }

            // During a call the favorites button acts as a blind transfer of the typed number,
            // with a snackbar when the field is empty; outside a call it opens the favorites
            // picker.
            if (v.getId() == R.id.favoritesButton) {
                Log.e(TAG, "mClickListener() - R.id.favoritesButton, for number: " + dialString);
                if (((callcontrolTabBar) getActivity()).inACall()) {
                    if (dialString.length() > 0) {
                        Snackbar.make(mView,
                                String.format(getString(R.string.transferring_to), dialString),
                                Snackbar.LENGTH_LONG)
                                .show();
                        CAPSession.transfer(dialString);
                        lastDialedNumber = dialString;
                        dialString = "";
                    } else {
                        Snackbar.make(mView,
                                R.string.error_number_missing_for_blind_transfer,
                                Snackbar.LENGTH_LONG)
                                .show();
                    }
                } else {
                    showFavorites();
                }
            } else if (v.getId() == R.id.dialButton) {
                Log.e(TAG, "mClickListener() - R.id.dialButton");
                if (dialString.length() > 0) {
                    // Only a dialButton tagged XFER by showTransferKeypad transfers; a DIAL tag or
                    // no tag places a normal call through CAPSession.call.
                    if (v.getTag() != null && v.getTag().equals(XFER)) { //blind/unattended transfer
                        CAPSession.transfer(dialString);
                    } else {
                        CAPSession.call(dialString);
                    }
                    lastDialedNumber = dialString;
                    dialString = "";
                } else {
                    // An empty field makes the dial button a recall: it falls back to the call log
                    // when nothing is remembered and loads the number into the field without
                    // dialing, so a second press dials it.
                    if (lastDialedNumber == null || lastDialedNumber.length() == 0) {
                        lastDialedNumber = db.getLastDialedNumberFromCallLog();
                    }
                    if (lastDialedNumber != null && lastDialedNumber.length() > 0) {
                        dialString = lastDialedNumber;
                    }
                }
            } else if (v.getId() == R.id.deleteButton) {
                Log.e(TAG, "mClickListener() - R.id.deleteButton");
                // Removes one trailing character; pressing delete on an empty field leaves it
                // empty.
                if (dialString.length() > 0) {
                    dialString = dialString.substring(0, dialString.length() - 1);
                }
            } else if (v.getId() == R.id.cancel) {
                Log.e(TAG, "mClickListener() - R.id.cancel");
                // The empty argument is passed straight to CAPSession.hangup without naming a
                // specific call.
                CAPSession.hangup("");
            } else if (v.getId() == R.id.add_call) {
                Log.e(TAG, "mClickListener() - R.id.add_call, target.getTag(): " + v.getTag());
                // Switch displays to keypad/dial...
                if (v.getTag() != null && v.getTag().equals(XFER_CONSULT)) {
                    CAPSession.transfer(null);
                } else {
                    Dialer.this.showInCallStatus(false);
                    Dialer.this.showTransferKeypad(true, (String) v.getTag());
                }
            } else if (v.getId() == R.id.transfer_call) {
                Log.e(TAG, "mClickListener() - R.id.transfer_call");
                // A consulted transfer needs exactly two calls; with one call, three calls or no
                // snapshot only the error snackbar is shown.
                if (activeCalls == null ||
                        (activeCalls != null && (activeCalls.calls == null || activeCalls.calls.size() != 2))) {
                    Snackbar.make(mView,
                            R.string.error_two_call_needed_for_consulted_transfer,
                            Snackbar.LENGTH_LONG)
                            .show();
                } else {
                    CAPSession.transfer(null);
                }
            } else if (v.getId() == R.id.pull_call) {
                Log.e(TAG, "mClickListener() - R.id.pull_call");
                CAPSession.pull();
            } else if (v.getId() == R.id.switch_calls) {
                Log.e(TAG, "mClickListener() - R.id.switch_calls");
                Button b = (Button) v;
                // The action is chosen by the button's current label, which updateCallActivities
                // sets to switch with two calls, hold for an active call or resume for a held one,
                // so the three strings must stay distinct; resume is sent as an answer.
                if (b.getText().equals(res.getString(R.string.switch_calls))) {
                    CAPSession.switch_calls();
                } else if (b.getText().equals(res.getString(R.string.hold_call))) {
                    CAPSession.hold("");
                } else if (b.getText().equals(res.getString(R.string.resume_call))) {
                    CAPSession.answer("");
                }
            } else if (v.getId() == R.id.merge_calls) {
                Log.e(TAG, "mClickListener() - R.id.merge_calls");
                CAPSession.merge_calls();
            }

            // The action line prefers the session's last status; if that is empty it shows
            // connected when the session is connected, and otherwise it is left as it was.
            if (CAPSession.lastStatus() != null && CAPSession.lastStatus().length() > 0) {
                updateAction(CAPSession.lastStatus());
            } else if (CAPSession.connected) {
                updateAction(getString(R.string.connected));
            }
            // Every branch ends here, so dialing or transferring clears the field by writing back
            // an empty dialString.
            numberView.setText(dialString);
        }
    };

    /*
     * Handle buttons that have been long pressed.
     */
    @Override
    public boolean onLongClick(View v) {
        // Long press on one dials voice mail, using a fixed feature code for one provider value
        // and the user's extension attribute from db otherwise; zero appends a plus with no length
        // check; delete clears the field. Returning true consumes the press so the short-click
        // handler does not also run.
        Log.e(TAG, "onLongClick(), target.getId() = " + v.getId());
        boolean handled = false;
        String dialString = numberView.getText().toString();
        String extension;

        if (v.getId() == R.id.one) {
            if (providerName.equals("tdca")) {
                extension = "*86";
            } else {
                extension = db.getAttributeValue("User Information", "extension");
            }
            CAPSession.call(extension);
            lastDialedNumber = extension;
            dialString = "";
            handled = true;

        } else if (v.getId() == R.id.zero) {
            dialString += "+";
            handled = true;
        } else if (v.getId() == R.id.deleteButton) {
            dialString = "";
            handled = true;
        }
        // The field is always rewritten, so an unhandled view simply leaves the same text and
        // returns false.
        numberView.setText(dialString);
        return handled;
    }

    private void setButtonBackground(int buttonId, int color) {
        ImageButton b = (ImageButton) mView.findViewById(buttonId);
        if (b != null) {
            b.getBackground().setAlpha(75);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        // Only click listeners are attached here; long-press handlers, numberView, db and the
        // provider value are set up later in onActivityCreated.
        mView = inflater.inflate(R.layout.keypad, container, false);
        setButtonListener(R.id.one);
        setButtonListener(R.id.two);
        setButtonListener(R.id.three);
        setButtonListener(R.id.four);
        setButtonListener(R.id.five);
        setButtonListener(R.id.six);
        setButtonListener(R.id.seven);
        setButtonListener(R.id.eight);
        setButtonListener(R.id.nine);
        setButtonListener(R.id.star);
        setButtonListener(R.id.zero);
        setButtonListener(R.id.pound);
        setButtonListener(R.id.star);
        setButtonListener(R.id.favoritesButton);
        setButtonListener(R.id.dialButton);
        setButtonListener(R.id.deleteButton);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated()");

        // Preferences are read through ObscuredSharedPreferences over the app's private preference
        // file, and a missing provider setting yields an empty name that matches no provider
        // check.
        me = getContext();
        ObscuredSharedPreferences sp =
                new ObscuredSharedPreferences(
                        me, getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE));
        providerName = sp.getString("provider", "");

        // long click on zero should insert a plus sign
        ImageButton toChange = (ImageButton) mView.findViewById(R.id.zero);
        // No null check is made here, so the keypad layout must contain the zero, delete, one and
        // number field ids.
        toChange.setOnLongClickListener(this);


        toChange = (ImageButton) mView.findViewById(R.id.deleteButton);
        toChange.setOnLongClickListener(this);

        numberView = (TextView) mView.findViewById(R.id.keypad_number);
        numberView.setText("");
        registerForContextMenu(numberView);
        activeDisplay = ActiveDisplay.DialerKeypad;

        // db is created and opened here; any method that touches db before this callback has run
        // would find it null.
        db = new DB(me);
        db.open();
        // Seeding from the call log makes the very first empty dial press recall the most recent
        // number.
        lastDialedNumber = db.getLastDialedNumberFromCallLog();

        toChange = (ImageButton) mView.findViewById(R.id.one);
        if (providerName.equals("routit") &&
                db.isAssigned("Voice Messaging User")) {
            Log.e(TAG, "onCreate(), routit, enabling VM on one key");
            toChange.setOnLongClickListener(this);
            toChange.setImageResource(R.drawable.dial_num_1);
        } else {
            toChange.setImageResource(R.drawable.dial_num_1_no_vm);
            toChange.setLongClickable(false);
        }

        // Initial refresh of the action line and favorites icon; indicators are refreshed later in
        // onResume and when the page becomes visible.
        updateAction(CAPSession.lastStatus());
        update_dialpad();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

    @Override
    public void onResume() {
        // Refreshes the display, then reconnects the session if it is down; if it is up and the
        // snapshot holds calls, it switches to the in-call panel and enables the add_call button,
        // which it does even when there are no calls.
        super.onResume();
        Log.e(TAG, "onResume");
        updateAction(CAPSession.lastStatus());
        update_dialpad();
        updateIndicators();
        if (!CAPSession.connected) {
            Log.e(TAG, "onResume - CAPSession.connected==false -> CAPSession.connect();");
            CAPSession.connect();
        } else {
            if (activeCalls != null && activeCalls.calls != null && activeCalls.calls.size() > 0) {
                Log.e(TAG, "onResume - CAPSession.connected==true, activeCalls.calls: " + activeCalls.calls.size());
                if (activeDisplay != ActiveDisplay.DialerCallStatus) {
                    showInCallStatus(true);
                }
            } else {
                Log.e(TAG, "onResume - CAPSession.connected==true, activeCalls.calls: 0");
            }

            showInCallTransfer(true);
        }
    }

    /*
     * Show feature indicators based on the enabled services
     */
    private void updateIndicators() {
        // Each of the first four indicators is visible only when db reports its feature both
        // assigned and active; the last compares a feature attribute to the exact text true.
        // Missing views are skipped, so this works on the keypad and the call panel alike.
        Dialer.this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView featureIndicator;
                featureIndicator = (TextView) Dialer.this.mView.findViewById(R.id.mobility_indicator);
                if (featureIndicator != null) {
                    if (db.isAssigned("BroadWorks Mobility") && db.isActive("BroadWorks Mobility")) {
                        featureIndicator.setVisibility(View.VISIBLE);
                    } else {
                        featureIndicator.setVisibility(View.GONE);
                    }
                    Log.d(TAG, "updateIndicators - KEY_BROADWORKS_MOBILITY " + (featureIndicator.getVisibility() == View.VISIBLE ? "Visible" : "Gone"));
                }

                featureIndicator = (TextView) Dialer.this.mView.findViewById(R.id.dnd);
                if (featureIndicator != null) {
                    if (db.isAssigned("Do Not Disturb") && db.isActive("Do Not Disturb")) {
                        featureIndicator.setVisibility(View.VISIBLE);
                    } else {
                        featureIndicator.setVisibility(View.GONE);
                    }
                    Log.d(TAG, "updateIndicators - KEY_DO_NOT_DISTURB " + (featureIndicator.getVisibility() == View.VISIBLE ? "Visible" : "Gone"));
                }

                featureIndicator = (TextView) Dialer.this.mView.findViewById(R.id.ro);
                if (featureIndicator != null) {
                    if (db.isAssigned("Remote Office") && db.isActive("Remote Office")) {
                        featureIndicator.setVisibility(View.VISIBLE);
                    } else {
                        featureIndicator.setVisibility(View.GONE);
                    }
                    Log.d(TAG, "updateIndicators - KEY_REMOTE_OFFICE " + (featureIndicator.getVisibility() == View.VISIBLE ? "Visible" : "Gone"));
                }

                featureIndicator = (TextView) Dialer.this.mView.findViewById(R.id.cfa);
                if (featureIndicator != null) {
                    if (db.isAssigned("Call Forwarding Always") && db.isActive("Call Forwarding Always")) {
                        featureIndicator.setVisibility(View.VISIBLE);
                    } else {
                        featureIndicator.setVisibility(View.GONE);
                    }
                    Log.d(TAG, "updateIndicators - KEY_CALL_FORWARDING_ALWAYS " + (featureIndicator.getVisibility() == View.VISIBLE ? "Visible" : "Gone"));
                }

                featureIndicator = (TextView) Dialer.this.mView.findViewById(R.id.anywhere_indicator);
                if (featureIndicator != null) {
                    if (db.isAssigned("BroadWorks Anywhere") &&
                            db.getAttributeValue("BroadWorks Anywhere", "alertAllLocationsForClickToDialCalls").equals("true")) {
                        featureIndicator.setVisibility(View.VISIBLE);
                    } else {
                        featureIndicator.setVisibility(View.GONE);
                    }
                    Log.d(TAG, "updateIndicators - KEY_BROADWORKS_ANYWHERE " + (featureIndicator.getVisibility() == View.VISIBLE ? "Visible" : "Gone"));
                }
            }
        });
    }

    /**
     * Gives the favorites button the transfer icon while the activity reports a call and the
     * favorites icon otherwise, matching what mClickListener does with that button.
     */
    private void update_dialpad() {
        Log.d(TAG, "update_dialpad()");

        Dialer.this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // update buttons...
                ImageButton target = (ImageButton) Dialer.this.mView.findViewById(R.id.favoritesButton);
                if (target != null) {
                    if (((callcontrolTabBar) getActivity()).inACall()) {
                        target.setImageResource(R.drawable.ic_transfer);
                    } else {
                        target.setImageResource(R.drawable.keypad_favorite);
                    }
                } else {
                    Log.e(TAG, "update_dialpad() - favoritesButton not found");
                }
            }
        });
    }

    /**
     * Fills line one from the first call and line two from the second, ignoring any further calls,
     * and sets the mid-call buttons from their states; it acts only in the call status display,
     * and an empty list returns early and keeps the previous text.
     */
    private void updateCallActivities(ActiveCalls caps) {
        String[] callStates = getResources().getStringArray(R.array.callStates);
        Log.e(TAG, "updateCallActivities()");

        if (activeDisplay == ActiveDisplay.DialerCallStatus) {
            if (caps == null || caps.calls == null || caps.calls.size() <= 0) {
                Log.e(TAG, "updateCallActivities(), ignored - calls==null, calls.call==null or calls.calls.size()==0");
                return;
            } else {
                Log.e(TAG, "updateCallActivities(), calls.calls.size(): " + caps.calls.size());
            }

            TextView target = null;
            BroadWorksCall bwCall = caps.calls.get(0);

            // This call must exist (unless we just hung up).
            // Set this line's label
            if (bwCall != null) {
                // update line1_state
                target = (TextView) mView.findViewById(R.id.line1_state);
                if (target != null) {
                    // The state text is looked up by the enum ordinal, so the callStates array
                    // must list its entries in the enum's declaration order.
                    target.setText(callStates[bwCall.bwState.ordinal()]);
                }

                target = (TextView) mView.findViewById(R.id.line1_label);
                if (target != null) {
                    target.setText(String.format(getResources().getString(R.string.line1_label), bwCall.callid));
                }

                // update line1_name
                target = (TextView) mView.findViewById(R.id.line1_name);
                if (target != null) {
                    // The call's personality chooses the wording: originator and destination get
                    // the two from formats, anything else the to format.
                    if (bwCall.bwPersonality == BroadWorksCall.bwPersonalities.broadWorksOriginator) {
                        // from
                        target.setText(String.format(getResources().getString(R.string.midcall_from_broadworks), bwCall.remoteName));
                    } else if (bwCall.bwPersonality == BroadWorksCall.bwPersonalities.destination) {
                        // from
                        target.setText(String.format(getResources().getString(R.string.midcall_from), bwCall.remoteName));
                    } else {
                        // to
                        target.setText(String.format(getResources().getString(R.string.midcall_to), bwCall.remoteName));
                    }
                }

                // update line1_number
                target = (TextView) mView.findViewById(R.id.line1_number);
                // The number is blanked when it equals the name, except for the originator
                // personality; for example a destination call with name 1001 and number 1001 shows
                // 1001 once, as the name only.
                if (target != null) {
                    // if the name and number are the same, do not display the number
                    if ((bwCall.remoteName != null) &&
                            (bwCall.remoteNumber != null) &&
                            (bwCall.remoteName.equals(bwCall.remoteNumber)) &&
                            (bwCall.bwPersonality != BroadWorksCall.bwPersonalities.broadWorksOriginator)) {
                        target.setText("");
                    } else {
                        target.setText(bwCall.remoteNumber);
                    }
                }

                // Set this call's action button behaviors...
                // This button label and behavior is determined by the current bwState.
                target = (Button) mView.findViewById(R.id.switch_calls);
                // With one call this button toggles hold: active shows hold, held shows resume,
                // and any other state disables it; a second call below overrides it with switch.
                target.setEnabled(true);
                if (bwCall.bwState == BroadWorksCall.bwStates.active) {
                    target.setText(R.string.hold_call);
                } else if (bwCall.bwState == BroadWorksCall.bwStates.held) {
                    target.setText(R.string.resume_call);
                } else {
                    target.setEnabled(false);
                }

                target = (Button) mView.findViewById(R.id.cancel);
                if (target != null) {
                    target.setText(R.string.hangup);
                }

                // Enable the add_call/transfer button
                target = (Button) mView.findViewById(R.id.add_call);
                if (target != null) {
                    target.setText(R.string.add_call);
                    // Enabled here for the first call; the two-call branch then disables it, and
                    // the single-call branch may disable it again when transfer is not available.
                    target.setEnabled(true); // Allow blind xfer on first-call...
                }
            }

            // Get the second call, if there is one...
            if (caps.calls.size() > 1) {
                // A second call enables switch and merge and disables add_call, since add_call
                // offers no more than two lines here.
                bwCall = caps.calls.get(1);
                if (bwCall != null) {

                    target = (TextView) mView.findViewById(R.id.line2_state);
                    if (target != null) {
                        target.setText(callStates[bwCall.bwState.ordinal()]);
                    }

                    target = (TextView) mView.findViewById(R.id.line2_label);
                    if (target != null) {
                        target.setText(String.format(getResources().getString(R.string.line2_label), bwCall.callid));
                    }

                    target = (TextView) mView.findViewById(R.id.line2_name);
                    if (target != null) {
                        if (bwCall.bwPersonality == BroadWorksCall.bwPersonalities.broadWorksOriginator) {
                            // from
                            target.setText(String.format(getResources().getString(R.string.midcall_from_broadworks), bwCall.remoteName));
                        } else if (bwCall.bwPersonality == BroadWorksCall.bwPersonalities.destination) {
                            // from
                            target.setText(String.format(getResources().getString(R.string.midcall_from), bwCall.remoteName));
                        } else {
                            // to
                            target.setText(String.format(getResources().getString(R.string.midcall_to), bwCall.remoteName));
                        }
                    }

                    target = (TextView) mView.findViewById(R.id.line2_number);
                    if (target != null) {
                        // if the name and number are the same, do not display the number
                        if ((bwCall.remoteName != null) &&
                                (bwCall.remoteNumber != null) &&
                                (bwCall.remoteName.equals(bwCall.remoteNumber)) &&
                                (bwCall.bwPersonality != BroadWorksCall.bwPersonalities.broadWorksOriginator)) {
                            target.setText("");
                        } else {
                            target.setText(bwCall.remoteNumber);
                        }
                    }

                    target = (Button) mView.findViewById(R.id.switch_calls);
                    target.setText(R.string.switch_calls);
                    target.setEnabled(true);

                    target = (Button) mView.findViewById(R.id.merge_calls);
                    target.setText(R.string.merge_calls);
                    target.setEnabled(true);

                    // Disable the add_call/transfer button
                    target = (Button) mView.findViewById(R.id.add_call);
                    target.setEnabled(false);
                }
            } else {
                // There is no second call...
                // Remove line2
                target = (TextView) mView.findViewById(R.id.line2_state);
                // With no second call every line-two field is cleared, and the label is formatted
                // with an empty call id so its fixed text stays.
                if (target != null) {
                    target.setText("");
                }

                target = (TextView) mView.findViewById(R.id.line2_label);
                if (target != null) {
                    target.setText(String.format(getResources().getString(R.string.line2_label), ""));
                }

                target = (TextView) mView.findViewById(R.id.line2_name);
                if (target != null) {
                    target.setText("");
                }

                target = (TextView) mView.findViewById(R.id.line2_number);
                if (target != null) {
                    target.setText("");
                }

                // Disable the merge_calls
                target = (Button) mView.findViewById(R.id.merge_calls);
                target.setText(R.string.merge_calls);
                target.setEnabled(false);

                // bwCall here is still the first call, so transfer and add are offered only once
                // that call is past alerting and the Call Transfer service is assigned; a
                // still-ringing call disables both.
                boolean enableTransferAndAdd = false;
                if (bwCall != null && bwCall.bwState != BroadWorksCall.bwStates.alerting) {
                    enableTransferAndAdd = true;
                }
                // Only enable the remote Transfer button if we have the service and we're established...
                target = (Button) mView.findViewById(R.id.transfer_call);
                if (target != null) {
                    if (enableTransferAndAdd && db.isAssigned("Call Transfer")) {
                        target.setEnabled(true);
                    } else {
                        target.setEnabled(false);
                    }
                }

                // Enable the add_call/transfer button
                target = (Button) mView.findViewById(R.id.add_call);
                if (target != null) {
                    // The DIAL tag makes a later add_call press switch to the keypad in dial mode
                    // rather than completing a consulted transfer.
                    target.setTag(DIAL);

                    if (enableTransferAndAdd && db.isAssigned("Call Transfer")) {
                        target.setEnabled(true);
                    } else {
                        target.setEnabled(false);
                    }
                }
            }

            Log.e(TAG, "updateCallActivities - calls.bwConferenceState: " + caps.bwConferenceState);

            // Any non-empty conference state other than Released disables merge, switch and
            // add_call and shows the In Conference label, overriding what the line logic above
            // set.
            if ((caps.bwConferenceState != null) &&
                    (caps.bwConferenceState.length() > 0) &&
                    (!caps.bwConferenceState.equals("Released"))) {
                target = (Button) mView.findViewById(R.id.merge_calls);
                if (target != null) {
                    target.setEnabled(false);
                }
                target = (Button) mView.findViewById(R.id.switch_calls);
                if (target != null) {
                    target.setEnabled(false);
                }
                target = (Button) mView.findViewById(R.id.add_call);
                if (target != null) {
                    target.setEnabled(false);
                }
                target = (TextView) mView.findViewById(R.id.in_conference_label);
                if (target != null) {
                    target.setVisibility(View.VISIBLE); // "In Conference"
                }
            } else {
                target = (TextView) mView.findViewById(R.id.in_conference_label);
                if (target != null) {
                    target.setVisibility(View.GONE); // "In Conference"
                }
            }


        } else {
            Log.e(TAG, "updateCallActivities(), ignored - activeDisplay (" + activeDisplay + ") != ActiveDisplay.DialerCallStatus");
        }
    }

    private void showInCallTransferToVM(boolean enable) {
    }

    /**
     * With enable true the button is enabled only when Call Transfer is assigned, and otherwise
     * keeps its current state; it is tinted light gray either way, while false always disables it.
     */
    private void showInCallTransfer(boolean enable) {
        Button target = (Button) mView.findViewById(R.id.add_call);
        if (target != null) {
            if (enable) {
                if (db.isAssigned("Call Transfer")) {
                    target.setEnabled(true);
                }
                target.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);

            } else {
                target.setEnabled(false);
            }
        }
    }

    /**
     * Does nothing while hidden. Call messages only replace the stored snapshot and refresh the
     * favorites icon; the call lines are redrawn when showInCallStatus runs updateCallActivities.
     */
    public void messageReceived(Message msg) {

        if (mIsVisibleToUser) { //updating seems appropriate
            switch (msg.what) {
                case Messages.MSG_PROFILE_UPDATE:
                    Log.d(TAG, "handleMessage - MSG_PROFILE_UPDATE ");
                    updateIndicators();
                    update_dialpad();
                    break;

                case Messages.MSG_SHOWINCALL:
                case Messages.MSG_SHOWKEYPAD:
                case Messages.MSG_CAP_ENABLE_TRANSFER:
                case Messages.MSG_CAP_CALL_UPDATE:
                    // Copy the new activeCalls and enable appropriate keypad buttons
                    if (msg.obj != null && msg.obj instanceof ActiveCalls) {
                        activeCalls = (ActiveCalls) msg.obj;
                    }
                    update_dialpad();
                    break;

                case Messages.MSG_CAP_STATUS_UPDATE:
                    // The payload is cast to String, so status messages must carry a String or
                    // null.
                    String status = (String) msg.obj;
                    Log.d(TAG, "handleMessage - MSG_CAP_STATUS_UPDATE " + status);
                    updateStatus(status);
                    update_dialpad();
                    break;

                case Messages.MSG_CAP_ACTION_UPDATE:
                    String action = (String) msg.obj;
                    Log.d(TAG, "handleMessage - MSG_CAP_ACTION_UPDATE " + action);
                    updateAction(action);
                    update_dialpad();
                    break;

                case Messages.MSG_PHONE_PERMISSION_MISSING:
                    String message = (String) msg.obj;
                    Log.d(TAG, "handleMessage - MSG_CAP_ACTION_UPDATE " + message);
                    updateAction(message);
                    break;

                case Messages.MSG_CAP_ENABLE_TRANSFER_TO_VM:
                    Log.e(TAG, "handleMessage - MSG_CAP_ENABLE_TRANSFER_TO_VM");
                    showInCallTransferToVM(true);
                    break;

                default:
                    Log.d(TAG, "handleMessage - msg.what: " + Messages.name(msg.what));
                    break;
            }
        }
    }

    /**
     * Builds two parallel lists, display rows and numbers, so index i in one matches index i in
     * the other. Entries come from the personal directory in db when it has any, otherwise from
     * starred device contacts that have a phone number, and only if READ_CONTACTS is granted.
     */
    private void showFavorites() {

        // Display the current phone book batabase in a popup selection list
        Uri uriContact = ContactsContract.Contacts.CONTENT_URI;
        Resources res = getResources();
        String[] FavoritesProjection = new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID};
        final ArrayList<String> list = new ArrayList<String>();
        final ArrayList<String> listNumber = new ArrayList<String>();

        // Load up the list, using either the personalDirectory or the local contact list...
        if (db.getPersonalDirectoryCount() > 0) {
            Cursor c = db.getPersonalDirectory();
            if (c != null) {
                // Each directory entry becomes a row of the form entryName (phoneNumber), and its
                // number is kept at the same index for dialing.
                while (c.moveToNext()) {
                    String number = c.getString(c.getColumnIndex("phoneNumber"));
                    String row = c.getString(c.getColumnIndex("entryName")) + " (" + number + ")";
                    Log.v(TAG, "row:" + row);
                    list.add(row);
                    listNumber.add(number);
                }
                c.close();
            }
        } else {

            int hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
            // Without the contacts permission both lists stay empty and the no-favorites toast is
            // shown.
            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                // Open a cursor on the database and display the names and numbers
                Cursor cursor = getActivity().managedQuery(uriContact, FavoritesProjection,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1 AND " +
                                ContactsContract.Contacts.STARRED + " = 1",
                        null,
                        ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
                Log.v(TAG, "showFavorites() cursor.getCount():" + cursor.getCount());
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {

                        // Get the field values
                        int colIndexDisplayName = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                        int colIndexId = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                        final String displayName = cursor.getString(colIndexDisplayName);
                        final long contactId = cursor.getLong(colIndexId);

                        // Now get the phone numbers for the selected contact id
                        Uri uriPhone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                        String[] projection = new String[]{
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.LABEL,
                                ContactsContract.CommonDataKinds.Phone._ID
                        };
                        // The contact id is a long read from the cursor, so concatenating it into
                        // the selection yields a plain numeric comparison.
                        String whereClause = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId;

                        Cursor phonesCursor = getActivity().managedQuery(uriPhone, projection, whereClause, null, null);
                        if (phonesCursor != null) {
                            while (phonesCursor.moveToNext()) {
                                Integer type =
                                        phonesCursor.getInt(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                String label =
                                        phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                                final String phoneNumber =
                                        phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // Rows read name, type label and number; getTypeLabel uses the
                                // custom label when the type is custom.
                                String row = displayName + ", " + ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), type, label).toString() + " (" + phoneNumber + ")";

                                // Ignore fax and telex numbers
                                if ((type != ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK) && (type != ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME) &&
                                        (type != ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX) && (type != ContactsContract.CommonDataKinds.Phone.TYPE_TELEX)
                                        ) {
                                    // Fax and telex numbers are added to neither list, which keeps
                                    // the row and number lists the same length and aligned.
                                    list.add(row);
                                    listNumber.add(phoneNumber);
                                } else {
                                    Log.v(TAG, "ignoring favorite: " + row);
                                }
                            }
                        } else {
                            Log.v(TAG, "contact_id = " + contactId + " returned nada");
                        }
                        phonesCursor.close();
                    }
                    cursor.close();
                }
            }
        }

        // if the list is empty, display an informative message
        if (list.size() > 0) {
            Log.e(TAG, "showFavorites() - list.size()=" + list.size());
            // Both arrays are copied from the same index, so the which argument of a dialog pick
            // selects the matching number.
            CharSequence[] dialogItem = new CharSequence[list.size()];
            CharSequence[] dialogNumber = new CharSequence[listNumber.size()];
            int i = 0;
            while (i < list.size()) {
                dialogItem[i] = list.get(i);
                dialogNumber[i] = listNumber.get(i);
                i++;
            }
            AlertDialog.Builder theDialog = new AlertDialog.Builder(me);
            theDialog.setItems(dialogItem, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The picked number is shown in a toast, then transferred when the transfer
                    // keypad is active or called otherwise; an empty number does nothing.
                    String dialNumber = dialogNumber[which].toString();
                    Toast.makeText(me, dialNumber, Toast.LENGTH_SHORT).show();
                    Resources res = getResources();
                    if (dialNumber.length() > 0) {
                        if (activeDisplay == ActiveDisplay.DialerTransfer) {
                            updateAction(String.format(res.getString(R.string.transferring_to), dialNumber));
                            CAPSession.transfer(dialNumber);
                        } else {
                            CAPSession.call(dialNumber);
                        }
                    }
                }
            });
            AlertDialog alert = theDialog.create();
            Log.e(TAG, "showFavorites() - about to show()");
            alert.show();

        } else {
            Log.e(TAG, "showFavorites() - no favorites found");
            Toast.makeText(me, res.getString(R.string.no_favorites_found), Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * Handle context menu calls.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Offers copy only when the field has text, and paste only when the clipboard has text
        // that is still non-empty after separators are stripped; the paste label shows the
        // stripped number.
        Log.e(TAG, "onCreateContextMenu()");
        Resources res = getResources();
        String number = ((TextView) v).getText().toString();
        if (number != null && number.length() > 0) {
            menu.add(0, DIALER_COPY, 0, res.getString(R.string.copy));
        }

        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasText()) {
            number = clipboard.getText().toString();
            if (number != null && number.length() > 0) {
                // stripSeparators keeps only dialable characters, so a clipboard text like (020)
                // 123-4567 becomes 0201234567.
                number = PhoneNumberUtils.stripSeparators(number);
            }

            if (number != null && number.length() > 0) {
                menu.add(0, DIALER_PASTE, 1, String.format(res.getString(R.string.paste), number));
            }
        }
    }

    /**
     * Copy puts the field text on the clipboard; paste re-reads and strips the clipboard at
     * selection time and replaces the field, with no length limit; returning false for other ids
     * leaves them to other handlers.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.e(TAG, "onContextItemSelected()");
        boolean returnValue = true;
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        switch (item.getItemId()) {
            case DIALER_COPY: {
                clipboard.setText(numberView.getText());
                break;
            }
            case DIALER_PASTE: {
                if (clipboard.hasText()) {
                    String number = clipboard.getText().toString();
                    if (number != null && number.length() > 0) {
                        number = PhoneNumberUtils.stripSeparators(number);
                    }

                    if (number != null && number.length() > 0) {
                        numberView.setText(number);
                    }
                }
                break;
            }
            default: {
                returnValue = false;
                break;
            }
        }

        return returnValue;
    }
}
