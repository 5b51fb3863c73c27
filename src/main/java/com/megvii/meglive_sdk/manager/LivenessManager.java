/*
 * Singleton that runs the SDK's setup and one detection run at a time, with state shared across
 * those calls. init checks its arguments and device support, keeps the application context and
 * license id, and hands setup to SdkInitializer; errors go to the LivenessCallback through
 * notifyError. start reads the context and license id that init stored, checks permissions, and
 * installs a crash-reporting default handler. It then loads the license into SessionHolder and
 * opens one of two detection activities by stored mode. finish sends the result once to the
 * FaceLiveListener and clears the shared session state.
 */
package com.megvii.meglive_sdk.manager;

import android.content.Context;
import android.content.Intent;

import com.megvii.apo.ApoClient;
import com.megvii.meglive_sdk.activity.ActionLivenessActivity;
import com.megvii.meglive_sdk.activity.FmpActivity;
import com.megvii.meglive_sdk.model.CrashInfo;
import com.megvii.meglive_sdk.model.LicenseParser;
import com.megvii.meglive_sdk.model.LivenessMode;
import com.megvii.meglive_sdk.callback.FaceLiveListener;
import com.megvii.meglive_sdk.callback.LivenessCallback;
import com.megvii.meglive_sdk.detect.listener.DetectionListener;
import com.megvii.meglive_sdk.session.ActiveSession;
import com.megvii.meglive_sdk.util.CrashReporter;
import com.megvii.meglive_sdk.util.ConfigStore;
import com.megvii.meglive_sdk.util.EnvironmentChecker;
import com.megvii.meglive_sdk.util.ErrorCode;
import com.megvii.meglive_sdk.util.LicenseLoader;
import com.megvii.meglive_sdk.util.SessionHolder;

/**
 * sdk管理类
 */
public class LivenessManager {

	private Context context;
	private LivenessCallback callback;
	private FaceLiveListener sdkCallback;
	private String licenseKey;
	private long startTime;
	/**
	 * The default uncaught handler that was in place before uncaughtHandler; crashes are passed on
	 * to it after reporting.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private DetectionListener detectionListener;


	/**
	 * Created eagerly when the class loads, so getInstance always returns this same object.
	 */
	private static LivenessManager INSTANCE = new LivenessManager();


	private LivenessManager() {
	}

	public static LivenessManager getInstance() {

		return INSTANCE;
	}

	public String getVersion() {

		return "MegLiveStill 3.0.2A";
		
	}



	/**
	 * sdk初始化
	 */
	public void init(Context context, String licenseId, LivenessCallback callback) {

		this.callback = callback;
		// Stored before validation, so an ILLEGAL_PARAMETER report still carries the id that was
		// passed, even null or empty.
		licenseKey = licenseId;

		// Bad parameters stop init; they are reported when a callback is set.
		if (isInvalidParams(context, licenseId)) {
			notifyError(ErrorCode.ILLEGAL_PARAMETER);

			return;
		}

		if (callback != null) { callback.onInitStart(); }
		
		// Only the application context is kept, so a passed Activity is not held by this
		// long-lived singleton.
		this.context = context.getApplicationContext();

		
		if (EnvironmentChecker.isDeviceSupported(this.context)) {

			ConfigStore.setLicense(this.context, licenseId);
			SdkInitializer.getInstance(this.context).initialize();
		} else {

			notifyError(ErrorCode.MOBILE_PHONE_NOT_SUPPORT);
		}
	}

	public Context getContext() {
		return context;
	}

	/**
	 * 活体检测
	 */
	public void start(FaceLiveListener liveListener) {
		//检测监听
		this.sdkCallback = liveListener;

		// Permission failures go through finish, so the listener gets the error and the session
		// and stored license are cleared as well.
		if (!EnvironmentChecker.hasCameraPermission(context)) {


			finish(ErrorCode.NO_CAMERA_PERMISSION, null);
		} else if (!EnvironmentChecker.hasStoragePermission(context)) {

			finish(ErrorCode.NO_WRITE_EXTERNAL_STORAGE_PERMISSION, null);
		} else {

			//开启计时
			startTime = System.currentTimeMillis();

			// The handler set before the first start is kept as the previous one, so crashes still
			// reach it after being reported, once, however often start is called.
			if (Thread.getDefaultUncaughtExceptionHandler() != uncaughtHandler) {
				this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			}
			Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);

			ApoClient.getInstance(context).start();

			// The license text for licenseKey is loaded, parsed and placed in SessionHolder before
			// any detection screen opens.
			SessionHolder.setLicense(LicenseParser.parse(new LicenseLoader(context).load(licenseKey)));

			//获取活体配置
			LivenessMode livenessMode = ConfigStore.getLivenessMode(context);

			// Mode 1 opens FmpActivity and mode 2 opens ActionLivenessActivity; any other mode
			// opens nothing and no result is sent. FLAG_ACTIVITY_NEW_TASK is needed because the
			// stored context is not an Activity.
			if (livenessMode.getMode() == 1) {
				Intent intent = new Intent(context, FmpActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else if (livenessMode.getMode() == 2){
				Intent intent = new Intent(context, ActionLivenessActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}

		}
	}


	private boolean isInvalidParams(Context context, String licenseId) {
		
		// Only null or exactly empty ids are rejected; a blank id such as " " passes.
		return context == null || licenseId == null || licenseId.equals("");
	}

	public void notifyError(ErrorCode error) {

		// The callback is cleared after use, so at most one error is sent per init; a later init
		// sets it again.
		if (callback != null) {
			callback.onError(licenseKey, error.getCode(), error.getMessage());
			callback = null;
		}
	}

	/**
	 * 活体检测结果回调接口
	 */
	public void finish(ErrorCode error, String data) {

		// The listener is cleared after the first result, so a second finish in the same run sends
		// nothing but still resets state.
		if (sdkCallback != null) {
			sdkCallback.onDetectFinish(licenseKey, error.getCode(), error.getMessage(), data);
			sdkCallback = null;
		}

		SessionHolder.clear();

		//重置License字符串
		ConfigStore.setLicense(context, "");
		// The shared active session and the detection listener set through setListener are dropped
		// with the run.
		ActiveSession.instance = null;
		detectionListener = null;
	}

	//异常监听
	private Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {

		@Override
		public void uncaughtException(Thread thread, Throwable throwable) {
			try {
				// The report carries the run's start time and license id; any exception while
				// building or sending it is printed and ignored so the crash still reaches the
				// next handler.
				String reportContent = new CrashInfo(startTime, licenseKey, throwable)
						.toString();
				CrashReporter.report(reportContent, null);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// With no earlier handler, the throwable is rethrown wrapped in a RuntimeException.
			if (defaultHandler != null) {
				defaultHandler.uncaughtException(thread, throwable);
			} else {
				throw new RuntimeException(throwable);
			}
		}
	};

	public void setListener(DetectionListener listener) {
		this.detectionListener = listener;
	}


}
