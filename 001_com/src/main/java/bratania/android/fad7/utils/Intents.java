package bratania.android.fad7.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * To create cool intents easier, you know?
 */
public class Intents
{

    private Intents() {/* Category */}

    /**
     * For MIME type {@link Intents#MIME_TEXT_PLAIN}
     */
    public static final String MIME_TEXT_PLAIN = "text/plain";
    /**
     * For MIME type {@link Intents#MIME_TEXT_HTML}
     */
    public static final String MIME_TEXT_HTML = "text/html";
    /**
     * For MIME type {@link Intents#MIME_MESSAGE_RFC822}
     */
    public static final String MIME_MESSAGE_RFC822 = "message/rfc822";
    //
    public static final String SCHEME_MAILTO = "mailto";
    public static final String SCHEME_TEL = "tel";

    public static class EmailBuilder
    {

        /**
         * The message/rfc822 type limits the chooser to apps that handle email.
         */
        private final Intent mIntent = new Intent(Intent.ACTION_SEND).setType(MIME_MESSAGE_RFC822);

        /**
         * @return the built intent
         */
        public Intent build() {
            // Returns the same Intent each time, so later setter calls still change an Intent that
            // was already returned.
            return mIntent;
        }

        /**
         * Try starting activity as normal.
         *
         * @param context a context to start
         * @return {@code true} if no error occurs, {@code false} if there are some errors.
         */
        public boolean start(final @NonNull Context context) {
            try {
                context.startActivity(build());
                return true;
            } catch (ActivityNotFoundException error) {
                error.printStackTrace();
                return false;
            }
        }

        /**
         * Try starting activity as {@link Intent#FLAG_ACTIVITY_NEW_TASK}
         *
         * @param context a context to start
         * @return {@code true} if no error occurs, {@code false} if there are some errors.
         */
        public boolean startNewTask(final @NonNull Context context) {
            // The flag is added to the shared Intent and stays on it for any later start.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return start(context);
        }

        /**
         * Sets recipients.
         *
         * @param recipients recipients, ensure non-null items.
         * @param <T>        in case you extend this class
         * @return this class
         */
        public <T extends EmailBuilder> T setRecipients(final @Nullable String... recipients) {
            // Replaces the whole recipient list; null removes it.
            mIntent.putExtra(Intent.EXTRA_EMAIL, recipients);

            //noinspection unchecked
            return (T) this;
        }

        /**
         * Adds recipients.
         *
         * @param recipients recipients to add, ensure non-null items.
         * @param <T>        in case you extend this class
         * @return this class
         */
        public <T extends EmailBuilder> T addRecipients(final @Nullable String... recipients) {
            // Null or empty input leaves the recipient list unchanged.
            if (recipients != null && recipients.length != 0) {
                String[] currentRecipients = mIntent.getStringArrayExtra(Intent.EXTRA_EMAIL);
                if (currentRecipients == null)
                    currentRecipients = recipients;
                else {
                    // New recipients go after the existing ones; for example 2 existing plus 3 new
                    // gives an array of 5, with the new ones at index 2 to 4.
                    String[] tmp = new String[currentRecipients.length + recipients.length];
                    System.arraycopy(currentRecipients, 0, tmp, 0, currentRecipients.length);
                    System.arraycopy(recipients, 0, tmp, currentRecipients.length, recipients.length);
                    currentRecipients = tmp;
                }

                return setRecipients(currentRecipients);
            }

            //noinspection unchecked
            return (T) this;
        }

        public <T extends EmailBuilder> T setSubject(final @Nullable CharSequence subject) {
            mIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            //noinspection unchecked
            return (T) this;
        }

        public <T extends EmailBuilder> T setContent(final @Nullable CharSequence content) {
            mIntent.putExtra(Intent.EXTRA_TEXT, content);

            //noinspection unchecked
            return (T) this;
        }

        public <T extends EmailBuilder> T setHtmlContent(final @Nullable CharSequence content) {
            mIntent.putExtra(Intent.EXTRA_HTML_TEXT, content);

            //noinspection unchecked
            return (T) this;
        }

    }

}
