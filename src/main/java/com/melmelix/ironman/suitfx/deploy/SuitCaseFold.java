package com.melmelix.ironman.suitfx.deploy;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.ironman.design.Passive;
import com.melmelix.ironman.fab.SuitRuntime;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Takes off the worn suit and folds it into a suit case entity placed on the ground just ahead of the player.
 */
public final class SuitCaseFold {
    private SuitCaseFold() { }

    /**
     * Fold the worn suit into a case on the ground. Needs an active suit with the suitcase passive; tells the player
     * when the current situation or the lack of room prevents it.
     */
    public static boolean foldUp(ServerPlayer player) {
        SuitRuntime.WornSuit worn = SuitRuntime.worn(player).orElse(null);
        if (worn == null || !worn.active() || !worn.has(Passive.SUITCASE)) {
            return false;
        }
        // Every situational check runs before the spot search and before anything is taken off, so
        // a refusal always leaves the suit worn.
        if (!player.onGround() || player.isInWater() || player.isPassenger()
                || player.isFallFlying() || player.getAbilities().flying
                || Cutscenes.isHeld(player)
                || SuitCaseEntity.opening(player) || SuitPodEntity.busy(player)) {
            player.displayClientMessage(Component.translatable("message.melmelix.suit_case.not_here")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        ServerLevel level = player.serverLevel();
        Vec3 spot = spot(level, player);
        if (spot == null) {
            player.displayClientMessage(Component.translatable("message.melmelix.suit_case.no_room")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }

        // The suit is taken off only once a spot is known. If nothing was taken off, no case is
        // spawned and no message is shown.
        StoredSuit stored = StoredSuit.takeOff(player);
        if (!stored.present()) {
            return false;
        }
        SuitCaseEntity entity = SuitCaseEntity.folding(level, stored, spot, player);
        level.addFreshEntity(entity);
        level.playSound(null, player.getX(), player.getY() + 1.0D, player.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.5F, 1.6F);
        player.displayClientMessage(Component.translatable("message.melmelix.suit_case.folded")
                .withStyle(ChatFormatting.AQUA), true);
        return true;
    }

    /** A spot on stable ground just ahead of the player, or null. */
    private static Vec3 spot(ServerLevel level, ServerPlayer player) {
        // yBodyRot is in degrees. The forward vector is horizontal: yaw 0 gives (0, 0, 1) and yaw
        // 90 gives (-1, 0, 0).
        float yaw = player.yBodyRot * (float) (Math.PI / 180.0D);
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0.0D, Mth.cos(yaw));
        // Tries 1.1 blocks ahead, then 0.75, then the player's own position; the first with
        // footing wins.
        for (double distance : new double[] { 1.1D, 0.75D, 0.0D }) {
            Vec3 pivot = player.position().add(forward.scale(distance));
            Vec3 floor = footing(level, pivot);
            if (floor != null) {
                return floor;
            }
        }
        return null;
    }

    /** Searches up to two blocks down for solid ground with room for the case above it. */
    private static Vec3 footing(ServerLevel level, Vec3 pivot) {
        // Checks floor(pivot.y), then one and two blocks lower, so the case can land up to two
        // blocks below the feet.
        for (int drop = 0; drop <= 2; drop++) {
            double y = Math.floor(pivot.y) - drop;
            // A partial-height block in the cell at y is the floor itself; otherwise the block
            // below it is, and the case rests on that block's real top face.
            BlockPos below = BlockPos.containing(pivot.x, y + 0.5D, pivot.z);
            VoxelShape shape = level.getBlockState(below).getCollisionShape(level, below);
            if (shape.isEmpty() || shape.max(Direction.Axis.Y) >= 1.0D) {
                below = below.below();
                shape = level.getBlockState(below).getCollisionShape(level, below);
            }
            if (shape.isEmpty()) {
                continue;
            }
            Vec3 standAt = new Vec3(pivot.x, below.getY() + shape.max(Direction.Axis.Y), pivot.z);
            // The room is 0.75 wide and 0.6 tall. Lifting it by 0.01 keeps the floor it rests on
            // from counting as a collision.
            AABB room = new AABB(standAt.x - 0.375D, standAt.y + 0.01D, standAt.z - 0.375D,
                    standAt.x + 0.375D, standAt.y + 0.6D, standAt.z + 0.375D);
            if (level.noCollision(room)) {
                return standAt;
            }
        }
        return null;
    }
}
