package com.velvoza.mobile.ux;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;
import com.velvoza.mobile.cloud.PushRegistrar;
import com.velvoza.mobile.cloud.PushRegistrationCallback;
import com.velvoza.xpmobilesdk.ErrorInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server add by ID activity
 * Server UUID entering activity (for Automatic Server Configuration)
 *
 */
public class ServerAddByIDActivity extends LocalizedActivity {
	private EditText serverIdInput;
	private TextView statusText;
	private ProgressBar progressBar;
	private ImageView statusImage;
	private TextView errorText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_with_id_form);

		Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.close_white);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.server_details_add_server_button);

		serverIdInput = (EditText) findViewById(R.id.id_editServerID);
		statusText = (TextView) findViewById(R.id.id_lblABSStatus);
		errorText = (TextView) findViewById(R.id.IDErrorText);
		progressBar = (ProgressBar) findViewById(R.id.id_progressBar);
		statusImage = (ImageView) findViewById(R.id.id_statusImage);

		statusText.setText("");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		serverIdInput.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(serverIdInput, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.server_id_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {

			// Saving runs the push gateway lookup. The screen closes only on success.
			case R.id.item_save_id:
				clearCurrentActivity();
				break;
			case android.R.id.home:
				// The cancel result is set before leaving, so the caller sees RESULT_CANCELED.
				setResult(RESULT_CANCELED);
				onBackPressed();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Retrieve server information from push gateway via UUID entered by the user.
	 */
	private void clearCurrentActivity() {

		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(serverIdInput.getWindowToken(), 0);

		String serverId = serverIdInput.getText().toString();
		// Spaces are removed before the length check. Example: 32 hex digits plus 4 hyphens in the
		// 8-4-4-4-12 form make 36. Only the length is checked, not the characters.
		serverId = serverId.replace(" ", ""); // In case user entered a id with spaces, just remove them

		// As of now we have fixed length of 36 for Unique Device ID (UUID).
		if (serverId.length() != 36) {
			// On a wrong length, no request is sent.
			progressBar.setVisibility(View.GONE);
			errorText.setVisibility(View.VISIBLE);
			serverIdInput.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
		}
		else {

			// Prepare UI for push notification server registration result.
			statusImage.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			statusText.setText("");

			// Register Push notification server against server UUID.
			SharedPreferences pushPreferences = getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);

			// The registration id is null when none has been stored yet, and it is passed on as
			// is.
			String pushRegistrationId = pushPreferences.getString("PushNotifications_APPUUID", null);

			PushRegistrationCallback callback = new PushRegistrationCallback () {

				/**
				 * Called on completion of push server registration attempt.
				 *
				 * @param pushServerInfo  If the registration has succeeded this value will contain information
				 *                        about the push server. Note: In case of error (that is if errorInfo
				 *                        is non-null) the contents of pushServerInfo is undefined.
				 * @param errorInfo       Instance containing error information if registration failed, else null
				 */
				@Override
				public void onResult(JSONObject pushServerInfo, ErrorInfo errorInfo) {
					if (errorInfo != null) {
						statusImage.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);

						// The generic failure text covers every code not listed. The switch only
						// replaces it for known codes.
						String statusString = getResources().getString(R.string.add_server_with_id_request_failed);
						switch (errorInfo.getErrorCode()) {
                            case 21:
                                statusString = getResources().getString(R.string.add_server_with_id_unknown_id);
								break;
							case 10:
                            case 13:
                            case 14:
                            case 27:
							    statusString = getResources().getString(R.string.add_server_with_id_no_configuration);
							    break;
							case 24:
                                statusString = getResources().getString(R.string.add_server_with_id_feaature_disabled);
                                break;
							default :
						}
                        statusText.setText(statusString);
					} else {
						try {
							// The response must hold Connections, UDN and ServerName. A missing
							// key throws JSONException, shows the generic failure and stores
							// nothing.
							JSONArray connectionJSONArray = pushServerInfo.getJSONArray("Connections");
							List<String> connections = new ArrayList<String>();
							for (int i = 0; i < connectionJSONArray.length(); i++) {
								String connectionString = connectionJSONArray.getString(i);
								connections.add(connectionString);
							}
							ServerInfo serverInfo = new ServerInfo(pushServerInfo.getString("UDN"), pushServerInfo.getString("ServerName"), "", connections);

							ServerStore store = new ServerStore(ServerAddByIDActivity.this);
							store.addServer(serverInfo);
							store.close();

							// RESULT_OK is set only after the server has been stored.
							setResult(RESULT_OK);
							finish();
						} catch (JSONException e) {
							e.printStackTrace();
							String statusString = getResources().getString(R.string.add_server_with_id_request_failed);
							statusText.setText(statusString);
							statusImage.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.GONE);
						}
					}
				}
			};
			PushRegistrar.fetchServer(this, pushRegistrationId, serverId, callback);
			}
		}
	}
