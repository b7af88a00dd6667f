/*
 * Dispatches four JavaScript actions from the Cordova bridge onto the plugin thread pool: placing
 * a phone call, opening a URL in a viewing app, sharing text with an optional downloaded image,
 * and reporting whether a network is active. execute only schedules the work and returns at once,
 * so results reach the page through the CallbackContext. The call and URL actions report nothing
 * back, while the network check reports success or error. Sharing downloads the image, writes it
 * to external storage through savePhoto and attaches the saved file to a chooser intent.
 */
package com.zalrerix.plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ABMobileUtilPlugin extends CordovaPlugin {
	private final boolean D = true;

	private final String TAG = "ABMobileUtil";

	private final String CALLMOBILE = "callMobile";
	private final String SHARE = "share";
	private final String CHECKNETWORK = "checkNetwork";
	private final String OPENURL ="openUrl";

	@Override
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		Log.e(TAG, action);
		// Work runs off the calling thread. A JSONException from a missing or mistyped argument
		// becomes an error callback here, and an action matching none of the four names does
		// nothing while execute still returns true.
		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				try {
					if (CALLMOBILE.equals(action)) {
						callMobile(args, callbackContext);
					}
					else if(OPENURL.equals(action)){
						openUrl(args, callbackContext);
					}
					else if (SHARE.equals(action)) {
						share(args, callbackContext);
					} else if (CHECKNETWORK.equals(action)) {
						checkNetwork(args, callbackContext);
					} 					
				} catch (JSONException e) {
					e.printStackTrace();
					callbackContext.error("Illegal json data!");
				}

			}
		});
		return true;
	}

	/**
	 * Reports an error when there is no active network or it is not available; args is not read.
	 */
	private void checkNetwork(JSONArray args, CallbackContext callbackContext) {
		ConnectivityManager cm = (ConnectivityManager) cordova.getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean isError = false;
		if (info == null || !info.isAvailable()) {
			isError = true;
		}

		if (isError) {
			callbackContext.error("无网络访问");
		} else {
			callbackContext.success();
		}
	}

	/**
	 * Expects args [url, packageName]. A non-empty package restricts the view intent to that app,
	 * and an empty one lets the system pick any handler. Both indexes must exist or getString
	 * throws.
	 */
	private void openUrl(JSONArray args,CallbackContext callbackContext) throws JSONException{
		String url=args.getString(0);
		String packageName=args.getString(1);
		Intent it = new Intent();
		if (!packageName.isEmpty()){
			it.setPackage(packageName);
		}
		Uri uri = Uri.parse(url);  
		it.setAction(Intent.ACTION_VIEW);  
		it.setData(uri);
		cordova.getActivity().startActivity(it);
	}
	
	/**
	 * Reads args[0] as the number and starts a direct dial through ACTION_CALL with request code
	 * 10001; the callback is never invoked.
	 */
	private void callMobile(JSONArray args, CallbackContext callbackContext)
			throws JSONException {
		String number = args.getString(0);
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
				+ number));
		cordova.getActivity().startActivityForResult(intent, 10001);
	}

	/**
	 * Expects args [text, imageUrl, url] and runs as a second pool task, so the image download
	 * happens off the dispatching thread.
	 */
	private void share(final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_SEND);
				String text = null, imgUri = null,url=null;
				// If one of the three getString calls fails, the values read before it are kept
				// and the rest stay null, so a short array still shares what it has.
				try {
					text = args.getString(0);
					imgUri = args.getString(1);
					url =args.getString(2);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				if (text != null) {
					intent.putExtra(Intent.EXTRA_TEXT, text);
				}
				// Replaces the text extra rather than adding a second one: text "Hi" and url
				// "page" share as "Hi page", and a null text shares the url alone.
				if (url != null) {
					intent.putExtra(Intent.EXTRA_TEXT, text != null ? text + " " + url : url);
				}
				// Any IOException from the download is only logged and the share continues without
				// an attachment, as it also does when savePhoto returns null.
				if (imgUri != null) {
					try {
						URL imageUrl = new URL(imgUri);
						HttpURLConnection conn = (HttpURLConnection) imageUrl
								.openConnection();
						conn.setDoInput(true);
						conn.connect();
						InputStream is = conn.getInputStream();
						Bitmap bMap = BitmapFactory.decodeStream(is);
						File savedPhoto = savePhoto(bMap);
						is.close();
						conn.disconnect();
						if (savedPhoto != null) {
							intent.putExtra(Intent.EXTRA_STREAM,
									Uri.fromFile(savedPhoto));
						}
					} catch (IOException e) {
						e.printStackTrace();
						Log.e("Exception", e.getMessage());
					}

				}
				// The wildcard type admits targets for text, an image or both; the chooser wraps
				// the intent so the user picks the app each time.
				intent.setType("*/*");
				intent = Intent.createChooser(intent, "分享");
				cordova.getActivity().startActivity(intent);

			}
		});
		
	}

	/**
	 * 将图片存到SD卡中
	 * 
	 * @param bmp
	 *            图片对象
	 */
	private File savePhoto(Bitmap bmp) {
		// Returns the written PNG file, or null when any step fails, since every exception is
		// caught and logged.
		File savePhoto = null;
		try {
			final Calendar c = Calendar.getInstance();
			// Fields are joined with no separators or zero padding, and Calendar.MONTH counts from
			// zero.
			final String date = "" + c.get(Calendar.DATE) + c.get(Calendar.MONTH)
					+ c.get(Calendar.YEAR) + c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE)
					+ c.get(Calendar.SECOND);
			final String deviceVersion = Build.VERSION.RELEASE;
			Log.i("Canvas2ImagePlugin", "Android version " + deviceVersion);
			// compare gives a positive value only when SDK_INT is above GINGERBREAD_MR1, so newer
			// devices save to the public Pictures directory (created if absent) and older ones to
			// the storage root.
			int pictureDirectoryCheck = Integer.compare(Build.VERSION.SDK_INT, Build.VERSION_CODES.GINGERBREAD_MR1);
			File folder;
			if (pictureDirectoryCheck >= 1) {
				folder = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				if (!folder.exists()) {
					folder.mkdirs();
				}
			} else {
				folder = Environment.getExternalStorageDirectory();
			}
			final File imageFile = new File(folder,
					"vaide_" + date + ".png");
			// try-with-resources closes the stream even when compress throws; the quality value
			// 100 has no effect for lossless PNG.
			try (FileOutputStream out = new FileOutputStream(imageFile)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			}
			savePhoto = imageFile;
		} catch (Exception e) {
			Log.e("Canvas2ImagePlugin",
					"An exception occured while saving image: " + e.toString());
		}
		return savePhoto;
	}
}
