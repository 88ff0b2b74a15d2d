package com.melmelix.client;

import com.melmelix.knowhere.CasinoJackpot;
import com.melmelix.network.CasinoGrabPayload;
import com.melmelix.network.CasinoScenePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of the casino jackpot cutscene: plays the scene the server sends, drives the
 * camera, holds movement still, lets the player grab in the grab window and paints the
 * screen overlays. Scene time is taken from the level's game clock.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class CasinoJackpotClient {
    /** A scene received from the server, timed against the level's game clock. */
    static final class Scene {
        final int winner;
        final boolean mine;
        final Vec3 origin, space, fwd, right, rift, stageEye;
        final double lift;
        final float yaw;
        final long start;
        final ClientLevel level;

        Scene(CasinoScenePayload p, ClientLevel level) {
            this.winner = p.winner();
            this.mine = p.mine();
            this.origin = new Vec3(p.ox(), p.oy(), p.oz());
            this.space = new Vec3(p.sx(), p.sy(), p.sz());
            this.lift = p.lift();
            this.yaw = p.yaw();
            this.fwd = CasinoJackpot.forward(yaw);
            // This is fwd turned a quarter turn in the horizontal plane. With fwd = (0, 0, 1) it
            // gives (-1, 0, 0).
            this.right = new Vec3(-fwd.z, 0, fwd.x);
            this.rift = CasinoJackpot.riftCentre(space, yaw);
            this.stageEye = CasinoJackpot.stageEye(space);
            // Backdating the start by the elapsed ticks lets a scene joined midway run in step
            // with the server. time(0) is then p.elapsed() on the tick it arrives.
            this.start = level.getGameTime() - p.elapsed();
            this.level = level;
        }

        /** The scene's tick, to the frame. */
        float time(float pt) {
            // This can be negative for a few ticks if the game clock steps back. active() allows
            // down to -5 before dropping the scene.
            return level.getGameTime() - start + pt;
        }

        Vec3 eye(float pt) {
            Minecraft mc = Minecraft.getInstance();
            Entity w = mine ? mc.player : level.getEntity(winner);
            // Our own eye follows the real player, so the camera stays tied to what the client
            // renders. Another winner, or a missing one, falls back to the scripted path.
            if (mine && w != null) return w.getEyePosition(pt);
            // Otherwise use the path the scene moves the winner along.
            return CasinoJackpot.playerAt(origin, lift, space, time(pt)).add(0, 1.62, 0);
        }
    }

    /** The scene being played, or null. */
    static Scene scene;

    private CasinoJackpotClient() {}

    public static void receive(CasinoScenePayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (p.action() == 0) {
            scene = new Scene(p, mc.level);
            // A new scene always clears the grab flag, so every scene can send one grab.
            grabbed = false;
        } else if (scene != null && scene.winner == p.winner()) {
            // Our own scene stopped before its end: fade the cut out with white.
            if (scene.mine && scene.time(0) < 745) {
                // This is read by onGui, which fades a full white screen out over 20 ticks from
                // this tick.
                skippedAt = mc.level.getGameTime();
            }
            scene = null;
            // CosmicBeingFx is reset here and on logout, but not when active() drops a run-out
            // scene.
            CosmicBeingFx.reset();
        }
    }

    /** The scene being played in this level, or null once it has run out or the level changed. */
    static Scene active() {
        Minecraft mc = Minecraft.getInstance();
        Scene s = scene;
        if (s == null) return null;
        // A level change or a missing player drops the scene. This also keeps the tick, input and
        // camera handlers from using a stale level.
        if (mc.level != s.level || mc.player == null) {
            scene = null;
            return null;
        }
        float t = s.time(0);
        // 960 leaves a few ticks after the grab window closes at 955.
        if (t < -5 || t > 960) {
            scene = null;
            return null;
        }
        return s;
    }

    /** Whether our own scene is in the window where the gauntlet can be grabbed. */
    private static boolean reaching() {
        Scene s = active();
        // The window opens at 795, just after the camera hands back at 790. The reach prompt
        // starts at 805.
        return s != null && s.mine && s.time(0) >= 795
                && s.time(0) < 955;
    }

    /** Whether our own cutscene is playing. */
    public static boolean playing() {
        Scene s = active();
        return s != null && s.mine;
    }

    private static boolean grabbed;

    private static void grab() {
        if (grabbed) return;
        // The flag is set before sending, so a failed send is not retried in this scene.
        grabbed = true;
        // Sent at most once per scene.
        try {
            PacketDistributor.sendToServer(new CasinoGrabPayload());
        } catch (RuntimeException ignored) {
            // Connection gone.
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        Scene s = active();
        // mc.level is not null past here, because active() has checked it against the scene's
        // level.
        if (s == null || mc.isPaused()) return;
        float t = s.time(0);
        RandomSource r = mc.level.random;
        // Sparkles around the gauntlet while it is near the camera.
        Vec3 g = CosmicBeingFx.gauntletAt(s, t, 0);
        // 48 * 48 is a squared distance, so sparkles show within 48 blocks of the camera.
        if (g != null && g.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) < 48 * 48) {
            int n = LowPerf.particles(3);
            for (int i = 0; i < n; i++) {
                double ox = (r.nextDouble() - 0.5) * 0.9, oy = (r.nextDouble() - 0.5) * 0.9,
                        oz = (r.nextDouble() - 0.5) * 0.9;
                mc.level.addParticle(i % 3 == 2 ? ParticleTypes.WAX_ON : ParticleTypes.END_ROD,
                        g.x + ox, g.y + oy, g.z + oz, ox * 0.02, 0.01, oz * 0.02);
            }
        }
        // Particles drifting around us for the middle of our own scene.
        if (s.mine && t >= 60 && t < 720) {
            Vec3 eye = s.eye(0);
            int n = LowPerf.particles(2);
            for (int i = 0; i < n; i++) {
                double a = r.nextDouble() * Math.PI * 2, rad = 1.5 + r.nextDouble() * 3;
                mc.level.addParticle(ParticleTypes.END_ROD,
                        eye.x + Math.cos(a) * rad, eye.y - 1.5 + r.nextDouble() * 3, eye.z + Math.sin(a) * rad,
                        0, 0.01, 0);
            }
        }
    }

    // ---- control ----

    /** Holds movement still during our scene; pressing forward in the grab window grabs. */
    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        if (!playing()) return;
        Input in = event.getInput();
        // The grab is read before the input is cleared, so the press still counts even though
        // movement is zeroed.
        if (reaching() && (in.up || in.forwardImpulse > 0)) grab();
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        // Jumping is cleared too, so the player's eye stays on the framed spot.
        in.up = in.down = in.left = in.right = in.jumping = false;
    }

    /** Cancels attack and use during our scene; in the grab window they grab instead. */
    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        if (!playing()) return;
        boolean reach = reaching();
        if (reach) grab();
        // Only a grab swings the hand.
        event.setSwingHand(reach);
        event.setCanceled(true);
    }

    // ---- the camera ----

    private static double smooth(double f) {
        f = Mth.clamp(f, 0, 1);
        // This is smoothstep: zero slope at both ends. For example f = 0.5 gives 0.5, and f = 0.25
        // gives 0.15625.
        return f * f * (3 - 2 * f);
    }

    /** The tick each camera shot starts at. */
    private static final int[] SHOT_AT = {0, 60, 100, 260, 350, 530, 610, 720};
    /** Ticks a shot takes to blend in from the one before. */
    private static final int BLEND = 25;

    /** Where shot {@code k} puts and points the camera. */
    private static Vec3[] shotK(int k, Scene s, Vec3 e, float t, float pt) {
        Vec3 f = s.fwd, rt = s.right, up = new Vec3(0, 1, 0);
        // Each shot is {camera position, look point}, measured from the eye along the scene's
        // forward, right and up.
        return switch (k) {
            case 0 -> new Vec3[]{e.add(f.scale(-3.4)).add(rt.scale(1.3)).add(up.scale(-0.9)),
                              e.add(up.scale(0.5))};
            case 1 -> new Vec3[]{e.add(f.scale(-5)).add(rt.scale(2)).add(up.scale(-2.6)),
                              e.add(up.scale(1.2)).add(f.scale(2))};
            // Towards the rift.
            case 2 -> new Vec3[]{e.add(f.scale(-7.5)).add(rt.scale(2.6)).add(up.scale(1.8)),
                              lerp(e, s.rift, 0.85)};
            // Towards the being's chest.
            case 3 -> new Vec3[]{e.add(f.scale(-8)).add(rt.scale(-3)).add(up.scale(1)),
                              lerp(e.add(f.scale(4)), CosmicBeingFx.chestAt(s, t), 0.7)};
            // On the being's hands.
            case 4 -> new Vec3[]{e.add(f.scale(-3.6)).add(rt.scale(1.6)).add(up.scale(0.9)),
                              CosmicBeingFx.handsAt(s, t)};
            // Tracking the gauntlet.
            case 5 -> {
                Vec3 g = CosmicBeingFx.gauntletAt(s, t, pt);
                yield new Vec3[]{e.add(rt.scale(3.4)).add(f.scale(1.8)).add(up.scale(0.4)),
                        lerp(e, g == null ? e : g, 0.6)};
            }
            case 6 -> new Vec3[]{e.add(f.scale(-6)).add(rt.scale(-2.6)).add(up.scale(2.2)),
                              lerp(e, s.rift, 0.8)};
            default -> {
                Vec3 g = CosmicBeingFx.gauntletAt(s, t, pt);
                yield new Vec3[]{e.add(rt.scale(2.8)).add(f.scale(-0.6)).add(up.scale(0.3)),
                        lerp(e, g == null ? e : g, 0.6)};
            }
        };
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, double f) {
        return a.add(b.subtract(a).scale(f));
    }

    public static ForgeCamera.Shot shot(float pt) {
        Scene s = active();
        if (s == null || !s.mine) return null;
        Minecraft mc = Minecraft.getInstance();
        float t = s.time(pt);
        // Null hands the camera back to the player. The grab window opens at 795, after this cut.
        if (t >= 790 || t < 0) return null;

        Vec3 e = s.eye(pt);
        int k = 0;
        for (int i = 0; i < SHOT_AT.length; i++) if (t >= SHOT_AT[i]) k = i;
        Vec3[] now = shotK(k, s, e, t, pt);
        // Blend in from the shot before, taken at the same moment.
        double blend = k == 0 || SHOT_AT[k] == 60 ? 1 : smooth((t - SHOT_AT[k]) / BLEND);
        if (blend < 1) {
            // Both shots are taken at the same t and eye, so only the framing is blended, not any
            // movement of the scene.
            Vec3[] from = shotK(k - 1, s, e, t, pt);
            now = new Vec3[]{lerp(from[0], now[0], blend), lerp(from[1], now[1], blend)};
        }
        Vec3 pos = now[0], look = now[1];

        // Short camera shakes at two moments of the scene.
        float shake = 0;
        if (t >= 410 && t < 410 + 18) {
            shake = 0.35f * (1 - (t - 410) / 18);
        } else if (t >= 100 && t < 100 + 25) {
            shake = 0.15f * (1 - (t - 100) / 25);
        }
        if (shake > 0) {
            pos = pos.add(Mth.sin(t * 3.1f) * shake, Mth.sin(t * 2.3f + 1) * shake,
                    Mth.sin(t * 2.7f + 2) * shake);
        }

        // Pull the camera in front of any block between the eye and the shot.
        BlockHitResult hit = mc.level.clip(new ClipContext(e, pos, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, mc.player));
        if (hit.getType() != HitResult.Type.MISS) {
            Vec3 back = pos.subtract(e);
            double len = back.length();
            // The camera is set 0.3 blocks back towards the eye from the hit. If the shot sits on
            // the eye, the eye is used, which avoids dividing by zero.
            pos = len < 0.001 ? e : hit.getLocation().subtract(back.scale(0.3 / len));
        }

        // Aim at the look point.
        Vec3 d = look.subtract(pos);
        double h = Math.sqrt(d.x * d.x + d.z * d.z);
        // This matches Minecraft's yaw and pitch: yaw 0 faces +z, and negative pitch looks up.
        float yaw = (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG);
        float pitch = (float) (-Mth.atan2(d.y, h) * Mth.RAD_TO_DEG);
        return new ForgeCamera.Shot(pos, yaw, pitch);
    }

    // ---- the white ----

    /** 0 at {@code s}, 1 at {@code e}, clamped. */
    private static float ramp(float t, float s, float e) {
        // If s == e, this divides by zero. Every call here passes s < e.
        return Mth.clamp((t - s) / (e - s), 0, 1);
    }

    private static float whiteOut(float t) {
        int lift = 60, back = 745;
        // Fades in up to the lift, then back out.
        float up = ramp(t, lift - 20, lift) * (1 - ramp(t, lift + 2, lift + 28));
        // Fades in towards the end of the scene, then back out.
        float down = ramp(t, 722, back)
                * (1 - ramp(t, back + 2, back + 22));
        // The two fades never overlap, so max just picks whichever one is live.
        return Math.max(up, down);
    }

    private static float flash(float t, int at, int len, float peak) {
        // Linear decay from peak to zero over len ticks. For example flash(107, 100, 14, 0.55) =
        // 0.275.
        return t >= at && t < at + len ? peak * (1 - (t - at) / len) : 0;
    }

    // ---- the screen ----

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // The skip fade is drawn even with no scene, since the scene is cleared when the skip
        // arrives.
        if (skippedAt != Long.MIN_VALUE) {
            float since = mc.level.getGameTime() - skippedAt + pt;
            // A since below zero means the game clock went back, for example after a level change.
            // The fade is then dropped.
            if (since < 0 || since >= 20) {
                skippedAt = Long.MIN_VALUE;
            } else {
                fill(g, w, h, 0xFFFFFF, 1 - since / 20);
            }
        }

        Scene s = active();
        if (s == null || !s.mine) return;
        float t = s.time(pt);

        float white = whiteOut(t);
        if (white > 0) fill(g, w, h, 0xFFFFFF, white);
        float violet = Math.max(flash(t, 100, 14, 0.55f),
                flash(t, 716, 12, 0.45f));
        if (violet > 0) fill(g, w, h, 0xE6D8FF, violet);
        float clap = flash(t, 410, 12, 0.7f);
        if (clap > 0) fill(g, w, h, 0xFFF4D8, clap);

        // Pulsing prompt to reach, until the grab is made.
        if (t >= 805 && !grabbed) {
            // The prompt fades in over 30 ticks from 805, then pulses between 70% and 100%.
            float ramp = Mth.clamp((t - 795 - 10) / 30, 0, 1);
            float k = ramp * (0.7f + 0.3f * Mth.sin(t * 0.12f));
            // The alpha floor of 4 keeps the text from drawing fully transparent, which the text
            // renderer may treat as opaque.
            int a = Mth.clamp((int) (k * 200), 4, 255);
            Component say = Component.translatable("gui.melmelix.casino.reach");
            g.drawString(mc.font, say, (w - mc.font.width(say)) / 2, h / 2 + 34,
                    (a << 24) | 0xE8D9A8, true);
        }

        // Skip hint in the lower right corner.
        if (t > 10 && t < 745) {
            Component hint = Component.translatable("gui.melmelix.casino.skip",
                    mc.options.keyShift.getTranslatedKeyMessage());
            int tw = mc.font.width(hint);
            g.drawString(mc.font, hint, w - tw - 8, h - 16, 0xA0A0A0, true);
        }
    }

    /** Game tick our scene was cut short at, for the white fade; Long.MIN_VALUE when none. */
    private static long skippedAt = Long.MIN_VALUE;

    private static void fill(GuiGraphics g, int w, int h, int rgb, float alpha) {
        int a = Mth.clamp((int) (alpha * 255), 0, 255);
        // A zero alpha skips the fill, because a zero top byte may not draw as transparent.
        if (a > 0) g.fill(0, 0, w, h, (a << 24) | (rgb & 0xFFFFFF));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        scene = null;
        skippedAt = Long.MIN_VALUE;
        CosmicBeingFx.reset();
    }
}
