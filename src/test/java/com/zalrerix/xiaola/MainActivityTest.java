/*
 * Each test drives MainActivity's plugins through the real bridge and checks what they did through
 * Robolectric shadows or through the answer posted back for a callback id. exec sends a call and
 * decodes any messages it returns straight away. answer and await repeatedly idle the main looper
 * and poll, because plugins may finish on other threads. Every bridge call depends on the secret
 * that startApp reads, and all decoded messages pile up in one list per test.
 */
package com.zalrerix.xiaola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.apache.cordova.ExposedJsApi;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts MainActivity and plays cordova.js's part on its real bridge: gap_init through the
 * WebView's chrome client, then exec and retrieveJsMessages on the _cordovaNative interface.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The origin passed with the gap_init prompt and the URL the activity must have loaded.
	 */
	private static final String START_PAGE = "file:///android_asset/www/index.html";

	private MainActivity activity;
	private WebView webView;
	private ExposedJsApi nativeApi;
	/**
	 * Token the chrome client returns for gap_init; exec and retrieveJsMessages must pass it back
	 * on every call.
	 */
	private int secret;
	/**
	 * Numbers callback ids per test, so the first ToastPlugin call gets ToastPlugin1, the next
	 * ToastPlugin2.
	 */
	private int callbacks;
	/**
	 * Never cleared within a test, so answer searches every message seen so far; unique ids keep
	 * old answers from matching.
	 */
	private final List<String> messages = new ArrayList<>();

	@Before
	public void startApp() throws Exception {
		// setup() runs the lifecycle through resume, so the WebView and its clients exist before
		// the prompt below.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The test relies on the view with id 100 being the activity's WebView.
		webView = activity.findViewById(100);
		// The result's string is whatever the chrome client confirms the prompt with.
		JsPromptResult result = new JsPromptResult(r -> { });
		// "gap_init:0" is the prompt's default value, the form cordova.js uses to start the
		// bridge.
		shadowOf(webView).getWebChromeClient().onJsPrompt(webView, START_PAGE, "", "gap_init:0", result);
		// parseInt throws if the prompt went unanswered or was not numeric, which fails setup.
		secret = Integer.parseInt(result.getStringResult());
		nativeApi = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
	}

	@After
	public void resetAliPay() {
		// The status is static, so a test that sets "9000" would otherwise change later tests' pay
		// answers.
		AliPay.setResultStatus("6001");
	}

	/** Calls cordova.exec(service, action, args) and returns the callback id. */
	private String exec(String service, String action, String args) throws Exception {
		String callbackId = service + ++callbacks;
		// exec can hand back queued messages at once; they are decoded here so an immediate answer
		// isn't lost.
		decode(nativeApi.exec(secret, service, action, callbackId, args));
		return callbackId;
	}

	/** Splits the bridge's "length message..." encoding into messages. */
	private void decode(String encoded) {
		// A null reply means nothing is queued. For "5 hello3 abc": space=1, length 5, gives
		// "hello", at=7; then space=8, length 3, gives "abc", at=12 and the loop stops.
		for (int at = 0; encoded != null && at < encoded.length(); ) {
			int space = encoded.indexOf(' ', at);
			int length = Integer.parseInt(encoded.substring(at, space));
			messages.add(encoded.substring(space + 1, space + 1 + length));
			at = space + 1 + length;
		}
	}

	/** Waits for the answer to callbackId: "<S|F><keepCallback><status> <payload>" without the id. */
	private String answer(String callbackId) throws Exception {
		return await(() -> {
			decode(nativeApi.retrieveJsMessages(secret, false));
			for (String message : messages) {
				// Limit 3 keeps spaces inside the payload, so "F09 ToastPlugin1 sMessage info not
				// null!" gives "F09 sMessage info not null!".
				String[] parts = message.split(" ", 3);
				if (parts[1].equals(callbackId)) {
					return parts[0] + " " + parts[2];
				}
			}
			// Returning null makes await keep polling.
			return null;
		});
	}

	/** Polls, idling the main looper, until the plugin's work on other threads gives a value. */
	private <T> T await(Callable<T> poll) throws Exception {
		// 500 tries with a 20 ms sleep wait about ten seconds, plus idling time, before failing.
		for (int tries = 0; tries < 500; tries++) {
			// Runs tasks that plugin threads posted to the main thread, so the poll can see their
			// effects.
			shadowOf(Looper.getMainLooper()).idle();
			T value = poll.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("nothing came");
	}

	@Test
	public void startLoadsStartPageWithBridge() {
		String url = shadowOf(webView).getLastLoadedUrl();
		System.out.println("MainActivity loaded " + url);
		assertEquals(START_PAGE, url);
		assertTrue(secret > 0);
	}

	@Test
	public void toastShowsMessageWithGivenOrDefaultDuration() throws Exception {
		exec("ToastPlugin", "show", "[\"hello\"]");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		// With no duration given, the toast is short; 3500 below gives a long one.
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

		exec("ToastPlugin", "show", "[\"bye\",3500]");
		assertEquals("bye", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void toastAnswersErrors() throws Exception {
		assertEquals("F09 sMessage info not null!", answer(exec("ToastPlugin", "show", "[\"\",0]")));
		assertEquals("F09 sNumber of parameters is not enough!", answer(exec("ToastPlugin", "show", "[]")));
		assertEquals("F09 sMethods that are not allowed!", answer(exec("ToastPlugin", "hide", "[\"x\"]")));
	}

	@Test
	public void callMobileStartsCallForResult() throws Exception {
		exec("ABMobileUtilPlugin", "callMobile", "[\"10086\"]");
		// The shadow returns null until an activity is started, which keeps await polling.
		ShadowActivity.IntentForResult call = await(shadowOf(activity)::getNextStartedActivityForResult);
		assertEquals(Intent.ACTION_CALL, call.intent.getAction());
		assertEquals(Uri.parse("tel:10086"), call.intent.getData());
		assertEquals(10001, call.requestCode);
	}

	@Test
	public void openUrlViewsUrlInAnyAppOrInPackage() throws Exception {
		// An empty package string leaves the intent open to any app.
		exec("ABMobileUtilPlugin", "openUrl", "[\"http://example.com/a\",\"\"]");
		Intent view = await(shadowOf(activity)::getNextStartedActivity);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://example.com/a"), view.getData());

		exec("ABMobileUtilPlugin", "openUrl", "[\"http://example.com/a\",\"some.package\"]");
		Intent inPackage = await(shadowOf(activity)::getNextStartedActivity);
		assertEquals("some.package", inPackage.getPackage());
		assertEquals(Intent.ACTION_VIEW, inPackage.getAction());
		assertEquals(Uri.parse("http://example.com/a"), inPackage.getData());
	}

	@Test
	public void shareDownloadsImageAndStartsChooser() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 binds a free port; the real one is read back to build the image URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		try {
			String image = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png";
			exec("ABMobileUtilPlugin", "share", "[\"look\",\"" + image + "\",\"http://example.com/p\"]");
			Intent chooser = await(shadowOf(activity)::getNextStartedActivity);
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			assertEquals("分享", chooser.getStringExtra(Intent.EXTRA_TITLE));
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("look http://example.com/p", send.getStringExtra(Intent.EXTRA_TEXT));
			// The stream extra is a file Uri whose path is the downloaded copy of the PNG.
			File saved = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
			assertTrue(saved.getName().endsWith(".png"));
			assertTrue(saved.length() > 0);

			// the picture folder can't be written: the text is still shared, without the image
			assertTrue(saved.delete() && saved.getParentFile().delete() && saved.getParentFile().createNewFile());
			// With no third argument, the shared text is only the message.
			exec("ABMobileUtilPlugin", "share", "[\"look\",\"" + image + "\"]");
			send = await(shadowOf(activity)::getNextStartedActivity).getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
			assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
		} finally {
			// Stops the server even when an assertion fails, freeing the port.
			server.stop(0);
		}
	}

	@Test
	public void checkNetworkAnswersByActiveNetwork() throws Exception {
		// Robolectric starts with an active network, so the first call succeeds.
		assertEquals("S01 sOK", answer(exec("ABMobileUtilPlugin", "checkNetwork", "[]")));

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("F09 s无网络访问", answer(exec("ABMobileUtilPlugin", "checkNetwork", "[]")));
	}

	@Test
	public void payAnswersByAliPayStatus() throws Exception {
		assertEquals("F09 {\"success\":false,\"message\":\"您已取消支付操作\"}",
				answer(exec("AlipayPlugin", "pay", "[\"an order\"]")));

		// Only the status changes; the order string is the same in both calls.
		AliPay.setResultStatus("9000");
		assertEquals("S01 {\"success\":true,\"message\":\"支付成功\"}",
				answer(exec("AlipayPlugin", "pay", "[\"an order\"]")));
	}
}
