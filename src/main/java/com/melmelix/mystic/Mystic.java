package com.melmelix.mystic;

import com.melmelix.accessory.CapeSlot;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.mystic.spell.SpellDef;
import com.melmelix.mystic.spell.SpellRegistry;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Mystic school state: the equipment gate, stance, energy, learned spells and tiers, and cooldowns,
 * read from whichever side asks.
 */
public final class Mystic {

    public enum Equipment { NONE, RING, CLOAK, BOTH }

    private Mystic() {}

    /** Whether the Sling Ring is worn in the core slot. */
    public static boolean ring(final Player player) {
        return player != null && CoreSlot.get(player).getItem() instanceof SlingRingItem;
    }

    public static boolean cloak(final Player player) {
        return player != null && isCloak(CapeSlot.get(player));
    }

    public static boolean isCloak(final ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.getItem() instanceof LevitationCloak) return true;
        final ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Also accepts the cloak by registry id, for stacks whose item is not a LevitationCloak
        // instance.
        return key != null && "melmelix".equals(key.getNamespace())
                && "cloak_of_levitation".equals(key.getPath());
    }

    public static Equipment equipment(final Player player) {
        final boolean r = ring(player);
        final boolean c = cloak(player);
        return r && c ? Equipment.BOTH : r ? Equipment.RING : c ? Equipment.CLOAK : Equipment.NONE;
    }

    /** Flight requires wearing both pieces. */
    public static boolean flightAllowed(final Player player) {
        return player != null && !player.isSpectator() && equipment(player) == Equipment.BOTH;
    }

    /**
     * Stance, read from the side it is asked: the server set on the logical server, the client mirror
     * otherwise.
     */
    public static boolean stance(final Player player) {
        if (player == null) return false;
        // The two sets are read by side, so a client check never sees the server set even in a
        // single-player game sharing one JVM.
        return (player.level().isClientSide ? CLIENT_STANCE : SERVER_STANCE).contains(player.getUUID());
    }

    /** Players in stance: the server set and its client mirror. */
    static final java.util.Set<java.util.UUID> SERVER_STANCE = java.util.concurrent.ConcurrentHashMap.newKeySet();
    public static final java.util.Set<java.util.UUID> CLIENT_STANCE = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Per-player game time at which each rank's cooldown ends. */
    static final Map<java.util.UUID, Map<String, Long>> READY_AT = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Mid-cast: the server asks the portal manager; the client reads the last synced flag.
     */
    public static boolean busy(final Player player) {
        if (player == null) return false;
        if (player.level().isClientSide) return ClientView.busy;
        return com.melmelix.mystic.portal.PortalManager.casting(player.getUUID());
    }

    public static final class ClientView {
        public static volatile float energy = -1F;
        public static volatile float max = 100F;
        public static volatile boolean busy;
        public static volatile Set<String> learned = Set.of();
        public static volatile Map<String, Long> readyAt = Map.of();
        public static volatile Map<String, Integer> tiers = Map.of();
        private ClientView() {}
    }

    /** The energy cap, from config. */
    public static float maxEnergy() {
        return (float) MysticConfig.get(MysticConfig.MAX_ENERGY);
    }

    /**
     * Server value comes from the saved ledger, clamped to the cap (an unset value reads as full).
     * Client value is the last synced snapshot.
     */
    public static float energy(final Player player) {
        if (player == null) return 0F;
        // The client snapshot starts at -1 before the first sync, so it is floored to 0 here
        // rather than read as full.
        if (player.level().isClientSide) return Math.max(0F, ClientView.energy);
        final float e = data(player).energy();
        // An unset ledger value (negative) reads as a full bar; a stored value above a
        // since-lowered cap reads as the cap, e.g. 150 with a cap of 100 reads 100.
        return e < 0F ? maxEnergy() : Math.min(e, maxEnergy());
    }

    /** Game time of each player's last spend, free and creative casts included. */
    static final Map<java.util.UUID, Long> LAST_SPEND = new java.util.concurrent.ConcurrentHashMap<>();
    public static boolean spend(final ServerPlayer player, final float amount) {
        // Free casts succeed without touching the ledger but still record the spend time, so
        // anything keyed off LAST_SPEND sees every cast.
        if (amount <= 0F) { LAST_SPEND.put(player.getUUID(), player.level().getGameTime()); return true; } // free casts still mark the spend
        if (player.isCreative()) { LAST_SPEND.put(player.getUUID(), player.level().getGameTime()); return true; } // a creative player doesn't spend a point
        final float e = energy(player);
        // An exact cast must not fail because of float rounding in the ledger.
        // Treat a balance inside 0.0001 below the cost as full.
        if (e + 0.0001F < amount) return false;
        // The balance can dip to a tiny negative after the tolerance check, e.g. 9.99995 - 10;
        // setEnergy clamps it back to 0.
        setEnergy(player, e - amount);
        LAST_SPEND.put(player.getUUID(), player.level().getGameTime());
        return true;
    }

    /**
     * Preflight fuel without spending it. Same 0.0001 tolerance as {@link #spend}. Creative players are
     * not fuel-gated.
     */
    public static boolean has(final Player player, final float amount) {
        // Must keep the same tolerance and creative rule as spend, or a preflight could pass a
        // cast that spend then refuses, or the reverse.
        return player.isCreative() || energy(player) + 0.0001F >= amount;
    }

    public static void setEnergy(final ServerPlayer player, final float e) {
        // Clamped to [0, cap] on every write, so the ledger never stores a negative and "unset"
        // can only come from a fresh or loaded record.
        data(player, data(player).withEnergy(Math.max(0F, Math.min(maxEnergy(), e))));
    }

    // --- knowledge ----------------------------------------------------------------------------------

    public static boolean knows(final Player player, final String spellId) {
        if (player == null) return false;
        if (player.level().isClientSide) return ClientView.learned.contains(SpellRegistry.canonical(spellId));
        return data(player).knows(SpellRegistry.canonical(spellId));
    }

    /** Knowledge of one tier: tier 1 is equivalent to spell access; higher tiers store their own key. */
    public static boolean knowsTier(final Player player, final String spellId, final int tier) {
        return tier >= 1 && knows(player, spellId)
                && (tier == 1 || rawKnows(player, com.melmelix.mystic.spell.SpellTiers.key(
                        SpellRegistry.canonical(spellId), tier)));
    }

    private static boolean rawKnows(final Player player, final String key) {
        return player.level().isClientSide ? ClientView.learned.contains(key) : data(player).knows(key);
    }

    /** One client/server numeric read for tier progress state. Missing values read as 0. */
    private static int tierValue(final Player player, final String key) {
        if (player == null) return 0;
        if (player.level().isClientSide) {
            final Integer v = ClientView.tiers.get(key);
            return v == null ? 0 : v;
        }
        return data(player).tierValue(key);
    }

    /**
     * The highest tier held in an unbroken run from tier 1 (0 if the spell is unknown).
     */
    public static int highestTier(final Player player, final String spellId) {
        if (player == null || !knows(player, spellId)) return 0;
        // Counts up from tier 1 and stops at the first gap, so a learned tier 3 without tier 2
        // still yields 1.
        int max = com.melmelix.mystic.spell.SpellTiers.max(spellId), t = 1;
        while (t < max && knowsTier(player, spellId, t + 1)) t++;
        return t;
    }

    /** The rank last set by the player; 0 means automatic. */
    public static int chosenTier(final Player player, final String spellId) {
        return tierValue(player, com.melmelix.mystic.spell.SpellTiers.chosenKey(
                SpellRegistry.canonical(spellId)));
    }

    /**
     * The single rank actually armed: the chosen rank if it is held, otherwise the highest held rank.
     */
    public static int armedTier(final Player player, final String spellId) {
        final int high = highestTier(player, spellId);
        if (high <= 0) return 0;
        final int chosen = chosenTier(player, spellId);
        // A chosen rank of 0 (automatic) or one above the unbroken run falls back to the highest;
        // e.g. chosen 3 with highest 2 arms 2.
        return chosen < 1 || chosen > high ? high : chosen;
    }

    /** Alias of {@link #armedTier}. */
    public static int tier(final Player player, final String spellId) {
        return armedTier(player, spellId);
    }

    /** Mastery points banked toward {@code tier + 1}; 0 without a record. */
    public static int mastery(final Player player, final String spellId, final int tier) {
        return tierValue(player, com.melmelix.mystic.spell.SpellTiers.masteryKey(
                SpellRegistry.canonical(spellId), tier));
    }

    /** Counted casts of this rank; the mastery counter serves as a floor. */
    public static int casts(final Player player, final String spellId, final int tier) {
        final String id = SpellRegistry.canonical(spellId);
        return Math.max(tierValue(player, com.melmelix.mystic.spell.SpellTiers.castsKey(id, tier)),
                mastery(player, id, tier));
    }

    /** The quick gesture opens once this known rank has been cast the needed number of times. */
    public static boolean shortUnlocked(final Player player, final String spellId, final int tier) {
        final int need = com.melmelix.mystic.spell.SpellTiers.shortNeeded(spellId, tier);
        return need > 0 && knowsTier(player, spellId, tier) && casts(player, spellId, tier) >= need;
    }

    /** The sequence one rank answers to: the quick gesture if unlocked, otherwise the full original. */
    public static int[] comboFor(final Player player, final String spellId, final int tier) {
        final int[] quick = shortUnlocked(player, spellId, tier)
                ? com.melmelix.mystic.spell.SpellTiers.shortCombo(spellId, tier) : null;
        return quick != null ? quick : com.melmelix.mystic.spell.SpellTiers.fullCombo(spellId, tier);
    }

    /**
     * The incantations that can currently be cast: each spell's armed rank only. A quick input is
     * included only once its rank is shortened.
     */
    public static java.util.List<com.melmelix.mystic.spell.SpellTiers.Incantation> activeIncantations(
            final Player player) {
        final java.util.List<com.melmelix.mystic.spell.SpellTiers.Incantation> out =
                new java.util.ArrayList<>();
        final java.util.Map<String, Integer> armed = new java.util.HashMap<>();
        // Caches each spell's armed tier so the tier lookups run once per spell, not once per
        // incantation.
        for (final com.melmelix.mystic.spell.SpellTiers.Incantation in :
                com.melmelix.mystic.spell.SpellTiers.incantations()) {
            Integer armedNow = armed.get(in.spell());
            if (armedNow == null) {
                armedNow = armedTier(player, in.spell());
                armed.put(in.spell(), armedNow);
            }
            // Autoboxed Integer compared to an int unboxes, so this is a value comparison, not
            // identity.
            if (armedNow == in.tier() && (!in.quick() || shortUnlocked(player, in.spell(), in.tier()))) out.add(in);
        }
        return out;
    }

    /** The armed incantation a completed sequence answers, or null. */
    public static com.melmelix.mystic.spell.SpellTiers.Incantation incantation(
            final Player player, final int[] seq, final int len) {
        for (final com.melmelix.mystic.spell.SpellTiers.Incantation in : activeIncantations(player)) {
            if (com.melmelix.mystic.spell.SpellTiers.same(in.combo(), seq, len)) return in;
        }
        return null;
    }

    /**
     * Whether the input so far begins an armed incantation.
     */
    public static boolean incantationBegun(final Player player, final int[] seq, final int len) {
        for (final com.melmelix.mystic.spell.SpellTiers.Incantation in : activeIncantations(player)) {
            if (com.melmelix.mystic.spell.SpellTiers.begins(in.combo(), seq, len)) return true;
        }
        return false;
    }

    /** A known but unarmed rank whose combo matches the input, or null. */
    public static com.melmelix.mystic.spell.SpellTiers.Incantation inactiveIncantation(
            final Player player, final int[] seq, final int len) {
        for (final com.melmelix.mystic.spell.SpellTiers.Incantation in :
                com.melmelix.mystic.spell.SpellTiers.incantations()) {
            // The combo must match, the rank be held but not armed, and a quick gesture be
            // unlocked; this is what lets input for a held but unselected rank be recognised.
            if (com.melmelix.mystic.spell.SpellTiers.same(in.combo(), seq, len)
                    && knowsTier(player, in.spell(), in.tier())
                    && armedTier(player, in.spell()) != in.tier()
                    && (!in.quick() || shortUnlocked(player, in.spell(), in.tier()))) return in;
        }
        return null;
    }

    /**
     * Counts one cast of a rank: banks mastery toward the next rank, and advances the short-combo count
     * until it reaches what the rank needs (ranks without a short combo keep no count).
     */
    public static void countCast(final ServerPlayer player, final String spellId, final int tier) {
        final String id = SpellRegistry.canonical(spellId);
        // Read before addMastery writes, because casts() floors on mastery and would already
        // include this cast afterwards.
        final int was = casts(player, id, tier);
        final boolean had = shortUnlocked(player, id, tier);
        addMastery(player, id, tier, 1);
        final int need = com.melmelix.mystic.spell.SpellTiers.shortNeeded(id, tier);
        // Once the count reaches the need it is no longer advanced, so the stored count never
        // exceeds it.
        if (need <= 0 || was >= need) return;
        data(player, data(player).withTierValue(
                com.melmelix.mystic.spell.SpellTiers.castsKey(id, tier), was + 1));
        MysticServer.dirty(player);
        // Announces only the transition from locked to unlocked, never on later casts.
        if (!had && shortUnlocked(player, id, tier)) MysticServer.shortUnlocked(player, id, tier);
    }

    /**
     * Sets a rank's cast count directly. Mastery toward the next rank follows it, capped at that rank's
     * need (the top rank keeps none). With {@code announce}, newly opened ranks and quick gestures are
     * reported.
     */
    public static void setCasts(final ServerPlayer player, final String spellId, final int tier,
                                final int value, final boolean announce) {
        final String id = SpellRegistry.canonical(spellId);
        if (SpellRegistry.get(id) == null || tier < 1 || tier > com.melmelix.mystic.spell.SpellTiers.max(id)) return;
        final int clean = Math.max(0, value);
        final boolean hadShort = shortUnlocked(player, id, tier);
        // Captured before the write so an announcement fires only for a rank this change newly
        // opened.
        final boolean hadNext = tier < com.melmelix.mystic.spell.SpellTiers.max(id)
                && tierUnlocked(player, id, tier + 1);
        MysticData d = data(player).withTierValue(
                com.melmelix.mystic.spell.SpellTiers.castsKey(id, tier), clean);
        if (tier < com.melmelix.mystic.spell.SpellTiers.max(id)) {
            d = d.withTierValue(com.melmelix.mystic.spell.SpellTiers.masteryKey(id, tier),
                    Math.min(clean, com.melmelix.mystic.spell.SpellTiers.def(id, tier + 1).needed()));
        } else {
            // The top rank has no next rank to bank toward, so its mastery is cleared (0 removes
            // the key).
            d = d.withTierValue(com.melmelix.mystic.spell.SpellTiers.masteryKey(id, tier), 0);
        }
        data(player, d);
        MysticServer.dirty(player);
        if (!announce) return;
        if (!hadNext && tier < com.melmelix.mystic.spell.SpellTiers.max(id)
                && knowsTier(player, id, tier) && !knowsTier(player, id, tier + 1)
                && tierUnlocked(player, id, tier + 1)) {
            MysticServer.tierUnlocked(player, id, tier + 1);
        }
        if (!hadShort && shortUnlocked(player, id, tier)) {
            MysticServer.shortUnlocked(player, id, tier);
        }
    }

    /** Whether a tier is open: tier 1 always; a higher tier once the tier below is known and either this
     *  tier is known or enough mastery is banked on the tier below. */
    public static boolean tierUnlocked(final Player player, final String spellId, final int tier) {
        if (tier <= 1) return true;
        if (tier > com.melmelix.mystic.spell.SpellTiers.max(spellId)
                || !knowsTier(player, spellId, tier - 1)) return false;
        // A tier already learned stays open even if its lower tier's mastery was later reduced.
        return knowsTier(player, spellId, tier)
                || mastery(player, spellId, tier - 1)
                >= com.melmelix.mystic.spell.SpellTiers.def(spellId, tier).needed();
    }

    /**
     * Banks mastery toward {@code tier + 1}, capped at what that tier needs. Fires
     * {@link MysticServer#tierUnlocked} when the need is reached and the next tier isn't known yet.
     */
    public static void addMastery(final ServerPlayer player, final String spellId, final int tier, final int n) {
        final String id = SpellRegistry.canonical(spellId);
        if (n <= 0 || SpellRegistry.get(id) == null) return;
        // The top tier has nothing above it to bank toward, so it is excluded.
        if (tier < 1 || tier >= com.melmelix.mystic.spell.SpellTiers.max(id)) return;
        final int need = com.melmelix.mystic.spell.SpellTiers.def(id, tier + 1).needed();
        final int was = mastery(player, id, tier);
        // A full counter stays put, so tierUnlocked is not announced again on later casts.
        if (was >= need) return; // already full
        final int now = Math.min(need, was + n);
        data(player, data(player).withTierValue(
                com.melmelix.mystic.spell.SpellTiers.masteryKey(id, tier), now));
        MysticServer.dirty(player);
        if (now >= need && !knowsTier(player, id, tier + 1)) {
            MysticServer.tierUnlocked(player, id, tier + 1);
        }
    }

    /**
     * Learns a tier directly. Tier 1 learns the spell itself; a higher tier needs the one below. Returns
     * false for an unknown spell, an out-of-range tier, or a missing lower tier.
     */
    public static boolean learnTier(final ServerPlayer player, final String spellId, final int tier) {
        final String id = SpellRegistry.canonical(spellId);
        if (SpellRegistry.get(id) == null || tier < 1
                || tier > com.melmelix.mystic.spell.SpellTiers.max(id)) return false;
        if (tier == 1) { learn(player, id); return true; }
        if (!knowsTier(player, id, tier - 1)) return false;
        data(player, data(player).learn(
                com.melmelix.mystic.spell.SpellTiers.key(id, tier)));
        MysticServer.dirty(player);
        return true;
    }

    /** Arms one held rank; 0 restores following the highest. */
    public static void chooseTier(final ServerPlayer player, final String spellId, final int tier) {
        final String id = SpellRegistry.canonical(spellId);
        if (SpellRegistry.get(id) == null || tier < 0
                || (tier > 0 && !knowsTier(player, id, tier))) return;
        data(player, data(player).withTierValue(
                com.melmelix.mystic.spell.SpellTiers.chosenKey(id), Math.max(0, tier)));
        MysticServer.dirty(player);
    }

    /** Learns a spell under its canonical id. */
    public static void learn(final ServerPlayer player, final String spellId) {
        if (SpellRegistry.get(spellId) == null) return;
        data(player, data(player).learn(SpellRegistry.canonical(spellId)));
        MysticServer.dirty(player);
    }

    /** Forgets a spell together with all of its tier keys. */
    public static void forget(final ServerPlayer player, final String spellId) {
        // Like learn, the id is canonicalised (falling back to the id as given), and tier progress
        // values in the tier map are left in place.
        final String id = SpellRegistry.canonical(spellId);
        data(player, data(player).forget(id == null ? spellId : id));
        MysticServer.dirty(player);
    }

    // --- cooldowns ----------------------------------------------------------------------------------
    // Cooldowns are kept per rank; a rank below 1 is stored as rank 1.

    /** The storage key for one rank's cooldown. */
    public static String cooldownKey(final String spellId, final int tier) {
        final String id = SpellRegistry.canonical(spellId);
        // A spell id that canonicalises to null still produces a key, so cooldown reads and writes
        // never fail on it.
        return com.melmelix.mystic.spell.SpellTiers.key(id == null ? "" : id, Math.max(1, tier));
    }

    /** Rebuilds a key from its canonical spell id and rank. */
    private static String normaliseKey(final String key) {
        if (key == null) return "";
        // Keys from any source are rebuilt under the canonical id and a rank of at least 1, so the
        // same rank always maps to one entry.
        return cooldownKey(com.melmelix.mystic.spell.SpellTiers.baseId(key),
                com.melmelix.mystic.spell.SpellTiers.tierOf(key));
    }

    /** Ticks until one rank's own cooldown clears, on whichever side called. */
    public static int cooldownLeft(final Player player, final String spellId, final int tier) {
        return cooldownLeft(player, cooldownKey(spellId, tier));
    }

    public static int cooldownLeft(final Player player, final String key) {
        if (player == null) return 0;
        final String k = normaliseKey(key);
        final long now = player.level().getGameTime();
        final Long at;
        if (player.level().isClientSide) at = ClientView.readyAt.get(k);
        else { final var m = READY_AT.get(player.getUUID()); at = m == null ? null : m.get(k); }
        // An expired entry reads as 0 rather than negative; entries are not removed when they
        // expire.
        return at == null ? 0 : (int) Math.max(0, at - now);
    }

    /** The longest cooldown left across all of a spell's tiers. */
    public static int anyCooldownLeft(final Player player, final String spellId) {
        int left = 0;
        for (int t = 1; t <= com.melmelix.mystic.spell.SpellTiers.max(spellId); t++) {
            left = Math.max(left, cooldownLeft(player, spellId, t));
        }
        return left;
    }

    /** Starts the cooldown of the tier of this spell that the player last cast. */
    public static void startCooldown(final ServerPlayer player, final String spellId) {
        final SpellDef def = SpellRegistry.get(spellId);
        if (def == null) return; // not a registered spell, nothing to start
        startTierCooldown(player, def.id(), com.melmelix.mystic.spell.SpellTiers.lastCast(player, def.id()));
    }

    /** Starts the cooldown defined for this tier. */
    public static void startTierCooldown(final ServerPlayer player, final String spellId, final int tier) {
        final com.melmelix.mystic.spell.SpellTiers.TierDef td = com.melmelix.mystic.spell.SpellTiers.def(spellId, tier);
        if (td != null) startCooldown(player, spellId, tier, td.cooldownTicks());
    }

    /** Puts one rank on cooldown for {@code ticks}. */
    public static void startCooldown(final ServerPlayer player, final String spellId, final int tier, final int ticks) {
        startCooldown(player, cooldownKey(spellId, tier), ticks);
    }

    public static void startCooldown(final ServerPlayer player, final String key, final int ticks) {
        READY_AT.computeIfAbsent(player.getUUID(), k -> new java.util.concurrent.ConcurrentHashMap<>())
                .put(normaliseKey(key), player.level().getGameTime() + Math.max(0, ticks));
        MysticServer.dirty(player);
    }

    /** Clears one rank's cooldown. */
    public static void clearCooldown(final ServerPlayer player, final String spellId, final int tier) {
        clearCooldown(player, cooldownKey(spellId, tier));
    }

    public static void clearCooldown(final ServerPlayer player, final String key) {
        final var m = READY_AT.get(player.getUUID());
        // Only marks the player dirty when something was actually removed.
        if (m != null && m.remove(normaliseKey(key)) != null) MysticServer.dirty(player);
    }

    // --- sustain -------------------------------------------------------------------------------------

    /** The client's report: which sustains the player is holding. */
    static final Map<java.util.UUID, java.util.Set<String>> HELD = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Server only: whether a hold-to-sustain spell is still held. Always true for spells that don't
     * sustain on hold, or when {@link MysticConfig#SHIELD_HOLD} is off. Always false on the client.
     */
    public static boolean sustainHeld(final Player player, final String spellId) {
        if (player == null || player.level().isClientSide) return false;

        final SpellDef def = SpellRegistry.get(spellId);
        // Spells without hold-to-sustain, unknown spells, or the hold option being off all count
        // as held, so callers need no extra checks.
        if (def == null || !def.holdToSustain() || !MysticConfig.get(MysticConfig.SHIELD_HOLD)) return true;

        final java.util.Set<String> s = HELD.get(player.getUUID());
        return s != null && s.contains(spellId);
    }

    // --- data plumbing ------------------------------------------------------------------------------

    public static MysticData data(final Player player) {
        return player.getData(MysticRegistry.DATA.get());
    }

    public static void data(final Player player, final MysticData d) {
        player.setData(MysticRegistry.DATA.get(), d);
    }
}
