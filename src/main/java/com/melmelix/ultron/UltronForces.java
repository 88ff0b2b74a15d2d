package com.melmelix.ultron;

import com.melmelix.world.wakanda.SafeSpawn;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Spawning, counting and clearing of the three Ultron unit types. Every unit
 * carries an encounter tag so a whole group can be found, counted, and
 * dismissed in one call.
 */
public final class UltronForces {

    /** Encounter tag for plain open-world squads. */
    public static final String PREY = "ib_ultron_prey";

    /**
     * Kind ids; wreck treats any other value as BOT.
     */
    public static final int BOT = 0, DRONE = 1, HEAVY = 2;

    private UltronForces() {}

    private static <T extends UltronUnitEntity> T make(ServerLevel level, EntityType<T> type,
                                                       Vec3 at, float yaw, String encounter) {
        T e = type.create(level);
        // create can return null; the callers pass that null on.
        if (e == null) return null;
        e.moveTo(at.x, at.y, at.z, yaw, 0);
        // Body and head are set to the yaw too, so the unit does not turn to a default facing on
        // its first tick.
        e.yBodyRot = yaw;
        e.yHeadRot = yaw;
        // A null encounter becomes empty so the equals test in of never meets a null tag.
        e.encounter = encounter == null ? "" : encounter;
        level.addFreshEntity(e);
        return e;
    }

    /** Spawn one soldier at an exact spot. */
    public static UltronBotEntity bot(ServerLevel level, Vec3 at, float yaw, String encounter) {
        return make(level, UltronRegistry.BOT.get(), at, yaw, encounter);
    }

    /** Spawn one drone at an exact spot. */
    public static UltronDroneEntity drone(ServerLevel level, Vec3 at, float yaw, String encounter) {
        return make(level, UltronRegistry.DRONE.get(), at, yaw, encounter);
    }

    /** Spawn one heavy at an exact spot. */
    public static UltronHeavyEntity heavy(ServerLevel level, Vec3 at, float yaw, String encounter) {
        return make(level, UltronRegistry.HEAVY.get(), at, yaw, encounter);
    }

    /** Raise a mixed squad around a point via {@link SafeSpawn}. */
    public static List<Mob> squad(ServerLevel level, Vec3 at, double spread,
                                  int bots, int drones, int heavies, String encounter) {
        return SafeSpawn.squad(level, at, spread, bots, drones, heavies, encounter);
    }

    /** Spawn a unit of the given kind as an inert wreck. */
    public static Mob wreck(ServerLevel level, Vec3 at, float yaw, int kind, String encounter) {
        // Any kind other than DRONE or HEAVY spawns a bot.
        UltronUnitEntity e = kind == DRONE ? drone(level, at, yaw, encounter)
                : kind == HEAVY ? heavy(level, at, yaw, encounter)
                : bot(level, at, yaw, encounter);
        // A failed spawn returns null without marking anything.
        if (e != null) e.setWreck();
        return e;
    }

    /** Toggle hold-fire on an Ultron unit or on Ultron Prime. */
    public static void passive(Mob unit, boolean on) {
        if (unit instanceof UltronUnitEntity u) u.setPassive(on);
        else if (unit instanceof UltronPrimeEntity p) p.passive = on;
    }

    private static List<UltronUnitEntity> of(ServerLevel level, String encounter) {
        // Scans every loaded entity in the level, so the cost grows with the whole level, not with
        // the group size.
        List<UltronUnitEntity> out = new ArrayList<>();
        for (Entity e : level.getAllEntities())
            if (e instanceof UltronUnitEntity u && u.encounter.equals(encounter)) out.add(u);
        return out;
    }

    /** Living, non-wrecked units in an encounter. */
    public static int alive(ServerLevel level, String encounter) {
        int n = 0;
        // Wrecks share the tag but are not counted, so an encounter can read zero while wrecks
        // remain.
        for (UltronUnitEntity u : of(level, encounter)) if (u.isAlive() && !u.wreck()) n++;
        return n;
    }

    /** Despawn every unit of an encounter. */
    public static void clear(ServerLevel level, String encounter) {
        // Collecting into a list first keeps discard from changing the entity set while it is
        // being iterated.
        for (UltronUnitEntity u : of(level, encounter)) u.discard();
    }
}
