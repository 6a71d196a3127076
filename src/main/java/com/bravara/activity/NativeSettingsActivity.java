/*
 * Builds a settings screen as a vertical list of inflated rows, each bound to an ISettingSelected
 * handler that opens a web page in SettingsModalActivity, opens a native activity, or asks to sign
 * out. The list is rebuilt on every resume, so the sign-in or sign-out row follows the login state
 * held by CardAccountManager. A ViewFlipper in the layout decides whether Back returns to its
 * first child or closes the screen.
 */
package com.bravara.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bravara.R;
import com.bravara.model.CardAccountManager;

public class NativeSettingsActivity extends BaseFragmentActivity {
    public static final String PRIVACY_PATH = "/TermsPrivacy";
    public static final String REAL_REWARDS_PATH = "/RealRewardsTerms";

    LinearLayout mSettingsLayout;
    WebView mSettingsWebView;
    ViewFlipper mWebViewFlipper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // find the views
        setContentView(R.layout.native_settings_activity);
        setActionBarTitle("SETTINGS");
        mSettingsLayout = (LinearLayout) findViewById(R.id.settings_layout);
        mSettingsWebView = (WebView) findViewById(R.id.webview);
        mWebViewFlipper = (ViewFlipper) findViewById(R.id.settings_flipper);
    }

    @Override
    public void onResume() {
        super.onResume();
        initialize();
    }

    /**
     * Runs from onResume, so the list is rebuilt whenever the screen comes back, for example after
     * the login screen; the rows are cleared first so repeated resumes do not stack duplicates.
     */
    protected void initialize() {
        // remove any pre-existing views
        mSettingsLayout.removeAllViews();

        // add the components
        String basePath = getString(R.string.bbmeat_app_base_url);
        // Web rows target the base URL string resource plus a path constant, e.g. base +
        // "/TermsPrivacy"; only the SIGN OUT row hides its arrow.
        addMenuItem(getString(R.string.settings_terms),
                showNonNativeActivityHandler(basePath + PRIVACY_PATH));
        addMenuItem(getString(R.string.settings_real_rewards),
                showNonNativeActivityHandler(basePath + REAL_REWARDS_PATH));
        if (isLoggedIn()) {
            addMenuItem("SIGN OUT", mSignOutSelection, false);
        } else {
            addMenuItem("SIGN IN", showNativeActivityHandler(FlavorQuestLoginActivity.class));
        }
    }

    /**
     * Logged in here means only that the shared CardAccountManager holds non-null account
     * information.
     */
    public boolean isLoggedIn() {
        return CardAccountManager.getInstance().pxAccountInformation != null;
    }

    public void addMenuItem(String name, ISettingSelected selectionHandler) {
        addMenuItem(name, selectionHandler, true);
    }

    /**
     * Rows are appended in call order; a null handler leaves the row without a click listener, and
     * showArrow false hides its arrow view.
     */
    public void addMenuItem(final String name, final ISettingSelected selectionHandler, boolean showArrow) {
        View menuItem = getLayoutInflater().inflate(R.layout.native_settings_row, null);
        TextView text = (TextView) menuItem.findViewById(R.id.text);
        text.setText(name);
        
        if (selectionHandler != null) {
            menuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectionHandler.onSettingSelected(NativeSettingsActivity.this, name);
                }
            });
        }
        
        if (!showArrow) {
            View arrow = menuItem.findViewById(R.id.arrow);
            arrow.setVisibility(View.GONE);
        }

        mSettingsLayout.addView(menuItem);
    }

    interface ISettingSelected {
        public void onSettingSelected(NativeSettingsActivity self, String name);
    }

    /**
     * On YES it removes the saved login from preferences, calls newInstance on the account manager
     * and closes the screen.
     */
    ISettingSelected mSignOutSelection = new ISettingSelected() {
        public void onSettingSelected(NativeSettingsActivity self, String name) {
            final NativeSettingsActivity finalActivity = self;
            AlertDialog dialog = new AlertDialog.Builder(NativeSettingsActivity.this)
                    .setMessage("Are you sure you want to sign out of your account?")
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            CardAccountManager.getInstance().deleteLoginFromPreferences(
                                    NativeSettingsActivity.this);
                            CardAccountManager.getInstance().newInstance();
                            finalActivity.finish();
                        }
                    }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        // Empty on purpose: the dialog closes by itself when a button is pressed.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).create();
            dialog.show();
        }
    };

    /**
     * Each call returns a new handler bound to one URL, which starts SettingsModalActivity with
     * the json field as a string plus that target.
     */
    public ISettingSelected showNonNativeActivityHandler(final String target) {
        return new ISettingSelected() {
            public void onSettingSelected(NativeSettingsActivity self, String name) {
                Intent i = new Intent(NativeSettingsActivity.this, SettingsModalActivity.class);
                i.putExtra("com.cysavio.meat.APP_MENU_JSON", json.toString());
                i.putExtra("target", target);
                startActivity(i);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        };
    }

    /**
     * Like the web handler but opens the given activity class and passes no target.
     */
    public ISettingSelected showNativeActivityHandler(final Class c) {
        return new ISettingSelected() {
            public void onSettingSelected(NativeSettingsActivity self, String name) {
                Intent i = new Intent(NativeSettingsActivity.this, c);
                i.putExtra("com.cysavio.meat.APP_MENU_JSON", json.toString());
                startActivity(i);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        };
    }

    @Override
    public void onBackPressed() {
        // Back first returns the flipper to child 0; only when child 0 is already showing does it
        // close the screen.
        if (mWebViewFlipper.getDisplayedChild() > 0) {
            setDisplayedChild(0);
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
    }

    public void setDisplayedChild(int child) {
        // The animation pair depends on the child showing before the switch, e.g. going from child
        // 1 back to 0 uses the push-right pair.
        if (mWebViewFlipper.getDisplayedChild() == 0) {
            mWebViewFlipper.setInAnimation(this, R.anim.push_left_in);
            mWebViewFlipper.setOutAnimation(this, R.anim.push_left_out);
        } else {
            mWebViewFlipper.setInAnimation(this, R.anim.push_right_in);
            mWebViewFlipper.setOutAnimation(this, R.anim.push_right_out);
        }

        mWebViewFlipper.setDisplayedChild(child);
    }
}
