package com.pririrex.piptec;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Gives each test's application a WorkManager of its own. The manifest's WorkManagerInitializer
 * initialises WorkManager as the app starts, as on a device, but WorkManager keeps its instance in
 * statics that outlive a test; they are cleared before the next test's application is set up.
 */
public class FreshWorkManager implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            // Loaded through the context class loader, so the fields cleared are those of the
            // class the test's code uses.
            Class<?> impl = Class.forName("androidx.work.impl.WorkManagerImpl", true,
                                          Thread.currentThread().getContextClassLoader());
            for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
                Field field = impl.getDeclaredField(name);
                field.setAccessible(true);
                // Static fields, hence the null target.
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // Fails setup outright if the fields cannot be found or set.
            throw new IllegalStateException(e);
        }
    }
}
