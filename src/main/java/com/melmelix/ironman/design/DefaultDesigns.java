package com.melmelix.ironman.design;

import com.melmelix.ironman.suit.CoreShape;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The shipped default suit designs for Marks {@link #FIRST}..{@link #LAST}, plus the Mark&nbsp;1
 * preset ({@link #PRESET_FIRST}, see {@link #presetId}/{@link #presetLook}). Their painted armour
 * textures are read from the mod's resources.
 */
public final class DefaultDesigns {

    /** Marks 2–7: the default loadouts. */
    public static final int FIRST = 2;
    public static final int LAST = 7;

    /** The Mark&nbsp;1 preset. It is not part of the default set {@link #FIRST}..{@link #LAST}. */
    public static final int PRESET_FIRST = 1;

    private static List<SuitDesignData> all;

    private DefaultDesigns() {}

    /** The suit id a default design uses for {@code mark}. Derived from the Mark, never random. */
    public static UUID id(int mark) {
        // The name is fixed, so nameUUIDFromBytes (an MD5-based type 3 UUID) yields the same id on
        // every run, server and client; changing this string changes every default id.
        return UUID.nameUUIDFromBytes(("melmelix:suit_design/mark" + mark).getBytes(StandardCharsets.UTF_8));
    }

    /** The Mark code that an id belongs to ({@link #FIRST}..{@link #LAST}), or 0 if it isn't a default id. */
    public static int mark(UUID id) {
        // A linear search over six Marks; ids from any other source fall through to 0.
        for (int m = FIRST; m <= LAST; m++) if (id(m).equals(id)) return m;
        return 0;
    }

    /** Whether {@code mark} names a removed armory item: every code from 16 up, except 44. */
    public static boolean removedArmory(int mark) {
        // Codes 0 through 15 and 44 are kept; everything else from 16 upward counts as removed.
        return mark >= 16 && mark != 44;
    }

    /**
     * Clear a removed-armory item ({@link #removedArmory}) out of a stack. Server-only
     * ({@code !level.isClientSide}). Returns {@code true} when the stack was emptied, {@code false}
     * otherwise.
     */
    public static boolean dropRemoved(ItemStack stack, Level level, int mark) {
        // Clients never modify the stack, and an empty stack or a kept code is left alone and
        // reports false.
        if (level.isClientSide || stack.isEmpty() || !removedArmory(mark)) return false;
        LogUtils.getLogger().info("Removed an Iron Man armory item (mark code {}): {}", mark, stack.getItem());
        // Setting the count to 0 empties the stack in place, so the caller's reference sees the
        // change.
        stack.setCount(0);
        return true;
    }

    /** True for the default design ids of Marks {@link #FIRST}..{@link #LAST}. */
    public static boolean isBuiltin(UUID id) {
        return mark(id) != 0;
    }

    /**
     * The shipped designs for Marks {@link #FIRST}..{@link #LAST}, in Mark order (index
     * {@code mark - FIRST}). Mark&nbsp;1 is not here; it is offered by {@link #presetLook}.
     *
     * <p>Built once and cached: the textures are read out of the jar on first use.</p>
     */
    public static synchronized List<SuitDesignData> all() {
        // The synchronized method guards this lazy build, so the textures are read from the jar at
        // most once.
        if (all == null) {
            List<SuitDesignData> list = new ArrayList<>();
            for (int m = FIRST; m <= LAST; m++) list.add(build(m));
            // Unmodifiable because callers share this cached list; allBuiltins gives out a copy
            // for editing.
            all = Collections.unmodifiableList(list);
        }
        return all;
    }

    /** The default design for one Mark, or {@code null} outside {@link #FIRST}..{@link #LAST}. */
    public static SuitDesignData of(int mark) {
        // The list index is mark - FIRST, so Mark 2 is index 0 and Mark 7 is index 5.
        return mark < FIRST || mark > LAST ? null : all().get(mark - FIRST);
    }

    /** A mutable copy of the list of default designs. */
    public static List<SuitDesignData> allBuiltins() {
        return new ArrayList<>(all());
    }

    /** The default design by id, or {@code null} when it isn't a built-in. */
    public static SuitDesignData byId(UUID id) {
        // mark returns 0 for a non-default id, and of would also give null for 0, but this check
        // skips building the list.
        int m = mark(id);
        return m == 0 ? null : of(m);
    }

    /** Bundled texture path for one Mark and armour layer. */
    public static String texturePath(int mark, int layer) {
        // For example, Mark 3 layer 2 gives
        // "/assets/melmelix/textures/models/armor/mark3_layer_2.png". The leading slash makes
        // Class.getResourceAsStream resolve from the jar root.
        return "/assets/melmelix/textures/models/armor/mark" + mark + "_layer_" + layer + ".png";
    }

    /** The shipped painted textures for a Mark, or blank when they are missing or unusable. */
    public static SuitTextures textures(int mark) {
        byte[] layer1 = read(texturePath(mark, 1));
        byte[] layer2 = read(texturePath(mark, 2));
        // Both layers are needed; if one is missing, the whole Mark falls back to blank.
        if (layer1 == null || layer2 == null) return SuitTextures.blank();
        try {
            return new SuitTextures(layer1, layer2);
        } catch (IllegalArgumentException e) {
            // A malformed resource degrades to blank rather than failing.
            return SuitTextures.blank();
        }
    }

    private static byte[] read(String path) {
        // getResourceAsStream returns null for a missing resource, which is passed on as null just
        // like a read error.
        try (InputStream in = DefaultDesigns.class.getResourceAsStream(path)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private static SuitDesignData build(int mark) {
        SuitDesignData.Builder b = SuitDesignData.builder()
                .id(id(mark)).name("Mark " + mark).owner(SuitDesignData.NOBODY)
                .builtinMark(mark)
                .scale(1.0F)
                .textures(textures(mark))
                .params(MarkParams.of(mark))
                .core(mark == 6 ? CoreShape.TRIANGLE : CoreShape.CIRCLE);

        // Per-Mark materials, attachments and plate grade.
        Composition goldTitanium = Composition.alloy(Material.GOLD, Material.TITANIUM);
        // These alloys are made once and shared by several Marks below.
        Composition titaniumDiamond = Composition.alloy(Material.TITANIUM, Material.DIAMOND);
        switch (mark) {
            case 2 -> b
                .allSections(Composition.alloy(Material.IRON, Material.TITANIUM))
                .active(Attachment.ARC_THRUSTERS, 1)
                .active(Attachment.REPULSORS, 1)
                .passive(Passive.HALO_HUD, 1)
                .passive(Passive.FLAPS, 1)
                .plateGrade(1);
            // allSections sets the base, and compositions then overrides only the listed sections,
            // so the order of these two calls matters.
            case 3 -> b
                .allSections(goldTitanium)
                .compositions(Composition.of(Material.IRON),
                        Section.WAIST, Section.ELBOW_L, Section.ELBOW_R, Section.KNEE_L, Section.KNEE_R)
                .active(Attachment.ARC_THRUSTERS, 2)
                .active(Attachment.REPULSORS, 2)
                .active(Attachment.UNIBEAM, 1)
                .active(Attachment.MINI_TURRETS, 1)
                .active(Attachment.MINI_JERICHO, 1)
                .active(Attachment.HIP_FLARES, 1)
                .passive(Passive.HALO_HUD, 2)
                .passive(Passive.FLAPS, 1)
                .plateGrade(2);
            case 4 -> b
                .allSections(goldTitanium)
                .compositions(titaniumDiamond, Section.HELMET, Section.CHEST, Section.BOOT_L, Section.BOOT_R)
                .active(Attachment.ARC_THRUSTERS, 3)
                .active(Attachment.REPULSORS, 2)
                .active(Attachment.UNIBEAM, 1)
                .active(Attachment.MINI_TURRETS, 2)
                .active(Attachment.MINI_JERICHO, 2)
                .active(Attachment.HIP_FLARES, 2)
                .passive(Passive.HALO_HUD, 2)
                .passive(Passive.SYSTEM_DIAGNOSTICS, 1)
                .passive(Passive.FLAPS, 2)
                .plateGrade(3);
            case 5 -> b
                .allSections(goldTitanium)
                .maskStyle(MaskStyle.S)
                .compositions(titaniumDiamond, Section.HELMET, Section.MASK,
                        Section.CHEST, Section.BOOT_L, Section.BOOT_R)
                .active(Attachment.ARC_THRUSTERS, 2)
                .active(Attachment.REPULSORS, 2)
                .active(Attachment.UNIBEAM, 1)
                .passive(Passive.SUITCASE, 2)
                .passive(Passive.HALO_HUD, 2)
                .passive(Passive.FLAPS, 1)
                .plateGrade(3);
            case 6 -> b
                .allSections(titaniumDiamond)
                .compositions(Composition.of(Material.DIAMOND), Section.HELMET, Section.CHEST)
                .active(Attachment.ARC_THRUSTERS, 4)
                .active(Attachment.REPULSORS, 2)
                .active(Attachment.UNIBEAM, 1)
                .active(Attachment.WRIST_LASERS, 1)
                .active(Attachment.WRIST_FLECHETTES, 1)
                .active(Attachment.SHOULDER_LASERS, 1)
                .active(Attachment.SHOULDER_MISSILES, 2)
                .active(Attachment.MINI_JERICHO, 2)
                .passive(Passive.HALO_HUD, 3)
                .passive(Passive.SYSTEM_DIAGNOSTICS, 1)
                .passive(Passive.LIFE_SUPPORT, 1)
                .passive(Passive.FLAPS, 3)
                .plateGrade(4);
            case 7 -> b
                .allSections(Composition.alloy(Material.TITANIUM, Material.NETHERITE))
                .compositions(Composition.alloy(Material.DIAMOND, Material.NETHERITE),
                        Section.HELMET, Section.MASK, Section.CHEST, Section.STOMACH,
                        Section.SHOULDER_L, Section.SHOULDER_R, Section.BOOT_L, Section.BOOT_R)
                .active(Attachment.ARC_THRUSTERS, 6)
                .active(Attachment.BACK_THRUSTERS, 1)
                .active(Attachment.REPULSORS, 3)
                .active(Attachment.UNIBEAM, 2)
                .active(Attachment.WRIST_LASERS, 2)
                .active(Attachment.WRIST_FLECHETTES, 2)
                .active(Attachment.SHOULDER_LASERS, 2)
                .active(Attachment.SHOULDER_MISSILES, 3)
                .active(Attachment.MINI_JERICHO, 2)
                .passive(Passive.HALO_HUD, 3)
                .passive(Passive.SYSTEM_DIAGNOSTICS, 1)
                .passive(Passive.LIFE_SUPPORT, 2)
                .passive(Passive.POD_DEPLOY, 1)
                .passive(Passive.FLAPS, 4)
                .plateGrade(5);
            // This can only be reached if FIRST or LAST is widened without adding a case here.
            default -> throw new IllegalArgumentException("no default Mark " + mark);
        }
        return b.build();
    }

    /**
     * The preset id for a Mark. Distinct from {@link #id(int)} only for {@value #PRESET_FIRST}, which
     * gets its own stable id.
     */
    public static UUID presetId(int mark) {
        // Mark 1 is outside FIRST..LAST, so it needs its own id; mark() never maps this id back to
        // 1, and isBuiltin is false for it.
        return mark == PRESET_FIRST
                ? UUID.nameUUIDFromBytes("melmelix:suit_design/preset/mark1".getBytes(StandardCharsets.UTF_8))
                : id(mark);
    }

    private static SuitDesignData mark1Look;

    /**
     * The preset's look. For Mark&nbsp;1 this is built once and cached, with the Mark&nbsp;1 textures
     * and iron on every section; for other Marks up to {@link #LAST} it is the matching shipped
     * default, and {@code null} above that.
     */
    public static synchronized SuitDesignData presetLook(int mark) {
        if (mark == PRESET_FIRST) {
            if (mark1Look == null) {
                // Built apart from all() and with no builtinMark, so it is not a built-in design.
                mark1Look = SuitDesignData.builder()
                        .id(presetId(PRESET_FIRST)).name("Mark 1").owner(SuitDesignData.NOBODY)
                        .scale(1.0F)
                        .textures(textures(PRESET_FIRST))
                        .params(MarkParams.MARK1)
                        .core(CoreShape.CIRCLE)
                        .maskStyle(MaskStyle.DEFAULT)
                        .allSections(Composition.of(Material.IRON))
                        .build();
            }
            return mark1Look;
        }
        // Marks 2 to 7 give the shipped default, and Marks 0 or below also give null through of.
        return mark > LAST ? null : of(mark);
    }

    /** The default design's per-section compositions for a Mark. */
    public static Map<Section, Composition> compositions(int mark) {
        // Throws NullPointerException for any Mark outside FIRST..LAST, because of returns null
        // there.
        return of(mark).compositions();
    }

}
