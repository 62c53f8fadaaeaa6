package com.cyvotro.views;

import android.app.ActionBar;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.cyvotro.Log;
import com.cyvotro.R;
import com.cyvotro.utils.PersistentSession;
import com.cyvotro.utils.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Buys points through the store (Google Play in-app billing), started with the current "point".
 * A product button asks the store; only a paid answer sends buy_point.php, which credits the
 * points.
 */
public class InAppActivity extends Activity {

	final static String URL = "https://points-service.example/mobile/xml/buy_point.php";
	// the store's products and the points each one buys
	final static String[] SKUS = {"point_1000", "point_5000", "point_10000"};
	/**
	 * AMOUNTS and BUTTONS go by the same index as SKUS, so the three arrays must keep one length
	 * and one order.
	 */
	final static int[] AMOUNTS = {1000, 5000, 10000};
	final static int[] BUTTONS = {R.id.buy1, R.id.buy2, R.id.buy3};

	IabHelper mHelper = new IabHelper();
	TextView total_points;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActionBar();
		setContentView(R.layout.inapp);

		total_points = (TextView)findViewById(R.id.points);
		// "point" is null when the caller had no answer from the server yet.
		String point = getIntent().getStringExtra("point");
		// The "%,d" format groups thousands, e.g. "12345" shows as "12,345P". A value that is not
		// a number throws here.
		if (point != null)
			total_points.setText(String.format("%,d", Integer.parseInt(point)) + "P");

		for (int i = 0; i < SKUS.length; i++) {
			// Each listener copies its own product and amount, e.g. the second button buys
			// point_5000 and sends 5000.
			final String sku = SKUS[i];
			final int amount = AMOUNTS[i];
			Button buyButton = (Button)findViewById(BUTTONS[i]);
			buyButton.setText(String.format("%,d", amount) + "P");
			buyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					Log.d("cyvotro", "buy " + sku);
					mHelper.launchPurchaseFlow(InAppActivity.this, sku, new IabHelper.OnIabPurchaseFinishedListener() {
						public void onIabPurchaseFinished(String sku, boolean paid)
						{
							// The amount sent is the one taken from AMOUNTS for this button, not
							// one derived from the sku the store reports back.
							if (paid)
								new BuyTask().execute(String.valueOf(amount));
							else
								Toast.makeText(InAppActivity.this, R.string.notBought, Toast.LENGTH_SHORT).show();
						}
					});
				}
			});
		}
	}

	public void setActionBar(){
		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(R.layout.joule_actionbar2);

		TextView tv = (TextView)findViewById(R.id.title);
		tv.setText(getResources().getString(R.string.BuyPoints));

		ImageButton xButton = (ImageButton)findViewById(R.id.close_action);
		xButton.setImageResource(R.drawable.back);
		xButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Sends the paid amount; the reply is null when the request failed.
	 */
	public class BuyTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... amount) {
			// The fields go as name/value pairs: the session, then the amount.
			return PasswordChangeActivity.post(URL, "session_key", new PersistentSession(InAppActivity.this).GetSession(), "amount", amount[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("cyvotro", "buy_point " + result);
			// result="00" carries the new total
			if (result != null && result.contains("result=\"00\"")) {
				XMLParser parser = new XMLParser();
				Document doc = parser.getDomElement(result);
				Element e = (Element) doc.getElementsByTagName("buy_point").item(0);
				// The "point" of buy_point is the new total, not the amount bought.
				total_points.setText(String.format("%,d", Integer.parseInt(parser.getValue(e, "point"))) + "P");
				Toast.makeText(InAppActivity.this, R.string.buyDone, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
