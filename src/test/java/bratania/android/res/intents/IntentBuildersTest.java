/*
 * Robolectric tests for the intent builders in this package. Each test builds an intent through an
 * EmailBuilder or an ActivityBuilder and then checks the action, type, flags and extras that the
 * built intent carries.
 */
package bratania.android.res.intents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IntentBuildersTest {

    /**
     * The Robolectric application is the only context the builders get, so none of these tests
     * needs an activity or service of its own.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void emailBuilderBuildsAMailIntentWithRecipientsAppended() {
        // setRecipients followed by addRecipients must keep the first recipient and append the
        // second, so the EXTRA_EMAIL array holds both in call order.
        final Intent intent = new EmailBuilder(context).setRecipients("a@example.com")
                .addRecipients("b@example.com").setSubject("Hi").build();

        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("message/rfc822", intent.getType());
        assertArrayEquals(new String[]{"a@example.com", "b@example.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", intent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void activityBuilderSetsTaskFlagsAndKeepsStyleOrder() {
        final Intent intent = new ActivityBuilder(context, Activity.class).makeRestartTask()
                .setAttrStyles(1, 2).insertAttrStyles(1, 7, 8).setTheme(5).build();

        // The three flags together make up a restart task. The mask in the next assertion lets any
        // other flags on the intent pass.
        final int restart = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(restart, intent.getFlags() & restart);
        // insertAttrStyles(1, 7, 8) inserts 7 and 8 at index 1 of the list [1, 2] set just before,
        // which gives [1, 7, 8, 2].
        assertEquals(Arrays.asList(1, 7, 8, 2), intent.getIntegerArrayListExtra(ActivityBuilder.EXTRA_ATTR_STYLES));
        assertEquals(5, intent.getIntExtra(ActivityBuilder.EXTRA_THEME, 0));

        // A builder wrapped around an existing intent edits that intent in place. Empty styles and
        // a theme of 0 must remove the extras rather than store empty or zero values.
        new ActivityBuilder(context, intent).setStyles().setTheme(0);
        assertFalse(intent.hasExtra(ActivityBuilder.EXTRA_STYLES));
        assertFalse(intent.hasExtra(ActivityBuilder.EXTRA_THEME));
    }

    /** An array of parcelables, here an open file, is put as such: the intent knows it carries a file descriptor. */
    @Test
    public void parcelableArrayAttachmentIsPutAsParcelables() throws Exception {
        // ParcelFileDescriptor.open needs a file that exists, so a real temporary file is made to
        // get an open descriptor.
        final File file = File.createTempFile("attachment", null);
        final ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        final Intent intent = new EmailBuilder(context).setCallerAttachment(new Parcelable[]{fd}).build();

        assertTrue(intent.hasFileDescriptors());
        fd.close();
    }
}
