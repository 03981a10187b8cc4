package bratania.android.fad7;

import android.os.Messenger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Defines how a class {@code T} can interact with message handler if given.
 * <p>
 * A class implements this interface must not keep {@link #getMessageHandler(Object)} from being called
 * multiple times until you want to change the message handler completely.
 * Because it may cause performance issues. If you don't want to depend on a message handler
 * anymore, the most suitable way to do so is doing it like this:
 * the first time {@link #getMessageHandler(Object)} is called, return the message handler which must be initialized
 * as {@code null}, then you can define an inside variable to indicate nothing would be done from now on.
 * So when this method is called the second time, simply return {@code null}.
 * </p>
 *
 * @param <T> the data type to get message handler
 */
public interface MessageHandlerProvider<T>
{

    /**
     * Gets message handler to send data back to its provider, {@code null} if it does not have.
     *
     * @param sender the given {@link T} object, ensure {@code non-null}
     * @return message handler, or {@code null} if it does not have
     */
    @Nullable
    Messenger getMessageHandler(@NonNull T sender);

}
