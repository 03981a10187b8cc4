package bratania.android.fad7;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment base: shown with {@link #show(FragmentManager)} it is an {@link AlertDialog} built from
 * its arguments (title, message, single-choice items, buttons); added to a container it is a plain
 * fragment.
 * <p>
 * Results go to its {@link MessengerProvider}s as {@link Message}s whose {@code obj} is the sending
 * {@code Fad7}. A button with its own {@link Message} sends a copy of it. The positive button
 * without one sends {@link #MSG_OK}; the negative button without one sends nothing. Clicking a
 * single-choice item stores its index as {@link #EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM} and sends
 * a copy of the items' own {@link Message}, if any.
 * </p>
 */
public class Fad7 extends AppCompatDialogFragment {

    /**
     * The class name prefixes every argument key, so these keys cannot clash with other entries in
     * the same Bundle.
     */
    private static final String CLASSNAME = Fad7.class.getName();

    /**
     * Message code of the positive button that has no message of its own (handlers read it as -3,
     * i.e. {@link DialogInterface#BUTTON_NEUTRAL}).
     */
    public static final int MSG_OK = DialogInterface.BUTTON_NEUTRAL;

    /** The index of the checked single-choice item, an {@link Integer}. */
    public static final String EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM = CLASSNAME + ".SINGLE_CHOICE_ITEMS_CHECKED_ITEM";

    /**
     * All settings are kept in the arguments Bundle rather than in fields, so they survive the
     * fragment being recreated. onCreateDialog uses containsKey to tell "set" from "unset".
     */
    private static final String EXTRA_TASK_ID = CLASSNAME + ".TASK_ID";
    private static final String EXTRA_TITLE = CLASSNAME + ".TITLE";
    private static final String EXTRA_MESSAGE = CLASSNAME + ".MESSAGE";
    private static final String EXTRA_SINGLE_CHOICE_ITEMS = CLASSNAME + ".SINGLE_CHOICE_ITEMS";
    private static final String EXTRA_SINGLE_CHOICE_ITEMS_MESSAGE = CLASSNAME + ".SINGLE_CHOICE_ITEMS_MESSAGE";
    private static final String EXTRA_POSITIVE_BUTTON = CLASSNAME + ".POSITIVE_BUTTON";
    private static final String EXTRA_POSITIVE_BUTTON_MESSAGE = CLASSNAME + ".POSITIVE_BUTTON_MESSAGE";
    private static final String EXTRA_NEGATIVE_BUTTON = CLASSNAME + ".NEGATIVE_BUTTON";
    private static final String EXTRA_NEGATIVE_BUTTON_MESSAGE = CLASSNAME + ".NEGATIVE_BUTTON_MESSAGE";

    /**
     * Providers are not part of the arguments. A fragment rebuilt through the no-arg constructor
     * starts with none and sends nowhere until providers are added again.
     */
    private final List<MessengerProvider<Fad7>> mMessengerProviders = new ArrayList<>();

    /**
     * Arguments exist from construction on, so the setters never meet null arguments.
     */
    public Fad7() {
        setArguments(new Bundle());
    }

    public Fad7(MessengerProvider<? extends Fad7> messengerProvider) {
        this();
        addMessengerProviders(messengerProvider);
    }

    public Fad7(MessengerProvider<? extends Fad7> messengerProvider, int taskId) {
        this(messengerProvider);
        setTaskId(taskId);
    }

    /**
     * Makes an activity window that stands as a dialog a fixed size on large screens (90% of the
     * shorter side wide, 90% of the screen high); on smaller screens it fills the screen.
     */
    public static void adjustDialogSizeForLargeScreens(Window window) {
        final Configuration config = window.getContext().getResources().getConfiguration();
        // The size buckets are ordered small < normal < large < xlarge. An undefined size (0) also
        // takes the full-screen branch.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return;
        }
        final DisplayMetrics dm = window.getContext().getResources().getDisplayMetrics();
        // For example, 1600x2560 gives 1440x2304, and 2560x1600 gives 1440x1440. The cast to int
        // truncates.
        window.setLayout((int) (Math.min(dm.widthPixels, dm.heightPixels) * 0.9f), (int) (dm.heightPixels * 0.9f));
    }

    /**
     * Null providers and duplicates are skipped. The order of adding is the order of sending. The
     * cast holds only while each provider accepts this fragment's own class as sender.
     */
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T addMessengerProviders(MessengerProvider<? extends Fad7>... providers) {
        if (providers != null)
            for (MessengerProvider<? extends Fad7> provider : providers)
                if (provider != null && !mMessengerProviders.contains(provider))
                    mMessengerProviders.add((MessengerProvider<Fad7>) provider);
        return (T) this;
    }

    /** Sends {@code Message.obtain(null, what)}, see {@link #sendMessageToMessengerProviders(Message)}. */
    public void sendMessageToMessengerProviders(int what) {
        sendMessageToMessengerProviders(Message.obtain(null, what));
    }

    /**
     * Sends a copy of the given message, with this fragment as its {@code obj}, to each messenger
     * provider. The given message itself is not sent, so it can be sent again.
     */
    public void sendMessageToMessengerProviders(Message msg) {
        // The messenger is asked for on every send, so a provider can stop receiving by returning
        // null.
        for (MessengerProvider<Fad7> provider : mMessengerProviders) {
            final Messenger messenger = provider.getMessenger(this);
            if (messenger == null)
                continue;
            // Each recipient gets its own copy, because a sent Message belongs to the receiving
            // queue and is recycled there.
            final Message copy = Message.obtain(msg);
            // obj is the fragment itself, so the messengers must live in this process.
            copy.obj = this;
            try {
                messenger.send(copy);
            } catch (RemoteException e) {
                // A failed send is only logged, and the loop goes on to the next provider.
                Log.e(CLASSNAME, e.getMessage(), e);
            }
        }
    }

    public int getTaskId() {
        // Gives 0 when no task ID was set.
        return getArguments().getInt(EXTRA_TASK_ID);
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setTaskId(int taskId) {
        getArguments().putInt(EXTRA_TASK_ID, taskId);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setTitle(int title) {
        getArguments().putInt(EXTRA_TITLE, title);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setMessage(int message) {
        getArguments().putInt(EXTRA_MESSAGE, message);
        return (T) this;
    }

    /**
     * Sets single-choice items, from an array resource.
     *
     * @param msg (optional) sent, as a copy, each time an item is clicked
     */
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setSingleChoiceItems(int items, int checkedItem, Message msg) {
        // Both overloads share one key, so the later call replaces the earlier one. onCreateDialog
        // tells them apart by type.
        getArguments().putInt(EXTRA_SINGLE_CHOICE_ITEMS, items);
        return (T) setSingleChoiceItemsCheckedItem(checkedItem, msg);
    }

    /**
     * Sets single-choice items.
     *
     * @param msg (optional) sent, as a copy, each time an item is clicked
     */
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setSingleChoiceItems(CharSequence[] items, int checkedItem, Message msg) {
        getArguments().putCharSequenceArray(EXTRA_SINGLE_CHOICE_ITEMS, items);
        return (T) setSingleChoiceItemsCheckedItem(checkedItem, msg);
    }

    private Fad7 setSingleChoiceItemsCheckedItem(int checkedItem, Message msg) {
        // -1 checks no item. Clicks overwrite this value, so a recreated dialog shows the last
        // clicked item.
        getArguments().putInt(EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, checkedItem);
        getArguments().putParcelable(EXTRA_SINGLE_CHOICE_ITEMS_MESSAGE, msg);
        return this;
    }

    /** Sets the positive button; it sends {@link #MSG_OK}. */
    public <T extends Fad7> T setPositiveButton(int text) {
        return setPositiveButton(text, null);
    }

    /** Sets the positive button; it sends a copy of {@code msg}, or {@link #MSG_OK} if it is {@code null}. */
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setPositiveButton(int text, Message msg) {
        getArguments().putInt(EXTRA_POSITIVE_BUTTON, text);
        getArguments().putParcelable(EXTRA_POSITIVE_BUTTON_MESSAGE, msg);
        return (T) this;
    }

    /** Sets the negative button; it sends nothing. */
    public <T extends Fad7> T setNegativeButton(int text) {
        return setNegativeButton(text, null);
    }

    /** Sets the negative button; it sends a copy of {@code msg}, or nothing if it is {@code null}. */
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setNegativeButton(int text, Message msg) {
        getArguments().putInt(EXTRA_NEGATIVE_BUTTON, text);
        getArguments().putParcelable(EXTRA_NEGATIVE_BUTTON_MESSAGE, msg);
        return (T) this;
    }

    /** Shows this fragment as a dialog. */
    public void show(FragmentManager manager) {
        // The tag is the runtime class name, so findFragmentByTag with that name finds the dialog.
        show(manager, getClass().getName());
    }

    /**
     * @return the dialog's button ({@link DialogInterface#BUTTON_POSITIVE}...), or {@code null} if
     * there is no dialog or no such button.
     */
    public Button getButton(int whichButton) {
        // getDialog() is null unless shown as a dialog, and instanceof is false for null.
        return getDialog() instanceof AlertDialog ? ((AlertDialog) getDialog()).getButton(whichButton) : null;
    }

    /** Sets the hosting activity's result and finishes it. */
    public void finishActivity(int resultCode, Intent data) {
        // The fragment must be attached, otherwise getActivity() is null.
        getActivity().setResult(resultCode, data);
        getActivity().finish();
    }

    /** Override to hand a value to whom receives this fragment's messages. */
    public int getIntValue(int id) {
        return 0;
    }

    /** Override to hand a value to whom receives this fragment's messages. */
    public CharSequence getCharSequenceValue(int id) {
        return null;
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // getTheme() is the style from setStyle. With 0, the builder uses the context's default
        // alert dialog theme.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());

        if (args.containsKey(EXTRA_TITLE))
            builder.setTitle(args.getInt(EXTRA_TITLE));
        if (args.containsKey(EXTRA_MESSAGE))
            builder.setMessage(args.getInt(EXTRA_MESSAGE));

        final Object items = args.get(EXTRA_SINGLE_CHOICE_ITEMS);
        final int checkedItem = args.getInt(EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, -1);
        final DialogInterface.OnClickListener itemsListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index is stored before sending, so receivers can read it from the sender's
                // arguments. The dialog stays open on item clicks.
                getArguments().putInt(EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, which);
                // The message is read at click time, not when the dialog is built, so later setter
                // calls still take effect.
                final Message msg = getArguments().getParcelable(EXTRA_SINGLE_CHOICE_ITEMS_MESSAGE);
                if (msg != null)
                    sendMessageToMessengerProviders(msg);
            }
        };
        // An Integer is an array resource ID. Any other value, or none, shows no list.
        if (items instanceof Integer)
            builder.setSingleChoiceItems((Integer) items, checkedItem, itemsListener);
        else if (items instanceof CharSequence[])
            builder.setSingleChoiceItems((CharSequence[]) items, checkedItem, itemsListener);

        if (args.containsKey(EXTRA_POSITIVE_BUTTON))
            builder.setPositiveButton(args.getInt(EXTRA_POSITIVE_BUTTON), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog dismisses itself after a button click, after this listener has
                    // run.
                    final Message msg = getArguments().getParcelable(EXTRA_POSITIVE_BUTTON_MESSAGE);
                    if (msg != null)
                        sendMessageToMessengerProviders(msg);
                    else
                        sendMessageToMessengerProviders(MSG_OK);
                }
            });
        if (args.containsKey(EXTRA_NEGATIVE_BUTTON))
            builder.setNegativeButton(args.getInt(EXTRA_NEGATIVE_BUTTON), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Message msg = getArguments().getParcelable(EXTRA_NEGATIVE_BUTTON_MESSAGE);
                    if (msg != null)
                        sendMessageToMessengerProviders(msg);
                }
            });

        return builder.create();
    }

}
