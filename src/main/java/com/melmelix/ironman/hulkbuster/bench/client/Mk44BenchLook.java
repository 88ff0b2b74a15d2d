/*
 * Client-side drawing of the Mark 44 bench pieces, both while they are worked on the bench and
 * while they fly away from it. A binary mesh resource is read lazily, once, into per-piece chunk
 * arrays. At client setup each layout row gets a bench draw callback, and the network departure
 * hook is installed. On the bench, each face is drawn in the paint, primer or parts texture,
 * depending on the session step and on each beat lane's progress. Departures are kept in a list
 * with at most one per bench position and are redrawn after entities every frame: carried by a
 * workshop arm or floated up, then launched upward with sounds, particles and a fading light
 * streak until they are retired.
 */
package com.melmelix.ironman.hulkbuster.bench.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.bench.BenchFrame;
import com.melmelix.ironman.bench.BenchHost;
import com.melmelix.ironman.bench.BenchStep;
import com.melmelix.ironman.bench.client.BenchGhost;
import com.melmelix.ironman.bench.client.BenchLooks;
import com.melmelix.ironman.hulkbuster.bench.Mk44Bench;
import com.melmelix.ironman.hulkbuster.bench.Mk44BenchNet;
import com.melmelix.ironman.hulkbuster.bench.Mk44Layouts;
import com.melmelix.ironman.hulkbuster.client.HulkbusterDraw;
import com.melmelix.ironman.workshop.arms.ArmRig;
import com.melmelix.ironman.workshop.arms.WorkshopArmBlockEntity;
import com.melmelix.ironman.workshop.arms.client.ArmAnimator;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * The Mark 44 on the bench, painted as its steps progress, and its pieces
 * leaving the bench.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class Mk44BenchLook {
    private Mk44BenchLook() {}

    /** The baked bench geometry. */
    public static final ResourceLocation MESH =
            MelmeLixMod.id("hulkbuster/mark44_bench.mesh");

    /** What the shell wears until its patterns have been paid out. */
    private static final ResourceLocation PRIMER =
            MelmeLixMod.id("textures/entity/hulkbuster/mark44_primer.png");

    /** Texture for the innard faces. */
    private static final ResourceLocation PARTS =
            MelmeLixMod.id("textures/entity/hulkbuster/mark44_bench_parts.png");

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Checked together with VERSION as the first two ints of the mesh; any other value makes load
     * throw.
     */
    private static final int MAGIC = 0x4D4B4231; // "MKB1"
    private static final int VERSION = 1;
    /** Floats per face: four vertices of position and UV. */
    private static final int STRIDE = 20;
    /**
     * Layer value of innard chunks; they are left out of the piece footprint and are skipped by
     * whole.
     */
    private static final int INNARD = 2;

    /** Lifts drawn pieces slightly off the surface they rest on. */
    private static final float SKIN = 0.0015f;

    /**
     * One named part of a piece: its layer, its centre, its half extents in x and z with its
     * height above cy, and per-face arrays. quads holds STRIDE floats per face (four vertices of
     * x, y, z, u, v), normals three floats, when the paint threshold, flags bit 1 glow and bit 2
     * innard-texture part, and lane the beat lane whose progress paints it.
     */
    private record Chunk(int layer, float cx, float cy, float cz, float halfX,
            float height, float halfZ, int count, float[] quads, float[] normals,
            float[] when, byte[] flags, byte[] lane) {}

    /**
     * paintStep is the bench step during which this piece's faces are painted; chunks keeps file
     * order; midX and midZ are the centre of the non-innard footprint and top is the highest cy
     * plus height among those chunks.
     */
    private record Piece(int paintStep, Map<String, Chunk> chunks,
            float midX, float midZ, float top) {}

    /**
     * Stays null until a load succeeds; failed latches after one failed load so later calls do not
     * read the resource again.
     */
    private static Piece[] pieces;
    private static boolean failed;

    /** The texture passes a face can fall in. */
    private static final int PASS_PAINT = 0;
    private static final int PASS_PRIMER = 1;
    private static final int PASS_PARTS = 2;
    private static final int PASS_GLOW = 3;

    /**
     * Loads on first use and returns null for an index out of range, after a failed load, or for a
     * piece the file did not contain (its array slot stays null).
     */
    private static Piece piece(int index) {
        if (pieces == null && !failed) {
            try {
                pieces = load();
            } catch (IOException | RuntimeException e) {
                failed = true; // never retry
                LOGGER.error("[MelmeLix] the Mark 44's bench mesh could not be read", e);
            }
        }
        return pieces != null && index >= 0 && index < pieces.length ? pieces[index] : null;
    }

    private static Piece[] load() throws IOException {
        Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(MESH);
        if (res.isEmpty()) throw new IOException("missing " + MESH);
        // Try-with-resources closes the data stream and the raw stream even when a read throws
        // partway.
        try (InputStream raw = res.get().open(); var in = new DataInputStream(raw)) {
            // The version int is read only when the magic matches, because && short-circuits.
            if (in.readInt() != MAGIC || in.readInt() != VERSION)
                throw new IOException("bad header in " + MESH);
            int n = in.readInt();
            // Sized to Mk44Bench.ID and indexed by a piece's position there, not by file order.
            Piece[] out = new Piece[Mk44Bench.ID.length];
            for (int i = 0; i < n; i++) {
                String name = in.readUTF();
                // File names carry no prefix; "mk44:" is added to match the ID entries, and a miss
                // gives -1.
                int index = Arrays.asList(Mk44Bench.ID).indexOf("mk44:" + name);
                var chunks = new LinkedHashMap<String, Chunk>();
                int paintStep = in.readInt();
                int chunkCount = in.readInt();
                // Sentinel bounds: if every chunk is an innard or there are none, midX and midZ
                // come out as (1e9 + -1e9) / 2 = 0 and top stays 0.
                float x0 = 1e9f, x1 = -1e9f, z0 = 1e9f, z1 = -1e9f;
                float top = 0f;
                for (int k = 0; k < chunkCount; k++) {
                    String cname = in.readUTF();
                    int layer = in.readByte();
                    float cx = in.readFloat(), cy = in.readFloat(), cz = in.readFloat();
                    float hx = in.readFloat(), ch = in.readFloat(), hz = in.readFloat();
                    int faces = in.readInt();
                    // Bounds the count before allocating; 20,000 faces already means 400,000
                    // floats of quads.
                    if (faces < 0 || faces > 20_000)
                        throw new IOException("bad face count " + faces + " for " + cname);
                    float[] quads = new float[faces * STRIDE];
                    float[] normals = new float[faces * 3];
                    float[] when = new float[faces];
                    byte[] flags = new byte[faces];
                    byte[] lane = new byte[faces];
                    // Per-face record order is flags byte, lane byte, when float, three normal
                    // floats, then twenty quad floats.
                    for (int f = 0; f < faces; f++) {
                        flags[f] = in.readByte();
                        lane[f] = in.readByte();
                        when[f] = in.readFloat();
                        for (int a = 0; a < 3; a++) normals[f * 3 + a] = in.readFloat();
                        for (int a = 0; a < STRIDE; a++) quads[f * STRIDE + a] = in.readFloat();
                    }
                    // A repeated chunk name replaces the earlier map entry, yet both still widen
                    // the footprint below.
                    chunks.put(cname, new Chunk(layer, cx, cy, cz, hx, ch, hz, faces, quads, normals, when, flags, lane));
                    if (layer == INNARD) continue; // innards don't count toward the footprint
                    x0 = Math.min(x0, cx - hx); x1 = Math.max(x1, cx + hx);
                    z0 = Math.min(z0, cz - hz); z1 = Math.max(z1, cz + hz);
                    top = Math.max(top, cy + ch);
                }
                // Checked only after the piece's chunks are consumed; an unknown name aborts the
                // whole load, and piece then latches failed.
                if (index < 0) throw new IOException("unknown piece " + name);
                out[index] = new Piece(paintStep, chunks, (x0 + x1) * 0.5f, (z0 + z1) * 0.5f, top);
            }
            return out;
        }
    }

    // ---- On the bench ----

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(Mk44BenchLook::register); // run on the main thread
    }

    /**
     * Each BOXES row must hold an Integer piece index, a String chunk name and three Floats for
     * the box; the index picks the look id from Mk44Bench.ID, and the draw callback ignores rot
     * and state.
     */
    private static void register() {
        for (Object[] b : Mk44Layouts.BOXES) {
            int index = (int) b[0];
            String name = (String) b[1];
            String look = Mk44Bench.ID[index];
            BenchLooks.registerPiece(look, name,
                    (c, x, y, z, rot, state) -> draw(c, index, name, x, y, z));
            BenchLooks.pieceBox(look, name, (float) b[2], (float) b[3], (float) b[4]);
        }
        // Departure packets handled by Mk44BenchNet are routed to depart from here on.
        Mk44BenchNet.clientDepart = Mk44BenchLook::depart;
    }

    /** No face painted yet. */
    private static final float[] NONE = new float[0];

    /** Every face painted, for anything not on a bench. */
    private static final float[] FULL = new float[0];

    /**
     * FULL when there is no running session or set, when the session is finished, or when it has
     * passed paintStep; NONE before it. Otherwise one progress value per beat: for paintStep 3
     * with two beats at step 3 the result is [beatProgress(3, 0), beatProgress(3, 1)].
     */
    private static float[] paint(BenchLooks.LookCtx c, Piece p) {
        if (c.session == null || c.set == null) return FULL; // not on a running bench
        if (c.session.finished() || c.session.step() > p.paintStep) return FULL;
        if (c.session.step() < p.paintStep) return NONE; // not reached yet
        BenchStep s = c.set.step(p.paintStep);
        int beats = s == null ? 0 : s.beats();
        // At least one slot, so painted can always index lanes.length - 1; a step with no beats,
        // or a missing one, leaves a single 0 and nothing paints.
        float[] lanes = new float[Math.max(1, beats)];
        for (int b = 0; b < beats; b++) lanes[b] = c.beatProgress(p.paintStep, b);
        return lanes;
    }

    /** Whether face {@code f} has been painted, given each lane's progress. */
    private static boolean painted(Chunk c, int f, float[] lanes) {
        // FULL and NONE are both empty arrays and are told apart only by identity, so they must
        // stay these exact instances.
        if (lanes == FULL) return true;
        if (lanes == NONE) return false;
        // The lane is clamped into range: with two lanes, lane 5 reads index 1 and a negative lane
        // reads index 0.
        float done = lanes[Math.min(lanes.length - 1, Math.max(0, c.lane[f]))];
        // A face shows once its lane reaches when minus 0.02 (when 0.5 paints at 0.48); progress
        // must be above zero, so faces with tiny thresholds stay unpainted at the step's start.
        return done > 0f && done >= c.when[f] - 0.02f;
    }

    /**
     * Draws one named chunk at the given offset, lifted by SKIN; nothing is drawn if the mesh or
     * chunk is absent, and glow 0 keeps the glow pass off on the bench.
     */
    private static void draw(BenchLooks.LookCtx c, int index, String name, float x, float y, float z) {
        Piece p = piece(index);
        Chunk k = p == null ? null : p.chunks.get(name);
        if (k == null) return;
        float[] lanes = paint(c, p);
        var pose = c.pose;
        // Pushed and popped in finally so the caller's pose stack stays balanced even if drawing
        // throws.
        pose.pushPose();
        try {
            pose.translate(x, y + SKIN, z);
            chunk(pose.last(), c.buffers, k, lanes, c.light, 0f);
        } finally {
            pose.popPose();
        }
    }

    /**
     * Draws one chunk, split into its texture passes.
     */
    private static void chunk(PoseStack.Pose at, MultiBufferSource buffers, Chunk k,
            float[] lanes, int light, float glow) {
        // A classification sweep first, so each texture's buffer is fetched only when at least one
        // face will use it.
        boolean anyPaint = false, anyPrimer = false, anyParts = false, anyGlow = false;
        for (int f = 0; f < k.count; f++) {
            // Part faces always take the parts texture whatever the paint state; the glow bit
            // counts only on painted faces.
            boolean part = (k.flags[f] & 2) != 0;
            if (part) anyParts = true;
            else if (painted(k, f, lanes)) {
                anyPaint = true;
                if ((k.flags[f] & 1) != 0) anyGlow = true;
            } else anyPrimer = true;
        }
        if (anyPaint) faces(at, buffers.getBuffer(RenderType.entityCutoutNoCull(HulkbusterDraw.TEXTURE)), k, lanes, PASS_PAINT, light, 0f);
        if (anyPrimer) faces(at, buffers.getBuffer(RenderType.entityCutoutNoCull(PRIMER)), k, lanes, PASS_PRIMER, light, 0f);
        if (anyParts) faces(at, buffers.getBuffer(RenderType.entityCutoutNoCull(PARTS)), k, lanes, PASS_PARTS, light, 0f);
        // The additive glow pass needs glow above 0.01, is skipped during a shader shadow pass,
        // and is drawn full-bright.
        if (anyGlow && glow > 0.01f && !ShaderCompat.shadowPass())
            faces(at, buffers.getBuffer(RenderType.eyes(HulkbusterDraw.GLOW)), k, lanes, PASS_GLOW, LightTexture.FULL_BRIGHT, glow);
    }

    /**
     * Scratch vector reused by every transformNormal call; its components are copied out before
     * the next face overwrites it.
     */
    private static final Vector3f NORMAL = new Vector3f();

    /**
     * Writes the faces of {@code k} that belong to {@code pass}. Glow faces
     * are shaded by {@code glow}; everything else is drawn white.
     */
    private static void faces(PoseStack.Pose at, VertexConsumer vc, Chunk k,
            float[] lanes, int pass, int light, float glow) {
        // Only the glow pass is tinted: glow 0.5 gives shade 127 and colour 0xFF7F7F7F; the other
        // passes are opaque white.
        int shade = pass == PASS_GLOW ? Mth.clamp((int) (glow * 255f), 0, 255) : 0xFF;
        int colour = 0xFF000000 | shade << 16 | shade << 8 | shade;
        for (int f = 0; f < k.count; f++) {
            boolean part = (k.flags[f] & 2) != 0;
            boolean painted = !part && painted(k, f, lanes);
            // Must sort faces the same way as the sweep in chunk; the default branch is the glow
            // pass.
            boolean mine = switch (pass) {
                case PASS_PAINT -> painted;
                case PASS_PRIMER -> !part && !painted;
                case PASS_PARTS -> part;
                default -> painted && (k.flags[f] & 1) != 0;
            };
            if (!mine) continue;
            float nx = k.normals[f * 3], ny = k.normals[f * 3 + 1], nz = k.normals[f * 3 + 2];
            // The offset is along the untransformed normal, in the chunk's local space before the
            // pose matrix applies.
            float push = pass == PASS_GLOW ? 0.0012f : 0f; // sit proud of the plating
            int o = f * STRIDE;
            Vector3f tn = at.transformNormal(nx, ny, nz, NORMAL);
            float tx = tn.x, ty = tn.y, tz = tn.z;
            for (int v = 0; v < 4; v++) {
                // Vertex v of face f takes five floats from o + v * 5: x, y, z, then u, v.
                int i = o + v * 5;
                vc.addVertex(at, k.quads[i] + nx * push, k.quads[i + 1] + ny * push, k.quads[i + 2] + nz * push)
                        .setColor(colour)
                        .setUv(k.quads[i + 3], k.quads[i + 4])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(tx, ty, tz);
            }
        }
    }

    /** Draws every non-innard chunk of a piece, centred on its footprint. */
    private static void whole(PoseStack pose, MultiBufferSource buffers, Piece p,
            int light, float glow) {
        // Each chunk is placed at its centre minus the footprint middle, so the piece sits centred
        // on the origin horizontally with each chunk at its own height, fully painted.
        for (Chunk k : p.chunks.values()) {
            if (k.layer == INNARD) continue;
            pose.pushPose();
            try {
                pose.translate(k.cx - p.midX, k.cy + SKIN, k.cz - p.midZ);
                chunk(pose.last(), buffers, k, FULL, light, glow);
            } finally {
                pose.popPose();
            }
        }
    }

    /** The whole piece, fully painted, with its cores lit by {@code glow}
     *  and a ghost overlay scaled by {@code shine}. Returns false if the
     *  piece has no mesh. */
    public static boolean drawWhole(PoseStack pose, MultiBufferSource buffers, int index,
            int light, float glow, float shine) {
        // Returns false without drawing when the mesh did not load or has no such piece.
        Piece p = piece(index);
        if (p == null) return false;
        whole(pose, buffers, p, light, glow);
        // The ghost redraws the same piece full-bright and without glow into the buffers it is
        // handed, with its strength scaled by shine.
        if (shine > 0.02f)
            BenchGhost.draw(buffers, 0xCFF2FF, 0.85f * shine, true,
                    b -> whole(pose, b, p, LightTexture.FULL_BRIGHT, 0f));
        return true;
    }

    /** How tall this piece stands; 0.4 if it has no mesh. */
    public static float pieceTop(int index) {
        // The fallback height lets callers place things above a piece whose mesh is missing.
        Piece p = piece(index);
        return p == null ? 0.4f : p.top;
    }

    /** The streak alone, at the pose's origin. */
    public static void streakUp(PoseStack pose, MultiBufferSource buffers, float height, float alpha) {
        // Camera and origin are both zero, so the streak starts at the pose's current origin.
        streak(pose, buffers, Vec3.ZERO, Vec3.ZERO, height, alpha);
    }

    // ---- Leaving the bench ----
    //
    // One departure per bench position at a time: a new one replaces the old.

    private static final class Leaving {
        /**
         * pos is the bench position and the replacement key; arm is the workshop arm's position;
         * frame is captured at departure time; born and launched are millisecond clocks; carried
         * latches once the arm is seen holding the piece; from is where the flight starts; rang
         * makes the sounds play once.
         */
        BlockPos pos;
        BlockPos arm;
        int piece;
        BenchFrame frame;
        long born;
        boolean arms;
        boolean carried;
        long launched; // 0 until launched
        Vec3 from; // launch point
        boolean rang;
    }

    /**
     * Entries leave when leave reports them done, when their mesh or frame is missing, or all at
     * once when the level is gone.
     */
    private static final List<Leaving> LEAVING = new ArrayList<>();

    /** Starts a departure for the piece named in the packet. */
    public static void depart(Mk44BenchNet.Depart p) {
        // Ignored when there is no level, no bench host at the position, or the piece index is
        // outside Mk44Bench.ID.
        ClientLevel level = Minecraft.getInstance().level;
        BenchHost host = level == null ? null : BenchHost.at(level, p.pos());
        if (host == null || p.piece() < 0 || p.piece() >= Mk44Bench.ID.length) return;
        Leaving l = new Leaving();
        l.pos = p.pos();
        l.piece = p.piece();
        l.frame = host.benchFrame();
        l.born = Util.getMillis();
        l.arms = p.arms();
        l.arm = p.arm();
        // Removed before adding, so a bench position never has two departures at once.
        LEAVING.removeIf(o -> o.pos.equals(l.pos));
        LEAVING.add(l);
    }

    /**
     * Clamped smoothstep: 0.5 gives 0.5, 0.25 gives 0.0625 * 2.5 = 0.15625, and anything below 0
     * or above 1 gives 0 or 1.
     */
    private static float smooth(float v) {
        float k = Mth.clamp(v, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    /**
     * Draws the departing pieces after entities.
     */
    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class Stage {
        private Stage() {}

        @SubscribeEvent
        public static void onStage(RenderLevelStageEvent event) {
            // The cheap emptiness check runs before the stage and shadow checks on every render
            // stage event.
            if (LEAVING.isEmpty()) return;
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
            if (ShaderCompat.shadowPass()) return;
            var mc = Minecraft.getInstance();
            ClientLevel level = mc.level;
            // Without a level the departures have nothing to draw in, so all are dropped.
            if (level == null) { LEAVING.clear(); return; }
            // The partial tick is passed on so the arm pose can be interpolated within the frame.
            float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
            Vec3 cam = event.getCamera().getPosition();
            var buffers = mc.renderBuffers().bufferSource();
            PoseStack pose = LateGlow.basePose(event);
            long now = Util.getMillis();
            Iterator<Leaving> it = LEAVING.iterator();
            while (it.hasNext()) {
                Leaving l = it.next();
                Piece p = piece(l.piece);
                // No mesh or no frame means the piece can never be placed, so it is retired at
                // once.
                if (p == null || l.frame == null) { it.remove(); continue; }
                if (!leave(l, p, level, pose, buffers, cam, now, partial)) it.remove();
            }
            buffers.endBatch(); // flush what the departures drew
        }
    }

    // Departure timings, in seconds.
    private static final float RISE = 1.15f;
    /**
     * RISE is the float-up time, CHARGE the ghost build-up after it, LAUNCH the flight time and
     * FADE how long the streak lingers.
     */
    private static final float CHARGE = 0.45f;
    private static final float LAUNCH = 0.5f;
    private static final float FADE = 0.9f;
    /**
     * Seconds to wait for an arm to pick the piece up before launching anyway.
     */
    private static final float ARM_WAIT = 9f;

    /** Draws one departing piece.
     *  Returns whether it is still in flight ({@code false} = retire it). */
    private static boolean leave(Leaving l, Piece p, ClientLevel level, PoseStack pose,
            MultiBufferSource buffers, Vec3 cam, long now, float partial) {
        // age is in seconds since the packet arrived; mat is the world point under the footprint
        // middle; glow ramps from 0 to 1 over the first 0.5 s of age.
        float age = (now - l.born) / 1000f;
        BenchFrame f = l.frame;
        Vec3 mat = f.toWorld(p.midX, 0.0, p.midZ);
        Vec3 at = mat;
        float scale = 1f;
        float yaw = f.yaw();
        float glow = smooth(age / LAUNCH);
        float shine = 0f;

        // Arm path, used only until launch: the piece follows the arm tip while the arm is busy
        // and carrying.
        if (l.arms && l.launched == 0L) {
            WorkshopArmBlockEntity be = level.getBlockEntity(l.arm) instanceof WorkshopArmBlockEntity a ? a : null;
            ArmRig.Pose ap = be == null ? null : ArmAnimator.pose(be, partial);
            boolean busy = be != null && be.taskKind() == 13;
            // When the arm is not carrying, launch if it already let go, if ARM_WAIT has passed,
            // or if the arm block entity is gone; otherwise keep waiting on the mat.
            if (ap == null || !busy || !ap.carry) {
                if (l.carried || age > ARM_WAIT || be == null) {
                    l.launched = now;
                    // After a carry, from keeps the last point under the tip; otherwise the flight
                    // starts from the mat.
                    if (l.from == null) l.from = mat;
                }
            } else {
                l.carried = true;
                Vec3 tip = be.toWorld(ap.tipX, ap.tipY, ap.tipZ);
                // Shrinks with distance from the mat: a tip 0.6 away gives k 0.5 and scale 0.775;
                // 1.2 or more gives the smallest scale, 0.55.
                float k = smooth((float) (tip.distanceTo(mat) / 1.2));
                scale = Mth.lerp(k, 1f, 0.55f); // smaller the farther it is carried from the mat
                // Hangs below the tip by its scaled height plus a small gap.
                at = tip.add(0.0, -p.top * scale - 0.0375f, 0.0);
                l.from = at;
            }
            if (l.launched == 0L) { // held or waiting: no streak, no flight
                draw(l, p, level, pose, buffers, cam, at, yaw, scale, 1f, glow, 0f);
                return true;
            }
        }

        // No-arm path: rises 0.22 blocks over RISE with a bob of 0.012 scaled by the rise, builds
        // shine over CHARGE, then launches at age 1.6 s from where it hovers.
        if (!l.arms && l.launched == 0L) {
            float rise = smooth(age / RISE); // no arm: float up, then launch
            at = mat.add(0.0, 0.22 * rise + 0.012 * Math.sin(age * 5.0) * rise, 0.0);
            shine = smooth((age - RISE) / CHARGE);
            if (age >= RISE + CHARGE) { l.launched = now; l.from = at; }
            else {
                // Sways up to 6 degrees of yaw, growing with the rise.
                draw(l, p, level, pose, buffers, cam, at, yaw + 6f * Mth.sin(age * 1.7f) * rise, 1f, 1f, glow, shine);
                return true;
            }
        }
        // Time since launch; both paths end up here once launched is set.
        float t = (now - l.launched) / 1000f;
        Vec3 from = l.from == null ? mat : l.from;
        // rang latches, so the two launch sounds play once per departure, at the launch point.
        if (!l.rang) {
            l.rang = true;
            level.playLocalSound(from.x, from.y, from.z, SoundEvents.FIREWORK_ROCKET_LAUNCH,
                    SoundSource.BLOCKS, 1f, 0.55f, false);
            level.playLocalSound(from.x, from.y, from.z, SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.BLOCKS, 0.8f, 1.6f, false);
        }
        // Cubic ease-in: at t 0.25, k is 0.5 and up is 11.25 blocks; at t 0.5 it reaches 90.
        float k = Mth.clamp(t / LAUNCH, 0f, 1f);
        double up = 90.0 * k * k * k;
        // The shell is drawn only during LAUNCH, shrinking to 40% of its size while stretching to
        // six times its height, with glow and shine at full.
        if (t < LAUNCH) {
            float s = l.arms ? 0.55f : 1f; // match the carried size
            draw(l, p, level, pose, buffers, cam, from.add(0.0, up, 0.0), yaw,
                    s * (1f - 0.6f * k), 1f + 5f * k, 1f, 1f);
            // The particle stays at most 6 blocks above the start and is skipped in
            // low-performance mode.
            if (!LowPerf.on())
                level.addParticle(ParticleTypes.END_ROD,
                    from.x, from.y + Math.min(up, 6.0), from.z, 0.0, 0.02, 0.0);
        }
        // The streak fades from t 0.3 to 1.2: at t 0.75, (0.75 - 0.3) / 0.9 = 0.5 smooths to 0.5,
        // so fade is 0.5.
        float fade = 1f - smooth((t - 0.3f) / FADE);
        // The streak runs 1.5 blocks past the piece and is capped at 96.
        if (fade > 0.01f) streak(pose, buffers, cam, from, (float) Math.min(up + 1.5, 96.0), fade);
        // The departure stays in the list until LAUNCH plus FADE, 1.4 s after launch.
        return t <= LAUNCH + FADE;
    }

    /** One shell to where it stands this frame. */
    private static void draw(Leaving l, Piece p, ClientLevel level, PoseStack pose,
            MultiBufferSource buffers, Vec3 cam, Vec3 at, float yaw,
            float scale, float stretch, float glow, float shine) {
        // Light is sampled 0.3 blocks above the point so a piece resting on a surface is not lit
        // from inside the block.
        int light = LevelRenderer.getLightColor(level, BlockPos.containing(at.x, at.y + 0.3, at.z));
        pose.pushPose();
        try {
            // World positions are made relative to the camera before drawing.
            pose.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
            pose.mulPose(Axis.YP.rotationDegrees(yaw));
            // stretch applies only to the vertical axis.
            pose.scale(scale, scale * stretch, scale);
            whole(pose, buffers, p, light, glow);
            if (shine > 0.02f)
                BenchGhost.draw(buffers, 0xCFF2FF, 0.85f * shine, true,
                        b -> whole(pose, b, p, LightTexture.FULL_BRIGHT, 0f));
        } finally {
            pose.popPose();
        }
    }

    /** A tapering light column rising {@code height} from {@code from}. */
    private static void streak(PoseStack pose, MultiBufferSource buffers, Vec3 cam, Vec3 from,
            float height, float alpha) {
        pose.pushPose();
        try {
            pose.translate(from.x - cam.x, from.y - cam.y, from.z - cam.z);
            Matrix4f m = pose.last().pose();
            var vc = buffers.getBuffer(RenderType.lightning());
            // Full alpha maps to 200, so the base of the streak is never fully opaque.
            int a = Mth.clamp((int) (alpha * 200f), 0, 255);
            // Two shafts, a wide blue one and a narrow near-white one; both
            // narrow and fade out toward the top.
            for (int pass = 0; pass < 2; pass++) {
                // Pass 0 is the wide blue shaft and pass 1 the narrow near-white core.
                float w = pass == 0 ? 0.16f : 0.05f;
                int r = pass == 0 ? 120 : 235, g = pass == 0 ? 205 : 250, b = 0xFF;
                // Two crossed ribbons make it a column rather than a blade.
                for (int turn = 0; turn < 2; turn++) {
                    // Turn 0 spans x and turn 1 spans z, crossing at the centre.
                    float dx = turn == 0 ? w : 0f, dz = turn == 0 ? 0f : w;
                    // Each ribbon is written twice, the second quad with the vertex order
                    // reversed, so it shows from both sides; the top edge is 30% as wide and fully
                    // transparent.
                    vc.addVertex(m, -dx, 0, -dz).setColor(r, g, b, a);
                    vc.addVertex(m, dx, 0, dz).setColor(r, g, b, a);
                    vc.addVertex(m, dx * 0.3f, height, dz * 0.3f).setColor(r, g, b, 0);
                    vc.addVertex(m, -dx * 0.3f, height, -dz * 0.3f).setColor(r, g, b, 0);
                    vc.addVertex(m, -dx * 0.3f, height, -dz * 0.3f).setColor(r, g, b, 0);
                    vc.addVertex(m, dx * 0.3f, height, dz * 0.3f).setColor(r, g, b, 0);
                    vc.addVertex(m, dx, 0, dz).setColor(r, g, b, a);
                    vc.addVertex(m, -dx, 0, -dz).setColor(r, g, b, a);
                }
            }
        } finally {
            pose.popPose();
        }
    }
}
