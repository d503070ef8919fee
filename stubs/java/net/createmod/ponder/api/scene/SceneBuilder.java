// Stand-in for Ponder's SceneBuilder: records every instruction a storyboard issues, with the tick it falls on.
package net.createmod.ponder.api.scene;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SceneBuilder {
    private final List<Instruction> instructions = new ArrayList<>();
    private final OverlayInstructions overlay = new OverlayInstructions(this);
    private final WorldInstructions world = new WorldInstructions(this);
    private int tick;

    public OverlayInstructions overlay() { return overlay; }
    public WorldInstructions world() { return world; }

    public void title(String sceneId, String title) {
        record("title", "sceneId", sceneId, "title", title);
    }

    public void showBasePlate() {
        record("showBasePlate");
    }

    /** Waits: every later instruction falls this many ticks later. */
    public void idle(int ticks) {
        record("idle", "ticks", ticks);
        tick += ticks;
    }

    public void addKeyframe() {
        record("keyframe");
    }

    /** Adds an instruction of the given kind with name/value pairs; builders add further values to it. */
    Instruction record(String kind, Object... namesAndValues) {
        Map<String, Object> args = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) args.put((String) namesAndValues[i], namesAndValues[i + 1]);
        Instruction instruction = new Instruction(tick, kind, args);
        instructions.add(instruction);
        return instruction;
    }

    public List<Instruction> instructions() { return Collections.unmodifiableList(instructions); }

    /** The tick the scene has reached (the sum of its idles). */
    public int tick() { return tick; }

    public record Instruction(int tick, String kind, Map<String, Object> args) {}
}
