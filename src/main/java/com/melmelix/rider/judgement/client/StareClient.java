package com.melmelix.rider.judgement.client;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.client.RiderPose;
import com.melmelix.rider.judgement.JudgementNet;
import com.melmelix.rider.judgement.PenanceTimeline;
import com.melmelix.rider.judgement.StareTimeline;
import com.melmelix.rider.moves.client.RiderHeadDrive;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client's view of every rider's stare currently playing, keyed by caster
 * id.
 *
 * <p>Also registers the stare's pose clip ({@link StarePose}), the head drive
 * for the eye boost, the stage effects ({@link StareFx}, {@link PenanceFx}),
 * the screen overlay ({@link StareOverlay}) and {@link PenanceClient}.
 */
public final class StareClient {
    private StareClient() {}

    /** Live state for one caster's stare. */
    public static final class Stare {
        public final int caster;
        public final int victim;
        public final int length;
        public final int flags;
        public final long start;

        /** World tick the stare was cancelled, or -1. */
        long cancelAt = -1L;

        /** The flags from the latest packet; replaced on release. */
        int liveFlags;

        /** World tick the caster let go, or -1. */
        long releasedAt = -1L;

        /** Wall-clock ms the stare landed; drives the timeout. */
        final long wallStart = System.currentTimeMillis();

        /** World tick a penance was released before 0.85 progress, or -1. */
        long cutAt = -1L;

        /** Victim position and size, as last captured by {@link #track}. */
        public Vec3 victimEye;
        public Vec3 victimFeet;
        public float victimW = 0.6F;
        public float victimH = 1.8F;

        Stare(JudgementNet.StarePayload p) {
            this.caster = p.caster();
            this.victim = p.victim();
            // Clamped to at least 1 so u() never divides by zero; a zero or negative length
            // behaves as a one-tick stare.
            this.length = Math.max(1, p.length());
            this.flags = p.flags();
            // Starts equal to the opening flags; only a release packet replaces it, so ash() can
            // turn on at release while penance() and the rest stay fixed.
            this.liveFlags = p.flags();
            this.start = p.start();
        }

        public boolean penance() {
            return (flags & 4) != 0;
        }

        /** Whether the ash flag is set; read off the live flags, not the starting ones. */
        public boolean ash() {
            return (liveFlags & 8) != 0;
        }

        /** Whether the slow-burn flag was set when the stare began. */
        public boolean slowBurn() {
            return (flags & 0x10) != 0;
        }

        public boolean released() {
            return releasedAt >= 0L;
        }

        /** Ticks since release, partial-aware; -1 while still held. */
        public float sinceRelease(float partial) {
            // Example: released at tick 100, now 103, partial 0.5 gives 3.5.
            return releasedAt < 0L ? -1f : (float) (now() - releasedAt) + partial;
        }

        /** Captures the victim's eye, feet and size while it is alive. */
        public void track(float partial) {
            Entity v = victimEntity();
            if (v != null && v.isAlive()) {
                this.victimEye = v.getEyePosition(partial);
                this.victimFeet = v.getPosition(partial);
                this.victimW = v.getBbWidth();
                this.victimH = v.getBbHeight();
            }
        }

        public boolean longForm() {
            return (flags & 1) != 0;
        }

        public boolean anchored() {
            return (flags & 2) != 0;
        }

        /** Progress through the stare, 0 at its start and 1 at its length, partial-aware. */
        public float u(float partial) {
            // Example: start 200, length 40, now 220, partial 0.5 gives 20.5 / 40, about 0.51.
            // Values below 0 or above 1 are possible; of() decides when they are too far out.
            return ((float) (now() - start) + partial) / (float) length;
        }

        /**
         * Intensity multiplier: 1 until cancelled, then easing to 0 over six
         * ticks; a cut penance fades out over fourteen ticks after a sixteen
         * tick delay.
         */
        public float fade(float partial) {
            // Example: cancelled at tick 50, at tick 53 with partial 0 this gives 1 - 3/6 = 0.5,
            // and 0 from tick 56 on.
            float f = cancelAt < 0L
                    ? 1f
                    : StareTimeline.clamp01(
                    1f - ((now() - cancelAt) + partial) / 6f
            );
            if (cutAt >= 0L) {
                // Example: cut at tick 10, the result stays 1 until tick 26, is 0.5 at tick 33 and
                // 0 from tick 40. The smaller of the two fades wins.
                f = Math.min(f, StareTimeline.clamp01(
                        1f - ((now() - cutAt) + partial - 16f) / 14f
                ));
            }
            return f;
        }

        public boolean cancelled() {
            return cancelAt >= 0L || cutAt >= 0L;
        }

        public Entity victimEntity() {
            Minecraft mc = Minecraft.getInstance();
            return mc.level == null ? null : mc.level.getEntity(victim);
        }

        public Entity casterEntity() {
            Minecraft mc = Minecraft.getInstance();
            return mc.level == null ? null : mc.level.getEntity(caster);
        }
    }

    /**
     * Concurrent map, since packet handlers, render code and the logout listener all reach it; at
     * most one stare per caster id.
     */
    private static final Map<Integer, Stare> STARES = new ConcurrentHashMap<>();

    static long now() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0L : mc.level.getGameTime();
    }

    public static Stare of(int caster) {
        Stare s = STARES.get(caster);
        if (s == null) {
            return null;
        }
        // Partial 0 is used so the expiry check depends on the whole tick only.
        float p = s.u(0f);
        // Drop stares that ran out, faded after a cancel, or outlived a
        // wall-clock timeout in case the ending packet never arrives.
        if (p > 1.05f || p < -0.5f || (s.cancelled() && s.fade(0f) <= 0f)
                || System.currentTimeMillis() - s.wallStart > (long) s.length * 150L + 6000L) {
            // Two-argument remove so a newer stare put in by a packet meanwhile is not dropped.
            STARES.remove(caster, s);
            return null;
        }
        return s;
    }

    public static Stare of(Entity caster) {
        return caster == null ? null : of(caster.getId());
    }

    /** Every stare currently live on this client. */
    public static Collection<Stare> all() {
        // A live view of the map, not a copy; entries can vary during iteration, and expired ones
        // stay until of() is asked for them.
        return STARES.values();
    }

    /** Whether any stare is live at all. */
    public static boolean any() {
        return !STARES.isEmpty();
    }

    private static void onStare(JudgementNet.StarePayload p) {
        switch (p.event()) {
            // Event 0 replaces any stare the caster already had.
            case 0 -> STARES.put(p.caster(), new Stare(p));
            case 2 -> {
                Stare s = STARES.get(p.caster());
                // Only the first cancel for a matching start tick counts, so fade() keeps its
                // original start point.
                if (s != null && s.start == p.start() && s.cancelAt < 0L) {
                    s.cancelAt = now();
                }
            }
            default -> {
                // A release for a caster with no known stare creates one from the release packet
                // itself, so a lost start packet still shows the release.
                Stare s = STARES.computeIfAbsent(p.caster(), k -> new Stare(p));
                // Match by start tick: a mis-paired release from a previous
                // cast must not cut this one short.
                if (s.start == p.start() && s.releasedAt < 0L) {
                    s.liveFlags = p.flags();
                    s.releasedAt = now();
                    if (s.penance()) {
                        // Capture where the victim stood at release.
                        s.track(0f);
                        // Released before 0.85 progress: the penance is cut.
                        if (s.u(0f) < 0.85f) {
                            s.cutAt = now();
                        }
                        if (s.ash()) {
                            PenanceFx.ash(s);
                        }
                    }
                }
            }
        }
    }

    public static void setup() {
        JudgementNet.onStare = StareClient::onStare;

        // The caster's posture for the stare, as a pose clip.
        RiderPose.clip(GemAbility.JUDGEMENT_STARE, new StarePose());

        // Eye glow, dimming, compression and intensity of the head while staring.
        RiderHeadDrive.add((player, partial, d) -> {
            Stare s = of(player);
            if (s == null) {
                return;
            }
            float u = s.u(partial);
            float f = s.fade(partial);
            // A penance follows its own timeline and has no eye jet.
            if (s.penance()) {
                // hush and flare are scaled by fade, so a cancel or cut dims the penance along
                // with the eyes.
                float hush = PenanceTimeline.hush(u) * f;
                float fl = PenanceTimeline.flare(u) * f;
                d.eyeGlow = Math.max(d.eyeGlow, PenanceTimeline.eyes(u) * f);
                d.eyeJet = 0f;
                d.dim = Math.max(d.dim, 0.85f * hush);
                d.compress = Math.max(d.compress, 0.3f * hush);
                // intensity is multiplied, so several drives on the same head compound: a full
                // flare here raises it by 2.2 times.
                d.intensity *= 1f + 1.2f * fl;
                return;
            }
            d.eyeGlow = Math.max(d.eyeGlow, StareTimeline.eyes(u) * f);
            float hold = StareTimeline.dim(u) * f;
            // `dim` and `compress` are floors, not sums.
            d.dim = Math.max(d.dim, 0.9f * hold);
            d.intensity *= 1f + 1.4f * (StareTimeline.flare(u) * f);
            d.compress = Math.max(d.compress, 0.3f * hold);
        });

        NeoForge.EVENT_BUS.addListener(StareFx::onStage);
        NeoForge.EVENT_BUS.addListener(PenanceFx::onStage);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, StareOverlay::onGui);

        PenanceClient.setup();

        // Disconnecting clears every live stare.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> STARES.clear());
    }
}
