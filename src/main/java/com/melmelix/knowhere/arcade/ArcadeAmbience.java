/*
 * Plays ambient arcade sounds in the "knowhere" dimension on each level tick, but only while at
 * least one player is within 40 blocks of the arcade centre. onLevelTick checks the dimension and
 * player range, then calls tick. tick makes three independent rolls per tick: a cabinet game sound
 * (1 in 18), a march at a void_raiders cabinet (1 in 260) and a coin drop (1 in 420). spot draws a
 * cabinet from KnowhereArcade.SPOTS, game maps its type to a weighted sound, and play places the
 * sound just in front of that cabinet.
 */
package com.melmelix.knowhere.arcade;

import com.melmelix.MelmeLixMod;
import com.melmelix.knowhere.KnowhereArcade;
import com.melmelix.registry.ModSounds;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Server-side ambience for the arcade: random cabinet sounds, an occasional march
 * and coin drop. Only runs while some player is within range of the arcade.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ArcadeAmbience {
    private ArcadeAmbience() {
    }

    /** Radius around the arcade centre within which ambience plays. */
    static final double ACTIVE = 40.0;
    static final double MX = -31.5;
    static final double MY = 117.0;
    static final double MZ = 36.5;

    /** Secondary point where some cabinet sounds are echoed. */
    static final double STAIR_X = -26.0;
    static final double STAIR_Y = 121.0;
    static final double STAIR_Z = 50.5;

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.dimension().location().equals(MelmeLixMod.id("knowhere"))) {
            return;
        }
        boolean active = false;
        for (ServerPlayer p : level.players()) {
            // Squared distances are compared, so no square root is taken: 40 * 40 = 1600, so a
            // player 39 blocks away (1521) turns ambience on.
            if (p.distanceToSqr(MX, MY, MZ) < ACTIVE * ACTIVE) {
                active = true;
                break;
            }
        }
        if (!active) {
            return;
        }
        tick(level);
    }

    static void tick(ServerLevel level) {
        RandomSource r = level.getRandom();
        if (r.nextInt(18) == 0) {
            KnowhereArcade.Spot s = spot(r, null);
            if (s != null) {
                SoundEvent sound = game(r, s.type());
                // Volume falls between 0.14 and 0.26 and pitch between 0.92 and 1.08, so repeated
                // sounds vary slightly.
                float vol = 0.14f + r.nextFloat() * 0.12f;
                float pitch = 0.92f + r.nextFloat() * 0.16f;
                play(level, s, sound, vol, pitch);
                // Sometimes echo the same sound at the stair point, at half volume.
                if (r.nextInt(3) == 0) {
                    level.playSound(null, STAIR_X, STAIR_Y, STAIR_Z, sound,
                            SoundSource.AMBIENT, vol * 0.5f, pitch);
                }
            }
        }
        if (r.nextInt(260) == 0) {
            KnowhereArcade.Spot s = spot(r, "void_raiders");
            if (s != null) {
                // spot is limited to void_raiders cabinets, so the march is skipped on any tick
                // where eight draws find none.
                play(level, s, ModSounds.ARCADE_MARCH.get(), 0.20f, 0.95f + r.nextFloat() * 0.10f);
            }
        }
        if (r.nextInt(420) == 0) {
            KnowhereArcade.Spot s = spot(r, null);
            if (s != null) {
                play(level, s, ModSounds.ARCADE_COIN.get(), 0.30f, 0.95f + r.nextFloat() * 0.10f);
            }
        }
    }

    /** A non doom-quest cabinet of the requested type, or of any type; 8 tries, else null. */
    private static KnowhereArcade.Spot spot(RandomSource r, String type) {
        List<KnowhereArcade.Spot> all = KnowhereArcade.SPOTS;
        // The eight draws are with replacement, so a rare type can be missed even when it exists.
        // doom_quest cabinets are never returned.
        for (int tries = 0; tries < 8; tries++) {
            KnowhereArcade.Spot s = all.get(r.nextInt(all.size()));
            if (!s.type().equals("doom_quest") && (type == null || s.type().equals(type))) {
                return s;
            }
        }
        return null;
    }

    /** Picks a sound fitting the cabinet's game type. */
    private static SoundEvent game(RandomSource r, String type) {
        // roll is 0..99 and the thresholds are cumulative percentages. For muncher_maze, 0–54
        // gives chomp (55%), 55–71 blip (17%), 72–89 powerup (18%) and 90–99 jingle (10%).
        int roll = r.nextInt(100);
        return switch (type) {
            case "muncher_maze" -> roll < 55 ? ModSounds.ARCADE_CHOMP.get()
                    : roll < 72 ? ModSounds.ARCADE_BLIP.get()
                    : roll < 90 ? ModSounds.ARCADE_POWERUP.get()
                    : ModSounds.ARCADE_JINGLE.get();
            case "void_raiders", "astro_duel", "golem_rampage", "bastion_breaker",
                 "nebula_racer" -> roll < 42 ? ModSounds.ARCADE_BLASTER.get()
                    : roll < 58 ? ModSounds.ARCADE_EXPLODE.get()
                    : roll < 80 ? ModSounds.ARCADE_BLIP.get()
                    : roll < 92 ? ModSounds.ARCADE_POWERUP.get()
                    : ModSounds.ARCADE_JINGLE.get();
            default -> roll < 45 ? ModSounds.ARCADE_BLIP.get()
                    : roll < 65 ? ModSounds.ARCADE_POWERUP.get()
                    : roll < 80 ? ModSounds.ARCADE_JINGLE.get()
                    : roll < 90 ? ModSounds.ARCADE_EXPLODE.get()
                    : ModSounds.ARCADE_BLASTER.get();
        };
    }

    private static void play(ServerLevel level, KnowhereArcade.Spot s, SoundEvent sound,
                             float vol, float pitch) {
        // Offset slightly from the block centre toward the side the cabinet faces.
        double x = s.x() + 0.5;
        double z = s.z() + 0.5;
        // Facing 0 moves the sound toward -z, 1 toward +x, 2 toward +z and any other value toward
        // -x. For example, a spot at x -30, z 40 with facing 1 plays at (-29.1, 40.5).
        switch (s.facing()) {
            case 0 -> z -= 0.4;
            case 1 -> x += 0.4;
            case 2 -> z += 0.4;
            default -> x -= 0.4;
        }
        // The height is fixed at 117.4 whatever the spot's y, so every cabinet sound comes from
        // the same floor level.
        level.playSound(null, x, 117.4, z, sound,
                SoundSource.AMBIENT, vol, pitch);
    }
}
