/*
 * Checks for a newer build of the app and offers to install it. The constructor starts a thread
 * named update-check, which fetches a JSON descriptor and keeps its url and sha2 fields. When the
 * descriptor's version is above the installed versionCode, that thread posts a prompt to the main
 * thread. Accepting the prompt shows a progress dialog the user cannot cancel and passes the url
 * and checksum to UpdatePoster.safeDownload. A successful download opens the file in the package
 * installer, and a failed one only closes the dialog. mUrl and mSha2 are written on the background
 * thread and read later on the UI thread.
 */
package torlatra.games.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import torlatra.games.tv2048.R;

public class UpdateManager {
	private static final String kNewestVersionUrl = "http://posters.example/tv2048.json";
	private static final String kApkName = "tv2048.apk";

	private final Context mContext;
	/**
	 * Bound to the main looper, so the dialogs and the install intent run on the UI thread
	 * whichever thread posts them.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mUrl;
	private String mSha2;

	public UpdateManager(Context context) {
		mContext = context;

		new Thread(new Runnable() {
			@Override
			public void run() {
				checkUpdateInfo();
			}
		}, "update-check").start();
	}

	private void checkUpdateInfo() {
		try {
			String resp = NetworkUtil.httpGet(kNewestVersionUrl);
			if (resp != null) {
				JSONObject json = new JSONObject(resp);
				// These fields are read before the version comparison. A descriptor that lacks url
				// or sha2 therefore throws JSONException, and no offer is made even when the
				// version is newer.
				mUrl = json.getString("url");
				mSha2 = json.getString("sha2");
				int current = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
				// For example, descriptor version 2 against versionCode 1 shows the prompt, while
				// 1 against 1 does not.
				if (json.getInt("version") > current) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							showNoticeDialog();
						}
					});
				}
			}
		} catch (JSONException e) {
			// Every failure in the check ends in one of these handlers. No dialog is shown, and
			// Exceptions.handle decides what happens to the error.
			Exceptions.handle(e);
		} catch (NameNotFoundException e) {
			Exceptions.handle(e);
		} catch (IOException e) {
			Exceptions.handle(e);
		} catch (InterruptedException e) {
			Exceptions.handle(e);
		} catch (ExecutionException e) {
			Exceptions.handle(e);
		}
	}

	private void showNoticeDialog() {
		AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		dialog.setTitle("软件更新");
		dialog.setMessage("发现新版本，要更新吗");
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showDownloadDialog();
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
		dialog.show();
	}

	private void showDownloadDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		dialog.setTitle("正在下载");
		dialog.setView(LayoutInflater.from(mContext).inflate(R.layout.progress, null));
		dialog.setCancelable(false);
		dialog.show();

		// the package installer reads the APK from the external cache
		final File apk = new File(mContext.getExternalCacheDir(), kApkName);
		// The callbacks may arrive off the main thread, so each one posts its UI work to mHandler.
		// The url and checksum are the ones stored by the last successful check.
		UpdatePoster.safeDownload(apk.getPath(), mUrl, mSha2, 3, new UpdatePoster.Callback() {
			@Override
			public void onSucceed() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
						// Starting an activity from a Context that is not an activity requires
						// this flag.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					}
				});
			}

			@Override
			public void onFail() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
					}
				});
			}
		});
	}
}
