/*
 * Entry screen of the card tab. It takes the tab's JSON from the launching intent, or else keeps
 * the copy held by CardTabJsonManager, and stores the result back there for the other card screens
 * to read. On each resume it reloads the saved login, and if a user name is present it replaces
 * itself with MyCardLoggedInActivity. Button handlers route to learn-more, Facebook linking,
 * login, registration or the logged-in screen, and analytics calls wrap start, stop and some of
 * the actions.
 */
package com.bravara.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.cysavio.meat.BBAnalytics;
import com.cysavio.meat.fragments.AppExitDialogFragment;
import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BasicUtil;
import com.google.gson.JsonParser;
import com.bravara.R;
import com.bravara.model.CardAccountManager;
import com.bravara.utils.CardTabJsonManager;

public class MyCardHomeActivity extends BaseFragmentActivity {

    TextView currentBalanceText;
    TextView currentOuncesText;
    TextView currentPerksText;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            json = CardTabJsonManager.getInstance().getJson();
        } catch (Exception e) {
            BBLog.e("Exception getting card tab json");
        }
        
        // The intent extra takes precedence; if it is missing or is not a JSON object, the parse
        // throws and json keeps the manager's value.
        try {
            json = new JsonParser().parse(getIntent().getStringExtra("com.bb.json")).getAsJsonObject();
        } catch (Exception e) {
            BBLog.e("Exception getting tab json from intent");
        }

        CardTabJsonManager.getInstance().setJson(json);

        setContentView(R.layout.mycard_home_activity);
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();

        TextView headerTitle = (TextView) ab.getCustomView().findViewById(R.id.bbmeat_abs_title_text);
        headerTitle.setText("MY CARD");
        // The title text is set but hidden, so the bar shows without a visible heading.
        headerTitle.setVisibility(View.INVISIBLE);

        ab.show();
        BBAnalytics.getInstance(getApplication()).trackPageView();

        this.setCurrentTab(MY_CARD_TAB_NUMBER);
    }

    @Override
    protected void onStop() {
        BBAnalytics.getInstance(getApplication()).activityStop(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        BBAnalytics.getInstance(getApplication()).activityStart(this);
        super.onStart();
    }

    @Override
    public void onResume() {

        CardAccountManager.loadLoginFromPreferences(this);

        // Finishing after the start keeps this screen off the back stack once a login exists.
        if (!BasicUtil.empty(CardAccountManager.getInstance().userName)) {
            Intent i = new Intent(this, MyCardLoggedInActivity.class);
            startActivity(i);
            finish();
        }

        super.onResume();
    }

    /** Sent when the user presses the back button */
    @Override
    public void onBackPressed() {
        // Back asks for confirmation through the exit dialog instead of closing the activity.
        AppExitDialogFragment appExitDialogFragment = new AppExitDialogFragment();
        appExitDialogFragment.show(getSupportFragmentManager(), "appExitDialog");
    }

    public void learnMorePressed(View v) {
        BBAnalytics.getInstance(getApplication()).sendEvent("Action_LearnMore");
        Intent i = new Intent(this, MyCardLearnMoreActivity.class);
        startActivity(i);
    }
    
    public void loginFacebookPressed(View v) {
        Intent i = new Intent(this, FacebookLink.class);
        i.putExtra("card_connect", true);
        startActivity(i);
    }

    public void loginPressed(View v) {

        // Unlike onResume, this does not finish the current screen, so back returns here.
        if (!BasicUtil.empty(CardAccountManager.getInstance().userName)) {
            Intent i = new Intent(this, MyCardLoggedInActivity.class);
            startActivity(i);
        } else {
            Intent i = new Intent(this, MyCardLoginActivity.class);
            startActivity(i);
        }
    }

    public void registerLaterPressed(View v) {
        BBAnalytics.getInstance(getApplication()).sendEvent("Action_RegisterLater");
        // Goes to the logged-in screen even when no user name is stored.
        Intent i = new Intent(this, MyCardLoggedInActivity.class);
        startActivity(i);
    }

    public void createAccountPressed(View v) {
        Intent i = new Intent(this, RegistrationExistingCardActivity.class);
        startActivity(i);
    }
}
