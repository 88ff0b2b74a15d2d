package com.melmelix.registry;

import com.melmelix.travel.Bookmark;
import com.melmelix.worthy.WorthState;
import com.mojang.serialization.Codec;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The data kept on each player: quest stages and marks, the worthiness ledger, the accessory, cape
 * and core slots, bookmarks and job boards. Every entry is saved with the player; all but the
 * storm charge are carried over on death, so dying never costs progress. ResetRestore wipes them
 * all through {@link #ATTACHMENTS}.
 */
public final class ModAttachments {
    /**
     * Static fields initialize in textual order, so this register has to stay the first field.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "melmelix");

    // =====================================================================
    // Stones and their quests
    // =====================================================================
    /** The stones a player has gathered, one bit each (see StoneQuests.GOT_*). */
    public static final Supplier<AttachmentType<Integer>> STONES_GATHERED = counter("stones_gathered");
    /** Mind Stone quest stage. */
    public static final Supplier<AttachmentType<Integer>> MIND_QUEST = counter("mind_quest");
    /** Orb (Power Stone) quest stage and the epoch it was last caught up to. */
    public static final Supplier<AttachmentType<Integer>> ORB_QUEST = counter("orb_quest");
    public static final Supplier<AttachmentType<Integer>> ORB_EPOCH = counter("orb_epoch");
    /** Eye (Time Stone) quest stage and its epoch. */
    public static final Supplier<AttachmentType<Integer>> EYE_QUEST = counter("eye_quest");
    public static final Supplier<AttachmentType<Integer>> EYE_EPOCH = counter("eye_epoch");
    /** Aether quest stage and the realm cycle it belongs to. */
    public static final Supplier<AttachmentType<Integer>> AETHER_QUEST = counter("aether_quest");
    public static final Supplier<AttachmentType<Integer>> AETHER_EPOCH = counter("aether_epoch");
    /** The epoch of the "all quests" restart. */
    public static final Supplier<AttachmentType<Integer>> ALL_EPOCH = counter("all_epoch");
    /** What Odin has spoken of about the Aether, one bit each. */
    public static final Supplier<AttachmentType<Integer>> ODIN_HEARD = counter("odin_heard");
    /** What Odin has commented on, one bit each. */
    public static final Supplier<AttachmentType<Integer>> ODIN_COMMENTED = counter("odin_commented");
    /** Nidavellir: 0 unchecked, 1 locked, 2 open. */
    public static final Supplier<AttachmentType<Integer>> NIDAVELLIR_OPEN = counter("nidavellir_open");
    /** Vormir: 0 unchecked, 1 locked, 2 open. */
    public static final Supplier<AttachmentType<Integer>> VORMIR_OPEN = counter("vormir_open");
    public static final Supplier<AttachmentType<Boolean>> DORMAMMU_SEEN = flag("dormammu_seen");
    public static final Supplier<AttachmentType<Boolean>> VISHANTI = flag("vishanti");
    public static final Supplier<AttachmentType<Boolean>> WITHER_SLAIN = flag("wither_slain");
    /** Withers killed outside survival, left out of the Wither statistic. */
    public static final Supplier<AttachmentType<Integer>> CREATIVE_WITHERS = counter("creative_withers");
    /** Diamond armour gained outside survival, left out of the courier's count. */
    public static final Supplier<AttachmentType<Integer>> CREATIVE_NETHERITE = counter("creative_netherite");
    public static final Supplier<AttachmentType<Boolean>> BIFROST_SUMMONED = flag("bifrost_summoned");

    // =====================================================================
    // Knowhere and the Collector
    // =====================================================================
    public static final Supplier<AttachmentType<Boolean>> KNOWHERE_VISITED = flag("knowhere_visited");
    public static final Supplier<AttachmentType<Boolean>> COLLECTOR_MET = flag("collector_met");
    /** The Collector has told the Tesseract's tale. */
    public static final Supplier<AttachmentType<Boolean>> COLLECTOR_TALE = flag("collector_tale");
    /** The artifacts the Collector has told of, one bit each. */
    public static final Supplier<AttachmentType<Integer>> COLLECTOR_TOLD = counter("collector_told");
    /** Knowhere stall jobs, keyed by stall. */
    public static final Supplier<AttachmentType<CompoundTag>> KNOWHERE_JOBS = tag("knowhere_jobs");
    /** Civilisation bounties, keyed by site id. */
    public static final Supplier<AttachmentType<CompoundTag>> CIV_JOBS = tag("civ_jobs");

    // =====================================================================
    // Quest book
    // =====================================================================
    /** The quest log's mark bits. */
    public static final Supplier<AttachmentType<Integer>> QUEST_LOG = counter("quest_log");
    public static final Supplier<AttachmentType<Integer>> BOSSES_SLAIN = counter("bosses_slain");
    public static final Supplier<AttachmentType<Integer>> NPCS_MET = counter("npcs_met");
    public static final Supplier<AttachmentType<Integer>> ABILITY_PAGES = counter("ability_pages");
    /** The old single word of ability slots, folded into ABILITY_SLOT_WORDS on the next look. */
    public static final Supplier<AttachmentType<Long>> ABILITY_SLOTS = ATTACHMENTS.register(
            "ability_slots", () -> AttachmentType.builder(() -> 0L)
                    .serialize(Codec.LONG).copyOnDeath().build());
    public static final Supplier<AttachmentType<List<Long>>> ABILITY_SLOT_WORDS = ATTACHMENTS.register(
            "ability_slot_words", () -> AttachmentType.<List<Long>>builder(() -> List.of())
                    .serialize(Codec.LONG.listOf()).copyOnDeath().build());
    /** Gorrak's recipes the player has learned, one bit a recipe. */
    public static final Supplier<AttachmentType<Integer>> GORRAK_RECIPES = counter("gorrak_recipes");

    // =====================================================================
    // Worthiness
    // =====================================================================
    /** The old effort value, still read through the bands. */
    public static final Supplier<AttachmentType<Integer>> WORTHINESS = counter("worthiness");
    public static final Supplier<AttachmentType<WorthState>> WORTH_STATE = ATTACHMENTS.register(
            "worth_state", () -> AttachmentType.builder(() -> WorthState.NONE)
                    .serialize(WorthState.CODEC).copyOnDeath().build());
    public static final Supplier<AttachmentType<Boolean>> GAUNTLET_REVEALED = flag("gauntlet_revealed");
    /** Mjolnir's storm gauge; saved, but a respawned body starts empty. */
    public static final Supplier<AttachmentType<Integer>> MJOLNIR_CHARGE = ATTACHMENTS.register(
            "mjolnir_charge", () -> AttachmentType.builder(() -> 0).serialize(Codec.INT).build());

    // =====================================================================
    // Slots and travel
    // =====================================================================
    public static final Supplier<AttachmentType<ItemStack>> ACCESSORY = slot("accessory");
    public static final Supplier<AttachmentType<ItemStack>> CAPE_SLOT = slot("cape_slot");
    public static final Supplier<AttachmentType<ItemStack>> CORE_SLOT = slot("core_slot");
    public static final Supplier<AttachmentType<List<Bookmark>>> BOOKMARKS = ATTACHMENTS.register(
            "bookmarks", () -> AttachmentType.<List<Bookmark>>builder(() -> List.of())
                    .serialize(Bookmark.CODEC.listOf()).copyOnDeath().build());

    private ModAttachments() {}

    /** A saved int starting at 0, kept across death. */
    private static Supplier<AttachmentType<Integer>> counter(String id) {
        return ATTACHMENTS.register(id, () -> AttachmentType.builder(() -> 0)
                .serialize(Codec.INT).copyOnDeath().build());
    }

    /** A saved flag starting false, kept across death. */
    private static Supplier<AttachmentType<Boolean>> flag(String id) {
        return ATTACHMENTS.register(id, () -> AttachmentType.builder(() -> false)
                .serialize(Codec.BOOL).copyOnDeath().build());
    }

    /** A saved tag starting empty, kept across death. */
    private static Supplier<AttachmentType<CompoundTag>> tag(String id) {
        return ATTACHMENTS.register(id, () -> AttachmentType.builder(CompoundTag::new)
                .serialize(CompoundTag.CODEC).copyOnDeath().build());
    }

    /**
     * A saved slot starting empty. Kept across death: without keepInventory the slot's drop
     * handler has already emptied it.
     */
    private static Supplier<AttachmentType<ItemStack>> slot(String id) {
        return ATTACHMENTS.register(id, () -> AttachmentType.builder(() -> ItemStack.EMPTY)
                .serialize(ItemStack.OPTIONAL_CODEC).copyOnDeath().build());
    }
}
