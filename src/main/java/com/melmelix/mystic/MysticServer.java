package com.melmelix.mystic;

import com.melmelix.mystic.net.MysticFx;
import com.melmelix.mystic.net.MysticPayloads;
import com.melmelix.mystic.portal.PortalManager;
import com.melmelix.mystic.spell.Gesture;
import com.melmelix.mystic.spell.SpellDef;
import com.melmelix.mystic.spell.SpellEffect;
import com.melmelix.mystic.spell.SpellRegistry;
import com.melmelix.mystic.spell.SpellTiers;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server half: regeneration, stance, practice, state sync and cleanup.
 * Player-keyed maps are cleared on logout so they can't grow with the player base.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MysticServer {
    private MysticServer() {}

    /** Players whose synced state must go out with the next flush. */
    private static final Set<UUID> DIRTY = ConcurrentHashMap.newKeySet();

    /** Server-authoritative practice sessions: the spell key each player is practising. */
    private static final Map<UUID, String> PRACTICE = new ConcurrentHashMap<>();

    /** Energy last confirmed to each client - the baseline for send-on-meaningful-change. */
    private static final Map<UUID, Float> SENT_ENERGY = new ConcurrentHashMap<>();

    /** Players with a cooldown-on-dismiss effect active; regen waits while they are in here. */
    private static final Set<UUID> SUSTAINED = ConcurrentHashMap.newKeySet();

    /** Marks a player for the next state sync instead of sending every tick. */
    public static void dirty(ServerPlayer player) { DIRTY.add(player.getUUID()); }

    /**
     * Entering stance needs the ring, but leaving it never does, so a player without the ring can
     * still turn stance off.
     */
    public static boolean toggleStance(ServerPlayer player) {
        if (!Mystic.stance(player) && !Mystic.ring(player)) return false;
        setStance(player, !Mystic.stance(player));
        return true;
    }

    /**
     * Sets stance; turning it off also ends any practice session.
     */
    public static void setStance(ServerPlayer player, boolean on) {
        // Returning early when nothing changes avoids a repeated sound, effect and sync on
        // redundant calls.
        boolean was = Mystic.SERVER_STANCE.contains(player.getUUID());
        if (was == on) return;
        if (on) Mystic.SERVER_STANCE.add(player.getUUID());
        else {
            Mystic.SERVER_STANCE.remove(player.getUUID());
            // Leaving stance always ends practice, so a session can never outlive stance.
            PRACTICE.remove(player.getUUID());
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                on ? SoundEvents.AMETHYST_BLOCK_CHIME : SoundEvents.AMETHYST_CLUSTER_STEP,
                SoundSource.PLAYERS, 0.7f, on ? 1.5f : 0.8f);
        MysticFx.simple(player, on ? 0 : 1,
                "", 0L, true);
        dirty(player);
    }

    public static int stanceState(ServerPlayer player) {
        return Mystic.stance(player) ? 1 : 0;
    }

    /** The spell key the player is practising, or null. */
    public static String practicing(Player player) {
        return PRACTICE.get(player.getUUID());
    }

    /** True when the player may use a spell in practice mode. */
    public static boolean mayPractise(ServerPlayer player, SpellDef def) {
        return def != null && BookOfSpellsItem.teaches(player, def.chapter())
                && (Mystic.ring(player) || MysticConfig.get(MysticConfig.PRACTICE_WITHOUT_RING));
    }

    /**
     * Handles a practice request: 0 begins, 1 ends, 2 completes the session, 3 leaves stance.
     * A tier above 1 needs its unlock first.
     */
    public static void practice(ServerPlayer player, MysticPayloads.Practice msg) {
        switch (msg.action()) {
            case 0 -> {
                String key = normalise(msg.spell());
                SpellDef def = SpellRegistry.get(SpellTiers.baseId(key));
                int tier = SpellTiers.tierOf(key);
                // mayPractise returns false for a null def, so def.id() in the tier check is only
                // reached when def is non-null.
                if (!mayPractise(player, def) || !SpellTiers.valid(key)
                        || (tier > 1 && !Mystic.tierUnlocked(player, def.id(), tier))) {
                    player.displayClientMessage(Component.translatable(
                            "message.melmelix.mystic.no_practice").withStyle(ChatFormatting.GRAY), true);
                    return;
                }
                PRACTICE.put(player.getUUID(), key);
                // Starting practice enters stance even without the ring, which is why a practice
                // session can hold stance without one.
                if (!Mystic.stance(player)) setStance(player, true);
                dirty(player);
            }
            case 1 -> {
                // Only a session that actually existed drops stance and marks a sync, so a
                // repeated end request does nothing.
                if (PRACTICE.remove(player.getUUID()) != null) {
                    if (!Mystic.ring(player)) setStance(player, false);
                    dirty(player);
                }
            }
            case 2 -> {
                String id = PRACTICE.get(player.getUUID());
                SpellDef def = SpellRegistry.get(SpellTiers.baseId(id));
                // The completed spell must match the running session.
                if (id == null || !id.equals(normalise(msg.spell())) || !mayPractise(player, def)) return;
                int tier = SpellTiers.tierOf(id);
                if (tier > 1 && !Mystic.tierUnlocked(player, def.id(), tier)) return;
                // Checked before learnTier so the gold "learned" message appears only the first
                // time a tier is learned.
                boolean fresh = !Mystic.knowsTier(player, def.id(), tier);
                Mystic.learnTier(player, def.id(), tier);
                PRACTICE.remove(player.getUUID());
                if (!Mystic.ring(player)) setStance(player, false);
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.6f);
                MysticFx.simple(player, 7, id, player.getRandom().nextLong(), true);
                if (fresh) player.displayClientMessage(Component.translatable(
                        "message.melmelix.mystic.learned",
                        SpellTiers.def(def.id(), tier).displayName()).withStyle(ChatFormatting.GOLD), false);
                dirty(player);
            }
            case 3 -> setStance(player, false);
            default -> {}
        }
    }

    /** Normalises whatever the client sent to the canonical key of the same tier. */
    private static String normalise(String key) {
        String base = SpellTiers.baseId(key);
        String now = SpellRegistry.canonical(base);
        // An unknown base is passed through unchanged; SpellTiers.valid in case 0 then decides
        // whether it is accepted.
        return now == null ? key : SpellTiers.key(now, SpellTiers.tierOf(key));
    }

    /**
     * Announces that a tier's short gesture combo is now available.
     * Silent for tiers that publish no combo.
     */
    static void shortUnlocked(ServerPlayer player, String spellId, int tier) {
        int[] quick = SpellTiers.shortCombo(spellId, tier);
        if (quick == null) return;
        player.displayClientMessage(Component.translatable(
                "message.melmelix.mystic.short_unlocked",
                SpellTiers.def(spellId, tier).displayName(), Gesture.sequence(quick))
                .withStyle(ChatFormatting.GOLD), false);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.25f);
    }

    /**
     * Announces that a new tier opened, naming the tier below it and the new one.
     */
    static void tierUnlocked(ServerPlayer player, String spellId, int tier) {
        // Callers must pass tier 2 or higher, because the message also names the tier below.
        SpellTiers.TierDef below = SpellTiers.def(spellId, tier - 1);
        SpellTiers.TierDef next = SpellTiers.def(spellId, tier);
        player.displayClientMessage(Component.translatable(
                "message.melmelix.mystic.tier_unlocked",
                below.displayName(), next.displayName()).withStyle(ChatFormatting.GOLD), false);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.7f, 1.3f);
    }

    /** Per-player input-relay budget (frames per second). */
    private static final int RELAY_PER_SECOND = 12;
    /**
     * Each entry holds two values: index 0 is the start tick of the 20-tick window and index 1 is
     * the number of frames seen in it.
     */
    private static final Map<UUID, int[]> RATE = new ConcurrentHashMap<>(); // window start tick, count

    /**
     * Relays a stance input frame to other players. Rate-limited, and only kinds
     * 2 to 4 pass; a spell id is only passed on for kind 4 when it is registered.
     */
    public static void relay(ServerPlayer player, MysticPayloads.Input msg) {
        if (!Mystic.stance(player)) return; // out of stance a "frame" is meaningless
        int tick = player.server.getTickCount();
        int[] r = RATE.computeIfAbsent(player.getUUID(), k -> new int[]{tick, 0});
        // The window resets after 20 server ticks, so at most 12 frames are relayed per second;
        // every further frame in that window is dropped.
        if (tick - r[0] >= 20) { r[0] = tick; r[1] = 0; }
        // The counter rises before the kind check, so rejected kinds still use up the budget.
        if (++r[1] > RELAY_PER_SECOND) return;
        int kind = msg.kind();
        if (kind != 2 && kind != 3
                && kind != 4) return;
        String spell = kind == 4
                && SpellRegistry.get(msg.spell()) != null ? msg.spell() : "";
        // arg is clamped to the range 0 to 2, so a client cannot relay an out-of-range value to
        // other players.
        MysticFx.others(player, kind, Math.max(0, Math.min(2, msg.arg())), spell,
                msg.index(), player.position(), player.getYRot(), msg.index());
    }

    /**
     * Records whether the player holds a hold-to-sustain spell.
     */
    public static void sustain(ServerPlayer player, MysticPayloads.Sustain msg) {
        SpellDef def = SpellRegistry.get(msg.spell());
        if (def == null || !def.holdToSustain()) return;
        Set<String> s = Mystic.HELD.computeIfAbsent(player.getUUID(),
                k -> ConcurrentHashMap.newKeySet());
        // Only registered hold-to-sustain spells are tracked, so the per-player set cannot gain
        // arbitrary ids.
        if (msg.held()) s.add(def.id());
        else s.remove(def.id());
    }

    /** Dismisses every active effect the player owns. */
    public static void dismissAll(ServerPlayer player) {
        for (SpellDef def : SpellRegistry.all()) {
            if (!SpellRegistry.hasBoundEffect(def.id())) continue;
            SpellEffect e = SpellRegistry.effect(def.id());
            // One failing effect is logged and skipped, so the others are still dismissed and HELD
            // is still cleared.
            try {
                if (e.active(player)) e.dismiss(player);
            } catch (RuntimeException ex) {
                LogUtils.getLogger()
                        .warn("Infinity Bound: dismissing {} failed", def.id(), ex);
            }
        }
        Mystic.HELD.remove(player.getUUID());
    }

    /** Whether any cooldown-bearing (sustained) effect is live on the player. */
    private static boolean anySustained(ServerPlayer player) {
        for (SpellDef def : SpellRegistry.all()) {
            if (def.cooldownOnDismiss() && SpellRegistry.hasBoundEffect(def.id())
                    && SpellRegistry.effect(def.id()).active(player)) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var id = player.getUUID();
        boolean ring = Mystic.ring(player);
        // Everything in this block runs each tick while the ring is missing, not just on the tick
        // it is lost.
        if (!ring) {
            // Without a ring, stance drops unless a permitted practice session keeps it.
            String practice = PRACTICE.get(id);
            boolean practising = practice != null
                    && mayPractise(player, SpellRegistry.get(SpellTiers.baseId(practice)));
            if (Mystic.SERVER_STANCE.contains(id) && !practising) setStance(player, false);
            // Every 10 ticks, end effects and portal casts that need the ring.
            if (player.tickCount % 10 == 0) {
                dismissAll(player);
                PortalManager.ringLost(player);
            }
        }
        float max = Mystic.maxEnergy();
        float e = Mystic.energy(player);
        long now = player.level().getGameTime();
        // This very negative default makes now - last huge, so a player who never spent energy
        // counts as rested right away.
        long last = Mystic.LAST_SPEND.getOrDefault(id, -4611686018427387904L);
        // Sustained-cost state: scan the registered effects every 0.5s, not per tick.
        if (player.tickCount % 10 == 0) {
            if (anySustained(player)) SUSTAINED.add(id); else SUSTAINED.remove(id);
        }
        // Regen resumes only after the delay, no cast channel and no live sustained effect.
        boolean resting = now - last >= MysticConfig.get(MysticConfig.REGEN_DELAY_SEC) * 20.0
                && !PortalManager.casting(id) && !SUSTAINED.contains(id);
        // The raw stored energy is checked because a negative value marks energy that was never
        // set, and it is then filled to max.
        if (Mystic.data(player).energy() < 0) {
            Mystic.setEnergy(player, max); // unset energy: start full
        } else if (e < max && resting) {
            // The per-second rate is split over 20 ticks; for example, a rate of 4 adds 0.2 each
            // tick, which can overshoot max once before the next clamp.
            Mystic.setEnergy(player, e + (float) MysticConfig.get(MysticConfig.REGEN_PER_SEC) / 20f);
        } else if (e > max) {
            Mystic.setEnergy(player, max); // max fell: clamp
        }
        // Every 4 ticks, sync when the player was marked dirty, was never sent, the energy
        // drifted by 0.5 or more since the last send, or the energy just reached max.
        // Practice / cooldown / learned state ride the same packet (sync()).
        if (player.tickCount % 4 == 0) {
            Float sent = SENT_ENERGY.get(id);
            float energyNow = Mystic.energy(player);
            // DIRTY.remove is evaluated first, so the mark is always consumed even when another
            // condition would also trigger the sync.
            if (DIRTY.remove(id) || sent == null
                    || Math.abs(sent - energyNow) >= 0.5f
                    || (energyNow >= max && sent < max)) {
                sync(player);
            }
        }
    }

    /** Syncs the player's full Mystic state to their client. */
    public static void sync(ServerPlayer player) {
        var id = player.getUUID();
        float e = Mystic.energy(player);
        SENT_ENERGY.put(id, e); // recorded so the 0.5-energy meaningful-change threshold tracks the last send
        List<String> ids = new ArrayList<>();
        List<Integer> ticks = new ArrayList<>();
        Map<String, Long> m = Mystic.READY_AT.get(id);
        if (m != null) {
            long now = player.level().getGameTime();
            // Drop anything whose cooldown has elapsed before serialising.
            m.entrySet().removeIf(en -> en.getValue() <= now);
            // Remaining ticks are capped at Integer.MAX_VALUE so the narrowing to int cannot
            // overflow.
            m.forEach((k, v) -> { ids.add(k); ticks.add((int) Math.min(Integer.MAX_VALUE, v - now)); });
        }
        PacketDistributor.sendToPlayer(player, new MysticPayloads.State(e,
                Mystic.maxEnergy(), Mystic.stance(player), PortalManager.casting(id),
                List.copyOf(Mystic.data(player).learned()), ids, ticks,
                Objects.requireNonNullElse(PRACTICE.get(id), ""),
                Mystic.data(player).tiers()));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) dirty(p);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) dirty(p);
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            dismissAll(p); // no effect follows a player into another dimension
            dirty(p);      // re-sync energy/stance
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            dismissAll(p);
            // setStance also clears the practice session, so death ends practice too.
            setStance(p, false);
            PortalManager.cancelCast(p.getUUID()); // an open channel dies with the wearer
        }
    }

    /**
     * Tells a player who starts tracking someone in stance that they are in stance.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof ServerPlayer target
                && event.getEntity() instanceof ServerPlayer viewer
                && Mystic.stance(target)) {
            // A newly tracking viewer receives the same stance-on effect (kind 0) that setStance
            // broadcasts, so their view matches the target's stance.
            PacketDistributor.sendToPlayer(viewer, new MysticPayloads.Fx(target.getId(),
                    0, 0, "", 0L, target.getX(), target.getY(),
                    target.getZ(), target.getYRot(), 0));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Effects and portals are torn down while the player still exists; forget then drops
            // only the map entries.
            dismissAll(p);
            PortalManager.logout(p);
            forget(p.getUUID());
        }
    }

    /** Drops every per-player map entry so nothing leaks across the player base. */
    private static void forget(UUID id) {
        Mystic.SERVER_STANCE.remove(id);
        Mystic.READY_AT.remove(id);
        Mystic.HELD.remove(id);
        Mystic.LAST_SPEND.remove(id);
        PRACTICE.remove(id);
        SENT_ENERGY.remove(id);
        RATE.remove(id);
        DIRTY.remove(id);
        SUSTAINED.remove(id);
        // Every per-player map in this class must be cleared here, or it will grow with each
        // player who logs in.
        SpellTiers.forget(id);
    }

    /** Clear ALL server-static per-player state on server stop / single-player world exit. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // This is needed because these maps are static and outlive a single-player world; a missed
        // map would carry state into the next world.
        Mystic.SERVER_STANCE.clear();
        Mystic.READY_AT.clear();
        Mystic.HELD.clear();
        Mystic.LAST_SPEND.clear();
        PRACTICE.clear();
        SENT_ENERGY.clear();
        RATE.clear();
        DIRTY.clear();
        SUSTAINED.clear();
        PortalManager.clearAll();
    }
}
