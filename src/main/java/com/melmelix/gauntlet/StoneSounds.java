/*
 * Plays the feedback for socketing and removing stones. Callers pass a bitmask in which each set
 * bit is a gem ordinal. A socketing that completes the set gives server-wide sounds, particles in
 * all six colours and a broadcast message. Otherwise the nearby sounds and flares mark each gem in
 * the mask, and removal gives the fading sounds.
 */
package com.melmelix.gauntlet;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.joml.Vector3f;

/**
 * Sounds, particles and messages for socketing stones into the gauntlet and taking them out.
 */
public final class StoneSounds {
    private StoneSounds() {
    }

    /** Socketing: each added gem flares in its colour; reaching all six plays to every player
     *  on the server and is announced to all. */
    public static void socketed(ServerPlayer p, int added, boolean nowAllSix) {
        ServerLevel level = p.serverLevel();
        // The effects centre one block above the feet, near the player's chest.
        double x = p.getX(), y = p.getY() + 1.0, z = p.getZ();
        // The early return means a completing socket plays only the grand effects, never the
        // per-gem flare as well.
        if (nowAllSix) {
            // playNotifySound plays to each player at their own position, so everyone on the
            // server hears it wherever they stand.
            for (var sp : p.server.getPlayerList().getPlayers()) {
                sp.playNotifySound(SoundEvents.END_PORTAL_SPAWN, SoundSource.MASTER, 0.9f, 0.6f);
                sp.playNotifySound(SoundEvents.BEACON_ACTIVATE, SoundSource.MASTER, 1.0f, 0.5f);
                sp.playNotifySound(SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.MASTER, 0.8f, 0.7f);
                sp.playNotifySound(SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.MASTER, 1.0f, 0.5f);
            }
            // Uses the fixed color(), not the configurable shownColor().
            for (GemType gem : GemType.values()) // every stone's colour
                level.sendParticles(new DustParticleOptions(rgb(gem.color()), 1.8f), x, y, z, 30, 0.8, 0.9, 0.8, 0.0);
            level.sendParticles(ParticleTypes.END_ROD, x, y, z, 60, 0.6, 0.8, 0.6, 0.15);
            p.server.getPlayerList().broadcastSystemMessage(Component.translatable("message.melmelix.all_stones",
                    p.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE), false); // server-wide announcement
            return;
        }
        // A null player means everyone near the point hears it, the socketing player included.
        level.playSound(null, x, y, z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.6f, 0.55f);
        level.playSound(null, x, y, z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.2f, 0.7f);
        level.playSound(null, x, y, z, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 1.0f, 0.8f);
        for (GemType gem : GemType.values())
            if ((added & (1 << gem.ordinal())) != 0)
                level.sendParticles(new DustParticleOptions(rgb(gem.color()), 1.6f), x, y, z, 40, 0.5, 0.6, 0.5, 0.0);
    }

    /** Desocketing: fading sounds and a few motes in each removed gem's colour. */
    public static void removed(ServerPlayer p, int removed) {
        ServerLevel level = p.serverLevel();
        double x = p.getX(), y = p.getY() + 1.0, z = p.getZ();
        level.playSound(null, x, y, z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.2f, 0.6f);
        level.playSound(null, x, y, z, SoundEvents.CONDUIT_DEACTIVATE, SoundSource.PLAYERS, 1.0f, 0.6f);
        level.playSound(null, x, y, z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.35f, 0.5f);
        for (GemType gem : GemType.values())
            if ((removed & (1 << gem.ordinal())) != 0)
                level.sendParticles(new DustParticleOptions(rgb(gem.color()), 1.2f), x, y, z, 20, 0.4, 0.5, 0.4, 0.0);
    }

    private static Vector3f rgb(int c) {
        // Splits packed 0xRRGGBB into 0 to 1 floats. For example, 0x2F7BFF gives 47/255, 123/255
        // and 255/255, about 0.18, 0.48 and 1.0.
        return new Vector3f(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f);
    }
}
