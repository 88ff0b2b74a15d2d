package com.melmelix.rider.moves.kit2.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.moves.client.HellfireFx;
import com.melmelix.rider.moves.client.RiderMoveClient;
import com.melmelix.rider.moves.kit2.HellShotgun;
import com.melmelix.rider.moves.kit2.Kit2Net;
import com.melmelix.rider.zarathos.client.ZarathosTex;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client rendering and input for the Hellfire Shotgun. */
public final class ShotgunClient {
    /** Fallback reload and fire length in ticks when none was synced for a player. */
    static final float RELOAD_TICKS = 7f;

    /** Each player's synced reload length, keyed by entity id. */
    private static final java.util.Map<Integer, Integer> RELOAD = new java.util.concurrent.ConcurrentHashMap<>();
    /** Each player's synced fire length, keyed by entity id. */
    private static final java.util.Map<Integer, Integer> FIRE = new java.util.concurrent.ConcurrentHashMap<>();
    public static LivingEntity rendering;

    /** The synced fire length for {@code pl}, or {@link #RELOAD_TICKS} when none was synced. */
    public static float fireTicks(Player pl) {
        Integer t = pl == null ? null : FIRE.get(pl.getId());
        // Zero or negative synced lengths fall back to RELOAD_TICKS as well, so the divisor in
        // kickAt is never zero.
        return t != null && t > 0 ? t : RELOAD_TICKS;
    }

    /** The recoil at fire-stage tick {@code gt} — {@link #kick} rescaled so its 7-tick curve
     *  stretches over this player's synced fire length. */
    public static float kickAt(Player pl, float gt) {
        // Maps this player's fire tick onto the fixed 7-tick curve, e.g. with a synced fire length
        // of 14, gt 7 reads as canonical tick 3.5.
        float canonical = gt * RELOAD_TICKS / fireTicks(pl);
        return kick(canonical);
    }

    /** The synced reload length for {@code pl}, or 7 when none was synced. */
    public static float reloadTicks(Player pl) {
        Integer t = pl == null ? null : RELOAD.get(pl.getId());
        return t != null && t > 0 ? t : RELOAD_TICKS;
    }

    /** Stores a shooter's synced reload and fire lengths. */
    static void reloadFrom(int renderer, int reloadTicks, int fireTicks) {
        RELOAD.put(renderer, reloadTicks);
        FIRE.put(renderer, fireTicks);
    }

    static void clear() {
        RELOAD.clear();
        FIRE.clear();
    }

    private static long lastFire = -100;

    private ShotgunClient() {}

    public record Gun(float alpha, float kick, float open,  // 0 closed .. 0.78 fully broken open
                      float load, float eject,              // shell progress, -1 when none
                      int stage, float stageTicks, float reload) {}

    /** Abilities that use both hands; the gun is hidden while one of them is active. */
    private static final Set<GemAbility> TWO_HANDED = EnumSet.of(
            GemAbility.DAMNATION_BREAKER, GemAbility.CIRCLE_OF_DAMNATION, GemAbility.HELLFIRE_TORRENT,
            GemAbility.SPIRIT_UNLEASHED, GemAbility.JUDGEMENT_STARE);

    // first-person gun position (main-hand pose)
    private static final float GX = 0.28f;
    private static final float GY = -0.44f;
    private static final float GZ = -0.8f;

    /** Whether the gun is hidden because a two-handed ability is active. */
    public static boolean hidden(Player pl) {
        RiderMoveClient.Active a = pl == null ? null : RiderMoveClient.active(pl);
        return a != null && TWO_HANDED.contains(a.ability());
    }

    /** The shotgun's animation state for {@code pl}, or null when no gun is shown. */
    public static Gun gun(Player pl, float pt) {
        if (pl == null || !HellShotgun.armed(pl)) return null;
        RiderMoveClient.Active a = RiderMoveClient.recent(pl);
        // Armed but not mid-shotgun-move: the resting gun, fully visible with no motion.
        if (a == null || a.ability() != GemAbility.HELLFIRE_SHOTGUN) return STILL;
        float gt = a.stageTicks(pt);
        float alpha = 1f, kick = 0f, open = 0f, load = -1f, eject = -1f;
        switch (a.stage()) {
            case 0 -> alpha = Mth.clamp(gt / 6f, 0f, 1f);               // fade in
            case 2 -> kick = kickAt(pl, gt);        // fire: recoil over the synced fire length
            case 3 -> {             // reload: break open, eject, load, close
                float u = Mth.clamp(gt / reloadTicks(pl), 0f, 1f);
                float maxOpen = 0.78f;
                // Ease-out over the first 20% of the reload: q 0.5 gives open = 0.78 * 0.75 =
                // 0.585.
                if (u < 0.20f) { float q = u / 0.20f; open = maxOpen * (1f - (1f - q) * (1f - q)); }  // breaks open
                else if (u < 0.82f) open = maxOpen;                    // held open
                else if (u < 0.90f) { float q = (u - 0.82f) / 0.08f; open = maxOpen * (1f - q * q); } // snaps shut
                // Eject runs 0..1 over u 0.10..0.42; outside that window it stays -1, meaning no
                // shell.
                if (u >= 0.10f && u <= 0.42f) eject = (u - 0.10f) / 0.32f;  // old shell rides out
                // Load starts at u 0.30 and reaches 1 at u 0.72, then holds until the gun shuts at
                // 0.90, after which it goes back to -1.
                if (u >= 0.30f && u < 0.90f) load = Mth.clamp((u - 0.30f) / 0.42f, 0f, 1f);  // new shell goes in
                // A half sine peaking at 0.18 near u 0.895, just as the barrels finish closing.
                kick = (u > 0.84f && u < 0.95f) ? 0.18f * Mth.sin((u - 0.84f) / 0.11f * Mth.PI) : 0f; // small closing kick
            }
            case 4 -> alpha = 1f - Mth.clamp(gt / 6f, 0f, 1f);
            default -> {}
        }
        // Fade-out has finished; returning null stops drawing, as callers treat null as no gun.
        if (alpha <= 0.01f) return null;
        return new Gun(alpha, kick, open, load, eject, a.stage(), gt, reloadTicks(pl));
    }

    /**
     * Stage 1 with stageTicks well past the flash window, so nothing stage-specific triggers for
     * the still gun.
     */
    static final Gun STILL = new Gun(1f, 0f, 0f, -1f, -1f, 1, 100f, RELOAD_TICKS);

    /** Recoil curve: rises linearly over the first tick, then springs back exponentially. */
    static float kick(float gt) {
        // Continuous at gt = 1 (both sides give 1); e.g. gt 3.2 gives exp(-1) ≈ 0.37.
        return gt < 1f ? gt : (float) Math.exp(-(gt - 1f) / 2.2f);
    }

    /** Turns attack/use clicks into shotgun shots while the gun is armed; clicks within 2 ticks
     *  of the last shot are swallowed without sending. */
    public static void onInput(net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered e) {
        net.minecraft.client.player.LocalPlayer pl = net.minecraft.client.Minecraft.getInstance().player;
        if (pl == null || !HellShotgun.armed(pl) || !HellShotgun.owns(pl, HellShotgun.gunStack(pl))) return;
        boolean fire;
        if (!HellShotgun.offhand(pl)) {
            fire = e.isAttack() || (e.isUseItem() && e.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND);
        } else if (e.isAttack()) {
            // Digging must keep working: the attack is not claimed while a tool
            // is held and a block is targeted.
            net.minecraft.world.item.ItemStack held = pl.getMainHandItem();
            boolean tool = held.getItem() instanceof net.minecraft.world.item.DiggerItem
                    || held.getItem() instanceof net.minecraft.world.item.ShearsItem;
            boolean block = net.minecraft.client.Minecraft.getInstance().hitResult != null
                    && net.minecraft.client.Minecraft.getInstance().hitResult.getType()
                    == net.minecraft.world.phys.HitResult.Type.BLOCK;
            // Any attack fires unless a digging tool or shears is held and a block is targeted.
            fire = !(tool && block);
        } else {
            // With the gun in the off-hand, use only fires from an empty main hand.
            fire = e.isUseItem() && e.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND
                    && pl.getMainHandItem().isEmpty();
        }
        if (!fire) return;
        // The click is cancelled before the anti-spam check, so a swallowed click still neither
        // swings nor reaches vanilla handling.
        e.setCanceled(true);
        e.setSwingHand(false);
        long t = pl.level().getGameTime();
        // The second test keeps a backwards game-time jump (a new level or rejoin) from locking
        // out firing: when t drops below lastFire the shot goes through and resets the mark. Shots
        // at t and t+1 are dropped; t+2 sends.
        if (t - lastFire < 2 && t >= lastFire) return;          // anti-spam
        lastFire = t;
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new Kit2Net.FirePayload());
    }

    /** Moves from arm space to the gun's grip. */
    static void armToGun(com.mojang.blaze3d.vertex.PoseStack p, boolean leftSide) {
        p.translate((leftSide ? 1f : -1f) / 16f, 0.5625f, -0.03125f);
        p.mulPose(com.mojang.math.Axis.XP.rotationDegrees(90));
        p.translate(0f, -0.1125f, -0.0625f);
    }

    static void kickPose(com.mojang.blaze3d.vertex.PoseStack pose, float kick) {
        if (kick > 0f) {
            pose.translate(0f, 0f, 1.6f * kick / 16f);
            pose.mulPose(com.mojang.math.Axis.XP.rotation(-0.42f * kick));
        }
    }

    /** Shoulder anchors for the first-person arms, for a right-handed pose; x is mirrored
     *  for the left side. */
    private static final Vector3f SHOULDER_R = new Vector3f(0.60f, -0.74f, 0.16f);
    private static final Vector3f SHOULDER_L = new Vector3f(-0.28f, -0.92f, 0.06f);
    // first-person gun position (off-hand pose)
    private static final float OX = 0.4f;
    private static final float OY = -0.47f;
    private static final float OZ = -0.82f;

    public static void onHand(net.neoforged.neoforge.client.event.RenderHandEvent e) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.player.LocalPlayer pl = mc.player;
        if (pl == null || pl.isInvisible()) return;
        float pt = e.getPartialTick();
        Gun g = gun(pl, pt);
        if (g == null) return;
        // Checked after gun() so an unarmed player's hands are never touched here.
        if (hidden(pl)) {            // a two-handed ability owns the hands: only the gun's hand is hidden
            boolean mine = HellShotgun.offhand(pl)
                    ? e.getHand() == net.minecraft.world.InteractionHand.OFF_HAND
                    : e.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND;
            if (mine) e.setCanceled(true);
            return;
        }
        // Gun in the off-hand: only the off-hand pass draws, using the off-hand pose.
        if (HellShotgun.offhand(pl)) {
            if (e.getHand() == net.minecraft.world.InteractionHand.OFF_HAND) {
                e.setCanceled(true);
                offHand(e, mc, pl, g, pt);
            }
            return;
        }
        // In main-hand mode both hand passes are cancelled, so vanilla draws no arm or item; only
        // the main-hand pass goes on to draw both arms.
        e.setCanceled(true);
        // Both arms are drawn in the main-hand pass.
        if (e.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) return;

        float s = pl.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT ? 1f : -1f;
        float time = pl.tickCount + pt;
        com.mojang.blaze3d.vertex.PoseStack pose = e.getPoseStack();
        net.minecraft.client.renderer.MultiBufferSource buf = e.getMultiBufferSource();
        int light = e.getPackedLight();

        // First-person position with vanilla-style walk bob.
        float tip = g.open / 0.78f;     // 0..1 break-open amount
        float wd = pl.walkDist + (pl.walkDist - pl.walkDistO) * pt;
        float view = pl.oBob + (pl.bob - pl.oBob) * pt;
        float bobX = Mth.sin(wd * Mth.PI) * view * 0.05f;
        float bobY = -Math.abs(Mth.cos(wd * Mth.PI)) * view * 0.07f;
        float breathe = Mth.sin(time * 0.07f);
        float seat = 1f - g.alpha;      // fading in: slides up from below

        pose.pushPose();
        // base position plus walk sway, breathing, fade-in, break-open and recoil offsets
        pose.translate(s * (GX) + bobX + 0.004f * Mth.sin(time * 0.05f) - s * 0.07f * tip,
                GY + bobY + 0.006f * breathe - 0.40f * seat - 0.13f * tip + 0.09f * g.kick,
                GZ + 0.32f * g.kick + 0.05f * tip);
        // roll with the walk bob and as the gun breaks open
        pose.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(s * (3f * Mth.sin(wd * Mth.PI) * view + 14f * tip)));
        pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(34f * g.kick - 22f * tip - 35f * seat));
        pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(s * (5f + 10f * tip)));
        pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(2f));
        pose.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(180f));

        // Copied before rendering, because the pose matrix is mutated by the model and popped
        // afterwards.
        Matrix4f gunPose = new Matrix4f(pose.last().pose());
        ShotgunModel.render(pose, buf, light, g.open, g.load, g.eject, g.alpha, true);
        if (g.stage == 2 && g.stageTicks < 2.4f) flash(pose, buf, g.stageTicks, (int) time);
        pose.popPose();

        // The pose stack is back to hand space after the pop; inverting it and multiplying by the
        // saved gun pose gives the gun's transform relative to hand space, where the arms are
        // drawn.
        Matrix4f inv = new Matrix4f(pose.last().pose()).invert();
        Matrix4f grip = inv.mul(gunPose, new Matrix4f());   // gun pose relative to the hand space

        // ARMS: the player's own arm parts, stretched from the shoulders to the grip and fore-grip.
        net.minecraft.client.model.PlayerModel<net.minecraft.client.player.AbstractClientPlayer> model =
                ((net.minecraft.client.renderer.entity.player.PlayerRenderer)
                        mc.getEntityRenderDispatcher().getRenderer(pl)).getModel();
        boolean slim = pl.getSkin().model() == net.minecraft.client.resources.PlayerSkin.Model.SLIM;
        Vector3f gsp = grip.transformPosition(new Vector3f(0f, 0.1125f, 0.0625f));
        // the fore-grip sits on the barrels, so it follows them as they break open
        Vector3f fsh = barrels(grip, g.open, s * 2.4f, 0.0f + 0.6f, -6.5f);
        Vector3f fsp = fsh;
        if (g.stage == 3) {
            // reload: the off hand leaves the fore-grip for the pouch, then feeds the breech
            float rp = Mth.clamp(g.stageTicks / g.reload, 0f, 1f);
            // The off hand moves from the fore-grip to the pouch over rp 0.18..0.34 and back over
            // 0.34..0.50; btmCtl then moves it to the breech from 0.34 and returns it between 0.80
            // and 0.90.
            float topCup = rp < 0.18f ? 0f : rp < 0.34f ? smooth((rp - 0.18f) / 0.16f)
                    : rp < 0.50f ? 1f - smooth((rp - 0.34f) / 0.16f) : 0f;
            float btmCtl = rp < 0.34f ? 0f : rp < 0.50f ? smooth((rp - 0.34f) / 0.16f)
                    : rp < 0.80f ? 1f : 1f - smooth((rp - 0.80f) / 0.10f);
            Vector3f cupBot = new Vector3f(-s * 0.06f, -0.78f, -0.32f); // shell pouch
            // the breech end, following the shell as it loads
            Vector3f cupTop = barrels(grip, g.open, 0f, -1.0f, 2.5f + 2.5f * Math.max(0f, g.load));
            // Two chained lerps: first toward the pouch by topCup, then the result toward the
            // breech by btmCtl.
            fsp = new Vector3f(fsh).lerp(cupBot, topCup).lerp(cupTop, btmCtl);
        }
        Vector3f shR = new Vector3f(SHOULDER_R).mul(s, 1f, 1f);
        Vector3f shL = new Vector3f(SHOULDER_L).mul(s, 1f, 1f);
        net.minecraft.resources.ResourceLocation tex = pl.getSkin().texture();
        boolean right = s > 0f;
        drawArm(pose, buf, light, tex, right ? model.rightArm : model.leftArm,
                right ? model.rightSleeve : model.leftSleeve, shR, gsp, !right, slim);
        drawArm(pose, buf, light, tex, right ? model.leftArm : model.rightArm,
                right ? model.leftSleeve : model.rightSleeve, shL, fsp, right, slim);
    }

    private static float smooth(float u) {
        u = Mth.clamp(u, 0f, 1f);
        // Smoothstep: 0 and 1 at the ends with zero slope, e.g. 0.5 maps to 0.5 and 0.25 to
        // 0.15625.
        return u * u * (3f - 2f * u);
    }

    /** Off-hand pose: the gun on the gun arm's side with a single arm holding its grip. */
    private static void offHand(net.neoforged.neoforge.client.event.RenderHandEvent e,
                                net.minecraft.client.Minecraft mc, net.minecraft.client.player.LocalPlayer pl,
                                Gun g, float pt) {
        float s = HellShotgun.gunArm(pl) == net.minecraft.world.entity.HumanoidArm.RIGHT ? 1f : -1f;
        float time = pl.tickCount + pt;
        com.mojang.blaze3d.vertex.PoseStack pose = e.getPoseStack();
        net.minecraft.client.renderer.MultiBufferSource buf = e.getMultiBufferSource();
        int light = e.getPackedLight();
        float tip = g.open / 0.78f;     // same break-open amount as the main pose
        float wd = pl.walkDist + (pl.walkDist - pl.walkDistO) * pt;
        float view = pl.oBob + (pl.bob - pl.oBob) * pt;
        float bobX = Mth.sin(wd * Mth.PI) * view * 0.05f;
        float bobY = -Math.abs(Mth.cos(wd * Mth.PI)) * view * 0.07f;
        float breathe = Mth.sin(time * 0.07f + 1.3f);   // phase-shifted breathing
        float seat = 1f - g.alpha;
        float flick = 0f;               // upward flick that snaps the gun shut at the end of a reload
        if (g.stage == 3) {
            float rp = Mth.clamp(g.stageTicks / g.reload, 0f, 1f);
            // Half sine over rp 0.80..0.95, peaking at 1 at rp 0.875.
            flick = rp > 0.80f && rp < 0.95f ? Mth.sin((rp - 0.80f) / 0.15f * Mth.PI) : 0f;
        }

        pose.pushPose();
        // same pose structure as {@link #onHand}, with off-hand values
        pose.translate(s * (OX) + bobX + 0.004f * Mth.sin(time * 0.05f) - s * 0.05f * tip,
                OY + bobY + 0.006f * breathe - 0.40f * seat - 0.16f * tip + 0.10f * g.kick,
                OZ + 0.30f * g.kick + 0.04f * tip);
        pose.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(s * (3f * Mth.sin(wd * Mth.PI) * view + 18f * tip)));
        pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(40f * g.kick + 26f * flick - 26f * tip - 35f * seat));
        pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(-s * (0 + 6f + 8f * tip)));
        pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(2f));
        pose.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(180f));

        Matrix4f gunPose = new Matrix4f(pose.last().pose());
        ShotgunModel.render(pose, buf, light, g.open, g.load, g.eject, g.alpha, true);
        if (g.stage == 2 && g.stageTicks < 2.4f) flash(pose, buf, g.stageTicks, (int) time);
        pose.popPose();

        Matrix4f inv = new Matrix4f(pose.last().pose()).invert();
        Matrix4f grip = inv.mul(gunPose, new Matrix4f());
        net.minecraft.client.model.PlayerModel<net.minecraft.client.player.AbstractClientPlayer> model =
                ((net.minecraft.client.renderer.entity.player.PlayerRenderer)
                        mc.getEntityRenderDispatcher().getRenderer(pl)).getModel();
        boolean slim = pl.getSkin().model() == net.minecraft.client.resources.PlayerSkin.Model.SLIM;
        Vector3f gsp = grip.transformPosition(new Vector3f(0f, 0.1125f, 0.0625f));
        // The single arm reuses the right shoulder anchor, mirrored by s and pushed 0.06 further
        // out.
        Vector3f shO = new Vector3f(SHOULDER_R).mul(s, 1f, 1f).add(s * 0.06f, 0f, 0f);
        boolean right = s > 0f;
        drawArm(pose, buf, light, pl.getSkin().texture(), right ? model.rightArm : model.leftArm,
                right ? model.rightSleeve : model.leftSleeve, shO, gsp, !right, slim);
    }

    /** A point on the hinged barrel assembly (in 1/16 units), given the gun pose and how far
     *  the barrels are broken open. */
    private static Vector3f barrels(Matrix4f m, float open, float side, float up, float fwd) {
        Matrix4f b = new Matrix4f(m).translate(0f, -0.0625f, -0.1875f).rotateX(open);
        return b.transformPosition(new Vector3f(side / 16f, up / 16f, fwd / 16f));
    }

    /** Draws one arm (and its sleeve) from the shoulder to the hand point, aligned with the
     *  line between them; the parts' own pose is restored afterwards. */
    private static void drawArm(com.mojang.blaze3d.vertex.PoseStack pose,
                               net.minecraft.client.renderer.MultiBufferSource buf, int light,
                               net.minecraft.resources.ResourceLocation skin,
                               net.minecraft.client.model.geom.ModelPart arm,
                               net.minecraft.client.model.geom.ModelPart sleeve,
                               Vector3f from, Vector3f to, boolean leftArm, boolean slim) {
        Vector3f along = new Vector3f(to).sub(from);
        // Shoulder and hand at the same point gives no direction to aim along, so nothing is
        // drawn.
        if (along.lengthSquared() < 1.0e-6f) return;
        along.normalize();
        Vector3f right = new Vector3f(along).cross(0f, 1f, 0f);
        // The arm runs straight up or down, so the cross product with world up vanishes; any
        // horizontal axis will do.
        if (right.lengthSquared() < 1.0e-6f) right.set(1f, 0f, 0f);
        right.normalize();
        Vector3f up = new Vector3f(right).cross(along).normalize();
        // basis with the arm's length along Y
        Matrix4f aim = new Matrix4f(right.x, right.y, right.z, 0f,
                along.x, along.y, along.z, 0f, up.x, up.y, up.z, 0f, 0f, 0f, 0f, 1f);
        float toBox = (leftArm ? 1f : -1f) * (slim ? 0.5f : 1f);
        pose.pushPose();
        pose.translate(to.x, to.y, to.z);
        // Normalising the rotation guards against the basis having drifted slightly from
        // orthonormal.
        pose.mulPose(aim.getNormalizedRotation(new org.joml.Quaternionf()));
        // Shifts from the hand point back along the arm by ten pixels and sideways by the box
        // offset, so the arm's far end lands on the hand; slim arms are half a pixel narrower.
        pose.translate(-toBox / 16f, -10f / 16f, 0f);
        // The parts belong to the shared player model used for third-person rendering, so their
        // pose and visibility are saved here and restored below.
        float ax = arm.x, ay = arm.y, az = arm.z, axr = arm.xRot, ayr = arm.yRot, azr = arm.zRot;
        float sx = sleeve.x, sy = sleeve.y, sz = sleeve.z, sxr = sleeve.xRot, syr = sleeve.yRot, szr = sleeve.zRot;
        arm.setPos(0f, 0f, 0f); arm.setRotation(0f, 0f, 0f);
        sleeve.setPos(0f, 0f, 0f); sleeve.setRotation(0f, 0f, 0f);
        boolean armVis = arm.visible, sleeveVis = sleeve.visible;
        // Forced visible so the arm draws even when the model has it hidden; the sleeve keeps its
        // own flag, which follows the skin layer setting.
        arm.visible = true;
        arm.render(pose, buf.getBuffer(net.minecraft.client.renderer.RenderType.entitySolid(skin)),
                light, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
        sleeve.visible = sleeveVis;
        sleeve.render(pose, buf.getBuffer(net.minecraft.client.renderer.RenderType.entityTranslucent(skin)),
                light, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
        arm.visible = armVis;
        arm.setPos(ax, ay, az); arm.setRotation(axr, ayr, azr);
        sleeve.setPos(sx, sy, sz); sleeve.setRotation(sxr, syr, szr);
        pose.popPose();
    }

    private static void flash(com.mojang.blaze3d.vertex.PoseStack pose,
                              net.minecraft.client.renderer.MultiBufferSource buf, float gt, int time) {
        float k = 1f - gt / 2.4f;
        net.minecraft.resources.ResourceLocation flashT = ZarathosTex.cur(HellfireFx.FLASH);
        net.minecraft.resources.ResourceLocation flameT = ZarathosTex.cur(HellfireFx.FLAMES);
        net.minecraft.client.renderer.RenderType flashRT = LateGlow.emissive()
                ? net.minecraft.client.renderer.RenderType.entityTranslucentEmissive(flashT)
                : ModRenderTypes.glowDecal(flashT);
        net.minecraft.client.renderer.RenderType flameRT = LateGlow.emissive()
                ? net.minecraft.client.renderer.RenderType.entityTranslucentEmissive(flameT)
                : ModRenderTypes.glowDecal(flameT);
        // muzzle position in gun-local units
        float cy = -3f / 16f, cz = -13f / 16f;
        // time & 7 picks rows 0..7 and wraps every 8 ticks; time must be non-negative for the mask
        // to act as modulo.
        int cel = time & 7;             // flame sheet row (8 rows)
        // a flash disc in front of each barrel
        com.mojang.blaze3d.vertex.VertexConsumer muz = LateGlow.sorted(buf, flashRT);
        for (int side = -1; side <= 1; side += 2) {
            float x = side / 16f;
            // The discs shrink as k falls from 1 to 0, down to 60% size; the +x barrel's disc is
            // 25% larger.
            float r0 = 0.16f * (0.6f + 0.4f * k) * (1f + 0.25f * (side > 0 ? 1 : 0));
            quad(muz, pose, x - r0, cy - r0, cz - 0.02f, x + r0, cy + r0, cz - 0.02f, 0f, 0f, 1f, 1f, k, false);
        }
        // flame tongues out of each barrel, as two crossed quads
        com.mojang.blaze3d.vertex.VertexConsumer fl = LateGlow.sorted(buf, flameRT);
        for (int side = -1; side <= 1; side += 2) {
            float x = side / 16f;
            float w = 0.12f * (0.5f + 0.5f * k), len = 0.55f * (0.4f + 0.6f * k);
            int col = (time + side) & 3;        // 4 sheet columns, offset per barrel so the barrels differ
            float u0 = col / 4f, u1 = (col + 1) / 4f, v0 = cel / 8f, v1 = (cel + 1) / 8f;
            quadAlong(fl, pose, x, cy, cz, w, len, u0, u1, v0, v1, k, true);
            quadAlong(fl, pose, x, cy, cz, w, len, u0, u1, v0, v1, k, false);
        }
    }

    /** Quad starting at (x, y, z) and reaching {@code len} toward -z; {@code w} wide along x
     *  when {@code flat}, else along y. */
    private static void quadAlong(com.mojang.blaze3d.vertex.VertexConsumer vc,
                                  com.mojang.blaze3d.vertex.PoseStack pose,
                                  float x, float y, float z, float w, float len,
                                  float u0, float u1, float v0, float v1, float k, boolean flat) {
        float hx = flat ? w : 0f;
        float hy = flat ? 0f : w;
        vtx(vc, pose, x - hx, y - hy, z, u0, v1, k);
        vtx(vc, pose, x + hx, y + hy, z, u1, v1, k);
        vtx(vc, pose, x + hx, y + hy, z - len, u1, v0, k);
        vtx(vc, pose, x - hx, y - hy, z - len, u0, v0, k);
    }

    private static void quad(com.mojang.blaze3d.vertex.VertexConsumer vc,
                             com.mojang.blaze3d.vertex.PoseStack pose,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float u0, float v0, float u1, float v1,
                             float k, boolean unused) {
        vtx(vc, pose, x0, y0, z0, u0, v1, k);
        vtx(vc, pose, x1, y0, z0, u1, v1, k);
        vtx(vc, pose, x1, y1, z1, u1, v0, k);
        vtx(vc, pose, x0, y1, z1, u0, v0, k);
    }

    /** Full-bright vertex faded by {@code a}: through alpha when emissive, otherwise by
     *  darkening the colour. */
    private static void vtx(com.mojang.blaze3d.vertex.VertexConsumer vc,
                            com.mojang.blaze3d.vertex.PoseStack pose,
                            float x, float y, float z, float u, float v, float a) {
        int alpha = Mth.clamp((int) (a * 255f), 0, 255);
        // Emissive types fade through alpha; otherwise alpha is fixed opaque and the grey level
        // fades, e.g. a = 0.5 gives 0xFF7F7F7F.
        int col = LateGlow.emissive() ? (alpha << 24) | 0xFFFFFF : 0xFF000000 | (alpha << 16) | (alpha << 8) | alpha;
        vc.addVertex(pose.last().pose(), x, y, z).setColor(col).setUv(u, v)
          .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
          .setNormal(pose.last(), 0f, 0f, 1f);
    }

    /** World position of the muzzle for shot effects: ahead of the eye, toward the gun arm and
     *  below the view line, with separate offsets for the local first-person view and for
     *  everything else. */
    public static Vec3 muzzle(Player pl, float pt) {
        Vec3 eye = pl.getEyePosition(pt);
        Vec3 look = pl.getViewVector(pt);
        // horizontal side axis and an up axis perpendicular to the look
        Vec3 side = new Vec3(-look.z, 0, look.x);
        // Looking straight up or down has no horizontal side; a fixed x axis stands in.
        side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(look).normalize();
        float s = HellShotgun.gunArm(pl)
                == net.minecraft.world.entity.HumanoidArm.RIGHT ? 1f : -1f;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Only the local player in first person uses the view-model offsets, which sit further
        // forward and lower than the third-person ones.
        if (pl == mc.player && mc.options.getCameraType().isFirstPerson()) {
            return eye.add(look.scale(1.25 * 1.0))            // forward past the eye
                    .add(side.scale((HellShotgun.offhand(pl) ? 0.30 : 0.15)
                            * s))                             // toward the firing arm
                    .add(up.scale(-0.30));                    // below the crosshair
        }
        return eye.add(look.scale(1.05))                     // forward along the look
                .add(side.scale(0.26 * s))                   // toward the gun arm
                .add(up.scale(-0.20));                       // below eye level
    }
}
