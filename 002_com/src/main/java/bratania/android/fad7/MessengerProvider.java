package bratania.android.fad7;

import android.os.Messenger;

/**
 * Defines how a class {@code T} hands a {@link Messenger} to whom sends it data back, e.g. a
 * {@link Fad7} sending its results. This is the newer name of {@link MessageHandlerProvider}.
 * <p>
 * {@link #getMessenger(Object)} is called each time a message is sent, so return the same
 * messenger every time; return {@code null} to receive nothing from then on.
 * </p>
 *
 * @param <T> the data type to get messenger
 */
public interface MessengerProvider<T> {

    /**
     * Gets the messenger to send data back to its provider, {@code null} if it does not have.
     *
     * @param sender the sender, {@code non-null}
     * @return the messenger, or {@code null} if it does not have
     */
    Messenger getMessenger(T sender);

}
