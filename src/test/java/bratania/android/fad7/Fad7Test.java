/*
 * Tests that Fad7 dialogs report button clicks to a Messenger. The provider hands every Fad7 the
 * same Messenger, whose handler copies each message into received. The helpers show a dialog in a
 * plain AppCompatActivity and click a button, idling the main looper so any message is delivered
 * before the asserts. The checks cover the single-choice result sent on OK and which buttons send
 * their own messages.
 */
package bratania.android.fad7;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Fad7Test {

    private final List<Message> received = new ArrayList<>();
    /**
     * A Handler made without a looper binds to the test thread's main looper, so messages arrive
     * only once that looper is idled.
     */
    private final Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message is copied because the looper recycles the original after handleMessage
            // returns.
            received.add(Message.obtain(msg));
        }
    });
    /**
     * Every Fad7 gets the same messenger, so all the dialogs in one test share the received list.
     */
    private final MessengerProvider<Fad7> provider = new MessengerProvider<Fad7>() {
        @Override
        public Messenger getMessenger(Fad7 sender) {
            return messenger;
        }
    };
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private AlertDialog show(Fad7 fad7) {
        fad7.show(activity.getSupportFragmentManager());
        // Running the pending transaction at once commits the show, so getDialog no longer returns
        // null.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (AlertDialog) fad7.getDialog();
    }

    private void click(AlertDialog dialog, int whichButton) {
        dialog.getButton(whichButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The chosen item reaches the handler: OK sends -3 with the Fad7, its task id and the checked item. */
    @Test
    public void singleChoiceGivesTheCheckedItemToTheHandlerOnOk() {
        // 7 is the task id that comes back in the message; item 0 starts checked.
        final Fad7 fad7 = new Fad7(provider, 7)
                .setSingleChoiceItems(new CharSequence[]{"show", "hide"}, 0, null)
                .setPositiveButton(android.R.string.ok)
                .setNegativeButton(android.R.string.cancel);
        final AlertDialog dialog = show(fad7);

        // This checks item 1; the items were given no message of their own, so the click alone
        // sends nothing.
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("an item click without its own message sends nothing", 0, received.size());
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, received.size());
        final Message msg = received.get(0);
        assertEquals(-3, msg.what);
        // The message carries the Fad7 itself, so the receiver reads the checked item from its
        // arguments.
        assertSame(fad7, msg.obj);
        assertEquals(7, ((Fad7) msg.obj).getTaskId());
        assertEquals(1, ((Fad7) msg.obj).getArguments().getInt(Fad7.EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM));
    }

    /** A button with its own message sends that message; the negative button without one sends nothing. */
    @Test
    public void buttonsSendTheirOwnMessagesAndCancelSendsNothing() {
        AlertDialog dialog = show(new Fad7(provider)
                .setMessage(android.R.string.untitled)
                .setPositiveButton(android.R.string.yes, Message.obtain(null, 0))
                .setNegativeButton(android.R.string.no));
        // The negative button has no message, so nothing arrives even though the positive button
        // has one.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, received.size());

        dialog = show(new Fad7(provider)
                .setPositiveButton(android.R.string.yes, Message.obtain(null, 0))
                .setNegativeButton(android.R.string.no, Message.obtain(null, 5)));
        // The positive button sends its own message with what 0, not the negative button's 5.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, received.size());
        assertEquals(0, received.get(0).what);

        dialog = show(new Fad7(provider)
                .setPositiveButton(android.R.string.yes)
                .setNegativeButton(android.R.string.no, Message.obtain(null, 5)));
        // The negative button now has a message, so it becomes the second received entry, with
        // what 5.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, received.size());
        assertEquals(5, received.get(1).what);
    }
}
