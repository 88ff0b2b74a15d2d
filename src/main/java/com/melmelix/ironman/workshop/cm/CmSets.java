/*
 * Defines the bench crafts for the makeshift arc reactor, the four Mark 1 suit pieces, the quantum
 * belt, two disc sets, the gamma unit and the vibranium shield, and registers each as a BenchSet
 * once during common setup. Each builder method first lays out its steps as coordinates on the
 * bench. It then attaches lambdas: cost lists the ingredients, available and gate decide whether a
 * player may start, onBeat can refuse a single beat, and finish produces the result. Gates return
 * null to let the craft go ahead and a message to refuse it. The disc sets send pour beats through
 * pourBeat, which spends one particle vial per beat, and then discsOut, which turns each
 * position's pour colour into blank, shrink or grow discs. The reactor and Mark 1 pieces record
 * their result on the workbench entity and return no item.
 */
package com.melmelix.ironman.workshop.cm;

import com.melmelix.gamma.materials.GammaMaterials;
import com.melmelix.ironman.bench.BenchCrafting;
import com.melmelix.ironman.bench.BenchHost;
import com.melmelix.ironman.bench.BenchSet;
import com.melmelix.ironman.bench.BenchStep;
import com.melmelix.ironman.bench.CraftSession;
import com.melmelix.ironman.bench.Tool;
import com.melmelix.ironman.cave.CaveWatch;
import com.melmelix.ironman.story.IronManProgress;
import com.melmelix.ironman.workshop.AdvancedWorkbenchBlock;
import com.melmelix.ironman.workshop.BenchRecipes;
import com.melmelix.ironman.workshop.MakeshiftWorkbenchBlockEntity;
import com.melmelix.ironman.workshop.SuitRecipe;
import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.quantum.QuantumRegistry;
import com.melmelix.quantum.QuantumStory;
import com.melmelix.quantum.belt.BeltBench;
import com.melmelix.quantum.belt.BeltRegistry;
import com.melmelix.quest.StoryMode;
import com.melmelix.vibranium.VibraniumShields;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * The workbench crafts (arc reactor, Mark 1 pieces, quantum belt, discs,
 * gamma unit, vibranium shield) expressed as {@link BenchSet}s, registered
 * once during common setup.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class CmSets {
    /**
     * Only static registration code lives here, so the class is never instantiated.
     */
    private CmSets() {}

    // ---- ids ---------------------------------------------------------------

    /** The makeshift arc reactor. */
    public static final String REACTOR = "cm:arc_reactor_makeshift";
    /** Mark 1, in piece order so {@link #MARK1}[piece] is the set id. */
    public static final String[] MARK1 = {
            "cm:mark1_helmet", "cm:mark1_chest",
            "cm:mark1_legs", "cm:mark1_boots"};
    /**
     * Set id passed to BenchSet.builder by belt().
     */
    public static final String BELT = "cm:quantum_belt";
    /** Both disc sets: one builds, one loads. */
    public static final String DISCS = "cm:pym_discs";
    /**
     * The load set takes subatomic discs that were already built and only pours them; its finish
     * counts only the positions placed in step 0.
     */
    public static final String DISCS_LOAD = "cm:pym_discs_load";
    public static final String GAMMA = "cm:gamma_unit";
    public static final String SHIELD = "cm:vibranium_shield";

    // ---- shared numbers ----------------------------------------------------

    public static final int GAMMA_WIRING = 4;
    /** Index of the pour step in each disc set. */
    public static final int DISCS_POUR = 4;
    /**
     * Index of the pour step in the load set, where step 0 lays the discs and step 1 pours;
     * discsLoad's onBeat and finish both use step 1.
     */
    public static final int DISCS_LOAD_POUR = 1;
    /** Pour variants: red (0) and blue (1). */
    public static final int RED = 0, BLUE = 1;

    /**
     * Guards register against building the sets twice; it is read and written only inside the
     * synchronized register.
     */
    private static boolean registered;

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers register to the main thread after the parallel setup phase, so the
        // builders do not run on the mod-loading worker threads.
        event.enqueueWork(CmSets::register);
    }

    /** Idempotent; registers every set once. */
    public static synchronized void register() {
        // The flag is set before any set is built, so a second call returns at once; if a builder
        // throws part way through, a later call does not retry the remaining sets.
        if (registered) return;
        registered = true;
        reactor();
        // Pieces 0 to 3 follow the order of MARK1, one set per piece.
        for (int p = 0; p < 4; p++) mark1(p);
        belt();
        discs();
        discsLoad();
        gamma();
        shield();
    }

    // ---- lookups -----------------------------------------------------------

    private static ItemStack stack(net.minecraft.world.item.Item item) { return new ItemStack(item); }
    private static ItemStack stack(net.minecraft.world.item.Item item, int n) { return new ItemStack(item, n); }

    /**
     * Each helper calls the registry supplier's get on every use, so the item is looked up when a
     * set is built or its cost is evaluated.
     */
    private static net.minecraft.world.item.Item titaniumIngot() {
        return com.melmelix.ironman.lab.computer.LabComputerRegistry.TITANIUM_INGOT.get();
    }

    private static net.minecraft.world.item.Item chip() {
        return com.melmelix.ironman.lab.computer.LabComputerRegistry.ELECTRONIC_CHIP.get();
    }

    private static net.minecraft.world.item.Item vibranium() {
        return com.melmelix.ironman.lab.computer.LabComputerRegistry.VIBRANIUM_INGOT.get();
    }

    // ---- host glue ---------------------------------------------------------

    private static MakeshiftWorkbenchBlockEntity bench(BenchHost host) {
        // Gives null for any host that is not a makeshift workbench; callers treat null as busy or
        // skip the bench-specific work.
        return host instanceof MakeshiftWorkbenchBlockEntity be ? be : null;
    }

    private static MakeshiftWorkbenchBlockEntity bench(Level level, BlockPos pos) {
        // A null level or any other block entity at pos also gives null.
        return level != null && level.getBlockEntity(pos) instanceof MakeshiftWorkbenchBlockEntity be ? be : null;
    }

    // ---- messages ------------------------------------------------------------

    /** A yellow translated line. */
    private static Component line(String key) {
        return Component.translatable(key).withStyle(ChatFormatting.YELLOW);
    }

    /** A red warning when CaveWatch raises an alert at the bench, else null. */
    private static Component caveAlert(Level level, BlockPos pos) {
        // Client levels never alert, because only a ServerLevel reaches CaveWatch; a non-null
        // result is used both to block a start and to interrupt beats.
        return level instanceof ServerLevel server && CaveWatch.alert(server, pos)
                ? Component.translatable("message.melmelix.cave.hide_work").withStyle(ChatFormatting.RED)
                : null;
    }

    /** The player at the bench, otherwise the session's owner if online. */
    private static ServerPlayer who(ServerPlayer player, ServerLevel level, CraftSession session) {
        // The player at the bench comes first. Otherwise the owner UUID is looked up in the
        // server's online player list, which gives null for an offline owner. A null session,
        // owner or level also gives null, so every caller must handle a null player.
        if (player != null) return player;
        UUID owner = session == null ? null : session.owner();
        return owner == null || level == null ? null : level.getServer().getPlayerList().getPlayer(owner);
    }

    /** Hand a stack to the player (dropping what doesn't fit), or pop it above the bench. */
    private static void give(ServerPlayer p, ServerLevel level, BlockPos pos, ItemStack stack) {
        // A zero-count stack is empty, so discsOut can pass a count of 0 without handing anything
        // out.
        if (stack.isEmpty()) return;
        if (p != null) {
            // Inventory.add shrinks the stack by the amount it stores; when it reports failure,
            // the remainder still in the stack is dropped at the player.
            if (!p.getInventory().add(stack) && !stack.isEmpty()) p.drop(stack, false);
        } else if (level != null) {
            // With no player, the stack is spawned one block above the bench; with neither a
            // player nor a level, it is discarded.
            Block.popResource(level, pos.above(), stack);
        }
    }

    /** End the sit at the bench and clear its craft state. */
    private static void leaveBench(ServerLevel level, BlockPos pos) {
        // The seated player is kicked first; then the host's craft state is cleared and
        // benchChanged tells the host about the change.
        BenchCrafting.kick(level, pos);
        BenchHost host = BenchHost.at(level, pos);
        if (host != null) {
            host.craft().clear();
            host.benchChanged();
        }
    }

    private static List<ItemStack> list(ItemStack... stacks) {
        List<ItemStack> out = new ArrayList<>();
        // Empty stacks are dropped so a cost never lists a zero-count entry.
        for (ItemStack s : stacks) if (!s.isEmpty()) out.add(s);
        return out;
    }

    // ---- arc-reactor (makeshift) ------------------------------------------

    /**
     * Arc reactor in twelve steps. The finish records the reactor on the bench
     * block entity and returns an empty stack.
     */
    private static void reactor() {
        // 0 — iron: five slots of two ingots around the casing.
        BenchStep iron = BenchStep.place("iron");
        // Five slots on a circle of radius 3.2 around the casing centre (-4, 0), 72 degrees apart
        // from 90. For i = 0 the angle is 90 degrees, which gives (-4, 3.2) with rotation 0. Two
        // ingots per slot make the ten iron ingots listed in the cost.
        for (int i = 0; i < 5; i++) {
            double a = Math.toRadians(90 + i * 72);
            iron.slot(-4 + Math.cos(a) * 3.2, Math.sin(a) * 3.2, i * 72, stack(Items.IRON_INGOT)).count(2);
        }

        // 1 — the housing, struck at six marks.
        BenchStep housing = BenchStep.hammer("housing").hits(1).rhythm(14).height(1).consumes(0);
        // Six marks 60 degrees apart, starting at 30, on radius 3 around the same casing centre.
        // consumes(0) refers to step 0, the iron just placed.
        for (int i = 0; i < 6; i++) {
            double a = Math.toRadians(30 + i * 60);
            housing.mark(-4 + Math.cos(a) * 3, Math.sin(a) * 3);
        }

        // 2 — eight palladium pieces in a ring.
        BenchStep palladium = BenchStep.place("palladium");
        // Eight pieces on radius 2.4 around (4, 1), each rotated by its angle plus 90 so it lies
        // along the ring. Their from points start at x = -6 and step by 1.7, so piece 7 starts at
        // (5.9, -6.6). Eight pieces match the eight in the cost.
        for (int i = 0; i < 8; i++) {
            double a = Math.toRadians(i * 45);
            palladium.slot(4 + Math.cos(a) * 2.4, 1 + Math.sin(a) * 2.4, i * 45 + 90,
                    stack(Workshop.PALLADIUM_PIECE.get()))
                    .from(-6 + i * 1.7, -6.6);
        }

        // 3 — the palladium ring, hammered.
        BenchStep forge = BenchStep.hammer("ring").hits(2).height(0.6).consumes(2)
                .mark(6.4, 1).mark(4, 3.4).mark(1.6, 1).mark(4, -1.4);

        // 4 — supplies: wiring and scrap.
        BenchStep supplies = BenchStep.place("supplies")
                .slot(6, -5.5, 0, stack(Workshop.COPPER_WIRING.get(), 10)).from(2.5, -6.6)
                .slot(-6, -5.5, 0, stack(Workshop.ELECTRONIC_SCRAP.get(), 10)).from(-2.5, -6.6);

        // 5 — the coils, wrapped around the ring.
        BenchStep wrap = BenchStep.wrap("coils").around(4, 1, 2.5).turns(10).height(0.8).noTrace();

        // 6 — ten short solder joints across the ring.
        BenchStep solder = BenchStep.solder("joints").height(1.1).noTrace().consumes(4);
        for (int i = 0; i < 10; i++) {
            double a = Math.toRadians(i * 36 + 17);
            double x = 4 + Math.cos(a) * 2, z = 1 + Math.sin(a) * 2;
            // Each joint is a segment of length 1 whose middle lies on radius 2 around the ring
            // centre (4, 1), running along the tangent (-sin a, cos a). For i = 0, a = 17 degrees
            // gives a middle near (5.91, 1.58) and ends near (5.77, 2.06) and (6.06, 1.11).
            // consumes(4) refers to step 4, the supplies.
            solder.path(x - Math.sin(a) * 0.5, z + Math.cos(a) * 0.5,
                    x + Math.sin(a) * 0.5, z - Math.cos(a) * 0.5);
        }

        // 7 — the ring takes its seat.
        BenchStep seat = BenchStep.insert("seat").seat(4, 1, -4, 0, "piece:ring").height(0.3);

        // 8 — the cyclotron.
        BenchStep cyclotron = BenchStep.insert("cyclotron")
                .seat(0, -6.2, -4, 0, stack(Workshop.CYCLOTRON.get())).height(1.5);

        // 9 — three deuterium canisters around the chamber.
        BenchStep deuterium = BenchStep.insert("deuterium").height(1.6);
        // Three canisters, whose first pair of coordinates is a column at x = 5.5 with z = 5.5, 4
        // and 2.5. Their second pair lies on radius 3.4 around the casing centre at 29, 149 and
        // 269 degrees. In the same way, the ring seat's first pair (4, 1) is the ring centre used
        // by steps 2 to 6, and its second pair (-4, 0) is the casing centre of steps 0 and 1.
        for (int i = 0; i < 3; i++) {
            double a = Math.toRadians(i * 120 + 29);
            deuterium.seat(5.5, 5.5 - i * 1.5, -4 + Math.cos(a) * 3.4, Math.sin(a) * 3.4,
                    stack(Workshop.DEUTERIUM_CANISTER.get()));
        }

        // 10 — the converter module.
        BenchStep converter = BenchStep.place("converter")
                .slot(-4, -3.6, 0, stack(Workshop.ENERGY_CONVERTER.get()));

        // 11 — the bolts.
        BenchStep bolts = BenchStep.screw("bolts").turns(3).height(0.9)
                .at(-5, -3.9).at(-3, -3.9).at(-5, -3.3).at(-3, -3.3);

        // The cost lists the same items the steps use: ten iron, eight palladium, ten wiring, ten
        // scrap, the cyclotron, three canisters and the converter.
        BenchSet.builder(REACTOR)
                .group("ironman")
                .icon(() -> stack(Workshop.ARC_REACTOR.get()))
                .benches(1)
                .cost((p, ctx) -> list(stack(Items.IRON_INGOT, 10),
                        stack(Workshop.PALLADIUM_PIECE.get(), 8),
                        stack(Workshop.COPPER_WIRING.get(), 10),
                        stack(Workshop.ELECTRONIC_SCRAP.get(), 10),
                        stack(Workshop.CYCLOTRON.get()),
                        stack(Workshop.DEUTERIUM_CANISTER.get(), 3),
                        stack(Workshop.ENERGY_CONVERTER.get())))
                .available((p, host) -> {
                    MakeshiftWorkbenchBlockEntity be = bench(host);
                    // Hidden while a Mark 1 piece is waiting on this bench for the player, and
                    // Mark 1 requires the opposite, so the reactor and a Mark 1 piece are never
                    // offered together at one bench.
                    return be != null && !be.cmSuitWaiting(p);
                })
                .gate((p, level, pos) -> {
                    // Checks run in order: cave alert, busy bench, journal, full bench. The first
                    // refusal is returned, and null lets the craft start.
                    Component alert = caveAlert(level, pos);
                    if (alert != null) return alert;
                    MakeshiftWorkbenchBlockEntity be = bench(level, pos);
                    if (be == null || !be.legacyIdle()) return line("message.melmelix.workbench.busy");
                    IronManProgress.Rec rec = IronManProgress.of(p);
                    boolean full = AdvancedWorkbenchBlock.fullBench(level, pos);
                    // A bench found in the world needs the journal first, unless story mode is off.
                    if (!be.playerBuilt() && !be.crafted()
                            && !rec.has(1)
                            && !rec.has(2)
                            && !StoryMode.off(level)) {
                        return line("message.melmelix.workbench.need_journal");
                    }
                    // Past stage 2 the reactor needs the full bench.
                    if (rec.has(2) && !full) return AdvancedWorkbenchBlock.needsAdvanced()
                            .withStyle(ChatFormatting.YELLOW);
                    // The craft is allowed before stage 2, or from stage 2 on when the bench is
                    // full.
                    return null;
                })
                // A cave alert interrupts any beat.
                .onBeat((p, host, session, step, beat, variant, quality) -> {
                    MakeshiftWorkbenchBlockEntity be = bench(host);
                    // A host that is not a makeshift bench gives null here, so its beats are never
                    // interrupted.
                    return be == null ? null : caveAlert(be.getLevel(), be.getBlockPos());
                })
                // The reactor is recorded on the bench itself; no item is returned.
                .finish((p, level, pos, session) -> {
                    MakeshiftWorkbenchBlockEntity be = bench(level, pos);
                    if (be != null) {
                        // who may be null when the owner is offline, which is why the owner's UUID
                        // from the session is passed as well.
                        be.cmReactorDone(who(p, level, session), session.owner());
                        // The session ends here instead of handing back an item.
                        leaveBench(level, pos);
                    }
                    return ItemStack.EMPTY;
                })
                .step(iron).step(housing).step(palladium).step(forge).step(supplies)
                .step(wrap).step(solder).step(seat).step(cyclotron).step(deuterium)
                .step(converter).step(bolts)
                .register();
    }

    // ---- Mark 1, four pieces -----------------------------------------------

    private static void mark1(int piece) {
        // Item handles shared by the cost and the slots of the piece's steps.
        net.minecraft.world.item.Item iron = Items.IRON_INGOT;
        net.minecraft.world.item.Item scrap = Workshop.ELECTRONIC_SCRAP.get();
        net.minecraft.world.item.Item wiring = Workshop.COPPER_WIRING.get();

        // All four pieces share the same cost shape, availability, gate and finish; only the step
        // list added in the switch differs.
        BenchSet.Builder b = BenchSet.builder(MARK1[piece])
                .group("mark1")
                .icon(() -> stack(SuitRecipe.result(piece)))
                .benches(3)
                .cost((p, ctx) -> list(stack(iron, SuitRecipe.iron(piece)),
                        stack(scrap, SuitRecipe.scrap(piece)),
                        stack(wiring, SuitRecipe.wiring(piece))))
                .available((p, host) -> {
                    MakeshiftWorkbenchBlockEntity be = bench(host);
                    // The player's suitPieces must equal this piece index. With suitPieces 2, only
                    // the legs set MARK1[2] is available.
                    return be != null && be.cmSuitWaiting(p)
                            && IronManProgress.of(p).suitPieces == piece;
                })
                // Only the piece that is next in the suit may be built.
                .gate((p, level, pos) -> {
                    Component alert = caveAlert(level, pos);
                    if (alert != null) return alert;
                    MakeshiftWorkbenchBlockEntity be = bench(level, pos);
                    if (be == null || !be.legacyIdle()) return line("message.melmelix.workbench.busy");
                    // Same test as available, repeated so that the condition is checked again when
                    // the craft starts.
                    if (be.cmSuitWaiting(p) && IronManProgress.of(p).suitPieces == piece) return null;
                    return line("message.melmelix.cm.mark1.not_now");
                })
                .onBeat((p, host, session, step, beat, variant, quality) -> {
                    MakeshiftWorkbenchBlockEntity be = bench(host);
                    return be == null ? null : caveAlert(be.getLevel(), be.getBlockPos());
                })
                .finish((p, level, pos, session) -> {
                    MakeshiftWorkbenchBlockEntity be = bench(level, pos);
                    if (be != null) {
                        // Records the piece on the bench under the session owner's UUID, which
                        // needs no online player.
                        be.cmPieceDone(session.owner(), piece);
                        leaveBench(level, pos);
                    }
                    return ItemStack.EMPTY;
                });

        // Iron placed in the plates step: helmet 3×2 = 6, chest 5×2 = 10, legs 4×2 = 8, boots 2×2
        // = 4. In every piece the hammer step consumes step 0, its plates.
        switch (piece) {
            // The crown weld is one path through three points, (0, -3.5), (0, 0) and (0, 3.5). The
            // two lamp links start at the scrap fittings at (±2.2, -3.8).
            case 0 /* HELMET */ -> b
                    .step(BenchStep.place("plates")
                            .slot(-4.5, 0, 0, stack(iron)).count(2)
                            .slot(0, 0, 0, stack(iron)).count(2)
                            .slot(4.5, 0, 0, stack(iron)).count(2))
                    .step(BenchStep.hammer("dome").consumes(0).hits(2).height(2.5)
                            .mark(0, 0).mark(-2.5, 1.5).mark(2.5, 1.5).mark(-2.5, -1.5).mark(2.5, -1.5))
                    .step(BenchStep.weld("crown").speed(5).height(3.9)
                            .path(0, -3.5, 0, 0, 0, 3.5))
                    .step(BenchStep.place("fittings")
                            .slot(-2.2, -3.8, 0, stack(scrap)).slot(2.2, -3.8, 0, stack(scrap)))
                    .step(BenchStep.solder("hinge").height(1.4)
                            .path(-3.2, -2.2, -3.2, 0.6).path(3.2, -2.2, 3.2, 0.6))
                    .step(BenchStep.wire("lamp").height(1.5)
                            .link(-2.2, -3.8, -3.6, 2.5, 0xC8693A)
                            .link(2.2, -3.8, 3.6, 2.5, 0x3A6EC8));
            // Four scrap parts form a socket, and the solder ring circles (0, 0.5) at radius 1.6
            // over it.
            case 1 /* CHEST */ -> b
                    .step(BenchStep.place("plates")
                            .slot(0, 0, 0, stack(iron)).count(2)
                            .slot(-4, 0, 0, stack(iron)).count(2)
                            .slot(4, 0, 0, stack(iron)).count(2)
                            .slot(0, 4, 0, stack(iron)).count(2)
                            .slot(0, -4, 0, stack(iron)).count(2))
                    .step(BenchStep.hammer("curve").consumes(0).hits(2).height(2)
                            .mark(-2.5, 2).mark(2.5, 2).mark(-2.5, -2).mark(2.5, -2).mark(-1, 0).mark(1, 0))
                    .step(BenchStep.weld("sides").speed(5).height(2.3)
                            .path(-3.6, -4.5, -3.6, 4).path(3.6, -4.5, 3.6, 4))
                    .step(BenchStep.place("socket")
                            .slot(-1.5, -1.5, 0, stack(scrap)).slot(1.5, -1.5, 0, stack(scrap))
                            .slot(-1.5, 1.5, 0, stack(scrap)).slot(1.5, 1.5, 0, stack(scrap)))
                    .step(BenchStep.solder("ring").height(2.9).circle(0, 0.5, 1.6))
                    .step(BenchStep.wire("leads").height(2.6)
                            .link(0, 2, -3, 4, 0xC8693A).link(0, 2, 3, 4, 0xC8693A)
                            .link(0, -1, 0, -4, 0x3A6EC8));
            // The first two pistons are turned 90 degrees. The leads join the upper side bolts at
            // (±3.5, 1.3) to the third piston at (0, -6).
            case 2 /* LEGS */ -> b
                    .step(BenchStep.place("plates")
                            .slot(-3.5, -3.3, 0, stack(iron)).count(2)
                            .slot(3.5, -3.3, 0, stack(iron)).count(2)
                            .slot(-3.5, 3.3, 0, stack(iron)).count(2)
                            .slot(3.5, 3.3, 0, stack(iron)).count(2))
                    .step(BenchStep.hammer("shape").consumes(0).hits(2).height(1.6)
                            .mark(-3.5, -3.3).mark(3.5, -3.3).mark(-3.5, 3.3).mark(3.5, 3.3))
                    .step(BenchStep.weld("knees").speed(4).height(2.1)
                            .path(-5, 0, -2, 0).path(2, 0, 5, 0))
                    .step(BenchStep.place("pistons")
                            .slot(-3.5, 0, 90, stack(scrap)).slot(3.5, 0, 90, stack(scrap))
                            .slot(0, -6, 0, stack(scrap)))
                    .step(BenchStep.screw("bolts").turns(3).height(1.9)
                            .at(-3.5, -1.3).at(-3.5, 1.3).at(3.5, -1.3).at(3.5, 1.3))
                    .step(BenchStep.wire("leads").height(1.8)
                            .link(-3.5, 1.3, 0, -6, 0xC8693A).link(3.5, 1.3, 0, -6, 0xC8693A));
            // Any piece other than 0 to 2 builds boots, and register only passes 0 to 3. Each sole
            // weld is a four-point open outline around one boot; for the left one it runs from
            // (-5.1, 3) down to (-5.1, -3.5), across to (-1.9, -3.5) and up to (-1.9, 3).
            default -> b // boots
                    .step(BenchStep.place("plates")
                            .slot(-3.5, 0, 0, stack(iron)).count(2)
                            .slot(3.5, 0, 0, stack(iron)).count(2))
                    .step(BenchStep.hammer("toes").consumes(0).hits(2).height(1.4)
                            .mark(-3.5, 3.6).mark(3.5, 3.6).mark(-3.5, -1).mark(3.5, -1))
                    .step(BenchStep.weld("soles").speed(5).height(0.3)
                            .path(-5.1, 3, -5.1, -3.5, -1.9, -3.5, -1.9, 3)
                            .path(1.9, 3, 1.9, -3.5, 5.1, -3.5, 5.1, 3))
                    .step(BenchStep.place("nozzles")
                            .slot(-3.5, -4.2, 0, stack(scrap)).slot(3.5, -4.2, 0, stack(scrap)))
                    .step(BenchStep.solder("collars").height(0.9)
                            .circle(-3.5, -4.2, 0.9).circle(3.5, -4.2, 0.9))
                    .step(BenchStep.wire("igniters").height(1.2)
                            .link(-3.5, -4.2, -3.5, 1.5, 0xC8693A).link(3.5, -4.2, 3.5, 1.5, 0xC8693A));
        }
        // Registered only after the switch has added the piece's steps.
        b.register();
    }

    // ---- quantum belt --------------------------------------------------------

    private static void belt() {
        // Slot positions for the band and buckle come from the belt kit's named parts, so these
        // names must match the kit.
        BenchKit k = CmKits.BELT;
        BenchStep band = BenchStep.place("band");
        k.slot(band, "strap"); k.slot(band, "plate_fr"); k.slot(band, "plate_fl");
        k.slot(band, "plate_br"); k.slot(band, "plate_bl");

        BenchStep buckle = BenchStep.place("buckle");
        k.slot(buckle, "buckle"); k.slot(buckle, "bar_r"); k.slot(buckle, "bar_l");
        k.slot(buckle, "fin_r"); k.slot(buckle, "fin_l");

        // Working heights derive from the kit parts' elevations.
        float plateTop = k.get("plate_fr").top(), finTop = k.get("fin_r").top(),
                buckleTop = k.get("buckle").top();

        // The lens step's height is the kit part's y0, its base, while the weld, screw and solder
        // heights below use part tops.
        BenchStep lens = BenchStep.insert("lens").height(k.get("lens").y0());
        k.seat(lens, "lens", 4.5, -4.5);

        // The cost reuses BeltBench's BELT kind with no extra wiring, so both share one ingredient
        // list.
        BenchSet.builder(BELT)
                .group("quantum")
                .icon(() -> stack(BeltRegistry.QUANTUM_BELT.get()))
                .benches(2)
                .cost((p, ctx) -> kindCost(BeltBench.Kind.BELT, 0))
                .available((p, host) -> BenchRecipes.learned(p, BenchRecipes.Recipe.QUANTUM_BELT))
                // Shown locked with a hint until learned.
                .showLocked((p, host) -> true)
                .lockHint("bench.melmelix.r269.locked.quantum")
                .gate((p, level, pos) -> legacyGate(level, pos))
                .finish((p, level, pos, session) -> {
                    // The story mark and the recipe tally need an online owner; the belt item is
                    // returned even when they are skipped.
                    ServerPlayer owner = who(p, level, session);
                    if (owner != null) {
                        QuantumStory.mark(owner, "qr.belt");
                        BenchRecipes.made(owner, BenchRecipes.Recipe.QUANTUM_BELT);
                    }
                    return stack(BeltRegistry.QUANTUM_BELT.get());
                })
                .step(band)
                .step(BenchStep.weld("plates").speed(5).height(plateTop)
                        .path(-13.3, -2.37, -10.7, -2.37).path(-5.3, -2.37, -2.7, -2.37)
                        .path(-13.3, 2.07, -9.8, 2.07).path(-6.2, 2.07, -2.7, 2.07))
                .step(buckle)
                .step(BenchStep.screw("fins").turns(3).height(finTop)
                        .at(-12.2, 3.69).at(-3.8, 3.69))
                .step(BenchStep.solder("modules").height(buckleTop)
                        .path(-9, -3.12, -7, -3.12, -7, -3.72, -9, -3.72, -9, -3.12))
                .step(lens)
                .register();
    }

    /** The cost of a belt-bench kind, plus optional copper wiring. */
    private static List<ItemStack> kindCost(BeltBench.Kind kind, int wiring) {
        // Pairs need[i] with counts[i] by index, so counts must be at least as long as need.
        // Example: for GAMMA with wiring 4, the kind's stacks come first and four copper wiring
        // follow.
        List<ItemStack> out = new ArrayList<>();
        Item[] need = kind.need();
        int[] counts = kind.counts();
        for (int i = 0; i < need.length; i++) out.add(stack(need[i], counts[i]));
        // Zero or negative wiring adds nothing; belt and discs pass 0.
        if (wiring > 0) out.add(stack(Workshop.COPPER_WIRING.get(), wiring));
        return out;
    }

    /** Open only on an idle bench with no belt-bench job running at it. */
    private static Component legacyGate(Level level, BlockPos pos) {
        MakeshiftWorkbenchBlockEntity be = bench(level, pos);
        // Passes when the makeshift bench is idle and, on a server level, no BeltBench job is
        // running at pos; on any other level only idleness is checked. A missing bench entity
        // counts as busy.
        if (be != null && be.legacyIdle()
                && (!(level instanceof ServerLevel server) || !BeltBench.hasJob(server, pos))) return null;
        return line("message.melmelix.workbench.busy");
    }

    // ---- disc sets ----------------------------------------------------------

    /** The four disc positions along the bench. */
    public static final float[] DISC_XS = {-13f, -9f, -5f, -1f};
    /**
     * Z coordinate of the disc row; each disc step places its work at z = 1.
     */
    public static final float DISC_Z = 1f;

    public static final int SH_DISH = 1, SH_SEAMS = 2, SH_GRIP = 3, SH_RIM = 4,
            SH_RED = 5, SH_WHITE = 6, SH_BLUE = 7, SH_STAR = 8;
    /** Shield paint colours. */
    public static final int PAINT_RED = 0xB3202A, PAINT_WHITE = 0xECECEC, PAINT_BLUE = 0x2A4FA8;

    /**
     * Stamp, cups and rims are filled in one loop so that entry i of each targets DISC_XS[i]. The
     * pour step's into calls follow the same order, so pour beat i belongs to disc i, which
     * discsOut relies on.
     */
    private static void discs() {
        BenchStep stamp = BenchStep.hammer("stamp").hits(2).rhythm(14).height(0.5).consumes(0);
        BenchStep cups = BenchStep.insert("cups").height(0.6);
        BenchStep rims = BenchStep.weld("rims").speed(4).height(0.6);
        for (int i = 0; i < 4; i++) {
            stamp.mark(DISC_XS[i], 1);
            // i % 2 alternates the cup's first x between -3 for even and -1.5 for odd positions,
            // both at z = -4.5.
            cups.seat(-3 + (i % 2) * 1.5, -4.5, DISC_XS[i], 1, stack(Items.GLASS_PANE));
            // A weld circle of radius 1.8 around each disc centre.
            rims.circle(DISC_XS[i], 1, 1.8);
        }

        // The cost comes from BeltBench's DISC kind; the icon shows four discs, one for each
        // position.
        BenchSet.builder(DISCS)
                .group("quantum")
                .icon(() -> stack(BeltRegistry.SUBATOMIC_DISC.get(), 4))
                .benches(2)
                .cost((p, ctx) -> kindCost(BeltBench.Kind.DISC, 0))
                .available((p, host) -> BenchRecipes.learned(p, BenchRecipes.Recipe.SUBATOMIC_DISC))
                .showLocked((p, host) -> true)
                .lockHint("bench.melmelix.r269.locked.quantum")
                .gate((p, level, pos) -> legacyGate(level, pos))
                // Only the pour step's beats spend vials.
                .onBeat((p, host, session, step, beat, variant, quality) -> {
                    // The pour step, the fifth step after lay, stamp, cups and rims.
                    return step == DISCS_POUR
                            ? pourBeat(p, host, session, variant, quality)
                            : null;
                })
                .finish((p, level, pos, session) -> {
                    // The recipe tally needs an online owner; the discs are handed out either way,
                    // above the bench when nobody is online.
                    ServerPlayer owner = who(p, level, session);
                    if (owner != null) BenchRecipes.made(owner, BenchRecipes.Recipe.SUBATOMIC_DISC);
                    // pourStep 4 with no placedStep means all four positions count, so unpoured
                    // ones come back as blank discs.
                    discsOut(owner, level, pos, session, 4, null);
                    return ItemStack.EMPTY; // the discs are handed out by discsOut
                })
                .step(BenchStep.place("lay")
                        .slot(-8, -4.5, 0, stack(titaniumIngot(), 3))
                        .slot(-3, -4.5, 0, stack(Items.GLASS_PANE, 2))
                        .slot(-13, -4.5, 0, stack(chip())))
                .step(stamp).step(cups).step(rims)
                .step(BenchStep.pour("particles").optional().band(0.85, 1.0).capacity(1.2)
                        .flow(35, 80, 0.45).height(0.8)
                        .source(0, stack(QuantumRegistry.P_PARTICLES_RED.get()), 0xFF3A3A)
                        .source(1, stack(QuantumRegistry.P_PARTICLES_BLUE.get()), 0x3A8CFF)
                        .into(DISC_XS[0], 1, 0.8).into(DISC_XS[1], 1, 0.8)
                        .into(DISC_XS[2], 1, 0.8).into(DISC_XS[3], 1, 0.8))
                .register();
    }

    private static void discsLoad() {
        BenchStep lay = BenchStep.place("discs");
        // Each of the four slots lies on a disc position and is paid with a subatomic disc.
        for (int i = 0; i < 4; i++) {
            lay.slot(DISC_XS[i], 1, 0, stack(BeltRegistry.SUBATOMIC_DISC.get()))
                    .pays(BeltRegistry.SUBATOMIC_DISC.get());
            // Only the first disc is required.
            if (i > 0) lay.optional();
        }
        // No cost is set because each slot pays for itself. The set is available only while the
        // player holds at least one subatomic disc.
        BenchSet.builder(DISCS_LOAD)
                .group("quantum")
                .icon(() -> stack(BeltRegistry.SHRINK_DISC.get()))
                .benches(2)
                .available((p, host) -> p.getInventory().countItem(BeltRegistry.SUBATOMIC_DISC.get()) > 0)
                .gate((p, level, pos) -> legacyGate(level, pos))
                .onBeat((p, host, session, step, beat, variant, quality) -> {
                    // Only step 1, the pour, is checked; beats of the lay step always pass.
                    if (step != 1) return null;
                    // Beat i pours into position i, so a pour onto a position left empty in step 0
                    // is refused before any vial is spent.
                    if (!session.placed(0, beat)) return line("message.melmelix.cm.discs.no_disc");
                    return pourBeat(p, host, session, variant, quality);
                })
                .finish((p, level, pos, session) -> {
                    // pourStep 1 with placedStep 0 counts only the placed positions. Example:
                    // discs at positions 0 and 1, with position 0 poured red, give one blank disc
                    // and one shrink disc.
                    discsOut(who(p, level, session), level, pos, session, 1, 0);
                    return ItemStack.EMPTY;
                })
                .step(lay)
                .step(BenchStep.pour("particles").optional().band(0.85, 1.0).capacity(1.2)
                        .flow(35, 80, 0.45).height(0.8)
                        .source(0, stack(QuantumRegistry.P_PARTICLES_RED.get()), 0xFF3A3A)
                        .source(1, stack(QuantumRegistry.P_PARTICLES_BLUE.get()), 0x3A8CFF)
                        .into(DISC_XS[0], 1, 0.8).into(DISC_XS[1], 1, 0.8)
                        .into(DISC_XS[2], 1, 0.8).into(DISC_XS[3], 1, 0.8))
                .register();
    }

    /**
     * One pour: take a vial (creative spends none) and give back an empty one,
     * then play the sound. Returns a refusal line or null.
     */
    private static Component pourBeat(ServerPlayer p, BenchHost host, CraftSession session, int variant, float quality) {
        // For a host that is not a makeshift bench, be and level are null, and the sounds below
        // are skipped.
        MakeshiftWorkbenchBlockEntity be = bench(host);
        ServerLevel level = be != null && be.getLevel() instanceof ServerLevel s ? s : null;
        ServerPlayer owner = who(p, level, session);
        // Variant 1 (BLUE) picks the blue vial; every other variant counts as red.
        net.minecraft.world.item.Item vial = variant == BLUE
                ? QuantumRegistry.P_PARTICLES_BLUE.get()
                : QuantumRegistry.P_PARTICLES_RED.get();
        // With no player at the bench and an offline owner, there is nobody to charge, and the
        // beat is refused with the colour's no-vial line.
        if (owner == null) {
            return line("message.melmelix.cm.discs.no_vial."
                    + (variant == BLUE ? "blue" : "red"));
        }
        // Creative players spend no vial and get no empty vial back.
        if (!owner.getAbilities().instabuild) {
            // A missing vial refuses the beat with the same colour-specific line.
            if (!takeOne(owner, vial)) {
                return line("message.melmelix.cm.discs.no_vial."
                        + (variant == BLUE ? "blue" : "red"));
            }
            // Return the empty vial.
            give(owner, level, be == null ? owner.blockPosition() : be.getBlockPos(),
                    stack(QuantumRegistry.EMPTY_VIAL.get()));
        }
        if (level != null && be != null) {
            BlockPos pos = be.getBlockPos();
            // A negative quality marks a spill. The vial has already been spent, and the beat is
            // still accepted because null is returned.
            if (quality < 0) {
                // Spilled pour.
                level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH,
                        SoundSource.BLOCKS, 0.6f, 1.6f);
                owner.displayClientMessage(Component.translatable(
                        "message.melmelix.cm.discs.spilled").withStyle(ChatFormatting.RED), true);
            } else {
                // Pitch 1.6 for blue and 0.6 for red, so the two colours sound different.
                level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.BLOCKS, 0.9f, variant == BLUE ? 1.6f : 0.6f);
            }
        }
        return null;
    }

    /** Removes exactly one of the item from the player's inventory. */
    private static boolean takeOne(ServerPlayer p, net.minecraft.world.item.Item item) {
        Inventory inv = p.getInventory();
        // Walks every inventory slot in index order and shrinks the first matching stack in place;
        // setChanged marks the inventory as changed. Returns false when no slot holds the item.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) {
                s.shrink(1);
                inv.setChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Hands out the discs by pour result: unpoured ones stay blank, red ones
     * shrink, blue ones grow. With {@code placedStep} set, only positions
     * placed in that step count.
     */
    private static void discsOut(ServerPlayer p, ServerLevel level, BlockPos pos,
                                 CraftSession session, int pourStep, Integer placedStep) {
        // Each position is counted by its pour in pourStep: beat not done means blank, variant
        // BLUE means grow, anything else means shrink. Example: positions 0 and 2 red, 3 blue and
        // 1 unpoured give 1 blank, 2 shrink and 1 grow.
        int empty = 0, red = 0, blue = 0;
        for (int i = 0; i < 4; i++) {
            // With placedStep set, a position that had no disc placed is skipped and gives nothing
            // back.
            if (placedStep != null && !session.placed(placedStep, i)) continue;
            if (!session.beatDone(pourStep, i)) empty++;
            else if (session.variant(pourStep, i) == BLUE) blue++;
            else red++;
        }
        // A zero count makes an empty stack, which give ignores.
        give(p, level, pos, stack(BeltRegistry.SUBATOMIC_DISC.get(), empty));
        give(p, level, pos, stack(BeltRegistry.SHRINK_DISC.get(), red));
        give(p, level, pos, stack(BeltRegistry.GROW_DISC.get(), blue));
        // The loaded story mark needs an online player and at least one poured disc.
        if (p != null && red + blue > 0) QuantumStory.mark(p, "qr.loaded");
        // The chime plays whenever a level is known, even if every disc came back blank.
        if (level != null) {
            level.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.BLOCKS, 0.6f, 1.8f);
        }
    }

    // ---- gamma unit -----------------------------------------------------------

    private static void gamma() {
        // Frame, bands and fittings slots come from named parts of the gamma kit.
        BenchKit k = CmKits.GAMMA;
        BenchStep frame = BenchStep.place("frame");
        k.slot(frame, "sleeve"); k.slot(frame, "flange_l"); k.slot(frame, "flange_r");

        BenchStep bands = BenchStep.place("bands");
        k.slot(bands, "band_a"); k.slot(bands, "band_b"); k.slot(bands, "hazard");

        // Working heights and positions derive from the kit parts.
        BenchKit.Part g = k.get("gauge");
        // top is the flange top, used by the fold hammer and the bolts; deck is the sleeve top,
        // used by the coil and the seal.
        float top = k.get("flange_l").top(), deck = k.get("sleeve").top();
        // fl and fr are the flanges' x positions and zc the sleeve's z. The hammer marks sit at zc
        // ± 1.4 and the bolts at zc ± 2.4 on each flange.
        float fl = k.get("flange_l").ax(), fr = k.get("flange_r").ax(),
                zc = k.get("sleeve").az();

        // The gauge part gives both the insert height, its base y0, and the centre the coil is
        // wrapped around.
        BenchStep gauge = BenchStep.insert("gauge").height(g.y0());
        k.seat(gauge, "gauge", 4.5, 0);
        BenchStep fittings = BenchStep.place("fittings");
        k.slot(fittings, "canister"); k.slot(fittings, "window");
        k.slot(fittings, "vents"); k.slot(fittings, "strap");

        // The cost is the GAMMA kind's needs plus four copper wiring.
        BenchSet.builder(GAMMA)
                .group("gamma")
                .icon(() -> stack(GammaMaterials.GAMMA_CONTAINMENT_UNIT_EMPTY.get()))
                .benches(2)
                .cost((p, ctx) -> kindCost(BeltBench.Kind.GAMMA, 4))
                .available((p, host) -> BenchRecipes.learned(p, BenchRecipes.Recipe.GAMMA_UNIT))
                .showLocked((p, host) -> true)
                .lockHint("bench.melmelix.r269.locked.gamma_unit")
                .gate((p, level, pos) -> legacyGate(level, pos))
                .finish((p, level, pos, session) -> {
                    // The recipe tally needs an online owner; the empty containment unit is
                    // returned regardless.
                    ServerPlayer owner = who(p, level, session);
                    if (owner != null) {
                        BenchRecipes.made(owner, BenchRecipes.Recipe.GAMMA_UNIT);
                    }
                    return stack(GammaMaterials.GAMMA_CONTAINMENT_UNIT_EMPTY.get());
                })
                .step(frame)
                .step(BenchStep.hammer("fold").hits(2).height(top)
                        .mark(fl, zc - 1.4).mark(fl, zc + 1.4).mark(fr, zc - 1.4).mark(fr, zc + 1.4))
                .step(bands)
                // The coil is centred on the gauge.
                .step(BenchStep.wrap("coil").around(g.ax(), g.az(), 1.85)
                        .turns(4).height(deck))
                .step(gauge)
                .step(fittings)
                .step(BenchStep.screw("bolts").turns(3).height(top)
                        .at(fl, zc - 2.4).at(fl, zc + 2.4)
                        .at(fr, zc - 2.4).at(fr, zc + 2.4))
                .step(BenchStep.solder("seal").height(deck + 0.17)
                        .path(fl + 0.7, zc + 2.2, fr - 0.7, zc + 2.2)
                        .path(g.ax() - 0.8, zc - 2.1, fr - 0.7, zc - 2.1))
                .register();
    }

    // ---- vibranium shield ----------------------------------------------------

    private static void shield() {
        // Centre of the shield on the bench.
        double sx = -7.7F, sz = -1.7F;

        // Eight wedges on radius 3.9 around the centre (-7.7, -1.7), at 22.5 + 45i degrees, each
        // turned 90 degrees further so it lies along the circle. For i = 0 this gives about
        // (-4.10, -0.21) with rotation 112.5.
        BenchStep lay = BenchStep.place("wedges");
        for (int i = 0; i < 8; i++) {
            double a = Math.toRadians(i * 45 + 22.5);
            lay.slot(sx + Math.cos(a) * 3.9, sz + Math.sin(a) * 3.9,
                    i * 45 + 112.5, stack(vibranium()));
        }
        // The plain shield sits at (3.5, -5), the same point the grip insert step starts from.
        lay.slot(3.5, -5, 0, stack(Items.SHIELD));

        BenchStep dish = BenchStep.hammer("dish").hits(1).rhythm(18).height(1.8).consumes(0).noTrace();
        // The marks spiral inwards: each one advances the angle by 135 degrees and shrinks the
        // radius by 0.55. They run from radius 5 at 0 degrees (i = 0) to 1.15 at 945 degrees, that
        // is 225 (i = 7).
        for (int i = 0; i < 8; i++) {
            double a = Math.toRadians(i * 135), r = 5 - i * 0.55;
            dish.mark(sx + Math.cos(a) * r, sz + Math.sin(a) * r);
        }

        BenchStep seams = BenchStep.weld("seams").speed(5).height(1.8).noTrace();
        // Four diameters of length 10.5 through the centre, at the same angles as the wedges, so
        // each seam passes through two opposite wedge positions.
        for (int i = 0; i < 4; i++) {
            double a = Math.toRadians(i * 45 + 22.5);
            seams.path(sx - Math.cos(a) * 5.25, sz - Math.sin(a) * 5.25,
                    sx + Math.cos(a) * 5.25, sz + Math.sin(a) * 5.25);
        }

        // Ring radii and heights for the paint bands.
        float[] r = CmKits.SHIELD_RING_R, y = CmKits.SHIELD_RING_Y;

        // The cost is eight vibranium ingots, one per wedge, plus the plain shield placed in step
        // 0. The paint steps index ring entries 0 to 3, so both CmKits arrays need at least four
        // entries. Red covers rings 0 and 2 at ring 2's height, white covers ring 1, blue ring 3,
        // and the star circle sits 0.15 above the blue. The rim hammer consumes step 3, the grip.
        BenchSet.builder(SHIELD)
                .group("gear")
                .icon(() -> stack(VibraniumShields.VIBRANIUM_SHIELD.get()))
                .benches(3)
                .look("cm:vibranium_shield")
                .cost((p, ctx) -> list(stack(vibranium(), 8), stack(Items.SHIELD)))
                .available((p, host) -> {
                    MakeshiftWorkbenchBlockEntity be = bench(host);
                    // Unlike the reactor, a host that is not a makeshift bench still shows the
                    // shield; only a waiting Mark 1 piece hides it.
                    return be == null || !be.cmSuitWaiting(p);
                })
                .gate((p, level, pos) -> {
                    Component alert = caveAlert(level, pos);
                    // The cave alert is checked first, then the shared idle and BeltBench job
                    // check.
                    return alert != null ? alert : legacyGate(level, pos);
                })
                .finish((p, level, pos, session) -> stack(VibraniumShields.VIBRANIUM_SHIELD.get()))
                .step(lay)
                .step(dish)
                .step(seams)
                .step(BenchStep.insert("grip").seat(3.5, -5, sx, sz, "piece:grip").height(1.24))
                .step(BenchStep.hammer("rim").consumes(3).hits(1).rhythm(14).height(0.9).noTrace()
                        .mark(sx + 5.55, sz).mark(sx, sz + 5.55)
                        .mark(sx - 5.55, sz).mark(sx, sz - 5.55))
                .step(BenchStep.solder("paint_red").tool(Tool.SPRAY).noTrace()
                        .height(y[2] + 0.15).circle(sx, sz, r[0]).tint(PAINT_RED)
                        .circle(sx, sz, r[2]).tint(PAINT_RED))
                .step(BenchStep.solder("paint_white").tool(Tool.SPRAY).noTrace()
                        .height(y[1] + 0.15).circle(sx, sz, r[1]).tint(PAINT_WHITE))
                .step(BenchStep.solder("paint_blue").tool(Tool.SPRAY).noTrace()
                        .height(y[3] + 0.15).circle(sx, sz, r[3]).tint(PAINT_BLUE))
                .step(BenchStep.solder("paint_star").tool(Tool.SPRAY).noTrace()
                        .height(y[3] + 0.30).circle(sx, sz, 0.75).tint(PAINT_WHITE))
                .register();
    }
}
