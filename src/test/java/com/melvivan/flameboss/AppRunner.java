package com.melvivan.flameboss;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

// Runs the app on Robolectric as Android would run it.
public class AppRunner extends RobolectricTestRunner {
    static {
        // Android's VM calls itself Dalvik, and libraries choose their Android ways by that name
        // (Retrofit, for one, answers on the main thread).
        System.setProperty("java.vm.name", "Dalvik");
    }

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    // Robolectric creates the App anew for each test in one process; Android creates it once a process.
    // LeakCanary, which App installs, allows one installation a process, so each test starts with none.
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        sandbox.getRobolectricClassLoader().loadClass("com.squareup.leakcanary.internal.LeakCanaryInternals")
                .getField("installedRefWatcher").set(null, null);
        // The app's event bus is one a process too: each test starts with no subscribers (earlier tests' activities).
        Object bus = sandbox.getRobolectricClassLoader().loadClass("com.melvivan.flameboss.BusProvider").getMethod("getInstance").invoke(null);
        Field handlers = bus.getClass().getDeclaredField("handlersByType");
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(bus)).clear();
        loader = sandbox.getRobolectricClassLoader();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    private ClassLoader loader;

    // Android ends the process after a run; here its activities would live on into the next test (see Host.endApp).
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            loader.loadClass(Host.class.getName()).getMethod("endApp").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.afterTest(method, bootstrappedMethod);
    }
}
