/*
 * Connects a page to the native toolbar in both directions. setTopBar writes the title and item
 * texts through the WebViewTopBarUiCallBack held by BridgeHandlerParam. listenClick records in
 * listenedItems which items the page wants to hear about. When the screen reports a toolbar click
 * to onTopBarItemClick, that set decides whether the click is forwarded to the page through the
 * presenter. listenedItems is the only state, and each listenClick replaces it.
 */
package com.calrezo.commonframework.handler;

import com.alibaba.fastjson.JSONArray;
import com.calrezo.commonframework.handler.impl.WebViewTopBarUiCallBack;
import com.alibaba.fastjson.JSONObject;
import com.calrezo.commonframework.handler.model.BridgeHandlerParam;
import com.calrezo.commonframework.handler.model.BridgeHandlerParserModel;
import com.calrezo.commonframework.handler.utils.BridgeHandlerParser;
import com.cyvirel.baseframework.jsbridge.bean.JSCallbackBean;
import com.cyvirel.baseframework.jsbridge.interfaces.BridgeHandler;
import com.cyvirel.baseframework.jsbridge.interfaces.CallBackFunction;

import java.util.HashSet;
import java.util.Set;

/**
 * topbarHandler: "setTopBar" {title, left, right} sets the toolbar's title and items (a key left out is
 * kept); "listenClick" {items: ["left", "center", "right"]} asks to hear those items' clicks, which reach
 * the page's "topbarHandler" as {"apiName": "onItemClick", "params": {"item": "left"}}.
 */
public class TopBarHandler implements BridgeHandler {
    private final BridgeHandlerParam bridgeHandlerParam;
    /**
     * Item keys from the last listenClick. It is empty until then, so no click is forwarded before
     * the page asks.
     */
    private final Set<String> listenedItems = new HashSet<>();

    public TopBarHandler(BridgeHandlerParam bridgeHandlerParam) {
        this.bridgeHandlerParam = bridgeHandlerParam;
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        BridgeHandlerParserModel model = BridgeHandlerParser.convert(data);
        String apiName = model == null ? null : model.getApiName();
        JSONObject params = BridgeHandlerParser.paramsOf(model);
        WebViewTopBarUiCallBack topBar = bridgeHandlerParam.getTopBarUiCallBack();
        // setTopBar without a toolbar falls through to the final branch and fails there.
        if ("setTopBar".equals(apiName) && topBar != null) {
            // containsKey is used, not a null check: a key sent as null or "" passes an empty
            // text, which hides that item, while leaving the key out keeps the item as it was.
            if (params.containsKey("title")) {
                topBar.setTitle(params.getString("title"));
            }
            if (params.containsKey("left")) {
                topBar.setLeftText(params.getString("left"));
            }
            if (params.containsKey("right")) {
                topBar.setRightText(params.getString("right"));
            }
        } else if ("listenClick".equals(apiName)) {
            // listenClick needs no toolbar; it only updates the set that is read later.
            JSONArray items = params.getJSONArray("items");
            if (items == null) {
                function.onCallBack(JSCallbackBean.fail("缺少items"));
                return;
            }
            // The set is replaced, not merged. {items: ["right"]} after {items: ["left"]} stops
            // left clicks from being forwarded, and an empty array stops all of them.
            listenedItems.clear();
            for (int i = 0; i < items.size(); i++) {
                listenedItems.add(items.getString(i));
            }
        } else {
            // Reached for unknown names and for setTopBar without a toolbar. With no toolbar, even
            // an unknown name gets the no-toolbar message.
            function.onCallBack(JSCallbackBean.fail(topBar == null ? "没有标题栏" : "未知的apiName"));
            return;
        }
        function.onCallBack(JSCallbackBean.of(0, new JSONObject()));
    }

    /**
     * @return true when the page asked to hear this item's clicks (the click is then sent to it)
     */
    public boolean onTopBarItemClick(String item) {
        if (!listenedItems.contains(item)) {
            return false;
        }
        JSONObject message = new JSONObject();
        message.put("apiName", "onItemClick");
        JSONObject params = new JSONObject();
        params.put("item", item);
        message.put("params", params);
        // Sent through the presenter as a new message rather than as a callback answer, since no
        // page call is waiting for it.
        bridgeHandlerParam.getWebViewPresenter().send(message, "topbarHandler");
        return true;
    }
}
