/*
 * Fetches a URL over HTTP and returns its body as UTF-8 text. httpGet runs the request in a
 * FutureTask on a new thread named http-get and blocks the caller until that task's result is
 * ready. streamToString reads and closes the stream.
 */
package torlatra.games.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.IOUtils;

public class NetworkUtil {
	/**
	 * Ten seconds in milliseconds, used as both the connect timeout and the read timeout.
	 */
	private static final int kTimeOut = 10 * 1000;

	/**
	 * GETs a URL on a worker thread while the caller waits.
	 * @return the body on HTTP 200, null otherwise
	 */
	public static String httpGet(final String url) throws IOException, InterruptedException, ExecutionException {
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			@Override
			public String call() throws IOException {
				HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
				try {
					urlConnection.setConnectTimeout(kTimeOut);
					urlConnection.setReadTimeout(kTimeOut);
					urlConnection.setUseCaches(false);
					// A status other than 200 returns null rather than throwing, so every caller
					// has to check for null.
					if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
						return null;
					return streamToString(urlConnection.getInputStream());
				} finally {
					urlConnection.disconnect();
				}
			}
		});
		new Thread(task, "http-get").start();
		// get blocks until call returns; an IOException thrown inside call reaches the caller
		// wrapped in an ExecutionException.
		return task.get();
	}

	public static String streamToString(InputStream in) throws IOException {
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			in.close();
		}
	}
}
