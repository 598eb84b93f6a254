/*
 * Start screen that runs start-up as a chain of asynchronous requests, each answered through
 * notifyUI. 1500 ms after onCreate it asks for the app version. A status of 1 or 2 opens an update
 * dialog whose button downloads the APK, shows progress through a Handler, then offers install;
 * any other status moves on. The config chain then loads "lanmu", "usertag" and "goudamudi" in
 * order, setting each up before requesting the next. It ends with an auto-login attempt, opening
 * IndexActivity at once or after the "checkskey" reply. isFinish makes late replies do nothing
 * once the screen is closing.
 */
package com.dordavan.sex.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseActivity;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.R;
import com.dordavan.sex.business.handler.CommHanlder;
import com.dordavan.sex.business.handler.ConfigHanlder;
import com.dordavan.sex.business.handler.LoginHanlder;
import com.dordavan.sex.downloader.DownloadListener;
import com.dordavan.sex.downloader.DownloadTask;
import com.dordavan.sex.downloader.DownloaderFactory;
import com.dordavan.sex.downloader.DownloaderInterface;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.utils.DevicesUtil;
import com.dordavan.sex.view.AppUpdateDialog;

import java.io.File;
import java.util.Arrays;

public class MainActivity extends BaseActivity implements BusinessObserver, Handler.Callback, View.OnClickListener {

	private static String TAG = MainActivity.class.getSimpleName();

	LoginHanlder loginHandler;
	ConfigHanlder confHanlder;
	CommHanlder commHanlder;

	DownloaderInterface queueDownloader;

	boolean isFinish = false;

	private Dialog dialog = null;

	TextView versionView;

	String apkUrl = null;
	File apkFile = null;

	/**
	 * Copied from the version reply. A value of 2 makes cancelling the update dialog exit the app;
	 * anything else resumes start-up.
	 */
	int updateStatus = 0;

	PbServiceMsgNew.VersionInfo versionInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_start);
		versionView = (TextView) findViewById(R.id.versionView);
		versionView.setText("v" + DevicesUtil.getVersion(this));
		loginHandler = (LoginHanlder) app.getBusinessHandler(AppConstants.HANDLER_LOGIN);
		confHanlder = (ConfigHanlder) app.getBusinessHandler(AppConstants.HANDLER_CONF);
		commHanlder = (CommHanlder) app.getBusinessHandler(AppConstants.HANDLER_COMM);
		queueDownloader = DownloaderFactory.getInstance(this).getDownloader(this, 1);
		// The Handler is bound to the main thread's looper here, so download callbacks reach the
		// button through handleMessage whatever thread they run on.
		handler = new Handler(this);
		// checkVersionTask runs on the main thread 1500 ms later. From then on, start-up moves
		// forward only through notifyUI replies.
		handler.postDelayed(checkVersionTask, 1500);
	}

	private void showUpdateDialog(String noticeText) {
		dialog = new AppUpdateDialog(this, R.style.CommmDialog);
		// show() runs before the lookups below, which need the dialog's content view to be in
		// place.
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		// Only a cancel, such as Back, reaches cancellistener, since touches outside are ignored;
		// it stops the download and then exits or resumes the config chain.
		dialog.setOnCancelListener(cancellistener);
		dialog.setTitle("发现新的版本");
		TextView notice = (TextView) dialog.findViewById(R.id.noticeText);
		downloadBtn = (Button) dialog.findViewById(R.id.dialog_button);
		notice.setText(noticeText);
		downloadBtn.setText("点击下载");
		downloadBtn.setOnClickListener(this);
	}

	public static boolean install(Context context, String filePath) {

		Intent i = new Intent(Intent.ACTION_VIEW);
		File file = new File(filePath);
		// Example: a 0-byte file stops here because its length() is 0, and so does a missing file,
		// whose length() is also 0.
		if ((file == null) || file.length() <= 0 || !file.exists() || !file.isFile()) {
			return false;
		}
		if (!isSignedAsSelf(context, filePath)) {
			return false;
		}
		i.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
		return true;
	}

	/**
	 * Accepts the archive only if it declares this app's package name and its signature array
	 * equals the installed app's, element by element. Missing archive info, no signatures or an
	 * unknown own package all give false.
	 */
	private static boolean isSignedAsSelf(Context context, String filePath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Skips navigation when the screen is already closing, so a late reply cannot open
	 * IndexActivity after Back or install.
	 */
	private void gotoIndexActivity() {
		if (isFinish == true) {
			return;
		}
		Intent it = new Intent();
		it.setClass(this, IndexActivity.class);
		startActivity(it);
		this.finish();
	}

	@Override
	protected void onDestroy() {
		isFinish = true;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Sets isFinish before exiting, so replies still in flight are dropped by notifyUI.
			isFinish = true;
			app.exit();
		}
		return false;
	}

	Handler handler;
	/**
	 * Message codes sent by downloadListener to handleMessage; STATUS_FAIL and STATUS_FINISH turn
	 * the button back on.
	 */
	private final int STATUS_FAIL = -1;
	private final int STATUS_START = 1;
	private final int STATUS_PROGRESS = 2;
	private final int STATUS_FINISH = 3;
	Button downloadBtn = null;

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case STATUS_FAIL:
				downloadBtn.setText("下载失败,点此重试");
				downloadBtn.setEnabled(true);
				break;
			case STATUS_START:
				downloadBtn.setText("开始下载");
				break;
			case STATUS_PROGRESS:
				// Example: a task.percent of 42.7 arrives as arg1 42 and shows as 42%, since the
				// int cast truncates.
				downloadBtn.setText("下载进度： " + msg.arg1 + "%");
				break;
			case STATUS_FINISH:
				downloadBtn.setText("下载成功,点此安装");
				downloadBtn.setEnabled(true);
				// Swapping the listener turns the same button from download into install; its taps
				// no longer reach onClick.
				downloadBtn.setOnClickListener(downApkListener);
				break;

		}
		// Returning false lets the Handler fall through to its own handleMessage, which does
		// nothing for a plain Handler.
		return false;
	}

	Runnable checkVersionTask = new Runnable() {

		@Override
		public void run() {
			commHanlder.checkAppVersion(MainActivity.this);
		}
	};

	DownloadListener downloadListener = new DownloadListener() {

		@Override
		public boolean onStart(DownloadTask task) {
			Log.d(TAG, "downloadListener.onStart");
			handler.sendEmptyMessage(STATUS_START);
			return true;
		}

		@Override
		public void onProgress(DownloadTask task) {
			Log.d(TAG, "downloadListener.onProgress=" + task.percent);

			Message msg = new Message();
			msg.what = STATUS_PROGRESS;
			msg.arg1 = (int) task.percent;
			handler.sendMessage(msg);
		}

		@Override
		public void onDone(DownloadTask task) {
			Log.d(TAG, "downloadListener.onDone=" + task);
			// Any other final status counts as failure, and the re-enabled button lets the user
			// retry.
			if (task.getStatus() == DownloadTask.STATUS_DONE) {// 下载成功
				handler.sendEmptyMessage(STATUS_FINISH);
			}
			else {// 下载失败
				handler.sendEmptyMessage(STATUS_FAIL);
			}
		}

	};

	private View.OnClickListener downApkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dialog.dismiss();
			// apkFile was set in notifyUI when the dialog opened. The app exits after this call
			// even when install returns false.
			MainActivity.install(app.getApplicationContext(), apkFile.getAbsolutePath());
			isFinish = true;
			app.exit();
		}
	};

	private DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// apkUrl is set only by a version reply with status 1 or 2, so a download for it may
			// still be running.
			if (apkUrl != null) {
				queueDownloader.cancelTask(false, apkUrl);
			}
			// 强制更新时取消则退出
			if (updateStatus == 2) {
				app.exit();
			}
			else {
				// Declining an optional update resumes start-up at the first config request, the
				// same step notifyUI takes when no update is offered.
				confHanlder.getConf("lanmu", MainActivity.this);
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_button:
				// The button stays off until the download ends, so repeated taps cannot start the
				// task twice. After a failure, a tap starts a new DownloadTask for the same URL
				// and file.
				downloadBtn.setEnabled(false);
				downloadBtn.setText("准备下载");
				DownloadTask task = new DownloadTask(apkUrl, apkFile);
				queueDownloader.startDownload(task, downloadListener, null);
				break;
		}
	}

	@Override
	public void notifyUI(String cmd, boolean isSuccess, Object data) {
		if (isFinish == true) {
			return;
		}

		if ("checkversion".equals(cmd)) {
			// A failed version or config reply only shows a toast; the chain stops there, and the
			// user can only leave with Back.
			if (isSuccess == false) {
				Toast.makeText(app.getApplicationContext(), "初始化失败，请稍后重试！", Toast.LENGTH_SHORT).show();
			}
			else {
				versionInfo = (PbServiceMsgNew.VersionInfo) data;
				// Statuses 1 and 2 open the update dialog and stop here; any other status goes
				// straight to the config chain.
				if (versionInfo.getVerStatus() == 1
						|| versionInfo.getVerStatus() == 2) {
					apkUrl = versionInfo.getDownUrl();
					updateStatus = versionInfo.getVerStatus();
					// The file name includes the new version, so each version downloads to its own
					// file under SDCARD_PATH.
					apkFile = new File(AppConstants.SDCARD_PATH + "dordavan_proj_" + versionInfo.getNewVersion()
							+ "_release.apk");
					showUpdateDialog(versionInfo.getVerDesc());
					return;
				}
				confHanlder.getConf("lanmu", this);
			}
		}
		else if ("getconf".equals(cmd)) {
			if (isSuccess == false) {
				Toast.makeText(app.getApplicationContext(), "初始化失败，请稍后重试！", Toast.LENGTH_SHORT).show();
			}
			else {
				PbServiceMsgNew.Conf conf = (PbServiceMsgNew.Conf) data;
				// Each reply carries one name, so at most one of these branches runs per reply,
				// moving from lanmu to usertag to goudamudi.
				if ("lanmu".equals(conf.getConfName())) {
					confHanlder.initLanmu();
					confHanlder.getConf("usertag", this);
				}
				if ("usertag".equals(conf.getConfName())) {
					confHanlder.initUserTags();
					confHanlder.getConf("goudamudi", this);
				}
				if ("goudamudi".equals(conf.getConfName())) {
					confHanlder.initTags();
					// When autoLogin returns true, navigation waits for the "checkskey" reply;
					// false opens IndexActivity now.
					boolean isAutoLogin = loginHandler.autoLogin(this);
					if (isAutoLogin == false) {
						gotoIndexActivity();
					}
				}
			}
		}
		else if ("checkskey".equals(cmd)) {
			// Navigation goes ahead whether or not the skey check succeeded.
			gotoIndexActivity();
		}
	}
}
