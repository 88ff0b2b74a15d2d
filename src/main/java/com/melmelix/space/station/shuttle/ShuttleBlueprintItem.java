/*
 * Builds a player's shuttle when the blueprint is used on the top face of a block. useOn runs its
 * checks in order: server side, top face, station access, launchable dimension, no shuttle already
 * owned, then room at the site. Only after all of them pass does it create a LaunchShuttleEntity,
 * park it at the site, add it to the level and record it in ShuttleHangar. The hover text adds one
 * translated description line.
 */
package com.melmelix.space.station.shuttle;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

/**
 * The shuttle's blueprint: consumed on use to build the one {@link LaunchShuttleEntity} a player
 * may own. Right-click the top of a block with it to set the hull down there.
 */
public class ShuttleBlueprintItem extends Item {
    public ShuttleBlueprintItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // On the client, or for a player that is not a server player, it returns SUCCESS and does
        // nothing. All of the work happens in the server call.
        if (!(context.getLevel() instanceof ServerLevel level)
                || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }
        if (context.getClickedFace() != Direction.UP) {
            return InteractionResult.FAIL;
        }
        // Needs station access, a launchable dimension, and no shuttle already owned.
        if (!StationAccess.has(player)) {
            ShuttleFlights.say(player, "message.melmelix.shuttle.no_access", ChatFormatting.RED);
            return InteractionResult.FAIL;
        }
        if (!ShuttleFlights.launchable(level)) {
            ShuttleFlights.say(player, "message.melmelix.shuttle.cannot_here", ChatFormatting.RED);
            return InteractionResult.FAIL;
        }
        if (ShuttleHangar.has(player)) {
            ShuttleFlights.say(player, "message.melmelix.shuttle.have_one", ChatFormatting.RED);
            return InteractionResult.FAIL;
        }
        // The hull stands on the block above the clicked one, centred in it. For example, clicking
        // (10, 64, -3) gives base (10.5, 65, -2.5).
        BlockPos on = context.getClickedPos();
        int y = on.getY() + 1;
        Vec3 base = new Vec3(on.getX() + 0.5, y, on.getZ() + 0.5);
        // The site must pass the hangar footprint check at the block coordinates and have open sky
        // above the base. The shuttle type's bounding box, placed at the base, must also be free
        // of collisions.
        if (!ShuttleHangar.footprint(level, on.getX(), y, on.getZ())
                || !ShuttleFlights.openSky(level, base)
                || !level.noCollision(ShuttleRegistry.SHUTTLE.get().getDimensions().makeBoundingBox(base))) {
            ShuttleFlights.say(player, "message.melmelix.shuttle.no_room", ChatFormatting.RED);
            return InteractionResult.FAIL;
        }

        LaunchShuttleEntity shuttle = ShuttleRegistry.SHUTTLE.get().create(level);
        // If create returns null, nothing is placed, the blueprint is kept and no message is sent.
        if (shuttle == null) {
            return InteractionResult.FAIL;
        }
        // Nose faces back toward the player.
        float yaw = Mth.wrapDegrees(player.getYRot() + 180F);
        // A player yaw of 30 gives 210, which wraps to -150. Setting yRotO to the same value means
        // no turn is interpolated on the first tick.
        shuttle.setYRot(yaw);
        shuttle.yRotO = yaw;
        shuttle.setOwner(player.getUUID());
        // park sets the base, mode and position before addFreshEntity, so the entity enters the
        // level already parked. ShuttleHangar records it only after it has been added.
        shuttle.park(base);
        level.addFreshEntity(shuttle);
        ShuttleHangar.note(shuttle);

        // Creative players keep the blueprint.
        if (!player.getAbilities().instabuild) {
            context.getItemInHand().shrink(1);
        }
        // Sparks, dust and a heavy clunk for the set-down.
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, base.x, base.y + 2, base.z, 60, 1, 2, 1, 0.2);
        level.sendParticles(ParticleTypes.CLOUD, base.x, base.y + 0.3, base.z, 20, 1.2, 0.1, 1.2, 0.05);
        level.playSound(null, on, SoundEvents.ANVIL_PLACE,
                SoundSource.BLOCKS, 0.8F, 0.7F);
        level.playSound(null, on, SoundEvents.SMITHING_TABLE_USE,
                SoundSource.BLOCKS, 1.0F, 0.8F);
        ShuttleFlights.say(player, "message.melmelix.shuttle.built", ChatFormatting.AQUA);
        ShuttleNet.send(player);
        // CONSUME marks a successful build. Every rejected check above returns FAIL instead.
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("item.melmelix.shuttle_blueprint.desc").withStyle(ChatFormatting.GRAY));
    }
}
