/*
 * Runs a stationary forge NPC on the server. Dialogue options and a forge menu lead to
 * forgeRequest, which checks eligibility, worthiness and the one-bonded-Mjolnir rule. pay() then
 * removes the price all or nothing into paid, and start() records the order and compiles the
 * recipe data into a ForgePlan timeline. On every server tick, tick() hands the current native
 * tick (the synced FORGE_T) to forge(), which picks the pose, held items and effects by tick
 * range; advance() then steps the segment counters and publishes the next native tick. Delivery
 * happens when the table mark is crossed, and a native tick outside every phase range ends the
 * order and resumes his 440-tick idle tour. Clients see only the synced fields; the server-only
 * order state is saved with its timeline position, and a destroyed smith hands back the result or
 * the payment.
 */
package com.melmelix.asgardforge;

import com.melmelix.forge.ForgeMenu;
import com.melmelix.forge.recipes.ForgeRecipe;
import com.melmelix.forge.recipes.ForgeRecipes;
import com.melmelix.item.SafeStacks;
import com.melmelix.npc.Dialogue;
import com.melmelix.npc.Summoned;
import com.melmelix.npc.Talker;
import com.melmelix.quest.GauntletKnowledge;
import com.melmelix.quest.Milestones;
import com.melmelix.quest.NpcBook;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StoneQuests;
import com.melmelix.quest.StoryMode;
import com.melmelix.quest.StoryProgress;
import com.melmelix.registry.ModAttachments;
import com.melmelix.registry.ModComponents;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;
import com.melmelix.ronan.CosmiRodItem;
import com.melmelix.storm.StormBondData;
import com.melmelix.storm.Weapon;
import com.melmelix.world.asgard.gen.ForgePieces;
import com.melmelix.worthy.Worthiness;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Gorrak the Orc Smith of the Asgard forge. He takes forge orders from players, takes the
 * price out of their inventory, and plays the forging ceremony across the forge's stations
 * (furnace, cast and cooling bath, altar, anvil, table) before handing over the result.
 * Between orders he tours the anvil and the furnace. He is invulnerable, immovable and
 * never despawns.
 */
public class OrcSmithEntity extends PathfinderMob implements Talker, ForgeMenu.Smith {

    // action animations, synced
    public static final int ACT_NONE = 0;
    /**
     * Values of the synced ACTION field, written by setAction and read through action(); ACT_NONE
     * (0) is also the synced default.
     */
    public static final int ACT_HAMMER = 1;  // swinging the mace
    public static final int ACT_POKE = 2;    // prodding the furnace with a stick
    public static final int ACT_CARRY = 3;   // holding items out
    public static final int ACT_THROW = 4;   // tossing into the furnace or bath
    public static final int ACT_INFUSE = 5;  // working the altar

    // ── Timeline (native forge ticks) ───────────────────────────────────
    public static final int T_AT_FURNACE = 40;     // arrives at the furnace with the toss items
    /**
     * Native forge ticks: forge() compares FORGE_T against these marks, and at() fires one-shot
     * effects when a mark is crossed, so each phase runs from the previous bound used in forge()
     * up to its own.
     */
    public static final int T_TOSS_URU = 46;       // first item thrown
    public static final int T_TOSS_CLOCK = 60;     // second item thrown
    public static final int FLIGHT = 14;
    public static final int T_SMELT = 76;          // smelting starts
    public static final int T_SMELTED = 330;       // lava scooped from the furnace
    public static final int T_AT_CAST = 375;       // arrives at the cast
    public static final int T_POURED = 392;        // cast poured, cooling begins
    /**
     * End of the cooling window: the steam heat in forge() falls linearly from 1 at T_AT_CAST
     * toward 0 here.
     */
    public static final int T_COOLED = 560;
    public static final int T_CRACK = 574;         // the cast is broken open
    public static final int T_LIFT_CASING = 590;
    public static final int T_AT_ALTAR = 635;
    public static final int T_INFUSE = 645;
    public static final int T_INFUSED = 845;
    public static final int T_LIFT_INFUSED = 860;
    public static final int T_AT_ANVIL = 890;
    public static final int T_FINISH = 896;        // hammering at the anvil starts
    /**
     * Ends the anvil phase and also bounds the MJOLNIR branch, so for MJOLNIR mjolnir() covers
     * every tick from T_LIFT_CASING up to here.
     */
    public static final int T_FUSED = 985;         // finale
    public static final int T_LIFT_COMPASS = 1007;
    /**
     * Crossing this mark calls deliver(); approach() snaps onto the table from tick 1044, when its
     * remaining budget T_AT_TABLE - t drops to 1.
     */
    public static final int T_AT_TABLE = 1045;     // delivery
    /**
     * advance() publishes this once the plan has no segment left; forge() has no phase for it, so
     * it lands in the reset branch and ends the order.
     */
    public static final int T_DONE = 1060;

    /**
     * Same tick as T_INFUSE: MJOLNIR starts hammering on the tick the other recipes start the
     * altar ritual.
     */
    public static final int T_STAR = 645;          // Mjolnir: hammering starts
    public static final int T_SHAPED = 905;        // Mjolnir: head shaped
    public static final int T_HANDLE_SET = 961;    // Mjolnir: handle fitted
    public static final int URU = 8;

    /** The built-in recipes. `start` is a timeline tick, `key` suffixes the dialogue keys,
     *  and the two colors tint his sparks and runes. */
    public enum Recipe {
        /**
         * Constructor order: start tick, dialogue key suffix, primary color (colorA), secondary
         * color (colorB), star flag; only MJOLNIR has star false.
         */
        COMPASS(0, "", new Vector3f(0.35f, 1.0f, 0.45f), new Vector3f(1.0f, 0.8f, 0.25f), true),
        MJOLNIR(0, "_mjolnir", new Vector3f(0.45f, 0.7f, 1.0f),
                new Vector3f(0.85f, 0.88f, 0.95f), false),
        STAR_STICK(590, "_star_stick", new Vector3f(0.35f, 1.0f, 0.45f),
                new Vector3f(1.0f, 0.8f, 0.25f), true),
        COSMI_ROD(590, "_cosmi_rod", new Vector3f(0.72f, 0.38f, 1.0f),
                new Vector3f(1.0f, 0.8f, 0.25f), true),
        TRACKER(0, "_tracker", new Vector3f(1.0f, 0.88f, 0.15f),
                new Vector3f(1.0f, 0.97f, 0.62f), true),
        INFINITY_TEMPLATE(590, "_infinity_template", new Vector3f(0.62f, 0.30f, 1.0f),
                new Vector3f(1.0f, 0.8f, 0.25f), true),
        // Data-defined recipes: items come from the recipe data, these colors stand in.
        CUSTOM(0, "_custom", new Vector3f(0.45f, 0.7f, 1.0f),
                new Vector3f(1.0f, 0.8f, 0.25f), true);

        public final int start;
        public final String key;
        /**
         * Read only by finale().
         */
        public final boolean star;
        private final Vector3f cA, cB;
        Recipe(int start, String key, Vector3f a, Vector3f b, boolean star) {
            this.start = start; this.key = key; this.cA = a; this.cB = b; this.star = star;
        }

        /**
         * Passed to ForgeMenu.maxCrafts as its second argument; true for STAR_STICK alone.
         */
        public boolean utility() { return this == STAR_STICK; }

        public int maxCrafts() { return ForgeMenu.maxCrafts(result(), utility()); }

        public boolean magic() { return this != MJOLNIR; }

        /**
         * Lower-cased enum name, e.g. STAR_STICK gives "star_stick"; byId and
         * ForgeRecipes.defaultOf look recipes up by it.
         */
        public String id() { return name().toLowerCase(Locale.ROOT); }

        public static Recipe byId(String id) {
            // CUSTOM is skipped, so "custom" yields null, and menu() drops any built-in id that
            // resolves to null.
            for (Recipe r : values()) if (r != CUSTOM && r.id().equals(id)) return r;
            return null;
        }

        /** Out-of-range indices fall back to COMPASS. */
        public static Recipe of(int i) {
            // Seven constants give valid indices 0 to 6; e.g. a saved ordinal of 7 or -1 yields
            // COMPASS rather than throwing.
            Recipe[] all = values();
            return i >= 0 && i < all.length ? all[i] : COMPASS;
        }

        /** The materials this recipe costs. */
        public List<ItemStack> price() {
            // Priced for a single craft. In this class the list is read only when an old save has
            // no payment record; orders take their costs from ForgeRecipes.cost.
            return switch (this) {
                case COMPASS -> List.of(new ItemStack(ModItems.URU_INGOT.get(), 8),
                        new ItemStack(Items.CLOCK), new ItemStack(Items.NETHER_STAR));
                case MJOLNIR -> List.of(new ItemStack(ModItems.URU_BLOCK.get()),
                        new ItemStack(ModItems.URU_INGOT.get(), 2), new ItemStack(Items.STICK));
                case STAR_STICK -> List.of(new ItemStack(Items.STICK), new ItemStack(Items.NETHER_STAR),
                        new ItemStack(ModItems.URU_INGOT.get(), 3));
                case COSMI_ROD -> List.of(new ItemStack(ModItems.COSMI_ROD.get()),
                        new ItemStack(ModItems.URU_BLOCK.get()),
                        new ItemStack(Items.NETHER_STAR),
                        new ItemStack(ModItems.STAR_INFUSED_STICK.get()));
                case TRACKER -> List.of(new ItemStack(Items.COMPASS),
                        new ItemStack(ModItems.URU_BLOCK.get()),
                        new ItemStack(Items.NETHER_STAR),
                        new ItemStack(Items.DRAGON_EGG),
                        new ItemStack(Items.ENCHANTED_BOOK));
                // Asks for a rod that already carries the repaired flag, as built by mendedRod().
                case INFINITY_TEMPLATE -> List.of(mendedRod(),
                        new ItemStack(Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE),
                        new ItemStack(ModItems.URU_INGOT.get(), 8),
                        new ItemStack(Items.NETHER_STAR));
                case CUSTOM -> List.of();
            };
        }

        /** A Cosmi Rod marked as repaired. */
        static ItemStack mendedRod() {
            // Sets COSMI_ROD_REPAIRED to true on a fresh rod; used by INFINITY_TEMPLATE's price
            // and extras.
            ItemStack rod = new ItemStack(ModItems.COSMI_ROD.get());
            rod.set(ModComponents.COSMI_ROD_REPAIRED.get(), true);
            return rod;
        }

        /** Main-hand item tossed into the furnace at T_TOSS_URU. */
        public ItemStack tossA() {
            // Held in the main hand on the walk to the furnace and released at T_TOSS_URU; EMPTY
            // leaves that hand bare.
            return switch (this) {
                case COMPASS -> new ItemStack(ModItems.URU_INGOT.get(), 8);
                case MJOLNIR, TRACKER -> new ItemStack(ModItems.URU_BLOCK.get());
                default -> ItemStack.EMPTY;
            };
        }

        /** Off-hand item tossed into the furnace at T_TOSS_CLOCK. */
        public ItemStack tossB() {
            // Held in the off hand until T_TOSS_CLOCK.
            return switch (this) {
                case COMPASS -> new ItemStack(Items.CLOCK);
                case MJOLNIR -> new ItemStack(ModItems.URU_INGOT.get(), 2);
                case TRACKER -> new ItemStack(Items.COMPASS);
                default -> ItemStack.EMPTY;
            };
        }

        /** What he carries from the cast to the altar and anvil. */
        public ItemStack casing() {
            // For MJOLNIR this is the head carried to the anvil in mjolnir(); for the other
            // recipes it is held on the way to the altar, while placing, and on the way to the
            // anvil.
            return switch (this) {
                case COMPASS, TRACKER -> new ItemStack(ModItems.URU_COMPASS_CASING.get());
                case MJOLNIR -> new ItemStack(ModItems.MJOLNIR_HEAD_CAST.get());
                case STAR_STICK -> new ItemStack(Items.STICK);
                case COSMI_ROD -> new ItemStack(ModItems.COSMI_ROD.get());
                case INFINITY_TEMPLATE -> new ItemStack(Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE);
                case CUSTOM -> ItemStack.EMPTY;
            };
        }

        /** Carried to the altar beside the casing; EMPTY for MJOLNIR and CUSTOM. */
        public ItemStack infuse() {
            return this == MJOLNIR || this == CUSTOM ? ItemStack.EMPTY : new ItemStack(Items.NETHER_STAR);
        }

        /** Further ingredients besides the tossed ones, the casing and the infusion. */
        public List<ItemStack> extras() {
            // Returned by workExtras() for built-in recipes; forge() itself never puts these in
            // his hands.
            return switch (this) {
                case STAR_STICK -> List.of(new ItemStack(ModItems.URU_INGOT.get(), 3));
                case COSMI_ROD -> List.of(new ItemStack(ModItems.URU_BLOCK.get()),
                        new ItemStack(ModItems.STAR_INFUSED_STICK.get()));
                case TRACKER -> List.of(new ItemStack(Items.DRAGON_EGG),
                        new ItemStack(Items.ENCHANTED_BOOK));
                case INFINITY_TEMPLATE -> List.of(mendedRod(), new ItemStack(ModItems.URU_INGOT.get(), 8));
                default -> List.of();
            };
        }

        /** The deliverable. */
        public ItemStack result() {
            // Reached through workResult() whenever the synced WORK stack is empty.
            return switch (this) {
                case COMPASS -> new ItemStack(ModItems.TEMPORAL_COMPASS.get());
                case MJOLNIR -> plainMjolnir();
                case STAR_STICK -> new ItemStack(ModItems.STAR_INFUSED_STICK.get());
                // Same repaired flag as mendedRod(); made() instead mends a copy of the rod
                // actually paid, so the player's own rod comes back.
                case COSMI_ROD -> {
                    ItemStack rod = new ItemStack(ModItems.COSMI_ROD.get());
                    rod.set(ModComponents.COSMI_ROD_REPAIRED.get(), true);
                    yield rod;
                }
                case TRACKER -> new ItemStack(ModItems.COGNITIVE_TRACKER.get());
                case INFINITY_TEMPLATE -> new ItemStack(ModItems.INFINITY_SMITHING_TEMPLATE.get());
                case CUSTOM -> ItemStack.EMPTY;
            };
        }

        public Vector3f colorA() { return cA; }
        public Vector3f colorB() { return cB; }

        /** A Mjolnir marked as not enchanted. */
        static ItemStack plainMjolnir() {
            ItemStack m = new ItemStack(ModItems.MJOLNIR.get());
            m.set(ModComponents.MJOLNIR_ENCHANTED.get(), false);
            return m;
        }
    }

    /**
     * Synced to clients: the current ACT_ code.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(OrcSmithEntity.class, EntityDataSerializers.INT);
    /**
     * -1 while idle, otherwise the native tick forge() runs next on the server; saved as ForgeT.
     */
    private static final EntityDataAccessor<Integer> FORGE_T =
            SynchedEntityData.defineId(OrcSmithEntity.class, EntityDataSerializers.INT);
    /**
     * Ordinal of the Recipe, read back through Recipe.of, so a bad value reads as COMPASS.
     */
    private static final EntityDataAccessor<Integer> RECIPE =
            SynchedEntityData.defineId(OrcSmithEntity.class, EntityDataSerializers.INT);
    /** The result being forged; EMPTY falls back to {@link Recipe#result}. */
    private static final EntityDataAccessor<ItemStack> WORK =
            SynchedEntityData.defineId(OrcSmithEntity.class, EntityDataSerializers.ITEM_STACK);
    /** Ordinal of the finishing station, read by {@link #station}. */
    private static final EntityDataAccessor<Integer> STATION =
            SynchedEntityData.defineId(OrcSmithEntity.class, EntityDataSerializers.INT);
    /** Items shown for a CUSTOM recipe's current stage. */
    private static final EntityDataAccessor<ItemStack> SHOW_A =
            SynchedEntityData.defineId(OrcSmithEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<ItemStack> SHOW_B =
            SynchedEntityData.defineId(OrcSmithEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<ItemStack> SHOW_C =
            SynchedEntityData.defineId(OrcSmithEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<ItemStack> SHOW_D =
            SynchedEntityData.defineId(OrcSmithEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * Slot order matters: workTossA and workInfuse read slot 0, workTossB reads slot 1, and
     * workExtras reads slots 1 to 3.
     */
    private static final EntityDataAccessor<ItemStack>[] SHOW = new EntityDataAccessor[] {
            SHOW_A, SHOW_B, SHOW_C, SHOW_D };

    // ── Server-only order state ─────────────────────────────────────────
    private UUID quester;
    /**
     * Stored next to quester and saved with it; cleared when the order ends.
     */
    private String questerName = "";
    /** What was actually taken from the player, returned if the order fails. */
    private final List<ItemStack> paid = new ArrayList<>();
    /**
     * Position in the idle tour: routine() takes it modulo 440, and the order reset sets it to
     * 200.
     */
    private int idleT;
    /** How many results this order makes. */
    private int crafts = 1;

    /** The recipe data being executed, captured when the order starts. */
    private ForgeRecipe work;

    /** The compiled timeline, derived from `work` and never saved. */
    private List<ForgePlan.Seg> plan;
    /** Current segment and step within it. */
    private int seg;
    /**
     * seg indexes plan(); local counts the steps spent inside that segment and is compared with
     * its duration in advance().
     */
    private int local;
    /** The last native tick run, so one-shot effects fire once on crossing. */
    private int prevT = -1;

    /**
     * Persistence keeps him from despawning, and zero drop chances keep the props he is given to
     * hold from dropping.
     */
    public OrcSmithEntity(EntityType<? extends OrcSmithEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired();
        setDropChance(EquipmentSlot.MAINHAND, 0f);
        setDropChance(EquipmentSlot.OFFHAND, 0f);
    }

    /**
     * Sets body and head yaw along with the entity yaw so he faces that way from the first frame,
     * and starts him holding the mace used for idle hammering.
     */
    public static OrcSmithEntity create(Level level, Vec3 at, float yaw) {
        OrcSmithEntity e = new OrcSmithEntity(ModEntities.ORC_SMITH.get(), level);
        e.moveTo(at.x, at.y, at.z, yaw, 0f);
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);
        e.hold(new ItemStack(Items.MACE), ItemStack.EMPTY);
        return e;
    }

    /**
     * Movement speed 0 because approach() moves him with setPos rather than navigation; full
     * knockback resistance goes with the knockback override.
     */
    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 200)
                .add(Attributes.MOVEMENT_SPEED, 0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1);
    }

    /**
     * FORGE_T starts at -1, so a fresh smith is idle; WORK and all four SHOW stacks start empty.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, ACT_NONE);
        builder.define(FORGE_T, -1);
        builder.define(RECIPE, 0);
        builder.define(WORK, ItemStack.EMPTY);
        builder.define(STATION, 0);
        for (var show : SHOW) builder.define(show, ItemStack.EMPTY);
    }

    /** He positions himself every tick; no goals. */
    @Override
    protected void registerGoals() {
    }

    public int action() { return entityData.get(ACTION); }

    /** -1 while idle. */
    public int forgeT() { return entityData.get(FORGE_T); }

    /**
     * Idle is exactly FORGE_T -1; the reset branch of forge() and remove() both write -1.
     */
    public boolean forging() { return forgeT() >= 0; }

    public Recipe recipe() { return Recipe.of(entityData.get(RECIPE)); }

    private boolean custom() { return recipe() == Recipe.CUSTOM; }

    /**
     * Finishing station by ordinal; it picks finishSpot() and finishTop().
     */
    public ForgeRecipe.Station station() { return ForgeRecipe.Station.of(entityData.get(STATION)); }

    /** The synced result, or the recipe's own result when none is synced. */
    public ItemStack workResult() {
        ItemStack synced = entityData.get(WORK);
        // Returns a copy, so callers that hand the stack out or change its count leave the synced
        // value untouched.
        return synced.isEmpty() ? recipe().result() : synced.copy();
    }

    private ItemStack show(int i) { return entityData.get(SHOW[i]).copy(); }

    /**
     * For CUSTOM recipes the hands show whatever enterSeg() put in the SHOW slots for the current
     * stage.
     */
    public ItemStack workTossA() { return custom() ? show(0) : recipe().tossA(); }
    public ItemStack workTossB() { return custom() ? show(1) : recipe().tossB(); }

    /** For CUSTOM the casing is a single result item. */
    public ItemStack workCasing() { return custom() ? workResult().copyWithCount(1) : recipe().casing(); }

    /**
     * For CUSTOM, slot 0 doubles as the altar item, so it is the same stack that workTossA shows.
     */
    public ItemStack workInfuse() { return custom() ? show(0) : recipe().infuse(); }

    /**
     * Empty SHOW slots are skipped, so for CUSTOM the list holds 0 to 3 stacks.
     */
    public List<ItemStack> workExtras() {
        if (!custom()) return recipe().extras();
        List<ItemStack> out = new ArrayList<>();
        for (int i = 1; i < SHOW.length; i++) {
            ItemStack s = show(i);
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    // ── Timeline helpers ────────────────────────────────────────────────

    /** True on the tick that first moves past mark x. */
    private boolean at(int t, int x) { return prevT < x && x <= t; }

    /** Periodic work: true when t is on the period, at most once per tick value. */
    private boolean every(int t, int n, int k) { return t != prevT && t % Math.max(1, n) == k; }

    /** The compiled timeline, built on first use. */
    private List<ForgePlan.Seg> plan() {
        // Built lazily and reset to null whenever work changes (start, reset, remove, load), so
        // the next call recompiles it.
        if (plan == null) {
            ForgeRecipe w = work;
            // A missing or stage-less program is replaced here, and the replacement is written
            // back into work so later reads and saves see the same data.
            if (w == null || w.stages().isEmpty()) {
                // No usable program: fall back to the built-in recipe, or a bare custom one.
                Recipe r = recipe();
                ForgeRecipe fallback = r == Recipe.CUSTOM ? null
                        : ForgeRecipes.defaultOf(r.id());
                // Last resort: a migrated bare recipe with no stages that keeps the synced
                // station.
                w = fallback == null ? ForgeRecipes.migrate(new ForgeRecipe("custom",
                        ForgeRecipe.Forge.ASGARD, "", 1, List.of(), station(), false, 0)) : fallback;
                work = w;
            }
            // The plan depends on the stages, the station, whether the recipe is MJOLNIR, and the
            // craft count.
            plan = ForgePlan.build(w.stages(), w.station(), recipe() == Recipe.MJOLNIR, crafts);
        }
        return plan;
    }

    /** Sets up the shown items for the segment just entered. */
    private void enterSeg() {
        List<ForgePlan.Seg> p = plan();
        // Past the end of the plan nothing changes: the SHOW slots and prevT stay as they were.
        if (seg >= p.size()) return;
        ForgePlan.Seg s = p.get(seg);
        List<ItemStack> items = new ArrayList<>();
        // Only CUSTOM stages put items on display, and only when the segment maps to a real stage
        // index; items that ForgeRecipe.item cannot resolve are skipped.
        if (custom() && s.stage() >= 0 && work != null && s.stage() < work.stages().size()) {
            for (ForgeRecipe.Cost c : work.stages().get(s.stage()).items()) {
                Item item = ForgeRecipe.item(c.item());
                if (item != null) items.add(new ItemStack(item));
            }
        }
        // Built-in recipes clear every slot here; a stage with more than four items shows only the
        // first four.
        for (int i = 0; i < SHOW.length; i++) {
            entityData.set(SHOW[i], i < items.size() ? items.get(i) : ItemStack.EMPTY);
        }
        // so the segment's first tick counts as a crossing
        prevT = s.a() - 1;
    }

    /** Moves the timeline one step and publishes the native tick in FORGE_T. */
    private void advance(int t) {
        // Called after forge() has run tick t.
        List<ForgePlan.Seg> p = plan();
        // Recording t first makes at() and every() treat it as done on the next tick; enterSeg()
        // may override this value.
        prevT = t;
        local++;
        // Example: a segment of duration 3 runs with local 0, 1 and 2; after the third run local
        // becomes 3, and the next segment is entered at local 0.
        if (seg < p.size() && local >= p.get(seg).duration()) {
            seg++;
            local = 0;
            enterSeg();
        }
        // Once the plan is exhausted FORGE_T becomes T_DONE, which forge() turns into the reset on
        // the following tick.
        entityData.set(FORGE_T,
                seg < p.size() ? p.get(seg).nativeAt(local) : T_DONE);
    }

    /** The kind of the current segment, or null past the end. */
    private ForgePlan.Kind segKind() {
        // remove() uses this to choose the refund; null means the plan has run out.
        List<ForgePlan.Seg> p = plan();
        return seg < p.size() ? p.get(seg).kind() : null;
    }

    /** Where he stands for the finale, by station. */
    private double[] finishSpot() {
        // Each ForgePieces spot is an {x, z, yaw} array, the layout that approach() reads.
        return switch (station()) {
            case ENCHANTING -> ForgePieces.AT_ALTAR;
            case FURNACE, COOLING_BATH -> ForgePieces.AT_CAST;
            default -> ForgePieces.AT_ANVIL;
        };
    }

    /** Where the finale effects play, by station. */
    public Vec3 finishTop() {
        return switch (station()) {
            case ENCHANTING -> altarTop();
            case FURNACE, COOLING_BATH -> castTop();
            default -> anvilTop();
        };
    }

    /**
     * Reads the current value first and writes only on change.
     */
    private void setAction(int a) { if (action() != a) entityData.set(ACTION, a); }

    // ── Talking ─────────────────────────────────────────────────────────

    @Override
    public Component speakerName() { return getDisplayName(); }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand calls and dead smiths fall through to PASS.
        if (hand == InteractionHand.MAIN_HAND && isAlive()) {
            if (player instanceof ServerPlayer sp) {
                // A summoned smith never opens dialogue or the forge.
                if (Summoned.is(this)) {
                    // summoned: only a short random line, at most once a second
                    if (tickCount - summonedTalkAt >= 20) {
                        summonedTalkAt = tickCount;
                        Summoned.chat(this, Component
                                .translatable("chat.melmelix.summoned.gorrak." + (1 + random.nextInt(4))), sp);
                    }
                } else {
                    NpcBook.met(sp, NpcBook.Npc.GORRAK);
                    talk(sp);
                }
            }
            // Reports success on both sides, so the client also treats the click as handled.
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        return InteractionResult.PASS;
    }

    /**
     * Starts at -100, so the first click always passes the 20-tick gap check.
     */
    private int summonedTalkAt = -100;

    private void talk(ServerPlayer player) {
        // While an order runs, no options are offered: the quester hears that he is working, and
        // anyone else hears that he is busy.
        if (forging()) {
            boolean theirs = player.getUUID().equals(quester);
            line(player, theirs ? "working" : "not_now", 80);
            grunt(player, false);
            return;
        }
        // same keys in the same order as choose() reads them
        List<Component> options = new ArrayList<>();
        // The option order must match choose(), which maps a chosen index back through the same
        // options() list.
        for (String key : options(player)) options.add(Component.translatable(switch (key) {
            case "ask_forge" -> "dialogue.melmelix.ask_forge";
            case "farewell" -> "dialogue.melmelix.farewell";
            default -> "dialogue.melmelix.orc_smith." + key;
        }));
        Dialogue.show(player, this,
                Component.translatable("dialogue.melmelix.orc_smith.what"), options);
        grunt(player, false);
    }

    /** The dialogue options for this player, by quest state. */
    private static List<String> options(ServerPlayer player) {
        // The order here fixes the option indices: quest offers first, then ask_forge and
        // farewell, which are always present.
        List<String> keys = new ArrayList<>();
        // Offered at eye stage 2 until the eye milestone is done; choosing it moves the stage to
        // 3.
        if (StoneQuests.eye(player) == 2 && !questDone(player, Recipe.COMPASS)) keys.add("ask_compass");
        if (mind(player) == 2 && !questDone(player, Recipe.TRACKER)) keys.add("ask_tracker");
        // ask_weapon needs all three conditions at once.
        if (StoneQuests.gatheredThree(player) && !StoneQuests.nidavellirOpen(player)
                && QuestProgress.unlocked(player, "bring_me_thanos")) {
            keys.add("ask_weapon");
        }
        keys.add("ask_forge");
        keys.add("farewell");
        return keys;
    }

    /** One menu entry: the recipe data and the built-in kind it maps to (CUSTOM for data-only). */
    record Offered(ForgeRecipe data, Recipe kind) {}

    /** The resolvable Asgard recipes this player may order. */
    static List<Offered> menu(ServerPlayer player) {
        // Only Asgard recipes that resolve are listed, in the order ForgeRecipes.of returns them.
        List<Offered> out = new ArrayList<>();
        for (ForgeRecipe f : ForgeRecipes.of(player.server, ForgeRecipe.Forge.ASGARD)) {
            if (!f.resolvable()) continue;
            // Built-in ids map to their enum constant; any other id becomes a CUSTOM entry driven
            // by its data.
            Recipe r = ForgeRecipes.ASGARD_BUILTIN.contains(f.id()) ? Recipe.byId(f.id()) : Recipe.CUSTOM;
            if (r == null) continue;
            if (available(player, r)) out.add(new Offered(f, r));
        }
        return out;
    }

    /**
     * COMPASS and TRACKER need the unlock and an unfinished quest unless story mode is off;
     * COSMI_ROD needs any Cosmi Rod in the inventory; INFINITY_TEMPLATE needs gauntlet knowledge
     * plus the quest, a worthiness bypass, or quest locks switched off; the rest are always
     * available.
     */
    private static boolean available(ServerPlayer player, Recipe r) {
        return switch (r) {
            case COMPASS, TRACKER -> StoryMode.off(player.server)
                    || unlocked(player, r) && !questDone(player, r);
            case COSMI_ROD -> player.getInventory().hasAnyMatching(s -> s.getItem() instanceof CosmiRodItem);
            case INFINITY_TEMPLATE -> (GauntletKnowledge.knowsNow(player)
                            && QuestProgress.unlocked(player, "do_it_myself"))
                    || Worthiness.bypass(player)
                    || !ForgeRecipes.questLocks(player.server);
            default -> true;
        };
    }

    static boolean worthy(ServerPlayer player, Offered o) {
        return ForgeRecipes.worthy(player, o.data());
    }

    /** Unlocked by the stored bit flags or by the quest stage. */
    static boolean unlocked(ServerPlayer player, Recipe r) {
        // One bit per enum ordinal, e.g. TRACKER (ordinal 4) is bit 16. Without the bit, COMPASS
        // counts as unlocked from eye stage 3 and TRACKER from mind stage 3.
        int bits = player.getData(ModAttachments.GORRAK_RECIPES.get());
        if ((bits & (1 << r.ordinal())) != 0) return true;
        return r == Recipe.COMPASS ? StoneQuests.eye(player) == 3
                : r == Recipe.TRACKER ? mind(player) == 3 : false;
    }

    static boolean questDone(ServerPlayer player, Recipe r) {
        Milestones.Artifact q = r == Recipe.COMPASS ? Milestones.Artifact.EYE
                : r == Recipe.TRACKER ? Milestones.Artifact.MIND : null;
        // Only COMPASS and TRACKER have a milestone; with story mode off nothing counts as done,
        // so both stay orderable.
        return q != null && !StoryMode.off(player.server) && StoryProgress.done(player, q);
    }

    /**
     * ORs in the recipe's bit, so repeated unlocks change nothing.
     */
    static void unlock(ServerPlayer player, Recipe r) {
        player.setData(ModAttachments.GORRAK_RECIPES.get(),
                player.getData(ModAttachments.GORRAK_RECIPES.get()) | (1 << r.ordinal()));
    }

    /**
     * Offers without a result or a cost are left out; forgeRequest repeats the same two checks.
     */
    private void openMenu(ServerPlayer player) {
        List<ForgeMenu.Offer> offers = new ArrayList<>();
        for (Offered o : menu(player)) {
            ItemStack result = ForgeRecipes.result(o.data());
            List<ItemStack> cost = ForgeRecipes.cost(o.data());
            if (result.isEmpty() || cost == null) continue;
            // A mend shows a fixed label instead of the result's item name.
            Component name = o.kind() == Recipe.COSMI_ROD
                    ? Component.translatable("gui.melmelix.forge_menu.mend_cosmi_rod")
                    : result.getHoverName();
            offers.add(new ForgeMenu.Offer(o.data().id(), name, result, cost,
                    ForgeRecipes.worthiness(player.server, o.data()),
                    worthy(player, o),
                    ForgeRecipes.maxCrafts(o.data())));
        }
        ForgeMenu.open(player, this, speakerName(), offers);
        grunt(player, false);
    }

    /**
     * Single-craft form.
     */
    @Override public void forgeRequest(ServerPlayer player, String id) { forgeRequest(player, id, 1); }

    @Override
    public void forgeRequest(ServerPlayer player, String id, int crafts) {
        // An order in progress blocks new ones; the quester and others hear different lines.
        if (forging()) { line(player, player.getUUID().equals(quester) ? "working" : "not_now", 80); grunt(player, false); return; }
        // The id is looked up in a fresh menu(), so recipes this player can no longer order are
        // refused.
        Offered o = null; for (Offered each : menu(player)) if (each.data().id().equals(id)) { o = each; break; }
        // Unknown ids, crafts outside 1 to the recipe's maximum, and recipes without result or
        // cost are dropped with no reply.
        if (o == null || crafts < 1 || crafts > ForgeRecipes.maxCrafts(o.data())
                || ForgeRecipes.result(o.data()).isEmpty() || ForgeRecipes.cost(o.data()) == null)
        { return; }
        Recipe r = o.kind();
        if (!worthy(player, o)) {
            // The required worthiness is passed as the line's argument.
            int need = ForgeRecipes.worthiness(player.server, o.data());
            Dialogue.say(player, this, Component.translatable(
                    r == Recipe.INFINITY_TEMPLATE
                            ? "dialogue.melmelix.orc_smith.unworthy_infinity_template"
                            : "dialogue.melmelix.orc_smith.unworthy", need), 140);
            grunt(player, false);
            return;
        }
        // only one bonded Mjolnir per player
        if (r == Recipe.MJOLNIR && hasBondedMjolnir(player)) {
            // Refused while any bond is stored under this player's Mjolnir key.
            line(player, "has_mjolnir", 140);
            grunt(player, false);
            return;
        }
        order(player, o, crafts);
    }

    /** The mind-stone quest stage. */
    static int mind(ServerPlayer player) {
        // Mind quest stage: 2 offers ask_tracker, 3 unlocks TRACKER, and deliver() moves 3 to 4.
        return player.getData(ModAttachments.MIND_QUEST.get());
    }

    static void setMind(ServerPlayer player, int stage) {
        player.setData(ModAttachments.MIND_QUEST.get(), stage);
    }

    /**
     * True when the storm bond data holds an entry under this player's Mjolnir key.
     */
    public static boolean hasBondedMjolnir(ServerPlayer player) {
        return StormBondData.get(player.server)
                .get(Weapon.MJOLNIR.key(player.getUUID())) != null;
    }

    @Override
    public void choose(ServerPlayer player, int option) {
        // While forging, only non-questers get a reply; the quester's choice is ignored silently.
        if (forging()) {
            if (!player.getUUID().equals(quester)) line(player, "not_now", 60);
            return;
        }
        // option indexes the options() list as it stands now, recomputed from quest state; indices
        // outside it are ignored.
        List<String> keys = options(player);
        if (option < 0 || option >= keys.size()) return;
        switch (keys.get(option)) {
            // Moves eye to stage 3 and also sets the unlock bit, so COMPASS stays unlocked through
            // the bit even if the stage moves on.
            case "ask_compass" -> { StoneQuests.setEye(player, 3); unlock(player, Recipe.COMPASS); line(player, "terms", 260); }
            case "ask_tracker" -> { setMind(player, 3); unlock(player, Recipe.TRACKER); line(player, "terms_tracker", 300); }
            case "ask_forge" -> openMenu(player);
            case "ask_weapon" -> {
                StoneQuests.openNidavellir(player);
                Dialogue.sayUnskippable(player, this, Component.translatable("dialogue.melmelix.orc_smith.nidavellir"));
            }
            // farewell, or any key without its own case, gets the parting line.
            default -> line(player, "go", 60);
        }
    }

    // ── The order ───────────────────────────────────────────────────────

    private void order(ServerPlayer player, Offered o, int crafts) {
        Recipe recipe = o.kind();
        // a built-in with non-default costs gets the custom lines
        String key = (recipe != Recipe.CUSTOM && !ForgeRecipes.defaultCosts(o.data()))
                ? Recipe.CUSTOM.key : recipe.key;
        // Nothing starts unless pay() took everything; a failed payment leaves the inventory
        // untouched and asks for the materials using the same key suffix.
        if (pay(player, o, crafts)) {
            start(player, o, crafts);
            line(player, "begin" + key, 120);
        } else {
            line(player, "bring" + key, 160);
            grunt(player, false);
        }
    }

    /**
     * Every line lives under dialogue.melmelix.orc_smith. plus the key; ticks is passed to
     * Dialogue.say.
     */
    private void line(ServerPlayer player, String key, int ticks) {
        Dialogue.say(player, this,
                Component.translatable("dialogue.melmelix.orc_smith." + key), ticks);
    }

    /**
     * Pitch varies between 0.55 and 0.65; with rain set, one of four random grunt messages also
     * goes to the player's action bar.
     */
    private void grunt(ServerPlayer player, boolean rain) {
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.PIGLIN_BRUTE_AMBIENT,
                SoundSource.NEUTRAL, 1f, 0.55f + random.nextFloat() * 0.1f);
        if (rain) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.orc_smith.grunt." + (1 + random.nextInt(4))), true);
        }
    }

    /**
     * Matching and counting go through ForgeMenu, so payment and the menu judge stacks the same
     * way.
     */
    private static boolean matches(ItemStack cost, ItemStack s) { return ForgeMenu.matches(cost, s); }

    private static int count(Inventory inv, ItemStack cost) { return ForgeMenu.count(inv, cost); }

    /** All or nothing. Taken stacks land in {@link #paid}. */
    private boolean pay(ServerPlayer player, Offered o, int crafts) {
        // paid is cleared first, so it holds only this order's items; a null cost fails before
        // anything is taken.
        Recipe recipe = o.kind();
        List<ItemStack> price = ForgeRecipes.cost(o.data());
        if (price == null) return false;
        Inventory inv = player.getInventory();
        paid.clear();
        // Creative mode skips the count check and takes nothing, except that a mend takes one rod
        // for the first Cosmi Rod cost entry.
        if (player.getAbilities().instabuild) {
            // creative orders are free, except that the rod to mend is still taken
            if (recipe == Recipe.COSMI_ROD) {
                for (ItemStack cost : price) {
                    if (cost.getItem() instanceof CosmiRodItem) { paid.addAll(take(inv, cost, 1)); break; }
                }
                inv.setChanged();
            }
            return true;
        }
        // First pass only checks: each cost needs its count times crafts in the inventory,
        // multiplied as long so large counts cannot overflow. Example: 8 uru ingots for 3 crafts
        // needs 24.
        for (ItemStack cost : price) {
            if (count(inv, cost) < (long) cost.getCount() * crafts) return false;
        }
        // Second pass removes items; it runs only after every check passed, which gives the
        // all-or-nothing rule.
        for (ItemStack cost : price) paid.addAll(take(inv, cost, cost.getCount() * crafts));
        // For a mend the gems stay on the paid rod, so made() carries them onto the repaired copy;
        // for other recipes they go back to the player now.
        if (recipe != Recipe.COSMI_ROD) returnStones(player);
        inv.setChanged();
        return true;
    }

    /** Gives back the gems socketed in any paid Cosmi Rod and keeps the rod without them. */
    private void returnStones(ServerPlayer player) {
        // Index loop because entries are replaced in place.
        for (int i = 0; i < paid.size(); i++) {
            ItemStack rod = paid.get(i);
            if (!(rod.getItem() instanceof CosmiRodItem)) continue;
            ItemContainerContents gems = rod.get(ModComponents.GEM_SLOTS.get());
            if (gems == null) continue;
            // The paid entry is swapped for a gemless copy, so a later refund returns the rod
            // without them.
            ItemStack emptied = rod.copy();
            emptied.remove(ModComponents.GEM_SLOTS.get());
            paid.set(i, emptied);
            // Gems that do not fit in the inventory are dropped at the player; the gold notice is
            // sent once per gem.
            for (ItemStack gem : gems.nonEmptyItemsCopy()) {
                if (!player.getInventory().add(gem)) player.drop(gem, false);
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.orc_smith.stones_returned")
                        .withStyle(ChatFormatting.GOLD), true);
            }
        }
    }

    /**
     * Walks slots in inventory order and shrinks the live stacks, returning copies of what was
     * removed; the total may be less than count if the inventory runs short.
     */
    private static List<ItemStack> take(Inventory inv, ItemStack cost, int count) {
        List<ItemStack> taken = new ArrayList<>();
        for (int i = 0; i < inv.getContainerSize() && count > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (!matches(cost, s)) continue;
            // Example: taking 8 from slots holding 5 and 6 takes 5, then 3, leaving 3 in the
            // second slot.
            int n = Math.min(count, s.getCount());
            taken.add(s.copyWithCount(n));
            s.shrink(n);
            count -= n;
        }
        return taken;
    }

    /**
     * Order matters: work and RECIPE must be set before enterSeg and plan() read them, and plan
     * must be nulled so the new work is compiled.
     */
    private void start(ServerPlayer player, Offered o, int crafts) {
        Recipe recipe = o.kind();
        // Clamped so crafts is at least 1.
        this.crafts = Math.max(1, crafts);
        quester = player.getUUID();
        questerName = player.getGameProfile().getName();
        work = ForgeRecipes.migrate(o.data());
        // WORK holds the data result, so workResult() no longer falls back to the enum's result.
        entityData.set(WORK, ForgeRecipes.result(o.data()));
        entityData.set(STATION, work.station().ordinal());
        // custom() reads RECIPE, so it must be set before enterSeg fills the SHOW slots.
        entityData.set(RECIPE, recipe.ordinal());

        // compile the timeline and start at its first step
        plan = null;
        // The timeline restarts at the first step of the first segment.
        seg = 0;
        local = 0;
        enterSeg();
        // An empty plan goes straight to T_DONE, which ends the order on the next tick.
        entityData.set(FORGE_T, plan().isEmpty() ? T_DONE : plan().get(0).nativeAt(0));
    }

    /** The finished item: a mended copy of the paid rod for COSMI_ROD, else the result times crafts. */
    private ItemStack made() {
        // Called at delivery and by remove().
        Recipe r = recipe();
        if (r == Recipe.COSMI_ROD) {
            // The first paid Cosmi Rod is copied, keeping its other components, and flagged as
            // repaired; without one, the result stack is used.
            for (ItemStack s : paid) if (s.getItem() instanceof CosmiRodItem) {
                ItemStack rod = s.copyWithCount(1);
                rod.set(ModComponents.COSMI_ROD_REPAIRED.get(), true);
                return rod;
            }
        }
        ItemStack out = workResult();
        // Capped at one stack: e.g. a result of 1 with 5 crafts gives 5, and a result of 4 with 20
        // crafts gives the smaller of the max stack size and 80.
        return crafts > 1 ? out.copyWithCount(Math.min(out.getMaxStackSize(), out.getCount() * crafts)) : out;
    }

    // ── Every tick ──────────────────────────────────────────────────────

    @Override
    public void tick() {
        super.tick();
        // All forging logic runs on the server; clients only render the synced fields.
        if (level().isClientSide || !(level() instanceof ServerLevel level)) return;
        // Velocity is cleared every tick on the server; his position is set by approach().
        setDeltaMovement(Vec3.ZERO);
        // Away from the forge, or when summoned, both the order timeline and the idle tour pause.
        if (!nearForge() || Summoned.is(this)) { setAction(ACT_NONE); return; }
        int t = forgeT();
        if (t >= 0) {
            // forge() may end the order by writing -1, so advance() runs only if the order is
            // still active; otherwise it would overwrite the reset.
            forge(level, t);
            if (forgeT() >= 0) advance(t);
        } else {
            routine(level);
        }
        // ambient forge effects while a player is near
        if (tickCount % 5 == 0 && level.getNearestPlayer(this, 48) != null) {
            // Ambient effects every 5 ticks while a player is within 48 blocks, whether idle or
            // forging, at fixed coordinates close to furnaceHeart().
            double mx = 65, my = 310, mz = -71.5;
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, mx, my, mz, 1, 0.5, 0.6, 1.2, 0.01);
            level.sendParticles(new DustParticleOptions(PURPLE, 1.2f), mx + 1, my, mz, 1, 0.4, 0.8, 1.0, 0);
            if (random.nextInt(4) == 0) level.sendParticles(ParticleTypes.WITCH, mx + 1.5, my + 0.5, mz, 1, 0.3, 0.5, 0.8, 0);
            // water falling from the bath's spout
            Vec3 spout = spout();
            level.sendParticles(ParticleTypes.FALLING_WATER, spout.x, spout.y, spout.z, 2, 0.05, 0, 0.05, 0);
            // The splash lands at a fixed height of 309 below the spout.
            if (random.nextInt(3) == 0) level.sendParticles(ParticleTypes.SPLASH, spout.x, 309, spout.z, 2, 0.15, 0, 0.15, 0);
            if (random.nextInt(3) == 0) {
                Vec3 a = altarTop();
                // With a count of 0, the three offset values act as the particle's motion and the
                // last argument as its speed.
                level.sendParticles(ParticleTypes.ENCHANT, a.x, a.y + 0.2, a.z, 0, 0, 1.2, 4.6, 1);
            }
        }
    }

    private static final Vector3f PURPLE = new Vector3f(0.62f, 0.30f, 1.0f);
    private static final Vector3f SOUL_BLUE = new Vector3f(0.30f, 0.85f, 1.0f);

    private boolean nearForge() {
        // In range when the horizontal distance from the fixed forge point is under 40 blocks and
        // the height difference is under 12.
        double dx = getX() - 53, dz = getZ() - -72, dy = getY() - 307;
        return dx * dx + dz * dz < 40 * 40 && Math.abs(dy) < 12;
    }

    // ── Idle routine ────────────────────────────────────────────────────

    private void routine(ServerLevel level) {
        // anvil work, walk to the furnace, poke the fire, walk back
        int cycle = 440, t = idleT++ % cycle;
        // The 440-tick tour: 0-199 hammering at the anvil, 200-249 walking to the furnace, 250-389
        // poking the fire, 390-439 walking back.
        if (t < 200) {
            approach(ForgePieces.AT_ANVIL, 1);
            hold(new ItemStack(Items.MACE), ItemStack.EMPTY);
            setAction(ACT_HAMMER);
            // Strikes follow game time rather than idleT: one blow every 20 ticks, at remainder
            // 12.
            if (level.getGameTime() % 20L == 12L) strike(level, 0.35f, false);
        } else if (t < 250) {
            setAction(ACT_NONE);
            // 250 - t ticks remain, so he reaches the furnace at t = 249, when the budget hits 1
            // and approach() snaps.
            approach(ForgePieces.AT_FURNACE, 250 - t);
        } else if (t < 390) {
            approach(ForgePieces.AT_FURNACE, 1);
            hold(new ItemStack(Items.STICK), ItemStack.EMPTY);
            setAction(ACT_POKE);
            if (level.getGameTime() % 30L == 0L) poke(level, false);
        } else {
            setAction(ACT_NONE);
            // The remaining 440 - t ticks bring him back to the anvil as the cycle wraps.
            approach(ForgePieces.AT_ANVIL, cycle - t);
        }
    }

    /** No pathfinding: moves straight toward spot (x, z, yaw), arriving in the given ticks. */
    private void approach(double[] spot, int ticks) {
        // Height is pinned to 308 rather than following the ground.
        double y = 308;
        double dx = spot[0] - getX(), dz = spot[1] - getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        float yaw;
        // Within 0.02 blocks, or with at most one tick left, he snaps onto the spot and takes its
        // yaw.
        if (d < 0.02 || ticks <= 1) {
            setPos(spot[0], y, spot[1]);
            yaw = (float) spot[2];
        } else {
            // Covers 1/ticks of the remaining distance: e.g. 6 blocks with 3 ticks left moves 2,
            // then 2 of the remaining 4 with 2 left, then snaps.
            double step = d / ticks;
            setPos(getX() + dx / d * step, y, getZ() + dz / d * step);
            // Faces the direction of travel: atan2 gives the math angle, and subtracting 90 turns
            // it into entity yaw.
            yaw = (float) (Mth.atan2(dz, dx) * (180f / (float) Math.PI)) - 90f;
        }
        face(yaw);
    }

    private void face(float yaw) {
        // Turns at most 20 degrees per tick toward the target yaw.
        float turned = Mth.approachDegrees(getYRot(), yaw, 20f);
        setYRot(turned);
        setYBodyRot(turned);
        // The previous-tick body yaw is set too, so the body does not blend from its old angle.
        yBodyRotO = turned;
        setYHeadRot(turned);
    }

    private void hold(ItemStack main, ItemStack off) {
        // only touch the slots when the item actually changes
        if (!ItemStack.isSameItem(getMainHandItem(), main) || getMainHandItem().isEmpty() != main.isEmpty())
            setItemSlot(EquipmentSlot.MAINHAND, main);
        // Compares item type and emptiness only, so a stack of the same item with another count or
        // components is not swapped in.
        if (!ItemStack.isSameItem(getOffhandItem(), off) || getOffhandItem().isEmpty() != off.isEmpty())
            setItemSlot(EquipmentSlot.OFFHAND, off);
    }

    /**
     * Fixed world positions used as effect anchors by the forge phases, the idle effects and
     * finishTop().
     */
    public static Vec3 furnaceHeart() { return new Vec3(66, 309.6, -71.5); }

    public static Vec3 castTop() { return new Vec3(57.5, 309.0, -79.5); }

    public static Vec3 altarTop() { return new Vec3(57.5, 309.0, -63.5); }
    public static Vec3 anvilTop() { return new Vec3(52.5, 309.1, -71.5); }
    public static Vec3 tableTop() { return new Vec3(45.5, 309.0, -65.5); }

    /** The cooling bath's water spout. */
    public static Vec3 spout() { return new Vec3(57.5, 310.45, -82.8); }

    /** One tick of the forging ceremony at native tick t. */
    private void forge(ServerLevel level, int t) {
        // Branches are tested in order, so each phase covers the ticks from the previous bound up
        // to its own; one-shot effects use at(), so a mark fires once even if ticks are skipped.
        Vec3 heart = furnaceHeart();
        Vec3 cast = castTop();
        Recipe r = recipe();

        // 0-39: carries both toss items and reaches the furnace exactly at T_AT_FURNACE.
        if (t < T_AT_FURNACE) {
            setAction(ACT_CARRY);
            hold(workTossA(), workTossB());
            approach(ForgePieces.AT_FURNACE, T_AT_FURNACE - t);

        } else if (t < T_SMELT) {
            // 40-75: at the furnace; throwing pose until tick 65, then idle for the last ten ticks
            // before smelting.
            approach(ForgePieces.AT_FURNACE, 1);
            setAction(t < T_SMELT - 10 ? ACT_THROW : ACT_NONE);
            // at() holds when prevT < 46 <= t, e.g. prevT 45 and t 46; on the next tick prevT is
            // 46 and it stays false.
            if (at(t, T_TOSS_URU)) {
                hold(ItemStack.EMPTY, workTossB());
                sound(SoundEvents.SNOWBALL_THROW, 0.8f, 0.6f);
            } else if (at(t, T_TOSS_CLOCK)) {
                hold(ItemStack.EMPTY, ItemStack.EMPTY);
                sound(SoundEvents.SNOWBALL_THROW, 0.8f, 0.7f);
            }

            // Flash after the second toss and again two ticks before smelting, at tick 74.
            if (at(t, T_TOSS_CLOCK) || at(t, T_SMELT - 2)) {
                burst(level, ParticleTypes.SOUL_FIRE_FLAME, heart, 24, 0.6, 0.08);
                for (int i = 0; i < 12; i++) {
                    level.sendParticles(new DustParticleOptions(PURPLE, 1.4f), heart.x, heart.y, heart.z, 1, 0.5, 0.4, 0.5, 0);
                }
                level.playSound(null, heart.x, heart.y, heart.z, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 1f, 0.6f);
                level.playSound(null, heart.x, heart.y, heart.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.2f, 0.5f);
            }

        } else if (t < T_SMELTED) {
            // 76-329: stirring the fire.
            approach(ForgePieces.AT_FURNACE, 1);
            hold(new ItemStack(Items.STICK), ItemStack.EMPTY);
            setAction(ACT_POKE);
            if (at(t, T_SMELT)) level.playSound(null, heart.x, heart.y, heart.z, SoundEvents.BLAZE_SHOOT, SoundSource.BLOCKS, 1.2f, 0.5f);
            // Pokes follow game time, every 30 ticks, while the sparks and crackles below follow
            // the forge tick.
            if (level.getGameTime() % 30L == 0L) poke(level, true);
            // every(t, 4, 0) is true at forge ticks 76, 80, 84 and so on, once per tick value.
            if (every(t, 4, 0)) spark(level, heart.add(0, 0.4, 0), 0.7);
            if (every(t, 25, 0)) level.playSound(null, heart.x, heart.y, heart.z, SoundEvents.BLASTFURNACE_FIRE_CRACKLE, SoundSource.BLOCKS, 1.5f, 0.7f);

        } else if (t < T_AT_CAST) {
            // 330-374: carries the cast; he stays at the furnace for 12 ticks, then walks so as to
            // arrive at T_AT_CAST.
            if (at(t, T_SMELTED)) level.playSound(null, heart.x, heart.y, heart.z, SoundEvents.BUCKET_FILL_LAVA, SoundSource.BLOCKS, 1f, 0.8f);
            hold(new ItemStack(ModItems.URU_CAST.get()), ItemStack.EMPTY);
            setAction(ACT_CARRY);
            if (t < T_SMELTED + 12) approach(ForgePieces.AT_FURNACE, 1);
            else approach(ForgePieces.AT_CAST, T_AT_CAST - t);

        } else if (t < T_COOLED) {
            // 375-559: at the cast; pouring pose until T_POURED with the lava sound at tick 379,
            // then empty hands while it cools.
            approach(ForgePieces.AT_CAST, 1);
            if (t < T_POURED) {
                setAction(ACT_CARRY);
                if (at(t, T_POURED - 13)) level.playSound(null, cast.x, cast.y, cast.z, SoundEvents.BUCKET_EMPTY_LAVA, SoundSource.BLOCKS, 1f, 0.8f);
            } else {
                hold(ItemStack.EMPTY, ItemStack.EMPTY);
                setAction(ACT_NONE);
                if (at(t, T_POURED)) level.playSound(null, cast.x, cast.y, cast.z, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 1f, 0.7f);
            }
            // steam thins out as the cast cools
            float heat = 1f - (t - T_AT_CAST) / (float) (T_COOLED - T_AT_CAST);
            // Heat runs from 1 at tick 375 toward 0 at 560, and the cloud period grows as it
            // falls: 2 ticks at 375, 7 around 467, 13 at 559.
            if (every(t, Math.max(2, (int) (12 * (1f - heat)) + 2), 0)) level.sendParticles(ParticleTypes.CLOUD, cast.x, cast.y + 0.1, cast.z, 1, 0.15, 0.02, 0.15, 0.02);
            if (t >= T_POURED) {
                if (every(t, 3, 0)) {
                    level.sendParticles(ParticleTypes.SPLASH, cast.x, cast.y + 0.05, cast.z - 0.3, 2, 0.2, 0, 0.1, 0);
                    level.sendParticles(ParticleTypes.DRIPPING_WATER, cast.x, cast.y + 0.02, cast.z - 0.45, 1, 0.1, 0, 0.02, 0);
                }
            }
            // The hiss plays only while heat is above 0.3, which holds up to tick 504, with its
            // volume falling with the heat.
            if (every(t, 40, 0) && heat > 0.3f) {
                level.playSound(null, cast.x, cast.y, cast.z, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 0.3f * heat, 1.4f);
            }
            // every(t, 50, 10) fires where t % 50 == 10, here at 410, 460 and 510.
            if (every(t, 50, 10)) level.playSound(null, cast.x, cast.y, cast.z, SoundEvents.WATER_AMBIENT, SoundSource.BLOCKS, 0.5f, 1.2f);

        } else if (t < T_LIFT_CASING) {
            // 560-589: hammering the cast open, with two clinks at 566 and 570 before the crack at
            // 574.
            approach(ForgePieces.AT_CAST, 1);
            hold(new ItemStack(Items.MACE), ItemStack.EMPTY);
            setAction(ACT_HAMMER);
            if (at(t, T_CRACK - 8) || at(t, T_CRACK - 4)) sound(SoundEvents.ANVIL_PLACE, 0.5f, 1.4f);
            if (at(t, T_CRACK)) {
                level.playSound(null, cast.x, cast.y, cast.z, SoundEvents.DEEPSLATE_BREAK, SoundSource.BLOCKS, 1.2f, 0.6f);
                level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM,
                        new ItemStack(ModItems.URU_CAST.get())), cast.x, cast.y, cast.z,
                        30, 0.25, 0.1, 0.25, 0.12);
            }

        } else if (t < T_FUSED && r == Recipe.MJOLNIR) {
            // MJOLNIR alone takes 590-984 here, skipping the altar and anvil phases below.
            mjolnir(level, t);

        } else if (t < T_AT_ALTAR) {
            // 590-634: carries the casing so as to arrive at the altar at T_AT_ALTAR.
            hold(workCasing(), ItemStack.EMPTY);
            setAction(ACT_CARRY);
            approach(ForgePieces.AT_ALTAR, T_AT_ALTAR - t);

        } else if (t < T_LIFT_INFUSED) {
            // 635-859: the altar ritual.
            infuse(level, t, r);

        } else if (t < T_AT_ANVIL) {
            // 860-889: carries the infused casing to the anvil.
            hold(workCasing(), ItemStack.EMPTY);
            setAction(ACT_CARRY);
            approach(ForgePieces.AT_ANVIL, T_AT_ANVIL - t);

        } else if (t < T_FUSED) {
            // 890-984: mace in hand, idle until T_FINISH, then magic strikes every 20 game ticks.
            approach(ForgePieces.AT_ANVIL, 1);
            hold(new ItemStack(Items.MACE), ItemStack.EMPTY);
            if (t < T_FINISH) {
                setAction(ACT_NONE);
            } else {
                setAction(ACT_HAMMER);
                if (level.getGameTime() % 20L == 12L) strike(level, 0.8f, true);
            }

        } else if (t < T_LIFT_COMPASS) {
            // 985-1006: stands at the station's finish spot; the finale plays once, at
            // finishTop(), on crossing T_FUSED.
            approach(finishSpot(), 1);
            setAction(ACT_NONE);
            hold(ItemStack.EMPTY, ItemStack.EMPTY);
            if (at(t, T_FUSED)) finale(level, r, finishTop());

        } else if (t < T_DONE) {
            // 1007-1059: walks to the table; deliver() runs once on crossing T_AT_TABLE, after
            // which he holds the mace again.
            approach(ForgePieces.AT_TABLE, T_AT_TABLE - t);
            if (t < T_AT_TABLE) {
                hold(workResult(), ItemStack.EMPTY);
                setAction(ACT_CARRY);
            } else {
                if (at(t, T_AT_TABLE)) deliver(level);
                hold(new ItemStack(Items.MACE), ItemStack.EMPTY);
                setAction(ACT_NONE);
            }

        } else if (t >= 2000 && t < 2150) {
            // A separate window for the quench, reached only if the plan publishes these ticks.
            dunk(level, t);

        } else {
            // Any other tick ends the order: T_DONE, ticks from 1060 to 1999, and ticks from 2150
            // on. FORGE_T -1 makes him idle, and the server-only order fields go back to their
            // defaults.
            entityData.set(FORGE_T, -1);
            quester = null;
            questerName = "";
            paid.clear();
            crafts = 1;
            work = null;
            plan = null;
            seg = 0;
            local = 0;
            prevT = -1;
            idleT = 200; // resume the tour at the furnace walk
        }
    }

    /** Quenching the result in the bath (native ticks 2000 to 2150). */
    private void dunk(ServerLevel level, int t) {
        Vec3 cast = castTop();
        // 2000-2029: carries the result so as to arrive at the cast at 2030.
        if (t < 2030) {
            hold(workResult(), ItemStack.EMPTY);
            setAction(ACT_CARRY);
            approach(ForgePieces.AT_CAST, 2030 - t);
            return;
        }
        approach(ForgePieces.AT_CAST, 1);
        // Splash and hiss once, when 2030 is crossed.
        if (at(t, 2030)) {
            level.playSound(null, cast.x, cast.y, cast.z, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 1f, 0.9f);
            level.sendParticles(ParticleTypes.SPLASH, cast.x, cast.y + 0.1, cast.z, 16, 0.25, 0.05, 0.25, 0.1);
        }
        // 2030-2133: empty hands, throwing pose for the first six ticks, steam every 5 ticks.
        if (t < 2134) {
            hold(ItemStack.EMPTY, ItemStack.EMPTY);
            setAction(t < 2036 ? ACT_THROW : ACT_NONE);
            if (every(t, 5, 0)) level.sendParticles(ParticleTypes.CLOUD, cast.x, cast.y + 0.1, cast.z, 1, 0.15, 0.02, 0.15, 0.02);
            if (every(t, 40, 10)) level.playSound(null, cast.x, cast.y, cast.z, SoundEvents.WATER_AMBIENT, SoundSource.BLOCKS, 0.5f, 1.2f);
        } else {
            // From 2134 he lifts the result out again with a burst and holds it until the window
            // ends.
            if (at(t, 2134)) {
                level.sendParticles(ParticleTypes.SPLASH, cast.x, cast.y + 0.1, cast.z, 10, 0.2, 0.05, 0.2, 0.1);
                burst(level, ParticleTypes.END_ROD, cast.add(0, 0.3, 0), 16, 0.1, 0.15);
            }
            hold(workResult(), ItemStack.EMPTY);
            setAction(ACT_CARRY);
        }
    }

    /** The altar phase: placing the casing and infusion item, then the rune ritual. */
    private void infuse(ServerLevel level, int t, Recipe r) {
        Vec3 a = altarTop();
        approach(ForgePieces.AT_ALTAR, 1);
        // 635-638: holds the casing and the infusion item; they are set down at tick 639, T_INFUSE
        // - 6.
        if (t < T_INFUSE - 6) {
            hold(workCasing(), workInfuse());
            setAction(ACT_CARRY);
            return;
        }
        if (at(t, T_INFUSE - 6)) level.playSound(null, a.x, a.y, a.z, SoundEvents.STONE_PLACE, SoundSource.BLOCKS, 0.8f, 0.8f);
        hold(ItemStack.EMPTY, ItemStack.EMPTY);
        // 645-844: the rune ritual; ticks 639-644 and 845-859 fall through to the idle pose below.
        if (t >= T_INFUSE && t < T_INFUSED) {
            setAction(ACT_INFUSE);
            if (at(t, T_INFUSE)) {
                level.playSound(null, a.x, a.y, a.z, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 1.4f, 0.6f);
                level.playSound(null, a.x, a.y, a.z, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.8f, 1.6f);
            }
            runes(level, a, t, r);
            // Count 0, so the random offsets become each glyph's motion.
            if (every(t, 3, 0)) level.sendParticles(ParticleTypes.ENCHANT, a.x, a.y + 0.2, a.z, 0, (random.nextDouble() - 0.5) * 2, 1.0 + random.nextDouble(), 4.0 + random.nextDouble(), 1);
            if (every(t, 6, 0)) {
                spark(level, a.add(0, 0.5, 0), 0.4);
                level.sendParticles(new DustParticleOptions(SOUL_BLUE, 1.0f), a.x, a.y + 0.2, a.z, 2, 1.2, 0.1, 1.2, 0);
            }
            // Resonance rises in pitch over the ritual, from about 0.72 at tick 680 to 1.25 at
            // 840.
            if (every(t, 40, 0)) level.playSound(null, a.x, a.y, a.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1f, 0.6f + (t - T_INFUSE) / 300f);
            return;
        }
        setAction(ACT_NONE);
        if (at(t, T_INFUSED)) {
            level.playSound(null, a.x, a.y, a.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.BLOCKS, 1.4f, 0.8f);
            level.playSound(null, a.x, a.y, a.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1f, 1.4f);
            burst(level, ParticleTypes.END_ROD, a.add(0, 0.3, 0), 30, 0.1, 0.2);
            for (int i = 0; i < 30; i++) {
                // Every third particle, i = 0, 3, 6 and so on, takes the secondary color.
                level.sendParticles(new DustParticleOptions(i % 3 == 0 ? r.colorB() : r.colorA(), 1.4f), a.x, a.y + 0.3, a.z, 1, 0.5, 0.5, 0.5, 0.0);
            }
        }
    }

    /** Two counter-rotating rings of dust over the altar, plus enchant glyphs. */
    private static void runes(ServerLevel level, Vec3 a, int t, Recipe r) {
        // spin grows 0.09 radians per forge tick, about 5.2 degrees, so the rings follow the
        // timeline rather than game time.
        double spin = t * 0.09;
        for (int i = 0; i < 6; i++) {
            double ang = spin + i * Math.PI / 3;
            // Six points 60 degrees apart on a radius of 1.3, 0.35 above the altar top.
            level.sendParticles(new DustParticleOptions(r.colorA(), 1.1f), a.x + Math.cos(ang) * 1.3, a.y + 0.35, a.z + Math.sin(ang) * 1.3, 1, 0, 0, 0, 0);
            // The inner ring turns the other way 1.4 times as fast, on a radius of 0.85, offset by
            // half a radian.
            double ang2 = -spin * 1.4 + i * Math.PI / 3 + 0.5;
            level.sendParticles(new DustParticleOptions(r.colorB(), 0.9f), a.x + Math.cos(ang2) * 0.85, a.y + 0.9, a.z + Math.sin(ang2) * 0.85, 1, 0, 0, 0, 0);
        }
        // On even ticks, three glyphs from random directions 1.5 to 3 blocks out; count 0 makes
        // the offsets their motion.
        if (t % 2 == 0) for (int i = 0; i < 3; i++) {
            double ang = level.getRandom().nextDouble() * Math.PI * 2;
            double rad = 1.5 + level.getRandom().nextDouble() * 1.5;
            level.sendParticles(ParticleTypes.ENCHANT, a.x, a.y + 0.3, a.z, 0, Math.cos(ang) * rad, 0.6 + level.getRandom().nextDouble(), Math.sin(ang) * rad, 1);
        }
    }

    /** MJOLNIR only: the head is carried to the anvil, hammered, then the handle is fitted. */
    private void mjolnir(ServerLevel level, int t) {
        Vec3 anvil = anvilTop();
        Recipe r = recipe();

        // 590-634: carries the head to the anvil instead of the altar, arriving at T_AT_ALTAR.
        if (t < T_AT_ALTAR) {
            hold(workCasing(), ItemStack.EMPTY);
            setAction(ACT_CARRY);
            approach(ForgePieces.AT_ANVIL, T_AT_ALTAR - t);
            return;
        }
        approach(ForgePieces.AT_ANVIL, 1);
        // 635-644 idle with the mace; 645-904 hammering; from 905 the handle is fitted.
        if (t < T_STAR) {
            hold(new ItemStack(Items.MACE), ItemStack.EMPTY);
            setAction(ACT_NONE);

        } else if (t < T_SHAPED) {
            hold(new ItemStack(Items.MACE), ItemStack.EMPTY);
            setAction(ACT_HAMMER);
            if (at(t, T_STAR)) level.playSound(null, anvil.x, anvil.y, anvil.z, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 1.2f, 0.7f);
            if (level.getGameTime() % 20L == 12L) strike(level, 0.8f, true);
            if (every(t, 50, 0)) level.playSound(null, anvil.x, anvil.y, anvil.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1f, 0.6f + (t - T_STAR) / 500f);

        } else {
            if (at(t, T_SHAPED)) {
                level.playSound(null, anvil.x, anvil.y, anvil.z, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.7f, 0.8f);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, anvil.x, anvil.y + 0.2, anvil.z, 16, 0.3, 0.1, 0.3, 0.3);
            }
            // 905-916 stick in the off hand, 917-966 carrying pose, then idle until T_FUSED.
            if (t < T_SHAPED + 12) {
                hold(ItemStack.EMPTY, new ItemStack(Items.STICK));
                setAction(ACT_NONE);
            } else if (t < T_HANDLE_SET + 6) {
                hold(ItemStack.EMPTY, ItemStack.EMPTY);
                setAction(ACT_CARRY);
            } else {
                hold(ItemStack.EMPTY, ItemStack.EMPTY);
                setAction(ACT_NONE);
            }
            // Wood sound at tick 935, and the clink of the fitted handle at T_HANDLE_SET, 961.
            if (at(t, T_SHAPED + 30)) level.playSound(null, anvil.x, anvil.y, anvil.z, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 1f, 0.6f);
            if (at(t, T_HANDLE_SET)) {
                level.playSound(null, anvil.x, anvil.y, anvil.z, SoundEvents.ANVIL_PLACE, SoundSource.BLOCKS, 0.6f, 1.2f);
                level.sendParticles(ParticleTypes.CRIT, anvil.x, anvil.y + 0.2, anvil.z, 12, 0.2, 0.1, 0.2, 0.2);
            }
        }
    }

    /** The finishing flash; non-star recipes (Mjolnir) add thunder and electric sparks. */
    private void finale(ServerLevel level, Recipe r, Vec3 anvil) {
        // anvil is the finish point passed in by forge(), which is the altar or the cast for those
        // stations.
        level.playSound(null, anvil.x, anvil.y, anvil.z, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.5f, 1.3f);
        level.playSound(null, anvil.x, anvil.y, anvil.z, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 1f, 0.6f);
        burst(level, ParticleTypes.END_ROD, anvil.add(0, 0.4, 0), 40, 0.1, 0.25);
        // Only MJOLNIR has star false.
        if (!r.star) {
            level.playSound(null, anvil.x, anvil.y, anvil.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.BLOCKS, 0.6f, 1.5f);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, anvil.x, anvil.y + 0.4, anvil.z, 40, 0.5, 0.5, 0.5, 0.5);
        }
        for (int i = 0; i < 40; i++) {
            level.sendParticles(new DustParticleOptions(i % 3 == 0 ? r.colorB() : r.colorA(), 1.4f), anvil.x, anvil.y + 0.4, anvil.z, 1, 0.6, 0.6, 0.6, 0.0);
        }
    }

    /**
     * Hands the result to the quester if near, else leaves it on the table for them.
     * If the result is empty or retired, the paid items are returned instead.
     */
    private void deliver(ServerLevel level) {
        Recipe r = recipe();
        // Whatever made() returns for the current recipe and craft count.
        ItemStack compass = made();
        // The quester is looked up among online players; p is null when they are offline or no
        // quester is recorded.
        ServerPlayer p = quester == null ? null : level.getServer().getPlayerList().getPlayer(quester);
        Vec3 top = tableTop();
        // An empty or retired result is refunded instead: each paid stack goes to the online
        // quester's inventory, or onto the table as a non-despawning item aimed at the quester
        // when one is recorded.
        if (compass.isEmpty() || StoryProgress.retired(level.getServer(), compass)) {
            // Iterates a copy because paid is cleared afterwards.
            for (ItemStack s : List.copyOf(paid)) {
                if (p == null || !p.getInventory().add(s)) {
                    ItemEntity item = new ItemEntity(level, top.x, top.y, top.z, s, 0, 0, 0);
                    if (quester != null) item.setTarget(quester);
                    item.setUnlimitedLifetime();
                    level.addFreshEntity(item);
                }
            }
            paid.clear();
            if (p != null) line(p, "retired", 160);
            return;
        }
        // The payment is consumed once the result is handed over.
        paid.clear();
        sound(SoundEvents.PIGLIN_BRUTE_AMBIENT, 1f, 0.55f);
        // Handed over directly only in the same level and within 12 blocks (144 is 12 squared); if
        // the inventory is full, the item drops at the player.
        if (p != null && p.level() == level && p.distanceToSqr(this) < 144) {
            if (!p.getInventory().add(compass)) p.drop(compass, false);
            // advance the quest that asked for this item
            if (r == Recipe.COMPASS && StoneQuests.eye(p) == 3) StoneQuests.setEye(p, 4);
            else if (r == Recipe.TRACKER && mind(p) == 3) setMind(p, 4);
            level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ITEM_PICKUP,
                    SoundSource.PLAYERS, 0.6f, 0.8f);
            line(p, "done" + r.key, 140);
            return;
        }
        // quester is away: leave it on the table for them
        ItemEntity item = new ItemEntity(level, top.x, top.y, top.z, compass, 0, 0, 0);
        // Left on the table with the quester as target, no despawn and no pickup delay, marked by
        // dust in the recipe color.
        item.setTarget(quester);
        item.setUnlimitedLifetime();
        item.setNoPickUpDelay();
        level.addFreshEntity(item);
        level.sendParticles(new DustParticleOptions(r.colorA(), 1f), top.x, top.y + 0.3, top.z, 12, 0.3, 0.3, 0.3, 0);
    }

    /** One hammer blow on the anvil. */
    private void strike(ServerLevel level, float volume, boolean magic) {
        // volume sets loudness; magic adds recipe-colored and electric sparks to the crit and
        // flame burst.
        Vec3 a = anvilTop();
        level.playSound(null, a.x, a.y, a.z, SoundEvents.ANVIL_USE, SoundSource.BLOCKS,
                volume, 0.75f + random.nextFloat() * 0.15f);
        level.sendParticles(ParticleTypes.CRIT, a.x, a.y, a.z, 8, 0.15, 0.05, 0.15, 0.25);
        level.sendParticles(ParticleTypes.SMALL_FLAME, a.x, a.y, a.z, 3, 0.1, 0.05, 0.1, 0.05);
        if (magic) {
            spark(level, a, 0.25);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, a.x, a.y + 0.1, a.z, 6, 0.2, 0.1, 0.2, 0.3);
        }
    }

    /** One poke into the furnace: flames, sound, and extra sparks when magic. */
    private void poke(ServerLevel level, boolean magic) {
        // Flames aim one block lower in x than furnaceHeart; magic pokes add a chime, six spark
        // bursts and electric sparks.
        Vec3 h = furnaceHeart();
        level.playSound(null, h.x, h.y, h.z, SoundEvents.FIRE_AMBIENT, SoundSource.BLOCKS, 1.5f, 0.6f);
        burst(level, ParticleTypes.SOUL_FIRE_FLAME, h.add(-1, 0, 0), 12, 0.5, 0.06);
        burst(level, ParticleTypes.WITCH, h, 4, 0.4, 0.0);
        level.sendParticles(new DustParticleOptions(PURPLE, 1.3f), h.x - 0.5, h.y, h.z, 6, 0.4, 0.4, 0.6, 0);
        if (magic) {
            level.playSound(null, h.x, h.y, h.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.BLOCKS, 1.5f, 0.6f);
            for (int i = 0; i < 6; i++) spark(level, h.add(-1, 0.2, 0), 0.6);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, h.x - 1, h.y, h.z, 10, 0.4, 0.4, 0.6, 0.4);
        }
    }

    /** Recipe-colored dust sparks. */
    private void spark(ServerLevel level, Vec3 at, double spread) {
        // About one burst in three takes the secondary color; particle size ranges from 0.9 to
        // 1.4.
        Recipe r = recipe();
        level.sendParticles(new DustParticleOptions(
                random.nextInt(3) == 0 ? r.colorB() : r.colorA(),
                0.9f + random.nextFloat() * 0.5f), at.x, at.y, at.z, 2, spread, spread * 0.6, spread, 0);
    }

    private void burst(ServerLevel level, ParticleOptions p, Vec3 at, int count, double spread, double speed) {
        // Vertical spread is 60 percent of the horizontal spread.
        level.sendParticles(p, at.x, at.y, at.z, count, spread, spread * 0.6, spread, speed);
    }

    private void sound(SoundEvent s, float volume, float pitch) {
        // Plays at his own position under NEUTRAL, unlike the station sounds, which use BLOCKS.
        level().playSound(null, getX(), getY(), getZ(), s, SoundSource.NEUTRAL, volume, pitch);
    }

    // ── Invulnerable and immovable ──────────────────────────────────────

    @Override
    public void remove(Entity.RemovalReason reason) {
        // A destroyed smith mid-order gives back the finished item or the paid materials.
        if (!level().isClientSide && reason.shouldDestroy() && forging()
                && level() instanceof ServerLevel level) {
            // Only a destroying removal of an active order on the server refunds; an unload does
            // not destroy, so the order stays in the save.
            int t = forgeT();
            // Refund by segment kind: no segment left, or HANDOFF at or after T_AT_TABLE, gives
            // nothing; FINALE, DUNK or an earlier HANDOFF gives made() unless it is retired;
            // everything else gives back paid.
            ForgePlan.Kind k = segKind();
            // nothing once the item has been delivered; the result from the finale on; else the payment
            List<ItemStack> back = k == null || (k == ForgePlan.Kind.HANDOFF
                    && t >= T_AT_TABLE)
                    ? List.of() : (k == ForgePlan.Kind.FINALE || k == ForgePlan.Kind.DUNK
                            || k == ForgePlan.Kind.HANDOFF)
                            && !StoryProgress.retired(level.getServer(),
                                    made())
                    ? List.of(made()) : List.copyOf(paid);
            // Refunds go to the online quester's inventory first; leftovers drop at the smith as
            // non-despawning items aimed at the quester.
            ServerPlayer p = quester == null ? null : level.getServer().getPlayerList().getPlayer(quester);
            for (ItemStack s : back) {
                // Skips empty stacks, such as an empty made() result.
                if (s.isEmpty()) continue;
                if (p == null || !p.getInventory().add(s)) {
                    ItemEntity item = new ItemEntity(level, getX(), getY() + 0.5, getZ(), s);
                    if (quester != null) item.setTarget(quester);
                    item.setUnlimitedLifetime();
                    level.addFreshEntity(item);
                }
            }
            // The order state is cleared before the entity goes.
            entityData.set(FORGE_T, -1);
            paid.clear();
            crafts = 1;
            work = null;
            plan = null;
        }
        super.remove(reason);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Only damage tagged as bypassing invulnerability reaches him.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // hurt() repeats the check, so other damage returns false before any processing.
        if (isInvulnerableTo(source)) return false;
        return super.hurt(source, amount);
    }

    /**
     * Pushing and knockback are refused; approach() alone sets where he stands during the forge
     * logic.
     */
    @Override public boolean isPushable() { return false; }
    @Override public void knockback(double strength, double x, double z) { /* immovable */ }
    /**
     * Never despawns by distance.
     */
    @Override public boolean removeWhenFarAway(double distance) { return false; }
    @Override public boolean canBeLeashed() { return false; }
    @Override public boolean canChangeDimensions(Level from, Level to) { return false; }

    /**
     * No idle ambient sound; grunt() supplies his voice.
     */
    @Override protected SoundEvent getAmbientSound() { return null; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.PIGLIN_BRUTE_HURT; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // ForgeT and Recipe are written even when idle; Quester and QuesterName are written only
        // while an order has a quester.
        tag.putInt("ForgeT", forgeT());
        tag.putInt("Recipe", recipe().ordinal());
        if (quester != null) {
            tag.putUUID("Quester", quester);
            tag.putString("QuesterName", questerName);
        }
        tag.putInt("IdleT", idleT);
        tag.putInt("Crafts", crafts);
        // Recipe2 holds the full recipe data so the plan can be recompiled on load; the plan
        // itself is never saved.
        if (work != null) tag.put("Recipe2", work.save());
        // timeline position
        tag.putInt("PlanSeg", seg);
        tag.putInt("PlanLocal", local);
        tag.putInt("PlanPrev", prevT);
        ListTag list = new ListTag();
        // Each paid stack is appended through SafeStacks with the registry access.
        for (ItemStack s : paid) SafeStacks.saveInto(list, s, registryAccess());
        tag.put("Paid", list);
        // saveOptional, so an empty WORK or SHOW stack is still written.
        tag.put("Work", entityData.get(WORK).saveOptional(registryAccess()));
        tag.putInt("Station", entityData.get(STATION));
        ListTag show = new ListTag();
        for (EntityDataAccessor<ItemStack> a : SHOW) show.add(entityData.get(a).saveOptional(registryAccess()));
        tag.put("Show", show);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        quester = tag.hasUUID("Quester") ? tag.getUUID("Quester") : null;
        questerName = tag.getString("QuesterName");
        idleT = tag.getInt("IdleT");
        // Clamped to 1..64; a missing value means 1.
        crafts = tag.contains("Crafts") ? Math.max(1, Math.min(64, tag.getInt("Crafts"))) : 1;
        // Loaded data goes through migrate, like the data of a new order.
        work = tag.contains("Recipe2") ? ForgeRecipes.migrate(ForgeRecipe.load(tag.getCompound("Recipe2"))) : null;
        plan = null; // recompiled on first use
        // Negative positions are raised to 0.
        seg = Math.max(0, tag.getInt("PlanSeg"));
        local = Math.max(0, tag.getInt("PlanLocal"));
        // A missing PlanPrev means nothing has run yet.
        prevT = tag.contains("PlanPrev") ? tag.getInt("PlanPrev") : -1;
        paid.clear();
        // Paid entries that fail to parse are skipped.
        if (tag.contains("Paid")) {
            ListTag list = tag.getList("Paid", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                ItemStack.parse(registryAccess(), list.getCompound(i)).ifPresent(paid::add);
            }
        } else if (quester != null) {
            // saves without a payment record fall back to the recipe's price
            paid.addAll(Recipe.of(tag.getInt("Recipe")).price());
        }
        entityData.set(WORK, tag.contains("Work")
                ? ItemStack.parseOptional(registryAccess(), tag.getCompound("Work")) : ItemStack.EMPTY);
        // STATION must be set before plan() below, which falls back to it when no recipe data is
        // stored.
        entityData.set(STATION, Math.max(0, tag.getInt("Station")));
        ListTag show = tag.getList("Show", Tag.TAG_COMPOUND);
        for (int i = 0; i < SHOW.length; i++) {
            entityData.set(SHOW[i], i < show.size()
                    ? ItemStack.parseOptional(registryAccess(), show.getCompound(i)) : ItemStack.EMPTY);
        }
        // A missing ForgeT means idle.
        int t = tag.contains("ForgeT") ? tag.getInt("ForgeT") : -1;
        // RECIPE must also be set before plan(), whose fallback and MJOLNIR flag read it; bad
        // ordinals become COMPASS.
        entityData.set(RECIPE, Recipe.of(tag.getInt("Recipe")).ordinal());
        // The timeline is rebuilt only for an active order with a quester.
        if (quester != null && t >= 0) {
            List<ForgePlan.Seg> p = plan();
            if (!tag.contains("PlanSeg")) {
                // saves without a timeline position: find the segment from the native tick
                int[] at = ForgePlan.seek(p, t);
                // seek gives the segment and the step within it for the native tick; prevT one
                // below t lets one-shot effects at t fire when that tick is run again.
                seg = at[0];
                local = at[1];
                prevT = t - 1;
                // The station is taken from the loaded data here.
                entityData.set(STATION, work.station().ordinal());
            }
            if (seg >= p.size()) {
                // the plan got shorter: park at its last segment
                seg = p.size() - 1;
                local = 0;
            }
            // local is kept inside the segment, at most duration - 1.
            local = Math.min(local, Math.max(0, p.get(seg).duration() - 1));
            // The native tick is recomputed from the restored position rather than taken from the
            // saved ForgeT.
            t = p.get(seg).nativeAt(local);
        }
        // Without a quester the smith loads idle, even if a tick was saved.
        entityData.set(FORGE_T, quester == null ? -1 : t);
    }

}
