package com.melmelix.soulstone.client;

import com.melmelix.soulstone.SoulStoneClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Screen shake for the Soul Stone's attacks. The shake strength at the camera
 * comes from {@link SoulStoneClientState#shake} and is added onto the view
 * angles here.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SoulQuake {

    private SoulQuake() {
    }

    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // No player or level exists outside a world, for example on the title screen.
        if (player == null || mc.level == null) return;
        float strength = SoulStoneClientState.shake(mc.level, event.getCamera().getPosition());
        // Zero or negative strength leaves the camera untouched.
        if (strength <= 0f) return;

        // Uses the player's tick count plus the partial tick so the shake advances smoothly
        // between ticks.
        float t = player.tickCount + (float) event.getPartialTick();
        // overlapping sines read as rumble rather than a metronome
        float s = strength * 2.0f;
        float pitch = (Mth.sin(t * 2.1f) * 0.6f + Mth.sin(t * 3.3f + 1.1f) * 0.4f) * s;
        float yaw = (Mth.sin(t * 2.7f + 0.5f) * 0.5f + Mth.sin(t * 3.9f) * 0.3f) * s;
        float roll = (Mth.sin(t * 1.7f + 2.0f) * 0.5f) * s;

        // Offsets are added to the angles already computed for this frame, so other camera changes
        // are kept.
        event.setPitch(event.getPitch() + pitch);
        event.setYaw(event.getYaw() + yaw);
        event.setRoll(event.getRoll() + roll);
    }
}
