/*
 * Shows a short or long Android toast with a message passed from JavaScript, and rejects any
 * action other than show with an error callback.
 */
package com.zalrerix.plugin;

import android.util.Log;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * ToastPlugin 功能：弹出提示
 * 
 */
public class ToastPlugin extends CordovaPlugin {
	private final static String TOAST = "show";

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean result = false;
		if (action.equals(TOAST)) {
			result = true;
			toast(args, callbackContext);
		} else {
			callbackContext.error("Methods that are not allowed!");
			result = false;
		}
		return result;
	}

	/**
	 * Accepts [message] or [message, durationMs]. One argument defaults to 2000 and gives a short
	 * toast, while [msg, 3000] gives a long one because only durations over 2000 choose
	 * LENGTH_LONG. Zero or more than two arguments, an empty message or a non-numeric duration
	 * produce error callbacks, and success is never reported.
	 */
	private void toast(JSONArray args, CallbackContext callbackContext) {
		int length = args.length();
		int duration;
		try {
			switch (length) {
				case 1:
					duration = 2000;
					break;
				case 2:
					duration = args.getInt(1);
					break;
				default:
					callbackContext.error("Number of parameters is not enough!");
					return;
			}

			if(!"".equals(args.getString(0))){
				Toast toast=Toast.makeText(cordova.getActivity(), args.getString(0),
						duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
				toast.show();
			}else{
				callbackContext.error("Message info not null!");
			}
		} catch (JSONException e) {
			Log.e("Error",e.getMessage());
			callbackContext.error("Illegal json data!");
		}
	}
}
