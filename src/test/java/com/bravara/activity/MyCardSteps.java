/*
 * Static steps shared by the loyalty-card tests. Sign-in resets the CardAccountManager and
 * PxApiManager singletons, fills the card session, signs in through the API and saves the login,
 * so later screens see a signed-in user. The other steps follow started activities, wait for and
 * answer dialogs, pick menu items and read or set views. They all wait through await, which polls
 * a condition with app.run and fails with a dump of the current screen. open and loaded also move
 * app.current, which the click-by-text steps search.
 */
package com.bravara.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bravara.AppDriver;
import com.bravara.ScreenDump;
import com.bravara.model.CardAccountManager;
import com.bravara.model.PxApiManager;
import com.jalvivio.client.android.api.GuestAuthenticationFields;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Steps the loyalty-card tests share: signing in as the login screen does, screens and dialogs. */
public class MyCardSteps {

    /**
     * Only static steps; no instances.
     */
    private MyCardSteps() {
    }

    /** Signs in with the calls MyCardLoginActivity makes (after clearing the card session). */
    public static void signInOnly(AppDriver app, String username, String password) throws Exception {
        CardAccountManager card = CardAccountManager.getInstance();
        // The session is reset before any field is set, so the fields below are the ones the
        // sign-in uses and keeps.
        card.newInstance();
        PxApiManager.getInstance().resetApi();
        card.userName = username;
        // The same value serves as user name and email.
        card.email = username;
        card.password = password;
        GuestAuthenticationFields fields = new GuestAuthenticationFields();
        fields.setUsername(username);
        fields.setPassword(password);
        // The sign-in result is kept on the card session; a null result means the sign-in failed.
        card.pxAccountInformation = PxApiManager.getInstance().getApi().signIn(app.app,
                PxApiManager.getInstance().cardCode, fields);
        if (card.pxAccountInformation == null) {
            throw new AssertionError("sign-in of " + username + " failed");
        }
        // Reached only after a successful sign-in, so the preferences never hold a login that
        // failed.
        CardAccountManager.saveLoginToPreferences(app.app);
    }

    /** Signs in as the login screen does and opens the dashboard. */
    static MyCardLoggedInActivity signIn(AppDriver app, String username, String password) throws Exception {
        signInOnly(app, username, password);
        return app.start(MyCardLoggedInActivity.class);
    }

    /** Brings up the next activity the app starts, keeping its controller, and waits until it has loaded. */
    static <T extends Activity> ActivityController<T> open(final AppDriver app, Class<T> type) throws Exception {
        // A one-element array lets the anonymous Callable hand the intent back to this method.
        final Intent[] next = new Intent[1];
        app.run(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity takes the intent out of the queue, and the condition
                // holds once any activity has been started.
                next[0] = shadowOf(app.app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        // The class name in the intent's component must match the expected type; the message shows
        // whatever intent was started, or null.
        if (next[0] == null || !type.getName().equals(next[0].getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", the app started " + next[0]);
        }
        // setup() takes the activity through create, start, resume and becoming visible, and the
        // controller is returned so callers can drive its lifecycle later.
        ActivityController<T> controller = Robolectric.buildActivity(type, next[0]).setup();
        // Later lookups by text and the failure dump of await use this new screen.
        app.current = controller.get();
        loaded(app);
        return controller;
    }

    /** Waits while a "Loading..." dialog shows (the user cannot go on before it goes). */
    static void loaded(AppDriver app) throws Exception {
        app.settle();
        await(app, "still loading", new Callable<Boolean>() {
            public Boolean call() {
                // The condition holds only when no ProgressDialog among the shown dialogs is still
                // showing; dialogs already dismissed are passed over.
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d instanceof ProgressDialog && d.isShowing()) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Waits for a shown dialog whose message contains text. */
    static AlertDialog dialog(AppDriver app, final String text) throws Exception {
        final AlertDialog[] found = new AlertDialog[1];
        await(app, "no dialog with \"" + text + "\"", new Callable<Boolean>() {
            public Boolean call() {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    // ProgressDialog is a subclass of AlertDialog, so it is ruled out here. A null
                    // message becomes "null" through String.valueOf, and when several dialogs
                    // match, the last one wins.
                    if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
                            && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)) {
                        found[0] = (AlertDialog) d;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Presses the positive button of the dialog with text. */
    static void answer(AppDriver app, String text) throws Exception {
        // Waits for the dialog first, so the dialog may appear after the step that caused it.
        dialog(app, text).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Picks the item with this text in the shown list dialog (the dashboard's manage menu). */
    static void choose(AppDriver app, final String item) throws Exception {
        final AlertDialog[] menu = new AlertDialog[1];
        final int[] index = new int[1];
        await(app, "no menu with \"" + item + "\"", new Callable<Boolean>() {
            public Boolean call() {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    // Only a showing AlertDialog with a list view yields an adapter; for any other
                    // dialog the inner loop does not run.
                    ListAdapter items = d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getListView() != null
                            ? ((AlertDialog) d).getListView().getAdapter() : null;
                    for (int i = 0; items != null && i < items.getCount(); i++) {
                        // Items must match exactly, through String.valueOf; the last matching item
                        // in the last matching menu is picked.
                        if (item.equals(String.valueOf(items.getItem(i)))) {
                            menu[0] = (AlertDialog) d;
                            index[0] = i;
                        }
                    }
                }
                return menu[0] != null;
            }
        });
        // The shadow's clickOnItem runs the dialog's item listener for that position.
        shadowOf(menu[0]).clickOnItem(index[0]);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static void click(AppDriver app, String text) throws Exception {
        // Waits until a view with this text is shown on the current screen, then clicks it.
        app.waitForText(text).performClick();
    }

    static String text(Activity activity, int id) {
        // The view must be a TextView or one of its subclasses.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the app run until the condition holds; fails with the screen otherwise. */
    static void await(AppDriver app, String what, Callable<Boolean> condition) throws Exception {
        // run returns false when the condition never held; the message then carries a text dump of
        // the current screen.
        if (!app.run(condition)) {
            throw new AssertionError(what + "\n" + ScreenDump.text(app.current));
        }
    }
}
