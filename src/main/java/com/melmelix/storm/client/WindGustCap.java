package com.melmelix.storm.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Caps how long a non-tickable {@code elytra_flying} sound keeps playing: it is
 * replaced by a {@link Gust} that fades out and stops after a fixed number of ticks.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class WindGustCap {
    /** Ticks before the sound is stopped. */
    static final int LIFE = 70;
    /** Final ticks of {@code LIFE} over which it fades out rather than cutting. */
    static final int FADE = 22;
    /** Camera displacement, in blocks, past which the sound is stopped. */
    static final double JUMP = 48.0;

    private WindGustCap() {}

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        // Tickable sounds are skipped, and a Gust is itself tickable, so the replacement is never
        // wrapped again on its way back through this event.
        if (sound == null || sound instanceof TickableSoundInstance) return;
        if (!SoundEvents.ELYTRA_FLYING.getLocation().equals(sound.getLocation())) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Resolve it first so an unresolvable sound is left untouched.
        sound.resolve(mc.getSoundManager());
        if (sound.getSound() == null) return;
        // The replacement keeps the original's volume and pitch; base holds that volume so the
        // fade always scales from it rather than from an already lowered value.
        event.setSound(new Gust(sound, sound.getVolume(), sound.getPitch(), mc.level));
    }

    /**
     * Copy of the original sound that fades out near the end of its life and stops
     * outright when the level changes or the camera moves too far from where it started.
     */
    static final class Gust extends AbstractTickableSoundInstance {
        private final float base;
        private final ClientLevel level;
        private final Vec3 from;
        private int age;

        Gust(SoundInstance original, float volume, float pitch, ClientLevel level) {
            super(SoundEvents.ELYTRA_FLYING, original.getSource(), SoundInstance.createUnseededRandom());
            this.base = volume;
            this.volume = volume;
            this.pitch = pitch;
            this.x = original.getX();
            this.y = original.getY();
            this.z = original.getZ();
            this.relative = original.isRelative();
            this.attenuation = original.getAttenuation();
            this.looping = false;
            this.delay = 0;
            this.level = level;
            Minecraft mc = Minecraft.getInstance();
            // The camera position is taken once at creation and stays the reference point for the
            // whole life of the sound.
            this.from = mc.gameRenderer.getMainCamera().getPosition();
        }

        @Override
        public boolean canStartSilent() {
            // Lets the sound start even while its volume is zero.
            return true;
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            this.age++;
            // Expired, the level changed, or the camera jumped away: stop it.
            if (age >= LIFE || mc.level != level || mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(from) > JUMP * JUMP) {
                this.stop();
                return;
            }
            int left = LIFE - age;
            // The volume falls linearly over the last FADE ticks. With LIFE 70 and FADE 22, age 49
            // leaves 21, giving base * 21/22; age 69 leaves 1, giving base / 22. At age 70 the
            // sound is stopped.
            this.volume = left < FADE ? base * left / (float) FADE : base;
        }
    }
}
