/*
 * Draws hunt markers in the world from a flat float array of marks passed to set, four floats per
 * mark, plus a list of nearby spots that the tick handler empties every eight ticks. onStage runs
 * only in LateGlow's stage and only while showing holds. It fills one depth-tested buffer with
 * columns and spot diamonds, then a second buffer with diamonds drawn through walls, restores the
 * render state, and finally draws name tags with the font batch. Logging out empties both the
 * marks and the spots.
 */
package com.melmelix.kolkata.client;

import com.melmelix.cinema.client.SceneCamClient;
import com.melmelix.client.ClientCinematic;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.kolkata.hunt.client.HideClient;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Hunt markers: glowing columns with bobbing diamonds over the marks the server sends and, when
 * close, a label. Visible only in certain HUD modes.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class HuntMarkers {
    private HuntMarkers() {}

    /** Marking of nearby spots; off. */
    private static final boolean MARK_SPOTS = false;

    private static final int SPOT = 100;
    private static final int SPOT_RANGE = 7;

    /** Within this distance, a mark draws a name tag. */
    private static final double LABEL_RANGE = 14.0D;

    /** Flat list of marks: [kind, x, y, z] per mark. */
    private static float[] marks = new float[0];
    /** Locally detected nearby spots. */
    private static final List<Vec3> SPOTS = new ArrayList<>();
    /**
     * Client tick counter for the eight-tick cadence. When it overflows it wraps to a negative
     * multiple of eight, so the cadence continues.
     */
    private static int clock;

    /**
     * A null array becomes empty, and the array is kept as given. Loops read only whole groups of
     * four, so with six floats one mark is drawn and the last two floats are ignored.
     */
    public static void set(float[] data) {
        marks = data == null ? new float[0] : data;
    }

    /**
     * Markers need a Kolkata level, a player who is not spectating, a visible GUI, and no
     * cinematic, hide state or scene camera playing.
     */
    private static boolean showing(Minecraft mc) {
        if (mc.level == null || mc.player == null || !Kolkata.isLevel(mc.level)) return false;
        int mode = HuntHud.hudMode();
        // Only HUD modes 1, 2, 3 and 5 show markers; any other mode hides them.
        if (mode != 2 && mode != 3 && mode != 1 && mode != 5) return false;
        return !mc.options.hideGui
                && !ClientCinematic.active()
                && !HideClient.isHidden()
                && !SceneCamClient.playing()
                && !mc.player.isSpectator();
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onLoggingOut(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) {
        // Clears the marks so a previous session's markers never draw after reconnecting.
        marks = new float[0];
        SPOTS.clear();
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post e) {
        Minecraft.getInstance();
        if (++clock % 8 != 0) return; // every 8 ticks
        SPOTS.clear();
    }

    /** Colour per mark kind; armed C4 blinks and traps flicker, unknown kinds are grey. */
    private static int rgb(int kind, float t) {
        // Kinds 2 and 6 change colour over time. Kind 2 flips between bright and dark red as
        // sin(t*0.6) changes sign, about every 5 ticks. Kind 6 uses a threshold of -0.2, so its
        // first colour holds for more than half of each cycle.
        return switch (kind) {
            case 0 -> 0xFFB040;
            case 1 -> 0xFF7A3A;
            case 4 -> 0x7AE8FF;
            case 3 -> 0xFFE24A;
            case 6 -> Mth.sin(t * 0.35F) > -0.2F ? 0xFF9A20 : 0xFFD060;
            case 5 -> 0xB8FF50;
            case 2 -> Mth.sin(t * 0.6F) > 0 ? 0xFF2A20 : 0x801010;
            default -> 0xC8D4DC;
        };
    }
    /**
     * Returns null for unknown kinds, and labels skips those marks.
     */
    private static String label(int kind) {
        return switch (kind) {
            case 0 -> "hud.melmelix.hunt.mark.c4";
            case 1 -> "hud.melmelix.hunt.mark.c4_wall";
            case 2 -> "hud.melmelix.hunt.mark.c4_armed";
            case 3 -> "hud.melmelix.hunt.mark.breaker";
            case 4 -> "hud.melmelix.hunt.mark.gloves";
            case 5 -> "hud.melmelix.hunt.mark.gas";
            case 6 -> "hud.melmelix.hunt.mark.trap";
            default -> null;
        };
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Draw only in LateGlow's stage, using its base pose.
        if (event.getStage() != LateGlow.stage() || !showing(mc)) return;
        if (ShaderCompat.shadowPass()) return; // never in a shadow cascade
        // With no marks and no spots there is nothing to draw, so no render state is changed.
        if (marks.length == 0 && SPOTS.isEmpty()) return;

        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        float pt = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // Game time modulo one day plus the partial tick gives a smooth animation clock. Its phase
        // jumps once at each day boundary.
        float t = (mc.level.getGameTime() % 24000L) + pt;
        PoseStack pose = LateGlow.basePose(event);
        Matrix4f m = pose.last().pose();

        RenderSystem.enableBlend();
        // Additive blending (SRC_ALPHA, ONE) adds the colours onto the scene, which makes
        // overlapping quads glow brighter.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.depthMask(false);
        // Culling is off so each single quad shows from both sides.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // ---- depth-tested columns over marks, plus nearby spots
        RenderSystem.enableDepthTest();
        BufferBuilder b = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i + 3 < marks.length; i += 4) {
            int c = rgb((int) marks[i], t);
            // Mark positions are made relative to the camera before being drawn with the base
            // pose.
            float x = (float) (marks[i + 1] - cam.x);
            float y = (float) (marks[i + 2] - cam.y);
            float z = (float) (marks[i + 3] - cam.z);
            // Glow pulses between 0.6 and 1.0. Adding i to the phase keeps marks from pulsing in
            // step.
            float glow = 0.8F + 0.2F * Mth.sin(t * 0.12F + i);
            float w = 0.12F;
            // Two crossed vertical quads, each 0.24 wide, rise 1.4 blocks up to the mark's y. They
            // fade from alpha 0 at the bottom to 0.30*glow at the top.
            column(b, m, x - w, z, x + w, z, y - 1.4F, 1.4F, 0.30F * glow, c);
            column(b, m, x, z - w, x, z + w, y - 1.4F, 1.4F, 0.30F * glow, c);
        }
        for (Vec3 s : SPOTS) {
            float x = (float) (s.x - cam.x);
            float y = (float) (s.y - cam.y);
            float z = (float) (s.z - cam.z);
            float dd = Mth.sqrt(x * x + y * y + z * z);
            // Spots are fully visible (0.55) within 3 blocks and fade to nothing at 8. At 5.5
            // blocks the alpha is 0.275.
            float a = 0.55F * Mth.clamp(1.0F - (dd - 3.0F) / 5.0F, 0.0F, 1.0F);
            if (a > 0.02F) {
                diamond(b, m, x, y, z, t, 0.10F, a, rgb(100, t)); // tight + slow, not strobe
            }
        }
        MeshDraw.draw(b);

        // ---- diamonds over every mark, drawn through walls ----------
        if (marks.length >= 4) {
            RenderSystem.disableDepthTest();
            b = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (int i = 0; i + 3 < marks.length; i += 4) {
                float x = (float) (marks[i + 1] - cam.x);
                float y = (float) (marks[i + 2] - cam.y);
                float z = (float) (marks[i + 3] - cam.z);
                float dist = Mth.sqrt(x * x + y * y + z * z);
                // Size grows with distance so far marks stay readable: 0.2 up to 10 blocks, 0.4 at
                // 20, and at most 0.5 from 25 on.
                float s = 0.2F * Mth.clamp(dist / 10.0F, 1.0F, 2.5F);
                // Alpha is capped at 0.9 up to about 44 blocks, is 0.5 at 60, and never drops
                // below the 0.35 reached at 66.
                float a = Mth.clamp(1.0F - (dist - 40.0F) / 40.0F, 0.35F, 0.9F);
                // Adding i*7 to the time offsets each mark's bob and spin.
                diamond(b, m, x, y + 0.35F, z, t + i * 7, s, a, rgb((int) marks[i], t));
            }
            MeshDraw.draw(b);
            RenderSystem.enableDepthTest();
        }
        // The blend, depth and cull state is restored before the font draws with its own render
        // types.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        // ---- name tags for nearby marks, skipped in low-performance mode --
        if (marks.length >= 4 && !LowPerf.on()) labels(mc, pose, camera, cam, t);
    }

    private static void labels(Minecraft mc, PoseStack pose, Camera camera, Vec3 cam, float t) {
        Font font = mc.font;
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        for (int i = 0; i + 3 < marks.length; i += 4) {
            String key = label((int) marks[i]);
            double dx = marks[i + 1] - cam.x, dy = marks[i + 2] - cam.y, dz = marks[i + 3] - cam.z;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (key == null || dist > LABEL_RANGE) continue;
            // Tags fade in over the last 4 blocks of range: alpha is 0 at 14 blocks, 1 at 10 or
            // closer, and at 12 blocks it gives a = 110.
            float alpha = (float) Mth.clamp((LABEL_RANGE - dist) / 4.0D, 0.0, 1.0);
            int a = (int) (alpha * 220);
            // Tags under alpha 8, which means beyond about 13.85 blocks, are skipped.
            if (a < 8) continue;
            pose.pushPose();
            // The tag is lifted 0.85 above the mark and turned with the camera's rotation so it
            // faces the viewer. The negative y scale keeps the text upright.
            pose.translate(dx, dy + 0.85, dz);
            pose.mulPose(camera.rotation());
            float s = 0.022F;
            pose.scale(s, -s, s);
            Component text = Component.translatable(key);
            float w = font.width(text) / 2.0F;
            // Packs the alpha into the top byte of the kind colour. SEE_THROUGH draws the text
            // through walls, on a background whose alpha is alpha*90.
            font.drawInBatch(text, -w, 0, (a << 24) | rgb((int) marks[i], t), false,
                    pose.last().pose(), buf, Font.DisplayMode.SEE_THROUGH, (int) (alpha * 90) << 24,
                    net.minecraft.client.renderer.LightTexture.FULL_BRIGHT);
            pose.popPose();
        }
        // Flushes the batched text once after all tags are queued.
        buf.endBatch();
    }

    /** Vertical gradient quad: transparent bottom, brighter top. */
    private static void column(BufferBuilder b, Matrix4f m, float x0, float z0, float x1, float z1,
                               float y, float h, float a, int rgb) {
        // Unpacks 0xRRGGBB into float channels in the range 0 to 1.
        float r = ((rgb >> 16) & 0xFF) / 255.0F, g = ((rgb >> 8) & 0xFF) / 255.0F, bb = (rgb & 0xFF) / 255.0F;
        b.addVertex(m, x0, y, z0).setColor(r, g, bb, 0.0F);
        b.addVertex(m, x1, y, z1).setColor(r, g, bb, 0.0F);
        b.addVertex(m, x1, y + h, z1).setColor(r, g, bb, a);
        b.addVertex(m, x0, y + h, z0).setColor(r, g, bb, a);
    }

    /** A bobbing, spinning diamond at (x, y, z) — two crossed quads. */
    private static void diamond(BufferBuilder b, Matrix4f m, float x, float y, float z,
                                float t, float s, float a, int rgb) {
        float r = ((rgb >> 16) & 0xFF) / 255.0F, g = ((rgb >> 8) & 0xFF) / 255.0F, bb = (rgb & 0xFF) / 255.0F;
        float bob = 0.08F * Mth.sin(t * 0.1F);   // a slow float
        float yaw = t * 0.05F;                    // slow spin
        // (cx, cz) is the half-width vector rotated by yaw. The second quad uses (-cz, cx), which
        // is perpendicular to it.
        float cx = Mth.cos(yaw) * s, cz = Mth.sin(yaw) * s;
        float yc = y + bob;
        for (int k = 0; k < 2; k++) { // second quad crossed 90 degrees
            float dx = k == 0 ? cx : -cz, dz = k == 0 ? cz : cx;
            // Each diamond reaches 1.4*s above and below its bobbing centre.
            b.addVertex(m, x, yc - s * 1.4F, z).setColor(r, g, bb, a);   // bottom tip
            b.addVertex(m, x + dx, yc, z + dz).setColor(r, g, bb, a);    // side
            b.addVertex(m, x, yc + s * 1.4F, z).setColor(r, g, bb, a);   // top tip
            b.addVertex(m, x - dx, yc, z - dz).setColor(r, g, bb, a);    // other side
        }
    }
}
