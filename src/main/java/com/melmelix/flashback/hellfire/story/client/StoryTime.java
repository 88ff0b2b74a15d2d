package com.melmelix.flashback.hellfire.story.client;

import com.melmelix.client.ShaderCompat;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.hellfire.finale.client.FinaleSky;
import com.melmelix.flashback.hellfire.story.StoryNet;

import java.util.OptionalLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Scene time: the time of day the sky should show in the story area, and the storm weather held there.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class StoryTime
{
    private StoryTime()
    {
    }

    /**
     * The time the sky should currently hold, or negative when the story asserts none.
     */
    public static volatile long shown = -1;

    /** Last dimension we overrode, so the modified copy is built once rather than per call. */
    private static DimensionType cachedBase;

    /** The copy built from {@link #cachedBase}. */
    private static DimensionType cached;

    /** The time baked into {@link #cached}. */
    private static long cachedAt = -1;

    /** Level state we had before the storm overrode it, so clearing it gives back the player's weather. */
    private static float rainWas = Float.NaN;

    /** Companion of {@link #rainWas}. */
    private static float thunderWas = Float.NaN;

    /**
     * The Minecraft time of day a mood shows.
     */
    static long timeFor(int mood)
    {
        return switch (mood)
        {
            // Values are ticks of the 24000 tick Minecraft day.
            case 1  -> 12900; // orange, leaning
            case 3  -> 500;   // morning
            case 5  -> 11500; // low gold
            default -> 18000; // midnight: stars
        };
    }

    /**
     * A copy of {@code base} with its fixed time set to {@code time}, or {@code base} itself when it is null or
     * already fixed at that time. The last copy is cached.
     */
    public static DimensionType at(DimensionType base, long time)
    {
        // When the time already matches, no copy is made, so the caller gets base itself back.
        if (base == null || (base.fixedTime().isPresent() && base.fixedTime().getAsLong() == time))
        {
            return base;
        }
        // The cache holds a single entry and compares the base by identity, so alternating bases
        // or times rebuild the copy each call.
        if (base != cachedBase || time != cachedAt || cached == null)
        {
            cached = new DimensionType(OptionalLong.of(time), base.hasSkyLight(), base.hasCeiling(),
                                       base.ultraWarm(), base.natural(), base.coordinateScale(), base.bedWorks(),
                                       base.respawnAnchorWorks(), base.minY(), base.height(), base.logicalHeight(),
                                       base.infiniburn(), base.effectsLocation(), base.ambientLight(),
                                       base.monsterSettings());
            cachedBase = base;
            cachedAt = time;
        }
        return cached;
    }

    /**
     * Whether the camera is in the story area of a flashback level.
     *
     * @return whether scene time applies now
     */
    static boolean inSet(Minecraft mc)
    {
        boolean connected = mc.level != null && Flashback.isLevel(mc.level);
        if (!connected || mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null)
        {
            return false;
        }
        Vec3 c = mc.gameRenderer.getMainCamera().getPosition();
        if (FlashbackLayout.areaAt((int) Math.floor(c.x), (int) Math.floor(c.z)) != FlashbackLayout.Area.HF_STORY)
        {
            return false;
        }
        return true;
    }

    /**
     * Per tick: publish the scene time and hold or restore the storm weather.
     */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event)
    {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;

        // Scene time is published only when the shader compatibility check allows the dimension
        // copy; otherwise shown stays -1 and the mood reads as 0.
        boolean inSet = inSet(mc) && ShaderCompat.dimensionCopyOk();
        int mood = inSet ? StorySky.mood() : 0;
        // While the finale is on, the finale decides the time from the raw server mood.
        shown = inSet ? (FinaleSky.on() ? FinaleSky.time(StoryNet.clientMood) : timeFor(mood)) : -1;

        // Only touch the level's weather while the storm is the mood, and give the previous weather back after.
        if (level == null)
        {
            // With no level, any saved weather is discarded, since there is nothing to restore it
            // to.
            rainWas = Float.NaN;
            thunderWas = Float.NaN;
            return;
        }
        if (inSet && mood == 4)
        {
            // The player's weather is saved only once, on entering the storm; later ticks
            // overwrite the level's weather, so saving again would record the forced values.
            if (Float.isNaN(rainWas))
            {
                rainWas = level.getRainLevel(1.0f);
                thunderWas = level.getThunderLevel(1.0f);
            }
            // Rain and thunder are set again every tick, so whatever else changes the level's
            // weather, the forced values are put back.
            level.setRainLevel(1.0f);
            level.setThunderLevel(0.9f);
        }
        else if (!Float.isNaN(rainWas))
        {
            level.setRainLevel(rainWas);
            level.setThunderLevel(thunderWas);
            // Clearing to NaN marks that nothing is saved, so the next storm saves the weather
            // afresh.
            rainWas = thunderWas = Float.NaN;
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event)
    {
        shown = -1;
        // The saved weather belonged to the old level and is never restored into a new one.
        rainWas = thunderWas = Float.NaN;
    }
}
