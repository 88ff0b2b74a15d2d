package com.melmelix.storm;

import com.melmelix.ability.HeldAbilities;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.space.PocketDimension;
import com.melmelix.bossfight.BossFights;
import com.melmelix.chambers.ChamberEntity;
import com.melmelix.flashback.Flashback;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.helicarrier.HubArrival;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.network.SummonBifrostPayload;
import com.melmelix.power.SoulRealm;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quest.StoneQuests;
import com.melmelix.registry.ModEntities;
import com.melmelix.ronan.RonanFight;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.galaxy.GalaxyTravel;
import com.melmelix.space.site.SpaceSites;
import com.melmelix.svartalfheim.ConvergenceHold;
import com.melmelix.travel.TravelMenus;
import com.melmelix.westview.MindGate;
import com.melmelix.world.TeleportLock;
import com.melmelix.world.asgard.BifrostDestinations;
import com.melmelix.world.asgard.BifrostSummons;
import com.melmelix.world.asgard.HeimdallDialogue;
import com.melmelix.world.asgard.gen.Terrain;
import com.melmelix.world.realm.Realm;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Bifrost travel: the beam to Asgard, and the beam summoned to a chosen
 * dimension and position, either by the gem's ability or through Heimdall.
 */
public final class BifrostAbility {

    private BifrostAbility() {}

    /**
     * Height of the actual ground at a column.
     *
     * <p>Levels with open sky use the heightmap. Levels with a ceiling are
     * scanned downward from below the logical top for two air blocks above
     * a solid one. If neither finds ground, the world spawn height is used,
     * never below the bottom of the level.
     */
    public static double surfaceY(ServerLevel level, double x, double z) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // Load the column so its heightmap and blocks can be read.
        level.getChunk(bx >> 4, bz >> 4);

        int floor = level.getMinBuildHeight();
        if (!level.dimensionType().hasCeiling()) {
            int ground = level.getHeight(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    bx, bz);
            // Open sky. Trust it.
            if (ground > floor + 1) return ground;
        } else {
            // Walk down from under the ceiling to the first spot with room
            // to stand on something solid.
            int top = Math.min(floor + level.getLogicalHeight(), level.getMaxBuildHeight()) - 3;
            // The loop stops above floor + 1, so the block under the foot is always inside the
            // level.
            for (int yy = top; yy > floor + 1; yy--) {
                BlockPos foot = new BlockPos(bx, yy, bz);
                if (level.getBlockState(foot.below()).blocksMotion()
                        && level.getBlockState(foot).isAir()
                        && level.getBlockState(foot.above()).isAir()) {
                    return yy;
                }
            }
        }
        // No ground found: fall back to the spawn height.
        return Math.max(level.getSharedSpawnPos().getY(), floor + 1);
    }

    /**
     * Asgard shares its key with the space level.
     */
    public static final ResourceKey<Level> ASGARD = SpaceSystem.SPACE;

    /** Send the player to Asgard's gate on a Bifrost beam; returns whether a beam was sent. */
    public static boolean toAsgard(ServerPlayer player) {
        if (!HeldAbilities.grants(player, GemAbility.ASGARD_BIFROST)) return false;

        // No Bifrost reaches out of the soul realm.
        if (SoulRealm.isSoulRealm(player.level())) {
            player.displayClientMessage(
                    Component.translatable("message.melmelix.soul.no_escape"), true);
            return false;
        }

        // A chamber holding the Bifrost blocks it unless the player is exempt.
        if (ChamberEntity.holdsBifrost(player.level())
                && !TeleportLock.exempt(player)) {
            player.displayClientMessage(
                    Component.translatable("message.melmelix.chambers.bifrost_held"), true);
            return false;
        }
        // Teleport locks and fights can refuse the trip.
        if (TeleportLock.deny(player)) return false;
        if (BossFights.denyTravel(player, ASGARD)) return false;
        if (RonanFight.denyTravel(player, ASGARD)) return false;
        if (ConvergenceHold.deny(player, ASGARD)) return false;
        // A player detached from a server has no level to reach, and the trip is refused.
        ServerLevel level = player.getServer() == null
                ? null : player.getServer().getLevel(ASGARD);
        if (level == null) return false;

        Vec3 gate = asgardGate();
        double x = gate.x, y = gate.y, z = gate.z;

        ServerLevel from = player.serverLevel();
        BifrostBeamEntity beam = new BifrostBeamEntity(ModEntities.BIFROST_BEAM.get(), from);
        beam.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0f);
        // The beam starts at the player and carries its target, so the trip happens when the beam
        // acts, not here; nothing here moves the player.
        beam.setup(BifrostBeamEntity.skyOrigin(player.getYRot()), false,
                player.getUUID(), ASGARD, x, y, z);
        from.addFreshEntity(beam);
        BifrostSummons.mjolnirCalled(player);
        from.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1f, 0.6f);
        player.displayClientMessage(
                Component.translatable("message.melmelix.bifrost.heimdall"), true);
        return true;
    }

    /** Where the beam lands in Asgard. */
    public static Vec3 asgardGate() {
        // Fixed point 9.5 blocks short of Terrain.HZ along z, on a block centre in x.
        return new Vec3(0.5, 105.0, Terrain.HZ - 9.5);
    }

    /**
     * Summon the Bifrost to the dimension and position a client asked for.
     *
     * <p>The request comes from the client, so its dimension and coordinates
     * are checked here before anything is sent.
     */
    public static void trySummon(ServerPlayer player,
                                 SummonBifrostPayload request) {
        // Without the gem's ability the call goes through Heimdall, which
        // needs his permit.
        boolean heimdall = !HeldAbilities.grants(player, GemAbility.SUMMON_BIFROST);
        if (heimdall && !HeimdallDialogue.hasPermit(player)) {
            return;
        }

        // No Bifrost reaches out of the soul realm.
        if (SoulRealm.isSoulRealm(player.level())) {
            player.displayClientMessage(
                    Component.translatable("message.melmelix.soul.no_escape"), true);
            return;
        }

        // A chamber holding the Bifrost blocks it unless the player is exempt.
        if (ChamberEntity.holdsBifrost(player.level())
                && !TeleportLock.exempt(player)) {
            player.displayClientMessage(
                    Component.translatable("message.melmelix.chambers.bifrost_held"), true);
            return;
        }

        if (TeleportLock.deny(player)) return;

        // NaN x and z ask for the target level's spawn; anything else must be finite.
        boolean spawn = Double.isNaN(request.x()) && Double.isNaN(request.z());
        if (!spawn && !(Double.isFinite(request.x())
                && Double.isFinite(request.y())
                && Double.isFinite(request.z()))) return;
        // Only the gem's call is bound by its cooldown.
        if (!heimdall && !ServerAbilities.isReady(player, GemAbility.SUMMON_BIFROST)) return;
        ResourceKey<Level> key = ResourceKey.create(
                Registries.DIMENSION, request.dimension());

        if (TravelMenus.hidden(key)) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.rift.bad_dimension"), true);
            return;
        }

        // Tested before the key is swapped, since isAsgardKey may accept keys other than ASGARD.
        boolean toAsgard = SpaceSites.isAsgardKey(key);
        if (!BifrostDestinations.allowed(key)) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.bifrost.not_a_place"), true);
            return;
        }

        // Fights, quests and travel rules can refuse the destination.
        if (BossFights.denyTravel(player, key)) return;
        if (RonanFight.denyTravel(player, key)) return;
        if (MindGate.denyWestview(player, key)) return;
        if (ConvergenceHold.deny(player, key)) return;
        if (StoneQuests.denyTravel(player, key)) return;
        // This is the only travel rule told which route is used.
        if (GalaxyTravel.deny(player, key, heimdall)) return;

        // The helicarrier is only reached by the gem's call, and only once
        // the player's arrival there is known.
        if (Helicarrier.isLevel(key)
                && (heimdall || !HubArrival.known(player))) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.realm_locked.helicarrier"), true);
            return;
        }

        // Any Asgard key is replaced by ASGARD, so the checks below run on the level actually
        // reached.
        if (toAsgard) key = ASGARD;
        ServerLevel level = player.getServer() == null
                ? null : player.getServer().getLevel(key);
        // Levels that are never valid destinations.
        if (level == null || SoulRealm.isSoulRealm(level)
                || PocketDimension.isPocket(level)
                || Flashback.isLevel(level)
                || Kolkata.isLevel(level)
                || TravelMenus.hidden(level)
                || QuantumRealm.isLevel(level)) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.rift.bad_dimension"), true);
            return;
        }

        double x = request.x(), z = request.z();

        if (spawn) {
            BlockPos s = level.getSharedSpawnPos();
            // Spawn is a block position; adding 0.5 lands on the block centre.
            x = s.getX() + 0.5;
            z = s.getZ() + 0.5;
        }

        // The border check uses the requested or spawn column even for Asgard and realms, whose
        // fixed landing points replace it just below.
        if (!level.getWorldBorder().isWithinBounds(
                BlockPos.containing(x, 0, z))) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.rift.outside_border"), true);
            return;
        }

        // Read before the fixed landing points, which overwrite it; for Asgard and realms this
        // only loads that chunk.
        double y = surfaceY(level, x, z);
        // Asgard and known realms have fixed landing points.
        Realm realm = Realm.of(key);
        if (toAsgard) {
            Vec3 gate = asgardGate();
            x = gate.x;
            y = gate.y;
            z = gate.z;
        } else if (realm != null) {
            BlockPos pocket = realm.landing();
            x = pocket.getX() + 0.5;
            y = pocket.getY();
            z = pocket.getZ() + 0.5;
        }

        ServerLevel from = player.serverLevel();

        // Heimdall sends the player himself instead of a beam.
        if (heimdall) {
            // The sound plays only when departure succeeds, and the display message is left to
            // Heimdall.
            if (HeimdallDialogue.depart(
                    player, key, x, y, z)) {
                from.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1f, 0.6f);
            }
            return;
        }

        BifrostBeamEntity beam = new BifrostBeamEntity(ModEntities.BIFROST_BEAM.get(), from);
        beam.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0f);
        beam.setup(BifrostBeamEntity.skyOrigin(player.getYRot()), false,
                player.getUUID(), key, x, y, z);
        from.addFreshEntity(beam);
        // The cooldown starts when the beam is spawned, not when the player arrives.
        ServerAbilities.startCooldown(player, GemAbility.SUMMON_BIFROST);
        from.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1f, 0.6f);
        player.displayClientMessage(Component.translatable(
                "message.melmelix.bifrost.called"), true);
    }
}
