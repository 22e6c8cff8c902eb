/*
 * Shows and edits the "Voice Messaging User" settings: an active checkbox, three redirect
 * checkboxes and a delivery email address. onActivityCreated opens db, sets each widget found in
 * the layout from the stored attributes and attaches click handlers; every handler stores the new
 * value, sets "dirty" to "true" and calls OCISession.write(). The email row appears only when the
 * "processing" attribute equals "Deliver To Email Address Only", and tapping it opens an edit
 * dialog. messageReceived calls updateVoiceManagement, which re-reads the same attributes into the
 * widgets without attaching handlers.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ShowVoiceMessagingFragment extends Fragment {
    static final String TAG = "callcontrolVMFragment ";
    Context mContext;
    View mView = null;
    SharedPreferences sp = null;
    DB db = null;

    public long entryId;

    /**
     * Any non-null message refreshes every widget, regardless of msg.what; db must already be
     * open, as done in onActivityCreated.
     */
    public void messageReceived(Message msg) {
        if (msg != null) {
            //Message not empty
            Log.d(TAG, "messageReceived(), msg.what: " + msg.what);
            updateVoiceManagement();
        } else {
            Log.d(TAG, "messageReceived(), but not related to anywhere ");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates nothing and does not clear the menu, so although setHasOptionsMenu(true) is
        // set, this fragment adds no items of its own.
        Log.d(TAG, "onCreateOptionsMenu()");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        mView = inflater.inflate(R.layout.voice_management, container, false);

        setHasOptionsMenu(true);
        return mView;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        this.mContext = getContext();
        // db is created and opened here, after mView exists, and the click handlers and
        // updateVoiceManagement use this same instance.
        this.db = new DB(getContext());
        db.open();

        // Each widget is looked up and null-checked, so a layout without one of these views skips
        // that setting instead of failing.
        final CheckBox vmActive = ((CheckBox) mView.findViewById(R.id.vm_active_checkbox));
        if (vmActive != null) {
            // The active state is read through db.isActive, while the redirect boxes below compare
            // the stored string with "true"; the click handler stores "true" or "false" under the
            // "isActive" attribute.
            vmActive.setChecked(db.isActive("Voice Messaging User"));
            vmActive.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // onClick runs after the toggle, so isChecked() already holds the new state.
                    db.setAttributeValue("Voice Messaging User", "isActive", vmActive.isChecked() ? "true" : "false");
                    db.setAttributeValue("Voice Messaging User", "dirty", "true");
                    Log.d(TAG, "vmActive - Saved (" + db.getAttributeValue("Voice Messaging User", "isActive") + ")");
                    OCISession.write();
                }
            });
        }

        final CheckBox alwaysRedirectToVoiceMail = ((CheckBox) mView.findViewById(R.id.vm_alwaysRedirectToVoiceMail_checkbox));
        if (alwaysRedirectToVoiceMail != null) {
            // Checked only when the stored value is exactly "true"; any other string leaves the
            // box unchecked.
            alwaysRedirectToVoiceMail.setChecked((db.getAttributeValue("Voice Messaging User", "alwaysRedirectToVoiceMail").equals("true")));
            alwaysRedirectToVoiceMail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    db.setAttributeValue("Voice Messaging User", "alwaysRedirectToVoiceMail", alwaysRedirectToVoiceMail.isChecked() ? "true" : "false");
                    db.setAttributeValue("Voice Messaging User", "dirty", "true");
                    Log.d(TAG, "alwaysRedirectToVoiceMail - Saved (" + db.getAttributeValue("Voice Messaging User", "alwaysRedirectToVoiceMail") + ")");
                    OCISession.write();
                }
            });
        }

        final CheckBox busyRedirectToVoiceMail = ((CheckBox) mView.findViewById(R.id.vm_busyRedirectToVoiceMail_checkbox));
        if (busyRedirectToVoiceMail != null) {
            busyRedirectToVoiceMail.setChecked((db.getAttributeValue("Voice Messaging User", "busyRedirectToVoiceMail").equals("true")));
            busyRedirectToVoiceMail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    db.setAttributeValue("Voice Messaging User", "busyRedirectToVoiceMail", busyRedirectToVoiceMail.isChecked() ? "true" : "false");
                    db.setAttributeValue("Voice Messaging User", "dirty", "true");
                    Log.d(TAG, "busyRedirectToVoiceMail - Saved (" + db.getAttributeValue("Voice Messaging User", "busyRedirectToVoiceMail") + ")");
                    OCISession.write();
                }
            });
        }

        final CheckBox noAnswerRedirectToVoiceMail = ((CheckBox) mView.findViewById(R.id.vm_noAnswerRedirectToVoiceMail_checkbox));
        if (noAnswerRedirectToVoiceMail != null) {
            noAnswerRedirectToVoiceMail.setChecked((db.getAttributeValue("Voice Messaging User", "noAnswerRedirectToVoiceMail").equals("true")));
            noAnswerRedirectToVoiceMail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    db.setAttributeValue("Voice Messaging User", "noAnswerRedirectToVoiceMail", noAnswerRedirectToVoiceMail.isChecked() ? "true" : "false");
                    db.setAttributeValue("Voice Messaging User", "dirty", "true");
                    Log.d(TAG, "noAnswerRedirectToVoiceMail - Saved (" + db.getAttributeValue("Voice Messaging User", "noAnswerRedirectToVoiceMail") + ")");
                    OCISession.write();
                }
            });
        }

        TextView vmVoiceMessageDeliveryEmailAddress_view = (TextView) mView.findViewById(R.id.vm_voiceMessageDeliveryEmailAddress_view);
        if (vmVoiceMessageDeliveryEmailAddress_view != null) {
            // Only the exact string "Deliver To Email Address Only" shows the address row; any
            // other processing value hides both the row and its header.
            if (db.getAttributeValue("Voice Messaging User", "processing").equals("Deliver To Email Address Only")) {
                vmVoiceMessageDeliveryEmailAddress_view.setText(db.getAttributeValue("Voice Messaging User", "voiceMessageDeliveryEmailAddress"));
                vmVoiceMessageDeliveryEmailAddress_view.setHint(R.string.voiceMessageDeliveryEmailAddress);

                vmVoiceMessageDeliveryEmailAddress_view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The dialog is filled with the address read from db at click time, not
                        // with the text currently shown in the row.
                        showVoiceMailDeliveryEmailDialog(db.getAttributeValue("Voice Messaging User", "voiceMessageDeliveryEmailAddress"));
                    }
                });
            } else
            {
                // The header is hidden together with the row so no empty section is left on
                // screen.
                vmVoiceMessageDeliveryEmailAddress_view.setVisibility(View.GONE);
                TextView vmVoiceMessageDeliveryEmailAddress_header = (TextView) mView.findViewById(R.id.vm_voiceMessageDeliveryEmailAddress_header);
                if (vmVoiceMessageDeliveryEmailAddress_header != null) {
                    vmVoiceMessageDeliveryEmailAddress_header.setVisibility(View.GONE);
                }
            }
        }





    }

    /**
     * Builds a one-field dialog with no layout file; the EditText itself is the dialog's view.
     */
    private void showVoiceMailDeliveryEmailDialog(final String email) {
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(getContext());

        alert.setTitle(R.string.voiceMessageDeliveryEmailAddress);

        // Set an EditText view to get user input
        final EditText voiceMessageDeliveryEmailAddress = new EditText(getContext());

        Resources res = getResources();
        // The two flags combine into a text field with an email-address keyboard.
        voiceMessageDeliveryEmailAddress.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        voiceMessageDeliveryEmailAddress.setText(email);
        voiceMessageDeliveryEmailAddress.setHint(R.string.voiceMessageDeliveryEmailAddress);

        alert.setView(voiceMessageDeliveryEmailAddress);

        alert.setPositiveButton(res.getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // an empty address is rejected
                String newEmail = voiceMessageDeliveryEmailAddress.getEditableText().toString();
                // toString() never returns null here, so the length test decides: at least one
                // character is stored as typed, and an empty field only shows the toast with
                // nothing written.
                if (newEmail != null && newEmail.length() > 0) {
                    // This handler does not update the address row; the new text shows only when
                    // updateVoiceManagement runs.
                    db.setAttributeValue("Voice Messaging User", "voiceMessageDeliveryEmailAddress", newEmail);
                    db.setAttributeValue("Voice Messaging User", "dirty", "true");
                    OCISession.write();
                } else {
                    Toast.makeText(getContext(),R.string.voiceMessageDeliveryEmailAddressCannotBeBlank, Toast.LENGTH_SHORT).show();
                }
            }
        });

        alert.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG,"showVoiceMailDeliveryEmailDialog.onClick cancel whichButton:" + whichButton);
            }
        });

        // The dialog reference is not kept, so nothing else can dismiss it.
        alert.show();
    }

    /**
     * Calls setChecked, which does not fire the click handlers, so this refresh writes nothing
     * back to db.
     */
    public void updateVoiceManagement() {
        CheckBox vmActive = ((CheckBox) mView.findViewById(R.id.vm_active_checkbox));
        if (vmActive != null) {
            vmActive.setChecked((db.isActive("Voice Messaging User")));
        }

        CheckBox alwaysRedirectToVoiceMail = ((CheckBox) mView.findViewById(R.id.vm_alwaysRedirectToVoiceMail_checkbox));
        if (alwaysRedirectToVoiceMail != null) {
            alwaysRedirectToVoiceMail.setChecked((db.getAttributeValue("Voice Messaging User", "alwaysRedirectToVoiceMail").equals("true")));
        }
        CheckBox busyRedirectToVoiceMail = ((CheckBox) mView.findViewById(R.id.vm_busyRedirectToVoiceMail_checkbox));
        if (busyRedirectToVoiceMail != null) {
            busyRedirectToVoiceMail.setChecked((db.getAttributeValue("Voice Messaging User", "busyRedirectToVoiceMail").equals("true")));
        }

        CheckBox noAnswerRedirectToVoiceMail = ((CheckBox) mView.findViewById(R.id.vm_noAnswerRedirectToVoiceMail_checkbox));
        if (noAnswerRedirectToVoiceMail != null) {
            noAnswerRedirectToVoiceMail.setChecked((db.getAttributeValue("Voice Messaging User", "noAnswerRedirectToVoiceMail").equals("true")));
        }

        TextView vmVoiceMessageDeliveryEmailAddress_view = (TextView) mView.findViewById(R.id.vm_voiceMessageDeliveryEmailAddress_view);
        if (vmVoiceMessageDeliveryEmailAddress_view != null) {
            // This method only ever hides the email row and header; it never sets them visible, so
            // once hidden they stay hidden even if a later value selects email delivery.
            if (db.getAttributeValue("Voice Messaging User", "processing").equals("Deliver To Email Address Only")) {
                vmVoiceMessageDeliveryEmailAddress_view.setText(db.getAttributeValue("Voice Messaging User", "voiceMessageDeliveryEmailAddress"));
                vmVoiceMessageDeliveryEmailAddress_view.setHint(R.string.voiceMessageDeliveryEmailAddress);
            } else {
                vmVoiceMessageDeliveryEmailAddress_view.setVisibility(View.GONE);

                TextView vmVoiceMessageDeliveryEmailAddress_header = (TextView) mView.findViewById(R.id.vm_voiceMessageDeliveryEmailAddress_header);
                if (vmVoiceMessageDeliveryEmailAddress_header != null) {
                    vmVoiceMessageDeliveryEmailAddress_header.setVisibility(View.GONE);
                }
            }
        }
    }
}
