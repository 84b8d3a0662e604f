/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.gateway.Gateway;
import com.garsadex.ssl.common.ErrorCode;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.l3vpn.service.L3vpnController;
import com.garsadex.ssl.l3vpn.service.LogoutTaskState;
import com.garsadex.ssl.l3vpn.service.VpnStatus;
import com.garsadex.ssl.service.setting.SettingManager;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Logs in to the gateway and drives the L3VPN: a right account gets a session, whose tunnel
 * L3vpnController starts; the tunnel's "OK" makes the status online and the login a success. A wrong
 * password fails, and the next login needs the word check first. Listeners are called on the main
 * thread, where the SDK's handler gets L3vpnController's messages.
 */
public class GarsadexAuthManager implements Handler.Callback {
	private static final String TAG = "GarsadexAuthManager";
	private static GarsadexAuthManager instance;
	private final Handler handler = new Handler(Looper.getMainLooper(), this);
	private final List<OnStatusChangedListener> statusListeners = new CopyOnWriteArrayList<>();
	private LoginResultListener loginListener;
	private RandCodeListener randCodeListener;
	private volatile IConstants.VPNStatus status = IConstants.VPNStatus.VPNOFFLINE;
	private Activity activity;
	private URL url;
	private String user;
	private String password;
	private boolean loggingIn;
	private boolean registered;
	private ErrorCode wordCheck;
	private String randCode;

	public static synchronized GarsadexAuthManager getInstance() {
		if (instance == null) {
			instance = new GarsadexAuthManager();
		}
		return instance;
	}

	public IConstants.VPNStatus queryStatus() {
		return status;
	}

	public void setLoginResultListener(LoginResultListener listener) throws SFException {
		loginListener = notNull(listener);
	}

	public void addStatusChangedListener(OnStatusChangedListener listener) throws SFException {
		statusListeners.add(notNull(listener));
	}

	public void setRandCodeListener(RandCodeListener listener) throws SFException {
		randCodeListener = notNull(listener);
	}

	public void startPasswordAuthLogin(Application application, Activity activity, IConstants.VPNMode mode, URL url,
			String user, String password) throws SFException {
		this.activity = notNull(activity);
		this.url = notNull(url);
		this.user = notNull(user);
		this.password = notNull(password);
		handler.post(() -> login(false));
	}

	public void doRandCodeAuth(String code) throws SFException {
		if (wordCheck == null || user == null) {
			throw new SFException("no word check is pending");
		}
		if (code.equalsIgnoreCase(randCode)) {
			handler.post(() -> login(true));
		} else {
			handler.post(() -> {
				fail(ErrorCode.SF_ERROR_RAND_CODE_WRONG, "验证码错误");
				showRandCode();
			});
		}
	}

	public void reacquireRandCode() {
		handler.post(this::showRandCode);
	}

	/** The VPN consent asked for by L3vpnController (request code 1). */
	public void onActivityResult(int requestCode, int resultCode) {
		if (requestCode != 1 || !loggingIn) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			if (!L3vpnController.getInstance().startVPNBusiness()) {
				fail(ErrorCode.SF_ERROR_L3VPN_FAILED, "L3VPN启动失败");
			}
		} else {
			fail(ErrorCode.SF_ERROR_L3VPN_FAILED, "未允许建立VPN连接");
		}
	}

	public void vpnLogout() {
		if (registered) {
			L3vpnController.getInstance().svpnLogout(LogoutTaskState.LogoutType.USER_LOGOUT);
		} else {
			handler.obtainMessage(2, 3, 17).sendToTarget();
		}
	}

	private void login(boolean wordChecked) {
		Gateway gateway = Gateway.getInstance();
		if (!gateway.serves(url)) {
			fail(ErrorCode.SF_ERROR_CONNECT_VPN_FAILED, "无法连接VPN服务器");
			return;
		}
		if (wordCheck != null && !wordChecked) {
			fail(wordCheck, "请输入图形验证码");
			showRandCode();
			return;
		}
		if (!gateway.checkPassword(user, password)) {
			wordCheck = gateway.hasUser(user) ? ErrorCode.SF_ERROR_USER_NEED_WORD_VERIFICATION
					: ErrorCode.SF_ERROR_IP_NEED_WORD_VERIFICATION;
			fail(ErrorCode.SF_ERROR_AUTH_FAILED, "用户名或密码错误");
			return;
		}
		wordCheck = null;
		randCode = null;
		GarsadexAuthForward.getInstance().setLoginResult(gateway.newTwfid(user), gateway.loginResult(), handler);
		SettingManager.getInstance().setGlobalValue("global_host", url.getHost());
		SettingManager.isAbleWork = true;
		loggingIn = true;
		registered = true;
		L3vpnController controller = L3vpnController.getInstance();
		controller.register(activity, handler);
		if (!controller.initL3VPNService()) {
			fail(ErrorCode.SF_ERROR_L3VPN_FAILED, "L3VPN配置错误");
		} else if (!controller.startVPNBusiness()) {
			fail(ErrorCode.SF_ERROR_L3VPN_FAILED, "L3VPN启动失败");
		}
	}

	private void fail(ErrorCode code, String msg) {
		// A login fails once: a later error message of the same login finds loggingIn false.
		loggingIn = false;
		if (loginListener != null) {
			loginListener.onLoginFailed(code, msg);
		}
	}

	private void showRandCode() {
		Gateway gateway = Gateway.getInstance();
		randCode = gateway.newRandCode();
		if (randCodeListener != null) {
			randCodeListener.onShowRandCode(new BitmapDrawable(Resources.getSystem(), gateway.codeImage(randCode)));
		}
	}

	private void setStatus(IConstants.VPNStatus newStatus, StatusChangedReason reason) {
		status = newStatus;
		for (OnStatusChangedListener listener : statusListeners) {
			listener.onStatusCallback(newStatus, reason);
		}
	}

	/** L3vpnController's and the session's messages (what 2: arg1 result; 6: relogin; 9: tunnel status). */
	@Override
	public boolean handleMessage(Message msg) {
		Log.info(TAG, "message what=%d arg1=%d arg2=%d", msg.what, msg.arg1, msg.arg2);
		if (msg.what == 2 && msg.arg1 == 2) { // tunnel OK
			boolean wasLoggingIn = loggingIn;
			loggingIn = false;
			setStatus(IConstants.VPNStatus.VPNONLINE, StatusChangedReason.LOGIN);
			if (wasLoggingIn && loginListener != null) {
				loginListener.onLoginSuccess();
			}
		} else if (msg.what == 2 && msg.arg1 == 3) { // logged out
			loggingIn = false;
			if (loginListener != null) {
				loginListener.onLoginProcess(msg.arg2, new BaseMessage("已注销"));
			}
			setStatus(IConstants.VPNStatus.VPNOFFLINE, StatusChangedReason.LOGOUT);
		} else if (msg.what == 2 && (msg.arg1 == -3 || msg.arg1 == -6)) { // tunnel failed
			if (loggingIn) {
				fail(ErrorCode.SF_ERROR_L3VPN_FAILED, msg.arg1 == -6 ? "需要重启手机" : "L3VPN启动失败");
			}
			setStatus(IConstants.VPNStatus.VPNOFFLINE, StatusChangedReason.TUNNEL_ERROR);
		} else if (msg.what == 6) {
			setStatus(IConstants.VPNStatus.VPNOFFLINE, StatusChangedReason.RELOGIN);
		} else if (msg.what == 9 && msg.arg1 == VpnStatus.VPN_STATUS_RECONNECTING.intValue()) {
			setStatus(IConstants.VPNStatus.VPNRECONNECTING, StatusChangedReason.TUNNEL_RECONNECTING);
		}
		return true;
	}

	private static <T> T notNull(T value) throws SFException {
		if (value == null) {
			throw new SFException("argument is null");
		}
		return value;
	}
}
