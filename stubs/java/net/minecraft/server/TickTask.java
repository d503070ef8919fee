// Stand-in for Minecraft's TickTask: a runnable queued on the server for a given tick.
package net.minecraft.server;

public class TickTask implements Runnable {
    private final Runnable runnable;

    /**
     * The tick is ignored; Minecraft's TickTask keeps it.
     */
    public TickTask(int tick, Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() { runnable.run(); }
}
