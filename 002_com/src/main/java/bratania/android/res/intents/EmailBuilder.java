package bratania.android.res.intents;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Builds an email.
 *
 * <pre><code>
 * <i>/* Open new task, in case you don't know which activity you program are currently on. *&#47;</i>
 * new EmailBuilder(context).setRecipients(&quot;abc@example.com&quot;)
 *                        .makeRestartTask()
 *                        .start()
 * </code></pre>
 * 
 * @see IntentBuilder#removeCategories(String[])
 * @see IntentBuilder#removeMessengers(Messenger[])
 * @see IntentBuilder#removePostPendingIntents(PendingIntent[])
 */
public class EmailBuilder extends ActivityBuilder {

	/**
	 * Constructs an {@code EmailBuilder} with the given {@link Context}.
	 * 
	 * @param context
	 *            the context.
	 */
	public EmailBuilder(Context context) {
		// The rfc822 type narrows the ACTION_SEND chooser to apps that handle email.
		super(context, new Intent(Intent.ACTION_SEND).setType("message/rfc822"));//$NON-NLS-1$
	}// Constructor

	/**
	 * Adds recipients to the email.
	 * 
	 * @param emails
	 *            the recipient emails.
	 * @return this {@code EmailBuilder} for chained-methods.
	 * @see Intent#EXTRA_EMAIL
	 */
	@SuppressWarnings("unchecked")
	public <T extends EmailBuilder> T addRecipients(String... emails) {
		// Null or empty input returns early, so existing recipients stay as they are.
		if (emails == null || emails.length == 0)
			return (T) this;
		String[] old = this.getIntent().getStringArrayExtra(Intent.EXTRA_EMAIL);
		if (old != null) {
			// The old recipients come first and the new ones follow: ["a"] plus ["b", "c"] gives
			// ["a", "b", "c"]. Duplicates are kept.
			String[] temp = new String[old.length + emails.length];
			System.arraycopy(old, 0, temp, 0, old.length);
			System.arraycopy(emails, 0, temp, old.length, emails.length);
			emails = temp;
		}
		return this.setRecipients(emails);
	}// addRecipients()

	/**
	 * Calls {@link Context#startActivity(Intent)} with the built intent.
	 * 
	 * <br />
	 * <br />
	 * This method will log an error if no app can handle the email.
	 * 
	 * @see #build()
	 * @see Context#startActivity(Intent)
	 */
	@Override
	public void start() {
		// Only ActivityNotFoundException is caught and logged; any other failure from starting
		// still propagates.
		try {
			super.start();
		} catch (ActivityNotFoundException e) {
			Log.e("RES_F869B0AB_9.7.0", e.getMessage(), e);
		}// try
	}// start()

	/**
	 * Sets {@link Intent#EXTRA_TEXT}.
	 * 
	 * @param content
	 *            text content
	 * @return this {@code EmailBuilder} for chained-methods.
	 * @see Intent#EXTRA_TEXT
	 */
	@SuppressWarnings("unchecked")
	public <T extends EmailBuilder> T setContent(CharSequence content) {
		this.getIntent().putExtra(Intent.EXTRA_TEXT, content);
		return (T) this;
	}// setContent()

	/**
	 * Sets {@link Intent#EXTRA_HTML_TEXT}.
	 * 
	 * @param htmlContent
	 *            html content
	 * @return this {@code EmailBuilder} for chained-methods.
	 * @see Intent#EXTRA_HTML_TEXT
	 */
	@SuppressWarnings("unchecked")
	public <T extends EmailBuilder> T setHtmlContent(CharSequence htmlContent) {
		this.getIntent().putExtra(Intent.EXTRA_HTML_TEXT, htmlContent);
		return (T) this;
	}// setHtmlContent()

	/**
	 * Sets recipients to the email.
	 * 
	 * @param emails
	 *            the recipient emails.
	 * @return this {@code EmailBuilder} for chained-methods.
	 * @see Intent#EXTRA_EMAIL
	 */
	@SuppressWarnings("unchecked")
	public <T extends EmailBuilder> T setRecipients(String... emails) {
		// This replaces all recipients; a null array is stored as a null value, not removed.
		this.getIntent().putExtra(Intent.EXTRA_EMAIL, emails);
		return (T) this;
	}// setRecipients()

	/**
	 * Sets {@link Intent#EXTRA_SUBJECT}.
	 * 
	 * @param subject
	 *            the subject of email
	 * @return this {@code EmailBuilder} for chained-methods.
	 * @see Intent#EXTRA_SUBJECT
	 */
	@SuppressWarnings("unchecked")
	public <T extends EmailBuilder> T setSubject(CharSequence subject) {
		this.getIntent().putExtra(Intent.EXTRA_SUBJECT, subject);
		return (T) this;
	}// setSubject()

}// EmailBuilder
