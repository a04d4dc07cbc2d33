/*
 * Robolectric tests that start FullscreenActivity against an in-process HttpServer, which answers
 * each proxied request with the bytes stored in mFiles for its path and records the request URI.
 * Each test first fills mFiles, or stores a poster directly, then builds the activity. Before
 * asserting, it calls awaitBackground, which joins the named background threads and drains the
 * main looper. mHold gates every response so a test can make the servers slow, and tearDown
 * releases it before joining so no handler stays blocked.
 */
package torlatra.games.tv2048;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import torlatra.games.utils.Exceptions;
import torlatra.games.utils.UpdatePoster;

/** Launches FullscreenActivity as the TV box does, its servers answered by a local one through http.proxyHost. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {
	/**
	 * The same bytes are served as the poster and written as a stored poster, and their SHA-256
	 * goes into the poster conf so a download can match it.
	 */
	private static final byte[] kImage = "poster image".getBytes();
	private HttpServer mServer;
	/**
	 * Maps a request path to its response body. A path that is absent gets a 404 with no body, and
	 * the query string is ignored because the lookup uses getPath().
	 */
	private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
	private final List<String> mRequests = new ArrayList<String>();
	/**
	 * A count of 0 lets the handler answer at once, and a test that swaps in a count of 1 holds
	 * every response until it counts down.
	 */
	private CountDownLatch mHold = new CountDownLatch(0);

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for http.proxyPort below.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			try {
				// Waits here before recording or answering, so a held request is neither counted
				// nor served until release.
				mHold.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			mRequests.add(exchange.getRequestURI().toString());
			byte[] body = mFiles.get(exchange.getRequestURI().getPath());
			// A length of -1 tells HttpServer there is no body, and a known length is sent with
			// 200 so the client reads exactly body.length bytes.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		mServer.start();
		// Proxy settings route HTTP requests for posters.example to this server instead of the
		// real host.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
		// GameManager is reached through static calls, so it is restarted before each activity is
		// built.
		GameManager.restart();
	}

	@After
	public void tearDown() throws InterruptedException {
		// Releases held requests first; otherwise awaitBackground would wait up to 60 seconds on
		// each blocked thread.
		mHold.countDown();
		awaitBackground();
		mServer.stop(0);
	}

	@Test
	public void startOpensTheGame() throws Exception {
		serve("/tv2048.json", "{\"url\": \"http://posters.example/tv2048.apk\", \"sha2\": \"\", \"version\": 1}");
		FullscreenActivity activity = Robolectric.setupActivity(FullscreenActivity.class);
		WebView webView = activity.findViewById(R.id.activity_main_webview);
		// Lets the update and poster checks finish before their requests and dialogs are asserted.
		awaitBackground();

		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(View.GONE, activity.findViewById(R.id.poster).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.fullscreen_content_controls).getVisibility());
		assertTrue(logged("MobclickAgent", "updateOnlineConfig"));
		assertTrue(mRequests.contains("http://posters.example/poster.json"));
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof WebInterface);
		assertEquals("file:///android_asset/2048.html", shadowOf(webView).getLastLoadedUrl());
		// the installed version is the newest: no update offered
		assertTrue(mRequests.contains("http://posters.example/tv2048.json"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	@Config(qualifiers = "w1920dp-h1080dp-mdpi")
	public void tallScreenLoads1080pPage() {
		FullscreenActivity activity = Robolectric.setupActivity(FullscreenActivity.class);
		WebView webView = activity.findViewById(R.id.activity_main_webview);
		assertEquals("file:///android_asset/2048.1080p.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void okRestartsOnlyAnEndedGame() {
		FullscreenActivity activity = Robolectric.setupActivity(FullscreenActivity.class);
		WebView webView = activity.findViewById(R.id.activity_main_webview);
		WebInterface bridge = (WebInterface) shadowOf(webView).getJavascriptInterface("Android");
		// Score 128 with the game still running: OK must neither reload the page nor reset the
		// score.
		bridge.setScore("128");

		remote(webView, KeyEvent.KEYCODE_ENTER);
		assertEquals(0, shadowOf(webView).getReloadInvocations());
		assertEquals("128", bridge.getScore());

		// Ends the game through the bridge, after which the centre key reloads once and the score
		// and GameManager state return to 0.
		WebInterface.restart("游戏结束");
		remote(webView, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		assertEquals("0", bridge.getScore());
		assertEquals(0, GameManager.getState());
	}

	@Test
	public void backAsksBeforeExit() {
		FullscreenActivity activity = Robolectric.setupActivity(FullscreenActivity.class);
		press(activity.getWindow().getDecorView(), KeyEvent.KEYCODE_BACK);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("系统提示", shadowOf(dialog).getTitle().toString());
		// Negative keeps the activity open; the second press's positive button is what finishes
		// it.
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		press(activity.getWindow().getDecorView(), KeyEvent.KEYCODE_BACK);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startFetchesANewerPoster() throws Exception {
		// Version 2 with a hash of kImage and a window from today to tomorrow, so the fetched
		// poster is accepted and stored with version 2.
		serve("/poster.json", posterConf(DigestUtils.sha256Hex(kImage), 0, 1).toString());
		mFiles.put("/poster.png", kImage);
		// the servers answer slowly: the start does not wait for them
		mHold = new CountDownLatch(1);
		long start = System.currentTimeMillis();
		FullscreenActivity activity = Robolectric.setupActivity(FullscreenActivity.class);
		assertTrue(System.currentTimeMillis() - start < 5000);
		mHold.countDown();
		awaitBackground();

		assertArrayEquals(kImage, FileUtils.readFileToByteArray(activity.getFileStreamPath(UpdatePoster.kPosterName)));
		assertEquals(2, UpdatePoster.getVersion(activity));
	}

	@Test
	public void failedPosterFetchKeepsTheOldOneAndStartsTheGame() throws Exception {
		// A hash that cannot match kImage: the download is rejected, no file is written and the
		// stored version stays 0.
		serve("/poster.json", posterConf("0badc0de", 0, 1).toString());
		mFiles.put("/poster.png", kImage);
		FullscreenActivity activity = Robolectric.setupActivity(FullscreenActivity.class);
		awaitBackground();
		assertFalse(activity.getFileStreamPath(UpdatePoster.kPosterName).exists());
		assertEquals(0, UpdatePoster.getVersion(activity));

		// Truncated JSON makes the conf parse fail; the failure is logged under Exceptions and the
		// game page still loads.
		serve("/poster.json", "{\"version\": ");
		activity = Robolectric.setupActivity(FullscreenActivity.class);
		awaitBackground();
		assertFalse(ShadowLog.getLogsForTag("Exceptions").isEmpty());
		WebView webView = activity.findViewById(R.id.activity_main_webview);
		assertEquals("file:///android_asset/2048.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void storedPosterShowsFor3SecondsThenTheGame() throws Exception {
		// Window from yesterday to tomorrow covers now, so the stored poster shows and the game
		// page is not loaded yet.
		storePoster(-1, 1);
		FullscreenActivity activity = Robolectric.setupActivity(FullscreenActivity.class);
		View poster = activity.findViewById(R.id.poster);
		WebView webView = activity.findViewById(R.id.activity_main_webview);
		assertEquals(View.VISIBLE, poster.getVisibility());
		assertNull(shadowOf(webView).getLastLoadedUrl());
		assertTrue(logged("MobclickAgent", "onEvent showPoster 2"));

		// Waits in real time and drains the main looper after each step, so whatever the app posts
		// back when the poster time ends gets run; the 10-second deadline leaves room over 3
		// seconds and keeps the test from hanging.
		long deadline = System.currentTimeMillis() + 10000;
		while (poster.getVisibility() == View.VISIBLE && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.GONE, poster.getVisibility());
		assertEquals("file:///android_asset/2048.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void posterOutOfDateOpensTheGameAtOnce() throws Exception {
		// A window that ended yesterday makes the stored poster stale, so the game opens without
		// showing it.
		storePoster(-3, -1);
		FullscreenActivity activity = Robolectric.setupActivity(FullscreenActivity.class);
		WebView webView = activity.findViewById(R.id.activity_main_webview);
		assertEquals(View.GONE, activity.findViewById(R.id.poster).getVisibility());
		assertEquals("file:///android_asset/2048.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void newerAppIsDownloadedAndHandedToTheInstaller() throws Exception {
		byte[] apk = "apk bytes".getBytes();
		// Version 2 with a matching hash, so the app offers the update and the download passes its
		// check.
		serve("/tv2048.json", "{\"url\": \"http://posters.example/tv2048.apk\", \"sha2\": \""
				+ DigestUtils.sha256Hex(apk) + "\", \"version\": 2}");
		mFiles.put("/tv2048.apk", apk);
		FullscreenActivity activity = Robolectric.setupActivity(FullscreenActivity.class);
		awaitBackground();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(progress.findViewById(R.id.progress));

		// Second wait covers the download thread started by the positive click, then the work it
		// posts, which dismisses the progress dialog and starts the installer.
		awaitBackground();
		assertFalse(progress.isShowing());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertArrayEquals(apk, FileUtils.readFileToByteArray(new File(intent.getData().getPath())));
	}

	@Test
	public void exceptionsFollowTheirFlags() {
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Captures System.err with autoflush so printed stack traces can be counted.
		System.setErr(new PrintStream(buf, true));
		try {
			// Local logging alone writes to the Exceptions log tag and prints nothing to stderr.
			Exceptions.setExceptionHandlerLogic(Exceptions.kLocalLog);
			Exceptions.handle(new Exception("boom"));
			int logged = ShadowLog.getLogsForTag("Exceptions").size();
			assertTrue(logged > 0);
			assertEquals("", buf.toString());

			Exceptions.setExceptionHandlerLogic(Exceptions.kSneakyRethrow);
			Exceptions.handle(new Exception("boom"));
			// Splitting with limit -1 keeps trailing empty parts, so parts minus one is the number
			// of occurrences: "a boom b" splits into 2 parts, giving 1.
			assertEquals(1, buf.toString().split("boom", -1).length - 1);

			// printed once more, not twice
			Exceptions.setExceptionHandlerLogic(Exceptions.kRethrow | Exceptions.kSneakyRethrow);
			Exceptions.handle(new Exception("boom"));
			assertEquals(2, buf.toString().split("boom", -1).length - 1);
			// kLocalLog is off in these two calls, so the log count must not grow.
			assertEquals(logged, ShadowLog.getLogsForTag("Exceptions").size());
		} finally {
			System.setErr(err);
			// Puts the handler flags back to this combination, even when an assert fails.
			Exceptions.setExceptionHandlerLogic(Exceptions.kLocalLog | Exceptions.kServerLog | Exceptions.kRethrow);
		}
	}

	private void serve(String path, String body) {
		mFiles.put(path, body.getBytes());
	}

	/**
	 * Dates are written as yyyy-MM-dd, so only the day counts. fromDays * day is computed in long,
	 * so -3 gives the date three days before now without int overflow.
	 */
	private static JSONObject posterConf(String sha2, int fromDays, int toDays) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
		return new JSONObject().put("url", "http://posters.example/poster.png").put("sha2", sha2).put("version", 2)
				.put("startTime", format.format(new Date(now + fromDays * day)))
				.put("endTime", format.format(new Date(now + toDays * day)));
	}

	/**
	 * Writes the poster file and its conf into the poster preferences directly, so the activity
	 * finds a stored poster without any server request.
	 */
	private static void storePoster(int fromDays, int toDays) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		FileUtils.writeByteArrayToFile(app.getFileStreamPath(UpdatePoster.kPosterName), kImage);
		new UpdatePoster.Conf(posterConf("", fromDays, toDays)).update(app.getSharedPreferences("poster", Context.MODE_PRIVATE));
	}

	/** Waits for the update checks and the downloads that they start, then for what they post to the main thread. */
	private static void awaitBackground() throws InterruptedException {
		// Threads are found by name at the moment of the scan, and a name with no live thread is
		// skipped. The checks are joined before download-thread so a download they start is
		// already running when that name is scanned. Each join waits at most 60 seconds.
		for (String name : new String[] { "update-check", "poster-check", "download-thread" })
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread.getName().equals(name))
					thread.join(60000);
		// Runs what the background threads posted to the main looper, such as dialogs and the
		// started installer intent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void press(View view, int keyCode) {
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** Robolectric's WebView has no bounds and takes no focus: hand the key to the listener the app set on it. */
	private static void remote(WebView webView, int keyCode) {
		// Reads the listener from the View's private mListenerInfo.mOnKeyListener fields; this
		// fails if the activity set no key listener on the WebView.
		View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
		listener.onKey(webView, keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		listener.onKey(webView, keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	private static void click(AlertDialog dialog, int which) {
		// Idling after the click runs the work the button handler posts to the main looper before
		// the test checks its effects.
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Needs an exact match of the whole message among the entries logged under the given tag.
	 */
	private static boolean logged(String tag, String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.equals(msg))
				return true;
		return false;
	}
}
