/*
 * Collects static helpers that move between screens and show transient UI from an activity or
 * context. Navigation helpers build intents for the main, purchase, registration, login, web view
 * and browser screens, passing targets through extras such as return_intent and goto_tab. Display
 * helpers show snackbars, dialogs and a popup, and both snackbars go through addSwipeToDismiss.
 * Several helpers act only when the activity is of an expected type, such as BaseActivity or
 * MainActivity, and do nothing otherwise.
 */
package com.welvofen.privirel.ng.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.TaskStackBuilder;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.FragmentManager;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.ui.WebViewActivity;
import com.welvofen.privirel.ng.ui.login.AccountLoginActivity;
import com.welvofen.privirel.ng.ui.model.model.CrmProductPurchaseModelInitParams;
import com.welvofen.privirel.ng.ui.purchase.PurchaseActivity;
import com.welvofen.privirel.player.PlayerActivity;
import com.welvofen.privirel.ui.BaseActivity;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.SwipeDismiss;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.snackbar.Snackbar;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import privirel.model.Utility;

public abstract class ActivityUtil {

    private static final String TAG = "ActivityUtil";

    /**
     * Attaches a callback that, once the snackbar is shown, installs a SwipeDismiss behavior
     * allowing swipes in any direction. This takes effect only when the snackbar sits in a
     * CoordinatorLayout, whose layout params carry behaviors; elsewhere the snackbar is unchanged.
     * It returns the same snackbar so calls can chain into show().
     */
    private static Snackbar addSwipeToDismiss(Snackbar sb) {
        return sb.addCallback(new Snackbar.Callback() {
            @Override
            public void onShown(Snackbar sb) {
                super.onShown(sb);
                ViewGroup.LayoutParams layoutParams = sb.getView().getLayoutParams();
                if (layoutParams instanceof CoordinatorLayout.LayoutParams) {
                    SwipeDismiss swipeDismiss = new SwipeDismiss();
                    swipeDismiss.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY);
                    ((CoordinatorLayout.LayoutParams) layoutParams).setBehavior(swipeDismiss);
                }

            }
        });
    }

    /**
     * Targets MainActivity on tab 10, and CLEAR_TOP finishes the activities above an existing
     * MainActivity in the task.
     */
    public static Intent createOfflineNotificationIntent(Context context) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("goto_tab", 10);
        intent.setClass(context, MainActivity.class);
        return intent;
    }

    /**
     * Creates an intent to view offline content
     */
    public static Intent createOfflineViewIntent(Context context) {
        Intent intent = IntentHelper.newDownloadsIntent(context);
        return intent;
    }

    /**
     * Shows the quota warning as either a dialog or a snackbar. It needs a BaseActivity and a
     * cached quota. A null message is fetched from the quota provider, and if that is also null
     * nothing is shown.
     */
    public static void displayQuotaWarning(Activity current, Pair<String,String> message){
        if (!(current instanceof BaseActivity))  return;
        QuotaProvider quotaProvider = PrivirelApplication.getInstance().getQuotaProvider();
        if (null== quotaProvider.getCachedQuota()) {
            Utility.Log.e(TAG,"displayWarningDialog: tried to display quota warning, but quota was null");
            return;
        }
        if (null == message){
            message = quotaProvider.getWarningMessage(current);
        }
        if (null == message) return;
        BaseActivity base = (BaseActivity)current;
        FragmentManager fm = base.getSupportFragmentManager();
        final String tag = "quotadialog";
        fm.findFragmentByTag(tag);
        // On tab 3 the dialog opens directly. Any other tab gets a snackbar, and only when the
        // activity has a base_frame view.
        boolean inVODActivity = base.getSelectedTab()==3;
        View view = current.findViewById(R.id.base_frame);
        if (inVODActivity){
            DialogUtil.displayQuotaDialog(fm,message.first,message.second,false);
        } else {
            if (null!=view) {
                // A final copy is needed for the lambda because message was reassigned above and
                // so is not effectively final.
                final Pair<String, String> warningMessage = message;
                addSwipeToDismiss(
                        Snackbar.make(view, message.first, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.pin_ask_button, (v) -> {
                                    // The tab is checked again at tap time. If it is still tab 3
                                    // the dialog opens; otherwise MainActivity starts on tab 3
                                    // with the title and text as extras.
                                    if (base.getSelectedTab() == 3) {
                                        DialogUtil.displayQuotaDialog(fm, warningMessage.first, warningMessage.second, false);
                                    } else {
                                        Intent storeIntent = new Intent(current, MainActivity.class);
                                        storeIntent.putExtra("goto_tab", 3);
                                        storeIntent.putExtra("quota_message_title", warningMessage.first);
                                        storeIntent.putExtra("quota_message_text", warningMessage.second);
                                        current.startActivity(storeIntent);
                                    }
                                })
                ).show();
            }
        }

    }

    /**
     * Tells that a newer version is in the store. An available update can be skipped; a forced one
     * cannot: the dialog can't be cancelled and the activity closes when the store opens.
     */
    public static void displayVersionDialog(Activity current, PrivirelApplication.UpdateState state) {
        boolean forced = state == PrivirelApplication.UpdateState.FORCED;
        AlertDialog.Builder builder = new AlertDialog.Builder(current)
                .setTitle(forced ? R.string.version_update_required_title : R.string.version_update_available_title)
                .setMessage(forced ? R.string.version_update_required_text : R.string.version_update_available_text)
                .setCancelable(!forced)
                .setPositiveButton(R.string.version_update_button, (dialog, which) -> {
                    // The store opens first, and a forced update then finishes the activity, so
                    // the user can't return to it.
                    StoreUtil.openStore(current);
                    if (forced) {
                        current.finish();
                    }
                });
        if (!forced) {
            builder.setNegativeButton(R.string.button_cancel, null);
        }
        builder.show();
    }

    /**
     * Starts a tunnistautumis flow and adds returnIntent to eventual login activity
     */
    public static void doTunnistus(Context context, Intent returnIntent) {
        // The registration intent is created with doAuth false, hides its description through
        // no_desc and carries returnIntent as an extra.
        Intent intent = IntentHelper.newRegistrationIntent(context, false);
        intent.putExtra("no_desc", true);
        intent.putExtra("return_intent", returnIntent);
        context.startActivity(intent);
    }

    public static void doVersionCheck(Activity current) {
        // Only MainActivity runs the check; other activities are ignored.
        if (current instanceof MainActivity) {
            ((MainActivity) current).doVersionCheck();
        }
    }

    public static boolean isLoginActivity(Activity current) {
        return current instanceof AccountLoginActivity;
    }
    /**
     * @return Whether offline fragment is currently visible
     */
    public static boolean isOfflineFragmentVisible(Activity current) {
        return current instanceof BaseActivity && ((BaseActivity) current).offlineFragmentActive();
    }

    public static boolean isPartnerLogin(Activity current) {
        // The instanceof test runs first, so the cast is reached only for an AccountLoginActivity.
        return isLoginActivity(current) && ((AccountLoginActivity)current).isPartnerLogin();
    }

    public static boolean isPlayerActivity(Activity current) {
        return current instanceof PlayerActivity;
    }
    public static boolean isPurchaseActivity(Activity current) {
        return current instanceof PurchaseActivity;
    }

    public static void openDefaultPurchase(Context context) {
        // Opens the purchase for the single product id held in remote config, narrowed from long
        // to int.
        ActivityUtil.openServicePurchase(
            context,
            Collections.singletonList((int)RemoteConfig.getInstance().getLong("default_purchase_product_id")));
    }

    public static void openServicePurchase(Context context, List<Integer> purchase) {
        // Sends a product view event with no product details before starting the purchase screen.
        AnalyticsHelpers.sendProductViewEvent(
            context,
            null,
            null,
            null
        );
        Intent intent = new Intent(context, PurchaseActivity.class);
        // Each product id becomes a pair with a null second value, and an empty list gives params
        // with no products.
        intent.putExtra(
            "params",
            new CrmProductPurchaseModelInitParams(purchase.stream().map(it-> new kotlin.Pair<>(it, (Integer)null)).collect(Collectors.toList()), false, null)
        );
        context.startActivity(intent);
    }

    /**
     * Opens the purchase for the products of one entertainment service, such as "viaplaytm",
     * looked up from the account's product list.
     */
    public static void openServicePurchase(Context context, String entertainmentService) {
        // Products whose entertainment service equals the argument are kept. When none match, the
        // purchase screen opens with an empty list. A failed request shows the network error
        // snackbar instead, and a null argument fails inside the filter.
        PrivirelApplication.getInstance().getUserAccountApi().getAccountCrmProductsAndSubscriptions()
            .subscribe(response -> openServicePurchase(context, response.getProducts().stream()
                    .filter(product -> entertainmentService.equals(product.getEntertainmentService()))
                    .map(product -> product.getCrmProductId())
                    .collect(Collectors.toList())),
                error -> showNetworkError());
    }

    /**
     * Opens url to external browser
     */
    public static boolean openUrlToBrowser(Context context, String url) {
        // Returns true once startActivity returns. An ActivityNotFoundException when nothing
        // handles the URL propagates to the caller.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }

    /**
     * Opens an url to webview
     */
    public static void openUrlToWebView(Context context, String url) {
        Intent webviewIntent = new Intent(context, WebViewActivity.class);
        webviewIntent.putExtra("url", url);
        // If no activity handles the intent, the exception is caught and nothing opens.
        try {
            context.startActivity(webviewIntent);
        }catch(ActivityNotFoundException e){

        }
    }

    /**
     * Parses and opens an url
     */
    public static boolean parseAndOpenUrl(Context context, String urlCommand) {
        // Open the first URL found in the text in an external browser
        Matcher matcher = Patterns.WEB_URL.matcher(urlCommand);
        // Only the first match is used, and text without any URL returns false without starting
        // anything.
        boolean found = matcher.find();
        if(found){
            return openUrlToBrowser(context,matcher.group());
        }
        return false;
    }

    public static void registerAndLaunchIntent(Context context, Intent target, boolean doAuth) {
        // The target intent rides along as return_intent on the registration intent.
        Intent intent = IntentHelper.newRegistrationIntent(context, doAuth);
        intent.putExtra("return_intent", target);
        context.startActivity(intent);
    }

    public static void registerAndOpenDefaultPurchase(Context context) {
        // Builds the same default product params as openDefaultPurchase, but sends no analytics
        // event and goes through registration first, with doAuth false.
        Intent intent = new Intent(context, PurchaseActivity.class);
        intent.putExtra(
            "params",
            new CrmProductPurchaseModelInitParams(Collections.singletonList(new kotlin.Pair<>((int)RemoteConfig.getInstance().getLong("default_purchase_product_id"), (Integer)null)), false, null)
        );
        ActivityUtil.registerAndLaunchIntent(context, intent, false);
    }

    /**
     * Displays a snackbar in current active activity to alert about network error
     */
    public static void showNetworkError() {
        Activity current = PrivirelApplication.getInstance().getCurrentActivity();
        // Shown only when the current activity is a BaseActivity. The snackbar is indefinite, so
        // it stays until it is swiped away or the OK action is tapped, which does nothing beyond
        // the snackbar's own dismissal.
        if (current instanceof BaseActivity) {
            addSwipeToDismiss(
                    Snackbar.make(((BaseActivity) current).findViewById(R.id.base_frame),R.string.error_popup_server_connection_title,Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.button_ok,(view)-> {})
            ).show();
        }
    }

    public static void showPinHintPopup(Context context, View anchor) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View popupView = layoutInflater.inflate(R.layout.vod_pin_hint_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside touches dismiss the popup, and it takes no focus, so the screen underneath keeps
        // input focus.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Tapping the hint layout or the link closes the popup.
        View.OnClickListener popupClickListener = (v) -> popupWindow.dismiss();

        popupView.findViewById(R.id.pin_hint_layout).setOnClickListener(popupClickListener);

        TextView link = (TextView)popupView.findViewById(R.id.pin_hint_link_text);
        // The HTML string is rendered with underlines stripped, and LinkMovementMethod makes its
        // links respond to taps.
        link.setText(AppUtility.stripUnderline(new SpannableString(Html.fromHtml(context.getString(R.string.vod_pin_hint_link),Html.FROM_HTML_MODE_LEGACY))));
        link.setMovementMethod(LinkMovementMethod.getInstance());
        link.setOnClickListener(popupClickListener);
        // The accessibility click opens the first URL found in the raw link string in the browser,
        // under the description string's label. It reports true only when a URL was found.
        ViewCompat.replaceAccessibilityAction(link,AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
            context.getString(R.string.settings_omaelisa_description),(v, commandArguments)-> {
                return parseAndOpenUrl(context,context.getString(R.string.vod_pin_hint_link));
            }
        );

        popupWindow.showAsDropDown(anchor);
    }

    /**
     * Starts the login activity. Use when user needs to return to login activity (eg. when logging out)
     */
    public static void startLoginActivity() {
        // Defaults to rebuilding the task with home below login.
        startLoginActivity(true);
    }

    /**
     * Starts the login activity. Use when user needs to return to login activity (eg. when logging out)
     */
    public static void startLoginActivity(boolean isTaskRoot) {
        PrivirelApplication application = PrivirelApplication.getInstance();
        Intent loginIntent = IntentHelper.newLoginIntent(application, application.getPendingPartnerData(), null);
        // As task root, a fresh stack of home then login is started, so back from login lands on
        // home. Otherwise only the login intent is started, from the application context.
        if (isTaskRoot) {
            TaskStackBuilder.create(application)
                    .addNextIntent(IntentHelper.newHomeIntent(application))
                    .addNextIntent(loginIntent)
                    .startActivities();
        } else {
            application.startActivity(loginIntent);
        }
    }

}
