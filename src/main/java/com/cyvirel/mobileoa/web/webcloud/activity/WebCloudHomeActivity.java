/*
 * Hosts a web page in a single web fragment, connects the page's JavaScript calls to native
 * handlers, and adds back-key navigation with a double-press exit. initView hides the toolbar and
 * starts an update check. It loads the fragment only once config properties have loaded; otherwise
 * a retry view stays visible until requestAgain succeeds. registerJsHandler and
 * unregisterJsHandler implement the receiver interface that loadData sets on the fragment. The
 * handlers kept in fields get activity results, which onActivityResult routes to them before the
 * fragment. Push message events are forwarded to every builder held by CommonImplControlCenter,
 * and the update dialogs come from BaseUpdateActivity.
 */
package com.cyvirel.mobileoa.web.webcloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.cyvirel.baseframework.common.view.MyToast;
import com.cyvirel.baseframework.common.widget.SwipeBackLayout;
import com.cyvirel.baseframework.jsbridge.handler.ImageHandler;
import com.cyvirel.baseframework.jsbridge.handler.SystemComponentHandler;
import com.cyvirel.baseframework.jsbridge.view.BridgeWebView;
import com.cyvirel.mobileoa.web.webcloud.R;
import com.cyvirel.mobileoa.web.webcloud.constants.ConfigDao;
import com.calrezo.commonframework.common.base.WebFragment;
import com.calrezo.commonframework.common.base.vm.interfaces.OnWebViewLoadFinishListener;
import com.calrezo.commonframework.common.externalimplementation.CommonImplControlCenter;
import com.calrezo.commonframework.common.externalimplementation.interfaces.IPushMsgForwardBuilder;
import com.calrezo.commonframework.common.http.UrlBuilder;
import com.calrezo.commonframework.common.http.model.ConfigPropertiesEntity;
import com.calrezo.commonframework.common.http.model.ConfigPropertiesModel;
import com.calrezo.commonframework.common.updateManager.AutoUpdateManager;
import com.calrezo.commonframework.common.updateManager.cloudUpdate.CloudUpdateManager;
import com.calrezo.commonframework.handler.AppInfoHandler;
import com.calrezo.commonframework.handler.CalendarHandler;
import com.calrezo.commonframework.handler.ClearCacheHandler;
import com.calrezo.commonframework.handler.OnBackHandler;
import com.calrezo.commonframework.handler.PayHandler;
import com.calrezo.commonframework.handler.QRScannerHandler;
import com.calrezo.commonframework.handler.StatusBarHandler;
import com.calrezo.commonframework.handler.VpnHandler;
import com.calrezo.commonframework.handler.model.BridgeHandlerParam;
import com.calrezo.commonframework.handler.webview.LoginHandler;
import com.calrezo.commonframework.net.rx.SellerDefaultSubscriber;
import com.calrezo.commonframework.push.model.PushMessage;
import com.calrezo.commonframework.push.model.PushMessageEvent;
import com.calrezo.commonframework.push.model.TargetCondition;
import com.cyvirel.photo.utils.PhotoUtils;

import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class WebCloudHomeActivity extends BaseUpdateActivity implements
        WebFragment.JsHandlerReceiver, OnWebViewLoadFinishListener
        , com.cyvirel.mobileoa.web.webcloud.fragment.WebFragment.JsHandlerReceiver {
    /**
     * Intent extras read by loadData: the page to open and an optional serializable parameter map
     * passed on to the fragment.
     */
    public static final String URL = "url";
    public static final String PARAM_MAP = "paramMap";
    public static final String ENCODE_PARAM_MAP = "encode_param_map";
    private static final String H5_REFINISH_RED_POINT_KEY = "notificationMsgNumberChanged";

    private String mUrl;
    private com.cyvirel.mobileoa.web.webcloud.fragment.WebFragment webH5Fragment;

    private QRScannerHandler qrScannerHandler;

    private ImageHandler imageHandler;
    VpnHandler vpnHandler;
    /**
     * Counts back presses for the double-press exit; exit() raises it to 1 and a delayed task
     * resets it to 0 after 2 seconds.
     */
    private int mOnClickedCancelCount;
    private Handler exitHandler = new Handler();


    @Override
    public int getLayoutId() {
        return R.layout.activity_web_cloud;
    }

    @Override
    public void initView() {
        getToolbar().setVisibility(View.GONE);
        resetView();
        CloudUpdateManager.checkUpdate();
    }

    private void loadData() {
        mUrl = getIntent().getStringExtra(URL);

        // Falls back to the configured wap URL when no URL extra was given.
        if (TextUtils.isEmpty(mUrl)) {
            mUrl = UrlBuilder.getWapUrl();
        }

        Bundle bundle = new Bundle();
        bundle.putString(com.cyvirel.mobileoa.web.webcloud.fragment.WebFragment.LOAD_URL, mUrl);
        if (getIntent() != null && getIntent().getSerializableExtra(PARAM_MAP) != null) {
            bundle.putSerializable(PARAM_MAP, getIntent().getSerializableExtra(PARAM_MAP));
        }
        // The bundle is attached through instantiate and again through setArguments. The fragment
        // is then wired to this activity for JS handler registration and load-finish callbacks
        // before it is added.
        Fragment fragment = Fragment.instantiate(this, com.cyvirel.mobileoa.web.webcloud.fragment.WebFragment.class.getName(), bundle);
        webH5Fragment = (com.cyvirel.mobileoa.web.webcloud.fragment.WebFragment) fragment;
        webH5Fragment.setArguments(bundle);
        webH5Fragment.setJsHandlerReceiver(this);
        webH5Fragment.setOnWebViewLoadFinishListener(this);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.h5_cloud_home_layout, fragment, com.cyvirel.mobileoa.web.webcloud.fragment.WebFragment.class.getName());
        // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after the
        // activity state is saved, at the cost that the transaction may be lost on restore.
        ft.commitAllowingStateLoss();
    }

    private void resetView() {
        // INIT_SUCCESS tells whether config properties have already loaded; without them the page
        // is not loaded and the retry view is shown instead.
        if (ConfigPropertiesModel.INIT_SUCCESS) {
            findViewById(R.id.requestAgain).setVisibility(View.GONE);
            loadData();
        } else {
            findViewById(R.id.requestAgain).setVisibility(View.VISIBLE);
        }
    }

    public void requestAgain(View view) {
        // Repeats the config request; on success the retry view is hidden and the fragment is
        // loaded (replacing any earlier one), on error the view stays visible for another try.
        ConfigPropertiesModel.doRequest().subscribe(new SellerDefaultSubscriber<ConfigPropertiesEntity>(null) {
            @Override
            public void onNext(ConfigPropertiesEntity configPropertiesEntity) {
                findViewById(R.id.requestAgain).setVisibility(View.GONE);
                loadData();
            }
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                findViewById(R.id.requestAgain).setVisibility(View.VISIBLE);
            }
        });
    }

    private void checkVersionUpdate() {
        AutoUpdateManager autoUpdateManager = new AutoUpdateManager(
                true);
        autoUpdateManager.checkUpdate();
    }

    @Override
    public void registerJsHandler(BridgeWebView webView, BridgeHandlerParam param) {
        // The scanner, image and VPN handlers are kept in fields because onActivityResult and
        // unregisterJsHandler use them; the rest are created fresh on each registration.
        qrScannerHandler = new QRScannerHandler(param, this);

       imageHandler = new ImageHandler(this);
        vpnHandler = new VpnHandler(param, this);
         webView.getWebViewPresenter().registerHandler("vpnHandler", vpnHandler);
        webView.getWebViewPresenter().registerHandler("historygoHandler", new OnBackHandler(param));
        webView.getWebViewPresenter().registerHandler("scannerHandler", qrScannerHandler);
        webView.getWebViewPresenter().registerHandler("setStatusBarHandler", new StatusBarHandler(param, this));
        webView.getWebViewPresenter().registerHandler("payHandler", new PayHandler(param, this));
        webView.getWebViewPresenter().registerHandler("systemComponentHandler", new SystemComponentHandler(this));
        webView.getWebViewPresenter().registerHandler("calendarHandler", new CalendarHandler(param));
       webView.getWebViewPresenter().registerHandler("imageHandler", imageHandler);
       webView.getWebViewPresenter().registerHandler("clearCacheHandler", new ClearCacheHandler(param));
        AppInfoHandler appInfoHandler = new AppInfoHandler(this);
        webView.getWebViewPresenter().registerHandler(AppInfoHandler.HANDLER_NAME, appInfoHandler);
        // The same AppInfoHandler that serves the page is also handed to a new CloudUpdateManager
        // as its update callback.
        new CloudUpdateManager().setUpdateCallBack(appInfoHandler);
        webView.getWebViewPresenter().registerHandler(LoginHandler.HANDLER_NAME, new LoginHandler());
    }

    @Override
    public void unregisterJsHandler(BridgeWebView webView) {
        // These names must match those used in registerJsHandler exactly; all eleven registered
        // names are removed here.
        webView.getWebViewPresenter().unregisterHandler("scannerHandler");
        webView.getWebViewPresenter().unregisterHandler("setStatusBarHandler");
        webView.getWebViewPresenter().unregisterHandler("payHandler");
        webView.getWebViewPresenter().unregisterHandler("systemComponentHandler");
        webView.getWebViewPresenter().unregisterHandler("historygoHandler");
        webView.getWebViewPresenter().unregisterHandler("calendarHandler");
        webView.getWebViewPresenter().unregisterHandler("imageHandler");
        webView.getWebViewPresenter().unregisterHandler("clearCacheHandler");
        webView.getWebViewPresenter().unregisterHandler(AppInfoHandler.HANDLER_NAME);
        webView.getWebViewPresenter().unregisterHandler(LoginHandler.HANDLER_NAME);
        webView.getWebViewPresenter().unregisterHandler("vpnHandler");
         qrScannerHandler.unRegister();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The VPN manager sees every result first, whatever the request code.
        if (vpnHandler != null && vpnHandler.getManager() != null) {
            vpnHandler.getManager().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
       // Gallery picks carry their paths in the "data" string list. A camera capture reads the
       // path recorded by the handler's photo selector, so it does not read the returned intent.
       if (requestCode == PhotoUtils.PHOTO_CODE && data != null) {
           imageHandler.onImageReturn(data.getStringArrayListExtra("data"));
        }else if(requestCode == PhotoUtils.CAMERA_CODE){
            imageHandler.onImageReturn((imageHandler.basePhotoSelect.getImgPath()));
        }
       // Every result is also passed on to the fragment.
       if (webH5Fragment != null) {
            webH5Fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void receiveTitle(String title) {

    }

    @Override
    public void onLoadFinish() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webH5Fragment != null) {
            webH5Fragment.onResume();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without a fragment or web view the key takes the default path.
        if (webH5Fragment == null || webH5Fragment.getWebView() == null) {
            return super.onKeyDown(keyCode, event);
        }
        // Back walks the page history first and reaches exit() only at its start; returning true
        // consumes the key so the default handling does not close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!webH5Fragment.getWebView().canGoBack()) {
                exit();
            } else {
                webH5Fragment.getWebView().goBack();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void exit() {
        // Example: the first back press at count 0 shows a toast, schedules a reset after 2000 ms
        // and sets the count to 1. A second press within those 2 seconds finds 1, clears the
        // stored cookie and finishes. A press after the reset starts over.
        if (mOnClickedCancelCount == 0) {
            MyToast.show(this, "再按一次退出应用程序");
            exitHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mOnClickedCancelCount = 0;
                }
            }, 2000);
            mOnClickedCancelCount++;
        } else {
            ConfigDao.getInstance().setCookie("");//清空cookie
            finish();
        }
    }

    @Override
    public void configSwipeBackLayout(SwipeBackLayout swipeBackLayout) {
        // Swipe-back is turned off for this screen.
        swipeBackLayout.setEnableSwipe(false);
    }

    /**
     * EventBus subscriber; with the default thread mode it runs on the thread that posted the
     * event.
     */
    @Subscribe
    public void onPushMessageEvent(PushMessageEvent event){
        PushMessage pushMsg = event.mPushMsg;//推送的消息
        if (pushMsg != null) {
            TargetCondition targetCondition = pushMsg.getBusinessContentModel();
            if (targetCondition != null) {
                //消息转发
                try {
                    // The single try wraps the whole loop, so an exception from one builder is
                    // printed and the builders after it are skipped.
                    Map<String, IPushMsgForwardBuilder> pushMsgForwardBuilderHashMap = CommonImplControlCenter.INSTANCE.getPushMsgForwardBuilderMap();
                    for (Map.Entry<String, IPushMsgForwardBuilder> entry : pushMsgForwardBuilderHashMap.entrySet()) {
                        IPushMsgForwardBuilder iPushMsgForwardBuilder = entry.getValue();
                        iPushMsgForwardBuilder.forward(this,targetCondition);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
