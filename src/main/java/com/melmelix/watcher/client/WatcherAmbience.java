package com.melmelix.watcher.client;

import com.melmelix.client.LowPerf;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.FlashbackLayout.Area;
import com.melmelix.watcher.WatcherRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;

/**
 * Looping music, ambient particles and music suppression for the Watcher Realm
 * and the Dead Earth.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class WatcherAmbience {

    /** A looping tickable sound we fade in and out ourselves. */
    static final class Loop extends AbstractTickableSoundInstance {
        final float peak;
        boolean leaving;
        float level;

        /**
         * The volume starts at a tiny non-zero value and never drops below it, so the sound system
         * keeps the loop alive while it is near silent.
         */
        Loop(SoundEvent sound, SoundSource src, float peak) {
            super(sound, src, SoundInstance.createUnseededRandom());
            this.peak = peak;
            this.looping = true;
            this.delay = 0;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.volume = 0.001f;
        }

        @Override
        public void tick() {
            // Fades in at 0.015 per tick (about 67 ticks to full) and out at 0.02 per tick (50
            // ticks); level stays within 0 to 1.
            level = Mth.clamp(level + (leaving ? -0.02f : 0.015f), 0f, 1f);
            this.volume = Math.max(0.001f, level * peak);
            // The loop only stops itself once a fade-out has reached zero, so stop is never called
            // while it is still audible.
            if (leaving && level <= 0f) stop();
        }

        /** Allow the loop to start silent and fade in. */
        @Override
        public boolean canStartSilent() {
            return true;
        }
    }

    private static Loop realm;
    private static Loop earth;
    private static long nextTry;

    private WatcherAmbience() {}

    /** Where the local player is: the Watcher Realm, the Dead Earth, or nowhere special. */
    private static Area here() {
        var mc = Minecraft.getInstance();
        var me = mc.player;
        // Returns null outside a flashback level or without a player, which every caller treats as
        // neither area.
        if (mc.level == null || me == null || !com.melmelix.flashback.Flashback.isLevel(mc.level)) return null;
        return FlashbackLayout.areaAt(Mth.floor(me.getX()), Mth.floor(me.getZ()));
    }

    /**
     * Silence the world music while standing in either of the Watcher's worlds.
     * Passing null tells the music manager not to play anything; the Watcher's own
     * tracks take over from there.
     */
    @SubscribeEvent
    public static void onMusic(SelectMusicEvent event) {
        Area a = here();
        if (a == Area.WATCHER_REALM || a == Area.DEAD_EARTH) {
            event.setMusic(null);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        var level = mc.level;
        var me = mc.player;
        Area a = here();
        boolean inRealm = a == Area.WATCHER_REALM;
        boolean inEarth = a == Area.DEAD_EARTH;

        // Both loops are updated every tick, even while paused or outside the areas, so a loop
        // that is no longer wanted keeps fading out.
        realm = keep(realm, inRealm, WatcherRegistry.REALM_MUSIC.get(), SoundSource.MUSIC, 0.75f);
        earth = keep(earth, inEarth, WatcherRegistry.DEAD_EARTH.get(), SoundSource.AMBIENT, 0.55f);

        // Particles are skipped while paused, since spawning would pile them up without ticking
        // them away.
        if (level == null || me == null || mc.isPaused() || !(inRealm || inEarth)) return;
        RandomSource rnd = level.random;
        boolean lp = com.melmelix.client.LowPerf.on();

        if (inRealm) {
            // Low-performance mode lowers both the particle count and the chance of the extra
            // particle.
            for (int i = 0; i < (lp ? 1 : 3); i++) {
                double x = me.getX() + (rnd.nextDouble() - 0.5) * 40;
                double z = me.getZ() + (rnd.nextDouble() - 0.5) * 40;
                double y = me.getY() - 8 + rnd.nextDouble() * 22;
                level.addParticle(ParticleTypes.END_ROD, x, y, z, 0, 0.01 + rnd.nextDouble() * 0.02, 0);
            }
            if (rnd.nextInt(lp ? 12 : 5) == 0) {
                level.addParticle(ParticleTypes.GLOW, me.getX() + (rnd.nextDouble() - 0.5) * 30,
                        me.getY() + rnd.nextDouble() * 8, me.getZ() + (rnd.nextDouble() - 0.5) * 30,
                        0, 0.004, 0);
            }
        } else {
            for (int i = 0; i < (lp ? 3 : 8); i++) {
                double x = me.getX() + (rnd.nextDouble() - 0.5) * 48;
                double z = me.getZ() + (rnd.nextDouble() - 0.5) * 48;
                double y = me.getY() + 4 + rnd.nextDouble() * 18;
                level.addParticle(rnd.nextInt(3) == 0 ? ParticleTypes.ASH : ParticleTypes.WHITE_ASH,
                        x, y, z, 0.02, -0.03, 0.01);
            }
            if (rnd.nextInt(lp ? 6 : 2) == 0) {
                double x = me.getX() + (rnd.nextDouble() - 0.5) * 30;
                double z = me.getZ() + (rnd.nextDouble() - 0.5) * 30;
                level.addParticle(ParticleTypes.WHITE_ASH, x,
                        me.getY() + 0.2 + rnd.nextDouble(), z, 0.08, 0, 0.03);
            }
        }
    }

    /** Start, keep, or fade out a loop depending on whether its area is active. */
    private static Loop keep(Loop loop, boolean want, SoundEvent sound, SoundSource src, float peak) {
        var mc = Minecraft.getInstance();
        if (want) {
            // A loop that is running, not leaving and still known to the sound manager is kept as
            // it is.
            if (loop != null && !loop.isStopped() && !loop.leaving
                    && mc.getSoundManager().isActive(loop)) return loop;
            // A loop that is fading out is turned back around instead of restarted.
            if (loop != null && loop.leaving) {
                loop.leaving = false;
                // A turned-around loop resumes from its current level; only one the sound manager
                // has already dropped is replaced.
                if (mc.getSoundManager().isActive(loop)) return loop;
            }
            // (Re)start with a fade-in, at most once every 1.5 seconds.
            long now = System.currentTimeMillis();
            // The shared retry timer covers both loops, so a failed start of either waits the full
            // 1.5 seconds, and so does the other loop.
            if (now < nextTry) return loop;
            nextTry = now + 1500L;
            Loop s = new Loop(sound, src, peak);
            mc.getSoundManager().play(s);
            return s;
        } else if (loop != null) {
            loop.leaving = true;   // fade out; dropped once stopped
            // The reference is kept until the sound has actually stopped, so that a return to the
            // area can reverse the fade.
            if (loop.isStopped()) return null;
        }
        return loop;
    }
}
