/*
 * Drives the picker dialogs and the recycler fragment inside a Robolectric activity and checks
 * what they report. Every dialog gets the same provider, whose getMessenger returns one messenger
 * for any sender. That messenger's handler copies each incoming message into received, so
 * assertions read replies by index in the order they arrived. show() adds a dialog through the
 * activity's support fragment manager, runs the pending transaction and drains the main looper
 * before handing back the AlertDialog, so its views and buttons exist when looked up. After each
 * click or result, idle() runs again before received is read, because replies are queued on the
 * main looper.
 */
package com.pririrex.libs.commons.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pririrex.libs.commons.R;
import com.rarepebble.colorpicker.ColorPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    /**
     * Copies of every message the handler got, in arrival order. A copy is kept because the looper
     * recycles a Message once handleMessage returns.
     */
    private final List<Message> received = new ArrayList<>();
    /**
     * Built on the test thread, so the no-argument Handler binds to the main looper, and messages
     * reach it only when that looper is idled.
     */
    private final Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            received.add(Message.obtain(msg));
        }
    });
    /**
     * Answers every sender with the same messenger, so all dialogs in a test feed one received
     * list.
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
        // A fresh activity for each test, fully set up so that fragment transactions can commit on
        // it.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * executePendingTransactions plus idle make the dialog fragment create its dialog before
     * getDialog is called, so the cast result is the shown dialog.
     */
    private AlertDialog show(Fad7 fad7) {
        fad7.show(activity.getSupportFragmentManager());
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        return (AlertDialog) fad7.getDialog();
    }

    /** The picker asks the system for a launcher activity and hands the picked one to the handler. */
    @Test
    public void activityPickerReturnsThePickedLauncherActivity() {
        // The 3 is passed in here and read back through getTaskId at the end.
        FragmentActivityPicker picker = new FragmentActivityPicker(provider, 3);
        show(picker);

        // The picker starts the system activity chooser for a result. The extra intent is the
        // filter the chooser lists from, here main entry points in the launcher category.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, request.intent.getAction());
        Intent filter = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_MAIN, filter.getAction());
        assertTrue(filter.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(activity.getString(R.string.nw_commons__text__choose_activity),
                request.intent.getStringExtra(Intent.EXTRA_TITLE));

        ComponentName picked = new ComponentName("com.example", "com.example.Main");
        // Returns a result to the activity as if the chooser had finished, with the picked
        // component as data. The picker then stores it in its arguments and sends MSG_OK with
        // itself as obj.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setComponent(picked));
        idle();

        assertEquals(1, received.size());
        assertEquals(FragmentActivityPicker.MSG_OK, received.get(0).what);
        assertSame(picker, received.get(0).obj);
        assertEquals(3, picker.getTaskId());
        assertEquals(picked, picker.getArguments().getParcelable(FragmentActivityPicker.EXTRA_ACTIVITY_COMPONENT_NAME));
    }

    /** The typed text, trimmed, reaches the handler on OK and on the keyboard's Done; blank text gives null. */
    @Test
    public void textInputReturnsTheTypedText() {
        FragmentTextInput input = FragmentTextInput.newInstance(provider, "old name");
        AlertDialog dialog = show(input);
        EditText edit = (EditText) dialog.findViewById(R.id.nw_commons__edit);
        assertEquals("old name", edit.getText().toString());

        // The spaces on both sides show the trimming: "  new name " must arrive as "new name".
        edit.setText("  new name ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, received.size());
        assertEquals(Fad7.MSG_OK, received.get(0).what);
        assertEquals("new name", ((Fad7) received.get(0).obj).getCharSequenceValue(FragmentTextInput.ID_VALUE_TEXT));

        // A second dialog with no initial text; its reply is the second message, hence index 1
        // below.
        input = FragmentTextInput.newInstance(provider, null);
        dialog = show(input);
        edit = (EditText) dialog.findViewById(R.id.nw_commons__edit);
        edit.setText("   ");
        // Submits through the keyboard's Done action instead of the button; text of only spaces
        // reaches the handler as null.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(2, received.size());
        assertNull(((Fad7) received.get(1).obj).getCharSequenceValue(FragmentTextInput.ID_VALUE_TEXT));
    }

    /** The dialog starts at the given colour and hands the chosen one to the handler on OK. */
    @Test
    public void colorPickerReturnsTheColour() {
        // Providers, OK button and start colour are all set before show, since the dialog is built
        // from them when shown.
        ColorPickerDialog picker = new ColorPickerDialog().addMessengerProviders(provider);
        picker.setPositiveButton(android.R.string.ok);
        picker.setInitialColor(Color.RED);
        AlertDialog dialog = show(picker);
        ColorPickerView view = (ColorPickerView) dialog.findViewById(R.id.nw_commons__color_picker);
        assertEquals(Color.RED, view.getColor());

        // Changing the colour on the view itself: the reply on OK carries the view's current
        // colour, blue, not the initial red.
        view.setColor(Color.BLUE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, received.size());
        assertEquals(Fad7.MSG_OK, received.get(0).what);
        assertEquals(Color.BLUE, ((Fad7) received.get(0).obj).getIntValue(ColorPickerDialog.ID_COLOR));
    }

    /**
     * Public and static so the fragment manager can recreate it through its no-argument
     * constructor; it adds no members.
     */
    public static class ListFragment extends RecyclerFragment {
    }

    /**
     * Adapter whose size the test sets directly through count; each row is a TextView reading
     * "item N" for its position.
     */
    private static class Items extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        int count;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("item " + position);
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    /** Without items the list shows progress, or the empty text once there is one; with items it shows them. */
    @Test
    public void recyclerFragmentShowsItsList() {
        ListFragment fragment = new ListFragment();
        // commitNow adds the fragment synchronously, so getView is ready on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.getView();
        View progress = root.findViewById(R.id.nw_commons__fragment__recycler__progress_bar);
        View message = root.findViewById(R.id.nw_commons__fragment__recycler__text__message);
        RecyclerView list = fragment.getRecyclerView();

        Items items = new Items();
        fragment.setAdapter(items);
        // With an adapter of zero items and no empty text yet, the fragment keeps showing its
        // progress bar.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Setting empty text while the list is empty switches to the message, hiding both progress
        // and list.
        fragment.setEmptyText("Nothing yet");
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // After the data change the list becomes visible and the message goes.
        // notifyDataSetChanged alone lays out no rows, so the explicit 480 by 800 measure and
        // layout make the list create its 3 children, row 2 reading "item 2".
        items.count = 3;
        items.notifyDataSetChanged();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(3, list.getChildCount());
        assertEquals("item 2", ((TextView) list.getChildAt(2)).getText().toString());
    }
}
