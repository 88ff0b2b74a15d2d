package com.melmelix.knowhere.casino.band;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A note chart, loaded once from {@code data/melmelix/band/<id>.json}. Lookups answer how long since
 * a part (or one instrument of a part) last struck, how long until it strikes next, which note it most
 * recently played, and which section of the song a tick falls in.
 */
public final class BandScore {

    /** The ids of the band songs. */
    public static final String[] SONGS = {
            "nine_moon_shuffle", "low_orbit_lounge", "rust_bucket_blues",
            "ore_dust_bossa", "jump_the_rings", "lanterns_after_closing",
    };

    /** A part's notes, sorted by tick, in parallel arrays — one binary search answers both questions. */
    private record Track(int[] ticks, byte[] notes) {}

    public final String id;
    public final String title;
    /**
     * Ticks per beat, never below 1, so it is safe to divide by.
     */
    public final int tpb;
    public final int length;
    /**
     * Events in file order, read as parallel arrays indexed together with part, note, inst and
     * vol.
     */
    public final int[] tick;
    public final byte[] part;
    public final byte[] note;
    /** Instrument name of each event. */
    public final String[] inst;
    /** Per-event volume, 0..1. */
    public final float[] vol;
    /**
     * Sections in file order; section(t) assumes their ticks are ascending.
     */
    private final int[] sectionTick;
    private final String[] sectionName;
    private final Map<String, Track> tracks = new HashMap<>();

    private BandScore(JsonObject o) {
        id = o.get("id").getAsString();
        title = o.get("title").getAsString();
        // A tpb of 0 or less in the file is raised to 1.
        tpb = Math.max(1, o.get("tpb").getAsInt());
        length = o.get("length").getAsInt();

        JsonArray sec = o.getAsJsonArray("sections");
        sectionTick = new int[sec.size()];
        sectionName = new String[sec.size()];
        for (int i = 0; i < sec.size(); i++) {
            JsonArray s = sec.get(i).getAsJsonArray();  // [tick, name, ...]
            sectionTick[i] = s.get(0).getAsInt();
            sectionName[i] = s.get(1).getAsString();
        }

        JsonArray ev = o.getAsJsonArray("events");
        int n = ev.size();
        tick = new int[n]; part = new byte[n]; note = new byte[n];
        inst = new String[n]; vol = new float[n];
        // Key "p" holds every note of part p, key "p:inst" just one instrument's notes; lookups
        // must build keys the same way.
        Map<String,List<int[]>> build = new HashMap<>();
        for (int i = 0; i < n; i++) {
            JsonArray e = ev.get(i).getAsJsonArray();   // [tick, part, inst, note, vol]
            tick[i] = e.get(0).getAsInt();
            part[i] = (byte) e.get(1).getAsInt();
            // Interned so equal instrument names share one string across events.
            inst[i] = e.get(2).getAsString().intern();
            // Notes are clamped to 0..24, so a note of 30 is stored as 24 and -3 as 0.
            note[i] = (byte) Math.max(0, Math.min(24, e.get(3).getAsInt()));
            vol[i] = Math.max(0f, Math.min(1f, e.get(4).getAsFloat()));
            // two tracks: the part as a whole, and the part narrowed to the instrument that sounds
            build.computeIfAbsent(String.valueOf(part[i]), k -> new ArrayList<>()).add(new int[]{tick[i], note[i]});
            build.computeIfAbsent(part[i] + ":" + inst[i], k -> new ArrayList<>()).add(new int[]{tick[i], note[i]});
        }
        for (var en : build.entrySet()) {
            List<int[]> l = en.getValue();
            // Sorted by tick because last() binary-searches and events in the file need not be
            // ordered.
            l.sort((a, b) -> Integer.compare(a[0], b[0]));
            int[] t = new int[l.size()]; byte[] nt = new byte[l.size()];
            for (int i = 0; i < l.size(); i++) { t[i] = l.get(i)[0]; nt[i] = (byte) l.get(i)[1]; }
            tracks.put(en.getKey(), new Track(t, nt));
        }
    }

    // ── loading ────────────────────────────────────────────────────────
    private static final Map<String, Optional<BandScore>> CACHE = new ConcurrentHashMap<>();

    /** The named score, or null. Cached; one bad file is isolated to {@code Optional.empty} and a log line,
     *  never a crash. */
    public static BandScore get(String id) {
        if (id == null || id.isEmpty()) return null;
        // A failed load is cached as empty too, so a missing or broken file is read only once.
        return CACHE.computeIfAbsent(id, BandScore::load).orElse(null);
    }

    private static Optional<BandScore> load(String id) {
        // Only lowercase letters, digits and underscores, so the id cannot walk out of the band
        // folder with slashes or dots.
        if (!id.matches("[a-z0-9_]+")) return Optional.empty(); // the id is a file name — never trust the path
        try (InputStream in = BandScore.class.getResourceAsStream("/data/melmelix/band/" + id + ".json")) {
            if (in == null) return Optional.empty();
            JsonElement root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            return Optional.of(new BandScore(root.getAsJsonObject()));
        } catch (Exception e) {
            LogUtils.getLogger().warn("Infinity Bound: can't read band score {}: {}", id, e.toString());
            return Optional.empty();
        }
    }

    // ── queries ────────────────────────────────────────────────────────
    private static int last(Track tr, float t) {          // index of last note at-or-before t, or -1
        // Returns -1 for an empty track or when t is before the first note.
        int lo = 0, hi = tr.ticks.length - 1, found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            // Ticks equal to t count as struck, so at t = 40 a note at 40 gives since = 0.
            if (tr.ticks[mid] <= t) { found = mid; lo = mid + 1; } else hi = mid - 1;
        }
        return found;
    }

    /** Ticks since this instrument last struck (huge if never up to t). A null instrument means the whole part. */
    public float since(int p, String instrument, float t) {
        Track tr = tracks.get(instrument == null ? String.valueOf(p) : p + ":" + instrument);
        // 1000 stands for never; callers treat it as long ago.
        if (tr == null) return 1000f;
        int i = last(tr, t);
        return i < 0 ? 1000f : t - tr.ticks[i];
    }

    /** Ticks until this instrument next strikes after t (huge if never again). */
    public float until(int p, String instrument, float t) {
        Track tr = tracks.get(instrument == null ? String.valueOf(p) : p + ":" + instrument);
        if (tr == null) return 1000f;
        // Next note strictly after t; with notes at 40 and 48 and t = 44.5, i points at 48 and
        // until is 3.5.
        int i = last(tr, t) + 1;
        return i >= tr.ticks.length ? 1000f : tr.ticks[i] - t;
    }

    /** The last note this instrument played, 0..24, or 12 if not up yet. */
    public int lastNote(int p, String instrument, float t) {
        Track tr = tracks.get(instrument == null ? String.valueOf(p) : p + ":" + instrument);
        if (tr == null) return 12;
        int i = last(tr, t);
        return i < 0 ? 12 : tr.notes[i];
    }

    /** The named section at this tick, the first section before any has started, or "" if there are none. */
    public String section(float t) {
        // Defaults to the first section so ticks before it still get a name.
        String s = sectionName.length == 0 ? "" : sectionName[0];
        for (int i = 0; i < sectionTick.length; i++) {
            // Later matches overwrite earlier ones, so with ascending ticks the last started
            // section wins.
            if (sectionTick[i] <= t) s = sectionName[i];
        }
        return s;
    }
}
