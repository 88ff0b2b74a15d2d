package com.melmelix.ironman.bench.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The bench's little particle effects (sparks, flashes, smoke, dust and drips), kept per bench
 * and drawn as glowing sprites in the bench frame. {@link #at} picks the bench the next calls
 * spawn into, step and draw.
 */
public final class BenchFx {
    private BenchFx() {}

    /** One particle: position and velocity in blocks and blocks per second, age and life in seconds. */
    private static final class P {
        float x, y, z, vx, vy, vz, size, grow, gravity, age, life;
        float[] rgba;
        String sprite;
    }

    /** The particles of each bench. */
    private static final Map<Long, List<P>> BENCHES = new HashMap<>();
    /** The bench being worked on. */
    private static List<P> cur = new ArrayList<>();
    /** When each bench was last stepped. */
    private static final Map<Long, Long> LAST = new HashMap<>();
    /** The key of the bench being worked on. */
    private static long curKey;

    /** Makes {@code key}'s bench the current one. */
    public static void at(long key) {
        cur = BENCHES.computeIfAbsent(key, k -> new ArrayList<>());
        curKey = key;
    }

    /** Whether that bench still has effects running. */
    public static boolean on(long key) {
        List<P> l = BENCHES.get(key);
        if (l == null || l.isEmpty()) return false;
        cur = l;
        curKey = key;
        return true;
    }

    /** Drops every effect, e.g. when leaving the world. */
    public static void clear() {
        BENCHES.clear();
        LAST.clear();
        cur = new ArrayList<>();
    }

    /** A quick bright flash of half size {@code size}. */
    public static void flash(float x, float y, float z, float size, int rgb) {
        P p = add(x, y, z, size, rgb, 0.12f, "glow");
        p.grow = -size / 0.12f;
    }

    /** {@code n} sparks thrown up and out at {@code speed} (1 is a normal strike). */
    public static void sparks(float x, float y, float z, int n, int rgb, float speed) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        for (int i = 0; i < n; i++) {
            P p = add(x, y, z, 0.006f, rgb, 0.25f + r.nextFloat() * 0.25f, "glow");
            double a = r.nextDouble() * Math.PI * 2;
            float s = (0.25f + r.nextFloat() * 0.35f) * speed;
            p.vx = (float) Math.cos(a) * s;
            p.vz = (float) Math.sin(a) * s;
            p.vy = (0.3f + r.nextFloat() * 0.4f) * speed;
            p.gravity = 2.2f;
        }
    }

    /** A wisp of smoke; {@code amount} scales how much. */
    public static void smoke(float x, float y, float z, float amount) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        int n = Math.max(1, Math.round(3 * amount));
        for (int i = 0; i < n; i++) {
            P p = add(x + (r.nextFloat() - 0.5f) * 0.02f, y, z + (r.nextFloat() - 0.5f) * 0.02f,
                    0.012f, 0xB8BEC6, 0.9f + r.nextFloat() * 0.5f, "puff");
            p.rgba[3] = 0.45f;
            p.vy = 0.05f + r.nextFloat() * 0.04f;
            p.grow = 0.03f;
        }
    }

    /** {@code n} motes of dust settling around the point. */
    public static void dust(float x, float y, float z, int n) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        for (int i = 0; i < n; i++) {
            P p = add(x, y, z, 0.005f, 0xCFC6B4, 0.5f + r.nextFloat() * 0.3f, "puff");
            double a = r.nextDouble() * Math.PI * 2;
            p.vx = (float) Math.cos(a) * 0.08f;
            p.vz = (float) Math.sin(a) * 0.08f;
            p.vy = 0.04f;
        }
    }

    /** {@code n} drops falling from the point in {@code rgb}. */
    public static void drip(float x, float y, float z, int rgb, int n) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        for (int i = 0; i < n; i++) {
            P p = add(x + (r.nextFloat() - 0.5f) * 0.01f, y, z + (r.nextFloat() - 0.5f) * 0.01f,
                    0.004f, rgb, 0.3f, "glow");
            p.gravity = 1.5f;
        }
    }

    /** Ages the current bench's effects by the time since the last step. */
    public static void step() {
        long now = System.nanoTime();
        Long last = LAST.put(curKey, now);
        float dt = last == null ? 0f : Math.min(0.1f, (now - last) / 1e9f);
        cur.removeIf(p -> {
            p.age += dt;
            p.vy -= p.gravity * dt;
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            p.z += p.vz * dt;
            p.size = Math.max(0f, p.size + p.grow * dt);
            return p.age >= p.life;
        });
    }

    /** Draws the current bench's effects as sprites facing the viewer. */
    public static void draw(VertexConsumer glow, PoseStack.Pose pose, float[] right, float[] up) {
        for (P p : cur) {
            float fade = 1f - p.age / p.life;
            float[] c = {p.rgba[0], p.rgba[1], p.rgba[2], p.rgba[3] * fade};
            BenchGeo.sprite(glow, pose, p.x, p.y, p.z, p.size, BenchModels.sprite(p.sprite), c, 0xF000F0, right, up);
        }
    }

    private static P add(float x, float y, float z, float size, int rgb, float life, String sprite) {
        P p = new P();
        p.x = x;
        p.y = y;
        p.z = z;
        p.size = size;
        p.life = life;
        p.rgba = BenchGeo.rgba(rgb, 1f);
        p.sprite = sprite;
        cur.add(p);
        return p;
    }
}
