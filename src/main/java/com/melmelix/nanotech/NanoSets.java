/*
 * Defines the two bench build sets, the nano reactor and the nanite microscope, and the model
 * measurements they use. The static block lays named reactor parts out on the shared KIT.
 * register() then builds the steps, slots kit parts into them, and assembles each set with its
 * cost list, research gate, step order and finished item. register is meant for common setup, once
 * item holders can be resolved. The done flag turns any repeated call into a no-op.
 */
package com.melmelix.nanotech;

import com.melmelix.ironman.accelerator.AcceleratorRegistry;
import com.melmelix.ironman.bench.BenchSet;
import com.melmelix.ironman.bench.BenchStep;
import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.ironman.workshop.cm.BenchKit;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

import org.joml.Matrix4f;

/**
 * Bench build sets for the nano reactor and the nanite microscope. The
 * reactor's parts are laid out on a shared {@link BenchKit}.
 */
public final class NanoSets {
    /**
     * Holds only static state and is never instantiated.
     */
    private NanoSets() {}

    /** Build set ids. */
    public static final String REACTOR = "nano_reactor";
    /**
     * The same id names the microscope's build set, just as REACTOR names the reactor set and the
     * kit.
     */
    public static final String MICROSCOPE = "nanite_microscope";

    // ---- the model anatomy -----------------------------------------
    public static final int LIQUID_RGB = 0xB9C6D6;   // tint of the poured liquid
    /**
     * Each part's x is measured from this centre.
     */
    public static final float CX = -8f;              // centre x of the build
    /**
     * s() applies SCALE to a base length, for example s(0.85) = 0.425.
     */
    public static final float SCALE = 0.5f;
    private static float s(double km) { return (float) (km * SCALE); }
    // base measurements; the working values below are these halved
    public static final float B_PLATE_R = 5.5f, B_PLATE_TOP = 0.5f;
    public static final float B_WALL = 5.1f, B_WALL_TOP = 2.1f;
    public static final float B_RING = 3.45f, B_SOCKET = 2.6f, B_CORE_R = 2.2f;
    /**
     * The working values are the base values halved: PLATE_R 2.75, PLATE_TOP 0.25, WALL 2.55,
     * WALL_TOP 1.05, RING 1.725, SOCKET 1.3, CORE_R 1.1.
     */
    public static final float PLATE_R = B_PLATE_R * .5f, PLATE_TOP = B_PLATE_TOP * .5f;
    public static final float WALL = B_WALL * .5f, WALL_TOP = B_WALL_TOP * .5f;
    public static final float RING = B_RING * .5f;
    public static final float CUP = s(0.85);        // cup top face, where the pour lands
    public static final float SOCKET = B_SOCKET * .5f;
    public static final float CORE_R = B_CORE_R * .5f;

    /** Indices of the reactor build steps. */
    public static final int STEP_POUR = 3;
    /**
     * These must match the order of the .step calls in the reactor set (lay 0, electronics 1,
     * wireSeal 2, pour 3, seal 4, core 5); reordering the steps changes which step each index
     * names.
     */
    public static final int STEP_SEAL = 4;
    public static final int STEP_CORE = 5;

    // ---- the build kit ---------------------------------------------
    public static final BenchKit KIT = new BenchKit(REACTOR, 16, 16, new Matrix4f());
    static {
        // The housing is placed at y = PLATE_TOP, so it sits on the plate, and its height argument
        // WALL_TOP - PLATE_TOP = 0.8 puts its top at WALL_TOP.
        KIT.raw("plate", CX, 0f, 0f, PLATE_R, PLATE_TOP, PLATE_R);
        KIT.raw("housing", CX, PLATE_TOP, 0f, WALL, WALL_TOP - PLATE_TOP, WALL);
        // electronics on the ring: the chip in front, two coils on the
        // diagonals, one coil at the back
        KIT.raw("chip", CX, PLATE_TOP, -RING,
                s(0.9), s(0.5), s(0.55));
        // 0.7071 is about cos 45°, so RING * 0.7071 ≈ 1.22 puts each side coil on a diagonal at
        // radius RING, on the chip's side (negative z).
        KIT.raw("coil_l", CX - RING * 0.7071f,
                PLATE_TOP, -RING * 0.7071f,
                s(1.0), s(0.45), s(1.0));
        KIT.raw("coil_r", CX + RING * 0.7071f,
                PLATE_TOP, -RING * 0.7071f,
                s(1.0), s(0.45), s(1.0));
        // Placed at +RING on z, opposite the chip at -RING.
        KIT.raw("coil_far", CX, PLATE_TOP, RING,
                s(1.5), s(0.45), s(0.6));
        KIT.raw("core", CX, PLATE_TOP, 0f, CORE_R, s(0.95), CORE_R);
    }

    // ---- the steps (placement math lives in the kit, not here) ------

    private static boolean done;
    /**
     * synchronized together with done makes a second call return early, so the sets are never
     * registered twice.
     */
    public static synchronized void register() {
        if (done) return; done = true;
        var lay = BenchStep.place("lay");
        KIT.slot(lay, "plate");
        KIT.slot(lay, "housing");
        var electronics = BenchStep.place("electronics");
        KIT.slot(electronics, "chip");
        KIT.slot(electronics, "coil_l");
        KIT.slot(electronics, "coil_r");
        KIT.slot(electronics, "coil_far");
        // The core step sits at plate height; its seat values are passed straight to the kit.
        var core = BenchStep.insert("core").height(PLATE_TOP);
        KIT.seat(core, "core", 4.6, 0.0);

        // three leads from the chip to the coils
        var wireSeal = BenchStep.wire("leads")
                .link(CX - s(0.9), -RING, CX - RING * 0.7071, -RING * 0.7071, 0xC8693A)
                .link(CX + s(0.9), -RING, CX + RING * 0.7071, -RING * 0.7071, 0x4FA8E8)
                .link(CX - s(0.9), -RING + s(0.1), CX, s(2.45), 0xE8E4D8)
                .height(s(1.05));

        // Radius WALL - s(0.4) = 2.55 - 0.2 = 2.35, just inside the housing wall at 2.55, drawn at
        // the wall top.
        var seal = BenchStep.solder("seal")
                .circle(CX, 0f, WALL - s(0.4))            // ring just inside the housing wall
                .height(WALL_TOP);

        // pour the liquid into the two cups on either side of the core
        var pour = BenchStep.pour("charge")
                .into(CX - RING, 0f, CUP)
                .into(CX + RING, 0f, CUP)
                .source(0, of(NanoRegistry.NANO_LIQUID.get(), 1), LIQUID_RGB)
                .flow(1.5f * 20, 3.75f * 20, 0.5f)
                .height(s(1.0));

        // Steps run in .step call order, not declaration order, so wireSeal comes before pour even
        // though it is built first; the cost lambda builds a fresh list on each call.
        BenchSet.builder(REACTOR)
                .group("nanotech")
                .icon(() -> new ItemStack(NanoRegistry.NANO_REACTOR.get()))
                .benches(2)
                .cost((player, ctx) -> List.of(
                        of(titanium(), 2),
                        of(chip(), 1),
                        of(wiring(), 3),
                        of(NanoRegistry.NANO_LIQUID.get(), 2),
                        of(cleanCore(), 1)))
                // The reactor page opens with its own research node
                .available((player, host) -> NanoResearch.has(player, NanoResearch.REACTOR))
                .step(lay)
                .step(electronics)
                .step(wireSeal)
                .step(pour)
                .step(seal)
                .step(core)
                .finish((player, level, pos, session) -> new ItemStack(NanoRegistry.NANO_REACTOR.get()))
                .register();

        // ---- the NANITE MICROSCOPE ----
        var mWire = BenchStep.wire("lamp")
                .link(-6.2, -1.6, CX, 1.4, 0xC8693A)
                .link(-6.2, -1.2, -6.2, 1.6, 0xE8E4D8)
                .height(0.8);

        // Four screw positions are set for the microscope's frame.
        var fasten = BenchStep.screw("fasten")
                .at(-9.4, 2.2)
                .at(-6.6, 2.2)
                .at(CX, 0.4)
                .at(-9.8, -2.2)
                .turns(3)
                .height(0.9);

        // Each lens seat takes one amethyst shard.
        var optics = BenchStep.insert("lenses")
                .seat(3, 3, -9.8, 0.4, of(Items.AMETHYST_SHARD, 1))
                .seat(5, 3, -6.4, 0.0, of(Items.AMETHYST_SHARD, 1))
                .height(0.6);

        // Step order is frame, fasten, lenses, then the lamp wiring, even though mWire is declared
        // first.
        BenchSet.builder(MICROSCOPE)
                .group("nanotech")
                .icon(() -> new ItemStack(NanoRegistry.NANITE_MICROSCOPE_ITEM.get()))
                .benches(2)
                .cost((player, ctx) -> List.of(
                        of(Items.IRON_INGOT, 3),
                        of(Items.COPPER_INGOT, 1),
                        of(Items.AMETHYST_SHARD, 2),
                        of(Items.GLASS_PANE, 1),
                        of(chip(), 1)))
                .available((player, host) -> NanoResearch.has(player, NanoResearch.MICROSCOPE))
                .step(BenchStep.place("frame")
                        .slot(CX, 1.6, 0.0, of(Items.IRON_INGOT, 1))
                        .count(2)
                        .slot(CX, -0.8, 90.0, of(Items.IRON_INGOT, 1))
                        .slot(-9.9, -1.6, 60.0, of(Items.COPPER_INGOT, 1))
                        .slot(-6.2, 1.6, 0.0, of(Items.GLASS_PANE, 1))
                        .slot(-6.2, -1.6, 0.0, of(chip(), 1)))
                .step(fasten)
                .step(optics)
                .step(mWire)
                .finish((player, level, pos, session) -> new ItemStack(NanoRegistry.NANITE_MICROSCOPE_ITEM.get()))
                .register();
    }

    // ---- the shared build material -----------------------------------
    private static ItemStack of(ItemLike i, int n) { return new ItemStack(i, n); }
    /**
     * These helpers resolve deferred items at call time; they are called only inside register and
     * the cost lambdas, after registration, not during class loading.
     */
    private static Item titanium() {
        return LabComputerRegistry.TITANIUM_INGOT.get();
    }
    private static Item chip() {
        return LabComputerRegistry.ELECTRONIC_CHIP.get();
    }
    private static Item wiring() {
        return Workshop.COPPER_WIRING.get();
    }
    private static Item cleanCore() {
        return AcceleratorRegistry.CLEAN_CORE.get();
    }
}
