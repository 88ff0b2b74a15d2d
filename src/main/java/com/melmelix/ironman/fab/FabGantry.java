/*
 * Handles the suit assembly gantry on the server: right-clicks on the gantry and packets from a
 * linked lab computer load a design, craft its eight pieces and start the suit-up. init registers
 * the click handler with GantrySuits. use sends a click on to use0, which dispatches on the held
 * item, sneaking and build state. begin, launch, craft and cancelFromApp first pass the reach
 * checks in freeGantryFor or gantryFor. Crafting goes through craftPiece, which either pays what
 * is owed and sets the piece's done bit, or moves partial materials into the build's bin via
 * deposit and leaves the amount in the static lastDeposit, which autoCraft and craft read right
 * after the call. Each change to the FabBuild is written back with gantry.setBuild, and cancel and
 * dropBuild hand the build's refund to the player or the world.
 */
package com.melmelix.ironman.fab;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.ironman.design.ItemCost;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.SuitDesigns;
import com.melmelix.ironman.hulkbuster.Mark44Pieces;
import com.melmelix.ironman.lab.LabProgress;
import com.melmelix.ironman.lab.computer.LabComputers;
import com.melmelix.ironman.lab.gantry.GantryDesign;
import com.melmelix.ironman.lab.gantry.GantrySuits;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;
import com.melmelix.ironman.workshop.WorkbenchUnlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class FabGantry {
    private FabGantry() {}

    /**
     * Set by the first init call, so any later call returns before registering the two handlers a
     * second time.
     */
    private static boolean registered;
    public static void init() {
        if (registered) return;
        registered = true;
        GantrySuits.register(Mark44Pieces::use);
        GantrySuits.register(FabGantry::use);
    }

    /**
     * Shows a translated, styled message on the player's action bar (the true flag) and nothing
     * more; unlike refuse it sends no FabNotice payload.
     */
    static void say(Player player, String key, net.minecraft.ChatFormatting style, Object... args) {
        player.displayClientMessage(Component.translatable(key, args).withStyle(style), true);
    }

    /**
     * Always red. The message goes to the action bar and is also sent as a FabNotice payload with
     * its flag set to true, so refusals travel over both channels.
     */
    static void refuse(ServerPlayer player, String key, Object... args) {
        Component message = Component.translatable(key, args).withStyle(net.minecraft.ChatFormatting.RED);
        player.displayClientMessage(message, true);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new FabPayloads.FabNotice(message, true));
    }

    /**
     * Returns null when the piece may be crafted, or else an array whose first element is a
     * translation key and whose remaining elements are its arguments, which callers split with
     * Arrays.copyOfRange. The checks run in a fixed order: index range, already done, suit-up in
     * progress, a plate while the exo frame is incomplete, missing design, then (unless free) the
     * first material the inventory is short of. For example, a plate index while exoComplete is
     * false yields need_exo with the piece name.
     */
    static Object[] whyNot(ServerPlayer player, FabBuild build, SuitDesignData design, int index, boolean free) {
        // Pieces are indexed 0 to 7, and an index outside that range is reported before
        // FabBuild.exo or pieceOf is called with it.
        if (index < 0 || index >= 8) return new Object[]{"message.melmelix.fab.no_such_piece"};
        // The piece name is wrapped in an exo or plate label, and the later messages use it in
        // that form.
        Component name = Component.translatable(FabBuild.exo(index)
                        ? "message.melmelix.fab.piece_exo" : "message.melmelix.fab.piece_plate",
                Component.translatable(FabBuild.pieceOf(index).nameKey()));
        if (build.isDone(index)) return new Object[]{"message.melmelix.fab.piece_done", name};
        if (build.suitingUp()) return new Object[]{"message.melmelix.fab.suit_up_busy"};
        if (!FabBuild.exo(index) && !build.exoComplete()) {
            return new Object[]{"message.melmelix.fab.need_exo", name};
        }
        if (design == null) return new Object[]{"message.melmelix.fab.design_gone"};
        if (!free) {
            // Only what is still owed after earlier deposits (build.remaining) is checked, so a
            // partly paid piece is not asked for the full recipe again.
            ItemCost shortItem = FabCosts.firstShort(player.getInventory(),
                    build.remaining(index, FabCosts.of(design, index)));
            if (shortItem != null) {
                Item item = shortItem.item();
                // When the cost's item resolved to air, the raw item id is shown in place of a
                // stack name, and the count the player has is given as 0.
                Object what = item == Items.AIR ? shortItem.itemId() : new ItemStack(item).getHoverName();
                return new Object[]{"message.melmelix.fab.missing_item", name, shortItem.count(), what,
                        item == Items.AIR ? 0 : FabCosts.have(player.getInventory(), item)};
            }
        }
        return null;
    }

    /**
     * Brings the build state back in line before a click or packet acts on it. It returns true
     * only when it cancelled the build because the design no longer exists, which tells the caller
     * to stop. Absent and racked builds are left untouched.
     */
    static boolean heal(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry) {
        FabBuild build = gantry.build();
        if (build == null || build.racked()) return false;
        boolean dirty = false;
        // Only the low eight bits of done stand for real pieces, so any higher bits are cleared
        // and the build is marked for saving.
        if ((build.done & ~0xFF) != 0) { build.done &= 0xFF; dirty = true; }
        // A suit-up flag with no running SuitUp for the build's player is reset to -1, so the
        // build does not stay locked.
        if (build.suitingUp() && !SuitUp.running(build.player)) { build.suitUp = -1; dirty = true; }
        // The build is written back only when one of the two corrections above changed it.
        if (dirty) gantry.setBuild(build);
        // Only the owner or a player with permission level 2 (see mayManage) can trigger the
        // design-gone cancel; for anyone else this returns false.
        if (build.suitingUp() || !mayManage(player, build)) return false;
        if (SuitDesigns.find(player.server, build.design) == null) {
            // cancel refunds the materials to this player, which is why the refusal uses the
            // refunded message.
            cancel(player, gantry);
            refuse(player, "message.melmelix.fab.design_gone_refunded");
            return true;
        }
        return false;
    }

    /**
     * Registered click handler; true means the click was handled. A gantry that is a Mirage block
     * only opens an empty rack view. While the player is in a suit-up the click goes straight to
     * use0, which skips the workbench visit and the part and blueprint handling.
     */
    private static boolean use(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry, ItemStack held) {
        if (Mirage.isMirageBlock(player.serverLevel(), gantry.getBlockPos())) {
            SuitRack.openEmpty(player, gantry);
            return true;
        }
        if (SuitUp.inSuitUp(player)) return use0(player, gantry, held);
        WorkbenchUnlocks.gantryVisit(player, gantry);
        // Held parts are offered to GantryAssembly first. A blueprint item that was not taken as a
        // part only produces a hint and is not loaded from here.
        if (GantryAssembly.usePart(player, gantry, held)) return true;
        if (SuitBlueprintItem.data(held) != null) {
            say(player, "message.melmelix.r269.gantry_blueprint", net.minecraft.ChatFormatting.YELLOW);
            return true;
        }
        return use0(player, gantry, held);
    }

    /** Client → server: load a design onto the gantry this computer controls. */
    static void begin(ServerPlayer player, BlockPos computer, BlockPos gantryPos, java.util.UUID designId) {
        // freeGantryFor runs the reach, power and occupancy checks and sends its own refusals, so
        // a null here just ends the request.
        SuitAssemblyGantryBlockEntity gantry = freeGantryFor(player, computer, gantryPos);
        if (gantry == null) return;
        SuitDesignData design = SuitDesigns.find(player.server, designId);
        if (design == null) { refuse(player, "message.melmelix.fab.design_gone"); return; }
        // The design must also be unlocked for this player at the workbench; its existence alone
        // is not enough.
        if (!WorkbenchUnlocks.hasDesign(player, design.id())) {
            refuse(player, "message.melmelix.r269.fab.not_unlocked", design.name());
            return;
        }
        // A gantry that Mark44Pieces reports as busy cannot take a new design.
        if (Mark44Pieces.busyAt(player.serverLevel(), gantryPos)) {
            refuse(player, "message.melmelix.r269.mk44.gantry_busy");
            return;
        }
        // The blueprint stack passed on is ItemStack.EMPTY, so loadDesign does not record this
        // design in the blueprint library.
        BlueprintData data = new BlueprintData(design.id(), design.owner(), design.name(), design.builtinMark());
        // loadDesign already messages the player. The FabNotice here is sent only on success, with
        // its flag false.
        if (loadDesign(player, gantry, data, ItemStack.EMPTY)) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new FabPayloads.FabNotice(Component.translatable(
                            "message.melmelix.fab.loaded", design.name()), false));
        }
    }

    static void launch(ServerPlayer player, BlockPos computer, BlockPos gantryPos, int piece) {
        SuitAssemblyGantryBlockEntity gantry = freeGantryFor(player, computer, gantryPos);
        if (gantry == null) return;
        // Mark44Pieces.launch returns a refusal key, or null when the launch went ahead.
        String refuse = Mark44Pieces.launch(player, gantry, piece);
        if (refuse != null) refuse(player, refuse);
        else net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new FabPayloads.FabNotice(Component.translatable(
                        "message.melmelix.r269.mk44.launching",
                        Mark44Pieces.pieceName(piece)), false));
    }

    /**
     * Finds a gantry that a new design may be loaded onto or a launch run from. Squared limits:
     * the player within 8 blocks of the computer centre (64) and the gantry within 12 blocks of
     * the computer (144). Each failed check sends its refusal, except for spectators and Mirage
     * blocks, which return null without a message.
     */
    private static SuitAssemblyGantryBlockEntity freeGantryFor(ServerPlayer player, BlockPos computer,
                                                               BlockPos gantryPos) {
        ServerLevel level = player.serverLevel();
        if (player.isSpectator()) return null;
        if (!level.isLoaded(computer) || player.distanceToSqr(computer.getCenter()) > 64.0) {
            refuse(player, "message.melmelix.fab.too_far"); return null;
        }
        if (!LabComputers.powered(level, computer)) {
            refuse(player, "message.melmelix.fab.unpowered"); return null;
        }
        if (!level.isLoaded(gantryPos) || computer.distSqr(gantryPos) > 144.0
                || !(level.getBlockEntity(gantryPos) instanceof SuitAssemblyGantryBlockEntity g)) {
            refuse(player, "message.melmelix.fab.gantry_far"); return null;
        }
        if (Mirage.isMirageBlock(level, computer) || Mirage.isMirageBlock(level, gantryPos)) return null;
        // A build blocks the gantry unless it is racked with no suit-up running for its player.
        // The owner is told it is already loaded, and anyone else that it is busy.
        if (g.build() != null && (!g.build().racked() || SuitUp.running(g.build().player))) {
            refuse(player, player.getUUID().equals(g.build().player)
                    ? "message.melmelix.fab.already_loaded" : "message.melmelix.fab.busy");
            return null;
        }
        // Clearing the idle build is needed because loadDesign refuses whenever gantry.build() is
        // non-null.
        if (g.build() != null) g.setBuild(null);     // clear idle racked remains
        return g;
    }

    /**
     * The main click dispatcher. In order it handles storing held exo armour or a custom suit on
     * an idle gantry, heal, adopt, status hints for held items, empty-hand rack or bay use, sneak
     * crafting, then the suit-up checks that end in SuitUp.start. It returns true except when a
     * held item meets no build or a racked one, which lets the click fall through.
     */
    private static boolean use0(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry, ItemStack held) {
        FabBuild build = gantry.build();
        // Idle means no build, or a racked build whose suit-up is not running; those racked
        // remains are cleared before the held item is stored.
        if (ExoArmorItem.is(held) && (build == null || build.racked() && !SuitUp.running(build.player))) {
            if (build != null) gantry.setBuild(null);
            ExoArmor.storeHeld(player, gantry, held);
            return true;
        }
        if (CustomSuitItem.is(held) && (build == null || build.racked() && !SuitUp.running(build.player))) {
            if (build != null) gantry.setBuild(null);
            SuitRack.storeHeld(player, gantry, held);
            return true;
        }
        // heal may cancel the build, and when it does the click is consumed.
        if (build != null && !build.racked() && heal(player, gantry)) return true;
        GantryAssembly.adopt(player.server, gantry);
        // The build is read again after adopt, so the checks below see whatever is on the gantry
        // now.
        build = gantry.build();
        // The game time is what build.ready is tested against for part builds.
        long now = player.serverLevel().getGameTime();

        // With any item in hand the click only reports status: not yours, part progress, or the
        // next blocker.
        if (!held.isEmpty()) {
            if (build == null || build.racked()) return false;
            if (!player.getUUID().equals(build.player)) {
                say(player, "message.melmelix.fab.not_yours", net.minecraft.ChatFormatting.RED);
            } else if (build.asParts()) {
                GantryAssembly.tell(player, gantry);
            } else {
                tellNext(player, build);
            }
            return true;
        }
        if (build != null && build.racked()) {
            // A racked build with no running suit-up is cleared, so the empty-hand branch below
            // treats the gantry as free.
            if (!build.suitingUp() || !SuitUp.running(build.player)) { gantry.setBuild(null); build = null; }
        }
        if (build == null) {
            // Sneaking players who wear no suit and are not spectators open the exo bay; any other
            // empty-hand click opens the suit rack.
            if (player.isShiftKeyDown() && SuitRuntime.worn(player).isEmpty() && !player.isSpectator()) {
                ExoBay.use(player, gantry);
            } else {
                SuitRack.use(player, gantry);
            }
            return true;
        }
        // A racked build that is still present here has a running suit-up, so the click is
        // consumed and only non-owners get a message.
        if (build.racked()) {
            if (!player.getUUID().equals(build.player)) {
                say(player, "message.melmelix.fab.rack_busy", net.minecraft.ChatFormatting.YELLOW);
            }
            return true;
        }

        if (player.isShiftKeyDown() && !build.suitingUp()) {
            if (!player.getUUID().equals(build.player)) {
                say(player, "message.melmelix.fab.not_yours", net.minecraft.ChatFormatting.RED);
                return true;
            }
            if (build.asParts()) {
                // For part builds, a ready build is racked, a creative player fills any unmounted
                // sockets, and otherwise progress is reported.
                if (build.ready(now)) GantryAssembly.rack(player, gantry);
                else if (!build.allMounted() && player.getAbilities().instabuild) GantryAssembly.fill(gantry);
                else GantryAssembly.tell(player, gantry);
                return true;
            }
            // Shift with an empty hand crafts every remaining piece; materials are checked per piece.
            if (!build.allDone()) { autoCraft(player, gantry); return true; }
            // Every piece is done: carry on to the suit-up below.
        }
        // A running suit-up consumes the click; a stale one is reset and saved, and the checks
        // below then continue.
        if (build.suitingUp()) {
            if (SuitUp.running(build.player)) return true;
            build.suitUp = -1;
            gantry.setBuild(build);                 // a stale suit-up that is no longer running
        }

        if (!player.getUUID().equals(build.player)) {
            say(player, "message.melmelix.fab.not_yours", net.minecraft.ChatFormatting.RED);
            return true;
        }
        // Part builds must report ready at the current game time before a suit-up.
        if (build.asParts() && !build.ready(now)) { GantryAssembly.tell(player, gantry); return true; }
        if (!build.allDone()) { tellNext(player, build); return true; }
        // The player must stand inside the deck box defined by onDeck.
        if (!onDeck(player, gantry)) {
            say(player, "message.melmelix.fab.stand_on_deck", net.minecraft.ChatFormatting.YELLOW);
            return true;
        }
        // Worn armour blocks the suit-up, unless it is a full exo set, which is stowed below.
        boolean exoOn = ExoArmor.full(player);
        // Any filled slot in SuitRuntime.SLOTS stops the suit-up unless exoOn is set.
        for (net.minecraft.world.entity.EquipmentSlot slot : SuitRuntime.SLOTS) {
            if (!player.getItemBySlot(slot).isEmpty() && !exoOn) {
                say(player, "message.melmelix.fab.bare_armour", net.minecraft.ChatFormatting.YELLOW);
                return true;
            }
        }
        // When SuitRack.mayEquip returns false the click ends with no message from here.
        if (!SuitRack.mayEquip(player)) return true;
        if (!ExoArmor.available(player, gantry)) {
            say(player, "message.melmelix.exo.need_worn", net.minecraft.ChatFormatting.YELLOW);
            return true;
        }
        // The exo set is stowed only after every other check has passed, so a refused suit-up
        // never takes it off the player.
        if (exoOn && !ExoArmor.stowWorn(player, gantry)) {
            say(player, "message.melmelix.fab.bare_armour", net.minecraft.ChatFormatting.YELLOW);
            return true;
        }
        SuitUp.start(player, gantry);
        return true;
    }

    /**
     * Crafts the remaining pieces in index order 0 to 7, reading the build again on each pass
     * because craftPiece stores a changed build. It stops at the first piece it cannot craft, and
     * returns at once when that attempt deposited materials. Otherwise, if pieces remain, it shows
     * auto_short with the done count out of 8 when at least one piece was made, or the next
     * blocker via tellNext. Example: pieces 0-2 done, 3 and 4 made, 5 short with nothing carried
     * gives made 2 and auto_short at 5/8.
     */
    static void autoCraft(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry) {
        FabBuild build = gantry.build();
        if (build == null) return;
        int made = 0;
        for (int i = 0; i < 8; i++) {
            build = gantry.build();
            if (build == null || build.isDone(i)) continue;
            if (!craftPiece(player, gantry, i)) {
                // Materials were deposited toward this piece; stop so its deposit message stands.
                if (lastDeposit > 0) return;
                break;                                    // could not craft this piece
            }
            made++;
        }
        build = gantry.build();
        if (build != null && !build.allDone()) {
            if (made > 0) {
                say(player, "message.melmelix.fab.auto_short", net.minecraft.ChatFormatting.YELLOW,
                        build.doneCount(), 8);
            } else {
                tellNext(player, build);
            }
        }
    }

    /** Tell the player what's actually blocking the next piece, or just the tally if materials are fine. */
    static void tellNext(ServerPlayer player, FabBuild build) {
        SuitDesignData design = SuitDesigns.find(player.server, build.design);
        // Only the first piece that is neither done nor rejected by craftable is examined. If
        // whyNot finds a blocker it is shown; if not, the loop breaks and the tally is shown.
        // Creative players are passed as free, so only ordering blockers can show for them.
        for (int i = 0; i < 8; i++) {
            if (build.isDone(i) || !build.craftable(i)) continue;
            Object[] why = whyNot(player, build, design, i, player.getAbilities().instabuild);
            if (why != null) {
                // Element 0 is the key, and the remaining elements become the message arguments.
                say(player, (String) why[0], net.minecraft.ChatFormatting.YELLOW,
                        java.util.Arrays.copyOfRange(why, 1, why.length));
                return;
            }
            break;                                   // craftable and affordable: progress below says so
        }
        say(player, "message.melmelix.fab.progress", net.minecraft.ChatFormatting.YELLOW,
                build.doneCount(), 8);
    }

    static boolean mayManage(ServerPlayer player, FabBuild build) {
        // The owner, or any player with permission level 2 or higher.
        return player.getUUID().equals(build.player) || player.hasPermissions(2);
    }

    /** Standing on the gantry's build deck. */
    public static boolean onDeck(net.minecraft.world.entity.player.Player player,
                                  SuitAssemblyGantryBlockEntity gantry) {
        // The deck centre is the gantry's local origin from GantryDesign.point. The player must be
        // less than 1.3 blocks from it on x and on z, and between 0.2 below and 1.2 above it.
        // Example: dx 1.0, dz -0.5, dy 0.1 passes, while dy 1.3 fails.
        net.minecraft.world.phys.Vec3 centre = GantryDesign.point(gantry.getBlockPos(),
                gantry.facing(), 0, 0, 0);
        double dx = player.getX() - centre.x, dz = player.getZ() - centre.z;
        double dy = player.getY() - centre.y;
        return Math.abs(dx) < 1.3 && Math.abs(dz) < 1.3 && dy > -0.2 && dy < 1.2;
    }

    static boolean loadDesign(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry, BlueprintData data,
                              ItemStack blueprintStack) {
        // Creates a new FabBuild on an empty gantry. It returns false when any build is present,
        // the design is missing, unusable or needs an update, the exo bay is mid-scene (no
        // message), or no exo set is available and no creative fill succeeded. On success it fills
        // in the build, records library designs, stores the build, mounts the frame, plays sounds
        // and announces the load.
        FabBuild build = gantry.build();
        if (build != null) {
            say(player, player.getUUID().equals(build.player)
                    ? "message.melmelix.fab.already_loaded" : "message.melmelix.fab.busy",
                    net.minecraft.ChatFormatting.YELLOW);
            return false;
        }
        SuitDesignData design = SuitDesigns.find(player.server, data.designId());
        if (design == null) {
            say(player, "message.melmelix.fab.design_gone", net.minecraft.ChatFormatting.RED);
            return false;
        }
        if (!SuitDesigns.usable(player, design) || design.needsUpdate()) {
            say(player, "message.melmelix.fab.cant_build", net.minecraft.ChatFormatting.RED);
            return false;
        }
        ExoBay exo = gantry.exoBay();
        long gt = player.serverLevel().getGameTime();
        if (exo.inScene(gt)) return false;
        ExoBay.settle(gantry);
        if (!ExoArmor.available(player, gantry)) {
            // Creative may fill an empty bay with a fresh exo set.
            boolean absorb = player.getAbilities().instabuild && exo.empty()
                    && ExoArmor.store(gantry, ExoArmor.set(), false);
            if (!absorb) {
                // A complete bay that is still unavailable gets the testing message; any other
                // state gets build_needs with the bay's count.
                refuse(player, exo.complete() ? "message.melmelix.exo.testing"
                        : "message.melmelix.exo.build_needs", exo.count());
                return false;
            }
        }

        build = new FabBuild();
        build.design = design.id();
        build.player = player.getUUID();
        build.name = design.name();
        build.builtinMark = design.builtinMark();
        build.blueprint = blueprintStack;
        // GantryAssembly.begin prepares the build from the design before it is stored on the
        // gantry.
        GantryAssembly.begin(build, design);
        if (!blueprintStack.isEmpty()) BlueprintLibrary.record(gantry, data);   // the library remembers the design
        gantry.setBuild(build);
        GantryAssembly.mountFrame(gantry, gt);
        if (design.builtinMark() == 2) LabProgress.mark(player, 1024);
        ServerLevel level = player.serverLevel();
        BlockPos at = gantry.getBlockPos();
        level.playSound(null, at, net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.9F, 1.0F);
        level.playSound(null, at, net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, 1.7F);
        say(player, "message.melmelix.fab.loaded", net.minecraft.ChatFormatting.AQUA, design.name());
        return true;
    }

    /** Scrap the build and refund its materials. */
    public static void cancel(ServerPlayer to, SuitAssemblyGantryBlockEntity gantry) {
        FabBuild build = gantry.build();
        // Does nothing without a build or on a client level.
        if (build == null || !(gantry.getLevel() instanceof ServerLevel level)) return;
        if (build.suitingUp()) return;               // never during a suit-up
        // The refund list is taken before the build is cleared. Each stack goes into the player's
        // inventory, is dropped by the player if it does not fit, or pops above the gantry when
        // there is no player.
        List<ItemStack> refund = build.refund();
        gantry.setBuild(null);
        BlockPos at = gantry.getBlockPos();
        for (ItemStack drop : refund) {
            if (to == null || !to.getInventory().add(drop)) {
                if (to != null) to.drop(drop, false);
                else Block.popResource(level, at.above(), drop);
            }
        }
        level.playSound(null, at, net.minecraft.sounds.SoundEvents.ITEM_PICKUP,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.7F, 0.8F);
        level.playSound(null, at, net.minecraft.sounds.SoundEvents.PISTON_CONTRACT,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.6F, 0.8F);
        if (to != null) say(to, "message.melmelix.fab.cancelled", net.minecraft.ChatFormatting.GRAY);
    }

    /** Scatter a build's materials into the world when the gantry itself goes away. */
    public static void dropBuild(Level level, BlockPos pos) {
        // There are two paths. With no build or a racked one, a suit-up flagged on it is aborted
        // before the rack and bay contents drop. With an unfinished build, the rack and bay drop
        // first, any suit-up is aborted, and the build's refund pops above the gantry. In both
        // paths the build is cleared last.
        if (!(level instanceof ServerLevel server)) return;
        if (!(level.getBlockEntity(pos) instanceof SuitAssemblyGantryBlockEntity gantry)) return;
        FabBuild build = gantry.build();
        if (build == null || build.racked()) {
            if (build != null && build.suitingUp()) SuitUp.abort(server, gantry);
            SuitRack.dropAll(server, pos, gantry);
            ExoBay.dropAll(server, pos, gantry);
            gantry.setBuild(null);
            return;
        }
        SuitRack.dropAll(server, pos, gantry);
        ExoBay.dropAll(server, pos, gantry);
        if (build.suitingUp()) SuitUp.abort(server, gantry);
        for (ItemStack drop : build.refund()) Block.popResource(server, pos.above(), drop);
        gantry.setBuild(null);
    }

    // -------- networked (computer-driven) crafting --------

    /** The gantry the computer is linked to, if the player is in reach and it holds a build. */
    static SuitAssemblyGantryBlockEntity gantryFor(ServerPlayer player, BlockPos computer, BlockPos gantryPos) {
        ServerLevel level = player.serverLevel();
        // Same limits as freeGantryFor (8 blocks to the computer, 12 from the computer to the
        // gantry, powered, not Mirage), but it sends no messages and requires a build to be
        // present rather than free.
        if (player.isSpectator() || !level.isLoaded(computer) || !level.isLoaded(gantryPos)) return null;
        if (player.distanceToSqr(computer.getCenter()) > 64.0) return null;
        if (!LabComputers.powered(level, computer)) return null;              // no link over dead power
        if (computer.distSqr(gantryPos) > 144.0) return null;
        if (Mirage.isMirageBlock(level, computer) || Mirage.isMirageBlock(level, gantryPos)) return null;
        return level.getBlockEntity(gantryPos) instanceof SuitAssemblyGantryBlockEntity g && g.build() != null
                ? g : null;
    }

    /** The same reach checks as {@link #gantryFor}, but names the first that failed. */
    static String gantryProblem(ServerPlayer player, BlockPos computer, BlockPos gantryPos) {
        ServerLevel level = player.serverLevel();
        // Spectators get null, which craft takes to mean there is nothing to report.
        if (player.isSpectator()) return null;
        if (!level.isLoaded(computer) || player.distanceToSqr(computer.getCenter()) > 64.0) {
            return "message.melmelix.fab.too_far";
        }
        if (!LabComputers.powered(level, computer)) return "message.melmelix.fab.unpowered";
        if (!level.isLoaded(gantryPos) || computer.distSqr(gantryPos) > 144.0) {
            return "message.melmelix.fab.gantry_far";
        }
        // Any failure past these checks, such as a missing gantry block entity or no build, is
        // reported as no_build.
        return "message.melmelix.fab.no_build";
    }

    /** Client → server: craft `piece` on the gantry this computer controls, server-side. */
    static void craft(ServerPlayer player, BlockPos computer, BlockPos gantryPos, int piece) {
        SuitAssemblyGantryBlockEntity gantry = gantryFor(player, computer, gantryPos);
        if (gantry == null) {
            String problem = gantryProblem(player, computer, gantryPos);
            if (problem != null) refuse(player, problem);
            return;
        }
        // heal returns true only after cancelling a build whose design is gone, which leaves
        // nothing to craft.
        if (heal(player, gantry)) return;
        GantryAssembly.adopt(player.server, gantry);
        FabBuild build = gantry.build();
        // Only the build's owner may craft through the computer; unlike the cancel path, operators
        // are not let through here.
        if (!player.getUUID().equals(build.player)) {
            refuse(player, "message.melmelix.fab.not_yours");
        } else if (build.asParts()) {
            // Part builds are fitted by hand; a creative player may fill every remaining socket at once.
            if (player.getAbilities().instabuild && !build.allMounted()) GantryAssembly.fill(gantry);
            else refuse(player, "message.melmelix.gantry.parts_only");
        } else if (!craftPiece(player, gantry, piece)) {
            // A deposit already reported itself; otherwise say why the piece was not crafted.
            if (lastDeposit > 0) return;
            // whyNot is run again so the refusal names the actual blocker. The missing key is the
            // fallback when whyNot finds none but craftPiece still failed, for example when
            // craftable rejects the piece.
            Object[] why = whyNot(player, build, SuitDesigns.find(player.server, build.design), piece,
                    player.getAbilities().instabuild);
            refuse(player, why != null ? (String) why[0] : "message.melmelix.fab.missing",
                    why != null ? java.util.Arrays.copyOfRange(why, 1, why.length) : new Object[0]);
        }
    }

    /** Pays and fabs one piece if the player can afford it. Returns whether it happened. */
    static boolean craftPiece(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry, int piece) {
        // lastDeposit is reset first, so a caller never reads a value left over from an earlier
        // call.
        lastDeposit = 0;
        FabBuild build = gantry.build();
        // A piece rejected by craftable fails with no message.
        if (build == null || !build.craftable(piece)) return false;
        SuitDesignData design = SuitDesigns.find(player.server, build.design);
        if (design == null) {
            say(player, "message.melmelix.fab.design_gone", net.minecraft.ChatFormatting.RED);
            return false;
        }
        List<ItemCost> cost = FabCosts.of(design, piece);
        // Creative players neither pay nor deposit.
        boolean free = player.getAbilities().instabuild;
        lastDeposit = 0;

        if (!free) {
            // Short of materials: deposit what the player carries toward the piece instead.
            List<ItemCost> left = build.remaining(piece, cost);
            // If the inventory cannot cover everything still owed, deposit moves what it can and
            // the piece stays undone.
            if (!FabCosts.canPay(player.getInventory(), left)) {
                deposit(player, gantry, build, piece, cost, left);
                return false;
            }
            // Pay what is still owing, not the whole recipe again.
            build.take(FabCosts.pay(player.getInventory(), left));
        }
        build.clearPaid(piece);               // the bin empties into the piece, not back to the player
        // Sets the piece's bit; with pieces 0 to 7, done reaches 0xFF once every piece is built.
        // Example: piece 3 ORs in 0b1000.
        build.done |= 1 << piece;
        gantry.setBuild(build);
        if (build.builtinMark == 2) {
            // Flag 2048 is added when bits 0-3 are all set and 4096 when bits 4-7 are. Both can go
            // out in one call and are sent again on later crafts. Example: done 0b0000_1111 gives
            // 2048.
            int flags = (((build.done & 0b1111) == 0b1111) ? 2048 : 0)
                    | (((build.done & 0b1111_0000) == 0b1111_0000) ? 4096 : 0);
            LabProgress.mark(player, flags);
        }
        ServerLevel level = player.serverLevel();
        BlockPos at = gantry.getBlockPos();
        // Exo pieces play a chain sound and plates an anvil, each with its own volume and pitch.
        boolean exo = FabBuild.exo(piece);
        level.playSound(null, at, exo ? net.minecraft.sounds.SoundEvents.CHAIN_PLACE
                : net.minecraft.sounds.SoundEvents.ANVIL_USE, net.minecraft.sounds.SoundSource.BLOCKS,
                exo ? 0.9F : 0.5F, exo ? 0.9F : 1.3F);
        level.playSound(null, at, net.minecraft.sounds.SoundEvents.PISTON_EXTEND,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.6F, exo ? 1.1F : 0.8F);
        player.playNotifySound(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value(),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, 1.5F);
        // all_done takes priority over the per-kind message when this was the last piece.
        say(player, build.allDone() ? "message.melmelix.fab.all_done"
                        : exo ? "message.melmelix.fab.exo_done" : "message.melmelix.fab.plate_done",
                net.minecraft.ChatFormatting.AQUA, Component.translatable(FabBuild.pieceOf(piece).nameKey()));
        return true;
    }

    /** How much the last short {@link #craftPiece} took onto the gantry (0 = it did not). */
    static int lastDeposit;

    /**
     * Move whatever of {@code pending} the player actually carries into the build's bin for
     * {@code piece}, and say what is still short.
     */
    private static void deposit(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry, FabBuild build,
                                int piece, List<ItemCost> total, List<ItemCost> pending) {
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        int taken = 0;
        // For each pending line with a real item and a positive count, the lesser of the owed
        // count and what the player holds is taken; for example, 5 owed and 3 carried moves 3. The
        // stacks FabCosts.pay returns are summed for the amount actually moved, stored in the
        // build and charged to the piece. If nothing moves, it returns silently and lastDeposit
        // stays 0.
        for (ItemCost line : pending) {
            Item item = line.item();
            if (item == Items.AIR || line.count() <= 0) continue;
            int amount = Math.min(line.count(), FabCosts.have(inv, item));
            if (amount <= 0) continue;                       // nothing of this item on you
            List<ItemStack> got = FabCosts.pay(inv, List.of(new ItemCost(line.itemId(), amount)));
            int moved = 0;
            for (ItemStack s : got) moved += s.getCount();
            build.take(got);                                 // into the machine's own storage
            build.addPaid(piece, line.itemId(), moved);      // charged to the piece, spent when fitted
            taken += moved;
        }
        if (taken <= 0) return;                              // nothing of use in your hands
        lastDeposit = taken;
        gantry.setBuild(build);

        // The recipe total adds up every line, treating negative counts as 0, and goes into the
        // deposit message as the target.
        int needTotal = 0;
        for (ItemCost line : total) needTotal += Math.max(0, line.count());
        String pieceKey = FabBuild.exo(piece)
                ? "message.melmelix.fab.piece_exo" : "message.melmelix.fab.piece_plate";
        Component piece0 = Component.translatable(pieceKey, Component.translatable(
                FabBuild.pieceOf(piece).nameKey()));
        // remaining is recomputed after addPaid, so the missing count already reflects this
        // deposit.
        List<ItemCost> still = build.remaining(piece, total);
        int missing = 0;
        for (ItemCost line : still) missing += Math.max(0, line.count());
        Component text = Component.translatable("message.melmelix.fab.deposited", taken, piece0,
                build.paidTotal(piece), needTotal, missing).withStyle(net.minecraft.ChatFormatting.GOLD);
        player.displayClientMessage(text, true);
        // Like refuse, the text is shown on the action bar and also sent as a FabNotice, here with
        // its flag false.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new FabPayloads.FabNotice(text, false));
        player.playNotifySound(net.minecraft.sounds.SoundEvents.ITEM_PICKUP,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.6F, 0.8F);
    }

    /** Scrap the computer's session. Refunds exactly as {@link #cancel} does. */
    static void cancelFromApp(ServerPlayer player, BlockPos computer, BlockPos gantryPos) {
        // gantryFor must find a build; an unreachable gantry or an empty one gives no message
        // here. The owner, or a player with permission level 2 through mayManage, may cancel.
        SuitAssemblyGantryBlockEntity gantry = gantryFor(player, computer, gantryPos);
        if (gantry == null) return;
        if (!mayManage(player, gantry.build())) {
            say(player, "message.melmelix.fab.not_yours", net.minecraft.ChatFormatting.RED);
            return;
        }
        cancel(player, gantry);
    }
}
