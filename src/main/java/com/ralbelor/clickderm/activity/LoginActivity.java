/*
 * Signs a user in from the login form. onClick stores a changed customer id with its server URL
 * cleared. When a network is up, it runs a synchronisation task and signs in from that task's
 * onPostExecute; offline it signs in at once. signIn checks the name and password with
 * LocalAuthentication. It then either opens MainActivity with the user's extras or shows a toast
 * for a wrong user or a wrong password.
 */
package com.ralbelor.clickderm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralbelor.clickderm.R;
import com.ralbelor.clickderm.auth.LocalAuthentication;
import com.ralbelor.clickderm.auth.SynchronizeTask;
import com.ralbelor.clickderm.net.JSONRequest.Response;
import com.ralbelor.clickderm.util.ActivityUtil;
import com.ralbelor.clickderm.util.NetworkUtil;
import com.dalverex.AsyncActivity;

/**
 * The launcher: signs a user in. Online it synchronises with the customer's server first; the
 * sign-in itself is always checked against what the last synchronisation stored.
 */
public class LoginActivity extends AsyncActivity implements View.OnClickListener {
	private EditText customer;
	private EditText username;
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		customer = (EditText) findViewById(R.id.login_customer);
		username = (EditText) findViewById(R.id.login_username);
		password = (EditText) findViewById(R.id.login_password);
		customer.setText(ActivityUtil.getCustomerId(this));
		findViewById(R.id.login_sign_in).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String customerId = customer.getText().toString().trim();
		// A new customer has no server URL until a synchronisation finds it.
		if (!customerId.equals(ActivityUtil.getCustomerId(this))) {
			ActivityUtil.setCustomerId(this, customerId, null);
		}
		final String name = username.getText().toString().trim();
		final String pass = password.getText().toString();
		if (NetworkUtil.hasNetConnectivity(this)) {
			SynchronizeTask sync = new SynchronizeTask(this, name, pass) {
				@Override
				protected void onPostExecute(Response r) {
					super.onPostExecute(r);
					// The activity may have been left or recreated while the task ran, so the
					// sign-in runs only while isAttached reports that the task is still bound to
					// its owner.
					if (isAttached()) {
						((LoginActivity) owner).signIn(name, pass);
					}
				}
			};
			startAsyncTask(sync);
			sync.executeInParallel();
		} else {
			signIn(name, pass);
		}
	}

	private void signIn(String name, String pass) {
		LocalAuthentication auth = new LocalAuthentication();
		// The typed name is passed through getUsername before login, and the extras are also built
		// from that mapped name.
		String user = auth.getUsername(this, name);
		switch (auth.login(this, user, pass)) {
		case LocalAuthentication.SUCCESS:
			Intent main = new Intent(this, MainActivity.class);
			main.putExtras(auth.extrasForUser(this, user, pass));
			// The password field is cleared before MainActivity starts, so it is empty when the
			// user comes back to this screen.
			password.setText("");
			startActivity(main);
			break;
		case LocalAuthentication.WRONG_USER:
			Toast.makeText(this, R.string.Login_wrong_user, Toast.LENGTH_LONG).show();
			break;
		default:
			Toast.makeText(this, R.string.Login_wrong_password, Toast.LENGTH_LONG).show();
			break;
		}
	}
}
