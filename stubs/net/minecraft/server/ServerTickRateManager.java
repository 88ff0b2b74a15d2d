// Stand-in for the host's ServerTickRateManager: only the members this mod calls.
package net.minecraft.server;

/** The server's tick rate setting (ticks per second); the stand-in server ticks on demand. */
public class ServerTickRateManager {
    private float tickrate = 20.0F;

    public float tickrate() {
        return tickrate;
    }

    public void setTickRate(float tickrate) {
        this.tickrate = tickrate;
    }

    public boolean runsNormally() {
        return true;
    }

    public boolean isSprinting() {
        return false;
    }
}
