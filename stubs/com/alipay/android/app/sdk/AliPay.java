/*
 * Stand-in for the Alipay SDK's AliPay class (a payment service, not rebuilt here).
 * It has only the members that AlipayPlugin calls and pays nothing: pay() answers
 * "unpaid" (status 6001, cancelled) in the SDK's result form, unless a test's own call
 * to setResultStatus sets another status.
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {
	private static volatile String resultStatus = "6001";

	public AliPay(Activity activity, Handler handler) {
	}

	/** For tests only: the status that pay() answers next. */
	public static void setResultStatus(String status) {
		resultStatus = status;
	}

	/**
	 * orderInfo is ignored, unlike the SDK, which pays it.
	 */
	public String pay(String orderInfo) {
		return "resultStatus={" + resultStatus + "};memo={};result={}";
	}
}
