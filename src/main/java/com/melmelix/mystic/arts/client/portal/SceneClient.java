package com.melmelix.mystic.arts.client.portal;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.mystic.MysticConfig;
import com.melmelix.mystic.arts.ArtsNet;
import com.melmelix.mystic.arts.PortalFar;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.logging.LogUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;

/**
 * The depth view's client half: keeps a {@link SceneSnapshot mirror} and its
 * {@link SceneMesher mesh} for every portal in view, and once a frame
 * redraws each of those scenes into a texture shown in place of the flat vista.
 * A portal without a meshed scene (or beyond {@code portalDepthViewMax} drawn
 * portals) keeps the flat vista instead.
 */
public final class SceneClient {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Per-portal client state, keyed by the portal id.
    private static final Map<Integer, Entry> ENTRIES = new HashMap<>();
    private static int serial;
    private static boolean failed; // set once drawing fails; the view then stays off
    static long frame;
    /** camera and eye positions from the last want(), followed between calls. */
    private static Vec3 lastCam, lastEye;

    private SceneClient() {}

    /**
     * One portal's mirrored scene, its mesh and render target, and the timing of
     * its requests to the server.
     */
    static final class Entry {
        final int portal;
        long askedAt = -10000, seenAt, seenFrame = -10;
        int hash;
        SceneSnapshot snap;
        CompletableFuture<SceneMesher.Result> pending;
        VertexBuffer opaque, translucent;
        float meshedDay = -1f, day = 1f;
        int meshedHash;
        /** The latest entity list, the one before it, and when the latest arrived. */
        List<ArtsNet.SceneEnt> ents = List.of(), entsBefore = List.of();
        long entsAt;
        TextureTarget target;
        ResourceLocation texId;
        /** whether the view has been drawn into the target — texture() hands it out only then; and whether a mesh exists. */
        boolean drawn, meshed;
        /** squared camera distance of the portal; scenes are drawn nearest first. */
        double distSq;
        /** the portal's centre, facing and size here and at its destination. */
        Vec3 centre;
        Vec3 destCentre;
        float yaw, destYaw, width, height;
        /** the destination's environment. */
        final SceneEnv env = new SceneEnv();
        /** the block entities meshed into the scene. */
        final SceneActors actors = new SceneActors();
        /** whether the current mesh was built with constant ambient light. */
        boolean meshedFlat;
        /** the vista beyond the frame. */
        final SceneFar far = new SceneFar();
        long farAskedAt = -10000;
        /** the destination dimension. */
        ResourceKey<Level> destDim;

        Entry(int portal) {
            this.portal = portal;
        }
    }

    /**
     * Wraps a render target's colour texture so it can be registered with the
     * texture manager; the target itself owns the GL texture.
     */
    private static final class TargetTexture extends AbstractTexture {
        TargetTexture(int glId) {
            this.id = glId;
        }

        @Override
        public void load(ResourceManager manager) {}

        @Override
        public int getId() {
            return id;
        }

        @Override
        public void releaseId() {}
    }

    /** Is the depth view on at all (right now). */
    public static boolean enabled() {
        return !failed && !LowPerf.on()
                && MysticConfig.get(MysticConfig.PORTAL_DEPTH_VIEW)
                // Under a shader pack the view needs its own opt-in.
                && (!ShaderCompat.shaderPackOn() || MysticConfig.get(MysticConfig.PORTAL_DEPTH_VIEW_SHADERS));
    }

    /**
     * A portal is visible: make sure we hold its mirror and keep pulling it
     * up to date. The first request is a small ring; once that's landed a bigger
     * one follows.
     */
    static void want(int portal, Vec3 centre, float yaw, float width, float height,
            Vec3 destCentre, float destYaw, Vec3 cam, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.getConnection() == null || !enabled()) return;
        long now = mc.level.getGameTime();
        // Entries persist while they keep being asked for; idle long enough,
        // they're swept in tick().
        Entry e = ENTRIES.computeIfAbsent(portal, Entry::new);
        e.seenAt = now;
        e.seenFrame = frame;
        e.centre = centre;
        e.yaw = yaw;
        e.width = width;
        e.height = height;
        e.destCentre = destCentre;
        e.destYaw = destYaw;
        e.distSq = cam.distanceToSqr(centre);
        lastCam = cam;
        lastEye = mc.getCameraEntity() == null ? cam : mc.getCameraEntity().getEyePosition(partial);
        // A faster cadence until there's something on screen, then a steadier one.
        boolean hurry = e.snap == null || !e.snap.complete() || e.snap.sx <= 48;
        // A game time earlier than the last request means the level clock went back, so a new
        // request goes out at once and is not held off until the clock catches up.
        if (now - e.askedAt >= (hurry ? 12 : 20) || now < e.askedAt) {
            e.askedAt = now;
            // The first view stays small; once it has something on screen it grows to a
            // larger ring.
            boolean first = e.snap == null || (e.snap.sx <= 48 && !e.snap.complete());
            // The hash is sent only once a mirror is held; 0 stands for "nothing held", so the
            // server sends the whole scene rather than treating it as up to date.
            PacketDistributor.sendToServer(new ArtsNet.SceneReq(portal, first ? 24 : 72, e.snap == null ? 0 : e.hash));
        }

        // The vista beyond the frame, for the side of the portal the camera is on.
        if (now - e.farAskedAt >= 20 || now < e.farAskedAt) {
            e.farAskedAt = now;
            double r = yaw * Mth.DEG_TO_RAD;
            // This is the camera's offset along the portal's normal in the portal's own frame. At
            // yaw 0 it reduces to cam.z - centre.z, so a camera two blocks toward +z gives lz = 2
            // and side 1.
            double lz = -(cam.x - centre.x) * Math.sin(r) + (cam.z - centre.z) * Math.cos(r);
            int side = lz >= 0 ? 1 : -1;
            PacketDistributor.sendToServer(new PortalFar.Req(portal, side, e.far.count(),
                    mc.options.getEffectiveRenderDistance()));
        }
    }

    /** A portal's far side is known — where it leads. */
    static void dest(int portal, ResourceKey<Level> dim) {
        Entry e = ENTRIES.get(portal);
        if (e != null) { e.destDim = dim; e.env.dim = dim; }
    }

    /** Far-vista tiles for a portal's destination. */
    public static void receive(PortalFar.Tiles m) {
        Entry e = ENTRIES.get(m.portal());
        if (e == null || !enabled() || e.destCentre == null) return;
        e.far.accept(m, e.destCentre.x, e.destCentre.z);
    }

    /** This portal's texture if it's worth showing this frame, else {@code null}. */
    static ResourceLocation texture(int portal) {
        if (!enabled()) return null;
        Entry e = ENTRIES.get(portal);
        // A scene counts as shown only if want() saw it in the last two frames. A portal that has
        // left the view drops back to the flat vista even while its entry waits to be swept.
        return (e != null && e.drawn && e.seenFrame >= frame - 2) ? e.texId : null;
    }

    public static void receive(ArtsNet.Scene m) {
        Entry e = ENTRIES.get(m.portal());
        if (e == null || !enabled()) return;
        SceneSnapshot s = SceneSnapshot.decode(m);
        // A mirror is replaced only by a scene that decodes, so the hash sent in the next request
        // still matches the mirror held.
        if (s == null) return; // undecodable: the previous mirror stays
        e.snap = s;
        e.hash = s.hash;
        e.day = m.day();
    }

    /** The destination's entities, daylight and environment for a known portal. */
    public static void receive(ArtsNet.SceneEnts m) {
        Entry e = ENTRIES.get(m.portal());
        if (e == null) return;
        Minecraft mc = Minecraft.getInstance();
        // The previous list is kept beside the new one, together with its arrival time, so
        // movement can be eased between the two.
        e.entsBefore = e.ents; e.ents = m.list();
        e.entsAt = mc.level == null ? 0 : mc.level.getGameTime();
        e.day = m.day();
        // The destination's own environment.
        e.env.accept(m.env(), m.dimType());
    }

    /** Has this portal's destination been meshed enough to stand in place of the flat vista? */
    public static boolean canStandIn(int portal) {
        Entry e = ENTRIES.get(portal);
        return enabled() && e != null && e.meshed && e.snap != null;
    }

    /**
     * Draw the destination in place of the flat vista with the given matrices.
     * {@code false} when there's nothing to show (no scene, not yet meshed), in
     * which case the caller keeps the textured disc.
     */
    public static boolean standIn(int portal, Matrix4f view, Matrix4f proj, Vec3 eye, float partial) {
        Minecraft mc = Minecraft.getInstance();
        Entry e = ENTRIES.get(portal);
        if (!enabled() || e == null || !e.meshed || e.snap == null || mc.level == null) return false;
        e.seenAt = mc.level.getGameTime();
        try {
            return SceneRenderer.drawWhole(e, view, proj, eye.x, eye.y, eye.z, partial);
        } catch (RuntimeException | LinkageError ex) {
            SceneRenderer.restore();
            throw ex;
        }
    }

    // ======================================================================== frame

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            if (!ENTRIES.isEmpty()) {
                for (Entry e : ENTRIES.values()) release(mc, e);
                ENTRIES.clear();
            }
            SceneWorld.clear();
            return;
        }
        long now = mc.level.getGameTime();
        // Sweep entries not asked for in 200 ticks, or all of them once the view is off.
        Iterator<Entry> it = ENTRIES.values().iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            // A game time earlier than seenAt (the clock went back) also sweeps the entry. Turning
            // the view off sweeps every entry on the next tick.
            if (now - e.seenAt <= 200 && now >= e.seenAt && enabled()) continue;
            release(mc, e);
            it.remove();
        }
    }

    private static void release(Minecraft mc, Entry e) {
        try {
            // Only the adoption of the pending mesh is dropped here. cancel(false) doesn't stop a
            // build that has already started, and mesh() is never called on this entry again.
            if (e.pending != null) { e.pending.cancel(false); e.pending = null; }
            if (e.opaque != null) { e.opaque.close(); e.opaque = null; }
            if (e.translucent != null) { e.translucent.close(); e.translucent = null; }
            if (e.texId != null) { mc.getTextureManager().release(e.texId); e.texId = null; }
            if (e.target != null) { e.target.destroyBuffers(); e.target = null; }
        } catch (RuntimeException ignored) {}
        e.far.close();
        e.drawn = false; e.meshed = false;
        try { e.env.close(); } catch (RuntimeException ignored) {}
        e.actors.clear();
    }

    /** Draw every scene worth drawing into its texture, nearest first, up to the configured maximum. */
    public static void onFrame(float partial) {
        frame++;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || ENTRIES.isEmpty() || !enabled() || lastCam == null) return;
        // the camera entity's eye now, else the eye from the last want().
        Vec3 eyeNow = mc.getCameraEntity() == null ? lastEye : mc.getCameraEntity().getEyePosition(partial);
        // Move the last camera by the eye's movement since then; a jump of more than
        // four blocks takes the eye as it is.
        Vec3 cam = lastCam.add(eyeNow.subtract(lastEye));
        // 16.0 is four blocks squared. A bigger jump, such as a teleport, snaps to the eye.
        if (cam.distanceToSqr(lastCam) > 16.0) {
            cam = eyeNow;
        }
        int max = MysticConfig.get(MysticConfig.PORTAL_DEPTH_VIEW_MAX);
        int lines = MysticConfig.get(MysticConfig.PORTAL_VIEW_LINES);
        // Targets are sized by a line count: the configured value if it is positive, otherwise the
        // window height held to 480..1440. A 2160-pixel window gives 1440.
        int height = lines > 0 ? lines : Mth.clamp(mc.getWindow().getHeight(), 480, 1440);

        try {
            int drawnNow = 0;
            Entry[] order = ENTRIES.values().toArray(new Entry[0]);
            // Nearest first, so when more portals are in view than max allows, the closest ones
            // get real scenes.
            Arrays.sort(order, (a, b) -> Double.compare(a.distSq, b.distSq));
            for (Entry e : order) {
                if (e.seenFrame < frame - 2 || e.centre == null) continue; // not on screen this frame
                // Meshing and the vista update run for every portal on screen, including those
                // over the max. This way a portal can take a draw slot as soon as a nearer one
                // leaves.
                mesh(e);
                // Keep the vista beyond the frame current.
                e.far.frame(e.snap);
                if (!e.meshed || drawnNow >= max) { e.drawn = false; continue; }
                // A target is rebuilt when the line count changes. Its old texture id is released
                // along with it, and a new serial gives the new target a name that is never
                // reused.
                if (e.target != null && e.target.height != height) {
                    mc.getTextureManager().release(e.texId);
                    e.target.destroyBuffers();
                    e.target = null;
                    e.texId = null;
                }
                if (e.target == null) {
                    // The width follows the portal's aspect ratio, with height floored at 0.5 and
                    // width at 64. A 2x3 portal at 720 lines gives 480.
                    int w = Math.max(64, Math.round(height * e.width / Math.max(0.5f, e.height)));
                    e.target = new TextureTarget(w, height, true, Minecraft.ON_OSX);
                    e.target.setFilterMode(GL11.GL_LINEAR);
                    e.texId = MelmeLixMod.id("dynamic/sling_scene_" + (serial++));
                    mc.getTextureManager().register(e.texId, new TargetTexture(e.target.getColorTextureId()));
                }
                SceneRenderer.draw(e, cam, partial);
                e.drawn = true;
                drawnNow++;
            }
        } catch (RuntimeException | LinkageError ex) {
            // A renderer difference takes the view down, not the game: once, loudly.
            failed = true;
            LOGGER.warn("Infinity Bound: the Sling Ring portals' real view couldn't be drawn; using the flat vista", ex);
            SceneRenderer.restore();
            for (Entry e : ENTRIES.values()) release(mc, e);
            ENTRIES.clear();
        }
    }

    /** Adopt a finished mesh and start the next when the scene or its ambient
     *  lighting mode has changed. */
    private static void mesh(Entry e) {
        if (e.pending != null && e.pending.isDone()) {
            // getNow(null) does not block because isDone() is true. A null result means the build
            // failed, which exceptionally() turns into null, or was cancelled; either way the old
            // mesh stays.
            SceneMesher.Result r = e.pending.getNow(null);
            e.pending = null;
            if (r != null) {
                // Swap buffers — the old go, the new come — now we upload.
                e.opaque = SceneRenderer.upload(e.opaque, r.opaque);
                e.translucent = SceneRenderer.upload(e.translucent, r.translucent);
                e.meshedDay = r.day;
                e.meshedHash = r.hash;
                e.meshed = true;
                // The block entities it meshed: the actors follow them.
                if (r.snap != null) e.actors.blockEntities(r.snap, r.blockEntities, r.hash);
            }
        }
        if (e.pending == null && e.snap != null
                && (e.meshedHash != e.snap.hash || e.meshedFlat != e.env.constantAmbient())) {
            // The values are copied into locals so the background build sees a fixed scene, and
            // later receives can't change it during the build.
            SceneSnapshot snap = e.snap; float day = e.day;
            boolean flat = e.env.constantAmbient();
            e.meshedFlat = flat;
            e.pending = CompletableFuture.supplyAsync(() -> SceneMesher.build(snap, day, flat), Util.backgroundExecutor())
                    .exceptionally(t -> { LOGGER.warn("Infinity Bound: a portal's scene couldn't be meshed", t); return null; });
            // The hash is recorded as soon as the build starts, so no duplicate build is queued
            // while it runs. If the build fails, no rebuild follows until the hash changes.
            e.meshedHash = snap.hash; e.meshedDay = day;
        }
    }
}
