package com.melmelix.quantum.realm.air;

import com.melmelix.ServerConfig;
import com.melmelix.ironman.suitfx.hud.SpaceOxygen;
import com.melmelix.quantum.belt.QuantumBelt;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.QuantumRegion;
import com.melmelix.quantum.realm.QuantumRegions;
import com.melmelix.quantum.realm.chronopolis.RuinedHelmet;
import com.melmelix.quantum.realm.survival.AirGardens;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Air in the quantum realm: scales the suit's oxygen drain by region, tracks
 * the safe-air zone each player stands in and announces entering and leaving
 * those zones.
 */
@EventBusSubscriber(modid = "melmelix")
public final class RealmAir {

    private RealmAir() {}

    private static final Map<UUID, State> STATE = new ConcurrentHashMap<>();

    private static final class State {
        /**
         * MIN_VALUE makes the first zone() call re-scan.
         */
        int next = Integer.MIN_VALUE;
        SafeAir.Zone zone;
        /** Per-region drain harshness, 1.0 .. 2.5 ({@link #harshness}). */
        float harsh = 1.0F;
        /** Sentinel until the first tick: a safe zone the player starts in
         *  is not announced. */
        Object announced = State.class;
        boolean helmet;
    }

    /** Registers the oxygen herbs and adds the realm's drain to
     *  {@link SpaceOxygen#DRAIN_TICKS}. */
    public static void register(IEventBus modBus) {
        OxygenHerbs.register(modBus);
        SpaceOxygen.DRAIN_TICKS.add(RealmAir::drainTicks);
    }

    /** Stretch applied to {@code quantum_air_seconds} inside the realm. */
    public static final float STRETCH = 2.5F;

    /** Re-check the zone this often, not every tick. */
    public static final int CHECK_EVERY = 10;

    /** Oxygen herbs are sprinkled around the player this often. */
    public static final int SPRINKLE_EVERY = 40;

    /**
     * Ticks per unit of oxygen drain; at least 1. Outside the realm it is 1, the fastest rate.
     * Example: 360 s config, harshness 1.0 gives round(360*2.5*20/300) = 60; at 2.5 harshness it
     * gives 24.
     */
    static int drainTicks(Player p) {
        if (!QuantumRealm.inRealm(p)) return 1;
        int seconds = ServerConfig.get(ServerConfig.QUANTUM_AIR_SECONDS, 360);
        // Harsher regions drain faster. Harshness is tracked on the server only;
        // the client side uses 1.0.
        State s = p.level().isClientSide ? null : STATE.get(p.getUUID());
        float h = s == null ? 1F : s.harsh;
        return Math.max(1, Math.round(seconds * STRETCH * 20F / (300F * h)));
    }

    /** How hard each region thins the air, from 1.0 up to 2.5. */
    static float harshness(QuantumRegion r) { return switch (r) {
        case INFERNAL_DEPTHS        -> 2.5F;
        case SCARLET_WASTES, BURNING_BADLANDS, GRAVEWELL -> 2.0F;
        case SHATTERED_REACH, PILLAR_VOID, LATTICE_VOID -> 1.6F;
        default -> 1.0F;
    }; }

    /** Whether the player stands in a safe-air zone of the realm (server side only). */
    public static boolean inSafeAir(Player p) {
        return p != null && !p.level().isClientSide
                && QuantumRealm.inRealm(p)
                && ServerConfig.get(ServerConfig.QUANTUM_SAFE_ZONES, true)
                && zone(p) != null;
    }

    /** The zone around a player, re-scanned every {@link #CHECK_EVERY} ticks. */
    public static SafeAir.Zone zone(Player p) {
        // Calling this also creates state, so a call outside the realm leaves an entry that
        // onPlayerTick removes on the next tick spent outside.
        State s = STATE.computeIfAbsent(p.getUUID(), k -> new State());
        // Also re-scan when the tick counter went backwards.
        if (p.tickCount >= s.next || p.tickCount < s.next - CHECK_EVERY) {
            s.next = p.tickCount + CHECK_EVERY;
            s.zone = SafeAir.at(p.getX(), p.getZ());
            // Harshness is only refreshed together with the zone, so it lags up to CHECK_EVERY
            // ticks.
            s.harsh = harshness(QuantumRegions.at(p.getX(), p.getZ()));
            // Fall back to air gardens.
            if (s.zone == null) s.zone = AirGardens.zone(p);
        }
        return s.zone;
    }

    /** True when nothing else supplies this player's air: no suit, no ruined
     *  helmet, and not in creative or spectator mode. */
    private static boolean breathes(Player p) {
        return !QuantumBelt.suitOn(p)
                && !p.isCreative() && !p.isSpectator()
                && !RuinedHelmet.worn(p);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !p.isAlive()) return;

        // The ruined helmet keeps the player's breath full underwater.
        boolean helmet = RuinedHelmet.worn(p);
        // Runs in every dimension, before the realm check below.
        if (helmet && p.isEyeInFluid(FluidTags.WATER) && p.getAirSupply() < p.getMaxAirSupply()
                && ServerConfig.get(ServerConfig.QUANTUM_HELMET_WATER_BREATHING, true)) {
            p.setAirSupply(p.getMaxAirSupply());
        }

        if (!QuantumRealm.inRealm(p)) {
            STATE.remove(p.getUUID());   // outside the realm: forget the state
            return;
        }
        State s = STATE.computeIfAbsent(p.getUUID(), k -> new State());

        // tickCount-based, so it fires on ticks that are multiples of 40 of the player's own
        // counter.
        if (p.tickCount % SPRINKLE_EVERY == 0) OxygenHerbs.sprinkle(p);

        // Ruined-helmet chime when it is put on, independent of the announcements below.
        if (helmet != s.helmet) {
            s.helmet = helmet;
            if (helmet) {
                p.displayClientMessage(Component.translatable("message.melmelix.quantum_air.helmet_on")
                        .withStyle(ChatFormatting.AQUA), true);
                p.playNotifySound(SoundEvents.BEACON_POWER_SELECT,
                        SoundSource.PLAYERS, 0.5F, 1.8F);
            }
        }

        // Safe-zone announcements; with safe zones off no zone is tracked.
        boolean safeOn = ServerConfig.get(ServerConfig.QUANTUM_SAFE_ZONES, true);
        SafeAir.Zone z = zone(p);   // also refreshes harshness
        if (!safeOn) z = null;
        String now = z == null ? null : z.id();
        // The first tick after the state is created records the current zone without a message,
        // including re-entry into the realm, because leaving drops the state.
        if (s.announced == State.class) {      // first tick: silent
            s.announced = now;
            return;
        }
        // Zones compare by id, so walking between two zones that share an id gives no message.
        if (Objects.equals(now, s.announced)) return;
        Object was = s.announced;
        s.announced = now;
        // The recorded zone is updated even when no message is shown, so taking off the suit
        // inside a zone does not trigger a late announcement.
        if (!breathes(p)) return;
        if (now != null) {
            p.displayClientMessage(Component.translatable(
                            "message.melmelix.quantum_air.safe_in", siteName(now))
                    .withStyle(ChatFormatting.AQUA), true);
            p.playNotifySound(SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 0.45F, 1.3F);
        } else if (was != null) {
            p.displayClientMessage(Component.translatable(
                            "message.melmelix.quantum_air.safe_out")
                    .withStyle(ChatFormatting.YELLOW), true);
        }
    }

    /** A readable name for a site id; settlements read by their faction. */
    public static Component siteName(String id) {
        // "settlement_" ids are built by SafeAir.at from the faction name, for example
        // "settlement_foo" reads as "a Foo settlement". Other ids have underscores replaced, and
        // only the first letter is capitalised.
        String pretty = id.startsWith("settlement_")
                ? "a " + cap(id.substring("settlement_".length())) + " settlement"
                : cap(id.replace('_', ' '));
        return Component.translatableWithFallback("quantum_air.site." + id, pretty);
    }

    private static String cap(String s) {
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    /** Drinking a water bottle restores some oxygen. */
    @SubscribeEvent
    public static void onDrink(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        ItemStack used = event.getItem();
        PotionContents pc =
                used.get(DataComponents.POTION_CONTENTS);
        if (used.getItem() instanceof PotionItem
                && pc != null && pc.is(Potions.WATER)) {
            // Restores oxygen in any dimension; only the message is limited to the realm.
            SpaceOxygen.restore(p, WATER_RESTORE);
            if (QuantumRealm.inRealm(p)) {
                p.displayClientMessage(Component.translatable("message.melmelix.quantum_air.water")
                        .withStyle(ChatFormatting.AQUA), true);
            }
        }
    }

    /** Oxygen restored by a water bottle. */
    public static final int WATER_RESTORE = 105;

    /** Drop the player's state on logout. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATE.remove(event.getEntity().getUUID());
    }
}
