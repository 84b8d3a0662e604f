/*
 * Bridge handler that parses the page's message, checks the api name and the count, and writes the
 * count into the top bar callback taken from the BridgeHandlerParam. Every path answers the page
 * exactly once through function.
 */
package com.calrezo.commonframework.handler;

import com.calrezo.commonframework.R;
import com.calrezo.commonframework.handler.impl.WebViewTopBarUiCallBack;
import com.alibaba.fastjson.JSONObject;
import com.calrezo.commonframework.handler.model.BridgeHandlerParam;
import com.calrezo.commonframework.handler.model.BridgeHandlerParserModel;
import com.calrezo.commonframework.handler.utils.BridgeHandlerParser;
import com.cyvirel.baseframework.jsbridge.bean.JSCallbackBean;
import com.cyvirel.baseframework.jsbridge.interfaces.BridgeHandler;
import com.cyvirel.baseframework.jsbridge.interfaces.CallBackFunction;

/**
 * batchGoodsUiHandler: "setSelectedCount" {count} shows the number of goods chosen for a batch action in
 * the toolbar's right item (hidden for 0).
 */
public class BatchGoodsUiHandler implements BridgeHandler {
    private final BridgeHandlerParam bridgeHandlerParam;

    public BatchGoodsUiHandler(BridgeHandlerParam bridgeHandlerParam) {
        this.bridgeHandlerParam = bridgeHandlerParam;
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        BridgeHandlerParserModel model = BridgeHandlerParser.convert(data);
        String apiName = model == null ? null : model.getApiName();
        JSONObject params = BridgeHandlerParser.paramsOf(model);
        WebViewTopBarUiCallBack topBar = bridgeHandlerParam.getTopBarUiCallBack();
        Integer count = params.getInteger("count");
        // Checks run in order: first the api name, then the count and the top bar.
        if (!"setSelectedCount".equals(apiName)) {
            function.onCallBack(JSCallbackBean.fail("未知的apiName"));
        } else if (count == null || count < 0 || topBar == null) {
            // When the top bar is missing, its message is sent even if the count is also invalid.
            function.onCallBack(JSCallbackBean.fail(topBar == null ? "没有标题栏" : "count无效"));
        } else {
            // For example, a count of 3 shows the web_batch_goods_count string formatted with 3,
            // and a count of 0 clears the text.
            topBar.setRightText(count == 0 ? "" : bridgeHandlerParam.getActivity().getString(R.string.web_batch_goods_count, count));
            // Success is code 0 with an empty object.
            function.onCallBack(JSCallbackBean.of(0, new JSONObject()));
        }
    }
}
