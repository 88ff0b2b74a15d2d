package com.melmelix.ironman.workshop;

import com.melmelix.ironman.bench.part.SuitPartItem;
import com.melmelix.ironman.design.DefaultDesigns;
import com.melmelix.ironman.design.PlayerResearch;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.SuitDesigns;
import com.melmelix.ironman.design.SuitResearch;
import com.melmelix.ironman.fab.BlueprintData;
import com.melmelix.ironman.fab.CustomSuitData;
import com.melmelix.ironman.fab.CustomSuitItem;
import com.melmelix.ironman.fab.FabBuild;
import com.melmelix.ironman.fab.SuitBlueprintItem;
import com.melmelix.ironman.hulkbuster.Mark44BlueprintItem;
import com.melmelix.ironman.hulkbuster.Mark44Pieces;
import com.melmelix.ironman.lab.LabProgress;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;
import com.melmelix.ironman.workshop.arms.ArmRegistry;
import com.melmelix.ironman.workshop.arms.ArmResearch;
import com.melmelix.quantum.belt.QuantumBlueprintItem;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Blueprints that teach the workbench. Four kinds are read here: suit
 *  design sheets, Mark 44 blueprints, earned-recipe sheets and the
 *  workshop arm blueprint.
 *
 *  Knowledge is a story mark per design / Mark 44 piece, on the player;
 *  a creative player knows everything. A first read consumes the sheet
 *  (unless creative); a repeat read leaves it and says it is already
 *  known.
 *
 *  On first contact a player is migrated once: builtins already built,
 *  suits and parts carried and Mark 44 pieces held or forged are taught,
 *  and a world with earlier progress is marked as legacy. */
@EventBusSubscriber(modid = "melmelix")
public final class WorkbenchUnlocks {
    private WorkbenchUnlocks() {}

    private static final String DESIGN = "bench.bp.design.";
    private static final String MK44 = "bench.bp.mk44.";
    /** Written on first migration so it runs only once per player. */
    private static final String MIGRATED = "bench.bp.migrated_r269";

    /** Set at migration when the player already had earlier progress. */
    private static final String LEGACY = "bench.bp.legacy_r269";

    /** Whether a player knows a design: read its sheet, or is creative. */
    public static boolean hasDesign(ServerPlayer p, UUID design) {
        if (p == null || p.server == null || design == null) return false;
        migrate(p);
        return p.getAbilities().instabuild
                || ChapterProgress.hasMark(p.server, p.getUUID(),
                DESIGN + design);
    }

    /** Which Mark 44 piece a player knows (0..3). */
    public static boolean hasMk44(ServerPlayer p, int piece) {
        if (p == null || p.server == null
                || piece < 0 || piece >= 4) return false;
        migrate(p);
        return p.getAbilities().instabuild
                || ChapterProgress.hasMark(p.server, p.getUUID(),
                MK44 + piece);
    }

    /** The Mark 44 pieces a player has learned, bit n for piece n. */
    public static int mk44Mask(ServerPlayer p) {
        int m = 0;
        // Each piece is checked through hasMk44, so a creative player gets 0b1111.
        for (int i = 0; i < 4; i++)
            if (hasMk44(p, i)) m |= (1 << i);
        return m;
    }

    /** The workbench's design list: the available builtin and complete
     *  custom designs the player knows, builtins in mark order first,
     *  custom designs after them. */
    public static List<SuitDesignData> designs(ServerPlayer p) {
        List<SuitDesignData> out = new ArrayList<>();
        // Incomplete custom designs are left out even when known; builtins are kept whether
        // complete or not.
        for (SuitDesignData d : SuitDesigns.available(p)) {
            if ((d.builtin() || d.complete())
                    && hasDesign(p, d.id())) out.add(d);
        }
        // The stable sort keeps `available`'s order within a mark.
        out.sort(Comparator.comparingInt(WorkbenchUnlocks::order));
        return out;
    }

    public static int order(SuitDesignData d) {
        // Builtins sort by mark × 10, so mark 3 gives 30. Every custom design sorts at 50 000,
        // after any builtin whose mark is below 5 000, and null sorts last.
        return d == null ? 100_000
                : (d.builtin() ? d.builtinMark() * 10 : 50_000);
    }

    /** Teach a design (idempotent). @return true if newly learned. */
    static boolean grantDesign(MinecraftServer server, UUID player,
                                UUID design) {
        // NOBODY is never granted a design. Sheets stored without a real owner go through this
        // same guard.
        return server != null && player != null && design != null
                && !SuitDesignData.NOBODY.equals(player)
                && ChapterProgress.setMark(server, player,
                DESIGN + design);
    }

    /** Teach a Mark 44 piece (idempotent). @return true if new. */
    static boolean grantMk44(MinecraftServer server, UUID player,
                              int piece) {
        return server != null && player != null
                && piece >= 0 && piece < 4
                && ChapterProgress.setMark(server, player,
                MK44 + piece);
    }

    // ================================================================
    // Reading blueprints at the workbench.
    // ================================================================

    /** Read a recognised blueprint stack at the bench and teach what it
     *  describes. @return true if the blueprint was recognised and
     *  handled. Creative players keep the sheet, and a sheet already read
     *  is left untouched. */
    public static boolean useOnBench(ServerPlayer sp, ItemStack held,
                                      BlockPos pos) {
        // Spectators and empty hands never read a sheet, and false lets the caller handle the use
        // another way.
        if (sp == null || held.isEmpty() || sp.isSpectator())
            return false;
        boolean creative = sp.getAbilities().instabuild;

        // 1. A suit design sheet -> its design, if it still exists and
        //    the player may use it.
        BlueprintData sheet = SuitBlueprintItem.data(held);
        if (sheet != null) {
            SuitDesignData d = SuitDesigns.find(sp.server, sheet.designId());
            // A deleted design still counts as handled, so the click is not passed on, and the
            // sheet is kept.
            if (d == null) {
                say(sp, "message.melmelix.r269.bp.design_gone",
                        ChatFormatting.RED);
                return true;
            }
            if (!SuitDesigns.usable(sp, d)) {
                // A builtin must be researched first; a custom design
                // the player may not use gives nothing. The sheet is kept.
                say(sp, d.builtin()
                                ? "message.melmelix.r269.bp.research_first"
                                : "message.melmelix.r269.bp.not_yours",
                        ChatFormatting.YELLOW, d.name());
                return true;
            }
            // Migration comes before the grant, so a sheet already taught by migration is reported
            // as known and not consumed.
            migrate(sp);
            if (!grantDesign(sp.server, sp.getUUID(), d.id())) {
                known(sp, Component.literal(d.name()));
                return true;
            }
            learned(sp, pos, held, creative,
                    Component.literal(d.name()),
                    "message.melmelix.r269.bp.design");
            return true;
        }

        // 2. A Mark 44 blueprint: one piece, or all four when it names none.
        if (held.getItem() instanceof Mark44BlueprintItem) {
            migrate(sp);
            // A negative piece means the blueprint names no piece, and all four are tried.
            int piece = Mark44Pieces.piece(held);
            int fresh = 0;
            for (int i = 0; i < 4; i++)
                if ((piece < 0 || piece == i)
                        && grantMk44(sp.server, sp.getUUID(), i))
                    fresh++;
            Component what = piece < 0
                    ? Component.translatable(
                    "message.melmelix.r269.bp.mk44_all")
                    : Component.translatable(
                    "message.melmelix.r269.bp.mk44_piece",
                    Mark44Pieces.pieceName(piece));
            // The sheet is consumed if even one piece was new; it is kept only when all requested
            // pieces were known.
            if (fresh == 0) known(sp, what);
            else learned(sp, pos, held, creative, what,
                    "message.melmelix.r269.bp.mk44");
            return true;
        }

        // 3. An earned-recipe sheet.
        if (held.getItem() instanceof QuantumBlueprintItem) {
            BenchRecipes.Recipe r = BenchRecipes.teaches(held);
            // An earned-recipe sheet that names no recipe is not handled here.
            if (r == null) return false;
            if (!BenchRecipes.learn(sp, r)) {
                known(sp, r.title());
                return true;
            }
            learned(sp, pos, held, creative, r.title(),
                    "message.melmelix.r269.bp.recipe");
            return true;
        }
        // 4. The workshop arm blueprint, readable only once the arm is
        //    researched.
        if (held.is((Item) ArmRegistry.BLUEPRINT.get())) {
            Component what = held.getHoverName();
            // Research is checked before learn, so an unresearched player keeps the sheet and is
            // told why.
            if (!ArmResearch.researched(sp)) {
                say(sp, "message.melmelix.workshop_arm.needs_research",
                        ChatFormatting.YELLOW);
                return true;
            }
            if (!ArmResearch.learn(sp)) { known(sp, what); return true; }
            learned(sp, pos, held, creative, what,
                    "message.melmelix.r269.bp.recipe");
            return true;
        }
        return false;
    }

    private static void learned(ServerPlayer sp, BlockPos pos,
                                 ItemStack held, boolean creative,
                                 Component what, String key) {
        // Creative players keep the sheet; only one item of a stack is used up.
        if (!creative) {
            held.shrink(1);
            sp.getInventory().setChanged();
        }
        ServerLevel level = sp.serverLevel();
        level.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN,
                SoundSource.BLOCKS, 1.0F, 1.0F);
        level.playSound(null, pos,
                SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.BLOCKS, 0.8F, 1.6F);
        sp.sendSystemMessage(Component.translatable(key, what)
                .withStyle(ChatFormatting.AQUA));
    }

    private static void known(ServerPlayer sp, Component what) {
        // The known sound plays at the player, while a first read plays at the bench.
        sp.serverLevel().playSound(null, sp.blockPosition(),
                SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS,
                0.6F, 0.8F);
        say(sp, "message.melmelix.r269.bp.known",
                ChatFormatting.GRAY, what);
    }

    private static void say(ServerPlayer sp, String key,
                             ChatFormatting style, Object... args) {
        // Shown above the hotbar, not in chat.
        sp.displayClientMessage(Component.translatable(key, args)
                .withStyle(style), true);
    }

    // ================================================================
    // Migration -- runs once per player on first contact.
    // ================================================================

    @SubscribeEvent
    public static void onLogin(
            PlayerEvent.PlayerLoggedInEvent event) {
        // Migrating at login means existing progress is taught before any bench use.
        if (event.getEntity() instanceof ServerPlayer sp
                && sp.server != null)
            migrate(sp);
    }

    /** First-touch migration: marks the player as migrated (and as legacy
     *  if there was earlier progress), then teaches every builtin already
     *  built, design 2 after a further lab milestone, every custom suit or
     *  part carried or worn, and every Mark 44 piece held or forged. */
    public static void migrate(ServerPlayer p) {
        // A MIGRATED mark makes every later call return here at once, so migration is one-shot per
        // player.
        if (p == null || p.server == null
                || ChapterProgress.hasMark(p.server, p.getUUID(),
                MIGRATED)) return;
        MinecraftServer server = p.server;
        UUID id = p.getUUID();

        PlayerResearch research = SuitResearch.of(p);
        // Legacy is decided before MIGRATED is written, so the mark count here still reflects only
        // the player's existing progress.
        boolean legacy = research.builtMask() != 0
                || ChapterProgress.countMarks(p, "") > 0
                || LabProgress.has(p, 512);
        // MIGRATED is set before any teaching. hasDesign and hasMk44 call migrate, and the grants
        // below then cannot start a second migration.
        ChapterProgress.setMark(server, id, MIGRATED);
        if (legacy) ChapterProgress.setMark(server, id, LEGACY);

        // Teach the builtins already built.
        for (SuitDesignData d : DefaultDesigns.allBuiltins()) {
            // Builtins are matched by mark number, so only the builtins the research shows as
            // built are taught.
            if (research.built(d.builtinMark())) grantDesign(server, id, d.id());
        }
        // A lab milestone that teaches design 2 even when nothing was built.
        if (LabProgress.has(p, 1024)) {
            grantDesign(server, id, DefaultDesigns.id(2));
        }
        // Every custom suit, part or Mark 44 blueprint in the inventory
        // or worn.
        Inventory inv = p.getInventory();
        // Only the main inventory and the equipment slots are scanned. Gantries are handled apart,
        // by legacyGantry and gantryVisit.
        for (int i = 0; i < inv.getContainerSize(); i++)
            carried(server, id, inv.getItem(i));
        for (EquipmentSlot slot : EquipmentSlot.values())
            carried(server, id, p.getItemBySlot(slot));
        // Mark 44 pieces held or already forged.
        int held = Mark44Pieces.held(server, id)
                | Mark44Pieces.forgedBits(server, id);
        // Bit n in the mask teaches piece n. Example: a mask of 0b0101 teaches pieces 0 and 2.
        for (int i = 0; i < 4; i++)
            if ((held & (1 << i)) != 0) grantMk44(server, id, i);
    }

    private static void carried(MinecraftServer server, UUID player,
                                 ItemStack s) {
        if (s.isEmpty()) return;
        CustomSuitData suit =
                CustomSuitItem.data(s);
        if (suit != null) grantDesign(server, player, suit.designId());
        // A Mark 44 blueprint teaches its piece, or all four when it
        // names none.
        if (s.getItem() instanceof Mark44BlueprintItem) {
            int piece = Mark44Pieces.piece(s);
            for (int i = 0; i < 4; i++)
                if (piece < 0 || piece == i)
                    grantMk44(server, player, i);
        }
        // A suit part teaches its design, when it carries one.
        if (s.getItem() instanceof SuitPartItem) {
            // The design id is checked for null; the part's data itself is used as returned.
            UUID d = SuitPartItem.data(s).designId();
            if (d != null) grantDesign(server, player, d);
        }
    }

    /** On the server thread, if the gantry is still loaded at its
     *  position, teach the design of its build in progress to the player
     *  building it, and each stored blueprint sheet's design to its
     *  owner. */
    public static void legacyGantry(
            SuitAssemblyGantryBlockEntity gantry) {
        // Only server levels are handled; on a client this does nothing.
        if (!(gantry.getLevel() instanceof ServerLevel level))
            return;
        MinecraftServer server = level.getServer();
        BlockPos pos = gantry.getBlockPos().immutable();
        // Deferred to a later server task, so the gantry is looked up again by position and
        // skipped if it was unloaded or replaced meanwhile.
        server.execute(() -> {
            if (!level.isLoaded(pos)) return;
            BlockEntity be = level.getBlockEntity(pos);
            if (!(be instanceof SuitAssemblyGantryBlockEntity g)) return;
            FabBuild b = g.build();
            // A build counts only if it has both a player and a design.
            if (b != null && b.player != null && b.design != null)
                grantDesign(server, b.player, b.design);
            for (BlueprintData sheet : g.blueprints())
                if (sheet.owner() != null
                        && !SuitDesignData.NOBODY
                        .equals(sheet.owner()))
                    grantDesign(server, sheet.owner(),
                            sheet.designId());
        });
    }

    /** Lets a legacy player learn the gantry's stored blueprint sheets
     *  they may use. Idempotent; does nothing when the gantry is empty
     *  or the player is not legacy. */
    public static void gantryVisit(ServerPlayer p,
                                    SuitAssemblyGantryBlockEntity gantry) {
        // An empty gantry returns before migrate, so visiting it does not migrate the player.
        if (p == null || p.server == null
                || gantry == null
                || gantry.blueprints().isEmpty()) return;
        migrate(p);
        // Only players marked legacy at migration learn from stored sheets; others need to read a
        // sheet at the bench.
        if (!ChapterProgress.hasMark(p.server, p.getUUID(), LEGACY)) return;
        for (BlueprintData sheet : gantry.blueprints()) {
            SuitDesignData d = SuitDesigns.find(p.server,
                    sheet.designId());
            // Sheets whose design is gone or that the player may not use are skipped, in line with
            // the bench's rules.
            if (d != null && SuitDesigns.usable(p, d))
                grantDesign(p.server, p.getUUID(), d.id());
        }
    }
}
