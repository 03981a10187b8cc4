package bratania.android.res.intents;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Set;

/**
 * A very useful class to work with {@link Intent}s.
 * We provide simple methods which are helpful and time-saving.
 */
public final class Intents {

	private Intents() {}

    /**
     * Scheme {@code MAILTO}.
     *
     * @see Uri
     */
    public static final String SCHEME_MAILTO  = "mailto";
    /**
     * Scheme {@code TEL}.
     *
     * @see Uri
     */
    public static final String SCHEME_TEL     = "tel";

    /**
     * Scheme {@code PACKAGE}.
     *
	 * @see Intents#buildUri(Context, Intent, String)
     * @see Uri
     */
    public static final String SCHEME_PACKAGE = "package";

	/**
	 * Attaches an {@link Uri} to the {@link Intent} for unique-ness.
	 * If data is already present in intent, it will be used.
	 * Otherwise, the new uri will be built automatically with
	 * its authority equals context's package name.
	 * Apart from that, all extras will be put to the query.
	 * If the Uri is built and the given scheme is {@code null} or empty string,
	 * the uri will have {@code null} scheme.
	 * 
	 * @param context
	 *            context
	 * @param intent
	 *            the intent
	 * @param scheme
	 *            specified scheme
	 * @return the intent {@code intent} for chained-methods
	 * @see Intent#setData(Uri)
	 */
	public static Intent buildUri(Context context, Intent intent, String scheme) {
		Uri data = intent.getData();
		if (data == null) {
			// The authority is always the package name, so data built in one app does not match
			// data built in another.
			Uri.Builder builder = new Uri.Builder()
				.authority(context.getPackageName());
			/* Scheme. */
			if (!TextUtils.isEmpty(scheme)) builder.scheme(scheme);
			/* Path. */
			ComponentName component = intent.getComponent();
			if (component != null) {
				String str = component.getClassName();
				if (!TextUtils.isEmpty(str)) builder.appendPath(str);
			}//if
			{
				Set<String> categories = intent.getCategories();
				if (categories != null) {
					String[] array = categories.toArray(new String[categories.size()]);
					// Categories are sorted because the set's order is not fixed; the same
					// categories then always give the same path.
					Arrays.sort(array);
					for (String s: array)
						if (!TextUtils.isEmpty(s)) builder.appendPath(s);
				}//if
			}
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)) builder.appendPath(action);
			// With no scheme, a component and an action, the path is the class name, then the
			// sorted categories, then the action.
			data = builder.build();
		}//if

		// Extras are added to the query even when the caller set the data, so existing data is
		// extended rather than kept as is.
		Bundle extras = intent.getExtras();
		if (extras != null && !extras.isEmpty()) {
			String[] keys = extras.keySet().toArray(new String[extras.size()]);
			// Keys are sorted so the same extras always give the same query, whatever the Bundle's
			// order.
			Arrays.sort(keys);
			Uri.Builder builder = data.buildUpon();
			for (String key: keys)
				builder.appendQueryParameter(key, String.valueOf(extras.get(key)));
			data = builder.build();
		}//if
		return intent.setData(data);
	}//buildUri()

	/**
	 * Gets a clone of {@link Message} from the given {@link Intent} with extra {@code key}'s value.
	 * 
	 * @param intent
	 *            the intent.
	 * @param key
	 *            the extra key of the message.
	 * @return clone of {@link Message} if exists; {@code null} otherwise.
	 */
	public static Message cloneMessage(Intent intent, String key) {
		final Message msg = intent.getParcelableExtra(key);
		return msg != null ? Message.obtain(msg) : null;
	}//cloneMessage()

	/**
	 * <p>
	 * Takes URI permission with all flags.
	 * </p>
	 * <p>
	 * Current API call: {@link ContentResolver#takePersistableUriPermission(Uri, int)}.
	 * </p>
	 *
	 * @param resolver content resolver
	 * @param intent intent which contains URI permission to take
	 * @see #takeAllPersistableUriPermissions(Context, Intent)
	 * @see #takePersistableUriPermission(Context, Intent, int)
	 * @see #takePersistableUriPermission(ContentResolver, Intent, int)
	 */
	public static void takeAllPersistableUriPermissions(ContentResolver resolver, Intent intent) {
		takePersistableUriPermission(
				resolver,
				intent,
				Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}// takeAllPersistableUriPermissions()

	/**
	 * <p>
	 * Takes URI permission with all flags.
	 * </p>
	 * <p>
	 * In some cases, {@link Intent} doesn't have both flags {@link Intent#FLAG_GRANT_READ_URI_PERMISSION}
	 * and {@link Intent#FLAG_GRANT_WRITE_URI_PERMISSION} so this method call
	 * {@link ContentResolver#takePersistableUriPermission(Uri, int)} without the missing flag.
	 * Otherwise, it throws {@link SecurityException}.
	 * </p>
	 * <p>
	 * This is just a shortcut of {@link #takePersistableUriPermission(ContentResolver, Intent, int)}.
	 * </p>
	 * <p>
	 * Current API call: {@link ContentResolver#takePersistableUriPermission(Uri, int)}.
	 * </p>
	 *
	 * @param context context
	 * @param intent intent which contains URI permission to take
	 * @see #takeAllPersistableUriPermissions(Context, Intent)
	 * @see #takeAllPersistableUriPermissions(ContentResolver, Intent)
	 * @see #takePersistableUriPermission(Context, Intent, int)
	 */
	public static void takeAllPersistableUriPermissions(Context context, Intent intent) {
		takeAllPersistableUriPermissions(context.getContentResolver(), intent);
	}// takeAllPersistableUriPermissions()

	/**
	 * <p>
	 * Calls {@link ContentResolver#takePersistableUriPermission(Uri, int)} with data of {@link Intent},
	 * along with the flags of the {@link Intent} which are also in the given flags.
	 * </p>
	 *
	 * @param resolver content resolver
	 * @param intent intent which contains URI permission to take
	 * @param flags flags for take permission, currently supports 2 modes is read or write permission
	 * @see #takeAllPersistableUriPermissions(ContentResolver, Intent)
	 * @see #takeAllPersistableUriPermissions(Context, Intent)
	 * @see #takePersistableUriPermission(Context, Intent, int)
	 */
	public static void takePersistableUriPermission(ContentResolver resolver, Intent intent,
			int flags) {

		// Masking keeps only the requested flags that the intent also carries; asking for a grant
		// the intent lacks would throw SecurityException.
		resolver.takePersistableUriPermission(intent.getData(), intent.getFlags() & flags);
	}//takePersistableUriPermission()

	/**
	 * Calls {@link #takePersistableUriPermission(ContentResolver, Intent, int)} from the context.
	 *
	 * @param context context
	 * @param intent intent which contains URI permission to take
	 * @param flags flags for take permission, currently supports 2 modes is read or write permission
	 * @see #takeAllPersistableUriPermissions(ContentResolver, Intent)
	 * @see #takeAllPersistableUriPermissions(Context, Intent)
	 * @see #takePersistableUriPermission(ContentResolver, Intent, int)
	 */
	public static void takePersistableUriPermission(Context context, Intent intent, int flags) {
		takePersistableUriPermission(context.getContentResolver(), intent, flags);
	}//takePersistableUriPermission()

}// Intents
