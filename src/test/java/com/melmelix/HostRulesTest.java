/*
 * Runs checks against the shared Host server and player for the game rules the mod's features
 * depend on. Covered are placing ships, benches and blocks by hand, forming a multiblock trap, ray
 * aiming from the eyes, item pickup, the HUD scan's armour readings, armour against starving and
 * fire, folding the suit case after a teleport, flights to space and Mars, and getting off
 * vehicles. After every test the armour slots are emptied by bare(), and tests that leave the
 * overworld or change mode, hand or core slot restore them in finally blocks. The tests share one
 * player, so each sets the health, game mode and position it relies on.
 */
package com.melmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.melmelix.accessory.CoreSlot;
import com.melmelix.copter.ThanoscopterEntity;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.ironman.lab.supe.SupeMachine;
import com.melmelix.ironman.lab.supe.SupeMachines;
import com.melmelix.ironman.fab.FabRegistry;
import com.melmelix.ironman.hulkbuster.HulkbusterMoves;
import com.melmelix.ironman.suit.MarkSuit;
import com.melmelix.ironman.suitfx.SuitBreak;
import com.melmelix.ironman.suitfx.deploy.SuitCaseEntity;
import com.melmelix.ironman.suitfx.deploy.SuitCaseFold;
import com.melmelix.ironman.suitfx.hud.HaloPayloads;
import com.melmelix.ironman.suitfx.hud.HaloScan;
import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.quantum.trap.TrapBlockEntity;
import com.melmelix.quantum.trap.TrapMachine;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;
import com.melmelix.rider.Rider;
import com.melmelix.rider.RiderRegistry;
import com.melmelix.rider.tools.HellTools;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.ship.Ships;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.world.wakanda.WakandaPlace;
import com.melmelix.world.wakanda.transit.MaglevCarEntity;
import com.melmelix.world.wakanda.transit.Route;
import com.melmelix.world.wakanda.transit.TransitNet;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The host's rules the jobs rest on: looks pass through air, a block placed by hand is told of,
 * items lie and are picked up, worn armour counts (but not against what bypasses it), the host's damage
 * type tags, footing after a teleport and on a floor built after it, riders go along to another level, and the
 * world's floor lies below the level's lowest block.
 */
class HostRulesTest {

    /**
     * Slot order matches the index order wear() reads from a suit's pieces, so piece 1 is the
     * chestplate.
     */
    private static final EquipmentSlot[] ARMOUR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private static ServerPlayer p() {
        return Host.player();
    }

    private static void wear(MarkSuit mark) {
        // Expects at least four pieces, in head, chest, legs, feet order.
        for (int i = 0; i < 4; i++) p().setItemSlot(ARMOUR[i], new ItemStack(mark.pieces().get(i)));
    }

    /**
     * Runs after each test, and is also called directly where a test needs bare armour mid-way.
     */
    @AfterEach
    void bare() {
        for (EquipmentSlot s : ARMOUR) p().setItemSlot(s, ItemStack.EMPTY);
    }

    @Test
    void aStarfighterIsPlacedInTheOpenAheadOfThePlayer() {
        BlockPos at = Host.standAt(-8000, -8000, 2);
        // use returns the stack left after using it; a single item must be used up.
        ItemStack left = Host.use(new ItemStack(Ships.STARFIGHTER_ITEM.get()));
        // Searches a 16-block box around the standing position for placed ships.
        List<SpaceshipEntity> ships = p().serverLevel().getEntitiesOfClass(SpaceshipEntity.class, new AABB(at).inflate(16));
        try {
            assertEquals(1, ships.size());
            assertTrue(left.isEmpty());
        } finally {
            ships.forEach(Entity::discard);
        }
    }

    @Test
    void thePenningTrapFormsWhenItsLastBlockIsPlacedByHand() {
        // The trap's origin is four blocks toward +x from where the player stands.
        BlockPos origin = Host.standAt(-8200, -8000, 1).offset(4, 0, 0);
        ServerLevel level = p().serverLevel();
        // The lid sits 3 above the origin; every other solid part is set directly as its ghost
        // state, so only the hand placement of the last block can trigger formation.
        BlockPos lid = origin.offset(0, 3, 0);
        for (SupeMachine.Part part : SupeMachines.get(TrapMachine.ID).solidParts()) {
            BlockPos pos = origin.offset(part.x(), part.y(), part.z());
            if (!pos.equals(lid)) level.setBlock(pos, part.ghost(), 3);
        }
        // Packed ice is used on the block under the lid so that it lands in the lid's position, as
        // a player would place it.
        Host.useOn(new ItemStack(Items.PACKED_ICE), lid.below());
        // Two ticks pass before the block entity at the origin is checked.
        Host.tick(2);
        assertInstanceOf(TrapBlockEntity.class, level.getBlockEntity(origin));
    }

    @Test
    void aBlockPlacedInASealedWorldIsTakenBackAndTheItemKept() {
        ServerLevel sealed = Host.server().getLevel(Helicarrier.KEY);
        // Sends the player into the Helicarrier level at y 200.
        p().teleportTo(sealed, 0.5, 200, 0.5, 0f, 0f);
        try {
            Host.floor(1);
            BlockPos beside = p().blockPosition().offset(1, 0, 0);
            ItemStack copper = new ItemStack(Items.COPPER_BLOCK, 2);
            // Tries to place copper one block toward +x from the player.
            Host.useOn(copper, beside.below());
            assertTrue(sealed.getBlockState(beside).isAir());
            // Both the missing block and the unchanged count of 2 are checked, so the placement
            // was undone and nothing was used up.
            assertEquals(2, copper.getCount());
        } finally {
            Host.standAt(-5000, -5000, 1);
        }
    }

    @Test
    void anAdvancedWorkbenchHemmedInByStoneIsNotPlaced() {
        BlockPos at = Host.standAt(-9000, -8000, 3).offset(2, 0, 0);
        ServerLevel level = p().serverLevel();
        // Fills the 3 by 2 by 3 box around the target with stone, leaving only the target block
        // empty.
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-1, 0, -1), at.offset(1, 1, 1))) {
            if (!pos.equals(at)) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        ItemStack bench = new ItemStack(Workshop.ADVANCED_WORKBENCH_ITEM.get());
        // Placing the bench must return FAIL, leave the target empty, replace none of the stone
        // and keep the item.
        assertEquals(InteractionResult.FAIL, Host.useOn(bench, at.below()));
        assertTrue(level.getBlockState(at).isAir());
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-1, 0, -1), at.offset(1, 1, 1))) {
            if (!pos.equals(at)) assertTrue(level.getBlockState(pos).is(Blocks.STONE), pos.toString());
        }
        assertEquals(1, bench.getCount());
    }

    @Test
    void aPlayersAimRunsFromAStandingPlayersEyes() {
        BlockPos at = Host.standAt(-9200, -8000, 1);
        // Five blocks out along the look direction, measured from the feet rather than the eyes.
        Vec3 ahead = p().position().add(p().getLookAngle().scale(5));
        // A chicken in the air whose aim box starts 1.58 above the player's feet: above a 1.53 eye, below 1.62.
        Chicken bird = EntityType.CHICKEN.create(p().serverLevel());
        // The chicken's position is 1.93 above the feet, which is 0.35 over the 1.58 where its aim
        // box starts.
        bird.moveTo(ahead.x, at.getY() + 1.58 + 0.35, ahead.z, 0f, 0f);
        p().serverLevel().addFreshEntity(bird);
        try {
            // A range of 10 covers the 5 blocks out to the chicken, so the only question is the
            // ray's starting height.
            assertSame(bird, HulkbusterMoves.aimed(p(), 10));
        } finally {
            bird.discard();
        }
    }

    @Test
    void aDroppedStoneIsReportedLyingAndThenPickedUp() {
        Host.standAt(-8400, -8000, 2);
        // The existing count is read first, so the check holds whatever earlier tests left in the
        // inventory.
        int had = p().getInventory().countItem(ModItems.SOUL_STONE.get());
        p().drop(new ItemStack(ModItems.SOUL_STONE.get()), true);
        try {
            // Ten ticks let the item settle before the stones command reports it lying.
            Host.tick(10);
            String out = Host.run("melmelix stones");
            assertTrue(out.contains("commands.melmelix.stones.lying [gem.melmelix.soul"), out);
            // Forty more ticks outlast the pickup delay on an item a player drops, so it gets
            // picked back up.
            Host.tick(40);
            assertEquals(had + 1, p().getInventory().countItem(ModItems.SOUL_STONE.get()));
        } finally {
            // Removes every soul stone from the main inventory, not just the one picked up.
            p().getInventory().items.replaceAll(s -> s.is(ModItems.SOUL_STONE.get()) ? ItemStack.EMPTY : s);
        }
    }

    @Test
    void aFullMarkSetGivesTheScanTheMarksArmour() {
        wear(MarkSuit.MARK7);
        // The total 26 is the helmet 5, chestplate 9, leggings 8 and boots 4 asserted here, all
        // summed by the scan.
        assertEquals(5 + 9 + 8 + 4, HaloScan.reply(p()).armour());
        bare();
        assertEquals(0, HaloScan.reply(p()).armour());
    }

    @Test
    void aBrokenSuitPieceKeepsOnlyAQuarterOfItsArmour() {
        wear(MarkSuit.MARK7);
        ItemStack chest = new ItemStack(MarkSuit.MARK7.pieces().get(1));
        // A broken flag is set on a fresh Mark 7 chestplate, which then replaces the worn one.
        chest.set(FabRegistry.SUIT_BROKEN.get(), true);
        p().setItemSlot(EquipmentSlot.CHEST, chest);
        // Only the chestplate's 9 is scaled; if ARMOUR_LEFT is 0.25 the expected total is 5 + 2.25
        // + 8 + 4 = 19.25, within 0.5.
        assertEquals(5 + 9 * SuitBreak.ARMOUR_LEFT + 8 + 4, HaloScan.reply(p()).armour(), 0.5);
    }

    @Test
    void aSuitPieceBrokenWhileWornLosesItsArmourOnTheNextTick() {
        wear(MarkSuit.MARK7);
        // A wear of 10,000 is applied to the worn chestplate; the lower armour is only expected
        // after one tick.
        SuitBreak.wear(p().getItemBySlot(EquipmentSlot.CHEST), 10_000, p());
        Host.tick(1);
        assertEquals(5 + 9 * SuitBreak.ARMOUR_LEFT + 8 + 4, HaloScan.reply(p()).armour(), 0.5);
    }

    @Test
    void aPlayerInDiamondArmourLosesAllOfStarving() {
        Host.standAt(-9300, -8000, 1);
        Item[] diamond = {Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS};
        for (int i = 0; i < 4; i++) p().setItemSlot(ARMOUR[i], new ItemStack(diamond[i]));
        p().setGameMode(GameType.SURVIVAL);
        // Full health and zero invulnerable time make sure the hurt call is not swallowed by the
        // window after an earlier hit.
        p().setHealth(p().getMaxHealth());
        p().invulnerableTime = 0;
        p().hurt(p().damageSources().starve(), 2f);
        // The full 2 points must be lost despite the diamond armour, within 1e-4.
        assertEquals(p().getMaxHealth() - 2f, p().getHealth(), 1e-4);
    }

    @Test
    void aLitRiderSetOnFireTakesNothing() {
        Host.standAt(-9400, -8000, 1);
        p().setGameMode(GameType.SURVIVAL);
        p().setHealth(p().getMaxHealth());
        p().invulnerableTime = 0;
        // The Devil's Contract in the core slot and the flame switched on make the player a lit
        // rider.
        CoreSlot.set(p(), new ItemStack(RiderRegistry.DEVILS_CONTRACT.get()));
        Rider.setFlameOn(p(), true, false);
        try {
            p().igniteForSeconds(4f);
            // hurt must return false for fire damage, and the health and fire ticks checks show
            // the burn was refused and put out.
            assertFalse(p().hurt(p().damageSources().onFire(), 1f));
            assertEquals(p().getMaxHealth(), p().getHealth());
            assertEquals(0, p().getRemainingFireTicks());
        } finally {
            Rider.setFlameOn(p(), false, false);
            CoreSlot.set(p(), ItemStack.EMPTY);
        }
    }

    @Test
    void theScanReadsAZombiesOwnArmourAndAttack() {
        // A zombie created but never added to the level; its base armour is 2 and its attack is 3.
        HaloPayloads.ScanReply r = HaloScan.reply(EntityType.ZOMBIE.create(p().serverLevel()));
        assertEquals(2, r.armour());
        assertEquals(3f, r.attack());
    }

    @Test
    void theSuitCaseFoldsRightAfterATeleportOntoAFloor() {
        ServerLevel level = Host.overworld();
        // The player goes up to y 200 first, and a tick passes there before the floor is built.
        p().teleportTo(level, -8600.5, 200, -8000.5, 0f, 0f);
        Host.tick(1);
        BlockPos floor = new BlockPos(-8601, 99, -8001);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) level.setBlock(floor.offset(dx, 0, dz), Blocks.STONE.defaultBlockState(), 3);
        }
        wear(MarkSuit.MARK5);
        CoreSlot.set(p(), new ItemStack(Workshop.ADVANCED_ARC_REACTOR.get()));
        try {
            // Teleported down onto the y 99 floor, then folded at once with no tick in between.
            p().teleportTo(level, -8600.5, 100, -8000.5, 0f, 0f);
            assertTrue(SuitCaseFold.foldUp(p()));
        } finally {
            CoreSlot.set(p(), ItemStack.EMPTY);
            level.getEntitiesOfClass(SuitCaseEntity.class, new AABB(floor).inflate(4)).forEach(Entity::discard);
        }
    }

    @Test
    void theSuitCaseFoldsOnAFloorBuiltUnderThePlayerAfterItsTeleport() {
        ServerLevel level = Host.overworld();
        // Here the order is reversed: teleport to y 100 first, then build the floor under the
        // player and tick once.
        p().teleportTo(level, -8700.5, 100, -8000.5, 0f, 0f);
        BlockPos floor = new BlockPos(-8701, 99, -8001);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) level.setBlock(floor.offset(dx, 0, dz), Blocks.STONE.defaultBlockState(), 3);
        }
        Host.tick(1);
        wear(MarkSuit.MARK5);
        CoreSlot.set(p(), new ItemStack(Workshop.ADVANCED_ARC_REACTOR.get()));
        try {
            assertTrue(SuitCaseFold.foldUp(p()));
        } finally {
            CoreSlot.set(p(), ItemStack.EMPTY);
            level.getEntitiesOfClass(SuitCaseEntity.class, new AABB(floor).inflate(4)).forEach(Entity::discard);
        }
    }

    @Test
    void aPilotedStarfighterReachesSpaceWithItsPilot() {
        BlockPos at = Host.standAt(-8800, -8000, 1);
        SpaceshipEntity ship = Ships.STARFIGHTER.get().create(p().serverLevel());
        ship.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        // Owned by the player, and then boarded through Host.interact.
        ship.setOwner(p().getUUID());
        p().serverLevel().addFreshEntity(ship);
        Host.interact(ship);
        assertSame(ship, p().getVehicle());
        // Lifting the ship to y 1001 should carry it and its pilot into space; up to 60 ticks are
        // allowed, and the loop stops as soon as the player arrives.
        ship.moveTo(ship.getX(), 1001, ship.getZ());
        try {
            for (int i = 0; i < 60 && p().level().dimension() != SpaceSystem.SPACE; i++) Host.tick(1);
            assertEquals(SpaceSystem.SPACE, p().level().dimension());
            assertInstanceOf(SpaceshipEntity.class, p().getVehicle());
        } finally {
            // The vehicle after arrival may not be the same entity, so both it and the original
            // ship are discarded.
            Entity arrived = p().getVehicle();
            p().stopRiding();
            if (arrived != null) arrived.discard();
            ship.discard();
            Host.standAt(-5000, -5000, 1);
        }
    }

    @Test
    void aPlayerBelowYMinus128InSpaceDescendsToMars() {
        ServerLevel space = Host.server().getLevel(SpaceSystem.SPACE);
        Vec3 mars = SpaceSystem.position(SpaceSystem.Body.MARS, space.getGameTime());
        // Mars's top, or once its orbit has raised that above y -140, the point at y -140 over its centre, still
        // inside its atmosphere until game time 300,000: so the run's earlier ticks don't decide the case.
        Vec3 top = mars.add(0, Math.min(SpaceSystem.atmosphere(SpaceSystem.Body.MARS) - 10, -140 - mars.y), 0);
        // Checks that the computed point is really below y -128 before relying on it.
        assertTrue(top.y < -128, "Mars's top lies below y -128: " + top);
        p().teleportTo(space, top.x, top.y, top.z, 0f, 0f);
        try {
            // Up to 40 ticks, stopping as soon as the player has left space.
            for (int i = 0; i < 40 && p().level() == space; i++) Host.tick(1);
            assertEquals(SpaceSystem.Body.MARS.dimension(), p().level().dimension());
            assertTrue(p().isAlive());
        } finally {
            Host.standAt(-5000, -5000, 1);
        }
    }

    @Test
    void aRiderLeavingTheThanoscopterStepsOutBesideIt() {
        BlockPos at = Host.standAt(-9900, -9900, 4);
        ThanoscopterEntity copter = ModEntities.THANOSCOPTER.get().create(p().serverLevel());
        copter.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        p().serverLevel().addFreshEntity(copter);
        try {
            // Forced boarding, followed at once by getting off.
            p().startRiding(copter, true);
            p().stopRiding();
            assertFalse(p().isPassenger());
            // The player must end up 1.9 blocks from the copter horizontally, within 0.01.
            assertEquals(1.9, Math.hypot(p().getX() - copter.getX(), p().getZ() - copter.getZ()), 0.01);
        } finally {
            copter.discard();
        }
    }

    @Test
    void aSneakingRiderGetsOffAMaglevCarOnlyWhileItsDoorsAreOpen() {
        Host.standAt(-7400, -7000, 1);
        p().setHealth(p().getMaxHealth());
        Host.run("wakanda");
        ServerLevel level = p().serverLevel();
        // Waits up to 400 ticks for the transit network for this seed to exist.
        for (int i = 0; i < 400 && TransitNet.peek(level.getSeed()) == null; i++) Host.tick(1);
        // The network is shifted by Wakanda's offsets into this level's coordinates.
        TransitNet n = TransitNet.peek(level.getSeed()).moved(WakandaPlace.dx(level), WakandaPlace.dz(level));
        // The stop where a train stands with its doors wide open soonest, at least 20 ticks ahead.
        Route line = null;
        TransitNet.TStop stop = null;
        // Starts at 19 and is pre-incremented, so the first time checked is 20 ticks ahead; the
        // search gives up at 3999.
        int wait = 19;
        while (line == null && ++wait < 4000) {
            for (Route r : n.routes()) {
                for (int tr = 0; tr < r.trains && line == null; tr++) {
                    // The train's state at the future time; stop -1 means between stops, and doors
                    // of at least 1 means fully open.
                    Route.State st = r.state(level.getGameTime() + wait, tr);
                    if (st.stop >= 0 && st.doors >= 1) {
                        line = r;
                        // stopIds maps the route's stop index to the network's stop id.
                        stop = n.stop(r.stopIds[st.stop]);
                    }
                }
            }
        }
        // One block above the platform deck, then wait until the train is due.
        p().teleportTo(level, stop.x(), stop.deckY() + 1, stop.z(), 0f, 0f);
        Host.tick(wait);
        String id = line.id;
        // Any car on the chosen line with open doors within 40 blocks of the stop.
        MaglevCarEntity car = level.getEntitiesOfClass(MaglevCarEntity.class,
                new AABB(stop.x(), stop.deckY(), stop.z(), stop.x(), stop.deckY(), stop.z()).inflate(40),
                c -> c.line().equals(id) && c.doorsOpen()).stream().findFirst().orElseThrow();
        try {
            Host.interact(car);
            assertSame(car, p().getVehicle());
            p().setShiftKeyDown(true);
            Host.tick(1);
            assertFalse(p().isPassenger(), "off through the open doors");
            p().setShiftKeyDown(false);
            // Boards again and waits for the doors to close before sneaking.
            Host.interact(car);
            while (car.doorsOpen()) Host.tick(1);
            p().setShiftKeyDown(true);
            String out = Host.tick(1);
            assertSame(car, p().getVehicle(), "kept seated behind closed doors");
            assertTrue(out.contains("message.melmelix.maglev.wait_platform"), out);
        } finally {
            p().setShiftKeyDown(false);
            p().stopRiding();
            Host.standAt(-5000, -5000, 1);
        }
    }

    @Test
    void bedrockIsNotBrokenInSurvivalAndInCreativeASwordBreaksNothing() {
        BlockPos at = Host.standAt(-8400, -8000, 2);
        ServerLevel level = p().serverLevel();
        BlockPos bedrock = at.offset(-1, 0, 2), stone = at.offset(1, 0, 2);
        level.setBlock(bedrock, Blocks.BEDROCK.defaultBlockState(), 3);
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        // The current mode is saved and restored in the finally block.
        GameType was = p().gameMode.getGameModeForPlayer();
        p().setGameMode(GameType.SURVIVAL);
        p().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
        try {
            // Each tick the attack key is held on a block, the client adds its progress: none for bedrock, some for stone.
            assertEquals(0f, level.getBlockState(bedrock).getDestroyProgress(p(), level, bedrock));
            assertTrue(level.getBlockState(stone).getDestroyProgress(p(), level, stone) > 0f);
            p().setGameMode(GameType.CREATIVE);
            p().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(HellTools.SWORD_ITEM.get()));
            // In creative, breaking stone with the Hell sword must report false and leave the
            // block in place.
            assertFalse(Host.breakBlock(stone));
            assertTrue(level.getBlockState(stone).is(Blocks.STONE), "the stone is left");
        } finally {
            p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            p().setGameMode(was);
        }
    }
}
