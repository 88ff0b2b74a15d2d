package com.melmelix.quest;

import com.melmelix.gauntlet.GemType;
import com.melmelix.reset.OldUniverse;
import com.melmelix.stones.StoneClaims;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.StoneTracker;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.Worthiness;
import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * The world's milestones: which major artifacts were obtained and in what order,
 * which of their bosses are down, and the cap on worth that follows from them.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Milestones {

    // ---- The major artifacts ------------------------------------------------

    /** Fallback starting cap; the live one comes from {@link #startCap}. */
    @Deprecated public static final int START_CAP = 2000;

    /** The starting cap, read from the worth tuning. */
    public static int startCap(MinecraftServer server) { return Gate.START_CAP.get(server); }

    /**
     * Declaration order is load-bearing: ordinals give bit(), previous(), the rescale table index
     * and the backfill order, so reordering changes stored meaning.
     */
    public enum Artifact {
        //                 cap        worth
        TESSERACT (2000,  0),
        ORB       (3000,  0),
        AETHER    (5000,  3000),
        EYE       (7500,  5000),
        MIND      (10000, 7500),
        SOUL      (10000, 10000);

        /** Fallback baseline cap. The live value comes from the tuning. */
        @Deprecated public final int cap;
        /** Fallback baseline worth. */
        @Deprecated public final int worth;
        Artifact(int cap, int worth) { this.cap = cap; this.worth = worth; }

        /** The live cap from earning or defeating this artifact: the larger of this
         * artifact's own gate and the next one's, never past the maximum. */
        public int cap(MinecraftServer server) {
            // Mind and Soul have no own gate and use MAX, so their cap depends on the next gate
            // and the maximum.
            Gate own = switch (this) {
                case TESSERACT -> Gate.CAP_TESSERACT;
                case ORB -> Gate.CAP_ORB;
                case AETHER -> Gate.CAP_AETHER;
                case EYE -> Gate.CAP_EYE;
                default -> Gate.MAX;
            };
            // Tesseract and Orb share Aether as their next gate; Mind looks ahead to Mind's own
            // gate, and Soul to Soul's.
            Gate next = switch (this) {
                case TESSERACT, ORB -> Gate.AETHER;
                case AETHER -> Gate.EYE;
                case EYE -> Gate.MIND;
                default -> Gate.SOUL;
            };
            // For example, an own gate of 3000 and a next gate of 5000 give 5000, unless
            // Worthiness.max is lower.
            return Math.min(Worthiness.max(server),
                    Math.max(own.get(server), next.get(server)));
        }

        /** The live worth of earning this artifact. */
        public int worth(MinecraftServer server) {
            // Tesseract and Orb earn no worth; the others read the same gate that serves as the
            // previous artifact's next gate.
            return switch (this) {
                case TESSERACT, ORB -> 0;
                case AETHER -> Gate.AETHER.get(server);
                case EYE -> Gate.EYE.get(server);
                case MIND -> Gate.MIND.get(server);
                case SOUL -> Gate.SOUL.get(server);
            };
        }

        /** Stable key used to persist this artifact on the world. */
        public String id() { return name().toLowerCase(Locale.ROOT); }

        /** A one-bit mask for this artifact. */
        public int bit() { return 1 << ordinal(); }

        /** The artifact before this one, or {@code null} for the first. */
        public Artifact previous() {
            // Tesseract has ordinal 0, so it is the only artifact with no previous one.
            return ordinal() == 0 ? null : values()[ordinal() - 1];
        }
    }

    private Milestones() { }

    // ---- Persistent flags on the world --------------------------------------

    private static ArtifactRegistry reg(MinecraftServer s) { return ArtifactRegistry.get(s.overworld()); }

    /**
     * Counters are stored in the entry's claimedChunk field; a missing entry or Long.MIN_VALUE
     * reads as 0, and the long is cast down to int.
     */
    private static int num(ArtifactRegistry r, String key) {
        ArtifactRegistry.Entry e = r.find(key);
        return e == null || e.claimedChunk == Long.MIN_VALUE ? 0 : (int) e.claimedChunk;
    }
    /**
     * The write locks on the registry and marks it dirty so the value is saved with the world.
     */
    private static void setNum(ArtifactRegistry r, String key, int v) {
        synchronized (r) { r.entry(key).claimedChunk = v; r.setDirty(); }
    }

    /** One-time flag: this world's saved milestone state has been checked. */
    private static final String CHECKED = "ms_checked";
    /** The highest cap reached so far. */
    private static final String CAP = "ms_cap";
    /** Counter for stamping each obtained artifact's place in the order. */
    private static final String SEQ = "ms_seq";
    /** Flag: the stored cap is on the /10000 scale. */
    private static final String CAP_SCALED = "ms_cap_x10000";
    /** Flag: the stored cap has been rescaled onto the stages. */
    private static final String CAP_STAGED = "ms_cap_stages";

    /**
     * Holds the gauntlet's order stamp and its maker's name, next to the artifact keys.
     */
    private static final String GOT_GAUNTLET = "ms_got_gauntlet";

    /** {@code true} once the artifact has been recorded as obtained. */
    public static boolean obtained(MinecraftServer s, Artifact a) {
        // Backfill runs first, so a world from before milestones reports its rebuilt state.
        legacy(s);
        return num(reg(s), "ms_got_" + a.id()) > 0;
    }

    /** The order the artifact was obtained; a higher number is later.
     *  {@code 0} if not yet obtained. */
    public static int order(MinecraftServer s, Artifact a) {
        legacy(s);
        return num(reg(s), "ms_got_" + a.id());
    }

    /** {@code true} once the artifact's boss has been slain, recorded or read
     *  from the boss's own flag. */
    public static boolean bossDown(MinecraftServer s, Artifact a) {
        ArtifactRegistry r = reg(s);
        // A recorded flag wins. Without one, only Tesseract, Orb and Aether have a live boss flag;
        // Eye, Mind and Soul count only once recorded.
        if (r.isPlaced("ms_down_" + a.id())) return true;
        boolean live = switch (a) {
            case TESSERACT -> com.melmelix.hydra.TesseractCave.defeated(s);
            case ORB -> r.isPlaced("ronan_done");
            case AETHER -> r.isPlaced("malekith_defeated");
            default -> false; // no live read for these
        };
        return live;
    }

    /** Marks the artifact's boss as slain and raises the cap to the artifact's cap. */
    public static void bossDefeated(MinecraftServer s, Artifact a) {
        legacy(s);
        ArtifactRegistry r = reg(s);
        // The flag is placed only once, but raiseCap runs on every call; it never lowers the cap.
        if (!r.isPlaced("ms_down_" + a.id())) {
            r.placed("ms_down_" + a.id(), s.overworld().dimension(),
                    net.minecraft.core.BlockPos.ZERO);
        }
        raiseCap(s, a.cap(s));
    }

    /** The artifact whose boss the given key names, or {@code null}. */
    public static Artifact forBoss(String bossEvent) {
        // Two keys map to the Orb. No key maps to the Tesseract, and unknown keys give null.
        return switch (bossEvent) {
            case "celestial", "ronan" -> Artifact.ORB;
            case "malekith" -> Artifact.AETHER;
            case "ancient_one" -> Artifact.EYE;
            case "wanda" -> Artifact.MIND;
            case "soul_stone" -> Artifact.SOUL;
            default -> null;
        };
    }

    /** The major artifact an item is, or {@code null} for anything else,
     *  including items from an old universe. */
    public static Artifact of(ItemStack stack) {
        // Empty stacks and old-universe items are rejected before any item check, so they never
        // count as an artifact.
        if (stack.isEmpty() || OldUniverse.is(stack)) return null;
        if (stack.is(com.melmelix.registry.ModItems.TESSERACT.get())) return Artifact.TESSERACT;
        if (stack.is(com.melmelix.registry.ModItems.ORB.get())) return Artifact.ORB;
        if (stack.is(com.melmelix.registry.ModItems.AETHER.get())) return Artifact.AETHER;
        if (stack.is(com.melmelix.registry.ModItems.EYE_OF_AGAMOTTO.get())) return Artifact.EYE;
        if (stack.is(com.melmelix.registry.ModItems.MIND_STONE.get())) return Artifact.MIND;
        if (stack.is(com.melmelix.registry.ModItems.SOUL_STONE.get())) return Artifact.SOUL;
        return null;
    }

    /**
     * A player carrying an item: notes it for gains, and treats a major artifact
     * as picked up. Creative and spectator players don't count.
     */
    public static void carried(ServerPlayer player, ItemStack stack) {
        com.melmelix.worthy.Gains.seen(player, stack);
        if (of(stack) != null
                && !player.isCreative() && !player.isSpectator()) {
            pickedUp(player, stack);
        }
    }

    /**
     * Records, once, the player who first carries a gauntlet with all six stones.
     * Spectators, creative players and the Creative gauntlet don't count.
     */
    public static void gauntletCarried(ServerPlayer player, ItemStack stack) {
        com.melmelix.worthy.Gains.seen(player, stack);
        // It needs a real gauntlet, not the Creative one, with all six stones counting.
        if (player.isCreative() || player.isSpectator()
                || com.melmelix.gauntlet.CreativeGauntletItem.is(stack)
                || !(stack.getItem() instanceof com.melmelix.gauntlet.GauntletItem)
                || !OldUniverse.allSixCount(stack)) return;
        ArtifactRegistry r = reg(player.server);
        // Only the first maker is kept; later carriers change nothing.
        if (num(r, GOT_GAUNTLET) > 0) return;
        // This shares the SEQ counter with the artifacts, so gauntletOrder and order compare on
        // one scale.
        int order = num(r, SEQ) + 1;
        setNum(r, SEQ, order);
        setNum(r, GOT_GAUNTLET, order);
        setHolder(r, GOT_GAUNTLET, player.getGameProfile().getName());
    }

    /** The order the gauntlet was assembled whole, or {@code 0}: later is newer,
     *  the same ordering {@link #order} gives the stones. */
    public static int gauntletOrder(MinecraftServer s) {
        return num(reg(s), GOT_GAUNTLET);
    }

    /**
     * A player picking up a major artifact whose boss is down: sets the gem bit,
     * records the stone claim, and the first time records the artifact as
     * obtained by this player and raises the cap. Creative and spectator
     * players don't count.
     */
    public static void pickedUp(ServerPlayer player, ItemStack stack) {
        Artifact a = of(stack);
        if (a == null || player.isCreative() || player.isSpectator()) return;
        // Before the boss is down nothing happens: no gem bit, no claim, no record and no cap.
        if (!bossDown(player.server, a)) return; // not yet vanquished: don't raise worth
        // This runs on every qualifying pickup of the Tesseract, not only the first.
        if (a == Artifact.TESSERACT) com.melmelix.worthy.Worthiness.tesseractTaken(player);
        // The gathered-gem bit for the first three artifacts.
        int bit = switch (a) {
            // These match bit() for the first three artifacts; Eye, Mind and Soul set no gathered
            // bit.
            case TESSERACT -> 1;
            case ORB -> 2;
            case AETHER -> 4;
            default -> 0;
        };
        if (bit != 0) {
            int had = player.getData(com.melmelix.registry.ModAttachments.STONES_GATHERED.get());
            // The attachment is written only when the bit is new.
            if ((had & bit) == 0) player.setData(com.melmelix.registry.ModAttachments.STONES_GATHERED.get(),
                    had | bit);
        }
        // The Tesseract never records a claim; the Orb only once Ronan is done.
        if (a != Artifact.TESSERACT
                && (a != Artifact.ORB || reg(player.server).isPlaced("ronan_done"))) {
            // The claim is recorded on every qualifying pickup, even when the artifact was
            // obtained earlier.
            StoneClaims.record(player, a);
        }
        // obtained() also runs the backfill, so a rebuilt record stops a second stamp.
        if (obtained(player.server, a)) return; // already recorded; nothing changes
        ArtifactRegistry r = reg(player.server);
        // If SEQ is 2, this artifact is stamped 3 and SEQ becomes 3.
        int order = num(r, SEQ) + 1;
        setNum(r, SEQ, order);
        setNum(r, "ms_got_" + a.id(), order);
        setHolder(r, "ms_got_" + a.id(), player.getGameProfile().getName());
        // The cap is raised before the quest sync, so the sync sees the new cap.
        raiseCap(player.server, a.cap(player.server));
        StoneQuests.syncAll(player.server);
    }

    /**
     * Records an artifact without a physical pickup: marks the boss down and,
     * when {@code got}, sets the gem bit for {@code by} and records the artifact
     * as obtained. The holder name is the player when given, else blank.
     * {@code got} {@code false} means "defeated only, never carried".
     */
    public static void record(MinecraftServer server, Artifact a, boolean got, ServerPlayer by) {
        if (server == null || a == null) return;
        legacy(server);
        // The cap is raised here even when got is false.
        bossDefeated(server, a); // the boss is down either way
        if (!got) return;
        if (by != null) {
            int bit = switch (a) {
                case TESSERACT -> 1;
                case ORB -> 2;
                case AETHER -> 4;
                default -> 0;
            };
            if (bit != 0) {
                int had = by.getData(com.melmelix.registry.ModAttachments.STONES_GATHERED.get());
                by.setData(com.melmelix.registry.ModAttachments.STONES_GATHERED.get(), had | bit);
            }
        }
        // This overload takes no player, so it runs even when by is null.
        if (a == Artifact.TESSERACT) com.melmelix.worthy.Worthiness.tesseractTaken(server);
        // recordObtained ignores an artifact that is already recorded.
        recordObtained(server, a, by == null ? null : by.getGameProfile().getName());
    }

    /** Records the artifact as obtained and raises the cap, once, without a physical pickup. */
    private static void recordObtained(MinecraftServer s, Artifact a, String holderName) {
        ArtifactRegistry r = reg(s);
        // A nonzero stamp means the artifact was already obtained; the first order and holder
        // stay.
        if (num(r, "ms_got_" + a.id()) > 0) return; // keep the first holder
        int order = num(r, SEQ) + 1;
        setNum(r, SEQ, order);
        setNum(r, "ms_got_" + a.id(), order);
        // With a null or empty name no holder is written, so obtainer returns "".
        if (holderName != null && !holderName.isEmpty()) setHolder(r, "ms_got_" + a.id(), holderName);
        raiseCap(s, a.cap(s));
        StoneQuests.syncAll(s);
    }

    /** Forgets that an artifact was obtained and/or that its boss fell. */
    public static void clear(MinecraftServer s, Artifact a, boolean got, boolean down) {
        if (s == null || a == null) return;
        legacy(s);
        ArtifactRegistry r = reg(s);
        // The stored cap and SEQ are untouched, so the cap stays, and a later obtain gets a higher
        // order.
        if (got) r.forget("ms_got_" + a.id());
        if (down) {
            r.forget("ms_down_" + a.id());
            // ronan_done is the Orb's live boss flag; left in place, bossDown would still report
            // the Orb as down.
            if (a == Artifact.ORB) r.forget("ronan_done");
        }
        StoneQuests.syncAll(s);
    }

    /**
     * Repairs the Orb's record for a player past the 0x800 quest mark: if the Orb
     * is already obtained, sets the player's Power bit when they are its bearer;
     * otherwise, if the Orb was opened or its stone is held or destroyed, records
     * the boss down and the Orb obtained.
     */
    public static void healOrb(ServerPlayer player) {
        if (player == null) return;
        // Quest catch-up and repair are both skipped in this case.
        if (StoryMode.off(player.server)) return; // story mode off: records nothing
        // Earn any overdue milestones first.
        StoneQuests.catchUp(player);
        if ((QuestLog.marks(player) & 0x800) == 0) return;
        if (obtained(player.server, Artifact.ORB)) {
            // Bit 2 is the Orb's gathered-gem bit.
            if ((player.getData(com.melmelix.registry.ModAttachments.STONES_GATHERED.get())
                    & 2) == 0
                    && !player.isCreative() && !player.isSpectator()
                    && StoryProgress.bearer(player, Artifact.ORB)) {
                int had = player.getData(com.melmelix.registry.ModAttachments.STONES_GATHERED.get());
                player.setData(com.melmelix.registry.ModAttachments.STONES_GATHERED.get(),
                        had | 2);
            }
            return;
        }
        ArtifactRegistry r = reg(player.server);
        // Repair only when the Orb was opened or its stone is held or destroyed.
        ArtifactRegistry.Entry seal = r.find(com.melmelix.container.ContainerEntity.key(
                com.melmelix.container.ContainerKind.ORB));
        ArtifactRegistry.Entry stone = r.find(com.melmelix.world.StoneTracker.key(GemType.POWER));
        // The Orb counts as opened when its container entry is DESTROYED.
        boolean opened = seal != null && seal.state == ArtifactRegistry.State.DESTROYED;
        boolean stoneInPlay = stone != null && (stone.state == ArtifactRegistry.State.HELD || stone.state == ArtifactRegistry.State.DESTROYED);
        if (!opened && !stoneInPlay) return;
        // The stone's recorded holder is preferred; this player is named only when there is none.
        String holder = stone != null && stone.holder != null && !stone.holder.isEmpty() ? stone.holder : player.getGameProfile().getName();
        LogUtils.getLogger()
                .info("Infinity Bound: repairing the Orb's road (opened or its stone held: {}, never recorded); recorded now, winner {}", stone == null ? "?" : stone.state, holder);
        legacy(player.server);
        bossDefeated(player.server, Artifact.ORB);
        recordObtained(player.server, Artifact.ORB, holder);
    }

    /**
     * A player opening the Orb: records it as obtained by them, unless it is
     * already recorded. Creative and spectator players don't count.
     */
    public static void orbOpened(ServerPlayer who) {
        if (who == null || who.isCreative() || who.isSpectator()) return;
        // Returning here also skips the bossDefeated call that record would make.
        if (obtained(who.server, Artifact.ORB)) return; // keep the first holder
        record(who.server, Artifact.ORB, true, who);
    }

    /** Writes the holder's name for {@code gotKey}. */
    private static void setHolder(ArtifactRegistry r, String gotKey, String name) {
        // entry() is used, so a missing key gets an entry holding only a name.
        synchronized (r) { r.entry(gotKey).holder = name; r.setDirty(); }
    }

    /** Who obtained the artifact, as remembered, or "" if never recorded. */
    public static String obtainer(MinecraftServer s, Artifact a) {
        // No backfill runs here, and a backfilled artifact has no holder, so this gives "".
        ArtifactRegistry.Entry e = reg(s).all().get("ms_got_" + a.id());
        return e == null || e.holder == null ? "" : e.holder;
    }

    /** Who assembled the gauntlet whole, or "" if not yet recorded. */
    public static String gauntletMaker(MinecraftServer s) {
        ArtifactRegistry.Entry e = reg(s).all().get(GOT_GAUNTLET);
        return e == null || e.holder == null ? "" : e.holder;
    }

    /**
     * Re-opens {@code a}: forgets that it was obtained and that its boss fell.
     * The cap is left as it is.
     */
    public static void reopen(MinecraftServer s, Artifact a) {
        ArtifactRegistry r = reg(s);
        legacy(s);
        // ronan_done is the Orb's live boss flag; it is forgotten too, so after reopening the Orb,
        // bossDown no longer reports its boss as down.
        r.forget("ms_got_" + a.id());
        r.forget("ms_down_" + a.id());
        if (a == Artifact.ORB) r.forget("ronan_done");
    }

    // ---- The ceiling --------------------------------------------------------

    /**
     * The cap on worth: the stored cap (at least the starting cap), raised to the
     * cap of every artifact obtained or whose boss is down. While the Tesseract
     * is being watched the cap is at least the Tesseract's.
     * <p>
     * With story mode off it returns {@link Worthiness#max}, bypassing milestones.
     */
    public static int cap(MinecraftServer s) {
        if (StoryMode.off(s)) return Worthiness.max(s); // story mode off: nothing gated
        legacy(s);
        ArtifactRegistry r = reg(s);
        // The starting cap is a floor even when nothing is stored.
        int c = Math.max(startCap(s), num(r, CAP));
        // Any obtained artifact or downed boss raises the cap to the artifact's cap.
        for (Artifact a : Artifact.values()) {
            // Recomputing from the flags keeps each artifact's cap even if the stored value is
            // lower.
            if (r.isPlaced("ms_down_" + a.id()) || num(r, "ms_got_" + a.id()) > 0) c = Math.max(c, a.cap(s));
        }
        // While the Tesseract is watched, its cap is reachable.
        int tesseract = Artifact.TESSERACT.cap(s);
        // The Tesseract's cap is returned but never stored.
        if (c < tesseract && Worthiness.watching(s)) return tesseract;
        return c;
    }

    /** Raise the world's cap to {@code to} (never lower it). */
    public static void raiseCap(MinecraftServer s, int to) {
        ArtifactRegistry r = reg(s);
        // The migration runs first, so an old-scale value is never compared with new-stage caps.
        rescale(s, r);
        int cur = Math.max(startCap(s), num(r, CAP));
        // When no raise is needed, a stored value below the floor is lifted. For example, 0 stored
        // with a start cap of 2000 writes 2000.
        if (to <= cur) {
            if (num(r, CAP) < cur) setNum(r, CAP, cur);
            return;
        }
        setNum(r, CAP, to);
    }

    /** Clear all milestone progress (reset to the starting cap). */
    public static void reset(MinecraftServer s) {
        ArtifactRegistry r = reg(s);
        for (Artifact a : Artifact.values()) { r.forget("ms_got_" + a.id()); r.forget("ms_down_" + a.id()); }
        // Clearing SEQ makes later orders start again from 1.
        r.forget(SEQ);
        r.forget(CAP);
        // ronan_done, malekith_defeated and the scale flags are kept, so live boss reads can still
        // report those bosses down.
        r.forget(GOT_GAUNTLET); // a wipe re-earns the gauntlet record too
        // Mark the world as already checked, so {@link #legacy} can never
        // rebuild pre-reset progress.
        if (!r.isPlaced(CHECKED)) r.placed(CHECKED, s.overworld().dimension(), net.minecraft.core.BlockPos.ZERO);
    }

    /**
     * One-time backfill from a pre-milestone world: rebuilds the obtained order
     * and the cap from the boss flags and the taken stones.
     */
    private static void legacy(MinecraftServer s) {
        ArtifactRegistry r = reg(s);
        // The migration runs on every call, before the once-only guard below.
        rescale(s, r);
        if (r.isPlaced(CHECKED)) return;
        // The flag is placed before the backfill, so the backfill runs at most once even if a
        // later step throws.
        r.placed(CHECKED, s.overworld().dimension(), net.minecraft.core.BlockPos.ZERO);
        boolean[] got = new boolean[Artifact.values().length];
        // A watched Tesseract counts as obtained.
        got[Artifact.TESSERACT.ordinal()] = Worthiness.watching(s);
        got[Artifact.ORB.ordinal()] = r.isPlaced("ronan_done");
        got[Artifact.AETHER.ordinal()] = r.isPlaced("malekith_defeated")
                && (com.melmelix.svartalfheim.AetherLore.get(s).bearer() != null
                        || taken(r, "aether") || taken(r, stone(GemType.REALITY)));
        got[Artifact.EYE.ordinal()] = taken(r, "eye") || taken(r, stone(GemType.TIME));
        got[Artifact.MIND.ordinal()] = taken(r, stone(GemType.MIND));
        got[Artifact.SOUL.ordinal()] = taken(r, stone(GemType.SOUL));
        int seq = 0; int cap = 0;
        // Stamps follow enum order, not real pickup order. For example, Orb and Eye become 1 and
        // 2.
        for (Artifact a : Artifact.values()) if (got[a.ordinal()]) { setNum(r, "ms_got_" + a.id(), ++seq); cap = Math.max(cap, a.cap(s)); }
        // A downed boss raises the cap without the artifact being taken; Malekith is checked
        // before Ronan.
        if (r.isPlaced("malekith_defeated")) cap = Math.max(cap, Artifact.AETHER.cap(s));
        else if (r.isPlaced("ronan_done")) cap = Math.max(cap, Artifact.ORB.cap(s));
        if (seq > 0) setNum(r, SEQ, seq);
        // With nothing found the cap stays unset, so startCap applies.
        if (cap > 0) setNum(r, CAP, cap);
    }

    /**
     * One-time migration of a stored cap onto the current stages: the old value
     * is matched against the old scale's thresholds ({@code CAPS_X25} when
     * {@code CAP_SCALED} is set, else {@code CAPS_4000}), raised by any obtained
     * artifact or downed boss, and capped at the maximum. Guarded by
     * {@code CAP_STAGED}.
     */
    private static final int[] CAPS_4000 = {1000, 1500, 2000, 3000, 4000, 4000};
    /**
     * Both tables are indexed by Artifact ordinal and rise, so the last threshold passed sets the
     * stage.
     */
    private static final int[] CAPS_X25 = {2500, 3750, 5000, 7500, 10000, 10000};

    private static void rescale(MinecraftServer s, ArtifactRegistry r) {
        if (r.isPlaced(CAP_STAGED)) return;
        // With no stored cap only the flags are set; there is nothing to migrate.
        int old = num(r, CAP);
        if (old > 0) {
            int[] table = r.isPlaced(CAP_SCALED) ? CAPS_X25 : CAPS_4000;
            int cap = old;
            // On CAPS_4000 an old 2500 passes 1000, 1500 and 2000, so it becomes Aether's live
            // cap.
            for (Artifact a : Artifact.values())
                if (old >= table[a.ordinal()]) cap = a.cap(s);
            for (Artifact a : Artifact.values())
                if (num(r, "ms_got_" + a.id()) > 0 || r.isPlaced("ms_down_" + a.id()))
                    cap = Math.max(cap, a.cap(s));
            // The result is clamped to the maximum even when an artifact's cap is higher.
            setNum(r, CAP, Math.min(Worthiness.max(s), cap));
        }
        // CAP_SCALED is set on every world, so a later run would read the /10000 table; CAP_STAGED
        // stops any later run.
        if (!r.isPlaced(CAP_SCALED)) r.placed(CAP_SCALED, net.minecraft.world.level.Level.OVERWORLD,
                net.minecraft.core.BlockPos.ZERO);
        r.placed(CAP_STAGED, net.minecraft.world.level.Level.OVERWORLD, net.minecraft.core.BlockPos.ZERO);
    }

    /** The shared {@link StoneTracker} key for a stone's registry entry. */
    private static String stone(GemType gem) { return com.melmelix.world.StoneTracker.key(gem); }

    /** Whether a key is held by a player or destroyed, hence "taken" in the past. */
    private static boolean taken(ArtifactRegistry r, String key) {
        ArtifactRegistry.Entry e = r.find(key);
        return e != null && (e.state == ArtifactRegistry.State.HELD
                || e.state == ArtifactRegistry.State.DESTROYED);
    }

    // ---- Wiring -------------------------------------------------------------

    /** Run the backfill as soon as the server has started. */
    @SubscribeEvent
    public static void onServerStarted(net.neoforged.neoforge.event.server.ServerStartedEvent e) {
        // Pre-milestone worlds are backfilled before any player acts.
        legacy(e.getServer());
    }

    /** Repair the Orb's record when a player joins. */
    @SubscribeEvent
    public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            healOrb(sp);
        }
    }

    /** Repair the Orb's record periodically. */
    @SubscribeEvent
    public static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post e) {
        // tickCount belongs to each player, so players who joined at different times are repaired
        // on different server ticks.
        if (e.getEntity() instanceof ServerPlayer sp && sp.tickCount % 200 == 117) // every 200 ticks
        {
            healOrb(sp);
        }
    }
}
