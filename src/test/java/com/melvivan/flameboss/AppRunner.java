package com.melvivan.flameboss;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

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
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // The app's event bus is one a process: each test starts with no subscribers (earlier tests' activities).
        Object bus = sandbox.getRobolectricClassLoader().loadClass("com.melvivan.flameboss.BusProvider").getMethod("getInstance").invoke(null);
        Field handlers = bus.getClass().getDeclaredField("handlersByType");
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(bus)).clear();
        loader = sandbox.getRobolectricClassLoader();
        restoreStaticFields(loader);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    // Android runs the app in a new process each time, its classes' static fields as they begin; Robolectric keeps one
    // class loader for many tests, so before each test the app's static fields get back the values they began with.
    private static final Map<ClassLoader, Map<Field, Object>> firstValues = new WeakHashMap<>();

    private static void restoreStaticFields(ClassLoader loader) throws Exception {
        Map<Field, Object> values = firstValues.get(loader);
        if (values == null) {
            values = new HashMap<>();
            File classes = new File(loader.getResource("com/melvivan/flameboss/App.class").toURI()).getParentFile();
            for (String name : classes.list()) {
                if (!name.endsWith(".class")) continue;
                for (Field field : Class.forName("com.melvivan.flameboss." + name.substring(0, name.length() - 6), true, loader).getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        values.put(field, field.get(null));
                    }
                }
            }
            firstValues.put(loader, values);
        }
        for (Map.Entry<Field, Object> value : values.entrySet()) value.getKey().set(null, value.getValue());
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
