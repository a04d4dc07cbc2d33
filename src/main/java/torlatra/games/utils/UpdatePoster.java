/*
 * Fetches a poster description from a remote JSON feed, downloads the poster image when its
 * version is newer than the saved one, and records its settings in the "poster" preferences. The
 * constructor starts a background thread that runs checkUpdateInfo, which builds a Conf and calls
 * downloadPoster. downloadPoster uses safeDownload to fetch into the cache directory; after a
 * checksum match it copies the file into app storage and saves the Conf. The static
 * shouldShowPoster and getVersion read the same preferences and file for the UI. All of these
 * share the static kDateFormat, so dates are written and read as day-only strings.
 */
package torlatra.games.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePoster {
	private static final String kTag = "UpdatePoster";
	public static final String kPosterName = "poster.png";
	/**
	 * Used for both the connect and the read timeout, in milliseconds: ten seconds each.
	 */
	private static final int kTimeOut = 10 * 1000;
	private static final String kNewestVersionUrl = "http://posters.example/poster.json";
	/**
	 * Holds only the day, so a parsed date is midnight at the start of that day in the zone set by
	 * the constructor.
	 */
	private static final SimpleDateFormat kDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	private final Context mContext;
	private Conf mConf;
	
	public UpdatePoster(Context context) {
		mContext = context;		
		Calendar nowCal = Calendar.getInstance();
		TimeZone localZone = nowCal.getTimeZone();
		// Sets the shared formatter to the device's local zone so stored and compared day
		// boundaries follow local time.
		kDateFormat.setTimeZone(localZone);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				checkUpdateInfo();
			}
		}, "poster-check").start();
	}
	
	private int getCurrentVersion() {
		final SharedPreferences pref = mContext.getSharedPreferences("poster", Context.MODE_PRIVATE);
		int version = pref.getInt("version", 0);
		return version;
	}
	
    public static String readFileToString(File file) throws IOException {
        final InputStream in = new FileInputStream(file);
        final Reader input = new InputStreamReader(in);
        try {
            final StringBuilder sb = new StringBuilder();
            final char[] buffer = new char[1024];

            int n = 0;
            while ((n = input.read(buffer)) >= 0) {
                sb.append(buffer, 0, n);
            }
            return sb.toString();
        } finally {
        	input.close();
        }
    }
    
    public interface Callback {
        void onSucceed();
        void onFail();
    }
	
	public static Thread safeDownload(final String destFilepath, final String downloadUrl, final String sha2, 
			final int retryCountLimit, final Callback callback) {

		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs retryCountLimit + 1 attempts, so a limit of 3 allows up to four downloads.
				// A checksum mismatch also counts as a failed attempt and leads to another try.
				for (int i = 0; i <= retryCountLimit; i++) {
					try {
						download(destFilepath, downloadUrl);
						
						String fileSHA2 = getFileSHA2(destFilepath);
						
						// not require sha2 or sha2 is the same
						if (sha2 == null || fileSHA2.equals(sha2)) {
							// Callbacks run on the download thread, not on the caller's thread.
							callback.onSucceed();
							return;
						}
								
					} catch (IOException e) {
						Log.e(kTag, "Downloader.downloadFile throw IOException: " + e.toString());
						e.printStackTrace();
					}
				}
				
				callback.onFail();
			}
		}, "download-thread");
		thread.start();
		return thread;
	}
	
    public static String getFileSHA2(String filePath) {
        InputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            // Produces the SHA-256 digest as lowercase hex, the form that safeDownload compares
            // against the sha2 string.
            return new String(Hex.encodeHex(DigestUtils.sha256(fis)));
        } catch (IOException e) {
        	Exceptions.handle(e);
        } finally {
            IOUtils.closeQuietly(fis);
        }

        return null;
    }
	
	/** 
	 * Downloads a file from a URL
	 * @param filepath the local path to download the file
	 * @param downloadUrl the URL of the file. ex: http://server.example/file.ext
	 * @throws IOException
	 */
	static void download(String filepath, String downloadUrl) throws IOException {
		// The output file is opened before connecting, so a failed request still leaves a created
		// or truncated file at filepath.
		final OutputStream output = new FileOutputStream(filepath);
		final URL url = new URL(downloadUrl); 
		
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		try {
			urlConnection.setConnectTimeout(kTimeOut);
			urlConnection.setReadTimeout(kTimeOut);
			urlConnection.setUseCaches(false);
			

			// 请求结果不为HTTP_OK视为失败
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				BufferedInputStream errStream= new BufferedInputStream(urlConnection.getErrorStream());
				String errMessage = NetworkUtil.streamToString(errStream);
				// HttpResponseException is an IOException, so safeDownload counts a non-200
				// response as a failed attempt.
				throw new HttpResponseException(urlConnection.getResponseCode(), errMessage);
			}
			else {
				InputStream input = new BufferedInputStream(urlConnection.getInputStream());
	            byte data[] = new byte[1024];  
	            int length = -1;
	            while ((length = input.read(data)) != -1) {
	                output.write(data, 0, length);  
	            }
	            input.close();
			}

		} finally {
			output.flush();
			output.close();
			urlConnection.disconnect();
		}
	}
	
	
	private void checkUpdateInfo() {
		try {
			String resp = NetworkUtil.httpGet(kNewestVersionUrl);
			if (resp != null) {
				JSONObject json = new JSONObject(resp);
				mConf = new Conf(json);
				
				// A newer version triggers a download. The first run reads the default 0, so any
				// positive remote version is fetched.
				if (mConf.version > getCurrentVersion())
					downloadPoster();
			}
				
        } catch (JSONException e){
          Exceptions.handle(e);
        } catch (ParseException e) {
        	Exceptions.handle(e);
		} catch (ClientProtocolException e) {
			Exceptions.handle(e);
		} catch (IOException e) {
			Exceptions.handle(e);
		} catch (InterruptedException e) {
			Exceptions.handle(e);
		} catch (ExecutionException e) {
			Exceptions.handle(e);
		}
	}

	private void downloadPoster() {
		// Downloading into the cache first keeps the displayed poster in app storage untouched
		// until the new file has passed the checksum.
		final String path = mContext.getCacheDir() + "/" + kPosterName;
		System.out.println(path);
		final File tmpFile = new File(path);
		UpdatePoster.safeDownload(path, mConf.url, mConf.sha2, 3, new UpdatePoster.Callback() {
			@Override
			public void onSucceed() {
				final File file = mContext.getFileStreamPath(kPosterName);
				if (file == null) {
					Log.e(kTag, "file == null");
				}
				try {
					// Preferences are saved only after the copy succeeds, so a failed copy leaves
					// the old version stored and the next check tries again.
					FileUtils.copyFile(tmpFile, file);
					updatePreference();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFail() {
				// do nothing
			}
			
		});
	}
	
	protected void updatePreference() {
		final SharedPreferences pref = mContext.getSharedPreferences("poster", Context.MODE_PRIVATE);
		mConf.update(pref);
	}

	public static boolean shouldShowPoster(Context context) {
		boolean show = false;
		final SharedPreferences pref = context.getSharedPreferences("poster", Context.MODE_PRIVATE);
		try {
			Conf conf = new Conf(pref);
			Date now = new Date();
			
			// Both ends are inclusive, but endTime is midnight at the start of its day, so the
			// window closes as that day begins. If either stored date cannot be parsed, the catch
			// below leaves show false.
			if (now.compareTo(conf.startTime) >= 0 && now.compareTo(conf.endTime) <= 0) {
				File file = context.getFileStreamPath(UpdatePoster.kPosterName);			
				if (file.exists()) {
					show = true;
				}
			}
			
		} catch (ParseException e) {
		}
		
		return show;
	}
	
	public static int getVersion(Context context) {
		final SharedPreferences pref = context.getSharedPreferences("poster", Context.MODE_PRIVATE);
		int version = pref.getInt("version", 0);
		return version;
	}
	
	/**
	 * Mirrors one poster entry. The JSON constructor reads the server feed and the preferences
	 * constructor reads what update saved, using the same keys.
	 */
	public static class Conf {
		public String url;
		public String sha2;
		public int version;
		public Date startTime;
		public Date endTime;
		
		public Conf(JSONObject json) throws JSONException, ParseException {
			url = json.getString("url");
			sha2 = json.getString("sha2");
			version  = json.getInt("version");
			startTime = kDateFormat.parse(json.getString("startTime"));
			endTime = kDateFormat.parse(json.getString("endTime"));
		}
		
		public Conf(SharedPreferences preferences) throws ParseException {
			url = preferences.getString("url", "");
			sha2 = preferences.getString("sha2", "");
			version = preferences.getInt("version", 0);
			startTime = kDateFormat.parse(preferences.getString("startTime", ""));
			endTime = kDateFormat.parse(preferences.getString("endTime", ""));
		}
		
		@Override
		public String toString() {
			return String.format("url: %s, sha2: %s, version: %d, startTime: %s, endTime: %s", url, sha2, version, 
					kDateFormat.format(startTime), kDateFormat.format(endTime));
		}
		
		public void update(SharedPreferences prefs) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("url", url);
			edit.putString("sha2", sha2);
			edit.putInt("version", version);
			edit.putString("startTime", kDateFormat.format(startTime));
			edit.putString("endTime", kDateFormat.format(endTime));
			// commit writes synchronously on the calling thread, which here is the download
			// thread.
			edit.commit();
		}
	}
	
}
