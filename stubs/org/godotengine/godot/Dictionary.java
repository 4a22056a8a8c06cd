// Stand-in for the Godot engine's Dictionary, which a game's engine supplies: a plain map.
package org.godotengine.godot;

import java.util.HashMap;

public class Dictionary extends HashMap<String, Object> {
}
