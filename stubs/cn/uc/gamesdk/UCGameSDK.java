/*
 * Stand-in for the UC game SDK (sign-in, billing, float button; the real SDK and its screens are not rebuilt).
 * Its answers come later, posted to the main looper, as the real SDK answers after its own screens:
 * initSDK 0; login 0 with a new session id (getSid) each time; pay a failure code (unpaid) unless
 * setPaid(true) was called; exitSDK -703 (stay in the game). It keeps what submitExtendData was given
 * and whether the float button is shown.
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class UCGameSDK {
	private static final String TAG = "UCGameSDK(stand-in)";
	public static final int PAY_FAILED = -500, EXIT_STAY = -703;
	private static final UCGameSDK SDK = new UCGameSDK();

	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile String sid;
	private volatile boolean paid;
	/** submitExtendData's data by its type */
	public final Map<String, JSONObject> extendData = new ConcurrentHashMap<String, JSONObject>();
	public volatile boolean floatButtonShown;

	public static UCGameSDK defaultSDK() {
		return SDK;
	}

	/** a test's own call: whether pay answers paid */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public void setOrientation(UCOrientation orientation) {
	}

	public void setLoginUISwitch(UCLoginFaceType type) {
	}

	public void initSDK(Context ctx, UCLogLevel level, boolean debug, GameParamInfo info,
			UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		answer(listener, 0, "init ok");
	}

	public void login(Context ctx, UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		sid = UUID.randomUUID().toString();
		answer(listener, 0, "login ok");
	}

	public String getSid() {
		return sid;
	}

	public void pay(Context ctx, PaymentInfo info, UCCallbackListener<OrderInfo> listener)
			throws UCCallbackListenerNullException {
		Log.i(TAG, "pay " + info + " paid=" + paid);
		answer(listener, paid ? 0 : PAY_FAILED, new OrderInfo());
	}

	public void exitSDK(Context ctx, UCCallbackListener<String> listener) {
		main.post(() -> listener.callback(EXIT_STAY, "continue"));
	}

	public void submitExtendData(String type, JSONObject data) {
		Log.i(TAG, "submitExtendData " + type + " " + data);
		extendData.put(type, data);
	}

	public void createFloatButton(Activity activity, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException, UCFloatButtonCreateException {
		if (listener == null) {
			throw new UCCallbackListenerNullException();
		}
	}

	public void showFloatButton(Activity activity, double x, double y, boolean visible)
			throws UCCallbackListenerNullException {
		floatButtonShown = visible;
	}

	public void destoryFloatButton(Activity activity) {
		floatButtonShown = false;
	}

	private <T> void answer(final UCCallbackListener<T> listener, final int code, final T data)
			throws UCCallbackListenerNullException {
		if (listener == null) {
			throw new UCCallbackListenerNullException();
		}
		main.post(() -> listener.callback(code, data));
	}
}
