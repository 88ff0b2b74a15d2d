package com.melmelix.soulstone.forms.client;

import com.melmelix.client.ShaderCompat;
import com.melmelix.soulstone.forms.SoulCelestialEntity;
import com.melmelix.soulstone.forms.SoulMarks;
import com.melmelix.soulstone.forms.SoulTint;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client wiring of the soul forms: the tint reset each tick, the halo on soul-marked mobs,
 * clearing the marks on logout, and the camera shake near quaking soul celestials.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SoulFormsClient {
    private SoulFormsClient() {
    }

    /** Soul celestials in the client world, rescanned every {@link #SCAN_TICKS} ticks. */
    private static final List<SoulCelestialEntity> CELESTIALS = new ArrayList<>();
    private static final int SCAN_TICKS = 10;
    private static int scanIn;

    /** Resets the tint and keeps the list of soul celestials current. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        // Runs before the level check, so the tint resets every tick even with no world loaded.
        SoulTint.reset();
        var mc = Minecraft.getInstance();
        // With no level, the list and countdown are cleared, so the next world is scanned on its
        // first tick.
        if (mc.level == null) {
            CELESTIALS.clear();
            scanIn = 0;
            return;
        }
        // Removed or other-level entries are dropped every tick, between rescans.
        CELESTIALS.removeIf(c -> c.isRemoved() || c.level() != mc.level);
        // A full rescan happens only every SCAN_TICKS ticks, which avoids walking all entities
        // each tick.
        if (--scanIn > 0) return;
        scanIn = SCAN_TICKS;
        CELESTIALS.clear();
        for (var e : mc.level.entitiesForRendering())
            if (e instanceof SoulCelestialEntity c) CELESTIALS.add(c);
    }

    /** After any living entity renders: a soul-marked one gets its halo, except in the
     * shader shadow pass. */
    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        var e = event.getEntity();
        // Skipping the shader shadow pass avoids drawing the halo into the shadow map.
        if (!SoulMarks.soul(e) || ShaderCompat.shadowPass()) return;
        SoulFormDraw.halo(e, event.getPartialTick(), event.getPoseStack(), event.getMultiBufferSource());
    }

    /** Clears the client's soul marks. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        SoulMarks.clientClear();
    }

    // ── Camera shake near quaking soul celestials ─────────────────────────────────────

    /**
     * Shakes the camera by the strongest quake among the known soul celestials, fading
     * linearly to nothing at 200 blocks from the camera. The wobble is timed by the
     * player's tick count plus the partial tick.
     */
    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        var mc = Minecraft.getInstance();
        var player = mc.player;
        if (player == null || mc.level == null) return;
        var cam = event.getCamera().getPosition();

        float s = 0;
        for (var c : CELESTIALS) {
            // Negligible quakes are skipped. The level check guards against entries left over from
            // a level change until the next tick pruning.
            if (c.quake() <= 0.01f || c.level() != mc.level) continue;
            double d = cam.distanceTo(c.position());
            // Linear falloff. A quake of 1 at 50 blocks gives 1 × (1 − 0.25) = 0.75, and anything
            // at 200 blocks or more gives 0.
            s = Math.max(s, c.quake()
                    * (float) Math.max(0, 1 - d / 200.0));
        }
        if (s <= 0f) return;

        float t = player.tickCount + (float) event.getPartialTick();
        // Uses the strongest single quake, not the sum. Incommensurate sine frequencies keep the
        // wobble from looking periodic. At full strength, pitch moves up to ±2 degrees.
        float amp = s * 2.0f;
        event.setPitch(event.getPitch() + (Mth.sin(t * 2.3f) * 0.6f + Mth.sin(t * 3.7f + 1.3f) * 0.4f) * amp);
        event.setYaw(event.getYaw() + (Mth.sin(t * 2.9f + 0.4f) * 0.5f + Mth.sin(t * 4.1f) * 0.3f) * amp);
        event.setRoll(event.getRoll() + Mth.sin(t * 1.9f + 2.0f) * 0.6f * amp);
    }
}
