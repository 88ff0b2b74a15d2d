package com.melmelix.world.seamless.client;

import com.melmelix.client.ShaderCompat;
import com.melmelix.mystic.MysticConfig;
import com.melmelix.world.seamless.Seamless;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SeamlessClient {

    /**
     * Velocity saved when a hop starts is reapplied on landing only if the landing comes within
     * this many milliseconds.
     */
    private static final long HOLD_MS = 8000;
    /**
     * For this many milliseconds after a hop starts, onScreen cancels the loading screen; after
     * that it is let through.
     */
    private static final long ARM_MS = 2500;

    private SeamlessClient() {}

    /**
     * Zero means no hop is pending; landing or cancel messages carrying any other ticket are
     * ignored.
     */
    private static int ticket = 0;

    private static boolean armed;
    private static long armedAt;

    /**
     * PRE shows the held frame before the landing arrives, WAIT keeps it until the destination has
     * rendered, and FADE ramps its alpha down.
     */
    private static final int IDLE = 0, PRE = 1, WAIT = 2, FADE = 3;
    private static int phase = IDLE;
    private static int phaseTicks;

    /**
     * In FADE this counts down once per tick from fadeLen to zero; fadeO keeps the previous tick's
     * value so layHeld can interpolate between the two.
     */
    private static int fade;
    private static int fadeO;
    private static int fadeLen = 6;

    /**
     * Taken from the hop message: 1 is a portal crossing and 2 to 5 ride the travel tunnel.
     */
    private static int style;

    /**
     * Off-screen copy of the main render target, reallocated when the window size changes.
     * hasFrozen says whether it holds a usable frame, and broken turns off capture and drawing
     * after a GL failure.
     */
    private static TextureTarget frozen;
    private static boolean hasFrozen;
    private static boolean broken;
    /**
     * Client ticks allowed in PRE and WAIT before fading anyway; 50 ticks is 2.5 seconds at 20
     * ticks per second.
     */
    private static final int PRE_LIMIT = 50;
    private static final int WAIT_LIMIT = 70;

    private static final int FADE_GENERIC = 6;
    private static final int FADE_PORTAL = 3;

    /**
     * Set by portalFrame during rendering and used in onGui to capture a frame. approachFrame
     * records the GUI frame of that capture, and awaitingPortal is the gate whose crossing was
     * sent while a held frame was shown.
     */
    private static boolean wantApproach;
    private static long frame;
    private static long approachFrame = -1000;
    private static int awaitingPortal = -1;

    /**
     * The player's motion at hop start, rotated by the gate's turn and restored on landing.
     */
    private static net.minecraft.world.phys.Vec3 velocity;
    private static long velocityAt;

    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    /**
     * A landing or cancel is accepted only when its ticket matches the stored non-zero ticket, and
     * it clears the ticket, so a second copy of the same message does nothing.
     */
    public static void handle(Seamless.Hop m) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Hop phases: 0 starts a hop, 1 lands it at the destination, anything else cancels it
        int phaseIn = m.phase();
        if (phaseIn == 0) {
            ticket = m.ticket();
        } else {

            if (m.ticket() != ticket || ticket == 0) return;
            ticket = 0;
            // A landing that names a dimension other than the current level is handled as a
            // cancel, so the cover fades instead of waiting for terrain that is not there.
            if (phaseIn == 1
                        && (mc.level == null || !mc.level.dimension().location().toString().equals(m.dim()))) {
                phaseIn = 2;
            }
        }

        if (phaseIn == 0) {
            // Saved even when seamless transitions are off, so momentum still carries over.
            velocity = mc.player.getDeltaMovement();
            velocityAt = Util.getMillis();
        } else if (phaseIn == 1 && !Float.isNaN(m.turn())
                && velocity != null && Util.getMillis() - velocityAt < HOLD_MS) {
            // Rotates horizontal motion by the turn: with a turn of 90, cs is 0 and sn is 1, so
            // (x, z) = (1, 0) becomes (0, 1).
            double r = Math.toRadians(m.turn());
            double cs = Math.cos(r), sn = Math.sin(r);
            mc.player.setDeltaMovement(velocity.x * cs - velocity.z * sn, velocity.y,
                    velocity.z * cs + velocity.x * sn);
            velocity = null;
        }

        // With transitions off nothing is held, and the loading screen is not suppressed.
        if (!on()) {
            armed = false;
            return;
        }
        switch (phaseIn) {
            case 0 -> {
                armed = true;
                armedAt = Util.getMillis();
                style = m.style();
                if (stand != null) return;
                // A cross-dimension portal step already entered PRE with its own held frame.
                if (phase == PRE && awaitingPortal >= 0) return;
                // Style 1 is a portal crossing; styles 2 to 5 ride the travel tunnel, 5 being the sky rift
                boolean approach = style == 1
                        && frame - approachFrame <= 3 && hasFrozen;
                boolean held = approach || capture(mc);
                boolean ride = style >= 2
                        && style <= 5
                        && TravelTunnel.wanted();
                if (ride) {
                    // A tunnel ride with no fresh frame clears hasFrozen so an older held frame is
                    // not drawn under the tunnel.
                    if (!held) hasFrozen = false;
                    if (style == 5) TravelTunnel.startSkyRift();
                    else TravelTunnel.start(style - 2);
                }
                // With nothing to show the phase stays IDLE, but armed stays set, so the loading
                // screen is still suppressed.
                if (!held && !ride) return;
                begin(PRE);
            }
            case 1 -> {
                armed = false;
                awaitingPortal = -1;
                // Moves the player back to where they left the source gate, mapped to the
                // destination, before the cover is lifted.
                if (stand != null && leavingPos != null) arrive(mc);
                // Only PRE moves on to WAIT; a landing during IDLE or FADE does not restart the
                // cover.
                if (phase == PRE) begin(WAIT);
            }
            default -> {
                armed = false;
                awaitingPortal = -1;
                stand = null;
                TravelTunnel.cancel();
                // A cancel fades out whatever is covering the view instead of waiting for terrain.
                if (phase == PRE || phase == WAIT) startFade();
            }
        }
    }

    /**
     * FADE is not counted: the view counts as covered only while the held frame is fully opaque or
     * the tunnel hides the scene.
     */
    public static boolean covering() {
        return phase == PRE || phase == WAIT || TravelTunnel.hiding();
    }

    private static void begin(int to) {
        phase = to;
        phaseTicks = 0;
    }

    private static void startFade() {
        // When the tunnel is running it takes over the reveal, so the held frame is dropped at
        // once instead of fading.
        if (TravelTunnel.active()) {
            TravelTunnel.release();
            phase = IDLE;
            fadeO = fade = 0;
            armed = false;
            return;
        }
        phase = FADE;
        // Portal crossings fade over 3 ticks and all other styles over 6.
        fadeLen = style == 1 ? FADE_PORTAL : FADE_GENERIC;
        fade = fadeO = fadeLen;
        armed = false;
    }

    /**
     * Client copy of one portal: its centre, facing yaw, oval half-size and destination. seen is
     * the frameNo of the last update, px, py and pz keep the eye's portal-local position from
     * frame prevFrame for crossing checks, and unbuilt holds the last SectionWarm.warm result.
     */
    private static final class Gate {
        int id;
        net.minecraft.world.phys.Vec3 centre;
        net.minecraft.world.phys.Vec3 destCentre;
        float yaw;
        float destYaw;
        float halfW, halfH;
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> destDim;
        boolean open;

        long seen = -10;

        long prevFrame = -10;
        double px, py, pz;

        int unbuilt = -1;

        /**
         * Rotates the offset from the centre by the yaw: index 0 runs across the portal, 1 up, 2
         * along its normal. At yaw 0 this is just (dx, dy, dz); at yaw 90 it is (dz, dy, -dx).
         */
        double[] local(net.minecraft.world.phys.Vec3 p) {
            double r = yaw * Mth.DEG_TO_RAD;
            double dx = p.x - centre.x, dz = p.z - centre.z;
            return new double[] {
                dx * Math.cos(r) + dz * Math.sin(r),
                p.y - centre.y,
                -dx * Math.sin(r) + dz * Math.cos(r)
            };
        }

        /**
         * Places local coordinates at the destination with the across and normal axes negated.
         * With both yaws 0, a point one block along +z of the source maps to one block along -z of
         * the destination centre.
         */
        net.minecraft.world.phys.Vec3 map(net.minecraft.world.phys.Vec3 p) {
            double[] l = local(p);
            double r = destYaw * Mth.DEG_TO_RAD;
            return new net.minecraft.world.phys.Vec3(
                destCentre.x - Math.cos(r) * l[0] + Math.sin(r) * l[2],
                destCentre.y + l[1],
                destCentre.z - Math.sin(r) * l[0] - Math.cos(r) * l[2]);
        }

        /**
         * The same rotation as map without the move, used for velocity and camera vectors.
         */
        net.minecraft.world.phys.Vec3 mapDir(net.minecraft.world.phys.Vec3 d) {
            double r = yaw * Mth.DEG_TO_RAD;
            double q = destYaw * Mth.DEG_TO_RAD;
            double lx = d.x * Math.cos(r) + d.z * Math.sin(r);
            double lz = -d.x * Math.sin(r) + d.z * Math.cos(r);
            return new net.minecraft.world.phys.Vec3(
                -Math.cos(q) * lx + Math.sin(q) * lz, d.y,
                -Math.sin(q) * lx - Math.cos(q) * lz);
        }

        /**
         * Yaw change applied on a step: yaw 90 into destYaw 0 gives 0 - 90 + 180 = 90 degrees, and
         * equal yaws give 180.
         */
        float turn() {
            return Mth.wrapDegrees(destYaw - yaw + 180.0F);
        }
    }
    /**
     * Gates keyed by portal id; frameStart drops any entry not refreshed for 200 frames. nearSent
     * is the game time of the last Near packet, and frameNo counts frameStart calls.
     */
    private static final java.util.Map<Integer, Gate> GATES = new java.util.HashMap<>();
    private static long nearSent = -100;
    private static long frameNo;

    /**
     * Game time before which no new step may start, so a fresh arrival does not step straight
     * back.
     */
    private static long graceUntil;

    private static Gate stand;
    private static boolean standMapped;
    private static int standTicks;
    private static boolean standBroken;
    private static int waited;

    private static boolean stepping() {
        return on() && MysticConfig.get(MysticConfig.SEAMLESS_STEP);
    }

    /**
     * Called for each portal as it is drawn; setting seen to the current frameNo is what keeps the
     * gate live.
     */
    public static void gate(int portalId, net.minecraft.world.phys.Vec3 centre, float yaw,
               float halfW, float halfH, net.minecraft.world.phys.Vec3 destCentre,
               float destYaw, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> destDim,
               boolean open) {
        Gate g = GATES.computeIfAbsent(portalId, k -> new Gate());
        g.id = portalId;
        g.centre = centre;
        g.yaw = yaw;
        g.halfW = halfW;
        g.halfH = halfH;
        g.destCentre = destCentre;
        g.destYaw = destYaw;
        g.destDim = destDim;
        g.open = open;
        g.seen = frameNo;
    }

    /**
     * One scene frame of the camera against a sling portal, in the portal's own frame: {@code lx}
     * across, {@code ly} up, {@code lz} along its normal. Returns the side of the plane the camera
     * is on (1 or -1; {@code before} while it sits on the plane). A camera inside the oval and
     * within a block of an open gate asks for a held frame, so a crossing finds one ready.
     */
    public static float portalFrame(int portalId, float lx, float ly, float lz,
                                    float halfW, float halfH, float before) {
        // With lz exactly 0 the camera is on the plane, so the previous side is returned
        // unchanged.
        float side = lz > 0f ? 1f : lz < 0f ? -1f : before;
        Gate g = GATES.get(portalId);
        if (g == null || !g.open || halfW <= 0f || halfH <= 0f) return side;
        // Ellipse test: with halfW 1 and halfH 2, the point (0.5, 1) gives 0.25 + 0.25 = 0.5,
        // which is inside.
        boolean inside = (lx * lx) / (halfW * halfW) + (ly * ly) / (halfH * halfH) <= 1f;
        if (inside && Math.abs(lz) < 1.0f) wantApproach = true;
        return side;
    }

    /**
     * Runs once per rendered frame before the level is drawn. It finds the first open gate whose
     * plane the eye crossed since the previous frame and steps through it.
     */
    public static void frameStart(float partial) {
        Minecraft mc = Minecraft.getInstance();
        frameNo++;
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) {
            GATES.clear();
            stand = null;
            return;
        }

        if (stand != null && standMapped) {
            if (mc.level != leavingLevel) {
                standMapped = false;
                standTicks = 0;
            } else {
                leavingPos = p.position();
                leavingYaw = p.getYRot();
                leavingPitch = p.getXRot();
            }
        }
        // Steps happen only in first person, with the player as the camera, not riding or
        // spectating, not paused, with nothing else in progress, and after the grace period.
        boolean can = stepping()
                && mc.options.getCameraType().isFirstPerson()
                && mc.getCameraEntity() == p
                && !p.isPassenger() && !p.isSpectator()
                && !mc.isPaused()
                && phase == IDLE && stand == null
                && mc.getConnection() != null
                && mc.level.getGameTime() >= graceUntil;
        net.minecraft.world.phys.Vec3 eye = p.getEyePosition(partial);
        Gate through = null;
        java.util.Iterator<Gate> it = GATES.values().iterator();
        while (it.hasNext()) {
            Gate g = it.next();
            // Gates unseen for more than two frames, closed, or blocked by the checks above lose
            // their history, so a crossing always needs two consecutive frames.
            if (frameNo - g.seen > 200) {
                it.remove();
                continue;
            }
            if (!can || !g.open || frameNo - g.seen > 2) {
                g.prevFrame = -10;
                continue;
            }
            double[] l = g.local(eye);
            boolean had = g.prevFrame == frameNo - 1;
            double px = g.px, py = g.py, pz = g.pz;
            g.px = l[0];
            g.py = l[1];
            g.pz = l[2];
            g.prevFrame = frameNo;
            // History is updated for every gate, but only the first crossing found in a frame is
            // used.
            if (through != null || !had) continue;

            // The eye changed sides of the portal plane since the last frame
            if (pz == 0 || Math.signum(pz) == Math.signum(l[2]) || l[2] == 0)
                continue;
            // Ignores a change of side more than 1.5 blocks from the plane, such as a jump caused
            // by a teleport.
            if (Math.abs(pz) > 1.5 || Math.abs(l[2]) > 1.5) continue;
            // Fraction of the path where it meets the plane: pz 0.4 and then -0.2 gives t = 0.4 /
            // 0.6 ≈ 0.67, and the crossing point is interpolated there.
            double t = pz / (pz - l[2]);
            double cx = px + (l[0] - px) * t, cy = py + (l[1] - py) * t;
            // The oval is shrunk slightly but never below 0.2, so halfW 1 becomes 0.92 and
            // brushing the rim does not count as a crossing.
            double a = Math.max(0.2, g.halfW - 0.08), b = Math.max(0.2, g.halfH - 0.05);
            if (cx * cx / (a * a) + cy * cy / (b * b) <= 1.0) {
                through = g;
            }
        }
        if (through == null) return;
        try {
            step(mc, p, through);
        } catch (RuntimeException ex) {

            LOGGER.warn("Infinity Bound: a portal step failed; the server's own crossing takes over", ex);
        }
        // Clears every gate's history so the jump to the new position is not read as another
        // crossing next frame.
        for (Gate g2 : GATES.values()) g2.prevFrame = -10;
    }

    private static void step(Minecraft mc, LocalPlayer p, Gate g) {
        boolean same = g.destDim == null || g.destDim.equals(mc.level.dimension());

        // Grace lasts the configured re-entry ticks plus 3, but at least 10; a setting of 20 gives
        // 23 ticks.
        graceUntil = mc.level.getGameTime()
                + Math.max(10, MysticConfig.get(MysticConfig.PORTAL_REENTRY_TICKS) + 3);
        if (!same) {

            PacketDistributor.sendToServer(new Seamless.Cross(g.id));
            style = 1;
            leavingPos = p.position();
            leavingYaw = p.getYRot();
            leavingPitch = p.getXRot();
            leavingLevel = mc.level;
            if (!cover(mc, g, true)
                    && frame - approachFrame <= 3 && hasFrozen) {
                awaitingPortal = g.id;
                begin(PRE);
            }
            return;
        }
        // Clears the leaving pose so a later landing does not realign the player through this
        // gate.
        leavingPos = null;
        float turn = g.turn();
        net.minecraft.world.phys.Vec3 to = g.map(p.position());
        // The previous positions are mapped too, so render interpolation does not sweep across the
        // gap.
        net.minecraft.world.phys.Vec3 last = g.map(new net.minecraft.world.phys.Vec3(p.xo, p.yo, p.zo));
        net.minecraft.world.phys.Vec3 old = g.map(new net.minecraft.world.phys.Vec3(p.xOld, p.yOld, p.zOld));
        net.minecraft.world.phys.Vec3 v = g.mapDir(p.getDeltaMovement());
        p.setPos(to.x, to.y, to.z);
        p.xo = last.x; p.yo = last.y; p.zo = last.z;
        p.xOld = old.x; p.yOld = old.y; p.zOld = old.z;
        // The turn is added to both the current and previous yaws, so interpolated rendering does
        // not spin through the turn.
        p.setYRot(p.getYRot() + turn);
        p.yRotO += turn; p.yHeadRot += turn; p.yHeadRotO += turn;
        p.yBodyRot += turn; p.yBodyRotO += turn; p.yBob += turn; p.yBobO += turn;
        p.setDeltaMovement(v);
        PacketDistributor.sendToServer(new Seamless.Step(g.id, to.x, to.y, to.z));

        if (!builtAround(mc, p.getEyePosition(), p.getLookAngle())
                && !cover(mc, g, false)
                && frame - approachFrame <= 3 && hasFrozen) {
            style = 1;
            begin(WAIT);
        }
    }

    private static boolean cover(Minecraft mc, Gate g, boolean mapped) {
        if (standBroken || !com.melmelix.mystic.arts.client.portal.SceneClient.canStandIn(g.id))
            return false;
        if (ShaderCompat.shaderPackOn() || Minecraft.useShaderTransparency()) return false;
        stand = g;
        standMapped = mapped;
        standTicks = 0;
        return true;
    }

    private static net.minecraft.world.phys.Vec3 leavingPos;
    private static float leavingYaw;
    private static float leavingPitch;
    private static net.minecraft.world.level.Level leavingLevel;

    /**
     * Puts the player at the mapped pose they left with, so the cross-dimension step lines up with
     * the view shown, but only within 3 blocks (9 squared) of where the server placed them.
     */
    private static void arrive(Minecraft mc) {
        Gate g = stand;
        standMapped = false;
        standTicks = 0;
        LocalPlayer p = mc.player;
        net.minecraft.world.phys.Vec3 from = leavingPos;
        leavingPos = null;
        if (p == null || g == null || from == null) return;

        net.minecraft.world.phys.Vec3 want = g.map(from);
        if (want.distanceToSqr(p.position()) > 9.0) return;
        float yaw = leavingYaw + g.turn();
        p.setPos(want.x, want.y, want.z);
        // Previous positions equal the current one, so nothing is interpolated from the old spot.
        p.xo = p.xOld = want.x; p.yo = p.yOld = want.y; p.zo = p.zOld = want.z;
        p.setYRot(yaw);
        p.yRotO = yaw; p.yHeadRotO = yaw; p.yHeadRot = yaw;
        p.yBodyRotO = yaw; p.yBodyRot = yaw; p.yBobO = yaw; p.yBob = yaw;
        p.setXRot(leavingPitch);
        p.xRotO = leavingPitch; p.xBob = p.xBobO = leavingPitch;
    }

    /**
     * Checks four blocks: the eye, two blocks below it, 14 blocks ahead horizontally and 10 below
     * that. A missing chunk, a section SectionWarm reports as 0, or an unknown section the
     * renderer has not compiled fails the check. When looking straight down, all four points lie
     * at or under the eye.
     */
    private static boolean builtAround(Minecraft mc, net.minecraft.world.phys.Vec3 eye,
            net.minecraft.world.phys.Vec3 look) {
        if (mc.level == null) return false;
        BlockPos at = BlockPos.containing(eye);
        if (!mc.level.getChunkSource().hasChunk(at.getX() >> 4, at.getZ() >> 4)) return false;
        net.minecraft.world.phys.Vec3 flat = new net.minecraft.world.phys.Vec3(look.x, 0, look.z);
        flat = flat.lengthSqr() < 1.0E-6 ? net.minecraft.world.phys.Vec3.ZERO : flat.normalize();
        BlockPos[] ask = {
            at,
            at.below(2),
            BlockPos.containing(eye.add(flat.scale(14))),
            BlockPos.containing(eye.add(flat.scale(14)).add(0, -10, 0))
        };
        for (BlockPos q : ask) {
            if (mc.level.isOutsideBuildHeight(q.getY())) continue;
            int b = SectionWarm.built(q);
            if (b == 0 || (b < 0 && !mc.levelRenderer.isSectionCompiled(q))) return false;
        }
        return true;
    }

    private static boolean arrived(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return true;
        net.minecraft.world.phys.Vec3 eye = p.getEyePosition();
        net.minecraft.world.phys.Vec3 look = p.getLookAngle();
        if (!builtAround(mc, eye, look)) return false;
        // Also needs every chunk in a square of radius r around the eye, with r being the render
        // distance less one, clamped to 1 to 4. A render distance of 12 gives r = 4, which is 9 by
        // 9 chunks.
        int r = Math.max(1, Math.min(4, mc.options.getEffectiveRenderDistance() - 1));
        int cx = Mth.floor(eye.x) >> 4, cz = Mth.floor(eye.z) >> 4;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (!mc.level.getChunkSource().hasChunk(cx + dx, cz + dz)) return false;
            }
        }

        net.minecraft.world.phys.Vec3 flat = new net.minecraft.world.phys.Vec3(look.x, 0, look.z);
        if (flat.lengthSqr() > 1.0E-6) {
            flat = flat.normalize();
            // Points 30 and 46 blocks ahead are checked only if they fall within r chunks, so with
            // r = 2 (32 blocks) only the first is checked.
            for (double d : new double[] {30, 46}) {
                BlockPos q = BlockPos.containing(eye.add(flat.scale(d)));
                if (d <= r * 16.0 && !mc.level.isOutsideBuildHeight(q.getY())
                        && SectionWarm.built(q) == 0) return false;
            }
        }
        return true;
    }

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGH)
        @SuppressWarnings("deprecation")
    public static void onStage(RenderLevelStageEvent event) {
        if (stand == null
                || event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Gate g = stand;
        try {
            net.minecraft.world.phys.Vec3 eye = event.getCamera().getPosition();
            org.joml.Matrix4f view = new org.joml.Matrix4f(event.getModelViewMatrix());
            if (standMapped) {

                net.minecraft.world.phys.Vec3 up = g.mapDir(new net.minecraft.world.phys.Vec3(
                        event.getCamera().getUpVector()));
                net.minecraft.world.phys.Vec3 look = g.mapDir(new net.minecraft.world.phys.Vec3(
                        event.getCamera().getLookVector()));
                net.minecraft.world.phys.Vec3 right = look.cross(up);
                // JOML's sixteen-argument set is column-major, so the rows are right, up and
                // negative look: a view rotation with no translation, since the eye position is
                // passed separately.
                view = new org.joml.Matrix4f().set(
                        (float) right.x, (float) up.x, (float) -look.x, 0,
                        (float) right.y, (float) up.y, (float) -look.y, 0,
                        (float) right.z, (float) up.z, (float) -look.z, 0,
                        0, 0, 0, 1);
                eye = g.map(eye);
            }
            float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            if (!com.melmelix.mystic.arts.client.portal.SceneClient.standIn(
                    g.id, view, new org.joml.Matrix4f(event.getProjectionMatrix()), eye, partial)) {
                stand = null;

            }
        } catch (RuntimeException | LinkageError ex) {
            standBroken = true;
            stand = null;
            LOGGER.warn("Infinity Bound: the portal step's stand-in view is unavailable", ex);
        }
    }

    private static boolean on() {
        return MysticConfig.get(MysticConfig.SEAMLESS);
    }

    /**
     * Copies the main colour buffer into frozen with a blit and then rebinds the main target,
     * since level rendering goes on drawing into it.
     */
    private static boolean capture(Minecraft mc) {
        if (broken) return false;
        try {
            RenderTarget main = mc.getMainRenderTarget();
            if (main.width <= 0 || main.height <= 0) return false;
            if (frozen == null || frozen.width != main.width
                    || frozen.height != main.height) {
                if (frozen != null) frozen.destroyBuffers();

                frozen = new TextureTarget(main.width, main.height, false, Minecraft.ON_OSX);
            }

            com.mojang.blaze3d.platform.GlStateManager._glBindFramebuffer(
                    com.mojang.blaze3d.platform.GlConst.GL_READ_FRAMEBUFFER, main.frameBufferId);
            com.mojang.blaze3d.platform.GlStateManager._glBindFramebuffer(
                    com.mojang.blaze3d.platform.GlConst.GL_DRAW_FRAMEBUFFER, frozen.frameBufferId);
            com.mojang.blaze3d.platform.GlStateManager._glBlitFrameBuffer(0, 0, main.width, main.height,
                    0, 0, frozen.width, frozen.height,
                    com.mojang.blaze3d.platform.GlConst.GL_COLOR_BUFFER_BIT,
                    com.mojang.blaze3d.platform.GlConst.GL_NEAREST);

            // Force the held copy fully opaque
            com.mojang.blaze3d.platform.GlStateManager._glBindFramebuffer(
                    com.mojang.blaze3d.platform.GlConst.GL_FRAMEBUFFER, frozen.frameBufferId);
            // Only the alpha channel is written, so the colour stays and alpha is forced to 1.
            RenderSystem.colorMask(false, false, false, true);
            RenderSystem.clearColor(0, 0, 0, 1);
            RenderSystem.clear(com.mojang.blaze3d.platform.GlConst.GL_COLOR_BUFFER_BIT, Minecraft.ON_OSX);
            RenderSystem.colorMask(true, true, true, true);
            main.bindWrite(false);
            hasFrozen = true;
            return true;
        } catch (RuntimeException | LinkageError ex) {
            // Any failure turns off capture and drawing for the rest of the session.
            broken = true;
            hasFrozen = false;
            LOGGER.warn("Infinity Bound: the seamless transitions' held frame is unavailable", ex);
            try {
                mc.getMainRenderTarget().bindWrite(false);
            } catch (RuntimeException ignored) {

            }
            return false;
        }
    }

    /**
     * Passes at once above or below build height, or when spectating. Otherwise the player's chunk
     * must be loaded and section compiled, and either builtAround passes or more than 12 ticks
     * have been waited.
     */
    private static boolean ready(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return false;
        BlockPos at = p.blockPosition();
        if (mc.level.isOutsideBuildHeight(at.getY()) || p.isSpectator()) return true;
        if (!mc.level.getChunkSource().hasChunk(at.getX() >> 4, at.getZ() >> 4)) return false;

        return mc.levelRenderer.isSectionCompiled(at)
                && (waited > 12 || builtAround(mc, p.getEyePosition(), p.getLookAngle()));
    }

    @SubscribeEvent
    public static void onScreen(ScreenEvent.Opening event) {
        if (!armed) return;
        if (event.getNewScreen() instanceof ReceivingLevelScreen) {
            // Within the arm window the loading screen is cancelled; a later opening disarms and
            // lets it through.
            if (Util.getMillis() - armedAt < ARM_MS) {
                event.setCanceled(true);
            } else {
                armed = false;
            }
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (armed && Util.getMillis() - armedAt > ARM_MS) armed = false;
        // The previous fade value is saved before FADE decrements it, so layHeld interpolates
        // between the last two ticks.
        fadeO = fade;
        waited = phase == WAIT ? waited + 1 : 0;
        if (stand != null) {
            standTicks++;

            if (standMapped ? standTicks > 60
                    : standTicks > MysticConfig.get(MysticConfig.PORTAL_ARRIVE_TICKS)
                    || mc.player == null
                    || (standTicks >= 2 && arrived(mc))) {
                stand = null;
                armed = false;
            }
        }
        warmAhead(mc);

        switch (phase) {
            case PRE -> {
                if (++phaseTicks > (awaitingPortal >= 0 ? 12 : PRE_LIMIT)) {
                    awaitingPortal = -1;
                    startFade();
                }
            }
            case WAIT -> {
                phaseTicks++;
                // WAIT ends once ready() passes (after at least 1 tick for portals and 2
                // otherwise), after WAIT_LIMIT ticks, or when the player is gone. An active tunnel
                // must also report covered, unless the limit has passed.
                if ((phaseTicks >= (style == 1 ? 1 : 2)
                        && ready(mc)) || phaseTicks > WAIT_LIMIT || mc.player == null) {
                    if (!TravelTunnel.active() || TravelTunnel.covered()
                            || phaseTicks > WAIT_LIMIT) {
                        startFade();
                    }
                }
            }
            case FADE -> {
                // With fadeLen 6 the frame fades over 6 ticks and then returns to IDLE.
                if (--fade <= 0) {
                    fade = 0;
                    phase = IDLE;
                }
            }
            default -> {

            }
        }
    }

    /**
     * Runs on even game ticks. Near an open live gate within 7 blocks (49 squared) it sends Near
     * at most once every 8 ticks; for same-dimension gates within 24 blocks it warms the
     * destination's sections.
     */
    private static void warmAhead(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;
        if (!stepping() || (mc.level.getGameTime() & 1) != 0) return;
        net.minecraft.world.phys.Vec3 eye = mc.player.getEyePosition();
        boolean first = mc.options.getCameraType().isFirstPerson()
                && mc.getCameraEntity() == mc.player
                && !mc.player.isPassenger();
        for (Gate g : GATES.values()) {

            if (first && g.open && frameNo - g.seen <= 4 && g.centre != null
                    && eye.distanceToSqr(g.centre) < 49.0
                    && mc.level.getGameTime() - nearSent >= 8
                    && mc.getConnection() != null) {
                nearSent = mc.level.getGameTime();
                PacketDistributor.sendToServer(new Seamless.Near());
            }
            if (frameNo - g.seen > 4 || g.centre == null || g.destCentre == null) continue;
            if (g.destDim != null && !g.destDim.equals(mc.level.dimension())) continue;
            if (eye.distanceToSqr(g.centre) > 24.0 * 24.0) continue;
            g.unbuilt = SectionWarm.warm(g.destCentre, 2, 1, 2, 6);
        }
    }

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public static void onGui(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Counts GUI frames for the three-frame freshness check on approach captures.
        frame++;
        if (wantApproach) {
            wantApproach = false;
            if (phase == IDLE && on() && capture(mc)) approachFrame = frame;
        }
        boolean ride = TravelTunnel.active();
        // The held frame is drawn under the tunnel overlay, zoomed by the tunnel's progress,
        // unless the tunnel already covers the screen.
        if (phase != IDLE && hasFrozen && frozen != null && !broken
                && !(ride && TravelTunnel.covered())) {
            layHeld(mc, event.getGuiGraphics(), ride ? TravelTunnel.in() : 0);
        }
        if (ride) TravelTunnel.render(event.getGuiGraphics());
    }

    private static void layHeld(Minecraft mc, net.minecraft.client.gui.GuiGraphics g,
                                float zoom) {
        float a = 1.0F;
        // Smoothstep of the interpolated fade: with fadeLen 6 and value 3, f is 0.5 and alpha
        // stays 0.5; f 0.25 gives 0.15625.
        if (phase == FADE) {
            float f = Mth.lerp(mc.getTimer().getGameTimeDeltaPartialTick(false),
                    fadeO, fade) / Math.max(1, fadeLen);
            a = Mth.clamp(f, 0.0F, 1.0F);
            a = a * a * (3.0F - 2.0F * a);
        }
        if (a <= 0.004F) return;

        try {
            g.flush();

            // Zooming shrinks the sampled window around the centre of the held frame
            float half = 0.5F / (1.0F + 1.1F * zoom * zoom);
            float u0 = 0.5F - half, u1 = 0.5F + half;
            org.joml.Matrix4f m = g.pose().last().pose();
            float w = g.guiWidth(), h = g.guiHeight();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            RenderSystem.setShaderTexture(0, frozen.getColorTextureId());
            RenderSystem.setShaderColor(1, 1, 1, a);
            BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX);
            // v is flipped against screen y because the GL texture's origin is at the bottom,
            // while GUI y grows downward.
            b.addVertex(m, 0, h, 0).setUv(u0, u0);
            b.addVertex(m, w, h, 0).setUv(u1, u0);
            b.addVertex(m, w, 0, 0).setUv(u1, u1);
            b.addVertex(m, 0, 0, 0).setUv(u0, u1);
            com.mojang.blaze3d.vertex.MeshData data = b.build();
            if (data != null) BufferUploader.drawWithShader(data);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        } catch (RuntimeException | LinkageError ex) {
            // A draw failure stops later draws, and the shader colour is reset so other GUI
            // rendering is not left translucent.
            broken = true;
            RenderSystem.setShaderColor(1, 1, 1, 1);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        armed = false;
        phase = IDLE;
        fade = fadeO = 0;
        awaitingPortal = -1;
        hasFrozen = false;
        stand = null;
        ticket = 0;
        TravelTunnel.stop();
        GATES.clear();
        graceUntil = 0;
        nearSent = -100;

    }
}
