package com.bravara.activity.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.bravara.R;
import com.bravara.activity.BaseFragmentActivity;
import com.bravara.activity.more.utils.JalvivioLiaison;

import java.io.Serializable;

public class CreditInputActivity extends BaseFragmentActivity implements View.OnClickListener {

    EditText vName;
    EditText vAddressOne;
    EditText vAddressTwo;
    EditText vCity;
    Spinner vStateSpinner;
    EditText vZip;

    EditText vCardNumber;
    EditText vExpMonth;
    EditText vExpYear;
    EditText vCVV;

    Spinner vCardTypeSpinner;
    CheckBox vSaveCheck;

    View vSubmit;

    /**
     * Serializable snapshot of the form, so it can travel as an intent extra and later be written
     * back into a fresh instance of this screen. Spinner choices are stored as the selected item's
     * text, not its index.
     */
    public static class CreditInfo implements Serializable {
        public String name;
        public String CVV;
        public String addressOne;
        public String addressTwo;
        public String cardNumber;
        public String cardType;
        public String city;
        public String expMonth;
        public String expYear;
        public String state;
        public boolean saveCard;
        public String zip;

        public void populateFromActivity(CreditInputActivity cia){
            name = cia.vName.getText().toString();
            addressOne = cia.vAddressOne.getText().toString();
            addressTwo = cia.vAddressTwo.getText().toString();
            city = cia.vCity.getText().toString();
            zip = cia.vZip.getText().toString();
            cardNumber = cia.vCardNumber.getText().toString();
            expMonth = cia.vExpMonth.getText().toString();
            expYear = cia.vExpYear.getText().toString();
            CVV = cia.vCVV.getText().toString();
            state = cia.vStateSpinner.getSelectedItem().toString();
            cardType = cia.vCardTypeSpinner.getSelectedItem().toString();
            saveCard = cia.vSaveCheck.isChecked();
        }

        /**
         * Finds the index of a stored spinner text; the spinner's adapter must be an ArrayAdapter
         * of strings or the cast fails, and getPosition returns -1 for text the adapter does not
         * hold.
         */
        protected int posOfItem(Spinner s, String item){
            ArrayAdapter<String> aa = (ArrayAdapter<String>)s.getAdapter ();
            return aa.getPosition(item);
        }

        /**
         * Inverse of populateFromActivity: writes the stored strings back into the views and
         * reselects each spinner by matching its stored text against the adapter's items.
         */
        public void populateActivityFrom(CreditInputActivity cia){
            cia.vName.setText(name);
            cia.vAddressOne.setText(addressOne);
            cia.vAddressTwo.setText(addressTwo);
            cia.vCity.setText(city);
            cia.vZip.setText(zip);
            cia.vCardNumber.setText(cardNumber);
            cia.vExpMonth.setText(expMonth);
            cia.vExpYear.setText(expYear);
            cia.vCVV.setText(CVV);
            cia.vStateSpinner.setSelection(posOfItem(cia.vStateSpinner, state));
            cia.vCardTypeSpinner.setSelection(posOfItem(cia.vCardTypeSpinner, cardType));
            cia.vSaveCheck.setChecked(saveCard);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.more_addcreditcard);
        super.onCreate(savedInstanceState);

        vName = (EditText) findViewById(R.id.name);
        vAddressOne = (EditText) findViewById(R.id.address_one);
        vAddressTwo = (EditText) findViewById(R.id.address_two);
        vCity = (EditText) findViewById(R.id.city);
        vZip = (EditText) findViewById(R.id.zip);
        vCardNumber = (EditText) findViewById(R.id.card_number);
        vExpMonth = (EditText) findViewById(R.id.expiration_month);
        vExpYear = (EditText) findViewById(R.id.expiration_year);
        vCVV = (EditText) findViewById(R.id.card_cvv);
        vStateSpinner = (Spinner) findViewById(R.id.state);
        vCardTypeSpinner = (Spinner) findViewById(R.id.card_type);
        vSaveCheck = (CheckBox) findViewById(R.id.save_card);
        vSubmit = findViewById(R.id.submit);
        vSubmit.setOnClickListener(this);

        // Present when the caller reopens the form to edit a card entered earlier; on a first
        // visit there is no such extra and this is null.
        CreditInfo creditInfo = (CreditInfo)getIntent().getSerializableExtra("info");

        // A passed CreditInfo takes priority, and the account profile is used only for a logged-in
        // user.
        if(creditInfo != null){
            creditInfo.populateActivityFrom(this);
        } else if(JalvivioLiaison.the(this).isLoggedIn()){
            String name = JalvivioLiaison.the(this).getUserInformation().getFirstName();
            String lastName = JalvivioLiaison.the(this).getUserInformation().getLastName();
            String city = JalvivioLiaison.the(this).getUserInformation().getCity();
            JalvivioLiaison.the(this).getUserInformation().getStateProvince();
            String zip = JalvivioLiaison.the(this).getUserInformation().getPostalCode();

            // Profile data is applied all or nothing: if any of first name, last name, city or
            // postal code is empty, no field is prefilled; otherwise the name field gets the first
            // and last name joined by one space.
            if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(city) && !TextUtils.isEmpty(zip)){
                vName.setText(name + " "+lastName);
                vCity.setText(city);
                vZip.setText(zip);
            }
        }
    }

    /**
     * Every listed field must be non-empty; the second address line is not in the list, so it is
     * optional, and the save-card flag is not checked. Any empty field shows one dialog and
     * returns false, leaving the user on the form.
     */
    protected boolean verify(CreditInfo creditInfo){
        boolean verified = true;
        boolean takeAction=false;
        for(String val : new String[]{creditInfo.name, creditInfo.addressOne, creditInfo.city, creditInfo.zip, creditInfo.cardNumber, creditInfo.expMonth, creditInfo.expYear, creditInfo.CVV, creditInfo.state, creditInfo.cardType}){
            if(val.isEmpty()){
                takeAction=true;
            }
        }
        if(takeAction){
            new AlertDialog.Builder(this)
                    .setTitle("Please Correct Errors.")
                    .setMessage("Make sure all fields are filled in.")
                    .setPositiveButton("Ok", null)
                    .show();
        }
        return verified && !takeAction;
    }

    /**
     * Stores one view's current value under tag: text for an EditText, the selected item's text
     * for a Spinner, a boolean for a CheckBox; any other view type adds nothing.
     */
    public void addAsExtra(String tag, View v, Intent i){
        if(v instanceof EditText){
            i.putExtra(tag, ((EditText) v).getText().toString());
        } else if(v instanceof Spinner){
            i.putExtra(tag, ((Spinner) v).getSelectedItem().toString());
        } else if(v instanceof CheckBox){
            i.putExtra(tag, ((CheckBox)v).isChecked());
        }
    }

    @Override
    public void onClick(View v) {
        if(v == vSubmit){
            Intent result = new Intent();

            // These extras are written before verification, and the intent is simply dropped if
            // verify fails. The caller reads "card_number" from them, while the save-card flag
            // travels only inside the CreditInfo below.
            addAsExtra("name",vName,result);
            addAsExtra("address_one",vAddressOne,result);
            addAsExtra("address_two",vAddressTwo,result);
            addAsExtra("city",vCity,result);

            addAsExtra("state",vStateSpinner,result);
            addAsExtra("zip",vZip,result);

            addAsExtra("card_number",vCardNumber,result);
            addAsExtra("expMonth",vExpMonth,result);
            addAsExtra("expYear",vExpYear,result);
            addAsExtra("CCV",vCVV,result);

            addAsExtra("cardType",vCardTypeSpinner,result);

            CreditInfo creditInfo = new CreditInfo();
            creditInfo.populateFromActivity(this);

            // On success the result carries both the flat extras and the whole CreditInfo under
            // "creditInfo", which the caller can pass back as "info" to refill this form.
            if(verify(creditInfo)) {

                result.putExtra("creditInfo", creditInfo);

                setResult(Activity.RESULT_OK, result);

                finish();
            }
        }
    }
}
