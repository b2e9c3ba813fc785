package com.pelvevia.android.ui.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.pelvevia.android.R;
import com.pelvevia.android.utils.CbbConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包 (CbbConfig.apkUrl). 由 startService + bindService 启动, 通过 DownloadBinder 注册回调并开始下载.
 * 回调 ICallbackResult.OnBackResult: 进度为 Integer 0-100, 下载完成 (已打开安装界面) 为 "finish".
 */
public class DownloadService extends Service {

	private static final int NOTIFY_ID = 0x1001;
	private static final String CHANNEL_ID = "download";

	private final DownloadBinder binder = new DownloadBinder();
	/**
	 * Notifications, callbacks and stopSelf run on the main thread; only the transfer runs on the
	 * worker thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ICallbackResult callback;
	private NotificationManager notificationManager;
	private Thread downloadThread;
	/**
	 * Volatile because the binder and onDestroy write it while the download thread reads it on
	 * every loop.
	 */
	private volatile boolean canceled;
	/**
	 * -1 so that the first computed value, even 0, is posted.
	 */
	private int lastProgress = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载",
					NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Stops the download loop at its next read.
		canceled = true;
		super.onDestroy();
	}

	public class DownloadBinder extends Binder {

		public void addCallback(ICallbackResult result) {
			callback = result;
		}

		/**
		 * 开始下载; 已在下载中则忽略
		 */
		public void start() {
			// Only one download runs at a time.
			if (downloadThread != null && downloadThread.isAlive()) {
				return;
			}
			canceled = false;
			lastProgress = -1;
			downloadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					download();
				}
			});
			downloadThread.start();
		}

		/**
		 * 取消下载 (下载线程在下一次读取时结束, 已下载的部分删除)
		 */
		public void cancel(boolean cancel) {
			// cancel(true) stops the loop before its next read. cancel(false) only clears the
			// flag.
			canceled = cancel;
		}

		public boolean isCanceled() {
			return canceled;
		}

		public void cancelNotification() {
			// Drops queued progress posts so they cannot show the notification again after it is
			// removed.
			handler.removeCallbacksAndMessages(null);
			notificationManager.cancel(NOTIFY_ID);
		}
	}

	private File getApkFile() {
		// getExternalFilesDir returns null when external storage is unavailable, so internal
		// storage is used then.
		File dir = getExternalFilesDir(null);
		if (dir == null) {
			dir = getFilesDir();
		}
		return new File(dir, "pelvevia.apk");
	}

	private void download() {
		File apk = getApkFile();
		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream out = null;
		boolean done = false;
		try {
			conn = (HttpURLConnection) new URL(CbbConfig.apkUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// -1 when the server sends no length. Progress is then not reported until the final
			// 100.
			int total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(apk);
			byte[] buf = new byte[8192];
			long count = 0;
			int len;
			while (!canceled && (len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				count += len;
				if (total > 0) {
					// count is long so count * 100 cannot overflow; 4,000,000 of 8,000,000 bytes
					// gives 50.
					postProgress((int) (count * 100 / total));
				}
			}
			// Counts as done only if the stream reached its end without a cancel; an exception
			// leaves it false.
			done = !canceled;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		if (done) {
			postProgress(100);
			onFinish(apk);
		} else {
			// A partial file is removed after a failure or a cancel.
			apk.delete();
			handler.post(new Runnable() {
				@Override
				public void run() {
					notificationManager.cancel(NOTIFY_ID);
					// A cancel removes the notification silently; only a failure leaves a
					// dismissible message.
					if (!canceled) {
						// 下载失败: 通知栏提示, 进度停止
						showNotification("下载失败", -1);
					}
					stopSelf();
				}
			});
		}
	}

	private void postProgress(final int progress) {
		// Many 8 KB reads map to the same percent, so each value is posted only once.
		if (progress == lastProgress) {
			return;
		}
		lastProgress = progress;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Skips progress that was queued before a cancel.
				if (canceled) {
					return;
				}
				showNotification("正在下载安装包 " + progress + "%", progress);
				if (callback != null) {
					callback.OnBackResult(Integer.valueOf(progress));
				}
			}
		});
	}

	private void onFinish(final File apk) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				notificationManager.cancel(NOTIFY_ID);
				// 打开安装界面
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(install);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (callback != null) {
					callback.OnBackResult("finish");
				}
				stopSelf();
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void showNotification(String text, int progress) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name)).setContentText(text)
				.setOnlyAlertOnce(true);
		// A negative progress marks a final message: no bar, not ongoing, and it clears when
		// tapped.
		if (progress >= 0) {
			builder.setProgress(100, progress, false).setOngoing(true);
		} else {
			builder.setAutoCancel(true);
		}
		notificationManager.notify(NOTIFY_ID, builder.build());
	}
}
