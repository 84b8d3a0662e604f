/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl.common;

/** The SDK's task types; a task reports to its AsyncTaskCallback, whose base methods do nothing. */
public class AsyncTask {
	public static class AsyncResult {
	}

	public enum AsyncTaskType {
		TYPE_LOGOUT
	}

	public enum AsyncTaskState {
		TASK_PRE_EXECUTED, TASK_STARTED, TASK_FINISHED
	}

	public abstract static class AsyncTaskCallback {
		public void onTaskStart(AsyncTaskType type) {
		}

		public void onTaskRunning(AsyncTaskType type) {
		}

		public void onTaskFinish(AsyncTaskType type, AsyncResult result) {
		}

		public void onTaskCancel(AsyncTaskType type) {
		}
	}
}
