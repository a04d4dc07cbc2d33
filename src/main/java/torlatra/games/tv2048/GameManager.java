/*
 * Holds game status shared between the JavaScript bridge and the activity. The last score reported
 * by the page, a running/ended flag and a key-press count live in static fields, while best score
 * and WebView references are kept per instance.
 */
package torlatra.games.tv2048;

import android.webkit.WebView;

public class GameManager {
	
	private static int kKeyPressNumber = 0;
	
	private static String kCurrentScore = "0";
	/**
	 * WebInterface.restart sets this to 1, and restart() sets it back to 0.
	 */
	private static int kState = 0; // 0: running, 1: ended
	private int mBestScore = 0;
	
	private WebView mWebView;
	
	public GameManager(WebView webView){
		mWebView = webView;
	}
	
	public void keyPressed() {
		kKeyPressNumber++;
	}
	
	public static int getKeyPressNumber() {
		return kKeyPressNumber;
	}
	
	public static String getCurrentScore(){
		return kCurrentScore;
	}
	
	public static void setCurrentScore(String currentScore) {
		GameManager.kCurrentScore = currentScore;
	}

	public int getBestScore() {
		return mBestScore;
	}
	
	public void setBestScore(int bestScore) {
		this.mBestScore = bestScore;
	}
	
	public WebView getmWebView() {
		return mWebView;
	}

	public void setmWebView(WebView mWebView) {
		this.mWebView = mWebView;
	}

	public static int getState() {
		return kState;
	}

	public static void setState(int state) {
		GameManager.kState = state;
	}
	
	/**
	 * Resets only the static score and state; the key-press count and the instance fields keep
	 * their values.
	 */
	public static void restart(){
		setCurrentScore("0");
		setState(0);
	}
}
