/*
 * Keeps client-side state for rift falls and lightning arcs in the quantum realm and draws it
 * every frame. The tick handler rebuilds fixed falls from nearby isles when the camera moves over
 * 32 blocks, then rechecks their sources and landing heights every 60 ticks. It also refreshes
 * drift island entities and their landing points every 10 ticks, and expires and spawns arcs. The
 * AFTER_PARTICLES handler reads that state and passes geometry to IslandFxGeom through a
 * camera-relative sink. Leaving the realm or logging out empties every list and forces a fresh
 * scan.
 */
package com.melmelix.quantum.realm.islands.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.asgard.trial.fx.client.FxPass;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.realm.QuantumIslands;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.QuantumRealmBlocks;
import com.melmelix.quantum.realm.islands.DriftIslandEntity;
import com.melmelix.quantum.realm.islands.IslandFxGeom;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * The island FX: lightning arcing between floating islands and rift falls
 * pouring off their edges. The geometry math is IslandFxGeom's; this class
 * decides which effects are live, where, and when.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class IslandFx
{
    /**
     * Effect ranges in blocks: the upper bound of the drawn reach, the distance
     * where fading starts at that reach, and the radius for lightning nodes.
     */
    public static final double FAR = 224;
    public static final double FADE = 176;
    public static final double ARC_REACH = 110;

    private IslandFx()
    {
    }

    /**
     * Built index for index from IslandFxGeom.TEX, so the texture index passed to Draw.begin
     * selects the matching file.
     */
    private static final ResourceLocation[] TEX = new ResourceLocation[IslandFxGeom.TEX.length];

    static
    {
        for (int i = 0; i < TEX.length; i++)
        {
            TEX[i] = MelmeLixMod.id("textures/environment/quantum_islands/" + IslandFxGeom.TEX[i] + ".png");
        }
    }

    // ---- falls -----------------------------------------------------------

    private static final class Fall
    {
        /**
         * x, y, z are the rift source block, and bottom is where the stream ends. landed says
         * whether a block was found there, and live is set by the periodic recheck. seed and width
         * come from the isle, flow from its biome.
         */
        int x;
        int y;
        int z;
        double bottom;
        boolean landed;
        boolean live;
        long seed;
        double flow;
        double width;
    }

    private static final List<Fall> FALLS = new ArrayList<>();

    // ---- arcs ------------------------------------------------------------

    private static final class Arc
    {
        /**
         * Endpoints a and b in world coordinates; start is the game tick of the strike, used for
         * age and expiry.
         */
        double ax;
        double ay;
        double az;
        double bx;
        double by;
        double bz;
        long start;
        long seed;
    }

    private static final List<Arc> ARCS = new ArrayList<>();

    /**
     * The drawable horizon in blocks: the render distance, capped at FAR
     * (or 112 in low performance mode).
     */
    private static double reach()
    {
        Minecraft mc = Minecraft.getInstance();
        // Render distance is in chunks: at 10 chunks view is 160, below FAR, so reach is 160. Low
        // performance mode would give 112.
        double view = mc.options.getEffectiveRenderDistance() * 16.0;
        return Math.min(LowPerf.on() ? 112.0 : FAR, view);
    }

    /**
     * Scans the column down from fromY, clamped below the build limit, passing air and azure
     * clusters. It writes the landing height to out[0] and 1 or 0 to out[1]. Stone at y 60 gives
     * 61.0; a block holding any fluid at 60 gives 60.9.
     */
    private static void land(ClientLevel level, int x, int fromY, int z, double[] out)
    {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int min = level.getMinBuildHeight();
        for (int y = Math.min(fromY, level.getMaxBuildHeight() - 1); y >= min; y--)
        {
            BlockState st = level.getBlockState(pos.set(x, y, z));
            if (st.isAir() || st.is(QuantumRealmBlocks.AZURE_CLUSTER.get())) continue;
            out[0] = y + (st.getFluidState().isEmpty() ? 1.0 : 0.9);
            out[1] = 1;
            return;
        }
        // With no block down to the floor, the fall runs 24 blocks past the minimum build height
        // and counts as not landed.
        out[0] = min - 24;
        out[1] = 0;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event)
    {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null || !QuantumRealm.isLevel(level))
        {
            // Outside the realm all state is dropped, and scanX becomes NaN so the first tick back
            // inside rescans.
            clear();
            return;
        }
        if (mc.isPaused()) return;

        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        long now = level.getGameTime();
        double reach = reach();

        // Rescan the isles around the camera once it has moved far enough.
        if (Double.isNaN(scanX) || Math.abs(cam.x - scanX) > 32 || Math.abs(cam.z - scanZ) > 32)
        {
            scanX = cam.x;
            scanZ = cam.z;
            FALLS.clear();
            // The box reaches 32 blocks past reach, the same as the move threshold, so falls
            // within reach stay listed until the next rescan. At reach 160 it spans 192 blocks
            // each way.
            int r = (int) reach + 32;
            for (QuantumIslands.Isle o : QuantumIslands.islesNear(
                    (int) cam.x - r, (int) cam.z - r, (int) cam.x + r, (int) cam.z + r, 0))
            {
                if (!o.fall) continue;
                Fall f = new Fall();
                f.x = o.fx;
                f.y = o.fy;
                f.z = o.fz;
                f.seed = o.seed;
                f.flow = QuantumIslands.biome(o.region).flow;
                f.width = o.fallWidth;
                FALLS.add(f);
            }
            // Makes the liveness pass below run on this same tick for the new list.
            checked = Long.MIN_VALUE;
        }

        // The rift can be edited underneath us; recheck every three seconds.
        if (checked == Long.MIN_VALUE || now - checked >= 60 || now < checked)
        {
            // Entered on the MIN_VALUE marker, after 60 or more ticks, or when game time went
            // back. The marker needs its own equality test because now - Long.MIN_VALUE overflows
            // negative and would never reach 60.
            checked = now;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            double[] out = new double[2];
            for (Fall f : FALLS)
            {
                // Live only while the chunk is loaded and the source is still rift molten; a dead
                // fall keeps its old bottom but is not drawn.
                f.live = level.hasChunk(f.x >> 4, f.z >> 4)
                        && level.getBlockState(pos.set(f.x, f.y, f.z)).is(QuantumRealmBlocks.RIFT_MOLTEN.get());
                if (f.live)
                {
                    // The fall ends on the first block below it in its column.
                    land(level, f.x, f.y - 1, f.z, out);
                    f.bottom = out[0];
                    f.landed = out[1] > 0;
                }
            }
        }

        // Drift falls meet whatever their column says now. Twice a second:
        // --- drift entities --------------------------------------------------
        if (now % 10 == 0)
        {
            // Both collections are rebuilt from scratch, so between refreshes they can hold
            // entities that have since died or moved; readers check isAlive.
            LANDS.clear();
            ISLANDS.clear();
            for (Entity any : level.entitiesForRendering())
            {
                if (!(any instanceof DriftIslandEntity e)) continue;
                // A square test on each axis, not a true distance. ISLANDS keeps every drift
                // entity inside it, with or without a fall, because they also serve as arc nodes.
                if (Math.abs(e.getX() - cam.x) > reach || Math.abs(e.getZ() - cam.z) > reach) continue;
                ISLANDS.add(e);
                QuantumIslands.Drift d = e.drift();
                QuantumIslands.Shape sh = e.shape();
                if (d == null || sh == null || !d.fall) continue;
                double[] out = new double[2];
                // The landing column starts one block below the shape's fall point, offset from
                // the entity position; the result is keyed by entity id.
                land(level, (int) Math.floor(e.getX() + sh.fallX),
                        (int) Math.floor(e.getY() + sh.fallY) - 1,
                        (int) Math.floor(e.getZ() + sh.fallZ), out);
                LANDS.put(e.getId(), out);
            }
        }

        // Arcs live for 11 ticks; an arc whose start lies ahead of now, after game time went back,
        // is dropped too.
        ARCS.removeIf(a -> now - a.start > 11 || now < a.start);
        boolean low = LowPerf.on();
        // At most 3 arcs at once (1 in low performance mode), with a 1 in 50 (1 in 160) chance per
        // tick. At 20 ticks a second, 1 in 50 averages one strike every 2.5 seconds while below
        // the cap.
        if (ARCS.size() < (low ? 1 : 3) && level.random.nextInt(low ? 160 : 50) == 0)
        {
            strike(level, cam, now);
        }
    }

    /**
     * Landing results by entity id as [height, 1 if landed else 0], refreshed every 10 ticks.
     */
    private static final Map<Integer, double[]> LANDS = new HashMap<>();
    private static final List<DriftIslandEntity> ISLANDS = new ArrayList<>();

    private static void strike(ClientLevel level, Vec3 cam, long now)
    {
        // Arc between points under nearby isles (not of kind 3) and drift
        // islands, picking a pair 10 to 72 blocks apart.
        List<double[]> nodes = new ArrayList<>();
        int r = (int) ARC_REACH;
        for (QuantumIslands.Isle o : QuantumIslands.islesNear(
                (int) cam.x - r, (int) cam.z - r, (int) cam.x + r, (int) cam.z + r, 0))
        {
            if (o.kind == 3 || !level.hasChunk(o.x >> 4, o.z >> 4)) continue;
            // The angle comes from the low 10 bits of the isle seed, so each isle always arcs from
            // the same spot; bits of 0 give angle 0, a node rr east of the center. rr is 70% of
            // the smaller horizontal radius.
            double a = (o.seed & 1023) / 1023.0 * Math.PI * 2;
            double rr = Math.min(o.r, o.rz) * 0.7;
            nodes.add(new double[]{o.x + 0.5 + Math.cos(a) * rr, o.y - 1.5, o.z + 0.5 + Math.sin(a) * rr});
        }
        for (DriftIslandEntity e : ISLANDS)
        {
            // Written as !(a < r) so a NaN coordinate also drops the node.
            if (!e.isAlive() || !(Math.abs(e.getX() - cam.x) < r) || !(Math.abs(e.getZ() - cam.z) < r)) continue;
            nodes.add(new double[]{e.getX(), e.getY() - 1.5, e.getZ()});
        }
        if (nodes.size() < 2) return;
        // Up to 8 random pairs are tried, rejecting the same node twice or a pair under 10 or over
        // 72 blocks apart. If every try fails, no arc is added this tick.
        for (int tries = 0; tries < 8; tries++)
        {
            double[] a = nodes.get(level.random.nextInt(nodes.size()));
            double[] b = nodes.get(level.random.nextInt(nodes.size()));
            double d = Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1])
                    + (a[2] - b[2]) * (a[2] - b[2]));
            if (a == b || d < 10 || d > 72) continue;
            Arc arc = new Arc();
            arc.ax = a[0];
            arc.ay = a[1];
            arc.az = a[2];
            arc.bx = b[0];
            arc.by = b[1];
            arc.bz = b[2];
            arc.start = now;
            arc.seed = level.random.nextLong();
            ARCS.add(arc);
            return;
        }
    }

    private static void clear()
    {
        FALLS.clear();
        ARCS.clear();
        LANDS.clear();
        ISLANDS.clear();
        scanX = Double.NaN;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event)
    {
        clear();
    }

    // ---- scan state ------------------------------------------------------

    private static double scanX = Double.NaN;
    /**
     * scanX and scanZ hold the camera position at the last isle scan, with NaN in scanX meaning
     * none yet. checked is the game tick of the last liveness pass.
     */
    private static double scanZ;
    private static long checked = Long.MIN_VALUE;

    /** Sink that writes vertices relative to the camera position. */
    private static final class Draw implements IslandFxGeom.Sink
    {
        final PoseStack.Pose pose;
        final MultiBufferSource buffers;
        final double cx;
        final double cy;
        final double cz;
        /**
         * Set by begin, so v must not run before the first begin.
         */
        VertexConsumer vc;

        Draw(PoseStack.Pose pose, MultiBufferSource buffers, Vec3 cam)
        {
            this.pose = pose;
            this.buffers = buffers;
            cx = cam.x;
            cy = cam.y;
            cz = cam.z;
        }

        @Override
        public void begin(int tex, boolean soft)
        {
            // soft picks the glow decal type, otherwise the bolt body type, both on the chosen
            // texture.
            vc = buffers.getBuffer(soft ? ModRenderTypes.glowDecal(TEX[tex]) : ModRenderTypes.boltBody(TEX[tex]));
        }

        @Override
        public void v(double x, double y, double z, float u, float v, float r, float g, float b, float a)
        {
            // Subtracting the camera in double before the float cast keeps precision far from the
            // world origin. Every vertex is full bright with an upward normal.
            vc.addVertex(pose, (float) (x - cx), (float) (y - cy), (float) (z - cz))
                    .setColor(r, g, b, a)
                    .setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT)
                    .setNormal(pose, 0, 1, 0);
        }
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event)
    {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || !QuantumRealm.isLevel(level)) return;
        // Nothing is drawn during a shader pack's shadow pass.
        if (ShaderCompat.shadowPass()) return;

        boolean any = !ARCS.isEmpty() || !LANDS.isEmpty();
        for (int i = 0; i < FALLS.size() && !any; i++) any = FALLS.get(i).live;
        if (!any) return;

        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        boolean low = LowPerf.on();
        // Soft geometry needs both low performance mode and shader packs off.
        boolean soft = !low && !ShaderCompat.shaderPackOn();
        double reach = reach();
        // 0.7857142857142857 equals FADE / FAR (176 / 224), so fading starts at 176 at full reach
        // and at 88 when reach is 112.
        double fadeFrom = reach * 0.7857142857142857;
        double time = level.getGameTime() + partial;

        IslandFxGeom.Eye eye = new IslandFxGeom.Eye();
        Vector3f left = event.getCamera().getLeftVector();
        Vector3f up = event.getCamera().getUpVector();
        // The eye's right vector is the negated camera left vector.
        eye.x = cam.x;
        eye.y = cam.y;
        eye.z = cam.z;
        eye.rx = -left.x();
        eye.ry = -left.y();
        eye.rz = -left.z();
        eye.ux = up.x();
        eye.uy = up.y();
        eye.uz = up.z();

        Frustum frustum = event.getFrustum();
        // The finally block pairs FxPass.end with this begin, so the pass is closed even if
        // drawing throws.
        PoseStack pose = FxPass.begin(event);
        try
        {
            Draw draw = new Draw(pose.last(), FxPass.buffers(), cam);
            // ---- falls ---------------------------------------------------------
            for (Fall f : FALLS)
            {
                if (!f.live) continue;
                double dx = f.x + 0.5 - cam.x;
                double dz = f.z + 0.5 - cam.z;
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist > reach) continue;
                // Skip falls outside the view frustum.
                if (!frustum.isVisible(new AABB(f.x - 5, f.bottom - 1, f.z - 5, f.x + 6, f.y + 2, f.z + 6))) continue;
                // Fade is 1 up to fadeFrom and falls linearly to 0 at reach; at reach 224 and dist
                // 200 it is (224 - 200) / 48 = 0.5. max(1.0, ...) keeps the divisor at least 1
                // when reach is tiny.
                float fade = (float) Math.min(1.0, (reach - dist) / Math.max(1.0, reach - fadeFrom));
                // Time is scaled by biome flow with a floor of 0.05, so a zero flow still
                // animates. The last argument is 0 beyond 96 blocks, otherwise 4 in low
                // performance mode or 12.
                IslandFxGeom.fall(draw, eye, f.x + 0.5, f.y, f.z + 0.5, f.bottom, f.landed,
                        f.width, f.seed, time * Math.max(0.05, f.flow), fade,
                        IslandFxGeom.segments(f.y - f.bottom, dist, low), soft, dist > 96 ? 0 : (low ? 4 : 12));
            }

            // ---- drift escorts ---------------------------------------------
            if (!LANDS.isEmpty())
            {
                for (DriftIslandEntity e : ISLANDS)
                {
                    double[] landing = LANDS.get(e.getId());
                    QuantumIslands.Drift d = e.drift();
                    QuantumIslands.Shape sh = e.shape();
                    if (landing == null || d == null || sh == null || !e.isAlive()) continue;
                    // Interpolated the same way the entity draws, or the fall
                    // stutters against the island it hangs from.
                    double x = e.xo + (e.getX() - e.xo) * partial + sh.fallX;
                    double y = e.yo + (e.getY() - e.yo) * partial + sh.fallY;
                    double z = e.zo + (e.getZ() - e.zo) * partial + sh.fallZ;
                    double dx = x - cam.x;
                    double dz = z - cam.z;
                    double dist = Math.sqrt(dx * dx + dz * dz);
                    // A landing above the fall point or within 1.5 blocks below it leaves nothing
                    // to draw; landing heights can be up to 10 ticks old.
                    if (dist > reach || landing[0] > y - 1.5) continue;
                    if (!frustum.isVisible(new AABB(x - 5, landing[0] - 1, z - 5, x + 5, y + 2, z + 5))) continue;
                    float fade = (float) Math.min(1.0, (reach - dist) / Math.max(1.0, reach - fadeFrom));
                    IslandFxGeom.fall(draw, eye, x, y, z, landing[0], landing[1] > 0,
                            d.fallWidth, d.seed,
                            e.clock(partial) * Math.max(0.05, QuantumIslands.biome(d.region).flow), fade,
                            IslandFxGeom.segments(y - landing[0], dist, low), soft,
                            dist > 96 ? 0 : (low ? 4 : 12));
                }
            }

            // ---- lightning ---------------------------------------------------
            Iterator<Arc> it = ARCS.iterator();
            while (it.hasNext())
            {
                Arc a = it.next();
                double age = level.getGameTime() - a.start + partial;
                double dx = (a.ax + a.bx) * 0.5 - cam.x;
                double dz = (a.az + a.bz) * 0.5 - cam.z;
                double dist = Math.sqrt(dx * dx + dz * dz);
                // Fade uses the arc midpoint: 1 within ARC_REACH, 0 at 150 blocks, linear between,
                // so 130 blocks gives 0.5. Arcs get no frustum test.
                float fade = (float) Math.max(0, Math.min(1, (ARC_REACH + 40 - dist) / 40));
                IslandFxGeom.arc(draw, eye, a.ax, a.ay, a.az, a.bx, a.by, a.bz, a.seed, age, fade, low);
            }
        }
        finally
        {
            FxPass.end();
        }
    }

}
