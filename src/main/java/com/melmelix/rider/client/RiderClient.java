package com.melmelix.rider.client;

import com.melmelix.client.LowPerf;
import com.melmelix.rider.Rider;
import com.melmelix.rider.zarathos.ZarathosPalette;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Vector3f;

/**
 * Client-only rider presentation. Reads {@link Rider#CLIENT} and drives it off
 * the flame progress:
 *
 * 1. FIRE  — particles + sounds around the player's head while {@code p>0}.
 * 2. HEAD  — hides the vanilla hat (and head, when overridden) so the flame
 *            rendered by {@link FlameOnLayer} shows instead.
 */
public final class RiderClient {

    /** Saved head/hat visibility per render, restored in the POST pass. */
    private static final Map<PlayerModel<?>, boolean[]> SAVED = new IdentityHashMap<>();

    /** Last-seen progress per player, to detect the threshold crossing. */
    private static final Map<UUID, Float> LAST = new ConcurrentHashMap<>();

    // Particle palette — dark char/ash grey + molten ember overlay.
    private static final Vector3f CHAR = new Vector3f(0.16f, 0.12f, 0.11f);
    private static final Vector3f ASH = new Vector3f(0.42f, 0.38f, 0.36f);
    private static final Vector3f EMBER = new Vector3f(1.00f, 0.45f, 0.08f);
    // Zarathos palette: the ember shifts to a blue light.
    private static final Vector3f EMBER_ANGELIC = new Vector3f(0.32f, 0.55f, 1.00f);

    /** Client wiring on the MOD bus. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModEvents {
        private ModEvents() {}

        /**
         * Register {@link FlameOnLayer} on every player renderer
         * (default + slim skins) and seed the {@link Rider#localPlayer} client
         * hook.
         */
        @SubscribeEvent
        public static void addLayers(final EntityRenderersEvent.AddLayers event) {
            for (final PlayerSkin.Model skin : event.getSkins()) {
                final Object renderer = event.getSkin(skin);
                if (renderer instanceof final PlayerRenderer pr) {
                    pr.addLayer(new FlameOnLayer(pr));
                }
            }
            // Seed the client hook that tells whether a player is the local one.
            Rider.localPlayer = (player) -> player == Minecraft.getInstance().player;
        }
    }

    /** Client game events (render capture, tick particles, lifecycle). */
    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class GameEvents {
        private GameEvents() {}

        /**
         * Hide the original {@code hat} (and {@code head} when overridden) so
         * the flame rendered by {@link FlameOnLayer} shows. Saved in PRE,
         * restored in POST.
         */
        @SubscribeEvent(priority = EventPriority.LOW)
        public static void onRenderPre(final RenderPlayerEvent.Pre event) {
            final Player player = event.getEntity();
            if (!(player instanceof final AbstractClientPlayer cp)) {
                return;
            }
            // Progress of zero or less means no flame, and the model is left untouched.
            final float p = Rider.flameProgress(player, event.getPartialTick());
            if (p <= 0.0f) {
                return;
            }
            final boolean override = HellfireHead.active(cp, p) != null;
            // Without an override the hat is hidden once the flame is noticeably
            // coming up; the head itself stays.
            final boolean hat = p >= 0.22f;
            if (!override && !hat) {
                return;
            }
            @SuppressWarnings("unchecked")
            final PlayerModel<AbstractClientPlayer> m =
                    event.getRenderer().getModel();
            // Keyed by model identity because each renderer shares one model across every player
            // it draws. PRE must save before it hides anything, so that POST can restore the exact
            // prior state.
            SAVED.put(m, new boolean[]{m.head.visible, m.hat.visible});
            m.hat.visible = false;
            // An overriding head replaces the vanilla head, so hide it too
            // (else both render).
            if (override) {
                m.head.visible = false;
            }
        }

        /** Restore the renderer parts ({@code v[0]=head}, {@code v[1]=hat}). */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onRenderPost(final RenderPlayerEvent.Post event) {
            @SuppressWarnings("unchecked")
            final PlayerModel<AbstractClientPlayer> m =
                    event.getRenderer().getModel();
            // Removing the entry keeps the map from growing. If PRE returned early, nothing was
            // saved, v is null and the parts are left untouched.
            final boolean[] v = SAVED.remove(m);
            if (v != null) {
                m.head.visible = v[0];
                m.hat.visible = v[1];
            }
        }

        /** Clear render + progress state on disconnect so no ghost flame lingers. */
        @SubscribeEvent
        public static void onLogout(final ClientPlayerNetworkEvent.LoggingOut event) {
            // Clearing both maps keeps state from one server from carrying into the next session.
            Rider.CLIENT.clear();
            LAST.clear();
        }

        /** Drive the fire overlay each client tick for every active player. */
        @SubscribeEvent
        public static void onClientTick(final ClientTickEvent.Post event) {
            final Minecraft mc = Minecraft.getInstance();
            final ClientLevel level = mc.level;
            // Nothing to draw while no player has rider state, or while paused or with no level.
            if (level == null || mc.isPaused() || Rider.CLIENT.isEmpty()) {
                return;
            }
            final Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
            for (final Player player : level.players()) {
                // Partial tick 0 samples progress at the tick boundary, which is enough for
                // per-tick particles.
                final float p = Rider.flameProgress(player, 0.0f);
                final UUID id = player.getUUID();
                // Record progress before any skip so that the value stays current while a player
                // is invisible, out of range or idle. A player first seen this tick gets last
                // equal to p, so no crossing burst fires for someone already past the threshold
                // when they come into view.
                final Float last = LAST.put(id, p);
                // Squared distance compared with 48 squared (2304) avoids a square root per
                // player. The skip is measured from the camera, not from the local player.
                if (p <= 0.0f || player.isInvisible() || player.distanceToSqr(cam) > 48.0 * 48.0) {
                    continue;
                }
                final boolean firstPerson = player == mc.player && mc.options.getCameraType().isFirstPerson();
                fx(level, player, p, last == null ? p : last, Rider.isFlameOn(player), firstPerson);
            }
        }
    }

    /**
     * Particle/sound overlay for one player this tick. Fully client-side.
     *
     * @param firstPerson the local player is viewing through the first person
     *                    camera (only the occasional fire sound plays)
     */
    private static void fx(final ClientLevel level, final Player player, final float p,
                           final float last, final boolean on, final boolean firstPerson) {
        final RandomSource r = level.random;
        // Flame cluster centred at forehead height so it crowns the skull.
        final Vec3 head = player.getEyePosition().add(0.0, 0.08, 0.0);
        // Half-width of the head cube the particles are placed on.
        final double hw = 0.27;

        if (firstPerson) {
            // Point-blank view: no particles, just a quieter fire sound.
            if (on && p >= 1.0f && (player.tickCount % 37) == 0) {
                level.playLocalSound(head.x, head.y, head.z,
                        SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, 0.35f, 0.75f, false);
            }
            return;
        }

        // The moment the threshold is crossed — a sharp crack-and-puff so the
        // emergence reads as something breaking out.
        if (on && last < 0.22f && p >= 0.22f) {
            for (int i = 0; i < LowPerf.particles(14); i++) {
                flake(level, r, head, hw + 0.04, r.nextBoolean() ? CHAR : ASH);
            }
            level.playLocalSound(head.x, head.y, head.z,
                    SoundEvents.BASALT_BREAK, SoundSource.PLAYERS, 0.6f, 0.7f, false);
        }

        if (on && p < 1.0f) {
            // Emerging — ash & grit shed from the head plus sparks.
            final int flakes = (p > 0.15f && p < 0.9f) ? LowPerf.particles(3) : 0;
            for (int i = 0; i < flakes; i++) {
                flake(level, r, head, hw, r.nextFloat() < 0.6f ? CHAR : ASH);
            }
            if (p > 0.35f && r.nextFloat() < 0.6f) {
                spark(level, r, head, hw);
            }
            // Near reveal, embers begin to break through.
            if (p > 0.55f && r.nextFloat() < 0.25f && !firstPerson) {
                level.addParticle(ParticleTypes.LAVA, head.x, head.y + 0.15, head.z, 0, 0, 0);
            }
        } else if (on) {
            // Fully transformed — flames licking around the crown, with smoke,
            // embers and a fire sound.
            if (r.nextFloat() < (LowPerf.on() ? 0.20f : 0.55f)) {
                // Flames are spawned on a ring of radius 0.28, just outside the head cube, and
                // rise 0.25 to 0.6 above the forehead.
                final double a = r.nextDouble() * ((float) Math.PI * 2.0f);
                // The flame particle follows the player's palette.
                level.addParticle(ZarathosPalette.particle(player,
                                r.nextFloat() < 0.7f ? ParticleTypes.SMALL_FLAME : ParticleTypes.FLAME),
                        head.x + Math.cos(a) * 0.28, head.y + 0.25 + r.nextDouble() * 0.35,
                        head.z + Math.sin(a) * 0.28,
                        (r.nextDouble() - 0.5) * 0.01, 0.03 + r.nextDouble() * 0.04, (r.nextDouble() - 0.5) * 0.01);
            }
            // Drifting ember, coloured by the palette.
            if (!firstPerson && r.nextFloat() < (LowPerf.on() ? 0.05f : 0.15f)) {
                level.addParticle(new DustParticleOptions(
                                ZarathosPalette.on(player) ? EMBER_ANGELIC : EMBER, 0.6f),
                        head.x + (r.nextDouble() - 0.5) * 0.5, head.y + 0.6 + r.nextDouble() * 0.3,
                        head.z + (r.nextDouble() - 0.5) * 0.5, 0, 0.05, 0);
            }
            if (!firstPerson && r.nextFloat() < 0.04f) {
                level.addParticle(ParticleTypes.SMOKE, head.x, head.y + 0.9, head.z, 0, 0.03, 0);
            }
            // Roughly once every 37 ticks, with an 80% chance, so the fire sound is intermittent
            // rather than constant.
            if ((player.tickCount % 37) == 0 && r.nextFloat() < 0.8f) {
                level.playLocalSound(head.x, head.y, head.z,
                        SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS,
                        0.45f + r.nextFloat() * 0.2f, 0.7f + r.nextFloat() * 0.2f, false);
            }
        } else {
            // Receding — a soft "putting out" wisp.
            if (r.nextFloat() < 0.5f) {
                level.addParticle(ParticleTypes.SMOKE,
                        head.x + (r.nextDouble() - 0.5) * 0.4, head.y + 0.2,
                        head.z + (r.nextDouble() - 0.5) * 0.4, 0, 0.04, 0);
            }
            if (r.nextFloat() < 0.3f) {
                flake(level, r, head, hw, ASH);
            }
        }
    }

    /**
     * One grit/ash flake placed on a face of the head cube and drifting
     * outward — so it reads as shed off the head, not floating in space.
     */
    private static void flake(final ClientLevel level, final RandomSource r, final Vec3 head,
                              final double hw, final Vector3f colour) {
        // Pick a point inside the cube, then push it out to a random face.
        double x = (r.nextDouble() * 2.0 - 1.0) * hw;
        double y = (r.nextDouble() * 2.0 - 1.0) * hw;
        double z = (r.nextDouble() * 2.0 - 1.0) * hw;
        final int face = r.nextInt(3);
        if (face == 0) {
            // On a side face the x or z offset equals hw. With hw 0.27, the outward velocity x *
            // 0.15 is about 0.04.
            x = Math.signum(x) * hw;
        } else if (face == 1) {
            // Only the top face is used for y, never the bottom, so flakes never appear under the
            // chin.
            y = hw;
        } else {
            z = Math.signum(z) * hw;
        }
        level.addParticle(new DustParticleOptions(colour, 0.9f + r.nextFloat() * 0.6f),
                head.x + x, head.y + y, head.z + z,
                x * 0.15, -0.02, z * 0.15);
    }

    /** A small flame spark kicked off the side of the head. */
    private static void spark(final ClientLevel level, final RandomSource r, final Vec3 head,
                              final double hw) {
        // Random angle in [0, 2π) around the head axis.
        final double a = r.nextDouble() * ((float) Math.PI * 2.0f);
        level.addParticle(ParticleTypes.SMALL_FLAME,
                head.x + Math.cos(a) * hw, head.y + (r.nextDouble() - 0.3) * hw,
                head.z + Math.sin(a) * hw,
                Math.cos(a) * 0.03, 0.02 + r.nextDouble() * 0.03, Math.sin(a) * 0.03);
    }

    private RiderClient() {}
}
