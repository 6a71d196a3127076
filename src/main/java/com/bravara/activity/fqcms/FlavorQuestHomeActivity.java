/*
 * The host activity for the Flavor Quest screens. It keeps the stamp count and reward flags taken
 * from the cached account's balances and runs a back stack of fragments in R.id.fragment. It also
 * starts the card, rewards and settings activities. onResume tries a background login. A
 * successful login, or a RefreshPxTask started from the reload widget, calls updateStamps, which
 * rebuilds the fragment stack with fresh values. mStateSaved and mStampsPending put off that
 * rebuild while the instance state is saved, and onResume carries it out later.
 */
package com.bravara.activity.fqcms;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.cysavio.meat.WidgetBuilder;
import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BBProgressDialogManager;
import com.cysavio.toolkit.util.BasicUtil;
import com.google.gson.JsonParser;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.exception.PxException;
import com.bravara.R;
import com.bravara.activity.BaseFragmentActivity;
import com.bravara.activity.MainModalActivity;
import com.bravara.activity.MyCardBackActivity;
import com.bravara.activity.MyCardRewardLandingActivity;
import com.bravara.activity.NativeSettingsActivity;
import com.bravara.model.CardAccountManager;
import com.bravara.model.PxApiManager;
import com.bravara.utils.CardTabJsonManager;
import com.bravara.widgets.FlavorQuestReloadWidget;

import java.util.Date;

public class FlavorQuestHomeActivity extends BaseFragmentActivity implements FlavorQuestReloadWidget.ReloadListener {

    /**
     * Stamp and reward values are filled only by initRewards and keep their last values when no
     * account information exists.
     */
    protected int mStampCount;
    protected boolean mFiveReward;
    protected boolean mTenReward;

    FlavorQuestReloadWidget mReloadWidget;

    /**
     * True between onSaveInstanceState and the next onResume; fragment back-stack changes are put
     * off while it is set.
     */
    private boolean mStateSaved;
    /**
     * Marks an updateStamps call that was put off because state was saved; onResume carries it
     * out.
     */
    private boolean mStampsPending;

    /**
     * Sets the layout, then runs the superclass onCreate, then selects tab 0.
     */
    public void setContentViewWithDefaultLayout(Bundle savedInstanceState, int layoutRes) {
        super.setContentView(layoutRes);
        super.onCreate(savedInstanceState);

        setCurrentTab(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The cached tab JSON is the fallback; a valid JSON object in the "com.bb.json" intent
            // extra replaces it.
            json = CardTabJsonManager.getInstance().getJson();
        } catch (Exception e) {
            BBLog.e("Exception getting card tab json");
        }

        try {
            // If the extra is absent or can't be parsed, the exception is logged and json keeps
            // the cached value; the result is then written back to the manager.
            json = new JsonParser().parse(getIntent().getStringExtra("com.bb.json")).getAsJsonObject();
        } catch (Exception e) {
            BBLog.e("Exception getting tab json from intent");
        }

        CardTabJsonManager.getInstance().setJson(json);

        setContentViewWithDefaultLayout(savedInstanceState, R.layout.fqcms_home_activity);
        // Stamp values must be read before navigateLanding so that the screens built afterwards
        // see any account already cached.
        initRewards();
        setupActionBar();
        navigateLanding();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag before the pending check lets updateStamps change fragments now
        // instead of putting itself off again.
        mStateSaved = false;
        if (mStampsPending) {
            mStampsPending = false;
            updateStamps();
        }
        CardAccountManager.loadLoginFromPreferences(this);

        // attemptLogin makes a blocking account call, so it runs on a new thread, and all UI work
        // inside it goes through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                attemptLogin();
            }
        }).start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mStateSaved = true;
    }

    /**
     * Logged in means a non-empty user name and non-null cached account information; either one
     * alone returns false.
     */
    public boolean isLoggedIn() {
        if(!BasicUtil.empty(CardAccountManager.getInstance().userName)) {
            return null != CardAccountManager.getInstance().pxAccountInformation;
        }

        return false;
    }

    protected void attemptLogin() {
        // Does nothing when already logged in, so each resume triggers at most one account fetch,
        // and only while no account is cached.
        if(!isLoggedIn()) {
            AccountInformation info = null;
            boolean updated = false;
            CardAccountManager manager = CardAccountManager.getInstance();

            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BBProgressDialogManager.getInstance().show(FlavorQuestHomeActivity.this);
                    }
                });

                info = PxApiManager.getInstance().getApi().getAccountInformation(this);
                updated = info != null;
            }
            catch (PxException e) {
                BBLog.e("Jalvivio error getting account information.");
            }
            catch (Exception e) {
                BBLog.e("Generic error getting account information.");
            }
            finally {
                // Only a non-null result is stored, timestamped and persisted; on any exception
                // updated stays false and the cached state is left as it was.
                if(updated) {
                    manager.pxAccountInformation = info;
                    manager.lastAuth = System.currentTimeMillis();
                    CardAccountManager.saveLastAuthToPreferences(this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateStamps();
                        }
                    });
                }

                // The dismiss is posted in every case, success or failure, so the spinner shown
                // above always closes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BBProgressDialogManager.getInstance().dismiss();
                    }
                });
            }
        }
    }

    public void navigate(Fragment frag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Fragments are added on top rather than replaced, so earlier screens stay beneath and are
        // popped by back navigation.
        ft.add(R.id.fragment, frag);
        ft.addToBackStack(null);
        // commitAllowingStateLoss lets navigation run even after state is saved;
        // executePendingTransactions applies it at once, so the back-stack count read in
        // updateStamps is current.
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    public int getStampCount() {
        return mStampCount;
    }

    protected void setupActionBar() {
        ActionBar ab = this.getSupportActionBar();
        LinearLayout rightButtons = (LinearLayout) ab.getCustomView().findViewById(R.id.bbmeat_abs_rightmenu_buttons);

        mReloadWidget = new FlavorQuestReloadWidget(this);
        mReloadWidget.setReloadListener(this);

        ImageView settingsButton = new ImageView(this);
        settingsButton.setImageResource(R.drawable.settings);
        int dimension = WidgetBuilder.dpToPx(30, this);
        settingsButton.setLayoutParams(new ViewGroup.LayoutParams(dimension, dimension));
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNativeSettingsPage();
            }
        });

        rightButtons.addView(mReloadWidget);
        rightButtons.addView(settingsButton);
    }

    @Override
    public void onReloadRequested(FlavorQuestReloadWidget reloadWidget) {
        if (isLoggedIn()) {
            // A reload is started only if none is running; RefreshPxTask later calls setReloadDate
            // and updateStamps when it gets a new account.
            if (!reloadWidget.isReloading()) {
                mReloadWidget.startLoading();
                new RefreshPxTask().execute(this);
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.fqcms_login_refresh), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called by RefreshPxTask after a successful refresh to stop the spinner and show the refresh
     * time.
     */
    public void setReloadDate(Date date) {
        mReloadWidget.stopLoading();
        mReloadWidget.updateTime(date);
    }

    protected void updateStamps() {
        // Changing fragments after state is saved would be lost, so the update is recorded and
        // replayed in onResume.
        if (mStateSaved) {
            mStampsPending = true;
            return;
        }
        initRewards();

        FragmentManager fm = getSupportFragmentManager();
        int entryCount = fm.getBackStackEntryCount();
        // Pops every entry. Exactly one entry means only the landing page was open, so only it is
        // rebuilt. Any other count rebuilds landing plus passport, so the passport gets new
        // values: a stack of landing, passport and detail (3 entries) becomes landing and
        // passport.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (entryCount == 1) {
            navigateLanding();
        } else {
            navigateLanding();
            navigatePassport();
        }
    }

    protected void initRewards() {
        CardAccountManager cardManager = CardAccountManager.getInstance();
        AccountInformation info = cardManager.pxAccountInformation;
        if(info != null) {
            // When several balances share a wallet code, the last one wins; intValueExact throws
            // rather than truncating a value that doesn't fit exactly in an int.
            for(Balance balance : info.getPointBalances()) {
                if(balance.getWalletCode() == 15) {
                    mStampCount = balance.getBalance().intValueExact();
                }
            }
            
            for(Balance balance : info.getRewardBalances()) {
                if (balance.getWalletCode() == 16) {
                    // A reward flag is true when its wallet balance is at least 1; flags for
                    // wallet codes not found keep their previous values.
                    mFiveReward = balance.getBalance().intValueExact() >= 1;
                }

                if (balance.getWalletCode() == 17) {
                    mTenReward = balance.getBalance().intValueExact() >= 1;
                }
            }
        }
    }

    public void navigateLanding() {
        navigate(new FlavorQuestHomeFragment());
    }

    public void navigatePassport() {
        // Passes the current stamp fields as a snapshot; the passport won't see later changes
        // until updateStamps rebuilds it.
        navigate(FlavorQuestFragment.newInstance(mStampCount, mFiveReward, mTenReward));
    }

    public void navigateDetail(String detailUrl) {
        navigate(FlavorQuestFlavorDetailFragment.newInstance(detailUrl));
    }

    public void navigateRewards() {
        if (isLoggedIn()) {
            Intent intent = new Intent(this, MyCardRewardLandingActivity.class);
            // Each started activity gets the current tab JSON as a string under "com.bb.json", the
            // same key that onCreate reads.
            intent.putExtra("com.bb.json", json.toString());
            startActivity(intent);
            overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
        }
        else {
            Toast.makeText(this, this.getString(R.string.fqcms_login_rewards), Toast.LENGTH_SHORT).show();
        }

    }

    public void navigateScan() {
        if (isLoggedIn()) {
            Intent intent = new Intent(this, MyCardBackActivity.class);
            intent.putExtra("com.bb.json", json.toString());
            startActivity(intent);
            overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
        }
        else {
            Toast.makeText(this, this.getString(R.string.fqcms_login_pass), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void openNativeSettingsPage() {
        Intent intent = new Intent(this, NativeSettingsActivity.class);
        intent.putExtra("com.bb.json", json.toString());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);
    }

    /**
     * Opens the CMS-built Settings page.
     */
    public void openServerSettingsPage() {
        Intent intent = new Intent(this, MainModalActivity.class);
        intent.putExtra("com.bb.json", json.toString());
        intent.putExtra("target", "/Settings");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);
    }

}
