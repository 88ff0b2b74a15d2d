package com.melmelix.ability;

import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GauntletItem;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.network.PlayerFxPayload;
import com.melmelix.ronan.CosmiRodItem;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The single server-side source of truth for visible player effects (FX).
 *
 * Each flag below is an overlay bit sent for a player. The visible state is
 * derived EVERY tick from the player's ServerAbilities state, so an effect
 * stays set for as long as its ability is active and clears once it ends.
 * It is NOT a one-shot fired on the button press.
 *
 * Extensibility: additional effect sources register via {@link #addSource},
 * each contributing extra flag bits, evaluated after the gem pass.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PlayerFx {
    private PlayerFx() {
    }

    // Point-a-beam overlay. Set while an aiming ability is active from a gauntlet.
    public static final int POINT = 1 << 0;
    // Time rings overlay. Set while a time power is active.
    public static final int TIME_RINGS = 1 << 1;
    public static final int FORCEFIELD = 1 << 2;
    public static final int BEAM = 1 << 3;
    public static final int BEAM_COSMIC = 1 << 4;
    public static final int CHARGING = 1 << 5;
    public static final int INVISIBLE = 1 << 6;
    public static final int TELEKINESIS = 1 << 7;

    // === Shield bubble ===
    public static final int BUBBLE = 1 << 8;

    // === Intangibility overlay ===
    public static final int INTANGIBLE = 1 << 9;

    // === Halt field ===
    public static final int HALT = 1 << 10;

    // === Vision powers ===
    public static final int ALL_SIGHT = 1 << 11;
    public static final int HOLD_OPEN = 1 << 12;

    // === Body powers and flight ===
    public static final int VISHANTI = 1 << 13;
    public static final int FLYING = 1 << 14;
    public static final int BOOST = 1 << 15;
    public static final int MIND_FLY = 1 << 16;
    public static final int FLY_EMPOWERED = 1 << 17;
    public static final int FLY_NO_BOOST = 1 << 18;

    // === Melee smash cue ===
    public static final int SMASHING = 1 << 19;

    // Energy/projectile deflection: plain and powered variants.
    public static final int DEFLECT = 1 << 20;
    public static final int DEFLECT_POWER = 1 << 21;

    // === Cosmi-Rod ===
    // Rod beam held.
    public static final int ROD_BEAM = 1 << 22;
    // Aiming ability pointed from the rod rather than a gauntlet.
    public static final int POINT_ROD = 1 << 23;

    // === Cutscenes ===
    public static final int CUTSCENE = 1 << 24;
    public static final int IN_FIGHT = 1 << 25;

    // === Mark I suit powers (hover / flame) ===
    public static final int MARK1_HOVER = 1 << 26;
    public static final int MARK1_FLAME = 1 << 27;

    // === Eye gestures and cast ===
    public static final int EYE_GESTURE = 1 << 28;
    public static final int EYE_GESTURE_CLOSE = 1 << 29;
    /**
     * Bit 30 is the highest usable flag; 1 << 31 would be the sign bit.
     */
    public static final int EYE_CAST = 1 << 30;

    /**
     * Abilities here show a pointing overlay; membership alone decides it, independent of stone.
     */
    private static final Set<GemAbility> AIMING = EnumSet.of(
            GemAbility.PROJECTILE_HALT, GemAbility.TIME_FLOW, GemAbility.TIME_FREEZE,
            GemAbility.DAY_SHIFT, GemAbility.POWER_BEAM, GemAbility.BUBBLE,
            GemAbility.TELEKINESIS, GemAbility.BLACK_HOLE, GemAbility.SNAP,
            GemAbility.DESTROY_STONES, GemAbility.REVERSE_SNAP, GemAbility.SEND_BACK,
            GemAbility.DEFLECT, GemAbility.ROD_BEAM, GemAbility.PURPLE_STORM,
            GemAbility.RESTORE, GemAbility.INFERNO_INVERSION);
    private static final Set<GemAbility> TIME_POWERS = EnumSet.of(
            GemAbility.PROJECTILE_HALT, GemAbility.TIME_FLOW, GemAbility.TIME_FREEZE,
            GemAbility.DAY_SHIFT, GemAbility.TIME_SNARE, GemAbility.RESTORE);

    /** gem ability → its stone (absent for abilities no stone grants). */
    private static final Map<GemAbility, GemType> STONE_OF = new HashMap<>();

    static {
        // If an ability belongs to several stones, the last stone in GemType order is the one
        // recorded.
        for (GemType gem : GemType.values()) for (GemAbility a : gem.abilities()) STONE_OF.put(a, gem);
    }

    /** Extra flag contributors, OR-ed into the flags. */
    private static final List<java.util.function.ToIntFunction<ServerPlayer>> EXTRA = new ArrayList<>();

    /** Last recorded (flags, stoneSig) per player. */
    private static final Map<UUID, long[]> LAST = new HashMap<>();
    // cached: values() allocates, and this runs per-player per-tick server-side
    private static final GemAbility[] ABILITIES = GemAbility.values();

    /**
     * Sources are appended and never removed; each registered function is called once per player
     * per tick.
     */
    public static void addSource(java.util.function.ToIntFunction<ServerPlayer> source) {
        EXTRA.add(source);
    }

    // =========================================================================
    // Derivation: set / clear persistent overlays from current ability state.
    // =========================================================================

    /** Derives (visible flags, active-stone signature) from the player's live ability state. */
    private static int[] compute(ServerPlayer sp) {
        int flags = 0;
        int sig = 0;
        for (GemAbility a : ABILITIES) {
            if (!ServerAbilities.isActive(sp, a)) continue;
            // POINT and POINT_ROD are exclusive per ability, but two aiming abilities from
            // different sources can set both.
            if (AIMING.contains(a)) flags |= fromRod(sp, a) ? POINT_ROD : POINT;
            if (TIME_POWERS.contains(a)) flags |= TIME_RINGS;
            // The rod beam has no fixed stone, so its stone is taken from whichever Cosmi-Rod is
            // held.
            GemType g = (a == GemAbility.ROD_BEAM) ? rodStone(sp) : STONE_OF.get(a);
            // One bit per stone, indexed by ordinal; this assumes GemType.COUNT stays within an
            // int's 31 usable shifts.
            if (g != null) sig |= 1 << g.ordinal();
            if (a == GemAbility.SNAP || a == GemAbility.DESTROY_STONES
                    || a == GemAbility.REVERSE_SNAP || a == GemAbility.RESET_UNIVERSE) {
                // An all-stones ability overrides the per-stone bits: with COUNT stones the mask
                // is 2^COUNT - 1, e.g. six stones gives 0b111111 = 63.
                sig = (1 << GemType.COUNT) - 1; // every stone
            }
        }
        // Extra sources run after the gem pass and can only add bits, never clear ones the gem
        // pass set.
        for (var src : EXTRA) flags |= src.applyAsInt(sp);
        return new int[]{flags, sig};
    }

    /** True if {@code a} is being aimed from the Cosmi-Rod rather than a gauntlet. */
    private static boolean fromRod(ServerPlayer sp, GemAbility a) {
        if (a == GemAbility.ROD_BEAM) return true; // rod-only beam
        GemType g = STONE_OF.get(a);
        // Only an ability whose stone matches the held rod's stone can count as rod-aimed.
        if (g == null || rodStone(sp) != g) return false;
        // A gauntlet in either hand carrying the same stone takes precedence over the rod.
        for (ItemStack h : new ItemStack[]{sp.getMainHandItem(), sp.getOffhandItem()}) {
            // A gauntlet holding the same stone wins, so the overlay points from the gauntlet even
            // when a matching rod is also held.
            if (h.getItem() instanceof GauntletItem && GauntletData.hasGem(h, g)) return false;
        }
        return true;
    }

    private static GemType rodStone(ServerPlayer sp) {
        GemType st = CosmiRodItem.stone(sp.getMainHandItem());
        // Main hand is checked first; the offhand rod is used only when the main hand yields no
        // stone.
        return st != null ? st : CosmiRodItem.stone(sp.getOffhandItem());
    }

    // =========================================================================
    // Lifecycle: evaluate+broadcast each tick (sent on change), replay on track, clean up.
    // =========================================================================

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        int[] now = compute(sp);
        long[] last = LAST.get(sp.getUUID());
        boolean first = last == null;
        // Change-driven, with a 1 s heartbeat so a client that missed a packet
        // reconverges.
        if (first || last[0] != now[0] || last[1] != now[1] || sp.tickCount % 20 == 0) {
            // First evaluation with nothing active only seeds the cache, so idle players never
            // cost a packet; a later change still differs from the seeded zeros and is sent.
            if (first && now[0] == 0 && now[1] == 0) {
                // Never had an effect: nothing to send, but seed the cache so
                // a later transition is sent.
                LAST.put(sp.getUUID(), new long[]{0L, 0L});
                return;
            }
            // Stored as longs, but both values come from ints and are cast back to int when read.
            LAST.put(sp.getUUID(), new long[]{now[0], now[1]});
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(sp,
                    new PlayerFxPayload(sp.getId(), now[0], now[1]));
        }
    }

    /** Current recorded flag mask for the player. */
    public static int flags(Player p) {
        long[] l = LAST.get(p.getUUID());
        // Returns the last sent (or seeded) mask, so it can lag the live state by up to one tick
        // and is 0 for players not yet evaluated or logged out.
        return l == null ? 0 : (int) l[0];
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof ServerPlayer target && event.getEntity() instanceof ServerPlayer watcher) {
            long[] last = LAST.get(target.getUUID());
            // An all-zero state is not replayed, since a newly tracking client starts with no
            // overlay anyway.
            if (last != null && (last[0] != 0 || last[1] != 0)) {
                PacketDistributor.sendToPlayer(watcher,
                        new PlayerFxPayload(target.getId(), (int) last[0], (int) last[1]));
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry makes the next login a first evaluation, so any leftover state is
        // resent or reseeded.
        LAST.remove(event.getEntity().getUUID());
    }
}
