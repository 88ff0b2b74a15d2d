/*
 * Keeps, per player, the last flag word and aux word sent to clients, and computes fresh ones each
 * tick from the weapon classes' queries. tick sends a packet to the player and everyone tracking
 * them when either word differs from the last one sent, or every 20 ticks of the player's
 * tickCount while the flag word is nonzero. LAST changes only when something is sent.
 * startTracking brings a new viewer up to date, and flags exposes the last sent flag word.
 */
package com.melmelix.ironman.suitfx.weapons;

import com.melmelix.ironman.design.Side;
import com.melmelix.ironman.suitfx.AbilityBattery;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server record of which suit weapons each player is showing, sent to the
 * player and everyone tracking them as a flag word and an aux word.
 * Resent on change, and every 20 ticks while anything is active.
 */
public final class WeaponFxState {
    private WeaponFxState() {}

    private static final Map<UUID, int[]> LAST = new HashMap<>();

    static void tick(ServerPlayer player) {
        int[] now = compute(player);
        int[] last = LAST.get(player.getUUID());
        // With no entry yet, all-zero words do not count as a change, so a player who has never
        // had anything active gets no packet and no LAST entry.
        boolean changed = last == null ? (now[0] != 0 || now[1] != 0)
                : (last[0] != now[0] || last[1] != now[1]);
        if (changed || (now[0] != 0 && player.tickCount % 20 == 0)) {
            LAST.put(player.getUUID(), now);
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    new WeaponsNetwork.WeaponFx(player.getId(), now[0], now[1]));
        }
    }

    /** Builds the flag word and the packed aux word; hand bits: 64 = right, 128 = left. */
    static int[] compute(ServerPlayer player) {
        // Flag bits: 1 repulsor beam, 2 and 4 unibeam charging and firing, 8 shoulder lasers, 0x10
        // wrist lasers, 0x20 mini Jericho pods, 0x100 turrets, 0x200 hip flares, 0x400 missiles,
        // 0x800 flechettes, 0x1000 overcharge. The hand bits 64 and 128 are shared and ORed by
        // several weapons.
        int flags = 0;
        // tier holds the highest tier among repulsors, unibeam, shoulder lasers and wrist lasers;
        // the turret, missile and flechette tiers travel separately in aux.
        int tier = 0;
        int uniAge = 0, turretTier = 0, missileTier = 0, flechTier = 0;
        boolean flechRight = false;
        if (Repulsors.beaming(player) || Repulsors.aiming(player)) {
            Side hands = Repulsors.handsUp(player);
            flags |= (hands.has(Side.RIGHT) ? 64 : 0) | (hands.has(Side.LEFT) ? 128 : 0);
            if (Repulsors.beaming(player)) {
                flags |= 1;
                tier = Repulsors.tier(player);
            }
        }
        // uniAge is the charging age or the firing age, depending on which of bits 2 and 4 is set.
        int uni = Unibeam.phase(player);
        if (uni == Unibeam.CHARGING) {
            flags |= 2;
            uniAge = Unibeam.age(player);
            tier = Math.max(tier, Unibeam.tier(player));
        } else if (uni == Unibeam.FIRING) {
            flags |= 4;
            uniAge = Unibeam.age(player);
            tier = Math.max(tier, Unibeam.tier(player));
        }
        if (ShoulderLasers.bursting(player)) {
            flags |= 8;
            tier = Math.max(tier, ShoulderLasers.tier(player));
        }
        // Overcharge overlay while a repulsor or the unibeam is active.
        if ((flags & 7) != 0 && AbilityBattery.overcharged(player)) {
            flags |= 0x1000;
        }
        boolean wristLeft = false;
        if (WristLasers.firing(player)) {
            Side hands = WristLasers.firingSide(player);
            wristLeft = hands == Side.LEFT;
            flags |= 0x10 | (hands.has(Side.RIGHT) ? 64 : 0) | (hands.has(Side.LEFT) ? 128 : 0);
            tier = Math.max(tier, WristLasers.tier(player));
        }
        if (MiniTurrets.firing(player)) {
            flags |= 0x100;
            turretTier = MiniTurrets.tier(player);
        }
        if (HipFlares.open(player)) {
            flags |= 0x200;
        }
        if (ShoulderMissiles.open(player)) {
            flags |= 0x400;
            missileTier = ShoulderMissiles.tier(player);
        }
        if (WristFlechettes.out(player)) {
            flechRight = WristFlechettes.arm(player) > 0;
            flechTier = WristFlechettes.tier(player);
            // Flechettes set exactly one hand bit: an arm above zero means right (64), otherwise
            // left (128).
            flags |= 0x800 | (flechRight ? 64 : 128);
        }
        if (MiniJericho.podsOut(player)) {
            flags |= 0x20 | (MiniJericho.fittedSide(player) == Side.RIGHT ? 64 : 128);
        }
        // WeaponsNetwork packs the aux fields, and bit 29 (536870912) is added here for a
        // left-side wrist laser.
        return new int[] {
            flags,
            WeaponsNetwork.aux(tier, uniAge, turretTier)
                    | WeaponsNetwork.auxOrdnance(missileTier, flechRight, flechTier)
                    | (wristLeft ? 536870912 : 0)
        };
    }

    public static int flags(Player player) {
        int[] last = LAST.get(player.getUUID());
        return last == null ? 0 : last[0];
    }

    static void startTracking(ServerPlayer target, ServerPlayer viewer) {
        int[] last = LAST.get(target.getUUID());
        // A new viewer sees the last sent state at once, if its flag word is nonzero, instead of
        // waiting for a change or the 20-tick resend.
        if (last != null && last[0] != 0) {
            PacketDistributor.sendToPlayer(viewer, new WeaponsNetwork.WeaponFx(target.getId(), last[0], last[1]));
        }
    }

    static void forget(UUID id) {
        LAST.remove(id);
    }
}
