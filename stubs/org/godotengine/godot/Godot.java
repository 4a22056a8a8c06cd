// Stand-in for the Godot engine's host, which a game's engine supplies: it registers a plugin's
// methods and signals, lets the game's side call those methods by name and connect to those
// signals, and delivers each emitted signal to whoever connected to it.
package org.godotengine.godot;

import android.app.Activity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;

public class Godot {

    private final Activity activity;
    private final Map<String, GodotPlugin> plugins = new HashMap<>();
    private final Map<String, Method> methods = new HashMap<>();
    private final Map<String, List<Consumer<Object[]>>> signals = new HashMap<>();

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Fails when a name in getPluginMethods is not a public method of the plugin. */
    public void registerPlugin(GodotPlugin plugin) {
        String name = plugin.getPluginName();
        for (String methodName : plugin.getPluginMethods()) {
            Method found = null;
            for (Method method : plugin.getClass().getMethods()) {
                if (method.getName().equals(methodName)) {
                    found = method;
                }
            }
            if (found == null) {
                throw new IllegalArgumentException(name + " has no public method " + methodName);
            }
            methods.put(name + "." + methodName, found);
        }
        for (SignalInfo signal : plugin.getPluginSignals()) {
            signals.put(name + "." + signal.getName(), new ArrayList<Consumer<Object[]>>());
        }
        plugins.put(name, plugin);
    }

    /** The game's side connects to a registered signal, as GDScript's connect does. */
    public void connect(String pluginName, String signalName, Consumer<Object[]> listener) {
        List<Consumer<Object[]>> listeners = signals.get(pluginName + "." + signalName);
        if (listeners == null) {
            throw new IllegalArgumentException(pluginName + " has no signal " + signalName);
        }
        listeners.add(listener);
    }

    /** The game's side calls a registered method by name, as GDScript's RevenueCat.login(1, "id") does. */
    public void call(String pluginName, String methodName, Object... args) throws ReflectiveOperationException {
        Method method = methods.get(pluginName + "." + methodName);
        if (method == null) {
            throw new NoSuchMethodException(pluginName + " registered no method " + methodName);
        }
        method.invoke(plugins.get(pluginName), args);
    }

    public void deliver(String pluginName, String signalName, Object[] args) {
        for (Consumer<Object[]> listener : signals.get(pluginName + "." + signalName)) {
            listener.accept(args);
        }
    }
}
