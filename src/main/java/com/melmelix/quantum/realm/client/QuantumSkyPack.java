package com.melmelix.quantum.realm.client;

import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.realm.QuantumRealm;

import java.util.OptionalLong;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side state for shader packs in the Quantum Realm: tracks each tick whether the local
 * client is in the realm, builds a night copy of a dimension type and supplies the realm's
 * sky colour.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class QuantumSkyPack {

    private QuantumSkyPack() {}

    /** Fixed time of day used for the night copy. */
    private static final long NIGHT = 18000L;

    /** In the realm and {@link ShaderCompat#dimensionCopyOk()} allows the night copy. */
    public static volatile boolean night;
    /** In the realm at all. */
    public static volatile boolean inRealm;

    private static DimensionType cachedBase;
    private static DimensionType cached;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Both flags are recomputed every client tick and are cleared when no level is loaded.
        boolean in = mc.level != null && QuantumRealm.isLevel(mc.level);
        inRealm = in;
        // The fields are volatile because they are written on the client tick and read from other
        // code paths.
        night = in && ShaderCompat.dimensionCopyOk();
    }

    /** A copy of {@code base} with its time fixed at night, rebuilt only when {@code base} is a
     *  different instance. Returns {@code base} when it is null or already fixed at night. */
    public static DimensionType atNight(DimensionType base) {
        // A type already fixed at night is returned as it is, so atNight is idempotent and builds
        // no copy.
        if (base == null || (base.fixedTime().isPresent() && base.fixedTime().getAsLong() == NIGHT)) return base;
        DimensionType c = cached;
        // The cache keys on instance identity, not equality, so an equal but new base builds a new
        // copy; it holds only one entry.
        if (base != cachedBase || c == null) {
            // Every field except the fixed time is copied from base.
            c = new DimensionType(OptionalLong.of(NIGHT), base.hasSkyLight(), base.hasCeiling(),
                base.ultraWarm(), base.natural(), base.coordinateScale(), base.bedWorks(),
                base.respawnAnchorWorks(), base.minY(), base.height(), base.logicalHeight(),
                base.infiniburn(), base.effectsLocation(), base.ambientLight(), base.monsterSettings());
            cached = c;
            cachedBase = base;
        }
        return c;
    }

    /**
     * The realm's current sky colour from {@link QuantumSky#skyColour()}, or {@code null}
     * outside the realm or when it cannot be read.
     */
    public static Vec3 skyColour() {
        // This reads the tick-updated flag, so for up to a tick after leaving the realm it can
        // still return a colour.
        if (!inRealm) return null;
        try {
            float[] c = QuantumSky.skyColour();
            // Only the first three channels are used.
            return new Vec3(c[0], c[1], c[2]);
        } catch (RuntimeException e) {
            return null;
        }
    }

}
