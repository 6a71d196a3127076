/*
 * Decodes action kinds from the "type" field of JSON action definitions and carries out an action
 * described by a Bundle of options. Callers read the kind with fromJson or getFromLabel and store
 * it, with an ActionMethodTypes sub-kind, under AppConstants.ACTION_TYPE and ACTION_METHOD_TYPE.
 * executeAction reads both back and hands the work to the BaseMeatActivity it is given. Depending
 * on the kind, that means a server request, a widget event, a change to the fragment back stack, a
 * new activity or intent, or bundles appended to the shared static BaseMeatActivity.actionQueue.
 */
package com.cysavio.meat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.cysavio.meat.fragments.AppExitDialogFragment;
import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BasicUtil;
import com.ebay.redlasersdk.RedLaserExtras;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public enum ActionType {
    SEQUENCE("sequence"), 
    NAVIGATION("navigation"), 
    SUBMIT("submit"), 
    UPDATE("update"), 
    SCAN("scan"),
    CALL("call"),
    APPEND("append"),
    TAB_BAR("tabBar"),
    NAV_BAR("navBar"),
    SHARE("share"),
    CUSTOM("custom"),
    
    /** Any value that is not in this list **/
    UNKNOWN("com.bbmeat.framework.unkowntype");
    
    private final String tag;
    
    /**
     * Filled once when the enum class initializes; the constants already exist by then, so every
     * one, UNKNOWN included, is registered under its exact JSON tag.
     */
    private static final Map<String, ActionType> lookupTag = new HashMap<String, ActionType>();
    static {
        for (ActionType e : EnumSet.allOf(ActionType.class)) {
            lookupTag.put(e.tag, e);
        }
    }
    
    private ActionType(String tag) {
        this.tag = tag;
    }

    /**
     * Gets the Enum from the Actual JSON Object
     */
    public static ActionType fromJson(JsonObject json) {
        // Never returns null: a missing "type", an empty string, or a tag with no matching
        // constant all give UNKNOWN. A "type" holding a JSON object makes Gson's getAsString throw
        // instead.
        final ActionType at;
        if (!json.has("type")) {
            at = UNKNOWN;
        } else {
            final String method = json.get("type").getAsString();
            if (BasicUtil.empty(method)) {
                at = UNKNOWN;
            } else {
                at = getFromLabel(method);
                if (at == null) {
                    return UNKNOWN;
                } else {
                    return at;
                }
            }
        }
        return at;
    }
    
    /**
     * Gets the Enum from the text label embedded in the JSON
     */
    public static ActionType getFromLabel(String tag) {
        // Exact, case-sensitive match that returns null rather than UNKNOWN for an unrecognized
        // tag, so callers must handle null; "tabBar" gives TAB_BAR but "tabbar" gives null.
        return lookupTag.get(tag);
    }
    
    
    /**
     * Gets the action type from the Bundle
     * 
     * @param bundle
     * @return the action type, or null if there wasn't one
     */
    public static ActionType getFromBundle(Bundle bundle) {
        // An absent key gives null; a present value is cast, so anything but an ActionType stored
        // under that key throws ClassCastException.
        if (!bundle.containsKey(AppConstants.ACTION_TYPE))
            return null;
        return (ActionType) bundle.getSerializable(AppConstants.ACTION_TYPE);
    }
    
    /**
     * Executes the action described by the given options; defaults to NAVIGATION when no type is set.
     * 
     * @param actionOpts
     * @param meatActivity
     */
    public static void executeAction(Bundle actionOpts, BaseMeatActivity meatActivity) {
        // A bundle with no ACTION_TYPE is treated as NAVIGATION, so one carrying only a method
        // type and its options still navigates.
        ActionType action = getFromBundle(actionOpts);
        if (action == null)
            action = ActionType.NAVIGATION;
        switch (action) {
            case SEQUENCE:
                
                // "actions" holds a JSON array string; each element must be a JSON object and
                // becomes its own options Bundle through WidgetBuilder.processActionOptions.
                // Nothing runs here: the bundles are only appended to the queue in array order. A
                // missing key or a non-array value does nothing.
                if (actionOpts.containsKey("actions")) {
                    JsonParser jp = new JsonParser();
                    JsonElement actions = jp.parse(actionOpts.getString("actions"));
                    ArrayList<Bundle> actionList = new ArrayList<Bundle>();
                    if (actions.isJsonArray()) {
                        JsonArray actionArray = actions.getAsJsonArray();
                        Iterator<JsonElement> aItr = actionArray.iterator();
                        while (aItr.hasNext()) {
                            JsonElement je = aItr.next();
                            
                            Bundle b = WidgetBuilder.processActionOptions(je.getAsJsonObject());
                            actionList.add(b);
                            
                        }
                        
                        // we know this is a list of bundles that represent actions, so queue them on the activity's actionQueue
                        BaseMeatActivity.actionQueue.addAll(actionList);
                        return;
                    }
                    
                }

                return;
            case NAVIGATION:
                // Without a method type a NAVIGATION action does nothing; the cast assumes the
                // stored value is an ActionMethodTypes.
                if (actionOpts.containsKey(AppConstants.ACTION_METHOD_TYPE)) {
                    switch ((ActionMethodTypes) actionOpts.getSerializable(AppConstants.ACTION_METHOD_TYPE)) {
                        case PUSH:
                            // Sources are tried in a fixed order: an inline "pageDefinition"
                            // string, then a "target" URL, then a "page" string, and only the
                            // first key present is used. Page-building exceptions are printed and
                            // swallowed, so they never reach the caller.
                            if (actionOpts.containsKey("pageDefinition")) {
                                try {
                                    WidgetBuilder.processPage(meatActivity, actionOpts.getString("pageDefinition"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return;
                            } else if (actionOpts.containsKey("target")) {
                                // An empty target does nothing. With "external" set to true the
                                // options go to handleWebView; otherwise the target is fetched
                                // through sendServerRequest with the whole options bundle.
                                if (!BasicUtil.empty(actionOpts.getString("target"))) {
                                    if (actionOpts.containsKey("external") && actionOpts.getBoolean("external")) {
                                        meatActivity.handleWebView(actionOpts);
                                    } else {
                                        meatActivity.sendServerRequest(actionOpts.getString("target"), actionOpts);
                                    }
                                }
                                return;
                            } else if (actionOpts.containsKey("page")) {
                                try {
                                    WidgetBuilder.processPage(meatActivity, actionOpts.getString("page"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case MODAL:
                            // The modal activity class is named in a string resource and loaded by
                            // reflection. It receives the app menu JSON plus every entry of
                            // actionOpts as extras and starts with request code 1; its slide-in-up
                            // animation pairs with the slide-out-down used by DISMISS. An
                            // unloadable class is reported by toast and log, an empty name only by
                            // log.
                            String modalClassName = meatActivity.getString(R.string.bbmeat_app_modal_activity);
                            if (modalClassName != null && modalClassName.length() != 0) {
                                Class<?> modalActivityClass = null;
                                try {
                                    modalActivityClass = Class.forName(modalClassName);
                                    Intent intent = new Intent(meatActivity, modalActivityClass);
                                    intent.putExtra(AppConstants.APP_MENU_JSON, meatActivity.appMenuJson);
                                    intent.putExtras(actionOpts);
                                    meatActivity.startActivityForResult(intent, 1);
                                    meatActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);
                                    
                                } catch (ClassNotFoundException e) {
                                    String msg = "YOU MUST SUPPLY A FULLY QUALIFIED MAIN ACTIVITY CLASS in String resource 'bbmeat_app_modal_activity'!";
                                    Toast.makeText(meatActivity, msg, Toast.LENGTH_LONG).show();
                                    BBLog.e(msg);
                                    return;
                                }
                            } else {
                                BBLog.e("MODAL navigation in JSON but no ModalMeatActivity defined in resources via R.string.bbmeat_app_modal_activity. Must change one or the other.");
                            }
                            
                            break;
                        case DISMISS:
                            // Only a ModalMeatActivity may dismiss itself; it finishes with
                            // RESULT_OK, the result the activity that launched it through MODAL
                            // gets back for request code 1.
                            if (meatActivity instanceof ModalMeatActivity) {
                                meatActivity.setResult(Activity.RESULT_OK);
                                meatActivity.finish();
                                meatActivity.overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
                            } else {
                                BBLog.e("Attempted to DISMISS a non-modal MeatActivity, don't do that.");
                            }
                            break;
                        case RELOAD:
                            // NAVIGATION_RELOAD is set on the caller's own bundle before it is
                            // sent with the request. A non-empty "target" is requested; otherwise
                            // the current page's own URL is requested again. With no current page
                            // nothing happens.
                            if (meatActivity.getCurrentPage() != null) {
                                actionOpts.putBoolean(AppConstants.NAVIGATION_RELOAD, true);
                                
                                if (!BasicUtil.empty(actionOpts.getString("target"))) {
                                    meatActivity.sendServerRequest(actionOpts.getString("target"), actionOpts);
                                } else {
                                    meatActivity.sendServerRequest(meatActivity.getCurrentPage().getPageURL(meatActivity), actionOpts);
                                }
                            }
                            break;
                        case POP:
                            // With one or no entries left, a pop would leave no page, so a modal
                            // activity finishes and any other shows AppExitDialogFragment instead.
                            // Example: with three pushed pages the count is 3 and the top one is
                            // popped; at a count of 1 the dialog appears.
                            if (meatActivity.getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                                if (meatActivity instanceof ModalMeatActivity) {
                                    meatActivity.finish();
                                } else {
                                    AppExitDialogFragment appExitDialogFragment = new AppExitDialogFragment();
                                    appExitDialogFragment.show(meatActivity.getSupportFragmentManager(), "appExitDialog");
                                }
                            } else {
                                meatActivity.getSupportFragmentManager().popBackStack();
                            }
                            break;
                        case POP_ROOT:
                            // The null and count checks make POP_ROOT a no-op on an empty back
                            // stack, where getBackStackEntryAt(0) would throw.
                            FragmentManager fm = meatActivity.getSupportFragmentManager();
                            if (fm != null && fm.getBackStackEntryCount() > 0) {
                                // Pops every entry above the first one, which holds the root
                                // page.
                                fm.popBackStack(fm.getBackStackEntryAt(0).getId(), 0);
                            }
                            break;
                        case TAB:
                            BBLog.w("Action--->TAB ... NOT YET IMPLEMENTED");
                            break;
                        default:
                            BBLog.e("Action--->UNKNOWN: " + actionOpts.get(AppConstants.ACTION_METHOD_TYPE));
                            break;
                    }
                }
                break;
            case SUBMIT:
                // The keyboard is hidden first using the current page view's window token, which
                // is null when that view is not attached to a window, so hiding is then skipped.
                // The form is then submitted indirectly: handleWidgetEvent gets a fresh bundle
                // whose only entry, "submitForm", holds the "target" value.
                IBinder token = meatActivity.getCurrentPage().getView().getWindowToken();
                if (token != null) {
                    InputMethodManager imm = (InputMethodManager) meatActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(token, 0);
                }

                Bundle widgetOpts = new Bundle();
                widgetOpts.putString("submitForm", actionOpts.getString("target"));
                meatActivity.handleWidgetEvent(widgetOpts);
                
                break;
            case UPDATE:
                BBLog.d("Action--->UPDATE");
                // getSerializable returns null for both a missing key and a stored null, so either
                // case is logged and skipped before the cast below.
                if (actionOpts.getSerializable(AppConstants.ACTION_METHOD_TYPE) == null) {
                    BBLog.e("Action--->UPDATE with no method type");
                    break;
                }
                switch ((ActionMethodTypes) actionOpts.getSerializable(AppConstants.ACTION_METHOD_TYPE)) {
                    case PAGE:
                        break;
                    case WIDGET:
                        // The "widgets" string is forwarded under the key "widgetsToUpdate";
                        // without "widgets" nothing happens.
                        if (actionOpts.containsKey("widgets")) {
                            Bundle b = new Bundle();
                            b.putString("widgetsToUpdate", actionOpts.getString("widgets"));
                            meatActivity.handleWidgetEvent(b);
                        }
                        break;
                    default:
                        BBLog.e("Action--->UNKNOWN: " + actionOpts.get(AppConstants.ACTION_METHOD_TYPE));
                        break;
                }
                break;
            case CALL:
                if (actionOpts.containsKey("phoneNumber")) {
                    // ACTION_DIAL opens the dialer with the number filled in rather than placing
                    // the call. Only hyphens are removed: "555-123-4567" becomes "tel:5551234567",
                    // while spaces or parentheses stay.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + actionOpts.getString("phoneNumber").replace("-", "")));
                    meatActivity.startActivity(intent);
                    return;
                }
                break;
            case SCAN:
                RedLaserExtras.RLScannerReadyState readyState = RedLaserExtras.checkReadyStatus(meatActivity);
                // ScanActivity starts with request code 9001 only when the RedLaser SDK reports an
                // evaluation or licensed ready state; any other state is ignored without a
                // message.
                if ((readyState == RedLaserExtras.RLScannerReadyState.EvalModeReady) || (readyState == RedLaserExtras.RLScannerReadyState.LicensedModeReady)) {
                    Intent intent = new Intent(meatActivity, ScanActivity.class);
                    meatActivity.startActivityForResult(intent, 9001);
                    
                }
                break;
            case APPEND:
                BBLog.d("Action--->APPEND");

                if (actionOpts == null) {
                    BBLog.e("PUSH action with NO action options sent, no idea how to handle that.");
                    return;
                } else {
                    // The options bundle is not sent here: the target is requested as a COMPONENT
                    // request, and an absent or empty target does nothing.
                    if (actionOpts.containsKey("target")) {
                        if (!BasicUtil.empty(actionOpts.getString("target"))) {
                            meatActivity.sendServerRequest(actionOpts.getString("target"), HttpClientActivity.RequestType.COMPONENT);
                        }
                    }
                }

                break;

            case TAB_BAR:
                break;
            case NAV_BAR:
                break;

            case SHARE:
                // Plain-text share through a system chooser titled "Share"; without "shareText"
                // the chooser still opens, with no text attached.
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                if (actionOpts.containsKey("shareText")) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, actionOpts.getString("shareText"));
                }

                meatActivity.startActivity(Intent.createChooser(shareIntent, "Share"));

                break;

            case CUSTOM:
                BBLog.d("HANDLING CUSTOM ACTION: " + actionOpts);
                // Option keys are passed through untouched; what a custom action does is left to
                // the activity's handleCustomAction.
                meatActivity.handleCustomAction(actionOpts);
                break;
            default:
                // Reached for UNKNOWN, which fromJson returns for any unrecognized tag; the action
                // is logged and skipped.
                BBLog.e("Action--->UNKNOWN: " + actionOpts.get(AppConstants.ACTION_TYPE));
                break;
        }
    }
    
}
