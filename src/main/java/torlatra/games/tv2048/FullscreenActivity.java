/*
 * Shows the game page full-screen in a WebView, sometimes preceded by a saved promotional poster
 * for three seconds. onCreate asks UpdatePoster whether to show the poster. It then calls
 * enWebView either at once or from a timer, and starts a new UpdatePoster so a fresh poster can be
 * fetched for later launches. Keys reaching the WebView go to onKey, while the back key goes to
 * onKeyDown and a confirmation dialog whose buttons land in listener.
 */
package torlatra.games.tv2048;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import torlatra.games.utils.UpdateManager;
import torlatra.games.utils.UpdatePoster;

/**
 * Registers itself as the WebView's key listener in enWebView, so onKey only sees keys after the
 * page has been set up.
 */
public class FullscreenActivity extends Activity implements
		View.OnKeyListener {

	/**
	 * Stays null until enWebView runs, which can be up to three seconds after onCreate when the
	 * poster is shown.
	 */
	private WebView mWebView;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

		setContentView(R.layout.activity_fullscreen);

		MobclickAgent.updateOnlineConfig(this);
		MobclickAgent.setDebugMode(BuildConfig.DEBUG);
		new UpdateManager(this);

		// 海报
		final ImageView posterView = (ImageView)findViewById(R.id.poster);
		// The poster check reads preferences saved by an earlier run, so a poster fetched by the
		// UpdatePoster started below first appears on a later launch.
		if (UpdatePoster.shouldShowPoster(this)) {
			File file = getFileStreamPath(UpdatePoster.kPosterName);
			BitmapDrawable draw = new BitmapDrawable(file.getAbsolutePath());
			posterView.setImageDrawable(draw);

			int version = UpdatePoster.getVersion(this);
			if (version > 0)
				MobclickAgent.onEvent(this, "showPoster", Integer.toString(version));

			// hide the poster and create webview after 3 seconds
			final Timer timer = new Timer();
			// The TimerTask runs on the timer's own thread, so it cancels the timer to end that
			// thread and hands the view changes to the UI thread.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							posterView.setVisibility(View.GONE);
							enWebView();
						}
					});
				}
			}, 3000);
		}
		else {
			posterView.setVisibility(View.GONE);
			enWebView();
		}


		View controlsView = findViewById(R.id.fullscreen_content_controls);
		controlsView.setVisibility(View.GONE);

		new UpdatePoster(this);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	private void enWebView() {
		mWebView = (WebView) findViewById(R.id.activity_main_webview);
		mWebView.setOnKeyListener(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new WebInterface(this, mWebView), "Android");

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Log.e("test", "metrics.densityDpi: " + metrics.densityDpi);
		Point realSize = new Point();

		display.getSize(realSize);

		// Picks the asset by display height in pixels: a 1920x1080 screen gets the 1080p page, a
		// 1280x720 screen gets the standard one.
		if (realSize.y >= 1080)
			mWebView.loadUrl("file:///android_asset/2048.1080p.html");
		else
			mWebView.loadUrl("file:///android_asset/2048.html");
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// if Enter key pressed, we shall restart the game.
		if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) 
				&& GameManager.getState() == 1) {
			// Reloading the page and restarting GameManager together start a new game; returning
			// false below lets the WebView handle the key as well.
			mWebView.reload();
			GameManager.restart();
		}
		// Logged for every key event the WebView passes to this listener, whether or not it
		// restarted the game.
		MobclickAgent.onEvent(this, "controls");
		return false;
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		Log.d("2048", String.valueOf(keyCode));
		// The dialog's two buttons share listener, which tells them apart by the which argument.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			AlertDialog isExit = new AlertDialog.Builder(this).create(); 
			isExit.setTitle("系统提示"); 
			isExit.setMessage("确定要退出吗"); 
			isExit.setButton("确定", listener);
			isExit.setButton2("取消", listener); 
			isExit.show(); 

		} 
		return false; 
	} 

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the call in onPause so the analytics library can track each visible session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}   

	// 对话框中按钮监听的实现
	DialogInterface.OnClickListener listener =new DialogInterface.OnClickListener(){ 
		public void onClick(DialogInterface dialog, int which){ 
			switch (which){ 
			case AlertDialog.BUTTON_POSITIVE:// "确认"按钮退出程序 
				finish(); 
				break; 
			case AlertDialog.BUTTON_NEGATIVE:// "取消"第二个按钮取消对话框 
				break; 
			default: 
				break; 
			} 
		} 
	}; 
}
