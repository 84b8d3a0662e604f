/*
 * Checks the api name, builds a calendar starting from today or the given date, and opens a
 * DatePickerDialog on the param's activity. The page's answer arrives later from the picker's set
 * or cancel listener, not from handle itself. format and calendar are shared by handle and that
 * listener.
 */
package com.calrezo.commonframework.handler;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.alibaba.fastjson.JSONObject;
import com.calrezo.commonframework.handler.model.BridgeHandlerParam;
import com.calrezo.commonframework.handler.model.BridgeHandlerParserModel;
import com.calrezo.commonframework.handler.utils.BridgeHandlerParser;
import com.cyvirel.baseframework.jsbridge.bean.JSCallbackBean;
import com.cyvirel.baseframework.jsbridge.interfaces.BridgeHandler;
import com.cyvirel.baseframework.jsbridge.interfaces.CallBackFunction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * calendarHandler: "selectDate" {date: "yyyy-MM-dd", the day shown first; today when missing} shows a date picker and answers
 * {"date": "yyyy-MM-dd"}, or failure when it is cancelled.
 */
public class CalendarHandler implements BridgeHandler {
    private final BridgeHandlerParam bridgeHandlerParam;

    public CalendarHandler(BridgeHandlerParam bridgeHandlerParam) {
        this.bridgeHandlerParam = bridgeHandlerParam;
    }

    @Override
    public void handle(String data, final CallBackFunction function) {
        BridgeHandlerParserModel model = BridgeHandlerParser.convert(data);
        String apiName = model == null ? null : model.getApiName();
        JSONObject params = BridgeHandlerParser.paramsOf(model);
        if (!"selectDate".equals(apiName)) {
            function.onCallBack(JSCallbackBean.fail("未知的apiName"));
            return;
        }
        // Locale.US keeps the digits and separators ASCII whatever the device locale.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        final Calendar calendar = Calendar.getInstance();
        try {
            if (params.getString("date") != null) {
                // A missing date keeps today. A parsed "yyyy-MM-dd" sets the time to midnight of
                // that day.
                calendar.setTime(format.parse(params.getString("date")));
            }
        } catch (ParseException e) {
            // an unreadable start date leaves today
        }
        DatePickerDialog dialog = new DatePickerDialog(bridgeHandlerParam.getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are 0-based like Calendar's, so they pass straight through.
                // For example, month 0 is formatted as "01".
                calendar.set(year, month, dayOfMonth);
                JSONObject answer = new JSONObject();
                // Only the date part is formatted, so the time of day does not matter.
                answer.put("date", format.format(calendar.getTime()));
                function.onCallBack(JSCallbackBean.of(0, answer));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Cancel covers back and outside touch and answers failure. Picking a date does not
        // trigger it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                function.onCallBack(JSCallbackBean.fail("未选择日期"));
            }
        });
        dialog.show();
    }
}
