package bratania.android.wls;

/**
 * A command that a {@link WakeLockService} runs on its worker thread.
 *
 * @see WakeLockService#executeCommand(Runnable)
 */
public abstract class Commander implements Runnable {
}//Commander
