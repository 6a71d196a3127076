/*
 * Turns JSON page definitions from the server into Android views and wires them to the hosting
 * BaseMeatActivity. processJson parses the page text and createPage turns it into a Page model of
 * forms, anchors and sections. A PageFragment is then added, reloaded or updated on the UI thread.
 * Widgets are built through build, which dispatches on BaseWidgetType to one builder per widget
 * kind; nested widgets go back through the activity's handleCreateView. Widget state lives in view
 * tags: R.id.widget_data_value and widget_data_label hold a widget's value, widget_pagenav_data
 * holds the Bundle an action click carries, and bbmeat_action_item holds the click chain that
 * processAction grows. Nav bar buttons and app menus are built from the same JSON vocabulary, with
 * sizes and margins given in dp and converted by dpToPx.
 */
package com.cysavio.meat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.cysavio.meat.components.BBImageView;
import com.cysavio.meat.components.DefaultPagerAdapter;
import com.cysavio.meat.components.MultipleOnClickListener;
import com.cysavio.meat.fragments.PageFragment;
import com.cysavio.meat.model.Form;
import com.cysavio.meat.model.FormField;
import com.cysavio.meat.model.Page;
import com.cysavio.meat.model.Rows;
import com.cysavio.meat.model.Section;
import com.cysavio.meat.model.Selector;
import com.cysavio.meat.model.reviews.RatingDetail;
import com.cysavio.meat.model.reviews.ReviewDetail;
import com.cysavio.meat.model.reviews.ReviewSummary;
import com.cysavio.meat.utils.MeatUtils;
import com.cysavio.toolkit.api.BBStringCallable;
import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BasicUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.slidingmenu.lib.SlidingMenu;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds only static builders and helpers, and the private constructor blocks instances. Builders
 * inflate their bbmeat layouts with attachToRoot false, so the parent only supplies layout params
 * and the caller adds the returned view itself.
 */
public class WidgetBuilder {

    /**
     * Dispatches on the type that BaseWidgetType.fromJson reads from the JSON. A null type returns
     * null instead of throwing, while an enum value with no case here throws. Builders may
     * themselves return null, for example a search field without 'id' or 'submitForm', so callers
     * must handle a null view.
     */
    @SuppressWarnings("deprecation")
    /**
     * Build a view for a JSON definition
     * @param meat_activity activity running the request
     * @param layout parent layout
     * @param json JSON for the view
     * @return View object for the JSON definition
     * @throws Exception
     */
    public static View build(BaseMeatActivity meat_activity, ViewGroup layout, JsonObject json) throws Exception {
        View result = null;
        BaseWidgetType widget_type = BaseWidgetType.fromJson(json);
        if (widget_type == null) {
            return result;
        }

        switch(widget_type) {
            case PRODUCT_ITEM:
                result = buildProductItem(meat_activity, layout, json);
                break;
            case REVIEW_SUMMARY:
                result = buildReviewSummary(meat_activity, layout, json);
                break;
            case REVIEW:
                result = buildReviewDetail(meat_activity, layout, json);
                break;
            case COLLECTION:
                result = buildCollection(meat_activity, layout, json);
                break;
            case BUTTON:
                result = buildButton(meat_activity, layout, json);
                break;
            case IMAGE:
                result = buildImage(meat_activity, layout, json);
                break;
            case SUB_IMAGE:
                result = buildSubImage(meat_activity, layout, json);
                break;
            case GRID:
                result = buildGrid(meat_activity, layout, json);
                break;
            case CAROUSEL:
                result = buildCarousel(meat_activity, layout, json);
                break;
            case CATEGORY:
                result = buildCategory(meat_activity, layout, json);
                break;
            case COLOR:
                result = buildColor(meat_activity, layout, json);
                break;
            case CART_ITEM:
                result = buildCartItem(meat_activity, layout, json);
                break;
            case CART_TOTAL:
                result = buildCartTotal(meat_activity, layout, json);
                break;
            case STORE_ITEM:
                result = buildStoreItem(meat_activity, layout, json);
                break;
            case STORE_DETAIL:
                result = buildStoreDetail(meat_activity, layout, json);
                break;
            case SEARCH_FIELD:
                result = buildSearchField(meat_activity, layout, json);
                break;
            case PRODUCT_DETAIL_ROW:
                result = buildProductDetailRow(meat_activity, layout, json);
                break;
            case PDP_CAROUSEL:
                result = buildPDPCarousel(meat_activity, layout, json);
                break;
            case TEXT_BLOCK:
                result = buildTextBlock(meat_activity, layout, json);
                break;
            case SELECT:
                result = buildSelect(meat_activity, layout, json);
                break;
            case SELECT_ITEM:
                result = buildSelectItem(meat_activity, layout, json);
                break;
            case OPTION:
                result = buildOption(meat_activity, layout, json);
                break;
            case BASE_TRIGGER:
                result = buildBaseTrigger(meat_activity, layout, json);
                break;
            case PRODUCT_SUMMARY:
                result = buildProductSummary(meat_activity, layout, json);
                break;
            case QUANTITY_SELECT:
                result = buildQuantitySelect(meat_activity, layout, json);
                break;
            case CHECKBOX:
                result = buildCheckbox(meat_activity, layout, json);
                break;
            case TEXT_FIELD:
                result = buildTextField(meat_activity, layout, json);
                break;
            default:
                // Reached only for BaseWidgetType values that have no case above, so adding a new
                // enum value also needs a case here.
                throw new Exception("Defined but unimplemented widget type.");

        }

        return result;
    }

    /**
     * Re-renders a widget that was already built, using new JSON. The widget kind comes from the
     * Integer tag under R.id.bbmeat_widget_type, and in this code only buildSelect sets that tag,
     * so only selects can be updated. Anything else is logged and left unchanged.
     */
    public static void updateWidget(BaseMeatActivity ma, ViewGroup vg, View view_to_update, JsonObject update_json) throws Exception {
        Integer wt_id = (Integer)view_to_update.getTag(R.id.bbmeat_widget_type);
        if (wt_id == null) {
            BBLog.e("Asked to update a widget that has no type, no idea how to process it.  setTag(R.id.bbmeat_widget_type, ??) to fix.");
        }
        else if (wt_id == R.id.bbmeat_wt_select) {
            updateSelect(ma, vg, view_to_update, update_json);
        }
        else {
            BBLog.e("Provided widget type that I don't know how to update, missing implementation: " + wt_id);
        }
    }

    /**
     * Builds an input field that keeps its typed text in the R.id.widget_data_value tag, in step
     * with what the user sees.
     */
    static View buildTextField(final BaseMeatActivity meat_activity, ViewGroup layout,
            JsonObject json) throws Exception {
        View result;

        EditText textField = null;
        // Only 'secure': true selects the password-style layout; any other value, or no key at
        // all, falls through to the plain field below.
        if (json.has("secure") && json.get("secure").getAsBoolean()) {
            textField = (EditText) meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_password_edittext, layout, false);
        }

        if (textField == null) {
            textField = (EditText) meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_edittext, layout, false);
        }

        // Stores the JSON 'id' as the view's plain, unkeyed tag.
        processId(textField, json);

        setMargin(meat_activity, textField, json);
        setSize(meat_activity, textField, json);
        textField.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (json.has("label")) {
            textField.setHint(json.get("label").getAsString());
        }

        // The data tag is seeded only when 'value' exists. A field without one has no data tag
        // until the first edit fires afterTextChanged.
        if (json.has("value")) {
            textField.setText((json.get("value").getAsString()));
            textField.setTag(R.id.widget_data_value, json.get("value").getAsString());
        }

        final EditText finalTextField = textField;
        // Each edit rewrites the data tag with the whole current text. Clearing the field
        // therefore stores an empty string, not null.
        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                finalTextField.setTag(R.id.widget_data_value, s.toString());
                BBLog.d("TExt changed: " + s.toString());
            }
        });

        result = textField;
        return result;
    }

    /**
     * Builds a checkbox row whose R.id.widget_data_value tag holds 'dataValue' while checked and
     * an empty string after being unchecked. Both 'dataValue' and 'isChecked' are required,
     * because each is read without a presence check.
     */
    static View buildCheckbox(final BaseMeatActivity meat_activity, ViewGroup layout,
            JsonObject json) throws Exception {
        View result;

        // Checkbox wrapper widget
        LinearLayout checkboxWidget = (LinearLayout) meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_checkbox_widget, layout, false);
        final CheckBox checkBox = (CheckBox) checkboxWidget.findViewById(R.id.checkbox);

        processId(checkBox, json);

        final String checkbox_data = json.get("dataValue").getAsString();
        // The initial state is applied before the listener is attached, so a checked box gets its
        // data tag here.
        checkBox.setChecked(json.get("isChecked").getAsBoolean());
        // A box that starts unchecked keeps a null tag, which differs from the empty string it
        // gets after being unchecked.
        if (checkBox.isChecked()) { checkBox.setTag(R.id.widget_data_value, checkbox_data); }

        // Later toggles keep the tag in step: for a dataValue of 'A', checking stores 'A' and
        // unchecking stores ''.
        checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkBox.setTag(R.id.widget_data_value, checkbox_data);
                }
                else {
                    checkBox.setTag(R.id.widget_data_value, "");
                }
            }
        });

        // An optional nested widget is built by the activity and placed in the layout's
        // R.id.widget container beside the checkbox.
        LinearLayout widget = (LinearLayout)checkboxWidget.findViewById(R.id.widget);
        if (json.has("widget")) {
            widget.addView(meat_activity.handleCreateView(layout, json.getAsJsonObject("widget")));
        }

        result = checkboxWidget;
        return result;
    }

    /**
     * Builds the product header: title, sale and list prices, and an availability notice. 'title',
     * 'salePrice' and 'listPrice' must all be present, since each is read without a check; only
     * their emptiness is tested.
     */
    static View buildProductSummary(BaseMeatActivity meat_activity,
            ViewGroup layout, JsonObject json) throws Exception {

        View result;

        RelativeLayout productSummaryWidget = (RelativeLayout) meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_product_summary_widget, layout, false);
        setSize(meat_activity, productSummaryWidget, json);

        TextView productTitle = (TextView) productSummaryWidget.findViewById(R.id.product_title);
        productTitle.setText(json.get("title").getAsString());

        TextView salePrice = (TextView) productSummaryWidget.findViewById(R.id.product_sale_price);
        TextView listPrice = (TextView) productSummaryWidget.findViewById(R.id.product_list_price);

        String listPriceText = "";
        String salePriceText = "";
        // With a sale price, the list price gets the 'reg - ' prefix, so salePrice '$8' and
        // listPrice '$10' show '$8' and 'reg - $10'. Without one, the sale view is removed and the
        // list price margins are zeroed. That cast requires the list price view to have
        // LinearLayout params in the layout.
        if (!(BasicUtil.empty(json.get("salePrice").getAsString()))) {
            salePriceText = json.get("salePrice").getAsString();
            listPriceText = "reg - ";
            salePrice.setVisibility(View.VISIBLE);
        }
        else {
            LayoutParams llp = (LayoutParams) listPrice.getLayoutParams();
            llp.setMargins(0, 0, 0, 0);
            listPrice.setLayoutParams(llp);

            salePrice.setVisibility(View.GONE);
        }
        // An empty listPrice hides its view, but the text is still set below, so any 'reg - '
        // prefix stays on the hidden view.
        if (!(BasicUtil.empty(json.get("listPrice").getAsString()))) {
            listPriceText += json.get("listPrice").getAsString();
            listPrice.setVisibility(View.VISIBLE);
        }
        else {
            listPrice.setVisibility(View.GONE);
        }

        listPrice.setText(listPriceText);
        salePrice.setText(salePriceText);

        TextView availability = (TextView) productSummaryWidget.findViewById(R.id.product_notice);

        // The notice shows only when BasicUtil.empty does not report the 'availability' element as
        // empty. Otherwise it is GONE and takes no space.
        if (!(BasicUtil.empty(json.get("availability")))) {
            availability.setText(json.get("availability").getAsString());
            availability.setVisibility(View.VISIBLE);
        }
        else {
            availability.setVisibility(View.GONE);
        }

        result = productSummaryWidget;
        return result;
    }

    /**
     * Builds a stepper whose count lives in the R.id.widget_data_value tag as an Integer, kept by
     * the two buttons within 'minimum'..'maximum'. 'current', 'minimum' and 'maximum' are
     * required. 'current' itself is not checked against that range here.
     */
    static View buildQuantitySelect(final BaseMeatActivity meat_activity, ViewGroup layout,
            JsonObject json) throws Exception {
        View result;

        final LinearLayout quantitySelectWidget = (LinearLayout) meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_quantity_select_widget, layout, false);
        processId(quantitySelectWidget, json);
        setSize(meat_activity, quantitySelectWidget, json);

        quantitySelectWidget.setTag(R.id.widget_data_value, json.get("current").getAsInt());
        final int min = json.get("minimum").getAsInt();
        final int max = json.get("maximum").getAsInt();

        final BBImageView decrementButton = (BBImageView) quantitySelectWidget.findViewById(R.id.decrement_button);
        // Each button's plain tag is set to a resource id, quantity_down_key or quantity_up_key,
        // which tells the two buttons apart by tag.
        decrementButton.setTag(R.id.quantity_down_key);
        final BBImageView incrementButton = (BBImageView) quantitySelectWidget.findViewById(R.id.increment_button);
        incrementButton.setTag(R.id.quantity_up_key);

        // Custom button images are optional arrays of sources resolved by processImage. Without
        // them, the bundled qty_minus and qty_plus drawables are used.
        JsonArray dec_json = json.getAsJsonArray("decrementImageSource");
        JsonArray inc_json = json.getAsJsonArray("incrementImageSource");

        if (dec_json != null) {
            processImage(meat_activity, dec_json, decrementButton);
        }
        else {
            decrementButton.setImageDrawable(meat_activity.getResources().getDrawable(R.drawable.qty_minus));
        }

        if (inc_json != null) {
            processImage(meat_activity, inc_json, incrementButton);
        }
        else {
            incrementButton.setImageDrawable(meat_activity.getResources().getDrawable(R.drawable.qty_plus));
        }

        final TextView quantity_view = (TextView)quantitySelectWidget.findViewById(R.id.current_quantity);
        // A missing count label is only logged. The buttons still update the tag, and the null
        // checks in the listeners skip the text update.
        if (quantity_view == null) {
            BBLog.e("Found no 'current_quantity' TextView for QuantitySelectWidget with ID: " + quantitySelectWidget.getTag());
        }

        // Each click reads the tag afresh, so both listeners share one count. With minimum 1,
        // maximum 3 and current 3, increment does nothing, while decrement stores 2 and shows
        // 'qty: 2'. The label is rewritten only after a click; before that it shows what the
        // layout holds.
        decrementButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = ((Integer)quantitySelectWidget.getTag(R.id.widget_data_value)).intValue();

                if (current > min) {
                    current = current - 1;
                    quantitySelectWidget.setTag(R.id.widget_data_value, current);
                    if (quantity_view != null) {
                        quantity_view.setText("qty: " + current);
                    }
                }
            }
        });

        // Mirrors the decrement listener: a step up happens only while the count is below
        // 'maximum'.
        incrementButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = ((Integer)quantitySelectWidget.getTag(R.id.widget_data_value)).intValue();
                if (current < max) {
                    current = current + 1;
                    quantitySelectWidget.setTag(R.id.widget_data_value, current);
                    if (quantity_view != null) {
                        quantity_view.setText("qty: " + current);
                    }
                }
            }
        });

        result = quantitySelectWidget;
        return result;
    }


    /**
     * Builds a horizontal row of choices inside a vertical container, and the container carries
     * the state. R.id.bbmeat_widget_type marks it as a select for updateWidget, and
     * R.id.bbmeat_trigger_onload records whether the initial choice fires on page build.
     * R.id.bbmeat_widget_reset holds the reset chain, and R.id.widget_data_value and
     * widget_data_label take the value and label of the last tapped item.
     */
    public static View buildSelect(final BaseMeatActivity meat_activity, ViewGroup layout, JsonObject json) throws Exception {
        View result;
        final LinearLayout selectContainer = new LinearLayout(meat_activity);
        // processId returns the JSON 'id' or null. The same id also drives the selector lookup
        // below.
        String widget_id = processId(selectContainer, json);

        selectContainer.setTag(R.id.bbmeat_widget_type, R.id.bbmeat_wt_select);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        selectContainer.setOrientation(LinearLayout.VERTICAL);
        selectContainer.setGravity(Gravity.TOP);
        params.gravity = Gravity.TOP;

        LinearLayout selectWidget = (LinearLayout) meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_select_widget, selectContainer, false);

        TextView selectWidgetTitle = (TextView) selectWidget.findViewById(R.id.bbmeat_select_title);
        if (json.has("title")) {
            selectWidgetTitle.setVisibility(View.VISIBLE);
            selectWidgetTitle.setText(json.get("title").getAsString());
        }
        else {
            selectWidgetTitle.setVisibility(View.GONE);
        }

        HorizontalScrollView selectSV = (HorizontalScrollView) selectWidget.findViewById(R.id.bbmeat_select_hsv);
        final LinearLayout selectLL = (LinearLayout) selectSV.findViewById(R.id.select_widget);

        // -1 means no initial choice, because the item index starts at 0 and never reaches it.
        int currentlySelectedIndex = -1;
        if (json.has("currentlySelectedIndex")) {
            currentlySelectedIndex = json.get("currentlySelectedIndex").getAsInt();
        }
        int index = 0;

        // Triggering on load defaults to true and is switched off only by an explicit false. The
        // flag is kept on the container because updateSelect reads it back when it rebuilds the
        // items.
        boolean load_selected_oncreate = true;
        if (json.has("shouldTriggerDidSelectOnLoad") && json.get("shouldTriggerDidSelectOnLoad").getAsBoolean() == false) {
            load_selected_oncreate = false;
        }

        selectContainer.setTag(R.id.bbmeat_trigger_onload, load_selected_oncreate);

        // onClickListener to reset the items into an unselected state.
        MultipleOnClickListener reset_actions = new MultipleOnClickListener();
        reset_actions.addOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Walks the item wrappers present in the row at click time, so items
                        // rebuilt later by updateSelect are covered too. Each wrapper that carries
                        // its own listener under R.id.bbmeat_widget_reset has it called with
                        // itself; the others are skipped.
                        for (int i = 0; i < selectLL.getChildCount(); i++) {
                            View select_item = selectLL.getChildAt(i);
                            OnClickListener reset_click = (OnClickListener)select_item.getTag(R.id.bbmeat_widget_reset);
                            if (reset_click != null) {
                                reset_click.onClick(select_item);
                            }
                        }
                    }
                }
                );

        selectContainer.setTag(R.id.bbmeat_widget_reset, reset_actions);

        JsonArray items = null;
        View selected_item = null;
        // Ids containing "Select" may take their options from the page's selector data.
        Selector selector_data = null;
        // An id with 'Select' after its first character names a selector. The part before the
        // character that precedes 'Select' is looked up on the current page: for 'size_Select',
        // indexOf gives 5 and the name is 'size'. An id that starts with 'Select' is not treated
        // this way.
        if (widget_id != null && widget_id.indexOf("Select") > 0) {
            String selector_name = widget_id.substring(0, widget_id.indexOf("Select") - 1);
            selector_data = meat_activity.getCurrentPage().getSelectorData(selector_name);
        }
        // With no selector data, the options come from the JSON 'items' array, which is then
        // required.
        if (selector_data == null) {
            items = json.getAsJsonArray("items");

            for (JsonElement element : items) {
                final JsonObject selectitem_json = element.getAsJsonObject();
                final View si_view = WidgetBuilder.buildSelectItem(meat_activity, layout, selectitem_json);

                // The cast holds because buildSelectItem always sets LinearLayout params. Items
                // are spaced by a 10 px left margin, in pixels rather than dp.
                LayoutParams llp = (LayoutParams) si_view.getLayoutParams();
                llp.setMargins(10, 0, 0, 0);
                si_view.setLayoutParams(llp);
                selectLL.addView(si_view);

                // Copy the selected item's value and label to the container, then reset the items.
                MultipleOnClickListener extra_action = new MultipleOnClickListener();
                extra_action.addOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The item's tags are read at click time, so the container
                                // receives whatever value and label the wrapper holds when it is
                                // tapped.
                                selectContainer.setTag(R.id.widget_data_value, si_view.getTag(R.id.widget_data_value));
                                selectContainer.setTag(R.id.widget_data_label, si_view.getTag(R.id.widget_data_label));
                                if (selectContainer.getTag(R.id.bbmeat_widget_reset) != null) {
                                    ((OnClickListener)selectContainer.getTag(R.id.bbmeat_widget_reset)).onClick(selectContainer);
                                }
                            }
                            @Override
                            public String toString() {
                                return "SelectItem default action";
                            }
                        }
                        );
                // processAction puts this copy-and-reset step first in the item's click chain,
                // then any chain already stored on the item, then the activity. The Bundle built
                // from 'didSelectAction' goes on the item's R.id.widget_pagenav_data tag. The item
                // gets a click listener only when 'didSelectAction' is present.
                WidgetBuilder.processAction(meat_activity, si_view, selectitem_json.getAsJsonObject("didSelectAction"), extra_action);

                // Only the item whose index equals 'currentlySelectedIndex' is remembered, and
                // only when triggering on load is on. An index beyond the list leaves no
                // selection.
                if (load_selected_oncreate && currentlySelectedIndex == index) {
                    selected_item = si_view;
                }

                index++;
            }
        }
        else {
            // Inflate an option widget for each option.
            for (String name : selector_data.getValues()) {
                // Selector options are plain text views: no value or label tag and no click chain
                // are attached to them here, so the container's data tags are not set by them.
                View option_widget = meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_selectitem_option_widget, layout, false);
                TextView si_view = (TextView)option_widget.findViewById(R.id.option_item);
                si_view.setText(name);

                LayoutParams llp = (LayoutParams) si_view.getLayoutParams();
                llp.setMargins(10, 0, 0, 0);
                si_view.setLayoutParams(llp);
                selectLL.addView(si_view);
            }
        }

        selectContainer.addView(selectWidget);
        selectContainer.setLayoutParams(params);

        if (selected_item != null) {
            // Since this item is selected on creation, we need to make sure we get notified
            // now that the page is ready to be displayed by adding this widget to the
            // event list, knowing that it has been built.
            meat_activity.addOnPageBuiltEvent(selected_item);
        }
        result = selectContainer;
        return result;
    }

    /*
     *  If new data values are provided, rebuild the items of the select.
     */
    private static void updateSelect(BaseMeatActivity meat_activity, ViewGroup vg, View view_to_update, JsonObject update_json) throws Exception {
        // Rebuilds the items of a select made by buildSelect from the 'items' array in
        // update_json, which is required. It relies on tags that only buildSelect sets.
        // R.id.bbmeat_trigger_onload is unboxed here, so it must be present. The reset chain is
        // cast to MultipleOnClickListener, the type buildSelect stores.
        final LinearLayout selectContainer = (LinearLayout)view_to_update;
        // Reset the selected value
        selectContainer.setTag(R.id.widget_data_value, "");
        final LinearLayout selectLL = (LinearLayout)view_to_update.findViewById(R.id.select_widget);

        int currentlySelectedIndex = -1;
        if (update_json.has("currentlySelectedIndex")) {
            currentlySelectedIndex = update_json.get("currentlySelectedIndex").getAsInt();
        }
        int index = 0;
        // Old items are dropped before rebuilding. The container's reset chain walks the row's
        // children at click time, so it covers the new items without being rebuilt itself.
        selectLL.removeAllViews();
        String tag = (String) selectContainer.getTag();
        boolean load_selected_oncreate = (Boolean)selectContainer.getTag(R.id.bbmeat_trigger_onload);

        JsonArray items = null;
        View selected_item = null;
        items = update_json.getAsJsonArray("items");

        for (JsonElement je : items) {
            final JsonObject selectitem_json = je.getAsJsonObject();

            // New items are built with vg as their parent, which is the ViewGroup passed to
            // updateWidget.
            final View si_view = WidgetBuilder.buildSelectItem(meat_activity, vg, selectitem_json);

            LayoutParams llp = (LayoutParams)si_view.getLayoutParams();
            llp.setMargins(10, 0, 0, 0);
            si_view.setLayoutParams(llp);
            selectLL.addView(si_view);

            JsonObject si_action = selectitem_json.getAsJsonObject("didSelectAction");


            MultipleOnClickListener extra_action = new MultipleOnClickListener();
            extra_action.addOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectContainer.setTag(R.id.widget_data_value, si_view.getTag(R.id.widget_data_value));
                            selectContainer.setTag(R.id.widget_data_label, si_view.getTag(R.id.widget_data_label));

                            // Run the reset action, which will be a list of other actions
                            if (selectContainer.getTag(R.id.bbmeat_widget_reset) != null) {
                                ((MultipleOnClickListener)selectContainer.getTag(R.id.bbmeat_widget_reset)).onClick(selectContainer);
                            }
                        }

                        @Override
                        public String toString() {
                            return "SelectItem default action (updated)";
                        }
                    }
                    );

            // Same chain as in buildSelect: copy value and label to the container, run the reset
            // chain, then any stored chain and the activity.
            WidgetBuilder.processAction(meat_activity, si_view, si_action, extra_action);

            // Since this item is selected on creation, we need to make sure we get notified
            // now that the page is ready to be displayed by adding this widget to the
            // event list, knowing that it has been built.
            if (load_selected_oncreate && currentlySelectedIndex == index) {
                selected_item = si_view;
            }

            index++;

        }

        // The pending initial choice is queued with the activity the same way as at build time.
        if (selected_item != null) {
            meat_activity.addOnPageBuiltEvent(selected_item);
        }
    }

    /**
     * Wraps one choice in a LinearLayout with wrap-content params. 'value' goes to
     * R.id.widget_data_value, and the label tag takes 'title', falling back to 'value'. The
     * content is the nested 'widget' object when there is one; otherwise it is a TextView of
     * 'title', which is then required. For example, {value: 'M'} with a widget gets both value and
     * label 'M'.
     */
    public static View buildSelectItem(BaseMeatActivity meat_activity, ViewGroup layout, JsonObject json) throws Exception {
        View result;

        LinearLayout selectItemWidget = new LinearLayout(meat_activity);
        LayoutParams llp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        if (json.has("value")) {
            selectItemWidget.setTag(R.id.widget_data_value, json.get("value").getAsString());
        }
        if (json.has("title")) {
            selectItemWidget.setTag(R.id.widget_data_label, (json.get("title").getAsString()));
        }
        else if (json.has("value")) {
            selectItemWidget.setTag(R.id.widget_data_label, (json.get("value").getAsString()));
        }

        View select_item;

        if (json.has("widget") && json.get("widget").isJsonObject()) {
            select_item = meat_activity.handleCreateView(selectItemWidget, json.getAsJsonObject("widget"));
        }
        else {
            TextView tv = new TextView(meat_activity);
            tv.setText(json.get("title").getAsString());
            select_item = tv;
        }

        selectItemWidget.addView(select_item);
        selectItemWidget.setLayoutParams(llp);
        result = selectItemWidget;
        return result;
    }

    /**
     * Builds one text option from the option layout. Without 'title', the text is whatever the
     * layout holds.
     */
    static View buildOption(BaseMeatActivity meat_activity, ViewGroup layout,
            JsonObject json) throws Exception {
        View result;
        View option_widget = meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_selectitem_option_widget, layout, false);
        TextView option_item = (TextView)option_widget.findViewById(R.id.option_item);
        if (json.has("title")) {
            option_item.setText(json.get("title").getAsString());
        }
        result = option_widget;
        return result;
    }

    /**
     * Builds a title and body block, both read as HTML. A key given as JSON null hides its view,
     * while a missing key leaves the layout's default text and visibility.
     */
    static View buildTextBlock(BaseMeatActivity meat_activity, ViewGroup layout,
            JsonObject json) throws Exception {
        View result;

        LinearLayout textBlockWidget = (LinearLayout) meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_textblock_widget, layout, false);

        if (json.has("title")) {
            TextView title = (TextView) textBlockWidget.findViewById(R.id.textblock_title);
            if (json.get("title").isJsonNull()) {
                title.setVisibility(View.GONE);
            }
            else {

                // The title is drawn at 16 sp, since sp is the unit setTextSize uses by default.
                title.setText(Html.fromHtml(json.get("title").getAsString()));
                ((TextView) title).setTextSize(16);
                // Title and body share the block's single 'margin' object, so both get the same
                // margins.
                setMargin(meat_activity, title, json);
                if (json.has("titleAlignment")) {
                    // Alignment sets layout gravity, and the cast requires the title to have
                    // LinearLayout params in the layout. Values other than 'center', 'right' and
                    // 'left' leave the gravity unchanged.
                    LayoutParams llp = (LayoutParams) title.getLayoutParams();
                    String titleAlignment = json.get("titleAlignment").getAsString();
                    if (titleAlignment.equals("center")) {
                        llp.gravity = Gravity.CENTER_HORIZONTAL;
                    }
                    else if (titleAlignment.equals("right")) {
                        llp.gravity = Gravity.RIGHT;
                    }
                    else if (titleAlignment.equals("left")) {
                        llp.gravity = Gravity.LEFT;
                    }
                }
            }

        }

        if (json.has("body")) {
            TextView body = (TextView) textBlockWidget.findViewById(R.id.textblock_body);
            if (json.get("body").isJsonNull()) {
                body.setVisibility(View.GONE);
            }
            else {
                body.setText(Html.fromHtml(json.get("body").getAsString()));
                setMargin(meat_activity, body, json);
                // Same alignment rules as the title, read from 'bodyAlignment' instead.
                if (json.has("bodyAlignment")) {
                    LayoutParams llp = (LayoutParams) body.getLayoutParams();
                    String titleAlignment = json.get("bodyAlignment").getAsString();
                    if (titleAlignment.equals("center")) {
                        llp.gravity = Gravity.CENTER_HORIZONTAL;
                    }
                    else if (titleAlignment.equals("right")) {
                        llp.gravity = Gravity.RIGHT;
                    }
                    else if (titleAlignment.equals("left")) {
                        llp.gravity = Gravity.LEFT;
                    }
                }
            }
        }

        result = textBlockWidget;
        return result;
    }

    /**
     * Builds a tappable row with an icon and an HTML title; 'title' is required. The action is
     * wired first, from 'action' or, without that key, from the row JSON itself. The icon comes
     * from BBImageView.setUrl called on the whole object.
     */
    static View buildProductDetailRow(BaseMeatActivity meat_activity,
            ViewGroup layout, JsonObject json) throws Exception {
        View result;
        RelativeLayout productDetailRowWidget = (RelativeLayout) meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_product_detail_row_widget, layout, false);

        processAction(meat_activity, productDetailRowWidget, json);

        BBImageView productIcon = (BBImageView) productDetailRowWidget.findViewById(R.id.product_icon);
        productIcon.setUrl(json);

        TextView productTitle = (TextView) productDetailRowWidget.findViewById(R.id.product_row_title);
        productTitle.setText(Html.fromHtml(json.get("title").getAsString()));

        result = productDetailRowWidget;
        return result;

    }

    /**
     * Builds a horizontally scrolling strip from the required 'items' array. Each entry is built
     * by the activity and gets its own wrap-content params with a 20 px left margin.
     */
    static View buildPDPCarousel(BaseMeatActivity meat_activity, ViewGroup layout,
            JsonObject json) throws Exception {

        LinearLayout pdpCarouselWidget = (LinearLayout)meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_pdpcarousel_widget, layout, false);

        HorizontalScrollView view = (HorizontalScrollView)pdpCarouselWidget.findViewById(R.id.pdp_scrollview);
        LinearLayout ll = (LinearLayout)pdpCarouselWidget.findViewById(R.id.pdp_carousel);

        @SuppressWarnings("unused")
        JsonObject size = json.getAsJsonObject("size");

        JsonArray items = json.getAsJsonArray("items");

        for (JsonElement je : items) {
            JsonObject jo = je.getAsJsonObject();

            LayoutParams llp = new LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT);
            llp.setMargins(20, 0, 0, 0);
            ll.addView(meat_activity.handleCreateView(layout, jo), llp);
        }

        return pdpCarouselWidget;
    }

    /**
     * Lays 'content' out in rows of 'cellsPerRow' equal-width cells, each 'cellHeight' dp high.
     * All three keys are required. 'cellsPerRow' must be positive, because the index is taken
     * modulo it.
     */
    static View buildGrid(BaseMeatActivity meatActivity, ViewGroup layout, JsonObject json) throws Exception {
        LinearLayout grid_wrapper = (LinearLayout) meatActivity.getLayoutInflater().inflate(R.layout.bbmeat_grid_widget, layout, false);

        JsonArray item_array = json.getAsJsonArray("content");

        int columns = json.get("cellsPerRow").getAsInt();
        int num_rows = (int)Math.ceil(((float)item_array.size()) / ((float)columns));
        int index = 0;
        int cellHeight = dpToPx(json.get("cellHeight").getAsInt(), meatActivity);

        // Width 0 with weight 1 splits each row evenly. Every cell and filler gets its own copy of
        // these params.
        LayoutParams lp = new LayoutParams(0, cellHeight, 1.0f);
        LinearLayout row = null;

        for (JsonElement arrayItem : item_array) {
            // A new row starts at every multiple of the column count. For 7 items at 3 per row,
            // rows start at indexes 0, 3 and 6, giving ceil(7/3) = 3 rows.
            if (index % columns == 0) {
                row = (LinearLayout) meatActivity.getLayoutInflater().inflate(R.layout.bbmeat_grid_row, layout, false);
                grid_wrapper.addView(row);
            }

            LinearLayout cell = new LinearLayout(meatActivity);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setLayoutParams(new LayoutParams(lp));

            JsonObject jo = arrayItem.getAsJsonObject();
            View v = meatActivity.handleCreateView(layout, jo);
            cell.addView(v);
            // The child's own 'margin' is applied to its cell wrapper, not to the child view.
            setMargin(meatActivity, cell, jo);

            if (row != null) {
                row.addView(cell);
            }

            index++;
        }
        // The last row is padded with empty weighted views until it is full, so its cells keep the
        // width they have in full rows; 7 items at 3 per row add 2 fillers. Empty 'content'
        // creates no row and no fillers.
        if (row != null) {
            while (index % columns != 0) {
                View v = new View(meatActivity);
                v.setLayoutParams(new LayoutParams(lp));
                row.addView(v);

                index++;
            }
        }

        // The grid's own margin is set last, from the grid JSON rather than from any cell.
        setMargin(meatActivity, grid_wrapper, json);

        return grid_wrapper;
    }


    /**
     * Builds a paged carousel with a dot indicator. 'items' is required and is checked before
     * anything else is read. The pager height comes from 'size.height' in dp when it is given.
     */
    static View buildCarousel(BaseMeatActivity meat_activity, ViewGroup layout, JsonObject json) throws Exception {
        LinearLayout carouselWidget = (LinearLayout) meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_carousel_widget, layout, false);

        ViewPager vp = (ViewPager) carouselWidget.findViewById(R.id.bbmeat_viewpager);
        // check for required fields.
        if (json.has("items") == false) {
            throw new Exception("Carousel widget is missing 'items' attribute");
        }
        if (json.has("size")) {
            JsonObject size = json.getAsJsonObject("size");
            if (size.has("height")) {
                vp.getLayoutParams().height = dpToPx(size.get("height").getAsInt(), meat_activity);
            }
        }

        JsonArray item_array = json.getAsJsonArray("items");
        ArrayList<View> items = new ArrayList<View>();

        // Each page is built separately. A page that throws or returns null is logged and skipped,
        // so the adapter may hold fewer pages than 'items', possibly none.
        for (JsonElement je : item_array) {
            View v = null;
            try {
            	v = meat_activity.handleCreateView(carouselWidget, je.getAsJsonObject());
            }
            catch (Exception e) {
            	BBLog.e("Failed to build 'items' view: " + json.toString() + "\n", e);
            }
            if (v == null) {
            	BBLog.e("Widget returned from creation routine was null: " + je.toString());
            }
            else {
            	items.add(v);
            }
        }

        DefaultPagerAdapter adapter = new DefaultPagerAdapter(items);

        vp.setAdapter(adapter);

        CirclePageIndicator circlePageIndicator = (CirclePageIndicator)carouselWidget.findViewById(R.id.bbmeat_circle_page_indicator);
        circlePageIndicator.setFillColor(Color.parseColor("#4d4a4b"));
        circlePageIndicator.setPageColor(Color.GRAY);
        circlePageIndicator.setRadius(10.0f);
        circlePageIndicator.setCentered(false);

        // Binding happens after setAdapter, because the indicator takes its page count from the
        // pager's adapter.
        circlePageIndicator.setViewPager(vp);


        return carouselWidget;
    }

    /**
     * Builds a category tile with an optional HTML title, an icon from BBImageView.setUrl on the
     * whole JSON, and an optional 'size.height' in dp. The width keeps the layout's value, and the
     * action is wired last.
     */
    static View buildCategory(BaseMeatActivity meat_activity, ViewGroup layout, JsonObject json) throws Exception {

        RelativeLayout categoryWidget = (RelativeLayout) meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_category_widget, layout, false);
        ViewGroup.LayoutParams rlp = categoryWidget.getLayoutParams();

        if (json.has("title")) {
            TextView categoryTitle = (TextView) categoryWidget.findViewById(R.id.bbmeat_category_title);
            categoryTitle.setText(Html.fromHtml(json.get("title").getAsString()));
        }

        BBImageView categoryIcon = (BBImageView) categoryWidget.findViewById(R.id.category_icon);
        categoryIcon.setUrl(json);

        if (json.has("size") && json.getAsJsonObject("size").has("height")) {
            int height = dpToPx(json.getAsJsonObject("size").get("height").getAsInt(), meat_activity);
            rlp.height = height;
            categoryWidget.setLayoutParams(rlp);
        }

        processAction(meat_activity, categoryWidget, json);

        return categoryWidget;
    }

    /**
     * Builds a block filled with a solid color. 'size.height' and 'size.width' are optional dp
     * values written into the inflated layout params. Missing channels default to opaque black, so
     * {r: 255} gives argb(255, 255, 0, 0).
     */
    static View buildColor(BaseMeatActivity meat_activity, ViewGroup layout, JsonObject json) throws Exception {

        LinearLayout colorWidget = (LinearLayout) meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_color_widget, layout, false);
        ViewGroup.LayoutParams lp = colorWidget.getLayoutParams();

        if (json.has("size")) {
            if (json.getAsJsonObject("size").has("height")) {
                int height = dpToPx(json.getAsJsonObject("size").get("height").getAsInt(), meat_activity);
                lp.height = height;
            }
            if (json.getAsJsonObject("size").has("width")) {
                int width = dpToPx(json.getAsJsonObject("size").get("width").getAsInt(), meat_activity);
                lp.width = width;
            }
        }

        colorWidget.setLayoutParams(lp);

        processAction(meat_activity, colorWidget, json);

        if (json.has("color")) {
            JsonObject color = json.getAsJsonObject("color");
            int a = 255;
            int r = 0;
            int g = 0;
            int b = 0;
            if (color.has("a")) {
                a = color.get("a").getAsInt();
            }
            if (color.has("r")) {
                r = color.get("r").getAsInt();
            }
            if (color.has("g")) {
                g = color.get("g").getAsInt();
            }
            if (color.has("b")) {
                b = color.get("b").getAsInt();
            }
            colorWidget.setBackgroundColor(android.graphics.Color.argb(a, r, g, b));
        }

        return colorWidget;
    }

    /**
     * Fills the cart item layout from optional keys. Each present key sets one text view, and
     * absent keys leave the layout's defaults. Values are shown as given with no number
     * formatting; only 'title' is read as HTML.
     */
    static View buildCartItem(BaseMeatActivity meat_activity, ViewGroup layout, JsonObject json) throws Exception {

        RelativeLayout cartItemWidget = (RelativeLayout) meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_cart_item_widget, layout, false);

        if (json.has("title")) {
            TextView title = (TextView) cartItemWidget.findViewById(R.id.bbmeat_cartitem_title);
            title.setText(Html.fromHtml(json.get("title").getAsString()));
        }

        if (json.has("listPrice")) {
            TextView listPrice = (TextView) cartItemWidget.findViewById(R.id.bbmeat_cartitem_listprice);
            listPrice.setText(json.get("listPrice").getAsString());
        }

        if (json.has("salePrice")) {
            TextView salePrice = (TextView) cartItemWidget.findViewById(R.id.bbmeat_cartitem_saleprice);
            salePrice.setText(json.get("salePrice").getAsString());
        }

        if (json.has("productID")) {
            TextView productID = (TextView) cartItemWidget.findViewById(R.id.bbmeat_cartitem_productid);
            productID.setText(json.get("productID").getAsString());
        }

        if (json.has("itemNumber")) {
            TextView itemNumber = (TextView) cartItemWidget.findViewById(R.id.bbmeat_cartitem_itemnumber);
            itemNumber.setText(json.get("itemNumber").getAsString());
        }

        if (json.has("qty")) {
            TextView qty = (TextView) cartItemWidget.findViewById(R.id.bbmeat_cartitem_qty);
            qty.setText(json.get("qty").getAsString());
        }

        if (json.has("size")) {
            TextView size = (TextView) cartItemWidget.findViewById(R.id.bbmeat_cartitem_size);
            size.setText(json.get("size").getAsString());
        }

        if (json.has("color")) {
            TextView color = (TextView) cartItemWidget.findViewById(R.id.bbmeat_cartitem_color);
            color.setText(json.get("color").getAsString());
        }

        if (json.has("removeAction")) {
        }

        if (json.has("qtyFormField")) {
        }

        // 'promoCode' is an object whose three optional parts each fill their own view.
        if (json.has("promoCode")) {
            JsonObject promoCode = json.getAsJsonObject("promoCode");
            if (promoCode.has("codeText")) {
                TextView codeText = (TextView) cartItemWidget.findViewById(R.id.bbmeat_cartitem_promotext);
                codeText.setText(promoCode.get("codeText").getAsString());
            }

            if (promoCode.has("codeValue")) {
                TextView codeValue = (TextView) cartItemWidget.findViewById(R.id.bbmeat_cartitem_promovalue);
                codeValue.setText(promoCode.get("codeValue").getAsString());
            }

            if (promoCode.has("codeSubText")) {
                TextView subText = (TextView) cartItemWidget.findViewById(R.id.bbmeat_cartitem_promosubtext);
                subText.setText(promoCode.get("codeSubText").getAsString());
            }
        }

        // When 'image' is present, the whole item JSON is handed to BBImageView.setUrl.
        if (json.has("image")) {
            BBImageView cartImage = (BBImageView) cartItemWidget.findViewById(R.id.bbmeat_cartitem_image);
            cartImage.setUrl(json);
        }

        return cartItemWidget;
    }

    /**
     * Fills four total lines: subtotal, shipping, tax and total. Each is an optional object with
     * optional 'label' and 'value' strings, shown as given.
     */
    static View buildCartTotal(BaseMeatActivity meat_activity, ViewGroup layout, JsonObject json) throws Exception {

        LinearLayout cartTotalWidget = (LinearLayout) meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_cart_total_widget, layout, false);


        if (json.has("subtotal")) {
            JsonObject subtotal = json.getAsJsonObject("subtotal");
            if (subtotal.has("label")) {
                TextView label = (TextView) cartTotalWidget.findViewById(R.id.bbmeat_subtotal_label);
                label.setText(subtotal.get("label").getAsString());
            }
            if (subtotal.has("value")) {
                TextView value = (TextView) cartTotalWidget.findViewById(R.id.bbmeat_subtotal_value);
                value.setText(subtotal.get("value").getAsString());
            }
        }

        if (json.has("shipping")) {
            JsonObject shipping = json.getAsJsonObject("shipping");
            if (shipping.has("label")) {
                TextView label = (TextView) cartTotalWidget.findViewById(R.id.bbmeat_shipping_label);
                label.setText(shipping.get("label").getAsString());
            }
            if (shipping.has("value")) {
                TextView value = (TextView) cartTotalWidget.findViewById(R.id.bbmeat_shipping_value);
                value.setText(shipping.get("value").getAsString());
            }
        }

        if (json.has("tax")) {
            JsonObject tax = json.getAsJsonObject("tax");
            if (tax.has("label")) {
                TextView label = (TextView) cartTotalWidget.findViewById(R.id.bbmeat_tax_label);
                label.setText(tax.get("label").getAsString());
            }
            if (tax.has("value")) {
                TextView value = (TextView) cartTotalWidget.findViewById(R.id.bbmeat_tax_value);
                value.setText(tax.get("value").getAsString());
            }
        }

        if (json.has("total")) {
            JsonObject total = json.getAsJsonObject("total");
            if (total.has("label")) {
                TextView label = (TextView) cartTotalWidget.findViewById(R.id.bbmeat_total_label);
                label.setText(total.get("label").getAsString());
            }
            if (total.has("value")) {
                TextView value = (TextView) cartTotalWidget.findViewById(R.id.bbmeat_total_value);
                value.setText(total.get("value").getAsString());
            }
        }

        return cartTotalWidget;
    }

    /**
     * Fills a store list entry from optional 'name' (read as HTML), 'address', 'miles' and
     * 'hours'.
     */
    static View buildStoreItem(BaseMeatActivity meat_activity, ViewGroup layout, JsonObject json) throws Exception {

        LinearLayout storeItemWidget = (LinearLayout) meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_store_item_widget, layout, false);

        if (json.has("name")) {
            TextView name = (TextView) storeItemWidget.findViewById(R.id.bbmeat_storeitem_name);
            name.setText(Html.fromHtml(json.get("name").getAsString()));
        }

        if (json.has("address")) {
            TextView address = (TextView) storeItemWidget.findViewById(R.id.bbmeat_storeitem_address);
            address.setText(json.get("address").getAsString());
        }

        if (json.has("miles")) {
            TextView miles = (TextView) storeItemWidget.findViewById(R.id.bbmeat_storeitem_miles);
            miles.setText(json.get("miles").getAsString());
        }

        if (json.has("hours")) {
            TextView hours = (TextView) storeItemWidget.findViewById(R.id.bbmeat_storeitem_hours);
            hours.setText(json.get("hours").getAsString());
        }

        if (json.has("getDirectionsAction")) {
            JsonObject getDirections = json.getAsJsonObject("getDirectionsAction");
            if (getDirections.has("type")) {
            }
            if (getDirections.has("target")) {
            }
            if (getDirections.has("title")) {
            }

        }

        if (json.has("showDetailsAction")) {
            JsonObject showDetails = json.getAsJsonObject("showDetailsAction");
            if (showDetails.has("type")) {
            }
            if (showDetails.has("target")) {
            }
            if (showDetails.has("title")) {
            }
        }

        return storeItemWidget;
    }

    /**
     * Fills the store detail layout from optional 'name', 'address' and 'hours', all shown as
     * plain text.
     */
    static View buildStoreDetail(BaseMeatActivity meat_activity, ViewGroup layout, JsonObject json) throws Exception {

        LinearLayout storeDetailWidget = (LinearLayout) meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_store_detail_widget, layout, false);

        if (json.has("name")) {
            TextView name = (TextView) storeDetailWidget.findViewById(R.id.bbmeat_storedetail_name);
            name.setText(json.get("name").getAsString());
        }

        if (json.has("address")) {
            TextView address = (TextView) storeDetailWidget.findViewById(R.id.bbmeat_storedetail_address);
            address.setText(json.get("address").getAsString());
        }

        if (json.has("hours")) {
            TextView hours = (TextView) storeDetailWidget.findViewById(R.id.bbmeat_storedetail_hours);
            hours.setText(json.get("hours").getAsString());
        }

        if (json.has("getDirectionsAction")) {
            JsonObject getDirections = json.getAsJsonObject("getDirectionsAction");
            if (getDirections.has("type")) {
            }
            if (getDirections.has("target")) {
            }
            if (getDirections.has("title")) {
            }
        }

        return storeDetailWidget;
    }

    /**
     * Stacks 'rows' vertically. Each row is a horizontal LinearLayout of its 'widgets', built by
     * the activity with the row as parent. Views that come back null are skipped, and each row
     * takes its own 'margin'.
     */
    static View buildCollection(BaseMeatActivity meat_activity, ViewGroup layout, JsonObject json) throws Exception {

        LinearLayout collectionWidget = (LinearLayout) meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_collection_widget, layout, false);
        if (json.has("rows")) {
            JsonArray rows = json.getAsJsonArray("rows");
            LayoutParams llp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            for (JsonElement je : rows) {
                JsonObject jo = je.getAsJsonObject();
                LinearLayout ll = new LinearLayout(meat_activity);
                // Each row gets a fresh copy of the wrap-content params, so later changes to one
                // row's params do not touch another's.
                ll.setLayoutParams(new LayoutParams(llp));
                ll.setOrientation(LinearLayout.HORIZONTAL);
                if (jo.has("widgets")) {
                    JsonArray widgets = jo.getAsJsonArray("widgets");
                    for (JsonElement jse : widgets) {
                        JsonObject widget = jse.getAsJsonObject();
                        View v = meat_activity.handleCreateView(ll, widget);

                        if (v != null) {
                            ll.addView(v);
                        }
                    }
                }

                setMargin(meat_activity, ll, jo);

                collectionWidget.addView(ll);
            }
        }
        if (json.has("style")) {
            String style = json.get("style").getAsString();
            if (style.equals("Grouped")) {
                if (json.has("cornerRadius")) {
                    int corner = json.get("cornerRadius").getAsInt();
                }
            }
        }

        return collectionWidget;
    }

    /**
     * Builds a product tile with an optional HTML title, sale and list prices, an availability
     * notice, an image and an online-only badge. The height changes only when 'size.height' is
     * given, in dp. The action is wired before the content is filled.
     */
    static View buildProductItem(BaseMeatActivity meat_activity, ViewGroup layout, JsonObject json) throws Exception {
        RelativeLayout productItem = (RelativeLayout) meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_product_item_widget, layout, false);
        ViewGroup.LayoutParams rlp = productItem.getLayoutParams();

        int height = dpToPx(90, meat_activity);

        if (json.has("size")) {
            if (json.getAsJsonObject("size").has("height")) {
                height = dpToPx(json.getAsJsonObject("size").get("height").getAsInt(), meat_activity);
                BBLog.d("HEIGHT: " + height);
                rlp.height = height;
                productItem.setLayoutParams(rlp);
            }
        }
        processAction(meat_activity, productItem, json);

        if (json.has("title")) {
            TextView productTitle = (TextView) productItem.findViewById(R.id.product_title);
            productTitle.setText(Html.fromHtml(json.get("title").getAsString()));
        }


        TextView salePrice = (TextView) productItem.findViewById(R.id.product_sale_price);
        TextView listPrice = (TextView) productItem.findViewById(R.id.product_list_price);
        String listPriceText = "";
        String salePriceText = "";


        // Unlike buildProductSummary, both price keys are optional here, and a missing key leaves
        // that view's visibility as the layout defines it. With both non-empty, salePrice '$8' and
        // listPrice '$10' give '$8' and 'reg - $10'.
        if (json.has("salePrice")) {
            if (!(BasicUtil.empty(json.get("salePrice").getAsString()))) {
                salePriceText = json.get("salePrice").getAsString();
                listPriceText = "reg - ";
                salePrice.setVisibility(View.VISIBLE);
            }
            else {
                LayoutParams llp = (LayoutParams) listPrice.getLayoutParams();
                llp.setMargins(0, 0, 0, 0);
                listPrice.setLayoutParams(llp);

                salePrice.setVisibility(View.GONE);
            }
        }
        if (json.has("listPrice")) {
            if (!(BasicUtil.empty(json.get("listPrice").getAsString()))) {
                listPriceText += json.get("listPrice").getAsString();
                listPrice.setVisibility(View.VISIBLE);
            }
            else {
                listPrice.setVisibility(View.GONE);
            }
        }
        listPrice.setText(listPriceText);
        salePrice.setText(salePriceText);

        TextView availability = (TextView) productItem.findViewById(R.id.product_notice);

        // Availability follows the same rule as in buildProductSummary: shown with its text, or
        // GONE.
        if (!(BasicUtil.empty(json.get("availability")))) {
            availability.setText(json.get("availability").getAsString());
            availability.setVisibility(View.VISIBLE);
        }
        else {
            availability.setVisibility(View.GONE);
        }

        RelativeLayout productImageFrame = (RelativeLayout) productItem.findViewById(R.id.product_item_frame);

        BBImageView productIcon = (BBImageView) productItem.findViewById(R.id.product_item_icon);
        productIcon.setUrl(json);

        // The badge is 50 by 25 px, not dp, pinned to the top-left of the image frame. View.NO_ID
        // is -1, the same value as RelativeLayout.TRUE, so both alignment rules are switched on.
        if (json.has("onlineOnly") && json.get("onlineOnly").getAsBoolean()) {
            ImageView onlineOnlyBadge = new ImageView(meat_activity);
            onlineOnlyBadge.setScaleType(ScaleType.FIT_XY);
            onlineOnlyBadge.setImageResource(R.drawable.online_only);
            RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(50, 25);
            badgeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, View.NO_ID);
            badgeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, View.NO_ID);
            productImageFrame.addView(onlineOnlyBadge, badgeParams);
        }

        return productItem;
    }

    /**
     * Builds a bare BBImageView and fills it from the JSON's image arrays; the layout argument is
     * not used.
     */
    public static View buildSubImage(BaseMeatActivity meat_activity, ViewGroup layout,
            JsonObject json) throws Exception {
        View result;

        BBImageView iv = new BBImageView(meat_activity);
        return buildSubImage(meat_activity, json, iv);
    }

    /**
     * Fills an existing image view from the first of 'image', 'imageSource' or 'icon' that is
     * present, each a JSON array of sources for processImage. With none of these keys, the view is
     * returned untouched.
     */
    public static View buildSubImage(BaseMeatActivity meat_activity, JsonObject json, BBImageView iv) throws Exception {
        View result;
        JsonArray json_array = null;

        if (json.has("image")) {
            json_array = json.getAsJsonArray("image");
        }
        else if (json.has("imageSource")) {
            json_array = json.getAsJsonArray("imageSource");
        }
        else if (json.has("icon")) {
            json_array = json.getAsJsonArray("icon");
        }
        if (json_array != null) {
            processImage(meat_activity, json_array, iv);
        }
        result = iv;
        return result;
    }

    /**
     * Applies id, size and margin to the given image view, then hands the whole JSON to
     * BBImageView.setUrl. setSize runs first, so setMargin writes onto the params that setSize may
     * have created.
     */
    public static View buildImage(BaseMeatActivity meat_activity, JsonObject json, BBImageView iv) throws Exception {
        View result;

        processId(iv, json);

        setSize(meat_activity, iv, json);
        setMargin(meat_activity, iv, json);

        iv.setUrl(json);
        result = iv;
        return result;
    }

    /**
     * Builds a fresh BBImageView and fills it through the overload above.
     */
    public static View buildImage(BaseMeatActivity meat_activity, ViewGroup layout,
            JsonObject json) throws Exception {
        View result;
        BBImageView iv = new BBImageView(meat_activity);
        result = buildImage(meat_activity, json, iv);
        return result;
    }

    /**
     * Inflates the button layout, whose root must be a BBImageView, and fills it through the
     * overload below.
     */
    public static View buildButton(BaseMeatActivity meat_activity, ViewGroup layout,
            JsonObject json) throws Exception {
        View result;
        BBImageView iv = (BBImageView) meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_button_widget, layout, false);
        result = buildButton(meat_activity, json, iv);
        return result;
    }

    /**
     * Shared by widget buttons and the nav bar buttons. It sets the id tag and wires the action
     * from 'action' or from the JSON itself. It then applies size and margin and loads the image
     * from 'image', 'imageSource' or 'icon'.
     */
    public static View buildButton(BaseMeatActivity meat_activity, JsonObject json, BBImageView iv) throws Exception {
        View result;


        processId(iv, json);
        processAction(meat_activity, iv, json);

        setSize(meat_activity, iv, json);
        setMargin(meat_activity, iv, json);


        result = buildSubImage(meat_activity, json, iv);
        return result;
    }

    /**
     * Builds a search box that reports each search as a widget event. Both 'id' and 'submitForm'
     * are required. Without either one, the problem is logged and null is returned, and build
     * passes that null on to its caller.
     */
    public static View buildSearchField(final BaseMeatActivity meat_activity, ViewGroup layout,
            JsonObject json) throws Exception {
        LinearLayout searchWidget = (LinearLayout) meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_searchfield_widget, layout, false);

        // The following values are needed for the search field.
        final JsonElement je_id = json.get("id");
        final JsonElement je_submit_form = json.get("submitForm");

        // SearchField logic -- we need to know the widget ID and submitForm data to continue.
        if (je_id != null && je_submit_form != null) {
            final EditText searchField = (EditText)searchWidget.findViewById(R.id.search_field);

            // Set up the hint and value for the search field
            searchField.setText(getJsonAsString(json, "value"));
            searchField.setHint(getJsonAsString(json, "placeholder"));

            // Only the IME search action sends an event. The Bundle maps the widget id to the
            // typed text and 'submitForm' to its JSON value, so id 'q' and text 'boots' give {q:
            // 'boots', submitForm: ...}. Returning false leaves the event unconsumed, so the
            // default editor handling still runs.
            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_SEARCH:
                            String search_text = searchField.getText().toString();

                            Bundle widget_opts = new Bundle();
                            widget_opts.putString(je_id.getAsString(), search_text);

                            // Send any info required to update the search
                            widget_opts.putString("submitForm", je_submit_form.getAsString());
                            meat_activity.handleWidgetEvent(widget_opts);
                    }
                    return false;
                }
            });
        }
        else {
            searchWidget = null;
            BBLog.e("Search field is broken, it has no 'action' attached!");
        }

        return searchWidget;
    }

    /**
     * Builds a full-width 'Load more...' button that runs the trigger's action and then hides
     * itself. 'shouldShowLoader' is read only when it is a primitive; other shapes are logged and
     * count as false.
     */
    public static View buildBaseTrigger(BaseMeatActivity meat_activity, ViewGroup layout,
        JsonObject json) {

        boolean show_loader = false;
        JsonElement loader_el = json.get("shouldShowLoader");
        if (loader_el != null) {
            if (loader_el.isJsonPrimitive()){
                show_loader = loader_el.getAsBoolean();
            }
            else {
                BBLog.e("Expected element as boolean but was not: " + json.toString());
            }
        }
        // The action object is the trigger JSON itself unless it has an 'action' key.
        // processAction must run before the Bundle on R.id.widget_pagenav_data is read back and
        // given 'showLoader', because only processAction sets that tag. The click chain hides the
        // button first and then calls the activity.
        Button button = new Button(meat_activity);
        button.setText("Load more...");

        button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Hide the button once it is clicked.
        processAction(meat_activity, button, json, new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });
        ((Bundle)button.getTag(R.id.widget_pagenav_data)).putBoolean("showLoader", show_loader);

        return button;
    }
	/**
	 * Sets how much of the star layer shows. The ImageView's drawable must be a LayerDrawable with
	 * a ClipDrawable under R.id.stars_progress. Drawable levels run from 0 to 10000, so pct 75
	 * becomes level 7500 and reveals three quarters.
	 */
	private static void setStarFill(ViewGroup wrapper, int stars_view_id, int pct) {
		ImageView imageview = (ImageView) wrapper.findViewById(stars_view_id);
		LayerDrawable ld = (LayerDrawable)imageview.getDrawable();
		ClipDrawable drawable = (ClipDrawable) ld.findDrawableByLayerId(R.id.stars_progress);
		drawable.setLevel(pct * 100);
	}
	/**
	 * Same clip scaling as setStarFill, applied to the rating bars' R.id.bars_progress layer.
	 */
	private static void setBarFill(LayerDrawable ld, int pct) {
		ClipDrawable drawable = (ClipDrawable) ld.findDrawableByLayerId(R.id.bars_progress);
		drawable.setLevel(pct * 100); // 0-100
	}
    /**
     * Maps the JSON onto ReviewSummary with Gson, parsing dates with the pattern above. Gson
     * matches fields by name, so the JSON keys must match the model. It then fills the stars, a
     * rating line and five histogram bars.
     */
    public static View buildReviewSummary(BaseMeatActivity meat_activity, ViewGroup layout,
            JsonObject json) throws Exception {
    	GsonBuilder gb = new GsonBuilder();
    	gb.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    	Gson gson = gb.create();
        ReviewSummary summary = gson.fromJson(json, ReviewSummary.class);

        LinearLayout review_summary_layout = (LinearLayout)meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_review_summary_widget, layout, false);

        // Fill in summary info
        RatingDetail overall = summary.getRatings().getOverall();

        // The star fill is the overall value as a percent of its maximum, as computed by
        // MeatUtils.intPercent.
        int star_rating_pct = MeatUtils.intPercent(overall.getValue(), overall.getMax());
        setStarFill(review_summary_layout, R.id.overall_stars, star_rating_pct);

        // Integer.toHexString of an opaque color gives eight digits, ff followed by the RGB part.
        // Dropping the first two leaves the six-digit RGB that the font tag needs, so ff112233
        // becomes 112233. With value 4.5, max 5 and 120 reviews, the line reads '4.5 / 5 based on
        // 120 reviews', with the first number colored.
        String summary_text = String.format(
			"<b><font color=\"#"
          + Integer.toHexString(meat_activity.getResources().getColor(R.color.bbmeat_default_review_ratings_color)).substring(2)
          + "\">%.1f</font> / %d</b> based on %d reviews",
			overall.getValue(),
			overall.getMax(),
			summary.getTotalReviews());

        ((TextView) review_summary_layout.findViewById(R.id.ratings_summary)).setText(Html.fromHtml(summary_text));

        // Each bar is that star count as a percent of total reviews, the same number shown as text
        // beside it. This fits a ProgressBar's default maximum of 100.
        int five_star_pct = MeatUtils.intPercent(summary.getHistogram().getFiveStars(), summary.getTotalReviews());
        int four_star_pct = MeatUtils.intPercent(summary.getHistogram().getFourStars(), summary.getTotalReviews());
        int three_star_pct = MeatUtils.intPercent(summary.getHistogram().getThreeStars(), summary.getTotalReviews());
        int two_star_pct = MeatUtils.intPercent(summary.getHistogram().getTwoStars(), summary.getTotalReviews());
        int one_star_pct = MeatUtils.intPercent(summary.getHistogram().getOneStar(), summary.getTotalReviews());

        ((ProgressBar) review_summary_layout.findViewById(R.id.five_star_bar)).setProgress(five_star_pct);
        ((ProgressBar) review_summary_layout.findViewById(R.id.four_star_bar)).setProgress(four_star_pct);
        ((ProgressBar) review_summary_layout.findViewById(R.id.three_star_bar)).setProgress(three_star_pct);
        ((ProgressBar) review_summary_layout.findViewById(R.id.two_star_bar)).setProgress(two_star_pct);
        ((ProgressBar) review_summary_layout.findViewById(R.id.one_star_bar)).setProgress(one_star_pct);

        ((TextView) review_summary_layout.findViewById(R.id.five_star_percent)).setText(five_star_pct + "%");
        ((TextView) review_summary_layout.findViewById(R.id.four_star_percent)).setText(four_star_pct + "%");
        ((TextView) review_summary_layout.findViewById(R.id.three_star_percent)).setText(three_star_pct + "%");
        ((TextView) review_summary_layout.findViewById(R.id.two_star_percent)).setText(two_star_pct + "%");
        ((TextView) review_summary_layout.findViewById(R.id.one_star_percent)).setText(one_star_pct + "%");

        return review_summary_layout;

    }
    /**
     * Maps one review with the same Gson settings, then fills the overall stars and rating, the
     * date, one bar per individual rating, the title, the description and the author. Title,
     * description and the author's name and location are read as HTML.
     */
    public static View buildReviewDetail(BaseMeatActivity meat_activity, ViewGroup layout,
            JsonObject json) throws Exception {
    	GsonBuilder gb = new GsonBuilder();
    	gb.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    	Gson gson = gb.create();
    	ReviewDetail review = gson.fromJson(json, ReviewDetail.class);

        LinearLayout review_layout = (LinearLayout)meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_review_detail, layout, false);

        RatingDetail overall = review.getRatings().getOverall();
        setStarFill(review_layout, R.id.overall_stars, MeatUtils.intPercent(overall.getValue(), overall.getMax()));

        String rating_text = String.format(
                "<b><font color=\"#"
              + Integer.toHexString(meat_activity.getResources().getColor(R.color.bbmeat_default_review_ratings_color)).substring(2)
              + "\">%.1f</font> / %d</b>",
                overall.getValue(),
                overall.getMax());

        ((TextView) review_layout.findViewById(R.id.rating)).setText(Html.fromHtml(rating_text));

        // Dates are shown as month/day/year, formatted in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

        ((TextView) review_layout.findViewById(R.id.review_date)).setText(sdf.format(review.getDate()));

        LinearLayout individual_ratings_layout = (LinearLayout)review_layout.findViewById(R.id.individual_reviews);

        for (RatingDetail ir : review.getRatings().getIndividualRatings()) {
            // Each rating row is inflated without a parent, so its layout params are supplied by
            // addView below.
            TextView irtv = (TextView)meat_activity.getLayoutInflater().inflate(R.layout.bbmeat_review_individual_item, null);
            irtv.setText(ir.getTitle());
            // Values are shifted by the minimum before taking the percent, so min 1, max 5 and
            // value 4 pass 3 out of 4 to intPercent.
            int pct = MeatUtils.intPercent(ir.getValue() - ir.getMin(), ir.getMax() - ir.getMin());
            // The row's left compound drawable, at index 0, must be a LayerDrawable with a
            // bars_progress layer.
            setBarFill((LayerDrawable)irtv.getCompoundDrawables()[0], pct);
            individual_ratings_layout.addView(irtv);
        }

        ((TextView) review_layout.findViewById(R.id.review_title)).setText(Html.fromHtml(review.getTitle()));
        ((TextView) review_layout.findViewById(R.id.review_description)).setText(Html.fromHtml(review.getDescription()));
        ((TextView) review_layout.findViewById(R.id.author)).setText(Html.fromHtml("<b>" + review.getAuthor().getName() + "</b>" + "<br/>" + review.getAuthor().getLocation()));

        return review_layout;
    }

    /**
     * Copies the JSON 'id' into the view's unkeyed tag and returns it. A missing, null or empty id
     * returns null and leaves the tag as it was.
     */
    public static String processId(View v, JsonObject json) {
        String widget_id = getJsonAsString(json, "id");
        if (widget_id != null) {
            v.setTag(widget_id);
        }
        else {
            widget_id = null;
        }

        return widget_id;
    }

    /**
     * Wires an action without an extra listener.
     */
    public static void processAction(BaseMeatActivity meat_activity, View view, JsonObject json) {
        processAction(meat_activity, view, json, null);
    }

    /*
    * Preprocess actions
    */
    public static void processAction(BaseMeatActivity meat_activity, View view, JsonObject json, OnClickListener extra_action) {
        // Builds the click chain for a view. The action object is json's 'action' or, without that
        // key, json itself. The chain runs extra_action, then any chain already stored under
        // R.id.bbmeat_action_item, then the activity. The new chain replaces the stored one, so
        // repeated calls nest earlier chains inside later ones. The click listener and the Bundle
        // are set only when an action object exists; otherwise only the stored chain changes.
        if (json != null || extra_action != null) {
            JsonElement ae = null;
            if (json != null) {
                ae = json.get("action");
            }
            if (ae == null) {
                ae = json;
            }

            // A non-object action with nothing extra to run is ignored, and the view is left as it
            // was.
            if (ae != null && !ae.isJsonObject() && extra_action == null) {
                return;
            }

            View action_widget = null;
            // See if there's a tagged item inside the widget as a subwidget to apply a onClick action to.
            if (view.getTag() != null && view.getTag().equals(R.id.bbmeat_onclick_widget_tag)) {
                action_widget = view;
            }
            else {
                // A descendant tagged with R.id.bbmeat_onclick_widget_tag takes the click in place
                // of the whole view; without one, the view itself does.
                action_widget = view.findViewWithTag(R.id.bbmeat_onclick_widget_tag);
            }
            if (action_widget == null) {
                action_widget = view;
            }

            // Use the extra_action with the actual action if preset, otherwise, just invoke the action.
            MultipleOnClickListener action_store = new MultipleOnClickListener();
            if (extra_action != null) {
                action_store.addOnClickListener(extra_action);
            }

            // If there is already a stored action, we need to always run it at the end.
            OnClickListener stored_action = (OnClickListener)view.getTag(R.id.bbmeat_action_item);
            if (stored_action != null) {
                action_store.addOnClickListener(stored_action);
            }
            view.setTag(R.id.bbmeat_action_item, action_store);
            JsonObject action_json = (ae == null) ? null : ae.getAsJsonObject();
            if (action_json != null) {
                // The Bundle goes on the view that receives the click, which may be a subview,
                // while the chain itself is stored on the outer view.
                action_widget.setTag(R.id.widget_pagenav_data, processActionOptions(action_json));
                action_store.addOnClickListener(meat_activity);
                action_widget.setOnClickListener(action_store);
            }
        }
    }

    /**
     * Flattens an action object into a Bundle. The action type and method type go in as
     * Serializables under com.cysavio.meat keys, and each listed key that is present and non-empty
     * goes in as a string. Nested values such as 'actions' or 'widgets' arrive as their JSON text
     * through getJsonAsString.
     */
    public static Bundle processActionOptions(JsonObject action_json) {
        Bundle action_opts = new Bundle();
        ActionType actionType = ActionType.fromJson(action_json);
        action_opts.putSerializable("com.cysavio.meat.actiontype", actionType);
        action_opts.putSerializable("com.cysavio.meat.actionmethodtype", ActionMethodTypes.fromJson(action_json));
        addIfPresent("target", action_json, action_opts);
        addIfPresent("actions", action_json, action_opts);
        addIfPresent("phoneNumber", action_json, action_opts);
        addIfPresent("page", action_json, action_opts);
        addIfPresent("pageDefinition", action_json, action_opts);
        addIfPresent("pageType", action_json, action_opts);
        addIfPresent("title", action_json, action_opts);
        addIfPresent("shareText", action_json, action_opts);
        addIfPresent("widgets", action_json, action_opts);

        // 'external' is stored only when present, and then it must be readable as a boolean.
        if (action_json.has("external")) {
            action_opts.putBoolean("external", action_json.get("external").getAsBoolean());
        }

        return action_opts;
    }

    /**
     * @param view View to set the specified margins to
     * @params json JsonObject use to retrieve the margins
     */
    public static void setMargin(Activity meat_activity, View view, JsonObject json) {
        // Margins are dp values converted to pixels. Absent sides, or a missing 'margin' key, give
        // 0, so calling this without margins clears margins already on supported params. {left: 8}
        // at density 2 gives a 16 px left margin and 0 on the other sides.
        int marginTop = 0, marginBottom = 0, marginLeft = 0, marginRight = 0;

        if (json != null && json.has("margin")) {
            JsonObject margin = json.getAsJsonObject("margin");
            if (margin.has("left")) {
                marginLeft = dpToPx(margin.get("left").getAsInt(), meat_activity);
            }
            if (margin.has("right")) {
                marginRight = dpToPx(margin.get("right").getAsInt(), meat_activity);
            }
            if (margin.has("top")) {
                marginTop = dpToPx(margin.get("top").getAsInt(), meat_activity);
            }
            if (margin.has("bottom")) {
                marginBottom = dpToPx(margin.get("bottom").getAsInt(), meat_activity);
            }
        }

        ViewGroup.LayoutParams lp = view.getLayoutParams();

        // Only LinearLayout, RelativeLayout and FrameLayout params receive margins; other kinds
        // are logged and left unchanged. A view with no params gets new wrap-content LinearLayout
        // params.
        if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).setMargins(marginLeft, marginTop, marginRight, marginBottom);
        }
        else if (lp instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) lp).setMargins(marginLeft, marginTop, marginRight, marginBottom);
        }
        else if (lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).setMargins(marginLeft, marginTop, marginRight, marginBottom);
        }
        else if (lp == null) {
            lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams) lp).setMargins(marginLeft, marginTop, marginRight, marginBottom);
        }
        else {
            BBLog.d("Currently do not handle that layout type!");
        }

        view.setLayoutParams(lp);
    }

    /**
     * @param view View to set the specified size to
     * @params json JsonObject use to retrieve the size
     */
    public static void setSize(Activity meat_activity, View view, JsonObject json) {
    	
    	// Applies 'size' in dp. When 'size' is present, both 'height' and 'width' are required,
    	// since neither is checked. Existing params are changed in place, otherwise plain
    	// ViewGroup params are created. A view without 'size' is left as it is.
    	if(json.has("size")) {
	        JsonObject size = json.getAsJsonObject("size");
	        int height, width;
	
	        height = dpToPx(size.get("height").getAsInt(), meat_activity);
	        width = dpToPx(size.get("width").getAsInt(), meat_activity);
	        ViewGroup.LayoutParams lp = view.getLayoutParams();
	        if (lp == null) {
	            lp = new ViewGroup.LayoutParams(width, height);
	        }
	        else {
	            lp.height = height;
	            lp.width = width;
	        }
	
	        view.setLayoutParams(lp);
    	}
    }

    /**
     * Loads the image from a source array without a callback.
     */
    public static void processImage(BaseMeatActivity meatActivity, JsonArray json_array, BBImageView iv) {
        processImage(meatActivity, json_array, iv, null);
    }

    /**
     * Picks one source from the array. When the screen's densityDpi is 230 or more and there is
     * more than one entry, the second entry's 'src' is used, otherwise the first's. An empty array
     * or an empty src hides the view. For example, at 320 dpi, [{src: '/a.png'}, {src: '/a2.png'}]
     * loads the base URL string followed by '/a2.png'.
     */
    public static void processImage(BaseMeatActivity meatActivity, JsonArray json_array, BBImageView iv, BBStringCallable callback) {
        String src = "";
        if (json_array.size() > 0) {
        	if (meatActivity.getResources().getDisplayMetrics().densityDpi >= 230 && json_array.size() != 1) {
        		src = json_array.get(1).getAsJsonObject().get("src").getAsString();
        	} else {
        		src = json_array.get(0).getAsJsonObject().get("src").getAsString();
        	}

        }
        else {
            BBLog.e("Requested image build but no 'src' found!");
        }

        if (BasicUtil.empty(src)) {
            iv.setVisibility(View.GONE);
        }
        else {
            // The 'http' prefix test also matches https sources, which are used unchanged. Any
            // other src is appended directly to the bbmeat_app_base_url string.
            String image_src = src.startsWith("http") ? src : meatActivity.getString(R.string.bbmeat_app_base_url) + src;

            iv.setUrl(image_src);
        }
    }

    /**
     * Creates a JavaScript-enabled WebView that only loads URLs under the app base URL.
     *
     * @param ctx Any context
     * @return WebView ready for consumption
     */
    public static WebView createWebView(final Context ctx) {
        WebView wv = new WebView(ctx);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                BBLog.d("EXTERNAL URL CLICKED: " + url);
                // Returning true tells the WebView not to load the URL, and returning false lets
                // it load. Links under the base URL open in this view, while other links are only
                // logged and go nowhere here.
                if (url.startsWith(ctx.getString(R.string.bbmeat_app_base_url)) == false) {
                    return true;
                }
                return false;
            }
        });
        return wv;
    }

    /**
     * Shows a page from JSON text without options; in processJson that means a new PageFragment is
     * pushed on the back stack.
     */
    public static void processPage(final BaseMeatActivity ma, final String json) throws Exception {
        processJson(ma, json, null);
    }

    /**
     * @description Builds the right and left nav bar items.
     * @param ma current MeatActivity context
     * @param json pulls the right and/or left widget fields into JSON object parameters
     * @throws Exception
     */
    public static void buildNavBarItems(final MeatActivity ma, JsonObject json) throws Exception {
        // Each button is touched only while its override string is exactly 'OFF'; any other value
        // leaves it as it is. A null json hides the buttons it does touch.
        if (json == null) {
            if (ma.getResources().getString(R.string.bbmeat_rightnavbar_override).equals("OFF")) {
                ImageView rn = (ImageView)ma.findViewById(R.id.bbmeat_right_nav_button);
                if (rn != null) {
                    rn.setVisibility(View.GONE);
                }
            }
            if(ma.getResources().getString(R.string.bbmeat_leftnavbar_override).equals("OFF")) {
                ImageView nb = (ImageView)ma.findViewById(R.id.bbmeat_left_nav_button);
                if (nb != null) {
                    nb.setVisibility(View.GONE);
                }
            }
        }
        else {
            // After buildButton, the right button's "action" object is wired a second time,
            // replacing the chain that buildButton stored.
            if (ma.getResources().getString(R.string.bbmeat_rightnavbar_override).equals("OFF")) {
                // The right button is shown and built only when 'right' is an object in the JSON
                // and the button exists in the layout.
                JsonObject right = json.getAsJsonObject("right");
                if (right != null) {
                    BBImageView rn = (BBImageView) ma.findViewById(R.id.bbmeat_right_nav_button);
                    if (rn != null) {
                        rn.setVisibility(View.VISIBLE);
                        buildButton(ma, right, rn);
                        JsonObject action_json = right.getAsJsonObject("action");
                        // Clearing the stored chain first keeps processAction from nesting the
                        // chain that buildButton just stored, so, when 'action' is present, the
                        // new chain calls the activity once.
                        rn.setTag(R.id.bbmeat_action_item, null);
                        processAction(ma, rn, action_json);
                    }
                }
            }
            // The left button is built the same way, but it keeps the chain that buildButton
            // wired.
            if(ma.getResources().getString(R.string.bbmeat_leftnavbar_override).equals("OFF")) {
                JsonObject left = json.getAsJsonObject("left");
                if (left != null) {
                    BBImageView nb = (BBImageView) ma.findViewById(R.id.bbmeat_left_nav_button);
                    if (nb != null) {
                        nb.setVisibility(View.VISIBLE);
                        buildButton(ma, left, nb);
                    }
                }
            }
        }
    }

    /**
     * @param ma current MeatActivity context
     * @param newButton set the right nav button item to newButton
     */
    @SuppressLint("NewApi")
    public static void setRightNavBarItem(final Activity ma, final View newButton) {
        // Posts the work to the UI thread, so callers on any thread can use it. The view with id
        // bbmeat_right_nav_button must be a FrameLayout here, and newButton replaces all of its
        // children.
        ma.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout rn = (FrameLayout) ma.findViewById(R.id.bbmeat_right_nav_button);
                if (rn != null) {
                    rn.removeAllViews();
                    rn.addView(newButton);
                }
            }
        });
    }

	/**
	 * Sets up the action bar from the 'navigationBar' object, but only when isFramework is true;
	 * in that case ma must be a ModalMeatActivity. The JSON text is parsed even when isFramework
	 * is false, so it must always be a valid object.
	 */
	public static void processModalMenu(BaseMeatActivity ma, String json_text, boolean isFramework) {
        JsonObject json = new JsonParser().parse(json_text).getAsJsonObject();
        if (isFramework) {
	        ActionBar ab = ((ModalMeatActivity)ma).getSupportActionBar();
	        ab.show();
	        // The custom view takes the place of home and title, which is why both default parts
	        // are switched off.
	        ab.setCustomView(com.cysavio.meat.R.layout.bbmeat_custom_abbs);
	
	        ab.setDisplayShowCustomEnabled(true);
	        ab.setDisplayShowHomeEnabled(false);
	        ab.setDisplayShowTitleEnabled(false);
	
	        if (json.has("navigationBar")) {
	            JsonObject navBar = json.getAsJsonObject("navigationBar");
	            if (navBar.has("tintColor")) {
	                // Missing tint channels default to opaque black, the same rule buildColor
	                // uses.
	                JsonObject tint = navBar.getAsJsonObject("tintColor");
	                int a = 255;
	                int r = 0;
	                int g = 0;
	                int b = 0;
	                if (tint.has("a")) {
	                    a = tint.get("a").getAsInt();
	                }
	                if (tint.has("r")) {
	                    r = tint.get("r").getAsInt();
	                }
	                if (tint.has("g")) {
	                    g = tint.get("g").getAsInt();
	                }
	                if (tint.has("b")) {
	                    b = tint.get("b").getAsInt();
	                }
	                ab.setBackgroundDrawable(new ColorDrawable(Color.argb(a, r, g, b)));
	            }
	            View customView = ab.getCustomView();
	            // Image failures are printed and skipped, so a bad title or background image
	            // leaves the rest of the bar in place.
	            if (navBar.has("titleImage")) {
	            	try {
	            		BBImageView titleImage = (BBImageView) customView.findViewById(R.id.bbmeat_abs_title_image);
	            		buildSubImage(ma, navBar.getAsJsonObject("titleImage"), titleImage);
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            }
	            if (navBar.has("backgroundImage")) {
	            	BBImageView navBg = (BBImageView) customView.findViewById(R.id.nav_background);
	            	try {
						navBg.setUrl(navBar.getAsJsonObject("backgroundImage"));
					} catch (Exception e) {
						e.printStackTrace();
					}
	            }
	        }
        }
	}

	/**
	 * Parses the menu JSON and builds the app menu on the UI thread; unparsable text is dropped
	 * without a log. The menu kind is 'tabBar.type' when given, else the
	 * bbmeat_appmenu_default_type resource when it matches one of the three known kinds. Any other
	 * kind builds no menu and only logs.
	 */
	public static void processAppMenu(final BaseMeatActivity ma, final String json_text, final boolean isFramework) {
        ma.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsonObject json;
                try {
                    json = new JsonParser().parse(json_text).getAsJsonObject();
                }
                catch (JsonSyntaxException e) {
                    return;
                }
                JsonObject tab_bar = json.getAsJsonObject("tabBar");
                JsonElement tab_bar_type = (tab_bar != null) ? tab_bar.get("type") : null;
                String type = "";
                if (tab_bar != null && tab_bar_type != null) {
                    type = tab_bar_type.getAsString();
                }
                else {
                    String appMenuType = ma.getResources().getString(R.string.bbmeat_appmenu_default_type);
                    if (appMenuType.equals(ma.getResources().getString(R.string.bbmeat_appmenu_type_slider))) {
                        type = ma.getString(R.string.bbmeat_appmenu_type_slider);
                    }
                    else if (appMenuType.equals(ma.getResources().getString(R.string.bbmeat_appmenu_type_actionbar))) {
                        type = ma.getString(R.string.bbmeat_appmenu_type_actionbar);
                    }
                    else if (appMenuType.equals(ma.getResources().getString(R.string.bbmeat_appmenu_type_ios))) {
                        type = ma.getString(R.string.bbmeat_appmenu_type_ios);
                    }
                }
                if (type.equals(ma.getString(R.string.bbmeat_appmenu_type_slider))) {
                    addSliderAppMenu(ma, json, isFramework);
                }
                else if (type.equals(ma.getString(R.string.bbmeat_appmenu_type_ios))) {
                    ma.addIosAppMenu(ma, json, isFramework);
                }
                else if (type.equals(ma.getString(R.string.bbmeat_appmenu_type_actionbar))) {
                    addActionBarAppMenu(ma, json, isFramework);
                }
                else {
                    BBLog.i("No application menu defined.");
                }
            }
        });
	}
	/**
	 * Builds the sliding menu: a background column of tappable items with dividers, plus separate
	 * icon and title columns whose entries are sized to line up with them. With isFramework it
	 * first sets up the action bar the way processModalMenu does, on a MeatActivity. 'tabBar' and
	 * its 'items' array are required.
	 */
	private static void addSliderAppMenu(final BaseMeatActivity ma, JsonObject json, final boolean isFramework) {
		JsonObject tabBar = json.getAsJsonObject("tabBar");

		if (isFramework) {
			ActionBar ab = ((MeatActivity)ma).getSupportActionBar();
			ab.show();
			ab.setCustomView(com.cysavio.meat.R.layout.bbmeat_custom_abbs);

			ab.setDisplayShowCustomEnabled(true);
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayShowTitleEnabled(false);

			if (json.has("navigationBar")) {
				JsonObject navBar = json.getAsJsonObject("navigationBar");
				if (navBar.has("tintColor")) {
					JsonObject tint = navBar.getAsJsonObject("tintColor");
					int a = 255;
					int r = 0;
					int g = 0;
					int b = 0;
					if (tint.has("a")) {
						a = tint.get("a").getAsInt();
					}
					if (tint.has("r")) {
						r = tint.get("r").getAsInt();
					}
					if (tint.has("g")) {
						g = tint.get("g").getAsInt();
					}
					if (tint.has("b")) {
						b = tint.get("b").getAsInt();
					}
					ab.setBackgroundDrawable(new ColorDrawable(Color.argb(a, r, g, b)));
				}
				View customView = ab.getCustomView();
				if (navBar.has("titleImage")) {
					try {
						BBImageView titleImage = (BBImageView) customView.findViewById(R.id.bbmeat_abs_title_image);
						buildSubImage(ma, navBar.getAsJsonObject("titleImage"), titleImage);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				if (navBar.has("backgroundImage")) {
					BBImageView navBg = (BBImageView) customView.findViewById(R.id.nav_background);
					try {
						navBg.setUrl(navBar.getAsJsonObject("backgroundImage"));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}

		}

		LinearLayout ll = (LinearLayout)ma.getLayoutInflater().inflate(R.layout.bbmeat_appmenu_slider, null);
		LinearLayout backgroundView = (LinearLayout)ll.findViewById(R.id.bbmeat_appmenu_backgroundview);
		LinearLayout iconContainer = (LinearLayout)ll.findViewById(R.id.bbmeat_appmenu_icon_container);
		LinearLayout titleContainer = (LinearLayout)ll.findViewById(R.id.bbmeat_appmenu_title_container);


		JsonArray json_array = tabBar.getAsJsonArray("items");
		for (JsonElement je : json_array) {

			final JsonObject jo = je.getAsJsonObject();

			View item_layout = ma.getLayoutInflater().inflate(R.layout.bbmeat_appmenu_slider_item, null);
			// Each item's Bundle carries 'pageType', 'target' and, in framework mode, the
			// activity's non-empty appMenuJson. It is stored under the same tag processAction
			// uses, and only when it holds something.
			Bundle action_opts = new Bundle();


			if (jo.has("type")) {
				action_opts.putString("pageType", jo.get("type").getAsString());
			}
			if (jo.has("url")) {
				action_opts.putString("target", jo.get("url").getAsString());
			}

			if (isFramework && !BasicUtil.empty(((MeatActivity)ma).appMenuJson)) {
				action_opts.putString("com.cysavio.meat.APP_MENU_JSON", ((MeatActivity)ma).appMenuJson);
			}
			if (action_opts.size() > 0) {
				item_layout.setTag(R.id.widget_pagenav_data, action_opts);
			}

			// A tap either starts the main activity, or pops the fragment stack and lets the
			// activity handle the tap; in every case the menu then closes.
			item_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {


					//Clear all stacks up to the main fragment/activity
                    if (isFramework) {
						// With several framework instances, the class named by
						// bbmeat_app_main_activity is started with FLAG_ACTIVITY_CLEAR_TOP, and
						// the item's url and type go along as 'target' and 'pageType' extras. A
						// wrong class name is logged and nothing opens.
						if (((MeatActivity)ma).multipleFrameworkInstances) {
				        	try {
				                Class mainActivityClass = Class.forName(ma.getString(R.string.bbmeat_app_main_activity));
				                Intent intent = new Intent(ma, mainActivityClass);
				                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				                if (jo.has("url")) {
				                	intent.putExtra("target", jo.get("url").getAsString());
				                }

				                if (jo.has("type")) {
				                	intent.putExtra("pageType", jo.get("type").getAsString());
				                }
				                ma.startActivity(intent);

				            } catch (ClassNotFoundException e) {
				                BBLog.e("Main class not properly defined: " + ma.getString(R.string.bbmeat_app_main_activity), e);
				            }
						} else {
							// Clear the stack unless "clearStack" is false
							if (jo.has("clearStack")) {
								if (jo.get("clearStack").getAsBoolean()) {
									 // Pop any fragments off the stack up to the first level
				                    ((MeatActivity)ma).getSupportFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
								}
							}
							else {
								// Pop any fragments off the stack up to the first level
			                    ((MeatActivity)ma).getSupportFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			                }
	                        ((MeatActivity)ma).onClick(view);
						}
                    } else {
                        // Outside framework mode, the activity handles the tap without any change
                        // to the fragment stack.
                        ma.onClick(view);
                    }

                    // The menu is looked up by id at tap time and then closed with animation.
                    SlidingMenu menu = (SlidingMenu)ma.findViewById(R.id.slidingmenulayout);
                    menu.showContent(true);
                }
            });

            // The default height is the integer resource used directly as pixels, while a JSON
            // 'height' is dp converted to pixels.
            int height = ma.getResources().getInteger(R.integer.bbmeat_slidermenu_item_height_default);
            if (jo.has("height")) {
                height = dpToPx(jo.get("height").getAsInt(), ma);
            }

			// A view inflated with a null parent has no params yet, so new ones are made with full
			// width and the chosen height.
			if ((LayoutParams)item_layout.getLayoutParams() == null) {
			    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, height));
			    item_layout.setLayoutParams(lp);
			}
			else {
			    item_layout.getLayoutParams().height = height;
			}

			// The divider is inflated without a parent and never laid out, so getHeight returns 0
			// and the 2 dp fallback is the height actually used.
			View divider = ma.getLayoutInflater().inflate(R.layout.bbmeat_slideoutmenu_divider, null);
			int dividerHeight = (int)divider.getHeight();
			if (dividerHeight == 0) {
				dividerHeight = dpToPx(2, ma);
			}

			LinearLayout imageContainer = new LinearLayout(ma);
			// Icon and title entries are the item height plus the divider height, so each lines up
			// with one item and its divider in the background column. At density 2 with an item
			// height of 100 px, each entry is 104 px.
			imageContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, height + dividerHeight));
			imageContainer.setGravity(Gravity.CENTER);

			JsonObject image_element = jo.getAsJsonObject("image");
			if (image_element != null) {
				BBImageView menu_img = new BBImageView(ma);
				menu_img.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				if (image_element.has("size")) {
					JsonObject size = image_element.getAsJsonObject("size");
					if (size != null) {
						if (size.has("width")) {
							// Icon widths are used as pixels; without 'size' the width is 45.
							menu_img.getLayoutParams().width = size.get("width").getAsInt();
						}
					}
				}
				else {
					menu_img.getLayoutParams().width = 45;
				}

				menu_img.getLayoutParams().height = LayoutParams.MATCH_PARENT;
                try {
                    buildSubImage(ma, image_element.getAsJsonObject(), menu_img);
                }
                catch(Exception e) {
                    BBLog.e("Failed to get JSON object from JSON element for app menu.", e);
                }


				imageContainer.addView(menu_img);
				iconContainer.addView(imageContainer);
			}
			LinearLayout textContainer = new LinearLayout(ma);
			textContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, height + dividerHeight));
			textContainer.setGravity(Gravity.CENTER);

			TextView name = new TextView(ma);
			// Each item's 'title' is required. It is drawn at 22 sp in the slide-out menu text
			// color.
			name.setText(jo.get("title").getAsString());
			name.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			name.setTextColor(ma.getResources().getColor(R.color.bbmeat_slideoutmenu_text_color));
			name.setTextSize(22);
			name.setGravity(Gravity.CENTER_VERTICAL);

			textContainer.addView(name);
			titleContainer.addView(textContainer);
			backgroundView.addView(item_layout);
			backgroundView.addView(divider);
		}

		// The sliding menu is inflated and attached to the activity only after all items exist,
		// with the built column set as its menu.
		SlidingMenu menu = (SlidingMenu) ma.getLayoutInflater().inflate(R.layout.bbmeat_slidingmenu_layout, null);
		menu.attachToActivity(ma, 0, false);
		menu.setMenu(ll);
	}

	/**
	 * Builds action bar tabs from 'tabBar.items', each with a required 'title' and 'url'. With
	 * isFramework, the bar switches to tab navigation and its old tabs are removed first;
	 * otherwise tabs are added to the bar as it stands.
	 */
	private static void addActionBarAppMenu(final BaseMeatActivity ma, JsonObject json, final boolean isFramework) {
		JsonObject tabBar = json.getAsJsonObject("tabBar");

		ActionBar ab = ma.getSupportActionBar();
		if (isFramework) {
			ab.show();
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayShowTitleEnabled(false);

			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			ab.removeAllTabs();
		}

		JsonArray json_array = tabBar.getAsJsonArray("items");
		for (JsonElement je : json_array) {

			JsonObject jo = je.getAsJsonObject();

			ActionBar.Tab abTab = ab.newTab();
			abTab.setText(jo.get("title").getAsString());
			final String url = jo.get("url").getAsString();
			// Selecting a tab pops the whole fragment back stack (a null name with
			// POP_BACK_STACK_INCLUSIVE). In framework mode it then asks the activity to load the
			// tab's url.
			abTab.setTabListener(new ActionBar.TabListener() {
				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fft) {
					// Pop all back stack fragments
					ma.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					if (isFramework) {
						((MeatActivity)ma).sendServerRequest(url);
					}
				}
				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
			}
                    );

            ab.addTab(abTab);

        }
    }

    /*
    * Process a given JSON-based page definition.
    */
    @SuppressLint("NewApi")
    static void processJson(final BaseMeatActivity ma, final String json_text, final Bundle options) throws Exception {

        // Parses page JSON, builds the Page model, merges custom elements from the activity, and
        // shows the result on the UI thread. options picks the path: CALLBACK_PAGE_REQUEST updates
        // the current page, and NAVIGATION_RELOAD reloads it. Anything else, including null
        // options, pushes a new PageFragment. A page with no sections but a non-empty message is
        // shown only as a long toast.
        JsonObject json = new JsonParser().parse(json_text).getAsJsonObject();

        final Page page = createPage(json);
        String url = "";
        if (options != null) {
            // The URL key is read only when options exist; with null options the URL stays empty.
            url = options.getString("com.cysavio.meat.pageframent.url");
        }

        // && binds tighter than ||, so the page is shown when it has sections, or when its message
        // is null or empty. Only a page without sections and with a message goes to the toast.
        if (page.getSections() != null && page.getSections().size() != 0 || page.getMessage() == null || page.getMessage().length() <= 0) {
            // Each custom element becomes a one-widget Rows inserted at its map key's position in
            // the first section's rows, which shifts later rows down. When that section holds the
            // single Rows that createPage builds, key 0 places the element before it and key 1
            // after it.
            HashMap<Integer, JsonObject> customPageElements = (HashMap<Integer, JsonObject>) ma.handleCustomPageElements(options, json);
            if (customPageElements != null) {
                Iterator<?> it = customPageElements.entrySet().iterator();
                while (it.hasNext()) {
                    @SuppressWarnings("unchecked")
                    Map.Entry<Integer, JsonObject> item = (Map.Entry<Integer, JsonObject>) it.next();
                    Rows r = new Rows();
                    ArrayList<JsonObject> widgets = new ArrayList<JsonObject>();
                    widgets.add(item.getValue());
                    r.widgets = widgets;
                    ((Section) page.getSections().get(0)).getRows().add(item.getKey(), r);
                }
            }

            // The alert view is built on the calling thread but is only queued as a page-built
            // event inside the UI runnable.
            final View alert = buildAlertView(ma, json);

            // A relative url is joined to the base URL with a slash, so 'cart' becomes the base
            // URL plus '/cart'. An empty url gives the base URL plus '/'.
            final String finalUrl = url.startsWith("http") ? url : ma.getResources().getString(R.string.bbmeat_app_base_url) + "/" + url;
            ma.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (options != null && options.getBoolean("com.cysavio.meat.CALLBACK_PAGE_REQUEST", false)) {
                        ma.getCurrentPage().updatePage(page);
                    }
                    else if (options != null && options.getBoolean("com.cysavio.meat.NAVIGATION_RELOAD", false)) {
                        PageFragment pageFragment = ma.getCurrentPage();

                        if (alert != null) {
                            pageFragment.addOnPageBuiltEvent(alert);
                        }
                        pageFragment.reloadPage(json_text, page);
                    }
                    else {
                        final android.support.v4.app.FragmentTransaction ft = ma.getSupportFragmentManager().beginTransaction();
                        
                        // The activity gets to change the transaction before the fragment is added
                        // to main_frame.
                        ma.handleCustomTransaction(ft);
                        
                        final PageFragment pageFragment = PageFragment.newInstance(json_text, page, finalUrl);

                        if (alert != null) {
                            pageFragment.addOnPageBuiltEvent(alert);
                        }
                        
                        ft.add(R.id.main_frame, pageFragment);
                        ft.addToBackStack(null);

                        // From Honeycomb on, the commit allows state loss, while older versions
                        // use a plain commit. If the commit throws IllegalStateException, a fresh
                        // transaction for the same fragment is tried once after 1000 ms on the
                        // main looper.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            try {
                                ft.commitAllowingStateLoss();
                            }
                            catch (IllegalStateException e) {
                                // Retry the commit a second later.
                                Handler h = new Handler(Looper.getMainLooper());
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            commitPageTransaction(ma, pageFragment, true);
                                        }
                                        catch(Exception e) {
                                            // A second failure is ignored.
                                        }
                                    }
                                }, 1000);
                            }
                        }
                        else {
                            try {
                                ft.commit();
                            }
                            catch (IllegalStateException e) {
                                // Retry the commit a second later.
                                Handler h = new Handler(Looper.getMainLooper());
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            commitPageTransaction(ma, pageFragment, false);
                                        }
                                        catch(Exception e) {
                                            // A second failure is ignored.
                                        }
                                    }
                                }, 1000);
                            }
                        }

                        // The fragment becomes the current page at once, even while its commit is
                        // waiting to be retried.
                        ma.setCurrentPage(pageFragment);
                    }
                }
            });
        }
        else {
            Toast.makeText(ma, page.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Repeats the transaction setup from processJson on a new transaction, then commits it the way
     * the caller chose.
     */
    private static void commitPageTransaction(BaseMeatActivity ma, PageFragment pageFragment, boolean allowStateLoss) {
        FragmentTransaction ft = ma.getSupportFragmentManager().beginTransaction();
        ma.handleCustomTransaction(ft);
        ft.add(R.id.main_frame, pageFragment);
        ft.addToBackStack(null);
        if (allowStateLoss) {
            ft.commitAllowingStateLoss();
        }
        else {
            ft.commit();
        }
    }

    /**
     * Returns a bare View for a top-level 'alert', whose click shows 'alert.message' as a short
     * toast, or null when there is no 'alert'. 'message' is required once 'alert' is present.
     */
    public static View buildAlertView(final BaseMeatActivity ma, JsonObject json) {
        View alert = null;

        if (json.has("alert")) {
            alert = new View(ma);
            final String alertMessage = json.getAsJsonObject("alert").get("message").getAsString();
            alert.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(ma, alertMessage, Toast.LENGTH_SHORT).show();
                }
            });
        }

        return alert;
    }

    /**
     * Turns the page JSON into a Page. 'pageType' defaults to 'Page'. 'success' defaults to true,
     * and only an explicit false makes it false. Forms, anchors, sections and the message are set
     * only when present, so absent ones keep the Page defaults.
     */
    private static Page createPage(JsonObject json) throws Exception {
        String page_type = "Page";
        if (json.has("pageType")) {
            page_type = json.get("pageType").getAsString();
        }

        // Formulate the forms
        JsonArray json_forms = json.getAsJsonArray("forms");
        ArrayList<Form> forms = null;

        // Each form needs 'id', 'method', 'action' and a 'fields' array, and each field needs 'id'
        // and 'required'. A missing or empty field value becomes ''.
        if (json_forms != null && json_forms.size() > 0) {
            forms = new ArrayList<Form>();
            for (JsonElement je_form : json_forms) {
            	Form form = new Form();

                JsonObject jo_form = je_form.getAsJsonObject();

                form.setId(jo_form.get("id").getAsString());
                form.setMethod(jo_form.get("method").getAsString());
                form.setAction(jo_form.get("action").getAsString());

                JsonArray ja_fields = je_form.getAsJsonObject().getAsJsonArray("fields");

                ArrayList<FormField> ffs = new ArrayList<FormField>();
                for (JsonElement je_field : ja_fields) {
                    JsonObject jo_f = je_field.getAsJsonObject();

                    FormField ff = new FormField();
                    ff.setId(jo_f.get("id").getAsString());
                    ff.setRequired ( jo_f.get("required").getAsBoolean());

                    String val = getJsonAsString(jo_f, "value");
                    if (val == null) {
                    	val = "";
                    }
                    ff.setValue(val);

                    ffs.add(ff);
                }
                form.setFields(ffs);
                forms.add(form);
            }
        }

        //Formulate anchors
        ArrayList<Rows> bottomAnchors = null;
        ArrayList<Rows> topAnchors = null;
        if (json.has("anchors")) {
            JsonObject anchors = json.getAsJsonObject("anchors");
            // Each anchor array becomes one Rows holding all its widget objects. A 'bottom' or
            // 'top' key that is not an array gives an empty list, which still replaces the Page
            // default.
            if (anchors.has("bottom")) {
                bottomAnchors = new ArrayList<Rows>();

                if (anchors.get("bottom").isJsonArray()) {
                    JsonArray pageAnchors = anchors.getAsJsonArray("bottom");

                    if (pageAnchors != null) {
                        Rows r = new Rows();
                        ArrayList<JsonObject> widgets = new ArrayList<JsonObject>();

                        for (JsonElement je : pageAnchors) {
                            widgets.add(je.getAsJsonObject());
                        }

                        r.widgets = widgets;
                        bottomAnchors.add(r);
                    }
                }
            }
            if (anchors.has("top")) {
                topAnchors = new ArrayList<Rows>();

                if (anchors.get("top").isJsonArray()) {
                    JsonArray pageAnchors = anchors.getAsJsonArray("top");
                    Rows r = new Rows();
                    ArrayList<JsonObject> widgets = new ArrayList<JsonObject>();

                    for (JsonElement je : pageAnchors) {
                        widgets.add(je.getAsJsonObject());
                    }

                    r.widgets = widgets;
                    topAnchors.add(r);
                }
            }
        }

        JsonArray json_sections = json.getAsJsonArray("sections");
        ArrayList<Section> sections = null;
        if (json_sections != null) {
            sections = new ArrayList<Section>();
            // Every section collapses to a single Rows made of its 'rows' entries, and entries
            // that are not objects are skipped. A section with three row objects gives one Rows of
            // three widgets.
            for (JsonElement je_section : json_sections) {
                JsonArray json_rows = (JsonArray)je_section.getAsJsonObject().getAsJsonArray("rows");
                ArrayList<Rows> rows = new ArrayList<Rows>();
                Rows r = new Rows();
                ArrayList<JsonObject> widgets = new ArrayList<JsonObject>();

                for (JsonElement je_row : json_rows) {
                    if (je_row != null && je_row.isJsonObject()) {
                        widgets.add(je_row.getAsJsonObject());
                    }
                }

                r.widgets = widgets;
                rows.add(r);
                Section s = new Section();
                s.setRows(rows);

                sections.add(s);
            }
        }
        String message = null;
        if (json.has("message")) {
            message = (json.get("message").getAsString());
        }

        boolean success = true;
        if (json.has("success") && json.get("success").getAsBoolean() == false) {
            success = false;
        }

        Page page = new Page();

        if (json.has("title")) {
            page.setTitle(json.get("title").getAsString());
        }

        page.setType(page_type);

        if (forms != null) {
            page.setForms(forms);
        }
        if (bottomAnchors != null) {
            page.setBottomAnchors(bottomAnchors);
        }
        if (topAnchors != null) {
            page.setTopAnchors(topAnchors);
        }
        if (sections != null) {
            page.setSections(sections);
        }
        if (message != null) {
            page.setMessage(message);
        }
        page.setSuccess(success);

        return page;
    }

    // Prevent the class from being created
    private WidgetBuilder() {
    }

    /**
     * Rounds dp times density, so 45 dp at density 1.5 is 67.5, rounded to 68 px.
     */
    public static int dpToPx(int dp, Context ma) {
        float density = ma.getApplicationContext().getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }
    /**
     * The inverse: 68 px at density 1.5 is about 45.33, rounded to 45 dp.
     */
    public static int pxToDp(int px, Context ma) {
        float density = ma.getApplicationContext().getResources().getDisplayMetrics().density;
        return Math.round((float) px / density);
    }

    /**
     * Returns the value as a string, or null when the JSON or key is null or the element is
     * missing, JSON null or an empty string; the element cases are logged. Primitives give their
     * text, numbers included, so 5 gives '5'. Objects and arrays give their JSON text.
     */
    public static String getJsonAsString(JsonObject json, String key) {
        String val;
        if (json != null && key != null) {
            JsonElement je = json.get(key);
            if (je != null && !je.isJsonNull()) {
                if (je.isJsonPrimitive()) {
                    val = je.getAsString();
                }
                else {
                    val = je.toString(); // This may be a JSON object or other "deep" JSON
                }
                if (val != null && val.length() > 0) {
                    return val;
                }
                BBLog.d("JSON '" + key + "' had an empty string in: " + json.toString());
            }
            else {
                BBLog.d("JSON '" + key + "' missing or null");
            }
        }
        val = null;
        return val;
    }

    /**
     * Copies a key into the Bundle as a string only when getJsonAsString returns non-null, so
     * empty strings and JSON nulls are left out.
     */
    public static void addIfPresent(String key, JsonObject json, Bundle bundle)
    {
        if (json.has(key)) {
            String val = getJsonAsString(json, key);
            if (val != null) {
                bundle.putString(key, val);
            }
        }
    }
}
