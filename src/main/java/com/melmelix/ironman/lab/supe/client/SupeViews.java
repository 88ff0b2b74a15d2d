package com.melmelix.ironman.lab.supe.client;

import com.melmelix.flashback.sets.war.VitaRayChamber;
import com.melmelix.ironman.lab.supe.SupeMachine;
import com.melmelix.ironman.lab.supe.SupePayloads;
import com.melmelix.ironman.lab.supe.vita.VitaPodBlockEntity;
import com.melmelix.ironman.lab.supe.vita.client.VitaPodRenderer;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The living preview: a machine drawn rotating inside a GUI box. Views are registered per
 * machine id; a machine without one, or whose view returns false or throws, is drawn from
 * its solid parts instead:
 *
 * <pre>{@code
 * SupeViews.register("my_machine", (pose, buffers, machine, engraving, partial) -> {
 *     pose.pushPose();
 *     MyEntityRenderer.draw(...);
 *     pose.popPose();
 *     return true;                  // false falls back to the assembly's blocks
 * });
 * }</pre>
 */
public final class SupeViews {

    private SupeViews() {
    }

    /** Draws one machine's preview; returning false falls back to its blocks. */
    @FunctionalInterface
    public interface View {
        boolean draw(PoseStack pose, MultiBufferSource buffers, SupeMachine machine,
                     SupePayloads.Program engraving, float partial);
    }

    /**
     * Concurrent so registration from other threads can overlap with GUI lookups.
     */
    private static final Map<String, View> VIEWS = new ConcurrentHashMap<>();

    static {
        register("vita_pod", (pose, buffers, machine, e, t) -> {
            VitaRayChamber.Stage stage = VitaRayChamber.Stage.OPEN;
            float age = 0;
            int state = 0;
            int speed = 0;
            int strength = 0;
            ClientLevel level = Minecraft.getInstance().level;
            // Only drawn for a located pod; its live state is used when the block entity is loaded.
            if (e != null && e.found()) {
                if (level != null) {
                    BlockEntity be = level.getBlockEntity(e.origin());
                    if (be instanceof VitaPodBlockEntity pod) {
                        stage = pod.stage();
                        // With no loaded pod the open, zero-age defaults are drawn.
                        age = pod.age(0);
                        state = pod.state();
                        speed = pod.speed();
                        strength = pod.strength();
                    }
                }
                VitaPodRenderer.draw(pose, buffers, LightTexture.FULL_BRIGHT, stage, age, t,
                        state, speed, strength, true);
                return true;
            }
            return false;
        });
    }

    /** Register a machine's living preview by machine id: {@code SupeViews.register("myset", ...)}. */
    public static void register(String id, View view) {
        VIEWS.put(id, view);
    }

    static void draw(GuiGraphics g, SupeMachine m, SupePayloads.Program e, int x, int y, int w, int h, float t) {
        // bounds3 is read as min x, y, z at 0 to 2 and max x, y, z at 3 to 5, inclusive, so each
        // size adds one.
        int[] b = m.bounds3();
        float sx = b[3] - b[0] + 1;
        float sy = b[4] - b[1] + 1;
        float sz = b[5] - b[2] + 1;
        float diag = (float) Math.sqrt(sx * sx + sz * sz);
        // Scale fits the horizontal diagonal into the width and the height plus the tilted depth
        // into the height; for a 3 by 3 by 3 machine, diag is about 4.24, giving min(w / 4.67, h /
        // 5.06).
        float k = Math.min(w / (diag * 1.1F), h / (sy * 1.05F + diag * 0.45F));
        float cx = (b[0] + b[3]) / 2.0F;
        float cz = (b[2] + b[5]) / 2.0F;

        g.enableScissor(x, y, x + w, y + h);
        PoseStack pose = g.pose();
        pose.pushPose();
        // Z 300 lifts the model above other GUI layers; the Y offset drops the origin so the
        // tilted model sits centred.
        pose.translate(x + w / 2.0F, y + h * 0.5F + sy * k * 0.42F, 300.0F);
        // Y is negated because GUI Y grows downward.
        pose.scale(k, -k, k);
        pose.mulPose(Axis.XP.rotationDegrees(24.0F));
        pose.mulPose(Axis.YP.rotationDegrees(t * 0.8F + 30.0F));
        // Rotation turns about the footprint's centre and its lowest layer.
        pose.translate(-cx, -b[1], -cz);
        MultiBufferSource.BufferSource buffers = g.bufferSource();
        // Entity-in-inventory lighting for the preview; 3D item lighting is restored after the
        // flush.
        Lighting.setupForEntityInInventory();
        View view = VIEWS.get(m.id());
        boolean drawn = false;
        if (view != null) {
            try {
                drawn = view.draw(pose, buffers, m, e, t);
            } catch (RuntimeException ignored) {
                drawn = false; // a view bug degrades to the blocks, not to a dead dialog
            }
        }
        if (!drawn) {
            blocks(pose, buffers, m);
        }
        // The buffers must be flushed while the scissor and the lighting are still set, or the
        // model would be drawn unclipped and lit wrongly.
        g.flush();
        Lighting.setupFor3DItems();
        pose.popPose();
        g.disableScissor();
    }

    /**
     * Draws each solid part at its position — the fallback for the views, public so a view
     * can reuse it.
     */
    public static void blocks(PoseStack pose, MultiBufferSource buffers, SupeMachine m) {
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        for (SupeMachine.Part p : m.solidParts()) {
            pose.pushPose();
            // Part x and z are shifted by half a block, while y is used as is.
            pose.translate(p.x() - 0.5F, p.y(), p.z() - 0.5F);
            blocks.renderSingleBlock(p.ghost(), pose, buffers, LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }
}
