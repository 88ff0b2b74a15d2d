package com.melmelix.asgard.trial.fx.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * A separate render pass for the arena FX: its own buffer source and the
 * level's model-view matrix pushed on the stack while drawing.
 */
public final class FxPass {
    /**
     * Created on first use and kept for the session, with a 256 KiB byte buffer.
     */
    private static MultiBufferSource.BufferSource own;

    private FxPass() {
    }

    /**
     * The arena's dedicated buffer source, lazily created, so its batches
     * are never shared with the main buffer source.
     */
    public static MultiBufferSource.BufferSource buffers() {
        if (own == null) {
            own = MultiBufferSource.immediate(new ByteBufferBuilder(256 * 1024));
        }
        return own;
    }

    /**
     * Open the pass: camera view bound, identity pose. Pair with
     * {@link #end()} in a try/finally.
     */
    public static PoseStack begin(RenderLevelStageEvent event) {
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        // Loads the level's model-view for this stage so camera-relative vertices land correctly.
        mv.set(new Matrix4f(event.getModelViewMatrix()));
        RenderSystem.applyModelViewMatrix();
        return new PoseStack();
    }

    /**
     * Flush everything emitted since {@link #begin} and restore the view.
     */
    public static void end() {
        // The pop runs even if flushing throws, so the global model-view stack stays balanced.
        try {
            buffers().endBatch();
        } finally {
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }
}
