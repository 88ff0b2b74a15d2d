package com.melmelix.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Deque;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the {@code Deque} of poses that {@code PoseStack} keeps private.
 */
@Mixin(PoseStack.class)
public interface PoseStackAccessor {

    /**
     * The field name must match PoseStack's private field or the accessor fails to apply.
     */
    @Accessor("poseStack")
    Deque<PoseStack.Pose> melmelix$stack();
}
