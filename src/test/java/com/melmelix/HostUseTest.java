/*
 * Drives the mod's use-side behaviour through the Host helper on a running server and checks the
 * outcome in the world. A depot terminal and a Titanian merchant open merchant menus, which are
 * then paid for through slot clicks. A spawn egg and a hoe act on blocks, and structure chests
 * carry and then unpack a loot table. A payload sent to a player leaves server state alone, and
 * standing in a realm region spawns its fauna. Each test works at its own far coordinates and
 * restores menus, game mode, blocks and entities in finally blocks, so the shared Host player
 * starts the next test clean.
 */
package com.melmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.melmelix.mischief.wreck.ChitauriWreckPiece;
import com.melmelix.mystic.Spellbook;
import com.melmelix.quantum.conqueror.ConquerorEntity;
import com.melmelix.quantum.conqueror.ConquerorRegistry;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.QuantumRealmBlocks;
import com.melmelix.quantum.realm.QuantumRegion;
import com.melmelix.quantum.realm.QuantumRegions;
import com.melmelix.quantum.realm.creature.CreatureRegistry;
import com.melmelix.quantum.realm.fauna.RealmFaunaEntity;
import com.melmelix.quantum.realm.survival.RealmCropBlock;
import com.melmelix.quantum.realm.survival.SurvivalRegistry;
import com.melmelix.space.depot.DepotRegistry;
import com.melmelix.space.fuel.Oil;
import com.melmelix.space.titan.TitanCity;
import com.melmelix.space.titan.people.TitanPeopleRegistry;
import com.melmelix.space.titan.people.TitanianEntity;
import com.melmelix.space.titan.people.TitanianRole;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The host's part of using things: trading, spawn eggs, hoes and crops, structure chests, payloads, natural spawning. */
class HostUseTest {

    /**
     * Every test reaches the one shared player through this helper. It is fetched again on each
     * call rather than kept in a field.
     */
    private static ServerPlayer p() {
        return Host.player();
    }

    @Test
    void theDepotTerminalOpensItsTrades() {
        // The terminal goes two blocks north of the standing spot. The setBlock flag 3 updates
        // neighbours and sends the change to clients.
        BlockPos at = Host.standAt(-9130, 9130, 2).north(2);
        p().serverLevel().setBlock(at, DepotRegistry.TERMINAL.get().defaultBlockState(), 3);
        try {
            Host.useBlock(ItemStack.EMPTY, at);
            assertTrue(p().containerMenu instanceof MerchantMenu, String.valueOf(p().containerMenu));
            MerchantOffers offers = ((MerchantMenu) p().containerMenu).getOffers();
            // Outside Titan the terminal offers three trades, and the second one costs an empty
            // canister. The Titan test below expects nine offers from the same block.
            assertEquals(3, offers.size());
            assertTrue(offers.get(1).getCostA().is(Oil.EMPTY_CANISTER.get()));
        } finally {
            // Closing in finally keeps a failed assertion from leaving the menu open for the next
            // test.
            p().closeContainer();
        }
    }

    /** The player puts the stack into the open menu's slot, or takes the slot's stack when carrying nothing. */
    private static void click(int slot, ItemStack carried) {
        p().containerMenu.setCarried(carried);
        // Button 0 with PICKUP is a left click. It places the carried stack in the slot, merges it
        // with a matching stack already there, or lifts the slot's stack when the cursor is empty.
        p().containerMenu.clicked(slot, 0, ClickType.PICKUP, p());
    }

    /**
     * Sums matching stacks over the main inventory list only, so armour, offhand and the open
     * menu's slots are not counted.
     */
    private static int count(Item item) {
        int n = 0;
        for (ItemStack stack : p().getInventory().items) {
            n += stack.is(item) ? stack.getCount() : 0;
        }
        return n;
    }

    @Test
    void aTradeAtTitanPaysForTheResult() {
        ServerLevel titan = Host.server().getLevel(TitanCity.DIMENSION);
        List<TradeWithVillagerEvent> trades = new ArrayList<>();
        // The listener collects every trade event from here on, so the terminal's trade and the
        // merchant's trade are told apart by the list's size.
        NeoForge.EVENT_BUS.addListener(TradeWithVillagerEvent.class, trades::add);
        TitanianEntity merchant = TitanPeopleRegistry.TITANIAN.get().create(titan);
        try {
            p().teleportTo(titan, -9130.5, 100, 9130.5, 0f, 0f);
            Host.floor(2);
            BlockPos at = p().blockPosition().north(2);
            titan.setBlock(at, DepotRegistry.TERMINAL.get().defaultBlockState(), 3);
            Host.useBlock(ItemStack.EMPTY, at);
            MerchantMenu depot = (MerchantMenu) p().containerMenu;
            // In Titan's dimension the same terminal offers nine trades, against three in the test
            // above.
            assertEquals(9, depot.getOffers().size());
            // The player picks the oil canister: 5 emeralds do not pay for it (6); 3 more do, and taking it leaves 2.
            depot.setSelectionHint(0);
            // Slot 0 is the first payment slot and slot 2 the result slot. The result only shows
            // once the payment covers the offer's cost.
            click(0, new ItemStack(Items.EMERALD, 5));
            assertTrue(depot.getSlot(2).getItem().isEmpty());
            click(0, new ItemStack(Items.EMERALD, 3));
            assertTrue(depot.getSlot(2).getItem().is(Oil.OIL_CANISTER.get()));
            // An empty-handed click on the result lifts the canister to the cursor and takes 6
            // emeralds from the 8 paid, leaving 2 in slot 0.
            click(2, ItemStack.EMPTY);
            assertTrue(depot.getCarried().is(Oil.OIL_CANISTER.get()) && depot.getCarried().getCount() == 1);
            assertEquals(2, depot.getSlot(0).getItem().getCount());
            assertTrue(depot.getSlot(2).getItem().isEmpty());
            // The merchant part below counts exactly one event, which holds only because the
            // terminal's trade posted none.
            assertTrue(trades.isEmpty(), "a terminal is no villager");
            // Closing the screen gives back the 2 emeralds left in the payment slot and the canister on the cursor.
            int emeralds = count(Items.EMERALD);
            p().closeContainer();
            assertEquals(emeralds + 2, count(Items.EMERALD));
            assertEquals(1, count(Oil.OIL_CANISTER.get()));

            // A Titanian merchant's trade is posted as a trade with that villager.
            merchant.setRole(TitanianRole.MERCHANT, 0);
            // The merchant stands two blocks east of the terminal, close to the player, before it
            // is added to the level.
            merchant.moveTo(at.getX() + 2.5, at.getY(), at.getZ() + 0.5);
            titan.addFreshEntity(merchant);
            Host.interact(merchant);
            MerchantMenu menu = (MerchantMenu) p().containerMenu;
            // One emerald pays this merchant's first offer. Lifting the result takes a sunfruit
            // and leaves the payment slot empty.
            click(0, new ItemStack(Items.EMERALD, 1));
            click(2, ItemStack.EMPTY);
            assertTrue(menu.getCarried().is(TitanPeopleRegistry.SUNFRUIT.get()), String.valueOf(menu.getCarried()));
            assertTrue(menu.getSlot(0).getItem().isEmpty());
            assertEquals(1, trades.size());
            assertTrue(trades.get(0).getAbstractVillager() == merchant && trades.get(0).getEntity() == p());
            // Closing frees the merchant: it trades again.
            p().closeContainer();
            Host.interact(merchant);
            assertTrue(p().containerMenu instanceof MerchantMenu, String.valueOf(p().containerMenu));
        } finally {
            // Emptying the cursor before closing keeps the close from handing a leftover stack
            // back to the inventory. The -1 then clears every matching emerald, canister and
            // sunfruit, so later counts start from the same state.
            p().containerMenu.setCarried(ItemStack.EMPTY);
            p().closeContainer();
            p().getInventory().clearOrCountMatchingItems(s -> s.is(Items.EMERALD) || s.is(Oil.OIL_CANISTER.get())
                    || s.is(TitanPeopleRegistry.SUNFRUIT.get()), -1, p().inventoryMenu.getCraftSlots());
            merchant.discard();
            Host.standAt(-9130, 9130, 2);
        }
    }

    @Test
    void theConquerorsEggSpawnsHim() {
        BlockPos at = Host.standAt(-9230, 9230, 2);
        ItemStack egg = new ItemStack(ConquerorRegistry.CONQUEROR_EGG.get());
        // The egg is used on the block one down and two east, so the conqueror is expected to
        // stand at at.east(2), on top of the clicked block.
        Host.useOn(egg, at.east(2).below());
        List<ConquerorEntity> found = p().serverLevel().getEntitiesOfClass(ConquerorEntity.class, new AABB(at).inflate(4));
        // Discarding before asserting removes the spawned entity even when an assertion then
        // fails.
        found.forEach(Entity::discard);
        assertEquals(1, found.size());
        assertEquals(at.east(2), found.get(0).blockPosition());
        assertTrue(egg.isEmpty());
    }

    @Test
    void realmTurfTillsAndARealmCropGrows() {
        BlockPos at = Host.standAt(-9330, 9330, 8);
        ServerLevel level = p().serverLevel();
        BlockPos turf = at.below().east(2);
        level.setBlock(turf, QuantumRealmBlocks.GLINT_TURF.get().defaultBlockState(), 3);
        // Tilling glint turf with a hoe must give vanilla farmland.
        Host.useOn(new ItemStack(Items.IRON_HOE), turf);
        assertTrue(level.getBlockState(turf).is(Blocks.FARMLAND), String.valueOf(level.getBlockState(turf)));
        // A field of young glowgrain, so that some crop gets a random tick soon.
        List<BlockPos> field = new ArrayList<>();
        // With dx and dz running from -7 to 7, the field is 15 by 15, 225 crops in all, each set
        // on fresh farmland.
        for (int dx = -7; dx <= 7; dx++) {
            for (int dz = -7; dz <= 7; dz++) {
                BlockPos soil = at.below().offset(dx, 0, dz);
                level.setBlock(soil, Blocks.FARMLAND.defaultBlockState(), 3);
                level.setBlock(soil.above(), SurvivalRegistry.GLOWGRAIN_CROP.get().defaultBlockState(), 3);
                field.add(soil.above());
            }
        }
        boolean grown = false;
        // Up to 100 rounds of 10 ticks, 1000 ticks in all, wait for any crop's AGE to rise above
        // 0. The loop ends at the first growth seen.
        for (int i = 0; i < 100 && !grown; i++) {
            Host.tick(10);
            grown = field.stream().anyMatch(c -> level.getBlockState(c).getValue(RealmCropBlock.AGE) > 0);
        }
        // The crops are cleared before the assertion, so a failure still leaves no crops behind.
        // The farmland stays.
        for (BlockPos c : field) level.setBlock(c, Blocks.AIR.defaultBlockState(), 3);
        assertTrue(grown);
    }

    @Test
    void aWreckChestCarriesItsLootTable() {
        ServerLevel level = Host.overworld();
        ChitauriWreckPiece wreck = new ChitauriWreckPiece(new BlockPos(-9430, 100, 9430), 0.5f, 1);
        // postProcess places the piece's blocks into the live level, clipped to the piece's own
        // bounding box, in the chunk that holds the same origin.
        wreck.postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(), RandomSource.create(),
                wreck.getBoundingBox(), new ChunkPos(new BlockPos(-9430, 100, 9430)), new BlockPos(-9430, 100, 9430));
        AABB box = AABB.of(wreck.getBoundingBox());
        // Entities the piece added inside its box are removed, sparing the player, so later tests
        // meet none of them.
        level.getEntitiesOfClass(Entity.class, box, e -> !(e instanceof ServerPlayer)).forEach(Entity::discard);
        int chests = 0;
        // Every block of the inclusive bounding box is scanned. Each chest must hold a
        // randomizable container whose loot table is still unrolled and equal to the wreck's, and
        // exactly two chests are expected.
        for (BlockPos pos : BlockPos.betweenClosed(wreck.getBoundingBox().minX(), wreck.getBoundingBox().minY(),
                wreck.getBoundingBox().minZ(), wreck.getBoundingBox().maxX(), wreck.getBoundingBox().maxY(),
                wreck.getBoundingBox().maxZ())) {
            if (level.getBlockState(pos).is(Blocks.CHEST)) {
                assertTrue(level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity c
                        && ChitauriWreckPiece.LOOT.equals(c.getLootTable()), pos.toString());
                chests++;
            }
        }
        assertEquals(2, chests);
    }

    @Test
    void aWreckChestClickedWithAnEmptyHandOpensWithItsLoot() {
        BlockPos at = Host.standAt(-9530, 9530, 2).north(2);
        ServerLevel level = p().serverLevel();
        level.setBlock(at, Blocks.CHEST.defaultBlockState(), 3);
        ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(at);
        // The seed 35 fixes the roll, so the unpacked contents are the same on every run.
        chest.setLootTable(ChitauriWreckPiece.LOOT, 35L);
        try {
            Host.useBlock(ItemStack.EMPTY, at);
            // Opening with an empty hand unpacks the loot into the chest. After that it is no
            // longer empty and its loot table reads null, so it would not roll again.
            assertTrue(p().containerMenu instanceof ChestMenu m && m.getContainer() == chest, String.valueOf(p().containerMenu));
            assertFalse(chest.isEmpty());
            assertEquals(null, chest.getLootTable());
        } finally {
            p().closeContainer();
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void theServersBookStateSentToTheClientLeavesTheServersBookAlone() {
        // The book's payload goes both ways; on a server run the server's word for the client reaches no one.
        Spellbook.set(p(), true);
        try {
            // The closed state is sent to the player, and Spellbook.out must still read the true
            // set just above.
            PacketDistributor.sendToPlayer(p(), new Spellbook.Book(Spellbook.Book.CLOSED));
            assertTrue(Spellbook.out(p()));
        } finally {
            // Resetting to false in finally keeps the book state from carrying into later tests.
            Spellbook.set(p(), false);
        }
    }

    @Test
    void standingInARealmRegionSpawnsItsNativeFauna() {
        // The realm is entered by command here and left by command in finally, so the player's
        // dimension is restored even on failure.
        Host.run("melmelix quantum enter");
        ServerLevel realm = QuantumRealm.level(Host.server());
        p().setGameMode(GameType.CREATIVE);
        try {
            // The first wild spot of the Gilded Grove east of the landing: its pollen sprites fly.
            int x = 0;
            // The search walks east in 64-block steps along z = 0, trying x = 0, 64, 128 and so
            // on. It stops at the first x that lies in the Gilded Grove and where
            // CreatureRegistry.wild holds.
            while (QuantumRegions.at(x, 0) != QuantumRegion.GILDED_GROVE || !CreatureRegistry.wild(new BlockPos(x, 0, 0))) {
                x += 64;
            }
            p().teleportTo(realm, x + 0.5, 280, 0.5, 0f, 0f);
            Host.floor(40);
            List<RealmFaunaEntity> natives = List.of();
            AABB near = new AABB(p().blockPosition()).inflate(128);
            // Up to 40 rounds of 10 ticks, 400 ticks in all, wait for a grove native within 128
            // blocks. Fauna of other regions in range do not count.
            for (int i = 0; i < 40 && natives.isEmpty(); i++) {
                Host.tick(10);
                natives = realm.getEntitiesOfClass(RealmFaunaEntity.class, near,
                        e -> e.species().region() == QuantumRegion.GILDED_GROVE);
            }
            assertFalse(natives.isEmpty());
        } finally {
            // Cleanup reaches 200 blocks, wider than the 128-block search, so natives that spawned
            // or moved beyond the search box are removed too.
            realm.getEntitiesOfClass(RealmFaunaEntity.class, new AABB(p().blockPosition()).inflate(200))
                    .forEach(Entity::discard);
            p().setGameMode(GameType.SURVIVAL);
            Host.run("melmelix quantum leave");
        }
    }
}
