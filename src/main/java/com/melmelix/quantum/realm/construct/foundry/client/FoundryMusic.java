package com.melmelix.quantum.realm.construct.foundry.client;

import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.construct.foundry.FoundryRegistry;
import com.melmelix.quantum.realm.construct.foundry.FoundryState;
import com.melmelix.ultron.UltronState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The foundry's music, playing inside the hall: a normal bed and a lockdown
 * layer, crossfaded by the alarm.
 *
 * <p>The level follows reactor power. It ducks for whatever else holds the
 * music: the {@link UltronState} cue, and any predicate registered via
 * {@link #addDuck}.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class FoundryMusic {

    private FoundryMusic() {}

    /** The bed's ceiling under everything. */
    private static final float VOLUME = 0.85F;
    private static final float FADE_IN = 0.008F;    // slow fade up
    private static final float FADE_OUT = 0.02F;    // leaves faster than it comes
    /** Faster fade-out while another track holds the music. */
    private static final float DUCK = 0.04F;
    /** Crossfade step per tick between the bed and the lockdown layer. */
    private static final float SWAP = 1.0F / 80F;

    /** Extra "is another theme in charge" checks, registered by whatever else owns music. */
    private static final List<BooleanSupplier> DUCKS = new CopyOnWriteArrayList<>();

    private static Layer bed;
    private static Layer alarm;
    /** 0 = full normal bed, 1 = full lockdown layer — where on the crossfader we sit. */
    private static float mixK;
    /** 0..1 — the music's level, faded toward the power envelope, never snapped. */
    private static float level;

    /** Register another owner of the music channel; the bed ducks while it returns true. */
    public static void addDuck(BooleanSupplier duckedWhile) {
        // Null suppliers are dropped. The list copies on write, so adding a supplier never
        // disturbs a tick that is looping over it.
        if (duckedWhile != null) DUCKS.add(duckedWhile);
    }

    /** True while the camera is inside the foundry hall. */
    public static boolean holdsRealmMusic() {
        return FoundryAmbience.inside();
    }

    /** True when {@code s} is one of this class's music layers. */
    public static boolean isFoundryMusic(SoundInstance s) {
        return s instanceof Layer;
    }

    static boolean ducked() {
        if (UltronState.musicCue != 0) return true;
        for (BooleanSupplier d : DUCKS) {
            // A failing check counts as not ducked, so one bad registrant cannot stop the music
            // logic.
            try { if (d.getAsBoolean()) return true; }
            catch (RuntimeException ignored) {}
        }
        return false;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();

        if (mc.level == null || mc.player == null || !QuantumRealm.isLevel(mc.level)) {
            stopAll();
            return;
        }
        if (mc.isPaused()) return;

        boolean inside = FoundryAmbience.inside();
        // Smoothstep on power, so a shutdown eases out.
        float power = net.minecraft.util.Mth.clamp(FoundryState.power / 100F, 0F, 1F);
        // Smoothstep: power 0.5 stays 0.5, but 0.2 becomes 0.104, so low power fades out sooner.
        float powerK = power * power * (3F - 2F * power);
        float target = inside && !ducked() ? Math.max(0F, powerK) : 0F;
        // Asymmetric: rise slow, drop fast.
        level = target > level ? Math.min(target, level + FADE_IN)
                : Math.max(target, level - (ducked() ? DUCK : FADE_OUT));
        mixK = net.minecraft.util.Mth.approach(mixK, FoundryState.alarm ? 1F : 0F, SWAP);

        if (level <= 0F) {
            // Fully silent: drop the instances so the blend restarts cleanly.
            if (!inside || ducked()) stopAll();
            return;
        }
        // Both layers start together so they stay in step; if either one ends, both are restarted.
        if (bed == null || alarm == null || bed.isStopped() || alarm.isStopped()) {
            stopAll();
            bed = new Layer(FoundryRegistry.MUSIC.get());
            alarm = new Layer(FoundryRegistry.MUSIC_LOCKDOWN.get());
            mc.getSoundManager().play(bed);
            mc.getSoundManager().play(alarm);
        }
        // Constant-power crossfade (cos/sin) so the swap holds energy mid-blend.
        double rad = mixK * Math.PI / 2;
        // At mixK 0.5 each layer gets cos 45° ≈ 0.707 of the level, so the total power stays
        // constant.
        bed.want = (float) (level * VOLUME * Math.cos(rad));
        alarm.want = (float) (level * VOLUME * Math.sin(rad));
    }

    static void stopAll() {
        Minecraft mc = Minecraft.getInstance();
        if (bed != null) { bed.gone = true; mc.getSoundManager().stop(bed); bed = null; }
        if (alarm != null) { alarm.gone = true; mc.getSoundManager().stop(alarm); alarm = null; }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        stopAll();
        // Resetting the level and crossfade means the next session starts silent and on the normal
        // bed.
        level = 0F;
        mixK = 0F;
    }

    /** One of the two music layers: a looping, non-positional track faded by command. */
    static final class Layer extends AbstractTickableSoundInstance {
        float want;
        boolean gone;

        Layer(SoundEvent sound) {
            super(sound, SoundSource.MUSIC, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.relative = true;                       // everywhere equally — a bed, not a place
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.x = 0; this.y = 0; this.z = 0;
            // Start just above zero; the volume never drops to zero while playing.
            this.volume = 0.001F;
        }

        @Override
        public boolean canStartSilent() { return true; }

        @Override
        public void tick() {
            if (gone) { stop(); return; }
            // The floor of 0.001 keeps the layer alive at zero want; only stopAll ends it.
            volume = Math.max(0.001F, net.minecraft.util.Mth.approach(volume, want, 0.03F));
        }
    }
}
