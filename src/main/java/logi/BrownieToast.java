/*
 * Shows a plain Toast only when the application's Session reports a binary type of "dev".
 */
package logi;

import android.content.Context;
import android.widget.Toast;

import com.jalnovia.brownie.common.Session;

public class BrownieToast {

	private static Toast toast;

	public static void showDebugToast(Context context, String msg, int length) {
		if (((Session) context.getApplicationContext()).getAppVersionInfo().getBinaryType().equals("dev")) {
			toast = new Toast(context.getApplicationContext());
			Toast.makeText(context, msg, length).show();
		}
	}
}
