package com.melmelix.waypoint.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.waypoint.Waypoints;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Draws a small pin over each marked point — a marker, a distance tag beneath it, the mark's name above it once
 * you're facing it — or a small edge arrow when it's off-screen. See {@link Waypoints} for the model. All GUI
 * coords are GUI-scaled; the view/projection matrices are captured at {@link RenderLevelStageEvent}
 * ({@link Frames}) and reused, since the GUI layer callback only receives a {@link GuiGraphics} +
 * {@link DeltaTracker}, not the camera matrices.
 *
 * <p>Distance drives a fade-in so a near waypoint never sits on the player; the tag beneath the pin always
 * shows the distance.
 */
public final class WaypointHud implements LayeredDraw.Layer {
    /** The pin texture, 9×9. */
    static final ResourceLocation MARKER = MelmeLixMod.id("textures/gui/waypoint/marker.png");

    /** The edge arrow texture, 7×7 — rotated to point toward an off-screen mark. */
    static final ResourceLocation ARROW = MelmeLixMod.id("textures/gui/waypoint/arrow.png");

    /** Keep the marker this far from the very edge so a clamped waypoint doesn't sit under a screen border. */
    static final int EDGE = 14;
    /**
     * A pin this close to the screen centre has been aimed at, so it shows its name tag.
     * Screen-space rather than a real ray cast.
     */
    static final int AIM = 48;

    /** Peak opacity of a mark — the world should read through every waypoint. */
    static final float ALPHA = 0.85F;

    /** The last frame's matrices, captured at {@link RenderLevelStageEvent} so the GUI pass projects like the world. */
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f PROJ = new Matrix4f();
    private static Vec3 cam = Vec3.ZERO;
    private static boolean have;

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        java.util.List<Waypoints.Mark> marks = Waypoints.client;
        if (marks.isEmpty() || mc.player == null || mc.level == null)
            return;
        // have stays false until a world frame has captured the matrices, so nothing is projected
        // with identity matrices.
        if (!have || mc.options.hideGui) // hideGui is the F1 toggle
            return;
        if (mc.screen != null) // no pins while a screen is open
            return;

        String dim = mc.level.dimension().location().toString();
        Font font = mc.font;
        int w = g.guiWidth(), h = g.guiHeight();
        Vec3 eye = mc.player.getEyePosition(delta.getGameTimeDeltaPartialTick(true));

        RenderSystem.enableBlend();
        for (Waypoints.Mark m : marks) {
            if (!dim.equals(m.dimension()))
                continue; // a pin belongs to the world it was laid in
            double dist = eye.distanceTo(new Vec3(m.x(), m.y(), m.z()));
            // Invisible within 2 m, fading in over the next 4 m.
            float fade = WaypointHud.ALPHA * Mth.clamp((float) (dist - 2.0) / 4f, 0f, 1f);
            // Near-zero opacity is skipped so a barely visible pin isn't drawn at all.
            if (fade <= 0.02f)
                continue;

            // Camera-relative position into view space, then clip space.
            Vector4f view = new Vector4f((float) (m.x() - cam.x), (float) (m.y() - cam.y), (float) (m.z() - cam.z), 1f);
            VIEW.transform(view);
            // The view vector is copied before projecting, because edge later needs the untouched
            // view-space x and y.
            Vector4f clip = PROJ.transform(new Vector4f(view));

            // A w at or near zero means the point is at or behind the camera plane; dividing by it
            // would flip or blow up the screen position, so such marks go to the edge arrow.
            boolean behind = clip.w <= 0.05f;
            // NDC is -1…1 with (0,0) at centre; mapping to screen pixels, y flips (NDC +y up, screen y down).
            float sx = behind ? 0f : (clip.x / clip.w + 1f) * 0.5f * w;
            float sy = behind ? 0f : (1f - clip.y / clip.w) * 0.5f * h;
            // Anything within EDGE of a border counts as off-screen, so those marks become edge
            // arrows instead of pins under the border.
            boolean onScreen = !behind && sx >= EDGE && sx <= w - EDGE && sy >= EDGE && sy <= h - EDGE;

            if (onScreen) {
                // Distance is measured in GUI pixels from screen centre; under 48 shows the name
                // tag.
                boolean aimed = Math.hypot(sx - w / 2.0, sy - h / 2.0) < AIM;
                pin(g, font, sx, sy, dist, m.label(), fade, aimed);
            } else {
                edge(g, font, w, h, view.x, view.y, dist, fade);
            }
        }
        // Resets the uniform colour after the loop so later GUI layers don't inherit a mark's
        // alpha.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    /**
     * The marker at {@code (sx, sy)}, with the distance just below it — always there, so even a tiny far-off
     * pin reads its range — and the mark's name above it when aimed at.
     */
    private static void pin(GuiGraphics g, Font font, float sx, float sy, double dist, String label,
            float opacity, boolean aimed) {
        int x = Math.round(sx), y = Math.round(sy);
        RenderSystem.setShaderColor(1f, 1f, 1f, opacity);
        // The marker sits just above (x, y); flushed so the shader-colour alpha applies to it.
        g.blit(MARKER, x - 4, y - 8, 0, 0, 9, 9, 9, 9);
        // Flushed before the colour reset so the batched marker keeps this alpha.
        g.flush();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f); // colour/alpha are side-effect shader uniforms; don't leak
        small(g, font, metres(dist), x, y + 3, opacity);
        if (aimed && label != null && !label.isEmpty())
            small(g, font, Component.translatable(label).getString(), x, y - 16, opacity);
    }

    /**
     * Drawn at the screen edge when the waypoint is off-screen: an arrow aimed along the view-space direction,
     * so it sweeps round smoothly as the player turns. The distance tag sits inset toward the centre.
     */
    private static void edge(GuiGraphics g, Font font, int w, int h, float vx, float vy, double dist,
            float opacity) {
        // View-space x/y of the waypoint (+y up); screen y runs down, so flip it. Only the direction matters here.
        float dx = vx, dy = -vy;
        float len = Mth.sqrt(dx * dx + dy * dy);
        // A mark straight ahead or behind has no usable screen direction; it falls back to
        // pointing down so the arrow is never undefined.
        if (len < 1e-4f) {
            dx = 0f;
            dy = 1f;
        } else {
            dx /= len;
            dy /= len;
        }

        // Intersect that ray from the centre with the inset screen rect — the boundary it crosses first.
        float hw = w / 2f - EDGE, hh = h / 2f - EDGE;
        // The smaller of the two scale factors picks the side hit first; example with hw=200,
        // hh=100 and direction (0.6, 0.8): 200/0.6=333 and 100/0.8=125, so t=125 and the arrow
        // lands on the bottom inset edge.
        float t = Math.min(hw / Math.max(1e-4f, Math.abs(dx)), hh / Math.max(1e-4f, Math.abs(dy)));
        float x = w / 2f + dx * t, y = h / 2f + dy * t;

        // Rotate the arrow about +z so its up points along the screen direction (dx, dy).
        // Flushed while the rotation is still on the matrix stack, so the batched quads carry this spin.
        g.pose().pushPose();
        g.pose().translate(x, y, 0f);
        // atan2(dx, -dy) is zero for a straight-up direction (0,-1), matching the texture's upward
        // arrow.
        g.pose().mulPose(Axis.ZP.rotation((float) Math.atan2(dx, -dy)));
        RenderSystem.setShaderColor(1f, 1f, 1f, opacity);
        g.blit(ARROW, -3, -3, 0, 0, 7, 7, 7, 7);
        // Flushed before popPose, since quads batched after the pop would lose the rotation.
        g.flush();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        g.pose().popPose();

        // Distance tucked just behind the arrow, toward screen centre, off the border itself.
        small(g, font, metres(dist), Math.round(x - dx * 12f), Math.round(y - dy * 12f) - 2, opacity);
    }

    /**
     * Draws {@code s} horizontally centred on {@code cx}, top at {@code cy}, at three quarters of the GUI font's
     * size, in a pale grey with a shadow. The alpha byte is {@code opacity × 255}, but never below 16, so the
     * text fades with its pin. Scaled about the point so the tag stays on its pin.
     */
    private static void small(GuiGraphics g, Font font, String s, int cx, int cy, float opacity) {
        // Minimum alpha of 16 keeps text visible; very low alpha can make vanilla text drawing
        // treat the colour as fully opaque.
        int argb = Math.max(16, Math.round(opacity * 255f)) << 24;
        g.pose().pushPose();
        g.pose().translate(cx, cy, 0f);
        g.pose().scale(0.75F, 0.75F, 1f);
        // Shifting by half the width centres the text on cx; the 0.75 scale is applied about (cx,
        // cy), so the centring still holds.
        g.drawString(font, s, -font.width(s) / 2, 0, argb | 0xD8DDE2, true);
        g.pose().popPose();
    }

    /** A plain metric readout: metres, or kilometres from 1000 m on. */
    static String metres(double d) {
        // Example: 1534 m gives "1.5 km"; 999.6 m rounds to "1000 m", since the switch tests the
        // unrounded value.
        return d >= 1000 ? String.format("%.1f km", d / 1000) : Math.round(d) + " m";
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent event) {
            // Below vanilla's chat layer, so chat draws over the pins.
            event.registerBelow(VanillaGuiLayers.CHAT, MelmeLixMod.id("quest_waypoints"), new WaypointHud());
        }
    }

    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class Frames {
        private Frames() {}

        /**
         * Snapshot the world render's view + projection + camera so the overlay's screen-projection matches
         * the world it's pinned to.
         */
        @SubscribeEvent
        public static void onStage(RenderLevelStageEvent event) {
            VIEW.set(event.getModelViewMatrix());
            PROJ.set(event.getProjectionMatrix());
            cam = event.getCamera().getPosition();
            // Marks the matrices as valid for the GUI pass; cleared again on logout.
            have = true;
        }

        /** Clear the markers on disconnect, so a stale position can't outlive the world it belongs to. */
        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            Waypoints.client = java.util.List.of();
            // Reset so that after reconnecting, pins wait for a fresh world frame instead of using
            // the last session's matrices.
            have = false;
        }
    }
}
