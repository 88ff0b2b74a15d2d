/*
 * Runs in-game JUnit tests against a live server reached through Host, all acting as the one
 * player that p() returns. Each test builds items, most often a gauntlet with a single stone
 * socketed at a chosen XP, and puts them in that player's main hand. It then sends ability
 * payloads as the client would, advances the server with Host.tick, and checks world state or the
 * message keys found in captured text. Because the player, the overworld, worthiness and ability
 * cooldowns carry over between tests, tests use distant coordinates and restore what they change
 * in finally blocks, and emptyHands clears the hand after each one.
 */
package com.melmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.reality.mirage.MirageIllusion;
import com.melmelix.ability.submenu.SubMenus;
import com.melmelix.ability.stone.time.Restore;
import com.melmelix.ability.stone.time.Revive;
import com.melmelix.copter.Thanoscopter;
import com.melmelix.copter.ThanoscopterEntity;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GauntletMenu;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.mastery.Mastery;
import com.melmelix.mastery.StoneXp;
import com.melmelix.network.SubMenuActionPayload;
import com.melmelix.network.UseAbilityPayload;
import com.melmelix.power.Dust;
import com.melmelix.power.SoulRealm;
import com.melmelix.quest.StoneQuests;
import com.melmelix.registry.ModComponents;
import com.melmelix.registry.ModItems;
import com.melmelix.world.realm.Realm;
import com.melmelix.world.structure.QuestSites;
import com.melmelix.worthy.Worthiness;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Gauntlet, stones, their powers and sites (jobs 3-6), with the mastery rules. */
class StonesJobsTest {

    /**
     * Every helper and test acts on this one player; later tests start from whatever inventory,
     * position and cooldowns earlier tests left behind.
     */
    private static ServerPlayer p() {
        return Host.player();
    }

    /**
     * Only the main hand is set, so the held item's ability decides which payloads the server
     * accepts; emptyHands calls this with EMPTY after each test.
     */
    private static void hold(ItemStack stack) {
        p().setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    /** A gauntlet with only the Power stone socketed, at the given XP. */
    private static ItemStack powerGauntlet(int xp) {
        // Shorthand for the mastery tests: gauntlet() with the Power type and a fresh Power stone,
        // e.g. powerGauntlet(5990) gives a gauntlet whose stone already holds 5990 XP.
        return gauntlet(GemType.POWER, new ItemStack(ModItems.POWER_STONE.get()), xp);
    }

    /** A gauntlet with only the given stone socketed, at the given XP. */
    private static ItemStack gauntlet(GemType type, ItemStack gem, int xp) {
        // XP is stamped on the loose stone before socketing, so the gauntlet carries it inside its
        // gem slots. The list has GemType.COUNT entries indexed by ordinal, and every socket
        // except the given type's stays EMPTY.
        StoneXp.set(gem, xp);
        NonNullList<ItemStack> gems = NonNullList.withSize(GemType.COUNT, ItemStack.EMPTY);
        gems.set(type.ordinal(), gem);
        ItemStack g = new ItemStack(ModItems.GAUNTLET.get());
        // The GEM_SLOTS component is what GauntletData.getGems later reads back, and the panel
        // test depends on that.
        g.set(ModComponents.GEM_SLOTS.get(), ItemContainerContents.fromItems(gems));
        return g;
    }

    /** The player taps the Reality mirage key; returns what it was sent. */
    private static String tapMirage() {
        // Sending inside Host.capture makes the returned text hold whatever the server said in
        // reply to this press, so callers can search it for keys such as mirage.captured or
        // mirage.cast.
        return Host.capture(() -> PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.REALITY_MIRAGE.ordinal())));
    }

    /**
     * A Reality stone mirage of a chest holding five diamonds: captured at (x, z) into the wheel's empty
     * slot, looking down at two corners, and cast 40 blocks east; the build's chest once the front has laid it.
     */
    private static ChestBlockEntity mirageOfAChest(int x, int z, int slot) {
        // The chest goes one block east and one block south of the spot Host.standAt returns, with
        // five diamonds in its first slot, so the capture includes a block entity with contents.
        BlockPos chestAt = Host.standAt(x, z, 2).offset(1, 0, 1);
        Host.overworld().setBlock(chestAt, Blocks.CHEST.defaultBlockState(), 3);
        ((ChestBlockEntity) Host.overworld().getBlockEntity(chestAt)).setItem(0, new ItemStack(Items.DIAMOND, 5));
        // Chooses which wheel slot the capture fills; the label is "e" followed by the slot
        // number, e.g. slot 1 gives "e1", so the two mirage tests use different labels.
        PacketDistributor.sendToServer(new SubMenuActionPayload(GemAbility.REALITY_MIRAGE.ordinal(), SubMenus.SELECT, slot, "e" + slot));
        // Pitch 90 looks straight down. This first tap marks one corner 1.5 blocks west and north
        // of the stand point, and the next tap marks the second corner over the chest's centre.
        p().moveTo(x - 1.5, 100, z - 1.5, 0f, 90f);
        tapMirage();
        // Waiting one tick past the cooldown is what lets the next tap count as a new press rather
        // than being refused.
        Host.tick(GemAbility.REALITY_MIRAGE.cooldownTicks() + 1);
        p().moveTo(chestAt.getX() + 0.5, 101, chestAt.getZ() + 0.5, 0f, 90f);
        tapMirage();
        Host.tick(GemAbility.REALITY_MIRAGE.cooldownTicks() + 1);
        // The third tap starts the capture. The loop then ticks one at a time, appending each
        // tick's text, for at most 200 ticks or until the captured key shows up.
        String out = tapMirage();
        for (int t = 0; t < 200 && !out.contains("message.melmelix.mirage.captured"); t++) out += Host.tick(1);
        BlockPos cast = Host.standAt(x + 40, z, 3);
        // A build dissolved just before leaves the cast cooling a while.
        out = tapMirage();
        for (int t = 0; t < 40 && !out.contains("message.melmelix.mirage.cast"); t++) {
            Host.tick(20);
            out = tapMirage();
        }
        // Gives the build 20 more ticks to lay its blocks before the search below.
        Host.tick(20);
        // Scans a 9 by 5 by 9 box centred on the cast point and returns the first chest found
        // there; null means nothing was laid, and both callers assert on that.
        for (BlockPos c : BlockPos.betweenClosed(cast.offset(-4, -2, -4), cast.offset(4, 2, 4)))
            if (Host.overworld().getBlockEntity(c) instanceof ChestBlockEntity chest) return chest;
        return null;
    }

    /**
     * Runs after every test so a gauntlet left in the hand cannot grant abilities to the next
     * test.
     */
    @AfterEach
    void emptyHands() {
        hold(ItemStack.EMPTY);
    }

    @Test
    void aPigHeldByTelekinesisFallsAgainWhenItsHolderGoesToAnotherDimension() {
        // The pig is placed four blocks south of the player, and the player's 16 degree downward
        // pitch aims toward it. The Space stone is given full XP so the telekinesis ability is
        // usable.
        BlockPos at = Host.standAt(-13100, -13100, 5);
        ServerLevel level = Host.overworld();
        Pig pig = EntityType.PIG.create(level);
        pig.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 4.5, 180f, 0f);
        level.addFreshEntity(pig);
        hold(gauntlet(GemType.SPACE, new ItemStack(ModItems.SPACE_STONE.get()), 6000));
        p().setGameMode(GameType.CREATIVE);
        p().setXRot(16f);
        try {
            // Five presses, one per tick, stand in for the key being held down; after them the pig
            // must have its gravity switched off by the hold.
            for (int t = 0; t < 5; t++) {
                PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.TELEKINESIS.ordinal()));
                Host.tick(1);
            }
            assertTrue(pig.isNoGravity(), "the pig is held");
            // The holder steps into the Nether with the key still down.
            p().teleportTo(Host.server().getLevel(Level.NETHER), 0.5, 100, 0.5, 0f, 0f);
            for (int t = 0; t < 3; t++) {
                PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.TELEKINESIS.ordinal()));
                Host.tick(1);
            }
            assertFalse(pig.isNoGravity(), "the pig left behind falls again");
        } finally {
            pig.discard();
            hold(ItemStack.EMPTY);
            Host.standAt(-13100, -13100, 1);
            Host.tick(5);
            p().setGameMode(GameType.SURVIVAL);
        }
    }

    @Test
    void job03_masterySetStampsTheHeldStone() {
        ItemStack stone = new ItemStack(ModItems.POWER_STONE.get());
        hold(stone);
        // With a bare stone in hand, the command writes the XP straight onto it; the reply carries
        // the stone's name key and the value as arguments.
        String out = Host.run("melmelix mastery set power 1200");
        assertEquals(1200, StoneXp.get(p().getMainHandItem(), Host.server()));
        assertTrue(out.contains("commands.melmelix.mastery.set [gem.melmelix.power, 1200]"), out);
    }

    @Test
    void job03_theGauntletPanelClosesWhenTheGauntletLeavesTheHand() {
        // Host.use opens the gauntlet's panel on the server. The test then moves the gauntlet from
        // the hand into a free inventory slot while the panel is still open.
        Host.standAt(-3400, 3400, 1);
        ItemStack g = gauntlet(GemType.TIME, new ItemStack(ModItems.TIME_STONE.get()), 0);
        Host.use(g);
        AbstractContainerMenu panel = p().containerMenu;
        assertTrue(panel instanceof GauntletMenu, String.valueOf(panel));
        int stash = p().getInventory().getFreeSlot();
        try {
            // The gauntlet moved from the hand into the inventory while the panel is open.
            hold(ItemStack.EMPTY);
            p().getInventory().setItem(stash, g);
            Host.tick(1);
            // A click on the Time socket, then on an empty inventory slot, reach the server's panel only while it is open.
            int empty = -1;
            // Menu slots below GemType.COUNT are taken as the sockets; this finds the first empty
            // slot after them to drop a picked-up stone into.
            for (int i = GemType.COUNT; i < panel.slots.size() && empty < 0; i++) if (!panel.getSlot(i).hasItem()) empty = i;
            for (int slot : new int[] {GemType.TIME.ordinal(), empty})
                if (p().containerMenu == panel) panel.clicked(slot, 0, ClickType.PICKUP, p());
            // Counts the Time stone in the socket plus any in the inventory; exactly one means the
            // clicks neither copied nor lost it.
            int stones = GauntletData.getGems(g).get(GemType.TIME.ordinal()).isEmpty() ? 0 : 1;
            for (ItemStack s : p().getInventory().items) if (s.is(ModItems.TIME_STONE.get())) stones += s.getCount();
            assertEquals(1, stones, "Time stones");
            assertSame(p().inventoryMenu, p().containerMenu, "the panel is closed");
        } finally {
            p().closeContainer();
            // A count of -1 removes every matching stack, here all Time stones and gauntlets,
            // including any left in the crafting slots.
            p().getInventory().clearOrCountMatchingItems(s -> s.is(ModItems.TIME_STONE.get()) || s.is(ModItems.GAUNTLET.get()), -1,
                    p().inventoryMenu.getCraftSlots());
        }
    }

    @Test
    void job04_locatePlayerReportsTheDistance() {
        // The player locates themselves, so the reported distance must be 0 and the dimension
        // their own.
        String out = Host.run("melmelix locateplayer Dev");
        assertTrue(out.contains("commands.melmelix.mind_locate.player [Dev"), out);
        assertTrue(out.contains(", 0, " + p().level().dimension().location() + "]"), out);
    }

    @Test
    void job04_aRiftsTeleportLeavesASurvivalPlayerOutOfAClosedMorag() {
        Host.standAt(-7300, -7300, 1);
        // The test first checks that the way is closed for this player; otherwise the refused
        // teleport below would show nothing.
        assertFalse(StoneQuests.moragOpen(p()));
        ServerLevel morag = Host.server().getLevel(Realm.key("morag"));
        // A direct teleport with no relative flags; the server is expected to cancel it and send
        // the morag.unknown message, which capture collects.
        String out = Host.capture(() -> p().teleportTo(morag, 0.5, 70, 0.5, Set.of(), 0f, 0f));
        assertSame(Host.overworld(), p().level(), "the closed way's travel event refuses the teleport");
        assertTrue(out.contains("message.melmelix.morag.unknown"), out);
    }

    @Test
    void job04_aPlayerTheTimeStoneRevivedBeforeItsRespawnIsRevivedAgainAfterItsNextDeath() {
        // Each revive test saves the stored worthiness, raises it to 5000 so Restore is allowed,
        // and puts the old value back in finally.
        Host.standAt(-7700, -7300, 2);
        hold(gauntlet(GemType.TIME, new ItemStack(ModItems.TIME_STONE.get()), 6000));
        int worthy = Worthiness.stored(p());
        Host.run("melmelix worthiness set 5000");
        try {
            // Float.MAX_VALUE of generic damage kills the player outright, whatever armour or
            // health they have.
            p().hurt(p().damageSources().generic(), Float.MAX_VALUE);
            // The gauntlet went into the death's drops: the caster holds another each time.
            hold(gauntlet(GemType.TIME, new ItemStack(ModItems.TIME_STONE.get()), 6000));
            String first = Host.capture(() -> PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.RESTORE.ordinal())));
            assertTrue(first.contains("message.melmelix.restore.revived"), first);
            // Revived from the death itself (no respawn first); the cast's cooldown runs out.
            Host.tick(Revive.GATHER + Restore.MIN_COOLDOWN);
            assertTrue(p().isAlive(), "revived before any respawn");
            p().hurt(p().damageSources().generic(), Float.MAX_VALUE);
            hold(gauntlet(GemType.TIME, new ItemStack(ModItems.TIME_STONE.get()), 6000));
            String second = Host.capture(() -> PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.RESTORE.ordinal())));
            assertTrue(second.contains("message.melmelix.restore.revived"), "the second death is found: " + second);
            // Only the gather phase plus a margin of five ticks is needed for the second revive to
            // complete; the finally respawns the player in any case.
            Host.tick(Revive.GATHER + 5);
            assertTrue(p().isAlive(), "revived again");
        } finally {
            Host.run("melmelix worthiness set " + worthy);
            p().respawn();
        }
    }

    @Test
    void job04_aKilledSurvivalPlayerTheTimeStoneRevivesGetsItsDeathsDropsBack() {
        BlockPos at = Host.standAt(-7900, -7300, 5);
        p().getInventory().clearContent();
        // Two stacks in known slots (3 and 20) give exactly two item entities on death, and the
        // rewind must put them back in the same slots.
        p().getInventory().setItem(3, new ItemStack(Items.BREAD, 5));
        p().getInventory().setItem(20, new ItemStack(Items.IRON_INGOT, 9));
        int worthy = Worthiness.stored(p());
        Host.run("melmelix worthiness set 5000");
        try {
            p().hurt(p().damageSources().generic(), Float.MAX_VALUE);
            // Drops are collected within two blocks of the death spot; the list is kept so that
            // after the cast the test can check those same entities were removed.
            List<ItemEntity> drops = Host.overworld().getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(2), Entity::isAlive);
            assertEquals(2, drops.size(), "the inventory lies where the player died");
            // Respawned, the player walks back near the spot and casts.
            Host.server().getPlayerList().respawn(p(), false, Entity.RemovalReason.KILLED);
            Host.standAt(-7904, -7300, 1);
            hold(gauntlet(GemType.TIME, new ItemStack(ModItems.TIME_STONE.get()), 6000));
            String out = Host.capture(() -> PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.RESTORE.ordinal())));
            assertTrue(out.contains("message.melmelix.restore.revived"), out);
            // Waits for the rewind and undo phases plus ten ticks before checking the inventory
            // and the drops.
            Host.tick(Revive.REWIND_TICKS + Revive.UNDO + 10);
            assertEquals(5, p().getInventory().getItem(3).getCount(), "the bread is back in its slot");
            assertEquals(9, p().getInventory().getItem(20).getCount(), "the iron is back in its slot");
            assertTrue(drops.stream().noneMatch(Entity::isAlive), "the death's drops are taken back");
        } finally {
            // The cast's cooldown runs out.
            Host.tick(Restore.MIN_COOLDOWN);
            Host.run("melmelix worthiness set " + worthy);
            p().getInventory().clearContent();
        }
    }

    @Test
    void job04_theTimeStonesRestoreRebuildsABlastCraterWhereItsDropsLie() {
        BlockPos at = Host.standAt(-8300, -7300, 1);
        ServerLevel level = p().serverLevel();
        // Fills an 11 by 11 block slab from 2 to 12 blocks below the player with stone, so the
        // TNT-strength blast 7 blocks down has only stone to break.
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-5, -12, -5), at.offset(5, -2, 5)))
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        BlockPos blast = at.below(7);
        level.explode(null, blast.getX() + 0.5, blast.getY() + 0.5, blast.getZ() + 0.5, 3.0f, Level.ExplosionInteraction.TNT);
        List<BlockPos> crater = new ArrayList<>();
        // The crater is whatever turned to air inside that slab. Its size is the count Restore
        // must report, e.g. restore.done [57] if 57 blocks were broken.
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-5, -12, -5), at.offset(5, -2, 5)))
            if (level.getBlockState(pos).isAir()) crater.add(pos.immutable());
        // Ticks so the blast's item drops are in the world before casting, since Restore works
        // where its drops lie.
        Host.tick(20);
        assertFalse(level.getEntitiesOfClass(ItemEntity.class, new AABB(blast).inflate(4), Entity::isAlive).isEmpty(),
                "the blast's drops lie in the crater");
        hold(gauntlet(GemType.TIME, new ItemStack(ModItems.TIME_STONE.get()), 6000));
        int worthy = Worthiness.stored(p());
        Host.run("melmelix worthiness set 5000");
        try {
            String out = Host.capture(() -> PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.RESTORE.ordinal())));
            // Collects tick output for up to 200 ticks until the done message arrives, then checks
            // both the reported count and that each crater block is stone again.
            for (int t = 0; t < 200 && !out.contains("message.melmelix.restore.done"); t++) out += Host.tick(1);
            assertTrue(out.contains("message.melmelix.restore.done [" + crater.size() + "]"), crater.size() + " broken: " + out);
            assertTrue(crater.stream().allMatch(pos -> level.getBlockState(pos).is(Blocks.STONE)), "the crater is filled");
        } finally {
            Host.tick(Restore.MIN_COOLDOWN);
            Host.run("melmelix worthiness set " + worthy);
        }
    }

    @Test
    void job04_theTimeStonesRestoreAfterMiningTakesTheMinedDropsAsPayment() {
        BlockPos at = Host.standAt(-8500, -7300, 3);
        ServerLevel level = p().serverLevel();
        p().setGameMode(GameType.SURVIVAL);
        List<BlockPos> mined = new ArrayList<>();
        // Four stone blocks in a row, from one block west to two east, two blocks south of the
        // player; mined in survival with a diamond pickaxe they leave four drops.
        for (int dx = -1; dx <= 2; dx++) mined.add(at.offset(dx, 0, 2));
        for (BlockPos pos : mined) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        hold(new ItemStack(Items.DIAMOND_PICKAXE));
        for (BlockPos pos : mined) assertTrue(Host.breakBlock(pos), "mined " + pos);
        Host.tick(20);
        AABB around = new AABB(at).inflate(6);
        assertEquals(4, level.getEntitiesOfClass(ItemEntity.class, around, Entity::isAlive).size(), "the 4 drops lie");
        hold(gauntlet(GemType.TIME, new ItemStack(ModItems.TIME_STONE.get()), 6000));
        // Looking at the second mined block aims the cast at the gap.
        p().lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(mined.get(1)));
        int worthy = Worthiness.stored(p());
        Host.run("melmelix worthiness set 5000");
        try {
            String out = Host.capture(() -> PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.RESTORE.ordinal())));
            for (int t = 0; t < 200 && !out.contains("message.melmelix.restore.done"); t++) out += Host.tick(1);
            assertTrue(out.contains("message.melmelix.restore.done [4]"), out);
            assertTrue(mined.stream().allMatch(pos -> level.getBlockState(pos).is(Blocks.STONE)), "the gap is filled");
            // With the gap refilled, every drop within six blocks must be gone, because the cast
            // takes the mined items back as payment.
            assertTrue(level.getEntitiesOfClass(ItemEntity.class, around, Entity::isAlive).isEmpty(), "the drops are taken as payment");
        } finally {
            Host.tick(Restore.MIN_COOLDOWN);
            Host.run("melmelix worthiness set " + worthy);
        }
    }

    @Test
    void job04_aRealityMirageLaysTheCapturedChestWithItsItems() {
        hold(gauntlet(GemType.REALITY, new ItemStack(ModItems.REALITY_STONE.get()), 6000));
        int worthy = Worthiness.stored(p());
        Host.run("melmelix worthiness set 5000");
        try {
            // Wheel slot 0 at x -7900; the dissolve test uses slot 1 at x -8100, so the two
            // captures do not overlap.
            ChestBlockEntity chest = mirageOfAChest(-7900, -7300, 0);
            assertNotNull(chest, "the build lays the chest");
            assertTrue(chest.getItem(0).is(Items.DIAMOND) && chest.getItem(0).getCount() == 5, "the chest holds " + chest.getItem(0));
        } finally {
            // A nonzero state means a build is still standing, so one tap ends it. The 400 ticks
            // let it come down before later tests cast again.
            if (ServerAbilities.stateOf(p(), GemAbility.REALITY_MIRAGE) != 0) tapMirage();
            Host.tick(400);
            Host.run("melmelix worthiness set " + worthy);
        }
    }

    @Test
    void job04_aDissolvedRealityMirageIsDownWithin400Ticks() {
        hold(gauntlet(GemType.REALITY, new ItemStack(ModItems.REALITY_STONE.get()), 6000));
        int worthy = Worthiness.stored(p());
        Host.run("melmelix worthiness set 5000");
        try {
            // Builds a mirage, then a fourth tap ends it; within 400 ticks the laid chest must be
            // air and the ability's state back at 0.
            ChestBlockEntity chest = mirageOfAChest(-8100, -7300, 1);
            assertNotNull(chest, "the build lays the chest");
            String out = tapMirage();
            assertTrue(out.contains("message.melmelix.mirage.ended"), out);
            Host.tick(400);
            assertTrue(Host.overworld().getBlockState(chest.getBlockPos()).isAir(), "the chest is gone");
            assertEquals(0, ServerAbilities.stateOf(p(), GemAbility.REALITY_MIRAGE), "the build is over");
        } finally {
            Host.run("melmelix worthiness set " + worthy);
        }
    }

    @Test
    void job04_anIllusoryAppleClickedIntoTheInventorysCraftGridIsTakenOutByTheNextTick() {
        // Two golden apples of a mirage cast that has ended.
        ItemStack apples = new ItemStack(Items.GOLDEN_APPLE, 2);
        // Tags the apples with MirageIllusion.KEY, which marks them as illusory items from a cast
        // that has ended.
        CustomData.update(DataComponents.CUSTOM_DATA, apples, tag -> tag.putString(MirageIllusion.KEY, "ended-cast"));
        AbstractContainerMenu inv = p().inventoryMenu;
        int stash = p().getInventory().getFreeSlot();
        p().getInventory().setItem(stash, apples);
        try {
            // In the player's inventory menu, hotbar index i sits at menu slot 36 + i, while main
            // slots 9 to 35 keep their index. The first click picks the apples up and the second
            // puts them into slot 1, the first crafting-grid slot.
            inv.clicked(stash < 9 ? 36 + stash : stash, 0, ClickType.PICKUP, p());
            inv.clicked(1, 0, ClickType.PICKUP, p());
            assertEquals(2, inv.getSlot(1).getItem().getCount(), "the apples are in the craft grid");
            // One server tick must clear the grid; the finally also empties the grid, the cursor
            // and the stash slot in case the assertion failed.
            Host.tick(1);
            assertTrue(inv.getSlot(1).getItem().isEmpty(), "the grid holds " + inv.getSlot(1).getItem());
        } finally {
            inv.getSlot(1).set(ItemStack.EMPTY);
            inv.setCarried(ItemStack.EMPTY);
            p().getInventory().setItem(stash, ItemStack.EMPTY);
        }
    }

    @Test
    void job05_thanoscopterPressSummonsAndBoardsTheCopter() {
        // The creative gauntlet grants the Thanoscopter ability. One press should spawn the
        // copter, register it under the player's UUID, and seat the player on it.
        hold(new ItemStack(ModItems.CREATIVE_GAUNTLET.get()));
        PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.THANOSCOPTER.ordinal()));
        ThanoscopterEntity copter = Thanoscopter.of(p().getUUID());
        try {
            assertNotNull(copter);
            assertSame(copter, p().getVehicle());
        } finally {
            p().stopRiding();
            if (copter != null) copter.discard();
        }
    }

    @Test
    void job05_aSnapDustedTamedNamedPetGoesIntoTheSoulRealmAndComesBackHome() {
        Host.standAt(-7500, -7300, 2);
        ServerLevel overworld = Host.overworld();
        ServerLevel soul = Host.server().getLevel(SoulRealm.KEY);
        Wolf pet = EntityType.WOLF.create(overworld);
        // The wolf is made tame, owned by the player and named, so the return can be checked to
        // keep owner and name.
        pet.moveTo(p().getX() + 1, p().getY(), p().getZ(), 0f, 0f);
        pet.setTame(true, false);
        pet.setOwnerUUID(p().getUUID());
        pet.setCustomName(Component.literal("Rex"));
        overworld.addFreshEntity(pet);
        UUID id = pet.getUUID();
        try {
            // Starts dusting at the server's current tick; one tick past Dust.TICKS the wolf must
            // have moved from the overworld to the Soul Realm under the same UUID.
            Dust.start(pet, Host.server().getTickCount());
            Host.tick(Dust.TICKS + 1);
            assertNull(overworld.getEntity(id), "the dusted pet has left the overworld");
            assertTrue(soul.getEntity(id) instanceof Wolf w && w.isAlive(), "the pet is in the Soul Realm");
            // returnCreature reports success and must move the wolf back, so afterwards it is
            // found only in the overworld.
            assertTrue(SoulRealm.returnCreature(Host.server(), id));
            assertNull(soul.getEntity(id), "the returned pet has left the Soul Realm");
            assertTrue(overworld.getEntity(id) instanceof Wolf w && w.isAlive() && w.isOwnedBy(p())
                    && "Rex".equals(w.getCustomName().getString()), "the pet is home again, named and owned");
        } finally {
            // The wolf's UUID is looked up in both levels, because a failed assertion can leave it
            // in either.
            for (ServerLevel level : new ServerLevel[] {overworld, soul}) {
                Entity e = level.getEntity(id);
                if (e != null) e.discard();
            }
            pet.discard();
        }
    }

    @Test
    void job06_locateContainersNamesTheCraterOnceItsSiteIsGenerated() {
        // centre returns the site's position or null; the test then stands on it so locate
        // containers reports the hammer's container as intact.
        BlockPos site = QuestSites.centre(Host.server(), QuestSites.MJOLNIR);
        assertNotNull(site, "the crater's site is found and revealed");
        Host.standAt(site.getX(), site.getZ(), 1);
        String out = Host.run("melmelix locate containers");
        assertTrue(out.contains("commands.melmelix.locate.intact [artifact.melmelix.mjolnir, "), out);
        String stones = Host.run("melmelix stones");
        assertTrue(stones.contains("commands.melmelix.stones.header"), stones);
    }

    @Test
    void job06_theCratersHammerRestsOnTheBowlFloor() {
        BlockPos site = QuestSites.centre(Host.server(), QuestSites.MJOLNIR);
        assertNotNull(site, "the crater's site is found and revealed");
        Host.standAt(site.getX(), site.getZ(), 1);
        ServerLevel level = Host.overworld();
        // Inflating one block by 8, 48, 8 searches a 17 by 97 by 17 box, tall enough to find the
        // hammer wherever the bowl's floor lies.
        List<ItemEntity> hammers = level.getEntitiesOfClass(ItemEntity.class, new AABB(site).inflate(8, 48, 8),
                e -> e.getItem().is(ModItems.MJOLNIR.get()));
        assertFalse(hammers.isEmpty(), "the hammer lies in the crater");
        BlockPos at = hammers.get(0).blockPosition();
        // The block under the hammer must be solid, not the air of a hollow beneath it.
        assertFalse(level.getBlockState(at.below()).isAir(), "the block under the hammer at " + at + " is air");
    }

    // ---- the rules: mastery arithmetic, permission, refusals

    @Test
    void masteryAwardIsCappedPerMinuteWindow() {
        hold(powerGauntlet(0));
        // Three awards of 30 in one window: the first is granted in full, the second only up to
        // the cap (CAP_PER_MINUTE - 30, so the cap is at most 60), the third nothing, and total XP
        // ends at the cap.
        int first = Mastery.award(p(), GemType.POWER, 30, true);
        int second = Mastery.award(p(), GemType.POWER, 30, true);
        int third = Mastery.award(p(), GemType.POWER, 30, true);
        assertEquals(30, first);
        assertEquals(Mastery.CAP_PER_MINUTE - 30, second);
        assertEquals(0, third);
        assertEquals(Mastery.CAP_PER_MINUTE, Mastery.xp(p(), GemType.POWER));
    }

    @Test
    void masteryAwardStopsAtFullAndUncappedAwardsIgnoreTheWindow() {
        hold(powerGauntlet(5990));
        // An uncapped award of 500 on 5990 XP grants only 10, reaching the 6000 maximum; a further
        // award grants 0.
        assertEquals(10, Mastery.award(p(), GemType.POWER, 500, false));
        assertEquals(6000, Mastery.xp(p(), GemType.POWER));
        assertEquals(0, Mastery.award(p(), GemType.POWER, 500, false));
    }

    @Test
    void masteryAddClampsTheHeldStoneAtBothEnds() {
        hold(new ItemStack(ModItems.POWER_STONE.get()));
        // 5000 + 3000 clamps at 6000. Then 6000 - 6000 gives 0, and a second -6000 must not go
        // below 0.
        Host.run("melmelix mastery set power 5000");
        Host.run("melmelix mastery add power 3000");
        assertEquals(6000, StoneXp.get(p().getMainHandItem(), Host.server()));
        Host.run("melmelix mastery add power -6000");
        Host.run("melmelix mastery add power -6000");
        assertEquals(0, StoneXp.get(p().getMainHandItem(), Host.server()));
    }

    @Test
    void masterySetWithNoCarrierSaysNone() {
        // The hand is empty after each test, so no held stone carries Soul mastery and the command
        // reports that there is none.
        String out = Host.run("melmelix mastery set soul 10");
        assertTrue(out.contains("commands.melmelix.mastery.none"), out);
    }

    @Test
    void anUngrantedAbilityPressIsRefusedWithoutCooldown() {
        // Ticking past the cooldown first means a refusal can only come from the ability not being
        // granted. Such a refusal must spawn no copter and start no cooldown.
        Host.tick(GemAbility.THANOSCOPTER.cooldownTicks() + 1);
        PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.THANOSCOPTER.ordinal()));
        assertEquals(null, Thanoscopter.of(p().getUUID()));
        assertEquals(0, ServerAbilities.cooldownLeft(p(), GemAbility.THANOSCOPTER));
    }

    @Test
    void locateCommandsAreForOperatorsAndMindBearersOnly() {
        // runAsNonOp sends both commands as a player without operator rights; neither output may
        // contain the commands' success keys.
        String out = Host.runAsNonOp("melmelix locateplayer Dev");
        assertFalse(out.contains("commands.melmelix.mind_locate.player"), out);
        String stones = Host.runAsNonOp("melmelix stones");
        assertFalse(stones.contains("commands.melmelix.stones.header"), stones);
    }

    @Test
    void locateStructureRefusesAnUnknownId() {
        // An id naming no known structure is refused with the unknown key, carrying the id as
        // typed.
        String out = Host.run("melmelix locate structure melmelix:no_such_place");
        assertTrue(out.contains("commands.melmelix.mind_locate.unknown [melmelix:no_such_place]"), out);
    }

    @Test
    void job05_aBoundGauntletStaysThroughTheDropKeyAndAThrowClickOnItsSlotWhileAThrowClickOnASticksSlotThrowsOne() {
        // The BOUND component marks the gauntlet; both the drop key and a throw click on its
        // hotbar slot must leave it in hand with no item entity spawned nearby.
        Host.standAt(-9500, -9600, 1);
        ItemStack gauntlet = new ItemStack(ModItems.GAUNTLET.get());
        gauntlet.set(ModComponents.BOUND.get(), true);
        p().setItemInHand(InteractionHand.MAIN_HAND, gauntlet);
        AbstractContainerMenu inv = p().inventoryMenu;
        int stick = p().getInventory().getFreeSlot();
        AABB around = p().getBoundingBox().inflate(4.0);
        try {
            p().drop(false);
            // The hotbar index is mapped to the inventory menu's slot as 36 + selected.
            inv.clicked(36 + p().getInventory().selected, 0, ClickType.THROW, p());
            assertTrue(p().getMainHandItem().is(ModItems.GAUNTLET.get()), "the gauntlet went: " + p().getMainHandItem());
            assertTrue(p().serverLevel().getEntitiesOfClass(ItemEntity.class, around).isEmpty(), "an item was thrown");
            p().getInventory().setItem(stick, new ItemStack(Items.STICK, 2));
            // A throw click on a stack of two sticks must drop exactly one, leave one, and spawn
            // one item entity owned by the player.
            inv.clicked(stick < 9 ? 36 + stick : stick, 0, ClickType.THROW, p());
            assertEquals(1, p().getInventory().getItem(stick).getCount());
            List<ItemEntity> thrown = p().serverLevel().getEntitiesOfClass(ItemEntity.class, around);
            assertEquals(1, thrown.size());
            assertTrue(thrown.getFirst().getItem().is(Items.STICK) && thrown.getFirst().getItem().getCount() == 1);
            assertSame(p(), thrown.getFirst().getOwner());
        } finally {
            p().serverLevel().getEntitiesOfClass(ItemEntity.class, around).forEach(ItemEntity::discard);
            p().getInventory().setItem(stick, ItemStack.EMPTY);
            p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    @Test
    void job04_aMobTurnedByOnePlayerLeavesASecondPlayerWhoTurnsItAgainAlone() {
        BlockPos at = Host.standAt(-12300, -12300, 6);
        ServerLevel level = p().serverLevel();
        PlayerList list = Host.server().getPlayerList();
        // A second player is built from a UUID derived from the name, placed four blocks east of
        // the stand point and added to the player list; the pig stands one block further east.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Sam".getBytes(StandardCharsets.UTF_8)), "Sam");
        ServerPlayer sam = new ServerPlayer(Host.server(), level, profile);
        sam.teleportTo(level, at.getX() + 4.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        list.placeNewPlayer(sam);
        Pig pig = EntityType.PIG.create(level);
        pig.moveTo(at.getX() + 5.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        level.addFreshEntity(pig);
        int worthy = Worthiness.stored(p());
        // PacketDistributor.serverPlayer picks which player a payload comes from. It is saved
        // here, swapped to send the second player's Turn press, and put back both right after and
        // in finally.
        Supplier<ServerPlayer> sender = PacketDistributor.serverPlayer;
        Host.run("melmelix worthiness set 5000");
        Host.run("melmelix worthiness set 5000 Sam");
        try {
            // Dev turns the pig, then Sam, beside it, turns it again.
            hold(gauntlet(GemType.MIND, new ItemStack(ModItems.MIND_STONE.get()), 6000));
            String first = Host.capture(() -> PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.TURN.ordinal())));
            assertTrue(first.contains("message.melmelix.turn.on"), first);
            sam.setItemInHand(InteractionHand.MAIN_HAND, gauntlet(GemType.MIND, new ItemStack(ModItems.MIND_STONE.get()), 6000));
            PacketDistributor.serverPlayer = () -> sam;
            String second = Host.capture(() -> PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.TURN.ordinal())));
            PacketDistributor.serverPlayer = sender;
            assertTrue(second.contains("message.melmelix.turn.on"), second);
            // After 60 ticks the second player's health must still be at its maximum.
            Host.tick(60);
            assertEquals(sam.getMaxHealth(), sam.getHealth(), "the pig Sam turned went for Sam");
        } finally {
            PacketDistributor.serverPlayer = sender;
            pig.discard();
            // Removes the second player, ticks so the removal takes effect, and heals the main
            // player before restoring worthiness.
            list.remove(sam);
            Host.tick(1);
            p().setHealth(p().getMaxHealth());
            Host.run("melmelix worthiness set " + worthy);
        }
    }

    @Test
    void job04_theTimeStonesRestoreLeavesABlockMinedInsideAnIronGrottoBroken() {
        Host.standAt(-12700, -12900, 1);
        // Places an iron grotto at the stand point; the test relies on the placed message to know
        // it exists.
        String placed = Host.run("melmelix quest ironcave place");
        assertTrue(placed.contains("commands.melmelix.ironcave.placed"), placed);
        // The grotto's ground ends 30 blocks east of where it was placed: one block mined just inside, one just outside.
        BlockPos at = Host.standAt(-12669, -12898, 3);
        ServerLevel level = p().serverLevel();
        // Both blocks are two blocks south of the new stand point, one block west (inside the
        // grotto's ground) and one block east (outside).
        BlockPos inside = at.offset(-1, 0, 2), outside = at.offset(1, 0, 2);
        p().setGameMode(GameType.SURVIVAL);
        for (BlockPos pos : List.of(inside, outside)) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        hold(new ItemStack(Items.DIAMOND_PICKAXE));
        for (BlockPos pos : List.of(inside, outside)) assertTrue(Host.breakBlock(pos), "mined " + pos);
        Host.tick(20);
        hold(gauntlet(GemType.TIME, new ItemStack(ModItems.TIME_STONE.get()), 6000));
        p().lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(at.offset(0, -1, 2)));
        int worthy = Worthiness.stored(p());
        Host.run("melmelix worthiness set 5000");
        // A cast of an earlier test may still be cooling down.
        Host.tick(ServerAbilities.cooldownLeft(p(), GemAbility.RESTORE) + 1);
        try {
            String out = Host.capture(() -> PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.RESTORE.ordinal())));
            for (int t = 0; t < 200 && !out.contains("message.melmelix.restore.done"); t++) out += Host.tick(1);
            // Restore must rebuild the block mined outside the grotto while the one mined inside
            // stays air.
            assertTrue(level.getBlockState(outside).is(Blocks.STONE), "the block outside is rebuilt: " + out);
            assertTrue(level.getBlockState(inside).isAir(), "the grotto's block is rebuilt: " + out);
        } finally {
            Host.tick(Restore.MIN_COOLDOWN);
            Host.run("melmelix worthiness set " + worthy);
        }
    }
}
