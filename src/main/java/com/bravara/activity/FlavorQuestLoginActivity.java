package com.bravara.activity;

/**
 * The settings screen's SIGN IN: the card login with no follow-up screen, so a successful login
 * saves, reports and returns to settings, which then shows SIGN OUT.
 */
public class FlavorQuestLoginActivity extends MyCardLoginActivity {

    public FlavorQuestLoginActivity() {
        mFollowUpActivityClass = null;
    }
}
