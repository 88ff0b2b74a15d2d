package com.melmelix.ability.stone.reality.mirage.client;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.ability.stone.reality.mirage.MirageNetwork;
import com.melmelix.client.LateGlow;
import com.melmelix.client.ShaderCompat;
import com.melmelix.client.SubMenuClient;
import com.melmelix.gauntlet.GemAbility;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client side of Reality Mirage ({@link MirageNetwork}): the capture box being marked out, the
 * scan rising through it, the rings of each build's sweep (its laying front and, while it
 * dissolves, its shrinking edge), and the scene thumbnails drawn in the ability wheel.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class MirageClient {

    private MirageClient() {}

    private static final float R = 0.88f, G = 0.15f, B = 0.17f;

    // ---- the capture --------------------------------------------------------------------------

    private static int stage;
    private static BlockPos cornerA, cornerB;
    private static int lift;

    /** A scan: its box, when it began (client ticks) and how long it runs. */
    private record Scan(BlockPos min, BlockPos max, long start, int ticks) {}

    private static Scan scan;

    /** One build being shown. */
    private static final class Build {
        final Vec3 centre;
        final AABB box;
        float front, back, radius;
        boolean dissolving;

        Build(Vec3 centre, AABB box) {
            this.centre = centre;
            this.box = box;
        }
    }

    private static final Map<Integer, Build> BUILDS = new HashMap<>();
    /** Scene thumbnails by wheel option key, 16 by 16 RGB. */
    private static final Map<String, int[]> THUMBS = new HashMap<>();

    public static void capture(MirageNetwork.CaptureMsg m) {
        stage = m.stage();
        // Corner fields of zero mean the corner is not placed yet.
        cornerA = stage >= Mirage.STAGE_B && m.a() != 0L ? m.cornerA() : null;
        cornerB = stage >= Mirage.STAGE_CONFIRM && m.b() != 0L ? m.cornerB() : null;
        lift = m.lift();
        if (stage == Mirage.STAGE_OFF) {
            cornerA = cornerB = null;
        }
    }

    public static void scan(MirageNetwork.ScanMsg m) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        scan = new Scan(BlockPos.of(m.min()), BlockPos.of(m.max()), mc.level.getGameTime(), Math.max(1, m.ticks()));
    }

    public static void begin(MirageNetwork.BeginMsg m) {
        AABB box = new AABB(m.minX(), m.minY(), m.minZ(), m.maxX() + 1, m.maxY() + 1, m.maxZ() + 1);
        BUILDS.put(m.cast(), new Build(new Vec3(m.cx(), m.cy(), m.cz()), box));
    }

    public static void state(MirageNetwork.StateMsg m) {
        Build b = BUILDS.get(m.cast());
        if (b == null) return;
        b.front = m.front();
        b.back = m.back();
        b.radius = m.radius();
        b.dissolving = m.dissolving();
    }

    public static void end(MirageNetwork.EndMsg m) {
        BUILDS.remove(m.cast());
    }

    public static void thumbs(MirageNetwork.ThumbsMsg m) {
        THUMBS.clear();
        for (MirageNetwork.Thumb t : m.thumbs()) THUMBS.put(t.key(), t.rgb());
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        stage = 0;
        cornerA = cornerB = null;
        scan = null;
        BUILDS.clear();
        THUMBS.clear();
    }

    // ---- drawing ------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || ShaderCompat.shadowPass())
            return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (stage == Mirage.STAGE_OFF && scan == null && BUILDS.isEmpty()) return;
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = LateGlow.basePose(event);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        pose.pushPose();
        pose.translate(-cam.x, -cam.y, -cam.z);
        long now = mc.level.getGameTime();
        float pulse = 0.6f + 0.4f * Mth.sin((now + event.getPartialTick().getGameTimeDeltaPartialTick(false)) * 0.3f);

        AABB box = captureBox(mc);
        if (box != null) LevelRenderer.renderLineBox(pose, lines, box, R, G, B, pulse);

        if (scan != null) {
            float k = (now - scan.start()) / (float) scan.ticks();
            if (k > 1.2f) {
                scan = null;
            } else {
                AABB s = new AABB(scan.min().getX(), scan.min().getY(), scan.min().getZ(),
                        scan.max().getX() + 1, scan.max().getY() + 1, scan.max().getZ() + 1);
                LevelRenderer.renderLineBox(pose, lines, s, R, G, B, 0.5f);
                // The scanning plane rises through the box.
                double y = s.minY + (s.maxY - s.minY) * Mth.clamp(k, 0f, 1f);
                LevelRenderer.renderLineBox(pose, lines, new AABB(s.minX, y, s.minZ, s.maxX, y + 0.02, s.maxZ),
                        1f, 0.45f, 0.45f, 1f);
            }
        }

        for (Build b : BUILDS.values()) {
            ring(pose, lines, b.centre, b.front, 1f, 0.3f, 0.3f, b.dissolving ? 0.35f : 0.9f);
            if (b.dissolving) ring(pose, lines, b.centre, b.back, 1f, 0.75f, 0.75f, 0.9f);
        }
        pose.popPose();
        buffers.endBatch(RenderType.lines());
    }

    /** The capture box as it stands: corner A to corner B (or to the aimed block), top lifted. */
    private static AABB captureBox(Minecraft mc) {
        if (stage < Mirage.STAGE_B || stage == Mirage.STAGE_SCAN || cornerA == null) return null;
        BlockPos b = cornerB;
        if (b == null) {
            if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
                return new AABB(cornerA);
            }
            b = hit.getBlockPos();
        }
        int lo = Math.min(cornerA.getY(), b.getY());
        int top = Math.max(lo, Math.max(cornerA.getY(), b.getY()) + lift);
        return new AABB(Math.min(cornerA.getX(), b.getX()), lo, Math.min(cornerA.getZ(), b.getZ()),
                Math.max(cornerA.getX(), b.getX()) + 1, top + 1, Math.max(cornerA.getZ(), b.getZ()) + 1);
    }

    /** A flat ring of line segments at the build's floor. */
    private static void ring(PoseStack pose, VertexConsumer lines, Vec3 c, float r, float red, float green,
                             float blue, float alpha) {
        if (r <= 0.05f) return;
        int segs = Mth.clamp((int) (r * 3), 24, 160);
        PoseStack.Pose p = pose.last();
        for (int i = 0; i < segs; i++) {
            double a0 = i * Math.PI * 2 / segs, a1 = (i + 1) * Math.PI * 2 / segs;
            float x0 = (float) (c.x + Math.cos(a0) * r), z0 = (float) (c.z + Math.sin(a0) * r);
            float x1 = (float) (c.x + Math.cos(a1) * r), z1 = (float) (c.z + Math.sin(a1) * r);
            float nx = x1 - x0, nz = z1 - z0;
            float len = Mth.sqrt(nx * nx + nz * nz);
            if (len > 0) { nx /= len; nz /= len; }
            lines.addVertex(p, x0, (float) c.y, z0).setColor(red, green, blue, alpha).setNormal(p, nx, 0, nz);
            lines.addVertex(p, x1, (float) c.y, z1).setColor(red, green, blue, alpha).setNormal(p, nx, 0, nz);
        }
    }

    /** The wheel draws a saved scene as its thumbnail; slots without one keep their item icon. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            event.enqueueWork(() -> SubMenuClient.setCellRenderer(GemAbility.REALITY_MIRAGE,
                    (g, option, x, y, selected, partial) -> {
                        int[] px = THUMBS.get(option.key());
                        int t = MirageNetwork.THUMB;
                        if (px == null || px.length != t * t) {
                            if (!option.icon().isEmpty()) g.renderItem(option.icon(), x, y);
                            return;
                        }
                        for (int ty = 0; ty < t; ty++)
                            for (int tx = 0; tx < t; tx++)
                                g.fill(x + tx, y + ty, x + tx + 1, y + ty + 1, 0xFF000000 | px[ty * t + tx]);
                    }));
        }
    }
}
