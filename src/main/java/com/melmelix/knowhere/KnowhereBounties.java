/*
 * Runs a bounty board: a spacer's dialogue offers the talking player a random eligible target,
 * accepting records a contract, and the world-saved state tracks live contracts and per-target
 * cooldowns. open(player, npc) and choose() form a two-step exchange linked by the static MENU and
 * OFFERED maps, which are keyed by the talker's UUID. choose() only acts when open() has just set
 * a page for that player. After that, four things close a contract: death events pay the hunter,
 * logout and the once-a-second tick sweep end contracts, and cancelling from the running page
 * removes one. Only cooldowns reach disk, so active contracts live in memory and start empty after
 * a load.
 */
package com.melmelix.knowhere;

import com.melmelix.npc.Dialogue;
import com.melmelix.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * PvP bounties brokered by a spacer. Accepting a contract marks a random
 * eligible player for 30 minutes; if the hunter kills the mark, the hunter
 * collects 4 uru ingots plus 8 gold ingots.
 *
 * Abuse brakes: a 2-player floor, the server PvP flag, ONE mark per hunter at
 * a time, a 24h cooldown per target after any contract, a 30-minute contract
 * clock, and contracts end the moment PvP turns off.
 */
@EventBusSubscriber(modid = "melmelix")
public class KnowhereBounties extends SavedData {

    private static final String NAME = "melmelix_bounties";
    /** Real-time durations in milliseconds. */
    public static final long MARK_COOLDOWN_MS = 24L * 60 * 60 * 1000;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms. Messages divide it by 60000 to show 30 minutes.
     */
    public static final long CONTRACT_MS = 30L * 60 * 1000;
    public static final int URU = 4;
    public static final int GOLD = 8;

    /**
     * expires is a System.currentTimeMillis() instant, so contracts keep running while the server
     * is paused or lagging.
     */
    public record Bounty(UUID target, UUID hunter, long expires) {}

    // Target uuid -> remembered-until (real ms). Expired entries are dropped on save and load.
    private final java.util.Map<UUID, Long> cooldowns = new java.util.HashMap<>();
    /**
     * Contracts are added only in choose(), which refuses any target that is already marked and
     * any hunter who already holds a contract. So each UUID appears at most once as a target and
     * at most once as a hunter.
     */
    private final List<Bounty> active = new ArrayList<>();

    /**
     * Maps each hunter's UUID to the mark just offered. open() sets the entry and choose() or
     * logout consumes it, so each offer can be answered only once.
     */
    private static final java.util.Map<UUID, UUID> OFFERED = new java.util.concurrent.ConcurrentHashMap<>();
    /** Which menu page each talker is on, since it drives the choices pick. */
    private static final java.util.Map<UUID, String> MENU = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Keeps one shared instance in the overworld's data storage, created empty on first use or
     * rebuilt from disk through load.
     */
    static KnowhereBounties get(net.minecraft.server.MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new net.minecraft.world.level.saveddata.SavedData.Factory<>(KnowhereBounties::new, KnowhereBounties::load, null), NAME);
    }

    private static KnowhereBounties load(CompoundTag tag, HolderLookup.Provider registries) {
        KnowhereBounties data = new KnowhereBounties();
        CompoundTag cd = tag.getCompound("Cooldowns");
        long now = System.currentTimeMillis();
        // Keys that fail to parse as UUIDs are skipped through the caught
        // IllegalArgumentException. Entries whose time has already passed are dropped, so stale
        // cooldowns disappear on load.
        for (String key : cd.getAllKeys()) {
            try {
                long until = cd.getLong(key);
                if (until > now) data.cooldowns.put(UUID.fromString(key), until);
            } catch (IllegalArgumentException ignored) {}
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag cd = new CompoundTag();
        long now = System.currentTimeMillis();
        // Writes only cooldowns still in the future. The active contracts are never written.
        cooldowns.forEach((id, until) -> { if (until > now) cd.putLong(id.toString(), until); });
        tag.put("Cooldowns", cd);
        return tag;
    }

    /** The board's brakes: minimum population plus an open PvP flag. */
    public static boolean open(net.minecraft.server.MinecraftServer server) {
        // The population test counts every online player, including spectators and creative
        // players. The PvP flag is the server-wide setting.
        return server.getPlayerCount() >= 2 && server.isPvpAllowed();
    }

    private Bounty byHunter(UUID hunter) {
        for (Bounty b : active) if (b.hunter().equals(hunter)) return b;
        return null;
    }

    private boolean marked(UUID target) {
        for (Bounty b : active) if (b.target().equals(target)) return true;
        return false;
    }

    private boolean cooling(UUID target, long now) {
        // A target with no entry defaults to 0L, which is never above now, so it counts as not
        // cooling.
        return cooldowns.getOrDefault(target, 0L) > now;
    }

    public static void open(net.minecraft.server.level.ServerPlayer player, SpacerEntity npc) {
        net.minecraft.server.MinecraftServer server = player.server;
        String p = "dialogue.melmelix.bounty.";
        // Clears any stale page first, so an early return leaves choose() with nothing to act on.
        MENU.remove(player.getUUID());
        if (!open(server)) {
            Dialogue.say(player, npc, Component.translatable(p + "closed"), 140);
            return;
        }
        KnowhereBounties data = KnowhereBounties.get(server);
        long now = System.currentTimeMillis();

        Bounty mine = data.byHunter(player.getUUID());
        if (mine != null) {
            ServerPlayer target = server.getPlayerList().getPlayer(mine.target());
            MENU.put(player.getUUID(), "running");
            // Remaining minutes are rounded up. For example, 61,000 ms gives (61000 + 59999) /
            // 60000 = 2. Math.max keeps the figure at 1 once the contract is past due but not yet
            // swept by the tick. Option 0 is cancel.
            Dialogue.show(player, npc, Component.translatable(p + "running",
                    target == null ? Component.literal("?") : target.getDisplayName(),
                    Math.max(1L, (mine.expires() - now + 59999L) / 60000L)),
                    java.util.List.of(Component.translatable(p + "cancel"),
                            Component.translatable("dialogue.melmelix.farewell")));
            return;
        }

        List<ServerPlayer> marks = new ArrayList<>();
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            // Eligible marks exclude the asker, spectators, creative players, anyone on cooldown
            // and anyone already marked by another hunter.
            if (other == player || other.isSpectator() || other.isCreative()) continue;
            if (data.cooling(other.getUUID(), now) || data.marked(other.getUUID())) continue;
            marks.add(other);
        }
        if (marks.isEmpty()) {
            Dialogue.say(player, npc, Component.translatable(p + "none"), 120);
            return;
        }
        // The pick uses the asker's own random source. Option 0 of this page is accept and option
        // 1 is decline.
        ServerPlayer mark = marks.get(player.getRandom().nextInt(marks.size()));
        OFFERED.put(player.getUUID(), mark.getUUID());
        MENU.put(player.getUUID(), "offer");
        Dialogue.show(player, npc, Component.translatable(p + "offer",
                mark.getDisplayName(), URU, GOLD, CONTRACT_MS / 60000L),
                java.util.List.of(Component.translatable(p + "accept"),
                        Component.translatable(p + "decline")));
    }

    public static void choose(net.minecraft.server.level.ServerPlayer player,
                              SpacerEntity npc, int option) {
        // Both maps are removed before any check, so any answer, including a rejected one, ends
        // the exchange.
        String menu = MENU.remove(player.getUUID());
        UUID offered = OFFERED.remove(player.getUUID());
        net.minecraft.server.MinecraftServer server = player.server;
        String p = "dialogue.melmelix.bounty.";
        if (menu == null || !open(server)) return;
        KnowhereBounties data = KnowhereBounties.get(server);
        long now = System.currentTimeMillis();

        if (menu.equals("running")) {
            Bounty mine = data.byHunter(player.getUUID());
            // Any option other than 0 on the running page just closes the menu. Cancelling removes
            // the contract but leaves the target's cooldown in place.
            if (option == 0 && mine != null) {
                data.active.remove(mine);
                Dialogue.say(player, npc, Component.translatable(p + "cancelled"), 80);
            }
            return;
        }
        if (!menu.equals("offer") || option != 0 || offered == null) return; // declined or nothing offered

        // Time has passed since the offer, so every condition is checked again: the mark may have
        // logged off, been marked by someone else or started cooling, or the hunter may have
        // accepted elsewhere.
        ServerPlayer mark = server.getPlayerList().getPlayer(offered);
        if (mark == null || mark == player || data.cooling(offered, now)
                || data.marked(offered) || data.byHunter(player.getUUID()) != null) {
            Dialogue.say(player, npc, Component.translatable(p + "gone"), 80);
            return;
        }
        data.active.add(new Bounty(offered, player.getUUID(), now + CONTRACT_MS));
        // The cooldown starts at acceptance and lasts a full day whatever the outcome, so a target
        // can be marked at most once a day.
        data.cooldowns.put(offered, now + MARK_COOLDOWN_MS);
        // Only the cooldown change matters for saving, since the active list is not written.
        data.setDirty();

        Dialogue.say(player, npc, Component.translatable(p + "accepted", mark.getDisplayName()), 120);
        mark.sendSystemMessage(Component.translatable("message.melmelix.bounty.placed", CONTRACT_MS / 60000L)
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        mark.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 0.6F, 1.2F);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer mark)) return;
        KnowhereBounties data = get(mark.server);
        if (data.active.isEmpty()) return;
        Entity killer = event.getSource().getEntity();
        // Deaths from non-player sources or indirect sources without a player entity pay nothing.
        if (!(killer instanceof ServerPlayer hunter)) return;
        // Iterates a copy because matched contracts are removed from the live list inside the
        // loop. Because a target holds at most one contract, at most one entry matches and the
        // reward is paid once.
        for (Bounty b : List.copyOf(data.active)) {
            if (!b.target().equals(mark.getUUID()) || !b.hunter().equals(hunter.getUUID())) continue;
            data.active.remove(b);
            KnowhereJobs.give(hunter, new ItemStack(ModItems.URU_INGOT.get(), URU));
            KnowhereJobs.give(hunter, new ItemStack(Items.GOLD_INGOT, GOLD));
            hunter.sendSystemMessage(Component.translatable("message.melmelix.bounty.paid",
                    mark.getDisplayName(), URU, GOLD).withStyle(ChatFormatting.GOLD));
            hunter.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8F, 1.0F);
            mark.sendSystemMessage(Component.translatable("message.melmelix.bounty.collected",
                    hunter.getDisplayName()).withStyle(ChatFormatting.RED));
        }
    }

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Drops any pending offer page so a returning player starts fresh.
        OFFERED.remove(player.getUUID());
        MENU.remove(player.getUUID());
        KnowhereBounties data = get(player.server);
        for (Bounty b : List.copyOf(data.active)) {
            // Ends contracts on either side. The reason is target_left when the leaver was the
            // mark and hunter_left otherwise.
            if (b.target().equals(player.getUUID()) || b.hunter().equals(player.getUUID())) {
                data.active.remove(b);
                end(player.server, b, b.target().equals(player.getUUID())
                        ? "target_left" : "hunter_left");
            }
        }
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        net.minecraft.server.MinecraftServer server = event.getServer();
        // Uses the server tick count, so at the normal 20 ticks per second this runs about once a
        // second.
        if (server.getTickCount() % 20 != 0) return; // once a second is plenty
        KnowhereBounties data = get(server);
        if (data.active.isEmpty()) return;
        long now = System.currentTimeMillis();
        boolean pvp = server.isPvpAllowed();
        for (Bounty b : List.copyOf(data.active)) {
            // When PvP is off, every contract ends at once. That case reuses the expired reason,
            // so both parties see the expiry message.
            if (b.expires() <= now || !pvp) {
                data.active.remove(b);
                end(server, b, "expired");
            }
        }
    }

    /** Tells the hunter and the mark, if online, why a contract ended. */
    private static void end(net.minecraft.server.MinecraftServer server, Bounty b, String why) {
        // Either party may be offline, so each message is sent only to players found online. Keys
        // are built from the reason: for example, why = "expired" gives hunter_expired and
        // mark_expired.
        ServerPlayer hunter = server.getPlayerList().getPlayer(b.hunter());
        ServerPlayer mark = server.getPlayerList().getPlayer(b.target());
        if (hunter != null) hunter.sendSystemMessage(Component
                .translatable("message.melmelix.bounty.hunter_" + why)
                .withStyle(ChatFormatting.GRAY));
        if (mark != null) mark.sendSystemMessage(Component
                .translatable("message.melmelix.bounty.mark_" + why)
                .withStyle(ChatFormatting.GREEN));
    }
}
