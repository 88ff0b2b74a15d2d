/*
 * Runs the space features inside a live game host through the shared Host helper: it moves one
 * player about, spawns ships and mobs, runs commands, ticks the server and then checks the world,
 * the entities or the command output. Every test acts on the same player from Host.player(), so
 * tests that change its mode, held item, accessory slot or level put them back in finally blocks.
 * Timed behaviour is awaited by ticking in bounded loops until a condition holds, so a stall fails
 * the next assertion instead of hanging. Ships, zombies and placed blocks are discarded or
 * replaced in finally.
 */
package com.melmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.melmelix.MelmeLixMod;
import com.melmelix.accessory.AccessorySlot;
import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.ironman.lab.computer.OxygenTankItem;
import com.melmelix.ironman.suitfx.hud.SpaceOxygen;
import com.melmelix.mischief.wreck.WreckRegistry;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.adventure.AdGravity;
import com.melmelix.space.adventure.AdMining;
import com.melmelix.space.adventure.AdNetwork;
import com.melmelix.space.adventure.AdRegistry;
import com.melmelix.space.adventure.AdSites;
import com.melmelix.space.adventure.DerelictSentryEntity;
import com.melmelix.space.adventure.block.DistressBeaconBlock;
import com.melmelix.space.adventure.gen.BeaconPlan;
import com.melmelix.space.adventure.gen.DerelictPlan;
import com.melmelix.space.civ.CivRegistry;
import com.melmelix.space.civ.GlimcapBlock;
import com.melmelix.space.chitauri.PrimeRegistry;
import com.melmelix.space.chitauri.PrimeWorld;
import com.melmelix.space.factory.Hangar;
import com.melmelix.space.fuel.Oil;
import com.melmelix.space.fuel.ShipFuel;
import com.melmelix.space.galaxy.Galaxy;
import com.melmelix.space.galaxy.GalaxyCharts;
import com.melmelix.space.galaxy.GalaxyRegistry;
import com.melmelix.space.galaxy.GalaxyWorlds;
import com.melmelix.space.mars.people.MarsPeopleRegistry;
import com.melmelix.space.planet.Planets;
import com.melmelix.space.planet.content.gen.CMat;
import com.melmelix.space.planet.content.gen.HollowstarPlans;
import com.melmelix.space.planet.content.gen.Plan;
import com.melmelix.space.planet.content.gen.Poi;
import com.melmelix.space.planet.content.gen.PoiCatalog;
import com.melmelix.space.planet.gen.PlanetTerrain;
import com.melmelix.space.ship.Ships;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.ship.interior.ShipInteriors;
import com.melmelix.space.ship.interior.ShipStations;
import com.melmelix.space.site.SpaceSites;
import com.melmelix.space.station.Mega;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.StationBuilder;
import com.melmelix.space.station.Stations;
import com.melmelix.space.shipyard.ModuleFabricatorBlockEntity;
import com.melmelix.space.shipyard.ShipyardRegistry;
import com.melmelix.world.asgard.gen.Terrain;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import io.netty.buffer.Unpooled;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import com.melmelix.ultron.UltronBoss;
import com.melmelix.ultron.UltronClash;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Space: the climb, ships, fuel, Aegis, combat, sites, galaxies and the wars (jobs 27-36), and Asgard's air (37). */
class SpaceJobsTest {

    /**
     * Asks Host for the player on every call instead of caching it, so each test sees the same
     * player, including whatever level, mode or inventory an earlier test left it with.
     */
    private static ServerPlayer p() {
        return Host.player();
    }

    /**
     * Spawns a player-owned starfighter in the player's current level, 3 blocks east of the given
     * spot and centred on the block in x and z. For example, at (10, 64, 20) gives a ship at
     * (13.5, 64, 20.5). The caller owns the returned ship and must discard it.
     */
    private static SpaceshipEntity starfighter(BlockPos at) {
        SpaceshipEntity ship = Ships.STARFIGHTER.get().create(p().serverLevel());
        ship.moveTo(at.getX() + 3.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        ship.setOwner(p().getUUID());
        p().serverLevel().addFreshEntity(ship);
        return ship;
    }

    @Test
    void job27_climbingAboveY1000TakesThePlayerToSpace() {
        // Just above y 1000 in the overworld. The loop below ticks at most 200 times and stops as
        // soon as the dimension turns to SPACE, so a climb that never happens fails the assertion.
        p().teleportTo(Host.overworld(), 5000.5, 1001, 5000.5, 0f, 0f);
        try {
            // A player who just crossed between levels waits out the transfer's short cooldown.
            for (int i = 0; i < 200 && p().level().dimension() != SpaceSystem.SPACE; i++) Host.tick(1);
            assertEquals(SpaceSystem.SPACE, p().level().dimension());
        } finally {
            // Puts the player back on the overworld ground so that later tests don't start out in
            // space.
            Host.standAt(-5000, -5000, 1);
        }
    }

    @Test
    void job27_aPlayerWalkingIntoAParkedStarfighterStopsFlushAtItsSide() {
        // starfighter adds 3 to the 8 east given here, so the ship's centre is 11.5 blocks east of
        // the player's block.
        BlockPos at = Host.standAt(-5000, -5200, 12);
        SpaceshipEntity ship = starfighter(at.east(8));
        try {
            // A yaw of -90 faces the player toward positive x, straight at the ship's west side.
            p().teleportTo(p().serverLevel(), at.getX() + 0.5, at.getY(), at.getZ() + 0.5, -90f, 0f);
            // Its client's steps with W held, facing east into the ship's side.
            for (int t = 0; t < 60; t++) {
                p().travel(new Vec3(0, 0, 1));
                Host.tick(1);
            }
            // The player's east face must meet the ship's west face to within 1e-3, so the player
            // neither sinks into the ship's box nor stops short of it.
            assertEquals(ship.getBoundingBox().minX, p().getBoundingBox().maxX, 1e-3, "at " + p().position() + ", the ship's box " + ship.getBoundingBox());
        } finally {
            ship.discard();
        }
    }

    @Test
    void job28_shipInteriorEnterAndLeave() {
        // The finally block leaves even if the check fails, and the check after it then proves
        // that leaving restores a normal level.
        Host.run("melmelix shipinterior enter zenith");
        try {
            assertTrue(ShipInteriors.isShips(p().level()));
        } finally {
            Host.run("melmelix shipinterior leave");
        }
        assertFalse(ShipInteriors.isShips(p().level()));
    }

    @Test
    void job28_theVanguardsLadderTakesThePlayerUpToItsUpperTurretStationWhichAnswersAUseClick() {
        Host.run("melmelix shipinterior enter vanguard");
        try {
            // Finds the interior the player was put into. in.world turns interior-local
            // coordinates into world ones, and in.local turns them back.
            ShipInteriors.Interior in = ShipInteriors.get(Host.server()).atPos(p().getX(), p().getY(), p().getZ());
            // On the deck a step south of the ladder (local -4, 1..6, 4), facing it: forward climbs it into the blister.
            Vec3 at = in.world(-3.5, 1, 5.5);
            // A yaw of 180 faces world north, so forward input walks the player into the ladder
            // and up it.
            p().teleportTo(p().serverLevel(), at.x, at.y, at.z, 180f, 0f);
            for (int i = 0; i < 80; i++) {
                p().travel(new Vec3(0, 0, 1));
                Host.tick(1);
            }
            // A local y above 5.9 means the player's feet reached the blister's floor at level 6.
            assertTrue(in.local(p().position()).y > 5.9, "up to " + in.local(p().position()));
            // Turned round, a step onto the blister's floor, looking down at the station (local -4, 6, 6).
            p().setYRot(0f);
            p().setXRot(45f);
            for (int i = 0; i < 10; i++) {
                p().travel(new Vec3(0, 0, 1));
                Host.tick(1);
            }
            // pick with false ignores fluids, and the cast holds because this overload returns a
            // block hit even on a miss.
            BlockHitResult hit = (BlockHitResult) p().pick(p().blockInteractionRange(), 1f, false);
            // BlockPos.containing floors the world point to its block, so the hit must land on
            // that exact station block.
            assertEquals(BlockPos.containing(in.world(-4, 6, 6)), hit.getBlockPos());
            String out = Host.capture(() -> Host.useBlock(ItemStack.EMPTY, hit.getBlockPos()));
            // The interior was entered by command with no ship behind it, so the station's reply
            // is the no_ship key. Any reply proves that the click reached it.
            assertTrue(out.contains("message.melmelix.ship_interior.no_ship"), out);
        } finally {
            Host.run("melmelix shipinterior leave");
        }
    }

    @Test
    void job29_anOilCanisterPoursOneCanisterOfFuelIntoTheShip() {
        BlockPos at = Host.standAt(-5200, -5000, 6);
        SpaceshipEntity ship = starfighter(at);
        try {
            // With the tank at zero, the energy afterwards equals exactly one canister's worth.
            ship.setEnergy(0f);
            // Two canisters in hand, so the count of 1 afterwards shows that only one was poured.
            p().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Oil.OIL_CANISTER.get(), 2));
            Host.interact(ship);
            assertEquals(ShipFuel.PER_CANISTER, ship.energy());
            assertEquals(1, p().getMainHandItem().getCount());
            // At least one rather than exactly one, because the shared player may already carry
            // empty canisters from other tests.
            assertTrue(p().getInventory().countItem(Oil.EMPTY_CANISTER.get()) >= 1);
        } finally {
            ship.discard();
            p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    @Test
    void job29_aShipBroughtIntoTheAegisHangarDocksOnAClamp() {
        // Starts repair stage 2, then ticks up to 6000 times while the station is still building,
        // so the hangar's blocks exist before the ship is placed.
        Host.run("aegis repair 2");
        Station aegis = Mega.get(Host.server());
        for (int i = 0; i < 6000 && StationBuilder.building(aegis.id()); i++) Host.tick(1);
        ServerLevel stations = Host.server().getLevel(Stations.LEVEL);
        // Where the docking it was cleared for brings a ship: just inside the hangar's exit.
        BlockPos exit = aegis.abs(aegis.layout().hangarExit());
        Direction out = aegis.layout().hangarFacing();
        SpaceshipEntity ship = Ships.STARFIGHTER.get().create(stations);
        // Subtracting the outward step moves the ship 4 blocks back inside the hangar and one
        // block above the exit's floor. For example, with the facing east (stepX 1) and the exit
        // at x 100, the ship sits at x 96.5.
        ship.moveTo(exit.getX() + 0.5 - out.getStepX() * 4, exit.getY() + 1, exit.getZ() + 0.5 - out.getStepZ() * 4, 0f, 0f);
        stations.addFreshEntity(ship);
        try {
            // Gives the hangar up to 800 ticks to take the ship onto a clamp.
            for (int i = 0; i < 800 && !Hangar.docked(ship); i++) Host.tick(1);
            assertTrue(Hangar.docked(ship), String.valueOf(ship.position()));
        } finally {
            ship.discard();
        }
    }

    @Test
    void job30_aegisRepairOfAStageShowsInItsStatusMask() {
        // Stage 0 is bit 0 of the repaired mask, so masking with 1 isolates it.
        Host.run("aegis repair 0");
        assertEquals(1L, Mega.get(Host.server()).repaired() & 1L);
        String out = Host.run("aegis status");
        // (?s) lets the dots span line breaks. The mask must print as 0s and 1s ending in 1, which
        // places stage 0's bit last.
        assertTrue(out.matches("(?s).*Aegis: repaired mask [01]*1, .*"), out);
    }

    @Test
    void job31_usingTheModuleFabricatorMakesThePlayerItsOperator() {
        BlockPos at = Host.standAt(-6600, -5000, 3);
        // Two blocks east of where the player stands. Flag 3 on setBlock updates the neighbours
        // and sends the change to clients.
        BlockPos fab = at.offset(2, 0, 0);
        p().serverLevel().setBlock(fab, ShipyardRegistry.MODULE_FABRICATOR.get().defaultBlockState(), 3);
        Host.useBlock(ItemStack.EMPTY, fab);
        // assertInstanceOf returns the block entity already cast, so its craft state can be read
        // directly.
        var be = assertInstanceOf(ModuleFabricatorBlockEntity.class, p().serverLevel().getBlockEntity(fab));
        assertEquals(p().getUUID(), be.craft().operator());
    }

    @Test
    void job31_aDerelictsSalvageCrateNeverOpenedSpillsItsTierTablesLootWhenBroken() {
        BlockPos crate = Host.standAt(-6600, -5600, 3).east(2);
        // Survival with an empty hand, so that breaking the block drops what a player's hand-break
        // would.
        p().setGameMode(GameType.SURVIVAL);
        p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p().serverLevel().setBlock(crate, AdRegistry.SALVAGE_CRATE.get().defaultBlockState(), 3);
        // As a derelict's worldgen gives its crates the site tier's table.
        RandomizableContainer.setBlockEntityLootTable(p().serverLevel(), RandomSource.create(31), crate, DerelictPlan.table("derelict_t1"));
        // The crate's own item is filtered out, leaving only what the table rolled.
        List<ItemStack> loot = QuantumJobsTest.harvest(crate, p().serverLevel().getBlockState(crate)).stream()
                .filter(s -> !s.is(AdRegistry.SALVAGE_CRATE.get().asItem())).toList();
        // The tier 1 table rolls 2 or 3 stacks of salvage and ingots.
        List<Item> table = List.of(ShipyardRegistry.SALVAGED_PLATE.get(), ShipyardRegistry.SALVAGED_CIRCUITRY.get(),
                AdRegistry.SALVAGED_WIRING.get(), Items.IRON_INGOT, Items.COPPER_INGOT);
        // At least two stacks, and every stack must be one of the table's five items.
        assertTrue(loot.size() >= 2 && loot.stream().allMatch(s -> table.contains(s.getItem())), loot.toString());
    }

    @Test
    void job31_aSalvageCratesItemsAndItsUnrolledTableOutliveASaveAndALoad() {
        BlockPos crate = Host.standAt(-6600, -5700, 3).east(2);
        ServerLevel l = p().serverLevel();
        l.setBlock(crate, AdRegistry.SALVAGE_CRATE.get().defaultBlockState(), 3);
        BlockEntity be = l.getBlockEntity(crate);
        ((Container) be).setItem(4, new ItemStack(Items.IRON_INGOT, 5));
        // As the host saves the crate with its chunk and reads it back into a new block entity.
        BlockEntity back = AdRegistry.CRATE_BE.get().create(crate, be.getBlockState());
        back.loadWithComponents(be.saveWithoutMetadata(l.registryAccess()), l.registryAccess());
        assertEquals(5, ((Container) back).getItem(4).getCount(), ((Container) back).getItem(4).toString());
        // The loot table is added only after the item check, so the second round trip tests that
        // an unrolled table key survives on its own.
        RandomizableContainer.setBlockEntityLootTable(l, RandomSource.create(31), crate, DerelictPlan.table("derelict_t1"));
        // The tag is saved before the new entity is made, so the failure message can show exactly
        // what was written.
        CompoundTag tag = be.saveWithoutMetadata(l.registryAccess());
        back = AdRegistry.CRATE_BE.get().create(crate, be.getBlockState());
        back.loadWithComponents(tag, l.registryAccess());
        assertEquals(DerelictPlan.table("derelict_t1"), ((RandomizableContainerBlockEntity) back).getLootTable(), tag.toString());
    }

    @Test
    void job32_sectorReportsTheThreatWhereThePlayerStands() {
        // Only the shape of the report is checked, since the threat and the holder depend on where
        // the player stands.
        String out = Host.run("ibcombat sector");
        assertTrue(out.contains("Sector: map threat "), out);
        assertTrue(out.contains(", held by "), out);
    }

    @Test
    void job32_aTurretGunnersBoltAimedAtAZombiesMiddle18BlocksOffHitsIt() {
        BlockPos at = Host.standAt(-6800, -5000, 12);
        // The gunship is centred on the block rather than offset like starfighter, so its middle
        // is at.getX() + 0.5.
        SpaceshipEntity ship = Ships.GUNSHIP.get().create(p().serverLevel());
        ship.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        ship.setOwner(p().getUUID());
        p().serverLevel().addFreshEntity(ship);
        // Held in the air 18 blocks off, its middle level with the dorsal gunner's eye: 6.0 + 0.6 + 0.8 above the ship.
        Zombie zombie = EntityType.ZOMBIE.create(p().serverLevel());
        // With no AI and no gravity, the zombie stays exactly where it is put.
        zombie.setNoAi(true);
        zombie.setNoGravity(true);
        // Subtracting half the height centres the zombie at 7.4 above the ship. It is 18 blocks
        // east and 3 blocks north of the ship's middle, whose z is at.getZ() + 0.5.
        zombie.moveTo(at.getX() + 18.5, at.getY() + 7.4 - zombie.getBbHeight() / 2, at.getZ() - 2.5, 0f, 0f);
        p().serverLevel().addFreshEntity(zombie);
        try {
            // The ship is given energy before the turret is manned and fired.
            ship.setEnergy(100f);
            // Seat 0 is the dorsal gunner's station, and mountTurret reports whether the player
            // took it.
            assertTrue(ship.mountTurret(p(), 0));
            Host.tick(1);
            // The seat's feet: the eye 6.0 + 0.6 + 0.8 up, less the player's 1.62.
            assertEquals(ship.getY() + 5.78, p().getY(), 1e-3);
            // Aims the player's eyes at the zombie's box centre, the point the bolt must reach.
            p().lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getBoundingBox().getCenter());
            assertTrue(ShipStations.fire(ship, p(), 0));
            // Five ticks for the bolt to cover the 18 blocks.
            Host.tick(5);
            assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the bolt passed under the crosshair");
        } finally {
            // Dismounts before the ship is discarded, and returns the player to ground height.
            p().stopRiding();
            ship.discard();
            zombie.discard();
            Host.standAt(-6800, -5000, 1);
        }
    }

    @Test
    void job33_adventureNearListsSitesOrTheTierHere() {
        // " tier " appears both when sites are listed and when only the local tier is reported.
        String out = Host.run("ibadventure near");
        assertTrue(out.contains(" tier "), out);
    }

    @Test
    void job33_adventureResetTypedInTheOverworldRelightsTheNearestSpaceBeacon() {
        ServerLevel space = Host.server().getLevel(SpaceSystem.SPACE);
        // Starts in open space, and the single tick lets the level change take effect before the
        // command runs.
        p().teleportTo(space, 6000.5, 120, 6000.5, 0f, 0f);
        Host.tick(1);
        try {
            Host.run("ibadventure goto beacon");
            List<AdSites.Site> near = new java.util.ArrayList<>();
            // Collects sites within 400 blocks of the player's x and z, then picks the nearest
            // beacon by 3D distance.
            AdSites.near(p().getX(), p().getZ(), 400, near);
            AdSites.Site site = near.stream().filter(s -> s.kind() == AdSites.Kind.BEACON)
                    .min(java.util.Comparator.comparingDouble(s -> s.distanceTo(p().getX(), p().getY(), p().getZ()))).orElseThrow();
            BlockPos b = BeaconPlan.beacon(site);
            // Puts out that beacon directly, so the reset has something to relight.
            space.setBlock(b, space.getBlockState(b).setValue(DistressBeaconBlock.LIT, false), 3);
            // Same x and z in the overworld, so the reset must reach across into the space level
            // to find the beacon.
            p().teleportTo(Host.server().overworld(), p().getX(), 120, p().getZ(), 0f, 0f);
            String out = Host.run("ibadventure reset");
            assertTrue(space.getBlockState(b).getValue(DistressBeaconBlock.LIT), "space beacon at " + b + " relit: " + out);
        } finally {
            Host.standAt(-5300, -5900, 1);
        }
    }

    @Test
    void job33_aDistressListOfMoreThan64CallsDecodesWithNoBytesLeftOver() {
        List<AdNetwork.Call> calls = new java.util.ArrayList<>();
        // 70 calls, more than 64, each with distinct coordinates.
        for (int i = 0; i < 70; i++) calls.add(new AdNetwork.Call(i, i * 900.0, 120, -i * 900.0));
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), Host.server().registryAccess());
        AdNetwork.Distress.CODEC.encode(buf, new AdNetwork.Distress(calls));
        AdNetwork.Distress back = AdNetwork.Distress.CODEC.decode(buf);
        // Nothing may be left unread, so the encoder and the decoder must agree on how a list this
        // long is written.
        assertEquals(0, buf.readableBytes(), "bytes left after decoding " + back.calls().size() + " of 70 calls");
    }

    @Test
    void job33_aTier4MiningLaserPutsAGravitonClustersCrystalInTheShipsHold() {
        BlockPos at = Host.standAt(-5300, -5700, 4);
        SpaceshipEntity ship = starfighter(at);
        // Three blocks west of the player's spot and one up, in reach of the ship spawned 3 east.
        BlockPos lode = at.west(3).above();
        p().serverLevel().setBlock(lode, AdRegistry.GRAVITON_CLUSTER.get().defaultBlockState(), 3);
        try {
            // Tier 4 must mine the cluster: the call reports one block mined, and the hold then
            // has one crystal.
            assertEquals(1, AdMining.laserMine(p().serverLevel(), ship, lode, 4, null));
            assertEquals(1, ship.hold().countItem(AdRegistry.GRAVITON_CRYSTAL.get()), "graviton crystal in the hold");
        } finally {
            ship.discard();
        }
    }

    @Test
    void job33_aPlayerPutAboveABeaconsAndADerelictsDeckInItsGravityBoxComesDownOntoItAndIsWeightlessInOpenSpace() {
        ServerLevel space = Host.server().getLevel(SpaceSystem.SPACE);
        // A survival player carries a tank with 200 air in the accessory slot while it stays in
        // space.
        p().setGameMode(GameType.SURVIVAL);
        ItemStack tank = new ItemStack(LabComputerRegistry.OXYGEN_TANK.get());
        OxygenTankItem.setAir(tank, 200);
        AccessorySlot.set(p(), tank);
        try {
            for (AdSites.Kind kind : new AdSites.Kind[] { AdSites.Kind.BEACON, AdSites.Kind.DERELICT }) {
                // Each kind starts from the same open-space point, and goto then moves the player
                // near a site of that kind.
                p().teleportTo(space, 6000.5, 120, 6000.5, 0f, 0f);
                Host.tick(1);
                Host.run("ibadventure goto " + kind.id());
                // Where goto left the player is used later as a point outside any gravity box, as
                // the check before the last assertion confirms.
                Vec3 open = p().position();
                List<AdSites.Site> near = new java.util.ArrayList<>();
                AdSites.near(open.x, open.z, 400, near);
                AdSites.Site site = near.stream().filter(s -> s.kind() == kind)
                        .min(java.util.Comparator.comparingDouble(s -> s.distanceTo(open.x, open.y, open.z))).orElseThrow();
                // The box in which this site pulls entities down.
                AABB box = AdGravity.box(site);
                // The deck plate nearest the site's middle, the first floor below its centre with room to stand on it.
                BlockPos deck = null;
                // Searches square rings of growing radius around the site's centre column, up to
                // radius 39. The continue below skips the inner cells, so ring 1 checks 8 columns
                // and ring 2 checks 16.
                for (int r = 0; deck == null && r < 40; r++)
                    for (int dx = -r; deck == null && dx <= r; dx++)
                        for (int dz = -r; deck == null && dz <= r; dz++) {
                            if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(site.bx() + dx, site.by(), site.bz() + dz);
                            while (at.getY() > box.minY && space.getBlockState(at).getCollisionShape(space, at).isEmpty()) at.move(Direction.DOWN);
                            if (!space.getBlockState(at).is(AdRegistry.DERELICT_DECK.get())) continue;
                            boolean room = true;
                            // Four blocks of headroom above the deck, so a player placed 2.5 up
                            // has room to fall.
                            for (int h = 1; h <= 4; h++) room &= space.getBlockState(at.above(h)).getCollisionShape(space, at.above(h)).isEmpty();
                            // Both the standing feet point and the drop point 2.5 up must lie in
                            // the box, so the player is pulled down from where it is put.
                            if (room && box.contains(at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5) && box.contains(at.getX() + 0.5, at.getY() + 2.5, at.getZ() + 0.5)) deck = at.immutable();
                        }
                assertNotNull(deck, "a deck in the " + kind.id() + "'s gravity box " + box);
                // Placed 1.5 blocks above standing height, so landing on the deck needs gravity.
                p().teleportTo(space, deck.getX() + 0.5, deck.getY() + 2.5, deck.getZ() + 0.5, 0f, 0f);
                // Its client's steps, with no key held.
                for (int t = 0; t < 40; t++) {
                    p().travel(Vec3.ZERO);
                    Host.tick(1);
                }
                // Feet resting on the deck's top face, one above the deck block.
                assertEquals(deck.getY() + 1, p().getY(), 1e-3, "on the " + kind.id() + "'s deck " + space.getBlockState(deck) + " at " + deck + ": " + p().position());
                p().teleportTo(space, open.x, open.y, open.z, 0f, 0f);
                // Samples y at ticks 0, 20 and 40, and the break skips a tick after the last
                // sample.
                double[] y = new double[3];
                for (int t = 0; t <= 40; t++) {
                    if (t % 20 == 0) y[t / 20] = p().getY();
                    if (t == 40) break;
                    p().travel(Vec3.ZERO);
                    Host.tick(1);
                }
                // Weightless again: what is left of its fall only slows.
                assertFalse(SpaceSites.weighted(open.x, open.y, open.z));
                // In the second 20 ticks the player drops no more than in the first. Under
                // gravity, the later drop would be larger.
                assertTrue(y[1] - y[2] <= y[0] - y[1], "weightless in open space beside the " + kind.id() + ": " + java.util.Arrays.toString(y));
            }
        } finally {
            // Takes off the tank and stands the player back on overworld ground.
            AccessorySlot.set(p(), ItemStack.EMPTY);
            Host.standAt(-5300, -5800, 1);
        }
    }

    @Test
    void job33_aSurvivalPlayerWhoWalksOntoALiveConduitLosesHealthAndSoDoesAZombieSetOnOne() {
        BlockPos at = Host.standAt(-5300, -6000, 3);
        ServerLevel level = p().serverLevel();
        // Both conduits replace floor blocks: one 2 south on the player's path, one 3 east for the
        // zombie.
        BlockPos ahead = at.below().south(2), aside = at.below().east(3);
        level.setBlock(ahead, AdRegistry.LIVE_CONDUIT.get().defaultBlockState(), 3);
        level.setBlock(aside, AdRegistry.LIVE_CONDUIT.get().defaultBlockState(), 3);
        p().setGameMode(GameType.SURVIVAL);
        p().removeAllEffects();
        p().setHealth(p().getMaxHealth());
        // Full health with no effects, and no leftover invulnerability ticks that would swallow
        // the first hit.
        p().invulnerableTime = 0;
        Zombie zombie = EntityType.ZOMBIE.create(level);
        try {
            // Its client's steps with W held, facing south onto the conduit laid in the floor.
            for (int t = 0; t < 20; t++) {
                p().travel(new Vec3(0, 0, 1));
                Host.tick(1);
            }
            assertTrue(p().getHealth() < p().getMaxHealth(), "health " + p().getHealth() + " at " + p().position());
            // Creative keeps the player from further damage while the zombie part ticks.
            p().setGameMode(GameType.CREATIVE);
            zombie.moveTo(aside.getX() + 0.5, aside.getY() + 1, aside.getZ() + 0.5, 0f, 0f);
            level.addFreshEntity(zombie);
            // Thirty ticks standing on the conduit.
            Host.tick(30);
            assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the zombie's health " + zombie.getHealth() + " at " + zombie.position());
        } finally {
            zombie.discard();
            p().setHealth(p().getMaxHealth());
            // Both conduits go back to stone so that later tests stand on a plain floor.
            level.setBlock(ahead, Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(aside, Blocks.STONE.defaultBlockState(), 3);
        }
    }

    @Test
    void job33_theSentriesAroundABeaconWhoseAmbushFindsNoCraftInASafeSectorAreAwakeAfterGotoBeacon() {
        ServerLevel space = Host.server().getLevel(SpaceSystem.SPACE);
        // Near a tier 5 beacon whose outcome is an ambush, in a sector with no craft to stage one.
        p().teleportTo(space, 5623.5, 240, -21950.5, 0f, 0f);
        Host.tick(1);
        try {
            String out = Host.run("ibadventure goto beacon");
            // The beacons' scan, once each 40 ticks, finds the player arrived.
            Host.tick(40);
            // Sentries within 200 blocks of the player. The list must be non-empty and every one
            // must be awake.
            List<DerelictSentryEntity> sentries = space.getEntitiesOfClass(DerelictSentryEntity.class, p().getBoundingBox().inflate(200));
            long awake = sentries.stream().filter(DerelictSentryEntity::awake).count();
            assertTrue(!sentries.isEmpty() && awake == sentries.size(), awake + " of " + sentries.size() + " awake; at " + p().position() + " in " + p().level().dimension().location() + ": " + out);
        } finally {
            Host.standAt(-5300, -5900, 1);
        }
    }

    @Test
    void job34_aRipeGlimcapGivesGlimcapAndItsSporeAndHematiteOreHematiteToAPickaxe() {
        // Harvests happen two blocks east of the player's spot.
        BlockPos at = Host.standAt(-5500, -5700, 3).east(2);
        p().setGameMode(GameType.SURVIVAL);
        p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // A glimcap at its final age must give at least one glimcap and exactly one spore.
        List<ItemStack> ripe = QuantumJobsTest.harvest(at, CivRegistry.GLIMCAP_BLOCK.get().defaultBlockState().setValue(GlimcapBlock.AGE, GlimcapBlock.MAX_AGE));
        assertTrue(QuantumJobsTest.count(ripe, CivRegistry.GLIMCAP.get()) >= 1 && QuantumJobsTest.count(ripe, CivRegistry.GLIMCAP_SPORE.get()) == 1, ripe.toString());
        // Broken by hand, the ore drops nothing. Broken with a diamond pickaxe, it drops exactly
        // one hematite.
        assertTrue(QuantumJobsTest.harvest(at, MarsPeopleRegistry.HEMATITE_ORE.get().defaultBlockState()).isEmpty(), "hematite ore by hand");
        p().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
        List<ItemStack> ore = QuantumJobsTest.harvest(at, MarsPeopleRegistry.HEMATITE_ORE.get().defaultBlockState());
        assertEquals(1, QuantumJobsTest.count(ore, MarsPeopleRegistry.HEMATITE.get()), ore.toString());
    }

    @Test
    void job34_readingAStarMapChartsItsGalaxy() {
        // The enum's second galaxy.
        Galaxy g = Galaxy.values()[1];
        Host.standAt(-5400, -5000, 1);
        ItemStack map = new ItemStack(GalaxyRegistry.STAR_MAPS.get(g).get());
        // Starts using the map, then finishes the use directly instead of ticking through its
        // duration.
        Host.use(map);
        map.getItem().finishUsingItem(map, p().level(), p());
        assertTrue(GalaxyCharts.charted(p(), g));
        // A map that charted a galaxy is consumed to an empty stack.
        assertTrue(map.isEmpty(), "a map that charted something is used up");
    }

    @Test
    void job34_fromEuropasVaultSideGalleryForwardIntoTheWayUpsLadderClimbsItOutOfTheVault() {
        Poi vault = PoiCatalog.byId("europa_vault");
        // The way up's ladder stands at (-18, 19) on the trench level, the side gallery from v 20 on.
        int trench = vault.floor() - 28, x = Plan.wx(vault, -18, 19), z = Plan.wz(vault, -18, 19);
        // The climb's goal is the higher of six blocks above the trench or the terrain surface at
        // the ladder's column. For example, a trench at 40 with terrain at 60 gives 60.
        int top = Math.max(trench + 6, PlanetTerrain.height(vault.body().name(), x, z));
        p().setGameMode(GameType.SURVIVAL);
        ItemStack tank = new ItemStack(LabComputerRegistry.OXYGEN_TANK.get());
        OxygenTankItem.setAir(tank, 200);
        AccessorySlot.set(p(), tank);
        // Two cells into the gallery, facing the ladder (the vault's turn puts the gallery north of it).
        p().teleportTo(Host.server().getLevel(Planets.EUROPA), Plan.wx(vault, -18, 21) + 0.5, trench + 1, Plan.wz(vault, -18, 21) + 0.5, 0f, 0f);
        try {
            double lowest = p().getY();
            for (int i = 0; i < 200; i++) {
                p().travel(new Vec3(0, 0, 1));
                Host.tick(1);
                // Tracks the lowest y, so a fall into the gallery's floor fails even if the player
                // later climbs out.
                lowest = Math.min(lowest, p().getY());
            }
            // The player never dropped below the trench standing level and ends on or above the
            // exit room's floor.
            assertTrue(lowest >= trench + 1 && p().getY() >= top + 1, "lowest " + lowest + ", at " + p().position() + ", the exit room's floor " + top);
        } finally {
            AccessorySlot.set(p(), ItemStack.EMPTY);
            Host.standAt(-5400, -5200, 1);
        }
    }

    @Test
    void job34_europasVaultRampDownToTheReefHasNoStoneOverItsSteps() {
        Poi vault = PoiCatalog.byId("europa_vault");
        ServerLevel europa = Host.server().getLevel(Planets.EUROPA);
        // The ramp's steps run u 10..12 from v 110, one block lower per step from the trench floor.
        int trench = vault.floor() - 28;
        // For steps 1 to 13 at v 110 + i, every block from the step's top up to the trench level
        // must be air. For example, step 3 checks y trench-2 through trench.
        for (int i = 1; i < 14; i++)
            for (int u = 10; u <= 12; u++)
                for (int y = trench - i + 1; y <= trench; y++) {
                    BlockPos at = new BlockPos(Plan.wx(vault, u, 110 + i), y, Plan.wz(vault, u, 110 + i));
                    assertTrue(europa.getBlockState(at).isAir(), "over step " + i + " at " + at + ": " + europa.getBlockState(at));
                }
    }

    @Test
    void job34_hollowstarsSpireDoorwayOpensOntoItsSpiralClimb() {
        // The shaft's base deck is y 110 and its open core reaches v 1; the doorway runs out to v 7.
        for (int v = 2; v <= 7; v++)
            for (int y = 111; y <= 113; y++)
                assertEquals(CMat.AIR, HollowstarPlans.plan().at(0, y, v), "doorway at v " + v + ", y " + y);
    }

    @Test
    void job35_primeGoTakesThePlayerToTheWarfront() {
        Host.run("melmelix prime go");
        try {
            assertTrue(PrimeWorld.isPrime(p().level()));
            // The warfront's arrival z is fixed at -620.
            assertEquals(-620, p().blockPosition().getZ());
        } finally {
            Host.standAt(-5600, -5000, 1);
        }
    }

    @Test
    void job35_aFoundryChestBrokenSpillsWhatItHoldsAndANeverOpenedOneItsTablesLoot() {
        BlockPos chest = Host.standAt(-5700, -5600, 3).east(2);
        p().setGameMode(GameType.SURVIVAL);
        p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // A vanilla chest holding five ingots must drop them when broken.
        p().serverLevel().setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
        ((Container) p().serverLevel().getBlockEntity(chest)).setItem(4, new ItemStack(Items.IRON_INGOT, 5));
        List<ItemStack> held = QuantumJobsTest.harvest(chest, p().serverLevel().getBlockState(chest));
        assertEquals(5, QuantumJobsTest.count(held, Items.IRON_INGOT), held.toString());
        // Breaking removed the chest, so a new one is placed for the loot-table half.
        p().serverLevel().setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
        // As the realm's populate gives its foundry chests their table.
        RandomizableContainer.setBlockEntityLootTable(p().serverLevel(), RandomSource.create(35), chest,
                ResourceKey.create(Registries.LOOT_TABLE, MelmeLixMod.id("chests/chitauri_prime/foundry")));
        // Seed 35 makes the roll repeatable. The chest's own item is filtered out before checking
        // that every stack came from the foundry table.
        List<ItemStack> loot = QuantumJobsTest.harvest(chest, p().serverLevel().getBlockState(chest)).stream()
                .filter(s -> !s.is(Items.CHEST)).toList();
        List<Item> table = List.of(WreckRegistry.CHITAURI_ALLOY.get(), PrimeRegistry.SLAG_ITEM.get(), Items.IRON_INGOT,
                Items.COAL, WreckRegistry.HULL_ITEM.get(), PrimeRegistry.DATA_SHARD.get());
        assertTrue(loot.size() >= 2 && loot.stream().allMatch(s -> table.contains(s.getItem())), loot.toString());
    }

    @Test
    void job36_ultronBossBeginsTheFightAndClearEndsIt() {
        Host.standAt(-5800, -5000, 12);
        ServerLevel level = p().serverLevel();
        // The boss command's output must announce the fight, and the level must report an active
        // fight with a boss.
        String out = Host.run("ultron boss");
        try {
            assertTrue(out.contains("Ultron: the Ch8 fight begins"), out);
            assertTrue(UltronBoss.active(level));
            assertNotNull(UltronBoss.boss(level));
        } finally {
            // Clears the fight even if a check fails, and the check after the finally block proves
            // that clearing ended it.
            Host.run("ultron clear");
        }
        assertFalse(UltronBoss.active(level));
    }

    @Test
    void job36_aClashHitTakesAHealthyPlayerDownByAThirdAtMost() {
        Host.standAt(-5800, -5000, 12);
        Zombie by = EntityType.ZOMBIE.create(p().serverLevel());
        // Remembers the player's mode so it can be restored afterwards.
        GameType was = p().gameMode.getGameModeForPlayer();
        p().setGameMode(GameType.SURVIVAL);
        p().invulnerableTime = 0;
        // Ten health and no invulnerability ticks, so the 13-damage clash hit lands in full.
        p().setHealth(10f);
        try {
            UltronClash.punish(p(), by, 13f, Vec3.ZERO);
            // With a max health of 20, health must stay at or above 10 - 6.8 - 0.01 = 3.19, and
            // the player must survive a hit larger than its health.
            assertTrue(p().isAlive() && p().getHealth() >= 10f - p().getMaxHealth() * 0.34f - 0.01f, "health " + p().getHealth());
        } finally {
            p().setGameMode(was);
            // Restores the mode and full health for the tests that follow.
            p().setHealth(p().getMaxHealth());
        }
    }

    @Test
    void job37_aPlayerWithoutASuitBreathesInAsgard() {
        p().setGameMode(GameType.SURVIVAL);
        // A survival player without a tank, placed in the space level at Asgard.
        p().teleportTo(Host.server().getLevel(SpaceSystem.SPACE), 0.5, 117, -29.5, 0f, 0f);
        try {
            // Four hundred ticks would drain air in a vacuum, so oxygen still at MAX shows the
            // player breathes there.
            Host.tick(400);
            assertTrue(SpaceSites.inAsgard(p()));
            assertFalse(SpaceOxygen.isVacuum(p()));
            assertEquals(SpaceOxygen.MAX, SpaceOxygen.level(p()));
        } finally {
            Host.standAt(-7000, -5400, 1);
        }
    }

    @Test
    void job37_asgardsWorldCentresOnItsLandingAndNotOnTheOrigin() {
        // The centre's first value is x and the second is measured from Terrain.HZ.
        double[] c = GalaxyWorlds.centre(SpaceSystem.Body.ASGARD);
        assertEquals(0.5, c[0]);
        assertEquals(Terrain.HZ - 23.5, c[1]);
    }

    // ---- the rules

    @Test
    void aFullTankTakesNoMoreFuel() {
        BlockPos at = Host.standAt(-6000, -5000, 6);
        SpaceshipEntity ship = starfighter(at);
        try {
            // A full tank before the canister is offered.
            ShipFuel.fill(ship);
            p().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Oil.OIL_CANISTER.get(), 1));
            String out = Host.capture(() -> Host.interact(ship));
            assertTrue(out.contains("message.melmelix.fuel.full"), out);
            // The canister stays in hand, and the energy stays at the tank's capacity.
            assertEquals(1, p().getMainHandItem().getCount());
            assertEquals(ship.tank(), ship.energy());
        } finally {
            ship.discard();
            p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    @Test
    void aStarMapWithNothingNewIsRefusedAndKept() {
        Galaxy g = Galaxy.values()[1];
        Host.standAt(-6200, -5000, 1);
        ItemStack first = new ItemStack(GalaxyRegistry.STAR_MAPS.get(g).get());
        Host.use(first);
        // The first map charts the galaxy, so the second has nothing new to add.
        first.getItem().finishUsingItem(first, p().level(), p());
        ItemStack again = new ItemStack(GalaxyRegistry.STAR_MAPS.get(g).get());
        String out = Host.capture(() -> Host.use(again));
        assertTrue(out.contains("message.melmelix.star_map.known"), out);
        // The refused map is not consumed.
        assertEquals(1, again.getCount());
    }

    @Test
    void hostileCraftOnlySpawnInTheSpaceLevel() {
        Host.standAt(-6400, -5000, 1);
        // Spawning any faction's craft outside the space level is refused with this message.
        String out = Host.run("ibcombat spawn " + com.melmelix.space.combat.Faction.values()[0].id());
        assertTrue(out.contains("Hostile craft only fly in the space level"), out);
    }

    @Test
    void ultronStatusWithoutAFightSaysSo() {
        Host.standAt(-6800, -5200, 1);
        String out = Host.run("ultron status");
        // With no fight running in the level, status points to the boss command.
        assertTrue(out.contains("No Ultron fight in this level (/ultron boss)."), out);
    }

    @Test
    void spaceAdminCommandsNeedOperators() {
        // A non-operator never gets the success text of either admin command.
        assertFalse(Host.runAsNonOp("aegis status").contains("Aegis: repaired mask"));
        assertFalse(Host.runAsNonOp("ibcombat sector").contains("Sector: map threat"));
    }
}
