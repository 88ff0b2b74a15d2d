package com.melmelix.watcher;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSetSpawnEvent;

import org.slf4j.Logger;

/**
 * Respawn points held by fights. While a fight holds a player, dying respawns them at the fight's
 * place instead of their own spawn point, and they keep their inventory and experience.
 *
 * The record lives under `PlayerPersisted` in the player's persistent data:
 *
 * - A fight holds the player by calling `hold`; the player's previous spawn point is recorded.
 * - While holding, any other spawn-point change is stored as the new return point instead of applied,
 *   and the fight keeps its hold.
 * - `release` restores the recorded spawn point and drops the record.
 * - On death while holding, the inventory and experience are put aside and given back on respawn
 *   (or at the next login).
 */
@EventBusSubscriber(modid = "melmelix")
public final class FightRespawn {
    private FightRespawn() {
    }

    private static final Logger LOG = LogUtils.getLogger();

    /** Player persistent-data key for the box this class stores its records in. */
    private static final String PERSISTED = "PlayerPersisted";
    /**
     * The hold record: the return point (dim, x, y, z, angle, forced, has) plus the fight's place
     * (hdim, hx, hy, hz, hyaw) and name.
     */
    private static final String KEY = "melmelix_fight_respawn";
    /**
     * Inventory and experience kept aside between a held death and the respawn or login.
     */
    private static final String KEEP = "melmelix_fight_keep";

    /** Players whose current `setRespawnPosition` is ours (so it is not re-based by the hold). */
    private static final Set<UUID> SETTING = ConcurrentHashMap.newKeySet();

    /** What to do when a held player of a given fight respawns, keyed by fight name. */
    private static final Map<String, Consumer<ServerPlayer>> ON_RESPAWN = new ConcurrentHashMap<>();

    /** See {@link #ON_RESPAWN}. */
    public static void onRespawn(String fight, Consumer<ServerPlayer> then) {
        ON_RESPAWN.put(fight, then);
    }

    /** The box inside the persistent data; an empty tag when absent. */
    private static CompoundTag persisted(ServerPlayer p) {
        // Always a live copy to edit and put back with persist; changes are only kept once persist
        // runs.
        return p.getPersistentData().getCompound(PERSISTED);
    }

    private static void persist(ServerPlayer p, CompoundTag t) {
        p.getPersistentData().put(PERSISTED, t);
    }

    private static CompoundTag record(ServerPlayer p) {
        CompoundTag t = persisted(p);
        return t.contains(KEY, Tag.TAG_COMPOUND) ? t.getCompound(KEY) : null;
    }

    public static boolean holding(ServerPlayer p) {
        return p != null && record(p) != null;
    }

    /** Which fight holds the player; empty when none. */
    public static String fight(ServerPlayer p) {
        CompoundTag r = p == null ? null : record(p);
        return r == null ? "" : r.getString("fight");
    }

    /**
     * Set a fight's return point, forced. The first hold records the player's own spawn point to give
     * back later; the fight and its place are updated on every hold.
     */
    public static void hold(ServerPlayer p, ResourceKey<Level> dim, BlockPos at, float yaw, String fight) {
        if (p == null || dim == null || at == null) {
            return;
        }
        CompoundTag t = persisted(p);
        CompoundTag r = t.contains(KEY, Tag.TAG_COMPOUND) ? t.getCompound(KEY) : null;
        // Only the first hold records the return point; later holds keep it and replace only the
        // fight and its place.
        if (r == null) {
            r = new CompoundTag();
            // What to hand back: the player's spawn point, if any.
            BlockPos was = p.getRespawnPosition();
            // With no spawn point, has is false and release passes a null position.
            r.putBoolean("has", was != null);
            r.putString("dim", p.getRespawnDimension().location().toString());
            if (was != null) {
                r.putInt("x", was.getX());
                r.putInt("y", was.getY());
                r.putInt("z", was.getZ());
            }
            r.putFloat("angle", p.getRespawnAngle());
            r.putBoolean("forced", p.isRespawnForced());
        }
        r.putString("fight", fight);
        r.putString("hdim", dim.location().toString());
        r.putInt("hx", at.getX());
        r.putInt("hy", at.getY());
        r.putInt("hz", at.getZ());
        r.putFloat("hyaw", yaw);
        t.put(KEY, r);
        persist(p, t);
        set(p, dim, at, yaw, true);
    }

    /** A respawn-point set of our own: flagged, because the re-basing hook must not answer us. */
    private static void set(ServerPlayer p, ResourceKey<Level> dim, BlockPos pos, float angle, boolean forced) {
        // The flag lets onSetSpawn let this call through; finally clears it even if the set
        // throws.
        SETTING.add(p.getUUID());
        try {
            p.setRespawnPosition(dim, pos, angle, forced, false);
        } finally {
            SETTING.remove(p.getUUID());
        }
    }

    /** Restore the recorded spawn point (the fight is over) and drop the record. */
    public static void release(ServerPlayer p) {
        CompoundTag r = p == null ? null : record(p);
        if (r == null) {
            return;
        }
        ResourceLocation id = ResourceLocation.tryParse(r.getString("dim"));
        // An unreadable dimension id falls back to the overworld.
        ResourceKey<Level> dim = id == null ? Level.OVERWORLD : ResourceKey.create(Registries.DIMENSION, id);
        BlockPos pos = r.getBoolean("has") ? new BlockPos(r.getInt("x"), r.getInt("y"), r.getInt("z")) : null;
        set(p, dim, pos, r.getFloat("angle"), r.getBoolean("forced"));
        CompoundTag t = persisted(p);
        // The record goes only after the spawn point is restored.
        t.remove(KEY);
        persist(p, t);
    }

    /** Hold the return point against every change but our own — see the class note. */
    @SubscribeEvent
    public static void onSetSpawn(PlayerSetSpawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || SETTING.contains(p.getUUID())) {
            return; // our own set goes through
        }
        CompoundTag t = persisted(p);
        if (!t.contains(KEY, Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag r = t.getCompound(KEY);
        BlockPos pos = event.getNewSpawn();
        // A set to the held place itself changes nothing.
        if (pos != null
                && event.getSpawnLevel().location().toString().equals(r.getString("hdim"))
                && pos.getX() == r.getInt("hx")
                && pos.getY() == r.getInt("hy")
                && pos.getZ() == r.getInt("hz")) {
            return;
        }
        // Re-base: what the player asked for becomes the new return, and the fight keeps its hold.
        r.putBoolean("has", pos != null);
        r.putString("dim", event.getSpawnLevel().location().toString());
        if (pos != null) {
            r.putInt("x", pos.getX());
            r.putInt("y", pos.getY());
            r.putInt("z", pos.getZ());
        }
        // The event gives no angle, so the return angle is reset to 0.
        r.putFloat("angle", 0F);
        r.putBoolean("forced", event.isForced());
        t.put(KEY, r);
        persist(p, t);
        // Cancelling keeps the fight's place as the actual spawn point.
        event.setCanceled(true);
    }

    /**
     * Put a held player's inventory and experience aside on death, so nothing drops. At LOWEST priority;
     * if saving fails, the belongings drop as usual.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Only players under a hold keep their belongings.
        if (!(event.getEntity() instanceof ServerPlayer p) || !holding(p)) {
            return;
        }
        try {
            CompoundTag keep = new CompoundTag();
            // Everything is saved before the inventory is cleared, so a failure anywhere leaves
            // the inventory to drop.
            keep.put("inv", p.getInventory().save(new ListTag()));
            keep.putInt("level", p.experienceLevel);
            keep.putInt("total", p.totalExperience);
            keep.putFloat("progress", p.experienceProgress);
            CompoundTag t = persisted(p);
            t.put(KEEP, keep);
            persist(p, t);
            p.getInventory().clearContent();
            // Experience is kept in the record, so it must not also drop as orbs.
            p.skipDropExperience();
        } catch (RuntimeException e) {
            LOG.error("Infinity Bound: couldn't keep a fight death's belongings aside (they drop as usual)", e);
        }
    }

    /** Give back what {@link #onDeath} kept. The record is removed first, so nothing doubles. */
    private static void giveBack(ServerPlayer p) {
        CompoundTag t = persisted(p);
        if (!t.contains(KEEP, Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag keep = t.getCompound(KEEP);
        // The record is removed and saved before any item is restored, so a second call finds
        // nothing.
        t.remove(KEEP);
        persist(p, t);
        ListTag list = keep.getList("inv", Tag.TAG_COMPOUND);
        Inventory inv = p.getInventory();
        // An empty inventory is loaded slot for slot; otherwise items are merged.
        if (inv.isEmpty()) {
            inv.load(list);
        } else {
            // The inventory already holds something: merge, and drop what will not fit rather than delete it.
            Inventory tmp = new Inventory(p);
            tmp.load(list);
            for (int i = 0; i < tmp.getContainerSize(); i++) {
                ItemStack s = tmp.getItem(i);
                if (!s.isEmpty() && (!inv.add(s) || !s.isEmpty())) {
                    // Whatever does not fit is dropped at the player rather than lost.
                    p.drop(s.copy(), false, false);
                }
            }
        }
        p.experienceLevel = keep.getInt("level");
        p.totalExperience = keep.getInt("total");
        p.experienceProgress = keep.getFloat("progress");
        p.giveExperiencePoints(0); // resyncs the experience bar
        p.inventoryMenu.broadcastChanges();
    }

    /**
     * The respawn: give the belongings back, re-apply the held place as the forced respawn point, and
     * run the fight's respawn action if one is registered.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Leaving the End by its portal is not a death respawn; nothing is given back there.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.isEndConquered()) {
            return;
        }
        // Belongings come back before the hold point and the fight's action, so the action sees a
        // full inventory.
        giveBack(p);
        CompoundTag r = record(p);
        ResourceLocation hd = r == null ? null : ResourceLocation.tryParse(r.getString("hdim"));
        // The held point is set again, forced, because a respawn may have changed or cleared it.
        if (hd != null && r.contains("hx")) {
            set(p, ResourceKey.create(Registries.DIMENSION, hd),
                    new BlockPos(r.getInt("hx"), r.getInt("hy"), r.getInt("hz")), r.getFloat("hyaw"), true);
        }
        String f = fight(p);
        Consumer<ServerPlayer> then = f.isEmpty() ? null : ON_RESPAWN.get(f);
        if (then != null) {
            try {
                then.accept(p);
            } catch (RuntimeException e) {
                LOG.error("Infinity Bound: a fight's respawn failed", e);
            }
        }
    }

    /** Belongings still kept aside for a living player are given back at login. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A dead player waits for the respawn, which gives back the same record.
        if (event.getEntity() instanceof ServerPlayer p && p.isAlive()) {
            giveBack(p);
        }
    }
}
