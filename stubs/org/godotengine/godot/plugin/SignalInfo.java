// Stand-in for the Godot engine's SignalInfo, which a game's engine supplies: a signal's name and
// argument types.
package org.godotengine.godot.plugin;

public final class SignalInfo {

    private final String name;
    private final Class<?>[] paramTypes;

    public SignalInfo(String name, Class<?>... paramTypes) {
        this.name = name;
        this.paramTypes = paramTypes;
    }

    public String getName() {
        return name;
    }

    Class<?>[] getParamTypes() {
        return paramTypes;
    }
}
