package com.melmelix.client;

import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;

import java.util.EnumMap;
import java.util.Map;
import java.util.OptionalLong;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Per-area sky time and colour for the flashback level, chosen by the area the
 * camera stands in.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class PackSky {

    private PackSky() {}

    /** What the sky shows in one area: a fixed time (or -1 for none) and a colour. */
    public record Look(long time, float[] sky) {}

    /** The areas that have their own look. */
    private static final Map<FlashbackLayout.Area, Look> AREAS =
            new EnumMap<>(FlashbackLayout.Area.class);

    static {
        // A time of -1 means the area keeps the normal day cycle and only its colour changes.
        AREAS.put(FlashbackLayout.Area.WATCHER_REALM,
                new Look(18_000, new float[]{0.090F, 0.055F, 0.210F}));
        AREAS.put(FlashbackLayout.Area.DEAD_EARTH,
                new Look(-1, new float[]{0.300F, 0.255F, 0.230F}));
        AREAS.put(FlashbackLayout.Area.ANCESTRAL,
                new Look(13_000, new float[]{0.200F, 0.155F, 0.390F}));
    }

    /** Sets an area's look. */
    public static synchronized void area(
            FlashbackLayout.Area area, long time, float[] sky) {
        // The array is stored as given, so later changes to it change the look.
        AREAS.put(area, new Look(time, sky));
    }

    /** The sky colour for the camera's area, or {@code null} if it has none. */
    public static volatile Vec3 sky = null;

    /** The fixed time for the camera's area, or {@code -1} if none applies. */
    public static volatile long time = -1;

    private static DimensionType cachedBase;
    private static DimensionType cached;
    private static long cachedAt = -1;

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Look look = null;
        if (mc.level != null && Flashback.isLevel(mc.level) && mc.gameRenderer != null
                && mc.gameRenderer.getMainCamera() != null) {
            Vec3 c = mc.gameRenderer.getMainCamera().getPosition();
            // Floored so that negative coordinates map to the right block column.
            FlashbackLayout.Area area = FlashbackLayout.areaAt((int) Math.floor(c.x), (int) Math.floor(c.z));
            if (area != null) {
                // Same lock as area(), because the map may be written from another thread.
                synchronized (PackSky.class) {
                    look = AREAS.get(area);
                }
            }
        }
        float[] s = look == null ? null : look.sky();
        Vec3 was = sky;
        // Reuse the previous vector when the colour is unchanged.
        sky = s == null ? null
                : was != null && was.x == s[0] && was.y == s[1] && was.z == s[2] ? was : new Vec3(s[0], s[1], s[2]);
        // Fixed time is only published when ShaderCompat allows dimension copies; otherwise it is
        // -1.
        time = look != null && look.time() >= 0L && ShaderCompat.dimensionCopyOk() ? look.time() : -1L;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Cleared so that the next level does not start with this area's sky.
        time = -1;
        sky = null;
    }

    /**
     * A copy of {@code base} with its fixed time set to {@code t}, or {@code base}
     * itself if it is null or already fixed at {@code t}.
     *
     * <p>The last copy is cached, so the same base and time return the same instance.</p>
     */
    public static synchronized DimensionType at(DimensionType base, long t) {
        // Returning base here avoids a copy when nothing would change.
        if (base == null || (base.fixedTime().isPresent() && base.fixedTime().getAsLong() == t)) {
            return base;
        }
        // Base is compared by identity, so an equal but different instance builds a new copy.
        if (base != cachedBase || t != cachedAt || cached == null) {
            // Every field except the fixed time is copied from base.
            cached = new DimensionType(OptionalLong.of(t), base.hasSkyLight(), base.hasCeiling(),
                    base.ultraWarm(), base.natural(), base.coordinateScale(), base.bedWorks(),
                    base.respawnAnchorWorks(), base.minY(), base.height(), base.logicalHeight(),
                    base.infiniburn(), base.effectsLocation(), base.ambientLight(),
                    base.monsterSettings());
            cachedBase = base;
            cachedAt = t;
        }
        return cached;
    }
}
