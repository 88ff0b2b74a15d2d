/*
 * Declares the shipyard's bench assembly sets and offers them to players per module and tier.
 * Common setup runs init once; it registers one set for each non-weapon module type, one for each
 * weapon kind, and one for the quantum component, then registers offer with the bench catalog.
 * Each module set is tier-agnostic. Its cost and finished item are rebuilt from the context tag
 * that ctx writes and module reads back. offer creates one catalog entry per type, tier and weapon
 * kind that the player can make. It links each entry to its set through setOf and carries the
 * exact module in the context tag.
 */
package com.melmelix.space.shipyard;

import com.melmelix.ironman.bench.BenchCatalog;
import com.melmelix.ironman.bench.BenchHost;
import com.melmelix.ironman.bench.BenchSet;
import com.melmelix.ironman.bench.BenchStep;
import com.melmelix.ironman.research.ResearchNodes;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * The shipyard's assembly sets, declared against the shared {@link BenchSet}
 * parts: one set per module type, one per weapon kind, and one for the
 * quantum component. The sets are offered on benches whose kind has bit 0x10.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class ModuleSets {

    /** Set id of the quantum component assembly. */
    public static final String QUANTUM = "sy:quantum";

    /**
     * Guards init so that a repeated call returns before registering any set or catalog hook a
     * second time. It is read and written only inside the synchronized init.
     */
    private static boolean done;

    /**
     * Only static members; never instantiated.
     */
    private ModuleSets() {
    }

    /** The set id a module is built with: weapons by their kind, the rest by type. */
    public static String setOf(ShipModule m) {
        // The result must match an id registered in init. Non-weapon ids are trimmed:
        // "hull_plating" becomes "sy:plating", "cargo_pod" becomes "sy:cargo", and "engine" stays
        // "sy:engine". Weapons ignore their type id and use the kind's id, so every weapon kind
        // maps to its own set.
        return m.type() == ModuleType.WEAPON ? "sy:" + m.kind().id()
                : "sy:" + m.type().id().replace("hull_", "").replace("_pod", "");
    }

    /**
     * Registered on the mod event bus through the class-level EventBusSubscriber annotation.
     */
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // Hands init to the setup event's work queue instead of running it inside the handler
        // itself.
        event.enqueueWork(ModuleSets::init);
    }

    /** The module an assembly's context blob carries. */
    static CompoundTag ctx(ShipModule m) {
        // Module identity is stored as ordinals, so reordering the ModuleType or WeaponKind
        // constants changes how existing tags decode.
        CompoundTag t = new CompoundTag();
        t.putInt("type", m.type().ordinal());
        t.putInt("tier", m.tier());
        // The kind is written for every type, including non-weapons, which offer builds with LASER
        // as a placeholder.
        t.putInt("kind", m.kind().ordinal());
        return t;
    }

    /** The module a context blob names. */
    static ShipModule module(CompoundTag ctx) {
        // Reverses ctx. A missing key reads as 0, and an out-of-range type ordinal falls back to
        // ENGINE through byOrdinal. An empty tag therefore decodes to an engine with tier 0.
        return new ShipModule(ModuleType.byOrdinal(ctx.getInt("type")),
                ctx.getInt("tier"), WeaponKind.byOrdinal(ctx.getInt("kind")));
    }

    // ---- Step helpers ----

    /** A step placing the given pieces at their slots, at a height. */
    private static BenchStep place(String name, double height, String... pieces) {
        // Every listed piece becomes one slot on the same step, at the piece's own placement X/Z
        // and a fixed Y of 0.
        BenchStep s = BenchStep.place(name).height(height);
        for (String p : pieces) {
            ModulePieces.Piece pc = ModulePieces.get(p);
            // The "piece:" prefix plus the piece name is the slot's key, so two pieces in one step
            // must have distinct names.
            s.slot(pc.placeX(), pc.placeZ(), 0, "piece:" + p);
        }
        // The returned step can still be chained further before it is passed to a set's step
        // method.
        return s;
    }

    /** A step seating one piece at its own working height. */
    private static BenchStep insert(String name, double height, String piece) {
        // The seat target comes from the piece's placement coordinates, so the inserted part lands
        // where place would have put it.
        ModulePieces.Piece pc = ModulePieces.get(piece);
        return BenchStep.insert(name).height(height).seat(6, -6, pc.placeX(), pc.placeZ(),
                "piece:" + piece);
    }

    /** Looks up an item by id, falling back to a glass bottle when it is missing. */
    private static ItemStack item(String id) {
        // A missing registry id resolves to air, which the next line replaces. An id without valid
        // resource location syntax makes parse throw instead.
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        // Substitutes a glass bottle so that a pour source never holds an empty air stack.
        return new ItemStack(item == Items.AIR ? Items.GLASS_BOTTLE : item);
    }

    /** Shared builder for a module set; cost and result come from the module in the context tag. */
    private static BenchSet.Builder set(String id, ModuleType type, WeaponKind kind) {
        // Picks the icon module. A non-weapon uses its type's lowest tier, so a jump drive shows
        // tier 4 and the others show tier 1. A weapon uses the given kind at tier 1.
        ShipModule icon = kind == null ? ShipModule.of(type, type.minTier()) : ShipModule.weapon(kind, 1);
        // Cost and result read the module back from the session context rather than capturing it.
        // This lets one registered set build every tier, with the tier supplied by the context tag
        // that offer attaches. Availability needs bit 0x10 in the bench kind, the same test offer
        // applies.
        return BenchSet.builder(id).group("shipyard").benches(16).unlisted()
                .look(id).icon(icon::stack)
                .cost((p, ctx) -> ModuleCosts.stacks(ModuleCosts.bill(module(ctx))))
                .available((p, host) -> (host.benchKind() & 0x10) != 0)
                .finish((p, level, pos, session) -> module(session.ctx()).stack());
    }

    /**
     * Synchronized with the done flag, so concurrent or repeated calls register everything exactly
     * once. Each builder chain lists its steps in assembly order and ends with register.
     */
    public static synchronized void init() {
        if (done) {
            return;
        }
        // Set before any registration. A failure partway through init therefore leaves later sets
        // unregistered, and a retry will not resume.
        done = true;
        // Colour values passed to the wire links below. Cyan is used for the shield and jump drive
        // feeds.
        final int amber = 0xC8693A;
        final int blue = 0x3A6EC8;
        final int cyan = 0x5AD8FF;

        // ---- Engine ----
        set("sy:engine", ModuleType.ENGINE, null)
                .step(place("frame", 0, "eng_casing", "eng_bell"))
                .step(BenchStep.weld("seam").height(5.1).speed(4)
                        .path(-2.8, 3, 2.8, 3))
                .step(place("fins", 0, "eng_fin_l", "eng_fin_r"))
                .step(BenchStep.screw("mounts").height(3.8).turns(3)
                        .at(-3.9, -2.5).at(-3.9, 1.5).at(3.9, -2.5).at(3.9, 1.5))
                .step(BenchStep.wrap("coil").height(5.3).turns(4)
                        .around(0, -0.5, 2.2))
                .step(insert("injector", 5.3, "eng_injector"))
                .step(BenchStep.wire("igniters").height(5.3)
                        .link(-1.2, -0.5, -2.2, 2.6, amber).link(1.2, -0.5, 2.2, 2.6, blue))
                .register();

        // ---- Reactor ----
        set("sy:reactor", ModuleType.REACTOR, null)
                .step(place("housing", 0, "rx_housing"))
                .step(place("torus", 3, "rx_ring"))
                .step(BenchStep.solder("torus_joints").height(4.4).circle(0, 0, 2.5))
                .step(BenchStep.pour("coolant").height(3).into(0, 0, 1.6)
                        .source(0, new ItemStack(Items.BLUE_ICE), 0x6FD8FF))
                // The core drops in after the pour
                .step(insert("core", 3, "rx_core"))
                .step(place("cap", 4.4, "rx_cap"))
                .step(BenchStep.screw("bolts").height(5.2).turns(3)
                        .at(-2.8, -2.8).at(2.8, -2.8).at(-2.8, 2.8).at(2.8, 2.8))
                .register();

        // ---- Plating ----
        set("sy:plating", ModuleType.PLATING, null)
                .step(place("ribs", 0, "pl_ribs"))
                .step(place("sheets", 1, "pl_sheet_a", "pl_sheet_b"))
                .step(BenchStep.hammer("true").height(2.2).hits(2)
                        .mark(-2.5, -3).mark(2.5, -3).mark(-2.5, 3).mark(2.5, 3).mark(0, 0))
                .step(BenchStep.weld("seam").height(2.2).speed(5)
                        .path(0, -4.8, 0, 4.8))
                .step(BenchStep.screw("rivets").height(2.2).turns(2)
                        .at(-4, -4.4).at(4, -4.4).at(-4, 4.4).at(4, 4.4))
                .register();

        // ---- Shield ----
        set("sy:shield", ModuleType.SHIELD, null)
                .step(place("base", 0, "sh_base"))
                .step(BenchStep.wrap("field_coil").height(3).turns(5)
                        .around(0, 0, 2.6))
                .step(place("emitter", 3, "sh_emitter"))
                .step(BenchStep.wire("feeds").height(4)
                        .link(-4, 0, -1, -3, cyan).link(4, 0, 1, 3, cyan))
                // The crystal is seated after the feeds are wired
                .step(insert("crystal", 5.6, "sh_crystal"))
                .step(BenchStep.solder("seat").height(5.7).circle(0, 0, 1.4))
                .register();

        // ---- Cargo pod ----
        set("sy:cargo", ModuleType.CARGO, null)
                .step(place("frame", 0, "cg_frame"))
                .step(place("panels", 1, "cg_panel_l", "cg_panel_r"))
                .step(BenchStep.weld("edges").height(6).speed(5)
                        .path(-4.5, -3.5, -4.5, 3.5).path(4.5, -3.5, 4.5, 3.5))
                .step(place("lid", 6, "cg_lid"))
                .step(BenchStep.screw("latches").height(7).turns(2)
                        .at(-4, 0).at(4, 0).at(0, -3.4).at(0, 3.4))
                .register();

        // ---- Jump drive ----
        set("sy:jump_drive", ModuleType.JUMP_DRIVE, null)
                .step(place("cradle", 0, "jd_cradle"))
                .step(place("rings", 1.5, "jd_ring_a", "jd_ring_b"))
                .step(BenchStep.wrap("field_coil").height(1.5).turns(6).around(0, 0, 2.6))
                .step(BenchStep.wire("taps").height(4)
                        .link(-4.2, 0, -1.8, 2.5, cyan).link(4.2, 0, 1.8, -2.5, cyan))
                .step(BenchStep.pour("quantum_fluid").height(1.5).into(0, 0, 1.4)
                        .source(0, item("melmelix:quantum_filament"), QUANTUM_GLASS))
                // The heart is seated at the pour's height
                .step(insert("heart", 1.5, "jd_heart"))
                .step(BenchStep.solder("ring_seams").height(7.6)
                        .path(-1.8, -2.8, -1.8, 2.8).path(1.8, -2.8, 1.8, 2.8))
                .register();

        // ---- Weapons: one set per kind ----
        set("sy:laser", ModuleType.WEAPON, WeaponKind.LASER)
                .step(place("body", 0, "lz_body", "lz_barrel"))
                .step(BenchStep.weld("barrel").height(2.5).speed(4)
                        .path(-1.3, 1, 1.3, 1))
                .step(BenchStep.wire("cells").height(3.4)
                        .link(-2, -4, -0.5, 0.5, amber).link(2, -4, 0.5, 0.5, blue))
                .step(insert("lens", 3.4, "lz_lens"))
                .step(BenchStep.screw("covers").height(3.4).turns(2)
                        .at(-2, -4.5).at(2, -4.5))
                .register();

        set("sy:cannon", ModuleType.WEAPON, WeaponKind.CANNON)
                .step(place("breech", 0, "cn_breech", "cn_barrel"))
                .step(BenchStep.hammer("bore").height(3.4).hits(3)
                        .mark(0, 1).mark(0, 4))
                .step(place("shroud", 0, "cn_shroud"))
                .step(BenchStep.weld("collar").height(4.2).speed(4)
                        .path(-2.4, -0.5, 2.4, -0.5))
                .step(BenchStep.screw("bolts").height(4.2).turns(3)
                        .at(-2, 1.5).at(2, 1.5))
                .register();

        set("sy:missile", ModuleType.WEAPON, WeaponKind.MISSILE)
                .step(place("pod", 0, "ms_pod"))
                .step(place("tubes", 0, "ms_tubes"))
                .step(BenchStep.wire("fuses").height(5)
                        .link(-1.6, -3.5, 0, -4.6, amber).link(1.6, -3.5, 0, -4.6, amber))
                .step(insert("seeker", 0, "ms_seeker"))
                .step(BenchStep.screw("rack").height(5).turns(2)
                        .at(-3.5, -3.5).at(3.5, -3.5).at(-3.5, 3.5).at(3.5, 3.5))
                .register();

        set("sy:turret", ModuleType.WEAPON, WeaponKind.TURRET)
                .step(place("base", 0, "tr_base"))
                .step(place("turntable", 2, "tr_ring"))
                .step(BenchStep.screw("bearing").height(2).turns(3)
                        .at(-4, 0).at(4, 0).at(0, -4).at(0, 4))
                .step(place("guns", 5, "tr_guns"))
                .step(BenchStep.wire("feeds").height(5)
                        .link(-3, -3, -1.9, 0.5, amber).link(3, -3, 1.9, 0.5, blue))
                .step(BenchStep.solder("mantlet").height(6.9).circle(0, 1, 1))
                .register();

        set("sy:mining", ModuleType.WEAPON, WeaponKind.MINING)
                .step(place("body", 0, "mn_body", "mn_emitter"))
                .step(BenchStep.wrap("lasing_coil").height(3.5).turns(4)
                        .around(0, -2, 2))
                .step(insert("focus", 3.5, "mn_focus"))
                .step(BenchStep.wire("leads").height(3.5)
                        .link(-2.5, -4.5, -1.2, 1.5, amber).link(2.5, -4.5, 1.2, 1.5, blue))
                .register();

        // ---- Quantum component ----
        BenchSet.builder(QUANTUM).group("shipyard").benches(16).unlisted()
                .icon(() -> new ItemStack(ShipyardRegistry.QUANTUM_COMPONENT.get()))
                .cost((p, ctx) -> ModuleCosts.stacks(ModuleCosts.quantum()))
                .available((p, host) -> (host.benchKind() & 0x10) != 0)
                .finish((p, level, pos, session) -> new ItemStack(ShipyardRegistry.QUANTUM_COMPONENT.get()))
                .step(place("cage", 0, "qc_cage"))
                .step(BenchStep.pour("filament").height(1).into(0, 0, 1.6)
                        .source(0, item("melmelix:quantum_filament"), QUANTUM_GLASS))
                // The cell closes only once the filament is in
                .step(insert("cell", 1, "qc_cell"))
                .step(BenchStep.wrap("lattice").height(4).turns(6).around(0, 0, 2))
                .step(BenchStep.solder("seals").height(6.9).circle(0, 0, 1.8))
                .register();

        // Registered after all sets so that catalog entries only ever name sets that already
        // exist. The done guard keeps this hook from being added twice.
        BenchCatalog.register(ModuleSets::offer);
    }

    /**
     * A compile-time constant, so init can use it despite being declared below. It is the tint of
     * the quantum filament pour source in both the jump drive set and the quantum set.
     */
    private static final int QUANTUM_GLASS = 0xB06CFF;

    /**
     * Called by the bench catalog to fill out with entries for this player and bench.
     */
    private static void offer(ServerPlayer p, BenchHost host, List<BenchCatalog.Entry> out) {
        // Only benches whose kind has bit 0x10 receive any shipyard entries, matching each set's
        // availability check.
        if ((host.benchKind() & 0x10) == 0) {
            return;
        }
        // Every tier of every type (and every weapon kind) the player can make.
        for (ModuleType type : ModuleType.values()) {
            // Non-weapon types loop over a single placeholder kind, so their tier loop runs once.
            // The kind never affects their key, group or title.
            List<WeaponKind> kinds = type == ModuleType.WEAPON ? List.of(WeaponKind.values())
                    : List.of(WeaponKind.LASER);
            for (WeaponKind k : kinds) {
                // Runs minTier to maxTier inclusive. For example, WEAPON gives tiers 1 to 5 for
                // each kind, and JUMP_DRIVE gives only 4 to 6.
                for (int tier = type.minTier(); tier <= type.maxTier(); tier++) {
                    ShipModule m = new ShipModule(type, tier, k);
                    // Modules the research check rejects produce no entry at all, rather than a
                    // locked one.
                    if (!ShipyardResearch.canMake(p, m)) {
                        continue;
                    }
                    // A unique entry key. For example, ENGINE tier 3 gives "sy:engine:3". A weapon
                    // adds its kind id after the tier, so kinds at the same tier do not collide.
                    String key = "sy:" + type.lower() + ":" + tier
                            + (type == ModuleType.WEAPON ? ":" + k.id() : "");
                    // Groups entries per weapon kind or per type id. Plating therefore groups
                    // under "shipyard_hull_plating", even though its set id is "sy:plating".
                    String group = type == ModuleType.WEAPON
                            ? "shipyard_" + k.id() : "shipyard_" + type.id();
                    String title = type == ModuleType.WEAPON
                            ? "bench.melmelix.sy.weapon." + k.id()
                            : "bench.melmelix.sy." + type.id();
                    // setOf(m) links the entry to the registered set, and ctx(m) carries the type,
                    // tier and kind that the set's cost and finish decode. The entry is subtitled
                    // with the tier's roman numeral and shows the module's own stack.
                    out.add(BenchCatalog.entry(p, setOf(m), key, ctx(m), group,
                            null, title, ShipModule.roman(tier), null, m.stack(), 0));
                }
            }
        }
        // The quantum component: creative players or the research node.
        if (p.getAbilities().instabuild || ResearchNodes.has(p, "space.quantum_components")) {
            // The quantum set's cost and result ignore the context, so an empty tag is enough. The
            // set id doubles as the entry key.
            out.add(BenchCatalog.entry(p, QUANTUM, QUANTUM, new CompoundTag(),
                    "shipyard_quantum", null, null, null, null, null, 0));
        }
    }
}
