package com.meldelix;

import com.meldelix.core.net.ConnectionManager;
import com.meldelix.toybox.utils.DatabaseManager;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric creates the Application again for every test in one process; on a device each start
 * is a new process. The connection manager, a process-wide singleton, is emptied of the previous
 * start's clients, the database managers of its handles and the crash handler it installed are
 * dropped before the next Application is created.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin
{
    /**
     * Read once, when this class is initialised. Each setup puts this handler back and drops the
     * one the previous Application installed.
     */
    private static final Thread.UncaughtExceptionHandler PROCESS_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void onSetupApplicationState()
    {
        ConnectionManager.INSTANCE.deleteObservers();
        Thread.setDefaultUncaughtExceptionHandler(PROCESS_HANDLER);
        try
        {
            // The static "_managers" map is reached by reflection. If the field is renamed, every
            // test fails in setup.
            Field managers = DatabaseManager.class.getDeclaredField("_managers");
            managers.setAccessible(true);
            ((Map<?, ?>) managers.get(null)).clear();
        }
        catch (ReflectiveOperationException e)
        {
            // Setup fails instead of letting a test run against the previous start's handles.
            throw new IllegalStateException(e);
        }
    }
}
