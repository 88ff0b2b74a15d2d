package com.melmelix.helicarrier.world;

import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.setpiece.SetVehicleEntity;
import com.melmelix.setpiece.SetVehicleKind;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Parked vehicles on the hub: jets, helicopters, VTOLs and strike planes on the
 * flight deck and the hangar deck, plus the home helicopter on the heli pad.
 */
public final class HubParking {

    /** Use key of the helicopter parked on the heli pad. */
    public static final String HOME_KEY = "hub_heli_home";

    private HubParking() {
    }

    /** A parking spot: (kind, x, deck height, z, nose yaw). */
    private record Spot(SetVehicleKind kind, double x, double y, double z, float yaw) {
    }

    // Deck heights: flight deck 160, hangar deck 147.
    private static final float BOW = -90f;
    private static final float PORT_BOW = -135f;
    /**
     * Flight deck at y 160 and hangar deck at 147.
     */
    private static final double DECK = 160, HANGAR = 147;
    /**
     * Each spot is spawned only by the chunk holding its x and z, so every vehicle is created once
     * while its chunk generates.
     */
    private static final Spot[] SPOTS = {
            // Flight deck: a row of jets along z=17.5, parked at an angle.
            new Spot(SetVehicleKind.HUB_JET, -77.5, DECK, 17.5, PORT_BOW),
            new Spot(SetVehicleKind.HUB_JET, -61.5, DECK, 17.5, PORT_BOW),
            new Spot(SetVehicleKind.HUB_JET, -45.5, DECK, 17.5, PORT_BOW),
            new Spot(SetVehicleKind.HUB_JET, 40.5, DECK, 17.5, PORT_BOW),
            new Spot(SetVehicleKind.HUB_JET, 56.5, DECK, 17.5, PORT_BOW),
            new Spot(SetVehicleKind.HUB_JET, 72.5, DECK, 17.5, PORT_BOW),
            new Spot(SetVehicleKind.HUB_JET, 88.5, DECK, 17.5, PORT_BOW),
            new Spot(SetVehicleKind.HUB_JET, 104.5, DECK, 17.5, PORT_BOW),
            // Flight deck: the rest, noses toward the bow.
            new Spot(SetVehicleKind.HUB_JET, 100.5, DECK, -23.5, BOW),
            new Spot(SetVehicleKind.HUB_JET, 100.5, DECK, -13.5, BOW),
            new Spot(SetVehicleKind.HUB_JET, 120.5, DECK, 12.5, BOW),
            new Spot(SetVehicleKind.HUB_JET, 134.5, DECK, 6.5, BOW),
            new Spot(SetVehicleKind.HUB_HELI, -130.5, DECK, 22.5, BOW),
            new Spot(SetVehicleKind.HUB_HELI, -130.5, DECK, -21.5, BOW),
            new Spot(SetVehicleKind.HUB_HELI, -109.5, DECK, -23.5, BOW),
            new Spot(SetVehicleKind.HUB_VTOL, -15.5, DECK, 16.5, BOW),
            new Spot(SetVehicleKind.HUB_VTOL, 16.5, DECK, 16.5, BOW),
            // Hangar deck, noses toward the bow.
            new Spot(SetVehicleKind.HUB_VTOL, -107.5, HANGAR, -13.5, BOW),
            new Spot(SetVehicleKind.HUB_VTOL, -107.5, HANGAR, 14.5, BOW),
            new Spot(SetVehicleKind.HUB_VTOL, -83.5, HANGAR, -13.5, BOW),
            new Spot(SetVehicleKind.HUB_VTOL, -83.5, HANGAR, 14.5, BOW),
            new Spot(SetVehicleKind.HUB_STRIKE, -23.5, HANGAR, -15.5, BOW),
            new Spot(SetVehicleKind.HUB_STRIKE, -23.5, HANGAR, 16.5, BOW),
            new Spot(SetVehicleKind.HUB_JET, -127.5, HANGAR, -11.5, BOW),
            new Spot(SetVehicleKind.HUB_JET, -127.5, HANGAR, 12.5, BOW),
            new Spot(SetVehicleKind.HUB_JET, -59.5, HANGAR, -18.5, BOW),
            new Spot(SetVehicleKind.HUB_JET, -59.5, HANGAR, 19.5, BOW)
    };

    /** Spawns the vehicles whose spots lie in this chunk, skipping spots already occupied. */
    public static void populate(WorldGenLevel level, ChunkPos chunk) {
        var server = level.getLevel();
        for (Spot s : SPOTS) {
            // Skipped when any set vehicle already lies within 1.5 blocks, so regenerating a chunk
            // does not double-park.
            if (inChunk(chunk, s.x, s.z) && free(level, s.x, s.y, s.z)) {
                // Deck vehicles get an empty use key; only the home helicopter gets HOME_KEY.
                level.addFreshEntity(SetVehicleEntity.create(server, s.kind, new Vec3(s.x, s.y, s.z), s.yaw, ""));
            }
        }
        // The home helicopter on the heli pad.
        Vec3 pad = Helicarrier.HELI_PAD;
        // The home helicopter is found by use key within 4 blocks of the pad, so one moved farther
        // away no longer counts.
        if (inChunk(chunk, pad.x, pad.z) && homeHeli(level, pad) == null) {
            level.addFreshEntity(SetVehicleEntity.create(server, SetVehicleKind.HUB_HELI, pad, BOW, HOME_KEY));
        }
    }

    /** Respawns the home helicopter when its pad is entity-ticking and it is missing. */
    static void keepHomeHeli(ServerLevel level) {
        Vec3 pad = Helicarrier.HELI_PAD;
        // Only in entity-ticking chunks, so the check never spawns into an unloaded or frozen
        // area.
        if (!level.isPositionEntityTicking(BlockPos.containing(pad)) || homeHeli(level, pad) != null) return;
        SetVehicleEntity.spawn(level, SetVehicleKind.HUB_HELI, pad, BOW, HOME_KEY);
    }

    private static SetVehicleEntity homeHeli(LevelAccessor level, Vec3 pad) {
        return level.getEntitiesOfClass(SetVehicleEntity.class,
                new AABB(pad, pad).inflate(4.0), v -> HOME_KEY.equals(v.useKey())
        ).stream().findFirst().orElse(null);
    }

    private static boolean free(LevelAccessor level, double x, double y, double z) {
        Vec3 at = new Vec3(x, y, z);
        return level.getEntitiesOfClass(SetVehicleEntity.class,
                new AABB(at, at).inflate(1.5)).isEmpty();
    }

    private static boolean inChunk(ChunkPos chunk, double x, double z) {
        // Floor before the shift keeps negative coordinates right: x -0.5 gives -1, which is chunk
        // -1.
        return (int) Math.floor(x) >> 4 == chunk.x && (int) Math.floor(z) >> 4 == chunk.z;
    }
}
