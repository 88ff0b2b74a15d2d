package com.melmelix.ironman.bench.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.bench.Tool;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * The bench's shapes, loaded lazily from models.json: cuboid pieces per look,
 * tool models and named sprites.
 */
public final class BenchModels {
    private BenchModels() {
    }

    /** The number of eras, one atlas each. */
    public static final int ERAS = 5;

    /** The texture atlas of each era. */
    private static final ResourceLocation[] ATLAS = new ResourceLocation[ERAS];
    static {
        for (int i = 0; i < ERAS; i++) ATLAS[i] = MelmeLixMod.id("textures/bench/atlas_" + i + ".png");
    }

    public static ResourceLocation atlas(int era) {
        // Eras outside 0 to ERAS-1 are clamped, so -1 gives atlas 0 and 9 gives atlas 4.
        return ATLAS[Math.max(0, Math.min(ERAS - 1, era))];
    }

    /** One cuboid with its glow flag and 24 normalised uv values. */
    public record Cube(float x0, float y0, float z0, float x1, float y1, float z1,
            boolean glow, float[] uv) {
    }

    /** A piece: cubes plus the box they span. */
    public record Piece(Cube[] cubes, float minX, float minY, float minZ,
                        float maxX, float maxY, float maxZ) {
        public float radius() {
            // The largest horizontal reach from the origin on x or z; y is ignored.
            return Math.max(Math.max(maxX, -minX), Math.max(maxZ, -minZ));
        }
    }

    private static final Piece EMPTY = new Piece(new Cube[0], 0, 0, 0, 0, 0, 0);
    private static Map<String, Map<String, Piece>> looks;
    private static Map<String, Piece> tools;
    private static final Map<String, float[]> SPRITES = new HashMap<>();

    /** A model piece of a look by name, or `null` if there is none. */
    public static Piece piece(String look, String label) {
        load();
        var m = look == null ? null : looks.get(look);
        return m == null || label == null ? null : m.get(label);
    }

    public static boolean hasLook(String look) {
        load();
        return look != null && looks.containsKey(look);
    }

    /** A tool's model; unknown tools get an empty piece. */
    public static Piece tool(Tool t) {
        load();
        var m = tools.get(t.name().toLowerCase(Locale.ROOT));
        return m == null ? EMPTY : m;
    }

    /** A sprite by name as `[u0, v0, u1, v1]` normalised; unknown names get `[0, 0, 0.01, 0.01]`. */
    public static float[] sprite(String name) {
        load();
        float[] s = SPRITES.get(name);
        return s != null ? s : new float[] { 0, 0, 0.01f, 0.01f };
    }

    /**
     * Synchronized so only one thread parses, but the getters read looks without locking; load
     * runs once because looks is set even when loading fails.
     */
    private static synchronized void load() {
        if (looks != null) return;
        Map<String, Map<String, Piece>> newLooks = new HashMap<>();
        Map<String, Piece> newTools = new HashMap<>();
        try (var in = BenchModels.class.getResourceAsStream("/assets/melmelix/bench/models.json")) {
            // A missing resource leaves both maps empty, so every lookup then returns null, EMPTY
            // or the default sprite.
            if (in != null) {
                var root = JsonParser
                        .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                float w = root.get("w").getAsFloat(), h = root.get("h").getAsFloat();
                /* Sprites are inset slightly on every side to avoid sampling neighbouring texels. */
                for (var e : root.getAsJsonObject("sprites").entrySet()) {
                    var a = e.getValue().getAsJsonArray();
                    SPRITES.put(e.getKey(), new float[] {
                            (a.get(0).getAsFloat() + .05f) / w, (a.get(1).getAsFloat() + .05f) / h,
                            (a.get(2).getAsFloat() - .05f) / w, (a.get(3).getAsFloat() - .05f) / h });
                }
                for (var e : root.getAsJsonObject("looks").entrySet()) {
                    var pieces = new HashMap<String, Piece>();
                    for (var p : e.getValue().getAsJsonObject().entrySet())
                        pieces.put(p.getKey(), read(p.getValue().getAsJsonArray(), w, h));
                    newLooks.put(e.getKey(), pieces);
                }
                for (var e : root.getAsJsonObject("tools").entrySet())
                    newTools.put(e.getKey(), read(e.getValue().getAsJsonArray(), w, h));
            }
        } catch (Exception e) {
            LogUtils.getLogger()
                    .error("Infinity Bound: the bench models failed to load", e);
        }
        /* Publish last: `looks` being set marks the load as done. */
        tools = newTools;
        looks = newLooks;
    }

    private static Piece read(JsonArray rows, float w, float h) {
        var cubes = new Cube[rows.size()];
        // Bounds start at ±9, so any cube coordinates past 9 are clamped, and cubes entirely
        // inside that range fix the real span.
        float minX = 9, minY = 9, minZ = 9, maxX = -9, maxY = -9, maxZ = -9;
        for (int i = 0; i < cubes.length; i++) {
            /* Row layout: x0 y0 z0 x1 y1 z1 glow, then 24 uv values. */
            var r = rows.get(i).getAsJsonArray();
            float[] uv = new float[24];
            for (int k = 0; k < 24; k++) {
                float v = r.get(7 + k).getAsFloat();
                /* Even entries are u, odd are v; each face's first pair is nudged up, its second down. */
                boolean isU = k % 2 == 0, lo = k % 4 < 2;
                // Each face's four values are u0 v0 u1 v1; moving the first pair in by 0.02 texels
                // and the second out keeps samples inside the face.
                uv[k] = (v + (lo ? .02f : -.02f)) / (isU ? w : h);
            }
            var c = new Cube(r.get(0).getAsFloat(), r.get(1).getAsFloat(),
                    r.get(2).getAsFloat(), r.get(3).getAsFloat(),
                    r.get(4).getAsFloat(), r.get(5).getAsFloat(),
                    r.get(6).getAsInt() != 0, uv);
            cubes[i] = c;
            minX = Math.min(minX, c.x0);
            minY = Math.min(minY, c.y0);
            minZ = Math.min(minZ, c.z0);
            maxX = Math.max(maxX, c.x1);
            maxY = Math.max(maxY, c.y1);
            maxZ = Math.max(maxZ, c.z1);
        }
        // An empty row list returns the shared EMPTY piece instead of one with the ±9 starting
        // bounds.
        return cubes.length == 0 ? EMPTY : new Piece(cubes, minX, minY, minZ, maxX, maxY, maxZ);
    }
}
