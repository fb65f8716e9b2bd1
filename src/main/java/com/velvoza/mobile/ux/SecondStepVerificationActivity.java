/*
 * Handles the second login step: the user types a verification PIN sent by SMS or email, or asks
 * for a new one, and the result goes back to a connection thread waiting on ConnectionThread.lock.
 * A successful verification sets ConnectionThread.busy to true and notifies the lock. Backing out
 * sets it to false, notifies and refreshes the connection. Navigation after login happens only
 * when ConnectionManager reports state 0 to resultHandler. That handler is registered in onCreate
 * and onResume and removed in onPause, or once that state arrives.
 */
package com.velvoza.mobile.ux;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.ConnectionManager.ConnectionThread;
import com.velvoza.mobile.Logger;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;
import com.velvoza.mobile.pushnotifications.RegistrationThread;
import com.velvoza.xpmobilesdk.ErrorInfo;
import com.velvoza.xpmobilesdk.communication.Command;

public class SecondStepVerificationActivity extends LocalizedActivity {

	private Button requestCodeButton = null;
	private EditText codeInput;
	private TextView hintText;
	private TextView errorText;
	/**
	 * Looked up from the ServerId extra and passed to verifySecondStepPin. It stays null when the
	 * extra is missing or the server is not in the store.
	 */
	private ServerInfo serverInfo;
	private static String logTag = "SecondStepVerificationActivity";
	private ServerStore serverStore;
	private long serverId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_second_step_verification);
		Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.close_white);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.login_msg);

		hintText = (TextView) findViewById(R.id.id_lblHint);
		codeInput = (EditText) findViewById(R.id.editCodeVerification);
		errorText = (TextView) findViewById(R.id.PINErrorMsg);

		// Must run after hintText is found, because it sets the hint text. Its return value is not
		// used here.
		loadServerFromIntent();
		requestCodeButton = (Button) findViewById(R.id.requestNewCodeButton);
		requestCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestNewCode();
			}
		});

		// add handler to receive result of verifyCode method
		ConnectionManager.addListener(resultHandler);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.addserver_menu, menu);
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The menu's save item submits the PIN. Every item, handled or not, is reported as
		// consumed because the method always returns true.
		case R.id.item_save_server_edit:
			verifyCode();
			break;
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return true;
	}

	private void requestNewCode() {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setIcon(android.R.drawable.ic_dialog_info);
		progressDialog.setTitle(R.string.dlgSecondStepPinVerificationTitle);
		progressDialog.setMessage(getString(R.string.dlgSecondStepPinVerificationMsgNewPIN));
		progressDialog.show();

		@SuppressWarnings({ "unused", "deprecation" })
		final long beganAt = System.currentTimeMillis();

		new AsyncTask<Void, Void, Command>() {

			@Override
			protected void onPostExecute(Command result) {
				handleResult(result);
			}

			@Override
			protected Command doInBackground(Void... params) {
				return requestCode();
			}

			protected Command requestCode() {
				Command pinCommand = getMainApp().requestSecondStepPin();
				return pinCommand;
			}

			protected void handleResult(Command pinCommand) {
				progressDialog.hide();

				// Leaving through onBackPressed here also releases the waiting connection thread
				// with busy set to false and refreshes the connection.
				if (pinCommand == null || pinCommand.getErrorCode() == 12
						|| pinCommand.getErrorCode() == 23) {
					// already logged out - exit gracefully
					DialogUtils.makeToastFromResource(SecondStepVerificationActivity.this,
							R.string.msgConnectionSessionExpiredWhileRequestingSecondAuth, Toast.LENGTH_SHORT).show();
					onBackPressed();
				} else if (pinCommand.getResult().equalsIgnoreCase("Error")) {
					DialogUtils.makeToastFromResource(SecondStepVerificationActivity.this,
							R.string.msgErrorRequestingSecondAuthPin, Toast.LENGTH_SHORT).show();
					ConnectionManager.refresh();
					ConnectionManager.broadcastEvent(15);
				}

			}

		}.execute();
	}

	private void verifyCode() {
		EditText tbCodeVerification = (EditText) findViewById(R.id.editCodeVerification);

		final String pin = tbCodeVerification.getText().toString();

		// Rejects a PIN made only of whitespace: "  " trims to length 0. A non-blank PIN is sent
		// untrimmed.
		if (pin.trim().length() <= 0) {
			DialogUtils.makeToastFromResource(this, R.string.dlgSecondStepPinVerificationMsgEnterPin, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setIcon(android.R.drawable.ic_dialog_info);
		progressDialog.setTitle(R.string.dlgSecondStepPinVerificationTitle);
		progressDialog.setMessage(getString(R.string.dlgSecondStepPinVerificationMsg));
		progressDialog.show();

		new AsyncTask<ErrorInfo, Void, ErrorInfo>() {

			protected ErrorInfo verifyPin(ErrorInfo... params) {
				ErrorInfo info = getMainApp().verifySecondStepPin(pin, serverInfo);

				if (info == null) {
					return null;
				} else {
					return info;
				}
			}

			@Override
			protected void onPostExecute(ErrorInfo result) {
				handleVerifyResult(result);
			}

			@Override
			protected ErrorInfo doInBackground(ErrorInfo... params) {
				return verifyPin(params);
			}

			protected void handleVerifyResult(ErrorInfo info) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();

				// A null ErrorInfo means the PIN was accepted. The activity stays open until
				// resultHandler sees state 0 and finishes it.
				if (info == null) {
					// verification succeeded; wake up the waiting connection thread
					synchronized (ConnectionThread.lock) {
						ConnectionThread.busy = true;
						ConnectionThread.lock.notify();
					}
				} else if (info.getErrorCode() == 37) {
					// Code 37 is reported as a connection error and leaves the input as typed,
					// unlike a wrong PIN.
					DialogUtils.makeToastFromResource(SecondStepVerificationActivity.this, R.string.msg_error_connecting,
							Toast.LENGTH_SHORT).show();
				} else {
					DialogUtils.makeToastFromResource(SecondStepVerificationActivity.this,
							R.string.dlgSecondStepPinVerificationMsgWrongPin, Toast.LENGTH_SHORT).show();
							// A rejected PIN clears the field and marks it red, so the next
							// attempt starts empty.
							codeInput.setText("");
							codeInput.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
							errorText.setVisibility(View.VISIBLE);
				}
			}
		}.execute();

	}

	private Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only what == 0 is handled; every other message is ignored.
			if (msg.what == 0) {

				// no more connection state transitions
				ConnectionManager.removeListener(this);

				// A pending push alarm takes priority over the main screen. Its id is cleared
				// after opening, so it is not opened a second time.
				if (getMainApp().getPushSourceId() == null) 
					{Intent intent = new Intent(SecondStepVerificationActivity.this, MainSpinnerActivity.class);
	 				startActivity(intent);}
                 else {
                        Logger.debug(logTag, "Opening pending alarm: "+getMainApp().getPushSourceId());
                        getMainApp().openAlarmActivity(getApplication(), getMainApp().getPushSourceId(),getMainApp().getSpinnerItemId());
                        getMainApp().setPushSourceId(null);
 				}


				// This post-login work runs on both paths before the activity finishes.
				getMainApp().loadFilterSettingsAsync();
				getMainApp().clearCachedFiles();
				new RegistrationThread(getMainApp()).start();

				finish();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		ConnectionManager.addListener(resultHandler);
	}

	@Override
	public void onPause() {
		super.onPause();
		ConnectionManager.removeListener(resultHandler);
	}

	private boolean loadServerFromIntent() {

		// Read server information
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// A missing ServerId reads as 0, which skips the lookup and leaves serverInfo null.
		serverId = extras.getLong("ServerId", 0);

		// Load server information
		if ((serverId != 0) && (serverStore == null)) {
			serverStore = new ServerStore(this);
			serverInfo = serverStore.findServer(serverId);
		}

		// The store is closed right after the single lookup.
		if (serverStore != null) {
			serverStore.close();
		}

		// Set the corresponding hint according to the provider
		if (extras.getString("Provider", "").equalsIgnoreCase("SMS")) {
			hintText.setText(R.string.lbl_enter_verification_code_phone);
		} else {
			hintText.setText(R.string.lbl_enter_verification_code_email);
		}

		return serverInfo != null;
	}
        
        @Override
		public void onBackPressed() {

            synchronized (ConnectionThread.lock) {

                // Setting busy to false tells the waiting connection thread that the second step
                // was abandoned. It is the counterpart of the true value set after a successful
                // PIN.
                ConnectionThread.busy = false;

                ConnectionThread.lock.notify();
            }

            ConnectionManager.refresh();

            super.onBackPressed();

        }
}
