package com.melmelix.rider.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Registry of head overrides. A callback registers here and, when it wants a frame,
 * is offered the chance to draw the head instead of the vanilla one.
 */
public final class HellfireHead {

    /**
     * Overrides are queried every frame, so wants and render should be cheap.
     */
    public interface HeadOverride {
        /** Render the head and return true, or return false / do nothing to leave vanilla alone. */
        boolean render(AbstractClientPlayer player, PlayerModel<?> model, PoseStack pose,
                       MultiBufferSource buffers, int light, float progress, float ageTicks);

        /** Whether the callback claims this frame — default: from half progress on. */
        default boolean wants(AbstractClientPlayer player, float progress) { return progress >= 0.5f; }

        /** Does this override draw the head's fire itself? */
        default boolean ownsFlames(AbstractClientPlayer player) { return false; }
    }

    /**
     * A copy-on-write list lets register run while active is iterating over it, without a
     * ConcurrentModificationException.
     */
    private static final List<HeadOverride> OVERRIDES = new CopyOnWriteArrayList<>();

    private HellfireHead() {}

    public static void register(HeadOverride override) {
        // Null and duplicate registrations are ignored, where a duplicate means equals().
        // Registration order sets priority in active.
        if (override != null && !OVERRIDES.contains(override)) OVERRIDES.add(override);
    }

    /** The first registered callback that wants this frame, or null. */
    public static HeadOverride active(AbstractClientPlayer player, float progress) {
        // Zero or negative progress never gets an override, no matter what wants would return.
        if (progress <= 0f) return null;
        for (HeadOverride o : OVERRIDES) if (o.wants(player, progress)) return o;
        return null;
    }
}
