/*
 * Hosts a web page in a fragment with the base toolbar hidden, and connects the page's JavaScript
 * bridge to native handlers. initView works out the start URL from the intent (a JSON target_param
 * may replace it, then encoded extra parameters are appended), and loadData attaches the
 * WebFragment. The fragment calls registerJsHandler back with its BridgeWebView, which creates and
 * registers the handlers. A titleList of page titles is kept alongside web history so that going
 * back restores the previous title. The close view is shown only while the web view has history.
 * Back presses go first to the page's top bar handler, then to web history, and finally finish the
 * activity.
 */
package com.calrezo.commonframework.common.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;

import com.cyvirel.baseframework.common.view.MyToast;
import com.cyvirel.baseframework.jsbridge.handler.ImageHandler;
import com.cyvirel.baseframework.jsbridge.handler.SystemComponentHandler;
import com.cyvirel.baseframework.jsbridge.presenter.WebViewPresenter;
import com.cyvirel.baseframework.jsbridge.view.BridgeWebView;
import com.cyvirel.baseframework.uploadlog.common.EAClickAgent;
import com.cyvirel.baseframework.uploadlog.entities.LogInfo;
import com.calrezo.commonframework.R;
import com.calrezo.commonframework.common.base.model.Native2H5MsgModel;
import com.calrezo.commonframework.common.base.shop.ShopInfo;
import com.calrezo.commonframework.common.base.shop.ShopInfoUtils;
import com.calrezo.commonframework.common.base.vm.ToolBarBaseViewModel;
import com.calrezo.commonframework.common.base.vm.interfaces.OnWebViewLoadFinishListener;
import com.calrezo.commonframework.handler.BatchGoodsUiHandler;
import com.calrezo.commonframework.handler.CalendarHandler;
import com.calrezo.commonframework.handler.ClearCacheHandler;
import com.calrezo.commonframework.handler.NotificationCenterHandler;
import com.calrezo.commonframework.handler.OnBackHandler;
import com.calrezo.commonframework.handler.PageBridgeHandler;
import com.calrezo.commonframework.handler.PayHandler;
import com.calrezo.commonframework.handler.QRScannerHandler;
import com.calrezo.commonframework.handler.StatusBarHandler;
import com.calrezo.commonframework.handler.TopBarHandler;
import com.calrezo.commonframework.handler.UiBridgeHandler;
import com.calrezo.commonframework.handler.impl.WebViewTopBarUiCallBack;
import com.calrezo.commonframework.handler.model.BridgeHandlerParam;
import com.calrezo.commonframework.handler.webview.ExtractDialogHandler;
import com.calrezo.commonframework.view.NetProgressBar;
import com.cyvirel.photo.utils.PhotoUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class WebActivityWithNoBar extends BaseCommonActivity implements
        OnBackHandler.IBackWebView, WebFragment.JsHandlerReceiver,
        OnWebViewLoadFinishListener {
    /**
     * Intent extra holding a HashMap<String,String>; build URL-encodes its non-empty entries and
     * appends them to the start URL.
     */
    public static final String ENCODE_PARAM_MAP = "encode_param_map";
    /**
     * Intent extra that is copied unchanged into the fragment's arguments for hybrid pages.
     */
    public static final String PARAM_MAP = "paramMap";
    public static final String URL = "url";
    public static final String COOKIE = "cookie";
    public static final String DOMAIN = "domain";

    /**
     * Set only when the fragment calls registerJsHandler, so back handling and onLoadFinish rely
     * on that callback having run first.
     */
    private BridgeWebView webView;
    private WebViewPresenter mWebViewPresenter;
    private QRScannerHandler qrScannerHandler;
    private ImageHandler imageHandler;
    private NetProgressBar mProgressBar;
    private View mTvClose;
    private TopBarHandler topBarHandler;
    private BridgeHandlerParam bridgeHandlerParam;
    /**
     * Time at which initView ran; onDestroy subtracts it to report how long one particular page
     * stayed open.
     */
    private long startDuration;

    protected ToolBarBaseViewModel mToolBarBaseViewModel;
    /**
     * Starts as a relative name; initView rewrites it to a path under the app's files directory.
     */
    public String APP_CACHE_DIRNAME = "/webcache";

    private Handler handler;
    private String mUrl;

    /**
     * Called through the bridge's history handler. It goes back one web page and pops the current
     * title, but always keeps the last title. For titles [A, B] it removes B and shows A.
     */
    public void onHandlerBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            if(titleList.size()>1) {
                titleList.remove(titleList.size() - 1);
                mToolBarBaseViewModel.getToolBarCenterViewModel().setContent(
                        titleList.get(titleList.size() - 1));
            }
        }
    }

    /**
     * Keeps a local reference to the toolbar view model so that title changes and top bar
     * callbacks can update it.
     */
    @Override
    protected void setTooBarVm(ToolBarBaseViewModel toolBarViewModel) {
        super.setTooBarVm(toolBarViewModel);
        mToolBarBaseViewModel = toolBarViewModel;
    }

    @Override
    public void initView() {
        getToolbar().setVisibility(View.GONE);
        startDuration = System.currentTimeMillis();
        initToolbarChildView();
        mTvClose = findViewById(R.id.tv_close);
        mTvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        initToolBarViewModel();

        // Prepends the files directory to the field's current value.
        APP_CACHE_DIRNAME = getFilesDir().getAbsolutePath()
                + File.separator + APP_CACHE_DIRNAME;
        handler = new Handler();

        mProgressBar = new NetProgressBar(this);
        // Order matters here. A JSON target_param can replace the intent URL, and only then are
        // the extra parameters appended, so they also apply to a target URL.
        mUrl = getIntent().getStringExtra("url");
        String targetParam = getIntent().getStringExtra("target_param");
        mUrl = checkTargetParam(mUrl, targetParam);
        mUrl = build(mUrl);
        // build returns an empty string for a null or non-web URL, so such intents show a toast
        // and close before any fragment is added.
        if (TextUtils.isEmpty(mUrl)) {
            MyToast.show(this, "无效地址");
            finish();
            return;
        }
        loadData();
    }



    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Creates the WebFragment with the URL and the optional parameter map. It registers this
     * activity as the fragment's JS handler receiver and load listener before the fragment is
     * attached, so the bridge callbacks reach it.
     */
    private void loadData() {
        Bundle bundle = new Bundle();
        bundle.putString(WebFragment.LOAD_URL, mUrl);

        // 加个供混合开发用参数
        if (getIntent() != null
                && getIntent().getSerializableExtra(PARAM_MAP) != null) {
            bundle.putSerializable(PARAM_MAP, getIntent()
                    .getSerializableExtra(PARAM_MAP));
        }

        Fragment webH5Fragment = Fragment.instantiate(this, WebFragment.class.getName(), bundle);
        webH5Fragment.setArguments(bundle);
        ((WebFragment) webH5Fragment).setJsHandlerReceiver(this);
        ((WebFragment) webH5Fragment).setOnWebViewLoadFinishListener(this);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.rl_web_view_container, webH5Fragment, WebFragment.class.getName());
        // Commits while allowing state loss, so the transaction does not throw if state has
        // already been saved.
        ft.commitAllowingStateLoss();
    }

    /**
     * Needs webView and bridgeHandlerParam set first, which registerJsHandler does. The top bar
     * callback is stored on the shared param object, so handlers built from it can update the
     * toolbar view model. Each string is the name under which the page's bridge calls reach that
     * handler.
     */
    private void initBridgeWebView() {
        mWebViewPresenter = webView.getWebViewPresenter();
        // The scanner, top bar and image handlers are kept in fields because unregistering,
        // toolbar clicks, back presses and activity results call them directly.
        qrScannerHandler = new QRScannerHandler(bridgeHandlerParam, this);
        topBarHandler = new TopBarHandler(bridgeHandlerParam);
        imageHandler = new ImageHandler(this);
        bridgeHandlerParam.setTopBarUiCallBack(new WebViewTopBarUiCallBack(mToolBarBaseViewModel));

        mWebViewPresenter.registerHandler("pageHandler", new PageBridgeHandler(bridgeHandlerParam));
        mWebViewPresenter.registerHandler("historygoHandler", new OnBackHandler(bridgeHandlerParam));
        mWebViewPresenter.registerHandler("uiHandler", new UiBridgeHandler(bridgeHandlerParam));
        mWebViewPresenter.registerHandler("topbarHandler", topBarHandler);
        mWebViewPresenter.registerHandler("batchGoodsUiHandler", new BatchGoodsUiHandler(bridgeHandlerParam));
        mWebViewPresenter.registerHandler("notificationCenterHandler", new NotificationCenterHandler(bridgeHandlerParam));
        mWebViewPresenter.registerHandler("extractDialogHandler", new ExtractDialogHandler(bridgeHandlerParam));
        mWebViewPresenter.registerHandler("imageHandler", imageHandler);
        mWebViewPresenter.registerHandler("scannerHandler", qrScannerHandler);
        mWebViewPresenter.registerHandler("setStatusBarHandler", new StatusBarHandler(bridgeHandlerParam, this));
        mWebViewPresenter.registerHandler("payHandler", new PayHandler(bridgeHandlerParam, this));
        mWebViewPresenter.registerHandler("systemComponentHandler", new SystemComponentHandler(this));
        mWebViewPresenter.registerHandler("calendarHandler", new CalendarHandler(bridgeHandlerParam));
        mWebViewPresenter.registerHandler("clearCacheHandler", new ClearCacheHandler(bridgeHandlerParam));
    }

    @Override
    public void registerJsHandler(BridgeWebView webView, BridgeHandlerParam param) {
        this.webView = webView;
        this.bridgeHandlerParam = param;
        initBridgeWebView();
    }


    @Override
    public void unregisterJsHandler(BridgeWebView webView) {
        // Runs only if registration happened. It releases the scanner handler and then the
        // presenter.
        if (mWebViewPresenter != null) {
            mWebViewPresenter.unregisterHandler("historygoHandler");
            mWebViewPresenter.unregisterHandler("topbarHandler");
            mWebViewPresenter.unregisterHandler("extractDialogHandler");
            mWebViewPresenter.unregisterHandler("imageHandler");
            mWebViewPresenter.unregisterHandler("scannerHandler");
            mWebViewPresenter.unregisterHandler("setStatusBarHandler");
            mWebViewPresenter.unregisterHandler("payHandler");
            mWebViewPresenter.unregisterHandler("systemComponentHandler");
            mWebViewPresenter.unregisterHandler("calendarHandler");
            mWebViewPresenter.unregisterHandler("clearCacheHandler");
            qrScannerHandler.unRegister();
            mWebViewPresenter.releasePresenter();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns early when no data came back, except for the camera. A camera result carries no
        // data; instead the image path is read from the image handler's photo selector.
        if (data == null && requestCode != PhotoUtils.CAMERA_CODE) {
            return;
        }
        // PHOTO_CODE: 相册选图返回，CAMERA_CODE: 拍照返回（相机不带回data）
        if (requestCode == PhotoUtils.PHOTO_CODE) {
            imageHandler.onImageReturn(
                    data.getStringArrayListExtra("data"));
        } else if (requestCode == PhotoUtils.CAMERA_CODE) {
            imageHandler.onImageReturn(imageHandler.basePhotoSelect.getImgPath());
        }
    }


    /**
     * Titles in the order they were first received. A title that is already present is not added
     * again, so revisiting a page keeps a single entry.
     */
    private List<String> titleList = new ArrayList<>();
    @Override
    public void receiveTitle(String title) {
        mToolBarBaseViewModel.getToolBarCenterViewModel().setContent(title);
        if(!titleList.contains(title))
            titleList.add(title);
    }


    /**
     * Returns the URL with the encoded extra parameters only when it is non-empty and matches
     * Patterns.WEB_URL. Otherwise it returns an empty string, which initView treats as invalid.
     */
    private String build(String url) {
        String result = "";
        if (!TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches()) {
            HashMap<String, String> encodeParamMaps = (HashMap<String, String>) getIntent().getSerializableExtra(ENCODE_PARAM_MAP);
            result = buildParams(encodeParamMaps, url, true);
        }
        return result;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_common_web;
    }

    @Override
    protected int getCustomToolBarLayout() {
        return R.layout.layout_webview_tool_bar;
    }

    /**
     * The page's top bar handler may claim the left action. When onTopBarItemClick returns false,
     * control falls through to web history navigation.
     */
    @Override
    public void onBackPressed() {
        if (!topBarHandler.onTopBarItemClick("left")) {
            onWebViewBack();
        }
    }

    /**
     * Posted to the web view so it runs on that view's thread. It pops the title before goBack,
     * then shows or hides the close view depending on whether more history remains. With no
     * history left, it finishes the activity.
     */
    private void onWebViewBack() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null && webView.canGoBack()) {
                    if(titleList.size()>1) {
                        titleList.remove(titleList.size() - 1);
                        mToolBarBaseViewModel.getToolBarCenterViewModel().setContent(
                                titleList.get(titleList.size() - 1));
                    }
                    webView.goBack();
                    if (webView.canGoBack()) {
                        mTvClose.setVisibility(View.VISIBLE);
                    }else{
                        mTvClose.setVisibility(View.GONE);
                    }
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onLeftToolBarViewClick(View view) {
        if (!topBarHandler.onTopBarItemClick("left")) {
            onWebViewBack();
        }
    }

    @Override
    protected void onCenterToolBarViewClick(View view) {
        super.onCenterToolBarViewClick(view);
        topBarHandler.onTopBarItemClick("center");
    }

    @Override
    protected void onRightToolBarViewClick(View view) {
        topBarHandler.onTopBarItemClick("right");
    }

    @Override
    protected void onDestroy() {
        // For the add-items page only, logs a duration event with the URL, the user id (empty when
        // there is no shop info) and the milliseconds elapsed since initView. For example, opened
        // at 1000 and closed at 6500 gives a duration of "5500".
        Log.e("mUrl", mUrl);
        if (handler != null) {
            // Passing null removes every pending callback and message posted on this handler.
            handler.removeCallbacksAndMessages(null);
        }
        if (!TextUtils.isEmpty(mUrl) && mUrl.contains("/m-store/assets/pages/addItems/additems.html")) {
            HashMap<String,String> map = new HashMap<>();
            map.put("url",mUrl);
            ShopInfo shopInfo = ShopInfoUtils.getShopInfo(this);
            String userId = "";
            if(shopInfo!=null){
                userId = shopInfo.getUserId();
            }
            map.put("userid", userId);
            Long duration = System.currentTimeMillis() - startDuration;
            map.put("duration",duration+"");
            LogInfo logInfo = new LogInfo.LogInfoBuilder().eventId("A_PAGE_DURATION")
                    .attrMap(map).build();
            EAClickAgent.onEvent(null, logInfo);
        }
        super.onDestroy();
    }

    /**
     * 构造包含参数的链接
     *
     * @param paramMaps  参数
     * @param url        源链接
     * @param needEncode 是否对参数值进行URL编码
     * @return 拼接参数后的链接
     */
    private String buildParams(HashMap<String, String> paramMaps, String url, boolean needEncode) {
        if (paramMaps != null) {
            StringBuilder sbUrl = new StringBuilder(url);
            Set<Map.Entry<String, String>> entrySet = paramMaps.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                    continue;
                }

                sbUrl.append((sbUrl.indexOf("?") >= 0 ? "&" : "?")
                        + key + "=" + (needEncode ? encode(value) : value));
            }
            url = sbUrl.toString();
        }
        return url;
    }

    /**
     * If encoding throws, the raw value is returned instead.
     */
    private String encode(String value) {
        String result = value;
        try {
            result = URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Parses target_param as JSON, where its "url" key takes priority over "externalUrl".
     * Malformed JSON, or JSON with neither key, keeps the intent URL.
     */
    private String checkTargetParam(String url, String targetParam) {
        if (!TextUtils.isEmpty(targetParam)) {
            try {
                JSONObject paramObj = new JSONObject(targetParam);
                if (paramObj.has(URL)) {
                    url = paramObj.getString(URL);
                } else if (paramObj.has("externalUrl")) {
                    url = paramObj.getString("externalUrl");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * EventBus subscriber: each native-to-H5 message sends an empty JSON object to the page's
     * "refreshHandler". It requires mWebViewPresenter to have been set by registration.
     */
    @Subscribe
    public void onEvent(Native2H5MsgModel msgModel) {
        mWebViewPresenter.send(new com.alibaba.fastjson.JSONObject(), "refreshHandler");
    }

    /**
     * Once a page finishes loading, the close view is shown only if there is history to go back
     * to.
     */
    @Override
    public void onLoadFinish() {
        mTvClose.setVisibility(webView.canGoBack() ? View.VISIBLE : View.GONE);
    }
}
