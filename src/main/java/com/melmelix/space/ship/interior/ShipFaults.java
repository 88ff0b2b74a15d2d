package com.melmelix.space.ship.interior;

import com.melmelix.space.ship.SpaceshipEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/** Bay faults: a bay ({@link ShipStations.Bay}) that has tripped and works at reduced strength.
 *
 *  <p>Tripped bays are stored as a bitmask in the ship's persistent data. A tripped bay's
 *  output is scaled by {@link #FAULT_FACTOR}.
 *
 *  <p>Faults come from hull hits ({@link #onHullHit}) and are repaired by a player using the bay
 *  repeatedly within a short cadence ({@link #use}). */
public final class ShipFaults {
    private ShipFaults() {}

    /** Persistent-NBT bitmask of tripped bays. */
    public static final String TAG = "melmelix_bay_faults";

    /** What a tripped bay provides, relative to a healthy one. */
    public static final float FAULT_FACTOR = 0.60f;

    /** A successful repair restores this share of the hull's maximum damage. */
    public static final float MEND_SHARE = 0.08f;

    /** Number of consecutive uses needed to finish a repair. */
    public static final int REPAIR_STEPS = 14;

    /** Steps count as consecutive while they fall within this many ticks of each other; a longer
     *  gap restarts the count. */
    public static final int REPAIR_LAPSE = 12;

    /** Trip chance floor - a hit removing less than this share of the hull trips nothing. */
    public static final float TRIP_MIN = 0.02f;
    /** Scale from the share of the hull a hit removed to trip chance. */
    public static final float TRIP_SCALE = 3.00f;

    /** At most this many bays tripped at once. */
    public static final int MAX_FAULTS = 3;

    /** In-progress repair per player: which block, how many steps, and the tick of the last step.
     *  Kept in memory only. */
    private record Work(long pos, int steps, int tick) {}

    /**
     * This map is keyed by player, so each player has at most one repair in progress. It is a
     * concurrent map, and entries leave it through forget, a finished repair, or a use of a
     * healthy bay.
     */
    private static final Map<UUID, Work> WORK = new ConcurrentHashMap<>();

    public static int bits(Entity ship) { return ship.getPersistentData().getInt(TAG); }
    public static boolean has(Entity ship, ShipStations.Bay bay) {
        // A bay's bit is its ordinal, so reordering the Bay enum moves saved faults onto different
        // bays.
        return (bits(ship) & (1 << bay.ordinal())) != 0;
    }
    public static int count(Entity ship) { return Integer.bitCount(bits(ship)); }

    /** Multiplier a tripped bay applies to its output. */
    public static float factor(Entity ship, ShipStations.Bay bay) {
        return has(ship, bay) ? FAULT_FACTOR : 1f;
    }

    public static boolean trip(SpaceshipEntity ship, ShipStations.Bay bay) {
        // A fault is refused on the client side, when it is already set, or when the MAX_FAULTS
        // cap is full. The false return lets onHullHit try the next bay.
        if (ship.level().isClientSide || has(ship, bay) || count(ship) >= MAX_FAULTS) return false;
        ship.getPersistentData().putInt(TAG, bits(ship) | (1 << bay.ordinal()));
        // Stations are refreshed after every change to the mask, so station output follows the new
        // factor.
        ShipStations.refresh(ship);
        InteriorAlerts.announce(ship, Component.translatable("message.melmelix.ship_bay.tripped",
                Component.translatable(bay.langKey())).withStyle(ChatFormatting.RED));
        return true;
    }

    public static boolean clear(SpaceshipEntity ship, ShipStations.Bay bay) {
        if (ship.level().isClientSide || !has(ship, bay)) return false;
        ship.getPersistentData().putInt(TAG, bits(ship) & ~(1 << bay.ordinal()));
        ShipStations.refresh(ship);
        return true;
    }

    public static void clearAll(SpaceshipEntity ship) {
        if (ship.level().isClientSide || bits(ship) == 0) return;
        // The tag is removed outright rather than set to zero. bits then reads the same 0.
        ship.getPersistentData().remove(TAG);
        ShipStations.refresh(ship);
    }

    /** A hull hit rolls for a fault; the chance grows with the share of the hull the hit removed. */
    static void onHullHit(SpaceshipEntity ship, float points) {
        // A non-positive maximum damage is rejected here, so the division below never divides by
        // zero.
        if (!ship.tier().interior() || points <= 0f || ship.maxDamage() <= 0f) return;
        float share = points / ship.maxDamage();
        RandomSource r = ship.getRandom();
        // The trip chance is share × 3 + 0.04. For example, a hit removing 10% of the hull trips
        // with chance 0.34, while a hit under 2% never trips.
        if (share < TRIP_MIN || r.nextFloat() > share * TRIP_SCALE + 0.04f) return;
        // starting at a random bay, trip the first one that has a module installed
        ShipStations.Bay[] all = ShipStations.Bay.values();
        // A random start spreads faults evenly over the bays. Each bay is visited once, and an
        // empty bay or one already tripped is passed over.
        int start = r.nextInt(all.length);
        for (int i = 0; i < all.length; i++) {
            ShipStations.Bay bay = all[(start + i) % all.length];
            if (ShipStations.modules.level(ship, bay) > 0 && trip(ship, bay)) return;
        }
    }

    // --- the repair dialog ------------------------------------------------

    /** Use the bay at {@code pos}. A healthy bay is described; a tripped bay advances a repair
     *  that completes after {@link #REPAIR_STEPS} consecutive uses. */
    static void use(ServerPlayer p, BlockPos pos, ShipStations.Bay bay, boolean faulted) {
        ShipInteriors data = ShipInteriors.get(p.server);
        // The centre of the block on X and Z is looked up, so the interior is the one holding the
        // bay block, not the one holding the player.
        ShipInteriors.Interior in = data.atPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        ShipInteriors.Link host = in == null ? null : data.shipFor(in, p.getUUID());
        var lvl = host != null && host.alive() ? p.server.getLevel(host.dim()) : null;
        SpaceshipEntity ship = lvl != null && lvl.getEntity(host.ship()) instanceof SpaceshipEntity s
                && s.isAlive() ? s : null;
        if (ship == null) {
            p.displayClientMessage(Component.translatable("message.melmelix.ship_interior.no_ship")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        if (!has(ship, bay)) {
            // the bay is not tripped; if the caller still saw it as faulted, resync it
            if (faulted) {
                ShipStations.refresh(ship);
            }
            // Using a healthy bay also drops any repair in progress elsewhere.
            WORK.remove(p.getUUID());
            p.displayClientMessage(ShipStations.describe(ship, bay).copy().withStyle(ChatFormatting.AQUA), true);
            return;
        }

        int now = p.server.getTickCount();
        // another block, or a gap past the lapse, starts a fresh repair; otherwise this step counts
        Work w = WORK.get(p.getUUID());
        // The count restarts when the current tick is below the saved one, for example after the
        // server tick count resets. This stops a negative gap from passing as a quick step.
        int steps = (w == null || w.pos != pos.asLong() || now - w.tick > REPAIR_LAPSE || now < w.tick)
                ? 1 : w.steps + 1;
        ServerLevel here = p.serverLevel();
        double x = pos.getX() + 0.5, y = pos.getY() + 0.5, z = pos.getZ() + 0.5;
        if (steps < REPAIR_STEPS) {
            WORK.put(p.getUUID(), new Work(pos.asLong(), steps, now));
            here.playSound(null, x, y, z, InteriorSounds.REPAIR_TICK.get(), SoundSource.BLOCKS,
                    0.7f, 0.9f + steps * 0.02f);
            here.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, z, 2, 0.3, 0.3, 0.3, 0.02);
            // a 12-character progress bar of the repair
            int filled = Mth.clamp(steps * 12 / REPAIR_STEPS, 0, 12);
            p.displayClientMessage(Component.translatable("message.melmelix.ship_bay.repairing",
                    Component.translatable(bay.langKey()),
                    "|".repeat(filled), ".".repeat(12 - filled))
                    .withStyle(ChatFormatting.GOLD), true);
            return;
        }

        WORK.remove(p.getUUID());
        // The step count is reached here, on the 14th consecutive use. Healing is applied even if
        // clear finds the bit already gone.
        clear(ship, bay);
        ship.mend(ship.maxDamage() * MEND_SHARE);
        here.playSound(null, x, y, z, InteriorSounds.REPAIR_DONE.get(), SoundSource.BLOCKS, 0.9f, 1f);
        here.sendParticles(ParticleTypes.HAPPY_VILLAGER, x, y, z, 6, 0.35, 0.35, 0.35, 0.0);
        InteriorAlerts.announce(ship, Component.translatable("message.melmelix.ship_bay.repaired",
                Component.translatable(bay.langKey()), p.getDisplayName())
                .withStyle(ChatFormatting.GREEN));
    }

    static void forget(UUID player) { WORK.remove(player); }
}
