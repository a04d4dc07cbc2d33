/*
 * Loads the game page from the source assets into an HtmlUnit client. It replaces the page's
 * Android object with one that records each setScore and restart call in a calls array. Each test
 * sets board directly, sends a left-arrow key, and then reads board and calls back through run,
 * which evaluates script in the page and returns the result as a string.
 */
package torlatra.games.tv2048;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.javascript.host.event.KeyboardEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game page in HtmlUnit, the WebView's stand-in, with an "Android" bridge that records its calls. */
@RunWith(RobolectricTestRunner.class)
public class GamePageTest {
	private final WebClient mClient = new WebClient();
	private HtmlPage mPage;

	@Before
	public void load() throws Exception {
		// The path is relative to the working directory, so the tests must run from the module
		// root.
		mPage = mClient.getPage(new File("src/main/assets/2048.html").toURI().toURL());
		run("var calls = []; var Android = { setScore: function (s) { calls.push('setScore ' + s); },"
				+ " restart: function (m) { calls.push('restart'); } };");
	}

	@After
	public void close() {
		mClient.close();
	}

	@Test
	public void leftMergesEachPairOnce() throws Exception {
		// Four 2s in the top row. Left must give 4,4 and not 8, and one new tile joins the two
		// merged ones, leaving three non-zero cells. The score reported is 8, which is 4 plus 4.
		run("board = [2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0];");
		mPage.getDocumentElement().type(KeyboardEvent.DOM_VK_LEFT);
		assertEquals("4,4", run("board.slice(0, 2).join()"));
		assertEquals("3", run("'' + board.filter(Boolean).length"));
		assertEquals("setScore 8", run("calls.join()"));
	}

	@Test
	public void moveThatChangesNothingAddsNoTile() throws Exception {
		// Left cannot move 2,4 at the start of a row, so neither the board nor calls may change.
		run("board = [2, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0];");
		mPage.getDocumentElement().type(KeyboardEvent.DOM_VK_LEFT);
		assertEquals("2,4,0,0,0,0,0,0,0,0,0,0,0,0,0,0", run("board.join()"));
		assertEquals("", run("calls.join()"));
	}

	@Test
	public void noMoveLeftEndsTheGame() throws Exception {
		// Only the first two cells can merge. The move reports 4, the new tile fills the single
		// empty cell, and the test expects no move to remain, so restart follows.
		run("board = [2, 2, 8, 16, 32, 64, 32, 64, 128, 256, 128, 256, 512, 1024, 512, 1024];");
		mPage.getDocumentElement().type(KeyboardEvent.DOM_VK_LEFT);
		assertEquals("setScore 4,restart", run("calls.join()"));
	}

	private String run(String script) {
		return String.valueOf(mPage.executeJavaScript(script).getJavaScriptResult());
	}
}
