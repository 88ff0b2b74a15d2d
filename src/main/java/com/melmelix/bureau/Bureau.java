package com.melmelix.bureau;

import com.melmelix.MelmeLixMod;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Identity and the carrying-flag for The Temporal Bureau dimension. This class holds the dimension key and a tiny "this entity is
 * being carried by us" set; the visiting and presence logic live in {@link BureauAccess}.
 *
 * <p><b>Carried by us.</b> Every legitimate cross-dimension move goes through {@link #carrying(Entity, Runnable)}, which marks the
 * entity for exactly the duration of the move.
 */
public final class Bureau {
    private Bureau() {}

    /**
     * Path part of the dimension key below; changing it changes the key that saved data and
     * lookups use.
     */
    public static final String ID = "temporal_bureau";

    /** The Bureau's own dimension. */
    public static final ResourceKey<Level> KEY = ResourceKey.create(Registries.DIMENSION, MelmeLixMod.id(ID));

    /** Entities currently being carried across the boundary by us. */
    private static final Set<UUID> MOVING = ConcurrentHashMap.newKeySet();

    /**
     * Null-tolerant; any level other than the Bureau's dimension key, including a null one,
     * answers false.
     */
    public static boolean isLevel(Level level) { return level != null && level.dimension().equals(KEY); }
    public static boolean isLevel(ResourceKey<Level> dim) { return KEY.equals(dim); }

    /** True while {@code e} is being carried through a legitimate inter-dimension move. */
    public static boolean carrying(Entity e) { return e != null && MOVING.contains(e.getUUID()); }

    /** Move {@code e} across the dimension boundary with the carrying flag set, then clear it. */
    public static void carrying(Entity e, Runnable move) {
        MOVING.add(e.getUUID());
        // The finally clears the flag even when the move throws, so a failed teleport never leaves
        // the entity marked as carried. The flag is keyed by UUID, so a nested call for the same
        // entity clears it when the inner move ends.
        try { move.run(); } finally { MOVING.remove(e.getUUID()); }
    }

    /**
     * Whether a player may stay in the Bureau without being a guest: administrators, creative and spectator players. An ordinary
     * player is returned to their previous world when the tick watcher sees them.
     */
    public static boolean mayStay(Player p) {
        // Permission level 2 or higher counts, as do creative and spectator mode; a null player
        // may never stay.
        return p != null && (p.hasPermissions(2) || p.isCreative() || p.isSpectator());
    }
}
