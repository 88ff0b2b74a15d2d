package com.melmelix.serum.moves.agility.client;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * Client half of the Focus read. It keeps the set of marked enemies for a
 * limited number of ticks and puts orbiting particles around each of them.
 */
public final class FocusClient {

    /** The read's colour. */
    public static final int OUTLINE = 0xFF3B30;

    /** The red mote orbiting a read enemy. */
    private static final DustParticleOptions MOTE = new DustParticleOptions(
        new Vector3f(1.0f, 0.12f, 0.08f), 0.7f);

    /**
     * Entity ids of the current read; mark() replaces them whole, so a new read never merges with
     * an old one.
     */
    private static final Set<Integer> MARKED = new HashSet<>();
    private static int left;

    private FocusClient() {}

    static void mark(List<Integer> ids, int ticks) {
        MARKED.clear();
        MARKED.addAll(ids);
        // Negative durations clamp to zero, which makes marked() false at once and lets the next
        // tick clear the set.
        left = Math.max(0, ticks);
    }

    static void clear() {
        MARKED.clear();
        left = 0;
    }

    /**
     * Whether {@code e} is currently marked by the read.
     * Cheap on every entity every frame, so it must stay a set lookup.
     */
    public static boolean marked(Entity e) {
        return left > 0 && e != null && MARKED.contains(e.getId());
    }

    /**
     * Client tick. Counts the read down, drops dead enemies, and puts motes
     * around each enemy that is still up. Clears the marks once it lapses,
     * so a finished read leaves no residue behind.
     */
    static void tick(LocalPlayer p) {
        // The set is emptied lazily here when the count has run out, so marked() must test left
        // itself rather than rely on the set being empty.
        if (left <= 0) {
            if (!MARKED.isEmpty()) MARKED.clear();
            return;
        }
        left--;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }

        // Drop marks whose entity is gone, not living, or dead.
        MARKED.removeIf(id -> {
            Entity e = mc.level.getEntity(id);
            return !(e instanceof LivingEntity living) || !living.isAlive();
        });

        float t = p.tickCount * 0.35f;
        for (int id : MARKED) {
            Entity e = mc.level.getEntity(id);
            // Motes are spawned only within 48 blocks, compared squared (2304) to skip the square
            // root.
            if (e == null || e.distanceToSqr(p) > 48.0 * 48.0) continue;
            // Orbit radius is 45% of the hitbox width with a 0.25 floor; a 0.6-wide mob gets 0.27.
            double r = Math.max(0.25, e.getBbWidth() * 0.45);
            double y = e.getY() + e.getEyeHeight();
            for (int k = 0; k < 3; k++) {
                // Three motes spaced a third of a turn apart, advancing 0.35 radians per player
                // tick.
                float a = t + k * (Mth.TWO_PI / 3.0f);
                mc.level.addParticle(MOTE,
                    e.getX() + Mth.cos(a) * r,
                    y + 0.15,
                    e.getZ() + Mth.sin(a) * r,
                    0.0, 0.0, 0.0);
            }
        }
    }
}
