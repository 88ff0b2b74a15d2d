package com.melmelix.flashback.sets.hydra;

/**
 * Parked jets in the Fortress set's plane spots: static props that cannot be
 * boarded. A spot whose jet still exists is skipped, so repeated calls do not
 * spawn doubles.
 */
public final class HangarProps {

    private HangarProps() {}

    /**
     * Weakly keyed, so an entry goes away once its session is no longer referenced elsewhere.
     */
    private static final java.util.Map<com.melmelix.flashback.StorySession,
            java.util.UUID[]> PLANES = new java.util.WeakHashMap<>();

    /** Once per second of game time: put a jet in each parked-plane spot that
     *  has none and whose position is entity-ticking. */
    public static void ensure(com.melmelix.flashback.StorySession s) {
        net.minecraft.server.level.ServerLevel level = s.level();
        if (level == null || s.area()
                != com.melmelix.flashback.FlashbackLayout.Area.FORTRESS
                || level.getGameTime() % 20L != 7L) return;
        net.minecraft.world.phys.Vec3[] spots =
                com.melmelix.flashback.sets.hydra.HydraSpots.PARKED_PLANES;
        java.util.UUID[] ids = PLANES.computeIfAbsent(s, k -> new java.util.UUID[spots.length]);
        // Both bounds are checked because the id array keeps the length it got when first made for
        // this session.
        for (int i = 0; i < spots.length && i < ids.length; i++) {
            // A spot is skipped while its recorded jet can still be looked up; an unknown or
            // missing id spawns a new one.
            if (ids[i] != null && level.getEntity(ids[i]) != null) continue;
            net.minecraft.world.phys.Vec3 at = s.at(
                    com.melmelix.flashback.FlashbackLayout.Area.FORTRESS,
                    spots[i].x, spots[i].y, spots[i].z);
            // Spots that are not entity-ticking are retried on a later pass.
            if (!level.isPositionEntityTicking(net.minecraft.core.BlockPos.containing(at))) continue;
            // Spots without a listed yaw fall back to 180 degrees.
            float yaw = i < com.melmelix.flashback.sets.hydra.HydraSpots.PARKED_PLANE_YAWS.length
                    ? com.melmelix.flashback.sets.hydra.HydraSpots.PARKED_PLANE_YAWS[i]
                    : 180.0F;
            var jet = com.melmelix.setpiece.SetVehicleEntity.create(
                    level, com.melmelix.setpiece.SetVehicleKind.HYDRA_JET, at, yaw, "");
            jet.setState(1);
            jet.setBoardable(false);  // prop, not vehicle
            s.spawn(jet);
            // The id is kept only after spawning, so the next pass can see whether this jet still
            // exists.
            ids[i] = jet.getUUID();
        }
    }
}
