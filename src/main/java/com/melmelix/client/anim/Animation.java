package com.melmelix.client.anim;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * An authored animation: per-{@link Bone} keyframe channels over a length. Rotation is given in
 * DEGREES and converted to radians on sample.
 *
 * <p>Animations are {@linkplain #additive() absolute or additive}. An absolute clip supplies the
 * whole rotation for the bones it keys; bones it doesn't key keep the model's own pose. An additive
 * clip adds its rotation to the model pose instead.
 */
public final class Animation {
    /** One keyframe: local time, rotation (deg), translation, and how to ease INTO this key. */
    public record Key(float time, float rx, float ry, float rz, float ox, float oy, float oz, Ease ease) {
    }

    private final String id;
    private final float length;
    private final boolean loop;
    private final boolean additive;
    private final Map<Bone, List<Key>> channels;

    private Animation(String id, float length, boolean loop, boolean additive, Map<Bone, List<Key>> channels) {
        this.id = id;
        this.length = length;
        this.loop = loop;
        this.additive = additive;
        this.channels = channels;
    }

    public String id() {
        return id;
    }

    public boolean additive() {
        return additive;
    }

    /**
     * Sample one bone's channel at {@code t} into the clip: rotation in RADIANS
     * ({@code {x, y, z}}) followed by a translation ({@code {x, y, z}}). Returns {@code null}
     * if this clip doesn't key that bone.
     */
    public float[] sample(Bone bone, float t) {
        List<Key> keys = channels.get(bone);
        if (keys == null || keys.isEmpty()) {
            return null;
        }
        // Looping clips wrap t into [0, length), negative times included (e.g. t = -1, length 10
        // gives 9); non-looping clips clamp at the end but not below zero.
        float time = loop && length > 0 ? ((t % length) + length) % length : Math.min(t, length);
        Key a = keys.get(0);
        Key b = keys.get(keys.size() - 1);
        // Before the first key the first key is held.
        if (time <= a.time()) {
            b = a;
        } else {
            for (int i = 1; i < keys.size(); i++) {
                if (keys.get(i).time() >= time) {
                    a = keys.get(i - 1);
                    b = keys.get(i);
                    break;
                }
                // If no later key is reached, a and b both end on the last key, which is then
                // held.
                a = keys.get(i);
                b = a;
            }
        }
        float span = b.time() - a.time();
        // Equal key times give f = 1, avoiding a division by zero. The ease of the later key
        // shapes the move into it.
        float f = span <= 0 ? 1.0f : b.ease().apply((time - a.time()) / span);
        float deg = (float) (Math.PI / 180.0);
        return new float[]{
                lerp(a.rx(), b.rx(), f) * deg,
                lerp(a.ry(), b.ry(), f) * deg,
                lerp(a.rz(), b.rz(), f) * deg,
                lerp(a.ox(), b.ox(), f),
                lerp(a.oy(), b.oy(), f),
                lerp(a.oz(), b.oz(), f)
        };
    }

    private static float lerp(float a, float b, float f) {
        return a + (b - a) * f;
    }

    /** The mirrored twin of this clip — left and right limbs swapped, sideways rotation/drift mirrored. */
    public Animation mirrored(String newId) {
        Map<Bone, List<Key>> out = new EnumMap<>(Bone.class);
        channels.forEach((bone, keys) -> {
            List<Key> m = new ArrayList<>();
            for (Key k : keys) {
                // Mirroring across the body's vertical plane negates yaw, roll and sideways
                // offset; pitch and vertical and forward offsets keep their sign.
                m.add(new Key(k.time(), k.rx(), -k.ry(), -k.rz(), -k.ox(), k.oy(), k.oz(), k.ease()));
            }
            out.put(bone.mirror(), m);
        });
        return new Animation(newId, length, loop, additive, out);
    }

    public static Builder builder(String id, float length) {
        return new Builder(id, length);
    }

    /** Fluent authoring — rotation in DEGREES, reading top to bottom as a pose list. */
    public static final class Builder {
        private final String id;
        private final float length;
        private boolean loop;
        private boolean additive;
        private final Map<Bone, List<Key>> channels = new EnumMap<>(Bone.class);

        private Builder(String id, float length) {
            this.id = id;
            this.length = length;
        }

        public Builder loop() { this.loop = true; return this; }
        public Builder additive() { this.additive = true; return this; }

        public Builder key(Bone bone, float time, float rx, float ry, float rz, Ease ease) {
            return key(bone, time, rx, ry, rz, 0, 0, 0, ease);
        }

        public Builder key(Bone bone, float time, float rx, float ry, float rz) {
            return key(bone, time, rx, ry, rz, Ease.IN_OUT);
        }

        public Builder key(Bone bone, float time, float rx, float ry, float rz, float ox, float oy, float oz, Ease ease) {
            channels.computeIfAbsent(bone, b -> new ArrayList<>()).add(new Key(time, rx, ry, rz, ox, oy, oz, ease));
            return this;
        }

        /** Hold a pose for the whole clip. */
        public Builder hold(Bone bone, float rx, float ry, float rz) {
            // Two keys at 0 and length with the default ease hold the same pose across the clip.
            return key(bone, 0, rx, ry, rz).key(bone, length, rx, ry, rz);
        }

        public Animation build() {
            // Keys may be added in any order; sampling relies on each channel being sorted by
            // time.
            channels.values().forEach(l -> l.sort((p, q) -> Float.compare(p.time(), q.time())));
            return new Animation(id, length, loop, additive, channels);
        }
    }
}
