package com.melmelix.ironman.bench.client;

import com.melmelix.ironman.bench.BenchCrafting;
import com.melmelix.ironman.bench.BenchFrame;
import com.melmelix.ironman.bench.BenchHost;
import com.melmelix.ironman.bench.BenchRig;
import com.melmelix.ironman.bench.BenchRigSync;
import com.melmelix.ironman.bench.BenchSet;
import com.melmelix.ironman.bench.BenchStep;
import com.melmelix.ironman.bench.CraftSession;
import com.melmelix.ironman.bench.StepType;
import com.melmelix.ironman.bench.Tool;
import com.melmelix.ironman.fab.ExoWorn;
import com.melmelix.ironman.fab.client.SuitHides;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;

/**
 * Body animation for the player at a bench. StepPlay drives the local
 * player and remote bodies come as rigs (BenchRigSync). Both go through
 * here: one pose, one set of read-ups.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class BenchBody {

    /** A rig gap longer than this (ms) holds the last pose before the new one. */
    private static final double GONE_MS = 160.0;
    /** Fade-in and fade-out seconds, and the weight share spent before the arms start working. */
    private static final float IN = 0.65f, OUT = 0.55f, HANG = 0.35f;
    // Farthest the body may step to reach its stand point.
    private static final double STEP_MAX = 1.35;

    private BenchBody() {}

    /** One streamed pose, kept so playback can read slightly behind it. */
    record Snap(double t, BlockPos pos, BenchRig rig) {}

    static final class Body {
        final UUID id;
        int entityId;                                // entity id from the last rig packet
        // Stream playback for remote players; the local player reads StepPlay.
        final ArrayDeque<Snap> snaps = new ArrayDeque<>();
        double lastArrive;                           // when we received a rig
        float ewma = 50.0f;                          // smoothed arrival spacing (ms)
        boolean gone = true;                         // the last rig said the player left
        int lastSwingSeq = -1;                       // last swing counter seen
        double swingAt;                              // hammer swing seen from the wire
        final BenchBodySolver solver = new BenchBodySolver();
        // inputs for rendering
        BenchRig rig = new BenchRig();
        BlockPos pos;
        BenchFrame frame;
        int kind;
        boolean auto;
        float weight;               // [0,1] blend-in; fades the body in and out
        float ease;                 // whole-body weight used by model write-back
        float stance;               // stands/faces the bench as weight rises
        float work;                 // arm/item weight after stand-up
        double lastFrame;
        boolean posed;
        boolean init;
        // smoothing
        final float[] tipS = new float[3], leftS = new float[3], lookS = new float[3];
        float standX, offX, offZ, walkPhase, walkAmp, back, yawRender;
        double stillSince, idleT;
        final float[] lastTip = new float[3];
        float standOff = -1, standFor = Float.NaN;   // cached stand distance and the key it was solved for
        Tool shownTool = Tool.HAND;                  // tool currently drawn in the hand
        float toolGrow = 1f;
        // solved arm rotations
        final Quaternionf rq = new Quaternionf(), lq = new Quaternionf();
        // solved skeleton: position then euler rotation per part
        final float[] head = new float[6], body = new float[6], rArm = new float[6],
                lArm = new float[6], rLeg = new float[6], lLeg = new float[6];
        // animation outputs
        float[] carry, tip, lip, spool;
        int carryStep = -1, carrySlot = -1;           // step and slot being carried
        int laidStep = -1, laidSlot = -1;
        float[] laidFrom;                             // where the lay starts from
        double laidAt;
        boolean crouchFix;
        Body(UUID id) { this.id = id; }
    }

    private static final Map<UUID, Body> BODIES = new HashMap<>();

    // Last rig sent to the server, so unchanged ones are not sent again.
    private static BlockPos sentPos;
    private static byte[] sentKey;

    // --- Wire. Rigs of other players arrive here. ---

    /** Stores a rig received for another player. */
    private static void onRig(BenchRigSync.Down d) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        net.minecraft.world.entity.Entity e = mc.level.getEntity(d.entity());
        if (!(e instanceof net.minecraft.world.entity.player.Player p) || p == mc.player) return;
        Body b = BODIES.computeIfAbsent(p.getUUID(), Body::new);
        b.entityId = d.entity();
        double now = BenchClient.now();
        if (d.rig().gone) { b.gone = true; return; }
        if (b.gone) {                // reconnect: drop the stale run, don't blend it
            b.snaps.clear();
            b.gone = false;
            b.lastSwingSeq = -1;
        }
        Snap last = b.snaps.peekLast();
        if (last != null) {
            double gap = now - last.t();
            if (gap > GONE_MS) {
                // After a gap longer than GONE_MS, a copy of the last pose is inserted 50 ms
                // before the new one. Playback then holds the old pose until just before the new
                // rig instead of sliding across the whole gap. The gap is not fed into ewma, so a
                // stall does not lengthen the read delay.
                b.snaps.addLast(new Snap(now - 50.0, last.pos(), last.rig().copy()));
            } else {
                // Exponential average with factor 0.2: with ewma 50 and a gap of 100, ewma becomes
                // 60.
                b.ewma += ((float) gap - b.ewma) * 0.2f;
            }
        }
        b.snaps.addLast(new Snap(now, d.pos(), d.rig()));
        while (b.snaps.size() > 12) b.snaps.removeFirst();
        b.lastArrive = now;
    }

    // --- Playback. Read behind the stream instead of exposing its bursts. ---

    private static BenchRig playback(Body b, double now) {
        // Playback reads 1.6 times the smoothed spacing behind now, kept within 70 to 220 ms. An
        // ewma of 50 gives 80 ms, an ewma of 30 gives the 70 floor, and 150 or more gives 220.
        float delay = Mth.clamp(b.ewma * 1.6f, 70f, 220f);
        double rt = now - delay;
        Snap a = null, c = null;
        for (Snap s : b.snaps) {
            // Snaps are in arrival order, so a ends as the last snap at or before the read time
            // and c as the first one after it.
            if (s.t() <= rt) a = s; else { c = s; break; }
        }
        BenchRig out;
        // Every snap is newer than the read time. Playback only runs for a remote body whose
        // stream gave a bench position, so snaps is not empty here.
        if (a == null) {             // run hasn't caught the delay yet
            a = b.snaps.peekFirst();
            out = a.rig().copy();
        } else if (c == null) {      // starved: hold the last pose
            out = a.rig().copy();
        } else {
            // Interpolation factor between the two snaps. The 1 ms floor on their spacing avoids
            // dividing by zero when two snaps share a time.
            float k = (float) Mth.clamp((rt - a.t()) / Math.max(1.0, c.t() - a.t()), 0.0, 1.0);
            out = a.rig().copy();
            BenchRig n = c.rig();
            out.tx = Mth.lerp(k, out.tx, n.tx); out.ty = Mth.lerp(k, out.ty, n.ty); out.tz = Mth.lerp(k, out.tz, n.tz);
            out.lx = Mth.lerp(k, out.lx, n.lx); out.ly = Mth.lerp(k, out.ly, n.ly); out.lz = Mth.lerp(k, out.lz, n.lz);
            out.tilt = Mth.lerp(k, out.tilt, n.tilt); out.press = Mth.lerp(k, out.press, n.press);
            out.sx = Mth.lerp(k, out.sx, n.sx); out.sz = Mth.lerp(k, out.sz, n.sz);
            // The half difference is wrapped and then doubled, so spin turns the short way on a
            // 720-degree period. From 10 toward 700 the step is -30, ending at -20, which equals
            // 700 modulo 720.
            out.spin += Mth.wrapDegrees((n.spin - out.spin) / 2f) * 2f * k;   // through the shortest way
            if (n.step == out.step && n.type == out.type) {
                // Wrap and progress only move forward, and only within the same step and type. A
                // lower incoming value holds the earlier one instead of running back. Across a
                // step change, the older snap's values stand until it is passed.
                out.wrap = n.wrap >= out.wrap ? Mth.lerp(k, out.wrap, n.wrap) : out.wrap;
                if (n.progBeat == out.progBeat && n.prog >= out.prog) out.prog = Mth.lerp(k, out.prog, n.prog);
            }
        }
        // The strike is read from the snap being played, not the newest, so the blow lands when
        // playback reaches it rather than when the packet arrived.
        if (a.rig().swingSeq != b.lastSwingSeq) {           // a strike, seen once each
            if (b.lastSwingSeq != -1) b.swingAt = now;      // the first one seen is the baseline, not a strike
            b.lastSwingSeq = a.rig().swingSeq;
        }
        while (b.snaps.size() > 2 && b.snaps.peekFirst().t() < rt - 1000.0) b.snaps.removeFirst();
        return out;
    }

    /** The local player's gesture packed as a rig. */
    static BenchRig fromStepPlay() {
        BenchRig r = new BenchRig();
        StepType type = StepPlay.type;
        // Without a step type, step and type are sent as -1, which marks no step.
        r.step = type == null ? -1 : StepPlay.stepIndex;
        r.type = type == null ? -1 : type.ordinal();
        r.tool = StepPlay.tool.ordinal();
        r.tx = StepPlay.tip[0]; r.ty = StepPlay.tip[1]; r.tz = StepPlay.tip[2];
        r.lx = StepPlay.left[0]; r.ly = StepPlay.left[1]; r.lz = StepPlay.left[2];
        if (type == StepType.PLACE) {
            // A placement shows the piece being carried, else the quick-pick slot.
            r.carry = StepPlay.carrying >= 0 ? StepPlay.carrying : StepPlay.quick;
        } else if (type == StepType.INSERT) {
            r.carry = StepPlay.carrying;
        }
        r.flask = type == StepType.POUR ? StepPlay.flask : -1;
        r.drag = type == StepType.WIRE ? StepPlay.dragging : -1;
        r.fromB = StepPlay.dragFromB;
        int beat = type == null ? -1 : switch (type) {
            case SOLDER, WELD -> StepPlay.active >= 0 ? StepPlay.active : StepPlay.hover;
            case HAMMER, SCREW -> StepPlay.hover;
            case POUR -> StepPlay.pourCup;
            default -> -1;
        };
        // Only beat indices 0 to 63 are sent. Anything else becomes -1 with progress 0.
        r.progBeat = beat >= 0 && beat < 64 ? beat : -1;
        r.prog = r.progBeat >= 0 ? Mth.clamp(StepPlay.prog[r.progBeat], 0f, 1f) : 0f;
        r.lit = StepPlay.lit;
        r.stream = StepPlay.streaming;
        r.spool = StepPlay.leftSpool;
        // A new swing time bumps the 8-bit swing counter.
        if (StepPlay.swingAt > 0 && StepPlay.swingAt != lastSwingAt) swingSeq = (swingSeq + 1) & 0xFF;
        lastSwingAt = StepPlay.swingAt;
        r.swingSeq = swingSeq;
        r.spin = StepPlay.spin;
        r.tilt = StepPlay.tilt;
        r.wrap = StepPlay.wrapFrac;
        r.press = StepPlay.pressDepth;
        r.sx = StepPlay.stream[0]; r.sz = StepPlay.stream[2];
        return r;
    }

    private static double lastSwingAt;
    private static int swingSeq;

    /** Tick-rate; the body's own pose runs per render in {@link #onPre}. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.getConnection() == null) {
            // Without a connection the sent state is cleared, so the first rig after rejoining is
            // always sent.
            sentPos = null;              // next sit re-sends
            sentKey = null;
            return;
        }
        BlockPos pos = BenchClient.pos;
        if (pos == null) {
            // A gone rig is sent only once per leave, because sentPos is cleared right after.
            if (sentPos != null) {       // leaving tells the server once
                BenchRig g = new BenchRig(); g.gone = true;
                PacketDistributor.sendToServer(new BenchRigSync.Up(sentPos, g));
                sentPos = null;
                sentKey = null;
            }
        } else {
            BenchRig r = fromStepPlay();
            byte[] key = r.key();
            // A rig goes out only when the bench changed or its packed key differs from the last
            // one sent. An unchanged pose costs no packet.
            if (!pos.equals(sentPos) || sentKey == null || !BenchRig.same(key, sentKey)) {
                PacketDistributor.sendToServer(new BenchRigSync.Up(pos, r));
                sentPos = pos;
                sentKey = key;
            }
        }
        // drop bodies of players gone or long faded out
        if (mc.level != null && !BODIES.isEmpty()) {
            double now = BenchClient.now();
            Iterator<Map.Entry<UUID, Body>> it = BODIES.entrySet().iterator();
            while (it.hasNext()) {
                Body b = it.next().getValue();
                boolean present = mc.level.getPlayerByUUID(b.id) != null;
                // A body is dropped when its player has been out of the level for 3 s since the
                // last rig, or when it was left, fully faded, and not drawn for 2 s.
                if ((!present && now - b.lastArrive > 3000.0)
                        || (b.gone && b.weight <= 0f && now - b.lastFrame > 2000.0)) it.remove();
            }
        }
    }

    // --- Work space: level axes along and out from the bench. ---

    /** Work space: x along the bench, y world height, z out from the bench; on walls the bench plane stands upright. */
    private static final class Work {
        final BenchFrame f;
        final boolean wall;
        final double rx, rz, nx, nz;   // face direction vectors (xz)
        Work(BenchFrame f) {
            this.f = f;
            // A tilt past 45 degrees counts as a wall. There the frame's local y serves as the
            // outward direction instead of local z.
            wall = Math.abs(f.tilt()) > 45f;
            Vec3 r = f.dirToWorld(1, 0, 0);
            Vec3 n = wall ? f.dirToWorld(0, 1, 0) : f.dirToWorld(0, 0, 1);
            // The floor keeps an axis pointing nearly straight up or down from dividing by zero.
            double rl = Math.max(1e-6, Math.hypot(r.x, r.z));
            double nl = Math.max(1e-6, Math.hypot(n.x, n.z));
            rx = r.x / rl; rz = r.z / rl;
            nx = n.x / nl; nz = n.z / nl;
        }

        float[] toWork(Vec3 w) {
            double dx = w.x - f.origin().x, dy = w.y - f.origin().y, dz = w.z - f.origin().z;
            return new float[]{
                    (float) (dx * rx + dz * rz),
                    (float) dy,
                    (float) (dx * nx + dz * nz)};
        }

        Vec3 toWorld(float x, float y, float z) {
            return f.origin().add(rx * x + nx * z, y, rz * x + nz * z);
        }

        float[] renderToWork(float x, float y, float z) {
            // On a flat bench, render-local coordinates already are work coordinates, so only
            // walls convert through world space.
            return wall ? toWork(f.toWorld(x, y, z)) : new float[]{x, y, z};
        }

        float[] workToRender(float[] w) {
            if (!wall) return w.clone();
            Vec3 l = f.toLocal(toWorld(w[0], w[1], w[2]));
            return new float[]{(float) l.x, (float) l.y, (float) l.z};
        }
    }

    // --- Body state, keyed per body. ---

    private static Body update(AbstractClientPlayer p, float partial) {
        Minecraft mc = Minecraft.getInstance();
        Level level = p.level();
        boolean self = p == mc.player;
        Body b = BODIES.get(p.getUUID());
        // The bench this body works at: our own while seen in third person, else the stream's.
        BlockPos pos = null;
        if (self) {
            if (BenchClient.inView() && BenchCam.thirdPerson()) pos = BenchClient.pos;
        } else if (b != null && !b.gone && !b.snaps.isEmpty()) {
            pos = b.snaps.peekLast().pos();     // follows the stream
        }
        BenchHost host = pos == null ? null : BenchHost.at(level, pos);
        boolean valid = host != null
                && p.getUUID().equals(host.craft().operator())
                && p.isAlive() && !p.isSpectator() && !p.isPassenger() && !p.isSleeping()
                && !p.isFallFlying() && !p.isSwimming() && !SuitHides.inSuitUp(p)
                // within 8 blocks of the bench
                && p.distanceToSqr(host.benchFrame().origin()) < 8.0 * 8.0;
        // A player who is not valid and has nothing left to fade out gets no body created.
        if (!valid && (b == null || b.weight <= 0f)) {
            if (b != null) b.posed = false;
            return null;
        }
        if (b == null) { b = new Body(p.getUUID()); BODIES.put(p.getUUID(), b); }

        double now = BenchClient.now();
        // The frame step is capped at 0.1 s so a stall does not jump the blend. The first frame
        // assumes 16 ms.
        float dt = b.lastFrame == 0 ? 0.016f
                : (float) Mth.clamp((now - b.lastFrame) / 1000.0, 0.0, 0.1);
        b.lastFrame = now;
        // Weight rises to 1 over IN (0.65 s) while valid and falls to 0 over OUT (0.55 s)
        // otherwise.
        b.weight = Mth.clamp(b.weight + (valid ? dt / IN : -dt / OUT), 0f, 1f);
        // The body reaches full ease at weight 0.35 and full stance at 0.5. The arms begin at 0.35
        // and are fully in at weight 1.0.
        b.ease = BenchGeo.smooth(b.weight / HANG);
        b.stance = BenchGeo.smooth(b.weight / 0.5f);
        // The arms start working once the first share of the weight is in.
        b.work = BenchGeo.smooth((b.weight - HANG) / 0.65f);
        if (valid) {
            b.pos = pos;
            b.frame = host.benchFrame();
            b.kind = host.benchKind();
            b.auto = host.craft().auto();
        }
        // Frame is null until the body has been valid once. At zero weight the next appearance
        // starts fresh, with init cleared.
        if (b.frame == null || b.weight <= 0f) { b.posed = false; b.init = false; return null; }

        // While fading out, the last rig stays, so the pose freezes instead of reading a stream
        // that has stopped.
        if (valid) b.rig = self ? fromStepPlay() : playback(b, now);

        pose(b, p, host, partial, dt, now, self, level);
        b.posed = true;
        return b;
    }

    /** The pose, every frame: limb targets, stance, solve. {@link #update}
     *  only gathers state and decides validity. */
    private static void pose(Body b, AbstractClientPlayer p, BenchHost host, float partial,
                             float dt, double now, boolean self, Level level) {
        Work wk = new Work(b.frame);
        BenchBodySolver s = b.solver;
        BenchRig r = b.rig;
        StepType type = r.stepType();
        s.wall = wk.wall;
        s.kind = b.kind;
        s.hx = b.frame.halfX();
        s.hz = b.frame.halfZ();
        s.k = 0.05859375f * p.getScale();
        s.slim = p.getSkin().model() == PlayerSkin.Model.SLIM;
        // Worn armor or a suit gives the limbs a thicker layer.
        boolean worn = !p.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                || !p.getItemBySlot(EquipmentSlot.LEGS).isEmpty()
                || !p.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                || !p.getItemBySlot(EquipmentSlot.FEET).isEmpty()
                || ExoWorn.worn(p);
        s.layer = worn ? 1.25f : 0.25f;
        // 2 watches an automatic craft, 0 works a step, 1 has no step.
        s.mode = b.auto ? 2 : type != null && r.step >= 0
                ? 0 : 1;

        float[] tip = wk.renderToWork(r.tx, r.ty, r.tz);
        float[] left = wk.renderToWork(r.lx, r.ly, r.lz);

        CraftSession cs = host == null ? null : host.craft();
        BenchSet set = cs == null ? null : cs.set();
        // The step index is range-checked against the set, since a streamed rig may not match the
        // local session.
        BenchStep st = set != null && r.step >= 0 && r.step < set.steps.size() ? set.steps.get(r.step) : null;
        // Carrying needs the rig's step type to equal the set's step type, so a stream that is out
        // of step with the session poses no piece.
        boolean carry = r.carry >= 0 && st != null
                && (type == StepType.PLACE || type == StepType.INSERT) && st.type == type;
        float hang = 0f;
        if (carry) {
            BenchStep.Target t = st.target(r.carry);
            hang = BenchLooks.pieceTop(set.look, t);
            // Placing lowers the right hand; inserting brings both hands
            // together around the piece.
            if (type == StepType.PLACE) tip[1] -= 0.05f;
            else {
                tip[0] = (tip[0] + left[0]) * 0.5f; tip[1] -= 0.03f;
                tip[2] = (tip[2] + left[2]) * 0.5f - 0.01f;
                left[0] = tip[0] - 0.17f; left[1] = tip[1] + 0.02f; left[2] = tip[2] + 0.08f;
            }
        }

        // The remote body eases with a slower constant than the local one, on top of the stream
        // smoothing.
        float kt = BenchBodySolver.approach(dt, self ? 0.02f : 0.035f);
        // First frame: all smoothers start at the targets so nothing sweeps in from the origin.
        if (!b.init) {
            System.arraycopy(tip, 0, b.tipS, 0, 3);
            System.arraycopy(left, 0, b.leftS, 0, 3);
            System.arraycopy(tip, 0, b.lookS, 0, 3);
            System.arraycopy(tip, 0, b.lastTip, 0, 3);
            b.stillSince = now;
            b.standX = 0f;                           // first frame lands centered
        }
        for (int i = 0; i < 3; i++) {
            b.tipS[i] += (tip[i] - b.tipS[i]) * kt;
            b.leftS[i] += (left[i] - b.leftS[i]) * kt;
        }
        // Manhattan distance the raw tip moved. Moving more than 0.01 resets the still timer.
        float moved = Math.abs(tip[0] - b.lastTip[0]) + Math.abs(tip[1] - b.lastTip[1])
                + Math.abs(tip[2] - b.lastTip[2]);
        if (moved > 0.01f) {
            System.arraycopy(tip, 0, b.lastTip, 0, 3);
            b.stillSince = now;
        }
        // Idle ramps from 0 at 1.2 s of stillness to 1 at 2.0 s.
        float idle = (float) Mth.clamp((now - b.stillSince - 1200.0) / 800.0, 0.0, 1.0);
        b.idleT += dt;

        float[] look = new float[3];
        if (s.mode == 2) {
            System.arraycopy(watchPoint(level, b, wk), 0, look, 0, 3);
        } else if (type == StepType.POUR && r.stream) {
            float[] w = wk.renderToWork(r.sx, st == null ? 0f : st.height, r.sz);
            System.arraycopy(w, 0, look, 0, 3);
        } else {
            System.arraycopy(b.tipS, 0, look, 0, 3);
        }
        // The idle gaze wanders across 45% of the bench half-width and 0.12 in depth, at unrelated
        // rates so it does not repeat quickly.
        float wx = (float) Math.sin(b.idleT * 0.37) * s.hx * 0.45f;
        float wz = (float) Math.sin(b.idleT * 0.53) * 0.12f;
        look[0] = Mth.lerp(idle, look[0], wx);
        look[1] = Mth.lerp(idle, look[1], 0.03f);
        look[2] = Mth.lerp(idle, look[2], wz);
        // The gaze eases with its own constant; the first frame snaps.
        float kl = BenchBodySolver.approach(dt, 0.12f);
        // b.init is still false on the first frame here, so the gaze snaps then.
        for (int i = 0; i < 3; i++) b.lookS[i] = b.init ? b.lookS[i] + (look[i] - b.lookS[i]) * kl : look[i];

        // One breath every 1.9 s.
        float breath = (float) Math.sin(now / 1900.0 * Math.PI * 2.0);
        // Breathing and idle sway, faded in with the work.
        s.sway = (0.012f * breath + 0.03f * idle * (float) Math.sin(b.idleT * 0.8)) * b.work;

        // Player position in work space.
        double px = Mth.lerp(partial, p.xo, p.getX());
        double py = Mth.lerp(partial, p.yo, p.getY());
        double pz = Mth.lerp(partial, p.zo, p.getZ());
        float[] at = wk.toWork(new Vec3(px, py, pz));
        // Anything that changes the stand distance re-solves it.
        float layerKey = s.layer * 10f + s.hz + s.k * 100f + (wk.wall ? 50f : 0f)
                + b.kind * 1000f + Math.round(at[1] * 32f) * 100000f;
        // A negative standOff means it was never solved.
        if (b.standOff < 0f || b.standFor != layerKey) {
            s.fy = at[1];
            b.standOff = s.standOff();
            b.standFor = layerKey;
        }

        // Stand under the work, kept within the bench width.
        float sx = 0f;
        if (!wk.wall) {
            // On benches wider than 0.6 half-width, the body keeps 0.38 from each edge. Narrower
            // benches allow ±0.2.
            float lim = s.hx > 0.6f ? s.hx - 0.38f : 0.2f;
            // An automatic craft stands where the player is. Otherwise the stand point sits
            // between the hands, weighted 65% toward the right.
            float work = s.mode == 2 ? at[0]
                    : b.tipS[0] * 0.65f + b.leftS[0] * 0.35f;
            sx = Mth.clamp(work, -lim, Math.min(lim, s.standRight()));
        }
        b.standX += (sx - b.standX) * BenchBodySolver.approach(dt, b.init ? 0.6f : 0f);

        float out = BenchBodySolver.retreat(b.work);
        float sz = (wk.wall ? 0f : s.hz) + b.standOff + out;
        float ox = b.standX - at[0];
        float oz = sz - at[2];
        // If the stand point is more than STEP_MAX away, or the moved box would collide, the body
        // does not step at all.
        boolean far = Math.hypot(ox, oz) > STEP_MAX;
        if (!far) {
            Vec3 o = wk.toWorld(ox, 0f, oz).subtract(wk.toWorld(0f, 0f, 0f));
            // The box is shrunk by 0.04 so touching a wall does not count as blocked.
            far = !level.noCollision(p, p.getBoundingBox().move(o.x, 0, o.z).deflate(0.04));
        }
        if (far) { ox = 0f; oz = 0f; }
        // The stand offset grows with stance, so the step happens as the body fades in.
        float wantX = ox * b.stance, wantZ = oz * b.stance;
        float stepK = BenchBodySolver.approach(dt, 0.16f);
        float nx = b.offX + (wantX - b.offX) * stepK;
        float nz = b.offZ + (wantZ - b.offZ) * stepK;
        float mv = (float) Math.hypot(nx - b.offX, nz - b.offZ);
        // Stepping is capped at 2.2 blocks per second. At 60 fps that is about 0.037 per frame.
        float maxMv = 2.2f * dt;
        if (mv > maxMv && mv > 1e-6f) {
            nx = b.offX + (nx - b.offX) * maxMv / mv;
            nz = b.offZ + (nz - b.offZ) * maxMv / mv;
            mv = maxMv;
        }
        // The first frame snaps to the stand point, with no walk.
        if (!b.init) { nx = wantX; nz = wantZ; mv = 0f; }   // first frame snaps to the stand point
        b.offX = nx; b.offZ = nz;
        // Phase advances π per 0.3 block moved, one full stride per 0.6.
        b.walkPhase += (mv / 0.3f) * (float) Math.PI;
        float speed = dt > 0f ? mv / dt : 0f;
        // Walk amplitude reaches 1 at 1.3 blocks per second.
        b.walkAmp += (Mth.clamp(speed / 1.3f, 0f, 1f) - b.walkAmp) * BenchBodySolver.approach(dt, 0.08f);
        s.shuffle = b.walkAmp * 0.55f * (float) Math.sin(b.walkPhase);

        s.fx = at[0] + nx;
        s.fy = at[1];
        s.fz = at[2] + nz;

        // Turn the body to face the bench as the stance comes in.
        float own = Mth.rotLerp(partial, p.yBodyRotO, p.yBodyRot);
        // Yaw that faces the bench: the bench normal under the same forward convention as below,
        // where forward is (-sin, cos).
        float benchYaw = (float) Math.toDegrees(Math.atan2(wk.nx, -wk.nz));
        // The body turns the short way from its own yaw and fully faces the bench at full stance.
        b.yawRender = own + Mth.wrapDegrees(benchYaw - own) * b.stance;

        // Body forward in work space.
        double yr = Math.toRadians(b.yawRender);
        double fwx = -Math.sin(yr), fwz = Math.cos(yr);
        float fx = (float) (fwx * wk.rx + fwz * wk.rz);
        float fz = (float) (fwx * wk.nx + fwz * wk.nz);
        float fl = (float) Math.max(1e-4, Math.hypot(fx, fz));
        s.fwX = fx / fl;
        s.fwZ = fz / fl;

        s.tool = r.toolEnum();
        s.carry = carry;
        s.hang = hang;
        s.spool = r.spool;
        s.spin = r.spin;
        s.tilt = r.tilt;
        s.wrapFrac = r.wrap;
        s.swing = swing(b, r, self, now);
        System.arraycopy(b.tipS, 0, s.right, 0, 3);
        System.arraycopy(b.leftS, 0, s.left, 0, 3);
        System.arraycopy(b.lookS, 0, s.look, 0, 3);
        // The solver resets its internal state on a body's first frame.
        if (!b.init) s.reset();
        s.work = b.work;
        s.solve(dt);
        b.back = s.back;
        // Keep the solved pose for the model.
        b.rq.set(s.rArmQ);
        b.lq.set(s.lArmQ);
        System.arraycopy(s.head, 0, b.head, 0, 6);
        System.arraycopy(s.body, 0, b.body, 0, 6);
        System.arraycopy(s.rLeg, 0, b.rLeg, 0, 6);
        System.arraycopy(s.lLeg, 0, b.lLeg, 0, 6);
        armPart(b.rArm, s.rArm, b.rq);
        armPart(b.lArm, s.lArm, b.lq);

        // The shown tool shrinks out before it switches, then grows back.
        Tool want = s.mode == 0 ? s.tool : Tool.HAND;
        if (want != b.shownTool) {
            // The tool shrinks out over 0.12 s, switches at zero, then grows back over 0.15 s.
            b.toolGrow -= dt / 0.12f;
            if (b.toolGrow <= 0f) { b.toolGrow = 0f; b.shownTool = want; }
        } else {
            b.toolGrow = Math.min(1f, b.toolGrow + dt / 0.15f);
        }

        // The carried piece hangs below the hand's carry point.
        float[] end = new float[3];
        s.toWork(s.carryPoint(new org.joml.Vector3f()), end);
        int prevStep = b.carryStep, prevSlot = b.carrySlot;
        float[] prevCarry = b.carry;
        if (carry && s.mode == 0) {
            end[1] -= hang + 0.01f;
            b.carry = wk.workToRender(end);
            b.carryStep = r.step;
            b.carrySlot = r.carry;
        } else {
            b.carry = null; b.carryStep = -1; b.carrySlot = -1;
        }
        // When the piece leaves the hand, the last carried step, slot and position are kept for
        // the lay animation.
        if (prevCarry != null && b.carry == null) {   // the piece just left the hand
            b.laidStep = prevStep;
            b.laidSlot = prevSlot;
            b.laidFrom = prevCarry;                   // where the piece left the hand
            b.laidAt = now;
        }
        b.tip = wk.workToRender(s.tipW);
        // The lip point exists only for the flask, and the spool point only when a spool is shown.
        b.lip = s.tool == Tool.FLASK ? wk.workToRender(s.lipW) : null;
        b.spool = s.spool ? wk.workToRender(s.spoolW) : null;

        b.crouchFix = p.isCrouching();
        b.init = true;
    }

    private static void armPart(float[] out, float[] part, Quaternionf q) {
        out[0] = part[0]; out[1] = part[1]; out[2] = part[2];
        org.joml.Vector3f e = BenchBodySolver.euler(q, new org.joml.Vector3f());
        out[3] = e.x; out[4] = e.y; out[5] = e.z;
    }

    /**
     * Hammer swing: a blow after each strike, else a held ready pose.
     * Other tools get 1.
     */
    private static float swing(Body b, BenchRig r, boolean self, double now) {
        if (r.toolEnum() != Tool.HAMMER) return 1f;
        double at = self ? StepPlay.swingAt : b.swingAt;
        float ready = -0.18f + 0.04f * (float) Math.sin(now / 300.0);   // slight idle bob
        return at > 0.0 ? BenchBodySolver.blow((float) (now - at), ready) : ready;
    }

    /** Automatic crafts: look at the middle of the tool path, or the bench center. */
    private static float[] watchPoint(Level level, Body b, Work wk) {
        BenchCrafting.AutoStep a = b.pos == null ? null : BenchCrafting.autoStep(level, b.pos);
        if (a != null && !a.path().isEmpty()) {
            return wk.toWork(a.path().get(a.path().size() / 2));
        }
        return new float[]{0f, 0.05f, 0f};
    }

    // --- Apply. Shift the body into bench space, turn it, restore. ---

    /** entity id -> {x, y, z, bodyYaw, bodyYawO} applied this frame. */
    private static final Map<Integer, float[]> MOVED = new HashMap<>();

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPre(RenderPlayerEvent.Pre event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer p)) return;
        // Undo any turn left from an earlier Pre of this player that got no Post.
        restore(event.getEntity());
        Body b = update(p, event.getPartialTick());
        if (b == null || !b.posed) return;
        Work wk = new Work(b.frame);
        // Stand offset plus lean back, as a world-space shift.
        Vec3 o = wk.toWorld(b.offX, 0f, b.offZ + b.back)
                .subtract(wk.toWorld(0f, 0f, 0f));
        // Lift a crouching body back up while posed.
        float dy = b.crouchFix ? p.getScale() * 2f / 16f * b.ease : 0f;
        // This shift stays on the pose stack until onPost takes it back.
        event.getPoseStack().translate(o.x, dy, o.z);
        // The real body yaw is saved first so onPost or the tick backstop can put it back.
        MOVED.put(p.getId(), new float[]{(float) o.x, dy, (float) o.z, p.yBodyRot, p.yBodyRotO});
        // Restored in onPost.
        p.yBodyRot = b.yawRender;
        p.yBodyRotO = b.yawRender;
    }

    @SubscribeEvent
    public static void onPost(RenderPlayerEvent.Post event) {
        float[] m = MOVED.get(event.getEntity().getId());
        // Exactly the shift applied in onPre is reversed, so the pose stack ends balanced.
        if (m != null) event.getPoseStack().translate(-m[0], -m[1], -m[2]);
        restore(event.getEntity());
    }

    private static void restore(net.minecraft.world.entity.player.Player p) {
        float[] m = MOVED.remove(p.getId());
        if (m != null) { p.yBodyRot = m[3]; p.yBodyRotO = m[4]; }
    }

    /** Backstop: undo any body turn left over from a render that never posted. */
    @SubscribeEvent
    public static void onTickPre(ClientTickEvent.Pre event) {
        if (MOVED.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            // The keys are copied first because restore removes entries from MOVED.
            for (Integer id : MOVED.keySet().toArray(new Integer[0])) {
                if (mc.level.getEntity(id) instanceof net.minecraft.world.entity.player.Player p) restore(p);
            }
        }
        // Entries for entities no longer in the level are dropped without a restore.
        MOVED.clear();
    }

    // --- Read-ups: the model and the tool layer ask what they are holding
    // and where the tool is. ---

    static Body posed(net.minecraft.world.entity.LivingEntity entity) {
        if (!(entity instanceof net.minecraft.world.entity.player.Player)) return null;
        Body b = BODIES.get(entity.getUUID());
        // A body not posed within 250 ms is not applied.
        return b != null && b.posed && BenchClient.now() - b.lastFrame <= 250 ? b : null;
    }

    /** Writes the bench pose into the player model, blended by the body's ease. */
    public static void animate(net.minecraft.client.model.HumanoidModel<?> model,
                               net.minecraft.world.entity.LivingEntity entity) {
        Body b = posed(entity);
        if (b == null) return;
        float w = b.ease;
        part(model.head, b.head, w);
        model.hat.copyFrom(model.head);          // the hat follows the head
        part(model.body, b.body, w);
        arm(model.rightArm, b.rArm, w);
        arm(model.leftArm, b.lArm, w);
        part(model.rightLeg, b.rLeg, w);
        part(model.leftLeg, b.lLeg, w);
    }

    private static void part(net.minecraft.client.model.geom.ModelPart p, float[] v, float w) {
        p.x = Mth.lerp(w, p.x, v[0]);
        p.y = Mth.lerp(w, p.y, v[1]);
        p.z = Mth.lerp(w, p.z, v[2]);
        // Rotations blend by the shortest angle, so a turn across ±180 degrees does not spin the
        // long way.
        p.xRot += Mth.wrapDegrees((v[3] - p.xRot) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD * w;
        p.yRot += Mth.wrapDegrees((v[4] - p.yRot) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD * w;
        p.zRot += Mth.wrapDegrees((v[5] - p.zRot) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD * w;
    }

    /** Arms blend through quaternions to avoid euler flips; at full weight the solved angles are set directly. */
    private static void arm(net.minecraft.client.model.geom.ModelPart p, float[] v, float w) {
        p.x = Mth.lerp(w, p.x, v[0]);
        p.y = Mth.lerp(w, p.y, v[1]);
        p.z = Mth.lerp(w, p.z, v[2]);
        // At full weight the solved angles are set as they are, skipping the round trip.
        if (w >= 0.999f) {
            p.xRot = v[3]; p.yRot = v[4]; p.zRot = v[5];
            return;
        }
        // Both ends are built in ZYX order to match how the model applies its rotations.
        Quaternionf a = new Quaternionf().rotationZYX(p.zRot, p.yRot, p.xRot);
        Quaternionf c = new Quaternionf().rotationZYX(v[5], v[4], v[3]);
        org.joml.Vector3f e = BenchBodySolver.euler(a.slerp(c, w), new org.joml.Vector3f());
        p.xRot = e.x; p.yRot = e.y; p.zRot = e.z;
    }

    /** What the bench renderer borrows from a posed, working operator:
     *  the rig, the carried piece and the tool points. */
    static final class View {
        BenchRig rig;
        float[] carry, tip, lip, spool;
        int carryStep, carrySlot, laidStep, laidSlot;
        float[] laidFrom;
        double laidAt;
    }

    static View view(BlockPos pos, UUID operator) {
        if (operator == null) return null;
        Body b = BODIES.get(operator);
        // Only a fresh, working body at this bench.
        if (b == null || !b.posed || b.work < 0.5f
                || !pos.equals(b.pos) || BenchClient.now() - b.lastFrame > 250) return null;
        View v = new View();
        v.rig = b.rig;
        v.carry = b.carry; v.tip = b.tip; v.lip = b.lip; v.spool = b.spool;
        v.carryStep = b.carryStep; v.carrySlot = b.carrySlot;
        v.laidStep = b.laidStep; v.laidSlot = b.laidSlot;
        v.laidFrom = b.laidFrom; v.laidAt = b.laidAt;
        return v;
    }

    /** The tool the hand is showing. */
    static Tool shownTool(Body b) { return b.shownTool; }

    /** The body's solver. */
    static BenchBodySolver solver(Body b) { return b.solver; }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        BODIES.clear();
        MOVED.clear();
        sentPos = null;
        sentKey = null;
    }

    // --- Mod-bus plumbing in the same class. ---

    /** Registers the rig handler and the tool layer. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void clientSetup(net.neoforged.fml.event.lifecycle.FMLClientSetupEvent event) {
            // Rigs for other players reach onRig through this hook.
            BenchRigSync.clientRig = BenchBody::onRig;
        }

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            // The tool layer is added to every player skin renderer.
            for (net.minecraft.client.resources.PlayerSkin.Model skin : event.getSkins()) {
                if (event.getSkin(skin)
                        instanceof net.minecraft.client.renderer.entity.player.PlayerRenderer r) {
                    r.addLayer(new BenchToolLayer(r));
                }
            }
        }
    }
}
