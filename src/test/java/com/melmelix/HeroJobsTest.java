/*
 * Integration tests for hero gear and powers, run on a live server through Host with one shared
 * player. Tests stand the player at their own spot and lay the blocks or spawn the mobs they need.
 * They drive each feature with item uses, commands or the payloads a client would send, tick the
 * server, and check health, motion, inventory, entities or reply keys. The after-each reset covers
 * hands, core slot, mode and health. Each finally undoes the rest. Movement tests tick client
 * copies of entities built in bare client levels.
 */
package com.melmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.submenu.SubMenus;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.flight.Flight;
import com.melmelix.gamma.GammaRegistry;
import com.melmelix.gamma.moves.MovesNet;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.mystic.Mystic;
import com.melmelix.mystic.MysticRegistry;
import com.melmelix.mystic.MysticServer;
import com.melmelix.mystic.arts.Arts;
import com.melmelix.mystic.arts.ArtsNet;
import com.melmelix.mystic.net.MysticPayloads;
import com.melmelix.mystic.spell.SpellDef;
import com.melmelix.mystic.spell.SpellRegistry;
import com.melmelix.mystic.spell.SpellTiers;
import com.melmelix.network.SubMenuActionPayload;
import com.melmelix.network.SummonBifrostPayload;
import com.melmelix.network.UseAbilityPayload;
import com.melmelix.nanotech.MicroscopeBlockEntity;
import com.melmelix.nanotech.NaniteSwarmEntity;
import com.melmelix.nanotech.NanoRegistry;
import com.melmelix.panther.cultivate.HerbCultivation;
import com.melmelix.quantum.QuantumRegistry;
import com.melmelix.registry.ModItems;
import com.melmelix.rider.Rider;
import com.melmelix.rider.RiderRegistry;
import com.melmelix.rider.chain.ChainManifest;
import com.melmelix.rider.chain.ChainVortex;
import com.melmelix.rider.cycle.CycleSummon;
import com.melmelix.rider.cycle.HellCycleEntity;
import com.melmelix.rider.hellmount.HellMount;
import com.melmelix.rider.steed.HellfireSteedEntity;
import com.melmelix.rider.steed.SteedNet;
import com.melmelix.rider.steed.SteedSummon;
import com.melmelix.rider.tools.HellTools;
import com.melmelix.serum.SerumRegistry;
import com.melmelix.serum.armor.SuperSoldierArmor;
import com.melmelix.space.adventure.AdRegistry;
import com.melmelix.serum.SuperSoldier;
import com.melmelix.storm.ReservedSlotItem;
import com.melmelix.storm.StormLoyalty;
import com.melmelix.storm.Weapon;
import com.melmelix.vibranium.VibraniumShields;
import com.melmelix.watcher.FightRespawn;
import com.melmelix.world.wakanda.region.RegionRegistry;
import com.melmelix.worthy.Worthiness;
import com.melmelix.xgene.XGeneRegistry;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Heroes' gear and powers: rider, sorcery, gamma, storm, serum, bonds, panther, x-gene, shield, nanotech, guns (jobs 43, 45, 53-55, 65, 67-70, 72); a walk on the asteroids' ice (job 33). */
class HeroJobsTest {

    /**
     * Calls Host.player() every time instead of keeping a field, so a test that respawns the
     * player reads whatever player Host returns afterward.
     */
    private static ServerPlayer p() {
        return Host.player();
    }

    /**
     * Runs after every test, passed or failed, so a held item, a worn core item, creative mode or
     * lost health cannot reach the next test; flame-on, mounts, bonds and placed blocks are left
     * to each test's finally.
     */
    @AfterEach
    void reset() {
        // Ends any item use still running, such as a raised shield or a drawn spear, before the
        // hand is emptied.
        p().stopUsingItem();
        p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Empties the core slot, where the contract, serum, gamma unit and other core items are
        // worn.
        CoreSlot.set(p(), ItemStack.EMPTY);
        p().setGameMode(GameType.SURVIVAL);
        p().setHealth(p().getMaxHealth());
    }

    /** A spell with at least two tiers. */
    private static SpellDef tieredSpell() {
        // Returns the first spell, in SpellRegistry.all() order, whose SpellTiers.max is 2 or
        // more; the tier tests need a tier 2 to learn and unlearn.
        for (SpellDef d : SpellRegistry.all()) if (SpellTiers.max(d.id()) >= 2) return d;
        // Fails the calling test outright when the registry holds no such spell.
        throw new AssertionError("no spell has two tiers");
    }

    @Test
    void job43_signingTheContractCostsBloodAndGivesTheSignedContract() {
        Host.standAt(-9000, -9000, 1);
        float before = p().getHealth();
        // Host.use returns the stack the use leaves in hand, which must be the signed contract.
        ItemStack out = Host.use(new ItemStack(RiderRegistry.UNSIGNED_CONTRACT.get()));
        assertTrue(out.is(RiderRegistry.DEVILS_CONTRACT.get()), out.toString());
        float paid = before - p().getHealth();
        // The health paid must be above 0 and at most 6, so signing costs at most three hearts.
        assertTrue(paid > 0f && paid <= 6f, "blood paid: " + paid);
    }

    @Test
    void job43_lettingGoOfTheHellChainAfterAFullSpinLaunchesTheVortex() {
        Host.standAt(-15600, -9000, 1);
        p().setGameMode(GameType.CREATIVE);
        CoreSlot.set(p(), new ItemStack(RiderRegistry.DEVILS_CONTRACT.get()));
        Rider.setFlameOn(p(), true, false);
        // With the contract worn and flame on, toggle manifests the chain into the inventory.
        ChainManifest.toggle(p());
        // The chain is found by ChainManifest.isChain among the main inventory items and a copy of
        // it is used; orElseThrow fails the test if toggle put none there.
        Host.use(p().getInventory().items.stream().filter(ChainManifest::isChain).findFirst().orElseThrow().copy());
        // Holding use for 180 ticks stands for the full spin; Host.tick returns the messages sent
        // meanwhile, which must include the vortex_ready key.
        String out = Host.tick(180);
        assertTrue(out.contains("hell_chain.vortex_ready"), out);
        // Letting go after the ready message must leave a vortex active for the player.
        p().releaseUsingItem();
        assertTrue(ChainVortex.active(p()));
    }

    @Test
    void job43_theHellChainShiftClickedIntoAChestIsGoneFromItWhenTheChestIsClosedAndApplesStay() {
        // The chest goes two blocks south of the spot standAt returns.
        BlockPos chest = Host.standAt(-15700, -9000, 2).south(2);
        p().serverLevel().setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
        CoreSlot.set(p(), new ItemStack(RiderRegistry.DEVILS_CONTRACT.get()));
        Rider.setFlameOn(p(), true, false);
        try {
            // toggle must report the chain manifested, as it has to be in the inventory before the
            // chest opens.
            assertTrue(ChainManifest.toggle(p()));
            // Using the chest with an empty hand opens its menu as the player's containerMenu.
            Host.useBlock(ItemStack.EMPTY, chest);
            // Three apples are added after the chest opens; the menu's inventory slots show them,
            // giving a plain item to shift-click beside the chain.
            p().getInventory().add(new ItemStack(Items.APPLE, 3));
            ChestMenu menu = assertInstanceOf(ChestMenu.class, p().containerMenu);
            // In a single chest's menu, slots 0 to 26 are the chest and 27 onward the player's
            // inventory and hotbar; a quick move sends each chain or apple stack into the chest.
            for (int i = 27; i < menu.slots.size(); i++) {
                ItemStack s = menu.getSlot(i).getItem();
                if (ChainManifest.isChain(s) || s.is(Items.APPLE)) menu.clicked(i, 0, ClickType.QUICK_MOVE, p());
            }
            // Before the close the chain must be among the chest's 27 slots, so the quick move did
            // put it there.
            assertTrue(menu.slots.stream().limit(27).anyMatch(s -> ChainManifest.isChain(s.getItem())), "the chain is in the chest");
            p().closeContainer();
            // After the close the chest must no longer hold the chain, while all 3 apples stay in
            // it.
            assertFalse(menu.slots.stream().limit(27).anyMatch(s -> ChainManifest.isChain(s.getItem())), "the chest keeps the chain");
            assertEquals(3, menu.getContainer().countItem(Items.APPLE));
        } finally {
            // Flame off and the chest removed even if an assertion failed.
            Rider.setFlameOn(p(), false, false);
            p().serverLevel().setBlock(chest, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void job43_aUseWithAnEmptyHandRidesATamedSaddledHorseAndFlameOnLightsIt() {
        BlockPos at = Host.standAt(-9100, -9000, 3);
        p().setGameMode(GameType.CREATIVE);
        CoreSlot.set(p(), new ItemStack(RiderRegistry.DEVILS_CONTRACT.get()));
        Rider.setFlameOn(p(), true, false);
        Horse horse = EntityType.HORSE.create(p().serverLevel());
        // The horse stands 2 blocks south of the player's spot, centred on its block.
        horse.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 2.5, 0f, 0f);
        horse.setTamed(true);
        // Tamed and saddled are the conditions the test gives for riding it by an empty-handed
        // use.
        horse.equipSaddle(new ItemStack(Items.SADDLE), null);
        p().serverLevel().addFreshEntity(horse);
        try {
            Host.interact(horse);
            // assertSame: the vehicle must be this very horse, not another entity.
            assertSame(horse, p().getVehicle());
            // With flame on, HellMount.isHellfire must report the ridden horse as lit.
            assertTrue(HellMount.isHellfire(horse));
        } finally {
            p().stopRiding();
            Rider.setFlameOn(p(), false, false);
            // discard removes the horse without a death, so it leaves no drops.
            horse.discard();
        }
    }

    @Test
    void job43_theHellfireSteedInItsHellFormStandsOnALavaPool() {
        BlockPos at = Host.standAt(-9200, -9000, 6);
        ServerLevel level = p().serverLevel();
        // A pool a block deep beside the rider, within the 5 blocks at which the steed stays put.
        for (int dx = 2; dx <= 6; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Lava one block below the feet from x +2 to +6 and z -2 to +2, with stone a
                // further block down as its bed.
                level.setBlock(at.offset(dx, -1, dz), Blocks.LAVA.defaultBlockState(), 3);
                level.setBlock(at.offset(dx, -2, dz), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        CoreSlot.set(p(), new ItemStack(RiderRegistry.DEVILS_CONTRACT.get()));
        Rider.setFlameOn(p(), true, false);
        // toggle must report a summon; current then returns the steed entity.
        assertTrue(SteedSummon.toggle(p()));
        HellfireSteedEntity steed = SteedSummon.current(p());
        try {
            // The steed is first placed 2.5 blocks west of the spot, away from the pool, and given
            // 60 ticks before its hell form is checked.
            steed.moveTo(at.getX() - 2.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
            Host.tick(60);
            assertTrue(steed.empowered(), "in its hell form");
            // Then it is moved over the pool's middle at x +4, level with the feet, and left 20
            // ticks to settle.
            steed.moveTo(at.getX() + 4.0, at.getY(), at.getZ() + 0.5, 0f, 0f);
            Host.tick(20);
            // A full lava source is 8/9 of a block high, so its surface lies at y - 1 + 0.889; for
            // a spot at y 64 that is 63.889.
            double surface = at.getY() - 1 + 8.0 / 9.0;
            assertEquals(surface, steed.getY(), 0.01, "on the lava's surface");
            // onGround must be set, so the steed stands on the lava rather than sinking into it or
            // floating above.
            assertTrue(steed.onGround());
        } finally {
            Rider.setFlameOn(p(), false, false);
            steed.kill();
        }
    }

    @Test
    void job43_aHellfireSteedSummonedWithTheFlameOffIsSheathedToAPlainHorsesSpeedAndStep() {
        Host.standAt(-9225, -9000, 2);
        CoreSlot.set(p(), new ItemStack(RiderRegistry.DEVILS_CONTRACT.get()));
        // Flame off before the summon, so the steed starts sheathed.
        Rider.setFlameOn(p(), false, false);
        assertTrue(SteedSummon.toggle(p()));
        HellfireSteedEntity steed = SteedSummon.current(p());
        try {
            Host.tick(20);
            // The base values are read after 20 ticks: 0.36 movement speed and 1.1 step height,
            // each within 1e-6.
            assertEquals(0.36, steed.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue(), 1e-6, "sheathed speed");
            assertEquals(1.1, steed.getAttribute(Attributes.STEP_HEIGHT).getBaseValue(), 1e-6, "sheathed step");
        } finally {
            steed.kill();
        }
    }

    @Test
    void job43_onTheClientTheHellfireSteedGoesFasterAtSpeedLevel5ThanAt0WhereTheServerHasTheChunksAhead() {
        BlockPos at = Host.standAt(-9250, -9000, 2);
        ServerLevel level = p().serverLevel();
        // A road south, 300 blocks long, whose chunks the server loads.
        for (int dx = -2; dx <= 2; dx++) for (int dz = 0; dz <= 300; dz++) level.setBlock(at.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
        CoreSlot.set(p(), new ItemStack(RiderRegistry.DEVILS_CONTRACT.get()));
        Rider.setFlameOn(p(), true, false);
        assertTrue(SteedSummon.toggle(p()));
        HellfireSteedEntity steed = SteedSummon.current(p());
        // A bare client level with no connection, profiler or renderer, view and simulation
        // distance 8 and biome zoom seed 0, built so the steed's client copy can be ticked here.
        ClientLevel client = new ClientLevel(null, new ClientLevel.ClientLevelData(level.getDifficulty(), false, false), level.dimension(),
                level.dimensionTypeRegistration(), 8, 8, null, null, false, 0L);
        // A client player with the server player's profile, also without a connection.
        LocalPlayer me = new LocalPlayer(null, client, p().getGameProfile());
        try {
            steed.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
            // 40 ticks for the steed to settle before it is mounted.
            Host.tick(40);
            Host.interact(steed);
            // The server steed must carry the server player; the client copy below is ridden
            // separately.
            assertSame(steed, p().getVehicle());
            // The client's copy of the steed, ridden by the client's player holding forward.
            HellfireSteedEntity mine = (HellfireSteedEntity) steed.getType().create(client);
            // Copies the server steed's synched entity data into the client copy, so the copy
            // starts in the state the server gives it.
            mine.getEntityData().assignFrom(steed.getEntityData());
            mine.moveTo(steed.getX(), steed.getY(), steed.getZ(), 0f, 0f);
            client.addEntity(mine);
            me.startRiding(mine, true);
            // zza is the forward input; 1 holds forward for every tick that follows.
            me.zza = 1f;
            double[] speed = new double[2];
            // Two rounds: speed level 0, then 5 (5 * i); each is sent as a client would, applied
            // in one server tick, and copied into the client copy before it is ticked.
            for (int i = 0; i < 2; i++) {
                PacketDistributor.sendToServer(new SteedNet.MountLevelPayload(5 * i));
                Host.tick(1);
                mine.getEntityData().assignFrom(steed.getEntityData());
                // 60 ticks to reach its pace, then the distance over the next 10 ticks divided by
                // 10 gives blocks a tick along +z.
                for (int t = 0; t < 60; t++) mine.tick();
                double z = mine.getZ();
                for (int t = 0; t < 10; t++) mine.tick();
                speed[i] = (mine.getZ() - z) / 10;
            }
            assertTrue(speed[1] > speed[0], "blocks a tick at level 0 and 5: " + speed[0] + ", " + speed[1]);
            // The client's chunk source must report the chunk the steed ended in.
            assertTrue(client.getChunkSource().hasChunk(mine.chunkPosition().x, mine.chunkPosition().z), "the client has the steed's chunk");
        } finally {
            p().stopRiding();
            Rider.setFlameOn(p(), false, false);
            steed.kill();
        }
    }

    @Test
    void job43_aFireImmuneRiderInLavaIsFedAndNotBurnt() {
        BlockPos at = Host.standAt(-9300, -9000, 2);
        CoreSlot.set(p(), new ItemStack(RiderRegistry.DEVILS_CONTRACT.get()));
        Rider.setFlameOn(p(), true, false);
        // Lava replaces the block at the feet, so the player stands in it.
        p().serverLevel().setBlock(at, Blocks.LAVA.defaultBlockState(), 3);
        // Food at 10 leaves room for any feeding to show.
        p().getFoodData().setFoodLevel(10);
        try {
            Host.tick(41);
            // After 41 ticks the food level must be above 10, health full and the player not
            // burning.
            assertTrue(p().getFoodData().getFoodLevel() > 10, "fed in lava: " + p().getFoodData().getFoodLevel());
            assertEquals(p().getMaxHealth(), p().getHealth());
            assertFalse(p().isOnFire());
        } finally {
            p().serverLevel().setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            Rider.setFlameOn(p(), false, false);
            // Food back to 20 for the tests that follow.
            p().getFoodData().setFoodLevel(20);
        }
    }

    @Test
    void job43_theHellCycleRiddenWithForwardAndSprintHeldOffADropOf3AndThenOf7LandsAndRunsOnAtItsPace() {
        BlockPos at = Host.standAt(-9330, -9500, 2);
        // A road south: the flat to dz 12, a drop of 3 to dz 44, then a drop of 7.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 90; dz++) p().serverLevel().setBlock(at.offset(dx, dz <= 12 ? -1 : dz <= 44 ? -4 : -11, dz), Blocks.STONE.defaultBlockState(), 3);
        try {
            // The client copy starts 2.5 blocks south of the spot.
            HellCycleEntity mine = cycleRidden(at, 2.5);
            for (int drop : new int[] {3, 7}) {
                double top = mine.getY();
                // Ticks, at most 100, until y first changes, which is when the cycle leaves the
                // edge.
                for (int t = 0; t < 100 && mine.getY() == top; t++) mine.tick();
                int fell = 0;
                // Then counts ticks until it is on the ground, capped at 45.
                for (; fell < 45 && !mine.onGround(); fell++) mine.tick();
                // It must land within 15 ticks exactly drop blocks below where it left; leaving
                // from y 64 off the first drop, it must stand at 61.
                assertTrue(fell <= 15 && Math.abs(top - drop - mine.getY()) < 1e-6, "off a drop of " + drop + ": on the ground " + mine.onGround()
                        + " " + fell + " ticks after leaving the top, " + (top - mine.getY()) + " below it");
                // Five ticks to settle after landing, then the pace over 10 ticks must be 0.75
                // blocks a tick, give or take 0.05.
                for (int t = 0; t < 5; t++) mine.tick();
                double z = mine.getZ();
                for (int t = 0; t < 10; t++) mine.tick();
                assertEquals(0.75, (mine.getZ() - z) / 10, 0.05, "blocks a tick after a drop of " + drop);
            }
        } finally {
            p().stopRiding();
            CycleSummon.dismiss(p());
        }
    }

    @Test
    void job43_theHellCycleRiddenWithForwardAndSprintHeldOnTheFlatIntoAStepOneHighIsUpOnItAndRunsOnAtItsPace() {
        BlockPos at = Host.standAt(-9360, -9500, 2);
        // A road south, a step one high at dz 20, which the look-ahead lifts the cycle onto before it is over it.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 60; dz++) p().serverLevel().setBlock(at.offset(dx, dz < 20 ? -1 : 0, dz), Blocks.STONE.defaultBlockState(), 3);
        try {
            // Starts 3.125 blocks south of the spot.
            HellCycleEntity mine = cycleRidden(at, 3.125);
            // Rides until the cycle is past dz 26, six blocks onto the step, or 80 ticks pass,
            // then 5 ticks more.
            for (int t = 0; t < 80 && mine.getZ() < at.getZ() + 26; t++) mine.tick();
            for (int t = 0; t < 5; t++) mine.tick();
            // It must be on the ground exactly one block above the spot's y, where dz says how far
            // it got.
            assertTrue(mine.onGround() && Math.abs(mine.getY() - at.getY() - 1) < 1e-6, "on the ground " + mine.onGround() + ", up "
                    + (mine.getY() - at.getY()) + " at dz " + (mine.getZ() - at.getZ()));
            double z = mine.getZ();
            for (int t = 0; t < 10; t++) mine.tick();
            assertEquals(0.75, (mine.getZ() - z) / 10, 0.05, "blocks a tick up on the step");
        } finally {
            p().stopRiding();
            CycleSummon.dismiss(p());
        }
    }

    /**
     * Creative, the contract signed and worn by two use clicks, the hell cycle summoned by its key, put the given blocks ahead
     * and ridden by a use with an empty hand: the client's copy of it, ridden by the client's player holding forward and sprint.
     */
    private static HellCycleEntity cycleRidden(BlockPos at, double ahead) {
        ServerLevel level = p().serverLevel();
        p().setGameMode(GameType.CREATIVE);
        // The inner use returns the signed contract, which the outer use puts on.
        Host.use(Host.use(new ItemStack(RiderRegistry.UNSIGNED_CONTRACT.get())));
        // Empties the hand, as the ride below has to start from a use with an empty hand.
        p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // An earlier test's press of the key waits out its cooldown.
        Host.tick(GemAbility.HELL_CYCLE.cooldownTicks() + 1);
        // Sends the hell cycle key by the ability's ordinal, as a client would; two ticks let the
        // server summon it.
        PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.HELL_CYCLE.ordinal()));
        Host.tick(2);
        HellCycleEntity cycle = CycleSummon.current(p());
        // Fails if no cycle was summoned, before it is moved.
        assertTrue(cycle != null, "the cycle is summoned");
        // Places the cycle ahead blocks south of the spot, centred in x.
        cycle.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + ahead, 0f, 0f);
        // 30 ticks to settle on the road before it is mounted.
        Host.tick(30);
        Host.interact(cycle);
        assertSame(cycle, p().getVehicle());
        // The client copy is built as for the steed: a bare client level and player, the server
        // cycle's data copied in, then ridden with forward held and sprint on.
        ClientLevel client = new ClientLevel(null, new ClientLevel.ClientLevelData(level.getDifficulty(), false, false), level.dimension(),
                level.dimensionTypeRegistration(), 8, 8, null, null, false, 0L);
        LocalPlayer me = new LocalPlayer(null, client, p().getGameProfile());
        HellCycleEntity mine = (HellCycleEntity) cycle.getType().create(client);
        mine.getEntityData().assignFrom(cycle.getEntityData());
        mine.moveTo(cycle.getX(), cycle.getY(), cycle.getZ(), 0f, 0f);
        client.addEntity(mine);
        me.startRiding(mine, true);
        me.zza = 1f;
        me.setSprinting(true);
        // The caller ticks only this client copy; the server cycle keeps the server player as its
        // rider.
        return mine;
    }

    @Test
    void fireAndLavaSetAZombieAlightAndHurtItAndWaterPutsItOut() {
        BlockPos at = Host.standAt(-9400, -9000, 5);
        ServerLevel level = p().serverLevel();
        // Index 0 is air, 1 lava, 2 fire and 3 water; each zombie is placed in its own block.
        BlockState[] blocks = {Blocks.AIR.defaultBlockState(), Blocks.LAVA.defaultBlockState(), Blocks.FIRE.defaultBlockState(), Blocks.WATER.defaultBlockState()};
        Zombie[] zombies = new Zombie[blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            // The blocks sit 3 apart along x, at -4, -1, 2 and 5, three blocks south, so no two
            // zombies share one.
            BlockPos in = at.offset(3 * i - 4, 0, 3);
            level.setBlock(in, blocks[i], 3);
            zombies[i] = EntityType.ZOMBIE.create(level);
            zombies[i].moveTo(in.getX() + 0.5, in.getY(), in.getZ() + 0.5, 0f, 0f);
            level.addFreshEntity(zombies[i]);
        }
        // The first is set alight in the open, the last in the water.
        zombies[0].igniteForSeconds(5f);
        zombies[3].igniteForSeconds(5f);
        try {
            // After 3 ticks the zombies in air, lava and fire must be burning and hurt, and the
            // one in water must be out.
            Host.tick(3);
            for (int i = 0; i < 3; i++) {
                assertTrue(zombies[i].isOnFire(), "alight: " + i);
                assertTrue(zombies[i].getHealth() < zombies[i].getMaxHealth(), "hurt: " + i);
            }
            assertFalse(zombies[3].isOnFire(), "put out in water");
        } finally {
            // Each zombie is removed and its block set back to air, whatever the result.
            for (int i = 0; i < blocks.length; i++) {
                zombies[i].discard();
                level.setBlock(at.offset(3 * i - 4, 0, 3), Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    @Test
    void job45_sorceryLearnATierLearnsTheTiersBelowIt() {
        String id = tieredSpell().id();
        // Learning tier 2 by command must also grant tier 1.
        String out = Host.run("melmelix sorcery learn Dev " + id + " 2");
        assertTrue(out.contains("commands.melmelix.sorcery.learn"), out);
        assertTrue(Mystic.knowsTier(p(), id, 1));
        assertTrue(Mystic.knowsTier(p(), id, 2));
    }

    @Test
    void job45_theEldritchSwordsThirdSlashPullsAZombieTowardTheCaster() {
        BlockPos at = Host.standAt(-16300, -9000, 6);
        ServerLevel level = p().serverLevel();
        // The sling ring goes in the core slot and the sword spell is learned before the stance is
        // entered.
        CoreSlot.set(p(), new ItemStack(MysticRegistry.SLING_RING.get()));
        Host.run("melmelix sorcery learn Dev " + SpellRegistry.SWORD);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        try {
            // Stance key, then the sword cast with -1 as its second argument, then the stance key
            // again; 11 ticks later the sword must be active.
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.MYSTIC_STANCE.ordinal()));
            Host.tick(1);
            PacketDistributor.sendToServer(new MysticPayloads.CastSpell(SpellRegistry.SWORD, -1));
            Host.tick(1);
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.MYSTIC_STANCE.ordinal()));
            Host.tick(11);
            assertTrue(Arts.active(p(), SpellRegistry.SWORD), "the sword is out");
            // The rising slash and the cleave go at the air; the spinning backhand meets the zombie.
            for (int i = 0; i < 2; i++) {
                PacketDistributor.sendToServer(new ArtsNet.Swing(0));
                Host.tick(11);
            }
            // The zombie stands 2.5 blocks south without AI, so only the slash moves it.
            zombie.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 2.5, 0f, 0f);
            zombie.setNoAi(true);
            level.addFreshEntity(zombie);
            double z0 = zombie.getZ();
            PacketDistributor.sendToServer(new ArtsNet.Swing(0));
            Host.tick(2);
            assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the backhand landed");
            // A lower z than before means it moved north, toward the player at z + 0.5.
            assertTrue(zombie.getZ() < z0, "pulled toward the caster: " + zombie.position() + " from z " + z0);
        } finally {
            // Swords dismissed, stance off, the sword's cooldown restarted and energy refilled, so
            // later sorcery tests start fresh.
            zombie.discard();
            Arts.dismissAll(p());
            MysticServer.setStance(p(), false);
            Mystic.startCooldown(p(), SpellRegistry.SWORD, 1, 0);
            Mystic.setEnergy(p(), Mystic.maxEnergy());
        }
    }

    @Test
    void job53_crushInGammaFormHoldsAZombieAtTheHandAboveTheFloorAndThrowsIt() {
        BlockPos at = Host.standAt(-9650, -9000, 6);
        ServerLevel level = p().serverLevel();
        // Creative, the containment unit in the core slot and two ticks, then the transform key;
        // the crush is sent 90 ticks later.
        p().setGameMode(GameType.CREATIVE);
        CoreSlot.set(p(), new ItemStack(GammaRegistry.GAMMA_CONTAINMENT_UNIT.get()));
        Host.tick(2);
        PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.GAMMA_TRANSFORM.ordinal()));
        Host.tick(90);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        // The zombie stands 2.5 blocks south without AI, so only the crush moves it.
        zombie.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 2.5, 0f, 0f);
        zombie.setNoAi(true);
        level.addFreshEntity(zombie);
        try {
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.GAMMA_CRUSH.ordinal()));
            Host.tick(8);
            // After 8 ticks the zombie must be more than a block above the floor and more than a
            // block south of the player, held at the hand.
            assertTrue(zombie.getY() > at.getY() + 1 && zombie.getZ() > p().getZ() + 1, "held at the hand: " + zombie.position());
            Host.tick(40);
            // 40 ticks later it must lie more than 8 blocks south of the player.
            assertTrue(zombie.getZ() > p().getZ() + 8, "thrown: " + zombie.position());
        } finally {
            zombie.discard();
            CoreSlot.set(p(), ItemStack.EMPTY);
            // Empties the core slot and ticks 45 more before the next test starts.
            Host.tick(45);
        }
    }

    @Test
    void job53_gammaMasterySetIsReadBackAsAPercentage() {
        Host.run("melmelix mastery gamma set 50");
        String out = Host.run("melmelix mastery gamma get");
        // The value set as 50 must read back as the float 50.0 after the player's name.
        assertTrue(out.contains("commands.melmelix.gamma_mastery.get [Dev, 50.0]"), out);
    }

    @Test
    void job53_aPlayersBlowThrowsAZombieBackAndFartherInGammaForm() {
        BlockPos at = Host.standAt(-9700, -9000, 6);
        ServerLevel level = p().serverLevel();
        p().setGameMode(GameType.CREATIVE);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 2.5, 0f, 0f);
        zombie.setNoAi(true);
        level.addFreshEntity(zombie);
        try {
            // A bare-handed hit first, giving the plain knockback along +z as the baseline.
            p().attack(zombie);
            double bare = zombie.getDeltaMovement().z;
            assertTrue(bare > 0.0, "the zombie was thrown back: " + zombie.getDeltaMovement());
            CoreSlot.set(p(), new ItemStack(GammaRegistry.GAMMA_CONTAINMENT_UNIT.get()));
            Host.tick(2);
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.GAMMA_TRANSFORM.ordinal()));
            Host.tick(90);
            // The form must raise the player's attack knockback attribute to 3.
            assertEquals(3.0, p().getAttributeValue(Attributes.ATTACK_KNOCKBACK), "the form's attack knockback");
            // Motion zeroed, so the second hit's knockback is measured alone.
            zombie.setDeltaMovement(Vec3.ZERO);
            p().attack(zombie);
            // Expected z is half the bare value plus 1.5: a bare 0.4 gives 0.2 + 1.5 = 1.7.
            assertEquals(bare / 2 + 1.5, zombie.getDeltaMovement().z, 1e-6, "half the attack knockback more");
        } finally {
            zombie.discard();
            CoreSlot.set(p(), ItemStack.EMPTY);
            Host.tick(45);
        }
    }

    @Test
    void job53_facingEastTheChainsUppercutLaunchesTheZombieInFront() {
        BlockPos at = Host.standAt(-9750, -9050, 8);
        ServerLevel level = p().serverLevel();
        p().setGameMode(GameType.CREATIVE);
        CoreSlot.set(p(), new ItemStack(GammaRegistry.GAMMA_CONTAINMENT_UNIT.get()));
        Host.tick(2);
        PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.GAMMA_TRANSFORM.ordinal()));
        Host.tick(90);
        // Yaw -90 faces east, toward +x.
        p().setYRot(-90f);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        try {
            // Two hits, each swinging the arm as the client's attack click does, and the slam, which runs to its end;
            // then the uppercut, with a zombie 3 blocks east.
            for (int step = 0; step < 3; step++) {
                // Steps 0 and 1 swing the arm before their message; step 2, the slam, sends only
                // the message; each step gets one tick.
                if (step < 2) p().swing(InteractionHand.MAIN_HAND);
                PacketDistributor.sendToServer(new MovesNet.M1Msg(step));
                Host.tick(1);
            }
            // 30 ticks for the slam to run out.
            Host.tick(30);
            // The slam may have broken the floor ahead (where the world's rules let moves break blocks): laid again.
            Host.floor(8);
            // The zombie, 3 blocks east and without AI, is added only now, so the earlier steps
            // cannot touch it.
            zombie.moveTo(at.getX() + 3.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
            zombie.setNoAi(true);
            level.addFreshEntity(zombie);
            // Step 3 is the uppercut; 12 ticks for it to land.
            PacketDistributor.sendToServer(new MovesNet.M1Msg(3));
            Host.tick(12);
            // After the combo the head yaw must equal the look yaw.
            assertEquals(p().getYRot(), p().getYHeadRot(), "the head looks where the player looks");
            assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the uppercut struck the zombie east; body yaw " + p().yBodyRot);
        } finally {
            zombie.discard();
            CoreSlot.set(p(), ItemStack.EMPTY);
            Host.tick(45);
        }
    }

    @Test
    void job54_stormbreakerUseTogglesFlightForAWielder() {
        Host.standAt(-9200, -9000, 1);
        p().setGameMode(GameType.CREATIVE);
        ItemStack axe = new ItemStack(ModItems.STORMBREAKER.get());
        // The same stack is used twice: the first use must start flight and the second stop it.
        Host.use(axe);
        assertTrue(Flight.isFlying(p()));
        Host.use(axe);
        assertFalse(Flight.isFlying(p()));
    }

    @Test
    void job54_stormbreakersThunderCleaveTearsUpTheFloorAlongItsWallsPath() {
        BlockPos at = Host.standAt(-9640, -9100, 10);
        p().setGameMode(GameType.CREATIVE);
        ItemStack axe = new ItemStack(ModItems.STORMBREAKER.get());
        // The axe is held in the main hand before the ability key is sent.
        p().setItemInHand(InteractionHand.MAIN_HAND, axe);
        try {
            // The cleave is sent as its ability key; 40 ticks let it run.
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.THUNDER_CLEAVE.ordinal()));
            Host.tick(40);
            // Facing south, the wall runs down +z over the stone floor under the player's feet.
            int torn = 0;
            // Counts air blocks in the floor from 2 to 8 blocks south; any one torn up passes.
            for (int dz = 2; dz <= 8; dz++) if (p().serverLevel().getBlockState(at.offset(0, -1, dz)).isAir()) torn++;
            assertTrue(torn > 0, "floor blocks torn up along the path: " + torn);
        } finally {
            // If holding the axe bonded it, toggling the bond releases it, so later tests start
            // unbonded.
            if (StormLoyalty.bondOf(axe) != null) StormLoyalty.toggleBond(axe, p());
            p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            p().setGameMode(GameType.SURVIVAL);
        }
    }

    @Test
    void job54_aTamedSaddledHorseRiddenThroughStormbreakersBifrostArrivesTamedOwnedAndSaddled() {
        BlockPos at = Host.standAt(-9300, -9000, 3);
        p().setGameMode(GameType.CREATIVE);
        Horse horse = EntityType.HORSE.create(p().serverLevel());
        horse.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        horse.setTamed(true);
        // Owned by this player, which is checked again after the trip.
        horse.setOwnerUUID(p().getUUID());
        horse.equipSaddle(new ItemStack(Items.SADDLE), null);
        p().serverLevel().addFreshEntity(horse);
        // The player mounts before the axe is put in hand and the bridge summoned.
        Host.interact(horse);
        ItemStack axe = new ItemStack(ModItems.STORMBREAKER.get());
        p().setItemInHand(InteractionHand.MAIN_HAND, axe);
        try {
            // Asks for a Bifrost to the Nether at (0.5, 80, 0.5); 20 ticks for the trip.
            PacketDistributor.sendToServer(new SummonBifrostPayload(ResourceLocation.withDefaultNamespace("the_nether"), 0.5, 80, 0.5));
            Host.tick(20);
            // The vehicle is read again from the player, so whatever entity arrived in the Nether
            // is the one checked.
            Horse h = p().getVehicle() instanceof Horse v ? v : null;
            assertTrue(h != null && h.level().dimension() == Level.NETHER, String.valueOf(p().getVehicle()));
            assertTrue(h.isTamed() && p().getUUID().equals(h.getOwnerUUID()) && h.isSaddled(),
                    "tamed " + h.isTamed() + ", owner " + h.getOwnerUUID() + ", saddled " + h.isSaddled());
        } finally {
            // Both the arrived vehicle and the original horse are discarded, since they may be
            // different entities.
            Entity arrived = p().getVehicle();
            p().stopRiding();
            if (arrived != null) arrived.discard();
            horse.discard();
            // The axe held bonds to the player, which closes the core slot: released again.
            if (StormLoyalty.bondOf(axe) != null) StormLoyalty.toggleBond(axe, p());
            p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            Host.standAt(-9300, -9000, 3);
        }
    }

    @Test
    void job54_theThrownStormbreakersPlaceholderIsNotPickedUpByAClickNorSwappedForAStackCarriedOntoIt() {
        Host.standAt(-9250, -9100, 2);
        p().setGameMode(GameType.CREATIVE);
        ItemStack axe = new ItemStack(ModItems.STORMBREAKER.get());
        p().setItemInHand(InteractionHand.MAIN_HAND, axe);
        AbstractContainerMenu inv = p().inventoryMenu;
        // In the inventory menu, slots 36 to 44 are the hotbar and 9 to 35 the main inventory;
        // selected 0 and free slot 1 give reserved 36 and free 37.
        int reserved = 36 + p().getInventory().selected, empty = p().getInventory().getFreeSlot();
        int free = empty < 9 ? 36 + empty : empty;
        try {
            // Throwing must leave a ReservedSlotItem placeholder in the main hand.
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.THROW_STORMBREAKER.ordinal()));
            ItemStack placeholder = p().getMainHandItem();
            assertTrue(placeholder.getItem() instanceof ReservedSlotItem, String.valueOf(placeholder));
            // A plain click on the reserved slot must not lift the placeholder onto the cursor.
            inv.clicked(reserved, 0, ClickType.PICKUP, p());
            assertTrue(inv.getCarried().isEmpty(), "the placeholder picked up: " + inv.getCarried());
            // With 32 arrows on the cursor, a click on the reserved slot must neither swap them in
            // nor take any.
            inv.setCarried(new ItemStack(Items.ARROW, 32));
            inv.clicked(reserved, 0, ClickType.PICKUP, p());
            assertSame(placeholder, p().getMainHandItem(), "the reserved slot holds " + p().getMainHandItem());
            assertEquals(32, inv.getCarried().getCount(), "carried " + inv.getCarried());
            // An ordinary pickup still works.
            inv.clicked(free, 0, ClickType.PICKUP, p());
            assertTrue(inv.getCarried().isEmpty() && inv.getSlot(free).getItem().is(Items.ARROW), "the arrows put down");
            inv.clicked(free, 0, ClickType.PICKUP, p());
            assertEquals(32, inv.getCarried().getCount(), "the arrows picked up: " + inv.getCarried());
        } finally {
            inv.setCarried(ItemStack.EMPTY);
            // Clears the free slot by its inventory index.
            p().getInventory().setItem(empty, ItemStack.EMPTY);
            StormLoyalty.recall(p(), Weapon.STORMBREAKER);
            // Recalls the axe and ticks one at a time, up to 400 ticks, until it is back in the
            // main hand.
            for (int i = 0; i < 400 && !p().getMainHandItem().is(ModItems.STORMBREAKER.get()); i++) Host.tick(1);
            if (StormLoyalty.bondOf(p().getMainHandItem()) != null) StormLoyalty.toggleBond(p().getMainHandItem(), p());
            p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            p().setGameMode(GameType.SURVIVAL);
        }
    }

    @Test
    void job55_theSerumInTheCoreSlotHealsTwoHeartsEveryRegenInterval() {
        Host.standAt(-9400, -9000, 1);
        // Using the serum must put it in the core slot, checked by serumWorn.
        Host.use(new ItemStack(SerumRegistry.SUPER_SOLDIER_SERUM.get()));
        assertTrue(CoreSlot.serumWorn(p()));
        p().setHealth(10f);
        Host.tick(90);
        // From 10 health, 90 ticks must bring at least 12, two hearts.
        assertTrue(p().getHealth() >= 12f, "healed to " + p().getHealth());
    }

    @Test
    void job55_aSprintingPlayerRunsAThirdFasterAndItsSprintJumpCarriesItForward() {
        Host.standAt(-9450, -9050, 2);
        // Yaw -90 faces east, so the sprint jump's push lands on x.
        p().setYRot(-90f);
        double walk = p().getAttributeValue(Attributes.MOVEMENT_SPEED);
        p().setSprinting(true);
        try {
            // Sprinting must raise the speed attribute to exactly 1.3 times walking.
            assertEquals(walk * 1.3, p().getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9, "the sprint speed");
            p().setJumping(true);
            Host.tick(1);
            // One tick of a sprint jump must give 0.2 blocks of x motion.
            assertEquals(0.2, p().getDeltaMovement().x, 1e-6, "the sprint jump goes 0.2 east: " + p().getDeltaMovement());
        } finally {
            p().setJumping(false);
            p().setSprinting(false);
        }
        // Once sprinting stops the speed must return exactly to the walking value.
        assertEquals(walk, p().getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9, "back to walking");
    }

    @Test
    void aPlayerWalkingIntoALadderOfSixOnAWallClimbsItHoldsOnWithTheSneakKeyAndLetGoSlidesDownUnhurt() {
        BlockPos at = Host.standAt(-9450, -9250, 2);
        p().setGameMode(GameType.SURVIVAL);
        // A stone wall 3 wide and 8 high, two blocks south of the spot.
        for (int dx = -1; dx <= 1; dx++) for (int dy = 0; dy < 8; dy++) p().serverLevel().setBlock(at.offset(dx, dy, 2), Blocks.STONE.defaultBlockState(), 3);
        // Six ladders facing north on the wall's near face, one block south of the spot.
        for (int dy = 0; dy < 6; dy++)
            p().serverLevel().setBlock(at.offset(0, dy, 1), Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.NORTH), 3);
        // Its client's steps: south into the ladder, then still with the sneak key held, then let go.
        for (int t = 0; t < 45; t++) {
            // 45 ticks of pushing south into the ladder.
            p().travel(new Vec3(0, 0, 1));
            Host.tick(1);
        }
        // Must end more than 4 blocks above the spot.
        assertTrue(p().getY() > at.getY() + 4.0, "climbed to " + p().getY());
        p().setShiftKeyDown(true);
        double held = 0.0;
        for (int t = 0; t < 25; t++) {
            // y is sampled at tick 5, leaving the first ticks to settle, and must be unchanged
            // after tick 24.
            if (t == 5) held = p().getY();
            p().travel(Vec3.ZERO);
            Host.tick(1);
        }
        assertEquals(held, p().getY(), 1e-9, "held by the sneak key");
        p().setShiftKeyDown(false);
        double fastest = 0.0;
        for (int t = 0; t < 60; t++) {
            double y = p().getY();
            p().travel(Vec3.ZERO);
            Host.tick(1);
            // With no input for 60 ticks, fastest keeps the largest one-tick fall.
            fastest = Math.max(fastest, y - p().getY());
        }
        assertEquals(at.getY(), p().getY(), 1e-9, "down at the foot of the ladder");
        // 0.15 blocks a tick is the cap the slide may not pass; the 1e-9 absorbs rounding.
        assertTrue(fastest <= 0.15 + 1e-9, "slid at most " + fastest + " a tick");
        // Still at full health, so the slide did no fall damage.
        assertEquals(p().getMaxHealth(), p().getHealth(), "unhurt");
    }

    @Test
    void job55_inTheSerumsStanceASprintFasterThanTheHostsCostsOnlyTheHostSprintsExhaustionLessThanATenthABlockButSome() {
        BlockPos at = Host.standAt(-9450, -9150, 1);
        // A road 5 wide and 61 long, running south one below the feet.
        for (int dx = -2; dx <= 2; dx++) for (int dz = 0; dz <= 60; dz++) p().serverLevel().setBlock(at.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
        CoreSlot.set(p(), new ItemStack(SerumRegistry.SUPER_SOLDIER_SERUM.get()));
        p().setHealth(p().getMaxHealth());
        try {
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.SERUM_COMBAT.ordinal()));
            // The key turns the stance on at once, checked before any tick.
            assertTrue(SuperSoldier.combat(p()), "in the stance");
            p().setSprinting(true);
            // Exhaustion zeroed, so what builds up comes only from this run.
            p().getFoodData().setExhaustion(0f);
            Host.tick(1);
            // Its client's steps, sprinting south: each moves the player, and the server's tick counts the move.
            double z = p().getZ();
            for (int t = 0; t < 30; t++) {
                p().travel(new Vec3(0, 0, 1));
                Host.tick(1);
            }
            // Exhaustion over distance: 1.2 over 15 blocks is 0.08 a block.
            double blocks = p().getZ() - z, perBlock = p().getFoodData().getExhaustionLevel() / blocks;
            // The average blocks a tick must beat VANILLA_SPRINT_BPT.
            assertTrue(blocks / 30 > SuperSoldier.VANILLA_SPRINT_BPT, "faster than the host's sprint: " + blocks / 30 + " blocks a tick");
            assertTrue(perBlock < 0.1 && perBlock > 0.0, "exhaustion a block: " + perBlock);
        } finally {
            p().setSprinting(false);
            // The same key again turns the stance off.
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.SERUM_COMBAT.ordinal()));
            CoreSlot.set(p(), ItemStack.EMPTY);
            Host.tick(10);
            p().getFoodData().setExhaustion(0f);
        }
    }

    @Test
    void job33_aWalkLetGoOnTheAsteroidsSlipperyIceCoastsSeveralTimesAsFarAsOnStoneWhereItKeepsItsPace() {
        double[] stone = walkThenLetGo(-9500, Blocks.STONE.defaultBlockState());
        double[] ice = walkThenLetGo(-9520, AdRegistry.ASTEROID_ICE.get().defaultBlockState());
        // 0.546 is stone's 0.6 times 0.91; 0.1 / (1 - 0.546) is about 0.2203, and the last step on
        // stone must match it within 0.001.
        assertEquals(0.1 / (1 - 0.546), stone[0], 1e-3, "the walking pace on stone");
        // Coasting on ice must go more than four times as far as on stone.
        assertTrue(ice[1] > 4 * stone[1], "coasted " + ice[1] + " on ice, " + stone[1] + " on stone");
    }

    /** Its client's steps south for 20 ticks on a floor of the block, then none: its last step and how far it coasts. */
    private static double[] walkThenLetGo(int x, BlockState floor) {
        BlockPos at = Host.standAt(x, -9150, 1);
        // A 3-wide floor of the given block, 21 long, one below the spot.
        for (int dx = -1; dx <= 1; dx++) for (int dz = 0; dz <= 20; dz++) p().serverLevel().setBlock(at.offset(dx, -1, dz), floor, 3);
        Host.tick(1);
        double z = 0.0;
        // z is taken before each step, so after the loop pace is the last step's distance.
        for (int t = 0; t < 20; t++) {
            z = p().getZ();
            p().travel(new Vec3(0, 0, 1));
            Host.tick(1);
        }
        double pace = p().getZ() - z;
        z = p().getZ();
        // Then 60 ticks without input; the distance covered is the coast.
        for (int t = 0; t < 60; t++) {
            p().travel(Vec3.ZERO);
            Host.tick(1);
        }
        // Returned as last step, then coast distance.
        return new double[] {pace, p().getZ() - z};
    }

    @Test
    void job65_bondListNamesTheOwnersPets() {
        String out = Host.run("melmelix bond list Dev");
        // The header's second argument is the count, 0 here.
        assertTrue(out.contains("commands.melmelix.bond.header [Dev, 0]"), out);
    }

    @Test
    void job65_aWildWolfGivenABoneIsTamedOntoTheBondRoster() {
        BlockPos at = Host.standAt(-14650, -9350, 3);
        p().setGameMode(GameType.SURVIVAL);
        p().setHealth(p().getMaxHealth());
        Wolf wolf = EntityType.WOLF.create(p().serverLevel());
        wolf.moveTo(at.getX() + 1.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        p().serverLevel().addFreshEntity(wolf);
        try {
            // Two bones, so the one left shows exactly one was fed.
            p().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BONE, 2));
            Host.interact(wolf);
            String out = Host.run("melmelix bond list Dev");
            // After the bone the roster header must count 1.
            assertTrue(out.contains("commands.melmelix.bond.header [Dev, 1]"), out);
            assertEquals(1, p().getMainHandItem().getCount());
        } finally {
            wolf.kill();
        }
    }

    @Test
    void job65_aTamedWolfNamedByANameTagIsFoundOnTheBondRosterByItsName() {
        BlockPos at = Host.standAt(-14650, -9380, 3);
        Wolf wolf = EntityType.WOLF.create(p().serverLevel());
        wolf.moveTo(at.getX() + 1.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        p().serverLevel().addFreshEntity(wolf);
        try {
            p().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BONE));
            // A bone first, then a name tag named Biscuit used on the same wolf.
            Host.interact(wolf);
            ItemStack tag = new ItemStack(Items.NAME_TAG);
            tag.set(DataComponents.CUSTOM_NAME, Component.literal("Biscuit"));
            p().setItemInHand(InteractionHand.MAIN_HAND, tag);
            Host.interact(wolf);
            // The name must be on the wolf and the tag used up.
            assertEquals("Biscuit", wolf.hasCustomName() ? wolf.getCustomName().getString() : null);
            assertTrue(p().getMainHandItem().isEmpty());
            // One tick before the roster is asked for the pet by name.
            Host.tick(1);
            String out = Host.run("melmelix bond get Dev Biscuit");
            assertTrue(out.contains("commands.melmelix.bond.line [Biscuit"), out);
        } finally {
            wolf.kill();
        }
    }

    @Test
    void job65_aFightDeathsKeptStackThatOnlyPartlyFitsAfterTheRespawnDropsOnlyTheRest() {
        BlockPos at = Host.standAt(-14650, -9410, 2);
        // Holds a respawn for this player at the spot in the overworld before it dies.
        FightRespawn.hold(p(), Level.OVERWORLD, at, 0f, "test");
        p().getInventory().clearContent();
        p().getInventory().setItem(0, new ItemStack(Items.DIRT, 10));
        try {
            // Float.MAX_VALUE damage kills outright.
            p().hurt(p().damageSources().generic(), Float.MAX_VALUE);
            // Before the respawn every slot fills again, with room left for 4 dirt.
            for (int i = 0; i < 36; i++) p().getInventory().setItem(i, i == 0 ? new ItemStack(Items.DIRT, 60) : new ItemStack(Items.STONE, 64));
            // The respawn gives back the kept 10 dirt: 4 fit onto the 60 in slot 0, since a stack
            // holds 64, and the other 6 must drop nearby.
            Host.server().getPlayerList().respawn(p(), false, Entity.RemovalReason.KILLED);
            int dirt = p().getInventory().countItem(Items.DIRT);
            for (ItemEntity e : p().serverLevel().getEntitiesOfClass(ItemEntity.class, p().getBoundingBox().inflate(3), Entity::isAlive))
                if (e.getItem().is(Items.DIRT)) dirt += e.getItem().getCount();
            // 60 + 10 = 70, counted across the inventory and dirt items within 3 blocks, so none
            // is lost or doubled.
            assertEquals(70, dirt, "dirt in the inventory and dropped");
        } finally {
            FightRespawn.release(p());
            p().serverLevel().getEntitiesOfClass(ItemEntity.class, p().getBoundingBox().inflate(3)).forEach(ItemEntity::discard);
            p().getInventory().clearContent();
        }
    }

    @Test
    void job67_pantherGrantHandsOverTheHeartShapedHerb() {
        String out = Host.run("panther grant");
        // Either reply key passes.
        assertTrue(out.contains("commands.melmelix.panther.grant.given [Dev]")
                || out.contains("commands.melmelix.panther.grant.worn [Dev]"), out);
    }

    @Test
    void job67_aHeartHerbUsedOnTheSideOfAncestralSoilPlantsNoSprout() {
        BlockPos soil = Host.standAt(-16100, -9000, 2).south(2);
        p().setGameMode(GameType.CREATIVE);
        p().serverLevel().setBlock(soil, HerbCultivation.ANCESTRAL_SOIL.get().defaultBlockState(), 3);
        try {
            ItemStack herb = new ItemStack(RegionRegistry.HEART_HERB_ITEM.get());
            p().setItemInHand(InteractionHand.MAIN_HAND, herb);
            // Calls useItemOn on the soil's state directly, with a hit on its north face half a
            // block north of the centre.
            p().serverLevel().getBlockState(soil).useItemOn(herb, p().serverLevel(), p(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(soil).add(0, 0, -0.5), Direction.NORTH, soil, false));
            // Nothing may grow on top of the soil.
            assertTrue(p().serverLevel().getBlockState(soil.above()).isAir(),
                    "above the soil: " + p().serverLevel().getBlockState(soil.above()));
        } finally {
            p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Clears anything above the soil and the soil itself.
            p().serverLevel().setBlock(soil.above(), Blocks.AIR.defaultBlockState(), 3);
            p().serverLevel().setBlock(soil, Blocks.AIR.defaultBlockState(), 3);
            p().setGameMode(GameType.SURVIVAL);
        }
    }

    @Test
    void job68_theXGeneVialGoesIntoTheCoreSlot() {
        Host.standAt(-9600, -9000, 1);
        ItemStack vial = new ItemStack(XGeneRegistry.X_GENE_OPTIC_BLAST.get());
        Host.use(vial);
        // The vial used from the hand must end up in the core slot.
        assertTrue(CoreSlot.isXGene(CoreSlot.get(p())));
    }

    @Test
    void job69_aBlowJustAsTheVibraniumShieldIsRaisedIsParried() {
        BlockPos at = Host.standAt(-9800, -9000, 4);
        Animal cow = EntityType.COW.create(p().serverLevel());
        // The cow stands 2.5 blocks south, turned with yaw 180 to face north, toward the player.
        cow.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 2.5, 180f, 0f);
        p().serverLevel().addFreshEntity(cow);
        try {
            // Raised, then hit at once with no tick between.
            Host.use(new ItemStack(VibraniumShields.VIBRANIUM_SHIELD.get()));
            float before = p().getHealth();
            p().hurt(p().damageSources().mobAttack(cow), 6f);
            // Health unchanged: the 6 damage was parried.
            assertEquals(before, p().getHealth());
        } finally {
            cow.discard();
        }
    }

    @Test
    void job70_aNaniteSampleGoesOnTheMicroscopeStage() {
        BlockPos at = Host.standAt(-10000, -9000, 2);
        BlockPos scope = at.offset(1, 0, 0);
        p().serverLevel().setBlock(scope, NanoRegistry.NANITE_MICROSCOPE.get().defaultBlockState(), 3);
        ItemStack vials = new ItemStack(NanoRegistry.NANITE_VIAL.get(), 2);
        // Using a stack of 2 vials on the microscope must put one on the stage and leave 1.
        Host.useBlock(vials, scope);
        var be = assertInstanceOf(MicroscopeBlockEntity.class, p().serverLevel().getBlockEntity(scope));
        assertTrue(be.hasSample());
        assertEquals(1, vials.getCount());
    }

    @Test
    void aCrouchingPlayerCatchesANaniteSwarmInAnEmptyVial() {
        BlockPos at = Host.standAt(-10100, -9000, 4);
        NaniteSwarmEntity swarm = NanoRegistry.NANITE_SWARM.get().create(p().serverLevel());
        swarm.moveTo(at.getX() + 2.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        p().serverLevel().addFreshEntity(swarm);
        p().setShiftKeyDown(true);
        try {
            // Sneaking for two ticks before the vial is given and the swarm used.
            Host.tick(2);
            p().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(QuantumRegistry.EMPTY_VIAL.get()));
            String out = Host.capture(() -> Host.interact(swarm));
            assertTrue(out.contains("message.melmelix.nanite_swarm.caught"), out);
        } finally {
            p().setShiftKeyDown(false);
            swarm.discard();
            p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    @Test
    void job72_aGunShotCostsOneDurability() {
        Host.standAt(-10200, -9000, 1);
        ItemStack rifle = new ItemStack(ModItems.HYDRA_RIFLE.get());
        Host.use(rifle);
        // One shot must cost exactly 1 damage.
        assertEquals(1, rifle.getDamageValue());
    }

    @Test
    void job72_aValkyrieSpearThrownIntoAZombieIsLeftLyingToPickUp() {
        BlockPos at = Host.standAt(-10200, -9040, 6);
        ServerLevel level = p().serverLevel();
        // Yaw 0 and pitch 0 face due south and level, toward the zombie 4 blocks south.
        p().setYRot(0f);
        p().setXRot(0f);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 4.5, 0f, 0f);
        zombie.setNoAi(true);
        level.addFreshEntity(zombie);
        try {
            // Held in use for 12 ticks, then let go; 5 ticks for the flight.
            Host.use(new ItemStack(ModItems.VALKYRIE_SPEAR.get()));
            Host.tick(12);
            p().releaseUsingItem();
            Host.tick(5);
            assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the spear struck");
            assertFalse(level.getEntitiesOfClass(ItemEntity.class, zombie.getBoundingBox().inflate(3),
                    i -> i.getItem().is(ModItems.VALKYRIE_SPEAR.get())).isEmpty(), "the spear lies there");
        } finally {
            zombie.discard();
            // Discards every item entity within 8 blocks of the spot.
            level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(8)).forEach(Entity::discard);
        }
    }

    // ---- the rules

    @Test
    void signingAtLowHealthNeverKills() {
        Host.standAt(-10400, -9000, 1);
        p().setHealth(4f);
        Host.use(new ItemStack(RiderRegistry.UNSIGNED_CONTRACT.get()));
        // From 4 health, signing must leave at least 1 and less than 4.
        assertTrue(p().getHealth() >= 1f && p().getHealth() < 4f, "left at " + p().getHealth());
    }

    @Test
    void sorceryUnlearnKeepsLowerTiersAndRefusesBadTiersAndSpells() {
        SpellDef d = tieredSpell();
        Host.run("melmelix sorcery learn Dev " + d.id() + " 2");
        Host.run("melmelix sorcery unlearn Dev " + d.id() + " 2");
        assertTrue(Mystic.knowsTier(p(), d.id(), 1));
        assertFalse(Mystic.knowsTier(p(), d.id(), 2));
        // One past the top tier; only checked when that number is 9 or less.
        int past = SpellTiers.max(d.id()) + 1;
        if (past <= 9) {
            assertTrue(Host.run("melmelix sorcery learn Dev " + d.id() + " " + past)
                    .contains("commands.melmelix.sorcery.bad_tier"));
        }
        // An unknown spell id must be refused with its own key.
        assertTrue(Host.run("melmelix sorcery learn Dev no_such_spell").contains("commands.melmelix.sorcery.unknown_spell"));
    }

    @Test
    void anUnworthyPlayerCannotFlyStormbreaker() {
        Host.standAt(-10600, -9000, 1);
        // Worthiness 0 before the use.
        Host.run("melmelix worthiness set 0");
        Host.use(new ItemStack(ModItems.STORMBREAKER.get()));
        assertFalse(Flight.isFlying(p()));
    }

    @Test
    void kineticChargeIsCutToTheBaseBankWithoutTheKing() {
        String out = Host.run("panther kinetic 120");
        // A request of 120 is answered as 100.
        assertTrue(out.contains("commands.melmelix.panther.kinetic [Dev, 100]"), out);
    }

    @Test
    void aBondOnAnUnknownPetIsRefused() {
        String out = Host.run("melmelix bond get Dev Nobody");
        assertTrue(out.contains("commands.melmelix.bond.no_pet"), out);
    }

    @Test
    void aBrokenVibraniumShieldIsNotRaised() {
        ItemStack shield = new ItemStack(VibraniumShields.VIBRANIUM_SHIELD.get());
        // One point short of the maximum damage.
        shield.setDamageValue(shield.getMaxDamage() - 1);
        String out = Host.capture(() -> Host.use(shield));
        assertTrue(out.contains("message.melmelix.vibranium_shield.broken"), out);
        // The player must not be using the shield.
        assertFalse(p().isUsingItem());
    }

    @Test
    void aSecondShotInsideTheGunsGapIsRefused() {
        Host.standAt(-10800, -9000, 1);
        ItemStack rifle = new ItemStack(ModItems.HYDRA_RIFLE.get());
        Host.use(rifle);
        // Two uses back to back; only the first may cost durability.
        Host.use(rifle);
        assertEquals(1, rifle.getDamageValue());
    }

    @Test
    void anIdenticalCoreItemIsNotSwappedIn() {
        CoreSlot.set(p(), new ItemStack(SerumRegistry.SUPER_SOLDIER_SERUM.get()));
        ItemStack held = new ItemStack(SerumRegistry.SUPER_SOLDIER_SERUM.get());
        // With the serum already worn, the same item in hand must be refused with the slot_taken
        // key and not consumed.
        String out = Host.capture(() -> Host.use(held));
        assertTrue(out.contains("message.melmelix.arc_reactor.slot_taken"), out);
        assertEquals(1, held.getCount());
    }

    @Test
    void job43_theHamaxeSmeltsTheStoneItBreaksIntoSmoothStone() {
        BlockPos at = Host.standAt(-15800, -9000, 3);
        p().setGameMode(GameType.SURVIVAL);
        // The first use signs, the second puts the contract on.
        ItemStack contract = Host.use(new ItemStack(RiderRegistry.UNSIGNED_CONTRACT.get()));
        Host.use(contract);
        assertTrue(Rider.contractWorn(p()), "the contract is worn");
        Host.run("melmelix mastery rider master");
        try {
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.FLAME_ON.ordinal()));
            Host.tick(40);
            // The submenu selects the hamaxe before the chain key is sent; FORGE_TICKS + 1 ticks
            // let it be made.
            PacketDistributor.sendToServer(new SubMenuActionPayload(GemAbility.MANIFEST_CHAIN.ordinal(), SubMenus.SELECT, HellTools.HAMAXE, "hamaxe"));
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.MANIFEST_CHAIN.ordinal()));
            Host.tick(HellTools.FORGE_TICKS + 1);
            assertTrue(HellTools.isHamaxe(p().getMainHandItem()), "the hamaxe in hand: " + p().getMainHandItem());
            // Two stone blocks, 2 south of the spot, are placed and broken.
            List<BlockPos> stone = List.of(at.offset(0, 0, 2), at.offset(1, 0, 2));
            for (BlockPos pos : stone) p().serverLevel().setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            for (BlockPos pos : stone) assertTrue(Host.breakBlock(pos), "broke " + pos);
            List<ItemEntity> drops = p().serverLevel().getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(4), Entity::isAlive);
            // The drops within 4 blocks must total 2 smooth stone.
            assertEquals(2, drops.stream().filter(e -> e.getItem().is(Items.SMOOTH_STONE)).mapToInt(e -> e.getItem().getCount()).sum(),
                    "smooth stone dropped: " + drops.stream().map(ItemEntity::getItem).toList());
            drops.forEach(Entity::discard);
        } finally {
            Rider.setFlameOn(p(), false, false);
            // Rider mastery set back to 0.
            Host.run("melmelix mastery rider set 0");
            Host.tick(2);
        }
    }

    @Test
    void job43_aCowKilledWithTheHellfireSwordDropsCookedBeef() {
        BlockPos at = Host.standAt(-15900, -9000, 4);
        ItemStack contract = Host.use(new ItemStack(RiderRegistry.UNSIGNED_CONTRACT.get()));
        Host.use(contract);
        Host.run("melmelix mastery rider master");
        Animal cow = EntityType.COW.create(p().serverLevel());
        try {
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.FLAME_ON.ordinal()));
            Host.tick(40);
            // The submenu selects the sword before the chain key is sent; FORGE_TICKS + 1 ticks
            // let it be made.
            PacketDistributor.sendToServer(new SubMenuActionPayload(GemAbility.MANIFEST_CHAIN.ordinal(), SubMenus.SELECT, HellTools.SWORD, "sword"));
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.MANIFEST_CHAIN.ordinal()));
            Host.tick(HellTools.FORGE_TICKS + 1);
            assertTrue(HellTools.isSword(p().getMainHandItem()), "the sword in hand: " + p().getMainHandItem());
            cow.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 2.5, 0f, 0f);
            cow.setNoAi(true);
            p().serverLevel().addFreshEntity(cow);
            // One hit must kill the cow.
            p().attack(cow);
            assertFalse(cow.isAlive(), "the cow is dead: health " + cow.getHealth());
            List<ItemStack> drops = p().serverLevel().getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(6), Entity::isAlive)
                    .stream().map(ItemEntity::getItem).toList();
            // The drops must include cooked beef and no raw beef.
            assertTrue(drops.stream().anyMatch(s -> s.is(Items.COOKED_BEEF)) && drops.stream().noneMatch(s -> s.is(Items.BEEF)),
                    "dropped: " + drops);
        } finally {
            cow.discard();
            p().serverLevel().getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(6)).forEach(Entity::discard);
            Rider.setFlameOn(p(), false, false);
            Host.run("melmelix mastery rider set 0");
            Host.tick(2);
        }
    }

    @Test
    void job55_theSuperSoldierHelmetIsMadeAtACraftingTableFromItsPatternBySlotClicks() {
        BlockPos at = Host.standAt(-9420, -9150, 2);
        BlockPos table = at.offset(1, 0, 0);
        p().serverLevel().setBlock(table, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        p().getInventory().setItem(9, new ItemStack(Items.LEATHER, 5));
        p().getInventory().setItem(10, new ItemStack(Items.BLUE_DYE));
        try {
            Host.useBlock(ItemStack.EMPTY, table);
            CraftingMenu menu = assertInstanceOf(CraftingMenu.class, p().containerMenu);
            // Menu slots: 0 the result, 1-9 the grid, 10 and 11 the inventory's slots 9 and 10. The pattern
            // "LBL", "L L" laid in the grid's lower two rows, leather placed one at a time by right clicks.
            menu.clicked(10, 0, ClickType.PICKUP, p());
            for (int cell : new int[] {4, 6, 7, 9}) menu.clicked(cell, 1, ClickType.PICKUP, p());
            menu.clicked(10, 0, ClickType.PICKUP, p());
            // Without the dye in cell 5 the result stays empty.
            assertTrue(menu.getSlot(0).getItem().isEmpty(), "without the dye: " + menu.getSlot(0).getItem());
            // Dye lifted from slot 11 and put in cell 5, the middle of the middle row.
            menu.clicked(11, 0, ClickType.PICKUP, p());
            menu.clicked(5, 0, ClickType.PICKUP, p());
            // Clicking the result takes the helmet onto the cursor and uses up the grid.
            menu.clicked(0, 0, ClickType.PICKUP, p());
            assertTrue(menu.getCarried().is(SuperSoldierArmor.HELMET.get()), "taken: " + menu.getCarried());
            for (int cell = 1; cell <= 9; cell++) assertTrue(menu.getSlot(cell).getItem().isEmpty(), "cell " + cell + " left");
            assertEquals(1, p().getInventory().getItem(9).getCount(), "leather left");
            assertTrue(p().getInventory().getItem(10).isEmpty(), "dye left");
        } finally {
            p().containerMenu.setCarried(ItemStack.EMPTY);
            p().closeContainer();
            p().getInventory().setItem(9, ItemStack.EMPTY);
            p().getInventory().setItem(10, ItemStack.EMPTY);
        }
    }

    @Test
    void job54_aStormbreakerFlierBoostsAgainOnceTheThrownAxeIsBackInItsHand() {
        Host.standAt(-9480, -9100, 2);
        p().setGameMode(GameType.CREATIVE);
        ItemStack axe = new ItemStack(ModItems.STORMBREAKER.get());
        Host.use(axe);
        try {
            assertTrue(Flight.isFlying(p()));
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.THROW_STORMBREAKER.ordinal()));
            Host.tick(2);
            // After the throw the player must still fly, with the flight state marked thrown.
            assertTrue(Flight.isFlying(p()) && Flight.state(p()).thrown(), "thrown: " + Flight.state(p()));
            StormLoyalty.recall(p(), Weapon.STORMBREAKER);
            // Recalls the axe and waits up to 400 ticks until it is back in the main hand.
            for (int i = 0; i < 400 && !p().getMainHandItem().is(ModItems.STORMBREAKER.get()); i++) Host.tick(1);
            Host.tick(2);
            assertTrue(p().getMainHandItem().is(ModItems.STORMBREAKER.get()), "back in hand: " + p().getMainHandItem());
            // Boost must take once the axe is caught.
            Flight.setBoost(p(), true);
            assertTrue(Flight.isFlying(p()) && Flight.state(p()).boost(), "boost after the catch: " + Flight.state(p()));
        } finally {
            Flight.stop(p());
            // Waits out the throw's remaining cooldown plus one tick.
            Host.tick(ServerAbilities.cooldownLeft(p(), GemAbility.THROW_STORMBREAKER) + 1);
            if (StormLoyalty.bondOf(p().getMainHandItem()) != null) StormLoyalty.toggleBond(p().getMainHandItem(), p());
            p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            p().setGameMode(GameType.SURVIVAL);
        }
    }

    @Test
    void job54_aSurvivalStormbreakerFlierWhoLogsOutAndComesBackCanNoLongerFly() {
        Host.standAt(-9560, -9100, 2);
        p().setGameMode(GameType.SURVIVAL);
        // The stored worthiness is kept to restore in finally.
        int worthy = Worthiness.stored(p());
        // Set high enough that the use starts flight, as the first assertion checks.
        Host.run("melmelix worthiness set 5000");
        ItemStack axe = new ItemStack(ModItems.STORMBREAKER.get());
        Host.use(axe);
        try {
            assertTrue(Flight.isFlying(p()) && p().getAbilities().mayfly, "flying: " + Flight.state(p()) + ", may fly " + p().getAbilities().mayfly);
            // The player logs out mid-flight and comes back, as the host's logout and login fire them.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p()));
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p()));
            // Two ticks after the login, neither flight nor may-fly may remain.
            Host.tick(2);
            assertFalse(Flight.isFlying(p()), "flying when back: " + Flight.state(p()));
            assertFalse(p().getAbilities().mayfly, "may fly when back, with no flight running");
        } finally {
            Flight.stop(p());
            // Abilities cleared directly and sent with onUpdateAbilities.
            p().getAbilities().mayfly = false;
            p().getAbilities().flying = false;
            p().onUpdateAbilities();
            // A worthy survival wielder's axe bonds to it: released again.
            if (StormLoyalty.bondOf(axe) != null) StormLoyalty.toggleBond(axe, p());
            p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Restores the worthiness read before the test.
            Host.run("melmelix worthiness set " + worthy);
        }
    }
}
