/*
 * Drives every bridge handler that WebActivityWithNoBar registers, through the WebPageFixture,
 * posting messages as the page would and reading the answers evaluated back into the web view.
 * State 0 is the answer for a call that is carried out and state 1 for a refused one; one test
 * shows the pay handler answering with state 2. Other effects are read from Robolectric shadows:
 * started intents, toasts, dialogs, toolbar views and the web view's history calls. Each test
 * starts on a freshly opened screen.
 */
package com.calrezo.commonframework.common.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.calrezo.commonframework.R;
import com.calrezo.commonframework.handler.QRScannerHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each page handler as WebActivityWithNoBar registers it, on good input and on a harmless mistake. */
@RunWith(RobolectricTestRunner.class)
public class PageHandlersTest extends WebPageFixture {

    @Before
    public void setUp() {
        // A fresh screen per test, so toolbar text and the web view's recorded calls start empty.
        open("https://m.example.com/a.html");
    }

    /**
     * Returns only the state of the answer; answer is null when the last message is not this
     * call's reply, so a missing reply fails here with an exception.
     */
    int state(String handler, String apiName, String params) {
        return call(handler, apiName, params).getIntValue("state");
    }

    /**
     * Null when the toolbar item is hidden, so a test can check that an item was removed as well
     * as its text.
     */
    String toolbarText(int id) {
        TextView view = activity.getToolbar().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void everyHandlerRefusesAnUnknownApiName() {
        for (String handler : new String[]{"pageHandler", "historygoHandler", "uiHandler", "topbarHandler",
                "batchGoodsUiHandler", "notificationCenterHandler", "extractDialogHandler", "imageHandler",
                "scannerHandler", "setStatusBarHandler", "payHandler", "systemComponentHandler",
                "calendarHandler", "clearCacheHandler"}) {
            // The handler name is the assertion message, so a failure names the handler that
            // accepted the unknown API.
            assertEquals(handler, 1, state(handler, "nope", "{}"));
        }
    }

    @Test
    public void backPageAndUiHandlers() {
        // Two titles are stacked, so going back must restore the first one.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "一");
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "二");
        shadowOf(web).setCanGoBack(true);
        assertEquals(0, state("historygoHandler", "goBack", "{}"));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("一", toolbarText(R.id.tool_bar_center));

        // openPage starts another WebActivityWithNoBar with the URL as its "url" extra; an empty
        // URL is refused.
        assertEquals(0, state("pageHandler", "openPage", "{\"url\":\"https://m.example.com/b.html\"}"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivityWithNoBar.class.getName(), next.getComponent().getClassName());
        assertEquals("https://m.example.com/b.html", next.getStringExtra("url"));
        assertEquals(1, state("pageHandler", "openPage", "{\"url\":\"\"}"));

        assertEquals(0, state("uiHandler", "toast", "{\"message\":\"已保存\"}"));
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // A toast without a message is refused.
        assertEquals(1, state("uiHandler", "toast", "{}"));
        View bar = activity.findViewById(R.id.net_progress_bar);
        assertEquals(0, state("uiHandler", "progress", "{\"show\":true}"));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(0, state("uiHandler", "progress", "{\"show\":false}"));
        assertEquals(View.GONE, bar.getVisibility());

        // closePage finishes the screen.
        assertEquals(0, state("pageHandler", "closePage", "{}"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void topBarAndBatchGoods() {
        assertEquals(0, state("topbarHandler", "setTopBar", "{\"title\":\"订单\",\"right\":\"编辑\"}"));
        assertEquals("订单", toolbarText(R.id.tool_bar_center));
        assertEquals("编辑", toolbarText(R.id.tool_bar_right));
        // listenClick with no items is refused; with "right" listed, a click on that item is sent
        // to the page instead of being handled natively.
        assertEquals(1, state("topbarHandler", "listenClick", "{}"));
        assertEquals(0, state("topbarHandler", "listenClick", "{\"items\":[\"right\"]}"));
        activity.getToolbar().findViewById(R.id.tool_bar_right).performClick();
        // The click arrives as a topbarHandler message whose data, a JSON string, holds
        // params.item naming the item.
        JSONObject click = lastMessage(web);
        assertEquals("topbarHandler", click.getString("handlerName"));
        assertEquals("right", JSONObject.parseObject(click.getString("data")).getJSONObject("params").getString("item"));
        activity.getToolbar().findViewById(R.id.tool_bar_left).performClick();   // not listened: the screen goes back
        // Runs the main-thread work queued by the click, so the screen has finished when checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // A positive count is shown on the right item as the "已选(n)" label, for example 3 gives
        // "已选(3)"; a negative count is refused and zero hides the item.
        assertEquals(0, state("batchGoodsUiHandler", "setSelectedCount", "{\"count\":3}"));
        assertEquals("已选(3)", toolbarText(R.id.tool_bar_right));
        assertEquals(1, state("batchGoodsUiHandler", "setSelectedCount", "{\"count\":-1}"));
        assertEquals(0, state("batchGoodsUiHandler", "setSelectedCount", "{\"count\":0}"));
        assertNull(toolbarText(R.id.tool_bar_right));
    }

    @Test
    public void notificationReachesEveryOpenWebScreenAndDialogAnswersTheButton() {
        android.webkit.WebView first = web;
        // A second screen is opened, and a notification posted from it is checked on the first
        // screen's web view, which receives it as a refreshHandler message.
        open("https://m.example.com/b.html");
        assertEquals(0, state("notificationCenterHandler", "postNotification", "{\"name\":\"orderChanged\"}"));
        assertEquals("refreshHandler", lastMessage(first).getString("handlerName"));
        // A notification with an empty name is refused.
        assertEquals(1, state("notificationCenterHandler", "postNotification", "{\"name\":\"\"}"));

        // A dialog with an empty button list is refused.
        assertEquals(1, state("extractDialogHandler", "showDialog", "{\"content\":\"确认删除？\",\"buttons\":[]}"));
        String id = post("extractDialogHandler", "showDialog", "{\"title\":\"提示\",\"content\":\"确认删除？\",\"buttons\":[\"取消\",\"删除\"]}");
        ViewGroup buttons = ShadowDialog.getLatestDialog().findViewById(R.id.box_dialog_buttons);
        assertEquals("确认删除？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.box_dialog_content)).getText().toString());
        // The second button is clicked, and the answer's index is 1, so buttons are counted from
        // zero.
        buttons.getChildAt(1).performClick();
        assertEquals(1, answer(id).getJSONObject("data").getIntValue("index"));
    }

    @Test
    public void scannerAnswersTheScannedTextOrFailsWithoutAScannerApp() {
        // While no app handles the scan action, scan is refused.
        assertEquals(1, state("scannerHandler", "scan", "{}"));
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.example.scanner";
        scanner.activityInfo.name = "com.example.scanner.Scan";
        // Registers an activity for the scan action so the handler can start it for a result.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(QRScannerHandler.ACTION_SCAN), scanner);
        String id = post("scannerHandler", "scan", "{}");
        IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QRScannerHandler.ACTION_SCAN, scan.intent.getAction());
        // The scanner's SCAN_RESULT extra is returned to the page as data.text once the main
        // looper has run.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "HELLO-42"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HELLO-42", answer(id).getJSONObject("data").getString("text"));
    }

    @Test
    public void statusBarPaySystemCalendarAndClearCache() {
        assertEquals(0, state("setStatusBarHandler", "setColor", "{\"color\":\"#FF0000\"}"));
        // "#FF0000" becomes the ARGB int 0xFFFF0000; a string that is not a color is refused.
        assertEquals(0xFFFF0000, activity.getWindow().getStatusBarColor());
        assertEquals(1, state("setStatusBarHandler", "setColor", "{\"color\":\"nope\"}"));

        String pay = post("payHandler", "pay", "{\"orderInfo\":\"A1\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(answer(pay).getJSONObject("data").getBooleanValue("paid"));
        // The pay answer comes back with state 2 and paid false for this order; a call without
        // orderInfo is refused.
        assertEquals(2, answer(pay).getIntValue("state"));
        assertEquals(1, state("payHandler", "pay", "{}"));

        // callPhone opens the dialer with a tel: URI, for example "tel:10086", and openBrowser
        // starts an intent whose data is the given URL; an empty phone is refused.
        assertEquals(0, state("systemComponentHandler", "callPhone", "{\"phone\":\"10086\"}"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        assertEquals(0, state("systemComponentHandler", "openBrowser", "{\"url\":\"https://m.example.com/\"}"));
        assertEquals("https://m.example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, state("systemComponentHandler", "callPhone", "{\"phone\":\"\"}"));

        // The picker is preset from the given date; confirming it answers the same date, here a
        // leap day, 2024-02-29.
        String date = post("calendarHandler", "selectDate", "{\"date\":\"2024-02-29\"}");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2024-02-29", answer(date).getJSONObject("data").getString("date"));

        // A cookie is set first, so the check below shows that clearCache removes cookies as well
        // as clearing the web view cache.
        CookieManager.getInstance().setCookie("https://m.example.com", "sid=1");
        assertEquals(0, state("clearCacheHandler", "clearCache", "{}"));
        assertTrue(shadowOf(web).wasClearCacheCalled());
        assertNull(CookieManager.getInstance().getCookie("https://m.example.com"));
    }
}
