// Stand-in for the Godot engine's GodotPlugin, which a game's engine supplies: the base class of an
// Android plugin, which declares the plugin's methods and signals and hands emitted signals to the
// host.
package org.godotengine.godot.plugin;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {

    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    public abstract String getPluginName();

    public List<String> getPluginMethods() {
        return Collections.emptyList();
    }

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    /** Refuses a signal that getPluginSignals does not declare, or arguments that don't fit its types. */
    protected void emitSignal(String signalName, Object... signalArgs) {
        for (SignalInfo signal : getPluginSignals()) {
            if (!signal.getName().equals(signalName)) {
                continue;
            }
            Class<?>[] types = signal.getParamTypes();
            if (types.length != signalArgs.length) {
                throw new IllegalArgumentException(signalName + " takes " + types.length + " arguments");
            }
            for (int i = 0; i < types.length; i++) {
                if (!types[i].isInstance(signalArgs[i])) {
                    throw new IllegalArgumentException(signalName + " takes a " + types[i].getName() + " at " + i);
                }
            }
            godot.deliver(getPluginName(), signalName, signalArgs);
            return;
        }
        throw new IllegalArgumentException(getPluginName() + " declares no signal " + signalName);
    }
}
