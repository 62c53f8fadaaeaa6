package com.cyvotro.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cyvotro.R;

/**
 * The price step of an upload: ApplyActivity starts it for request 300, and the price in points
 * entered here goes back as the String extra "price" with RESULT_OK.
 */
public class ApplyActivity2 extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply_price);

		final EditText priceET = (EditText) findViewById(R.id.price_edit);
		Button okButton = (Button) findViewById(R.id.price_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so a price of only spaces counts as empty. The text is not checked to
				// be a number.
				String price = priceET.getText().toString().trim();
				// An empty price is refused the way ApplyActivity refuses an upload without tags.
				if (price.equals("")) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ApplyActivity2.this);
					dialogBuilder.setMessage(getResources().getString(R.string.priceEmpty));
					// A null listener just dismisses the dialog.
					dialogBuilder.setPositiveButton("OK", null);
					dialogBuilder.create().show();
					return;
				}
				Intent mIntent = new Intent();
				mIntent.putExtra("price", price);
				// setResult must come before finish for the result to reach ApplyActivity.
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});
	}
}
