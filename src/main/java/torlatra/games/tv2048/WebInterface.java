/*
 * Bridge object exposed to the game page's JavaScript. It forwards score and game-over reports
 * into GameManager's static state and answers queries for the score and the screen density.
 */
package torlatra.games.tv2048;

import android.content.Context;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

public class WebInterface {
	private final Context mContext;
	private final WebView mWebView;

	/** Instantiate the interface and set the context */
	WebInterface(Context c, WebView w) {
		this.mContext = c;
		mWebView = w;
	}

	/** Show a toast from the web page */
	@JavascriptInterface
	public void showToast(String toast) {
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	}

	@JavascriptInterface
	public static void restart(String message) {
		// Sets state 1 (ended), so the next Enter or D-pad center press in FullscreenActivity
		// reloads the page.
		GameManager.setState(1);
	}

	@JavascriptInterface
	public void setScore(String score) {
		// Stores the page's string as is, so getScore returns exactly what the page last sent, or
		// "0" after a restart.
		GameManager.setCurrentScore(score);
	}

	@JavascriptInterface
	public String getScore() {
		return GameManager.getCurrentScore();
	}

	@JavascriptInterface
	public int getDpi() {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// densityDpi is the screen's density bucket, for example 320 on an xhdpi screen.
		return metrics.densityDpi;
	}

}
