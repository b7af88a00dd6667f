/*
 * Passes an order string from JavaScript to the Alipay SDK and reports the outcome through the
 * Cordova callback. execute resets the shared payResult, and client builds a Handler bound to the
 * current callback before starting PayThread. PayThread calls the blocking pay method on its own
 * thread and posts the raw result string to that handler. The handler extracts the status code,
 * mapping 9000 to success and every other code to an error carrying its text from resultStatu.
 * Because handler and payResult are instance fields, a second pay started before the first returns
 * replaces both.
 */
package com.zalrerix.plugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alipay.android.app.sdk.AliPay;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlipayPlugin extends CordovaPlugin {

	private static final boolean D = true;
	private static final String TAG = "AlipayPlugin";
	private static final String PAY = "pay";
	private static final int RESULT = 10001;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean result = false;
		Log.d(TAG, action);
		// Each call starts with success true; the handler or the catch below sets it to false on
		// failure.
		payResult = new JSONObject();
		payResult.put("success", true);
		if (PAY.equals(action)) {
			try {
				client(args, callbackContext);
			} catch (UnsupportedEncodingException e) {
				payResult.put("success", false);
				payResult.put("message", e.getMessage());
				callbackContext.error(payResult);
				return result;
			}
		}
		return true;
	}

	/** 当前状态码 */
	private static final HashMap<String, String> resultStatu = new HashMap<String, String>();
	static {
		resultStatu.put("9000", "操作成功");
		resultStatu.put("4000", "系统异常");
		resultStatu.put("4001", "数据格式不正确");
		resultStatu.put("4003", "该用户绑定的支付宝账户被冻结或不允许支付");
		resultStatu.put("4004", "该用户已解除绑定");
		resultStatu.put("4005", "绑定失败或没有绑定");
		resultStatu.put("4006", "订单支付失败");
		resultStatu.put("4010", "重新绑定账户");
		resultStatu.put("6000", "支付服务正在进行升级操作");
		resultStatu.put("6001", "您已取消支付操作");
		resultStatu.put("6002", "网络连接异常");
		resultStatu.put("7001", "网页支付失败");
	}

	private Handler handler;
	private JSONObject payResult = null;

	@SuppressLint("HandlerLeak")
	private void InitHandler(final CallbackContext callback) {
		handler = new Handler() {
			@SuppressLint("ShowToast")
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case RESULT:
						Log.i("result", msg.obj.toString());
						// Takes the first semicolon-separated field and keeps what lies between
						// the first brace and the final character. For resultStatus={9000} the
						// brace is at index 13 and the length is 19, so substring(14, 18) gives
						// 9000.
						String[] result = msg.obj.toString().split(";");
						String statu = result[0].substring(
								result[0].indexOf("{") + 1,
								result[0].length() - 1);

						Log.d(TAG, result[0] + ", 当前状态码：" + statu);
						if ("9000".equals(statu)) {
							payResult.put("message", "支付成功");
							callback.success(payResult);
						} else {
							payResult.put("success", false);
							payResult.put("message", resultStatu.get(statu));
							callback.error(payResult);
						}
						break;
					// Any message code other than RESULT is reported as an abnormal payment.
					default:
						payResult.put("success", false);
						payResult.put("message", "异常的支付信息!");
						callback.error(payResult);
						break;
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}

			};
		};
	}

	/**
	 * Expects args[0] to be the complete signed order string. The handler must exist before the
	 * thread starts, because PayThread passes it to AliPay and posts to it.
	 */
	private void client(JSONArray args, CallbackContext callbackContext)
			throws JSONException, UnsupportedEncodingException {
		InitHandler(callbackContext);
		String orderInfo = args.getString(0);
		Log.d(TAG,orderInfo);

		// 完整的符合支付宝参数规范的订单信息
		Thread payThread = new Thread(new PayThread(cordova.getActivity(),
				orderInfo));
		payThread.start();

	}

	class PayThread implements Runnable {

		private String orderInfo;
		private Context context;

		public PayThread(Context context, String orderInfo) {
			this.context = context;
			this.orderInfo = orderInfo;
		}

		@Override
		public void run() {
			// 构造AliPay 对象
			String result = "";
			// If the SDK throws, result stays empty and is still posted to the handler.
			try {
				AliPay alipay = new AliPay((Activity) context, handler);
				// 调用支付接口
				result = alipay.pay(orderInfo);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("haha, 你被捕获了");
			}
			// Hands the result to the handler's thread instead of handling it on this background
			// thread.
			Message msg = new Message();
			msg.what = RESULT;
			msg.obj = result;
			handler.sendMessage(msg);
		}

	}
}
