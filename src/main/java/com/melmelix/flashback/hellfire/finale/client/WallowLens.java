package com.melmelix.flashback.hellfire.finale.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Client-side lens effects while the finale lens mode is active: close
 * tinted fog, a pulsing FOV and muffled, lowered-pitch sounds.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class WallowLens {

    private WallowLens() {}

    /**
     * Taking the time modulo 1,000,000 ms keeps the float small enough to stay precise; the clock
     * wraps every 1000 s. It uses wall-clock time, so the pulse keeps running even while the game
     * is paused.
     */
    private static float time() {
        return (System.currentTimeMillis() % 1_000_000L) / 1000.0F;
    }

    // ─── Fog (LOWEST priority so these values win) ───────────────────

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFog(ViewportEvent.RenderFog event) {
        int mode = FinaleHud.lensMode();
        if (mode == 0) return;
        float air = FinaleHud.lensAir();
        float punch = FinaleHud.lensPunch();
        float far;
        if (mode == 2) {
            // fog closes in as the meter fills
            far = Mth.lerp(FinaleHud.lensMeter(), 20f, 9f);
        } else {
            // fog thickens as air drains
            far = 7f + 6f * air + 2f * punch;
        }
        // The lens fog can only pull the far plane closer, never push it past what other handlers
        // set.
        far = Math.min(far, event.getFarPlaneDistance());
        float near = mode == 2 ? 0f : 0.6f;
        event.setNearPlaneDistance(near);
        event.setFarPlaneDistance(far);
        // Cancelling is what makes the fog event apply the changed plane distances.
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        int mode = FinaleHud.lensMode();
        if (mode == 0) return;
        float punch = FinaleHud.lensPunch();
        float air = FinaleHud.lensAir();
        // dark green tint, reddened by punch and darkened as air drains
        float k = 0.55f + 0.45f * air;
        event.setRed((0.012f + 0.10f * punch) * k);
        event.setGreen((0.050f + 0.045f * punch) * k);
        event.setBlue((0.048f + 0.010f * punch) * k);
    }

    // ─── FOV pulse (scales the engine's computed fov) ────────────────

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFov(ViewportEvent.ComputeFov event) {
        int mode = FinaleHud.lensMode();
        if (mode == 0) return;
        float t = time();
        double k;
        if (mode == 2) {
            // widened fov with a fast vibrato
            k = 1.16 + 0.07 * Math.sin(t * 13.0);
        } else {
            // narrowed fov with a sharp beat that quickens as air drains
            float air = FinaleHud.lensAir();
            // The beat rate steps up at the 0.5 and 0.25 air thresholds rather than changing
            // smoothly.
            float rate = air > 0.5f ? 5.2f : air > 0.25f ? 7.9f : 12.6f;
            // Raising the sine to the 6th power, after clipping negatives to zero, turns it into
            // short spikes with flat gaps between them.
            double beat = Math.pow(Math.max(0, Math.sin(t * rate)), 6.0);
            // With air = 1 the factor rests at 0.86. With air = 0 and a full beat it drops to
            // 0.775, and punch adds up to 0.03 back.
            k = 0.86 - 0.05 * (1.0f - air) - 0.035 * beat
                    + 0.030 * FinaleHud.lensPunch();
        }
        // This multiplies the FOV other handlers computed instead of replacing it, so the player's
        // own FOV setting still scales the result.
        event.setFOV(event.getFOV() * k);
    }

    // ─── Muffled sound ───────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance s = event.getSound();
        if (s == null || FinaleHud.lensMode() == 0
                || Minecraft.getInstance().level == null) return;
        // The Muffled check stops a sound from being wrapped twice, which would give 0.36 volume.
        // Tickable sounds are skipped because the record implements only SoundInstance, so
        // wrapping one would hide its ticking interface. Looping sounds are skipped because the
        // engine would track the wrapper, so stopping the original instance would not reach it.
        if (s instanceof Muffled || s instanceof TickableSoundInstance || s.isLooping()) return;
        // Music, records and voice keep their normal volume and pitch; records are later
        // stopped by their original instance, which must stay the one the engine tracks.
        if (s.getSource() == SoundSource.MUSIC || s.getSource() == SoundSource.RECORDS
                || s.getSource() == SoundSource.VOICE) return;
        event.setSound(new Muffled(s));
    }

    /**
     * Every call is forwarded to the wrapped sound except volume and pitch.
     */
    record Muffled(SoundInstance inner) implements SoundInstance {
        @Override public ResourceLocation getLocation() { return inner.getLocation(); }
        @Override public WeighedSoundEvents resolve(SoundManager m) { return inner.resolve(m); }
        @Override public Sound getSound() { return inner.getSound(); }
        @Override public SoundSource getSource() { return inner.getSource(); }
        @Override public boolean isLooping() { return inner.isLooping(); }
        @Override public boolean isRelative() { return inner.isRelative(); }
        @Override public int getDelay() { return inner.getDelay(); }
        @Override public float getVolume() { return inner.getVolume() * 0.60f; }
        @Override public float getPitch() {
            // For example, pitch 1.0 becomes 0.62, and pitch 0.5 becomes 0.31, which is then
            // clamped up to 0.5.
            return Mth.clamp(inner.getPitch() * 0.62f, 0.5f, 2.0f);
        }
        @Override public double getX() { return inner.getX(); }
        @Override public double getY() { return inner.getY(); }
        @Override public double getZ() { return inner.getZ(); }
        @Override public SoundInstance.Attenuation getAttenuation() {
            return inner.getAttenuation();
        }
        @Override public boolean canStartSilent() { return inner.canStartSilent(); }
        @Override public boolean canPlaySound() { return inner.canPlaySound(); }
    }
}
