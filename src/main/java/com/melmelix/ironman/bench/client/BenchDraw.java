/*
 * Draws a bench's crafting session every frame from the CraftSession held by a block-entity host.
 * render builds a per-frame Draw holding the session, step set, bench frame, current step index
 * and auto timing, then moves into the bench frame. Inside it runs an opaque pass (pieces, work
 * traces, first-person tool, items, set look), returns early in a shader shadow pass, and
 * otherwise runs an emissive pass (piece glow, heat, marks, finish ring, tool glow, particles) and
 * a translucent pass (holograms, reveal shells, arms). State kept between frames sits in static
 * maps keyed by the block position's long (last craft serial, reveal easing) and in static arm
 * alphas. Live input for the local operator is read from StepPlay's static fields, another
 * operator's from a BenchBody view, and an auto session's from its auto beat timing.
 */
package com.melmelix.ironman.bench.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.bench.BenchCrafting;
import com.melmelix.ironman.bench.BenchFrame;
import com.melmelix.ironman.bench.BenchHost;
import com.melmelix.ironman.bench.BenchSet;
import com.melmelix.ironman.bench.BenchStep;
import com.melmelix.ironman.bench.CraftSession;
import com.melmelix.ironman.bench.StepType;
import com.melmelix.ironman.bench.Tool;
import com.melmelix.ironman.bench.part.PartData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws a bench craft from its shared {@link CraftSession}: the laid pieces and the traces of the
 * work, the emissive marks and glows, the held tool and the operator's arms.
 */
public final class BenchDraw {
    /**
     * Static-only helper; nothing creates instances.
     */
    private BenchDraw() {}

    /** Untinted piece colour. */
    private static final float[] WHITE = { 1f, 1f, 1f, 1f };

    /** Last seen craft serial per bench, so a new beat can fire its effects once. */
    private static final java.util.Map<Long, Integer> SERIALS = new java.util.HashMap<>();

    /**
     * Supplies the carried position of an auto-crafted piece for a bench, or null when none is
     * known.
     */
    public static volatile java.util.function.BiFunction<net.minecraft.core.BlockPos, Float, net.minecraft.world.phys.Vec3> autoCarrier = (pos, partial) -> null;

    /** Eased arm alphas and the time they were last eased. */
    private static float alphaR = 1f;
    private static float alphaL = 1f;
    /**
     * Zero means the arms were never eased; hands then uses a 16 ms first step instead of the time
     * since the epoch of now.
     */
    private static double handAt;

    /** Fires the one-shot effects of a beat that arrived through the session. */
    private static void cue(Draw d, long key) {
        // Compares the session's serial with the one stored last frame for this bench, and fires
        // effects only when it changed.
        CraftSession s = d.s;
        // put stores the new serial and returns the old one; a first sighting returns null and
        // fires nothing, so a bench coming into view does not replay an old beat.
        Integer seen = SERIALS.put(key, s.serial());
        // An unchanged serial means no new beat; without a set there is no step to read the beat's
        // path from.
        if (seen == null || seen == s.serial() || d.set == null) return;
        // Own manual sessions cue their beats locally.
        if (d.mine && !s.auto()) return;
        // Other operators' beats are skipped while BenchClient.inView() holds.
        if (BenchClient.inView() && !d.mine) return;
        // The beat that arrived is identified by the session's last step and last beat.
        BenchStep st = d.set.step(s.lastStep());
        // A missing step or a negative beat index gives nothing to place effects at.
        if (st == null || s.lastBeat() < 0) return;
        if (s.beatMillis(s.lastStep(), s.lastBeat()) > 400f) return; // stale beats get no effect
        // Tags the effects with this bench's key; render keeps stepping and drawing particles for
        // other benches only while BenchFx.on(key) holds.
        BenchFx.at(key);
        // The last two entries of the beat path are its end point in bench x and z, where every
        // effect of this beat is spawned.
        float[] p = st.beatPath(s.lastBeat(), d.kind);
        float x = p[p.length - 2];
        float z = p[p.length - 1];
        // Effects sit just above the step's working height so they are not buried in the surface.
        float y = st.height + 0.012f;
        // Each step type gets its own mix of sparks, flash, smoke or dust; any type not listed
        // gets a small pale flash.
        switch (st.type) {
            case HAMMER -> { BenchFx.sparks(x, y, z, 10, 0xFFD27A, 1f); BenchFx.flash(x, y, z, 0.08f, 0xFFE6B0); }
            case WELD -> { BenchFx.sparks(x, y, z, 8, 0xBFE2FF, 1f); BenchFx.flash(x, y, z, 0.06f, 0xFFC890); }
            case SOLDER -> BenchFx.smoke(x, y, z, 1f);
            case INSERT -> { BenchFx.flash(x, y, z, 0.16f, 0xBFE8FF); BenchFx.sparks(x, y, z, 8, 0xBFE8FF, 0.8f); }
            case PLACE -> BenchFx.dust(x, y, z, 4);
            default -> BenchFx.flash(x, y, z, 0.05f, 0xE8F4FF);
        }
    }

    /**
     * Renders the bench's craft in the bench frame. Returns true while the session is not idle.
     */
    public static boolean render(BenchHost host, float partialTick, PoseStack pose, MultiBufferSource buffers,
                                 int light) {
        // Only block entities that sit in a level can be drawn; anything else reports not busy,
        // like an idle session.
        if (!(host instanceof BlockEntity be) || be.getLevel() == null) return false;
        CraftSession s = host.craft();
        BlockPos bp = be.getBlockPos();
        // The local player's own bench keeps drawing even when idle, so the operator still sees it
        // between steps.
        boolean mine = BenchClient.operating(bp);
        if (s.idle() && !mine) {
            // Forgetting the serial here lets cue treat the next session's first beat as a fresh
            // sighting rather than a change.
            SERIALS.remove(bp.asLong());
            return false;
        }

        BenchFrame f = host.benchFrame();
        BenchSet set = s.set();
        Draw d = new Draw();
        d.host = host; d.s = s; d.set = set; d.f = f;
        d.mine = mine;
        // The light passed in is raised to the brightest of the block above and the point above
        // the surface, so the pieces on top are not darkened by the bench's own block.
        light = topLight(be, f, light);
        d.light = light;
        d.now = BenchClient.now();
        d.kind = host.benchKind();
        // cur is -1 without a set, and steps.size() once finished, so every loop bounded by si <=
        // cur includes all steps and beatProgress reports every beat as done; e.g. a finished
        // four-step set gives cur 4.
        d.cur = set == null ? -1 : (s.finished() ? set.steps.size() : s.step());
        // The era picks the atlas and piece styles; a missing "tier" key gives tier 2.
        d.era = PartData.era(s.ctx().contains("tier") ? s.ctx().getInt("tier") : 2);
        // Fraction of the current auto beat elapsed in game ticks, clamped to [0,1]; e.g. start
        // tick 100, game time 105, partial 0.5 and 20 auto ticks give 5.5 / 20 = 0.275.
        // Math.max(1, ...) keeps zero auto ticks from dividing by zero, and -1 marks no auto beat.
        d.autoFrac = s.auto() && s.autoBeat() >= 0
                ? Mth.clamp((be.getLevel().getGameTime() - s.autoStart() + partialTick) / Math.max(1, s.autoTicks()), 0f, 1f) : -1f;

        // Context handed to the set's look and piece drawers.
        d.ctx = new BenchLooks.LookCtx();
        // The look context must exist before reveal runs, because reveal writes openNow and
        // liftNow into it.
        d.ctx.host = host; d.ctx.session = s; d.ctx.set = set;
        d.ctx.pose = pose; d.ctx.buffers = buffers; d.ctx.light = light;
        d.ctx.time = d.now; d.ctx.era = d.era; d.ctx.kind = d.kind;
        // reveal must run before any drawing, since ghosted, lifted and shells read the open, lift
        // and opener values it sets.
        d.reveal(bp.asLong());
        // Look drawers get beat progress through the same rules as the built-in drawing, so both
        // agree on which beats are done.
        d.ctx.progress = (si, b) -> d.beatProgress(si, b);
        // The tool tip is copied from the local play state for every bench, not only the own one.
        d.ctx.tipX = StepPlay.tip[0]; d.ctx.tipY = StepPlay.tip[1]; d.ctx.tipZ = StepPlay.tip[2];
        // Look drawers are told the work is live only for the local operator's manual session
        // while the tool is lit or a stream runs.
        d.ctx.working = mine && !s.auto() && (StepPlay.lit || StepPlay.streaming);

        if (mine && set != null) BenchPick.audit(set, d.kind);

        // A carried position is asked for only in auto sessions; manual sessions leave it null.
        d.carried = s.auto() ? autoCarrier.apply(bp, partialTick) : null;
        // Another operator's body view is needed only in manual sessions, and for the own bench
        // only in third person, where the local hands are not drawn.
        d.body = !s.auto() && (!mine || BenchCam.thirdPerson()) ? BenchBody.view(bp, s.operator()) : null;
        // With arms fitted the auto piece stays at its wait spot instead of hopping, see
        // piecePose.
        d.armsFitted = s.auto() && BenchCrafting.arms.canAuto(be.getLevel(), bp);
        boolean shadow = ShaderCompat.shadowPass();
        long key = bp.asLong();
        // cue is skipped in the shadow pass; since it consumes the serial, running it there would
        // spend the beat's one-shot effects in a pass that returns before particles are drawn.
        if (!shadow) cue(d, key);

        // Every path out of the block below, including the shadow-pass return, pops this pose in
        // the finally block, so the caller's stack stays balanced.
        pose.pushPose();
        try {
            // Move from the block origin into the bench frame.
            pose.translate(f.origin().x - bp.getX(), f.origin().y - bp.getY(), f.origin().z - bp.getZ());
            // Yaw is applied before tilt, so the tilt turns about the bench's own X axis after it
            // has been yawed.
            pose.mulPose(Axis.YP.rotationDegrees(f.yaw()));
            if (f.tilt() != 0f) pose.mulPose(Axis.XP.rotationDegrees(f.tilt()));

            // Opaque pass: pieces, residue, the held tool, items and the set's look.
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(BenchModels.atlas(d.era)));
            // Pass 0 draws the solid modelled pieces; residue draws the pins, beads, screws, wires
            // and liquid left by earlier beats.
            if (set != null) {
                d.pieces(vc, pose, 0);
                d.residue(vc, pose);
            }
            // The held tool and arms are drawn only for the local operator of a manual session in
            // first person and never in the shadow pass.
            boolean hands = mine && !shadow && !s.auto() && !BenchCam.thirdPerson();
            if (hands) d.tools(vc, pose, 0);
            if (set != null) {
                d.items(pose, buffers, be);
                // A set whose look name has no registered look simply gets no extra drawing.
                BenchLooks.BenchLook look = BenchLooks.get(set.look);
                if (look != null) look.draw(d.ctx);
            }

            // The shadow pass returns the same busy flag as a full render.
            if (shadow) {
                // Shader shadow pass: only the opaque geometry above.
                return !s.idle();
            }

            // Camera right/up in the bench frame, for sprites facing the viewer.
            Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
            // The camera's left vector is negated to give right, and both are turned into
            // bench-frame directions so sprites built from them face the viewer after the frame's
            // rotation.
            Vector3f left = cam.getLeftVector();
            Vector3f up = cam.getUpVector();
            Vec3 r = f.dirToLocal(new Vec3(-left.x(), -left.y(), -left.z()));
            Vec3 u = f.dirToLocal(new Vec3(up.x(), up.y(), up.z()));
            d.right = new float[] { (float) r.x, (float) r.y, (float) r.z };
            d.up = new float[] { (float) u.x, (float) u.y, (float) u.z };

            // Emissive pass: glowing pieces, heat, target marks, the finish glow and tool glow.
            VertexConsumer glow = buffers.getBuffer(RenderType.eyes(BenchModels.atlas(d.era)));
            // Pass 2 adds glow on laid pieces, and heat adds the glow over hot weld and solder
            // beads.
            if (set != null) {
                d.pieces(glow, pose, 2);
                d.heat(glow, pose);
                // Frames and marks read the local StepPlay state, so they are drawn only for the
                // own active manual session.
                if (mine && s.active() && !s.auto()) { d.frames(glow, pose); d.marks(glow, pose); }
                if (s.finished()) d.finishedGlow(glow, pose);
            }
            // Tool glow uses the same visibility rule as the solid tool above.
            if (hands) d.tools(glow, pose, 1);

            // Particles: always for the own bench, otherwise while effects remain.
            if (mine) BenchFx.at(key);
            // Particles are stepped and drawn after the glow buffer is ready, using the
            // camera-facing right and up vectors.
            if (mine || BenchFx.on(key)) {
                BenchFx.step();
                BenchFx.draw(glow, pose.last(), d.right, d.up);
            }

            // Translucent details: holograms, reveal shells and the arms.
            if (mine && set != null && s.active() && !s.auto()) d.holograms(pose, buffers);
            // Shells are drawn for every viewer, since the reveal state does not depend on who is
            // watching.
            if (set != null) d.shells(pose, buffers, be);
            if (hands) d.hands(pose, buffers);
        } finally {
            pose.popPose();
        }
        // True while the session is not idle, so the caller can keep the bench rendering.
        return !s.idle();
    }

    /**
     * The brightest of the given light, the light above the bench surface and the light of the
     * block above, per channel.
     */
    private static int topLight(BlockEntity be, BenchFrame f, int light) {
        // Any runtime failure while sampling light falls back to the light passed in.
        try {
            // A point 0.35 above the bench-frame origin, converted to world space, samples the
            // light just over the work surface.
            Vec3 o = f.toWorld(0.0, 0.35, 0.0);
            int above = net.minecraft.client.renderer.LevelRenderer.getLightColor(
                    be.getLevel(), net.minecraft.core.BlockPos.containing(o.x, o.y, o.z));
            int over = net.minecraft.client.renderer.LevelRenderer.getLightColor(be.getLevel(), be.getBlockPos().above());
            // Packed light keeps block light in the low 16 bits and sky light in the high 16; each
            // channel takes its maximum, e.g. light 0x00F00050 and above 0x00A000A0 give block
            // 0xA0, sky 0xF0 and 0x00F000A0.
            int block = Math.max(Math.max(light & 0xffff, above & 0xffff), over & 0xffff);
            int sky = Math.max(Math.max((light >> 16) & 0xffff, (above >> 16) & 0xffff), (over >> 16) & 0xffff);
            return (sky << 16) | block;
        } catch (RuntimeException ex) {
            return light;
        }
    }

    /** Per-bench reveal state: eased open, eased lift, last frame time. */
    private static final java.util.Map<Long, double[]> REVEAL = new java.util.HashMap<>();

    /** Per-frame render state shared by the helpers. */
    private static final class Draw {
        BenchHost host;
        CraftSession s;
        BenchSet set;
        BenchFrame f;
        BenchLooks.LookCtx ctx;
        boolean mine;
        int light;
        int kind;
        /**
         * Index of the current step as set in render: -1 without a set, steps.size() once
         * finished.
         */
        int cur;
        /**
         * Era index taken from the session's tier; it picks the texture atlas for every pass.
         */
        int era;
        /**
         * Frame time from BenchClient.now(); helpers treat differences in it as milliseconds, e.g.
         * reveal divides by 1000 to get seconds.
         */
        double now;
        /** Progress of the current auto beat, or -1. */
        float autoFrac;
        /** Supplied carried position of the auto piece, or null. */
        net.minecraft.world.phys.Vec3 carried;
        /** Auto arms are fitted, so the auto piece stays at its wait spot. */
        boolean armsFitted;
        /** Camera right/up in the bench frame, so sprites face the viewer. */
        float[] right = { 1f, 0f, 0f };
        /**
         * Defaults keep sprites valid for the opaque pass, which runs before render sets the
         * camera vectors.
         */
        float[] up = { 0f, 1f, 0f };
        /** Eased reveal amount in [0,1]; 0 draws no shells. */
        float open;
        /**
         * Eased lift in blocks added to revealed laid pieces; 0 means no lift.
         */
        float lift;
        /** The step doing the reveal: the current opening step, else the one just before. */
        BenchStep opener;
        /** Another operator's body view, or null. */
        BenchBody.View body;

        /** Eases the reveal amounts toward what the current step wants. */
        void reveal(long key) {
            // Only an active session with cur inside the set has a step; a finished session (cur
            // equal to the size) or an idle one gives null and eases the reveal closed.
            BenchStep st = set != null && cur >= 0 && cur < set.steps.size() && s.active()
                    ? set.steps.get(cur) : null;
            // Each bench keeps {open, lift, last time}; a new entry starts closed with time 0.
            double[] r = REVEAL.computeIfAbsent(key, k -> new double[] { 0, 0, 0 });
            // The first frame uses 16 ms; later frames use the elapsed seconds clamped to [0,
            // 0.1], so a bench unseen for two seconds moves only one 0.1 s step on return.
            float dt = r[2] == 0 ? 0.016f : (float) Math.max(0, Math.min(0.1, (now - r[2]) / 1000.0));
            r[2] = now;
            boolean want = st != null && st.opens;
            // Opening eases with 0.12 and closing with 0.16 passed to BenchGeo.approach, giving
            // the fraction of the remaining distance to cover this frame.
            float k = BenchGeo.approach(dt, want ? 0.12f : 0.16f);
            // Moves open a fraction k toward 1 or 0; e.g. open 0.5 toward 1 with k 0.2 gives 0.6.
            r[0] += ((want ? 1.0 : 0.0) - r[0]) * k;
            // Lift eases toward the step's liftBy only when the step lists lifts, otherwise back
            // to 0.
            r[1] += ((st != null && !st.lifts.isEmpty() ? st.liftBy : 0.0) - r[1]) * k;
            open = r[0] < 0.003 ? 0f : (float) r[0]; // snap to rest
            lift = r[1] < 0.0005 ? 0f : (float) r[1];
            // The opener is the current step if it opens, else the previous step if it opened, so
            // shells stay tied to it while they close after the set moves on.
            if (st != null && st.opens) opener = st;
            else {
                BenchStep prev = set != null && cur - 1 >= 0 && cur - 1 < set.steps.size()
                        ? set.steps.get(cur - 1) : null;
                opener = prev != null && prev.opens ? prev : null;
            }
            // Look drawers read the same eased amounts.
            ctx.openNow = open;
            ctx.liftNow = lift;
        }

        /** Whether the laid pieces of step si are drawn as shells. */
        boolean ghosted(int si) {
            // Step si becomes a shell only while the reveal is open and the opener, placed later
            // in the set, reveals it; e.g. an opener at index 3 that reveals step 1 turns step 1
            // into shells, and index 3 itself never qualifies since 3 > 3 fails.
            return open > 0 && opener != null && opener.reveals(true, si)
                    && set.steps.indexOf(opener) > si;
        }

        /** The lift applied to the laid pieces of step si. */
        float lifted(int si) {
            // Same rule as ghosted but asks reveals(false, si), so the set of lifted steps can
            // differ from the set of ghosted ones.
            return lift > 0 && opener != null && opener.reveals(false, si)
                    && set.steps.indexOf(opener) > si ? lift : 0f;
        }

        /** Shell alpha, fading as the reveal opens. */
        float shellAlpha() {
            // Linear blend from 1 at a smoothed open of 0 to 0.24 at a smoothed open of 1.
            return Mth.lerp(BenchGeo.smooth(open), 1f, 0.24f);
        }

        /** True when a later, reached step consumes step si. */
        boolean consumed(int si) {
            // Only steps after si that have been reached count, so a consuming step still ahead
            // leaves the pieces drawn; once finished, cur covers every step.
            for (int j = si + 1; j < set.steps.size() && j <= cur; j++)
                if (set.steps.get(j).consumes.contains(si)) return true;
            return false;
        }

        /** Whether beat b of step si is done; the own manual step asks the local play state. */
        boolean done(int si, int b) {
            // The local operator's current manual step is answered by StepPlay.done; every other
            // case asks the session.
            return si == cur && mine && !s.auto() ? StepPlay.done(s, b) : s.beatDone(si, b);
        }

        /** Progress of one beat from the session, auto progress, the local play or the body view. */
        float beatProgress(int si, int b) {
            // Earlier steps and beats the session marks done are full before any other rule,
            // including auto and local play.
            if (si < cur || s.beatDone(si, b)) return 1f;
            if (si > cur) return 0f;
            // In auto only the running beat has partial progress; other undone beats read 0.
            if (s.auto()) return b == s.autoBeat() && autoFrac >= 0f ? autoFrac : 0f;
            // Local progress comes from StepPlay.prog, which is not capped here; callers cap it
            // where needed, as the POUR fill does.
            if (mine) return StepPlay.done(s, b) ? 1f : StepPlay.prog[b];
            // Another operator's progress applies only when their rig is on this step and beat.
            return body != null && body.rig.step == si && body.rig.progBeat == b ? body.rig.prog : 0f;
        }

        /**
         * Where a piece sits: {x, y, z, rot, state}, state 0 hidden, 1 waiting, 2 carried, 3 laid.
         */
        float[] piecePose(int si, int k, BenchStep st, BenchStep.Target t) {
            // Before any other case, a piece that another operator's body view carries in this
            // step and slot is returned in the carried state at their carry point.
            boolean insert = st.type == StepType.INSERT;
            // Another operator carrying this piece.
            if (body != null && !s.auto() && si == cur && body.carry != null
                    && body.carryStep == si && body.carrySlot == k)
                return new float[] { body.carry[0], body.carry[1], body.carry[2], t.rot, 2f };
            // Pieces of earlier steps that were never laid, and all pieces of later steps, are
            // hidden with an all-zero pose.
            boolean laid = done(si, k);
            if (si < cur && !laid || si > cur) return new float[] { 0, 0, 0, 0, 0 };
            // A laid piece starts at its target on the step's height plus its own lift.
            if (laid) {
                // Laid, moved along by any joins of later steps.
                float x = t.x, y = st.height + t.lift, z = t.z, rot = t.rot;
                // Each join is {step, x, y, z, rot}; its step's eased progress blends the pose
                // toward the join's target, and several joins apply in order, each starting from
                // the previous result.
                for (float[] j : t.joins) {
                    float e = BenchGeo.smooth(ctx.stepProgress((int) j[0]));
                    if (e <= 0f) continue;
                    x = Mth.lerp(e, x, j[1]); y = Mth.lerp(e, y, j[2]);
                    z = Mth.lerp(e, z, j[3]); rot = Mth.lerp(e, rot, j[4]);
                }
                // A short settle right after placing.
                float ms = s.beatMillis(si, k);
                // For the first 240 ms after the beat the piece is raised by 0.04 scaled by 1 -
                // back(ms/240); a negative beatMillis skips the settle.
                if (ms >= 0f && ms < 240f) y += 0.04f * (1f - BenchGeo.back(ms / 240f));
                // Never below the bench, plus any reveal lift.
                y = Math.max(0f, y) + lifted(si);
                // A piece just let go by another operator may still be gliding from its release
                // point.
                float[] g = glide(si, k, x, y, z);
                return new float[] { g[0], g[1], g[2], rot, 3f };
            }
            // Waiting: INSERT pieces wait at their second point, others at their wait spot.
            float[] w = insert ? new float[] { t.x2, t.z2 } : st.waitAt(k, kind);
            // The local operator's piece in hand, or quick-selected, follows StepPlay.carriedAt
            // instead of waiting.
            if (mine && !s.auto() && StepPlay.type == st.type
                    && (StepPlay.carrying == k || StepPlay.quick == k)) {
                float[] c = StepPlay.carriedAt();
                return new float[] { c[0], c[1], c[2], t.rot, 2f };
            }
            // In auto, only the running beat's piece moves; the others stay at their wait spots
            // below.
            if (s.auto() && k == s.autoBeat() && autoFrac >= 0f) {
                if (carried != null) {
                    // The supplied carried position is in world space and is converted into the
                    // bench frame.
                    net.minecraft.world.phys.Vec3 c = f.toLocal(carried);
                    return new float[] { (float) c.x, (float) c.y, (float) c.z, t.rot, 2f };
                }
                // With arms fitted the piece waits flat at y 0; INSERT pieces keep rotation 0
                // there.
                if (armsFitted)
                    return new float[] { w[0], 0f, w[1], insert ? 0f : t.rot, 1f };
                // No carrier known: the piece hops from its wait spot onto its target.
                float e = BenchGeo.smooth(autoFrac);
                // The hop blends x and z from the wait spot to the target, and y from 0 to the
                // target height plus an arc of 0.12 * sin(e*pi); at e = 0.5 y is half the target
                // height plus 0.12.
                return new float[] { Mth.lerp(e, w[0], t.x),
                        Mth.lerp(e, 0f, st.height + t.lift) + 0.12f * Mth.sin(e * (float) Math.PI),
                        Mth.lerp(e, w[1], t.z), t.rot, 2f };
            }
            // A piece the local operator hovers with nothing in hand bobs between 0.008 and 0.016
            // above the bench.
            float lift = mine && StepPlay.type == st.type && StepPlay.hover == k
                    && StepPlay.carrying < 0 ? 0.012f + 0.004f * Mth.sin((float) (now / 160.0)) : 0f;
            float[] g = glide(si, k, w[0], lift, w[1]);
            // INSERT pieces wait unrotated; other pieces keep their target rotation.
            return new float[] { g[0], g[1], g[2], insert ? 0f : t.rot, 1f };
        }

        /** Blends a piece just let go in the body view from its release point to (x, y, z). */
        private float[] glide(int si, int k, float x, float y, float z) {
            // Only the piece that the body view records as just released in this step and slot
            // glides.
            if (body == null || body.laidFrom == null || body.laidStep != si || body.laidSlot != k)
                return new float[] { x, y, z };
            // The glide lasts 200 ms from laidAt; e.g. 100 ms gives 0.5 before smoothing, and
            // anything outside [0,1) leaves the pose as given.
            float e = (float) ((now - body.laidAt) / 200.0);
            if (e >= 1f || e < 0f) return new float[] { x, y, z };
            e = BenchGeo.smooth(e);
            return new float[] { Mth.lerp(e, body.laidFrom[0], x), Mth.lerp(e, body.laidFrom[1], y),
                    Mth.lerp(e, body.laidFrom[2], z) };
        }

        /** Modelled PLACE and INSERT pieces. Pass 0 solid, 1 hologram slots, 2 glow, 3 shells. */
        void pieces(VertexConsumer vc, PoseStack pose, int pass) {
            // Steps after the current one have nothing on the bench yet.
            for (int si = 0; si < set.steps.size() && si <= cur; si++) {
                BenchStep st = set.steps.get(si);
                // Only PLACE and INSERT steps carry pieces.
                if (st.type != StepType.PLACE && st.type != StepType.INSERT) continue;
                if (consumed(si)) continue;
                boolean shell = ghosted(si);
                for (int k = 0; k < st.targets.size(); k++) {
                    BenchStep.Target t = st.targets.get(k);
                    // Slots without a piece or without a model, and those with an active override,
                    // are left to items().
                    BenchModels.Piece model = t.piece == null ? null
                            : BenchModels.piece(set.look, t.piece);
                    if (model == null || over(t) != null) continue; // drawn by items()
                    // Each slot gets its own depth bias from si * 7 + k, so touching pieces do not
                    // flicker against each other.
                    float bias = BenchGeo.pieceBias(si * 7 + k); // depth bias
                    if (pass == 1) { // hologram: the unfilled slots of the current step
                        // Hologram slots are drawn at the target pose at full brightness, whatever
                        // piecePose would give.
                        if (si == cur && !done(si, k))
                            at(vc, pose, model, t.x, st.height + t.lift, t.z, t.rot, 0,
                                    WHITE, 0xF000F0, false, bias + 0.0011f);
                        continue;
                    }
                    float[] p = piecePose(si, k, st, t);
                    // State 0 means hidden.
                    if (p[4] == 0f) continue;
                    // Only laid pieces go into shells; carried and waiting pieces of a revealed
                    // step still draw normally.
                    boolean inShell = shell && p[4] == 3f;
                    if (pass == 3) { // shells
                        if (inShell)
                            at(vc, pose, model, p[0], p[1], p[2], p[3], 0, WHITE, light, false, bias);
                        continue;
                    }
                    if (inShell) continue; // drawn by shells()
                    if (pass == 0) {
                        at(vc, pose, model, p[0], p[1], p[2], p[3], 0, WHITE, light, false, bias);
                    } else if (p[4] == 3f) { // glow on laid pieces
                        // The glow tint pulses between 0.4 and 1.0 with a phase of 1.7 per slot;
                        // with LowPerf on it stays at 0.8.
                        float k2 = LowPerf.on() ? 0.8f : 0.7f + 0.3f * Mth.sin((float) (now / 420.0) + k * 1.7f);
                        at(vc, pose, model, p[0], p[1], p[2], p[3], 1, new float[] { k2, k2, k2, 1f },
                                0xF000F0, true, bias + 0.0006f); // biased above the solid piece
                    }
                }
            }
        }

        /** The piece's override, if it is active. */
        BenchLooks.PieceOverride over(BenchStep.Target t) {
            // An override that exists but is not active for this frame's context counts as none.
            BenchLooks.PieceOverride o = t.piece == null ? null : BenchLooks.override(set.look, t.piece);
            return o != null && o.active(ctx) ? o : null;
        }

        /**
         * Translucent holograms of the current PLACE or INSERT step's unfilled slots, brighter while
         * a piece for them is in hand.
         */
        void holograms(PoseStack pose, MultiBufferSource buffers) {
            // A finished session has cur equal to the size and draws no holograms.
            if (cur < 0 || cur >= set.steps.size()) return;
            BenchStep st = set.steps.get(cur);
            if (st.type != StepType.PLACE && st.type != StepType.INSERT) return;
            // any is whether a piece slot is still open; aim is whether the local player holds or
            // quick-selects a piece for one of them.
            boolean any = false, aim = false;
            for (int k = 0; k < st.targets.size(); k++) {
                BenchStep.Target t = st.targets.get(k);
                if (t.piece == null || done(cur, k)) continue;
                any = true;
                aim |= StepPlay.type == st.type && (StepPlay.carrying == k || StepPlay.quick == k);
            }
            if (!any) return;
            // Base alpha is 0.30, or 0.42 while aiming, plus a 0.06 pulse.
            float a = (aim ? 0.42f : 0.30f) + 0.06f * Mth.sin((float) (now / 260.0));
            // The real buffers are kept so they can be put back after drawing into the capture.
            MultiBufferSource real = ctx.buffers;
            // BenchGhost.hologram supplies a capture source; everything drawn into it here becomes
            // part of the hologram.
            BenchGhost.hologram(buffers, a, capture -> {
                // Pass 1 draws the modelled unfilled slots.
                pieces(capture.getBuffer(RenderType.entityCutoutNoCull(BenchModels.atlas(era))), pose, 1);
                this.ctx.buffers = capture; // drawer-made pieces draw into the hologram too
                // The loop index lives outside the try so the finally block can follow it; the
                // loop runs over every target.
                int k = 0;
                try {
                    for (; k < st.targets.size(); k++) {
                        BenchStep.Target t = st.targets.get(k);
                        if (t.piece == null || done(cur, k)) continue;
                        BenchLooks.PieceOverride o = over(t);
                        // A look drawer is used only when there is neither an active override nor
                        // a model for the piece.
                        BenchLooks.PieceDrawer drawer = o == null && BenchModels.piece(set.look, t.piece) == null
                                ? BenchLooks.piece(set.look, t.piece) : null;
                        // State 4 is passed to overrides and drawers for hologram slots, beside
                        // the 1 to 3 states from piecePose.
                        this.ctx.pieceStep = cur; this.ctx.pieceSlot = k;
                        if (o != null) o.draw(this.ctx, t.x, st.height + t.lift, t.z, t.rot, 4);
                        else if (drawer != null) drawer.draw(this.ctx, t.x, st.height + t.lift, t.z, t.rot, 4);
                    }
                } finally {
                    // Restored in finally so that later drawers in this frame write to the real
                    // buffers even if one throws.
                    this.ctx.buffers = real;
                    this.ctx.pieceSlot = -1;
                    this.ctx.pieceStep = -1;
                }
            });
        }

        /** Laid pieces hidden by a reveal, drawn as translucent shells. */
        void shells(PoseStack pose, MultiBufferSource buffers, BlockEntity be) {
            // Nothing is drawn while the reveal is closed or no opener is known.
            if (open <= 0f || opener == null) return;
            boolean any = false;
            // Checks first that at least one reached, unconsumed piece step is ghosted, so no
            // ghost draw is opened for nothing.
            for (int si = 0; si < set.steps.size() && si <= cur; si++) {
                BenchStep st = set.steps.get(si);
                any |= (st.type == StepType.PLACE || st.type == StepType.INSERT)
                        && !consumed(si) && ghosted(si);
            }
            if (!any) return;
            MultiBufferSource real = ctx.buffers;
            // Shells are tinted pale blue and fade with shellAlpha as the reveal opens.
            BenchGhost.draw(buffers, 0xE6F4FF, shellAlpha(), false, capture -> {
                // Pass 3 draws only laid pieces of ghosted steps.
                pieces(capture.getBuffer(RenderType.entityCutoutNoCull(BenchModels.atlas(era))), pose, 3);
                ctx.buffers = capture;
                try {
                    // Item and drawer-made pieces inside shells are drawn into the capture as
                    // well.
                    items(pose, capture, be, true);
                } finally {
                    ctx.buffers = real;
                }
            });
        }

        /**
         * Draws one model at (x, y, z) turned rot degrees about Y; which picks the model layer (0
         * solid, 1 glow), both and bias are passed through to BenchGeo.piece, and the finally
         * block keeps the pose stack balanced.
         */
        private static void at(VertexConsumer vc, PoseStack pose, BenchModels.Piece model, float x, float y, float z,
                           float rot, int which, float[] colour, int light, boolean both, float bias) {
            pose.pushPose();
            try {
                pose.translate(x, y, z);
                if (rot != 0f) pose.mulPose(Axis.YP.rotationDegrees(rot));
                BenchGeo.piece(vc, pose.last(), model, which, colour, light, both, bias);
            } finally { pose.popPose(); }
        }

        /** Item pieces, drawer-made pieces and the waiting POUR flasks. */
        void items(PoseStack pose, MultiBufferSource buffers, BlockEntity be) {
            // The normal pass draws every visible piece not inside a shell.
            items(pose, buffers, be, false);
        }

        /**
         * As above; with shellPass only the pieces inside shells are drawn, otherwise only the
         * others.
         */
        void items(PoseStack pose, MultiBufferSource buffers, BlockEntity be, boolean shellPass) {
            for (int si = 0; si < set.steps.size() && si <= cur; si++) {
                BenchStep st = set.steps.get(si);
                // A step's pieces count as in a shell only for PLACE and INSERT steps that ghosted
                // reports.
                boolean shell = (st.type == StepType.PLACE || st.type == StepType.INSERT) && ghosted(si);
                // The current POUR's flasks wait on the bench, except the one in hand.
                if (st.type == StepType.POUR && si == cur && !shellPass) {
                    // The current POUR's flasks are drawn only outside the shell pass, so each
                    // appears once per frame.
                    for (int i = 0; i < st.sources.size(); i++) {
                        // A flask is skipped while it is in hand, locally by StepPlay.flask or for
                        // another operator by their rig's flask while their rig is on a POUR step.
                        if ((mine && StepPlay.flask == i) || (!mine && body != null
                                && body.rig.flask == i && body.rig.type == StepType.POUR.ordinal()))
                            continue; // in hand
                        // Flask wait spots follow the target slots, so flask i uses wait index
                        // targets.size() + i; e.g. with three cups flask 0 waits at index 3.
                        float[] w = st.waitAt(st.targets.size() + i, kind);
                        // Each flask is a single copy with seed i.
                        item(pose, buffers, be, st.sources.get(i).shown(), w[0], 0f, w[1], 0f, 1, i);
                    }
                }
                if (st.type != StepType.PLACE && st.type != StepType.INSERT) continue;
                // A later reached step that consumes this one hides all its pieces.
                if (consumed(si)) continue; // consumed by a later step
                for (int k = 0; k < st.targets.size(); k++) {
                    BenchStep.Target t = st.targets.get(k);
                    // Targets without an icon are pieces drawn by an override or by the look's
                    // drawer.
                    if (t.icon.isEmpty()) {
                        // Pieces drawn by an override or by the look's drawer.
                        BenchLooks.PieceOverride o = over(t);
                        // As in holograms, a drawer is used only without an active override and
                        // without a model.
                        BenchLooks.PieceDrawer drawer = o == null && t.piece != null
                                && BenchModels.piece(set.look, t.piece) == null
                                ? BenchLooks.piece(set.look, t.piece) : null;
                        // Pieces with a model and no override were already drawn by pieces().
                        if (drawer == null && o == null) continue;
                        float[] p = piecePose(si, k, st, t);
                        // Visible pieces are drawn when their shell status matches the pass: the
                        // normal pass takes all but laid shell pieces, the shell pass only those.
                        if (p[4] != 0f && (shell && p[4] == 3f) == shellPass) {
                            // Tell the drawer which step and slot it draws.
                            this.ctx.pieceStep = si; this.ctx.pieceSlot = k;
                            // The override or drawer gets the pose and the piecePose state (1
                            // waiting, 2 carried, 3 laid).
                            if (o != null) o.draw(this.ctx, p[0], p[1], p[2], p[3], (int) p[4]);
                            else drawer.draw(this.ctx, p[0], p[1], p[2], p[3], (int) p[4]);
                            // Slot markers are reset so later drawing is not tagged with this
                            // slot.
                            this.ctx.pieceSlot = -1; this.ctx.pieceStep = -1;
                        }
                        continue;
                    }
                    float[] p = piecePose(si, k, st, t);
                    if (p[4] != 0f && (shell && p[4] == 3f) == shellPass)
                        item(pose, buffers, be, t.icon, p[0], p[1], p[2], p[3], t.count, si * 64 + k);
                }
            }
        }

        /**
         * Draws up to six copies of an item stack as a small pile at (x, y, z), turned rot
         * degrees; block-like models stand upright, others lie flat.
         */
        private void item(PoseStack pose, MultiBufferSource buffers, BlockEntity be,
                  ItemStack stack, float x, float y, float z, float rot, int count, int seed) {
            // An empty stack draws nothing.
            if (stack.isEmpty()) return;
            // Copies are count clamped to 1..6, e.g. a count of 10 draws 6 and a count of 0 still
            // draws one.
            int n = Math.max(1, Math.min(6, count));
            // isGui3d decides between the upright block pile and the flat pile.
            boolean block = Minecraft.getInstance().getItemRenderer().getModel(stack, be.getLevel(), null, seed).isGui3d();
            for (int i = 0; i < n; i++) {
                pose.pushPose();
                try {
                    if (block) {
                        // Block items: a loose upright stack, each turned a little.
                        pose.translate(x + (i % 2) * 0.020f, y + 0.0605f + i * 0.121f, z - (i % 3) * 0.012f);
                        // Copy i sits 0.0605 + i * 0.121 above y, shifted by (i % 2) * 0.02 in x
                        // and -(i % 3) * 0.012 in z, and turned 180 + 11 * i degrees; e.g. copy 2
                        // sits at y + 0.3025 with a z shift of -0.024.
                        pose.mulPose(Axis.YP.rotationDegrees(rot + 180f + i * 11f));
                        pose.scale(0.24f, 0.24f, 0.24f);
                        Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED, light,
                                OverlayTexture.NO_OVERLAY, pose, buffers, be.getLevel(), seed + i);
                    } else {
                        // Flat items: lying down, stacked, with a small per-seed height offset.
                        pose.translate(x + (i % 2) * 0.012f, y + 0.0085f + i * 0.0141f + (seed % 7) * 0.0002f,
                                z - (i % 3) * 0.008f);
                        // Flat items turn 11 degrees per copy, then tip -90 degrees about X to lie
                        // on the bench, 0.0141 apart per layer.
                        pose.mulPose(Axis.YP.rotationDegrees(rot + i * 11f));
                        pose.mulPose(Axis.XP.rotationDegrees(-90f));
                        pose.scale(0.20f, 0.20f, 0.20f);
                        // Each copy passes seed + i, so the copies can differ from one another.
                        Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED, light,
                                OverlayTexture.NO_OVERLAY, pose, buffers, be.getLevel(), seed + i);
                    }
                } finally { pose.popPose(); }
            }
        }

        /**
         * Traces of the work as it progresses: hammered pins, beads and paint, screws, wire leads,
         * windings and poured liquid.
         */
        void residue(VertexConsumer vc, PoseStack pose) {
            // Walks every reached step and draws what its beats have left behind, using the same
            // progress rules as the pieces.
            PoseStack.Pose p = pose.last();
            for (int si = 0; si < set.steps.size() && si <= cur; si++) {
                BenchStep st = set.steps.get(si);
                float y = st.height;
                // Steps marked noTrace leave nothing.
                if (st.noTrace) continue;
                switch (st.type) {
                    // Each started beat leaves a pin that sinks as progress grows: the top sits at
                    // y + 0.004 + 0.014 * (1 - pr), e.g. y + 0.011 at half progress and y + 0.004
                    // when done.
                    case HAMMER -> {
                        for (int b = 0; b < st.beats(); b++) {
                            float pr = beatProgress(si, b);
                            if (pr <= 0f) continue;
                            BenchStep.Target t = st.target(b);
                            // The pin sinks as the beat progresses.
                            float top = y + 0.004f + 0.014f * (1f - pr);
                            // A grey shaft 0.022 wide from 0.004 below the surface to the top,
                            // then a thin white cap 0.003 high on it.
                            BenchGeo.solid(vc, p, t.x - 0.011f, y - 0.004f, t.z - 0.011f,
                                    t.x + 0.011f, top, t.z + 0.011f, BenchGeo.rgba(0xC6CED6, 1f), light, false);
                            BenchGeo.solid(vc, p, t.x - 0.006f, top, t.z - 0.006f, t.x + 0.006f, top + 0.003f,
                                    t.z + 0.006f, BenchGeo.rgba(0xFFFFFF, 1f), light, false);
                        }
                    }
                    // Spray steps leave a flat paint ribbon in the target's colour; other weld and
                    // solder steps leave a bead.
                    case WELD, SOLDER -> {
                        boolean weld = st.type == StepType.WELD;
                        for (int b = 0; b < st.beats(); b++) {
                            float pr = beatProgress(si, b);
                            BenchStep.Target t = st.target(b);
                            if (pr <= 0f || t.path == null) continue;
                            if (st.tool == Tool.SPRAY) paint(vc, p, t.path, pr, y, t.colour);
                            else bead(vc, p, t.path, pr, y, weld);
                        }
                    }
                    case SCREW -> {
                        for (int b = 0; b < st.beats(); b++) {
                            BenchStep.Target t = st.target(b);
                            float pr = beatProgress(si, b);
                            // Screws of the current step show even at zero progress, standing
                            // 0.030 proud and unturned; earlier steps show only started screws.
                            if (si != cur && pr <= 0f) continue;
                            // The turn is -pr * turns * 360 degrees, e.g. 3 turns at half progress
                            // gives -540.
                            screw(vc, pose, t.x, y + (1f - pr) * 0.030f, t.z, -pr * st.turns * 360f);
                        }
                    }
                    case WIRE -> {
                        for (int b = 0; b < st.beats(); b++) {
                            BenchStep.Target t = st.target(b);
                            // Both posts of every beat are always drawn; the lead between them
                            // depends on the beat's state.
                            post(vc, p, t.x, y, t.z, t.colour);
                            post(vc, p, t.x2, y, t.z2, t.colour);
                            // A done beat's lead hangs between the posts with an upward arch of
                            // 0.022.
                            if (done(si, b)) lead(vc, p, t.x, y + 0.012f, t.z, t.x2, y + 0.012f, t.z2, 0.022f, t.colour);
                            else if (si == cur && s.auto() && b == s.autoBeat() && autoFrac >= 0f) {
                                // Auto: the lead runs out towards the second post.
                                float e = BenchGeo.smooth(autoFrac);
                                // The auto lead's free end moves from the first post toward the
                                // second with eased progress, raised to 0.030 and sagging by
                                // 0.015.
                                lead(vc, p, t.x, y + 0.012f, t.z, Mth.lerp(e, t.x, t.x2), y + 0.030f,
                                        Mth.lerp(e, t.z, t.z2), -0.015f, t.colour);
                            } else if (si == cur && (mine ? StepPlay.dragging == b : body != null && body.rig.drag == b)) {
                                // Dragged: from the post it started at to the tip.
                                boolean fromB = mine ? StepPlay.dragFromB : body.rig.fromB;
                                float[] tp = body != null && body.tip != null ? body.tip : StepPlay.tip;
                                lead(vc, p, fromB ? t.x2 : t.x, y + 0.012f, fromB ? t.z2 : t.z,
                                        tp[0], tp[1], tp[2], -0.020f, t.colour);
                            }
                        }
                    }
                    case WRAP -> {
                        BenchStep.Target t = st.target(0);
                        // Earlier steps show every turn; the current step counts its done beats,
                        // so n turns are stacked 0.0105 apart.
                        int n = si < cur ? st.beats() : 0;
                        if (si == cur) for (int b = 0; b < st.beats(); b++) n += done(si, b) ? 1 : 0;
                        for (int k = 0; k < n; k++)
                            winding(vc, p, t.x, y + 0.004f + k * 0.0105f, t.z, t.r + 0.006f,
                                    0f, (float) (Math.PI * 2), k);
                        // The partial turn and the spool wire appear only while the current step
                        // still has turns left.
                        if (si == cur && n < st.beats()) {
                            // The turn in progress.
                            float frac = s.auto() ? Math.max(0f, autoFrac)
                                    : mine ? StepPlay.wrapFrac : body != null ? body.rig.wrap : 0f;
                            // Turns below 1% are skipped so no stub appears when a turn starts.
                            if (frac > 0.01f) {
                                boolean own = mine && !s.auto();
                                // The local operator's angles come from StepPlay; others start at
                                // pi/2 and run clockwise by frac full turns, e.g. frac 0.25 ends
                                // at 0.
                                float end = own ? StepPlay.wrapAngle()
                                        : Mth.HALF_PI + -frac * Mth.TWO_PI;
                                float a0 = own ? StepPlay.wrapStart() : Mth.HALF_PI;
                                winding(vc, p, t.x, y + 0.004f + n * 0.0105f, t.z, t.r + 0.006f,
                                    a0, end, n);
                            }
                            // The wire from the spool to the end of the winding.
                            if ((mine && !s.auto())
                                    || (body != null && body.spool != null)) {
                                // The wire ends at the same angle as the partial turn, on the
                                // winding's circle.
                                float a = mine ? StepPlay.wrapAngle()
                                        : Mth.HALF_PI + -frac * Mth.TWO_PI;
                                // Without a body spool the wire starts at the left-hand spool
                                // point, matching the offset tools() uses for the spool.
                                float[] sp = body != null && body.spool != null ? body.spool
                                        : new float[] { StepPlay.left[0] + 0.03f,
                                                StepPlay.left[1] - 0.02f, StepPlay.left[2] };
                                lead(vc, p, sp[0], sp[1], sp[2],
                                    t.x + Mth.cos(a) * (t.r + 0.006f), y + 0.010f + n * 0.0105f,
                                    t.z - Mth.sin(a) * (t.r + 0.006f), -0.012f, 0xCF7740);
                            }
                        }
                    }
                    case POUR -> {
                        for (int b = 0; b < st.beats(); b++) {
                            BenchStep.Target t = st.target(b);
                            // Local progress can exceed 1, so the fill is capped.
                            float fill = Math.min(1f, beatProgress(si, b)); // capped at full
                            if (fill <= 0f) continue;
                            // Undone current beats follow the flask in hand, others their committed variant.
                            int rgb = st.sources.isEmpty() ? t.colour
                                    : liquid(st, !done(si, b) && si >= cur ? -1 : s.variant(si, b));
                            // Half size of the liquid square is 0.7 of the cup radius but at least
                            // 0.012, e.g. radius 0.05 gives 0.035.
                            float h = Math.max(0.012f, t.r * 0.7f);
                            // Liquid rises from 0.004 to 0.026 above the step height with the fill
                            // and is drawn at full brightness.
                            BenchGeo.solid(vc, p, t.x - h, y, t.z - h, t.x + h, y + 0.004f + fill * 0.022f,
                                    t.z + h, BenchGeo.rgba(rgb, 1f), 0xF000F0, false);
                        }
                        // The stream from the flask lip while pouring.
                        if (si == cur && mine && StepPlay.streaming && StepPlay.flask >= 0) {
                            // The stream starts at the body view's lip when one is known, else at
                            // the lip worked out from the local tool tip and tilt.
                            float[] lip = body != null && body.lip != null ? body.lip : flaskLip();
                            BenchGeo.bar(vc, p, lip[0], lip[1], lip[2], StepPlay.stream[0],
                                    StepPlay.stream[1] + 0.004f, StepPlay.stream[2], 0.004f, 0.004f,
                                    BenchGeo.rgba(st.sources.isEmpty() && StepPlay.pourCup >= 0
                                            ? st.target(StepPlay.pourCup).colour : liquid(st, -1), 1f), 0xF000F0, false);
                        } else if (si == cur && !mine && body != null && body.rig.stream && body.lip != null) {
                            // Another operator's stream.
                            int cup = body.rig.progBeat;
                            // Another operator's stream takes the colour of their current cup when
                            // there are no sources, else of their flask clamped into the source
                            // range.
                            int rgb = st.sources.isEmpty() ? (cup >= 0 ? st.target(cup).colour : 0x7FD4FF)
                                    : st.sources.get(Math.max(0, Math.min(st.sources.size() - 1, body.rig.flask))).colour();
                            // The stream ends at the rig's stream point, just above the step
                            // height.
                            BenchGeo.bar(vc, p, body.lip[0], body.lip[1], body.lip[2], body.rig.sx,
                                    y + 0.004f, body.rig.sz, 0.004f, 0.004f,
                                    BenchGeo.rgba(rgb, 1f), 0xF000F0, false);
                        }
                    }
                    default -> { }
                }
            }
        }

        /** POUR liquid colour by variant; a negative variant takes the flask in hand. */
        private int liquid(BenchStep st, int variant) {
            // A step with no sources always pours the same pale blue.
            if (st.sources.isEmpty()) return 0x7FD4FF;
            if (variant < 0) {
                // A negative variant takes the flask in hand, clamped into range, e.g. flask -1
                // reads source 0.
                int i = Math.max(0, Math.min(st.sources.size() - 1, StepPlay.flask));
                return st.sources.get(i).colour();
            }
            // An unknown variant falls back to the first source's colour.
            for (BenchStep.Source src : st.sources) if (src.variant() == variant) return src.colour();
            return st.sources.get(0).colour();
        }

        /** A weld or solder bead along the path up to frac. */
        private void bead(VertexConsumer vc, PoseStack.Pose p, float[] path, float frac, float y, boolean weld) {
            // The bead is split into segments about 0.014 long over the done part, at least one;
            // e.g. path length 0.1 at frac 0.5 gives ceil(3.57) = 4 segments.
            float len = BenchStep.length(path);
            int n = Math.max(1, (int) Math.ceil(len * frac / 0.014f));
            float[] a = BenchStep.along(path, 0f);
            for (int i = 1; i <= n; i++) {
                // BenchStep.along maps a fraction of the path to an (x, z) point, and each segment
                // joins consecutive points.
                float[] b = BenchStep.along(path, frac * i / n);
                float k = i % 2 == 0 ? 1f : 0.86f; // alternating shade
                // Weld beads are thicker and dark grey; solder beads are thinner and pale.
                BenchGeo.bar(vc, p, a[0], y + 0.003f, a[1], b[0], y + 0.003f, b[1],
                        weld ? 0.0085f : 0.006f, weld ? 0.0055f : 0.004f,
                        BenchGeo.rgba(weld ? 0x565C66 : 0xD9DEE6, k, 1f), light, false);
                a = b;
            }
        }

        /** A flat painted ribbon along the path up to frac. */
        private void paint(VertexConsumer vc, PoseStack.Pose p, float[] path, float frac, float y, int rgb) {
            float len = BenchStep.length(path);
            // Same split as bead but with 0.020 segments, drawn as a flat 0.012 wide, 0.0012 thick
            // ribbon just above the surface.
            int n = Math.max(1, (int) Math.ceil(len * frac / 0.020f));
            float[] a = BenchStep.along(path, 0f);
            for (int i = 1; i <= n; i++) {
                float[] b = BenchStep.along(path, frac * i / n);
                BenchGeo.bar(vc, p, a[0], y + 0.0012f, a[1], b[0], y + 0.0012f, b[1],
                        0.012f, 0.0012f, BenchGeo.rgba(rgb, 1f), light, false);
                a = b;
            }
        }

        /** A screw: shaft, head and slot, turned by turn degrees. */
        private void screw(VertexConsumer vc, PoseStack pose, float x, float y, float z, float turn) {
            // y is the base of the head; the shaft reaches 0.030 below it, so a fully driven
            // screw, raised 0 by residue, has its shaft under the surface.
            pose.pushPose();
            try {
                pose.translate(x, y, z);
                // The turn rotates the whole screw, which shows on the slot across the head.
                pose.mulPose(Axis.YP.rotationDegrees(turn));
                PoseStack.Pose p = pose.last();
                BenchGeo.solid(vc, p, -0.004f, -0.030f, -0.004f, 0.004f, 0.000f, 0.004f, BenchGeo.rgba(0x8A929C, 1f), light, false);
                BenchGeo.solid(vc, p, -0.011f, 0.000f, -0.011f, 0.011f, 0.007f, 0.011f, BenchGeo.rgba(0xC6CED6, 1f), light, false);
                BenchGeo.solid(vc, p, -0.009f, 0.007f, -0.002f, 0.009f, 0.0085f, 0.002f, BenchGeo.rgba(0x3B4046, 1f), light, false);
            } finally { pose.popPose(); }
        }

        /** A terminal post: a socket and a cap in the wire's colour. */
        private void post(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z, int rgb) {
            // A brass socket from 0.004 below to 0.012 above y, then a 0.004 cap in the wire's
            // colour.
            BenchGeo.solid(vc, p, x - 0.006f, y - 0.004f, z - 0.006f, x + 0.006f, y + 0.012f, z + 0.006f,
                    BenchGeo.rgba(0xC9A23E, 1f), light, false);
            BenchGeo.solid(vc, p, x - 0.008f, y + 0.012f, z - 0.008f, x + 0.008f, y + 0.016f, z + 0.008f,
                    BenchGeo.rgba(rgb, 1f), light, false);
        }

        /** A wire lead in ten segments, arched by arch and kept just above its lower end. */
        private void lead(VertexConsumer vc, PoseStack.Pose p, float ax, float ay, float az,
                  float bx, float by, float bz, float arch, int rgb) {
            // A lead is ten segments between a and b with alternating shade.
            int n = 10;
            float px = ax, py = ay, pz = az;
            // The lead may dip at most 0.008 below its lower end, which caps how far a negative
            // arch sags.
            float floor = Math.min(ay, by) - 0.008f;
            for (int i = 1; i <= n; i++) {
                float t = i / (float) n;
                float x = Mth.lerp(t, ax, bx), z = Mth.lerp(t, az, bz);
                // e.g. arch -0.020 at the midpoint gives the mean of the two ends minus 0.020,
                // then the floor clamp applies.
                float y = Math.max(floor, Mth.lerp(t, ay, by) + arch * Mth.sin(t * (float) Math.PI)); // the sag
                BenchGeo.bar(vc, p, px, py, pz, x, y, z, 0.0045f, 0.0045f,
                        BenchGeo.rgba(rgb, i % 2 == 0 ? 1f : 0.88f, 1f), light, false);
                px = x; py = y; pz = z;
            }
        }

        /** One copper winding around (cx, cz) from angle a0 to a1. */
        private void winding(VertexConsumer vc, PoseStack.Pose p, float cx, float y, float cz,
                     float r, float a0, float a1, int index) {
            // One segment per pi/7 of angle, at least two, so a full turn gives about fourteen.
            int n = Math.max(2, (int) Math.ceil(Math.abs(a1 - a0) / (float) (Math.PI / 7)));
            // Points use cos for x and -sin for z, the same convention the WRAP spool wire and
            // marks use.
            float px = cx + Mth.cos(a0) * r, pz = cz - Mth.sin(a0) * r;
            for (int i = 1; i <= n; i++) {
                float a = a0 + (a1 - a0) * i / n;
                float x = cx + Mth.cos(a) * r, z = cz - Mth.sin(a) * r;
                BenchGeo.bar(vc, p, px, y, pz, x, y, z, 0.0055f, 0.0050f,
                        BenchGeo.rgba(0xCF7740, (index + i) % 2 == 0 ? 1f : 0.82f, 1f), light, false);
                px = x; pz = z;
            }
        }

        /** Glow over hot weld and solder beads, cooling down after the beat. */
        void heat(VertexConsumer vc, PoseStack pose) {
            // Draws camera-facing glow sprites along started weld and solder beads; spray steps
            // and noTrace steps are skipped.
            PoseStack.Pose p = pose.last();
            float[] glow = BenchModels.sprite("glow");
            for (int si = 0; si < set.steps.size() && si <= cur; si++) {
                BenchStep st = set.steps.get(si);
                if ((st.type != StepType.WELD && st.type != StepType.SOLDER) || st.noTrace || st.tool == Tool.SPRAY) continue;
                boolean weld = st.type == StepType.WELD;
                float y = st.height + 0.009f;
                for (int b = 0; b < st.beats(); b++) {
                    BenchStep.Target t = st.target(b);
                    float pr = beatProgress(si, b);
                    if (pr <= 0f || t.path == null) continue;
                    // A negative beatMillis means the beat is still in progress.
                    float ms = s.beatMillis(si, b);
                    // A finished bead cools with time; one in progress is hottest near its head.
                    float cool = ms < 0f ? 1f : Math.max(0f, 1f - ms / (weld ? 2600f : 900f));
                    // Weld beads cool over 2600 ms and solder over 900 ms; e.g. a weld bead 1300
                    // ms after its beat glows at 0.5, and a fully cooled bead draws nothing.
                    if (cool <= 0f) continue;
                    float len = BenchStep.length(t.path);
                    // Glow samples about every 0.020 along the done part, n + 1 of them including
                    // both ends.
                    int n = Math.max(1, (int) Math.ceil(len * pr / 0.020f));
                    for (int i = 0; i <= n; i++) {
                        float fr = pr * i / n;
                        float[] q = BenchStep.along(t.path, fr);
                        // While in progress the glow fades behind the head over 0.110 of path
                        // length for welds and 0.040 for solder; e.g. a weld point 0.055 behind
                        // the head gets 0.5.
                        float near = ms < 0f ? Math.max(0f, 1f - (pr - fr) * len / (weld ? 0.110f : 0.040f)) : cool;
                        if (near <= 0.020f) continue;
                        // Weld colour steps from white-yellow above 0.70 through orange above 0.35
                        // to dark red; solder keeps one warm colour.
                        int rgb = weld ? (near > 0.70f ? 0xFFE9B8 : near > 0.35f ? 0xFF8A2E : 0xB8300E) : 0xFFD9A0;
                        // Alpha is the heat times 0.9 for welds or 0.5 for solder.
                        BenchGeo.sprite(vc, p, q[0], y, q[1], weld ? 0.020f : 0.011f, glow,
                                BenchGeo.rgba(rgb, near * (weld ? 0.9f : 0.5f), 1f), 0xF000F0, right, up);
                    }
                }
            }
        }

        /** A growing ring under the finished set, with a short flash at the start. */
        void finishedGlow(VertexConsumer vc, PoseStack pose) {
            // Milliseconds since the session finished drive the ring's growth and the opening
            // flash.
            float ms = s.finishedMillis();
            float[] c = centre();
            float pulse = 0.5f + 0.5f * Mth.sin((float) (now / 520.0));
            // The ring grows over the first 900 ms and then stays full size.
            float grow = ms < 900f ? BenchGeo.easeOut(ms / 900f) : 1f;
            // A ring decal centred on the first step's targets, slowly turning with time, with a
            // pulsing alpha; during growth it is boosted by 1 + (1 - grow), which falls to 1 as it
            // finishes growing.
            BenchGeo.decal(vc, pose.last(), c[0], 0.006f, c[1], 0.36f * grow, 0.36f * grow, (float) (now / 2600.0),
                    BenchModels.sprite("ring"),
                    BenchGeo.rgba(0x8AD6FA, (0.35f + 0.25f * pulse) * (ms < 900f ? 1f + (1f - grow) : 1f), 1f),
                    0xF000F0);
            // The flash sprite fades out as the ring grows and is skipped in LowPerf mode.
            if (ms < 900f && !LowPerf.on())
                BenchGeo.sprite(vc, pose.last(), c[0], 0.1f, c[1], 0.3f * grow, BenchModels.sprite("glow"),
                        BenchGeo.rgba(0xBFE8FF, 0.5f * (1f - grow), 1f), 0xF000F0, right, up);
        }

        /** Centre of the first step's targets. */
        float[] centre() {
            // Needs at least one step; a first step without targets centres on the frame origin.
            BenchStep st = set.steps.get(0);
            float x = 0f, z = 0f;
            int n = 0;
            for (BenchStep.Target t : st.targets) {
                x += t.x;
                z += t.z;
                n++;
            }
            return n == 0 ? new float[] { 0f, 0f } : new float[] { x / n, z / n };
        }

        /** Half extents of a slot's piece plus a margin. */
        float[] footprint(BenchStep.Target t) {
            BenchModels.Piece m = t.piece == null ? null : BenchModels.piece(set.look, t.piece);
            float[] sz = t.piece == null ? null : BenchLooks.pieceSize(set.look, t.piece);
            // A piece size from the look wins when the piece has no model or an active override.
            if (sz != null && (m == null || over(t) != null))
                return new float[] { sz[0] + 0.012f, sz[1] + 0.012f };
            // Otherwise the model's larger extent on each side is used, e.g. minX -0.05 and maxX
            // 0.04 give 0.062.
            if (m != null)
                return new float[] { Math.max(m.maxX(), -m.minX()) + 0.012f, Math.max(m.maxZ(), -m.minZ()) + 0.012f };
            // Slots with neither size nor model get a fixed 0.074 square.
            return new float[] { 0.074f, 0.074f };
        }

        /** Corner brackets around the current PLACE or INSERT step's unfilled slots. */
        void frames(VertexConsumer vc, PoseStack pose) {
            // Four L-shaped corner brackets per unfilled slot, turned with the slot's rotation.
            BenchStep st = s.currentStep();
            if (st == null || (st.type != StepType.PLACE && st.type != StepType.INSERT)) return;
            PoseStack.Pose p = pose.last();
            float[] white = BenchModels.sprite("white");
            float pulse = 0.5f + 0.5f * Mth.sin((float) (now / 260.0));
            for (int k = 0; k < st.targets.size(); k++) {
                BenchStep.Target t = st.targets.get(k);
                // Filled slots get no bracket.
                if (done(cur, k)) continue;
                // aim means the local player holds or quick-selects this slot's piece; hot means
                // hovering it with nothing in hand.
                boolean aim = StepPlay.type == st.type && (StepPlay.carrying == k || StepPlay.quick == k);
                boolean hot = StepPlay.type == st.type && StepPlay.hover == k && StepPlay.carrying < 0;
                float[] h = footprint(t);
                float y = st.height + t.lift + 0.0035f + (k % 5) * 0.0004f; // staggered against z-fighting
                // Aimed slots are solid white, hovered ones pale yellow at 0.9, the rest blue
                // pulsing between 0.5 and 0.7.
                float[] c = BenchGeo.rgba(aim ? 0xFFFFFF : hot ? 0xFFE6A2 : 0x8AD6FA,
                        aim ? 1f : hot ? 0.9f : 0.5f + 0.2f * pulse, 1f);
                // The slot rotation is stored in degrees and turned into radians here.
                float rot = t.rot * ((float) Math.PI / 180f);
                float co = Mth.cos(rot), si = Mth.sin(rot);
                // Each arm is 55% of the smaller half extent; aimed brackets are thicker and pulse
                // outward by up to 0.006.
                float arm = Math.min(h[0], h[1]) * 0.55f;
                float th = aim ? 0.0045f : 0.0035f;
                float grow = aim ? 0.006f * pulse : 0f;
                // cx and cz each take -1 and +1, giving the four corners.
                for (int cx = -1; cx <= 1; cx += 2)
                    for (int cz = -1; cz <= 1; cz += 2) {
                        float kx = cx * (h[0] + grow), kz = cz * (h[1] + grow); // corner
                        // Each arm is centred half an arm length in from the corner, so the two
                        // arms meet at it.
                        float ax = kx - cx * arm * 0.5f, bz = kz - cz * arm * 0.5f; // arm centres
                        // Slot-local (u, v) maps to the bench as (t.x + u*cos + v*sin, t.z - u*sin
                        // + v*cos), matching the piece's rotation.
                        BenchGeo.decal(vc, p, t.x + (ax * co + kz * si), y, t.z - ax * si + kz * co,
                                arm * 0.5f, th, rot, white, c, 0xF000F0); // x arm
                        BenchGeo.decal(vc, p, t.x + (kx * co + bz * si), y, t.z - kx * si + bz * co,
                                th, arm * 0.5f, rot, white, c, 0xF000F0); // z arm
                    }
            }
        }

        /** Target marks for the current step. */
        void marks(VertexConsumer vc, PoseStack pose) {
            // Draws guidance for the local operator's current step; only frames() and this method
            // read the live StepPlay hover, carry and progress state for marks.
            BenchStep st = s.currentStep();
            if (st == null) return;
            PoseStack.Pose p = pose.last();
            float[] ring = BenchModels.sprite("ring");
            float[] glow = BenchModels.sprite("glow");
            float y = st.height + 0.011f;
            // Pulse runs from 0 to 1 and back with the time.
            float pulse = 0.5f + 0.5f * Mth.sin((float) (now / 210.0));

            switch (st.type) {
                case HAMMER -> {
                    // The outer ring shrinks from radius 0.101 at phase 0 to 0.026 at phase 1, the
                    // size of the fixed target ring, so the two meet at the end of the phase.
                    float phase = StepPlay.ringPhase(st, now);
                    for (int b = 0; b < st.beats(); b++) {
                        if (done(cur, b)) continue;
                        BenchStep.Target t = st.target(b);
                        boolean hot = StepPlay.hover == b;
                        float r = 0.026f + 0.075f * (1f - phase);      // shrinks onto the target
                        // Near the ends of the phase the ring turns white and the halo grows.
                        boolean window = phase > 0.88f || phase < 0.10f;
                        int rgb = window ? 0xFFFFFF : hot ? 0xFFD27A : 0xC8A050;
                        BenchGeo.decal(vc, p, t.x, y, t.z, r, r, 0f, ring, BenchGeo.rgba(rgb, hot ? 1f : 0.6f, 1f), 0xF000F0);
                        BenchGeo.decal(vc, p, t.x, y + 0.001f, t.z, 0.026f, 0.026f, 0f, ring,
                                BenchGeo.rgba(0xFFE6B0, 0.9f, 1f), 0xF000F0);          // target ring
                        BenchGeo.sprite(vc, p, t.x, y + 0.004f, t.z, 0.020f + (window ? 0.012f : 0f), glow,
                                BenchGeo.rgba(0xFFD27A, 0.6f + 0.4f * pulse, 1f), 0xF000F0, right, up); // halo
                        // A pip per remaining hit.
                        int leftHits = st.hits - Math.round(StepPlay.prog[b] * st.hits);
                        // Hits left are hits minus the rounded done share, e.g. 3 hits at progress
                        // 0.5 round to 2 done and leave one pip.
                        for (int h = 0; h < leftHits; h++) {
                            // Pips are spaced 0.016 apart and centred on the target, 0.040 toward
                            // +z.
                            float px = t.x + (h - (leftHits - 1) * 0.5f) * 0.016f;
                            BenchGeo.decal(vc, p, px, y + 0.002f, t.z + 0.040f, 0.005f, 0.005f, 0f,
                                    BenchModels.sprite("white"), BenchGeo.rgba(0xFFE6B0, 0.95f, 1f), 0xF000F0);
                        }
                    }
                }
                case WELD, SOLDER -> {
                    boolean weld = st.type == StepType.WELD;
                    for (int b = 0; b < st.beats(); b++) {
                        BenchStep.Target t = st.target(b);
                        if (done(cur, b) || t.path == null) continue;
                        // Progress of this seam from the local play state marks where the head is.
                        float pr = StepPlay.prog[b];
                        // Dots along the part of the seam still to do.
                        float len = BenchStep.length(t.path);
                        // About one dot per 0.022 of seam, at least two intervals, and only dots
                        // at or past the head are drawn.
                        int n = Math.max(2, (int) (len / 0.022f));
                        for (int i = 0; i <= n; i++) {
                            float fr = i / (float) n;
                            if (fr < pr) continue;
                            float[] q = BenchStep.along(t.path, fr);
                            BenchGeo.decal(vc, p, q[0], y, q[1], 0.0045f, 0.0045f, 0f, BenchModels.sprite("white"),
                                    BenchGeo.rgba(weld ? 0xFFB070 : 0xBFE8FF, 0.75f, 1f), 0xF000F0);
                        }
                        float[] head = BenchStep.along(t.path, pr);
                        // The active or hovered seam gets a fixed white head ring; the others
                        // pulse between 0.020 and 0.028.
                        boolean hot = StepPlay.active == b || StepPlay.hover == b;
                        float r = 0.020f + (hot ? 0.004f : 0.008f * pulse);
                        BenchGeo.decal(vc, p, head[0], y + 0.001f, head[1], r, r, 0f, ring,
                                BenchGeo.rgba(hot ? 0xFFFFFF : weld ? 0xFFB070 : 0xBFE8FF, 0.95f, 1f), 0xF000F0);
                        // Arc or flame effects show only on the beat the tool works while it is
                        // lit.
                        if (StepPlay.active == b && StepPlay.lit) {
                            // Weld flicker is 0.75 plus 0.25 times a product of two sines, so it
                            // stays between 0.5 and 1.0.
                            float fl = weld ? 0.75f + 0.25f * Mth.sin((float) (now / 17.0)) * Mth.sin((float) (now / 7.3)) : 1f;
                            if (weld) {
                                // Flickering arc with a white core.
                                BenchGeo.sprite(vc, p, head[0], y + 0.012f, head[1], 0.160f * fl, glow,
                                        BenchGeo.rgba(0x9FD4FF, 0.85f, 1f), 0xF000F0, right, up);
                                // A small white core over the wide blue arc glow.
                                BenchGeo.sprite(vc, p, head[0], y + 0.012f, head[1], 0.050f, glow,
                                        BenchGeo.rgba(0xFFFFFF, 1f, 1f), 0xF000F0, right, up);
                            } else if (st.tool == Tool.SPRAY) {
                                // Spray puff in the paint colour.
                                BenchGeo.sprite(vc, p, head[0], y + 0.020f, head[1], 0.045f + 0.008f * pulse,
                                        BenchModels.sprite("puff"), BenchGeo.rgba(t.colour, 0.55f, 1f), 0xF000F0, right, up);
                            } else {
                                // A plain warm glow at the solder head.
                                BenchGeo.sprite(vc, p, head[0], y + 0.008f, head[1], 0.028f, glow,
                                        BenchGeo.rgba(0xFFB860, 0.9f, 1f), 0xF000F0, right, up);
                            }
                        }
                    }
                }
                case INSERT -> {
                    for (int b = 0; b < st.beats(); b++) {
                        if (done(cur, b)) continue;
                        BenchStep.Target t = st.target(b);
                        // Only a carried piece aims here; a quick-selected one does not.
                        boolean aim = StepPlay.carrying == b;
                        float yy = st.height + t.lift + 0.006f;
                        // The slot ring turns slowly with the time and brightens while aimed.
                        BenchGeo.decal(vc, p, t.x, yy, t.z, 0.070f + 0.008f * pulse, 0.070f + 0.008f * pulse,
                                (float) (now / 1100.0), ring, BenchGeo.rgba(aim ? 0xFFFFFF : 0x8AD6FA, aim ? 1f : 0.6f, 1f), 0xF000F0);
                        if (aim && StepPlay.overSeat) {
                            // Press dial: track, the 0.7-0.96 window, and the current depth out of 1.1.
                            float g0 = (float) (Math.PI * 1.25);
                            // The dial runs clockwise from 1.25 pi over 1.5 pi for depths 0 to
                            // 1.1, so depth d ends at g0 - span * d / 1.1; e.g. d 0.55 ends at 0.5
                            // pi.
                            float span = (float) (Math.PI * 1.5);
                            float gr = 0.095f;
                            BenchGeo.arc(vc, p, t.x, yy, t.z, gr, gr + 0.007f, g0, g0 - span, 24,
                                    BenchGeo.rgba(0x405060, 1f), 0xF000F0);                 // track
                            BenchGeo.arc(vc, p, t.x, yy + 0.0005f, t.z, gr, gr + 0.009f,
                                    g0 - span * 0.7f / 1.1f, g0 - span * 0.960f / 1.1f, 6, BenchGeo.rgba(0x4FD070, 1f), 0xF000F0); // window
                            // Depth is capped at 1.1, the end of the track; 0.70 to 0.96 counts as
                            // inside the window.
                            float d = Math.min(1.1f, StepPlay.pressDepth);
                            boolean in = d >= 0.70f && d <= 0.96f;
                            BenchGeo.arc(vc, p, t.x, yy + 0.001f, t.z, gr + 0.001f, gr + 0.006f, g0,
                                    g0 - span * d / 1.1f, 24, BenchGeo.rgba(in ? 0xFFFFFF : 0x8AD6FA, 1f), 0xF000F0); // depth
                        } else if (!aim && StepPlay.hover == b) { // the waiting piece
                            BenchGeo.decal(vc, p, t.x2, 0.004f, t.z2, 0.070f, 0.070f, 0f, ring,
                                    BenchGeo.rgba(0xFFE6A2, 0.8f, 1f), 0xF000F0);
                        }
                    }
                }
                case PLACE -> {
                    for (int k = 0; k < st.targets.size(); k++) {
                        BenchStep.Target t = st.targets.get(k);
                        if (done(cur, k)) continue;
                        // An aimed slot gets a turning ring at its target; a hovered slot gets a
                        // ring at its wait spot on the bench.
                        boolean aim = StepPlay.carrying == k || StepPlay.quick == k;
                        if (aim) BenchGeo.decal(vc, p, t.x, st.height + t.lift + 0.004f, t.z,
                                0.085f + 0.010f * pulse, 0.085f + 0.010f * pulse, (float) (now / 900.0), ring,
                                BenchGeo.rgba(0x8AD6FA, 0.9f, 1f), 0xF000F0);
                        else if (StepPlay.hover == k) {
                            float[] w = st.waitAt(k, kind);
                            BenchGeo.decal(vc, p, w[0], 0.004f, w[1], 0.070f, 0.070f, 0f, ring,
                                    BenchGeo.rgba(0xFFE6A2, 0.8f, 1f), 0xF000F0);
                        }
                    }
                }
                case SCREW -> {
                    for (int b = 0; b < st.beats(); b++) {
                        if (done(cur, b)) continue;
                        BenchStep.Target t = st.target(b);
                        boolean hot = StepPlay.hover == b;
                        // The ring turns with the driver spin only while hovered.
                        float yy = y + (1f - StepPlay.prog[b]) * 0.030f; // sinks as it turns in
                        BenchGeo.decal(vc, p, t.x, yy, t.z, hot ? 0.034f : 0.028f, hot ? 0.034f : 0.028f,
                                hot ? -StepPlay.spin * ((float) Math.PI / 180f) : 0f, ring,
                                BenchGeo.rgba(hot ? 0xFFFFFF : 0xBFE8FF, hot ? 1f : 0.55f + 0.3f * pulse, 1f), 0xF000F0);
                        if (hot) { // progress arc
                            // The progress arc starts at pi/2 and runs clockwise by prog times a
                            // full turn.
                            BenchGeo.arc(vc, p, t.x, yy + 0.001f, t.z, 0.040f, 0.046f,
                                    (float) (Math.PI / 2), (float) (Math.PI / 2) - StepPlay.prog[b] * (float) (Math.PI * 2), 20,
                                    BenchGeo.rgba(0x7FE08A, 1f), 0xF000F0);
                        }
                    }
                }
                case WIRE -> {
                    for (int b = 0; b < st.beats(); b++) {
                        if (done(cur, b)) continue;
                        BenchStep.Target t = st.target(b);
                        boolean drag = StepPlay.dragging == b;
                        // While one lead is dragged, every other beat's marks are hidden.
                        if (StepPlay.dragging >= 0 && !drag) continue;
                        // While dragging only the free end is marked, and it grows.
                        float ra = drag && StepPlay.dragFromB ? 0.030f + 0.012f * pulse : 0.020f + 0.006f * pulse;
                        // Dragging from B starts at the second post, so the first post is the free
                        // end and only it is marked, enlarged.
                        float rb = drag && !StepPlay.dragFromB ? 0.030f + 0.012f * pulse : 0.020f + 0.006f * pulse;
                        float[] c = BenchGeo.rgba(t.colour, 1f, 1f);
                        if (!drag || StepPlay.dragFromB) BenchGeo.decal(vc, p, t.x, y + 0.008f, t.z, ra, ra, 0f, ring, c, 0xF000F0);
                        if (!drag || !StepPlay.dragFromB) BenchGeo.decal(vc, p, t.x2, y + 0.008f, t.z2, rb, rb, 0f, ring, c, 0xF000F0);
                    }
                }
                case WRAP -> {
                    BenchStep.Target t = st.target(0);
                    float r = t.r + 0.035f;
                    // 24 dots on a circle 0.035 outside the winding, slowly turning with the time.
                    for (int i = 0; i < 24; i++) {
                        float a = i * (float) (Math.PI * 2) / 24 + (float) (now / 1400.0);
                        BenchGeo.decal(vc, p, t.x + Mth.cos(a) * r, y, t.z - Mth.sin(a) * r,
                                0.004f, 0.004f, 0f, BenchModels.sprite("white"),
                                BenchGeo.rgba(0xE59A62, 0.7f, 1f), 0xF000F0);
                    }
                    // The arc shows how far the current turn has wound, from its start to the
                    // current angle.
                    if (StepPlay.wrapFrac > 0f) // wound so far
                        BenchGeo.arc(vc, p, t.x, y + 0.001f, t.z, r + 0.008f, r + 0.016f,
                                StepPlay.wrapStart(), StepPlay.wrapAngle(), 28, BenchGeo.rgba(0x7FE08A, 1f), 0xF000F0);
                }
                case POUR -> {
                    for (int b = 0; b < st.beats(); b++) {
                        if (done(cur, b)) continue;
                        BenchStep.Target t = st.target(b);
                        boolean hot = StepPlay.hover == b && StepPlay.flask >= 0;
                        // Cup ring, then a fill gauge around it.
                        float r = StepPlay.cupRadius(t);
                        // Cup ring at the radius from StepPlay.cupRadius, brighter while hovered
                        // with a flask in hand.
                        BenchGeo.arc(vc, p, t.x, y, t.z, r, r + (hot ? 0.007f : 0.005f), 0f, (float) (Math.PI * 2), 28,
                                BenchGeo.rgba(hot ? 0xFFFFFF : 0xBFE8FF, hot ? 1f : 0.6f + 0.2f * pulse, 1f), 0xF000F0);
                        float gr = r + 0.012f;
                        float fill = Math.min(1f, StepPlay.prog[b]);
                        // A grey gauge track around the cup, a full turn from pi/2.
                        BenchGeo.arc(vc, p, t.x, y, t.z, gr, gr + 0.006f, (float) (Math.PI / 2),
                                (float) (-Math.PI * 1.5), 28, BenchGeo.rgba(0x405060, 1f), 0xF000F0);
                        // The green fill runs clockwise from pi/2 by fill times a full turn, e.g.
                        // fill 0.25 ends at 0.
                        if (fill > 0f) BenchGeo.arc(vc, p, t.x, y + 0.001f, t.z, gr, gr + 0.007f,
                                (float) (Math.PI / 2), (float) (Math.PI / 2) - (float) (Math.PI * 2) * fill, 28,
                                BenchGeo.rgba(0x4FD070, 1f), 0xF000F0);
                    }
                }
                default -> { }
            }
        }

        /** The flask's pour lip, from the tip and the flask's tilt. */
        private float[] flaskLip() {
            // Flask tilt is in degrees; the lip sits 0.11 along the flask's tilted axis above the
            // tip, plus a 0.02 side offset that turns with it.
            float a = StepPlay.tilt * ((float) Math.PI / 180f);
            // At tilt 0 the lip is at (tip.x - 0.02, tip.y + 0.11, tip.z).
            return new float[] { StepPlay.tip[0] - Mth.sin(a) * 0.11f - 0.02f * Mth.cos(a),
                    StepPlay.tip[1] + Mth.cos(a) * 0.11f - 0.02f * Mth.sin(a), StepPlay.tip[2] };
        }

        /** A tool's rotation; its grip point is written into grip. */
        private Quaternionf toolTurn(Tool tool, float[] grip) {
            float tx = StepPlay.tip[0], ty = StepPlay.tip[1], tz = StepPlay.tip[2];
            switch (tool) {
                case HAMMER -> {
                    // The hammer tilts up to 62 degrees back from the strike as the swing winds up.
                    float hx = -0.75f, hz = -0.66f; // horizontal handle direction
                    // Swing 1 gives an upright hammer and swing 0 the full 62-degree tilt back.
                    float th = (1f - StepPlay.swing) * 62f * ((float) Math.PI / 180f);
                    float co = Mth.cos(th), si = Mth.sin(th);
                    // The handle axis leans from the horizontal handle direction toward up; the
                    // strike direction is set at right angles to it.
                    float ax = hx * co, ay = si, az = hz * co;         // handle axis
                    float nx = hx * si, ny = -co, nz = hz * si;        // strike direction
                    // The grip sits 0.258 back along the horizontal handle from the tip and 0.094
                    // above it, whatever the tilt.
                    grip[0] = tx - hx * 0.258f; grip[1] = ty + 0.094f; grip[2] = tz - hz * 0.258f;
                    // The model's Y axis points back along the handle and its Z axis against the
                    // strike; X is Y cross Z, and the three are passed as the matrix's columns.
                    float yx = -ax, yy = -ay, yz = -az;
                    float zx = -nx, zy = -ny, zz = -nz;
                    float xx = yy * zz - yz * zy, xy = yz * zx - yx * zz, xz = yx * zy - yy * zx;
                    return new Quaternionf().setFromNormalized(new Matrix3f(xx, xy, xz, yx, yy, yz, zx, zy, zz));
                }
                // Each lean direction points from the grip toward the tip; lean normalises it.
                case SOLDER_IRON -> { return lean(tool, grip, -0.48f, -0.76f, -0.44f); }
                case WELD_TORCH -> { return lean(tool, grip, -0.44f, -0.82f, -0.36f); }
                case DRIVER -> { return lean(tool, grip, -0.08f, -0.985f, -0.15f); }
                case PLIERS -> { return lean(tool, grip, -0.50f, -0.62f, -0.60f); }
                case SPRAY -> { return lean(tool, grip, -0.18f, -0.90f, -0.32f); }
                default -> {
                    // no rotation, grip at the tip
                    grip[0] = tx; grip[1] = ty; grip[2] = tz;
                    // Tools without a case, the flask among them, are held at the tip with no
                    // rotation.
                    return new Quaternionf();
                }
            }
        }

        /** Grip the tool's reach back from the tip along (dx,dy,dz), aimed along that line. */
        private Quaternionf lean(Tool tool, float[] grip, float dx, float dy, float dz) {
            // Normalising lets the grip sit exactly the tool's reach back from the tip, e.g. the
            // driver's near-vertical direction puts the grip almost straight above the tip.
            float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            float reach = BenchTools.reach(tool);
            grip[0] = StepPlay.tip[0] - dx / l * reach;
            grip[1] = StepPlay.tip[1] - dy / l * reach;
            grip[2] = StepPlay.tip[2] - dz / l * reach;
            // The rotation comes from BenchTools.aim with that direction and (0, 0, 1).
            return BenchTools.aim(dx, dy, dz, 0f, 0f, 1f);
        }

        /** The held tool and the left-hand spool; which 0 draws solid, 1 the glow. */
        void tools(VertexConsumer vc, PoseStack pose, int which) {
            // The tool comes from the local play state, so this is only called for the own
            // first-person session.
            Tool tool = StepPlay.tool;
            if (tool == Tool.FLASK && StepPlay.flask < 0) tool = Tool.HAND; // no flask picked up
            // The spool in the left hand, turning as the wire winds.
            if (StepPlay.leftSpool) {
                // The spool sits at the left-hand point offset by (0.03, -0.02), turned on its
                // side and spun -wrapFrac * 360 degrees.
                pose.pushPose();
                try {
                    pose.translate(StepPlay.left[0] + 0.03f, StepPlay.left[1] - 0.02f, StepPlay.left[2]);
                    pose.mulPose(Axis.ZP.rotationDegrees(90f));
                    pose.mulPose(Axis.YP.rotationDegrees(-StepPlay.wrapFrac * 360f));
                    // which 0 draws the solid layer with the bench light; which 1 draws the glow
                    // at full brightness.
                    BenchTools.emit(vc, pose.last(), Tool.SPOOL, which == 0 ? 0 : 1, which == 0 ? light : 0xF000F0);
                } finally { pose.popPose(); }
            }
            // Hand, press and spool leave nothing in the right hand to draw.
            if (tool == Tool.HAND || tool == Tool.PRESS || tool == Tool.SPOOL) return;
            // Only the soldering iron glows, and not while it sprays.
            if (which == 1 && tool != Tool.SOLDER_IRON) return;
            // The glow is also dropped when the current step uses the spray tool.
            if (which == 1 && StepPlay.type != null && s.currentStep() != null && s.currentStep().tool == Tool.SPRAY) return;
            float[] grip = new float[3];
            // toolTurn writes the grip point, where the tool model's origin is placed.
            Quaternionf q = toolTurn(tool, grip);
            pose.pushPose();
            try {
                pose.translate(grip[0], grip[1], grip[2]);
                // The flask turns only by its tilt about Z; toolTurn gives it no rotation.
                if (tool == Tool.FLASK) pose.mulPose(Axis.ZP.rotationDegrees(StepPlay.tilt));
                else pose.mulPose(q);
                if (tool == Tool.DRIVER) pose.mulPose(Axis.YP.rotationDegrees(-StepPlay.spin)); // driver spin
                BenchTools.emit(vc, pose.last(), tool, which == 0 ? 0 : 1, which == 0 ? light : 0xF000F0);
            } finally { pose.popPose(); }
        }

        /** The player's arms, the right at the tool's grip and the left at its own point. */
        void hands(PoseStack pose, MultiBufferSource buffers) {
            Minecraft mc = Minecraft.getInstance();
            AbstractClientPlayer player = mc.player;
            // No player, or an invisible one, gets no arms.
            if (player == null || player.isInvisible()) return;
            // The arm and sleeve parts come from the player's renderer, so any other renderer type
            // gets no arms.
            if (!(mc.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer)) return;

            Tool tool = StepPlay.tool;
            // The hand starts at the tip; for a held tool toolTurn moves it to the tool's grip and
            // its rotation is not used.
            float[] grip = new float[] { StepPlay.tip[0], StepPlay.tip[1], StepPlay.tip[2] };
            if (tool != Tool.HAND && tool != Tool.PRESS && tool != Tool.SPOOL && tool != Tool.FLASK)
                toolTurn(tool, grip); // the held tool's grip
            float idle = 0.004f * Mth.sin((float) (now / 700.0)); // slight idle sway

            // Each arm's alpha eases toward what the current step wants.
            float[] want = handAlpha();
            // The arm alphas and their time are static, shared by every bench; the first step uses
            // 16 ms and later steps at most 0.1 s.
            float dt = BenchDraw.handAt == 0 ? 0.016f : (float) Math.min(0.1, (now - BenchDraw.handAt) / 1000.0);
            BenchDraw.handAt = now;
            // Both arms ease at the same rate toward their targets from handAlpha.
            float k = BenchGeo.approach(dt, 0.09f);
            BenchDraw.alphaR += (want[0] - BenchDraw.alphaR) * k;
            BenchDraw.alphaL += (want[1] - BenchDraw.alphaL) * k;

            // Shoulders sit just behind the eye.
            float ez = (float) f.eye().z + 0.05f;
            // Each shoulder sits 0.17 to its side of its hand and 0.11 above it, at the eye's
            // depth plus 0.05.
            hand(pose, buffers, renderer, player, true, grip[0], grip[1] + idle, grip[2], grip[0] + 0.17f, grip[1] + 0.11f, ez, BenchDraw.alphaR);
            hand(pose, buffers, renderer, player, false, StepPlay.left[0], StepPlay.left[1] - idle, StepPlay.left[2],
                    StepPlay.left[0] - 0.17f, StepPlay.left[1] + 0.11f, ez, BenchDraw.alphaL);
        }

        /** Target alphas of the right and left arm for the current step. */
        private float[] handAlpha() {
            // No current step, an inactive session or no local play type leaves both arms fully
            // shown.
            BenchStep st = s.currentStep();
            if (st == null || !s.active() || StepPlay.type == null) return new float[] { 1f, 1f };
            boolean moving = StepPlay.carrying >= 0 || StepPlay.quick >= 0;
            return switch (st.type) {
                case INSERT -> {
                    // INSERT shows both arms while a piece moves, fades them to 0.55 over the seat
                    // and to 0.32 otherwise.
                    float a = moving ? (StepPlay.overSeat ? 0.55f : 1f) : 0.32f;
                    yield new float[] { a, a };
                }
                // PLACE shows the right arm only while a piece moves; the left stays solid.
                case PLACE -> new float[] { moving ? 1f : 0.32f, 1f };
                // POUR shows the right arm fully only while holding a flask, not pouring and not
                // hovering a cup, else 0.44, with the left at 0.32.
                case POUR -> new float[] { StepPlay.flask >= 0 && !StepPlay.streaming && StepPlay.hover < 0 ? 1f : 0.44f, 0.32f };
                // Every other step type fades both arms to 0.32.
                default -> new float[] { 0.32f, 0.32f };
            };
        }

        /** One arm from the shoulder (sx,sy,sz) to the hand (x,y,z), stretched to reach. */
        private void hand(PoseStack pose, MultiBufferSource buffers, PlayerRenderer renderer,
                  AbstractClientPlayer player, boolean rightArm, float x, float y, float z,
                  float sx, float sy, float sz, float alpha) {
            // The arm direction runs from the shoulder to the hand.
            float ax = x - sx, ay = y - sy, az = z - sz;
            float len = Mth.sqrt(ax * ax + ay * ay + az * az);
            if (len < 0.05f || alpha < 0.02f) return; // too short or faded out

            ax /= len; ay /= len; az /= len;
            // world up made perpendicular to the arm
            float d = ay;
            // World up minus its part along the arm gives a side axis at right angles to the arm;
            // a vertical arm, where that vanishes, falls back to -Z.
            float ox = -d * ax, oy = 1f - d * ay, oz = -d * az;
            float ol = Mth.sqrt(ox * ox + oy * oy + oz * oz);
            if (ol < 0.001f) { ox = 0f; oy = 0f; oz = -1f; ol = 1f; }
            ox /= ol; oy /= ol; oz /= ol;

            // model +X: -o for the right arm, +o for the left
            float xx = rightArm ? -ox : ox, xy = rightArm ? -oy : oy, xz = rightArm ? -oz : oz;
            // model +Z = x cross arm
            float zx = xy * az - xz * ay, zy = xz * ax - xx * az, zz = xx * ay - xy * ax;

            float s = 0.56f; // arm model scale
            // stretch the arm when it cannot reach, at most four times
            float stretch = Math.max(1f, (len + 0.04f) / (0.75f * s));
            // Stretch is (len + 0.04) / (0.75 * 0.56), e.g. an arm 0.6 long gives about 1.52 and a
            // Y scale near 0.85; it is capped at 4 and never shrinks the arm.
            float sy2 = s * Math.min(stretch, 4f);

            PlayerModel<AbstractClientPlayer> model = renderer.getModel();
            ModelPart arm = rightArm ? model.rightArm : model.leftArm;
            ModelPart sleeve = rightArm ? model.rightSleeve : model.leftSleeve;
            // The arm and sleeve parts belong to the player renderer's shared model, so their pose
            // and visibility are saved and put back in the finally block.
            PartPose armWas = arm.storePose(), sleeveWas = sleeve.storePose();
            boolean armVis = arm.visible, sleeveVis = sleeve.visible;
            pose.pushPose();
            try {
                // hand point, nudged 0.03 along the arm
                pose.translate(x + ax * 0.03f, y + ay * 0.03f, z + az * 0.03f);
                // The matrix columns are the side axis, the arm direction and their cross product,
                // so the model's Y axis lies along the arm.
                pose.mulPose(new Quaternionf().setFromNormalized(
                        new Matrix3f(xx, xy, xz, ax, ay, az, zx, zy, zz)));
                // Only the length axis is stretched, keeping the arm's thickness.
                pose.scale(s, sy2, s);
                // offset the arm part so its hand end sits at the origin
                pose.translate(rightArm ? 0.375f : -0.375f, -0.75f, 0f);
                // A fixed rest pose replaces whatever the player's animation left on the parts, so
                // the arm lies straight along its axis.
                PartPose rest = PartPose.offset(rightArm ? -5f : 5f, 2f, 0f); // zero yaw/pitch/roll
                arm.loadPose(rest);
                sleeve.loadPose(rest);
                arm.visible = true;
                sleeve.visible = true;
                // White with alpha from 0 to 255, e.g. 0.32 gives 81.
                int colour = FastColor.ARGB32.color(Mth.clamp((int) (alpha * 255f), 0, 255), 0xFF, 0xFF, 0xFF);
                // A translucent render type with the player's skin lets the alpha fade show.
                VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(player.getSkin().texture()));
                arm.render(pose, vc, light, OverlayTexture.NO_OVERLAY, colour);
                sleeve.render(pose, vc, light, OverlayTexture.NO_OVERLAY, colour);
            } finally {
                pose.popPose();
                arm.loadPose(armWas);
                sleeve.loadPose(sleeveWas);
                arm.visible = armVis;
                sleeve.visible = sleeveVis;
            }
        }
    }
}
