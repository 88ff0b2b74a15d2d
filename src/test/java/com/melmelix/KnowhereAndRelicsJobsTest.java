/*
 * Server-side JUnit tests that drive a live game host through Host. Each test places blocks or
 * entities at its own far-off coordinates, acts as the shared player (interacting, using items,
 * ticking), and then asserts on the game state or on translation keys found in captured or ticked
 * output text. All tests share the single player from Host. The @AfterEach hook and the finally
 * blocks therefore dismount the player, empty the hand, restore connections or modes, and move the
 * player back to a spot outside Knowhere, so that one test's state does not carry into the next.
 * The tests after the rules marker check plain rules, such as blackjack totals and forge
 * worthiness, with little or no world setup.
 */
package com.melmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import com.melmelix.cast.CastEntity;
import com.melmelix.forge.recipes.ForgeRecipe;
import com.melmelix.forge.recipes.ForgeRecipes;
import com.melmelix.knowhere.KnowhereBounties;
import com.melmelix.knowhere.SpacerEntity;
import com.melmelix.knowhere.arcade.ArcadeBlocks;
import com.melmelix.knowhere.arcade.ArcadeServer;
import com.melmelix.knowhere.arcade.CabinetTypes;
import com.melmelix.knowhere.casino.Blackjack;
import com.melmelix.knowhere.casino.band.BandMusicianEntity;
import com.melmelix.knowhere.casino.bar.BarSeatEntity;
import com.melmelix.knowhere.casino.slots.SlotRegistry;
import com.melmelix.knowhere.restaurant.Dish;
import com.melmelix.knowhere.restaurant.JemiahSpots;
import com.melmelix.knowhere.restaurant.PlateEntity;
import com.melmelix.knowhere.restaurant.Restaurant;
import com.melmelix.knowhere.restaurant.RestaurantNetwork;
import com.melmelix.mischief.chitauri.ChitauriShotEntity;
import com.melmelix.mischief.wreck.WreckRegistry;
import com.melmelix.quest.StoneQuests;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;
import com.melmelix.world.realm.Realm;
import com.melmelix.worthy.Worthiness;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Knowhere's life, casino and arcade (jobs 47-49), the wrecks, the Tesseract and the forges (51, 64, 66). */
class KnowhereAndRelicsJobsTest {

    /**
     * Shorthand for the one shared host player; every test in the class acts as this same player
     * and resets it.
     */
    private static ServerPlayer p() {
        return Host.player();
    }

    /**
     * Runs after every test, whether it passed or failed, so a seat left mounted or an item left
     * in the main hand does not carry into the next test.
     */
    @AfterEach
    void down() {
        p().stopRiding();
        p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void job47_talkingToADrifterOpensItsWares() {
        // Each test stands at its own x column, from -11000 to -12200, so blocks and entities
        // placed by one test never overlap another test's site.
        BlockPos at = Host.standAt(-11000, -11000, 4);
        SpacerEntity spacer = ModEntities.SPACER.get().create(p().serverLevel());
        // Puts the drifter one block east of the player's block and centres it on that block with
        // the .5 offsets, so Host.interact can reach it.
        spacer.moveTo(at.getX() + 1.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        p().serverLevel().addFreshEntity(spacer);
        // The finally discards the spacer even when the assertion fails, so no trader is left
        // behind in the shared world.
        try {
            Host.interact(spacer);
            assertEquals(p(), spacer.getTradingPlayer());
        } finally {
            spacer.discard();
        }
    }

    @Test
    void job48_usingASlotMachineSeatsThePlayerAtIt() {
        BlockPos at = Host.standAt(-11200, -11000, 4);
        // The cabinet sits two blocks along +z from the standing spot. Flag 3 on setBlock both
        // updates neighbours and sends the change to clients.
        BlockPos cabinet = at.offset(0, 0, 2);
        p().serverLevel().setBlock(cabinet, SlotRegistry.MACHINE.get().defaultBlockState(), 3);
        // Using the cabinet with an empty hand is expected to mount the player on a seat entity.
        Host.useBlock(ItemStack.EMPTY, cabinet);
        try {
            assertInstanceOf(BarSeatEntity.class, p().getVehicle());
        } finally {
            // Discarding the vehicle removes the seat that the use created; the null check covers
            // the case where no seat was made and the assert has already failed.
            if (p().getVehicle() != null) p().getVehicle().discard();
        }
    }

    @Test
    void job48_theCasinoBandAnnouncesASongTheMusiciansPlayAndItsNotesAreHeard() {
        ServerPlayer p = p();
        // Survival mode at full health is the same starting state the next band test sets.
        p.setGameMode(GameType.SURVIVAL);
        p.setHealth(p.getMaxHealth());
        ServerLevel knowhere = Host.server().getLevel(Realm.key("knowhere"));
        // The band's notes go to the player's connection as sound packets: listen in on it.
        List<ClientboundSoundPacket> heard = new ArrayList<>();
        // The real connection is kept so the finally block can put it back; otherwise every later
        // test would keep sending through the listening subclass.
        ServerGamePacketListenerImpl connection = p.connection;
        // The anonymous subclass records each sound packet and still passes every packet to
        // super.send, so the player's traffic is unchanged.
        p.connection = new ServerGamePacketListenerImpl(p) {
            @Override
            public void send(Packet<?> packet) {
                if (packet instanceof ClientboundSoundPacket sound) heard.add(sound);
                super.send(packet);
            }
        };
        // out collects every tick's output text, song holds the id from the latest announcement,
        // and taken turns true once a musician on the stage reports that id.
        String out = "";
        String song = null;
        boolean taken = false;
        try {
            // On the casino floor, facing the stage (brought by the portal, as Knowhere's way is closed before).
            StoneQuests.throughPortal(p, () -> p.teleportTo(knowhere, -35.5, 125, 30.5, 0f, 0f));
            // Every chart has a bass part, which the count-in (hi-hat only) never plays.
            for (int i = 0; i < 400 && !(taken && heard.stream().anyMatch(s ->
                    s.sound().equals(NoteBlockInstrument.BASS.getSoundEvent()))); i++) {
                // The loop runs at most 400 single ticks and stops early once the song has been
                // taken and a bass note sound has been recorded.
                out += Host.tick(1);
                // lastIndexOf picks the most recent announcement, so if a second song is announced
                // it replaces the first.
                int at = out.lastIndexOf("band.melmelix.song.");
                if (at < 0) continue;
                // 19 is the length of the prefix "band.melmelix.song.", and the id runs up to the
                // first "]". For example, text "band.melmelix.song.x]" yields "x".
                song = out.substring(at + 19).split("]")[0];
                // song is reassigned inside the loop, so the lambda below needs this effectively
                // final copy.
                String id = song;
                // The box spans x -46 to -24, y 122 to 134 and z 30 to 48 around the stage. The |=
                // keeps taken true even if later ticks find no match.
                taken |= knowhere.getEntitiesOfClass(BandMusicianEntity.class, new AABB(-46, 122, 30, -24, 134, 48))
                        .stream().anyMatch(m -> m.song().equals(id));
            }
        } finally {
            p.connection = connection;
            // Moving to this far spot also takes the only listener out of Knowhere.
            Host.standAt(-11800, -11000, 2);
        }
        // Only the message key is checked, not its arguments. The whole output serves as the
        // failure message, so a miss shows what was actually said.
        assertTrue(out.contains("message.melmelix.band.now_playing"), out);
        assertTrue(taken, song);
        assertTrue(heard.stream().anyMatch(s -> s.sound().equals(NoteBlockInstrument.BASS.getSoundEvent())),
                heard.size() + " sounds");
    }

    @Test
    void theCasinoBandStartsACutSongAgainWhenItsListenerComesBack() {
        ServerPlayer p = p();
        p.setGameMode(GameType.SURVIVAL);
        p.setHealth(p.getMaxHealth());
        ServerLevel knowhere = Host.server().getLevel(Realm.key("knowhere"));
        String song = null;
        String back = "";
        try {
            StoneQuests.throughPortal(p, () -> p.teleportTo(knowhere, -35.5, 125, 30.5, 0f, 0f));
            // Waits up to 900 ticks for the first announcement, using the same prefix parsing as
            // the test above; only the id is needed here.
            for (int i = 0; i < 900 && song == null; i++) {
                String out = Host.tick(1);
                int at = out.lastIndexOf("band.melmelix.song.");
                if (at >= 0) song = out.substring(at + 19).split("]")[0];
            }
            assertNotNull(song);
            // The only listener leaves the dimension mid-song, then comes back.
            Host.standAt(-12400, -11000, 2);
            // Five ticks spent away give the band time to notice that its only listener is gone.
            Host.tick(5);
            StoneQuests.throughPortal(p, () -> p.teleportTo(knowhere, -35.5, 125, 30.5, 0f, 0f));
            // back holds only the five ticks after the return, so an announcement made before
            // leaving cannot satisfy the assertion below.
            back = Host.tick(5);
        } finally {
            Host.standAt(-11800, -11000, 2);
            // A tick with nobody in Knowhere sets the band idle again for the next visit.
            Host.tick(1);
        }
        assertTrue(back.contains("band.melmelix.song." + song), back);
    }

    @Test
    void jemiahsExpediterLostAfterRingingTheBellLaysTheFoodOnThePassOnlyOnce() {
        ServerPlayer p = p();
        // The current mode is saved so the finally can restore it; the test itself runs in
        // creative.
        GameType mode = p.gameMode.getGameModeForPlayer();
        p.setGameMode(GameType.CREATIVE);
        ServerLevel knowhere = Host.server().getLevel(Realm.key("knowhere"));
        // A seat at the one table the restaurant's own diners never take.
        JemiahSpots.Place place = Arrays.stream(JemiahSpots.PLACES).filter(q -> q.table() == 2).findFirst().orElseThrow();
        // TABLES[2] is the table whose index matches the place filtered above, where table() == 2.
        JemiahSpots.Table table = JemiahSpots.TABLES[2];
        ItemStack dish = Dish.CELESTIAL_MARROW_BROTH.stack();
        AABB room = new AABB(-40, 120, -50, 0, 140, 10);
        // A plate counts as being on the pass when its owner is "pass" and it holds the broth
        // item. isSameItem compares only the item, not the count or components.
        Predicate<PlateEntity> onPass = e -> e.owner().equals("pass") && ItemStack.isSameItem(e.item(), dish);
        int laid = 0;
        try {
            StoneQuests.throughPortal(p, () -> p.teleportTo(knowhere, place.wx(), 125, place.wz(), 0f, 0f));
            Host.tick(130); // the staff come to their posts
            // The player must sit at the place before ordering; the next assert ends the test
            // early if seating failed.
            Host.useBlock(ItemStack.EMPTY, new BlockPos(place.bx(), 125, place.bz()));
            assertInstanceOf(BarSeatEntity.class, p.getVehicle());
            Host.useBlock(ItemStack.EMPTY, new BlockPos(table.x(), 125, table.z()));
            // The order names the seat by place index and carries nine counts, with only the last
            // set to 1, plus an empty second list.
            PacketDistributor.sendToServer(new RestaurantNetwork.OrderMsg(place.index(),
                    List.of(0, 0, 0, 0, 0, 0, 0, 0, 1), List.of()));
            // Ticks one at a time, for up to 600 ticks, until a broth plate appears on the pass.
            for (int i = 0; i < 600 && knowhere.getEntitiesOfClass(PlateEntity.class, room, onPass).isEmpty(); i++) {
                Host.tick(1);
            }
            // The bell has rung; the expediter is lost on her way back to her post.
            knowhere.getEntitiesOfClass(CastEntity.class, room,
                    c -> c.scene().equals(Restaurant.SCENE_COOK + 2)).forEach(CastEntity::discard);
            // Two ticks let the restaurant react to the discarded cook. laid must be exactly 1, so
            // a second plate laid after the expediter vanished would fail the test.
            Host.tick(2);
            laid = knowhere.getEntitiesOfClass(PlateEntity.class, room, onPass).size();
            // Keeps ticking, for up to 600 more ticks, until the broth reaches the inventory,
            // letting the order run its course before cleanup.
            for (int i = 0; i < 600 && p.getInventory().countItem(dish.getItem()) == 0; i++) {
                Host.tick(1);
            }
        } finally {
            p.stopRiding();
            // A count of -1 removes every matching stack, both from the inventory and from the
            // crafting slots passed in.
            p.getInventory().clearOrCountMatchingItems(s -> s.is(dish.getItem()), -1, p.inventoryMenu.getCraftSlots());
            // Removes plates left on the pass and at the player's own place ("place_" plus the
            // index), so a later run starts without them.
            knowhere.getEntitiesOfClass(PlateEntity.class, room, e -> onPass.test(e)
                    || e.owner().equals("place_" + place.index())).forEach(PlateEntity::discard);
            p.setGameMode(mode);
            Host.standAt(-11800, -11000, 2);
        }
        assertEquals(1, laid);
    }

    @Test
    void job49_anArcadeCabinetOpensASessionOfItsGame() {
        BlockPos at = Host.standAt(-11400, -11000, 4);
        BlockPos cabinet = at.offset(0, 0, 2);
        p().serverLevel().setBlock(cabinet,
                ArcadeBlocks.cabinet(CabinetTypes.BLOCKFALL.id()).get().defaultBlockState(), 3);
        Host.useBlock(ItemStack.EMPTY, cabinet);
        // session returns the player's open arcade session, or null when there is none, as the
        // walk-away test relies on.
        ArcadeServer.Session s = ArcadeServer.session(p());
        assertNotNull(s);
        assertEquals(CabinetTypes.BLOCKFALL.game(), s.game);
    }

    @Test
    void job51_aChitauriPlasmaGrenadeIsLobbedAndUsedUp() {
        BlockPos at = Host.standAt(-11600, -11000, 2);
        ItemStack grenades = new ItemStack(WreckRegistry.GRENADE.get(), 2);
        // Waits up to 200 ticks for any grenade cooldown left by an earlier test to end, so this
        // throw is not refused.
        for (int i = 0; i < 200 && p().getCooldowns().isOnCooldown(grenades.getItem()); i++) Host.tick(1);
        // The stack is used directly, so its own count shows how many grenades were spent.
        Host.use(grenades);
        // Shots within 8 blocks of the standing spot are collected and discarded before the
        // asserts, so none linger if an assert fails.
        List<ChitauriShotEntity> shots = p().serverLevel().getEntitiesOfClass(ChitauriShotEntity.class,
                new AABB(at).inflate(8));
        shots.forEach(ChitauriShotEntity::discard);
        // A stack of two must yield exactly one projectile and leave one grenade.
        assertEquals(1, shots.size());
        assertEquals(1, grenades.getCount());
    }

    @Test
    void job64_theTesseractOpensNoPortalOutsideAnAncientCity() {
        BlockPos at = Host.standAt(-11800, -11000, 2);
        BlockPos frame = at.offset(1, 0, 0);
        // A reinforced deepslate block sits one block east, outside any ancient city. The
        // Tesseract must refuse with the not_city message and not be consumed.
        p().serverLevel().setBlock(frame, Blocks.REINFORCED_DEEPSLATE.defaultBlockState(), 3);
        ItemStack tesseract = new ItemStack(ModItems.TESSERACT.get());
        String out = Host.capture(() -> Host.useOn(tesseract, frame));
        assertTrue(out.contains("message.melmelix.tesseract.not_city"), out);
        assertEquals(1, tesseract.getCount());
    }

    @Test
    void aPlayerStandingInTheTesseractsPortalIsCarriedToKnowhere() {
        ServerPlayer p = p();
        BlockPos base = new BlockPos(-40000, -30, 30000);
        // Clears a 9 by 8 by 7 block box to air: dx from -2 to 6, dy from 0 to 7, dz from -3 to 3.
        for (BlockPos c : BlockPos.betweenClosed(base.offset(-2, 0, -3), base.offset(6, 7, 3)))
            p.serverLevel().setBlock(c, Blocks.AIR.defaultBlockState(), 3);
        // Builds a hollow frame 5 blocks wide and 6 tall in the x-y plane at dz 0. Only the edges
        // (dx 0 or 4, dy 0 or 5) are filled, which leaves a 3 by 4 opening at dx 1 to 3 and dy 1
        // to 4.
        for (int dx = 0; dx < 5; dx++)
            for (int dy = 0; dy < 6; dy++)
                if (dx == 0 || dx == 4 || dy == 0 || dy == 5)
                    p.serverLevel().setBlock(base.offset(dx, dy, 0), Blocks.REINFORCED_DEEPSLATE.defaultBlockState(), 3);
        // The player stands outside the frame, centred on its x and 2.5 blocks in front, and uses
        // the Tesseract on the bottom middle block at dx 2.
        p.teleportTo(p.serverLevel(), base.getX() + 2.5, base.getY() + 1, base.getZ() - 2.5, 0f, 0f);
        String out = Host.capture(() -> Host.useOn(new ItemStack(ModItems.TESSERACT.get()), base.offset(2, 0, 0)));
        assertTrue(out.contains("message.melmelix.tesseract.opened"), out);
        // The player then steps into the opening at the frame's own z, and gets 20 ticks to be
        // carried away.
        p.teleportTo(p.serverLevel(), base.getX() + 2.5, base.getY() + 1, base.getZ() + 0.5, 0f, 0f);
        Host.tick(20);
        // The dimension id is compared as a string, so the portal must lead to exactly
        // melmelix:knowhere.
        assertEquals("melmelix:knowhere", p.level().dimension().location().toString());
        Host.standAt(-11800, -11000, 2);
    }

    @Test
    void job66_eitrisForgeOffersMjolnir() {
        // Looks up the Mjolnir recipe in the Nidavellir forge through the server's recipes; the
        // recipe must exist and produce the Mjolnir item.
        ForgeRecipe r = ForgeRecipes.get(Host.server(), ForgeRecipe.Forge.NIDAVELLIR, ForgeRecipes.MJOLNIR);
        assertNotNull(r);
        assertTrue(ForgeRecipes.result(r).is(ModItems.MJOLNIR.get()));
    }

    // ---- the rules

    @Test
    void theBountyBoardNeedsTwoPlayers() {
        // The host runs with one player, so the board must report closed.
        assertFalse(KnowhereBounties.open(Host.server()));
    }

    @Test
    void blackjackCountsOneAceHighAndPaysTheTypesBonus() {
        // Card numbers: rank = card % 13, 0 an ace, 8 a nine.
        assertEquals(21, Blackjack.total(List.of(0, 13, 8)));
        // Cards 0 and 13 are both aces (0 % 13 = 0 and 13 % 13 = 0). One counts 11 and the other
        // 1, giving 12. In the line above, a nine (8) joins them: 11 + 1 + 9 = 21.
        assertEquals(12, Blackjack.total(List.of(0, 13)));
        // Ranks 12 and 11 count 10 each, and the HIDDEN card adds nothing, for a total of 20.
        assertEquals(20, Blackjack.total(List.of(12, 11, Blackjack.HIDDEN)));
        assertEquals(6, Blackjack.payout(3, 0));
    }

    @Test
    void anArcadeSessionEndsWhenThePlayerWalksAway() {
        BlockPos at = Host.standAt(-12000, -11000, 4);
        BlockPos cabinet = at.offset(0, 0, 2);
        p().serverLevel().setBlock(cabinet,
                ArcadeBlocks.cabinet(CabinetTypes.BLOCKFALL.id()).get().defaultBlockState(), 3);
        Host.useBlock(ItemStack.EMPTY, cabinet);
        // Moves the player 20 blocks east of the standing spot with no tick in between, so the
        // session must end as soon as the player moves.
        p().teleportTo(at.getX() + 20.5, at.getY(), at.getZ() + 0.5);
        assertNull(ArcadeServer.session(p()));
    }

    @Test
    void aGrenadeCannotBeThrownAgainWhileCoolingDown() {
        Host.standAt(-12200, -11000, 2);
        ItemStack grenades = new ItemStack(WreckRegistry.GRENADE.get(), 3);
        // Waits out any cooldown left by the earlier grenade test, for up to 200 ticks.
        for (int i = 0; i < 200 && p().getCooldowns().isOnCooldown(grenades.getItem()); i++) Host.tick(1);
        Host.use(grenades);
        // The second use comes straight after the first, while the cooldown runs, so only one of
        // the three grenades is spent.
        Host.use(grenades);
        assertEquals(2, grenades.getCount());
    }

    @Test
    void aForgeRecipeWithAWorthinessLockOpensOnlyAtThatWorthiness() {
        ForgeRecipe r = ForgeRecipes.get(Host.server(), ForgeRecipe.Forge.NIDAVELLIR, ForgeRecipes.MJOLNIR);
        // need is the worthiness the recipe asks for. Refusal can only be checked when need is
        // above 0, so that check is skipped otherwise.
        int need = ForgeRecipes.worthiness(Host.server(), r);
        if (need > 0) {
            // Worthiness is lowered through the command; the direct setter below then raises it to
            // exactly need.
            Host.run("melmelix worthiness set 0");
            assertFalse(ForgeRecipes.worthy(p(), r));
        }
        Worthiness.set(p(), need);
        assertTrue(ForgeRecipes.worthy(p(), r));
    }
}
