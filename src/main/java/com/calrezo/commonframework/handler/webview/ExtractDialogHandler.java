/*
 * Shows a native dialog built from the page's params and answers with the position of the tapped
 * button. After the name check and a check for a non-empty buttons array, handle builds matching
 * arrays of button texts and click listeners, one pair per entry, and passes both to a
 * BoxDialog.Builder. The answer comes from a listener, not from handle, so the page hears back
 * only when a button is tapped.
 */
package com.calrezo.commonframework.handler.webview;

import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.calrezo.commonframework.common.view.BoxDialog;
import com.alibaba.fastjson.JSONObject;
import com.calrezo.commonframework.handler.model.BridgeHandlerParam;
import com.calrezo.commonframework.handler.model.BridgeHandlerParserModel;
import com.calrezo.commonframework.handler.utils.BridgeHandlerParser;
import com.cyvirel.baseframework.jsbridge.bean.JSCallbackBean;
import com.cyvirel.baseframework.jsbridge.interfaces.BridgeHandler;
import com.cyvirel.baseframework.jsbridge.interfaces.CallBackFunction;

/**
 * extractDialogHandler: "showDialog" {title, content, buttons: ["取消", "确定"]} shows a BoxDialog and
 * answers {"index": n}, the index of the button tapped.
 */
public class ExtractDialogHandler implements BridgeHandler {
    private final BridgeHandlerParam bridgeHandlerParam;

    public ExtractDialogHandler(BridgeHandlerParam bridgeHandlerParam) {
        this.bridgeHandlerParam = bridgeHandlerParam;
    }

    @Override
    public void handle(String data, final CallBackFunction function) {
        BridgeHandlerParserModel model = BridgeHandlerParser.convert(data);
        String apiName = model == null ? null : model.getApiName();
        JSONObject params = BridgeHandlerParser.paramsOf(model);
        // Read before the name check; paramsOf never returns null, so this cannot fail on bad
        // data.
        JSONArray buttons = params.getJSONArray("buttons");
        if (!"showDialog".equals(apiName)) {
            function.onCallBack(JSCallbackBean.fail("未知的apiName"));
            return;
        }
        if (buttons == null || buttons.isEmpty()) {
            function.onCallBack(JSCallbackBean.fail("缺少buttons"));
            return;
        }
        // texts and listeners share indexes: listener i answers index i for texts[i]. For buttons
        // ["No", "Yes"], a tap on the second answers {"index": 1}.
        String[] texts = new String[buttons.size()];
        BoxDialog.OnClickListener[] listeners = new BoxDialog.OnClickListener[texts.length];
        for (int i = 0; i < texts.length; i++) {
            // A non-string entry becomes its text form, so the number 1 shows as "1".
            texts[i] = buttons.getString(i);
            // The anonymous listener needs a final copy for each pass, because it cannot capture
            // the changing loop variable.
            final int index = i;
            listeners[i] = new BoxDialog.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject answer = new JSONObject();
                    answer.put("index", index);
                    function.onCallBack(JSCallbackBean.of(0, answer));
                }
            };
        }
        // withTitle is false for a null or empty title, for example "", while the title itself is
        // still passed as given.
        String title = params.getString("title");
        new BoxDialog.Builder(bridgeHandlerParam.getActivity())
                .withTitle(title != null && !title.isEmpty())
                .title(title)
                .content(params.getString("content"))
                .touchCancel(false)
                .backDissmiss(false)
                .buttons(texts)
                .buttonsListener(listeners)
                .build()
                .show();
    }
}
