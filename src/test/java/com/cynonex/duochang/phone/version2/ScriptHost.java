package com.cynonex.duochang.phone.version2;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The example that plays the JavaScript app of the React Native UI (the bundle is not part of this
 * program): it takes the application's React package, creates the native modules with a React
 * context, runs as that context's script until it is closed, calls the modules' methods by name
 * as the script does, and receives their promises, callbacks and emitted events.
 */
public class ScriptHost implements CatalystInstance {
    public final ReactApplicationContext context;
    private final Map<String, NativeModule> modules = new HashMap<>();
    /** Each event the native side emitted: {name, data}. */
    public final List<Object[]> events = new ArrayList<>();

    public ScriptHost(ReactApplication app, Activity activity) {
        context = new ReactApplicationContext((Context) app);
        for (ReactPackage reactPackage : app.getReactNativeHost().getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
                context.addNativeModule(module);
            }
        }
        context.initializeWithInstance(this);
        if (activity != null) {
            context.onHostResume(activity);
        }
    }

    /** The script ends (its activity closes): the context is torn down. */
    public void close() {
        context.destroy();
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> events.add(new Object[]{name, data});
        return jsInterface.cast(emitter);
    }

    /** Calls module.method(args) as the script does; returns a synchronous method's value. */
    public Object call(String module, String method, Object... args) throws Throwable {
        NativeModule target = modules.get(module);
        for (Method each : target.getClass().getMethods()) {
            if (each.getName().equals(method) && each.isAnnotationPresent(ReactMethod.class)
                    && each.getParameterCount() == args.length) {
                try {
                    return each.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(module + "." + method);
    }

    /** The data of the last event of that name, or null. */
    public Object lastEvent(String name) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i)[0].equals(name)) {
                return events.get(i)[1];
            }
        }
        return null;
    }

    /** A script-side promise or callback: what it was settled or called with. */
    public static class Answer implements Promise, Callback {
        public boolean settled;
        public Object value;
        public Throwable error;

        @Override
        public void resolve(Object value) {
            settled = true;
            this.value = value;
        }

        @Override
        public void reject(Throwable throwable) {
            settled = true;
            error = throwable;
        }

        @Override
        public void reject(String code, Throwable throwable) {
            reject(throwable);
        }

        @Override
        public void reject(String code, String message) {
            reject(new Exception(message));
        }

        @Override
        public void invoke(Object... args) {
            settled = true;
            value = args.length == 1 ? args[0] : args;
        }
    }
}
