// Stand-in for the host's ServerLevelData: only the members this mod calls.
package net.minecraft.world.level.storage;

import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.timers.TimerQueue;

/** The overworld's stored settings: clocks, weather, the wandering trader and scheduled timers. */
public class ServerLevelData {
    private final TimerQueue<MinecraftServer> scheduledEvents = new TimerQueue<>();
    /**
     * Minecraft's ServerLevelData is an interface with getters for these values; this class only
     * stores what its setters are given, and no getter here reads them back.
     */
    private boolean initialized = true;
    private long gameTime;
    private long dayTime;
    private int clearWeatherTime;
    private boolean raining;
    private int rainTime;
    private boolean thundering;
    private int thunderTime;
    private UUID wanderingTraderId;
    private int wanderingTraderSpawnDelay;
    private int wanderingTraderSpawnChance;

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void setGameTime(long time) {
        this.gameTime = time;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    public void setClearWeatherTime(int time) {
        this.clearWeatherTime = time;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    public void setRainTime(int time) {
        this.rainTime = time;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    public void setThunderTime(int time) {
        this.thunderTime = time;
    }

    public void setWanderingTraderId(UUID id) {
        this.wanderingTraderId = id;
    }

    public void setWanderingTraderSpawnDelay(int delay) {
        this.wanderingTraderSpawnDelay = delay;
    }

    public void setWanderingTraderSpawnChance(int chance) {
        this.wanderingTraderSpawnChance = chance;
    }

    public TimerQueue<MinecraftServer> getScheduledEvents() {
        return scheduledEvents;
    }
}
