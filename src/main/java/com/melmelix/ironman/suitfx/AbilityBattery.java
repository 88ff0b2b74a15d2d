package com.melmelix.ironman.suitfx;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.workshop.ArcReactors;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * The suit's ability power pool that suit weapons draw from. Capacity grows with the worn suit's tier; the pool
 * refills on its own while a powered suit is worn and nothing has been spent for a short while. An overcharge
 * lifts the available power above capacity for a time and bleeds back off.
 *
 * <p>Per-player state lives in an in-memory map mirrored into the player's persistent data. Costs are
 * server-authoritative; the client mirrors the pool for the HUD via a {@link Sync} packet and predicts recharge
 * locally between syncs.
 */
@EventBusSubscriber(modid = "melmelix")
public final class AbilityBattery {
    /** Capacity before tier bonuses and modifiers. */
    public static final float BASE_MAX = 100f;
    /** Extra capacity for each tier of the worn suit above the first. */
    public static final float MAX_PER_TIER = 8f;
    /** Ticks after the last spend before the pool starts refilling. */
    public static final int RECHARGE_DELAY = 30;
    /** Seconds to refill an empty pool, before multipliers. */
    public static final float FULL_SECONDS = 14f;
    /** Recharge-speed multiplier with an advanced arc reactor. */
    public static final float ADVANCED_RATE = 1.35f;
    public static final String NBT = "melmelix:suit_battery";
    /** Persistent-data key for the overcharge above capacity. */
    public static final String NBT_OVER = "melmelix:suit_battery_over";
    public static final float OVER_LIGHTNING = 4f;
    public static final float OVER_STORM = 6f;
    /** Multiplier returned by {@link #boost} while overcharged. */
    public static final float OVER_BOOST = 4f;
    /** Seconds over which an overcharge of three times the capacity bleeds off. */
    public static final float OVER_BLEED_SECONDS = 60f;

    // --- Unit costs ---

    public static final float REPULSOR_BLAST = 8f;
    public static final float REPULSOR_BEAM_TICK = 0.9f;
    public static final float UNIBEAM_CHARGE = 20f;
    public static final float UNIBEAM_TICK = 0.8f;
    public static final float JERICHO_MISSILE = 12f;
    /** Cost per turret shot. */
    public static final float TURRET_SHOT = 0.6f;
    public static final float SHOULDER_LASERS = 30f;
    public static final float SHOULDER_LASER_TICK = 1.0f;
    public static final float WRIST_LASER_TICK = 0.7f;
    public static final float FLECHETTE_VOLLEY = 26f;
    /** Cost multiplier with an advanced arc reactor. */
    public static final float ADVANCED_COST = 0.8f;

    /**
     * Bleed per tick that empties an overcharge of three capacities in OVER_BLEED_SECONDS at 20
     * ticks a second; with max 100 that is 300 / 1200 = 0.25 per tick.
     */
    public static float overBleed(float max) {
        return max * 3f / (OVER_BLEED_SECONDS * 20f);
    }

    /** Current charge above capacity from an overcharge. */
    public static float over(net.minecraft.world.entity.player.Player p) {
        if (p == null) return 0f;
        if (p.level().isClientSide) return clientOver(p, 0f);
        return state(p).over;
    }

    public static boolean overcharged(net.minecraft.world.entity.player.Player p) {
        return over(p) > 0.01f;
    }

    public static float boost(net.minecraft.world.entity.player.Player p) {
        return overcharged(p) ? OVER_BOOST : 1f;
    }

    /**
     * Fills the pool and adds {@code times - 1} capacities of overcharge on top, keeping a larger overcharge
     * that is already running.
     */
    public static void overcharge(
            net.minecraft.server.level.ServerPlayer p, float times) {
        State s = state(p);
        float m = max(p);
        // The pool is filled to capacity before the overcharge is set, since the tick loop only
        // bleeds over while the pool is full.
        s.level = m; // overcharge pours into a FULL battery
        // never shrinks an overcharge already running
        s.over = Math.max(s.over, m * Math.max(0f, times - 1f));
        save(p, s);
        sync(p, s, true);
    }

    public static float tierScale(int tier) {
        return Attachment.cooldownScale(tier);
    }

    /** Cost of one use of a suit ability, scaled by its attachment tier; zero for abilities without a cost. */
    public static float cost(net.minecraft.world.entity.player.Player p, GemAbility a) {
        float base;
        int tier;
        switch (a) {
            case SUIT_REPULSORS:
                base = REPULSOR_BLAST;
                tier = SuitRuntime.tier(p, Attachment.REPULSORS.id());
                break;
            case SUIT_UNIBEAM:
                base = UNIBEAM_CHARGE;
                tier = SuitRuntime.tier(p, Attachment.UNIBEAM.id());
                break;
            case SUIT_TURRETS:
                base = TURRET_SHOT;
                tier = SuitRuntime.tier(p, Attachment.MINI_TURRETS.id());
                break;
            case SUIT_LASERS:
                base = SHOULDER_LASER_TICK;
                tier = SuitRuntime.tier(p, Attachment.SHOULDER_LASERS.id());
                break;
            case SUIT_WRIST_LASERS:
                base = WRIST_LASER_TICK;
                tier = SuitRuntime.tier(p, Attachment.WRIST_LASERS.id());
                break;
            case SUIT_FLECHETTES:
                base = FLECHETTE_VOLLEY;
                tier = SuitRuntime.tier(p, Attachment.WRIST_FLECHETTES.id());
                break;
            default:
                return 0f;
        }
        // Tier is at least 1, so an unfitted or unknown attachment costs the same as tier 1.
        return scaled(p, base, Math.max(1, tier));
    }

    public static float reactorEfficiency(net.minecraft.world.entity.player.Player p) {
        return ArcReactors.advanced(p) ? ADVANCED_COST : 1f;
    }

    /** Applies the tier scale, reactor efficiency and modifiers to a base cost; never negative. */
    public static float scaled(net.minecraft.world.entity.player.Player p, float base, int tier) {
        float c = base * tierScale(tier) * reactorEfficiency(p);
        // Modifiers run in registration order, each getting the value the one before returned; the
        // result is floored at zero.
        for (Modifier e : MODIFIERS) c = e.cost(p, c);
        return Math.max(0f, c);
    }

    /** Hook that adjusts capacity, recharge rate and costs. */
    public interface Modifier {
        default float max(net.minecraft.world.entity.player.Player p, float v) {
            return v;
        }

        default float rate(net.minecraft.world.entity.player.Player p, float v) {
            return v;
        }

        default float cost(net.minecraft.world.entity.player.Player p, float v) {
            return v;
        }
    }

    /**
     * Copy-on-write so the loops in max, rate and scaled can read while hooks are added from
     * another thread.
     */
    private static final java.util.List<Modifier> MODIFIERS =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    // --- The pool ----------------------------------------------------------------------------------------------

    /**
     * Max power: the base pool plus {@link #MAX_PER_TIER} for each tier of the worn suit above the first (tier
     * clamped to 1..7), then modifiers. At least {@code 1.0} — a pool is never zero-sized.
     */
    public static float max(net.minecraft.world.entity.player.Player p) {
        float m = BASE_MAX;
        var suit = com.melmelix.ironman.fab.SuitRuntime.worn(p);
        if (suit.isPresent()) {
            double tier = net.minecraft.util.Mth.clamp(
                    suit.get().data().tier(), 1.0, 7.0);
            // Tier 7 gives 100 + 6 × 8 = 148 before modifiers.
            m += (float) ((tier - 1.0) * MAX_PER_TIER);
        }
        for (Modifier e : MODIFIERS) m = e.max(p, m);
        // Floor of 1 keeps fraction() and the rate from dividing by or scaling off zero.
        return Math.max(1f, m);
    }

    /**
     * Recharge speed in units per tick — fills an empty pool in {@link #FULL_SECONDS}, with +35% on the
     * advanced reactor, then modifiers and the player's time scale.
     */
    public static float rate(net.minecraft.world.entity.player.Player p) {
        // Base refill for max 100 is 100 / 280 ≈ 0.357 per tick; the advanced reactor raises it to
        // ≈ 0.482.
        float r = max(p) / (FULL_SECONDS * 20f);
        if (com.melmelix.ironman.workshop.ArcReactors.advanced(p))
            r *= ADVANCED_RATE;
        for (Modifier e : MODIFIERS) r = e.rate(p, r);
        // The player's time scale applies after the modifiers.
        r *= com.melmelix.time.TimeScale.of(p);
        return Math.max(0f, r);
    }

    /** The authoritative store level for this player (server) or the predicted value (client). */
    public static float level(net.minecraft.world.entity.player.Player p) {
        if (p == null) return 0f;
        if (p.level().isClientSide) return clientLevel(p, 0f);
        // The stored level can exceed a capacity that shrank since the last tick; the reading is
        // capped without touching the stored value.
        return Math.min(state(p).level, max(p));
    }

    /** Pool as a 0..1 fraction. */
    public static float fraction(net.minecraft.world.entity.player.Player p) {
        return net.minecraft.util.Mth.clamp(level(p) / max(p), 0f, 1f);
    }

    public static boolean recharging(net.minecraft.world.entity.player.Player p) {
        if (p == null) return false;
        if (p.level().isClientSide) return clientRecharging;
        return state(p).recharging;
    }

    /**
     * Whether the pool plus any overcharge covers the cost of the given ability. Spends nothing.
     */
    public static boolean affordable(net.minecraft.world.entity.player.Player p, GemAbility cost) {
        float c = cost(p, cost);
        // Costs at or below zero are always affordable, matching tryUse.
        return c <= 0f || level(p) + over(p) + 1.0E-3f >= c;
    }

    /**
     * Try to spend {@code cost}. Returns whether the shot fires. On success the pool is docked, the recharge
     * clock restarts, and the client is synced; on failure the server warns the owner in the action bar
     * (rate-limited). Always allows a zero/negative cost.
     */
    public static boolean tryUse(net.minecraft.server.level.ServerPlayer p, float cost) {
        return tryUse(p, cost, true);
    }

    /** {@link #tryUse} with an option to skip the low-battery warning. */
    public static boolean tryUse(net.minecraft.server.level.ServerPlayer p, float cost, boolean warn) {
        if (cost <= 0f) return true;
        State s = state(p);
        float max = max(p);
        if (s.level > max) {
            s.level = max; // the cap shrank — clamp to it
        }
        // The 0.001 slack lets a pool that float rounding left just short of the cost still fire;
        // affordable uses the same slack, so the two agree.
        if (s.level + s.over + 1.0E-3f < cost) {
            if (warn) low(p);
            return false;
        }
        // Overcharge is used before the pool; for a cost of 8 with 5 over, over goes to 0 and
        // level drops by 3.
        float u = Math.min(s.over, cost); // the overcharge is spent first
        s.over -= u;
        s.level = Math.max(0f, s.level - (cost - u));
        spent(p, s);
        return true;
    }

    /**
     * Drain without refusing or warning. Spends the overcharge first; may bottom out at zero.
     */
    public static void drain(net.minecraft.server.level.ServerPlayer p, float amount) {
        if (amount <= 0f) return;
        State s = state(p);
        float u = Math.min(s.over, amount);
        s.over -= u;
        // Clamps to the current capacity before subtracting, so a shrunken cap cannot leave room
        // to drain from.
        s.level = Math.max(0f, Math.min(s.level, max(p)) - (amount - u));
        spent(p, s);
    }

    /** Adds charge, clamped to the max, and syncs the client. */
    public static void charge(net.minecraft.server.level.ServerPlayer p, float amount) {
        if (amount <= 0f) return;
        State s = state(p);
        s.level = Math.min(max(p), s.level + amount);
        save(p, s);
        sync(p, s, true);
    }

    /**
     * Tells the player the pool is too low, at most once every 10 ticks.
     */
    public static void low(net.minecraft.server.level.ServerPlayer p) {
        State s = state(p);
        int now = p.server.getTickCount();
        // Warns at most once per 10 server ticks; the refusal is still returned each time.
        if (now - s.lastLow < 10) return;
        s.lastLow = now;
        // A refused sync re-anchors the client's prediction and counts as a refusal there.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, new Sync(Math.min(s.level, max(p)), max(p), rate(p), s.recharging, true, s.over));
        p.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.melmelix.suit_battery.low").withStyle(net.minecraft.ChatFormatting.RED), true);
    }

    private static void spent(net.minecraft.server.level.ServerPlayer p, State s) {
        s.lastSpend = p.server.getTickCount();
        s.recharging = false;
        save(p, s);
        sync(p, s, true);
    }

    // --- Server-side state and recharge tick ------------------------------------------------------------------

    private static final class State {
        /**
         * Negative marks an unloaded entry, so state() reads persistent data once, on first use.
         */
        float level = -1f; // -1 = not yet loaded from NBT
        float over;        // overcharge above capacity — decays over time
        /**
         * Starts far in the past so the first spend, warning and sync checks pass at once; -1 <<
         * 30 leaves room to subtract a tick count without overflow.
         */
        int lastSpend = -1 << 30;
        int lastLow = -1 << 30;
        int lastSent = -1 << 30;
        boolean recharging;
        // The last values SENT — resends are threshold-gated so normal play stays quiet
        float sentLevel = -1f, sentMax = -1f, sentRate = -1f;
        boolean sentRecharging;
        float sentOver;
    }

    private static final java.util.Map<java.util.UUID, State> STATES =
            new java.util.concurrent.ConcurrentHashMap<>();

    private static State state(net.minecraft.world.entity.player.Player p) {
        State s = STATES.computeIfAbsent(p.getUUID(), u -> new State());
        if (s.level < 0f) {
            // A negative saved value is lifted to zero; a player with no stored value starts with
            // a full pool.
            s.level = p.getPersistentData().contains(NBT) ? Math.max(0f, p.getPersistentData().getFloat(NBT)) : max(p); // nothing saved yet: start full
            s.over = Math.max(0f, p.getPersistentData().getFloat(NBT_OVER));
        }
        return s;
    }

    private static void save(net.minecraft.world.entity.player.Player p, State s) {
        p.getPersistentData().putFloat(NBT, s.level);
        p.getPersistentData().putFloat(NBT_OVER, s.over);
    }

    @SubscribeEvent
    public static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) {
            State s = state(p);
            int now = p.server.getTickCount();
            float max = max(p);
            if (s.level > max) {
                // Saved right away so a reload cannot bring back charge above the new cap.
                s.level = max; // capacity shrank: the battery can't hold a charge it no longer has room for
                save(p, s);
            }
            // An overcharge bleeds off over time while the pool is held full.
            if (s.over > 0f) {
                s.over = Math.max(0f, s.over - overBleed(max));
                // The pool is held at capacity while any overcharge remains, so no recharge runs
                // during an overcharge.
                s.level = max;
                // Saved once a second, plus the tick it reaches zero, so an exhausted overcharge
                // is never left stored as positive.
                if (s.over <= 0f || now % 20 == 0) save(p, s);
            }
            boolean powered = com.melmelix.ironman.fab.SuitRuntime.worn(p).filter(com.melmelix.ironman.fab.SuitRuntime.WornSuit::powered).isPresent() && !com.melmelix.ironman.suitfx.SuitFxHooks.isOffline(p);
            // Refill starts only RECHARGE_DELAY ticks after the last spend; with the delay of 30,
            // a spend on tick 100 lets the refill begin on tick 130.
            boolean recharge = powered && now - s.lastSpend >= RECHARGE_DELAY && s.level < max;
            s.recharging = recharge;
            if (recharge) {
                s.level = Math.min(max, s.level + rate(p));
                if (s.level >= max || now % 20 == 0) save(p, s);
            }
            // An unpowered suit is synced once so the HUD has an anchor, and again when a refill
            // stops, then stays quiet until a forced sync.
            if (powered || s.sentLevel < 0f || s.recharging != s.sentRecharging) sync(p, s, false); // sync while a powered suit is worn, if nothing was sent yet, or the refill state changed
            return;
        }
    }

    private static void sync(net.minecraft.server.level.ServerPlayer p, State s, boolean force) {
        float max = max(p);
        float rate = rate(p);
        int now = p.server.getTickCount();
        // Gate the stream: forced changes always send, a refill or overcharge ticking sends at most once per
        // second, anything else only past a real movement.
        boolean dirty = force
                || s.recharging != s.sentRecharging
                || Math.abs(max - s.sentMax) > 1.0E-3f
                || Math.abs(rate - s.sentRate) > 1.0E-5f
                || (!s.recharging && Math.abs(s.level - s.sentLevel) > 1.0E-3f)
                || (s.recharging && now - s.lastSent >= 20)
                || ((s.over > 0f || s.sentOver > 0f) && now - s.lastSent >= 20);
        // Unchanged state sends nothing; while refilling the level check is skipped, because the
        // client predicts those steps itself.
        if (!dirty) return;
        s.sentLevel = s.level;
        s.sentMax = max;
        s.sentRate = rate;
        s.sentRecharging = s.recharging;
        s.sentOver = s.over;
        s.lastSent = now;
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, new Sync(Math.min(s.level, max), max, rate, s.recharging, false, s.over));
    }

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // Flush the in-memory state into persistent data on the way out.
        State s = STATES.remove(event.getEntity().getUUID());
        // Only loaded entries are saved; an unloaded -1 would overwrite the stored level.
        if (s != null && s.level >= 0f) save(event.getEntity(), s);
    }

    @SubscribeEvent
    public static void onClone(net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone event) {
        // The stored pool and overcharge carry over to the new player entity.
        if (event.getOriginal().getPersistentData().contains(NBT))
            event.getEntity().getPersistentData().putFloat(NBT, event.getOriginal().getPersistentData().getFloat(NBT));
        // Each key is copied only if present, so a missing key keeps the new entity's start-full
        // default.
        if (event.getOriginal().getPersistentData().contains(NBT_OVER))
            event.getEntity().getPersistentData().putFloat(NBT_OVER, event.getOriginal().getPersistentData().getFloat(NBT_OVER));
    }

    // --- Client mirror -----------------------------------------------------------------------------------------

    /** The battery readout pushed server → owner client. */
    public record Sync(float level, float max, float rate, boolean recharging, boolean refused, float over) implements CustomPacketPayload {
        public static final Type<Sync> TYPE =
                new Type<>(com.melmelix.MelmeLixMod.id("suit_battery"));

        public static final StreamCodec<net.minecraft.network.FriendlyByteBuf, Sync> CODEC =
                StreamCodec.of(
                        (buf, s) -> {
                            buf.writeFloat(s.level);
                            buf.writeFloat(s.max);
                            buf.writeFloat(s.rate);
                            buf.writeBoolean(s.recharging);
                            buf.writeBoolean(s.refused);
                            buf.writeFloat(s.over);
                        },
                        buf -> new Sync(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readBoolean(), buf.readBoolean(), buf.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private static volatile float clientSynced = BASE_MAX;
    private static volatile float clientMax = BASE_MAX;
    private static volatile float clientRate;
    private static volatile float clientOver;
    private static volatile boolean clientRecharging;
    private static volatile long clientAt;
    private static volatile boolean clientKnown;
    private static volatile int clientRefusals;

    /** Client handler for {@link Sync}: cache the anchor; the HUD predicts recharge from it between packets. */
    public static void receive(Sync s, long gameTimeNow) {
        clientSynced = s.level;
        clientMax = s.max;
        clientRate = s.rate;
        clientRecharging = s.recharging;
        clientOver = s.over;
        clientAt = gameTimeNow;
        clientKnown = true;
        if (s.refused) clientRefusals++;
    }

    /**
     * Number of refused-use syncs this client has received.
     */
    public static int clientRefusals() {
        return clientRefusals;
    }

    /** Client-side predicted level (anchor + rate × age). */
    public static float clientLevel(net.minecraft.world.entity.player.Player p, float partialTick) {
        // Before any sync the client has no anchor and shows a full pool, matching the server's
        // start-full default.
        if (!clientKnown) return max(p);
        float lvl = clientSynced;
        // Adds the game ticks since the anchor plus the partial tick, so the HUD moves smoothly
        // between the once-a-second syncs sent during a refill.
        if (clientRecharging) lvl += clientRate * (p.level().getGameTime() - clientAt + partialTick);
        // Capped by both the synced and the local capacity, so a tier drop shows at once, before
        // the next sync arrives.
        return net.minecraft.util.Mth.clamp(lvl, 0f, Math.min(clientMax, max(p)));
    }

    /** Client-side predicted overcharge, bleeding off from the last synced value. */
    public static float clientOver(net.minecraft.world.entity.player.Player p, float partialTick) {
        if (!clientKnown || clientOver <= 0f) return 0f;
        // Bleeds with the last synced capacity rather than the local one, so the prediction
        // follows the server's per-tick step; a sync of 50 over with max 100 reads zero 200 ticks
        // later.
        float o = clientOver - overBleed(clientMax) * (p.level().getGameTime() - clientAt + partialTick);
        return Math.max(0f, o);
    }

    /** Client-side max: the last synced value, or the local one before any sync. */
    public static float clientMax(net.minecraft.world.entity.player.Player p) {
        return clientKnown ? clientMax : max(p);
    }

    private AbilityBattery() { }
}
