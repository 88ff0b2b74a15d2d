/*
 * Checks the Iron Man content end to end on a running server through the Host helper. It covers
 * locating the cave and its workbench, and Mark armour with its strength modifier and armour
 * value. It also covers lab items that unbox or place blocks and entities, the oxygen tank under
 * water, the suit case's unfold, and piloting the Hulkbuster with its containment abilities.
 * Abilities are fired by sending UseAbilityPayload with a GemAbility ordinal to the server and
 * then ticking, so most tests poll with bounded tick loops. Each test works at its own far
 * coordinates and restores what it changed in finally blocks, and bare() strips armour and main
 * hand after every test.
 */
package com.melmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.melmelix.ability.ServerAbilities;
import com.melmelix.accessory.AccessorySlot;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.cave.IronCave;
import com.melmelix.ironman.hulkbuster.HulkbusterEntity;
import com.melmelix.ironman.hulkbuster.HulkbusterPilot;
import com.melmelix.ironman.hulkbuster.HulkbusterRegistry;
import com.melmelix.ironman.hulkbuster.containment.VeronicaContainmentEntity;
import com.melmelix.ironman.hulkbuster.moves.VeronicaResupply;
import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.ironman.lab.computer.OxygenTankItem;
import com.melmelix.ironman.lab.gantry.GantryKitItem;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;
import com.melmelix.ironman.lab.generator.ArcGenerators;
import com.melmelix.ironman.lab.generator.ArcPattern;
import com.melmelix.ironman.lab.supe.SupeBlueprintBlockEntity;
import com.melmelix.ironman.lab.supe.SupeBlueprintItem;
import com.melmelix.ironman.lab.supe.SupeMachine;
import com.melmelix.ironman.lab.supe.SupeMachines;
import com.melmelix.ironman.suit.Mark1Fuel;
import com.melmelix.ironman.suit.MarkSuit;
import com.melmelix.ironman.suitfx.deploy.DeployRegistry;
import com.melmelix.ironman.suitfx.deploy.StoredSuit;
import com.melmelix.ironman.suitfx.deploy.SuitCaseEntity;
import com.melmelix.ironman.suitfx.deploy.SuitCaseItem;
import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.network.CutsceneSkipInputPayload;
import com.melmelix.network.UseAbilityPayload;
import com.melmelix.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Iron Man: the cave, the marks, the lab and its machines (jobs 10-16), with their rules. */
class IronManJobsTest {

    /**
     * The four worn slots, head to feet. Tests pair them by index with MarkSuit.pieces(), so a
     * mark's piece list is expected in the same order.
     */
    private static final EquipmentSlot[] ARMOUR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private static ServerPlayer p() {
        return Host.player();
    }

    @AfterEach
    void bare() {
        // Runs after every test, pass or fail, so worn pieces and held stacks never reach the next
        // test.
        for (EquipmentSlot s : ARMOUR) p().setItemSlot(s, ItemStack.EMPTY);
        p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void job10_ironCaveLocateFindsAGrottoWithItsWorkbench() {
        Host.standAt(-3000, -3000, 1);
        // The command's output holds the translation key followed by the bracketed position, which
        // the regex reads as three signed integers.
        String out = Host.run("melmelix quest ironcave locate");
        Matcher m = Pattern.compile("commands\\.melmelix\\.ironcave\\.at \\[(-?\\d+), (-?\\d+), (-?\\d+)]").matcher(out);
        assertTrue(m.find(), out);
        BlockPos origin = new BlockPos(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        // The workbench spot is derived from the cave's origin, and any non-air block there counts
        // as the workbench standing.
        BlockPos bench = IronCave.workbench(origin);
        assertFalse(p().serverLevel().getBlockState(bench).isAir(), "the workbench stands at " + bench);
    }

    @Test
    void job10_theMarkOneFlamethrowerPassesOverABlaze() {
        BlockPos at = Host.standAt(-4800, -3000, 4);
        p().setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.MARK1_HELMET.get()));
        p().setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.MARK1_CHESTPLATE.get()));
        p().setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.MARK1_LEGGINGS.get()));
        p().setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.MARK1_BOOTS.get()));
        // A full Mark 1 set plus an arc reactor in the core slot is the setup the flamethrower is
        // fired from.
        CoreSlot.set(p(), new ItemStack(Workshop.ARC_REACTOR.get()));
        Blaze blaze = new Blaze(EntityType.BLAZE, p().serverLevel());
        // The blaze stands three blocks south of the player, centred on its block.
        blaze.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 3.5, 0f, 0f);
        p().serverLevel().addFreshEntity(blaze);
        // Creative draws no fuel, whatever earlier tests left in the tank.
        p().setGameMode(GameType.CREATIVE);
        try {
            // Twenty presses, one per tick, fire the flamethrower for a second. The blaze must
            // then be neither lit nor hurt.
            for (int i = 0; i < 20; i++) {
                PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.MARK1_FLAMETHROWER.ordinal()));
                Host.tick(1);
            }
            assertFalse(blaze.isOnFire(), "the blaze was not set alight");
            assertEquals(blaze.getMaxHealth(), blaze.getHealth(), "the flame passed over the blaze");
            // A fire block at the blaze's feet then checks, over 20 ticks, that standing in fire
            // does not hurt it either.
            p().serverLevel().setBlock(blaze.blockPosition(), Blocks.FIRE.defaultBlockState(), 3);
            Host.tick(20);
            assertEquals(blaze.getMaxHealth(), blaze.getHealth(), "the blaze stood in fire unhurt");
        } finally {
            // The fire is cleared while the blaze's position is still known, before the blaze is
            // discarded and mode and core are reset.
            p().serverLevel().setBlock(blaze.blockPosition(), Blocks.AIR.defaultBlockState(), 3);
            blaze.discard();
            p().setGameMode(GameType.SURVIVAL);
            CoreSlot.set(p(), ItemStack.EMPTY);
        }
    }

    @Test
    void job11_aFullMarkSetGivesTheMarksStrength() {
        List<net.minecraft.world.item.Item> pieces = MarkSuit.MARK7.pieces();
        for (int i = 0; i < 4; i++) p().setItemSlot(ARMOUR[i], new ItemStack(pieces.get(i)));
        // One tick lets the full-set modifier be applied. It is looked up by its id and must carry
        // the mark's strength.
        Host.tick(1);
        var mod = p().getAttribute(Attributes.ATTACK_DAMAGE).getModifier(MelmeLixMod.id("mark_suit_strength"));
        assertEquals(MarkSuit.MARK7.strength, mod.amount());
        // Taking off one piece breaks the full set, and after a tick the modifier must be gone.
        p().setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        Host.tick(1);
        assertNull(p().getAttribute(Attributes.ATTACK_DAMAGE).getModifier(MelmeLixMod.id("mark_suit_strength")));
    }

    @Test
    void job11_aMarkPieceUsedUpWhileWornTakesItsArmourAway() {
        p().setGameMode(GameType.SURVIVAL);
        List<net.minecraft.world.item.Item> pieces = MarkSuit.MARK6.pieces();
        for (int i = 0; i < 4; i++) p().setItemSlot(ARMOUR[i], new ItemStack(pieces.get(i)));
        Host.tick(1);
        int full = p().getArmorValue();
        ItemStack boots = p().getItemBySlot(EquipmentSlot.FEET);
        // Damage equal to the boots' maximum breaks them in the slot, which empties the worn stack
        // itself.
        boots.hurtAndBreak(boots.getMaxDamage(), p(), EquipmentSlot.FEET);
        assertTrue(boots.isEmpty(), "the boots broke where they were worn");
        Host.tick(1);
        // After a tick the armour value must drop by the boots' 4 points from the full set's
        // total.
        assertEquals(full - 4, p().getArmorValue(), "Mark 6 boots give 4 armour");
    }

    @Test
    void job11_aMarkIsPutOnPieceByPieceByUseClicks() {
        p().setGameMode(GameType.SURVIVAL);
        // Each use click must put one piece on from the hand and leave the hand empty, so the set
        // is built one use at a time.
        for (net.minecraft.world.item.Item piece : MarkSuit.MARK7.pieces())
            assertTrue(Host.use(new ItemStack(piece)).isEmpty(), "the hand gave up " + piece);
        Host.tick(1);
        var mod = p().getAttribute(Attributes.ATTACK_DAMAGE).getModifier(MelmeLixMod.id("mark_suit_strength"));
        assertEquals(MarkSuit.MARK7.strength, mod.amount());
        // Using a plain iron chestplate while the Mark chestplate is worn swaps the two. The iron
        // one goes on, and the hand gets back pieces().get(1), the Mark chestplate.
        ItemStack off = Host.use(new ItemStack(Items.IRON_CHESTPLATE));
        assertTrue(p().getItemBySlot(EquipmentSlot.CHEST).is(Items.IRON_CHESTPLATE), "the iron chestplate is put on");
        assertTrue(off.is(MarkSuit.MARK7.pieces().get(1)), "the hand holds the Mark's chestplate it swapped with: " + off);
    }

    @Test
    void job12_theStarkPackageUnboxesTheGeneratorKit() {
        Host.standAt(-3200, -3000, 1);
        // The palladium count is read before opening, so the expected increase of
        // ArcPattern.count('P') holds whatever the inventory held already.
        int palladium = p().getInventory().countItem(ArcGenerators.PALLADIUM_BLOCK_ITEM.get());
        ItemStack left = Host.use(new ItemStack(ArcGenerators.STARK_PACKAGE.get()));
        assertTrue(left.isEmpty(), "the box is used up");
        assertEquals(palladium + ArcPattern.count('P'),
                p().getInventory().countItem(ArcGenerators.PALLADIUM_BLOCK_ITEM.get()));
        assertTrue(p().getInventory().countItem(ArcGenerators.BLUEPRINT_ITEM.get()) > 0);
    }

    @Test
    void job12_underWaterAWornOxygenTankKeepsBreathAndDrainsAndACreativePlayerKeepsBreath() {
        BlockPos at = Host.standAt(-5000, -3000, 1);
        ServerLevel level = p().serverLevel();
        p().setGameMode(GameType.SURVIVAL);
        p().removeAllEffects();
        // Full air and no effects first, so only the tank decides whether air drops. Effects such
        // as water breathing would hide that.
        p().setAirSupply(p().getMaxAirSupply());
        ItemStack tank = new ItemStack(LabComputerRegistry.OXYGEN_TANK.get());
        // The tank holds 200 units. 100 ticks under water is 5 seconds, so one unit a second
        // leaves 195.
        OxygenTankItem.setAir(tank, 200);
        AccessorySlot.set(p(), tank);
        // Water at foot and head height puts the player's head under water.
        for (BlockPos b : List.of(at, at.above())) level.setBlock(b, Blocks.WATER.defaultBlockState(), 3);
        try {
            Host.tick(100);
            assertEquals(p().getMaxAirSupply(), p().getAirSupply(), "the tank's wearer kept its breath");
            assertEquals(195, OxygenTankItem.air(AccessorySlot.get(p())), "a unit a second drawn from the tank");
            // The tank comes off and creative is set. Another 60 ticks under water must still
            // leave full air.
            AccessorySlot.set(p(), ItemStack.EMPTY);
            p().setGameMode(GameType.CREATIVE);
            Host.tick(60);
            assertEquals(p().getMaxAirSupply(), p().getAirSupply(), "a creative player keeps its breath");
        } finally {
            for (BlockPos b : List.of(at, at.above())) level.setBlock(b, Blocks.AIR.defaultBlockState(), 3);
            AccessorySlot.set(p(), ItemStack.EMPTY);
            p().setGameMode(GameType.SURVIVAL);
            p().setAirSupply(p().getMaxAirSupply());
        }
    }

    @Test
    void job12_underWaterAWornOxygenTankGivesBackAPartlyUsedBreath() {
        BlockPos at = Host.standAt(-5100, -3000, 1);
        ServerLevel level = p().serverLevel();
        p().setGameMode(GameType.SURVIVAL);
        p().removeAllEffects();
        ItemStack tank = new ItemStack(LabComputerRegistry.OXYGEN_TANK.get());
        OxygenTankItem.setAir(tank, 200);
        AccessorySlot.set(p(), tank);
        for (BlockPos b : List.of(at, at.above())) level.setBlock(b, Blocks.WATER.defaultBlockState(), 3);
        // Air starts at 120, below the maximum, and 50 ticks with the tank must bring it back to
        // full.
        p().setAirSupply(120);
        try {
            Host.tick(50);
            assertEquals(p().getMaxAirSupply(), p().getAirSupply(), "the breath came back under water");
        } finally {
            for (BlockPos b : List.of(at, at.above())) level.setBlock(b, Blocks.AIR.defaultBlockState(), 3);
            AccessorySlot.set(p(), ItemStack.EMPTY);
            p().setAirSupply(p().getMaxAirSupply());
        }
    }

    @Test
    void job13_theGantryKitBuildsTheGantryWithTheKitsColour() {
        BlockPos at = Host.standAt(-3400, -3000, 6);
        // The kit carries the colour 0x3366FF. Used on the block one down and three east, it must
        // build the gantry on top with a block entity holding that colour, and spend the kit.
        ItemStack kit = GantryKitItem.of(0x3366FF);
        Host.useOn(kit, at.offset(3, -1, 0));
        BlockPos gantry = at.offset(3, 0, 0);
        var be = assertInstanceOf(SuitAssemblyGantryBlockEntity.class, p().serverLevel().getBlockEntity(gantry));
        assertEquals(0x3366FF, be.colour());
        assertTrue(kit.isEmpty());
    }

    @Test
    void job14_aSuitCasePlacedOnTheFloorStandsThereAsACase() {
        BlockPos at = Host.standAt(-3600, -3000, 4);
        // A case holding four iron pieces is used on top of the block one down and two east. That
        // must stand one case entity on the floor and spend the stack.
        ItemStack stack = SuitCaseItem.of(new StoredSuit(List.of(new ItemStack(Items.IRON_HELMET),
                new ItemStack(Items.IRON_CHESTPLATE), new ItemStack(Items.IRON_LEGGINGS), new ItemStack(Items.IRON_BOOTS))));
        Host.useOn(stack, at.offset(2, -1, 0));
        List<SuitCaseEntity> cases = p().serverLevel().getEntitiesOfClass(SuitCaseEntity.class, new AABB(at).inflate(6));
        try {
            assertEquals(1, cases.size());
            assertTrue(stack.isEmpty());
        } finally {
            // Only the cases found before the assertions are discarded.
            cases.forEach(SuitCaseEntity::discard);
        }
    }

    @Test
    void job14_aSuitCaseUsedOnTheSideOfABlockStandsBesideIt() {
        BlockPos at = Host.standAt(-3600, -2600, 4);
        ServerLevel level = p().serverLevel();
        BlockPos wall = at.offset(2, 0, 0);
        level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        ItemStack stack = SuitCaseItem.of(new StoredSuit(List.of(new ItemStack(Items.IRON_HELMET),
                new ItemStack(Items.IRON_CHESTPLATE), new ItemStack(Items.IRON_LEGGINGS), new ItemStack(Items.IRON_BOOTS))));
        p().setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The player clicks the wall's west face, the one turned towards it.
        BlockHitResult hit = new BlockHitResult(new Vec3(wall.getX(), wall.getY() + 0.5, wall.getZ() + 0.5),
                Direction.WEST, wall, false);
        try {
            // useOn is called directly so the hit can be on a side face and the returned
            // InteractionResult can be checked.
            assertEquals(InteractionResult.CONSUME,
                    stack.getItem().useOn(new UseOnContext(level, p(), InteractionHand.MAIN_HAND, stack, hit)),
                    "the case was placed against the side face");
            assertEquals(1, level.getEntitiesOfClass(SuitCaseEntity.class, new AABB(at).inflate(6)).size());
        } finally {
            level.getEntitiesOfClass(SuitCaseEntity.class, new AABB(at).inflate(6)).forEach(SuitCaseEntity::discard);
            level.setBlock(wall, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void job14_aSneakHeldOnFromTheOpeningClickPlaysTheUnfoldWhole() {
        BlockPos at = Host.standAt(-3600, -2800, 4);
        // The case is placed on the floor two blocks east and then fetched from the world so it
        // can be interacted with.
        Host.useOn(SuitCaseItem.of(new StoredSuit(List.of(new ItemStack(Items.IRON_HELMET),
                new ItemStack(Items.IRON_CHESTPLATE), new ItemStack(Items.IRON_LEGGINGS), new ItemStack(Items.IRON_BOOTS)))),
                at.offset(2, -1, 0));
        SuitCaseEntity c = p().serverLevel().getEntitiesOfClass(SuitCaseEntity.class, new AABB(at).inflate(6)).get(0);
        // A tick sets the player on the floor: a case opens only to a grounded player.
        Host.tick(1);
        int ticks = 0;
        try {
            // Sneak is held and the skip input is sent as pressed before the opening interact, so
            // both are on from the first click.
            p().setShiftKeyDown(true);
            PacketDistributor.sendToServer(new CutsceneSkipInputPayload(true, false));
            assertEquals(InteractionResult.CONSUME, Host.interact(c));
            // In a scene the client clears its sneak input, while the key stays held.
            p().setShiftKeyDown(false);
            // Ticks are counted until the case entity is removed, capped at 200. The assertion
            // needs at least UNFOLD_TICKS - 2 of them, showing the held input did not cut the
            // unfold short.
            for (; ticks < 200 && !c.isRemoved(); ticks++) Host.tick(1);
            assertTrue(ticks >= SuitCaseEntity.UNFOLD_TICKS - 2 && ticks < 200, "worn after its whole unfold: " + ticks);
        } finally {
            // The skip input is released in finally so it does not stay pressed for later tests.
            PacketDistributor.sendToServer(new CutsceneSkipInputPayload(false, false));
            c.discard();
        }
    }

    @Test
    void aRecallBandWithoutBandDataStaysInTheInventory() {
        Host.standAt(-3600, -2400, 1);
        // A free slot is used so the band overwrites nothing, and the same slot is checked and
        // cleared.
        int slot = p().getInventory().getFreeSlot();
        p().getInventory().setItem(slot, new ItemStack(DeployRegistry.RECALL_BAND.get()));
        try {
            // Twenty ticks give the inventory a chance to act on a band that has no band data. The
            // band must still be in its slot.
            Host.tick(20);
            assertTrue(p().getInventory().getItem(slot).is(DeployRegistry.RECALL_BAND.get()), "the fresh band was destroyed");
        } finally {
            p().getInventory().setItem(slot, ItemStack.EMPTY);
        }
    }

    @Test
    void job15_aSupeBlueprintSheetPlacesTheMachinesBlueprint() {
        BlockPos at = Host.standAt(-3800, -3000, 4);
        // The first registered machine is used. Its sheet, used on the block below, must place a
        // blueprint block whose entity holds that machine's id.
        SupeMachine machine = SupeMachines.all().get(0);
        Host.useOn(SupeBlueprintItem.of(machine), at.offset(2, -1, 0));
        var be = assertInstanceOf(SupeBlueprintBlockEntity.class, p().serverLevel().getBlockEntity(at.offset(2, 0, 0)));
        assertEquals(machine.id(), be.machineId());
    }

    @Test
    void job16_aPlayerBoardsTheHulkbusterAndStepsOut() {
        BlockPos at = Host.standAt(-4000, -3000, 6);
        ServerLevel level = p().serverLevel();
        HulkbusterEntity hb = HulkbusterRegistry.HULKBUSTER.get().create(level);
        hb.moveTo(at.getX() + 2.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        level.addFreshEntity(hb);
        // Interacting boards the suit. The player becomes its pilot and the suit entity is removed
        // from the world.
        Host.interact(hb);
        try {
            assertTrue(HulkbusterPilot.piloting(p()));
            assertTrue(hb.isRemoved(), "the suit left the world for its pilot");
        } finally {
            HulkbusterPilot.exit(p(), false);
        }
        // This check follows the finally, so it runs only when the boarding assertions passed, and
        // confirms that exit ended piloting.
        assertFalse(HulkbusterPilot.piloting(p()));
    }

    @Test
    void job16_aReinforcedHulkbusterPilotTakesAFifthOfAZombiesKnockback() {
        BlockPos at = Host.standAt(-5200, -3000, 6);
        ServerLevel level = p().serverLevel();
        p().setGameMode(GameType.SURVIVAL);
        HulkbusterEntity hb = HulkbusterRegistry.HULKBUSTER.get().create(level);
        hb.moveTo(at.getX() + 2.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        level.addFreshEntity(hb);
        Host.interact(hb);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 2.5, 0f, 0f);
        // With no AI the zombie neither moves nor attacks on its own, so the single doHurtTarget
        // below is the only blow.
        zombie.setNoAi(true);
        level.addFreshEntity(zombie);
        List<LivingKnockBackEvent> knocks = new ArrayList<>();
        // Only knockback events on the player are recorded.
        NeoForge.EVENT_BUS.addListener(LivingKnockBackEvent.class, e -> {
            if (e.getEntity() == p()) knocks.add(e);
        });
        try {
            // Containment picked with a sneaking press, then called in.
            p().setShiftKeyDown(true);
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.HB_VERONICA.ordinal()));
            p().setShiftKeyDown(false);
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.HB_VERONICA.ordinal()));
            // Up to 200 ticks wait for the plating to lock on.
            for (int i = 0; i < 200 && !VeronicaResupply.reinforced(p()); i++) Host.tick(1);
            assertTrue(VeronicaResupply.reinforced(p()), "the plating locked on");
            zombie.doHurtTarget(p());
            assertEquals(1, knocks.size(), "the blow knocked the pilot back");
            // The recorded strength must be 0.4 scaled by 0.2, which is 0.08, within 1e-6.
            assertEquals(0.4F * 0.2F, knocks.get(0).getStrength(), 1e-6, "a fifth of the blow's knockback");
        } finally {
            zombie.discard();
            HulkbusterPilot.exit(p(), false);
        }
    }

    @Test
    void job16_aRecalledContainmentShellLeavesTheContainmentKeyCoolingDown() {
        BlockPos at = Host.standAt(-5400, -3000, 8);
        ServerLevel level = p().serverLevel();
        p().setGameMode(GameType.SURVIVAL);
        HulkbusterEntity hb = HulkbusterRegistry.HULKBUSTER.get().create(level);
        hb.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        level.addFreshEntity(hb);
        Host.interact(hb);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        // The zombie stands six blocks south. Yaw 0 and pitch 0 below aim the player level and due
        // south at it.
        zombie.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 6.5, 0f, 0f);
        zombie.setNoAi(true);
        level.addFreshEntity(zombie);
        try {
            p().setYRot(0f);
            p().setXRot(0f);
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.HB_CONTAIN.ordinal()));
            // Up to 100 ticks wait for a shell to become the player's active one.
            for (int i = 0; i < 100 && VeronicaContainmentEntity.active(p()) == null; i++) Host.tick(1);
            VeronicaContainmentEntity shell = VeronicaContainmentEntity.active(p());
            assertTrue(shell != null, "a shell sealed the zombie");
            Host.tick(40);
            // The key again recalls it; once it is gone, the key aimed at the ground deploys no new shell.
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.HB_CONTAIN.ordinal()));
            for (int i = 0; i < 200 && !shell.isRemoved(); i++) Host.tick(1);
            assertTrue(shell.isRemoved(), "the shell was recalled");
            Host.tick(40);
            // Pitch 30 aims down at the ground, where nothing stands to be contained.
            p().setXRot(30f);
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.HB_CONTAIN.ordinal()));
            Host.tick(40);
            // After 40 ticks no new shell may exist and the key must still be cooling down, so the
            // recall left it on cooldown.
            assertNull(VeronicaContainmentEntity.active(p()), "a new shell deployed");
            assertFalse(ServerAbilities.isReady(p(), GemAbility.HB_CONTAIN), "the containment key is ready");
        } finally {
            zombie.discard();
            // The shell is looked up again here, since an early failure may have left one the body
            // never saw.
            VeronicaContainmentEntity shell = VeronicaContainmentEntity.active(p());
            if (shell != null) shell.discard();
            HulkbusterPilot.exit(p(), false);
        }
    }

    // ---- the rules

    @Test
    void mark1FuelDrawsDownToEmptyThenRefuses() {
        // Reading the level first means the draw always asks for 100 more than is left. The test
        // expects that draw to report success and empty the tank to 0, and a later draw of a
        // single unit to be refused.
        int tank = Mark1Fuel.get(p());
        assertTrue(Mark1Fuel.draw(p(), tank + 100));
        assertEquals(0, Mark1Fuel.get(p()));
        assertFalse(Mark1Fuel.draw(p(), 1));
    }

    @Test
    void anOfflineHulkbusterCannotBeBoardedAndRepairBringsItBack() {
        BlockPos at = Host.standAt(-4200, -3000, 6);
        ServerLevel level = p().serverLevel();
        HulkbusterEntity hb = HulkbusterRegistry.HULKBUSTER.get().create(level);
        hb.moveTo(at.getX() + 2.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        level.addFreshEntity(hb);
        try {
            // Setting durability to 0 reads back as 1. At that level the suit is offline and an
            // interact must not board it.
            hb.setDurability(0);
            assertEquals(1f, hb.durability());
            assertFalse(hb.online());
            Host.interact(hb);
            assertFalse(HulkbusterPilot.piloting(p()));
            // With two netherite ingots in hand, one interact repairs the suit. Health rises from
            // 1 by REPAIR_NETHERITE, capped at max, and one ingot is used.
            p().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_INGOT, 2));
            Host.interact(hb);
            assertEquals(Math.min(hb.getMaxHealth(), 1f + HulkbusterEntity.REPAIR_NETHERITE), hb.getHealth());
            assertEquals(1, p().getMainHandItem().getCount());
        } finally {
            hb.discard();
        }
    }

    @Test
    void theGantryKitRefusesGroundThatIsNotSturdy() {
        BlockPos at = Host.standAt(-4400, -3000, 1);
        ItemStack kit = GantryKitItem.of(0x3366FF);
        // Host.capture returns what the use printed, which must include the gantry ground message
        // key. The kit keeps its count of 1.
        String out = Host.capture(() -> Host.useOn(kit, at.offset(5, -1, 0)));
        assertTrue(out.contains("message.melmelix.gantry.ground"), out);
        assertEquals(1, kit.getCount());
    }

    @Test
    void aBlankSupeSheetAndAnEmptySuitCaseAreNotPlaced() {
        BlockPos at = Host.standAt(-4600, -3000, 4);
        // A plain blueprint item carries no machine, so using it places nothing. Likewise, a case
        // with StoredSuit.EMPTY stands no entity.
        Host.useOn(new ItemStack(com.melmelix.ironman.lab.supe.SupeRegistry.BLUEPRINT_ITEM.get()), at.offset(2, -1, 0));
        assertTrue(p().serverLevel().getBlockState(at.offset(2, 0, 0)).isAir());
        Host.useOn(SuitCaseItem.of(StoredSuit.EMPTY), at.offset(-2, -1, 0));
        assertTrue(p().serverLevel().getEntitiesOfClass(SuitCaseEntity.class, new AABB(at).inflate(6)).isEmpty());
    }

    @Test
    void theLabComputerEggRefusedByBedrockLeavesTheBlocksBeforeItStanding() {
        BlockPos at = Host.standAt(-5600, -3000, 4);
        BlockPos tower = at.offset(0, 0, 3);
        ServerLevel level = p().serverLevel();
        // Facing south, the desk faces north: its chair space is the two blocks just north of the tower.
        level.setBlock(tower, Blocks.STONE.defaultBlockState(), 3);
        // Bedrock fills the chair space just above the tower's north side.
        level.setBlock(tower.north().above(), Blocks.BEDROCK.defaultBlockState(), 3);
        p().setGameMode(GameType.CREATIVE);
        try {
            // The egg is used on the block below the tower spot. A FAIL result with the stone
            // still standing shows that every spot is checked before any is cleared.
            assertEquals(InteractionResult.FAIL,
                    Host.useOn(new ItemStack(LabComputerRegistry.LAB_COMPUTER_EGG.get()), tower.below()));
            assertTrue(level.getBlockState(tower).is(Blocks.STONE), "the stone at the tower spot was cleared");
        } finally {
            level.setBlock(tower, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(tower.north().above(), Blocks.AIR.defaultBlockState(), 3);
            p().setGameMode(GameType.SURVIVAL);
        }
    }
}
