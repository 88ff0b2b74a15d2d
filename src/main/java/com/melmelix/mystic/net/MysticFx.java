/*
 * Builds one effect payload about a player and sends it to every client tracking that player, with
 * or without the player's own client. The payload carries the player's entity id, an effect kind,
 * an integer argument, a spell name, a seed, a position, a yaw and a tick count. The simple method
 * fills the position and yaw from the player's current state, with both argument and ticks set to
 * zero.
 */
package com.melmelix.mystic.net;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Sends effect cues about a player to the clients tracking that player,
 *  optionally including the player's own client. */
public final class MysticFx {
    /**
     * Effect kind codes passed as the kind argument; they travel as plain ints in the payload.
     */
    public static final int STANCE_ON = 0;
    public static final int STANCE_OFF = 1;
    public static final int GESTURE = 2;
    public static final int FIZZLE = 3;
    public static final int COMPLETE = 4;
    public static final int RELEASED = 5;
    public static final int PORTAL_TRACE = 6;
    public static final int LEARNED = 7;

    private MysticFx() {}

    public static void all(ServerPlayer p, int kind, int arg, String spell, long seed, Vec3 at, float yaw, int ticks) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                p, fx(p, kind, arg, spell, seed, at, yaw, ticks));
    }

    public static void others(ServerPlayer p, int kind, int arg, String spell, long seed, Vec3 at, float yaw, int ticks) {
        PacketDistributor.sendToPlayersTrackingEntity(
                p, fx(p, kind, arg, spell, seed, at, yaw, ticks));
    }

    /** Sends an effect at the player's current position and facing. */
    public static void simple(ServerPlayer p, int kind, String spell, long seed, boolean includeSelf) {
        // includeSelf picks between the tracking-plus-self send and the tracking-only send.
        if (includeSelf) {
            all(p, kind, 0, spell, seed, p.position(), p.getYRot(), 0);
        } else {
            others(p, kind, 0, spell, seed, p.position(), p.getYRot(), 0);
        }
    }

    /**
     * A null spell is sent as an empty string, so the payload's spell field is never null; the
     * Vec3 is split into its three double components.
     */
    private static MysticPayloads.Fx fx(ServerPlayer p, int kind, int arg, String spell, long seed, Vec3 at, float yaw, int ticks) {
        return new MysticPayloads.Fx(p.getId(), kind, arg, spell == null ? "" : spell, seed,
                at.x, at.y, at.z, yaw, ticks);
    }
}
