package bratania.android.gi3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** This library helps send and receive broadcasts within the current package, protected by an
 * internal broadcast permission.
 * 
 */
public final class Gi3 {

	/** The libray's version */
	public static final String LIB_VERSION_NAME = "1.0.1"; //NOJSDOC

	/** Release date is 2016/07/13 */
	public static final Calendar RELEASE_DATE = new GregorianCalendar(2016, 6, 13); //NOJSDOC

	/** ID of this library */
	public static final String UUID = "fe8ac018-d1fa-4683-98c9-02d777cd118b"; //NOJSDOC

	/** Tag for this library */
	public static final String TAG = "GI3_E97F0800_" + LIB_VERSION_NAME; //NOJSDOC

	/** Name of this library */
	public static final String LIB_NAME = "Gi3"; //NOJSDOC

	private Gi3() {
	}

	/** The current package name followed by
	 * {@code .GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST}. */
	public static final String getInternalBroadcastPermission(Context context) {
		return context.getPackageName() + ".GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST";
	}// public static final String getInternalBroadcastPermission(Context context)

	/** Creates a {@link IntentFilter} with specified arguments.
	 * 
	 * @param categories add categories to the filter, may be {@code null}.
	 * @param actions any broadcast event actions to add to the filter.
	 * @return a valid object */
	public static IntentFilter newIntentFilter(String[] categories, String... actions) {
		IntentFilter retVal = new IntentFilter();
		if (categories != null) for (String cat : categories)
			retVal.addCategory(cat);
		for (String action : actions)
			retVal.addAction(action);
		return retVal;
	}// public static IntentFilter newIntentFilter(String[] categories, String... actions)

	/** Registers a receiver with receiver permission
	 * {@link #getInternalBroadcastPermission(Context)}. This method is just a short-hand for
	 * {@link #registerReceiver(Context, BroadcastReceiver, IntentFilter, Handler)} with
	 * {@code scheduler} is {@code null}.
	 * 
	 * @see {@link Context#registerReceiver(BroadcastReceiver, IntentFilter, String, Handler)}
	 * @return The first sticky intent found that matches {@code filter}, or {@code null} if there
	 *         are none. */
	public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// A null scheduler lets the platform deliver onReceive on the main thread.
		return registerReceiver(context, receiver, filter, null);
	}// public static Intent registerReceiver(...)

	/** Registers a receiver with receiver permission
	 * {@link #getInternalBroadcastPermission(Context)}.
	 * 
	 * @see {@link Context#registerReceiver(BroadcastReceiver, IntentFilter, String, Handler)}
	 * @return The first sticky intent found that matches {@code filter}, or {@code null} if there
	 *         are none. */
	public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter,
			Handler scheduler) {
		// Only broadcasters that hold the internal permission can deliver to this receiver.
		return context.registerReceiver(receiver, filter, getInternalBroadcastPermission(context), scheduler);
	}// public static Intent registerReceiver(...)

	/** Broadcasts an intent in two steps:
	 * <ol>
	 * <li>{@link Intent#setPackage(String)} is called with the current package name.</li>
	 * <li>{@link Context#sendBroadcast(Intent, String)} with permission
	 * {@link #getInternalBroadcastPermission(Context)}.</li>
	 * </ol>
	 * 
	 * @see Context#sendBroadcast(Intent)
	 * @see Context#sendBroadcast(Intent, String) */
	public static void sendBroadcast(Context context, Intent intent) {
		// setPackage changes the caller's Intent object in place, so the package stays set if the
		// Intent is reused. The permission limits delivery to receivers holding it, within this
		// package.
		context.sendBroadcast(intent.setPackage(context.getPackageName()), getInternalBroadcastPermission(context));
	}// public static void sendBroadcast(Context context, Intent intent)

	/** Broadcasts an intent in two steps:
	 * <ol>
	 * <li>{@link Intent#setPackage(String)} is called with the current package name.</li>
	 * <li>{@link Context#sendBroadcastAsUser(Intent, UserHandle, String)} with permission
	 * {@link #getInternalBroadcastPermission(Context)}.</li>
	 * </ol>
	 * 
	 * @see Context#sendBroadcastAsUser(Intent, UserHandle)
	 * @see Context#sendBroadcastAsUser(Intent, UserHandle, String) */
	public static void sendBroadcastAsUser(Context context, Intent intent, UserHandle user) {
		// This is the same as sendBroadcast, but for the given user. The platform requires extra
		// system privileges for cross-user sends.
		context.sendBroadcastAsUser(intent.setPackage(context.getPackageName()), user,
				getInternalBroadcastPermission(context));
	}// public static void sendBroadcastAsUser(Context context, Intent intent, UserHandle user)

	/** Broadcasts an intent in two steps:
	 * <ol>
	 * <li>{@link Intent#setPackage(String)} is called with the current package name.</li>
	 * <li>{@link Context#sendOrderedBroadcast(Intent, String)} with permission
	 * {@link #getInternalBroadcastPermission(Context)}.</li>
	 * </ol>
	 * 
	 * @see Context#sendBroadcast(Intent, String)
	 * @see Context#sendOrderedBroadcast(Intent, String) */
	public static void sendOrderedBroadcast(Context context, Intent intent) {
		// Receivers run one at a time in priority order and may abort the broadcast or change its
		// result.
		context.sendOrderedBroadcast(intent.setPackage(context.getPackageName()),
				getInternalBroadcastPermission(context));
	}// public static void sendOrderedBroadcast(Context context, Intent intent)

	/** Broadcasts an intent in two steps:
	 * <ol>
	 * <li>{@link Intent#setPackage(String)} is called with the current package name.</li>
	 * <li>{@link Context#sendOrderedBroadcast(Intent, String, BroadcastReceiver, Handler, int, String, Bundle)}
	 * with permission {@link #getInternalBroadcastPermission(Context)}.</li>
	 * </ol>
	 * 
	 * @see Context#sendOrderedBroadcast(Intent, String, BroadcastReceiver, Handler, int, String,
	 *      Bundle) */
	public static void sendOrderedBroadcast(Context context, Intent intent, BroadcastReceiver resultReceiver,
			Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
		// resultReceiver gets the final result after all receivers. It needs no permission and is
		// called even if a receiver aborts.
		context.sendOrderedBroadcast(intent.setPackage(context.getPackageName()),
				getInternalBroadcastPermission(context), resultReceiver, scheduler, initialCode, initialData,
				initialExtras);
	}// public static void sendOrderedBroadcast(...)

	/** Broadcasts an intent in two steps:
	 * <ol>
	 * <li>{@link Intent#setPackage(String)} is called with the current package name.</li>
	 * <li>{@link Context#sendOrderedBroadcastAsUser(Intent, UserHandle, String, BroadcastReceiver, Handler, int, String, Bundle)}
	 * with permission {@link #getInternalBroadcastPermission(Context)}.</li>
	 * </ol>
	 * 
	 * @see Context#sendOrderedBroadcastAsUser(Intent, UserHandle, String, BroadcastReceiver,
	 *      Handler, int, String, Bundle) */
	public static void sendOrderedBroadcastAsUser(Context context, Intent intent, UserHandle user,
			BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData,
			Bundle initialExtras) {
		// This combines the per-user send with the ordered delivery and final result receiver
		// described above.
		context.sendOrderedBroadcastAsUser(intent.setPackage(context.getPackageName()), user,
				getInternalBroadcastPermission(context), resultReceiver, scheduler, initialCode, initialData,
				initialExtras);
	}// public static void sendOrderedBroadcastAsUser(Context context, Intent intent, UserHandle
		// user, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String
		// initialData, Bundle initialExtras)

}//public class Gi3
