package com.melmelix.ironman.fab.client;

import com.melmelix.ironman.fab.FabBuild;
import com.melmelix.ironman.fab.SuitUpTimeline;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;
import com.melmelix.registry.ModSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Sounds for the gantry assembly — client-side
 * {@code playLocalSound} events at 3D positions in the bay,
 * synced to the animation by comparing each assembler's clock tick to a
 * timeline of sound cues.
 *
 * Comparison-based (not event-strict): if frames are skipped, every cue that
 * fell in the gap plays in the next frame, up to the backlog limit.
 */
final class SuitUpSounds {
    // Coordinates are in gantry-local space, turned with the bay's facing.
    private record Cue(int tick, Supplier<SoundEvent> sound, float volume, float pitch,
                       double x, double y, double z, int only) {}

    private static final List<Cue> CUES = new ArrayList<>();
    /**
     * Last timeline tick played per assembler, in mirrored time when the run is reversed.
     */
    private static final Map<net.minecraft.core.BlockPos, Float> LAST = new HashMap<>();
    private static final java.util.Map<net.minecraft.core.BlockPos,
            java.lang.ref.WeakReference<SuitAssemblyGantryBlockEntity>> TRACKED = new HashMap<>();
    //Jump guard: if the clock runs more than BACKLOG ticks ahead of the last
    //played tick, only the final CATCH_UP ticks of cues are played.
    private static final float BACKLOG = 24f;
    private static final float CATCH_UP = 4f;
    //Anatomy-bed loops, one per assembler (see AssemblyBedSound)
    private static final java.util.Map<net.minecraft.core.BlockPos, AssemblyBedSound> BEDS = new HashMap<>();

    private SuitUpSounds() {}

    private static void cue(int tick, Supplier<SoundEvent> s, float volume, float pitch,
                            double x, double y, double z) {
        CUES.add(new Cue(tick, s, volume, pitch, x, y, z, 0));
    }

    /** only: +1 segmented designs only, -1 non-segmented designs only */
    private static void mask(boolean segmented, int tick, Supplier<SoundEvent> s, float volume,
                             float pitch, double x, double y, double z) {
        CUES.add(new Cue(tick, s, volume, pitch, x, y, z, segmented ? 1 : -1));
    }

    /** Mirrored pair: one cue at -x, one at x */
    private static void pair(int tick, Supplier<SoundEvent> s, float volume, float pitch,
                             double x, double y, double z) {
        cue(tick, s, volume, pitch, -x, y, z);
        // For example, pitch 1.2 becomes 1.248 on the +x side, so the two simultaneous sounds do
        // not phase into one.
        cue(tick, s, volume, pitch * 1.04f, x, y, z); //second side pitched slightly higher
    }

    /** Contact tick of the span from a to b */
    private static int hit(int a, int b) {
        return SuitUpTimeline.hit(a, b);
    }

    /**
     * FX is the half-spacing between the mirrored left and right cues, and FEET is the height of
     * the floor-level cues.
     */
    private static final double FX = 0.11, FEET = 0.45;

    static {
        Supplier<SoundEvent> whir = ModSounds.SUIT_SERVO_WHIR::get;
        Supplier<SoundEvent> clack = ModSounds.SUIT_PLATE_CLACK::get;
        Supplier<SoundEvent> drill = ModSounds.SUIT_DRILL::get;
        Supplier<SoundEvent> boot = ModSounds.SUIT_BOOT_LOCK::get;
        Supplier<SoundEvent> hiss = ModSounds.SUIT_HYDRAULIC_HISS::get;
        Supplier<SoundEvent> step = ModSounds.SUIT_WALK::get;

        //Opening
        cue(1, whir, 0.8f, 0.8f, 0, 1.0, 0);
        cue(5, whir, 0.8f, 0.7f, 0, 0.4, 0);
        cue(5, clack, 0.6f, 0.75f, 0, 0.4, 0);
        cue(5, hiss, 0.9f, 0.85f, 0, 0.4, 0);

        //Arm descent, both sides: hiss → servo → landing clack
        pair(10, hiss, 0.8f, 1.2f, FX, FEET, 0);
        pair(11, whir, 0.6f, 1.1f, FX, FEET, 0);
        pair(hit(10, 26), clack, 0.7f, 1.2f, FX, FEET, 0);

        //Footsteps
        cue(35, step, 0.7f, 1.0f, -FX, 0.4, 0);
        cue(46, step, 0.7f, 0.95f, FX, 0.4, 0);

        //Boots: servo → clack → hiss → lock
        for (int[] b : new int[][]{SuitUpTimeline.BOOT_R, SuitUpTimeline.BOOT_L}) {
            // BOOT_R sits on the -x side and BOOT_L on the +x side. The comparison is by identity
            // against the array constant.
            double fx = b == SuitUpTimeline.BOOT_R ? -FX : FX;
            cue(b[0], whir, 0.7f, 1.3f, fx, FEET, 0.1);
            // Contact comes hit(start, start + 6) after the boot's servo start; the lock plays on
            // the contact of span b[1]..b[2].
            cue(hit(b[0], b[0] + 6), clack, 0.9f, 1.1f, fx, FEET, 0.15);
            cue(b[0] + 1, hiss, 0.6f, 1.3f, fx, 0.4, -0.2);
            cue(hit(b[1], b[2]), boot, 1.0f, 1.0f, fx, 0.4, -0.15);
        }

        //Carried parts without a carrier; of the right-hand side only SLEEVE_L
        for (FabGantryRender.Sub sub : FabGantryRender.Sub.values()) {
            if (sub.carrier() != null || !sub.carried()) continue;
            if (sub.side() > 0 && sub != FabGantryRender.Sub.SLEEVE_L) continue;
            // Arm 2 sits centred and behind the bay at z = -1. Arm 0 sits at -x and any other arm
            // at +x.
            double x = sub.arm == 2 ? 0 : (sub.arm == 0 ? -1.1 : 1.1);
            double z = sub.arm == 2 ? -1.0 : 0;
            // The pitch varies slightly with the tick: dip % 7 gives up to +0.24, and on the lift
            // below, lift % 5 gives up to +0.12, so repeated whirs and hisses differ.
            cue(sub.dip + 1, whir, 0.6f, 0.85f + (sub.dip % 7) * 0.04f, x, 1.6, z);
            cue(sub.lift, hiss, 0.45f, 1.05f + (sub.lift % 5) * 0.03f, x, 0.6, z);
        }
        //Legs: servo whirs → clacks on contact → lock
        int legs = hit(SuitUpTimeline.LEGS[2], SuitUpTimeline.LEGS[3]);
        pair(SuitUpTimeline.LEGS[2], whir, 0.6f, 1.2f, FX, 0.8, 0.2);
        pair(legs, clack, 1.0f, 0.95f, FX, 0.8, 0);
        cue(legs, boot, 0.8f, 0.85f, 0, 0.85, -0.15);

        //Drill passes: servo before, two drill bursts, clack at the end
        for (int[] d : SuitUpTimeline.DRILLS) {
            // d[0] picks the side and d[1] the height. d[2] is the start of the drill pass and
            // d[3] its end.
            double x = d[0] == 0 ? -0.3 : 0.3, y = d[1] == 0 ? 0.9 : 0.75;
            cue(d[2] - 4, whir, 0.5f, 1.4f, x, y, 0);
            cue(d[2] + 1, drill, 0.8f, 1.0f, x, y, 0);
            cue(d[2] + 6, drill, 0.65f, 1.12f, x, y, 0);
            cue(d[3] - 1, clack, 0.5f, 1.5f, x, y, 0);
        }

        //Chassis
        int[] cb = SuitUpTimeline.CHASSIS_B;
        cue(cb[2], whir, 0.7f, 0.95f, 0, 2.1, -0.4);
        cue(cb[3], hiss, 0.7f, 1.0f, 0, 1.3, -0.3);
        cue(hit(cb[3], cb[4]), clack, 1.0f, 0.85f, 0, 1.2, -0.2);
        cue(hit(cb[3], cb[4]), boot, 0.9f, 0.8f, 0, 1.2, -0.2);

        //Both sides: servos, clacks, drill, lock, hiss
        pair(152, whir, 0.7f, 0.95f, 0.8, 1.9, 0);
        pair(158, whir, 0.8f, 1.25f, 0.8, 1.66, 0);
        pair(167, whir, 0.7f, 1.45f, 0.6, 1.66, 0);
        pair(hit(162, 174), clack, 0.9f, 1.0f, 0.5, 1.66, 0);
        pair(175, drill, 0.6f, 1.25f, 0.55, 1.66, 0);
        pair(hit(174, 180), clack, 0.9f, 1.15f, 0.75, 1.66, 0);
        pair(180, whir, 0.5f, 1.5f, 0.32, 1.7, 0);
        pair(hit(180, 186), boot, 0.8f, 1.1f, 0.32, 1.72, 0);
        pair(188, hiss, 0.6f, 1.2f, 0.8, 1.66, 0);

        //Back
        cue(151, hiss, 0.8f, 0.9f, 0, 0.4, 0.7);
        cue(158, whir, 0.8f, 0.8f, 0, 0.8, 0.7);
        int chf = hit(172, 180);
        cue(chf, clack, 1.0f, 0.9f, 0, 1.25, 0.2);
        cue(chf, boot, 0.8f, 0.85f, 0, 1.25, 0.2);
        cue(184, whir, 0.6f, 1.35f, 0, 1.55, 0.3);
        cue(hit(184, 190), clack, 0.8f, 1.3f, 0, 1.55, 0.2);
        cue(191, drill, 0.7f, 0.9f, 0, 1.55, 0.25);
        cue(197, drill, 0.6f, 1.0f, 0, 1.55, 0.25);
        //A rising two-note chime
        cue(204, clack, 0.6f, 1.6f, 0, 1.55, 0.2);
        cue(206, () -> SoundEvents.BEACON_ACTIVATE, 0.5f, 1.6f, 0, 1.55, 0.2);

        cue(212, whir, 0.7f, 0.75f, 0, 1.0, 0.7);

        cue(226, hiss, 0.6f, 0.9f, 0, 0.4, 0.7);

        //Covers: hiss, then clack and lock on contact
        int cov = hit(SuitUpTimeline.COVERS[2], SuitUpTimeline.COVERS[3]);
        cue(SuitUpTimeline.COVERS[2], hiss, 0.7f, 1.05f, 0, 1.5, 0.2);
        cue(cov, clack, 1.0f, 0.8f, 0, 1.5, 0.2);
        cue(cov, boot, 1.0f, 0.75f, 0, 1.5, -0.2);

        pair(245, drill, 0.75f, 1.15f, 0.3, 1.45, 0);
        pair(250, drill, 0.65f, 1.25f, 0.3, 1.5, 0);

        cue(262, hiss, 0.7f, 1.2f, 0, 1.7, 0);
        pair(264, whir, 0.45f, 1.6f, 0.6, 1.5, 0);

        //Helmet & mask
        int hel = hit(SuitUpTimeline.HELMET[2], SuitUpTimeline.HELMET[3]);
        pair(SuitUpTimeline.HELMET[2], whir, 0.7f, 1.1f, 0.4, 2.0, 0);
        cue(hel, clack, 1.0f, 0.95f, 0, 2.0, 0);
        cue(SuitUpTimeline.MASK[2], whir, 0.7f, 0.9f, 0, 2.4, 0.1);
        cue(hit(SuitUpTimeline.MASK[2], SuitUpTimeline.MASK[3]), clack, 0.7f, 1.4f, 0, 2.25, 0.2);
        // Non-segmented designs get only the close. Segmented designs open at 302, step through
        // servos and clacks, and close at 323.
        mask(false, 323, ModSounds.SUIT_MASK_CLOSE::get, 1.0f, 1.0f, 0, 1.95, 0.2);
        mask(true, 302, ModSounds.SUIT_MASK_OPEN::get, 0.9f, 1.0f, 0, 1.95, 0.2);
        //Segmented masks: extra servo and clack steps before the close
        mask(true, 304, whir, 0.5f, 1.25f, 0, 2.0, 0.2);
        mask(true, 311, clack, 0.45f, 1.35f, 0, 2.1, 0);
        mask(true, 314, whir, 0.5f, 1.1f, 0, 2.0, 0.2);
        mask(true, 319, clack, 0.45f, 1.4f, 0, 2.1, 0);
        mask(true, 323, clack, 0.45f, 1.5f, 0, 2.0, 0.2);
        mask(true, 323, ModSounds.SUIT_MASK_CLOSE::get, 1.0f, 1.0f, 0, 1.95, 0.2);

        //Finish
        cue(337, whir, 0.8f, 0.75f, 0, 1.6, -0.5);
        cue(342, hiss, 1.0f, 0.75f, 0, 0.6, 0);
        cue(341, clack, 0.6f, 0.75f, 0, 0.4, 0);
        cue(354, boot, 0.6f, 0.7f, 0, 0.4, 0);

        // update stops at the first cue past now, so this sort must happen after every cue is
        // added.
        CUES.sort(Comparator.comparingInt(Cue::tick));
    }

    private static List<Cue> reverse;

    /**
     * The whole timeline mirrored against tick 380 for the reverse run. Mask
     * open and close swap sounds; the HUD boot and the beacon activation
     * become a beacon deactivation.
     */
    private static List<Cue> reverseCues() {
        // Built lazily on first use, because every supplier must resolve its SoundEvent to be
        // compared by identity. The result is cached for all later calls.
        if (reverse == null) {
            SoundEvent close = ModSounds.SUIT_MASK_CLOSE.get();
            SoundEvent open = ModSounds.SUIT_MASK_OPEN.get();
            SoundEvent hud = ModSounds.SUIT_HUD_BOOT.get();
            List<Cue> out = new ArrayList<>();
            for (Cue c : CUES) {
                SoundEvent s = c.sound.get();
                // Mirrors around tick 380, so cue tick 5 becomes 375. Mask and HUD sounds are then
                // pulled a few ticks earlier, and any result below 1 is clamped to tick 1.
                int tick = 380 - c.tick;
                Supplier<SoundEvent> to = c.sound;
                float pitch = c.pitch;
                if (s == close) {
                    to = ModSounds.SUIT_MASK_OPEN::get;
                    tick -= 5;
                } else if (s == open) {
                    to = ModSounds.SUIT_MASK_CLOSE::get;
                    tick -= 4;
                } else if (s == hud) {
                    to = () -> net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE;
                    tick -= 2;
                    pitch = 1.8f;
                } else if (s == net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE) {
                    to = () -> net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE;
                }
                out.add(new Cue(Math.max(1, tick), to, c.volume, pitch, c.x, c.y, c.z, c.only));
            }
            // The mirror inverts the order, and the mask and HUD shifts can reorder nearby cues,
            // so the list is sorted again to keep the early break in update valid.
            out.sort(Comparator.comparingInt(Cue::tick));
            reverse = out;
        }
        return reverse;
    }

    /**
     * Registers an assembler so its sounds are driven from {@link #tick()}.
     */
    static void track(SuitAssemblyGantryBlockEntity be) {
        // The position is copied as immutable because it serves as a map key. An assembler already
        // tracked at that position keeps its first reference.
        TRACKED.computeIfAbsent(be.getBlockPos().immutable(),
                p -> new java.lang.ref.WeakReference<>(be));
    }

    /** Update every tracked assembler; drop those no longer suiting up. */
    static void tick() {
        java.util.Iterator<java.util.Map.Entry<net.minecraft.core.BlockPos,
                java.lang.ref.WeakReference<SuitAssemblyGantryBlockEntity>>> it =
                TRACKED.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<net.minecraft.core.BlockPos,
                    java.lang.ref.WeakReference<SuitAssemblyGantryBlockEntity>> e = it.next();
            SuitAssemblyGantryBlockEntity be = e.getValue().get();
            FabBuild build = be == null ? null : be.build();
            // A collected reference, a removed block, a finished build or a level change all drop
            // the assembler. Its last tick and bed loop are dropped with it, so a later track
            // starts fresh.
            if (be == null || be.isRemoved() || build == null || !build.suitingUp()
                    || be.getLevel() != net.minecraft.client.Minecraft.getInstance().level) {
                LAST.remove(e.getKey());
                BEDS.remove(e.getKey());
                it.remove();
                continue;
            }
            update(be, SuitUpClock.time(be, 0f));
        }
    }

    /**
     * Fire whatever the timeline has reached since this assembler last asked.
     */
    static void update(SuitAssemblyGantryBlockEntity be, float t) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (t < 0 || mc.level == null) return;

        boolean rev = SuitUpClock.reversed(be);
        // The reverse timeline is stored already mirrored, so the clock is mirrored the same way.
        // Comparisons against last and now then work identically in both directions.
        float now = rev ? 380f - t : t;
        net.minecraft.core.BlockPos key = be.getBlockPos().immutable();

        //Start (or restart) the bed loop while the clock is below tick 314
        AssemblyBedSound bed = BEDS.get(key);
        // A bed that has stopped is replaced, so the loop restarts whenever the clock is still
        // below 314.
        if (t < 314f && (bed == null || bed.isStopped())) {
            bed = new AssemblyBedSound(be);
            BEDS.put(key, bed);
            mc.getSoundManager().play(bed);
        }

        //First sight plays from zero only near the start, otherwise from now;
        //a jump backwards restarts from now
        Float seen = LAST.get(key);
        float last;
        if (seen == null) {
            // Reaching tick 8 or earlier on first sight means the start was only just missed, so
            // the opening cues still play. Later on, an assembler seen mid-run stays silent up to
            // now instead of replaying everything.
            last = now <= 8f ? 0f : now;
        } else if (now < seen - 2f) {
            last = now;
        } else {
            last = seen;
        }
        //Jump catch-up: play the recent cues, swallow the rest
        if (now - last > BACKLOG) last = now - CATCH_UP;
        // Nothing new has been reached. The position is stored only on first sight or after a
        // backward jump, so the catch-up baseline holds and is not lost; otherwise the stored tick
        // is kept.
        if (now <= last) {
            if (seen == null || now < seen - 2f) LAST.put(key, last);
            return;
        }
        FabBuild build = be.build();
        boolean segmented = build != null && FabLooks.look(build.design).segmented();
        for (Cue c : rev ? reverseCues() : CUES) {
            // Cues are sorted by tick, so the first cue past now ends the scan. Cues exactly at
            // last were played on the previous call, so the test below is strict.
            if (c.tick > now) break;
            // only == 0 plays for every design. Otherwise the cue plays only when its sign matches
            // the design's segmented flag.
            if (c.tick > last && (c.only == 0 || (c.only > 0) == segmented)) {
                net.minecraft.world.phys.Vec3 at =
                        com.melmelix.ironman.lab.gantry.GantryDesign
                                .point(key, be.facing(), c.x, c.y, c.z);
                mc.level.playLocalSound(at.x, at.y, at.z, c.sound.get(),
                        net.minecraft.sounds.SoundSource.BLOCKS, c.volume, c.pitch, false);
            }
        }
        LAST.put(key, now);
    }

    /**
     * The loops are stopped before the map is cleared. Once dropped from the map they would no
     * longer be reachable to stop.
     */
    static void clear() {
        LAST.clear();
        TRACKED.clear();
        //Stop loops before dropping them
        for (AssemblyBedSound bed : BEDS.values())
            net.minecraft.client.Minecraft.getInstance().getSoundManager().stop(bed);
        BEDS.clear();
    }
}
