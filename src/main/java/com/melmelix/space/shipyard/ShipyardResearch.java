/*
 * Builds the SPACE section of the research tree through ResearchNodes: "flown" gates, design nodes
 * for each frame after T1, one node per module type and tier, one per weapon kind, and the
 * quantum-components node. init() runs once and also registers a login listener. That listener
 * calls migrate, which writes a per-player flag so it acts only once per player, and grants frame
 * designs whose previous frame the player has already flown. Node ids come from designId, moduleId
 * and weaponId, and the checks designKnown and canMake read the same ids, so the builders and the
 * checks must keep using these helpers.
 */
package com.melmelix.space.shipyard;

import com.melmelix.ironman.design.PlayerResearch;
import com.melmelix.ironman.design.SuitResearch;
import com.melmelix.ironman.research.ResearchNodes;
import com.melmelix.space.ship.ShipProgress;
import com.melmelix.space.ship.ShipTier;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The SPACE section of the research tree: frame designs, module tiers and
 * weapon kinds, plus a one-time login migration that grants frame designs
 * to players who have already flown the previous frame.
 */
public final class ShipyardResearch {
    private ShipyardResearch() {}

    /**
     * Base XP cost per module tier, indexed by tier 0–6; a tier-3 module costs 15, and a tier-3
     * jump drive costs 15 + 6 = 21. A tier outside 0–6 would throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] XP = {0, 3, 8, 15, 24, 35, 50};

    public static String designId(ShipTier frame) { return "space.design." + frame.id(); }
    /**
     * Produces "space.module.", then the type's id, then ".t" and the tier, so tier 4 ends in
     * ".t4".
     */
    public static String moduleId(ModuleType type, int tier) {
        return "space.module." + type.id() + ".t" + tier;
    }
    public static String weaponId(WeaponKind kind) { return "space.weapon." + kind.id(); }
    /** The gate id that opens once a ship of the given level has been flown. */
    public static String flownGate(int level) { return "ship_flown_" + level; }
    /** Research id of the quantum components node. */
    public static final String QUANTUM = "space.quantum_components";

    /**
     * Set under the class lock in init(), so concurrent or repeated calls build the tree only
     * once.
     */
    private static boolean done;

    /** Build the tree and hook login. Runs only once. */
    public static synchronized void init() {
        if (done) return;
        done = true;

        // One "flown" gate per tier that has a successor.
        for (ShipTier t : ShipTier.values()) {
            // A gate is made for each tier's predecessor and named after the predecessor's level,
            // so the last tier never gets one.
            if (t.previous() != null) {
                ShipTier prev = t.previous();
                ResearchNodes.gate(
                    flownGate(prev.level()),
                    p -> ShipProgress.flown(p, prev));
            }
        }

        // ── frame designs ──────────────────────────────────────────────────────
        int[] designXp = {0, 0, 10, 18, 28, 40, 55};
        // designXp is indexed by the frame's level; a level-3 frame costs 18 XP, and a level-6
        // frame costs 55.
        for (ShipTier t : ShipTier.values()) {
            if (t == ShipTier.T1) continue; // T1 is always known
            // Each design is gated on having flown the frame one level down; for example, level 4
            // waits on "ship_flown_3".
            ResearchNodes.Builder b = ResearchNodes.node(designId(t), ResearchNodes.Section.SPACE,
                    "space_designs", "melmelix:" + t.id())
                .xp(designXp[t.level()])
                .gate(flownGate(t.level() - 1));
            // The design right after T1 has no design prerequisite, because T1 is never a node.
            if (t.previous() != ShipTier.T1) b.requires(designId(t.previous()));
            // The top frame additionally needs tier-6 reactors and tier-6 plating.
            if (t == ShipTier.T6) {
                b.requires(moduleId(ModuleType.REACTOR, 6),
                         moduleId(ModuleType.PLATING, 6));
            }
            ResearchNodes.register(b);
        }

        // ── module tiers ────────────────────────────────────────────────────────
        for (ModuleType type : ModuleType.values()) {
            for (int tier = type.minTier(); tier <= type.maxTier(); tier++) {
                ResearchNodes.Builder b = ResearchNodes.node(
                        moduleId(type, tier), ResearchNodes.Section.SPACE,
                        "space_" + type.id(), "melmelix:ship_" + type.id())
                    .xp(XP[tier] + (type == ModuleType.JUMP_DRIVE ? 6 : 0));
                // A jump drive of tier n requires the reactor of tier n and either drive tier n−1
                // or, at tier 4, the quantum-components node.
                if (type == ModuleType.JUMP_DRIVE) {
                    // Jump drives need the matching reactor tier; tier 4 goes
                    // through quantum components instead of the previous drive.
                    String prereq;
                    if (tier == 4) {
                        prereq = QUANTUM;
                    } else {
                        prereq = moduleId(type, tier - 1);
                    }
                    b.requires(prereq, moduleId(ModuleType.REACTOR, tier));
                } else if (tier > type.minTier()) {
                    // Other types chain tier to tier; their lowest tier has no prerequisite.
                    b.requires(moduleId(type, tier - 1));
                }
                // Tier 6 of every module type also waits on having flown a level-5 ship.
                if (tier == 6) {
                    b.gate(flownGate(5));
                }
                ResearchNodes.register(b);
            }
        }

        // ── weapons ─────────────────────────────────────────────────────────────
        for (WeaponKind k : WeaponKind.values()) {
            ResearchNodes.Builder builder = ResearchNodes.node(
                    weaponId(k), ResearchNodes.Section.SPACE,
                    "space_weapon", "melmelix:ship_weapon");
            int i;
            // XP per kind: laser 2, mining 5, cannon 10, missile 14, turret 18. Every current
            // constant is listed, so default is not reached.
            switch (k) {
                case LASER -> i = 2;
                case MINING -> i = 5;
                case CANNON -> i = 10;
                case MISSILE -> i = 14;
                case TURRET -> i = 18;
                default -> throw new MatchException(null, null);
            };
            ResearchNodes.Builder b = builder.xp(i);
            // Laser needs nothing, mining needs weapon tier 1, cannon needs tier 2, and missile
            // and turret need tier 3.
            switch (k) {
                case MISSILE, TURRET -> b.requires(moduleId(ModuleType.WEAPON, 3));
                case CANNON -> b.requires(moduleId(ModuleType.WEAPON, 2));
                case MINING -> b.requires(moduleId(ModuleType.WEAPON, 1));
                default -> {} // laser: no prerequisite
            }
            ResearchNodes.register(b);
        }

        // Jump-drive tier 4 depends on this node, which costs 20 XP and requires the tier-4
        // reactor.
        ResearchNodes.register(ResearchNodes.node(QUANTUM, ResearchNodes.Section.SPACE,
                "space_jump_drive", "melmelix:quantum_component")
            .xp(20).requires(moduleId(ModuleType.REACTOR, 4)));

        NeoForge.EVENT_BUS.addListener(ShipyardResearch::onLogin);
    }

    /** The SPACE-section nodes. */
    public static List<ResearchNodes.Node> nodes() {
        return ResearchNodes.section(ResearchNodes.Section.SPACE);
    }

    // ── the gates ──────────────────────────────────────────────────────────────

    public static boolean designKnown(ServerPlayer p, ShipTier frame) {
        // T1 and creative players bypass research; any other frame needs its design node.
        return frame == ShipTier.T1
            || p.getAbilities().instabuild
            || ResearchNodes.has(p, designId(frame));
    }

    /**
     * Works on a research value alone, so there is no creative-mode check.
     */
    public static boolean designKnown(PlayerResearch r, ShipTier frame) {
        return frame == ShipTier.T1 || ResearchNodes.has(r, designId(frame));
    }

    /**
     * Can the player make {@code m}? Creative players always can; otherwise the
     * module tier must be researched, and weapons additionally need their kind.
     */
    public static boolean canMake(ServerPlayer p, ShipModule m) {
        // The module tier must be researched; a weapon must also have its kind researched, so a
        // tier-2 cannon needs both the weapon tier-2 node and the cannon node.
        if (p.getAbilities().instabuild) return true;
        if (!ResearchNodes.has(p, moduleId(m.type(), m.tier()))) return false;
        return m.type() != ModuleType.WEAPON || ResearchNodes.has(p, weaponId(m.kind()));
    }

    // ── the login migration ────────────────────────────────────────────────────

    private static final String MIGRATED = "melmelix_r252_designs";

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) migrate(p);
    }

    public static void migrate(ServerPlayer p) {
        CompoundTag data = p.getPersistentData();
        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        CompoundTag persisted = data.getCompound("PlayerPersisted");
        // The flag is written before any grant, so a player is migrated once even if no design is
        // granted.
        if (persisted.getBoolean(MIGRATED)) return;
        persisted.putBoolean(MIGRATED, true);

        // Grant each design (except T6) whose previous frame was already flown.
        PlayerResearch r = SuitResearch.of(p);
        // next starts as r and is replaced by each withTier result. Comparing identity afterwards
        // shows whether anything was granted.
        PlayerResearch next = r;
        List<String> gained = new ArrayList<>();
        for (ShipTier t : ShipTier.values()) {
            // Skips T1 and the top frame, and skips designs already held at tier 1 or higher, so
            // repeated grants never happen.
            if (t != ShipTier.T1 && t != ShipTier.T6 && ShipProgress.flown(p, t.previous())
                    && next.tier(designId(t)) < 1) {
                next = next.withTier(designId(t), 1);
                gained.add(designId(t));
            }
        }
        // Saves and logs only when at least one design was added.
        if (next != r) {
            SuitResearch.set(p.server, p.getUUID(), next);
            LogUtils.getLogger()
                .info("[MelmeLix] R252 shipyard: {} kept designs {}", p.getGameProfile().getName(), gained);
        }
    }

}
