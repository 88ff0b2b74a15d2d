package com.melmelix.knowhere.casino.roulette.client;

import com.melmelix.knowhere.casino.CasinoSpots;
import com.melmelix.knowhere.casino.roulette.Roulette;
import com.melmelix.knowhere.casino.roulette.RouletteNetwork;
import com.melmelix.knowhere.casino.roulette.RouletteRegistry;
import com.melmelix.knowhere.casino.roulette.RouletteTableEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-side roulette state and the camera easing toward the wheel or table while seated.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class RouletteClient {

    private RouletteClient() {}

    /**
     * Set only from network messages through state(); null means no current table state.
     */
    private static RouletteNetwork.StateMsg state;
    private static int age;

    /**
     * Every update restarts the staleness timer and pushes the new state into an open roulette
     * screen.
     */
    public static void state(RouletteNetwork.StateMsg s) {
        state = s;
        age = 0;
        if (Minecraft.getInstance().screen instanceof RouletteScreen screen) screen.update(s);
    }

    public static RouletteNetwork.StateMsg state() { return state; }

    /** Opens the roulette screen unless it is already showing. */
    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.screen instanceof RouletteScreen)) mc.setScreen(new RouletteScreen());
    }

    /** True while this client holds a seat and the table's phase isn't 0. */
    public static boolean seated() {
        return state != null && state.you() >= 0 && state.phase() != 0;
    }

    /** The rotor's angle at render time: idle rotation plus the broadcast offset and, once a spin
     *  has started, the launch boost. */
    public static double rotorAngle(long now, float partial) {
        double a = Roulette.idleAngle(now, partial);
        if (state != null) {
            a += state.offset();
            if (state.spinStart() >= 0) a += Roulette.boostAngle(now - state.spinStart() + partial);
        }
        return a;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) { state = null; return; }
        // Each tick without a fresh message adds one to age, so after 200 ticks, about ten seconds
        // at twenty ticks a second, the state is dropped and seated() turns false.
        if (state != null && ++age > 200) state = null;            // drop the state after ~10s without updates
        // Resetting easedPhase means sitting back down starts a fresh ease, even in the same phase
        // and round.
        if (!seated()) { easedPhase = -1; return; }

        // On a new phase or round, ease the camera toward the wheel (phase 2) or the table (phase 1).
        if (state.phase() != easedPhase || state.round() != easedRound) {
            easedPhase = state.phase();
            easedRound = state.round();
            // Thirty ticks of easing at 0.18 of the remaining gap per tick leaves about 0.82^30,
            // under 0.3 percent, of the first angle gap; other phases free the camera.
            easeTicks = (state.phase() == 2 || state.phase() == 1) ? 30 : 0;
        }
        if (easeTicks > 0) {
            easeTicks--;
            double[] look = state.phase() == 2
                    ? CasinoSpots.ROULETTE_WHEEL
                    : new double[]{CasinoSpots.ROULETTE_TABLE[0] + 0.95, CasinoSpots.ROULETTE_TABLE[1],
                            CasinoSpots.ROULETTE_TABLE[2]};
            look = atTable(p, look);
            double dx = look[0] - p.getX(), dy = look[1] - p.getEyeY(), dz = look[2] - p.getZ();
            // The minus 90 turns atan2's angle from +x into yaw, where 0 faces +z; pitch is
            // negated because looking up is a negative pitch.
            float yaw = (float) (Mth.atan2(dz, dx) * (180 / Math.PI)) - 90f;
            float pitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * (180 / Math.PI));
            float k = 0.18f;
            // wrapDegrees takes the short way round, so a gap of 350 degrees eases as -10 instead
            // of spinning the full circle.
            p.setYRot(p.getYRot() + Mth.wrapDegrees(yaw - p.getYRot()) * k);
            p.setXRot(Mth.clamp(p.getXRot() + (pitch - p.getXRot()) * k, -90f, 90f));
            // The head is matched to the body yaw so the model and camera don't drift apart.
            p.setYHeadRot(p.getYRot());
        }
    }

    private static int easedPhase = -1, easedRound = -1, easeTicks;

    /** Follow the table entity's rotation so seated cameras ride a turned seat. */
    private static double[] atTable(LocalPlayer p, double[] at) {
        double[] c = CasinoSpots.ROULETTE_TABLE;
        RouletteTableEntity best = null;
        // 256 is 16 squared, the largest squared distance accepted, matching the inflate(16)
        // search box.
        double bd = 256;
        for (RouletteTableEntity e : p.level().getEntitiesOfClass(
                RouletteTableEntity.class, p.getBoundingBox().inflate(16)))
            if (e.distanceToSqr(p) < bd) { bd = e.distanceToSqr(p); best = e; }
        if (best == null) return at;
        // The target is taken relative to the stored table spot, turned by the table's yaw and
        // placed on the nearest table, so moving or turning the table moves the target with it.
        double ox = at[0] - c[0], oz = at[2] - c[2];
        double a = Math.toRadians(-best.getYRot());
        double cos = Math.cos(a), sin = Math.sin(a);
        return new double[]{best.getX() + ox * cos + oz * sin,
                best.getY() + (at[1] - c[1]), best.getZ() - ox * sin + oz * cos};
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Renderers {
        private Renderers() {}

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(RouletteRegistry.TABLE.get(), RouletteTableRenderer::new);
        }
    }
}
