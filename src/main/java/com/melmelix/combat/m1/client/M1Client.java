package com.melmelix.combat.m1.client;

import com.melmelix.combat.m1.M1Chain;
import com.melmelix.combat.m1.M1Net;
import com.melmelix.combat.m1.M1Options;
import com.melmelix.combat.m1.M1Step;
import com.melmelix.combat.m1.M1Style;
import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.anim.client.SoldierPoses;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Turns attack clicks into melee chain steps, and eats the swing for chain users. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class M1Client {

    /** Input action value of a press. */
    private static final int PRESS = 1;
    /** Attack presses since the last client tick. */
    private static int pending;

    // ---- chain state --------------------------------------------------------

    private static M1Style style;
    private static M1Step step;
    private static int index = -1;
    private static int t;
    private static int pause;
    private static boolean buffered;
    private static boolean impacted;
    private static long lastEnd = -1000L;
    private static long restUntil;
    private static long predictedAt = -1000L;
    private static long fightUntil = -1000L;
    private static int lastIndex = -1;
    private static String lastStyle = "";

    private M1Client() {}

    /** True while a step runs or within the grace window after one. */
    public static boolean fighting() {
        Minecraft mc = Minecraft.getInstance();
        // After a step ends, fighting() stays true for 100 ticks, measured against level game
        // time.
        return step != null || (mc.level != null && mc.level.getGameTime() < fightUntil);
    }

    /** True only while showing a step animation. */
    public static boolean running() {
        return step != null;
    }

    private static long now() {
        Minecraft mc = Minecraft.getInstance();
        // With no level, time reads as 0, so the time windows compare against 0.
        return mc.level == null ? 0L : mc.level.getGameTime();
    }

    // ---- input ------------------------------------------------------------

    @SubscribeEvent
    public static void onMouse(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getAction() == PRESS && mc.screen == null
                && mc.options.keyAttack.matchesMouse(event.getButton())) {
            pending++;
        }
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getAction() == PRESS && mc.screen == null
                && mc.options.keyAttack.matches(event.getKey(), event.getScanCode())) {
            pending++;
        }
    }

    /**
     * Runs before interaction handling. Holds Minecraft's missTime at zero for chain users, so vanilla's
     * miss cooldown never refuses a left-click and the chain limits the rate instead.
     */
    @SubscribeEvent
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || !M1Options.enabled() || p.isShiftKeyDown()) return;
        if (M1Chain.style(p) != null) clearMissTime(mc);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Clearing this at Post means presses counted during a tick can only be consumed by
        // interactions handled in that same tick.
        pending = 0;

        // Decay the camera kicks.
        kickPitchO = kickPitch;
        kickRollO = kickRoll;
        // The kick halves every tick. For example, a full kick of 2.6 degrees is 1.3 after one
        // tick and about 0.16 after four.
        kickPitch *= 0.5f;
        // The roll decays the same way, so pitch and roll fade together.
        kickRoll *= 0.5f;

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || mc.isPaused()) return;

        advance(p);
    }

    // ---- missTime ----------------------------------------------------------

    private static Field missTime;
    private static boolean missTimeLooked;

    /**
     * Zeroes Minecraft.missTime by reflection. If the field fails to resolve or to be written, this
     * silently does nothing from then on.
     */
    private static void clearMissTime(Minecraft mc) {
        if (!missTimeLooked) {
            // The lookup is attempted only once. After a failure, missTime stays null and the
            // method does nothing from then on.
            missTimeLooked = true;
            try {
                missTime = Minecraft.class.getDeclaredField("missTime");
                missTime.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException ignored) { missTime = null; }
        }
        if (missTime != null) {
            // A failed write also disables later attempts.
            try { missTime.setInt(mc, 0); } catch (ReflectiveOperationException | RuntimeException ignored) { missTime = null; }
        }
    }

    // ---- click → chain ------------------------------------------------------

    /** Swallow the swing for chain users and turn the click into a chain step. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) return;

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || !M1Options.enabled()) return;

        M1Style s = M1Chain.style(p);
        if (s == null || p.isShiftKeyDown() || p.isUsingItem()) return;

        // The chain counts as live while a step runs or shortly after the last one ended.
        long now = now();
        // This uses the same 14-tick window as the chain continuation in click().
        boolean live = step != null || (lastIndex >= 0 && now - lastEnd <= 14);

        // Leave block hits to vanilla unless a chain is live, and never swallow an attack on a
        // non-living entity.
        if (!live && mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) return;
        if (mc.hitResult instanceof EntityHitResult eh
                && !(eh.getEntity() instanceof LivingEntity)) return;

        // A real click advances the chain; a hold-repeat does not. pending is zeroed every tick,
        // so it only counts physical presses since the last tick.
        boolean fresh = pending > 0;
        // Only one queued press is used per triggered attack. Extra presses in the same tick stay
        // counted until the tick's Post event clears them.
        if (fresh) pending--;

        // The event is cancelled even when the press is not fresh, so held-button repeats never
        // fall through to a vanilla attack.
        event.setSwingHand(false);
        event.setCanceled(true);
        if (fresh) click(p, s, now);
    }

    /** Sends the press to the server and predicts the step locally. */
    private static void click(LocalPlayer p, M1Style s, long now) {
        if (step != null) {
            if (style == s) {
                if (index + 1 >= s.steps(p)) return;          // last step already running

                PacketDistributor.sendToServer(new M1Net.Press(s.id(), index + 1));

                // Within an open cancel window the chain advances now; otherwise the press is buffered.
                if (impacted && t >= step.cancel) start(p, s, index + 1);
                else buffered = true;
                return;
            }
            // Ending with cut=true clears lastIndex, so the new style always starts at step 0.
            end(p, true);                                     // switching style -- don't queue under the old one
        }

        if (now < restUntil) return;                          // resting after a finished chain

        int n = Math.max(1, s.steps(p));
        // A follow-up press continues the chain only if it is the same style and comes within 14
        // ticks of the last step ending. For example, a step ends at tick 100 with lastIndex 1; a
        // press at tick 110 starts step 2, but a press at tick 115 starts step 0.
        int i = (lastIndex >= 0 && s.id().equals(lastStyle) && now - lastEnd <= 14) ? lastIndex + 1 : 0;
        if (i >= n) i = 0;                                    // chain finished; start over

        PacketDistributor.sendToServer(new M1Net.Press(s.id(), i));
        start(p, s, i);
    }

    private static void start(LocalPlayer p, M1Style s, int i) {
        // When the style returns null for this index, nothing changes. A running step keeps
        // running, and no step starts.
        M1Step st = s.step(p, i);                             // steps that can't run are skipped
        if (st == null) return;
        style = s;
        index = i;
        step = st;
        t = 0;
        pause = 0;
        buffered = false;
        impacted = false;
        fightUntil = now() + 100;
        // Exceptions from the style's client playback are swallowed, so the chain state set above
        // stays in effect.
        try { s.clientPlay(p, i, st); } catch (RuntimeException ignored) {}
    }

    private static void end(LocalPlayer p, boolean cut) {
        M1Step st = step;
        long now = now();
        step = null;
        if (st == null) return;

        lastEnd = now;
        lastStyle = style.id();
        // A step is last if it is a finisher or the final index. For a natural end this starts an
        // 8-tick rest that click() honours. A cut end only resets the chain, with no rest.
        boolean last = st.finisher || index + 1 >= style.steps(p);
        if (last || cut) { lastIndex = -1; if (last && !cut) restUntil = now + 8; }
        else lastIndex = index;

        if (cut && st.move != null) SoldierAnims.stopLocal(p, st.move);
        fightUntil = now + 100;                               // grace window for fighting()
    }

    private static void advance(LocalPlayer p) {
        if (step == null) return;
        M1Style s = M1Chain.style(p);
        if (s != style || !M1Options.enabled()) { end(p, true); return; }

        // While paused, t does not advance, so impact, cancel and length all shift later by the
        // stop length.
        if (pause > 0) { pause--; return; }                   // hit-stop freeze

        t++;

        if (!impacted && t >= step.impact) {
            impacted = true;
            // Predict the hit-stop locally when the swing looks like it will connect.
            if (!step.ranged && step.stop > 0 && predictHit(p, step)) {
                pause = step.stop;
                // lateHit ignores server hit-stops for 8 ticks after this, so a predicted stop is
                // not applied twice.
                predictedAt = now();                          // suppresses the same stop on the server's reply
                SoldierPoses.hitStop(p, step.stop);
                kick(step.shake);
            }
        }

        // This re-checks the step count because steps(p) can change while the step runs. A
        // buffered press past the last step is dropped when the step ends.
        if (buffered && impacted && t >= step.cancel && index + 1 < s.steps(p)) {
            start(p, s, index + 1);
            return;
        }
        if (t >= step.length) end(p, false);
    }

    /** Local guess whether the step hits a living entity inside reach and inside the arc. */
    private static boolean predictHit(LocalPlayer p, M1Step s) {
        Vec3 look = M1Chain.flat(p.getLookAngle(), p);
        // The arc is used as a half-angle from the flat look vector and is floored at 30 degrees.
        // Reach gets 0.8 extra, so the local guess leans toward predicting a hit.
        double cos = Math.cos(Math.toRadians(Math.max(s.arc, 30.0)));
        double reach = s.reach + 0.8;
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(reach + 1.0, 2.0, reach + 1.0))) {
            if (e == p || !e.isAlive() || e.isSpectator() || !e.isPickable()) continue;
            if (e instanceof TamableAnimal ta && ta.isOwnedBy(p)) continue;

            // Horizontal distance to the hitbox edge, and the angle against the flat look vector.
            Vec3 to = e.position().subtract(p.position());
            // Distance is measured horizontally to the entity's centre and then reduced by half
            // its width, which approximates the distance to the hitbox edge.
            double d = Math.sqrt(to.x * to.x + to.z * to.z);
            if (d - e.getBbWidth() * 0.5 > reach) continue;
            if (Math.abs(e.getY() - p.getY()) > 2.4) continue;
            // Targets closer than 1 block count as hit whatever the angle. This also avoids
            // dividing by a near-zero d.
            if (d < 1.0 || (to.x * look.x + to.z * look.z) / d >= cos) return true;
        }
        return false;
    }

    /** Applies a server-reported hit-stop unless this client predicted one recently. */
    static void lateHit(int stop, float shake) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || now() - predictedAt < 8) return;     // our own prediction bouncing back
        if (stop > 0) {
            SoldierPoses.hitStop(p, stop);
            // Freeze a running step as well.
            if (step != null) pause = Math.max(pause, stop);
        }
        kick(shake);
    }

    // ---- camera kick (client camera only) ---------------------------------

    private static float kickPitch;
    private static float kickPitchO;
    private static float kickRoll;
    private static float kickRollO;

    static void kick(float strength) {
        if (strength <= 0f) return;
        // Strength is clamped to 1, which caps one kick at 2.6 degrees of pitch and 1.6 degrees of
        // roll. Kicks that land close together add up before they decay.
        float s = Math.min(1.0f, strength);
        kickPitch += 2.6f * s;
        kickRoll += (Minecraft.getInstance().level != null && Minecraft.getInstance().level.random.nextBoolean()
                ? 1f : -1f) * 1.6f * s;                       // random roll direction
    }

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        // The camera is left untouched once both the current and previous pitch are negligible.
        // Roll is not checked on its own because it decays at the same rate as pitch.
        if (Math.abs(kickPitch) < 0.001f && Math.abs(kickPitchO) < 0.001f) return;
        // The kick is interpolated between the previous and current tick values so the camera
        // moves smoothly between ticks.
        float k = (float) event.getPartialTick();
        event.setPitch(event.getPitch() + Mth.lerp(k, kickPitchO, kickPitch));
        event.setRoll(event.getRoll() + Mth.lerp(k, kickRollO, kickRoll));
    }

    public static boolean chainMove(SoldierMove m) {
        if (m == null) return false;
        String n = m.name();
        // Only moves whose name carries one of these M1 prefixes count as chain moves for the
        // off-hand reveal.
        return n.startsWith("PANTHER_M1_") || n.startsWith("SOLDIER_M1_") || n.startsWith("SHIELD_M1_")
                || n.startsWith("IRON_M1_") || n.startsWith("MARK1_M1_") || n.startsWith("ANT_M1_");
    }

    // ---- off-hand reveal ------------------------------------------------------

    /**
     * Draws the empty off-hand arm while an M1 chain move plays. The vanilla hand render is cancelled and
     * the arm is rendered from the player model at the pose {@link SoldierPoses#firstPerson} produces,
     * blended in by {@link SoldierPoses#firstPersonWeight}.
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (event.getHand() != InteractionHand.OFF_HAND || !event.getItemStack().isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || p.isInvisible() || !p.getOffhandItem().isEmpty()) return;
        if (!chainMove(SoldierPoses.playing(p))) return;

        float w = SoldierPoses.firstPersonWeight(p, InteractionHand.OFF_HAND);
        if (w < 0.01f) return;

        if (!(mc.getEntityRenderDispatcher().getRenderer(p) instanceof PlayerRenderer renderer)) return;

        // The vanilla off-hand render is cancelled only after every early return has been passed,
        // so nothing is hidden without a replacement being drawn.
        event.setCanceled(true);

        HumanoidArm arm = p.getMainArm().getOpposite();
        float f = arm == HumanoidArm.RIGHT ? 1f : -1f;
        // At k=1 the arm is lowered by 0.6 and tilted by 30 degrees. At k=0 no offset remains.
        float k = 1f - w;                                      // 1 while idle, 0 once fully blended in

        PoseStack pose = event.getPoseStack();
        pose.pushPose();

        // Rise out of the bottom of the screen as the weight grows.
        pose.translate(0f, -0.6f * k, 0.1f * k);
        pose.mulPose(Axis.XP.rotationDegrees(-30f * k));

        SoldierPoses.firstPerson(p, InteractionHand.OFF_HAND, event.getPartialTick(), pose);

        // Fixed offset from the hand pose to the arm render.
        pose.translate(f * 0.64000005f, -0.6f, -0.71999997f);
        pose.mulPose(Axis.YP.rotationDegrees(f * 45f));
        pose.translate(f * -1.0f, 3.6f, 3.5f);
        pose.mulPose(Axis.ZP.rotationDegrees(f * 120f));
        pose.mulPose(Axis.XP.rotationDegrees(200f));
        pose.mulPose(Axis.YP.rotationDegrees(f * -135f));
        pose.translate(f * 5.6f, 0f, 0f);

        // If a NeoForge handler renders the arm, vanilla's per-side arm render is skipped.
        if (!ClientHooks.renderSpecificFirstPersonArm(pose, event.getMultiBufferSource(), event.getPackedLight(), p, arm)) {
            if (arm == HumanoidArm.RIGHT) renderer.renderRightHand(pose, event.getMultiBufferSource(), event.getPackedLight(), p);
            else renderer.renderLeftHand(pose, event.getMultiBufferSource(), event.getPackedLight(), p);
        }
        pose.popPose();
    }

    // ---- session -------------------------------------------------------------

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        pending = 0;
        style = null;
        step = null;
        index = -1;
        lastIndex = -1;
        // These values put the last end, prediction and fight window far in the past, so after
        // reconnecting no chain counts as live and no server hit-stop is suppressed.
        lastEnd = -1000;
        restUntil = 0;
        predictedAt = -1000;
        fightUntil = -1000;
        kickPitchO = kickRollO = kickPitch = kickRoll = 0f;
    }
}
