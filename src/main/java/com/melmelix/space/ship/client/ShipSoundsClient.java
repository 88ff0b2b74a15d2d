package com.melmelix.space.ship.client;

import com.melmelix.space.ship.SpaceshipEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Cockpit audio for ships.
 *
 * <p>While the player rides a ship and the camera is away from the rider's
 * eyes, one-shot positional world sounds near the ship are replaced by a
 * camera-relative copy whose volume fades with the sound's distance from the
 * rider's eyes.
 *
 * <p>Left untouched:
 * <ul>
 *   <li>relative, non-linear-attenuation and looping sounds;</li>
 *   <li>tickable sounds that are not entity-bound;</li>
 *   <li>music, records, ambient, weather and voice sources;</li>
 *   <li>sounds while the camera is within 4 blocks of the rider's eyes;</li>
 *   <li>sounds farther from the ship's centre than half its size plus 4 blocks.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ShipSoundsClient {
    private ShipSoundsClient() {}

    /** Camera distance threshold and extra reach around the hull. */
    private static final double NEAR = 4.0;

    /**
     * LOW priority makes this run after most other listeners, so it sees the sound they have
     * already chosen.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance s = event.getSound();
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Sounds already wrapped are skipped, so a Cockpit sent through this event again is not
        // wrapped twice.
        if (s == null || p == null
                || !(p.getVehicle() instanceof SpaceshipEntity ship)
                || s.isRelative()
                || s instanceof Cockpit
                || s.getAttenuation() != SoundInstance.Attenuation.LINEAR
                || s.isLooping()
                || (s instanceof TickableSoundInstance
                        && !(s instanceof EntityBoundSoundInstance))) {
            return;
        }
        SoundSource src = s.getSource();
        // Music, records, ambient/weather, voice: those are not the world.
        if (src == SoundSource.MUSIC || src == SoundSource.RECORDS || src == SoundSource.AMBIENT
                || src == SoundSource.WEATHER || src == SoundSource.VOICE) {
            return;
        }
        Vec3 player = p.getEyePosition();
        // Camera still at the rider's eyes: leave the sound as it is.
        double mine = mc.gameRenderer.getMainCamera().getPosition()
                .distanceToSqr(player);
        // Squared distances are compared, which avoids a square root on every sound event.
        if (mine < NEAR * NEAR) return;
        Vec3 at = new Vec3(s.getX(), s.getY(), s.getZ());
        // Only sounds close to the ship's hull are moved into the cockpit.
        Vec3 hull = ship.getBoundingBox().getCenter();
        // The larger of length and span is used, so the reach is a sphere that covers the hull in
        // any orientation, plus 4 blocks.
        double reach = Math.max(ship.tier().size().length(),
                ship.tier().size().span()) * 0.5 + NEAR;
        if (at.distanceToSqr(hull) > reach * reach) return;
        // The distance is measured from the rider's eyes, not from the camera, so volume matches
        // what the seated pilot would hear.
        event.setSound(new Cockpit(s, at.distanceTo(player)));
    }

    /** A sound moved to the camera's frame while its listener is seated. */
    static final class Cockpit implements SoundInstance {
        private final SoundInstance inner;
        private final double distance;
        /**
         * A negative value marks gain as not yet computed; a real gain is never below 0, so the
         * sentinel cannot clash with one.
         */
        private float gain = -1f;

        Cockpit(SoundInstance inner, double distance) {
            this.inner = inner;
            this.distance = distance;
        }

        @Override public ResourceLocation getLocation() { return inner.getLocation(); }
        @Override public WeighedSoundEvents resolve(SoundManager m) { return inner.resolve(m); }
        @Override public Sound getSound() { return inner.getSound(); }
        @Override public SoundSource getSource() { return inner.getSource(); }
        /**
         * The copy never loops, whatever the wrapped sound does.
         */
        @Override public boolean isLooping() { return false; }

        @Override
        public boolean isRelative() {
            // A relative sound at (0,0,0) with no attenuation plays at the listener, so the
            // positional source is replaced by cockpit audio.
            return true;
        }

        @Override
        public int getDelay() {
            return inner.getDelay();
        }

        @Override
        public float getVolume() {
            if (gain < 0f) {
                float v = inner.getVolume();
                Sound snd = inner.getSound();
                // The fade range grows with volume above 1, e.g. volume 2 with attenuation
                // distance 16 fades over 32 blocks; 16 is used when the sound has not been
                // resolved.
                float range = Math.max(v, 1f) * (snd != null
                        ? snd.getAttenuationDistance() : 16);
                // Linear fade over the sound's attenuation range, volume
                // clamped to the playable range.
                gain = Mth.clamp(v, 0f, 1f) * (float) Mth.clamp(
                        1.0 - distance / Math.max(1f, range), 0.0, 1.0);
            }
            return gain;
        }

        @Override
        public float getPitch() {
            return inner.getPitch();
        }

        @Override
        public double getX() {
            return 0;
        }

        @Override
        public double getY() {
            return 0;
        }

        @Override
        public double getZ() {
            return 0;
        }

        @Override
        public Attenuation getAttenuation() {
            return Attenuation.NONE;
        }

        @Override
        public boolean canStartSilent() {
            return false;
        }

        @Override
        public boolean canPlaySound() {
            return inner.canPlaySound();
        }
    }
}
