/*
 * Handles a player's request to open a space rift from the held gauntlet, checking a series of
 * gates before anything is spawned. In order, it checks the teleport lock, the Space gem, the
 * coordinates, the ability cooldown and the destination rules. It then resolves the target point,
 * rejects points outside the world border, and places a rift entity in front of the player
 * carrying that destination. The cooldown, mastery credit, sound and confirmation only happen
 * after the rift is added, so any earlier rejection costs the player nothing.
 */
package com.melmelix.rift;

import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.space.PocketDimension;
import com.melmelix.flashback.Flashback;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.mastery.Mastery;
import com.melmelix.network.OpenRiftPayload;
import com.melmelix.power.SoulRealm;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.registry.ModEntities;
import com.melmelix.ronan.RonanFight;
import com.melmelix.space.galaxy.GalaxyTravel;
import com.melmelix.svartalfheim.ConvergenceHold;
import com.melmelix.travel.TravelMenus;
import com.melmelix.westview.MindGate;
import com.melmelix.world.TeleportLock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class RiftAbility {
    private RiftAbility() {
    }

    public static void tryOpen(ServerPlayer player, OpenRiftPayload request) {
        if (TeleportLock.deny(player)) return;
        ItemStack gauntlet = GauntletData.heldGauntlet(player);
        if (gauntlet.isEmpty() || !GauntletData.hasGem(gauntlet, GemType.SPACE)) return;

        // All-NaN coordinates request the destination's shared spawn point.
        boolean travel = Double.isNaN(request.x())
                && Double.isNaN(request.y())
                && Double.isNaN(request.z());
        // A partly NaN request, such as x NaN with y 64, is not a travel request and fails this
        // finiteness check, so the request is dropped silently.
        if (!travel
                && (!Double.isFinite(request.x())
                || !Double.isFinite(request.y())
                || !Double.isFinite(request.z()))) return;
        if (!ServerAbilities.isReady(player, GemAbility.OPEN_RIFT)) return;

        ResourceKey<Level> destination =
                ResourceKey.create(Registries.DIMENSION, request.dimension());
        // The hidden check runs here on the key and again below on the loaded level, so both forms
        // of the rule apply.
        if (TravelMenus.hidden(destination)) {
            player.displayClientMessage(
                    Component.translatable("message.melmelix.rift.bad_dimension"), true);
            return;
        }

        if (RonanFight.denyTravel(player, destination)) return;
        if (MindGate.denyWestview(player, destination)) return;
        if (ConvergenceHold.deny(player, destination)) return;
        if (GalaxyTravel.deny(player, destination, false)) return;

        // A missing server or an unknown dimension gives a null level, which gets the same
        // bad-dimension message as the excluded realms.
        ServerLevel toLevel = player.getServer() == null
                ? null : player.getServer().getLevel(destination);
        if (toLevel == null || SoulRealm.isSoulRealm(toLevel)
                || PocketDimension.isPocket(toLevel) || Flashback.isLevel(toLevel)
                || Kolkata.isLevel(toLevel) || QuantumRealm.isLevel(toLevel)
                || TravelMenus.hidden(toLevel)) {
            player.displayClientMessage(
                    Component.translatable("message.melmelix.rift.bad_dimension"), true);
            return;
        }
        double outX;
        double outY;
        double outZ;
        if (travel) {
            BlockPos spawn = toLevel.getSharedSpawnPos();
            // Adding 0.5 centres the target on the spawn block's horizontal middle; Y stays on the
            // block's floor.
            outX = spawn.getX() + 0.5D;
            outY = spawn.getY();
            outZ = spawn.getZ() + 0.5D;
        } else {
            outX = request.x();
            outY = request.y();
            outZ = request.z();
        }
        // Only Y is clamped. In a level with min -64 and max 320, a request at y -200 becomes -63
        // and y 500 becomes 319. X and Z are left to the border check.
        double safeY = Mth.clamp(outY,
                toLevel.getMinBuildHeight() + 1, toLevel.getMaxBuildHeight() - 1);
        if (!toLevel.getWorldBorder().isWithinBounds(
                BlockPos.containing(outX, safeY, outZ))) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.rift.outside_border"), true);
            return;
        }

        ServerLevel here = player.serverLevel();
        Vec3 facing = player.getLookAngle();
        Vec3 flat = new Vec3(facing.x, 0.0D, facing.z);
        // Looking nearly straight up or down leaves almost no horizontal component, so the code
        // falls back to +Z rather than normalizing a near-zero vector.
        flat = flat.lengthSqr() < 1.0E-4D ? new Vec3(0.0D, 0.0D, 1.0D) : flat.normalize();

        RiftEntity rift = new RiftEntity(ModEntities.RIFT.get(), here);
        // Places the rift two blocks ahead of the player along the flattened look direction, at
        // foot height.
        rift.setPos(
                player.getX() + flat.x * 2.0D,
                player.getY(),
                player.getZ() + flat.z * 2.0D);
        // The stored destination uses the clamped Y, not the requested one.
        rift.setDestination(destination, outX, safeY, outZ);
        rift.setOpener(player.getUUID());
        rift.setFacing(player.getYRot());
        here.addFreshEntity(rift);

        // The cooldown starts only once the rift exists, pairing with the readiness check above.
        ServerAbilities.startCooldown(player, GemAbility.OPEN_RIFT);
        Mastery.onUsed(player, GemAbility.OPEN_RIFT);
        here.playSound(null, rift.getX(), rift.getY(), rift.getZ(),
                SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 0.6F, 1.6F);
        // The message reports floored coordinates, so 10.7, 63.0, -3.2 shows as 10, 63, -4.
        player.displayClientMessage(
                Component.translatable(
                        "message.melmelix.rift.opened",
                        destination.location().toString(),
                        Mth.floor(outX),
                        Mth.floor(safeY),
                        Mth.floor(outZ)), true);
    }
}
