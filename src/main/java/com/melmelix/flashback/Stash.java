package com.melmelix.flashback;

import com.melmelix.accessory.AccessorySlot;
import com.melmelix.accessory.CapeSlot;
import com.melmelix.accessory.CoreSlot;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/** Your kit before the Flashback, kept for the return.
 *
 *  The inventory, the three equip slots and the spot you came from are kept
 *  in one world save file keyed by player, written the instant you're stashed
 *  and read back on the way home.
 *
 *  A pocket knows two things: which worlds count as "away" and under which
 *  name its save file is kept. */
public final class Stash {

    private Stash() {}

    /** Where you came from, so the way back lands you there. */
    public record Return(ResourceKey<Level> dimension, Vec3 pos, float yaw) {}

    /** A named pocket: its save file and which worlds count as "away". */
    public static final class Pocket {
        /**
         * Also the file name under the world's data folder.
         */
        final String name;
        final java.util.function.Predicate<ResourceKey<Level>> away;

        public Pocket(String name, java.util.function.Predicate<ResourceKey<Level>> away) {
            this.name = name;
            this.away = away;
        }

        Data data(MinecraftServer server) {
            return server.overworld().getDataStorage()
                    .computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load, null), name);
        }

        public void save(ServerPlayer player, Return to) { Stash.save(this, player, to); }
        public boolean restore(ServerPlayer player, boolean sendHome) {
            return Stash.restore(this, player, sendHome);
        }
        public boolean has(MinecraftServer server, UUID player) {
            // A record still waiting to be given back; a restored one awaiting confirmation
            // doesn't count.
            Rec r = server == null || player == null ? null : data(server).recs.get(player);
            return r != null && !r.restored;
        }
        public boolean unconfirmed(MinecraftServer server, UUID player) {
            Rec r = server == null || player == null ? null : data(server).recs.get(player);
            return r != null && r.restored;
        }
        public void confirm(MinecraftServer server, UUID player) {
            Data d = data(server);
            Rec r = d.recs.get(player);
            // Only a restored record is dropped; an unrestored stash is kept, so confirming early
            // can't lose a kit.
            if (r != null && r.restored) { d.recs.remove(player); writeNow(server, d, name); }
        }
        public Return returnOf(MinecraftServer server, UUID player) {
            Rec r = server == null || player == null ? null : data(server).recs.get(player);
            return r == null ? null : r.to;
        }
        public void sendHome(ServerPlayer player, Return to) { Stash.sendHome(this, player, to); }
    }

    /** The Flashback pocket. */
    public static final Pocket FLASHBACK = new Pocket("melmelix_flashback_stash",
            Flashback::isLevel);

    private static final class Rec {
        ListTag inventory = new ListTag();
        CompoundTag core = new CompoundTag();
        CompoundTag accessory = new CompoundTag();
        CompoundTag cape = new CompoundTag();
        /**
         * Null when no return point was given; the way back then goes to the overworld spawn.
         */
        Return to;
        /**
         * Set once the kit is handed back; the record stays on file until it is confirmed.
         */
        boolean restored;
    }

    /** The Flashback pocket's name, which keys its world file. */
    static final String NAME = "melmelix_flashback_stash";

    static final class Data extends SavedData {
        final Map<UUID, Rec> recs = new HashMap<>();

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (var e : recs.entrySet()) {
                Rec r = e.getValue();
                CompoundTag t = new CompoundTag();
                t.putUUID("Player", e.getKey());
                t.put("Inventory", r.inventory.copy());
                t.put("Core", r.core.copy());
                t.put("Accessory", r.accessory.copy());
                t.put("Cape", r.cape.copy());
                t.putBoolean("Restored", r.restored);
                if (r.to != null) {
                    t.putString("Dim", r.to.dimension().location().toString());
                    t.putDouble("X", r.to.pos().x);
                    t.putDouble("Y", r.to.pos().y);
                    t.putDouble("Z", r.to.pos().z);
                    t.putFloat("Yaw", r.to.yaw());
                }
                list.add(t);
            }
            tag.put("Stashes", list);
            return tag;
        }

        static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data d = new Data();
            // 10 is the NBT compound tag type; entries of any other type are skipped.
            ListTag list = tag.getList("Stashes", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.getCompound(i);
                // Entries without a player id are skipped, not kept under a made-up key.
                if (!t.hasUUID("Player")) continue;
                Rec r = new Rec();
                r.inventory = t.getList("Inventory", 10);
                r.core = t.getCompound("Core");
                r.accessory = t.getCompound("Accessory");
                r.cape = t.getCompound("Cape");
                r.restored = t.getBoolean("Restored");
                if (t.contains("Dim")) {
                    ResourceLocation rl = ResourceLocation.tryParse(t.getString("Dim"));
                    // An unreadable dimension name falls back to the overworld instead of losing
                    // the return point.
                    ResourceKey<Level> dim = rl == null ? Level.OVERWORLD
                            : ResourceKey.create(Registries.DIMENSION, rl);
                    r.to = new Return(dim,
                            new Vec3(t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z")),
                            t.getFloat("Yaw"));
                }
                d.recs.put(t.getUUID("Player"), r);
            }
            return d;
        }
    }

    static Data data(MinecraftServer server) { return FLASHBACK.data(server); }

    /** Writes the stash to disk at once instead of waiting for the world save. */
    private static void writeNow(MinecraftServer server, Data d, String name) {
        // Marked dirty on both sides of the write, so the regular world save writes it again as
        // well and a failed write still reaches disk.
        d.setDirty();
        try {
            java.io.File file = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                    .resolve("data").resolve(name + ".dat").toFile();
            d.save(file, server.registryAccess());
        } catch (RuntimeException e) {
            Sessions.LOGGER.warn("Infinity Bound: couldn't write the flashback stash at once (the world save will)", e);
        }
        d.setDirty();
    }

    /* -------------------------------------------------------------- take */

    /** Set your real kit aside. {@code to} is where the way back lands. If an
     *  unrestored record is already on file it is kept as it is (only a missing
     *  return point gets filled in) and the player is just cleared. */
    public static void save(ServerPlayer player, Return to) { save(FLASHBACK, player, to); }

    static void save(Pocket pocket, ServerPlayer player, Return to) {
        MinecraftServer server = player.server;
        Data d = pocket.data(server);
        Rec was = d.recs.get(player.getUUID());
        player.closeContainer();
        // An unrestored record already on file is never overwritten: what the player holds now is
        // cleared without being saved, so a second stash can't replace the real kit with Flashback
        // gear.
        if (was != null && !was.restored) {
            if (to != null && was.to == null) was.to = to;
            clearAll(player);
            writeNow(server, d, pocket.name);
            return;
        }
        Rec r = new Rec();
        r.to = to;
        HolderLookup.Provider reg = player.registryAccess();
        // The equip slots are read before clearAll empties them.
        r.inventory = player.getInventory().save(new ListTag());
        ItemStack core = CoreSlot.get(player);
        ItemStack acc = AccessorySlot.get(player);
        ItemStack cape = CapeSlot.get(player);
        r.core = saveStack(core, reg);
        r.accessory = saveStack(acc, reg);
        r.cape = saveStack(cape, reg);
        // Mark the relics this kit carries as pocketed
        try {
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack s = player.getInventory().getItem(i);
                if (com.melmelix.world.Relics.is(s)) com.melmelix.world.Relics.pocketed(player, s);
            }
            for (ItemStack s : new ItemStack[]{core, acc, cape})
                if (com.melmelix.world.Relics.is(s))
                    com.melmelix.world.Relics.pocketed(player, s);
        } catch (RuntimeException e) {
            Sessions.LOGGER.warn("Infinity Bound: couldn't note a stashed relic", e);
        }
        // The record goes into the save data and onto disk before anything is taken from the
        // player.
        d.recs.put(player.getUUID(), r);
        // On disk before the player is cleared
        writeNow(server, d, pocket.name);
        clearAll(player);
    }

    private static CompoundTag saveStack(ItemStack s, HolderLookup.Provider reg) {
        if (s == null || s.isEmpty()) return new CompoundTag();
        Tag t = s.save(reg);
        return t instanceof CompoundTag c ? c : new CompoundTag();
    }

    private static ItemStack loadStack(CompoundTag t, HolderLookup.Provider reg) {
        // An empty tag stands for an empty slot, as saveStack writes it; an unreadable stack also
        // comes back empty.
        if (t == null || t.isEmpty()) return ItemStack.EMPTY;
        return ItemStack.parse(reg, t).orElse(ItemStack.EMPTY);
    }

    /** Empty everything you carry, the menu cursor included. */
    static void clearAll(ServerPlayer player) {
        player.getInventory().clearContent();
        player.containerMenu.setCarried(ItemStack.EMPTY);
        CoreSlot.set(player, ItemStack.EMPTY);
        AccessorySlot.set(player, ItemStack.EMPTY);
        CapeSlot.set(player, ItemStack.EMPTY);
        player.inventoryMenu.broadcastChanges();
    }

    /* ----------------------------------------------------------- give back */

    /** Lay the real kit back on and send you home. */
    public static boolean restore(ServerPlayer player) { return restore(player, true); }

    /** The same; with {@code sendHome} false the kit comes back without a
     *  teleport. */
    public static boolean restore(ServerPlayer player, boolean sendHome) {
        return restore(FLASHBACK, player, sendHome);
    }

    static boolean restore(Pocket pocket, ServerPlayer player, boolean sendHome) {
        if (player == null) return false;
        MinecraftServer server = player.server;
        Data d = pocket.data(server);
        Rec r = d.recs.get(player.getUUID());
        // Returns false with nothing changed when there is no record; a restored but unconfirmed
        // record is laid on again.
        if (r == null) return false;

        // Clear what the player carries before the record is laid back on
        player.closeContainer();
        // Clearing first keeps items picked up in the Flashback from mixing with the restored kit.
        clearAll(player);

        HolderLookup.Provider reg = player.registryAccess();
        player.getInventory().load(r.inventory);
        CoreSlot.set(player, loadStack(r.core, reg));
        AccessorySlot.set(player, loadStack(r.accessory, reg));
        CapeSlot.set(player, loadStack(r.cape, reg));
        player.inventoryMenu.broadcastChanges();

        // Kept on file as restored until it is confirmed
        r.restored = true;
        writeNow(server, d, pocket.name);

        // Effects, fire and health from the Flashback are reset after the kit is back.
        player.removeAllEffects();
        player.clearFire();
        player.setHealth(player.getMaxHealth());

        if (sendHome) sendHome(pocket, player, r.to);
        return true;
    }

    static void sendHome(ServerPlayer player, Return to) {
        sendHome(FLASHBACK, player, to);
    }

    /** Sends the player to a safe spot at the return point, or to the
     *  overworld spawn when there is no return world, it counts as away for
     *  this pocket, or it has been erased. */
    static void sendHome(Pocket pocket, ServerPlayer player, Return to) {
        MinecraftServer server = player.server;
        ServerLevel level = to == null ? null : server.getLevel(to.dimension());
        Vec3 at; float yaw;
        // A return point in a world that counts as away, or in an erased world, would strand the
        // player, so they go to the overworld spawn with their current facing.
        if (level == null || pocket.away.test(level.dimension())
                || com.melmelix.quest.StoryErase.erased(server, level.dimension())) {
            level = server.overworld();
            BlockPos s = level.getSharedSpawnPos();
            at = new Vec3(s.getX() + 0.5, s.getY(), s.getZ() + 0.5);
            yaw = player.getYRot();
        } else { at = safeSpot(level, to.pos()); yaw = to.yaw(); }
        player.stopRiding();
        Sessions.carry(player, level, at, yaw, 0f);
        player.setNoGravity(false);
        // Resistance amplifier 4 for 40 ticks (2 seconds), hidden, covers a bad landing after the
        // move.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 4, false, false));
    }

    /** The first spot at or near {@code want} that you can stand in: clear
     *  feet and head, a solid floor and no lava. Dry spots are tried first;
     *  the top of the column is the fallback. */
    public static Vec3 safeSpot(ServerLevel level, Vec3 want) {
        BlockPos base = BlockPos.containing(want);
        // Loads the chunk so the block checks below read real blocks.
        level.getChunk(base.getX() >> 4, base.getZ() >> 4);
        if (standable(level, base, true)) return want;
        // Pass 0 searches dry square rings of radius 1 to 6 at several heights; pass 1 climbs up
        // to 24 blocks; pass 2 repeats the rings allowing water. The first match wins.
        for (int pass = 0; pass < 3; pass++) {
            boolean dry = pass < 2; // the last pass allows fluid
            // Second pass: climb straight up
            if (pass == 1) for (int dy = 1; dy <= 24; dy++) {
                if (standable(level, base.above(dy), true))
                    return Vec3.atBottomCenterOf(base.above(dy));
            } else for (int r = 1; r <= 6; r++)
            for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3, 4, 5, 6})
                for (int dx = -r; dx <= r; dx++)
                    for (int dz = -r; dz <= r; dz++) {
                        // Only the edge of each square ring is tested, so inner cells aren't
                        // tested again at each larger radius.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        BlockPos q = base.offset(dx, dy, dz);
                        if (standable(level, q, dry))
                            return Vec3.atBottomCenterOf(q);
                    }
        }
        // When nothing fits, the player goes on top of the column, which may still not be a safe
        // floor.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, base.getX(), base.getZ());
        return new Vec3(base.getX() + 0.5, top, base.getZ() + 0.5);
    }

    private static boolean standable(ServerLevel level, BlockPos feet, boolean dry) {
        BlockPos head = feet.above(), floor = feet.below();
        // Feet and head need no collision shape and the floor needs one.
        return level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(head).getCollisionShape(level, head).isEmpty()
                && !level.getBlockState(floor).getCollisionShape(level, floor).isEmpty()
                && (!dry || (level.getFluidState(feet).isEmpty() && level.getFluidState(head).isEmpty()))
                // Lava is excluded always, wet or dry
                && !level.getBlockState(floor).is(Blocks.LAVA)
                && !level.getBlockState(feet).is(Blocks.LAVA);
    }

    public static boolean has(MinecraftServer server, UUID player) {
        return FLASHBACK.has(server, player);
    }

    /** Restored but not yet confirmed. */
    static boolean unconfirmed(MinecraftServer server, UUID player) {
        return FLASHBACK.unconfirmed(server, player);
    }

    /** Drops a restored record. */
    static void confirm(MinecraftServer server, UUID player) { FLASHBACK.confirm(server, player); }

    /** Where the stash on file says the way back lands, or null. */
    public static Return returnOf(MinecraftServer server, UUID player) {
        return FLASHBACK.returnOf(server, player);
    }
}
