/*
 * Exercises the Quantum Realm features against the server and player that Host supplies. The
 * features covered are brewing the molecular matrix, the penning trap's hose, suiting up and
 * resizing with the belt, and Ant-Man abilities. Also covered are realm crops, herbs and torches,
 * entering and leaving the realm, breath and oxygen, tribes and creatures, drift islands, quest
 * sites and the Foundry's phase commands. All tests act as the one shared player returned by p(),
 * so most of them set the state they need and put it back in a finally block. That state includes
 * game mode, core slot, held item, health, sneaking and realm membership. Client input reaches the
 * server as PacketDistributor payloads, and client movement is imitated by calling travel before
 * each server tick. The helpers brew, harvest and count feed the recipe-rule and harvest tests.
 */
package com.melmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.melmelix.ability.submenu.SubMenus;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.lab.supe.SupeMachine;
import com.melmelix.ironman.lab.supe.SupeMachines;
import com.melmelix.ironman.suitfx.hud.SpaceOxygen;
import com.melmelix.network.SubMenuActionPayload;
import com.melmelix.network.UseAbilityPayload;
import com.melmelix.quantum.QuantumRegistry;
import com.melmelix.quantum.antman.AntAllyEntity;
import com.melmelix.quantum.antman.AntManMastery;
import com.melmelix.quantum.antman.AntManRegistry;
import com.melmelix.quantum.belt.BeltRegistry;
import com.melmelix.quantum.belt.QuantumBelt;
import com.melmelix.quantum.realm.QuantumCamps;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.QuantumRealmBlocks;
import com.melmelix.quantum.realm.QuantumShape;
import com.melmelix.quantum.realm.air.HerbPlan;
import com.melmelix.quantum.realm.air.OxygenHerbs;
import com.melmelix.quantum.realm.chronopolis.ChronoRegistry;
import com.melmelix.quantum.realm.construct.foundry.Foundry;
import com.melmelix.quantum.realm.islands.DriftIslandEntity;
import com.melmelix.quantum.realm.islands.DriftIslandPart;
import com.melmelix.quantum.realm.outskirts.OutskirtsRegistry;
import com.melmelix.quantum.realm.creature.CreatureRegistry;
import com.melmelix.quantum.realm.creature.QuantumAntEntity;
import com.melmelix.quantum.realm.peoples.PeopleCamps;
import com.melmelix.quantum.realm.peoples.PeopleRegistry;
import com.melmelix.quantum.realm.peoples.Tribe;
import com.melmelix.quantum.realm.peoples.TribefolkEntity;
import com.melmelix.quantum.realm.survival.RealmCropBlock;
import com.melmelix.quantum.realm.survival.SurvivalRegistry;
import com.melmelix.quantum.resize.QuantumMastery;
import com.melmelix.quantum.resize.Resize;
import com.melmelix.quantum.story.QuantumQuest;
import com.melmelix.quantum.story.ScepterMountBlock;
import com.melmelix.quantum.story.StoryRegistry;
import com.melmelix.quantum.story.trail.TrailSites;
import com.melmelix.quantum.story.trail.TrailStory;
import com.melmelix.quantum.trap.TrapBlockEntity;
import com.melmelix.quantum.trap.TrapMachine;
import com.melmelix.quantum.trap.TrapRegistry;
import com.melmelix.quantum.resize.ResizeNet;
import com.melmelix.story.ChapterProgress;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.brewing.IBrewingRecipe;
import net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Chapter 5's Quantum Realm: kit, suit, travel, life, quests and the Foundry (jobs 19-25). */
class QuantumJobsTest {

    /**
     * Fetched from Host on every call rather than kept in a field, so a test always reads the
     * player Host currently provides.
     */
    private static ServerPlayer p() {
        return Host.player();
    }

    /**
     * Posts a fresh RegisterBrewingRecipesEvent so every listener adds its recipes, then asks each
     * collected recipe in turn for an output. The first non-empty stack wins. EMPTY means that no
     * recipe accepts this input and ingredient pair, which lets the rule tests check recipes
     * without a brewing stand or any ticks.
     */
    private static ItemStack brew(ItemStack input, ItemStack ingredient) {
        // NeoForge's post returns the event it was given, so its builder now holds whatever the
        // listeners registered.
        RegisterBrewingRecipesEvent event = NeoForge.EVENT_BUS.post(new RegisterBrewingRecipesEvent());
        for (IBrewingRecipe r : event.getBuilder().getRecipes()) {
            ItemStack out = r.getOutput(input, ingredient);
            // A recipe answers "not mine" with an empty stack, so the loop keeps asking until one
            // produces something.
            if (!out.isEmpty()) return out;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Places a brewing stand, opens it by using it with an empty hand, and fills the menu slot by
     * slot by carrying a stack and clicking. It waits one full brew and then checks that both
     * water bottles became the molecular matrix and the single star was used up.
     */
    @Test
    void job19_aBrewingStandBrewsWaterBottlesAndANetherStarIntoTheMolecularMatrix() {
        BlockPos at = Host.standAt(-10900, -9100, 2).north(2);
        // Flag 3 is Minecraft's "update neighbours" (1) plus "send to clients" (2), the same flags
        // every setBlock here uses.
        p().serverLevel().setBlock(at, Blocks.BREWING_STAND.defaultBlockState(), 3);
        try {
            Host.useBlock(ItemStack.EMPTY, at);
            assertTrue(p().containerMenu instanceof BrewingStandMenu, String.valueOf(p().containerMenu));
            // Each array index is the vanilla brewing menu slot it goes into. Slots 0 and 2 get
            // water bottles, slot 1 is left without a bottle, slot 3 takes the ingredient and slot
            // 4 the blaze powder fuel. Clicking slot 1 while carrying EMPTY changes nothing.
            ItemStack[] put = {PotionContents.createItemStack(Items.POTION, Potions.WATER), ItemStack.EMPTY,
                    PotionContents.createItemStack(Items.POTION, Potions.WATER),
                    new ItemStack(Items.NETHER_STAR), new ItemStack(Items.BLAZE_POWDER)};
            for (int slot = 0; slot < put.length; slot++) {
                // A left PICKUP click on an empty slot while a stack is carried drops the whole
                // stack into that slot, as a player's drag would.
                p().containerMenu.setCarried(put[slot]);
                p().containerMenu.clicked(slot, 0, ClickType.PICKUP, p());
            }
            // A vanilla brew lasts 400 ticks, so 401 leaves one tick of margin.
            Host.tick(401);
            assertTrue(p().containerMenu.getSlot(0).getItem().is(QuantumRegistry.MOLECULAR_MATRIX.get()));
            // Slot 1 held no bottle and must stay empty. An empty slot 3 shows that the one nether
            // star was consumed by the brew.
            assertTrue(p().containerMenu.getSlot(1).getItem().isEmpty());
            assertTrue(p().containerMenu.getSlot(2).getItem().is(QuantumRegistry.MOLECULAR_MATRIX.get()));
            assertTrue(p().containerMenu.getSlot(3).getItem().isEmpty());
        } finally {
            // Closes the menu before the stand is replaced with air, so the player is not left
            // holding a menu whose block is gone.
            p().closeContainer();
            p().serverLevel().setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /**
     * Builds a penning trap from the machine's solid parts, leaving out its lid, then finishes it
     * by using packed ice against the block under the lid position. While sneaking, the player
     * loads it with copper, redstone and vacuum tubing. A second player then takes the hose, and
     * the first player takes the tubing back out with an empty hand, which must leave the hose
     * with no carrier.
     */
    @Test
    void job19_tubingTakenBackFromAPenningTrapDropsTheHoseAnotherPlayerCarries() {
        BlockPos origin = Host.standAt(-8400, -8100, 1).offset(4, 0, 0);
        ServerLevel level = p().serverLevel();
        BlockPos lid = origin.offset(0, 3, 0);
        // Every solid part except the lid is placed as its ghost state at the origin plus the
        // part's offset.
        for (SupeMachine.Part part : SupeMachines.get(TrapMachine.ID).solidParts()) {
            BlockPos pos = origin.offset(part.x(), part.y(), part.z());
            if (!pos.equals(lid)) level.setBlock(pos, part.ghost(), 3);
        }
        Host.useOn(new ItemStack(Items.PACKED_ICE), lid.below());
        Host.tick(2);
        // The trap's block entity sits at the origin, which the part offsets are measured from.
        TrapBlockEntity trap = (TrapBlockEntity) level.getBlockEntity(origin);
        // A second ServerPlayer is built straight from a random UUID. It is never added to the
        // level and is only passed to use as a different player from p().
        ServerPlayer alex = new ServerPlayer(Host.server(), level, new GameProfile(UUID.randomUUID(), "Alex"));
        // Sneaking stays held through every use and is cleared in finally, so later tests do not
        // start sneaking.
        p().setShiftKeyDown(true);
        try {
            trap.use(p(), new ItemStack(Items.COPPER_INGOT, 64), origin);
            trap.use(p(), new ItemStack(Items.REDSTONE, 64), origin);
            trap.use(p(), new ItemStack(TrapRegistry.VACUUM_TUBING.get()), origin);
            // Alex takes up the hose; Dev, sneaking with an empty hand, takes the tubing back out.
            trap.use(alex, ItemStack.EMPTY, origin);
            assertEquals(alex.getId(), trap.carrierId());
            trap.use(p(), ItemStack.EMPTY, origin);
            // -1 is what carrierId reports when no player holds the hose.
            assertEquals(-1, trap.carrierId(), "no one carries the hose of a trap without tubing");
        } finally {
            p().setShiftKeyDown(false);
        }
    }

    /**
     * Sends the suit ability as a client would, naming the ability by its ordinal, with the belt
     * in the core slot. It then checks the suit is on.
     */
    @Test
    void job20_theSuitKeyWithTheBeltInTheCoreSlotSuitsUp() {
        CoreSlot.set(p(), new ItemStack(BeltRegistry.QUANTUM_BELT.get()));
        try {
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.QUANTUM_SUIT.ordinal()));
            assertTrue(QuantumBelt.suitOn(p()));
        } finally {
            CoreSlot.set(p(), ItemStack.EMPTY);
        }
    }

    /**
     * A 7 by 7 stone ceiling at height 2 above the stand position leaves two blocks of headroom,
     * which a full-size player fits. The player is shrunk with six scroll steps, then the resize
     * ability is toggled again, and the player must grow back to scale 1.0 under that ceiling.
     */
    @Test
    void aShrunkenPlayerGrowsBackInATunnelTheirFullSizeFits() {
        BlockPos at = Host.standAt(-10800, -9000, 3);
        for (BlockPos c : BlockPos.betweenClosed(at.offset(-3, 2, -3), at.offset(3, 2, 3)))
            p().level().setBlockAndUpdate(c, Blocks.STONE.defaultBlockState());
        CoreSlot.set(p(), new ItemStack(BeltRegistry.QUANTUM_BELT.get()));
        p().setGameMode(GameType.CREATIVE);
        try {
            // Marks the suit as on directly, since the resize ability needs it, without going
            // through the suit ability.
            QuantumBelt.setSuited(p(), true);
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.QUANTUM_RESIZE.ordinal()));
            for (int i = 0; i < 6; i++) {
                // A scroll of -1 asks for a smaller size. Three ticks after each step give the
                // server time to act on it before the next one, and the forty ticks after the loop
                // let the shrink settle before the scale is read.
                PacketDistributor.sendToServer(new ResizeNet.ScrollPayload(-1));
                Host.tick(3);
            }
            Host.tick(40);
            assertTrue(Resize.scale(p()) < 1.0f, "shrunk: " + Resize.scale(p()));
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.QUANTUM_RESIZE.ordinal()));
            Host.tick(100);
            // An exact 1.0 is required after the second toggle and 100 ticks, not just "bigger
            // than shrunk".
            assertEquals(1.0f, Resize.scale(p()));
        } finally {
            for (BlockPos c : BlockPos.betweenClosed(at.offset(-3, 2, -3), at.offset(3, 2, 3)))
                p().level().setBlockAndUpdate(c, Blocks.AIR.defaultBlockState());
            CoreSlot.set(p(), ItemStack.EMPTY);
            p().setGameMode(GameType.SURVIVAL);
        }
    }

    /**
     * Selects "bridge" (entry 3 of the ant command submenu) on a first press while suited. It then
     * counts ant-bridge blocks ahead of the player to show that a carpenter ant came and laid at
     * least part of the span.
     */
    @Test
    void antManBridgeOnAFirstPressSummonsACarpenterAndLaysTheSpan() {
        BlockPos at = Host.standAt(-41600, -23000, 1);
        CoreSlot.set(p(), new ItemStack(BeltRegistry.QUANTUM_BELT.get()));
        QuantumBelt.setSuited(p(), true);
        p().setGameMode(GameType.CREATIVE);
        // Yaw 0 faces south (+z) in Minecraft and pitch 10 looks slightly down, so the bridge is
        // expected on the +z side.
        p().setYRot(0f);
        p().setXRot(10f);
        try {
            PacketDistributor.sendToServer(new SubMenuActionPayload(GemAbility.ANT_COMMAND.ordinal(), SubMenus.SELECT, 3, "bridge"));
            Host.tick(200);
            int span = 0;
            // The box runs three blocks to each side, from three below to one above, and from 0 to
            // 16 blocks south, which is the way yaw 0 looks.
            for (BlockPos c : BlockPos.betweenClosed(at.offset(-3, -3, 0), at.offset(3, 1, 16)))
                if (p().serverLevel().getBlockState(c).is(AntManRegistry.ANT_BRIDGE.get())) span++;
            assertTrue(span > 0, "the bridge's span");
        } finally {
            // Discards every ant ally within 40 blocks so summoned ants cannot act during later
            // tests.
            p().serverLevel().getEntitiesOfClass(AntAllyEntity.class, new AABB(at).inflate(40)).forEach(AntAllyEntity::discard);
            p().setGameMode(GameType.SURVIVAL);
            CoreSlot.set(p(), ItemStack.EMPTY);
        }
    }

    /**
     * Two uses from one stack of four bone meal must take a freshly planted glowgrain straight to
     * MAX_AGE.
     */
    @Test
    void boneMealGrowsARealmCrop() {
        BlockPos at = Host.standAt(-35600, -23000, 3);
        ServerLevel l = p().serverLevel();
        BlockPos soil = at.offset(2, -1, 0);
        l.setBlock(soil, Blocks.FARMLAND.defaultBlockState(), 3);
        l.setBlock(soil.above(), SurvivalRegistry.GLOWGRAIN_CROP.get().defaultBlockState(), 3);
        ItemStack meal = new ItemStack(Items.BONE_MEAL, 4);
        // The bone meal is used on the crop block itself, not on the farmland under it.
        Host.useOn(meal, soil.above());
        Host.useOn(meal, soil.above());
        assertEquals(RealmCropBlock.MAX_AGE, l.getBlockState(soil.above()).getValue(RealmCropBlock.AGE));
    }

    /** The block is set at pos and broken there by the player; returns what fell (picked up). */
    static List<ItemStack> harvest(BlockPos pos, BlockState state) {
        p().serverLevel().setBlock(pos, state, 3);
        Host.breakBlock(pos);
        // The search box is widened by one block each way because dropped items scatter a little
        // from the broken block.
        List<ItemEntity> fell = p().serverLevel().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1));
        // Drops are removed before returning, so the next harvest at the same spot does not count
        // them again.
        fell.forEach(ItemEntity::discard);
        return fell.stream().map(ItemEntity::getItem).toList();
    }

    /**
     * Adds up stack counts, not stacks, so two stacks of 1 give 2. An item with no stacks in the
     * list gives 0.
     */
    static int count(List<ItemStack> drops, Item item) {
        return drops.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    /**
     * Breaking by hand in survival must give each herb exactly one harvest item. A young glowgrain
     * gives one seed and no grain, while a ripe one gives at least one of each. Ripe ember tubers
     * give two or more, and a ripe aerolily crop gives the aerolily harvest item.
     */
    @Test
    void job22_herbsAndRipeRealmCropsBrokenByHandGiveTheirHarvest() {
        BlockPos at = Host.standAt(-35700, -23000, 3).east(2);
        // The crops are placed over farmland, and each harvest reuses this same spot.
        p().serverLevel().setBlock(at.below(), Blocks.FARMLAND.defaultBlockState(), 3);
        p().setGameMode(GameType.SURVIVAL);
        // In vanilla a creative break drops nothing, so survival with an empty hand is needed to
        // see the plain bare-hand drops.
        p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        for (int kind : new int[] {HerbPlan.AEROLILY, HerbPlan.SPORELUNG}) {
            List<ItemStack> herb = harvest(at, OxygenHerbs.HERBS[kind].get().defaultBlockState());
            assertEquals(1, count(herb, OxygenHerbs.HARVEST[kind].get()), herb.toString());
        }
        BlockState glowgrain = SurvivalRegistry.GLOWGRAIN_CROP.get().defaultBlockState();
        List<ItemStack> young = harvest(at, glowgrain);
        // Compares seeds and grain as one pair, so a young crop giving [1, 0] is the only passing
        // case.
        assertEquals(List.of(1, 0), List.of(count(young, SurvivalRegistry.GLOWGRAIN_SEEDS.get()), count(young, SurvivalRegistry.GLOWGRAIN.get())), young.toString());
        List<ItemStack> ripe = harvest(at, glowgrain.setValue(RealmCropBlock.AGE, RealmCropBlock.MAX_AGE));
        assertTrue(count(ripe, SurvivalRegistry.GLOWGRAIN_SEEDS.get()) >= 1 && count(ripe, SurvivalRegistry.GLOWGRAIN.get()) >= 1, ripe.toString());
        List<ItemStack> tubers = harvest(at, SurvivalRegistry.EMBER_TUBER_CROP.get().defaultBlockState().setValue(RealmCropBlock.AGE, RealmCropBlock.MAX_AGE));
        assertTrue(count(tubers, SurvivalRegistry.EMBER_TUBER.get()) >= 2, tubers.toString());
        List<ItemStack> lily = harvest(at, SurvivalRegistry.AEROLILY_CROP.get().defaultBlockState().setValue(RealmCropBlock.AGE, RealmCropBlock.MAX_AGE));
        assertTrue(count(lily, OxygenHerbs.HARVEST[HerbPlan.AEROLILY].get()) >= 1, lily.toString());
    }

    /**
     * Four placements are tried with a stack of three torches. Using the west face of a stone must
     * place a wall torch facing west, and using its top face must place a standing torch. Using
     * the underside of a roof three blocks up, or the side of the placed torch, must place
     * nothing. A final count of 1 shows exactly two torches were used up, so refused attempts keep
     * the item.
     */
    @Test
    void job22_theLumenTorchGoesOnAStonesSideFacingAwayAndOnItsTopButNotUnderItNorOnATorch() {
        BlockPos at = Host.standAt(-35900, -23100, 3), stone = at.east(2), roof = stone.above(3);
        ServerLevel l = p().serverLevel();
        l.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        l.setBlock(roof, Blocks.STONE.defaultBlockState(), 3);
        p().setGameMode(GameType.SURVIVAL);
        ItemStack torches = new ItemStack(SurvivalRegistry.LUMEN_TORCH_ITEM.get(), 3);
        // Using the stone's west face puts the torch in the block west of it, attached to that
        // face.
        torchOn(torches, stone, Direction.WEST);
        torchOn(torches, stone, Direction.UP);
        torchOn(torches, roof, Direction.DOWN);
        // This targets the standing torch placed just before it, at stone.above(), not the stone
        // itself.
        torchOn(torches, stone.above(), Direction.WEST);
        BlockState wall = l.getBlockState(stone.west());
        assertTrue(wall.is(SurvivalRegistry.LUMEN_WALL_TORCH.get()) && wall.getValue(WallTorchBlock.FACING) == Direction.WEST, wall.toString());
        assertTrue(l.getBlockState(stone.above()).is(SurvivalRegistry.LUMEN_TORCH.get()), l.getBlockState(stone.above()).toString());
        assertTrue(l.getBlockState(roof.below()).isAir() && l.getBlockState(stone.above().west()).isAir(),
                "nothing under the roof's bottom nor on the torch's side");
        assertEquals(1, torches.getCount());
    }

    /** The player uses the held torches on the given face of the block at pos. */
    private static void torchOn(ItemStack torches, BlockPos pos, Direction face) {
        p().setItemInHand(InteractionHand.MAIN_HAND, torches);
        torches.getItem().useOn(new UseOnContext(p().level(), p(), InteractionHand.MAIN_HAND, torches,
                new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false)));
    }

    /**
     * At quest stage 5, the player enters the realm and goes to the Cinderhook site. The test
     * waits for the tagged trail encounter to spawn and kills every mob in it. It then checks that
     * the chief-down flag is set and that the cage door block beside the site is air rather than
     * water.
     */
    @Test
    void theCinderChiefsFallOpensTheCageDoorToAir() {
        QuantumQuest.adminSet(p(), 5);
        Host.run("melmelix quantum enter");
        try {
            Host.run("melmelix quantum sites goto cinderhook");
            // CINDERHOOK is read as x, y, z at indices 0 to 2, while CAGE's two values are used as
            // x and z, with the door's height taken from the hook.
            int[] hook = TrailSites.CINDERHOOK, cage = TrailSites.CAGE;
            // The search box reaches 40 blocks each way across and from height 0 to 200.
            AABB near = new AABB(hook[0] - 40, 0, hook[2] - 40, hook[0] + 40, 200, hook[2] + 40);
            List<Mob> fight = List.of();
            // Polls up to 60 times, 10 ticks apart, so at most 600 ticks, and stops once any
            // encounter mob is found.
            for (int i = 0; i < 60 && fight.isEmpty(); i++) {
                // Health is refilled every round so the player lives through the wait even if
                // something is already attacking.
                p().setHealth(p().getMaxHealth());
                Host.tick(10);
                fight = p().serverLevel().getEntitiesOfClass(Mob.class, near, m -> m.getTags().contains("ib_trail_encounter"));
            }
            fight.forEach(Mob::kill);
            Host.tick(20);
            assertTrue(QuantumQuest.has(p(), TrailStory.CHIEF_DOWN));
            BlockPos door = new BlockPos(cage[0] + 1, hook[1] + 1, cage[1]);
            assertTrue(p().level().getBlockState(door).isAir(), "the cage door opens to air, not water");
        } finally {
            // Resets the quest to stage 0 and leaves the realm, so later tests start outside the
            // realm with no story progress.
            QuantumQuest.adminSet(p(), 0);
            Host.run("melmelix quantum leave");
            p().setHealth(p().getMaxHealth());
        }
    }

    /**
     * The enter command's output must contain the enter message key followed by the player's name,
     * and the player's level must then be the realm.
     */
    @Test
    void job21_quantumEnterAndLeave() {
        String in = Host.run("melmelix quantum enter");
        try {
            assertTrue(in.contains("message.melmelix.quantum.enter [Dev]"), in);
            assertTrue(QuantumRealm.isLevel(p().level()));
        } finally {
            Host.run("melmelix quantum leave");
        }
        // Checked after finally, so it tests the leave command run there.
        assertFalse(QuantumRealm.isLevel(p().level()));
    }

    /**
     * The player's block and the block above are filled with water, as is a two-block pen beside
     * them holding a pig. Air must fall one unit a tick while the head is under water, and rise
     * four a tick once the head block is cleared. With the head under water again, putting on the
     * ruined helmet must refill the air in one tick, while the pig in the pen drowns.
     */
    @Test
    void job22_underWaterABarePlayersBreathRunsDownTheRuinedHelmetFillsItAndAPigHeldThereDrowns() {
        BlockPos at = Host.standAt(-7150, -5650, 4), pen = at.east(3);
        ServerLevel level = p().serverLevel();
        p().setGameMode(GameType.SURVIVAL);
        // Effects are cleared first, since water breathing or similar effects left by earlier
        // tests would stop the air from falling.
        p().removeAllEffects();
        p().setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        p().setAirSupply(p().getMaxAirSupply());
        for (BlockPos b : List.of(at, at.above(), pen, pen.above())) level.setBlock(b, Blocks.WATER.defaultBlockState(), 3);
        Pig pig = EntityType.PIG.create(level);
        pig.moveTo(pen.getX() + 0.5, pen.getY(), pen.getZ() + 0.5, 0f, 0f);
        level.addFreshEntity(pig);
        try {
            Host.tick(40);
            // A player's maximum air is 300, so 40 ticks under water at one a tick leaves 300 - 40
            // = 260.
            assertEquals(260, p().getAirSupply(), "a breath a tick used up under water");
            // Clearing the head block lets the player breathe. Five ticks at four a tick give 260
            // + 20 = 280.
            level.setBlock(at.above(), Blocks.AIR.defaultBlockState(), 3);
            Host.tick(5);
            assertEquals(280, p().getAirSupply(), "4 a tick won back out of it");
            level.setBlock(at.above(), Blocks.WATER.defaultBlockState(), 3);
            // The head block is water again, so only the helmet can explain the full air in the
            // next tick.
            p().setItemSlot(EquipmentSlot.HEAD, new ItemStack(ChronoRegistry.HELMET_ITEM.get()));
            Host.tick(1);
            assertEquals(p().getMaxAirSupply(), p().getAirSupply(), "the ruined helmet's breath");
            // A vanilla pig has 10 health and 300 air. It runs out after 300 ticks, then takes 2
            // drowning damage every 20 ticks, so it dies near tick 400. The 600-tick cap leaves
            // margin, and the loop stops as soon as the pig dies.
            for (int i = 0; i < 600 && !pig.isDeadOrDying(); i++) Host.tick(1);
            assertTrue(pig.isDeadOrDying(), "the pig drowned: health " + pig.getHealth() + ", air " + pig.getAirSupply());
        } finally {
            pig.discard();
            for (BlockPos b : List.of(at, at.above(), pen, pen.above())) level.setBlock(b, Blocks.AIR.defaultBlockState(), 3);
            p().setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            p().setAirSupply(p().getMaxAirSupply());
        }
    }

    /**
     * Limit -1 keeps trailing empty pieces, so the piece count minus one always equals the number
     * of times the line key appears. That holds even when the key ends the output. Each tribe must
     * appear once.
     */
    @Test
    void job22_peoplesRepListsEveryTribe() {
        String out = Host.run("melmelix peoples rep");
        int lines = out.split("people\\.melmelix\\.rep\\.line", -1).length - 1;
        assertEquals(Tribe.ALL.length, lines, out);
    }

    /**
     * Teleports the player into the middle of the Duskveil camp nearest the origin. It must find a
     * Duskveil trader among the folk there and a chest tied to the camp's loot table. Opening that
     * chest must show it with contents.
     */
    @Test
    void job22_aDuskveilCampMetByThePlayerHoldsItsFolkAndAChestOfItsTable() {
        QuantumCamps.Camp c = PeopleCamps.nearest(Tribe.DUSKVEIL, 0, 0, 12);
        BlockPos mid = new BlockPos(c.x(), c.y() + 1, c.z());
        AABB camp = new AABB(mid).inflate(22, 1, 22);
        Host.run("melmelix quantum enter");
        p().setGameMode(GameType.CREATIVE);
        try {
            p().teleportTo(p().serverLevel(), mid.getX() + 0.5, mid.getY(), mid.getZ() + 0.5, 0f, 0f);
            Host.tick(5);
            List<TribefolkEntity> folk = p().serverLevel().getEntitiesOfClass(TribefolkEntity.class, camp);
            assertTrue(folk.stream().anyMatch(f -> f.tribe() == Tribe.DUSKVEIL && f.role() == TribefolkEntity.Role.TRADER), folk.toString());
            BlockPos at = null;
            // Keeps the last chest found in the scan. immutable is needed because betweenClosed
            // reuses one mutable position for every step.
            for (BlockPos b : BlockPos.betweenClosed(mid.offset(-22, -1, -22), mid.offset(22, 1, 22)))
                if (p().level().getBlockState(b).is(Blocks.CHEST)) at = b.immutable();
            ChestBlockEntity chest = (ChestBlockEntity) p().level().getBlockEntity(at);
            // The loot table is read before the chest is opened, because vanilla containers drop
            // their loot table reference once they fill themselves on opening.
            assertEquals(MelmeLixMod.id("chests/realm_camp_duskveil"), chest.getLootTable().location());
            Host.useBlock(ItemStack.EMPTY, at);
            assertTrue(p().containerMenu instanceof ChestMenu m && m.getContainer() == chest && !chest.isEmpty());
        } finally {
            p().closeContainer();
            // Discards the camp's folk so they do not keep acting near that spot after the player
            // has left.
            p().serverLevel().getEntitiesOfClass(TribefolkEntity.class, camp).forEach(TribefolkEntity::discard);
            p().setGameMode(GameType.SURVIVAL);
            Host.run("melmelix quantum leave");
        }
    }

    /**
     * A Wickwright guard is spawned three blocks south of the player, facing it. While the player
     * is in survival, the guard must keep the player it was given as a target, and it must let go
     * once the player turns creative.
     */
    @Test
    void job22_aTribeGuardDropsAPlayerWhoTurnedCreative() {
        BlockPos at = Host.standAt(-7000, -5000, 4);
        TribefolkEntity guard = PeopleRegistry.TYPES.get(Tribe.WICKWRIGHT).get().create(p().serverLevel());
        guard.setRole(TribefolkEntity.Role.GUARD);
        // Yaw 180 faces north (-z), toward the player standing at z + 0.5.
        guard.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 3.5, 180f, 0f);
        p().serverLevel().addFreshEntity(guard);
        p().setGameMode(GameType.SURVIVAL);
        try {
            guard.setTarget(p());
            Host.tick(10);
            assertEquals(p(), guard.getTarget(), "the guard keeps a player in survival");
            p().setGameMode(GameType.CREATIVE);
            Host.tick(10);
            assertEquals(null, guard.getTarget(), "the guard drops the player who turned creative");
        } finally {
            guard.discard();
            p().setGameMode(GameType.SURVIVAL);
        }
    }

    /**
     * Four mobs stand in a row: a spindlefolk, two scrapjaws and a lumari. The first scrapjaw
     * hurts the spindlefolk. Four ticks later, the second scrapjaw must not be targeting the
     * first, and the lumari must still answer an interaction.
     */
    @Test
    void job22_aScrapjawHittingASpindlefolkTurnsNoScrapjawOnItsKindAndLeavesTheLumariTalking() {
        BlockPos at = Host.standAt(-7100, -5000, 6);
        ServerLevel l = p().serverLevel();
        Mob[] m = {CreatureRegistry.SPINDLEFOLK.get().create(l), CreatureRegistry.SCRAPJAW.get().create(l),
                CreatureRegistry.SCRAPJAW.get().create(l), CreatureRegistry.LUMARI.get().create(l)};
        for (int i = 0; i < m.length; i++) {
            // 2.5 * i - 3 places them at x offsets -3, -0.5, 2 and 4.5, so 2.5 blocks apart.
            m[i].moveTo(at.getX() + 2.5 * i - 3, at.getY(), at.getZ() + 3.5, 0f, 0f);
            l.addFreshEntity(m[i]);
        }
        p().setGameMode(GameType.CREATIVE);
        try {
            Host.tick(1);
            // The mobAttack source names m[1] as the attacker, so any hurt-by reaction sees a
            // scrapjaw striking the spindlefolk.
            m[0].hurt(l.damageSources().mobAttack(m[1]), 1f);
            Host.tick(4);
            assertTrue(m[2].getTarget() != m[1], "the other Scrapjaw is not turned on its kind");
            // CONSUME is the result expected from an interaction that is still taken up, which
            // here means the lumari still talks.
            assertEquals(net.minecraft.world.InteractionResult.CONSUME, Host.interact(m[3]), "the Lumari still answers");
        } finally {
            for (Mob e : m) e.discard();
            p().setGameMode(GameType.SURVIVAL);
        }
    }

    /**
     * A stone wall seven wide and eight high stands five blocks south of the ant. After taming,
     * saddling and mounting the ant, the test drives a client-side copy of it with forward held.
     * The highest point the copy reaches must be at least the wall's top.
     */
    @Test
    void job22_aTamedSaddledQuantumAntRiddenForwardIntoAWall8HighClimbsIt() {
        BlockPos at = Host.standAt(-7250, -5350, 6);
        ServerLevel level = p().serverLevel();
        for (int dx = -3; dx <= 3; dx++) for (int dy = 0; dy < 8; dy++) level.setBlock(at.offset(dx, dy, 5), Blocks.STONE.defaultBlockState(), 3);
        QuantumAntEntity ant = CreatureRegistry.QUANTUM_ANT.get().create(level);
        ant.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 2.5, 0f, 0f);
        level.addFreshEntity(ant);
        p().setGameMode(GameType.CREATIVE);
        // A client level with no connection, built only to hold the client copy of the ant. It
        // shares the server level's dimension and difficulty.
        ClientLevel client = new ClientLevel(null, new ClientLevel.ClientLevelData(level.getDifficulty(), false, false), level.dimension(),
                level.dimensionTypeRegistration(), 8, 8, null, null, false, 0L);
        LocalPlayer me = new LocalPlayer(null, client, p().getGameProfile());
        try {
            // Tamed by a Prism Shard, saddled, and mounted by an empty-handed click.
            for (ItemStack held : List.of(new ItemStack(CreatureRegistry.PRISM_SHARD.get()), new ItemStack(Items.SADDLE), ItemStack.EMPTY)) {
                p().setItemInHand(InteractionHand.MAIN_HAND, held);
                Host.interact(ant);
            }
            assertSame(ant, p().getVehicle());
            // The client's copy of the ant, ridden by the client's player holding forward toward the wall.
            QuantumAntEntity mine = (QuantumAntEntity) ant.getType().create(client);
            // Copies the server ant's synched data values onto the client copy, as a network
            // update would.
            mine.getEntityData().assignFrom(ant.getEntityData());
            mine.moveTo(ant.getX(), ant.getY(), ant.getZ(), 0f, 0f);
            client.addEntity(mine);
            // force true skips the usual checks on whether the rider may mount.
            me.startRiding(mine, true);
            // zza is the forward movement input, and 1 means forward is held.
            me.zza = 1f;
            double top = mine.getY();
            for (int t = 0; t < 80; t++) {
                // Only the client copy is ticked here, and its height is what is measured.
                mine.tick();
                top = Math.max(top, mine.getY());
            }
            assertTrue(top >= at.getY() + 8, "risen to " + (top - at.getY()) + " over the foot of a wall 8 high");
        } finally {
            p().stopRiding();
            ant.discard();
            for (int dx = -3; dx <= 3; dx++) for (int dy = 0; dy < 8; dy++) level.setBlock(at.offset(dx, dy, 5), Blocks.AIR.defaultBlockState(), 3);
            p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            p().setGameMode(GameType.SURVIVAL);
        }
    }

    /**
     * A solid stone block seven wide, eight high and six deep is built just south of the ant.
     * After the ant is tamed, its owner is teleported onto the top. Within 200 ticks the ant must
     * climb up and come closer than FOLLOW_STOP.
     */
    @Test
    void job22_aTamedQuantumAntWhoseOwnerStandsOnAWall8HighClimbsItAndWalksOnToTheOwner() {
        BlockPos at = Host.standAt(-7250, -5350, 6);
        ServerLevel level = p().serverLevel();
        for (BlockPos b : BlockPos.betweenClosed(at.offset(-3, 0, 5), at.offset(3, 7, 10))) level.setBlock(b, Blocks.STONE.defaultBlockState(), 3);
        QuantumAntEntity ant = CreatureRegistry.QUANTUM_ANT.get().create(level);
        ant.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        level.addFreshEntity(ant);
        p().setGameMode(GameType.CREATIVE);
        try {
            p().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CreatureRegistry.PRISM_SHARD.get()));
            Host.interact(ant);
            p().teleportTo(level, at.getX() + 0.5, at.getY() + 8, at.getZ() + 9.5, 0f, 0f);
            // Ticks one at a time and stops as soon as the ant is within FOLLOW_STOP, so a quick
            // ant ends the wait early.
            for (int t = 0; t < 200 && ant.distanceTo(p()) >= QuantumAntEntity.FOLLOW_STOP; t++) Host.tick(1);
            assertTrue(ant.distanceTo(p()) < QuantumAntEntity.FOLLOW_STOP, "the ant rests " + ant.distanceTo(p()) + " from its owner at " + ant.position());
        } finally {
            ant.discard();
            for (BlockPos b : BlockPos.betweenClosed(at.offset(-3, 0, 5), at.offset(3, 7, 10))) level.setBlock(b, Blocks.AIR.defaultBlockState(), 3);
            p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            p().setGameMode(GameType.SURVIVAL);
        }
    }

    /**
     * Inside the realm, the player must be in vacuum. The oxygen is lowered by 200 and a water
     * bottle is drunk. The bottle must be left empty, and oxygen must rise by more than 50.
     */
    @Test
    void job22_aWaterBottleDrunkInTheRealmsVacuumRaisesTheOxygenMeter() {
        Host.run("melmelix quantum enter");
        try {
            Host.tick(1);
            assertTrue(SpaceOxygen.isVacuum(p()), "the realm's vacuum");
            // A negative amount lowers oxygen, leaving room for the drink to raise it.
            SpaceOxygen.restore(p(), -200);
            int before = SpaceOxygen.level(p());
            Host.use(PotionContents.createItemStack(Items.POTION, Potions.WATER));
            // Drinking a vanilla potion takes 32 ticks. The loop stops when use ends and caps the
            // wait at 40.
            for (int i = 0; i < 40 && p().isUsingItem(); i++) Host.tick(1);
            assertTrue(p().getMainHandItem().is(Items.GLASS_BOTTLE), "drunk: " + p().getMainHandItem());
            assertTrue(SpaceOxygen.level(p()) > before + 50, before + " -> " + SpaceOxygen.level(p()));
        } finally {
            p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            Host.run("melmelix quantum leave");
            // Refills oxygen to MAX after leaving, so later tests start with a full meter.
            SpaceOxygen.restore(p(), SpaceOxygen.MAX);
        }
    }

    /**
     * With safe zones turned off, going to the infernal depths must still set the oxygen drain to
     * 24.
     */
    @Test
    void job22_withSafeZonesOffTheInfernalDepthsStillThinTheAir() {
        Host.run("melmelix quantum enter");
        // The config value is set before try but restored to true in finally, since it is shared
        // by every later test.
        ServerConfig.QUANTUM_SAFE_ZONES.set(false);
        try {
            Host.run("melmelix quantum goto infernal_depths");
            Host.tick(20);
            assertEquals(24, SpaceOxygen.drainTicks(p()), "360 s of air at the depths' harshness 2.5");
        } finally {
            ServerConfig.QUANTUM_SAFE_ZONES.set(true);
            Host.run("melmelix quantum leave");
        }
    }

    /**
     * A glowcap is placed under the player's feet and the player is dropped from eight blocks
     * twice, first standing and then sneaking. Standing, the player must land more than once, rise
     * over three blocks after the first landing and take no damage. Sneaking, the player must land
     * once with no rise and lose some health.
     */
    @Test
    void job22_aDropOf8OntoAGlowcapBouncesThePlayerWithNoDamageAndSneakingLandsPlainly() {
        BlockPos at = Host.standAt(-7250, -5650, 1);
        ServerLevel level = p().serverLevel();
        level.setBlock(at.below(), QuantumRealmBlocks.GLOWCAP.get().defaultBlockState(), 3);
        p().setGameMode(GameType.SURVIVAL);
        p().removeAllEffects();
        try {
            for (boolean sneaking : new boolean[] { false, true }) {
                p().setShiftKeyDown(sneaking);
                p().setHealth(p().getMaxHealth());
                // Clears the hurt cooldown so the sneaking drop's damage is not swallowed by
                // invulnerability left from an earlier hit.
                p().invulnerableTime = 0;
                p().teleportTo(level, at.getX() + 0.5, at.getY() + 8, at.getZ() + 0.5, 0f, 0f);
                p().setDeltaMovement(Vec3.ZERO);
                // Its client's steps, with no key held: the landings, and how high it rose after the first.
                int landings = 0;
                double rose = 0;
                for (int t = 0; t < 60; t++) {
                    // Whether the player was airborne is read before the step, so a landing is an
                    // air-to-ground change across one step.
                    boolean air = !p().onGround();
                    p().travel(Vec3.ZERO);
                    Host.tick(1);
                    if (air && p().onGround()) landings++;
                    if (landings > 0) rose = Math.max(rose, p().getY() - at.getY());
                }
                String seen = (sneaking ? "sneaking: " : "") + landings + " landings, rose " + rose + ", health " + p().getHealth();
                // A rise under 1e-3 means no bounce, and health below maximum means the fall hurt.
                if (sneaking) assertTrue(landings == 1 && rose < 1e-3 && p().getHealth() < p().getMaxHealth(), seen);
                else assertTrue(landings > 1 && rose > 3 && p().getHealth() == p().getMaxHealth(), seen);
            }
        } finally {
            p().setShiftKeyDown(false);
            p().setHealth(p().getMaxHealth());
            // The block under the feet is set back to stone after the glowcap.
            level.setBlock(at.below(), Blocks.STONE.defaultBlockState(), 3);
        }
    }

    /**
     * Inside the realm, the test waits for drift islands and picks a deck on the nearest island
     * that has one. It sets a stone ledge just west of the deck and walks the player east off the
     * ledge onto the deck. The player must end up on the ground, level with the deck's top.
     */
    @Test
    void job22_aPlayerWalkingFromALedgeOntoADriftIslandsDeckStandsOnIt() {
        Host.run("melmelix quantum enter");
        ServerLevel level = p().serverLevel();
        BlockPos ledge = null;
        try {
            // The islands the realm spawns around the player, once each 20 ticks as their chunks come in.
            List<DriftIslandEntity> near = new java.util.ArrayList<>();
            // Waits in 20-tick steps for at most 400 ticks, and stops as soon as any island lies
            // within 200 blocks.
            for (int t = 0; t < 400 && near.isEmpty(); t += 20) {
                Host.tick(20);
                near.addAll(level.getEntitiesOfClass(DriftIslandEntity.class, p().getBoundingBox().inflate(200)));
            }
            // The deck: of the nearest island that has one, the highest of its solid parts at least 2.5 across each way.
            DriftIslandPart top = near.stream().sorted(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(p())))
                    .map(e -> java.util.Arrays.stream(e.getParts()).map(part -> (DriftIslandPart) part)
                            .filter(part -> part.solid() && part.getBoundingBox().getXsize() >= 2.5 && part.getBoundingBox().getZsize() >= 2.5)
                            .max(java.util.Comparator.comparingDouble(part -> part.getBoundingBox().maxY)))
                    .flatMap(java.util.Optional::stream).findFirst()
                    .orElseThrow(() -> new AssertionError(near.size() + " islands near " + p().position() + ", none with a deck"));
            // A stone ledge west of it, less than a block from its edge, its top a block or two above the deck's, which rises and sinks as it drifts.
            AABB deck = top.getBoundingBox();
            double z = (deck.minZ + deck.maxZ) / 2;
            // BlockPos.containing floors each coordinate. The ledge's x is one block west of the
            // deck's edge, and its y is the deck's top rounded up.
            ledge = BlockPos.containing(deck.minX - 1.0, Math.ceil(deck.maxY), z);
            level.setBlock(ledge, Blocks.STONE.defaultBlockState(), 3);
            p().setGameMode(GameType.CREATIVE);
            p().getAbilities().flying = false;
            p().removeAllEffects();
            // Yaw -90 faces east (+x), toward the deck, and the player stands on the ledge's top
            // face.
            p().teleportTo(level, ledge.getX() + 0.5, ledge.getY() + 1, z, -90f, 0f);
            // The island's ticks, each followed by its client's step: the client's island carries the player standing on the deck
            // by the deck's move (the server's carries no player), then W held east until its box is over the deck, then no key.
            for (int t = 0; t < 40; t++) {
                AABB was = top.getBoundingBox();
                Host.tick(1);
                AABB now = top.getBoundingBox();
                // A player whose feet were within 1e-3 of the deck's old top is moved by the
                // deck's shift on all three axes. For example, if the top goes from 70.0 to 70.05,
                // a player at 70.0 is lifted to 70.05.
                if (Math.abs(p().getY() - was.maxY) < 1e-3) p().setPos(p().getX() + now.minX - was.minX, p().getY() + now.maxY - was.maxY, p().getZ() + now.minZ - was.minZ);
                // travel's z component is the forward input, so (0, 0, 1) walks east. Input stops
                // once the player's box starts more than half a block past the deck's west edge.
                p().travel(p().getBoundingBox().minX < top.getBoundingBox().minX + 0.5 ? new Vec3(0, 0, 1) : Vec3.ZERO);
            }
            assertTrue(p().onGround() && Math.abs(p().getY() - top.getBoundingBox().maxY) < 1e-3,
                    "at " + p().position() + ", the deck's top " + top.getBoundingBox().maxY);
        } finally {
            if (ledge != null) level.setBlock(ledge, Blocks.AIR.defaultBlockState(), 3);
            Host.run("melmelix quantum leave");
        }
    }

    /**
     * Inside the realm, the suited player turns the regulator off and scrolls larger until
     * Resistance appears, which must be level V. In survival, a zombie's blow must then land
     * without costing any health. Afterwards the test waits for the player to be out of the realm.
     */
    @Test
    void job21_theCrossingOutOfTheRealmsResistanceVTakesAMobsBlowWhole() {
        Host.run("melmelix quantum enter");
        CoreSlot.set(p(), new ItemStack(BeltRegistry.QUANTUM_BELT.get()));
        QuantumBelt.setSuited(p(), true);
        p().setGameMode(GameType.CREATIVE);
        Zombie zombie = EntityType.ZOMBIE.create(p().serverLevel());
        try {
            QuantumBelt.setRegulatorOff(p(), true);
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.QUANTUM_RESIZE.ordinal()));
            // Scrolls up one step every three ticks, for at most 40 steps, and stops once
            // Resistance shows up.
            for (int i = 0; i < 40 && !p().hasEffect(MobEffects.DAMAGE_RESISTANCE); i++) {
                PacketDistributor.sendToServer(new ResizeNet.ScrollPayload(1));
                Host.tick(3);
            }
            // Effect amplifiers count from 0, so 4 is level V. At 20% per level, that cuts all
            // such damage to zero.
            assertEquals(4, p().getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier(), "the crossing's Resistance V");
            p().setGameMode(GameType.SURVIVAL);
            p().setHealth(p().getMaxHealth());
            zombie.moveTo(p().getX() + 1, p().getY(), p().getZ(), 0f, 0f);
            p().serverLevel().addFreshEntity(zombie);
            // doHurtTarget returns true only when the attack went through, so the unchanged health
            // comes from the resistance and not from a missed hit.
            assertTrue(zombie.doHurtTarget(p()));
            assertEquals(p().getMaxHealth(), p().getHealth());
            // Gives up to 200 ticks, in steps of 10, for the crossing to carry the player out.
            // finally leaves by command if the player is still in.
            for (int i = 0; i < 20 && QuantumRealm.inRealm(p()); i++) Host.tick(10);
        } finally {
            zombie.discard();
            p().setGameMode(GameType.SURVIVAL);
            CoreSlot.set(p(), ItemStack.EMPTY);
            if (QuantumRealm.inRealm(p())) Host.run("melmelix quantum leave");
            p().setHealth(p().getMaxHealth());
        }
    }

    /**
     * The site checker marks each site with "ok  " or "BAD ". At least one ok and no BAD must
     * appear.
     */
    @Test
    void job23_theRealmQuestSitesPassTheirChecklist() {
        String out = Host.run("melmelix quantum sites check");
        assertTrue(out.contains("ok  "), out);
        assertFalse(out.contains("BAD "), out);
    }

    /**
     * The player hurts an outlaw standing three blocks from a barkeeper, and the barkeeper must
     * still answer an interaction four ticks later.
     */
    @Test
    void job23_aStoryFolkBesideAnOutlawThePlayerHurtStillTalks() {
        BlockPos at = Host.standAt(-7100, -5100, 6);
        ServerLevel l = p().serverLevel();
        Mob[] m = {OutskirtsRegistry.OUTLAW.get().create(l), OutskirtsRegistry.BARKEEPER.get().create(l)};
        for (int i = 0; i < m.length; i++) {
            m[i].moveTo(at.getX() + 3 * i - 1, at.getY(), at.getZ() + 3.5, 0f, 0f);
            l.addFreshEntity(m[i]);
        }
        try {
            Host.tick(1);
            m[0].hurt(l.damageSources().playerAttack(p()), 1f);
            Host.tick(4);
            assertEquals(net.minecraft.world.InteractionResult.CONSUME, Host.interact(m[1]), "the barkeeper still talks");
        } finally {
            for (Mob e : m) e.discard();
        }
    }

    /**
     * Places a scepter mount on the block south of the player. Its FACING must be north. Of its
     * collision boxes, exactly one must lie between the shelf and the top, and it must sit wholly
     * in the north half.
     */
    @Test
    void job23_aScepterMountPlacedByAPlayerFacingSouthFacesNorthWithItsPanelOnThatSide() {
        BlockPos at = Host.standAt(-35900, -23300, 3), stand = at.south(2);
        Host.useOn(new ItemStack(StoryRegistry.SCEPTER_MOUNT_ITEM.get()), stand.below());
        BlockState s = p().serverLevel().getBlockState(stand);
        assertEquals(Direction.NORTH, s.getValue(ScepterMountBlock.FACING), s.toString());
        // The panel is the box between the shelf (top 4) and the top (from 12.4).
        List<AABB> panel = s.getCollisionShape(p().serverLevel(), stand).toAabbs().stream()
                .filter(b -> b.minY >= 4 / 16.0 && b.maxY <= 12.4 / 16.0 + 1e-6).toList();
        // North is -z, so a panel with maxZ at or below 0.5 lies in the block's north half.
        assertTrue(panel.size() == 1 && panel.get(0).maxZ <= 0.5, panel.toString());
    }

    /**
     * Phase 1 must map to LOCKDOWN, and the reset command must bring the Foundry back to DORMANT.
     */
    @Test
    void job24_foundryPhaseIsSetAndResetToDormant() {
        Host.run("melmelix foundry phase 1");
        assertEquals(Foundry.LOCKDOWN, Foundry.phase(Host.server()));
        Host.run("melmelix foundry reset");
        assertEquals(Foundry.DORMANT, Foundry.phase(Host.server()));
    }

    /**
     * A cow stands four blocks south of the suited player. Sending the bio blast ability must
     * lower its health at once, with no tick between sending and the check.
     */
    @Test
    void job25_antManBioBlastHitsWhatIsInFront() {
        BlockPos at = Host.standAt(-6800, -5000, 6);
        Animal cow = EntityType.COW.create(p().serverLevel());
        cow.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 4.5, 180f, 0f);
        p().serverLevel().addFreshEntity(cow);
        CoreSlot.set(p(), new ItemStack(BeltRegistry.QUANTUM_BELT.get()));
        QuantumBelt.setSuited(p(), true);
        p().setGameMode(GameType.CREATIVE);
        try {
            float before = cow.getHealth();
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.BIO_BLAST.ordinal()));
            assertTrue(cow.getHealth() < before, "the cow was hit");
        } finally {
            p().setGameMode(GameType.SURVIVAL);
            CoreSlot.set(p(), ItemStack.EMPTY);
            cow.discard();
        }
    }

    /**
     * Sprints twenty steps at normal size and then shrunk, using mastery level 1 with full charge.
     * Exhaustion per block moved must be lower when shrunk, but still above zero.
     */
    @Test
    void job25_aShrunkAntManSprintingKeepsLessExhaustionForEachBlockThanAtNormalSizeButSome() {
        BlockPos at = Host.standAt(-6900, -5000, 10);
        CoreSlot.set(p(), new ItemStack(BeltRegistry.QUANTUM_BELT.get()));
        QuantumBelt.setSuited(p(), true);
        // XP is set to the threshold of mastery level 1, taken from LEVELS, and cleared to 0 in
        // finally.
        p().setData(QuantumMastery.XP, (float) QuantumMastery.LEVELS[1]);
        p().setData(Resize.CHARGE_RED, 1.0f);
        try {
            double[] perBlock = new double[2];
            for (int i = 0; i < 2; i++) {
                // The first pass runs at normal size. Only the second shrinks first, by six scroll
                // steps and a 40-tick settle.
                if (i == 1) {
                    PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.QUANTUM_RESIZE.ordinal()));
                    for (int n = 0; n < 6; n++) {
                        PacketDistributor.sendToServer(new ResizeNet.ScrollPayload(-1));
                        Host.tick(3);
                    }
                    Host.tick(40);
                }
                p().teleportTo(p().serverLevel(), at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
                p().setSprinting(true);
                // Exhaustion is zeroed after the teleport, so nothing built up before this pass is
                // counted.
                p().getFoodData().setExhaustion(0f);
                Host.tick(2);
                // Its client's steps, sprinting south: each moves the player, and the server's tick counts the move.
                double z = p().getZ();
                for (int t = 0; t < 20; t++) {
                    p().travel(new Vec3(0, 0, 1));
                    Host.tick(1);
                }
                // Exhaustion is divided by blocks moved south. For example, 0.6 exhaustion over 6
                // blocks gives 0.1 per block.
                perBlock[i] = p().getFoodData().getExhaustionLevel() / (p().getZ() - z);
                p().setSprinting(false);
            }
            assertTrue(Resize.scale(p()) < 0.9f, "shrunk: " + Resize.scale(p()));
            assertTrue(perBlock[1] < perBlock[0] && perBlock[1] > 0.0,
                    "exhaustion a block at normal size and shrunk: " + perBlock[0] + ", " + perBlock[1]);
        } finally {
            p().setSprinting(false);
            // Resets the size, then gives it 100 ticks to return before the rest of the cleanup.
            Resize.reset(p());
            Host.tick(100);
            p().setData(QuantumMastery.XP, 0f);
            p().setData(Resize.CHARGE_RED, 0f);
            CoreSlot.set(p(), ItemStack.EMPTY);
            p().getFoodData().setExhaustion(0f);
        }
    }

    /**
     * A 9 by 9 hay floor is laid under the player, who is given mastery level 4 and scrolled up
     * seven steps until giant. The giant then jumps in place and falls back, and the hay under the
     * feet must still be there.
     */
    @Test
    void aGiantAntManStandingOnHayLeavesTheFloorUnderHisFeetWhole() {
        BlockPos at = Host.standAt(-7300, -5000, 4);
        ServerLevel l = p().serverLevel();
        for (BlockPos c : BlockPos.betweenClosed(at.offset(-4, -1, -4), at.offset(4, -1, 4)))
            l.setBlock(c, Blocks.HAY_BLOCK.defaultBlockState(), 3);
        CoreSlot.set(p(), new ItemStack(BeltRegistry.QUANTUM_BELT.get()));
        QuantumBelt.setSuited(p(), true);
        p().setData(QuantumMastery.XP, (float) QuantumMastery.LEVELS[4]);
        p().setGameMode(GameType.CREATIVE);
        try {
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.QUANTUM_RESIZE.ordinal()));
            for (int n = 0; n < 7; n++) {
                PacketDistributor.sendToServer(new ResizeNet.ScrollPayload(1));
                Host.tick(3);
            }
            Host.tick(60);
            assertTrue(AntManMastery.giant(p()), "giant: " + Resize.scale(p()));
            // Its client's steps: a jump in place, and the fall back onto the floor.
            p().jumpFromGround();
            for (int t = 0; t < 20; t++) {
                p().travel(Vec3.ZERO);
                Host.tick(1);
            }
            assertTrue(l.getBlockState(at.below()).is(Blocks.HAY_BLOCK), "the hay under the giant's feet");
        } finally {
            Resize.reset(p());
            Host.tick(100);
            p().setData(QuantumMastery.XP, 0f);
            p().setGameMode(GameType.SURVIVAL);
            CoreSlot.set(p(), ItemStack.EMPTY);
            for (BlockPos c : BlockPos.betweenClosed(at.offset(-4, -1, -4), at.offset(4, -1, 4)))
                l.setBlock(c, Blocks.STONE.defaultBlockState(), 3);
        }
    }

    // ---- the rules

    @Test
    void brewingTakesOnlyAPlainWaterBottleAndANetherStar() {
        assertTrue(brew(PotionContents.createItemStack(Items.POTION, Potions.WATER_BREATHING),
                new ItemStack(Items.NETHER_STAR)).isEmpty());
        assertTrue(brew(PotionContents.createItemStack(Items.SPLASH_POTION, Potions.WATER),
                new ItemStack(Items.NETHER_STAR)).isEmpty());
        assertTrue(brew(PotionContents.createItemStack(Items.POTION, Potions.WATER),
                new ItemStack(Items.DIAMOND)).isEmpty());
    }

    /**
     * With the belt worn but no suit, the resize ability must not start and must tell the player
     * to suit up first.
     */
    @Test
    void resizeNeedsTheSuitOnAndTellsTheWearerToSuitUp() {
        CoreSlot.set(p(), new ItemStack(BeltRegistry.QUANTUM_BELT.get()));
        try {
            String out = Host.capture(() -> PacketDistributor.sendToServer(
                    new UseAbilityPayload(GemAbility.QUANTUM_RESIZE.ordinal())));
            assertFalse(QuantumBelt.resizing(p()));
            assertTrue(out.contains("message.melmelix.quantum_belt.suit_first"), out);
        } finally {
            CoreSlot.set(p(), ItemStack.EMPTY);
        }
    }

    /**
     * Asking for AWAKE must set and report DESCENT instead, and asking for RESET then leaves the
     * phase at DESCENT. The final reset returns the Foundry to its starting phase for later tests.
     */
    @Test
    void foundryAwakeAndResetPhasesCannotBeEnteredDirectly() {
        String out = Host.run("melmelix foundry phase " + Foundry.AWAKE);
        assertEquals(Foundry.DESCENT, Foundry.phase(Host.server()));
        assertTrue(out.contains("Foundry phase " + Foundry.DESCENT), out);
        Host.run("melmelix foundry phase " + Foundry.RESET);
        assertEquals(Foundry.DESCENT, Foundry.phase(Host.server()));
        Host.run("melmelix foundry reset");
    }

    /**
     * With the stranded mark set, the player is held one block above the nearest rift for 70 ticks
     * by re-teleporting every tick. The player must stay in the realm and must never get the title
     * saying they left.
     */
    @Test
    void job21_aStrandedPlayerHeldInARiftsEyeIsNotToldTheyLeft() {
        ChapterProgress.setMark(p(), "qm.stranded");
        Host.run("melmelix quantum enter");
        try {
            p().setGameMode(GameType.SURVIVAL);
            // The rift comes back as x, y, z in indices 0 to 2.
            int[] r = QuantumShape.nearestRift(p().getBlockX(), p().getBlockZ());
            String out = "";
            for (int i = 0; i < 70; i++) {
                p().teleportTo(r[0] + 0.5, r[1] + 1, r[2] + 0.5);
                // Each tick's output is joined into one string, so the title key is searched
                // across all 70 ticks.
                out += Host.tick(1);
            }
            assertTrue(QuantumRealm.inRealm(p()), "stranding keeps the player in");
            assertFalse(out.contains("title.melmelix.quantum.out"), out);
        } finally {
            // Clears the stranded mark by the player's UUID, so later tests enter the realm
            // unmarked.
            ChapterProgress.clearMarks(Host.server(), p().getUUID(), "qm.stranded");
            Host.run("melmelix quantum leave");
        }
    }

    /**
     * Run while already outside the realm, leave must answer with the not-there message naming the
     * player.
     */
    @Test
    void quantumLeaveOutsideTheRealmIsRefused() {
        String out = Host.run("melmelix quantum leave");
        assertTrue(out.contains("message.melmelix.quantum.not_there [Dev]"), out);
    }
}
