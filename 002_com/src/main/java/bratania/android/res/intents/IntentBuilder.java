package bratania.android.res.intents;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * This class offers ways to make working with {@link Intent} easier.<br />
 * <br />
 * The constructor also allows constructing {@code IntentBuilder} object with
 * {@link Context} and {@link Intent} object.<br />
 * <br />
 * The builder should let user work completely with the {@link Intent}; not
 * "{@code set}" some {@link Intent}s which also available to work like
 * {@link Intent#setAction(String)} not {@code setData(Uri)},
 * {@code setClass(Context, Class)} and other mutual methods. They are, however,
 * a necessary part of the builder, considered meaningful for ease of use and
 * for stable build as well.<br />
 * <br />
 * One important thing is to note how the builder "{@code put}" values to
 * {@link Intent}. Although it is making the {@link Intent} stable in building,
 * it would have the potential consequence of unexpected values, or replaced
 * values in {@link Intent}.<br />
 * <br />
 * <b>Just with regard to extras values {@code EXTRA_*}, and in some methods
 * {@code setX(Y)} ({@code Y} can be collection, list...), if there is no value
 * specified, the <i>corresponding extra value</i> will be removed. This ensures
 * the consistency of the built {@link Intent}. However, there are some methods
 * such as {@link #addCategories(String...)}, {@link #addMessengers(Messenger...)}
 * and {@link #addPostPendingIntents(PendingIntent...)}, any of which adds to the
 * existing values instead of replacing them.</b><br />
 * <br />
 * <b>As the best practice, the {@link #build()} is invoked each time one wants
 * to get the full {@link Intent}.</b><br />
 * <br />
 * <b><i>Subclasses</i> can follow the same way to ensure the consistency
 * of the built {@link Intent}.</b><br />
 * <br />
 * The given {@link Intent} offers ways to set nullable extra-value, ensuring
 * the unchanged set of extra values. They are referred
 * {@link Intent#putIntegerArrayListExtra(String, java.util.ArrayList)} and
 * many others.<br />
 * <br />
 * <b><i>Subclasses</i> should define a method named {@code start()} or similar,
 * e.g. {@code start()} in {@link ActivityBuilder}, or {@code startActivity()},
 * {@code startService()}..., to start the relevant component.</b>
 */
public class IntentBuilder {

	private static final String CLASSNAME = IntentBuilder.class.getName();

	/** Extra: caller's attachment. */
	public static final String EXTRA_CALLER_ATTACHMENT = CLASSNAME + ".CALLER_ATTACHMENT";
	/** Extra: list of {@link Messenger}. */
	public static final String EXTRA_MESSENGERS        = CLASSNAME + ".MESSENGERS";
	/**
	 * Extra: list of post-pending {@link PendingIntent} which will be sent after
	 * this {@link Intent} finishes its job.
	 */
	public static final String EXTRA_POST_PENDING_INTENTS = CLASSNAME + ".POST_PENDING_INTENTS";

	private final Context context;
	private final Intent intent;

	/**
	 * If {@code true}, {@link Intents#buildUri(Context, Intent, String)} will be called
	 * with scheme {@code "res"} when building pending intents.
	 */
	private boolean autoBuildUriForPendingIntent = false;

	/**
	 * Create {@link IntentBuilder} object from specified context.
	 * 
	 * @param context
	 *            the specified context
	 */
	public IntentBuilder(Context context) {
		this(context, new Intent());
	}//Constructor

	/**
	 * Create {@link IntentBuilder} object from specified context and Intent.
	 *
	 * @param context the specified context
	 * @param intent Intent to build from
	 */
	public IntentBuilder(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}//IntentBuilder()

	/**
	 * Adds {@link Messenger}s to the given {@link Intent}.
	 *
	 * @param intent Intent to add values to.
	 * @param messengers array of {@link Messenger}s
	 * @see #EXTRA_MESSENGERS
	 * @see #getMessengers(Intent)
	 * @see #clearMessengers(Intent)
	 * @see #removeMessengers(Intent, Messenger...)
	 */
	public static void addMessengers(Intent intent, Messenger... messengers) {
		/* Get a copy of old list, so we will not break the system. */
		ArrayList<Messenger> cloned = getMessengers(intent);
		// An absent extra is treated as an empty list.
		if (cloned == null) cloned = new ArrayList<Messenger>();
		/* Get a set to remove redundant values. */
		HashSet<Messenger> set = new HashSet<Messenger>(cloned);
		//noinspection ManualArrayToCollectionCopy
		for (Messenger messenger: messengers) set.add(messenger);//Add new.
		// Going through a HashSet removes duplicates, but the stored order is the set's iteration
		// order, not insertion order.
		intent.putParcelableArrayListExtra(EXTRA_MESSENGERS, new ArrayList<Messenger>(set));
	}//addMessengers()

	/**
	 * Adds {@link PendingIntent}s to the given {@link Intent}.
	 *
	 * @param intent Intent to add values to.
	 * @param pendingIntents array of {@link PendingIntent}s
	 * @see #EXTRA_POST_PENDING_INTENTS
	 * @see #getPostPendingIntents(Intent)
	 * @see #clearPostPendingIntents(Intent)
	 * @see #removePostPendingIntents(Intent, PendingIntent...)
	 * @see #sendPostPendingIntents(Intent)
	 * @see #sendPostPendingIntents(Intent, boolean)
	 */
	public static void addPostPendingIntents(Intent intent, PendingIntent... pendingIntents) {
		// Unlike messengers, pending intents are appended in order and duplicates are kept.
		ArrayList<PendingIntent> cloned = getPostPendingIntents(intent);
		if (cloned == null) cloned = new ArrayList<PendingIntent>();
		//noinspection ManualArrayToCollectionCopy
		for (PendingIntent pendingIntent: pendingIntents)
			cloned.add(pendingIntent);
		intent.putParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS, cloned);
	}//addPostPendingIntents()

	/**
	 * Clears all {@link Messenger}s from the given {@link Intent}.
	 *
	 * @param intent Intent to remove value.
	 * @see #EXTRA_MESSENGERS
	 * @see #addMessengers(Intent, Messenger...)
	 * @see #getMessengers(Intent)
	 * @see #removeMessengers(Intent, Messenger...)
	 */
	public static void clearMessengers(Intent intent) {
		intent.removeExtra(EXTRA_MESSENGERS);
	}//clearMessengers()

	/**
	 * Clears all {@link PendingIntent}s from the given {@link Intent}.
	 *
	 * @param intent Intent to remove value.
	 * @see #EXTRA_POST_PENDING_INTENTS
	 * @see #addPostPendingIntents(Intent, PendingIntent...)
	 * @see #getPostPendingIntents(Intent)
	 * @see #removePostPendingIntents(Intent, PendingIntent...)
	 * @see #sendPostPendingIntents(Intent)
	 * @see #sendPostPendingIntents(Intent, boolean)
	 */
	public static void clearPostPendingIntents(Intent intent) {
		intent.removeExtra(EXTRA_POST_PENDING_INTENTS);
	}//clearPostPendingIntents()

	/**
	 * Gets a list of {@link Messenger}s from the given {@link Intent},
	 * also includes all messengers from {@link IntentBuilder#EXTRA_MESSENGERS}.
	 *
	 * @param intent Intent to get value.
	 * @return list of {@link Messenger}s
	 * @see #EXTRA_MESSENGERS
	 * @see #addMessengers(Intent, Messenger...)
	 * @see #clearMessengers(Intent)
	 * @see #removeMessengers(Intent, Messenger...)
	 */
	public static ArrayList<Messenger> getMessengers(Intent intent) {
		return intent.getParcelableArrayListExtra(EXTRA_MESSENGERS);
	}//getMessengers()

	/**
	 * Gets a list of {@link PendingIntent}s from the given {@link Intent}.
	 *
	 * @param intent Intent to get value.
	 * @see #EXTRA_POST_PENDING_INTENTS
	 * @see #addPostPendingIntents(Intent, PendingIntent...)
	 * @see #clearPostPendingIntents(Intent)
	 * @see #removePostPendingIntents(Intent, PendingIntent...)
	 * @see #sendPostPendingIntents(Intent)
	 * @see #sendPostPendingIntents(Intent, boolean)
	 */
	public static ArrayList<PendingIntent> getPostPendingIntents(Intent intent) {
		return intent.getParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS);
	}//getPostPendingIntents()

	/**
	 * Removes {@link Messenger}s from the given {@link Intent}.
	 *
	 * @param intent Intent to remove value.
	 * @param messengers array of {@link Messenger}s
	 * @see #EXTRA_MESSENGERS
	 * @see #addMessengers(Intent, Messenger...)
	 * @see #getMessengers(Intent)
	 * @see #clearMessengers(Intent)
	 */
	public static void removeMessengers(Intent intent, Messenger... messengers) {
		// When the extra is absent or empty nothing is written, so a missing extra stays missing.
		ArrayList<Messenger> list = getMessengers(intent);
		if (list != null && !list.isEmpty()) {
			for (Messenger messenger: messengers)
				list.remove(messenger);
			intent.putParcelableArrayListExtra(EXTRA_MESSENGERS, list);
		}//if
	}//removeMessengers()

	/**
	 * Removes {@link PendingIntent}s from the given {@link Intent}.
	 *
	 * @param intent Intent to remove value.
	 * @param pendingIntents array of {@link PendingIntent}s
	 * @see #EXTRA_POST_PENDING_INTENTS
	 * @see #addPostPendingIntents(Intent, PendingIntent...)
	 * @see #clearPostPendingIntents(Intent)
	 * @see #getPostPendingIntents(Intent)
	 * @see #sendPostPendingIntents(Intent)
	 * @see #sendPostPendingIntents(Intent, boolean)
	 */
	public static void removePostPendingIntents(Intent intent, PendingIntent... pendingIntents) {
		ArrayList<PendingIntent> list = getPostPendingIntents(intent);
		if (list != null && !list.isEmpty()) {
			for (PendingIntent pendingIntent: pendingIntents)
				list.remove(pendingIntent);
			intent.putParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS, list);
		}//if
	}//removePostPendingIntents()

	/**
	 * Calls {@link PendingIntent#send()} with each item in the taken
	 * {@link Intent} {@link #EXTRA_POST_PENDING_INTENTS} and the argument {@code ignoreErrors}
	 * is {@code true}.
	 *
	 * @param intent the intent
	 * @return {@code true} if no errors occurred when sending the intents; {@code false} otherwise.
	 * @see #sendPostPendingIntents(Intent, boolean)
	 */
	public static boolean sendPostPendingIntents(Intent intent) {
		return sendPostPendingIntents(intent, true);
	}//sendPostPendingIntents()

	/**
	 * Calls {@link PendingIntent#send()} with each item in the taken
	 * {@link Intent} {@link #EXTRA_POST_PENDING_INTENTS} and handle errors with the
	 * specified settings.
	 *
	 * @param intent the intent
	 * @param ignoreErrors
	 *            if this param is {@code true} and if any errors occur when sending,
	 *            the method simply goes to the next intents, but still logs the
	 *            errors. Otherwise, no intents are sent anymore and the
	 *            method throws a {@link RuntimeException}.
	 * @return {@code true} if no errors occurred when sending the intents; {@code false} otherwise.
	 * @see #sendPostPendingIntents(Intent)
	 */
	public static boolean sendPostPendingIntents(Intent intent, boolean ignoreErrors)
			throws RuntimeException {

		// False also covers "nothing to send": a missing or empty list returns false even though
		// no error occurred.
		boolean result = false;
		ArrayList<PendingIntent> postPendingIntents = getPostPendingIntents(intent);

		if (postPendingIntents != null && !postPendingIntents.isEmpty()) {
			int numErrors = 0;
			for (PendingIntent pendingIntent: postPendingIntents)
				try {
					pendingIntent.send();
				} catch (Throwable e) {
					// With ignoreErrors false, the first failure stops sending and the remaining
					// intents are skipped.
					if (!ignoreErrors) throw new RuntimeException(e);

					Log.e("RES_F869B0AB_9.7.0", e.getMessage(), e);

					++numErrors;
				}//try

			// Any error, even one out of many, makes the result false while the rest are still
			// sent.
			if (numErrors == 0) result = true;

		}//if

		return result;
	}//sendPostPendingIntents()

	/**
	 * Adds categories to {@link #getIntent() Intent}.
	 *
	 * @param categories
	 *            array of categories
	 * @return this {@code IntentBuilder} object to use in method-chaining
	 * @see Intent#addCategory(String)
	 * @see Intent#CATEGORY_APP_EMAIL
	 */
	@SuppressWarnings("unchecked")
	public <T extends IntentBuilder> T addCategories(String... categories) {
		for (String category: categories)
			intent.addCategory(category);
		return (T) this;
	}//addCategories()

	/**
	 * Adds flags to {@link #getIntent() Intent}.
	 *
	 * @param flags
	 *            the flag
	 * @return this {@code IntentBuilder} object to use in method-chaining
	 * @see Intent#addFlags(int)
	 */
	@SuppressWarnings("unchecked")
	public <T extends IntentBuilder> T addFlags(int flags) {
		intent.addFlags(flags);
		return (T) this;
	}//addFlags()

	/**
	 * Adds {@link Messenger}s to the internal Intent.
	 *
	 * @param messengers array of {@link Messenger}s
	 * @see #EXTRA_MESSENGERS
	 * @see #addMessengers(Intent, Messenger...)
	 * @see #getMessengers(Intent)
	 * @see #clearMessengers(Intent)
	 * @see #removeMessengers(Intent, Messenger...)
	 */
    @SuppressWarnings("unchecked")
    public <T extends IntentBuilder> T addMessengers(Messenger... messengers) {
        addMessengers(intent, messengers);
        return (T) this;
    }//addMessengers()

	/**
	 * Adds {@link PendingIntent}s to the internal Intent.
	 *
	 * @param pendingIntents array of {@link PendingIntent}s
	 * @see #EXTRA_POST_PENDING_INTENTS
	 * @see #addPostPendingIntents(Intent, PendingIntent...)
	 * @see #getPostPendingIntents(Intent)
	 * @see #clearPostPendingIntents(Intent)
	 * @see #removePostPendingIntents(Intent, PendingIntent...)
	 * @see #sendPostPendingIntents(Intent)
	 * @see #sendPostPendingIntents(Intent, boolean)
	 */
	@SuppressWarnings("unchecked")
	public <T extends IntentBuilder> T addPostPendingIntents(PendingIntent... pendingIntents) {
        addPostPendingIntents(intent, pendingIntents);
        return (T) this;
	}//addPostPendingIntents()

	/**
	 * Builds {@link Intent} object.
	 * 
	 * @return target built {@link Intent} object.
	 * @see #getIntent()
	 */
	public Intent build() {
		// The same Intent is returned every time, not a copy, so changes after build() affect
		// earlier results.
		return intent;
	}//build()

    /**
     * Builds an activity {@link PendingIntent} for the current {@link Intent}.
     * See {@link #buildActivityPendingIntent(int, int, Bundle)}.
     */
	protected PendingIntent buildActivityPendingIntent(int requestCode, int flags) {
		return buildActivityPendingIntent(requestCode, flags, null);
	}//buildActivityPendingIntent()

	/**
	 * Builds an activity {@link PendingIntent} for the current {@link Intent}, using
	 * the specified request code, flags and options.
	 * <br>
	 * If {@link #isAutoBuildUriForPendingIntent()} is {@code true}, the {@link Intent}
	 * gets an {@link Uri} with the scheme "{@code res}" first, so that
	 * {@link PendingIntent}s of different content are not shared. The options are
	 * only used on API 16+.
	 */
	protected PendingIntent buildActivityPendingIntent(int requestCode, int flags,
			Bundle options) {

		// Building the Uri changes the intent's data, and extras become query parameters, so
		// intents with different content get different PendingIntents.
		if (isAutoBuildUriForPendingIntent())
			Intents.buildUri(context, intent, "res");//$NON-NLS-1$

		// The overload with options exists only from API 16, so options are ignored below that.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? PendingIntent
				.getActivity(context, requestCode, build(), flags)
				:
				PendingIntent.getActivity(context, requestCode, build(), flags, options);
	}//buildActivityPendingIntent()

    /**
     * Builds a broadcast {@link PendingIntent} for the current {@link Intent}.
     */
	protected PendingIntent buildBroadcastPendingIntent(int requestCode, int flags) {
		if (isAutoBuildUriForPendingIntent())
			Intents.buildUri(context, intent, "res");//$NON-NLS-1$

		return PendingIntent.getBroadcast(context, requestCode, build(), flags);
	}//buildBroadcastPendingIntent()

	/**
     * Builds a service {@link PendingIntent} for the current {@link Intent}.
     */
	protected PendingIntent buildServicePendingIntent(int requestCode, int flags) {
		if (isAutoBuildUriForPendingIntent())
			Intents.buildUri(context, intent, "res");//$NON-NLS-1$

		return PendingIntent.getService(context, requestCode, build(), flags);
	}//buildServicePendingIntent()

	/**
	 * Clears all {@link Messenger}s from the internal Intent.
	 * 
	 * @return this {@code IntentBuilder} object to use in method-chaining
	 * @see #EXTRA_MESSENGERS
	 * @see #addMessengers(Messenger...)
	 * @see #getIntent()
	 * @see #removeMessengers(Messenger...)
	 */
	@SuppressWarnings("unchecked")
	public <T extends IntentBuilder> T clearMessengers() {
		clearMessengers(intent);
		return (T) this;
	}//clearMessengers()

	/**
	 * Clears all {@link PendingIntent}s from the internal Intent.
	 * 
	 * @return this {@code IntentBuilder} object to use in method-chaining
	 * @see #EXTRA_POST_PENDING_INTENTS
	 * @see #addPostPendingIntents(PendingIntent...)
	 * @see #getPostPendingIntents(Intent)
	 * @see #removePostPendingIntents(PendingIntent...)
	 */
	@SuppressWarnings("unchecked")
	public <T extends IntentBuilder> T clearPostPendingIntents() {
		clearPostPendingIntents(intent);
		return (T) this;
	}//clearPostPendingIntents()

	/**
	 * Gets a clone of {@link Message} from the taken {@link Intent}.<br>
	 * <br>
	 * <b>This method is a small part of {@link Intents} class. We provide it
	 * here for convenience.</b>
	 * 
	 * @param messageExtra
	 *            the extra key of the message.
	 * @return clone of {@link Message} if exists; {@code null} otherwise.
	 * @see Intents#cloneMessage(Intent, String)
	 */
	public Message cloneMessage(String messageExtra) {
		return Intents.cloneMessage(intent, messageExtra);
	}//cloneMessage()

	/**
	 * Gets the specified {@link Context}.
	 * 
	 * @return the specified {@link Context}.
	 * @see #IntentBuilder(Context)
	 */
	public Context getContext() {
		return context;
	}//getContext()

	/**
	 * Gets the internal {@link Intent}.
	 * 
	 * @return the internal {@link Intent}.
	 * @see #build()
	 */
	public Intent getIntent() {
		return intent;
	}//getIntent()

	/**
	 * If {@code true}, {@link Intents#buildUri(Context, Intent, String)} will be called
	 * with the {@link Intent} built, becomes the data, if user hasn't set any, & scheme {@code "res"}
	 * when building pending intents.
	 *
	 * @return {@code true} or not
	 * @see #setAutoBuildUriForPendingIntent(boolean)
	 */
	public final boolean isAutoBuildUriForPendingIntent() {
		return autoBuildUriForPendingIntent;
	}//isAutoBuildUriForPendingIntent()

	/**
	 * See {@link #isAutoBuildUriForPendingIntent()}.
	 */
	public final void setAutoBuildUriForPendingIntent(boolean autoBuildUriForPendingIntent) {
		this.autoBuildUriForPendingIntent = autoBuildUriForPendingIntent;
	}//setAutoBuildUriForPendingIntent()

	/**
	 * Removes categories from {@link #getIntent() Intent}.
	 *
	 * @param categories
	 *            array of categories
	 * @return this {@code IntentBuilder} object to use in method-chaining
	 * @see Intent#removeCategory(String)
	 */
	@SuppressWarnings("unchecked")
	public <T extends IntentBuilder> T removeCategories(String... categories) {
		for (String category: categories)
			intent.removeCategory(category);
		return (T) this;
	}//removeCategories()

	/**
	 * Removes {@link Messenger}s from the internal Intent.
	 * 
	 * @return this {@code IntentBuilder} object to use in method-chaining
	 * @see #EXTRA_MESSENGERS
	 * @see #addMessengers(Messenger...)
	 * @see #clearMessengers()
	 * @see #getIntent()
	 */
    @SuppressWarnings("unchecked")
    public <T extends IntentBuilder> T removeMessengers(Messenger... messengers) {
        removeMessengers(intent, messengers);
        return (T) this;
    }//removeMessengers()

	/**
	 * Removes {@link PendingIntent}s from the internal Intent.
	 *
	 * @return this {@code IntentBuilder} object to use in method-chaining
	 * @see #EXTRA_POST_PENDING_INTENTS
	 * @see #addPostPendingIntents(PendingIntent...)
	 * @see #clearPostPendingIntents()
	 * @see #getPostPendingIntents(Intent)
	 */
    @SuppressWarnings("unchecked")
    public <T extends IntentBuilder> T removePostPendingIntents(PendingIntent... pendingIntents) {
        removePostPendingIntents(intent, pendingIntents);
        return (T) this;
    }//removePostPendingIntents()

	/**
	 * Sets the action string.
	 * 
	 * @param action
	 *            action to be assigned, can be {@code null} if you want to
	 *            remove the previous.
	 * @return this {@code IntentBuilder} object to use in method-chaining
	 * @see Intent#setAction(String)
	 */
	@SuppressWarnings("unchecked")
	public <T extends IntentBuilder> T setAction(String action) {
		intent.setAction(action);
		return (T) this;
	}//setAction()

	/**
	 * <p>
	 * Sets the attachment of caller member.
	 * </p>
	 * <br>
	 * <p>
	 * Put the attachment to intent extras using the value {@code attachment}
	 * <code>!= null</code>.
	 * </p>
	 * <br>
	 * <b>Notes: Use this method carefully because some fields aren't stable if
	 * stored in {@link Intent}'s extras, especially complex fields.</b>
	 * 
	 * @param attachment
	 *            you can set non-null {@link String}, {@link CharSequence},
	 *            array... Otherwise, a {@link IllegalArgumentException}
	 *            exception is thrown.
	 * @return this {@code IntentBuilder} object to use in method-chaining
	 * @throws IllegalArgumentException
	 *             if you set unsupported values or {@code null} value
	 */
	@SuppressWarnings("unchecked")
	public <T extends IntentBuilder> T setCallerAttachment(Object attachment) {
		// Order matters: String is tested before CharSequence and arrays before Serializable,
		// because a later, broader type would otherwise take them and store them with a different
		// extra type.
		if (attachment instanceof Character)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Character) attachment).charValue());
		else if (attachment instanceof char[])
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (char[]) attachment);
		else if (attachment instanceof String)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (String) attachment);
		else if (attachment instanceof String[])
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (String[]) attachment);
		else if (attachment instanceof CharSequence)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (CharSequence) attachment);
		else if (attachment instanceof CharSequence[]) {
			// putExtra with CharSequence[] is not available below API 8, so that level is rejected
			// here.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
				throw new IllegalArgumentException(
						"CharSequence[] is not supported for current API level: " //$NON-NLS-1$
								+ Build.VERSION.SDK_INT);
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (CharSequence[]) attachment);
		} else if (attachment instanceof Boolean)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Boolean) attachment).booleanValue());
		else if (attachment instanceof boolean[])
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (boolean[]) attachment);
		else if (attachment instanceof Byte)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Byte) attachment).byteValue());
		else if (attachment instanceof byte[])
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (byte[]) attachment);
		else if (attachment instanceof Short)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Short) attachment).shortValue());
		else if (attachment instanceof short[])
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (short[]) attachment);
		else if (attachment instanceof Integer)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Integer) attachment).intValue());
		else if (attachment instanceof int[])
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (int[]) attachment);
		else if (attachment instanceof Long)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Long) attachment).longValue());
		else if (attachment instanceof long[])
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (long[]) attachment);
		else if (attachment instanceof Float)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Float) attachment).floatValue());
		else if (attachment instanceof float[])
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (float[]) attachment);
		else if (attachment instanceof Double)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Double) attachment).doubleValue());
		else if (attachment instanceof double[])
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (double[]) attachment);
		else if (attachment instanceof Parcelable[])
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Parcelable[]) attachment);
		else if (attachment instanceof Serializable)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Serializable) attachment);
		else if (attachment instanceof Bundle)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Bundle) attachment);
		else if (attachment instanceof Parcelable)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Parcelable) attachment);
		else throw new IllegalArgumentException("Unsupported attachment: " + attachment); //$NON-NLS-1$

		return (T) this;
	}//setCallerAttachment()

	/**
	 * Sets the data for this intent. This method is just a wrapper of
	 * {@link Intent#setData(Uri)}.
	 * 
	 * @param data
	 *            data of this intent
	 * @return this {@code IntentBuilder} object to use in method-chaining
	 * @see Intent#setData(Uri)
	 */
	@SuppressWarnings("unchecked")
	public <T extends IntentBuilder> T setData(Uri data) {
		intent.setData(data);
		return (T) this;
	}//setData()

	/**
	 * Calls {@link Context#startActivity(Intent)}.
	 * 
	 * @see #build()
	 * @see Context#startActivity(Intent)
	 */
	public void startActivity() {
		context.startActivity(build());
	}//startActivity()

	/**
	 * Calls either {@link Context#startForegroundService(Intent)} if current platform API is O+,
	 * or {@link Context#startService(Intent)} otherwise.
	 *
	 * @return The same behavior as {@link Context#startService}: if the service is being started
	 * or is already running, the ComponentName of the actual service that was started is returned;
	 * else if the service does not exist null is returned.
	 * @see #build()
	 */
	public ComponentName startForegroundService() {
		Intent intent = build();
		// From API 26 a foreground start is required; the started service must then call
		// startForeground in time or the system stops it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return context.startForegroundService(intent);
		return context.startService(intent);
	}//startForegroundService()

	/**
	 * Calls {@link Context#startService(Intent)}.
	 * 
	 * @return The same behavior as {@link Context#startService}: if the service is being started
	 * or is already running, the ComponentName of the actual service that was started is returned;
	 * else if the service does not exist null is returned.
	 * @see #build()
	 * @see Context#startService(Intent)
	 */
	public ComponentName startService() {
		return context.startService(build());
	}//startService()

}//IntentBuilder
