/*
 * Opens a rift by sending the chosen dimension and coordinates to the server, using the
 * destination screen it extends for the title, the action label and bookmarks of kind 1. Its panel
 * is drawn in layers: a framed border, the Space texture stretched over an inset, and then three
 * copies of the rift art turning at different speeds, clipped to that inset. Blending and the
 * shader colour are switched on only for the spinning art and are reset before the panel returns,
 * so later GUI draws are not left translucent.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.network.OpenRiftPayload;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The destination screen for opening a rift ({@link DestinationScreen}),
 * drawn with the Space-socket panel and the rift art spinning inside it.
 */
public class RiftScreen extends DestinationScreen {
    private static final ResourceLocation SPACE =
            MelmeLixMod.id("textures/gui/socket_space.png");
    private static final ResourceLocation RIFT =
            MelmeLixMod.id("textures/entity/rift.png");
    private static final ResourceLocation SWIRL =
            MelmeLixMod.id("textures/entity/rift_swirl.png");

    public RiftScreen() {
        super(Component.translatable("screen.melmelix.rift.title"),
                Component.translatable("screen.melmelix.rift.open"));
    }

    @Override
    protected int bookmarkKind() {
        return 1;
    }

    @Override
    protected boolean bookmarksAllowed() {
        return true;
    }

    @Override
    protected void send(net.minecraft.resources.ResourceLocation dimension,
                        double x, double y, double z) {
        PacketDistributor.sendToServer(
                new OpenRiftPayload(dimension, x, y, z));
    }

    @Override
    protected void drawPanel(GuiGraphics g, int x, int y, int w, int h,
                             int cx, int artCy, float time) {
        // The outer fill reaches one pixel past the panel on every side to make a dark frame, and
        // the body fill covers the panel itself.
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF05030C);
        g.fill(x, y, x + w, y + h, 0xFF2A1A4A);
        // The top and left one-pixel edges, then the bottom and right ones, get contrasting shades
        // for a bevelled border; each pair stops one pixel short of the far corner so the two
        // shades don't overlap there.
        g.fill(x, y, x + w - 1, y + 1, 0xFF9C7BE0);
        g.fill(x, y, x + 1, y + h - 1, 0xFF9C7BE0);
        g.fill(x + 1, y + h - 1, x + w, y + h, 0xFF140C26);
        g.fill(x + w - 1, y + 1, x + w, y + h, 0xFF140C26);

        // The Space panel inset inside the border (texture region 162x96).
        int ix = x + 4, iy = y + 4, iw = w - 8, ih = h - 8;
        g.fill(ix - 1, iy - 1, ix + iw + 1, iy + ih + 1, 0xFF0B0718);
        // The whole 162x96 texture region is stretched to iw x ih, so the art scales with the
        // panel; a panel 170 wide gives an inset 162 wide, which draws it at 1:1.
        g.blit(SPACE, ix, iy, iw, ih, 0f, 0f, 162, 96, 162, 96);

        // The rift and its swirl, spinning inside the inset.
        g.enableScissor(ix, iy, ix + iw, iy + ih);
        // Blending has to be on, or the alpha that spin passes through setShaderColor would have
        // no effect.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The disc turns slowly, one swirl turns the other way and faster, and a larger, fainter
        // swirl starts 40 degrees ahead.
        spin(g, RIFT, cx, artCy, 64, time * 12f, 1f);
        spin(g, SWIRL, cx, artCy, 74, -time * 40f, 0.9f);
        spin(g, SWIRL, cx, artCy, 86, time * 25f + 40f, 0.55f);
        // spin leaves its last alpha in the shader colour, so it is reset to opaque white here.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
        g.disableScissor();
    }

    /** Draws a texture rotated about (cx, cy) at the given size and alpha. */
    static void spin(GuiGraphics g, ResourceLocation tex, int cx, int cy,
                     int size, float degrees, float alpha) {
        g.pose().pushPose();
        // Translating to the centre before rotating makes the turn pivot on (cx, cy) and not on
        // the screen origin.
        g.pose().translate(cx, cy, 0);
        g.pose().mulPose(Axis.ZP.rotationDegrees(degrees));
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        // The quad is drawn from -size/2, so it is centred on the pivot; with size 74 it spans -37
        // to 37.
        g.blit(tex, -size / 2, -size / 2, 0f, 0f, size, size, size, size);
        g.pose().popPose();
    }
}
