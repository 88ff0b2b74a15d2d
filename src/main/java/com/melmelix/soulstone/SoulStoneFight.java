package com.melmelix.soulstone;

import com.melmelix.vormir.SacrificeRitual;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * The Soul Stone fight's state: the current fighter, the players who have sacrificed, the players
 * stranded by a failed fight, and the chunk forced in the soul realm. All of it is persisted on the
 * overworld's data storage.
 *
 * The fight ends either through {@link #won} or through {@link #fail}; death, logout, a server
 * restart and {@link #callOff} all go through {@link #fail}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SoulStoneFight {
    private SoulStoneFight() {
    }

    public static final String FIGHT = "soul_stone";

    /** Centre of the arena. */
    public static final net.minecraft.world.phys.Vec3 CENTRE = new net.minecraft.world.phys.Vec3(0.5, 5.0, 0.5);

    /** Where the head and the player are placed for the finale. */
    public static final net.minecraft.world.phys.Vec3 FINALE_HEAD    = new net.minecraft.world.phys.Vec3(0.5, 6.4, 25.5);
    public static final net.minecraft.world.phys.Vec3 FINALE_PLAYER  = new net.minecraft.world.phys.Vec3(0.5, 4.0, 42.5);

    // The saved data: sacrificed, stranded, fighter, forced chunk.
    static final class Data extends SavedData {
        final Set<UUID> sacrificed = new HashSet<>();
        UUID fighter;                       // null = no fight running
        final Set<UUID> stranded = new HashSet<>(); // sent home with a message on their next login
        /**
         * Long.MIN_VALUE marks "none" because a packed ChunkPos long can be any other value,
         * including 0 for chunk (0, 0).
         */
        long forced = Long.MIN_VALUE;       // chunk forced on the soul level; MIN_VALUE = none

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.put("Sacrificed", ids(sacrificed));
            tag.put("Stranded", ids(stranded));
            if (fighter != null) tag.putUUID("Fighter", fighter);
            // Forced is always written, even as MIN_VALUE, so a save never loses the "none"
            // marker.
            tag.putLong("Forced", forced);
            return tag;
        }

        private static ListTag ids(Set<UUID> set) {
            ListTag list = new ListTag();
            for (UUID id : set) {
                CompoundTag t = new CompoundTag();
                t.putUUID("id", id);
                list.add(t);
            }
            return list;
        }

        static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data d = new Data();
            for (Tag t : tag.getList("Sacrificed", Tag.TAG_COMPOUND)) {
                d.sacrificed.add(((CompoundTag) t).getUUID("id"));
            }
            for (Tag t : tag.getList("Stranded", Tag.TAG_COMPOUND)) {
                d.stranded.add(((CompoundTag) t).getUUID("id"));
            }
            // A missing Fighter tag loads as no fight, matching save, which writes it only when a
            // fight runs.
            d.fighter = tag.hasUUID("Fighter") ? tag.getUUID("Fighter") : null;
            // Older saves without Forced load as no forced chunk rather than as chunk (0, 0).
            d.forced = tag.contains("Forced") ? tag.getLong("Forced") : Long.MIN_VALUE;
            return d;
        }
    }

    // ---- state ----------------------------------------------------------------------------

    static Data data(MinecraftServer server) {
        // The data lives on the overworld so it is available whether or not the soul realm is
        // loaded; the name is the file key on disk.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load, null), "melmelix_soul_stone_fight");
    }

    public static boolean sacrificedBefore(MinecraftServer server, UUID player) {
        return data(server).sacrificed.contains(player);
    }

    public static void markSacrificed(MinecraftServer server, UUID player) {
        Data d = data(server);
        if (d.sacrificed.add(player)) {
            d.setDirty();
        }
    }

    public static boolean active(MinecraftServer server) {
        return server != null && data(server).fighter != null;
    }

    public static UUID fighter(MinecraftServer server) {
        return server == null ? null : data(server).fighter;
    }

    /** True when {@code level} is the soul realm on a server with a fight running. */
    public static boolean active(net.minecraft.world.level.Level level) {
        return level instanceof net.minecraft.server.level.ServerLevel sl
                && com.melmelix.power.SoulRealm.isSoulRealm(sl)
                && active(sl.getServer());
    }

    /** The first Worm in the soul realm that has not been removed, or null. */
    public static SoulStoneEntity worm(net.minecraft.server.level.ServerLevel soul) {
        // Returns on the first match; with begin removing any leftover Worm there should be at
        // most one.
        for (SoulStoneEntity w : soul.getEntities(com.melmelix.registry.ModEntities.SOUL_STONE_WORM.get(), e -> !e.isRemoved())) {
            return w;
        }
        return null;
    }

    // =====================================================================
    //  The fight
    // =====================================================================

    /** Begin the fight for a survivor who is in the soul realm. */
    public static void begin(net.minecraft.server.level.ServerPlayer survivor,
            net.minecraft.world.phys.Vec3 stoneAt) {
        net.minecraft.server.level.ServerLevel soul = survivor.serverLevel();
        if (!com.melmelix.power.SoulRealm.isSoulRealm(soul)) {
            return;
        }
        Data d = data(survivor.server);

        // One Worm at a time: a leftover one is removed first.
        SoulStoneEntity old = worm(soul);
        if (old != null) {
            old.discard();
        }

        // Everyone else in the soul realm, except exempt players, is sent back.
        for (net.minecraft.server.level.ServerPlayer p : new ArrayList<>(soul.players())) {
            if (p != survivor && !com.melmelix.bossfight.BossFights.exempt(p)) {
                com.melmelix.power.SoulRealm.bringBack(p);
            }
        }

        d.fighter = survivor.getUUID();
        // A stranded survivor starting a new fight must not be sent home by a stale mark on their
        // next login.
        d.stranded.remove(survivor.getUUID());
        d.setDirty();

        SoulStoneEntity worm = new SoulStoneEntity(
                com.melmelix.registry.ModEntities.SOUL_STONE_WORM.get(), soul);
        worm.begin(survivor, stoneAt);
        // worm.begin runs before addFreshEntity so the Worm enters the level already set up.
        soul.addFreshEntity(worm);
    }

    /** The fight is won: clears the fighter, ends the boss fight and releases the forced chunk. */
    static void won(net.minecraft.server.level.ServerLevel level) {
        Data d = data(level.getServer());
        d.fighter = null;
        d.setDirty();

        com.melmelix.bossfight.BossFights.end(FIGHT);
        releaseChunk(level);
    }

    /** Any way of not winning. Removes the Worm, releases the chunk, ends the boss fight, seals the
     *  Vormir ritual unless the soul boss test passes, and optionally tells the fighter. */
    public static void fail(MinecraftServer server, boolean tell) {
        Data d = data(server);
        // The fighter is read before it is cleared so the message can still reach them below.
        UUID fighter = d.fighter;
        d.fighter = null;
        // Clearing the fighter first means handlers that run during the teardown see no fight in
        // progress.
        d.setDirty();

        net.minecraft.server.level.ServerLevel soul = server.getLevel(com.melmelix.power.SoulRealm.KEY);
        if (soul != null) {
            SoulStoneEntity w = worm(soul);
            if (w != null) {
                w.discard();
            }
            // clearMade runs even when no Worm is found, so leftovers of a half-removed fight are
            // still cleaned up.
            SoulStoneEntity.clearMade(soul);
            releaseChunk(soul);
        }
        com.melmelix.bossfight.BossFights.end(FIGHT);

        net.minecraft.server.level.ServerLevel vormir = server.getLevel(com.melmelix.world.realm.Realm.key("vormir"));
        // The ritual is sealed only while the soul boss test fails; a passing test leaves it open.
        if (vormir != null && !com.melmelix.bossfight.BossTest.test(server,
                com.melmelix.bossfight.BossTest.Boss.SOUL)) {
            SacrificeRitual.seal(vormir, false);
        }

        // With tell false, logout and restart rely on the stranded login message instead.
        if (tell && fighter != null) {
            net.minecraft.server.level.ServerPlayer p = server.getPlayerList().getPlayer(fighter);
            if (p != null) {
                p.sendSystemMessage(Component.translatable("message.melmelix.soul_stone.failed")
                        .withStyle(s -> s.withColor(0xFF8A1F)));
            }
        }
    }

    /** Marks a player to be sent home, with a message, on their next login. */
    public static void strand(MinecraftServer server, UUID player) {
        Data d = data(server);
        if (d.stranded.add(player)) {
            d.setDirty();
        }
    }

    /** Ends a running fight without a message and brings the fighter back if they are still in the soul realm. */
    public static void callOff(MinecraftServer server) {
        // Read before fail, which clears it; without a running fight nothing is done.
        UUID fighter = data(server).fighter;
        if (fighter == null) {
            return;
        }
        fail(server, false);
        net.minecraft.server.level.ServerPlayer p = server.getPlayerList().getPlayer(fighter);
        // Only players still in the soul realm are moved; a fighter already elsewhere stays put.
        if (p != null && com.melmelix.power.SoulRealm.isSoulRealm(p.level())) {
            com.melmelix.power.SoulRealm.bringBack(p);
        }
    }

    // =====================================================================
    //  The forced chunk
    // =====================================================================

    /** Force the chunk at {@code at}, releasing whichever chunk was forced before. */
    static void holdChunk(net.minecraft.server.level.ServerLevel level, net.minecraft.world.level.ChunkPos at) {
        Data d = data(level.getServer());
        long want = at.toLong();
        // Re-forcing the same chunk is skipped so it is never unforced and forced again.
        if (d.forced == want) {                 // already forced
            return;
        }
        // The old chunk is released before the new one is forced, so at most one chunk is ever
        // held.
        releaseChunk(level);
        level.setChunkForced(at.x, at.z, true);
        d.forced = want;
        d.setDirty();
    }

    /** Unforce the recorded chunk in the soul realm, if any. */
    static void releaseChunk(net.minecraft.server.level.ServerLevel level) {
        Data d = data(level.getServer());
        // The chunk is always unforced on the soul realm, whatever level was passed in.
        if (d.forced != Long.MIN_VALUE) {
            net.minecraft.world.level.ChunkPos old = new net.minecraft.world.level.ChunkPos(d.forced);
            net.minecraft.server.level.ServerLevel soul = level.getServer().getLevel(com.melmelix.power.SoulRealm.KEY);
            if (soul != null) {
                soul.setChunkForced(old.x, old.z, false);
            }
            // The record is cleared even if the soul realm is not loaded, so a later release does
            // not retry.
            d.forced = Long.MIN_VALUE;
            d.setDirty();
        }
    }

    // =====================================================================
    //  Failure
    // =====================================================================

    /** The fighter dying fails the fight, with a message. */
    @SubscribeEvent
    public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        net.minecraft.world.entity.LivingEntity dead = event.getEntity();
        if (dead instanceof net.minecraft.server.level.ServerPlayer p
                && dead.getUUID().equals(data(p.server).fighter)) {
            fail(p.server, true);
        }
    }

    /** The fighter logging out fails the fight and strands them until their next login. */
    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) {
            return;
        }
        Data d = data(p.server);
        if (p.getUUID().equals(d.fighter)) {
            fail(p.server, false);
            // fail is told not to message because the player is offline; the stranded mark
            // delivers it at next login.
            d.stranded.add(p.getUUID());
            d.setDirty();
        }
    }

    /**
     * A stranded player gets the failure message on login, and is brought back only if they are
     * still in the soul realm.
     */
    @SubscribeEvent
    public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) {
            return;
        }
        Data d = data(p.server);
        // remove returns true only when the mark existed, so the message is sent once.
        if (d.stranded.remove(p.getUUID())) {
            d.setDirty();
            if (com.melmelix.power.SoulRealm.isSoulRealm(p.level())) {
                com.melmelix.power.SoulRealm.bringBack(p);
            }
            p.sendSystemMessage(Component.translatable("message.melmelix.soul_stone.failed")
                    .withStyle(s -> s.withColor(0xFF8A1F)));
        }
    }

    /** Server start: a fight still recorded as running is failed and its fighter stranded; otherwise a
     *  leftover forced chunk is released. */
    @SubscribeEvent
    public static void onServerStarted(net.neoforged.neoforge.event.server.ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        Data d = data(server);
        if (d.fighter != null) {
            // Kept before fail clears the fighter, so the fighter can still be stranded.
            UUID f = d.fighter;
            fail(server, false);            // clears the fighter, releases the chunk, removes the Worm
            d.stranded.add(f);
            d.setDirty();
        } else if (d.forced != Long.MIN_VALUE) {
            net.minecraft.server.level.ServerLevel soul = server.getLevel(com.melmelix.power.SoulRealm.KEY);
            if (soul != null) {
                releaseChunk(soul);
            }
        }
    }

    /** Clear the client-side fight state when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        com.melmelix.soulstone.SoulStoneClientState.clear();
    }

    /** Translated name of the Worm, gold, for messages. */
    static Component name() {
        return Component.translatable("entity.melmelix.soul_stone_worm").withStyle(ChatFormatting.GOLD);
    }
}
