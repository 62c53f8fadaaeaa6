/*
 * Checks that both fields are filled in, then sends the session key and the two passwords on a
 * background task through the static multipart post helper. The reply is matched by its text. The
 * done code sets RESULT_OK and closes the screen, and the wrong-password code shows a toast.
 */
package com.cyvotro.views;

import android.app.ActionBar;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvotro.Log;
import com.cyvotro.R;
import com.cyvotro.utils.PersistentSession;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Changes the signed-in user's password: the current and the new one go to change_password.php.
 * Empty fields and a wrong current password are told; a done change finishes with RESULT_OK.
 */
public class PasswordChangeActivity extends Activity {

	final static String URL = "https://api.service.example/mobile/xml/change_password.php";

	EditText password, new_password;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The action bar's custom view is set up before setContentView, and its title and close
		// button are found in that custom view.
		setActionBar();
		setContentView(R.layout.password_change);

		password = (EditText)findViewById(R.id.password);
		new_password = (EditText)findViewById(R.id.new_password);
		Button changeButton = (Button)findViewById(R.id.change_button);
		changeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				String pw = password.getText().toString();
				String new_pw = new_password.getText().toString();
				// Only emptiness is checked here; the server judges whether the current password
				// is right.
				if (pw.length() == 0 || new_pw.length() == 0) {
					Toast.makeText(PasswordChangeActivity.this, R.string.emptyPassword, Toast.LENGTH_SHORT).show();
					return;
				}
				// Order matters: ChangeTask reads pw[0] as the current password and pw[1] as the
				// new one.
				new ChangeTask().execute(pw, new_pw);
			}
		});
	}

	public void setActionBar(){
		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(R.layout.joule_actionbar2);

		TextView tv = (TextView)findViewById(R.id.title);
		tv.setText(getResources().getString(R.string.PasswordChange));

		ImageButton xButton = (ImageButton)findViewById(R.id.close_action);
		// On this screen the close button shows a back arrow and only finishes, so the activity's
		// result stays RESULT_CANCELED.
		xButton.setImageResource(R.drawable.back);
		xButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Posts the name/value pairs to url as multipart form data and returns the reply, or null
	 * when the request failed. InAppActivity posts its purchases through it too.
	 */
	static String post(String url, String... fields) {
		String boundary = "*****";
		try {
			HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			// fields alternate name and value. For example, post(url, "a", "1") writes --*****,
			// then a Content-Disposition line naming a, a blank line, 1, and finally the closing
			// --*****--. An odd count makes fields[i + 1] throw, and the catch turns that into
			// null.
			for (int i = 0; i < fields.length; i += 2) {
				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n");
				// Values go out as UTF-8 bytes. Names and boundary lines go through writeBytes,
				// which keeps only the low byte of each char.
				dos.write(fields[i + 1].getBytes("UTF-8"));
				dos.writeBytes("\r\n");
			}
			dos.writeBytes("--" + boundary + "--\r\n");
			// Closing the stream completes the request body before getInputStream waits for the
			// reply.
			dos.close();
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder s = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null) {
				// readLine drops the line breaks, so the reply comes back as one joined string for
				// the contains checks below.
				s.append(line);
			}
			rd.close();
			return s.toString();
		} catch (Exception e) {
			Log.e("cyvotro", url + " failed", e);
			return null;
		}
	}

	/**
	 * Sends the current and the new password; the reply is null when the request failed.
	 */
	public class ChangeTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... pw) {
			// The session key is read here, on the worker thread, each time a change is sent.
			return post(URL, "session_key", new PersistentSession(PasswordChangeActivity.this).GetSession(), "password", pw[0], "new_password", pw[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("cyvotro", "change_password " + result);
			// result="00" done, "01" wrong current password
			if (result == null) {
				// A failed request leaves the screen as it is, and so does any reply that carries
				// neither code.
				return;
			}
			if (result.contains("result=\"00\"")) {
				setResult(RESULT_OK);
				finish();
			} else if (result.contains("result=\"01\"")) {
				Toast.makeText(PasswordChangeActivity.this, R.string.wrongPassword, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
