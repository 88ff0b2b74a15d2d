package com.melmelix.quest;

import com.melmelix.ability.HeldAbilities;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.registry.ModAttachments;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Book of Knowledge's ability pages: which pages and abilities a player has come to know.
 * What the player knows is kept on the player ({@link ModAttachments#ABILITY_PAGES},
 * {@link ModAttachments#ABILITY_SLOT_WORDS}) and only ever grows.
 */
@EventBusSubscriber(modid = "melmelix")
public final class AbilityBook {
    private AbilityBook() {}

    /** The pages. The gem pages carry their {@link GemType}. */
    public enum Page {
        MJOLNIR(null), STORMBREAKER(null), COSMI_ROD(null),
        SPACE(GemType.SPACE), POWER(GemType.POWER), REALITY(GemType.REALITY),
        TIME(GemType.TIME), MIND(GemType.MIND), SOUL(GemType.SOUL),
        GAUNTLET(null), EYE(null),
        MARK1(null), MARK2(null), MARK3(null), MARK4(null), MARK5(null), MARK6(null), MARK7(null),
        SERUM(null), GAMMA(null), XGENE(null),
        QUANTUM(null),
        RIDER(null),
        PANTHER(null);

        /** The page's lowercase id. */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** The page of a gem. */
        public static Page of(GemType t) {
            return switch (t) {
                case SPACE -> SPACE;     case POWER -> POWER;   case REALITY -> REALITY;
                case TIME -> TIME;       case MIND -> MIND;     case SOUL -> SOUL;
            };
        }

        public final GemType gem;

        Page(GemType gem) {
            this.gem = gem;
        }

        /** The pages shown in the book, in display order. */
        private static final Page[] SHOWN = {
                MARK1, SERUM, GAMMA, MJOLNIR, XGENE, QUANTUM, RIDER, PANTHER, STORMBREAKER, COSMI_ROD, EYE, SPACE,
                POWER, REALITY, TIME, MIND, SOUL, GAUNTLET
        };

        public static Page[] shown() {
            // Returns a copy so callers can't reorder the display array.
            return SHOWN.clone();
        }

        /** The first suit page is the suit hub. */
        public boolean suitHub() {
            // Only MARK1, the first entry of SUITS, is the hub.
            return this == SUITS.get(0);
        }
    }

    /** One slot in the flat record: the page, the ability, the bit it saves under. */
    public record Slot(Page page, GemAbility ability, int bit) {
    }

    /** The suit pages in order. */
    public static final List<Page> SUITS = List.of(Page.MARK1, Page.MARK2, Page.MARK3, Page.MARK4,
            Page.MARK5, Page.MARK6, Page.MARK7);

    /** The Eye's abilities, in page order. */
    public static final List<GemAbility> EYE_ABILITIES = List.of(
            GemAbility.EYE_AWAKEN, GemAbility.EYE_FREEZE, GemAbility.EYE_SLOW,
            GemAbility.EYE_HASTE, GemAbility.EYE_HALT, GemAbility.OPEN_EYE, GemAbility.EYE_CLOSE);

    /** Mjolnir's abilities, in page order. */
    private static final List<GemAbility> MJOLNIR_ABILITIES = List.of(
            GemAbility.THROW_MJOLNIR, GemAbility.MJOLNIR_FLIGHT, GemAbility.UNWORTHY_PIN,
            GemAbility.MJOLNIR_CHARGE, GemAbility.LIGHTNING_FIST, GemAbility.MJOLNIR_SLAM,
            GemAbility.LIGHTNING_STRIKE, GemAbility.GOD_OF_THUNDER,
            GemAbility.ASGARD_BIFROST, GemAbility.RECALL_MJOLNIR);

    /** Stormbreaker's abilities, in page order. */
    private static final List<GemAbility> STORMBREAKER_ABILITIES = List.of(
            GemAbility.THROW_STORMBREAKER, GemAbility.STORMBREAKER_FLIGHT, GemAbility.BRANCH_RECALL,
            GemAbility.STORM_BOLTS, GemAbility.THUNDER_CLEAVE, GemAbility.AXE_ORBIT,
            GemAbility.GOD_SLAM, GemAbility.STORMBREAKER_GOD, GemAbility.SUMMON_BIFROST,
            GemAbility.RECALL_STORMBREAKER);

    /** The Thanoscopter's controls, filed on the Gauntlet page. */
    public static final List<GemAbility> COPTER_ABILITIES = List.of(
            GemAbility.COPTER_ATTACK, GemAbility.COPTER_MISSILES, GemAbility.COPTER_BABY);

    /** The Gauntlet page: the gauntlet's abilities, then the copter controls. */
    private static final List<GemAbility> GAUNTLET_PAGE = gauntletPage();

    private static List<GemAbility> gauntletPage() {
        // Gauntlet abilities come first, then the copter controls; the fixed bits follow this
        // order.
        List<GemAbility> all = new java.util.ArrayList<>(GauntletData.GAUNTLET_ABILITIES);
        all.addAll(COPTER_ABILITIES);
        return List.copyOf(all);
    }

    /** The serum page's abilities, in page order. */
    public static final List<GemAbility> SERUM_ABILITIES = List.of(
            GemAbility.SERUM_COMBAT, GemAbility.SERUM_SLAM, GemAbility.SERUM_DISARM,
            GemAbility.SERUM_SHIELD_CHARGE, GemAbility.SERUM_TACTICAL_FOCUS, GemAbility.SERUM_VAULT_EXECUTE,
            GemAbility.SERUM_KINETIC_SLAM, GemAbility.SERUM_RALLY, GemAbility.SERUM_DOUBLE_JUMP,
            GemAbility.SERUM_BACKFLIP, GemAbility.SERUM_ROLL, GemAbility.SERUM_SHIELD_LANDING,
            GemAbility.SERUM_SHIELD_SLIDE, GemAbility.SERUM_WALL_RUN);
    public static final List<GemAbility> GAMMA_ABILITIES = List.of(
            GemAbility.GAMMA_TRANSFORM, GemAbility.GAMMA_SPRINT, GemAbility.GAMMA_MASS_PUNCH,
            GemAbility.GAMMA_PUNY_GOD, GemAbility.GAMMA_CRUSH, GemAbility.GAMMA_RIP,
            GemAbility.GAMMA_THUNDERCLAP, GemAbility.GAMMA_APEX, GemAbility.GAMMA_LEAP,
            GemAbility.GAMMA_CLIMB);

    public static final List<GemAbility> PANTHER_ABILITIES =
            java.util.Arrays.stream(com.melmelix.panther.PantherUnlock.values()).map(u -> u.ability).toList();

    /** The first bit of the abilities past the fixed run. */
    public static final int LATE_BASE = 128;

    /** The order a page shows its abilities in. */
    public static List<GemAbility> order(Page page) {
        // Gem pages take their order from the gem type, so the switch below only sees non-gem
        // pages.
        if (page.gem != null) return page.gem.abilities();
        return switch (page) {
            case MJOLNIR -> MJOLNIR_ABILITIES;
            case STORMBREAKER -> STORMBREAKER_ABILITIES;
            case GAUNTLET -> GAUNTLET_PAGE;
            case EYE -> EYE_ABILITIES;
            case MARK1 -> HeldAbilities.MARK1;
            case MARK2, MARK3, MARK4, MARK5, MARK6, MARK7 ->
                    com.melmelix.ironman.suitfx.SuitFxHooks.book(page.ordinal() - Page.MARK2.ordinal() + 2);
            case SERUM -> SERUM_ABILITIES;
            case GAMMA -> GAMMA_ABILITIES;
            case XGENE -> com.melmelix.xgene.XGene.allAbilities();
            case QUANTUM -> com.melmelix.quantum.antman.AntManMastery.bookOrder();
            case RIDER -> com.melmelix.rider.RiderBar.ABILITIES;
            case PANTHER -> PANTHER_ABILITIES;
            default -> List.of();
        };
    }

    // Abilities up to the Thanoscopter get scan-ordered fixed bits; the rest are placed by ordinal.
    private static final int LAST_FIXED = GemAbility.THANOSCOPTER.ordinal();

    /** The extra offset for abilities from EXO_HOVER on. */
    static final int ARMORY_GAP = 184;

    /** The bit an ability saves under: its fixed bit up to {@link #LAST_FIXED}, otherwise one
     *  derived from its ordinal past {@link #LATE_BASE}, shifted by {@link #ARMORY_GAP} from
     *  EXO_HOVER on (on the first page that lists it; see {@link #build}). */
    static int bit(GemAbility a, int fixed) {
        if (a.ordinal() <= LAST_FIXED) return fixed;
        // Late abilities are numbered densely from LATE_BASE by ordinal. The first ability after
        // THANOSCOPTER gets 128, the next 129, and so on. Reordering or inserting GemAbility
        // constants past THANOSCOPTER moves every later bit and scrambles saved knowledge.
        int late = LATE_BASE + a.ordinal() - LAST_FIXED - 1;
        // From EXO_HOVER on, bits jump by ARMORY_GAP. An ability at late offset 10 past that point
        // saves at 128 + 10 + 184 = 322 rather than 138.
        return a.ordinal() >= GemAbility.EXO_HOVER.ordinal() ? late + ARMORY_GAP : late;
    }

    /** Every (page, ability, bit) the book holds. */
    public static final List<Slot> SLOTS = build();

    /** Bits at or past this can't be saved. */
    public static final int MAX_SLOTS = 1024;

    /** How many slot words {@link #known} sends at most. */
    public static final int MAX_WORDS = MAX_SLOTS / 64;

    private static List<Slot> build() {
        List<Slot> out = new ArrayList<>();
        // The fixed run covers the weapons, the gem pages, the Gauntlet and the Eye, in that order.
        List<Page> first = new ArrayList<>(List.of(Page.MJOLNIR, Page.STORMBREAKER));
        // Gem pages join in Page enum order (SPACE..SOUL), not in display order.
        for (Page p : Page.values()) if (p.gem != null) first.add(p);
        first.add(Page.GAUNTLET);
        first.add(Page.EYE);
        int fixed = 0;
        for (Page p : first)
            for (GemAbility a : order(p))
                if (a.ordinal() <= LAST_FIXED) out.add(new Slot(p, a, fixed++));
        // The fixed run must end before LATE_BASE, or fixed and late bits would collide; class
        // loading fails rather than saving into shared bits.
        if (fixed > LATE_BASE)
            throw new IllegalStateException("The Book of Knowledge's fixed bits overran LATE_BASE");
        // A late ability listed on several pages keeps its ordinal bit on the first of them; each
        // later page gets a bit of its own, counted down from MAX_SLOTS, so learning it on one page
        // doesn't show it known on the others.
        java.util.Set<GemAbility> filed = new java.util.HashSet<>();
        int repeat = MAX_SLOTS;
        for (Page p : Page.values())
            for (GemAbility a : order(p))
                if (a.ordinal() > LAST_FIXED) out.add(new Slot(p, a, filed.add(a) ? bit(a, -1) : --repeat));
        for (Slot sl : out)
            if (sl.bit() >= MAX_SLOTS)
                LogUtils.getLogger().warn("The Book of Knowledge can't save {} (bit {} past {})",
                        sl.ability(), sl.bit(), MAX_SLOTS);
        return List.copyOf(out);
    }

    /** A page's slot indices, in the page's order ({@link #order}). */
    public static List<Integer> slots(Page page) {
        java.util.List<Integer> out = new java.util.ArrayList<>();
        for (int i = 0; i < SLOTS.size(); i++) if (SLOTS.get(i).page() == page) out.add(i);
        List<GemAbility> order = order(page);
        // Slots are sorted by the ability's position in order(page). An ability absent from the
        // order gets index -1 and sorts first.
        out.sort(java.util.Comparator.comparingInt(i -> order.indexOf(SLOTS.get(i).ability())));
        return out;
    }

    /** The slot a specific ability files under, or -1 — page-scoped, so an ability hosted on
     *  several pages files against each page. */
    public static int slot(Page page, GemAbility ability) {
        for (int i = 0; i < SLOTS.size(); i++)
            if (SLOTS.get(i).page() == page && SLOTS.get(i).ability() == ability) return i;
        return -1;
    }

    /**
     * The page mask with the NPC-met bits in the high half, followed by the known slot words.
     */
    public static List<Long> known(ServerPlayer p) {
        List<Long> out = new ArrayList<>();
        int pages = p.getData(ModAttachments.ABILITY_PAGES.get());
        // Word 0 packs the page mask in the low 32 bits and the NPC-met mask in the high 32. The
        // mask keeps only the first Page.values().length bits, so with 24 pages that is bits
        // 0..23. Widening the NPC mask to unsigned before shifting stops sign extension from
        // smearing over the page bits.
        out.add((pages & (1 << Page.values().length) - 1) | (NpcBook.met(p) & 0xffffffffL) << 32);
        long[] words = unlocked(p).toLongArray();
        for (int i = 0; i < Math.min(words.length, MAX_WORDS); i++) out.add(words[i]);
        return out;
    }

    /** The ability-slot bits kept for the player — the {@link ModAttachments#ABILITY_SLOT_WORDS}
     *  words as a {@link BitSet}. */
    static BitSet unlocked(ServerPlayer p) {
        List<Long> ws = p.getData(ModAttachments.ABILITY_SLOT_WORDS.get());
        // At least one word is kept so the legacy single word can always be OR'd into word 0, even
        // when no words are saved yet.
        long[] a = new long[Math.max(1, ws.size())];
        for (int i = 0; i < ws.size(); i++) a[i] = ws.get(i);
        // Fold in the old single-word store.
        a[0] |= p.getData(ModAttachments.ABILITY_SLOTS.get());
        return BitSet.valueOf(a);
    }

    private static void set(BitSet bits, Page page, GemAbility a) {
        int i = slot(page, a);
        // A bit past MAX_SLOTS can't be kept.
        if (i >= 0 && SLOTS.get(i).bit() < MAX_SLOTS) bits.set(SLOTS.get(i).bit());
    }

    /** One look: scan what the player holds, wears and has done, and add any newly known pages
     *  and abilities to the kept record. */
    static void look(ServerPlayer p) {
        // Spectators never gain knowledge.
        if (p.isSpectator()) return;
        int pages = 0;
        BitSet slots = new BitSet();
        // A weapon bond counts as knowing the weapon even when it isn't carried.
        boolean mjolnir = com.melmelix.storm.StormLoyalty.bondId(
                p, com.melmelix.storm.Weapon.MJOLNIR) != null;
        boolean storm = com.melmelix.storm.StormLoyalty.bondId(
                p, com.melmelix.storm.Weapon.STORMBREAKER) != null;
        int gathered = p.getData(ModAttachments.STONES_GATHERED.get());
        net.minecraft.world.entity.player.Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) continue;
            // A plain Mjolnir doesn't open the page; only a non-plain one does.
            if (s.getItem() instanceof com.melmelix.storm.MjolnirItem
                    && !com.melmelix.storm.MjolnirItem.plain(s)) mjolnir = true;
            if (s.getItem() instanceof com.melmelix.ronan.CosmiRodItem)
                pages |= 1 << Page.COSMI_ROD.ordinal();
            if (s.getItem() instanceof com.melmelix.gauntlet.GemItem gem) {
                pages |= 1 << Page.of(gem.type()).ordinal();
                // A held gem files its abilities once they are mastered.
                for (GemAbility ga : gem.type().abilities()) {
                    if (gemUnlocked(p, s, ga)) set(slots, Page.of(gem.type()), ga);
                }
            }
            // A stack with gem slots files the gems it holds and their mastered abilities.
            if (s.has(com.melmelix.registry.ModComponents.GEM_SLOTS.get()))
                for (GemType t : GemType.values())
                    if (com.melmelix.gauntlet.GauntletData.hasGem(s, t)) {
                        pages |= 1 << Page.of(t).ordinal();
                        for (GemAbility ga : t.abilities())
                            if (com.melmelix.mastery.Mastery.unlocked(p, s, t, ga)) set(slots, Page.of(t), ga);
                    }
            if (s.getItem() instanceof com.melmelix.eye.EyeItem)
                pages |= 1 << Page.EYE.ordinal();
            if (com.melmelix.ironman.suit.Mark1Armor.is(s))
                pages |= 1 << Page.MARK1.ordinal();
            if (s.getItem() instanceof com.melmelix.gauntlet.GauntletItem) {
                pages |= 1 << Page.GAUNTLET.ordinal();
                for (GauntletData.Entry e : GauntletData.gauntletAbilities(s)) {
                    set(slots, Page.GAUNTLET, e.ability());
                    // The Thanoscopter brings its controls with it.
                    if (e.ability() == GemAbility.THANOSCOPTER)
                        COPTER_ABILITIES.forEach(ca -> set(slots, Page.GAUNTLET, ca));
                }
            }
        }
        // A full Mark suit files its page.
        for (com.melmelix.ironman.suit.MarkSuit suit : com.melmelix.ironman.suit.MarkSuit.values())
            if (suit.fullSet(p)) pages |= 1 << Page.valueOf(suit.name()).ordinal();
        // A worn built-in Mark 2-7 suit files its page.
        int wornMark = com.melmelix.ironman.fab.SuitRuntime.worn(p)
                .map(suit -> suit.builtinMark()).orElse(0);
        // Only built-in Marks 2-7 map to MARK pages; 0 (none worn) and other values are ignored,
        // so valueOf never gets an unknown name.
        if (wornMark >= 2 && wornMark <= 7) pages |= 1 << Page.valueOf("MARK" + wornMark).ordinal();
        // The artifact pages: from the gathered-stones mask or from bearing the artifact.
        if (((gathered & 1) != 0) || StoryProgress.bearer(p, Milestones.Artifact.TESSERACT))
            pages |= 1 << Page.SPACE.ordinal();
        if ((gathered & 2) != 0 || StoryProgress.bearer(p, Milestones.Artifact.ORB))
            pages |= 1 << Page.POWER.ordinal();
        if ((gathered & 4) != 0 || StoryProgress.bearer(p, Milestones.Artifact.AETHER))
            pages |= 1 << Page.REALITY.ordinal();
        if (StoryProgress.bearer(p, Milestones.Artifact.EYE))
            pages |= 1 << Page.TIME.ordinal();
        if (!com.melmelix.eye.EyeAbilities.worn(p).isEmpty())
            pages |= 1 << Page.EYE.ordinal();
        // The Eye's abilities file only once the Eye page is known and the Vishanti are known.
        if ((pages & (1 << Page.EYE.ordinal())) != 0 && com.melmelix.eye.Vishanti.knows(p))
            for (GemAbility g : EYE_ABILITIES) set(slots, Page.EYE, g);
        if (StoryProgress.bearer(p, Milestones.Artifact.MIND))
            pages |= 1 << Page.MIND.ordinal();
        if (StoryProgress.bearer(p, Milestones.Artifact.SOUL))
            pages |= 1 << Page.SOUL.ordinal();
        // A quest log entry opens the Gauntlet page.
        if (QuestLog.has(p, 4194304)) pages |= 1 << Page.GAUNTLET.ordinal();
        // The weapon pages, with every ability the weapon's mastery doesn't lock.
        if (mjolnir) { pages |= 1 << Page.MJOLNIR.ordinal();
                for (GemAbility g : MJOLNIR_ABILITIES) if (!com.melmelix.storm.mastery.WeaponMastery.locks(p, com.melmelix.storm.Weapon.MJOLNIR, g)) set(slots, Page.MJOLNIR, g); }
        if (storm) { pages |= 1 << Page.STORMBREAKER.ordinal();
                for (GemAbility g : STORMBREAKER_ABILITIES) if (!com.melmelix.storm.mastery.WeaponMastery.locks(p, com.melmelix.storm.Weapon.STORMBREAKER, g)) set(slots, Page.STORMBREAKER, g); }
        // Every held ability bar files its unlocked entries to its page.
        for (HeldAbilities.Bar bar : HeldAbilities.bars(p)) {
            Page barPage = switch (bar.kind()) {
                case STONE -> bar.gem() == null ? null : Page.of(bar.gem());
                case COPTER -> Page.GAUNTLET;
                case MARK1 -> Page.MARK1;
                case SERUM -> Page.SERUM;
                case GAMMA -> Page.GAMMA;
                case PANTHER -> Page.PANTHER;
                case EYE -> Page.EYE;
                // One bar kind serves both weapons; the bar's source item decides the page, and
                // its Weapon decides the mastery check.
                case STORMBREAKER -> bar.source().getItem() instanceof com.melmelix.storm.MjolnirItem
                        ? Page.MJOLNIR : Page.STORMBREAKER;
                case GAUNTLET -> Page.GAUNTLET;
                case XGENE -> Page.XGENE;
                case QUANTUM -> Page.QUANTUM;
                case RIDER -> Page.RIDER;
                // The suit bar files to the suit pages below, not to one page.
                case SUIT -> null;
                case HULKBUSTER -> null;
                case MYSTIC -> null;
            };
            // The suit bar files to the worn built-in Mark's page, or to every suit page past
            // Mark 1 that hosts the ability when no built-in Mark is worn.
            if (bar.kind() == HeldAbilities.Kind.SUIT) {
                int ownMark = com.melmelix.ironman.fab.SuitRuntime.worn(p)
                        .map(suit -> suit.builtinMark()).orElse(0);
                for (Page suitPage : SUITS) {
                    if (suitPage == Page.MARK1
                            || (!(ownMark == 0) && !suitPage.name().equals("MARK" + ownMark))) continue;
                    for (GauntletData.Entry e : bar.entries())
                        if (slot(suitPage, e.ability()) >= 0) {
                            set(slots, suitPage, e.ability());
                            pages |= 1 << suitPage.ordinal();
                        }
                }
                // The suit bar is fully handled here and must not fall through to the single-page
                // path, where barPage is null anyway.
                continue;
            }
            if (barPage == null) continue;
            for (GauntletData.Entry e : bar.entries()) {
                // Entries still locked by their mastery don't file.
                boolean gated = (bar.kind() == HeldAbilities.Kind.SERUM && com.melmelix.serum.mastery.SerumMastery.locks(p, e.ability()))
                        || (bar.kind() == HeldAbilities.Kind.GAMMA && com.melmelix.gamma.mastery.GammaMastery.locks(p, e.ability()))
                        || (bar.kind() == HeldAbilities.Kind.PANTHER && com.melmelix.panther.PantherMastery.locks(p, e.ability()))
                        || (bar.kind() == HeldAbilities.Kind.RIDER && com.melmelix.rider.RiderBar.locked(p, e.ability()))
                        || (bar.kind() == HeldAbilities.Kind.STORMBREAKER && com.melmelix.storm.mastery.WeaponMastery.locks(p, com.melmelix.storm.Weapon.of(bar.source()), e.ability()));
                // Locked entries are skipped, and they don't open the page either.
                if (gated) continue;
                // Abilities the page doesn't list are skipped, so neither the slot nor the page is
                // filed from them.
                if (slot(barPage, e.ability()) < 0) continue;
                set(slots, barPage, e.ability());
                pages |= 1 << barPage.ordinal();
            }
        }
        // The worn suit's passives file the same way as the suit bar.
        com.melmelix.ironman.suitfx.hud.HudAbilities.WornPassives passive =
                com.melmelix.ironman.suitfx.hud.HudAbilities.wornPassives(p);
        for (Page suitPage : SUITS) {
            if (suitPage == Page.MARK1
                    || (!(passive.mark() == 0) && !suitPage.name().equals("MARK" + passive.mark()))) continue;
            for (GemAbility a : passive.abilities()) {
                if (slot(suitPage, a) < 0) continue;
                set(slots, suitPage, a);
                pages |= 1 << suitPage.ordinal();
            }
        }
        // The serum files its page when worn, with its unlocked passives.
        if (com.melmelix.accessory.CoreSlot.serumWorn(p)) {
            pages |= 1 << Page.SERUM.ordinal();
            for (GemAbility a : SERUM_ABILITIES)
                if (a.isPassive() && !com.melmelix.serum.mastery.SerumMastery.locks(p, a)) set(slots, Page.SERUM, a);
        }
        if (com.melmelix.accessory.CoreSlot.gammaWorn(p)) {
            pages |= 1 << Page.GAMMA.ordinal();
            for (GemAbility a : GAMMA_ABILITIES)
                if (!com.melmelix.gamma.mastery.GammaMastery.locks(p, a)) set(slots, Page.GAMMA, a);
        }
        // The X-Gene page files on its own; its abilities come through the bar.
        if (com.melmelix.accessory.CoreSlot.xgeneWorn(p)) pages |= 1 << Page.XGENE.ordinal();
        if (com.melmelix.quantum.belt.QuantumBelt.worn(p)) {
            pages |= 1 << Page.QUANTUM.ordinal();
            for (GemAbility a : com.melmelix.quantum.antman.AntManMastery.bookOrder())
                if (!com.melmelix.quantum.belt.QuantumBar.locked(p, a)) set(slots, Page.QUANTUM, a);
        }
        if (com.melmelix.panther.Panther.worn(p)) {
            pages |= 1 << Page.PANTHER.ordinal();
            for (GemAbility a : PANTHER_ABILITIES)
                if (a.isPassive() && !com.melmelix.panther.PantherMastery.locks(p, a)) set(slots, Page.PANTHER, a);
        }
        // The Rider page files from a worn contract, or any contract, signed or not, in the inventory.
        if (com.melmelix.rider.Rider.contractWorn(p))
            pages |= 1 << Page.RIDER.ordinal();
        // This second inventory pass checks for contracts, signed or unsigned, and stops at the
        // first one found.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (com.melmelix.rider.Rider.isContract(s)
                    || s.is(com.melmelix.rider.RiderRegistry.UNSIGNED_CONTRACT.get())) {
                pages |= 1 << Page.RIDER.ordinal();
                break;
            }
        }
        int hadP = p.getData(ModAttachments.ABILITY_PAGES.get());
        BitSet had = unlocked(p);
        BitSet now = (BitSet) had.clone();
        // Merging into the kept bits means knowledge only grows; a dropped item never clears a
        // slot.
        now.or(slots);                                     // knowledge is never taken away
        // A non-zero old single word still needs moving into the words.
        boolean legacy = p.getData(ModAttachments.ABILITY_SLOTS.get()) != 0L;
        // Writes, and marks quest progress dirty, only when pages or slots grew or a legacy word
        // is left. This keeps the 40-tick look from resyncing every time.
        if ((hadP | pages) != hadP || !now.equals(had) || legacy) {
            p.setData(ModAttachments.ABILITY_PAGES.get(), hadP | pages);
            java.util.List<Long> nw = new java.util.ArrayList<>();
            for (long w : now.toLongArray()) nw.add(w);
            p.setData(ModAttachments.ABILITY_SLOT_WORDS.get(), java.util.List.copyOf(nw));
            // The legacy word is cleared only after its bits were folded into the words through
            // unlocked(), so nothing is lost.
            p.setData(ModAttachments.ABILITY_SLOTS.get(), 0L);   // forwarded into the words above
            QuestProgress.dirty(p);
        }
    }

    /** Whether a held gem's ability is mastered. With mastery off, every ability is. */
    private static boolean gemUnlocked(ServerPlayer p, ItemStack gem, GemAbility a) {
        // With mastery off, every gem ability counts as known.
        if (!com.melmelix.mastery.Mastery.enabled(p)) return true;
        int need = com.melmelix.mastery.MasteryTrack.threshold(a);
        // A threshold of 0 or below means the ability needs no stone XP.
        return need <= 0 || com.melmelix.mastery.StoneXp.get(gem, p.server) >= need;
    }

    /** A steady look every 40 ticks. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once every 40 ticks. Remainder 35 just picks a fixed phase within each 40-tick
        // cycle.
        if (event.getEntity() instanceof ServerPlayer p && p.tickCount % 40 == 35) look(p);
    }

    /** A look the moment a Mark suit piece is equipped. */
    @SubscribeEvent
    public static void onEquip(net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent event) {
        if (event.getEntity() instanceof ServerPlayer p
                && com.melmelix.ironman.suit.MarkSuit.of(event.getTo()) != null) look(p);
    }
}
