package com.melmelix.client;

import com.melmelix.forge.ForgeEntity;
import com.melmelix.world.realm.NidavellirRealm;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Poses a player at the Nidavellir hold: both arms aimed at the forge's grip points, the body
 * turned to a fixed yaw and the head's turn limited.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class HeldPose {

    /** Body yaw the posed player is turned to. */
    private static final float YAW = 90.0f;

    /** Shoulder offset from the feet: height, and sideways distance from the body's centre. */
    private static final double SHOULDER_Y = 1.376, SHOULDER_SIDE = 0.3125;

    /** Cached forge lookup, refreshed each game tick, on a level change or once it is removed. */
    private static ForgeEntity forge;
    /**
     * MIN_VALUE matches no game time, so the first call always searches.
     */
    private static long forgeSeen  = Long.MIN_VALUE;
    /**
     * Held only for an identity comparison with the current level.
     */
    private static Object forgeLevel;

    private HeldPose() {}

    /** Returns {@code true} when the arms were aimed; {@code false} leaves them alone. */
    public static boolean arms(HumanoidModel<?> model, LivingEntity entity) {
        Minecraft mc = Minecraft.getInstance();
        // Entities from a level other than the client's are left unposed.
        if (mc.level == null || entity.level() != mc.level) {
            return false;
        }

        // Uses the interpolated position so the arms track the smoothly rendered body rather than
        // the last tick.
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 feet = entity.getPosition(partial);
        if (feet.distanceToSqr(NidavellirRealm.HOLD) > 4.0) {
            return false; // more than two blocks from the hold
        }

        ForgeEntity f = forge(mc);
        if (f == null) {
            return false;
        }
        // How far the forge door is open this frame; the grip points move with it.
        float pull = f.doorOpen(partial);

        // Side -1 is the right arm and +1 the left. Both the shoulder and the grip point are
        // offset along z by this sign.
        aim(model.rightArm, feet, -1, pull);
        aim(model.leftArm, feet, 1, pull);
        return true;
    }

    private static void aim(ModelPart arm, Vec3 feet, int s, float pull) {
        Vec3 shoulder = feet.add(0.0, SHOULDER_Y, s * SHOULDER_SIDE);
        Vec3 d = ForgeRenderer.grip(s, pull).subtract(shoulder);
        // When the grip coincides with the shoulder there is no direction, so this arm keeps its
        // pose while arms() still returns true.
        if (d.lengthSqr() < 1.0e-6) {
            return;
        }
        d = d.normalize();

        // The direction in model space is (d.z, -d.y, d.x); pitch comes from its z part, roll from
        // its x and y parts.
        arm.xRot = (float) Math.asin(Mth.clamp(d.x, -1.0, 1.0));
        arm.yRot = 0.0f;
        arm.zRot = (float) Math.atan2(-d.z, -d.y);
    }

    /**
     * Searches at most once per game tick per level. With several forges near the mould, the first
     * entity returned is used.
     */
    private static ForgeEntity forge(Minecraft mc) {
        long now = mc.level.getGameTime();
        if (now != forgeSeen || forgeLevel != mc.level
                || (forge != null && forge.isRemoved())) {
            forgeSeen = now;
            forgeLevel = mc.level;
            java.util.List<ForgeEntity> found = mc.level.getEntitiesOfClass(
                    ForgeEntity.class, new AABB(NidavellirRealm.MOLD, NidavellirRealm.MOLD).inflate(4.0));
            forge = found.isEmpty() ? null : found.get(0);
        }
        return forge;
    }

    /** Turns a flagged player to {@link #YAW} while rendering, upright and not crouching. */
    @SubscribeEvent
    public static void onRender(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        if (!ClientFx.has(player, 4096)) {
            return;
        }
        // Crouching or other poses are overridden on every render while the flag is set.
        player.setPose(Pose.STANDING);
        player.setShiftKeyDown(false);
        player.yBodyRot = YAW;
        // Setting both the current and previous rotations stops interpolation from swinging the
        // body back from an older angle.
        player.yBodyRotO = YAW;
        // The head may still turn, but at most 60° either way from the body.
        float head = Mth.clamp(Mth.wrapDegrees(player.getYHeadRot() - YAW), -60.0f, 60.0f);
        player.setYHeadRot(YAW + head);
        // The previous head yaw is set too, so the clamped turn does not interpolate from an
        // unclamped value.
        player.yHeadRotO = YAW + head;
    }
}
