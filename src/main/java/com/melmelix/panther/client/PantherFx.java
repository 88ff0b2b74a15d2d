/*
 * Turns effect packets into client-side particles. receive reads the packet's kind, origin,
 * angles, size and entity id, and draws a one-shot burst for kinds 0 to 7; kind 0 also queues a
 * ground ring in the static RINGS list. tick then grows each queued ring on every call and drops
 * it once it has run its course, and clear empties the list. When the packet's entity is the local
 * player, some kinds also drive PantherHud through flash or combo. scrape is a separate small
 * spark burst at a given point. receive, scrape and tick all return early when no client level is
 * loaded.
 */
package com.melmelix.panther.client;

import com.melmelix.panther.PantherNet;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;

/**
 * Les effets visuels côté client : un paquet réseau décrit l'effet (sorte, origine, direction, taille),
 * et ce fichier le compose en particules dans le monde local.
 */
public final class PantherFx {

    /** Durée d'expansion d'un anneau au sol, en ticks. */
    public static final int RING_TICKS = 7;

    /**
     * RGB components in the 0..1 range, shared by the dust options below as start and end colours.
     */
    private static final org.joml.Vector3f VIOLET = new org.joml.Vector3f(0.61f, 0.36f, 1.0f);
    private static final org.joml.Vector3f PALE = new org.joml.Vector3f(0.92f, 0.86f, 1.0f);
    private static final org.joml.Vector3f DEEP = new org.joml.Vector3f(0.30f, 0.16f, 0.62f);

    /** Arêtes : transition douce du pâle vers le violet. */
    private static final ParticleOptions EDGE = new DustColorTransitionOptions(PALE, VIOLET, 1.25f);
    /**
     * BODY fades from violet to the deep shade, MOTE is a fixed violet dust with no transition,
     * and SPARK is a smaller pale-to-violet transition.
     */
    private static final ParticleOptions BODY = new DustColorTransitionOptions(VIOLET, DEEP, 1.0f);
    private static final ParticleOptions MOTE = new DustParticleOptions(VIOLET, 0.7f);
    private static final ParticleOptions SPARK = new DustColorTransitionOptions(PALE, VIOLET, 0.6f);

    private PantherFx() {}

    /**
     * One expanding ground ring: origin, final radius and charge are fixed at creation, and age
     * counts tick calls since then.
     */
    private static final class Ring {
        final net.minecraft.world.phys.Vec3 at;
        final float radius;
        final float charge;
        int age;
        Ring(net.minecraft.world.phys.Vec3 at, float radius, float charge) {
            this.at = at; this.radius = radius; this.charge = charge;
        }
    }

    /**
     * Only receive adds rings here, and only tick and clear remove them.
     */
    private static final java.util.List<Ring> RINGS = new java.util.ArrayList<>();

    /** Vide les anneaux en cours. */
    static void clear() {
        RINGS.clear();
    }

    /** Joue localement l'effet décrit par le paquet. */
    static void receive(PantherNet.Fx f) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        if (level == null) return;
        // True only when the packet's entity id equals the local player's id; it gates the HUD
        // feedback, so other players' effects draw particles only.
        boolean mine = mc.player != null && mc.player.getId() == f.entityId();
        net.minecraft.world.phys.Vec3 at = new net.minecraft.world.phys.Vec3(f.x(), f.y(), f.z());
        net.minecraft.util.RandomSource rnd = level.random;

        switch (f.kind()) {
            case 0 -> {
                // Kind 0 carries its charge in the yaw field, clamped to 0..1.5; size is the
                // ring's final radius.
                float charge = net.minecraft.util.Mth.clamp(f.yaw(), 0f, 1.5f);
                // L'anneau au sol est ensuite redessiné à chaque tick (cf. tick()).
                RINGS.add(new Ring(at, f.size(), charge));
                // Le souffle : flash central, étincelles tournoyantes, bourrelet de lueur.
                level.addParticle(ParticleTypes.FLASH, at.x, at.y, at.z, 0, 0, 0);
                // Charge 0 gives 24 sparks, charge 0.5 gives 44, and any charge of 1 or more caps
                // at 64.
                int sparks = 24 + (int) (40 * Math.min(1f, charge));
                for (int i = 0; i < sparks; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    double up = 0.15 + rnd.nextDouble() * 0.5;
                    // Outward speed grows with charge: at 1.5 it reaches up to 0.35 + 0.5 × 2.1 =
                    // 1.4.
                    double sp = 0.35 + rnd.nextDouble() * 0.5 * (0.6 + charge);
                    level.addParticle(ParticleTypes.END_ROD, at.x, at.y, at.z,
                            Math.cos(a) * sp, up * 0.4, Math.sin(a) * sp);
                }
                for (int i = 0; i < 18; i++) {
                    level.addParticle(BODY, at.x + (rnd.nextDouble() - 0.5) * 1.2, at.y + (rnd.nextDouble() - 0.5) * 1.4,
                            at.z + (rnd.nextDouble() - 0.5) * 1.2, 0, 0, 0);
                }
                // Strength runs from 0.45 at charge 0 to 1.0 at charge 1 or more.
                if (mine) PantherHud.flash(0.45f + 0.55f * Math.min(1f, charge));
            }

            case 1 -> {
                // Kind 1 is a beam: pitch and yaw give its direction and size its reach.
                net.minecraft.world.phys.Vec3 dir = net.minecraft.world.phys.Vec3.directionFromRotation(f.pitch(), f.yaw());
                net.minecraft.world.phys.Vec3 side = dir.cross(new net.minecraft.world.phys.Vec3(0, 1, 0));
                // A nearly vertical direction makes the cross product with up almost zero, so the
                // x axis is used instead of normalizing a vanishing vector.
                side = side.lengthSqr() < 1.0e-4 ? new net.minecraft.world.phys.Vec3(1, 0, 0) : side.normalize();
                // side and upv span the plane across the beam, which the circles below are drawn
                // in.
                net.minecraft.world.phys.Vec3 upv = side.cross(dir).normalize();
                float reach = f.size();
                // La lame de lumière le long de la direction (arêtes claires, corps sombre).
                for (double d = 0.6; d <= reach; d += 0.22) {
                    net.minecraft.world.phys.Vec3 v = at.add(dir.scale(d));
                    // Points fall every 0.22 from 0.6, so the remainders run 0.6, 0.16, 0.38, 0.6,
                    // 0.16…, making about every third point an EDGE.
                    level.addParticle((d % 0.66) < 0.22 ? EDGE : BODY, v.x, v.y, v.z, 0, 0, 0);
                }
                // Croisillons : des cercles de lumière espacés le long de la portée.
                for (double d = 1.5; d <= reach; d += 2.0) {
                    net.minecraft.world.phys.Vec3 c = at.add(dir.scale(d));
                    // Circles widen with distance: 0.425 at d = 1.5 and 0.525 at d = 3.5.
                    double r = 0.35 + d * 0.05;
                    for (int i = 0; i < 10; i++) {
                        double a = Math.PI * 2 * i / 10.0;
                        net.minecraft.world.phys.Vec3 v = c.add(side.scale(Math.cos(a) * r))
                                .add(upv.scale(Math.sin(a) * r));
                        level.addParticle(SPARK, v.x, v.y, v.z, 0, 0, 0);
                    }
                }
                for (int i = 0; i < 14; i++) {
                    // The streaks stay within the first 4 blocks, or within the whole reach if it
                    // is shorter.
                    double d = rnd.nextDouble() * Math.min(4, reach);
                    net.minecraft.world.phys.Vec3 v = at.add(dir.scale(d));
                    level.addParticle(ParticleTypes.END_ROD, v.x, v.y, v.z,
                            dir.x * 0.9, dir.y * 0.9, dir.z * 0.9);
                }
                if (mine) PantherHud.flash(0.5f);
            }

            case 2 -> {
                // Kind 2: the 12 EDGE points form a tilted ring whose y offset is half its z
                // offset, while CRIT particles fly out along the same angles.
                level.addParticle(ParticleTypes.FLASH, at.x, at.y, at.z, 0, 0, 0);
                for (int i = 0; i < 12; i++) {
                    double a = Math.PI * 2 * i / 12.0;
                    level.addParticle(EDGE, at.x + Math.cos(a) * 0.6, at.y + Math.sin(a) * 0.6 * 0.5,
                            at.z + Math.sin(a) * 0.6, 0, 0, 0);
                    level.addParticle(ParticleTypes.CRIT, at.x, at.y, at.z,
                            Math.cos(a) * 0.5, 0.15, Math.sin(a) * 0.5);
                }
                for (int i = 0; i < 6; i++) {
                    level.addParticle(ParticleTypes.ENCHANTED_HIT, at.x, at.y, at.z,
                            (rnd.nextDouble() - 0.5) * 0.8, rnd.nextDouble() * 0.5, (rnd.nextDouble() - 0.5) * 0.8);
                }
                if (mine) PantherHud.flash(0.3f);
            }

            case 3 -> {
                // Kind 3: size clamped to 0..1 gives 4 to 12 particles, e.g. 0.5 gives 8; indices
                // 0, 3, 6 and 9 use SPARK.
                int n = 4 + (int) (8 * net.minecraft.util.Mth.clamp(f.size(), 0f, 1f));
                for (int i = 0; i < n; i++) {
                    level.addParticle(i % 3 == 0 ? SPARK : MOTE,
                            at.x + (rnd.nextDouble() - 0.5) * 0.7, at.y + (rnd.nextDouble() - 0.5) * 0.9,
                            at.z + (rnd.nextDouble() - 0.5) * 0.7, 0, 0, 0);
                }
            }

            case 4, 5 -> {
                // Kinds 4 and 5 carry the combo step, rounded, in pitch and the heading in degrees
                // in yaw; kind 5 is the finisher.
                int step = Math.round(f.pitch());
                boolean fin = f.kind() == 5;
                // The heading is converted to radians for the lateral vector, which is (−cos, 0,
                // −sin) of it.
                float yaw = f.yaw() * ((float) Math.PI / 180f);
                // Vecteur latéral horizontal, perpendiculaire au cap.
                net.minecraft.world.phys.Vec3 right =
                        new net.minecraft.world.phys.Vec3(-net.minecraft.util.Mth.cos(yaw), 0, -net.minecraft.util.Mth.sin(yaw));
                // Chaque coupe est un couple {latéral, vertical} ; le coup final en trace deux.
                double[][] cuts = fin
                        ? new double[][] { { 1.0, -1.0 }, { -1.0, -1.0 } }
                        : step == 1 ? new double[][] { { -1.0, -1.0 } }
                        : step == 2 ? new double[][] { { 0.25, 1.0 } }
                        : new double[][] { { 1.0, -1.0 } };
                // Each cut is drawn as three parallel blades at offsets −1, 0 and +1.
                for (double[] cut : cuts) {
                    for (int blade = -1; blade <= 1; blade++) {
                        // Blades spread 0.22 sideways when the cut's vertical part exceeds 0.5,
                        // and 0.066 vertically when its lateral part is at least 0.5. The step 2
                        // cut {0.25, 1.0} therefore only spreads sideways.
                        net.minecraft.world.phys.Vec3 off = right.scale(blade * 0.22 * (Math.abs(cut[1]) > 0.5 ? 1 : 0))
                                .add(0, blade * 0.22 * (Math.abs(cut[0]) < 0.5 ? 0 : 0.3), 0);
                        // t takes 9 values from −0.5 to 0.5; the middle three (−0.125, 0, 0.125)
                        // are EDGE and the rest SPARK.
                        for (double t = -0.5; t <= 0.5; t += 0.125) {
                            net.minecraft.world.phys.Vec3 v = at.add(off)
                                    .add(right.scale(t * cut[0] * (fin ? 1.5 : 1.1)))
                                    .add(0, t * cut[1] * (fin ? 1.4 : 1.0), 0);
                            level.addParticle(Math.abs(t) < 0.2 ? EDGE : SPARK, v.x, v.y, v.z, 0, 0, 0);
                        }
                    }
                }
                level.addParticle(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 0, 0, 0);
                if (fin) {
                    // Only the finisher adds the crit burst; the light burst below also needs size
                    // above 1.5.
                    for (int i = 0; i < 14; i++) {
                        level.addParticle(ParticleTypes.CRIT, at.x, at.y, at.z,
                                (rnd.nextDouble() - 0.5) * 0.9, rnd.nextDouble() * 0.5, (rnd.nextDouble() - 0.5) * 0.9);
                    }
                    // Coup final puissant : sursaut de lumière en plus.
                    if (f.size() > 1.5f) {
                        level.addParticle(ParticleTypes.FLASH, at.x, at.y, at.z, 0, 0, 0);
                        for (int i = 0; i < 16; i++) {
                            double a = rnd.nextDouble() * Math.PI * 2;
                            level.addParticle(ParticleTypes.END_ROD, at.x, at.y, at.z,
                                    Math.cos(a) * 0.35, (rnd.nextDouble() - 0.3) * 0.3, Math.sin(a) * 0.35);
                        }
                    }
                }
                // The HUD combo index is 3 for the finisher, otherwise the step clamped to 0..2.
                if (mine) PantherHud.combo(fin ? 3 : net.minecraft.util.Mth.clamp(step, 0, 2), level.getGameTime());
            }

            // Kind 6: low puffs that spread slightly and rise, plus motes scattered up to 1.2
            // above the origin.
            case 6 -> {
                for (int i = 0; i < 10; i++) {
                    level.addParticle(ParticleTypes.POOF, at.x + (rnd.nextDouble() - 0.5) * 0.6, at.y + 0.1,
                            at.z + (rnd.nextDouble() - 0.5) * 0.6, (rnd.nextDouble() - 0.5) * 0.1, 0.03,
                            (rnd.nextDouble() - 0.5) * 0.1);
                }
                for (int i = 0; i < 6; i++) {
                    level.addParticle(MOTE, at.x + (rnd.nextDouble() - 0.5) * 0.5, at.y + rnd.nextDouble() * 1.2,
                            at.z + (rnd.nextDouble() - 0.5) * 0.5, 0, 0, 0);
                }
            }

            // Kind 7: the 20 points are 18° apart on a 0.7 radius; the EDGE heights cycle through
            // −0.4, −0.05, 0.3 and 0.65 with i % 4.
            case 7 -> {
                // Une colonne : cercle lumineux + étincelles qui montent.
                for (int i = 0; i < 20; i++) {
                    double a = Math.PI * 2 * i / 20.0;
                    level.addParticle(ParticleTypes.END_ROD, at.x + Math.cos(a) * 0.7,
                            at.y - 0.9, at.z + Math.sin(a) * 0.7, 0, 0.11, 0);
                    level.addParticle(EDGE, at.x + Math.cos(a) * 0.7, at.y - 0.4 + (i % 4) * 0.35,
                            at.z + Math.sin(a) * 0.7, 0, 0, 0);
                }
            }
        }
    }

    /** Étincelles de frottement au point donné. */
    static void scrape(net.minecraft.client.Minecraft mc, net.minecraft.world.phys.Vec3 at) {
        if (mc.level == null) return;
        net.minecraft.util.RandomSource rnd = mc.level.random;
        // Four crits fall from points jittered by up to ±0.2, plus one spark at the exact point.
        for (int i = 0; i < 4; i++) {
            mc.level.addParticle(ParticleTypes.CRIT, at.x + (rnd.nextDouble() - 0.5) * 0.4, at.y,
                    at.z + (rnd.nextDouble() - 0.5) * 0.4, 0, -0.15, 0);
        }
        mc.level.addParticle(SPARK, at.x, at.y, at.z, 0, 0, 0);
    }

    /** Fait grandir les anneaux au sol en cours et retire ceux qui ont fini. */
    static void tick(net.minecraft.client.Minecraft mc) {
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        if (level == null || RINGS.isEmpty()) return;
        net.minecraft.util.RandomSource rnd = level.random;
        java.util.Iterator<Ring> it = RINGS.iterator();
        while (it.hasNext()) {
            Ring r = it.next();
            // age is bumped before t is computed, so with RING_TICKS = 7 a ring draws at ages 1 to
            // 9 and is removed at age 10 (10/7 ≈ 1.43 > 1.3).
            r.age++;
            float t = r.age / (float) RING_TICKS;
            if (t > 1.3f) { it.remove(); continue; }
            // Passe 0 : le front ; passe 1 : une traîne plus lente derrière lui.
            for (int pass = 0; pass < 2; pass++) {
                // The front stops once t passes 1 (age 8). The trail lags by 0.3, so it is skipped
                // at ages 1 and 2 (2/7 ≈ 0.29) and reaches full size at age 9.
                float tt = pass == 0 ? Math.min(1f, t) : Math.min(1f, t - 0.3f);
                if (tt <= 0f || (pass == 0 && t > 1f)) continue;
                // Ease-out growth: tt = 0.5 already gives 75% of the radius.
                double rad = r.radius * (1.0 - (1.0 - tt) * (1.0 - tt));
                // The particle count follows the circumference, with a floor of 16: a radius-4
                // front gets 36 and its trail 20.
                int n = Math.max(16, (int) (rad * (pass == 0 ? 9 : 5)));
                for (int i = 0; i < n; i++) {
                    // Each angle is jittered by up to half a slot, so successive ticks do not
                    // stack on the same points.
                    double a = Math.PI * 2 * (i + rnd.nextDouble() * 0.5) / n;
                    double x = r.at.x + Math.cos(a) * rad;
                    double z = r.at.z + Math.sin(a) * rad;
                    level.addParticle(pass == 0 ? EDGE : BODY, x, r.at.y - 0.7 + rnd.nextDouble() * 0.25, z, 0, 0, 0);
                    // Every fourth front point also leaves a slowly drifting puff at ground level.
                    if (pass == 0 && i % 4 == 0) {
                        level.addParticle(ParticleTypes.POOF, x, r.at.y - 0.8, z, Math.cos(a) * 0.05, 0.04, Math.sin(a) * 0.05);
                    }
                    // Rings charged above 0.6 get rising rods on every sixth front point, faster
                    // as charge grows.
                    if (pass == 0 && r.charge > 0.6f && i % 6 == 0) {
                        level.addParticle(ParticleTypes.END_ROD, x, r.at.y - 0.6, z, 0, 0.08 + 0.1 * r.charge, 0);
                    }
                }
            }
        }
    }
}
