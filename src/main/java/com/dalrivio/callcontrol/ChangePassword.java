/*
 * Lets a signed-in user replace the stored password: the current password is prefilled from
 * preferences and locked, the new and confirm fields are checked live with checkmarks, and the
 * change button validates the form before storing the candidate under "new_password" and calling
 * OCISession.changePassword(). From onResume to onPause the activity is bound to the OCISession
 * service and registered with a Messenger, so replies sent to it reach IncomingHandler. An error
 * reply unlocks the form again. A success reply promotes "new_password" to "password", clears
 * "signedin", disconnects the session and closes the screen once Continue is tapped. Password
 * rules read from the DB are shown as text and reported when a submission fails checkPassword.
 */
package com.dalrivio.callcontrol;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class ChangePassword extends AppCompatActivity {
	public static final String TAG = "ChangePassword";

	/**
	 * Activity reference used to build the success dialog inside IncomingHandler, where this would
	 * be the handler rather than the activity.
	 */
	Context me;

	EditText					currentPasswordEditor		= null;
	EditText					newPasswordEditor			= null;
	EditText					confirmNewPasswordEditor	= null;

	Button						btn_change_password			= null;

	/**
	 * Wrapped preferences holding the "password", "new_password", "signedin", "appname" and
	 * "useSSL" keys this screen reads and writes.
	 */
	SharedPreferences			sp							= null;
	DB							db							= null;
	private static boolean		done						= false;

	/**
	 * True from the bindService call until the matching unbind; doUnbindBWServices checks it so
	 * unbindService only follows a bind.
	 */
	private Boolean				mIsBound					= false;
	/**
	 * Set when the service connects and cleared on disconnect; while it is null no register or
	 * unregister message is sent.
	 */
	private Messenger			mBoundService;
	/**
	 * Handed to the service as replyTo, so messages sent back to it are dispatched to
	 * IncomingHandler on this activity's thread.
	 */
	final Messenger				mMessenger					= new Messenger(new IncomingHandler());

	/**
	 * Static, so every instance of this screen shares it; each onCreate overwrites it with freshly
	 * built text.
	 */
	private static String		mPasswordPolicy;

	/**
	 * A null status leaves the line unchanged, while an empty string clears it; the text watchers
	 * rely on the empty-string case.
	 */
	private void updateStatus(String status) {
		TextView tv = null;
		tv = (TextView) findViewById(R.id.status);
		if (tv != null && status != null) {
			tv.setText(status);
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.e(TAG, "onServiceConnected()");
			mBoundService = new Messenger(service);
			try {
				// Register this client with the service.
				Message msg = Message.obtain(null, OCISession.MSG_REGISTER_CLIENT);
				// replyTo is the address the service receives for answering this client.
				msg.replyTo = mMessenger;
				mBoundService.send(msg);
			} catch (RemoteException e) {
				Log.e(TAG, "RemoteException e: " + e.getMessage());
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.e(TAG, "onServiceDisconnected()");
			mBoundService = null;
		}
	};

	/**
	 * Handles replies on the thread that created the activity. MSG_SETTINGS_ERROR puts the form
	 * back in its editable state so the user can retry. MSG_PASSWORD_UPDATED means the change
	 * succeeded.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Messages.MSG_SETTINGS_ERROR:
				// The change request was answered with a status to show.
				updateStatus((String) msg.obj);
				// The button is looked up again and its label reset to the default change-password
				// text before the form is unlocked.
				btn_change_password = (Button) findViewById(R.id.btn_change_password);
	        	if (btn_change_password != null) {
	        		btn_change_password.setText(R.string.change_password_btn_change_password);
	        	}
				done = false;
				// Only the new, confirm and button controls come back; setEditorsEnabled keeps the
				// current-password field disabled either way.
				setEditorsEnabled(true);
				break;
			case Messages.MSG_PASSWORD_UPDATED:
				// The password was changed.
				done = true;
				OCISession.disconnect();
				// Order matters: "password" is filled from "new_password" before that key is
				// emptied, and each edit is committed on its own. For example, "new_password" =
				// "xyz9" ends as "password" = "xyz9" and "new_password" = "".
				sp.edit().putBoolean("signedin", false).commit();
				sp.edit().putString("password", sp.getString("new_password", "")).commit();
				sp.edit().putString("new_password", "").commit();
				
				updateStatus(getResources().getString(R.string.change_password_password_changed_successfully));
				
				// Continue closes the screen.
				AlertDialog.Builder builder = new AlertDialog.Builder(me);
				builder.setMessage(R.string.change_password_password_changed_successfully);
				builder.setPositiveButton(R.string.account_information_continue, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.e(TAG, "change_password_password_changed_successfully, account_information_continue selected");
						finish();
					}
				});
				builder.show();
				break;
			default:
				Log.e(TAG, "handleMessage - msg.what: " + msg.what);
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Binds through the application context with BIND_AUTO_CREATE, so the service is created if it
	 * is not running. mIsBound becomes true right after the call, whatever bindService returns.
	 */
	private void doBindBWServices() {
		Log.e(TAG, "doBindBWServices()");
		getApplicationContext().bindService(new Intent(ChangePassword.this, OCISession.class), mConnection,
				Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	/**
	 * Called from onPause; with no outstanding bind it does nothing, so a second call cannot
	 * unbind twice.
	 */
	private void doUnbindBWServices() {
		Log.e(TAG, "doUnbindBWServices()");
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mBoundService != null) {
				// MSG_UNREGISTER_CLIENT unregisters this client. It is sent only if the service was
				// delivered, since registration happens in onServiceConnected.
				Message msg = Message.obtain(null, OCISession.MSG_UNREGISTER_CLIENT);
				msg.replyTo = mMessenger;
				try {
					mBoundService.send(msg);
				} catch (RemoteException e) {
					Log.e(TAG, "doUnbindBWServices - RemoteException e: " + e.getMessage());
				}
			}
			// Detach our existing connection.
			getApplicationContext().unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * Enables or disables the new-password field, the confirm field and the button together. The
	 * current-password field is set disabled whatever enabled is; it holds the stored password
	 * filled in by onCreate. Any control that was not found is skipped.
	 */
	private void setEditorsEnabled(boolean enabled) {

		if (currentPasswordEditor != null) {
			currentPasswordEditor.setEnabled(false);
		}

		if (newPasswordEditor != null) {
			newPasswordEditor.setEnabled(enabled);
		}

		if (confirmNewPasswordEditor != null) {
			confirmNewPasswordEditor.setEnabled(enabled);
		}

		if (btn_change_password != null) {
			btn_change_password.setEnabled(enabled);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate() - " + this.getPackageName());
		super.onCreate(savedInstanceState);

		// The DB has to be open before the policy text is built at the end of this method.
		db = new DB(this);
		db.open();

		me = this;

		// The keyboard starts hidden and is switched to always visible further down only if the
		// new-password field accepts focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Read the global default preferences.
		sp = new ObscuredSharedPreferences(this, this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE));

		// Falls back to the default app name when "appname" is unset.
		setTitle(sp.getString("appname", "Call Control for BroadWorks"));

		// Set our layout.
		setContentView(R.layout.change_password);

		currentPasswordEditor = ((EditText) findViewById(R.id.account_current_password));
		newPasswordEditor = ((EditText) findViewById(R.id.account_new_password));
		confirmNewPasswordEditor = ((EditText) findViewById(R.id.account_confirm_password));

		if (currentPasswordEditor != null) {
			// Prefilled from the stored value, so the submit check that compares this field with
			// "password" passes. For example, stored "abc" gives field "abc", and the two are
			// equal.
			currentPasswordEditor.setText(sp.getString("password", ""));
			updateStatus(getResources().getString(R.string.change_password_enter_new_password));
			setCheckmarkVisibility(R.id.account_current_password_checkmark, View.VISIBLE);
		}

		// Even with true, the current-password field stays disabled.
		setEditorsEnabled(true);

		setCheckmarkVisibility(R.id.account_new_password_checkmark, View.GONE);
		setCheckmarkVisibility(R.id.account_confirm_password_checkmark, View.GONE);

		if (newPasswordEditor.requestFocus()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		btn_change_password = (Button) findViewById(R.id.btn_change_password);
		if (btn_change_password != null) {
			btn_change_password.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.v(TAG, "btn_change_password.OnClickListener()");
					
					String currentPassword = currentPasswordEditor.getText().toString();
					String newPassword = newPasswordEditor.getText().toString();
					String confirmNewPassword = confirmNewPasswordEditor.getText().toString();

					// The checks run in order and stop at the first failure, each showing its own
					// prompt. For example, a matching current password, new "abc1" and confirm
					// "abc2" reach the third branch and ask for confirmation.
					if (currentPassword == null || currentPassword.length() == 0
							|| !currentPassword.equals(sp.getString("password", ""))) {
						updateStatus(getResources().getString(R.string.change_password_enter_current_password));
					}
					else if (newPassword == null || newPassword.length() == 0) {
						updateStatus(getResources().getString(R.string.change_password_enter_new_password));
					}
					else if (confirmNewPassword == null || confirmNewPassword.length() == 0 || !newPassword.equals(confirmNewPassword)) {
						updateStatus(getResources().getString(R.string.change_password_confirm_new_password));
					}
					else {
						// The confirmed value is the one submitted; if checkPassword rejects it,
						// the policy text is shown instead.
						if (checkPassword(confirmNewPassword)) {
							// The editors stay disabled until MSG_SETTINGS_ERROR or MSG_PASSWORD_UPDATED
							// arrives. new_password is stored first so that the success case can
							// promote it to password.
							setEditorsEnabled(false);
							sp.edit().putString("new_password", confirmNewPassword).commit();
							OCISession.changePassword();
						}
						else {
							updateStatus(mPasswordPolicy);
						}
					}
				}
			});
		}

		// Any edit clears the status line; the new and confirm fields also show their checkmarks.
		currentPasswordEditor.addTextChangedListener(generalTextWatcher);
		// The watchers are attached only after the prefill above, so that setText does not clear
		// the initial "enter new password" prompt.
		newPasswordEditor.addTextChangedListener(newPasswordTextWatcher);
		confirmNewPasswordEditor.addTextChangedListener(confirmPasswordTextWatcher);

		// Default policy text, used as-is when the layout has no password_policy view.
		mPasswordPolicy = getResources().getString(R.string.password_policy);
		TextView tv = null;
		tv = (TextView) findViewById(R.id.password_policy);
		if (tv != null) {
			// With the view present, the text is rebuilt from the group rules in the DB. Each flag
			// equal to "true" in any case appends its rule and ", ", and the minimum-length rule
			// always ends the text with ".". For example, with only restrictMinDigits true and
			// minDigits "2", the text is the base rule, a space, the digits rule formatted with
			// "2", a comma and space, then the length rule.
			mPasswordPolicy = getString(R.string.password_rule);
			mPasswordPolicy += " ";
			if (db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_disallowUserId).equalsIgnoreCase(
					"true")) {
				mPasswordPolicy += getString(R.string.password_rule_disallowUserId) + ", ";
			}
			if (db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_disallowOldPassword)
					.equalsIgnoreCase("true")) {
				mPasswordPolicy += getString(R.string.password_rule_disallowOldPassword) + ", ";
			}
			if (db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_disallowReversedOldPassword)
					.equalsIgnoreCase("true")) {
				mPasswordPolicy += getString(R.string.password_rule_disallowReversedOldPassword) + ", ";
			}
			if (db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_disallowPreviousPasswords)
					.equalsIgnoreCase("true")) {
				// The stored count is substituted into the rule's format string; the digit and
				// letter rules below work the same way.
				mPasswordPolicy += String.format(getString(R.string.password_rule_disallowPreviousPasswords),
						db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_numberOfPreviousPasswords))
						+ ", ";
			}
			if (db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_restrictMinDigits).equalsIgnoreCase(
					"true")) {
				mPasswordPolicy += String.format(getString(R.string.password_rule_restrictMinDigits), db.getAttributeValue(
						OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_minDigits))
						+ ", ";
			}
			if (db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_restrictMinUpperCaseLetters)
					.equalsIgnoreCase("true")) {
				mPasswordPolicy += String.format(getString(R.string.password_rule_restrictMinUpperCaseLetters), db
						.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_minUpperCaseLetters))
						+ ", ";
			}
			if (db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_restrictMinLowerCaseLetters)
					.equalsIgnoreCase("true")) {
				mPasswordPolicy += String.format(getString(R.string.password_rule_restrictMinLowerCaseLetters), db
						.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_minLowerCaseLetters))
						+ ", ";
			}
			if (db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_restrictMinNonAlphanumericCharacters)
					.equalsIgnoreCase("true")) {
				mPasswordPolicy += String.format(getString(R.string.password_rule_restrictMinNonAlphanumericCharacters), db
						.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_minNonAlphanumericCharacters))
						+ ", ";
			}
			// Appended unconditionally, so the text ends with the length rule even when no other
			// flag is set.
			mPasswordPolicy += String.format(getString(R.string.password_rule_minLength),
					db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_minLength)) + ".";
			tv.setText(mPasswordPolicy);
		}
	}

	/**
	 * Any keystroke clears the status line. Afterwards the new-password checkmark follows
	 * checkPassword, and the confirm checkmark is recomputed, because editing the new value can
	 * make or break a match.
	 */
	private TextWatcher		newPasswordTextWatcher		= new TextWatcher() {

													@Override
													public void onTextChanged(CharSequence s, int start, int before, int count) {
														updateStatus("");
													}

													@Override
													public void beforeTextChanged(CharSequence s, int start, int count, int after) {
													}

													@Override
													public void afterTextChanged(Editable s) {
														if (checkPassword(s.toString())) {
															setCheckmarkVisibility(R.id.account_new_password_checkmark,
																	View.VISIBLE);
															String confirmNewPassword = null;
															if (confirmNewPasswordEditor != null
																	&& confirmNewPasswordEditor.getText() != null) {
																confirmNewPassword = confirmNewPasswordEditor.getText().toString();
															}
															if (confirmNewPassword != null && confirmNewPassword.length() > 0
																	&& s.toString().equals(confirmNewPassword)) {
																setCheckmarkVisibility(R.id.account_confirm_password_checkmark,
																		View.VISIBLE);
															}
															else {
																setCheckmarkVisibility(R.id.account_confirm_password_checkmark,
																		View.GONE);
															}
														}
														else {
															// Only this field's checkmark is hidden; the confirm
															// checkmark keeps whatever state it had.
															setCheckmarkVisibility(R.id.account_new_password_checkmark, View.GONE);
														}
													}
												};

	/**
	 * The confirm checkmark shows only when the confirm text passes checkPassword and equals a
	 * non-empty new password. For example, new "abc" with confirm "ab" hides it, and typing "c"
	 * shows it.
	 */
	private TextWatcher		confirmPasswordTextWatcher	= new TextWatcher() {

													@Override
													public void onTextChanged(CharSequence s, int start, int before, int count) {
														updateStatus("");
													}

													@Override
													public void beforeTextChanged(CharSequence s, int start, int count, int after) {
													}

													@Override
													public void afterTextChanged(Editable s) {
														String newPassword = null;
														if (newPasswordEditor != null && newPasswordEditor.getText() != null) {
															newPassword = newPasswordEditor.getText().toString();
														}
														if (s.toString() != null
																&& checkPassword(s.toString())
																&& newPassword != null
																&& newPassword.length() > 0
																&& s.toString().equals(newPassword)) {
															setCheckmarkVisibility(R.id.account_confirm_password_checkmark,
																	View.VISIBLE);
														}
														else {
															setCheckmarkVisibility(R.id.account_confirm_password_checkmark,
																	View.GONE);
														}
													}
												};

	/**
	 * Used for the current-password field; it only clears the status line and has no checkmark
	 * logic.
	 */
	private TextWatcher		generalTextWatcher			= new TextWatcher() {

													@Override
													public void onTextChanged(CharSequence s, int start, int before, int count) {
														updateStatus("");
													}

													@Override
													public void beforeTextChanged(CharSequence s, int start, int count, int after) {
													}

													@Override
													public void afterTextChanged(Editable s) {
													}
												};

	/**
	 * A missing image view is ignored, so callers need no null check.
	 */
	void setCheckmarkVisibility(int id, int visibility) {
		ImageView iv = (ImageView) findViewById(id);
		if (iv != null) {
			iv.setVisibility(visibility);
		}
	}

	/**
	 * Returns true for any non-null, non-empty string: "a" passes, while "" and null fail. The
	 * rules loaded from the DB play no part here.
	 */
	boolean checkPassword(String password) {
		if (password != null && password.length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * An empty passwordExpiresDays counts as Integer.MAX_VALUE. Back works normally only when the
	 * value is above -1 and "useSSL" is true; otherwise the whole task moves to the background and
	 * this screen stays. For example, "" with useSSL true goes back, while "-1" does not. A
	 * non-numeric value makes parseInt throw.
	 */
	@Override
	public void onBackPressed() {
		// Do not allow back if the password has expired.
		int passwordExpiresDays = Integer.parseInt("".equals(db.getAttributeValue("User Information", "passwordExpiresDays")) ? Integer.toString(Integer.MAX_VALUE)
																																	: db.getAttributeValue("User Information",
																																			"passwordExpiresDays"));
		Log.v(TAG, "onBackPressed(), passwordExpiresDays: "
				+ db.getAttributeValue("User Information", "passwordExpiresDays"));
		if (passwordExpiresDays > -1 && sp.getBoolean("useSSL", false)) {
			super.onBackPressed();
		}
		else {
			this.moveTaskToBack(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Every resume opens a new DB, replacing the instance from onCreate.
		db = new DB(this);
		db.open();

		Log.e(TAG, "onResume()");

		done = false;

		// Paired with the unbind in onPause, so registration with the service lasts only while the
		// screen is in the foreground.
		doBindBWServices();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "onPause()");
		doUnbindBWServices();
	}

	@Override
	protected void onDestroy() {
		// Call the superclass method.
		Log.e(TAG, "onDestroy()");
		super.onDestroy();
	}

	/**
	 * Returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Every item is reported as handled, and nothing is done.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}
}
