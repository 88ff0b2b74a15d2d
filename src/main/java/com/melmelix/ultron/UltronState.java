/*
 * Keeps the client's copy of Ultron fight data in static fields and lists that overlays and
 * renderers read. Package-level handlers each take one UltronNetwork message and overwrite, add to
 * or remove from that state. List handlers drop messages once a cap is reached instead of queuing
 * them. Age counters start at 0 and handlers set some back to 0, but nothing here advances them.
 * reset() clears the fight state in one call.
 */
package com.melmelix.ultron;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * The client half of Ultron: the last values received from the server,
 * read by the screen overlays and renderers.
 */
public final class UltronState
{
    private UltronState()
    {
    }

    /** A text line: key, duration, accent color. */
    public static final class Line
    {
        public final String key;
        public final int ticks;
        public final int color;
        /** True for subtitle lines. */
        public final boolean subtitle;
        /**
         * Starts at 0 and is not advanced by this class.
         */
        public int age;

        Line(String key, int ticks, int color, boolean subtitle)
        {
            this.key = key;
            this.ticks = ticks;
            this.color = color;
            this.subtitle = subtitle;
        }
    }

    /** A set of ground markers. */
    public static final class Marks
    {
        public final List<Vec3> at;
        public final float radius;
        public final int ticks;
        public final int kind;
        public int age;

        Marks(List<Vec3> at, float radius, int ticks, int kind)
        {
            this.at = at;
            this.radius = radius;
            this.ticks = ticks;
            this.kind = kind;
        }
    }

    /** A beam along a path of points. */
    public static final class Stream
    {
        public final List<Vec3> path;
        public final int ticks;
        public final int color;
        public int age;

        Stream(List<Vec3> path, int ticks, int color)
        {
            this.path = path;
            this.ticks = ticks;
            this.color = color;
        }
    }

    /** A visual effect at a world point. */
    public static final class Fx
    {
        public final int kind;
        public final int ticks;
        public final int palette;
        public final int seed;
        public final Vec3 at;
        public final Vec3 dir;
        public final float size;
        public int age;

        Fx(int kind, Vec3 at, Vec3 dir, float size, int ticks, int palette, int seed)
        {
            this.kind = kind;
            this.at = at;
            this.dir = dir;
            this.size = size;
            this.ticks = ticks;
            this.palette = palette;
            this.seed = seed;
        }
    }

    /**
     * Holds at most 96 effects; fx() ignores anything beyond that.
     */
    public static final List<Fx> FX = new ArrayList<>();

    // ── Per-player clash state, keyed by player entity id ──

    public static final class ClashView
    {
        public int boss;
        public int kind;
        public int beat;
        public int age;
        public int beatAge;
        public float meter;
    }

    /**
     * One view per player entity id, created on that player's first beat message.
     */
    public static final Map<Integer, ClashView> CLASH_VIEWS = new HashMap<>();

    public static int clashBeat;
    public static int clashBeatAge;

    /**
     * A negative player id is ignored. beatAge restarts only when the beat or kind changes, while
     * age restarts on every message. For example, beat 2 followed by beat 2 leaves beatAge
     * running, but beat 3 zeroes it.
     */
    static void clashBeat(UltronNetwork.ClashBeat msg)
    {
        if (msg.player() < 0)
        {
            return;
        }
        ClashView view = CLASH_VIEWS.computeIfAbsent(msg.player(), player -> new ClashView());
        if (view.beat != msg.beat() || view.kind != msg.kind())
        {
            view.beatAge = 0;
        }
        view.boss = msg.boss();
        view.kind = msg.kind();
        view.beat = msg.beat();
        view.meter = msg.meter();
        view.age = 0;
    }

    // ── Group clash state, as sent by the server ──

    /** Current clash kind; 0 = no clash showing. */
    public static int clashKind;
    public static int clashBoss;
    public static int clashTotal;
    public static int clashOpen;
    public static int clashClose;
    public static int clashTicks;
    /** Result of the last clash; -1 while none is shown. */
    public static int clashResult = -1;
    public static int clashResultAge;

    public static float clashMeter;

    /**
     * Kind 0 ends the clash: if one was showing, that message's total becomes the shown result,
     * and a second end message only clears the kind. Any other kind copies the fields and hides
     * the result again with -1.
     */
    static void clash(UltronNetwork.Clash msg)
    {
        if (msg.kind() == 0)
        {
            if (clashKind != 0)
            {
                clashResult = msg.total();
                clashResultAge = 0;
            }
            clashKind = 0;
            return;
        }
        boolean fresh = clashKind != msg.kind();
        clashKind = msg.kind();
        clashBoss = msg.boss();
        clashTotal = msg.total();
        clashOpen = msg.open();
        clashClose = msg.close();
        clashMeter = msg.meter();
        // The local tick count is kept unless the clash is new or has drifted more than 3 from the
        // server's. For example, local 40 stays 40 when 42 arrives but jumps to 45 when 45
        // arrives.
        if (fresh || Math.abs(clashTicks - msg.ticks()) > 3)
        {
            clashTicks = msg.ticks();
        }
        clashResult = -1;
    }

    public static int percent;
    public static boolean showIndicator;
    public static float shownPercent;

    public static final List<Line> LINES = new ArrayList<>();
    public static Line subtitle;

    /** Latest music cue and a serial bumped on reset. */
    public static int musicCue;
    public static int musicSerial;

    public static final List<Stream> STREAMS = new ArrayList<>();
    public static final List<Marks> MARKS = new ArrayList<>();

    /** Caged entity ids mapped to their remaining ticks. */
    public static final Map<Integer, Integer> CAGES = new HashMap<>();

    /**
     * Counts effects added; each effect's seed is this count times 37, giving 0, 37, 74 and so on.
     */
    private static int fxSeed;

    /**
     * At most 48 marker sets; extras are dropped.
     */
    static void marks(UltronNetwork.Marks msg)
    {
        if (MARKS.size() < 48)
        {
            MARKS.add(new Marks(msg.at(), msg.radius(), msg.ticks(), msg.kind()));
        }
    }

    static void fx(UltronNetwork.Fx msg)
    {
        if (FX.size() < 96)
        {
            FX.add(new Fx(msg.kind(), msg.at(), msg.dir(), msg.size(), msg.ticks(), msg.palette(), fxSeed++ * 37));
        }
    }

    /**
     * At most 8 beams at once; extras are dropped.
     */
    static void stream(UltronNetwork.Stream msg)
    {
        if (STREAMS.size() < 8)
        {
            STREAMS.add(new Stream(msg.path(), msg.ticks(), msg.color()));
        }
    }

    /**
     * Entity id 0 clears all cages, and zero or negative ticks removes one entity. Otherwise the
     * entity's remaining ticks are set, replacing any old value.
     */
    static void cage(UltronNetwork.Cage msg)
    {
        if (msg.entity() == 0)
        {
            CAGES.clear();
        }
        else if (msg.ticks() <= 0)
        {
            CAGES.remove(msg.entity());
        }
        else
        {
            CAGES.put(msg.entity(), msg.ticks());
        }
    }

    /**
     * A subtitle replaces the single subtitle slot. Other lines form a list of at most 4, which
     * drops the oldest, at index 0, to make room.
     */
    static void sys(UltronNetwork.Sys msg)
    {
        Line line = new Line(msg.key(), msg.ticks(), msg.color(), msg.subtitle());
        if (msg.subtitle())
        {
            subtitle = line;
        }
        else
        {
            if (LINES.size() >= 4)
            {
                LINES.remove(0);
            }
            LINES.add(line);
        }
    }

    /** Drop all tracked state. */
    public static void reset()
    {
        clashKind = 0;
        clashResult = -1;
        percent = 0;
        showIndicator = false;
        shownPercent = 0f;
        LINES.clear();
        subtitle = null;
        musicCue = 0;
        // Bumped rather than zeroed, so a reader comparing serials sees that a reset happened even
        // when the cue stays the same.
        musicSerial++;
        STREAMS.clear();
        MARKS.clear();
        CAGES.clear();
        FX.clear();
        CLASH_VIEWS.clear();
        clashBeat = 0;
    }
}
