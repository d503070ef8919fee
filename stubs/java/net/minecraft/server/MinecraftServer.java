// Stand-in for Minecraft's MinecraftServer: one overworld, a task queue and a tick counter.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final ServerLevel overworld;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private int tickCount;

    public MinecraftServer() {
        this.overworld = new ServerLevel(this, Level.OVERWORLD);
    }

    public ServerLevel overworld() { return overworld; }

    public int getTickCount() { return tickCount; }

    /** Queues a task; queued tasks run at the start of the next server tick. */
    public void tell(TickTask task) { tasks.add(task); }

    /** Harness tick: runs the queued tasks (those queued meanwhile wait a tick), then ticks the levels. */
    public void tickServer() {
        tickCount++;
        List<Runnable> now = new ArrayList<>(tasks);
        tasks.clear();
        for (Runnable r : now) r.run();
        overworld.tick();
    }
}
