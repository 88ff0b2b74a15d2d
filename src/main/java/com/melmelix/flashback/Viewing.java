package com.melmelix.flashback;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * A player who is only <em>looking</em> into the flashback, without a session.
 *
 * <p>Where they came from is recorded before they are moved, and leaving puts them back there, or at
 * the overworld spawn when that place can't be used.</p>
 */
public final class Viewing
{
    private static final String PERSISTED = "PlayerPersisted";
    /**
     * The record sits under this key inside the PERSISTED compound of the player's persistent
     * data.
     */
    private static final String KEY = "melmelix_fb_viewing";

    private Viewing()
    {
    }

    /**
     * Who is currently viewing. Kept in memory alongside the NBT record, which survives a logout.
     */
    private static final Set<UUID> VISITING = ConcurrentHashMap.newKeySet();

    /** Whether this player is currently viewing the flashback. */
    public static boolean visiting(final ServerPlayer p)
    {
        // Either source counts. A player with only the NBT record, such as one just loaded after a
        // logout, still reads as viewing.
        return p != null && (VISITING.contains(p.getUUID()) || record(p) != null);
    }

    /** Take them in, and write down where to bring them back to before moving them. */
    public static boolean start(final ServerPlayer p, final FlashbackLayout.Area area, final int slot,
                                final Vec3 local, final float yaw)
    {
        final ServerLevel fb = p == null ? null : p.server.getLevel(Flashback.KEY);

        // Refused without a loaded flashback level, when already inside it, or while in a session.
        if (fb == null || Flashback.isLevel(p.level()) || Sessions.of(p) != null)
        {
            return false;
        }

        final CompoundTag r = new CompoundTag();
        r.putString("dim", p.level().dimension().location().toString());
        r.putDouble("x", p.getX());
        r.putDouble("y", p.getY());
        r.putDouble("z", p.getZ());
        r.putFloat("yaw", p.getYRot());

        // getCompound hands back a fresh empty tag when the key is absent, so it has to be put
        // back for the write to stick.
        final CompoundTag persisted = p.getPersistentData().getCompound(PERSISTED);
        persisted.put(KEY, r);
        p.getPersistentData().put(PERSISTED, persisted);

        // Load the destination before we send them anywhere.
        final Vec3 at = FlashbackLayout.world(area, slot, local.x, local.y, local.z);
        final ServerPlayer watcher = p;

        Sessions.preload(fb, at);

        // Dismount first so the mount is left behind rather than following them across dimensions.
        watcher.stopRiding();

        VISITING.add(p.getUUID());
        Sessions.carry(watcher, fb, at, yaw, 0);

        // If the carry did not land them in the flashback, end() clears the record and the set.
        // Since they are not in the level, end() does not move them.
        if (!Flashback.isLevel(p.level()))
        {
            end(p);
            return false;
        }
        return true;
    }

    /** Local to world, for a given area and slot. */
    public static Vec3 world(final FlashbackLayout.Area area, final int slot, final double lx,
                             final double y, final double lz)
    {
        return FlashbackLayout.world(area, slot, lx, y, lz);
    }

    /** Stop viewing and return the player to where they were. */
    public static void end(final ServerPlayer p)
    {
        if (p == null)
        {
            return;
        }

        VISITING.remove(p.getUUID());

        // Read before the key is removed just below; after that, record() would return null.
        final CompoundTag r = record(p);

        final CompoundTag persisted = p.getPersistentData().getCompound(PERSISTED);
        persisted.remove(KEY);
        p.getPersistentData().put(PERSISTED, persisted);

        // No move unless there was a record and they are still in the flashback.
        if (r == null || !Flashback.isLevel(p.level()))
        {
            return; // they were not here; there is nothing to return
        }

        ServerLevel to = null;
        final ResourceLocation id = ResourceLocation.tryParse(r.getString("dim"));

        if (id != null)
        {
            to = p.server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        }

        final float yaw = r.getFloat("yaw");
        final Vec3 at;

        // Also taken when the stored id won't parse or names a dimension that isn't loaded.
        if (to == null || Flashback.isLevel(to))
        {
            // Unknown dimension or the flashback itself: fall back to the overworld spawn.
            to = p.server.overworld();
            final BlockPos s = to.getSharedSpawnPos();
            // +0.5 centres them on the spawn block.
            at = new Vec3(s.getX() + 0.5, s.getY(), s.getZ() + 0.5);
        }
        else
        {
            at = Stash.safeSpot(to, new Vec3(r.getDouble("x"), r.getDouble("y"), r.getDouble("z")));
        }
        Sessions.carry(p, to, at, yaw, 0);
    }

    /**
     * Settle a viewing record left over at login.
     * Returns true if the player had such a record.
     */
    static boolean settleLogin(final ServerPlayer p)
    {
        if (record(p) == null)
        {
            return false;
        }

        if (Flashback.isLevel(p.level()))
        {
            // Still in the flashback: send them back.
            end(p);
        }
        else
        {
            VISITING.remove(p.getUUID());

            // Not in the flashback, so the record is stale.
            final CompoundTag persisted = p.getPersistentData().getCompound(PERSISTED);
            persisted.remove(KEY);
            p.getPersistentData().put(PERSISTED, persisted);
        }
        return true;
    }

    private static CompoundTag record(final ServerPlayer p)
    {
        final CompoundTag persisted = p.getPersistentData().getCompound(PERSISTED);
        // 10 is the NBT type id for a compound tag.
        return persisted.contains(KEY, 10) ? persisted.getCompound(KEY) : null;
    }
}
