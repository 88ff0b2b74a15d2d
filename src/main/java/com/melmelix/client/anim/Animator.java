package com.melmelix.client.anim;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

/**
 * Which {@link Animation} each entity is playing, and when it started. One slot per entity,
 * last play wins. Switching clips blends from the outgoing clip (or the model's own pose) over
 * {@link #BLEND} time units.
 */
public final class Animator {
    /** Time to ease between clips. */
    public static final float BLEND = 6.0f;

    /** The two clips one entity is blending between. */
    private static final class Track {
        Animation current, previous;
        /** Time the current and previous clips started. */
        float start, prevStart;
        /** Time the current clip replaced the previous one — the blend's own clock. */
        float switchedAt;
    }

    /**
     * Keyed by entity id, so an entity whose id is reused inherits the old track unless forget()
     * is called.
     */
    private static final Map<Integer, Track> TRACKS = new HashMap<>();

    private Animator() {
    }

    /** Start {@code anim} on {@code entity} at {@code time}; ignored if it's already what's playing. */
    public static void play(Entity entity, Animation anim, float time) {
        Track t = TRACKS.computeIfAbsent(entity.getId(), id -> new Track());
        // Replaying the same clip leaves its start untouched, so calling play every frame does not
        // restart it.
        if (t.current == anim) {
            return;
        }
        t.previous = t.current;   // the outgoing clip is blended out from
        t.prevStart = t.start;
        t.current = anim;
        t.start = time;
        t.switchedAt = time;
    }

    /** Stop whatever is playing on {@code entity} — back to the model's own pose underneath. */
    public static void stop(Entity entity, float time) {
        play(entity, null, time);
    }

    /** The animation currently driving this entity, or {@code null} if none is. */
    public static Animation current(Entity entity) {
        Track t = TRACKS.get(entity.getId());
        return t == null ? null : t.current;
    }

    /** Time the current animation has been running at {@code time} (0 when nothing is tracked). */
    public static float elapsed(Entity entity, float time) {
        Track t = TRACKS.get(entity.getId());
        return t == null ? 0f : time - t.start;
    }

    /**
     * Bend the model's limb poses toward this entity's clip(s), and forget the entity once both
     * clips are gone.
     */
    public static void apply(HumanoidModel<?> model, Entity entity, float time) {
        Track t = TRACKS.get(entity.getId());
        if (t == null || (t.current == null && t.previous == null)) {
            return;
        }
        // Smoothstep over the blend window.
        float blend = Math.min(1f, (time - t.switchedAt) / BLEND);
        // Smoothstep of the linear progress; e.g. 3 of 6 units gives 0.5, 1.5 gives about 0.156.
        blend = blend * blend * (3f - 2f * blend);
        if (blend >= 1f) {
            // Once fully blended, the outgoing clip is dropped; with no current clip either, the
            // track is removed below.
            t.previous = null;
        }
        if (t.current == null && t.previous == null) {
            TRACKS.remove(entity.getId());
            return;
        }
        for (Bone bone : Bone.values()) {
            ModelPart part = bone.part(model);
            float[] base = {part.xRot, part.yRot, part.zRot, 0f, 0f, 0f};
            float[] from = t.previous == null ? base : resolve(t.previous, bone, time - t.prevStart, base);
            float[] to = t.current == null ? base : resolve(t.current, bone, time - t.start, base);
            // With nothing to blend from, the current clip applies fully.
            float k = t.previous == null && t.current != null ? 1f : blend;
            if (t.previous == null && t.current == null) {
                continue;
            }
            float[] r = new float[6];
            for (int i = 0; i < 6; i++) {
                r[i] = from[i] + (to[i] - from[i]) * k;
            }
            part.xRot = r[0];
            part.yRot = r[1];
            part.zRot = r[2];
            // Translations are added to the part's position while rotations replace it.
            part.x += r[3];
            part.y += r[4];
            part.z += r[5];
        }
    }

    /**
     * A clip's contribution to one bone at {@code t}. Bones the clip doesn't key keep the model's
     * own pose; an additive clip adds its rotation to that pose.
     */
    private static float[] resolve(Animation anim, Bone bone, float t, float[] base) {
        float[] s = anim.sample(bone, t);
        if (s == null) {
            return base;
        }
        if (anim.additive()) {
            return new float[]{
                    base[0] + s[0], base[1] + s[1], base[2] + s[2],
                    s[3], s[4], s[5]
            };
        }
        return s;
    }

    /** Drop tracking for one entity. */
    public static void forget(int entityId) {
        TRACKS.remove(entityId);
    }

    /** Drop every playing animation. */
    public static void clear() {
        TRACKS.clear();
    }
}
