/*
 * Reports whether a service with the given fully qualified class name appears in the
 * ActivityManager list of running services, returning at the first match.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;

import com.mivatec.shootassist.App;

public class ServiceUtils {

	private static String TAG = "nw";

	public static boolean isServiceRunning(String serviceClassName){
		final ActivityManager activityManager = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceInfo.service.getClassName().equals(serviceClassName)){
				return true;
			}
		}
		return false;
	}
}
