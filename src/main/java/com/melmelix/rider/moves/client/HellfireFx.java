package com.melmelix.rider.moves.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.asgard.trial.fx.client.FxPass;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.rider.moves.RiderFx;
import com.melmelix.rider.moves.RiderMoveNet;
import com.melmelix.rider.moves.RiderMovesConfig;
import com.melmelix.rider.zarathos.ZarathosPalette;
import com.melmelix.rider.zarathos.client.ZarathosTex;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client fire FX for rider moves: particle sprites, flashes, rings, pillars and
 * trails that live for a number of ticks, plus ribbons, flame sheets and bands
 * collected each frame by registered hooks. Glowing effects are drawn in one
 * deferred {@link LateGlow} pass, soot in the particle stage; nothing is drawn
 * during shader shadow passes.
 *
 * <p>Every effect records the palette flag active when it was emitted
 * ({@link #palette(boolean)}); the deferred pass draws ember effects first,
 * then angel effects, each with the matching {@link ZarathosTex} sheets.
 */
public final class HellfireFx {

    private HellfireFx() {}

    /** The active palette for collection: {@code true} while angel effects are emitted. */
    private static boolean ANGEL = false;

    /**
     * Sets the collection palette; returns the previous flag so callers can
     * restore it afterwards.
     */
    public static boolean palette(boolean angel) {
        // The previous flag is returned so a caller can restore it. onTick and onStage reset ANGEL
        // to false themselves.
        boolean was = ANGEL;
        ANGEL = angel;
        return was;
    }

    /** Convenience: palette by context — {@code palette(ZarathosPalette.on(owner))}. */
    public static boolean palette(Entity owner) {
        return palette(ZarathosPalette.on(owner));
    }

    private static ResourceLocation tex(String name) {
        return MelmeLixMod.id("textures/entity/rider/fx/" + name + ".png");
    }

    public static final ResourceLocation FLAMES = tex("flames");   // FLAME_VARIANTS columns x FLAME_FRAMES rows
    public static final ResourceLocation STREAM = tex("stream");   // three ribbon columns
    public static final ResourceLocation RING = tex("ring");       // four band frames
    public static final ResourceLocation EMBERS = tex("embers");   // eight frames across
    public static final ResourceLocation SOOT = tex("soot");       // four frames across
    public static final ResourceLocation FLASH = tex("flash");
    public static final ResourceLocation CRACKS = tex("cracks");

    /** Flame-sheet columns and rows. */
    public static final int FLAME_VARIANTS = 4;
    public static final int FLAME_FRAMES = 8;
    private static final int FULL_BRIGHT = 15728880;

    /** Particle sprite — one self-animating billboard. */
    private static final class Sprite {
        double x, y, z, vx, vy, vz;
        float size, grow;       // world size; growth per 1.0 of life-progress
        float drag, lift;       // per-tick velocity damping and upward lift
        float alpha;
        int age, life, seed;
        boolean ember, soot, angel;
    }

    private record Flash(Vec3 at, float r, float g, float b, float radius, long born, int life, boolean angel) {}
    private record Ring(Vec3 c, float radius, int ticks, float height, float strength, boolean smoke, long born, boolean angel) {}
    private record Pillar(Vec3 foot, float radius, float height, int ticks, float strength, long born, boolean angel) {}
    private record Trail(Vec3 start, Vec3 end, float width, int ticks, long born, int seed, boolean angel) {}

    private static final List<Sprite> SPRITES = new ArrayList<>();
    private static final List<Flash> FLASHES = new ArrayList<>();
    private static final List<Ring> RINGS = new ArrayList<>();
    private static final List<Pillar> PILLARS = new ArrayList<>();
    private static final List<Trail> TRAILS = new ArrayList<>();
    private static final Map<Integer, double[]> BURNING = new HashMap<>(); // entity id -> {until, stacks, condemnedUntil, angel}

    private static final RandomSource RND = RandomSource.create();

    // --- collected per-frame commands (drawn by the AFTER_ENTITIES stage pass) -----

    private record RibbonCmd(List<Vec3> pts, float width, float alpha, int seed, int column,
                             float speed, Vec3 plane, boolean angel, float fadeFrom, float fadeTo) {
        // side derives from (cam - point) unless plane is non-null
        RibbonCmd(List<Vec3> pts, float width, float alpha, int seed, int column, float speed, Vec3 plane, boolean angel) {
            this(pts, width, alpha, seed, column, speed, plane, angel, 0.0f, 0.0f);
        }
    }
    private record FlameCmd(Vec3 at, float size, float alpha, int seed, Vec3 up, boolean angel) {}

    private record BandCmd(Vec3 c, float radius, float height, float alpha, int seed, float scroll, boolean angel) {}

    private static final List<RibbonCmd> RIBBONS = new ArrayList<>();
    private static final List<FlameCmd> FLAME_CMDS = new ArrayList<>();
    private static final List<BandCmd> BANDS = new ArrayList<>();
    private static final List<Consumer<Float>> FRAME_HOOKS = new CopyOnWriteArrayList<>();
    private static boolean inFrame;
    public static final float NEAR_SPREAD_FP = 0.3F;
    public static final float FP_FADE_OUTER_FROM = 1.4F;
    public static final float FP_FADE_OUTER_TO = 4.0F;
    public static final float FP_FADE_MID_FROM = 0.5F;
    public static final float FP_FADE_MID_TO = 2.2F;

    /** Registers the tick and render listeners and the fx-command handlers. */
    static void setup() {
        NeoForge.EVENT_BUS.addListener(HellfireFx::onTick);
        NeoForge.EVENT_BUS.addListener(HellfireFx::onStage);
        // Server-sent fx commands (RiderMoveNet) mapped to their emit calls.
        RiderMoveClient.onFx(1, fx -> flash(pointA(fx), pointB(fx), fx.size()));
        // For command 2 the B fields carry ring parameters, not a point: bx is the radius, by the
        // tick count and bz the height.
        RiderMoveClient.onFx(2, fx -> ring(pointA(fx), (float) fx.bx(), (int) fx.by(), (float) fx.bz(), fx.size(), false));
        RiderMoveClient.onFx(3, fx -> ring(pointA(fx), (float) fx.bx(), (int) fx.by(), (float) fx.bz(), fx.size(), true));
        RiderMoveClient.onFx(4, fx -> embers(pointA(fx), pointB(fx), Math.max(1, Math.round(fx.size() * 6))));
        RiderMoveClient.onFx(5, fx -> soot(pointA(fx), pointB(fx), Math.max(1, Math.round(fx.size() * 4))));
        RiderMoveClient.onFx(6, fx -> burst(pointA(fx), pointB(fx), fx.size()));
        // For command 10 the B fields carry radius, height and tick count (bx, by, bz).
        RiderMoveClient.onFx(10, fx -> pillar(pointA(fx), (float) fx.bx(), (float) fx.by(), (int) fx.bz(), fx.size()));
        RiderMoveClient.onFx(11, fx -> trail(pointA(fx), pointB(fx), fx.size(), 10));
        // Burning marks: a negative bz selects the angel palette for command 8,
        // a size above 1.5 for command 9, which also condemns, flashes and rings.
        RiderMoveClient.onFx(8, fx -> { palette(fx.bz() < 0); burning(fx.entity(), (int) fx.by(), (int) fx.bx(), 0); burst(pointA(fx), Vec3.ZERO, 0.35f + 0.15f * fx.size()); });
        RiderMoveClient.onFx(9, fx -> {
            boolean angel = fx.size() > 1.5f;
            palette(angel);
            // For command 9, bx serves as both the burning and the condemned duration, with a
            // single stack.
            burning(fx.entity(), (int) fx.bx(), 1, (int) fx.bx());
            burst(pointA(fx), Vec3.ZERO, 1.1f);
            flash(pointA(fx), RiderFx.WHITE_HOT, 2.2f);
            // The ring sits bz*0.55 below point A. Its radius is by*1.6 but never under 1.2:
            // by=0.5 gives 0.8, which becomes 1.2.
            Vec3 foot = pointA(fx).subtract(0, fx.bz() * 0.55, 0);
            ring(foot, (float) Math.max(1.2, fx.by() * 1.6), 8, 0.7f, 0.8f, false);
        });
    }

    private static Vec3 pointA(RiderMoveNet.FxPayload fx) {
        return new Vec3(fx.ax(), fx.ay(), fx.az());
    }

    private static Vec3 pointB(RiderMoveNet.FxPayload fx) {
        return new Vec3(fx.bx(), fx.by(), fx.bz());
    }

    static void clear() {
        SPRITES.clear();
        FLASHES.clear();
        RINGS.clear();
        PILLARS.clear();
        TRAILS.clear();
        BURNING.clear();
    }

    // --- frame protocol --------------------------------------------------------

    /** Register a per-frame collection hook; it runs at each AFTER_ENTITIES stage with the partial tick. */
    public static void onFrame(Consumer<Float> hook) {
        FRAME_HOOKS.add(hook);
    }

    /** Effective intensity for this frame (config effects scale x low-perf). */
    private static float intensity() {
        // Low-perf mode cuts the configured intensity to 45%.
        float k = (float) RiderMovesConfig.get(RiderMovesConfig.FX_INTENSITY);
        if (LowPerf.on()) k *= 0.45f;
        return k;
    }

    /** Scale a body count by intensity; zero still means zero. */
    private static int count(int n) {
        // Example: n=10 at intensity 0.45 gives round(4.5)=5. Any positive intensity keeps at
        // least one body, and intensity 0 gives none.
        if (n <= 0) return 0;
        float k = intensity();
        int c = Math.round(n * k);
        return k > 0f ? Math.max(1, c) : 0;
    }

    private static boolean room() {
        // This is a soft cap. spark checks it once, while embers and soot recheck it per body, so
        // the list never grows past the configured budget through these calls.
        return SPRITES.size() < RiderMovesConfig.get(RiderMovesConfig.PARTICLE_BUDGET);
    }

    private static long now() {
        Minecraft mc = Minecraft.getInstance();
        // Without a level, birth and expiry times read 0.
        return mc.level == null ? 0 : mc.level.getGameTime();
    }

    // --- sprites --------------------------------------------------------------

    /** One flame spark sprite. */
    public static void spark(Vec3 at, Vec3 v, float size, int life) {
        if (!room()) return;
        Sprite s = new Sprite();
        s.x = at.x; s.y = at.y; s.z = at.z;
        s.vx = v.x; s.vy = v.y; s.vz = v.z;
        s.size = size; s.grow = 0.6f; s.drag = 0.86f; s.lift = 0.012f;
        s.alpha = 1f; s.life = Math.max(2, life); s.seed = RND.nextInt(1024);
        // The palette is captured at emit time. Later palette changes do not recolour existing
        // sprites.
        s.angel = ANGEL;
        SPRITES.add(s);
    }

    /** A burst of sparks from {@code at}, along {@code dir} or all round when it is zero. */
    public static void burst(Vec3 at, Vec3 dir, float strength) {
        // Strength 1 gives round(16)=16 sparks before intensity scaling. Each burst also adds
        // embers and an amber flash.
        int n = count(Math.round(6 + 10 * strength));
        // A near-zero direction selects an all-round burst; normalizing a zero vector is avoided.
        boolean round = dir.lengthSqr() < 1.0e-4;
        Vec3 d = round ? Vec3.ZERO : dir.normalize();
        for (int i = 0; i < n; i++) {
            // The vertical component is biased upward (+0.3 before normalizing), so round bursts
            // lean skyward.
            Vec3 r = new Vec3(RND.nextGaussian(), RND.nextGaussian() * 0.6 + 0.3, RND.nextGaussian()).normalize();
            Vec3 v = round
                    ? r.scale(0.12 + 0.12 * strength * RND.nextFloat())
                    : d.scale(0.2 + 0.25 * strength * RND.nextFloat()).add(r.scale(0.07));
            spark(at, v, 0.35f + 0.45f * strength * (0.5f + RND.nextFloat()), 8 + RND.nextInt(8));
        }
        embers(at, round ? new Vec3(0, 0.05, 0) : d.scale(0.1), Math.round(4 + 8 * strength));
        flash(at, RiderFx.AMBER, 1.0f + 1.4f * strength);
    }

    /** Rising embers scattered around {@code at}. */
    public static void embers(Vec3 at, Vec3 drift, int n) {
        int c = count(n);
        for (int i = 0; i < c && room(); i++) {
            Sprite s = new Sprite();
            s.x = at.x + RND.nextGaussian() * 0.25;
            s.y = at.y + RND.nextGaussian() * 0.25;
            s.z = at.z + RND.nextGaussian() * 0.25;
            s.vx = drift.x + RND.nextGaussian() * 0.06;
            s.vy = drift.y + 0.02 + RND.nextFloat() * 0.06;
            s.vz = drift.z + RND.nextGaussian() * 0.06;
            s.size = 0.09f + RND.nextFloat() * 0.07f;
            s.drag = 0.93f; s.lift = 0.004f;
            s.alpha = 1f; s.life = 14 + RND.nextInt(22); s.seed = RND.nextInt(1024);
            s.ember = true;
            s.angel = ANGEL;
            SPRITES.add(s);
        }
    }

    /** Rising soot puffs. */
    public static void soot(Vec3 at, Vec3 drift, int n) {
        int c = count(n);
        for (int i = 0; i < c && room(); i++) {
            Sprite s = new Sprite();
            s.x = at.x + RND.nextGaussian() * 0.3;
            s.y = at.y + RND.nextGaussian() * 0.2;
            s.z = at.z + RND.nextGaussian() * 0.3;
            s.vx = drift.x + RND.nextGaussian() * 0.02;
            s.vy = drift.y + 0.03 + RND.nextFloat() * 0.03;
            s.vz = drift.z + RND.nextGaussian() * 0.02;
            s.size = 0.5f + RND.nextFloat() * 0.5f;
            s.grow = 1.2f; s.drag = 0.90f; s.lift = 0.002f;
            s.alpha = 0.75f; s.life = 24 + RND.nextInt(20); s.seed = RND.nextInt(1024);
            s.soot = true;
            // Soot never records the palette. It is drawn only by drawSoot with one sheet and no
            // angel variant.
            SPRITES.add(s);
        }
    }

    /** A colour flash that blooms at {@code at}. */
    public static void flash(Vec3 at, Vec3 rgb, float radius) {
        // Flashes are capped at 48, and rings and pillars at 24; anything past the cap is dropped,
        // not queued.
        if (FLASHES.size() < 48) {
            // Palette the colour at emit time.
            Vec3 c = ZarathosPalette.rgb(ANGEL, rgb);
            FLASHES.add(new Flash(at, (float) c.x, (float) c.y, (float) c.z, radius, now(), 6, ANGEL));
        }
    }

    /**
     * A fire ring expanding around {@code c} to {@code radius} over
     * {@code ticks}: a fading flame band shedding embers from its rim, or a
     * smoke ring shedding soot.
     */
    public static void ring(Vec3 c, float radius, int ticks, float height, float strength, boolean smoke) {
        if (RINGS.size() < 24) {
            // Duration is floored to 2 ticks so the progress u = age/ticks never divides by zero
            // or one.
            RINGS.add(new Ring(c, radius, Math.max(2, ticks), height, strength, smoke, now(), ANGEL));
        }
    }

    /** A circle of upright flames around {@code foot}, fading in and out over {@code ticks}. */
    public static void pillar(Vec3 foot, float radius, float height, int ticks, float strength) {
        if (PILLARS.size() < 24) {
            PILLARS.add(new Pillar(foot, radius, height, Math.max(2, ticks), strength, now(), ANGEL));
        }
    }

    /**
     * A trail from {@code from} to {@code to} that narrows and fades over
     * {@code ticks}, drawn as a short ribbon with the stream sheet.
     */
    public static void trail(Vec3 from, Vec3 to, float width, int ticks) {
        if (TRAILS.size() < 256) {
            TRAILS.add(new Trail(from, to, width, Math.max(2, ticks), now(), RND.nextInt(1024), ANGEL));
        }
    }

    // --- burning marks --------------------------------------------------------

    /**
     * Marks an entity as burning for {@code ticks}: it sheds sparks and embers
     * that thicken with {@code stacks}, and more while condemned for
     * {@code condemnedTicks} (zero keeps the previous condemnation).
     */
    public static void burning(int entity, int ticks, int stacks, int condemnedTicks) {
        // A negative entity id is ignored.
        if (entity < 0) return;
        double[] old = BURNING.get(entity);
        long t = now();
        // A positive condemnedTicks sets a new deadline. Zero or a negative value keeps the old
        // one, or 0 for a new mark.
        double condemned = condemnedTicks > 0 ? t + condemnedTicks
                : old == null ? 0.0 : old[2];
        // The layout is {until, stacks, condemnedUntil, angel flag 1/0}. Ticks and stacks are
        // floored to 1, and times are absolute game times stored as doubles.
        BURNING.put(entity, new double[] {t + Math.max(1, ticks), Math.max(1, stacks), condemned, ANGEL ? 1.0 : 0.0});
    }

    /** Whether {@code e} currently carries a live burning mark. */
    public static boolean burning(Entity e) {
        double[] b = e == null ? null : BURNING.get(e.getId());
        return b != null && b[0] > now();
    }

    // --- collected volumes (replayed by the deferred pass) --------------------

    /**
     * A ribbon along {@code pts} for this frame, using stream column
     * {@code column} scrolled at {@code speed}.
     */
    public static void ribbon(List<Vec3> pts, float width, float alpha, int seed, int column, float speed) {
        if (pts.size() < 2 || !(alpha > 0.01f)) return;
        // The points are copied, and width is a real value rather than -1, so this ribbon never
        // uses the WIDTHS side channel. column is clamped to the three stream columns 0..2. Fewer
        // than two points, or an alpha of 0.01 or less (including NaN), is ignored.
        RIBBONS.add(new RibbonCmd(List.copyOf(pts), width, alpha, seed, Mth.clamp(column, 0, 2), speed, null, ANGEL));
    }

    /** Default-column ribbon (middle stream column, normal scroll speed). */
    public static void ribbon(List<Vec3> pts, float width, float alpha, int seed) {
        ribbon(pts, width, alpha, seed, 1, 0.09f);
    }

    /** A flame body from {@code origin} along {@code dir}, {@code length} long. */
    public static void cone(Vec3 origin, Vec3 dir, float length, float halfAngleDeg, float alpha, int seed) {
        cone(origin, dir, length, halfAngleDeg, alpha, seed, null);
    }

    /**
     * A flame body along {@code dir}: three nested wobbling ribbon layers
     * (outer, middle, inner). With an {@code eye} each layer is one
     * camera-facing ribbon whose width is limited near the eye and which fades
     * in with distance; without one each layer is three fixed planes.
     */
    public static void cone(Vec3 origin, Vec3 dir, float length, float halfAngleDeg, float alpha, int seed, Vec3 eye) {
        if (alpha <= 0.01f || length <= 0.05f) return;
        Vec3 d = dir.normalize();
        float tan = (float) Math.tan(Math.toRadians(halfAngleDeg));
        Minecraft mc = Minecraft.getInstance();
        float t = mc.level == null ? 0f : (float) mc.level.getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 side = d.cross(new Vec3(0, 1, 0));
        // When the direction is vertical, the cross product with +Y vanishes and +X is used as the
        // side.
        if (side.lengthSqr() < 1.0e-4) side = new Vec3(1, 0, 0);
        side = side.normalize();
        Vec3 up = side.cross(d).normalize();
        int segs = 10;
        // Layers are emitted outer first, so the wider, fainter sheaths come before the bright
        // core.
        for (int layer = 2; layer >= 0; layer--) {
            float wk = layer == 2 ? 2.0f : layer == 1 ? 1.35f : 0.70f;
            float lk = layer == 2 ? 1.0f : layer == 1 ? 0.92f : 0.78f;
            float wob = layer == 2 ? 0.09f : layer == 1 ? 0.06f : 0.03f;
            List<Vec3> pts = new ArrayList<>(segs + 1);
            List<Float> widths = new ArrayList<>(segs + 1);
            for (int i = 0; i <= segs; i++) {
                float u = (float) i / segs;
                float dist = u * length * lk;
                float wv = Mth.sin(t * 0.55f + u * 6f + layer * 2.1f + seed) * wob * dist;
                float wv2 = Mth.cos(t * 0.43f + u * 5f + layer * 1.3f + seed) * wob * 0.7f * dist;
                pts.add(origin.add(d.scale(dist)).add(side.scale(wv)).add(up.scale(wv2)));
                // Width grows with distance along the cone's half-angle from a 0.18 base. Over the
                // last 15% it narrows to 65% at the tip.
                float w = (0.18f + dist * tan * wk) * (u > 0.85f ? 1f - (u - 0.85f) / 0.15f * 0.35f : 1f);
                if (eye != null) {
                    // With an eye, width is capped at 0.6 of the distance to the eye (less for the
                    // outer layers), so the flame does not fill the view up close.
                    w = Math.min(w, 0.6f * (float) pts.get(i).distanceTo(eye)
                            * (layer == 0 ? 1f : layer == 1 ? 0.9f : 0.8f));
                }
                widths.add(w);
            }
            float a = alpha * (layer == 2 ? 0.42f : layer == 1 ? 0.50f : 0.55f);
            if (eye != null) {
                // Camera-facing mode: outer layers start further down the spine
                // and fade in with distance from the camera.
                a = alpha * (layer == 2 ? 0.42f : layer == 1 ? 0.55f : 0.85f);
                // The inner layer (0) is never trimmed. With 11 points, the outer layer drops
                // round(0.22*10)=2 leading points and the middle one drops round(0.10*10)=1, so
                // the outer sheaths start further from the origin.
                List<Vec3> trimmed = layer == 0 ? pts : trim(pts, widths, layer == 2 ? 0.22f : 0.10f);
                // trim returns the same instance only when it cut nothing. A new list means
                // WIDTHS_TRIM holds the matching widths, which are taken and reset so a later call
                // cannot reuse them.
                if (trimmed != pts) {
                    widths = WIDTHS_TRIM; WIDTHS_TRIM = null;
                    pts = trimmed;
                }
                // The widths are stored under this exact list instance, and the RibbonCmd below
                // must hold the same instance. drawRibbon finds them by identity, so copying pts
                // here would silently drop the per-point widths.
                WIDTHS.put(pts, widths);
                float from = layer == 2 ? 1.4f : layer == 1 ? 0.5f : 0f;
                float to = layer == 2 ? 4.0f : layer == 1 ? 2.2f : 0f;
                RIBBONS.add(new RibbonCmd(pts, -1f, a, seed + layer * 17, layer,
                        0.22f - layer * 0.03f, null, ANGEL, from, to));
            } else {
                // Star model (no camera known): three fixed planes 60 degrees apart.
                WIDTHS.put(pts, widths);
                for (int k = 0; k < 3; k++) {
                    // The three planes are 60 degrees apart, and each layer is rotated a further
                    // 0.35 rad so the planes of different layers do not coincide.
                    double ang = k * Math.PI / 3 + layer * 0.35;
                    Vec3 plane = side.scale(Math.cos(ang)).add(up.scale(Math.sin(ang)));
                    RIBBONS.add(new RibbonCmd(pts, -1f, a, seed + layer * 17 + k * 5,
                            layer, 0.22f - layer * 0.03f, plane, ANGEL));
                }
            }
        }
    }

    /** Side channel: per-point widths for a collected path (when {@code width} is -1). */
    private static final Map<List<Vec3>, List<Float>> WIDTHS = new IdentityHashMap<>();

    /** The trimmed widths of the most recent {@link #trim} that cut points. */
    private static List<Float> WIDTHS_TRIM;

    /**
     * Drops the first {@code from} fraction of a ribbon's points, storing the
     * matching widths in {@link #WIDTHS_TRIM}; returns {@code pts} itself when
     * nothing is cut.
     */
    private static List<Vec3> trim(List<Vec3> pts, List<Float> widths, float from) {
        // The first kept index is clamped to n-2, so at least two points always survive, which
        // drawRibbon needs to form a segment. A result of 0 cuts nothing and leaves WIDTHS_TRIM
        // untouched.
        int n = pts.size();
        int first = Mth.clamp(Math.round(from * (n - 1)), 0, n - 2);
        if (first <= 0) return pts;
        WIDTHS_TRIM = new ArrayList<>(widths.subList(first, n));
        return new ArrayList<>(pts.subList(first, n));
    }

    /** A single camera-facing flame sheet standing at {@code at} along {@code up}. */
    public static void flame(Vec3 at, float size, float alpha, int seed, Vec3 up) {
        if (alpha > 0.01f) FLAME_CMDS.add(new FlameCmd(at, size, alpha, seed, up, ANGEL));
    }

    /** Default flame, standing up the Y axis. */
    public static void flame(Vec3 at, float size, float alpha, int seed) {
        flame(at, size, alpha, seed, null);
    }

    /** A band of cylindrical flame around a vertical axis at {@code centre}. */
    public static void band(Vec3 centre, float radius, float height, float alpha, int seed) {
        if (alpha > 0.01f) BANDS.add(new BandCmd(centre, radius, height, alpha, seed, 0f, ANGEL));
    }

    // --- tick: expire + feed passive embers -----------------------------------

    private static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.isPaused()) return;
        long t = level.getGameTime();

        // Sprites integrate.
        var it = SPRITES.iterator();
        while (it.hasNext()) {
            Sprite s = it.next();
            s.x += s.vx; s.y += s.vy; s.z += s.vz;
            s.vx *= s.drag; s.vy = s.vy * s.drag + s.lift; s.vz *= s.drag;
            if (++s.age >= s.life) it.remove();
        }
        // A flash of life 6 is removed once more than 6 ticks have passed since birth.
        FLASHES.removeIf(f -> t - f.born > f.life);
        PILLARS.removeIf(p -> t - p.born > p.ticks);
        TRAILS.removeIf(tr -> t - tr.born > tr.ticks);

        // Rings: emit embers or soot around the rim each tick while expanding.
        Iterator<Ring> rit = RINGS.iterator();
        while (rit.hasNext()) {
            Ring r = rit.next();
            float u = (float) (t - r.born) / r.ticks;
            // A ring lingers until u=1.35 so the drawn band, which is visible up to u=1.25, can
            // fade out. It only sheds particles while u <= 1.
            if (u > 1.35f) { rit.remove(); continue; }
            if (u <= 1.0f) {
                float rad = r.radius * easeOut(u);
                // A ring of radius 10 sheds round(8)=8 bodies per tick before intensity scaling.
                int n = count(Math.round(3 + r.radius * 0.5f));
                for (int i = 0; i < n; i++) {
                    double ang = RND.nextDouble() * Math.PI * 2;
                    Vec3 at = r.c.add(Math.cos(ang) * rad, 0.15, Math.sin(ang) * rad);
                    Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                    if (r.smoke) soot(at, out.scale(0.05), 1);
                    else { boolean was = palette(r.angel); embers(at, out.scale(0.06).add(0, 0.05, 0), 1); palette(was); }
                }
            }
        }

        // Burning mobs shed sparks and embers, more while condemned; each mark
        // emits in the palette it was made with.
        var bit = BURNING.entrySet().iterator();
        while (bit.hasNext()) {
            var e = bit.next();
            double[] b = e.getValue();
            Entity ent = level.getEntity(e.getKey());
            // A mark is kept while either the burning or the condemned deadline is still ahead. It
            // is removed when the entity is gone or dead.
            if (ent == null || (b[0] < t && b[2] < t) || !ent.isAlive()) { bit.remove(); continue; }
            // The palette is switched per mark so its sparks and embers carry the mark's palette.
            // It is reset to false after the loop.
            ANGEL = b.length > 3 && b[3] > 0.5f;
            // Stacks count up to 3, and condemnation adds 1.5, so fierce is at most 4.5.
            float fierce = (float) Math.min(3.0, b[1]) + (b[2] > t ? 1.5f : 0f);
            // Sparks are considered every other tick, and embers every fifth tick.
            if (t % 2 == 0L && RND.nextFloat() < 0.35f + 0.2f * fierce * intensity()) {
                double w = ent.getBbWidth() * 0.5;
                Vec3 at = ent.position().add(RND.nextGaussian() * w * 0.6,
                        RND.nextFloat() * ent.getBbHeight() * 0.8, RND.nextGaussian() * w * 0.6);
                spark(at, new Vec3(0, 0.05 + 0.02 * fierce, 0), 0.3f + 0.08f * fierce, 7 + RND.nextInt(5));
            }
            if (t % 5L == 0L) {
                embers(ent.position().add(0, ent.getBbHeight() * 0.6, 0), new Vec3(0, 0.04, 0), 1);
            }
        }
        ANGEL = false;
    }

    private static float easeOut(float u) {
        float k = Mth.clamp(u, 0f, 1f);
        // Cubic ease-out with u clamped to 0..1: u=0.5 gives 0.875, so rings expand fast and then
        // settle.
        return 1f - (1f - k) * (1f - k) * (1f - k);
    }

    // --- deferred draw --------------------------------------------------------

    private static void onStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn during shader shadow passes. Soot has its own stage; every other effect
        // is handled at AFTER_ENTITIES.
        if (mc.level == null || ShaderCompat.shadowPass()) return;
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            drawSoot(event, mc);
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);

        RIBBONS.clear();
        FLAME_CMDS.clear();
        BANDS.clear();
        // WIDTHS is keyed by list identity, so it must be cleared together with RIBBONS; a stale
        // entry could otherwise match a reused list instance.
        WIDTHS.clear();

        // inFrame lets emitters tell that they are being called from a collection hook.
        inFrame = true;
        try {
            for (Consumer<Float> hook : FRAME_HOOKS) {
                try {
                    // ANGEL is reset before each hook so a palette left set by one hook does not
                    // leak into the next.
                    ANGEL = false;
                    hook.accept(partial);
                } catch (RuntimeException ex) {
                    LateGlow.drawFailed("rider hellfire frame hook", ex);
                }
            }
        } finally {
            inFrame = false;
            ANGEL = false;
        }

        boolean any = !RIBBONS.isEmpty() || !FLAME_CMDS.isEmpty() || !BANDS.isEmpty()
                || !FLASHES.isEmpty() || !RINGS.isEmpty() || !PILLARS.isEmpty()
                || !TRAILS.isEmpty() || !BURNING.isEmpty();
        boolean sprites = false;
        // Soot alone does not justify the glow pass; it is drawn at AFTER_PARTICLES.
        for (Sprite s : SPRITES) if (!s.soot) { sprites = true; break; }
        if (!any && !sprites) return;
        if (!LateGlow.deferring()) return;

        Vec3 cam = event.getCamera().getPosition();
        Vector3f left = new Vector3f(event.getCamera().getLeftVector());
        Vector3f upv = new Vector3f(event.getCamera().getUpVector());
        long t = mc.level.getGameTime();
        float time = t + partial;

        // Snapshots are taken because LateGlow runs the lambda later, while the next tick or frame
        // may mutate or clear the shared lists. The widths copy stays an IdentityHashMap, so
        // lookups by r.pts still match by reference.
        List<RibbonCmd> ribbons = new ArrayList<>(RIBBONS);
        Map<List<Vec3>, List<Float>> widths = new IdentityHashMap<>(WIDTHS);
        List<FlameCmd> flames = new ArrayList<>(FLAME_CMDS);
        List<BandCmd> bands = new ArrayList<>(BANDS);
        List<Sprite> live = new ArrayList<>(SPRITES);
        List<Flash> flashes = new ArrayList<>(FLASHES);
        List<Ring> rings = new ArrayList<>(RINGS);
        List<Pillar> pillars = new ArrayList<>(PILLARS);
        List<Trail> trails = new ArrayList<>(TRAILS);
        Map<Integer, double[]> brands = new HashMap<>(BURNING);

        // Whether any collected effect uses the angel palette; if none does,
        // the angel pass is skipped.
        boolean anyAngel = false;
        for (Sprite s : live) anyAngel |= s.angel;
        for (Flash f : flashes) anyAngel |= f.angel;
        for (Ring r : rings) anyAngel |= r.angel;
        for (Pillar p : pillars) anyAngel |= p.angel;
        for (Trail tr : trails) anyAngel |= tr.angel;
        for (RibbonCmd r : ribbons) anyAngel |= r.angel;
        for (FlameCmd f : flames) anyAngel |= f.angel;
        for (BandCmd bd : bands) anyAngel |= bd.angel;
        final boolean anyAngelF = anyAngel;

        LateGlow.defer((pose, buffers) -> {
            Matrix4f m = pose.last().pose();
            PoseStack.Pose last = pose.last();
            // Two passes — ember palette first, then angel — each drawing only
            // the effects whose flag matches, with that palette's sheets.
            for (int pal = 0; pal < 2; pal++) {
                boolean angPal = pal == 1;
                // The loop breaks here because the angel pass is the last one.
                if (angPal && !anyAngelF) break;

                // ribbons and trails.
                if (!ribbons.isEmpty() || !trails.isEmpty()) {
                    VertexConsumer vc = buffers.getBuffer(glow(ZarathosTex.of(angPal, STREAM)));
                    for (RibbonCmd r : ribbons) {
                        if (r.angel != angPal) continue;
                        drawRibbon(vc, last, m, cam, r.pts, r.width, widths.get(r.pts), r.alpha, r.column,
                                time * r.speed + r.seed * 0.137f, r.plane, r.fadeFrom, r.fadeTo);
                    }
                    for (Trail tr : trails) {
                        if (tr.angel != angPal) continue;
                        float u = (time - tr.born) / tr.ticks;
                        float a = Mth.clamp(1f - u, 0f, 1f);
                        // A trail narrows to half width and fades quadratically over its life. It
                        // switches from stream column 1 to column 2 at 40% of its life.
                        drawRibbon(vc, last, m, cam, List.of(tr.start, tr.end), tr.width * (1f - 0.5f * u),
                                null, a * a, u < 0.4f ? 1 : 2, time * 0.12f + tr.seed * 0.1f, null, 0f, 0f);
                    }
                    // Each sheet's batch is ended before the next texture is used, so both
                    // palettes and all sheets draw in a fixed order.
                    buffers.endBatch(glow(ZarathosTex.of(angPal, STREAM)));
                }

                // flame sheets: spark sprites + explicit flames + pillars.
                VertexConsumer fv = buffers.getBuffer(glow(ZarathosTex.of(angPal, FLAMES)));
                for (Sprite s : live) {
                    if (s.ember || s.soot || s.angel != angPal) continue;
                    float u = (s.age + partial) / s.life;
                    // Spark alpha stays full until 60% of life, then falls to 0 at the end.
                    float a = s.alpha * Mth.clamp((1f - u) * 2.5f, 0f, 1f);
                    float size = s.size * (1f + s.grow * u);
                    Vec3 at = new Vec3(s.x + s.vx * partial, s.y + s.vy * partial, s.z + s.vz * partial);
                    Vec3 v = new Vec3(s.vx, s.vy, s.vz);
                    double vl = v.length();
                    // The flame axis leans toward the motion by 0.45 of unit length, so fast
                    // sparks tilt while resting ones stand upright.
                    Vec3 axis = new Vec3(0, 1, 0).add(vl > 1.0e-4 ? v.scale(0.45 / vl) : Vec3.ZERO);
                    drawFlame(fv, last, m, cam, at, size, a, s.seed, (int) ((s.age + s.seed) * 0.8f), axis);
                }
                for (FlameCmd f : flames) {
                    if (f.angel != angPal) continue;
                    drawFlame(fv, last, m, cam, f.at, f.size, f.alpha, f.seed, (int) (time * 0.5f) + f.seed,
                            f.up == null ? new Vec3(0, 1, 0) : f.up);
                }
                for (Pillar p : pillars) {
                if (p.angel != angPal) continue;
                float u = (time - p.born) / p.ticks;
                // Fades in over the first sixth of life and out over the last third. At u=0.1 the
                // fade is min(0.6, 2.7)=0.6, times the strength.
                float a = Mth.clamp(Math.min(u * 6f, (1f - u) * 3f), 0f, 1f) * p.strength;
                // Pillars use about 8 flames per block of radius, with at least 4. Each position
                // stacks three flames of rising height on narrowing circles.
                int n = Math.max(4, Math.round(p.radius * 8));
                for (int i = 0; i < n; i++) {
                    double ang = i * Math.PI * 2 / n + time * 0.05;
                    for (int k = 0; k < 3; k++) {
                        float hk = p.height * (0.35f + 0.3f * k);
                        Vec3 at = p.foot.add(Math.cos(ang) * p.radius * (1 - 0.25 * k), hk * 0.4,
                                Math.sin(ang) * p.radius * (1 - 0.25 * k));
                        drawFlame(fv, last, m, cam, at, hk * 0.75f, a, i * 7 + k, (int) (time * 0.5f) + i + k,
                                new Vec3(0, 1, 0));
                    }
                }
                }
                buffers.endBatch(glow(ZarathosTex.of(angPal, FLAMES)));

                // bands + expanding rings.
                if (!bands.isEmpty() || !rings.isEmpty()) {
                    VertexConsumer rv = buffers.getBuffer(glow(ZarathosTex.of(angPal, RING)));
                    for (BandCmd b : bands) {
                        if (b.angel != angPal) continue;
                        drawBand(rv, last, m, cam, b.c, b.radius, b.height, b.alpha, (int) (time * 0.4f) + b.seed,
                                time * 0.01f);
                    }
                    for (Ring r : rings) {
                        // Smoke rings are not drawn here; they show only through the soot they
                        // shed.
                        if (r.smoke || r.angel != angPal) continue;
                        float u = (time - r.born) / r.ticks;
                        if (u > 1.25f) continue;
                        float rad = r.radius * easeOut(u);
                        float a = r.strength * Mth.clamp(1.25f - u, 0f, 1f);
                        // Height swells to full at mid-expansion and returns to 60% once u reaches
                        // 1.
                        float h = r.height * (0.6f + 0.4f * Mth.sin(Math.min(1f, u) * (float) Math.PI));
                        drawBand(rv, last, m, cam, r.c, Math.max(0.3f, rad), h, a, (int) (time * 0.5f), u * 0.3f);
                        drawBand(rv, last, m, cam, r.c, Math.max(0.2f, rad * 0.86f), h * 0.45f, a * 0.5f, (int) (time * 0.5f) + 2, u * 0.3f + 0.5f);
                    }
                    buffers.endBatch(glow(ZarathosTex.of(angPal, RING)));
                }

                // embers.
                VertexConsumer ev = buffers.getBuffer(glow(ZarathosTex.of(angPal, EMBERS)));
                for (Sprite s : live) {
                    if (!s.ember || s.angel != angPal) continue;
                    float u = (s.age + partial) / s.life;
                    // Ember frames step through the eight sheet columns with life progress.
                    int f = Mth.clamp((int) (u * 8), 0, 7);
                    Vec3 at = new Vec3(s.x + s.vx * partial, s.y + s.vy * partial, s.z + s.vz * partial);
                    billboard(ev, last, m, cam, at, left, upv, s.size, s.size, f / 8f, (f + 1) / 8f, 0f, 1f, 1f);
                }
                buffers.endBatch(glow(ZarathosTex.of(angPal, EMBERS)));

                // flashes.
                if (!flashes.isEmpty()) {
                    VertexConsumer xv = buffers.getBuffer(glow(ZarathosTex.of(angPal, FLASH)));
                    for (Flash f : flashes) {
                        if (f.angel != angPal) continue;
                        float u = (time - f.born) / f.life;
                        float a = Mth.clamp(1f - u, 0f, 1f);
                        a *= a;
                        // A flash grows from 1.6x to 2.4x its radius as it fades with the square
                        // of remaining life.
                        float s = f.radius * (0.8f + 0.4f * u) * 2f;
                        billboardTint(xv, last, m, cam, f.at, left, upv, s, s, 0f, 1f, 0f, 1f, f.r * a, f.g * a, f.b * a, a);
                    }
                    buffers.endBatch(glow(ZarathosTex.of(angPal, FLASH)));
                }
            }
        });
    }

    /**
     * The fx render layer: {@code entityTranslucentEmissive} when
     * {@link LateGlow#emissive()} holds, the shared
     * {@link ModRenderTypes#glowDecal} otherwise.
     */
    private static RenderType glow(ResourceLocation tex) {
        // The emissive choice is made per call, so it applies to every sheet drawn in the pass.
        return LateGlow.emissive() ? RenderType.entityTranslucentEmissive(tex) : ModRenderTypes.glowDecal(tex);
    }

    /**
     * Soot puffs, drawn world-lit with the translucent entity layer through
     * {@link FxPass} at the AFTER_PARTICLES stage rather than in the glow pass.
     */
    private static void drawSoot(RenderLevelStageEvent event, Minecraft mc) {
        boolean any = false;
        for (Sprite s : SPRITES) if (s.soot) { any = true; break; }
        if (!any) return;
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Vector3f left = new Vector3f(event.getCamera().getLeftVector());
        Vector3f up = new Vector3f(event.getCamera().getUpVector());
        PoseStack pose = FxPass.begin(event);
        try {
            MultiBufferSource.BufferSource buf = FxPass.buffers();
            VertexConsumer vc = buf.getBuffer(RenderType.entityTranslucent(SOOT));
            PoseStack.Pose last = pose.last();
            for (Sprite s : SPRITES) {
                if (!s.soot) continue;
                float u = (s.age + partial) / s.life;
                // Soot fades in over the first sixth of life, then fades linearly to 0.
                float a = s.alpha * Mth.clamp(u * 6f, 0f, 1f) * (1f - u);
                float size = s.size * (1f + s.grow * u);
                int frame = Mth.clamp((int) (u * 4), 0, 3);
                double x = s.x + s.vx * partial, y = s.y + s.vy * partial, z = s.z + s.vz * partial;
                // Soot samples block light at its own position, unlike the glow sheets, which use
                // FULL_BRIGHT.
                int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(x, y, z));
                Vec3 at = new Vec3(x, y, z);
                // Smoke takes the world light; it does not glow.
                quadBillboard(vc, last, last.pose(), cam, at, left, up, size, size,
                        frame / 4f, (frame + 1) / 4f, 0f, 1f, 1f, 1f, 1f, a, light);
            }
            buf.endBatch();
        } finally {
            // FxPass.end runs even if drawing throws, so the pass state opened by begin is always
            // closed.
            FxPass.end();
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose last, Matrix4f m,
                               float x, float y, float z, float u, float v, float r, float g, float b, float a, int light) {
        vc.addVertex(m, x, y, z).setColor(r, g, b, a)
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(last, 0f, 1f, 0f);
    }

    /** Emissive: white with alpha {@code k}; flat: grey {@code k} at full alpha. Returns {r,g,b,a}. */
    private static float[] glowCol(float k) {
        // Emissive layers carry the fade in alpha; flat layers carry it in brightness at full
        // alpha.
        k = Mth.clamp(k, 0f, 1f);
        return LateGlow.emissive()
                ? new float[] {1f, 1f, 1f, k}
                : new float[] {k, k, k, 1f};
    }

    private static void billboard(VertexConsumer vc, PoseStack.Pose last, Matrix4f m, Vec3 cam, Vec3 at,
                                  Vector3f left, Vector3f up, float w, float h, float u0, float u1, float v0, float v1, float k) {
        float[] c = glowCol(k);
        quadBillboard(vc, last, m, cam, at, left, up, w, h, u0, u1, v0, v1, c[0], c[1], c[2], c[3], FULL_BRIGHT);
    }

    private static void billboardTint(VertexConsumer vc, PoseStack.Pose last, Matrix4f m, Vec3 cam, Vec3 at,
                                      Vector3f left, Vector3f up, float w, float h, float u0, float u1, float v0, float v1,
                                      float r, float g, float b, float k) {
        if (LateGlow.emissive()) {
            // Emissive: the colour is divided back by the alpha it was scaled with.
            quadBillboard(vc, last, m, cam, at, left, up, w, h, u0, u1, v0, v1,
                    r / Math.max(k, 0.001f), g / Math.max(k, 0.001f), b / Math.max(k, 0.001f), k, FULL_BRIGHT);
        } else {
            quadBillboard(vc, last, m, cam, at, left, up, w, h, u0, u1, v0, v1, r, g, b, 1f, FULL_BRIGHT);
        }
    }

    private static void quadBillboard(VertexConsumer vc, PoseStack.Pose last, Matrix4f m, Vec3 cam, Vec3 at,
                                      Vector3f left, Vector3f up, float w, float h, float u0, float u1, float v0, float v1,
                                      float r, float g, float b, float a, int light) {
        // Vertices are relative to the camera, which matches the camera-relative pose given by the
        // stage.
        float x = (float) (at.x - cam.x), y = (float) (at.y - cam.y), z = (float) (at.z - cam.z);
        float lx = left.x * w * 0.5f, ly = left.y * w * 0.5f, lz = left.z * w * 0.5f;
        float ux = up.x * h * 0.5f, uy = up.y * h * 0.5f, uz = up.z * h * 0.5f;
        vertex(vc, last, m, x + lx - ux, y + ly - uy, z + lz - uz, u0, v1, r, g, b, a, light);
        vertex(vc, last, m, x - lx - ux, y - ly - uy, z - lz - uz, u1, v1, r, g, b, a, light);
        vertex(vc, last, m, x - lx + ux, y - ly + uy, z - lz + uz, u1, v0, r, g, b, a, light);
        vertex(vc, last, m, x + lx + ux, y + ly + uy, z + lz + uz, u0, v0, r, g, b, a, light);
    }

    /**
     * One flame sheet standing at {@code at} along {@code axis}, {@code size}
     * tall and turned toward the camera around the axis. {@code seed} picks the
     * sheet column, {@code step} the frame.
     */
    private static void drawFlame(VertexConsumer vc, PoseStack.Pose last, Matrix4f m, Vec3 cam,
                                  Vec3 at, float size, float alpha, int seed, int step, Vec3 axis) {
        if (alpha <= 0.01f || size <= 0.01f) return;
        Vec3 ax = axis.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : axis.normalize();
        Vec3 toCam = cam.subtract(at);
        Vec3 side = ax.cross(toCam);
        if (side.lengthSqr() < 1.0e-6) side = new Vec3(1, 0, 0);
        // Each half-width is a quarter of the height, so a sheet is half as wide as it is tall.
        side = side.normalize().scale(size * 0.25);
        Vec3 top = at.add(ax.scale(size));
        // floorMod keeps the column and frame in range for negative seeds or steps.
        int r = Math.floorMod(seed, FLAME_VARIANTS);
        int c = Math.floorMod(step, FLAME_FRAMES);
        float u0 = r / (float) FLAME_VARIANTS, u1 = (r + 1) / (float) FLAME_VARIANTS;
        float v0 = c / (float) FLAME_FRAMES, v1 = (c + 1) / (float) FLAME_FRAMES;
        float[] col = glowCol(alpha);
        Vec3 b0 = at.subtract(side).subtract(cam);
        Vec3 b1 = at.add(side).subtract(cam);
        Vec3 t1 = top.add(side).subtract(cam);
        Vec3 t0 = top.subtract(side).subtract(cam);
        vertex(vc, last, m, (float) b0.x, (float) b0.y, (float) b0.z, u0, v1, col[0], col[1], col[2], col[3], FULL_BRIGHT);
        vertex(vc, last, m, (float) b1.x, (float) b1.y, (float) b1.z, u1, v1, col[0], col[1], col[2], col[3], FULL_BRIGHT);
        vertex(vc, last, m, (float) t1.x, (float) t1.y, (float) t1.z, u1, v0, col[0], col[1], col[2], col[3], FULL_BRIGHT);
        vertex(vc, last, m, (float) t0.x, (float) t0.y, (float) t0.z, u0, v0, col[0], col[1], col[2], col[3], FULL_BRIGHT);
    }

    /**
     * A ribbon along {@code pts}, tapered at both ends. Each segment emits a
     * quad whose side is the fixed {@code plane} or faces the camera, over one
     * column of the stream sheet scrolled by {@code scroll}. When
     * {@code fadeTo > fadeFrom} the alpha rises smoothly with distance from
     * the camera between those two distances.
     */
    private static void drawRibbon(VertexConsumer vc, PoseStack.Pose last, Matrix4f m, Vec3 cam,
                                   List<Vec3> pts, float width, List<Float> widths, float alpha, int column, float scroll,
                                   Vec3 plane, float fadeFrom, float fadeTo) {
        int n = pts.size();
        float u0 = column / 3f, u1 = (column + 1) / 3f;
        float[] c = glowCol(alpha);
        float[] pc = c;
        boolean fade = fadeTo > fadeFrom;
        float dist = 0f;
        Vec3 pl = null, pr = null;
        float pv = 0f;
        for (int i = 0; i < n; i++) {
            Vec3 p = pts.get(i);
            // At the last point the tangent reuses the previous segment. Callers must therefore
            // pass at least two points, or pts.get(i - 1) fails at i = 0.
            Vec3 tan = i + 1 < n ? pts.get(i + 1).subtract(p) : p.subtract(pts.get(i - 1));
            if (i > 0) dist += (float) p.distanceTo(pts.get(i - 1));
            // Plane mode: one fixed side for the whole ribbon; else camera-facing.
            Vec3 side = plane != null ? plane : tan.cross(cam.subtract(p));
            if (side.lengthSqr() < 1.0e-8) side = new Vec3(0, 1, 0);
            // Per-point width table or a uniform width.
            float w = widths != null ? widths.get(Math.min(i, widths.size() - 1)) : width;
            // A two-point ribbon, such as a trail, is not tapered. Longer paths start at 55% width
            // and end at 40%.
            float taper = n <= 2 ? 1f : (i == 0 ? 0.55f : (i == n - 1 ? 0.40f : 1f));
            side = side.normalize().scale(w * 0.5f * taper);
            Vec3 l = p.subtract(side).subtract(cam);
            Vec3 r = p.add(side).subtract(cam);
            // The texture V coordinate follows arc length, repeating every 1.5 blocks. Subtracting
            // scroll makes it flow along the path as time grows.
            float v = dist / 1.5f - scroll;
            if (fade) {
                // Smoothstep fade: with from 1.4 and to 4.0, a point 2.7 blocks from the camera
                // gives k=0.5, so its alpha is scaled by 0.5.
                float k = Mth.clamp(((float) p.distanceTo(cam) - fadeFrom) / (fadeTo - fadeFrom), 0f, 1f);
                c = glowCol(alpha * k * k * (3f - 2f * k)); // smoothstep in
            }
            // The first point only records its edge. Every later point closes a quad with the
            // previous edge, which keeps its own colour pc so alpha can change along the strip.
            if (pl != null) {
                vertex(vc, last, m, (float) pl.x, (float) pl.y, (float) pl.z, u0, pv, pc[0], pc[1], pc[2], pc[3], FULL_BRIGHT);
                vertex(vc, last, m, (float) pr.x, (float) pr.y, (float) pr.z, u1, pv, pc[0], pc[1], pc[2], pc[3], FULL_BRIGHT);
                vertex(vc, last, m, (float) r.x, (float) r.y, (float) r.z, u1, v, c[0], c[1], c[2], c[3], FULL_BRIGHT);
                vertex(vc, last, m, (float) l.x, (float) l.y, (float) l.z, u0, v, c[0], c[1], c[2], c[3], FULL_BRIGHT);
            }
            pl = l; pr = r; pv = v; pc = c;
        }
    }

    /**
     * A vertical band of flame around a vertical axis at {@code c}
     * ({@code radius}, {@code height}): a ring of upright quads whose texture
     * tiles around the circumference and scrolls by {@code scroll};
     * {@code frame} picks one of four sheet rows.
     */
    private static void drawBand(VertexConsumer vc, PoseStack.Pose last, Matrix4f m, Vec3 cam,
                                 Vec3 c, float radius, float height, float alpha, int frame, float scroll) {
        if (alpha <= 0.01f || height <= 0.01f) return;
        // About 6 segments per block of radius, kept between 12 and 72: radius 3 gives 18.
        int segs = Mth.clamp(Math.round(radius * 6f), 12, 72);
        float circ = Mth.TWO_PI * radius;
        // Tiles are a whole number about 2 blocks long so the texture meets itself at the seam.
        // Radius 3 gives a circumference of 18.85 and 9 tiles.
        float tiles = Math.max(1f, Math.round(circ / 2f)); // ~2m tiles, whole for seams
        int f = Math.floorMod(frame, 4);
        float v0 = f / 4f, v1 = (f + 1) / 4f;
        float[] col = glowCol(alpha);
        float cx = (float) (c.x - cam.x), cy = (float) (c.y - cam.y), cz = (float) (c.z - cam.z);
        for (int i = 0; i < segs; i++) {
            float a0 = i * Mth.TWO_PI / segs, a1 = (i + 1) * Mth.TWO_PI / segs;
            float x0 = cx + Mth.cos(a0) * radius, z0 = cz + Mth.sin(a0) * radius;
            float x1 = cx + Mth.cos(a1) * radius, z1 = cz + Mth.sin(a1) * radius;
            float uu0 = (float) i / segs * tiles + scroll;
            float uu1 = (float) (i + 1) / segs * tiles + scroll;
            vertex(vc, last, m, x0, cy, z0, uu0, v1, col[0], col[1], col[2], col[3], FULL_BRIGHT);
            vertex(vc, last, m, x1, cy, z1, uu1, v1, col[0], col[1], col[2], col[3], FULL_BRIGHT);
            vertex(vc, last, m, x1, cy + height, z1, uu1, v0, col[0], col[1], col[2], col[3], FULL_BRIGHT);
            vertex(vc, last, m, x0, cy + height, z0, uu0, v0, col[0], col[1], col[2], col[3], FULL_BRIGHT);
        }
    }

    /** True only while the per-frame collection hooks are running. */
    public static boolean inFrame() {
        return inFrame;
    }

}
