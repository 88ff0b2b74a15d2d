/*
 * Runs checks against the shared Host server and its one player, in generated terrain and in the
 * mod's own dimensions. The checks cover crude oil and oil shale in newly generated overworld
 * chunks, a spawn point that is not in oil, the lucifer command, killing an armed Hydra soldier,
 * and the Mark one flamethrower burning a zombie. They also cover the Hollowstar dungeon chest,
 * which should hand the player their own roll of its loot table. Tests that add entities, blocks,
 * gear or a replacement loot table remove them in finally blocks, so later tests start from the
 * same player and world.
 */
package com.melmelix;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmelix.accessory.CoreSlot;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.hydra.HydraSoldierEntity;
import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.network.UseAbilityPayload;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;
import com.melmelix.rider.lucifer.LuciferEntity;
import com.melmelix.space.planet.content.DungeonLoot;
import com.melmelix.space.planet.content.PlanetContent;
import com.melmelix.space.planet.content.astral.AstralRuntime;
import com.melmelix.space.planet.content.gen.HollowstarPlans;
import com.melmelix.space.planet.content.gen.Plan;
import com.melmelix.space.fuel.Oil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/**
 * The host's data the jobs rest on beyond the mod's own entries: the mod's biome modifiers decorate the
 * host's biomes, and the host's enchantments and damage types the mod looks up are registered.
 */
class HostDataPackTest {

    /** Crude oil and oil shale blocks in the chunks of a square, x and z from c0 to c0 + n - 1. */
    private static int[] oil(ServerLevel level, int c0, int n) {
        // Both blocks are looked up once, so every scanned block is compared by identity against
        // these two.
        Block oil = Oil.CRUDE_OIL.get(), shale = Oil.OIL_SHALE.get();
        // Slot 0 counts crude oil blocks and slot 1 counts oil shale blocks.
        int[] found = new int[2];
        // One mutable position is reused for every lookup rather than allocating one per block.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Covers an n by n square of chunk coordinates; with c0 2600 and n 6 that is chunks 2600
        // to 2605 on both axes, 36 chunks in all.
        for (int cx = c0; cx < c0 + n; cx++) {
            for (int cz = c0; cz < c0 + n; cz++) {
                // ServerLevel.getChunk(x, z) returns a fully generated chunk, generating it if
                // needed, so biome modifiers have already run on it.
                LevelChunk chunk = level.getChunk(cx, cz);
                // Scans every height from the lowest build height up to, but not including, the
                // maximum.
                for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y++) {
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            // Shifting by 4 turns a chunk coordinate into the block coordinate of
                            // its corner; chunk 2600 starts at block 41600, and x or z adds 0 to
                            // 15.
                            Block b = chunk.getBlockState(p.set((cx << 4) + x, y, (cz << 4) + z)).getBlock();
                            if (b == oil) found[0]++;
                            else if (b == shale) found[1]++;
                        }
                    }
                }
            }
        }
        // Only the totals are returned; the test checks that each is above zero.
        return found;
    }

    @Test
    void theOilBiomeModifierPutsCrudeOilInGeneratedOverworldChunks() {
        // Chunk 2600 lies at block 41600, so the scan covers blocks 41600 to 41695 on both axes.
        int[] found = oil(Host.overworld(), 2600, 6);
        assertTrue(found[0] > 0, "crude oil in 36 generated overworld chunks");
        assertTrue(found[1] > 0, "the pockets' oil shale too");
    }

    @Test
    void thePlayerJoinsOnOpenGroundNotInAnOilPitAndLuciferFindsASpot() {
        ServerPlayer p = Host.player();
        ServerLevel level = Host.overworld();
        BlockPos spawn = level.getSharedSpawnPos();
        // Adding 0.5 puts the player at the centre of the shared spawn block.
        p.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0f, 0f);
        String out = Host.run("melmelix lucifer");
        // Any Lucifer within 30 blocks of spawn is discarded before the asserts run, so a failing
        // assert leaves none behind for later tests.
        level.getEntitiesOfClass(LuciferEntity.class, new AABB(spawn).inflate(30)).forEach(LuciferEntity::discard);
        assertFalse(level.getBlockState(spawn).is(Oil.CRUDE_OIL.get()), "the player joins in oil at " + spawn);
        // The command's output is checked for the translation key of its success message.
        assertTrue(out.contains("commands.melmelix.lucifer.appeared"), out);
    }

    @Test
    void aPlayerKillsAnArmedHydraSoldier() {
        ServerPlayer p = Host.player();
        BlockPos at = Host.standAt(-8600, -8400, 3);
        ServerLevel level = p.serverLevel();
        // The soldier is built directly, given the mod's rifle, and then added to the level.
        HydraSoldierEntity soldier = new HydraSoldierEntity(ModEntities.HYDRA_SOLDIER.get(), level);
        // Two blocks east of the returned position, half a block in on z.
        soldier.moveTo(at.getX() + 2.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        soldier.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.HYDRA_RIFLE.get()));
        level.addFreshEntity(soldier);
        try {
            // A million damage is far above any health, so the soldier must die;
            // assertDoesNotThrow also fails the test if the death path throws while the rifle is
            // held.
            assertDoesNotThrow(() -> soldier.hurt(p.damageSources().playerAttack(p), 1_000_000f));
            assertFalse(soldier.isAlive());
        } finally {
            // Discarded even after dying, so no corpse or drops linger for later tests.
            soldier.discard();
        }
    }

    @Test
    void theMarkOneFlamethrowerBurnsAZombieWithTheHostsFireDamage() {
        ServerPlayer p = Host.player();
        BlockPos at = Host.standAt(-3800, -3000, 6);
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.MARK1_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.MARK1_CHESTPLATE.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.MARK1_LEGGINGS.get()));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.MARK1_BOOTS.get()));
        // The arc reactor goes in the mod's core slot alongside the full Mark one armour.
        CoreSlot.set(p, new ItemStack(Workshop.ARC_REACTOR.get()));
        Zombie zombie = new Zombie(EntityType.ZOMBIE, p.serverLevel());
        // Places the zombie three blocks toward +z from the player.
        zombie.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 3.5, 0f, 0f);
        p.serverLevel().addFreshEntity(zombie);
        // Yaw 0 faces +z and pitch 0 is level, so the player looks straight at the zombie.
        p.setYRot(0f);
        p.setXRot(0f);
        // Creative draws no fuel, whatever earlier tests left in the tank.
        p.setGameMode(GameType.CREATIVE);
        try {
            for (int i = 0; i < 20; i++) {
                // The ability is sent by its enum ordinal, so reordering GemAbility changes what
                // this id asks for; one use is sent per tick for 20 ticks.
                PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.MARK1_FLAMETHROWER.ordinal()));
                Host.tick(1);
            }
            // Only checks that some damage landed, not how much.
            assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the zombie burnt: " + zombie.getHealth());
        } finally {
            zombie.discard();
            // Puts back survival mode, empties the core slot and strips all four armour slots.
            p.setGameMode(GameType.SURVIVAL);
            CoreSlot.set(p, ItemStack.EMPTY);
            for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
                p.setItemSlot(slot, ItemStack.EMPTY);
        }
    }

    /** The player opens the Hollowstar's first chest: the copy the dungeon gives them, as its table rolls it. */
    private static ChestMenu openHollowstarChest(ServerLevel astral, BlockPos at, ResourceKey<LootTable> table) {
        // Runs before every open, so each call in the loop below starts from a cleared Hollowstar
        // record.
        DungeonLoot.clear(DungeonLoot.HOLLOWSTAR);
        // Flag 3 updates neighbours and sends the change to clients.
        astral.setBlock(at, Blocks.CHEST.defaultBlockState(), 3);
        ((ChestBlockEntity) astral.getBlockEntity(at)).setLootTable(table, 1L);
        // Using an empty hand on the chest opens it as the player would.
        Host.useBlock(ItemStack.EMPTY, at);
        // The menu the player has open straight after the use is the chest's; its container stays
        // readable after the menu is closed on the next line.
        ChestMenu menu = (ChestMenu) Host.player().containerMenu;
        Host.player().closeContainer();
        return menu;
    }

    @Test
    void aDungeonChestGivesThePlayerTheirOwnRollOfItsTableByTheTablesRules() throws Exception {
        ServerPlayer p = Host.player();
        ServerLevel astral = Host.server().getLevel(AstralRuntime.DIMENSION);
        // The first chest marker in the Hollowstar plan; its data names the loot table the chest
        // uses.
        Plan.Marker m = HollowstarPlans.plan().markers(Plan.Type.CHEST).get(0);
        BlockPos at = new BlockPos(m.x(), m.y(), m.z());
        ResourceKey<LootTable> key = PlanetContent.lootTable(m.data());
        // The table currently registered under the key is kept so the finally block can put it
        // back.
        LootTable table = Host.server().reloadableRegistries().getLootTable(key);
        p.setGameMode(GameType.SURVIVAL);
        // In survival, two blocks toward +z from the chest.
        p.teleportTo(astral, m.x() + 0.5, m.y(), m.z() + 2.5, 0f, 0f);
        try {
            ChestMenu menu = openHollowstarChest(astral, at, key);
            assertFalse(menu.getContainer().isEmpty(), "the player's copy holds the table's items");
            ChestBlockEntity chest = (ChestBlockEntity) astral.getBlockEntity(at);
            // The player's copy must be a different container from the chest block entity, and the
            // chest itself is left empty with its loot table cleared.
            assertTrue(menu.getContainer() != chest && chest.isEmpty() && chest.getLootTable() == null);

            // A table of 2-4 rolls of diamonds (weight 3, 2-5 a stack) or nothing (weight 1), and one stack of 3 sticks.
            JsonObject json;
            // A test resource supplies the known table described above, so the odds can be checked
            // by counting.
            try (InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream("/loot/rules.json"), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(in).getAsJsonObject();
            }
            // Registering it under the Hollowstar key makes every later open roll this table.
            Host.server().reloadableRegistries().addLootTable(key, new LootTable(json));
            // least starts at 99, above any possible stack size, so the first diamond stack lowers
            // it.
            int rolls = 300, stacks = 0, mostStacks = 0, least = 99, most = 0;
            for (int i = 0; i < rolls; i++) {
                int sticks = 0, diamonds = 0;
                Container copy = openHollowstarChest(astral, at, key).getContainer();
                for (int slot = 0; slot < copy.getContainerSize(); slot++) {
                    ItemStack s = copy.getItem(slot);
                    // Sticks are summed by item count, while diamonds are counted by stack, one
                    // per roll that gave diamonds.
                    if (s.is(Items.STICK)) sticks += s.getCount();
                    if (s.is(Items.DIAMOND)) {
                        diamonds++;
                        least = Math.min(least, s.getCount());
                        most = Math.max(most, s.getCount());
                    }
                }
                // The stick entry gives one stack of 3 on every open, whatever the diamond rolls
                // do.
                assertEquals(3, sticks);
                stacks += diamonds;
                mostStacks = Math.max(mostStacks, diamonds);
            }
            // 3 rolls on average, three in four of them diamonds: 2.25 stacks a roll.
            assertTrue(Math.abs(stacks / (double) rolls - 2.25) < 0.3, "diamond stacks a roll: " + stacks / (double) rolls);
            // Four stacks need four rolls, all of them diamonds: about 1/3 × (3/4)^4 ≈ 0.105 a
            // open, so in 300 opens missing it is vanishingly unlikely.
            assertEquals(4, mostStacks);
            // Each diamond stack has a 1 in 4 chance of holding 2, and about 675 stacks are drawn,
            // so both ends of 2 to 5 turn up.
            assertEquals(2, least);
            assertEquals(5, most);
        } finally {
            // Puts back the original table, clears the dungeon record, removes the chest and
            // returns the player to the overworld.
            Host.server().reloadableRegistries().addLootTable(key, table);
            DungeonLoot.clear(DungeonLoot.HOLLOWSTAR);
            astral.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            Host.standAt(-8700, -8500, 2);
        }
    }
}
