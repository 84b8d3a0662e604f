/*
 * Drives an L3 VPN session for one registered activity through a process-wide singleton. register
 * stores the activity, handler and application context and subscribes to VpnServiceManager.
 * initL3VPNService loads the session token and three configuration payloads. startVPNBusiness then
 * either starts TunnelService or asks the user for VPN consent, and binds the time query service.
 * Status callbacks from the manager become Handler messages, and svpnLogout queues a background
 * task whose completion clears cookies, the token and the configuration flags. register must be
 * called before the other methods, because most of them use mContext, mL3vpnManager or mHandler.
 */
package com.garsadex.ssl.l3vpn.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.common.AsyncTask.AsyncResult;
import com.garsadex.ssl.common.AsyncTask.AsyncTaskCallback;
import com.garsadex.ssl.common.AsyncTask.AsyncTaskState;
import com.garsadex.ssl.common.AsyncTask.AsyncTaskType;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.service.setting.ResourceManager;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.timeqry.TimeQryService;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts both as the callback for LogoutTask and as the status listener that VpnServiceManager
 * reports to.
 */
public class L3vpnController extends AsyncTaskCallback implements IVpnStatusChangedListener {
	private final static String TAG = "L3vpnController";
	/**
	 * Created lazily on first getInstance; quit() clears it, so the next getInstance returns a
	 * fresh controller that has not been registered.
	 */
	private static L3vpnController instance = null;

	/**
	 * Held weakly so the controller does not keep the activity alive; it is needed only to launch
	 * the VPN consent screen.
	 */
	private WeakReference<Activity> mActivity = null;
	/**
	 * Static, so it is shared by every controller instance and replaced by each register call.
	 */
	private static Handler mHandler = null;

	private Context mContext = null;
	private VpnServiceManager mL3vpnManager;
	private TimeQryService mTimeQueryservice = null;
	private ServiceConnection mTimeQryServiceConnection = null;
	/**
	 * Moves from PRE_EXECUTED (set in svpnLogout) to STARTED and then FINISHED through the task
	 * callbacks.
	 */
	private LogoutTaskState mLogoutTaskState = new LogoutTaskState();
	/**
	 * A single thread, so queued logout tasks run one at a time in submission order.
	 */
	private final static ExecutorService VPN_AUTH_TASK_EXECUTOR = Executors.newSingleThreadExecutor();

	private L3vpnController() {
	}

	public static L3vpnController getInstance() {
		if (null == instance) {
			instance = new L3vpnController();
		}
		return instance;
	}

	public void register(Activity activity, Handler handler) {
		mActivity = new WeakReference<Activity>(activity);

		mHandler = handler;
		// The application context is stored so that it outlives the activity.
		mContext = activity.getApplicationContext();
		mL3vpnManager = VpnServiceManager.getInstance();
		mL3vpnManager.registerListener(this);
	}

	public boolean initL3VPNService() {
		// && stops at the first failing step, in the order token, login auth, conf, resource list;
		// if the login auth payload is empty, conf and resources are never parsed.
		return initVpnConf() && initLoginAuthConf() && initConf() && initResource();
	}

	private boolean initVpnConf() {
		boolean result = true;
		SettingManager config = SettingManager.getInstance();
		String twfid = GarsadexAuthForward.getInstance().nGetTwfid();
		if (TextUtils.isEmpty(twfid)) {
			Log.info(TAG, "init l3vpn conf failed, twfid is empty");
			result = false;
		} else {
			// Stores the token and sets it as both the TWFID and MOBILETWFID cookies for the
			// global host, so later HTTP requests carry it.
			config.set("twfid.twfid", twfid);
			String host = (String) SettingManager.getInstance().getGlobalValue("global_host");
			HttpConnect httpConnect = new HttpConnect();
			httpConnect.setCookie(host, "TWFID", twfid);
			httpConnect.setCookie(host, "MOBILETWFID", twfid);
			Log.info(TAG, "init l3vpn twfid success");
		}
		return result;
	}

	private boolean initLoginAuthConf() {
		boolean result = true;
		String loginAuthConfXML = GarsadexAuthForward.getInstance().nGetResultProperty("result.loginAuth.key");
		if (TextUtils.isEmpty(loginAuthConfXML)) {
			Log.info(TAG, "init l3vpn conf failed, login auth conf is empty");
			result = false;
		} else {
			// 解析loginAuth配置
			boolean ret = SystemConfiguration.getInstance().parse(2, loginAuthConfXML);
			if (!ret) {
				Log.info(TAG, "init l3vpn conf failed, login auth conf parse failed");
				result = false;
			} else {
				Log.info(TAG, "init l3vpn login auth conf success");
			}
		}
		return result;
	}

	private boolean initConf() {
		boolean result = true;
		String confXML = GarsadexAuthForward.getInstance().nGetResultProperty("result.conf.key");
		if (TextUtils.isEmpty(confXML)) {
			Log.info(TAG, "init l3vpn conf failed, conf.csp info is empty");
			result = false;
		} else {
			// 解析conf.csp配置
			boolean ret = SystemConfiguration.getInstance().parse(3, confXML);
			if (!ret) {
				Log.info(TAG, "init l3vpn conf failed, parse conf.csp info failed");
				result = false;
			} else {
				Log.info(TAG, "init l3vpn conf.csp info success");
			}
		}
		return result;
	}

	private boolean initResource() {
		boolean result = true;
		String resourceXML = GarsadexAuthForward.getInstance().nGetResultProperty("result.rclist.key");
		if (TextUtils.isEmpty(resourceXML)) {
			Log.info(TAG, "init l3vpn conf failed, resource info is empty");
			result = false;
		} else {
			// 解析获取到的资源列表
			ResourceManager resMgr = ResourceManager.getInstance();
			boolean ret = resMgr.parseRcXml(resourceXML);
			if (!ret) {
				Log.info(TAG, "init l3vpn conf failed, parse resource info failed");
				result = false;
			} else {
				Log.info(TAG, "init l3vpn parse resource info success");
			}
		}
		return result;
	}

	public synchronized void respondShutdown() {
		// When the flag is missing, it defaults to false.
		boolean shutdown_state = (Boolean) SettingManager.getInstance().getGlobalValue("shutdown_state", false);
		// Together with synchronized, this flag lets only the first call after startVPNBusiness
		// reset it stop the time query thread and mark the manager as shut down; later calls do
		// nothing.
		if (!shutdown_state) {
			SettingManager.getInstance().setGlobalValue("shutdown_state", true);
			stopTimeQryThread();
			mL3vpnManager.setShutDownStatus(true);
		}
	}

	private void sendLogoutMessage() {
		// Each send helper builds a new Message and posts it to the static mHandler; the handler
		// tells messages apart by what, arg1 and arg2.
		Message msg = new Message();
		msg.what = 2;
		msg.arg1 = 3;
		msg.arg2 = 17;
		Log.info(TAG, "L3vpn send logout message.");
		mHandler.sendMessage(msg);
	}

	/**
	 * 发送VPN状态变化消息.
	 * @param reasonCode 状态变化原因
	 */
	@SuppressLint("HandlerLeak")
	public void sendStatusChangedMessage(int reasonCode) {
		Message msg = new Message();
		msg.what = 8;
		msg.arg1 = 7;
		// The caller's reason code travels in arg2, while what=8 and arg1=7 mark the message as a
		// status change.
		msg.arg2 = reasonCode;
		Log.info(TAG, "L3vpn send status changed message. reasonCode: " + reasonCode);
		mHandler.sendMessage(msg);
	}

	@SuppressLint("HandlerLeak")
	private void sendNormalMessage(int result) {
		Message msg = new Message();
		msg.what = 2;
		msg.arg1 = result;
		Log.info(TAG, "L3vpn send normal message. result: " + result);
		mHandler.sendMessage(msg);
	}

	@SuppressLint("HandlerLeak")
	private void sendRebootMessage(String err) {
		Message msg = new Message();
		msg.what = 2;
		// arg1 -6 separates the reboot case from the generic error (-3); the err text is only
		// logged and is not put in the message.
		msg.arg1 = -6;
		Log.error(TAG, err);
		mHandler.sendMessage(msg);
	}

	@SuppressLint("HandlerLeak")
	private void sendErrorMessage(String err) {
		Message msg = new Message();
		msg.what = 2;
		msg.arg1 = -3;
		Log.error(TAG, err);
		mHandler.sendMessage(msg);
	}

	public void sendTunnelOKMessage(int result) {
		Message msg = new Message();
		msg.what = 2;
		msg.arg1 = 2;
		// arg2 is fixed at 100.
		msg.arg2 = 100;
		mHandler.sendMessage(msg);
	}

	@SuppressLint("HandlerLeak")
	private void sendReloginMessage() {
		Message msg = new Message();
		msg.what = 6;
		Log.info(TAG, "L3vpn send relogin message.");
		mHandler.sendMessage(msg);
	}

	public static void quit() {
		// Only drops the singleton reference; it neither unbinds the time query service nor
		// unregisters the listener.
		instance = null;
	}

	public boolean isIsolationEnable() {
		return SystemConfiguration.getInstance().isIsolationEnable();
	}

	public boolean startVpnService(Context context) throws IllegalStateException {
		LaunchMode launchType = LaunchMode.LAUNCH_TYPE_LAST;
		// The LAUNCH_TYPE_LAST initial value is always replaced here, by isolation mode when
		// isolation is enabled and by plain VPN mode otherwise.
		if (isIsolationEnable()) {
			launchType = LaunchMode.NET_TYPE_ISOLATION;
		} else {
			launchType = LaunchMode.NET_TYPE_VPN;
		}
		LoginState state = LoginState.LOGIN_STATE_ONLINE;
		return startVpnService(context, launchType, state);
	}

	private boolean startVpnService(Context context, LaunchMode launchType, LoginState state)
			throws IllegalStateException {
		Intent intent = null;
		// A non-null intent means the user has not yet granted VPN consent, so the method throws
		// instead of starting the service.
		intent = TunnelService.prepare(context);
		if (null != intent) {
			throw new IllegalStateException("vpnservice permission is not enable, please request permission.");
		}

		// This switch only logs the state.
		switch (state) {
		case LOGIN_STATE_ONLINE:
			Log.info(TAG, "LOGIN_STATE_ONLINE");
			break;
		case LOGIN_STATE_OFFLINE:
			Log.info(TAG, "LOGIN_STATE_OFFLINE");
			break;
		default:
			break;
		}

		intent = new Intent(context, TunnelService.class);
		// Launch type and login state are passed as int extras under these keys.
		intent.putExtra("vpnservice.launch.nettype", launchType.intValue());
		intent.putExtra("vpnservice.launch.loginstate", state.intValue());
		context.startService(intent);
		return true;
	}

	/**
	 * Sends a new start intent carrying the new state through the same path as the initial start;
	 * it throws if consent is missing, and it returns true on every path that does not throw.
	 */
	public boolean updateVpnServiceState(LoginState state) {
		Log.info(TAG, "update vpn service state:" + state.name());
		if (isIsolationEnable()) {
			startVpnService(mContext, LaunchMode.NET_TYPE_ISOLATION, state);
		} else {
			startVpnService(mContext, LaunchMode.NET_TYPE_VPN, state);
		}
		return true;
	}

	public synchronized void svpnLogout(LogoutTaskState.LogoutType logoutType) {
		Log.info(TAG, "svpn logout, logoutType:" + logoutType.name());
		// Steps run in this order: mark PRE_EXECUTED, stop the time query thread through the
		// binder, stop the time query service, then queue the task; the rest of the cleanup
		// happens in onTaskFinish.
		mLogoutTaskState.taskState = AsyncTaskState.TASK_PRE_EXECUTED;

		stopTimeQryThread();

		// 注销时, 停止TimeQry服务
		Intent intent = new Intent("com.garsadex.ssl.vpn.sdk.action.ACTION_TIMEQRY");
		// setPackage limits the action intent to this app's own service.
		intent.setPackage(mContext.getPackageName());
		mContext.stopService(intent);

		mLogoutTaskState.logoutType = logoutType;
		LogoutTask logoutTask = new LogoutTask(this);
		logoutTask.executeOnExecutor(VPN_AUTH_TASK_EXECUTOR);
	}

	private void bindTimeQueryService() {
		// An existing connection object means binding has already been tried, so only the thread
		// is restarted; on first use the service is bound with BIND_AUTO_CREATE and the thread
		// starts in onServiceConnected.
		if (mTimeQryServiceConnection != null) {
			startTimeQryThread();
		} else {
			mTimeQryServiceConnection = new TimeQueryServiceConnection();
			Intent intent = new Intent("com.garsadex.ssl.vpn.sdk.action.ACTION_TIMEQRY");
			intent.setPackage(mContext.getPackageName());
			// If bindService returns false, mTimeQryServiceConnection stays set, so the next call
			// takes the restart branch.
			if (!mContext.bindService(intent, mTimeQryServiceConnection, Context.BIND_AUTO_CREATE)) {
				Log.warn(TAG, "fail to bind Service");
			}
		}
	}

	private void unbindTimeQueryService() {
		if (mTimeQryServiceConnection != null) {
			mContext.unbindService(mTimeQryServiceConnection);
			// Cleared so that the next bind creates a new connection; mTimeQueryservice is left as
			// it is.
			mTimeQryServiceConnection = null;
		}
	}

	/**
	 * 判断是否需要启动L3VPN业务
	 * @param errInfo 用于存放不能启动L3VPN业务的原因
	 * @return true-需要启动L3VPN业务 false-不启动L3VPN业务
	 */
	public boolean isNeedVpnService(StringBuilder errInfo) {
		// The buffer is cleared first, so after a false result it holds only this call's reason.
		errInfo.setLength(0);
		if (!SystemConfiguration.getInstance().isL3vpnServiceSupported()) {
			errInfo.append("只支持Android4.0及以上的手机");
			return false;
		}

		// Either an enabled VPN line or at least one L3VPN resource is enough to need the service.
		if (SystemConfiguration.getInstance().isVpnLineEnable() || ResourceManager.getInstance().containL3vpnRc()) {
			return true;
		}

		errInfo.append("VPN服务端没有配置L3VPN资源");
		return false;
	}

	public void handleL3VpnService() {
		Log.info(TAG, "handle vpn service");
		startVpnService(mContext);
	}

	@Override
	public void onVpnStatusChanged(VpnStatus status, int errcode) {
		switch (status) {
		case VPN_STATUS_CONNECTED: {
			Log.info(TAG, "cur vpnstatus is connected!");
			// This case has no break, so CONNECTED also runs the RECONNECTING case and forwards
			// the status to GarsadexAuthForward after posting the tunnel-OK message.
			sendTunnelOKMessage(100);
		}
		case VPN_STATUS_RECONNECTING: {
			GarsadexAuthForward.getInstance().vpnStatusCallback(status.intValue());
			break;
		}
		default:
			break;
		}

		if (status == VpnStatus.VPN_STATUS_DISCONNECTED) {
			Log.info(TAG, "cur vpnstatus is disconnected! errcode=" + errcode);
			// Codes 31, 6, 7, 4 and 5 post a generic error, 32 a reboot message, 35 a relogin
			// request, 9 a normal result of 5, and 8 triggers the shutdown; 10, 11 and 12 post
			// nothing.
			switch (errcode) {
			case 31:
				sendErrorMessage("Start SvpnService failed!");
				break;

			case 32:
				sendRebootMessage("system VpnService start failed, need reboot your phone!");
				break;

			case 35:
				// 重新触发登录逻辑
				sendReloginMessage();
				break;

			case 11: // ip reconnect.
				Log.info(TAG, "service ip reconnect!");
				break;

			case 6:
				sendErrorMessage("service ip kicked!");
				break;

			case 7:
				sendErrorMessage("service ip other error!");
				break;

			case 4:
				sendErrorMessage("service ip conflict!");
				break;

			case 5:
				sendErrorMessage("service ip shortage!");
				break;

			case 10:
				Log.info(TAG, "service ip reset!");
				break;

			case 9:
				Log.info(TAG, "service recv virIP!");
				sendNormalMessage(5);
				break;
			case 8:
				Log.info(TAG, "Receive shutdown command!");
				// respondShutdown acts only once until startVPNBusiness resets shutdown_state.
				respondShutdown();
				break;
			case 12:
				break;
			default:
				Log.info(TAG, "Ignore invalid signal! + errcode=" + errcode);
			}
		}
	}

	@Override
	public void onPermissionRevoke() {
		Log.info(TAG, "Vpn permission revoke");
		// Logs out this registered instance, which keeps its context even after quit().
		svpnLogout(LogoutTaskState.LogoutType.VPN_REVOKE_LOGOUT);
	}

	@Override
	public void onTaskStart(AsyncTaskType type) {
		super.onTaskStart(type);
		switch (type) {
		case TYPE_LOGOUT: // L3VPN登出
			mLogoutTaskState.taskState = AsyncTaskState.TASK_STARTED;
			break;
		default:
			break;
		}
	}

	@Override
	public void onTaskFinish(AsyncTaskType type, AsyncResult result) {
		super.onTaskFinish(type, result);
		switch (type) {
		case TYPE_LOGOUT: // L3VPN登出
			// The state is set to FINISHED before the cleanup in handleLogoutTaskResult runs.
			mLogoutTaskState.taskState = AsyncTaskState.TASK_FINISHED;
			handleLogoutTaskResult();
			break;
		default:
			break;
		}
	}

	/**
	 * 启动L3VPN业务
	 * @return true:启动成功 false:启动失败
	 */
	public boolean startVPNBusiness() {
		// Resetting the flag lets a later shutdown command act again.
		SettingManager.getInstance().setGlobalValue("shutdown_state", false);

		VpnServiceManager vpnServiceManager = VpnServiceManager.getInstance();
		// The manager gets the context before the support checks and the permission check run.
		vpnServiceManager.init(mContext);

		StringBuilder errorInfo = new StringBuilder("");
		if (isNeedVpnService(errorInfo)) {
			Intent intent = TunnelService.prepare(mContext);
			// A null intent means consent is already granted, so the time query service is bound
			// and TunnelService is started right away.
			if (intent == null) {
				// 开启时间查询服务
				bindTimeQueryService();
				handleL3VpnService();
			} else {
				Activity activity = mActivity.get();
				if (activity == null) {
					Log.info(TAG, "onL3vpn, activity weakReference get null");
					return false;
				}
				PackageManager pkgManager = activity.getPackageManager();
				ComponentName cpn = activity.getComponentName();

				try {
					ActivityInfo info = pkgManager.getActivityInfo(cpn, 0);
					Log.info(TAG, "Activity launchMode:" + info.launchMode);
					// 检查启动方式，activity不能是singleInstance
					if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
						Log.info(TAG, "L3VPN startActivityForResult launchMode should not be singleInstance!!!!");
						return false;
					}
				} catch (Exception e) {
					Log.info(TAG, "get activity launchMode failed.");
					e.printStackTrace();
					return false;
				}

				// On this path TunnelService is not started here; the method launches the consent
				// screen with request code 1 and returns true.
				activity.startActivityForResult(intent, 1);
			}
		} else {
			// The reason from isNeedVpnService is added to the error text when one was given.
			if (errorInfo.toString().equals("")) {
				sendErrorMessage("onL3vpn, can't support l3vpn");
			} else {
				sendErrorMessage("onL3vpn, can't support l3vpn, " + errorInfo.toString());
			}
			return false;
		}

		return true;
	}

	private void handleLogoutTaskResult() {
		final SettingManager settingManager;
		Log.debug(TAG, "clear all http cookies");
		// This clears all cookies, including the TWFID cookies set in initVpnConf.
		HttpConnect.initializeCookies();
		// Reset saved twfid and set logout state to true.
		settingManager = SettingManager.getInstance();
		settingManager.set("twfid.twfid", "");
		settingManager.set("twfid.logout", true);

		// reset data when logout.
		SystemConfiguration.isAbleWork = false;
		ResourceManager.isAbleWork = false;
		SettingManager.isAbleWork = false;

		// 注销后，取消绑定TimeQuery
		unbindTimeQueryService();
		Log.info(TAG, "logout complete!");
	}

	public void startTimeQryThread() {
		// Before onServiceConnected runs, or after a disconnect, this and the next two methods
		// only log an error.
		if (null == mTimeQueryservice) {
			Log.error(TAG, "TimeQuery IBinder service is null.");
		} else {
			mTimeQueryservice.startThread();
		}
	}

	public void stopTimeQryThread() {
		if (null == mTimeQueryservice) {
			Log.error(TAG, "TimeQuery IBinder service is null.");
		} else {
			mTimeQueryservice.stopThread();
		}
	}

	public void sendTimeQuery() {
		if (null == mTimeQueryservice) {
			Log.error(TAG, "TimeQuery IBinder service is null.");
		} else {
			mTimeQueryservice.setTurboMode(true);
		}
	}

	/**
	 * Sets mTimeQueryservice when the service connects and clears it on disconnect; on connect it
	 * enables the update pattern and starts the thread.
	 */
	private class TimeQueryServiceConnection implements ServiceConnection {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mTimeQueryservice = null;
			Log.info(TAG, "TimeQry onService Disconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast expects the bound service to return a TimeQryBinder.
			mTimeQueryservice = ((TimeQryService.TimeQryBinder) service).getService();
			Log.info(TAG, "TimeQry onService Connected");
			mTimeQueryservice.setUpdatePattern(true);
			startTimeQryThread();
		}
	}

	/**
	 * onPreExecute reports the task start, doInBackground stops the VPN and logs out on the
	 * executor thread, and onPostExecute reports the finish with a null result.
	 */
	private static class LogoutTask extends AsyncTask<Void, Void, Void> {
		private AsyncTaskCallback mCallback;

		LogoutTask(AsyncTaskCallback callback) {
			mCallback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.info(TAG, "Start logout task.");
			mCallback.onTaskStart(AsyncTaskType.TYPE_LOGOUT);
		}

		@Override
		protected Void doInBackground(Void... params) {
			mCallback.onTaskRunning(AsyncTaskType.TYPE_LOGOUT);
			// The VPN service is stopped only on API level 14 and above; the native logout runs on
			// every level.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				VpnServiceManager.getInstance().stopService();
			}
			GarsadexAuthForward.getInstance().nVpnLogout(false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.info(TAG, "Logout task finish.");
			mCallback.onTaskFinish(AsyncTaskType.TYPE_LOGOUT, null);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// After a cancel only onTaskCancel is reported, so onTaskFinish and the logout cleanup
			// do not run.
			mCallback.onTaskCancel(AsyncTaskType.TYPE_LOGOUT);
		}
	}
}
