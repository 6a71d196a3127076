/*
 * Builds an e-gift order: the user picks a preset amount or types one, fills sender, recipient and
 * message fields, and adds a card through CreditInputActivity. The amount lives in mValue, a
 * two-decimal string set by the preset click listeners or by parsing the custom amount field,
 * while vSelected marks the chosen amount tile. On submit, once verify passes, the sale is
 * configured, a price is calculated from order groups built out of the form, and everything is
 * sent to ReviewActivity. Card data returned by CreditInputActivity is kept in mCreditBundle so it
 * can be reopened for editing and forwarded to review.
 */
package com.bravara.activity.more;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.bravara.R;
import com.bravara.activity.NativeBaseActivity;
import com.bravara.activity.more.utils.JalvivioLiaison;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EGiftActivity extends NativeBaseActivity {

    /**
     * The four amount tiles; each click handler resets every tile except the clicked one to the
     * primary color.
     */
    View[] mSelectors;
    TextView vSubmitButton;
    TextView vAddCCButton;
    EditText vFromName;
    EditText vToName;
    EditText vFromEmail;
    EditText vToEmail;
    EditText vMessage;
    View vFiveSelect;
    View vTenSelect;
    View vTwentySelect;
    View vOtherSelect;
    View vSelected;
    EditText vOtherAmt;
    /**
     * Extras returned by CreditInputActivity; null until a card has been added.
     */
    Bundle mCreditBundle=null;
    /**
     * Sale configuration bundle, stored by calculatePrice and read again when the review intent is
     * built.
     */
    Bundle mOrderBundle=null;
    /**
     * Card number taken from the card screen's result; verify treats its presence as a card having
     * been added.
     */
    String mCreditCard;
    /**
     * Running highlight fade, cancelled before a new one starts so a quick second click does not
     * leave the earlier fade still running.
     */
    ObjectAnimator mPriceAnimation;
    /**
     * Gift amount as a two-decimal string such as "20.00"; null when the custom amount cannot be
     * parsed, which blocks submission.
     */
    String mValue;
    String mTotalCharged;
    String mItemCode;
    String mItemStyleCode;

    /**
     * Request codes that let onActivityResult tell the card screen's result from the review
     * screen's.
     */
    static final int ADD_CC_ACTIVITY = 9001;
    static final int REVIEW_ACTIVITY = 9002;

    /**
     * Requires all five text fields, including the message, plus a selected tile, an added card
     * and a parsed amount. Any miss shows one dialog and returns false.
     */
    protected boolean verify(){
        boolean verified = true;
        boolean takeAction=false;
        for(EditText et : new EditText[]{vFromName, vFromEmail, vToName, vToEmail, vMessage}) {
            if(et.getText().toString().isEmpty()){
                takeAction=true;
            }
        }
        if(takeAction || vSelected == null || mCreditCard == null || mValue == null){
            takeAction=true;
        } else {
            takeAction = false;
        }
        if(takeAction){
            new AlertDialog.Builder(this)
                    .setTitle("Please Correct Errors.")
                    .setMessage("Make sure all fields are filled in and that you've added a credit card.")
                    .setPositiveButton("Ok", null)
                    .show();
        }
        return verified && !takeAction;
    }

    /**
     * Animates the view's backgroundColor property from its current color over 750 ms, blending
     * channels with ArgbEvaluator; the background must already be a ColorDrawable or the cast
     * fails. The started animator is returned so the caller can cancel it.
     */
    public ObjectAnimator setBackgroundSlowly(View v, final int toColor){
        int animTime = 750;
        int fromColor = ((ColorDrawable) v.getBackground()).getColor();
        ObjectAnimator animator = ObjectAnimator.ofObject(v, "backgroundColor", new ArgbEvaluator(), fromColor, toColor).setDuration(animTime);
        animator.start();
        return animator;
    }

    /**
     * For the custom tile the amount field fades in over one second; mValue is not touched here
     * and only changes when the custom text is edited, so until then it keeps the last preset's
     * value.
     */
    public OnClickListener makeOtherItemClickListener(){
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                vSelected = v;
                vOtherAmt.setVisibility(View.VISIBLE);
                vOtherAmt.setAlpha(0f);
                vOtherAmt.animate().alpha(1f).setDuration(1000).start();
                if(mPriceAnimation!=null) {
                    mPriceAnimation.cancel();
                }
                mPriceAnimation = setBackgroundSlowly(vSelected, getResources().getColor(R.color.more_highlight));

                for(View otherV : mSelectors){
                    if(otherV!=v){
                        otherV.setBackgroundColor(getResources().getColor(R.color.more_primary));
                    }
                }
            }
        };
    }

    /**
     * For a preset tile the custom field is hidden and mValue is set from value, e.g. 10 becomes
     * "10.00". The assignment sits inside the loop over the other tiles, so it runs once per
     * non-clicked tile, each time with the same result.
     */
    public OnClickListener makeItemClickListener(final int value){
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                vSelected = v;
                vOtherAmt.setVisibility(View.GONE);
                if(mPriceAnimation!=null) {
                    mPriceAnimation.cancel();
                }
                mPriceAnimation = setBackgroundSlowly(vSelected, getResources().getColor(R.color.more_highlight));
                for(View otherV : mSelectors){
                    if(otherV!=v){
                        otherV.setBackgroundColor(getResources().getColor(R.color.more_primary));
                        mValue = String.format(Locale.US, "%.2f", (float)value);
                    }
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.more_egift_activity);

        vFromName = (EditText) findViewById(R.id.from_name);
        vToName = (EditText) findViewById(R.id.to_name);
        vFromEmail = (EditText) findViewById(R.id.from_email);
        vToEmail = (EditText) findViewById(R.id.to_email);
        vMessage = (EditText) findViewById(R.id.message);
        vAddCCButton = (TextView) findViewById(R.id.add_cc);
        vAddCCButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EGiftActivity.this, CreditInputActivity.class);
                if(mCreditBundle!=null){
                    i.putExtra("info", mCreditBundle.getSerializable("creditInfo"));
                }
                startActivityForResult(i, ADD_CC_ACTIVITY);
            }
        });

        vSubmitButton = (TextView) findViewById(R.id.submit);
        vSubmitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(verify()) {
                    // Asynchronous chain: configure the sale, price it, and only in the price
                    // callback start the review. calculatePrice stores saleInfo in mOrderBundle,
                    // which this callback relies on when it rebuilds the order groups.
                    JalvivioLiaison.the(EGiftActivity.this).configureSale(new JalvivioLiaison.ConfigureSaleListener() {
                        @Override
                        public void onSaleConfigured(final Bundle saleInfo) {
                            calculatePrice(saleInfo, new JalvivioLiaison.CalculatePriceListener() {
                                @Override
                                public void onPriceCalculated(Bundle b) {
                                    // The total to charge comes from the price bundle, and that
                                    // bundle is also forwarded whole as "priceBundle".
                                    mTotalCharged = b.getString("com.bravara.activity.more.utils.BUNDLE_TOTAL_PRICE");
                                    Intent reviewIntent = new Intent(EGiftActivity.this, ReviewActivity.class);
                                    reviewIntent.putExtra("amount", mValue);
                                    reviewIntent.putExtra("total", mTotalCharged);
                                    reviewIntent.putExtra("toName", vToName.getText().toString());
                                    reviewIntent.putExtra("toEmail", vToEmail.getText().toString());
                                    reviewIntent.putExtra("fromEmail", vFromEmail.getText().toString());
                                    reviewIntent.putExtra("payWith", mCreditCard);
                                    reviewIntent.putExtra("orderBundle", mOrderBundle);
                                    reviewIntent.putExtra("creditBundle", mCreditBundle);
                                    reviewIntent.putExtra("priceBundle", b);
                                    reviewIntent.putExtra("orderItemGroups", new JSONObject(makeOrderItemGroups(mOrderBundle)).toString());
                                    startActivityForResult(reviewIntent, REVIEW_ACTIVITY);
                                }
                            });
                        }
                    });
                }
            }
        });

        vFiveSelect = findViewById(R.id.five);
        vTenSelect = findViewById(R.id.ten);
        vTwentySelect = findViewById(R.id.twenty);
        vOtherSelect = findViewById(R.id.other);
        vOtherAmt = (EditText) findViewById(R.id.other_amt);
        vOtherAmt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                attemptValueParse();
            }
        });

        // Must exist before the performClick below, because the click handler loops over this
        // array.
        mSelectors = new View[]{vFiveSelect, vTenSelect, vTwentySelect, vOtherSelect};

        vFiveSelect.setOnClickListener(makeItemClickListener(5));
        vTenSelect.setOnClickListener(makeItemClickListener(10));
        vTwentySelect.setOnClickListener(makeItemClickListener(20));
        vOtherSelect.setOnClickListener(makeOtherItemClickListener());

        // Preselects the five tile so vSelected and mValue ("5.00") are set before the user does
        // anything.
        vFiveSelect.performClick();

        super.onCreate(savedInstanceState);

        setActionBarTitle(getString(R.string.more_egift));
    }

    /**
     * Removes dollar signs before parsing, so "$12.5" becomes "12.50"; empty or non-numeric text
     * sets mValue to null.
     */
    public void attemptValueParse(){
        try {
            float val = Float.parseFloat(vOtherAmt.getText().toString().replace("$",""));
            mValue = String.format(Locale.US, "%.2f", val);
        } catch (NumberFormatException e){
            mValue = null;
        }
    }

    /**
     * Builds a single order group from nested maps and JSON: sender, recipient and message come
     * from the form, and one item takes its code and style code from the sale bundle. The whole
     * recipient name goes into firstName. The item value is the amount truncated to a whole
     * number, so "12.75" is sent as 12, while the mValue string passed alongside keeps the cents.
     */
    protected HashMap<String, Object> makeOrderItemGroups(Bundle b){
        final int groupNumber = 1;
        final String personalizedFrom = vFromName.getText().toString();
        final String personalizedTo = vToName.getText().toString();
        final String personalizedMessage = vMessage.getText().toString();
        final String recipient__firstName = vToName.getText().toString();
        final String recipient__email = vToEmail.getText().toString();
        final int orderItems__0__itemNumber=1;
        final String orderItems__0__code=b.getString("com.bravara.activity.more.utils.BUNDLE_ITEM_CONFIGS_CODE");
        final String orderItems__0__styleCode=b.getString("com.bravara.activity.more.utils.BUNDLE_ITEM_CONFIGS_STYLE_CODE");
        final int orderItems__0__quantity=1;
        final String orderItems__0__value=mValue;
        return new HashMap<String, Object>(){{
            put("groupNumber", groupNumber);
            put("personalizedFrom", personalizedFrom);
            put("personalizedTo", personalizedTo);
            put("personalizedMessage", personalizedMessage);
            put("recipient", new JSONObject(new HashMap<String, String>(){{
                put("firstName", recipient__firstName);
                put("email", recipient__email);
            }}));
            put("orderItems", new JSONArray(new ArrayList<JSONObject>(){{
                add(new JSONObject(new HashMap<String, Object>() {{
                    put("itemNumber", orderItems__0__itemNumber);
                    put("code", orderItems__0__code);
                    put("styleCode", orderItems__0__styleCode);
                    put("value", new Integer((int) Float.parseFloat(orderItems__0__value)));
                    put("quantity", orderItems__0__quantity);
                }}));
            }}));
        }};
    }

    /**
     * Stores the bundle first, because the price callback later reads mOrderBundle to build the
     * review intent.
     */
    public void calculatePrice(Bundle orderBundle, JalvivioLiaison.CalculatePriceListener listener){
        mOrderBundle=orderBundle;
        JalvivioLiaison.the(this).calculatePrice(makeOrderItemGroups(orderBundle), mValue, listener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The card number comes from the "card_number" extra written by CreditInputActivity; the
        // whole extras bundle is kept so its "creditInfo" can refill the card form on the next
        // visit.
        if (requestCode == ADD_CC_ACTIVITY && resultCode == Activity.RESULT_OK) {
            mCreditBundle=data.getExtras();
            mCreditCard = mCreditBundle.getString("card_number");
            // Shows only the last four characters of the card number, or all of a shorter one.
            vAddCCButton.setText("Credit Card: ************"+mCreditCard.substring(Math.max(0, mCreditCard.length()-4), mCreditCard.length()));
        } else if(requestCode == REVIEW_ACTIVITY && resultCode==10002){
            finish();
        }
    }

}
