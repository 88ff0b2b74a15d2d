package com.melmelix.bureau.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.bureau.Bureau;
import com.melmelix.bureau.BureauLayout;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The office's noise.
 *
 * <p>A continuous hum while in the realm, plus typing in the office rooms: every
 * stroke is its own roll of the dice, with a random delay, pitch, volume and
 * direction around the player.
 *
 * <p>The overhead tube sound rides along. All of it is gated to the realm and
 * switched off the moment the player isn't in it.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class BureauAmbience {

    private BureauAmbience() {
    }

    private static final RandomSource RANDOM = RandomSource.create();
    private static final Map<String, SoundEvent> EVENTS = new HashMap<>();

    private static Loop hum;

    /** Ticks until the next typing stroke. */
    private static int nextType = 80;
    private static int nextTube = 400;

    static SoundEvent event(String id) {
        // One SoundEvent is kept for each id, so repeated calls every tick never create the event
        // again.
        return EVENTS.computeIfAbsent(id, key -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(key)));
    }

    /** The rooms where someone would be typing. */
    private static boolean office(BureauLayout.Zone zone) {
        if (zone == null) return false;
        BureauLayout.Kind kind = zone.kind();
        return kind == BureauLayout.Kind.OFFICE || kind == BureauLayout.Kind.UPPER_OFFICE
                || kind == BureauLayout.Kind.RECORDS || kind == BureauLayout.Kind.LOBBY
                || kind == BureauLayout.Kind.CANTEEN || kind == BureauLayout.Kind.WING_OFFICE
                || kind == BureauLayout.Kind.DIRECTORS;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Leaving the realm, unloading the level or pausing marks the hum gone, so its own tick
        // stops it and a new one starts on return.
        if (mc.level == null || mc.player == null || !Bureau.isLevel(mc.level) || mc.isPaused()) {
            if (hum != null) {
                hum.gone = true;
                hum = null;
            }
            return;
        }

        double px = mc.player.getX();
        double py = mc.player.getEyeY();
        double pz = mc.player.getZ();
        BureauLayout.Zone zone = BureauLayout.zoneAt(Mth.floor(px), Mth.floor(py), Mth.floor(pz));

        // The hum is continuous; it is louder outside any zone.
        if (hum == null || hum.isStopped()) {
            hum = new Loop(event("amb.bureau.hum"), true);
            mc.getSoundManager().play(hum);
        }
        // This is only the target; Loop.tick eases the volume toward it by 0.02 per tick, so going
        // from 0 to 0.45 takes about 23 ticks.
        hum.want = zone == null ? 0.45f : 0.18f;

        // Outside office kinds the countdowns freeze, and they pick up where they left off on
        // re-entry.
        if (!office(zone)) return;

        // The keyboards.
        if (--nextType <= 0) {
            // Next stroke in 30 to 149 ticks.
            nextType = 30 + RANDOM.nextInt(120);

            double angle = RANDOM.nextDouble() * Math.PI * 2;
            // Each stroke lands 4 to 18 blocks away in a random direction, at eye height.
            double distance = 4.0 + RANDOM.nextDouble() * 14.0;
            mc.getSoundManager().play(new SimpleSoundInstance(event("amb.bureau.typewriter"),
                    SoundSource.AMBIENT,
                    0.18f + RANDOM.nextFloat() * 0.20f,
                    0.92f + RANDOM.nextFloat() * 0.16f,
                    RANDOM,
                    px + Math.cos(angle) * distance,
                    py,
                    pz + Math.sin(angle) * distance));
        }

        if (--nextTube <= 0) {
            // Next tube sound in 200 to 699 ticks.
            nextTube = 200 + RANDOM.nextInt(500);

            // The tubes sound from a block above eye height.
            double angle = RANDOM.nextDouble() * Math.PI * 2;
            double distance = 6.0 + RANDOM.nextDouble() * 16.0;
            mc.getSoundManager().play(new SimpleSoundInstance(event("amb.bureau.tube"),
                    SoundSource.AMBIENT, 0.5f, 0.9f + RANDOM.nextFloat() * 0.2f,
                    RANDOM, px + Math.cos(angle) * distance, py + 1, pz + Math.sin(angle) * distance));
        }
    }

    /** A looping ambient, fading in and out rather than clicking at either end. */
    static final class Loop extends AbstractTickableSoundInstance {
        final boolean follow;
        float want;
        boolean gone;

        Loop(net.minecraft.sounds.SoundEvent event, boolean follow) {
            super(event, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.follow = follow;
            this.looping = true;
            this.delay = 0;
            this.volume = 0;
            // A following loop is relative with no attenuation, so it stays at the listener at
            // full volume wherever the player moves.
            this.relative = follow;
            this.attenuation = follow ? Attenuation.NONE : Attenuation.LINEAR;
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            if (gone || mc.level == null || !Bureau.isLevel(mc.level)) {
                stop();
                return;
            }
            // Volume changes by at most 0.02 per tick, which is the fade that avoids clicks at
            // start and stop.
            volume = Mth.approach(volume, want, 0.02f);
            if (follow) {
                // The position is pinned to the origin so the relative sound stays on the
                // listener.
                x = 0;
                y = 0;
                z = 0;
            }
        }
    }
}
