/*
 * Shows a review of a gift purchase and submits it. onCreate fills the summary from intent extras
 * and wires the buttons: Cancel finishes with RESULT_CANCEL, and Submit calls executeSale with the
 * order, credit and price bundles from the intent. executeSale builds nested maps of billing
 * contact, address, card data and totals, and passes them to JalvivioLiaison.executeSale. Its
 * callback shows a dialog, and pressing OK finishes with RESULT_OK or RESULT_CANCEL depending on
 * the returned status.
 */
package com.bravara.activity.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravara.R;
import com.bravara.activity.NativeBaseActivity;
import com.bravara.activity.more.utils.JalvivioLiaison;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewActivity extends NativeBaseActivity {

	/**
	 * Custom result codes; inside this class, RESULT_OK hides the inherited Activity.RESULT_OK
	 * (-1).
	 */
	public final static int RESULT_CANCEL = 10001;
	public final static int RESULT_OK = 10002;
	
	protected TextView vGiftAmount;
	protected TextView vTo;
	protected View vCancel;
	protected View vSubmit;
	protected TextView vTotalCharge;
	protected TextView vPayWith;

	/**
	 * Views and listeners are set up before super.onCreate runs, after setContentView.
	 */
	public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.more_review_activity);
		
		vGiftAmount = (TextView) findViewById(R.id.amount);
		vTo = (TextView) findViewById(R.id.to);
		vTotalCharge = (TextView) findViewById(R.id.total);
		vPayWith = (TextView) findViewById(R.id.payment);
		
		vCancel = findViewById(R.id.cancel);
		vSubmit = findViewById(R.id.submit);
		
		final Bundle extras = getIntent().getExtras();
		
		// Missing amount, total and name or email extras show as empty text through the defaults;
		// payWith has no default.
		vGiftAmount.setText(extras.getString("amount", ""));
		vTotalCharge.setText(extras.getString("total", ""));
		vTo.setText(extras.getString("toName", "") + "\n" + extras.getString("toEmail", ""));
		vPayWith.setText(extras.getString("payWith"));
		
		getIntent().getExtras().getString("total", "");

		vCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCEL);
				ReviewActivity.this.finish();
			}
		});
		
		vSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The three bundles are read from the intent at click time, not cached in
				// onCreate.
				executeSale(getIntent().getBundleExtra("orderBundle"), getIntent().getBundleExtra("creditBundle"), getIntent().getBundleExtra("priceBundle") );
			}
		});
		
		super.onCreate(savedInstanceState);
	}
	

	/**
	 * Builds the sale request as JSON-converted maps whose keys are the request field names; the
	 * bundles and intent extras supply every value.
	 */
	public void executeSale(final Bundle orderBundle, final Bundle creditBundle, final Bundle priceBundle) {
		
		@SuppressWarnings("serial")
		Map<String,Object> billingContact = new HashMap<String,Object>() {{ 
			// The cardholder name is split on single spaces: "Ann Marie Lee" gives firstName "Ann"
			// and lastName "Marie", and a one-word name sets only firstName.
			String[] name = creditBundle.getString("name").split(" ");
			put("firstName", name[0]); 
			if(name.length > 1) {
				put("lastName", name[1]);
			}
			put("phone", "");
			put("email", getIntent().getExtras().getString("fromEmail") );
		}};
		
		@SuppressWarnings("serial")
		Map<String,Object> billingAddress = new HashMap<String,Object>() {{
			// The two address lines are joined with a newline into one street value, and the
			// country is fixed as US.
			put("street", creditBundle.getString("address_one") + "\n" + creditBundle.getString("address_two") );
			put("city", creditBundle.getString("city") );
			put("stateProvince", creditBundle.getString("state") );
			put("postalCode", creditBundle.getString("zip") );
			put("country", "US");
		}};
		
		@SuppressWarnings("serial")
		Map<String,Object> priceData = new HashMap<String,Object>() {{
			
			put("paymentMethodType", "CC");
			put("cardholderName", creditBundle.getString("name") );
			put("cardType", creditBundle.getString("cardType") );
			put("cardNumber", creditBundle.getString("card_number") );
			put("expirationMonth", creditBundle.getString("expMonth") ); 
			put("expirationYear", creditBundle.getString("expYear") );
			put("cardSecurityCode", creditBundle.getString("CCV") );
			
		}}; 
		
		@SuppressWarnings("serial")
		Map<String,Object> saleData = new HashMap<String,Object>() {{
			
			put("billingContact", new JSONObject(billingContact) );
			put("billingAddress", new JSONObject(billingAddress) );
			put("paymentMethod", new JSONObject(priceData) );
			put("totalPrice", priceBundle.getString( "com.bravara.activity.more.utils.BUNDLE_TOTAL_PRICE" ) );
			put("promotionItemCount", 0);
			
			try {
				
				// The orderItemGroups extra is parsed as one JSON object and wrapped in a
				// one-element array; if parsing throws, the key is not added.
				put("orderItemGroups",  new JSONArray(new ArrayList<JSONObject>() {{
					add( new JSONObject( getIntent().getStringExtra("orderItemGroups") ) );
				}}) );
				
			} catch(JSONException e) {
			}
			
		}}; 
		
		// The callback Bundle carries a status string and, on failure, a message under "mesg".
		JalvivioLiaison.the(this).executeSale(saleData, new JalvivioLiaison.SaleExecutedListener() {

			@Override
			public void onSaleExecuted(Bundle data) {
				
				String mesg = "Sale successfully executed!";
				final boolean failure = data.getString("status").equals("failure") || data.getString("status").equals("-1");
				// Any status other than "failure" or "-1" (a network error) is reported as success.
				if (failure) {
					mesg = data.getString("mesg");
				}
				 
				new AlertDialog.Builder(ReviewActivity.this)
						.setTitle("Jalvivio")
						.setMessage(mesg)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The result code comes from the same failure flag that chose the
								// dialog text.
								ReviewActivity.this.setResult(failure ? ReviewActivity.RESULT_CANCEL : ReviewActivity.RESULT_OK);
								ReviewActivity.this.finish();
							}
							
						})
						.show();
			}
			
		});
	}
	
}
