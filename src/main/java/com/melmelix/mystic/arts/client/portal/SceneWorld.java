package com.melmelix.mystic.arts.client.portal;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Stand-in client levels for dimensions other than the one the player is in,
 * so scenes have a level to paint into. Their day time, game time and weather
 * are set by hand on every request.
 */
final class SceneWorld {
    /**
     * Both maps and the owner are static and are not synchronized, so they are only touched from
     * the thread that calls level, broken and clear.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Stand-in levels per foreign dimension. A dimension whose level could
     *  not be built goes into {@code BROKEN} and is not tried again until the
     *  connection changes. */
    private static final java.util.Map<ResourceKey<Level>, ClientLevel> SHADOWS = new java.util.HashMap<>();
    private static final java.util.Set<ResourceKey<Level>> BROKEN = new java.util.HashSet<>();
    private static net.minecraft.client.multiplayer.ClientPacketListener owner;

    /** Shared camera for scene rendering. */
    static final Cam CAMERA = new Cam();
    static final class Cam extends Camera {
        /**
         * Exposes Camera's protected position and rotation setters so scene code can place the
         * shared camera.
         */
        void put(Vec3 at, float yaw, float pitch) { setPosition(at); setRotation(yaw, pitch); }
    }

    private SceneWorld() {}

    /**
     * The level scenes paint into for {@code dim}: the client's own level when
     * it is already in {@code dim}, otherwise a stand-in set to
     * {@code dayTime} and the given weather levels. Null when there is no
     * level, no connection or no dimension, or when no stand-in could be built.
     */
    static ClientLevel level(ResourceKey<Level> dim, String dimType, long dayTime, float rain, float thunder) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        ClientLevel real = mc.level;
        net.minecraft.client.multiplayer.ClientPacketListener conn = mc.getConnection();
        if (real == null || conn == null || dim == null) return null;
        if (real.dimension().equals(dim)) return real;
        // This is an identity comparison. Any new listener object, even for the same server,
        // clears every cached level and broken mark.
        if (conn != owner) {
            // New connection: forget what was built for the old one.
            clear();
            owner = conn;
        }
        // Dimensions that failed before are not rebuilt on every frame.
        if (BROKEN.contains(dim)) return null;
        ClientLevel shadow = SHADOWS.get(dim);
        if (shadow == null) {
            try {
                // dimType must name a registered dimension type. An unparsable or unknown name
                // marks the dimension broken without logging.
                net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(dimType);
                if (id == null) { BROKEN.add(dim); return null; }
                Holder<net.minecraft.world.level.dimension.DimensionType> type =
                        real.registryAccess().registryOrThrow(Registries.DIMENSION_TYPE)
                                .getHolder(ResourceKey.create(Registries.DIMENSION_TYPE, id)).orElse(null);
                if (type == null) { BROKEN.add(dim); return null; }
                ClientLevel.ClientLevelData data = new ClientLevel.ClientLevelData(
                        real.getDifficulty(), real.getLevelData().isHardcore(), false);
                // The view and simulation distances are kept minimal because the level only serves
                // as a sky and time source.
                shadow = new ClientLevel(conn, data, dim, type,
                        2, 2, // view and simulation distance
                        mc::getProfiler, mc.levelRenderer, false, 0L);
                SHADOWS.put(dim, shadow);
            } catch (RuntimeException | LinkageError e) {
                // Remembered as broken, so the failure is logged once per dimension.
                BROKEN.add(dim);
                LOGGER.warn("Infinity Bound: no stand-in level for {}'s sky; the plain sky is drawn through portals", dim.location(), e);
                return null;
            }
        }
        try {
            shadow.getLevelData().setDayTime(dayTime);
            shadow.getLevelData().setGameTime(real.getGameTime());
            shadow.setRainLevel(rain);
            shadow.setThunderLevel(thunder);
            shadow.setRainLevel(rain);
            shadow.setThunderLevel(thunder);
        } catch (RuntimeException ignored) { /* keep the shadow even if the update failed */ }
        return shadow;
    }

    /** Marks {@code dim} as unusable and drops its stand-in. */
    static void broken(ResourceKey<Level> dim) {
        // Once marked, the dimension stays unusable until clear runs or the connection changes.
        if (dim != null) { BROKEN.add(dim); SHADOWS.remove(dim); }
    }

    /** Forgets all stand-ins, broken marks and the owning connection. */
    static void clear() {
        SHADOWS.clear();
        BROKEN.clear();
        owner = null;
    }
}
