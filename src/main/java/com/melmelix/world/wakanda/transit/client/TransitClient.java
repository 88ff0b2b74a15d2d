/*
 * Runs the client half of the maglev. Hooks installed at client setup let the server sync routes
 * and lift shafts into ROUTES and LIFTS, and route lookups and the pose clock are served back from
 * here. A smoothed clock follows the level game time each client tick. Lift-shaft motion is
 * applied to the local player, hum, whoosh, door sounds and sparks are driven per car, and
 * floating departure boards are drawn at stops near the camera. Logging out clears the synced
 * data, the clock and the hum map.
 */
package com.melmelix.world.wakanda.transit.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.world.wakanda.WakandaPlace;
import com.melmelix.world.wakanda.transit.MaglevCarEntity;
import com.melmelix.world.wakanda.transit.Route;
import com.melmelix.world.wakanda.transit.TransitNetwork;
import com.melmelix.world.wakanda.transit.TransitRegistry;
import com.melmelix.world.wakanda.transit.TransitServer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;

/**
 * Client side of the maglev: synced routes and lifts, a smoothed clock that
 * follows the server game time, and everything you can see or hear.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class TransitClient {

    private TransitClient() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Routes from the server, cleared on logout. */
    private static final Map<String, Route> ROUTES = new HashMap<>();

    /** Lift shafts as x, z, bottom y, top y, cached off packets so the player tick stays cheap. */
    private static final List<int[]> LIFTS = new ArrayList<>();

    /**
     * NaN means the smoothed clock has not started; onTick snaps it to the game time on the next
     * unpaused tick, and logout sets it back to NaN.
     */
    private static double clock = Double.NaN;

    /** The live hum loop per car, held weak so a culled car takes its sound with it. */
    private static final Map<MaglevCarEntity, Hum> HUMS = new WeakHashMap<>();
    /** Last distance to the player and pass sound cooldown per car. */
    private static final Map<MaglevCarEntity, double[]> PASS = new WeakHashMap<>();
    /** Last seen door fraction per car, for the open close latch. */
    private static final Map<MaglevCarEntity, Double> DOORS = new WeakHashMap<>();

    /**
     * Returns null for an unknown line id, and before the first sync or after logout.
     */
    public static Route route(String line) { return ROUTES.get(line); }

    /**
     * The shared pose clock. Falls back to the level game time until the
     * smoothed clock has started.
     */
    static double clock(Level level, float partial) {
        // With clock 1000.4 and partial 0.5 this returns 1000.9; before the clock starts, a game
        // time of 1000 with partial 0.5 gives 1000.5.
        return Double.isNaN(clock) ? level.getGameTime() + partial : clock + partial;
    }

    /**
     * Wires the static hooks on TransitRegistry and TransitNetwork to this class, so it must run
     * before any sync packet or car tick reaches them.
     */
    private static void install() {
        TransitRegistry.client = new TransitRegistry.Client() {
            @Override public Route route(String line) { return ROUTES.get(line); }
            @Override public double clock(Level level, float partial) { return TransitClient.clock(level, partial); }
            @Override public void carTick(MaglevCarEntity car) { TransitClient.carTick(car); }
        };
        TransitNetwork.clientNet = TransitClient::onNet;
        TransitNetwork.clientBoard = b -> Minecraft.getInstance().setScreen(new DestinationScreen(b));
        // Only a board near a stop opens the panel.
        TransitNetwork.clientNearBoard = TransitClient::nearBoard;
    }

    /**
     * Each sync replaces the whole route set; a route whose bytes fail to decode is logged and
     * skipped while the rest are kept.
     */
    private static void onNet(TransitNetwork.NetSync p) {
        ROUTES.clear();
        for (byte[] b : p.routes()) {
            try { Route r = Route.decode(b); ROUTES.put(r.id, r); }
            catch (IllegalArgumentException e) { LOGGER.warn("Wakanda maglev: bad route data", e); }
        }
        LIFTS.clear();
        int[] f = p.lifts();
        // Lifts arrive flattened in groups of four; a trailing partial group is dropped, so ten
        // ints give two lifts and the last two are ignored.
        for (int i = 0; i + 3 < f.length; i += 4) LIFTS.add(new int[]{f[i], f[i + 1], f[i + 2], f[i + 3]});
    }

    /**
     * True when any stop of any route lies within 14 blocks horizontally of the block centre and
     * within 1.5 vertically. Squared distances avoid a root: dx 10, dz 10 gives 200, which is not
     * under 196, so that stop is out of range.
     */
    private static boolean nearBoard(BlockPos pos) {
        for (Route r : ROUTES.values()) for (double s : r.stopAt) {
            double[] c = r.at(s);
            double dx = pos.getX() + 0.5 - c[0], dz = pos.getZ() + 0.5 - c[2];
            if (dx * dx + dz * dz < 14 * 14 && Math.abs(pos.getY() - c[1]) <= 1.5) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ROUTES.clear();
        LIFTS.clear();
        clock = Double.NaN;
        HUMS.clear();
    }

    // ── net clock ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Hums of removed cars are pruned before the early return, so this still runs while paused
        // or with no level.
        HUMS.values().removeIf(h -> h.car.isRemoved());
        if (mc.level == null || mc.isPaused()) return;
        double target = mc.level.getGameTime();
        // step rather than jump, unless we jumped a great deal
        if (Double.isNaN(clock) || Math.abs(target - clock) > 60) clock = target;
        else clock += 1.0 + Mth.clamp((target - clock) * 0.05, -0.5, 0.5);
    }

    // ── shaft ride ────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre event) {
        // Only the local player is moved, and nothing happens before any lifts have been synced.
        if (!(event.getEntity() instanceof LocalPlayer p) || LIFTS.isEmpty()) return;
        if (!WakandaPlace.isSurface(p.level()) || p.isPassenger() || p.getAbilities().flying) return;
        // Uses the same shaft test as the server, against the client's copy of the lift list.
        if (!TransitServer.inShaft(LIFTS, p.getX(), p.getY(), p.getZ())) return;
        // up / down through the centreline
        int[] l = null;
        // Picks the lift whose centreline is within 0.7 on both axes; if several match, the last
        // one in the list wins.
        for (int[] s : LIFTS) {
            if (Math.abs(p.getX() - (s[0] + 0.5)) < 0.7 && Math.abs(p.getZ() - (s[1] + 0.5)) < 0.7) l = s;
        }
        if (l == null) return;
        Minecraft mc = Minecraft.getInstance();
        Vec3 v = p.getDeltaMovement();
        double dy;
        // Jump rises 0.34 per tick until the feet reach top plus 0.05, and sneak sinks 0.30 until
        // bottom plus 0.05. With neither key held, vertical speed is zeroed in the air so the
        // player hovers, and kept on the ground.
        if (mc.options.keyJump.isDown()) dy = p.getY() < l[3] + 0.05 ? 0.34 : 0.0;
        else if (mc.options.keyShift.isDown()) dy = p.getY() > l[2] + 0.05 ? -0.30 : 0.0;
        else dy = p.onGround() ? v.y : 0.0; // settle on the plate
        // Horizontal speed is damped to 60% each tick, and fall distance is reset so leaving the
        // shaft causes no fall damage.
        p.setDeltaMovement(v.x * 0.6, dy, v.z * 0.6);
        p.resetFallDistance();
        // A glow particle every third tick inside the shaft footprint, skipped in low performance
        // mode.
        if (p.tickCount % 3 == 0 && !LowPerf.on())
            p.level().addParticle(ParticleTypes.GLOW, l[0] + 0.2 + p.getRandom().nextDouble() * 0.6,
                    p.getY() - 0.2, l[1] + 0.2 + p.getRandom().nextDouble() * 0.6, 0, 0.08, 0);
    }

    // ── per car tick: hum, pass signature, spark feed ─────────────────────

    static void carTick(MaglevCarEntity car) {
        Minecraft mc = Minecraft.getInstance();
        Route.State st = car.state;
        Route r = car.route();
        // No sound or particles without a synced state, a known route and a player.
        if (st == null || r == null || mc.player == null) return;

        // hum, one loop per train, fades with speed. the middle car owns it so
        // the cars do not stack overlapping loops.
        if (car.car() == r.cars / 2) {
            // Only the middle car plays the hum: 3 cars gives index 1, and 4 gives index 2 by
            // integer division. A hum that has stopped is replaced and played again.
            Hum h = HUMS.get(car);
            if (h == null || h.isStopped()) {
                h = new Hum(car);
                HUMS.put(car, h);
                mc.getSoundManager().play(h);
            }
        }

        // pass signature, when a fast car starts moving away from a close
        // player. once per cooldown per car.
        double d = car.distanceTo(mc.player);
        // The first sighting seeds the last distance with the current one, so no whoosh fires on
        // that call; the second slot is the cooldown, starting at 0.
        double[] last = PASS.computeIfAbsent(car, k -> new double[]{d, 0});
        // on board you hear the hum, not the rush
        if (Math.abs(st.v) > 0.7 && last[0] < 14 && d > last[0] && last[1] <= 0 && !mc.player.isPassenger()) {
            // Fires when speed is over 0.7, the car was within 14 blocks last call, it is now
            // receding, the cooldown is spent and the player is not riding. At speed 1.5, volume
            // is 0.5 + 0.6 = 1.1 and pitch is 1.0; at speed 3, volume caps at 1.4.
            mc.getSoundManager().play(new SimpleSoundInstance(
                TransitRegistry.WHOOSH.get(), SoundSource.NEUTRAL,
                (float) Math.min(1.4, 0.5 + Math.abs(st.v) * 0.4),
                (float) (0.85 + Math.abs(st.v) * 0.1),
                SoundInstance.createUnseededRandom(),
                car.getX(), car.getY() + 1.5, car.getZ()));
            // Blocks another whoosh from this car for 60 carTick calls.
            last[1] = 60;
        }
        // Counts down on every call, going negative while idle, which still passes the cooldown
        // test.
        last[1] -= 1.0;
        last[0] = d;

        // doors, latch the transition
        double prev = DOORS.getOrDefault(car, 0D);
        // Sounds only when the door fraction crosses 0.05, higher pitched when opening. Since prev
        // defaults to 0, a car first seen with open doors plays once.
        if ((st.doors > 0.05) != (prev > 0.05))
            mc.getSoundManager().play(new SimpleSoundInstance(
                TransitRegistry.DOORS.get(), SoundSource.NEUTRAL,
                0.7F, st.doors > prev ? 1.05F : 0.92F,
                SoundInstance.createUnseededRandom(),
                car.getX(), car.getY() + 1.2, car.getZ()));
        DOORS.put(car, st.doors);

        // sparks under a moving car
        if (Math.abs(st.v) > 0.3 && car.getRandom().nextInt(LowPerf.on() ? 8 : 3) == 0)
            mc.level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                car.getX() + (car.getRandom().nextDouble() - 0.5) * 2, car.getY() - 0.2,
                car.getZ() + (car.getRandom().nextDouble() - 0.5) * 2, 0, -0.02, 0);
    }

    /** The hum, a quiet purr that opens up with the car's speed. */
    static final class Hum extends AbstractTickableSoundInstance {
        final MaglevCarEntity car;

        /**
         * Starts as a looping sound with no delay at the car's position, one block up; tick takes
         * over volume, pitch and position from there.
         */
        Hum(MaglevCarEntity car) {
            super(TransitRegistry.HUM.get(), SoundSource.NEUTRAL,
                SoundInstance.createUnseededRandom());
            this.car = car;
            this.looping = true;
            this.delay = 0;
            this.volume = 0.3F;
            x = car.getX();
            y = car.getY() + 1;
            z = car.getZ();
        }

        @Override public void tick() {
            // Stops itself when its car is removed, which lets carTick replace it for a new car.
            if (car.isRemoved()) { stop(); return; }
            double v = car.state == null ? 0 : Math.abs(car.state.v);
            // Volume rises from 0.35 and is full by speed 2, reaching 1.25; speed 1 gives 0.8.
            // Pitch rises from 0.75 to 1.35 by speed 2.4, and speed 1.2 gives 1.05.
            volume = (float) (0.35 + Math.min(1, v / 2.0) * 0.9);
            pitch = (float) (0.75 + Math.min(1, v / 2.4) * 0.6);
            x = car.getX();
            y = car.getY() + 1;
            z = car.getZ();
        }
    }

    // ── depot boards ──────────────────────────────────────────────────────

    /**
     * Floating destination boards at the stops, showing the next departures
     * in both directions from the shared clock.
     */
    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // Draws once per frame at the after-entities stage, and only when routes have been synced.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || ROUTES.isEmpty()) return;
        // Skips the shader shadow pass so boards are not drawn into shadow maps.
        if (ShaderCompat.shadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !WakandaPlace.isSurface(mc.level)) return;
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        PoseStack base = LateGlow.basePose(event);
        // Partial 0, so board times move in whole ticks.
        double now = clock(mc.level, 0);

        // boards within range, each route stop once
        Set<String> drawn = new HashSet<>();
        for (Route r : ROUTES.values()) {
            for (int k = 0; k < r.stopIds.length; k++) {
                double[] c = r.at(r.stopAt[k]);
                double d = Math.sqrt((c[0] - cam.x) * (c[0] - cam.x) + (c[2] - cam.z) * (c[2] - cam.z));
                // Boards cull beyond 56 blocks horizontally or 30 vertically from the camera.
                if (d > 56 || Math.abs(c[1] - cam.y) > 30) continue;
                board(mc, base, camera, cam, r, k, c, d, now, drawn);
            }
        }
    }

    private static void board(Minecraft mc, PoseStack base, Camera camera, Vec3 cam, Route r, int k,
            double[] c, double d, double now, Set<String> drawn) {
        Font font = mc.font;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Fades over the last 8 blocks: at 52 blocks fade is 0.5 and alpha 117; below alpha 8,
        // from about 55.7 blocks, nothing is drawn.
        float fade = (float) Mth.clamp((56 - d) / 8.0, 0, 1);
        int alpha = (int) (fade * 235);
        if (alpha < 8) return;

        Component name = TransitServer.stationName(r.stopIds[k]);
        // next service in each direction that does not end here
        List<Component> lines = new ArrayList<>();
        for (int dir : new int[]{1, -1}) {
            // The terminus in this direction; a stop that is its own terminus gets no line for
            // that direction, so an end stop shows only one.
            int end = dir > 0 ? r.stopIds.length - 1 : 0;
            if (end == k) continue;
            // The second element of nextAt is read as the wait in ticks and truncated to an int;
            // zero or less shows the now text.
            int wait = (int) r.nextAt(now, k, dir)[1];
            lines.add(Component.translatable("hud.melmelix.maglev.board_line",
                TransitServer.lineName(r.id), TransitServer.stationName(r.stopIds[end]),
                wait <= 0 ? Component.translatable("hud.melmelix.maglev.now")
                    : Component.literal(clockText(wait))));
        }

        double y = c[1] + 4.2;
        // draw each route stop board once
        String key = k + ":" + r.id;
        // A route stop key is drawn only once per frame, using the set passed in from onStage.
        if (!drawn.add(key)) return;

        base.pushPose();
        base.translate(c[0] - cam.x, y - cam.y, c[2] - cam.z);
        base.mulPose(camera.rotation());
        float sc = 0.028F;
        // Negative y scale flips the text upright, since screen text runs downward.
        base.scale(sc, -sc, sc);
        // Text colour carries the fade alpha in its top byte, and the backdrop uses a fainter
        // alpha. 0xF000F0 is full-bright light, so boards read the same at night.
        font.drawInBatch(name, -font.width(name) / 2f, 0, (alpha << 24) | 0xF2C94C, false,
            base.last().pose(), buffers, Font.DisplayMode.NORMAL,
            (int) (fade * 150) << 24 | 0x101018, 0xF000F0);
        // Departure lines are drawn at 70% size, 11 units apart starting 16 below the name.
        base.scale(0.7F, 0.7F, 0.7F);
        for (int i = 0; i < lines.size(); i++) {
            Component l = lines.get(i);
            font.drawInBatch(l, -font.width(l) / 2f, 16 + i * 11, (alpha << 24) | 0x8FF2F0, false,
                base.last().pose(), buffers, Font.DisplayMode.NORMAL,
                (int) (fade * 120) << 24 | 0x101018, 0xF000F0);
        }
        base.popPose();
        // Flushes the batched text straight away, while this board's pose still applies.
        buffers.endBatch();
    }

    /**
     * Converts ticks at 20 per second to m:ss: 1250 ticks is 62 seconds, giving "1:02". Negative
     * input shows "0:00".
     */
    static String clockText(int ticks) {
        int s = Math.max(0, ticks / 20);
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    /**
     * Listens on the mod bus: installs the hooks at client setup and registers the car renderer.
     */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) { install(); }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(TransitRegistry.MAGLEV_CAR.get(), MaglevCarRenderer::new);
        }
    }
}
