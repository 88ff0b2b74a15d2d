package com.melmelix.flashback.sets.war.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.MachineSkin;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Flat-coloured box drawing shared by the war set's renderers. A plain box samples the middle
 * of its texture (use {@link #WHITE}), so the vertex colour is all it shows; while
 * {@link #skin(boolean) skinned}, boxes are handed to {@link MachineSkin} and take its bevelled,
 * textured look instead.
 */
public final class WarDraw {

    /** A plain white texture for flat-coloured boxes. */
    public static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    /** Whether boxes are drawn skinned; a global switch, set and restored around a pass. */
    private static boolean skin;

    private WarDraw() {}

    /** Turns skinned drawing on or off and returns the previous setting to restore. */
    public static boolean skin(boolean on) {
        boolean was = skin;
        skin = on;
        return was;
    }

    /** Blends two 0xRRGGBB colours, {@code t} 0 giving {@code a} and 1 giving {@code b}. */
    public static int mix(int a, int b, float t) {
        float k = Math.max(0f, Math.min(1f, t));
        int r = Math.round((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * k);
        int g = Math.round((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * k);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * k);
        return r << 16 | g << 8 | bl;
    }

    /** An opaque box between two corners. */
    public static void box(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0,
                           float x1, float y1, float z1, int rgb, int light) {
        box(vc, p, x0, y0, z0, x1, y1, z1, rgb, 1f, light);
    }

    /** A box between two corners with the given opacity. */
    public static void box(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0,
                           float x1, float y1, float z1, int rgb, float a, int light) {
        float r = (rgb >> 16 & 0xFF) / 255f, g = (rgb >> 8 & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        if (skin) {
            MachineSkin.box(vc, p, x0, y0, z0, x1, y1, z1, r, g, b, a, light, true);
            return;
        }
        quad(vc, p, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0, r, g, b, a, light);
        quad(vc, p, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, 0, -1, 0, r, g, b, a, light);
        quad(vc, p, x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0, 0, 0, -1, r, g, b, a, light);
        quad(vc, p, x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1, 0, 0, 1, r, g, b, a, light);
        quad(vc, p, x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1, -1, 0, 0, r, g, b, a, light);
        quad(vc, p, x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0, 1, 0, 0, r, g, b, a, light);
    }

    /** A box and its mirror image across x = 0 (give the right-hand one, x0 < x1). */
    public static void pair(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0,
                            float x1, float y1, float z1, int rgb, int light) {
        box(vc, p, x0, y0, z0, x1, y1, z1, rgb, light);
        box(vc, p, -x1, y0, z0, -x0, y1, z1, rgb, light);
    }

    /** A square rod from a to b, {@code size} from its axis to each side. */
    public static void rod(VertexConsumer vc, PoseStack pose, float ax, float ay, float az,
                           float bx, float by, float bz, float size, int rgb, int light) {
        Vector3f d = new Vector3f(bx - ax, by - ay, bz - az);
        float len = d.length();
        if (len < 1e-4f) return;
        pose.pushPose();
        pose.translate(ax, ay, az);
        // Turns the rod's own +z onto the direction from a to b.
        pose.mulPose(new Quaternionf().rotationTo(0f, 0f, 1f, d.x / len, d.y / len, d.z / len));
        box(vc, pose.last(), -size, -size, 0f, size, size, len, rgb, light);
        pose.popPose();
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz, float r, float g, float b, float a, int light) {
        vert(vc, p, ax, ay, az, nx, ny, nz, r, g, b, a, light);
        vert(vc, p, bx, by, bz, nx, ny, nz, r, g, b, a, light);
        vert(vc, p, cx, cy, cz, nx, ny, nz, r, g, b, a, light);
        vert(vc, p, dx, dy, dz, nx, ny, nz, r, g, b, a, light);
    }

    private static void vert(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                             float nx, float ny, float nz, float r, float g, float b, float a, int light) {
        // The texture's middle at every corner: the vertex colour is the box's colour.
        vc.addVertex(p.pose(), x, y, z)
                .setColor(r, g, b, a)
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, nx, ny, nz);
    }
}
