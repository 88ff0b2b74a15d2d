/*
 * Runs Asgard's villager-based people, keeping kind, face, current action, dining, the summoned
 * flag, Odin's wrath timer and the hammer ceremony in synced entity data, while post, roam radius
 * and einherjar anger stay on the server. Bodies are built by create or rebuilt by
 * readAdditionalSaveData, and each server tick then holds or returns them to their post, advances
 * Odin's ceremony and wrath, cools einherjar anger and restocks trades once a day. Odin's talk is
 * a per-player menu state machine: greet shows a screen and records which menu is open in a static
 * map, and choose reads that map to interpret the picked index. The ceremony takes a plain hammer
 * from the player, counts ticks through fixed beats, then hands the hammer back or drops it.
 */
package com.melmelix.world.asgard;

import com.melmelix.asgard.trial.TrialOfTheRelic;
import com.melmelix.asgardforge.OrcSmithEntity;
import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.item.HeavyItemEntity;
import com.melmelix.npc.Dialogue;
import com.melmelix.npc.Summoned;
import com.melmelix.npc.Talker;
import com.melmelix.quest.FreeRoam;
import com.melmelix.quest.Milestones;
import com.melmelix.quest.NpcBook;
import com.melmelix.quest.QuestLog;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StoneQuests;
import com.melmelix.quest.StoryMode;
import com.melmelix.quest.StoryProgress;
import com.melmelix.registry.ModAttachments;
import com.melmelix.registry.ModComponents;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;
import com.melmelix.stones.StoneClaims;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.armor.ThunderArmor;
import com.melmelix.svartalfheim.AetherLore;
import com.melmelix.svartalfheim.AetherQuest;
import com.melmelix.westview.MindGate;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.Worthiness;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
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
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.LookAtTradingPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TradeWithPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.phys.Vec3;

/**
 * Asgard's people: traders, guards, civilians, the einherjar, the heir and Odin. Odin also
 * runs a dialogue menu and the ceremony that enchants a player's Mjolnir.
 */
public class AsgardianEntity extends AbstractVillager implements Talker, CutsceneSkip.Skippable {

    /**
     * Roles an Asgardian can take. The KIND slot holds the ordinal at runtime, while saves store
     * the lower-case id, which of() reads back by name.
     */
    public enum Kind {
        WARRIOR, FARMER, BLACKSMITH, TRADESMAN, KNIGHT, ODIN, CIVILIAN,
        EINHERJAR, HEIR;

        /**
         * Lower-case name used for save tags, translation keys and texture names; HEIR gives
         * "heir".
         */
        public String id() { return name().toLowerCase(Locale.ROOT); }
        /**
         * Only WARRIOR, FARMER, BLACKSMITH and TRADESMAN trade; only these get wares in
         * updateTrades and a daily restock in tick.
         */
        public boolean trades() {
            return this != KNIGHT && this != ODIN && this != CIVILIAN
                    && this != EINHERJAR && this != HEIR;
        }
        /**
         * Face variants per kind; create clamps SKIN into 0..skins()-1, so a civilian's face runs
         * 0 to 5 and Odin's is always 0.
         */
        int skins() {
            return switch (this) {
                case WARRIOR, FARMER, BLACKSMITH, TRADESMAN -> 2;
                case CIVILIAN -> 6;
                default -> 1;
            };
        }
        /**
         * Reverse of id(); an unknown string falls back to TRADESMAN rather than failing, as
         * kind() does for an out-of-range ordinal.
         */
        public static Kind of(String id) {
            for (Kind kind : values()) if (kind.id().equals(id)) return kind;
            return TRADESMAN;
        }
    }

    /**
     * Ordinal of the Kind, read through kind(), which guards against values outside the enum.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(AsgardianEntity.class, EntityDataSerializers.INT);
    /**
     * Face index within the kind's skins(); for the tradesman, 1 means merchant and 0 plain
     * tradesman.
     */
    private static final EntityDataAccessor<Integer> SKIN =
            SynchedEntityData.defineId(AsgardianEntity.class, EntityDataSerializers.INT);
    // What the body is doing right now (one of the ACT_ values).
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(AsgardianEntity.class, EntityDataSerializers.INT);
    /**
     * Values for ACTION. In this class only ACT_NONE and ACT_SPAR are tested: strolling and the
     * roam walk-back need ACT_NONE, spars are ended from tick, and loading resets to ACT_NONE.
     */
    public static final int ACT_NONE = 0, ACT_HAMMER = 1, ACT_STOKE = 2, ACT_GRIND = 3,
            ACT_FEED = 4, ACT_TEND = 5, ACT_SPAR = 6, ACT_AIM = 7, ACT_STRIKE = 8;
    // The enchanting ceremony: ticks since the start, or -1 when idle.
    private static final EntityDataAccessor<Integer> ENCHANT_T =
            SynchedEntityData.defineId(AsgardianEntity.class, EntityDataSerializers.INT);
    // The hammer taken from the player for the ceremony.
    private static final EntityDataAccessor<ItemStack> ENCHANT_ITEM =
            SynchedEntityData.defineId(AsgardianEntity.class, EntityDataSerializers.ITEM_STACK);
    // Entity id of the player the hammer is enchanted for, or -1 when away (beyond 48 blocks).
    private static final EntityDataAccessor<Integer> ENCHANTER_ID =
            SynchedEntityData.defineId(AsgardianEntity.class, EntityDataSerializers.INT);
    // Seated at a table in the hall, eating.
    private static final EntityDataAccessor<Boolean> DINING =
            SynchedEntityData.defineId(AsgardianEntity.class, EntityDataSerializers.BOOLEAN);
    // Odin's Wrath: its tick (-1 when calm) and the target's entity id.
    private static final EntityDataAccessor<Integer> WRATH_T =
            SynchedEntityData.defineId(AsgardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WRATH_TARGET =
            SynchedEntityData.defineId(AsgardianEntity.class, EntityDataSerializers.INT);
    // Summoned elsewhere rather than placed in Asgard.
    private static final EntityDataAccessor<Boolean> SUMMONED =
            SynchedEntityData.defineId(AsgardianEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Not synced and not written by the save methods here, so both start null after a load.
     */
    UUID wrathTarget; Vec3 wrathSpot;
    /** Beats of the enchanting ceremony, in ticks. */
    public static final int E_ARRIVE = 20, E_WORDS = 120, E_GLOW = 240, E_RETURN = 266, E_DONE = 290;
    /**
     * UUID of the player the hammer belongs to; saved with the ceremony and used to find that
     * player each tick, since the synced ENCHANTER_ID only carries a transient entity id.
     */
    private UUID enchanter;
    /** The light block placed over the hammer, removed when the ceremony ends. */
    private BlockPos enchantLight;
    /** Roam sentinel: strolls freely. */
    public static final int WANDER = -1;
    /** Guard roam sentinels. */
    public static final int PATROL = -2, ESCORT = -3;
    /** Roam radius; 0 = fixed post (Odin), negative = one of the sentinels above. */
    int roam;
    /** Ticks left in which a wanderer may stroll. */
    int dwell;
    /** Civilians' chatter clock. */
    private int chatCooldown = 200;
    /** The spar partner; checked once a second, not synced. */
    UUID sparWith;
    /** Home spot: fixed roles stand on it, roamers stay near it. */
    private Vec3 post;
    /**
     * Yaw the body is pinned to while keeping post; saved, and replaced by facePost and
     * markSummoned.
     */
    private float postYaw;
    /** Last day the wares were restocked. */
    private long lastRestock;
    /**
     * Ticks of an einherjar's anger: hurt sets every nearby einherjar to 400, tick counts it down
     * and zeroes it once calm. While positive, the melee goal may run and keepsPost is false for a
     * fixed einherjar. Not saved.
     */
    private int wrath;
    /**
     * Base SCALE given to einherjar in create, so they stand 1.42 times normal size.
     */
    public static final double EINHERJAR_SCALE = 1.42;
    /** Roam radius of summoned Asgardians other than Odin. */
    public static final int SUMMONED_ROAM = 12;
    /** Length of each eating bout, in ticks. */
    public static final int EAT_TICKS = 32;
    /** Whether the head is locked to the post's yaw as well; not saved. */
    private boolean postStill;
    /**
     * Extra flags kept in the same ODIN_COMMENTED mask as the artifact bits: one for the
     * soul-beast line shown ahead of the soul comment, one for the gauntlet comment.
     */
    private static final int ODIN_BEAST_BIT = 1 << 12;
    private static final int ODIN_GAUNTLET_BIT = 1 << 13;

    /**
     * Marked persistent on construction, so the game doesn't despawn it; removeWhenFarAway also
     * returns false.
     */
    public AsgardianEntity(EntityType<? extends AsgardianEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired();
    }

    /**
     * Builds a placed Asgardian: kind, face, post, facing and gear, then scale for einherjar and
     * no gravity for Odin. Odin's roam is forced to 0 so he always stands fixed, and only a
     * positive roam creates a home restriction of that radius.
     */
    public static AsgardianEntity create(Level level, Kind kind, Vec3 at, float yaw, int roam) {
        AsgardianEntity entity = new AsgardianEntity(ModEntities.ASGARDIAN.get(), level);
        entity.entityData.set(KIND, kind.ordinal());
        entity.roam = kind == Kind.ODIN ? 0 : roam;
        // A position hash picks a stable face; a tradesman's face shows whether he wanders.
        int skin = kind == Kind.TRADESMAN
                ? (roam == WANDER ? 1 : 0)
                : (int) Math.floor(Math.abs(Math.sin(at.x * 12.9898 + at.z * 78.233) * 43758.5453) % 1.0 * kind.skins());
        // The hashed fraction lies in 0..1, so multiplying by skins() gives 0..skins()-1; for a
        // civilian a fraction of 0.5 gives floor(3.0) = 3, which skinName turns into
        // "asgardian_civilian_4". The clamp keeps the result inside the face range.
        entity.entityData.set(SKIN, Math.max(0, Math.min(kind.skins() - 1, skin)));
        entity.post = at;
        entity.postYaw = yaw;
        // moveTo sets position, yaw and pitch; head and body yaw are set as well so all three
        // match from the start.
        entity.moveTo(at.x, at.y, at.z, yaw, 0);
        entity.setYHeadRot(yaw);
        entity.setYBodyRot(yaw);
        // Runs after post is set, because the einherjar's weapon choice reads the post's x.
        entity.equip();
        if (kind == Kind.EINHERJAR) {
            AttributeInstance scale = entity.getAttribute(Attributes.SCALE);
            if (scale != null) scale.setBaseValue(EINHERJAR_SCALE);
        }
        if (kind == Kind.ODIN) entity.setNoGravity(true);
        // Sentinel and zero roams get no restriction; MoveTowardsRestrictionGoal only acts for
        // positive roam.
        if (entity.roam > 0) entity.restrictTo(BlockPos.containing(at), entity.roam);
        return entity;
    }

    /**
     * Full knockback resistance, along with the empty knockback override, means hits never push
     * them; 48 blocks is the follow range for targeting and pathing.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.5)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ATTACK_DAMAGE, 10.0)
                .add(Attributes.FOLLOW_RANGE, 48.0);
    }

    /**
     * Decodes KIND; an ordinal outside the enum falls back to TRADESMAN.
     */
    public Kind kind() {
        Kind[] kinds = Kind.values();
        int i = entityData.get(KIND);
        return i >= 0 && i < kinds.length ? kinds[i] : Kind.TRADESMAN;
    }
    /** Odin on his throne: not summoned and not risen in wrath. */
    public boolean seated() { return kind() == Kind.ODIN && !summoned() && OdinsWrath.stand(wrathT()) < 0.5f; }
    public boolean summoned() { return entityData.get(SUMMONED); }
    /**
     * Turns a spawned body into a summoned one: records it with Summoned, re-enables gravity and
     * takes the current spot and yaw as the new post. Non-Odin kinds get SUMMONED_ROAM, a radius
     * of 12 around here; Odin keeps his roam, which create sets to 0, so he still holds his post.
     */
    public void markSummoned(boolean story) {
        Summoned.mark(this, story);
        entityData.set(SUMMONED, true);
        setNoGravity(false);
        post = position();
        postYaw = getYRot();
        if (kind() != Kind.ODIN) {
            roam = SUMMONED_ROAM;
            restrictTo(blockPosition(), roam);
        }
    }
    public int wrathT() { return entityData.get(WRATH_T); }
    public int wrathTargetId() { return entityData.get(WRATH_TARGET); }
    /**
     * A tick of -1 means calm; any other value makes mobInteract refuse and choose ignore options.
     */
    void setWrath(int t, int targetId) { entityData.set(WRATH_T, t); entityData.set(WRATH_TARGET, targetId); }
    public boolean dining() { return entityData.get(DINING); }
    /**
     * Gravity is off while dining (tick also disables physics), and equip runs again so the hand
     * swaps between tool and dish.
     */
    public void setDining(boolean dine) {
        entityData.set(DINING, dine);
        setNoGravity(dine);
        equip();
    }

    /** Tick within the current eating bout (0..31, once every 150 ticks), or -1 when not eating. */
    public int eatTick() {
        // The entity id times 37 staggers each diner's cycle. Example: id 2 at tickCount 100 gives
        // (100 + 74) mod 150 = 24, below 32, so a dining body returns 24; at tickCount 110 it
        // gives 34 and returns -1.
        int c = Math.floorMod(tickCount + getId() * 37, 150);
        // A bout lasts the first EAT_TICKS ticks of each 150-tick cycle.
        return dining() && c < EAT_TICKS ? c : -1;
    }

    // Client-side crumbs and chewing sounds while eating.
    private void tickEating() {
        int c = eatTick();
        // Skips the first 6 ticks of a bout, and -1, then acts on every 4th tick: 8, 12, 16, 20,
        // 24 and 28, six crumb bursts per bout.
        if (c < 6 || c % 4 != 0) return;
        ItemStack dish = getMainHandItem();
        var look = getViewVector(1f);
        var mouth = getEyePosition().add(look.x * 0.3, -0.15, look.z * 0.3);
        if (!dish.isEmpty())
            for (int i = 0; i < 3; i++)
                level().addParticle(new ItemParticleOption(ParticleTypes.ITEM, dish), mouth.x, mouth.y, mouth.z,
                        look.x * 0.08 + (random.nextDouble() - 0.5) * 0.08, 0.05 + random.nextDouble() * 0.05,
                        look.z * 0.08 + (random.nextDouble() - 0.5) * 0.08);
        // Every 8th tick, so the chewing sound plays at 8, 16 and 24, three times per bout.
        if (c % 8 == 0)
            level().playLocalSound(mouth.x, mouth.y, mouth.z, SoundEvents.GENERIC_EAT,
                    SoundSource.NEUTRAL, 0.35f, 0.9f + random.nextFloat() * 0.2f, false);
    }

    /** Turns the body to face the given yaw at the post; {@code stillFace} locks the head too. */
    public void facePost(float yaw, boolean stillFace) {
        // tick reapplies postYaw every tick for post-keepers, so storing it here makes the turn
        // last; the direct rotation calls only avoid a one-tick delay. postStill is not saved, so
        // the head lock is lost on reload.
        postYaw = yaw;
        postStill = stillFace;
        setYRot(yaw);
        setYBodyRot(yaw);
        if (stillFace) {
            setYHeadRot(yaw);
            setXRot(0f);
        }
    }

    /** Held on the post each tick: Odin always, others when they don't roam and aren't enraged. */
    public boolean keepsPost() {
        // && binds tighter than ||, so this reads: Odin, or (roam 0 and not angry). Odin holds
        // post even when summoned or enraged; a fixed einherjar leaves it while its wrath runs,
        // and only einherjar ever get wrath.
        return kind() == Kind.ODIN || roam == 0 && wrath <= 0;
    }

    public int skin() { return entityData.get(SKIN); }
    public int action() { return entityData.get(ACTION); }
    void setAction(int a) { entityData.set(ACTION, a); }

    /** Texture name for this Asgardian's kind and face. */
    public String skinName() {
        return switch (kind()) {
            case TRADESMAN -> skin() == 1 ? "asgardian_merchant" : "asgardian_tradesman";
            case KNIGHT -> "asgardian_knight";
            case ODIN -> "odin";
            case CIVILIAN -> "asgardian_civilian_" + (skin() + 1);
            case EINHERJAR -> "einherjar";
            case HEIR -> "asgardian_heir";
            default -> "asgardian_" + kind().id() + (skin() == 1 ? "_2" : "");
        };
    }

    public Vec3 post() { return post; }

    /** Puts the role's tool (or, when dining, a dish) in hand; the heir also wears thunder armour. */
    private void equip() {
        ItemStack held = switch (kind()) {
            case WARRIOR -> new ItemStack(ModItems.URU_SWORD.get());
            case FARMER -> new ItemStack(Items.IRON_HOE);
            case BLACKSMITH -> new ItemStack(Items.IRON_AXE);
            case KNIGHT -> new ItemStack(ModItems.URU_SPEAR.get());
            // Einherjar posted on the positive-x side carry an axe; the rest, including one with
            // no post yet, carry a spear.
            case EINHERJAR -> new ItemStack(post != null && post.x > 0
                    ? ModItems.URU_AXE.get() : ModItems.URU_SPEAR.get());
            default -> ItemStack.EMPTY;
        };
        // Dining replaces the tool with a dish indexed from the post: for a post at x 10.5, z -2
        // that is floor(31.5 - 14) = 17. Without a post the index is 0.
        if (dining()) held = HallProps.dish(post == null ? 0 : (int) Math.floor(post.x * 3 + post.z * 7));
        // Checked after dining, so the heir holds Mjolnir even at table.
        if (kind() == Kind.HEIR) {
            held = new ItemStack(ModItems.MJOLNIR.get());
            setItemSlot(EquipmentSlot.CHEST, new ItemStack(ThunderArmor.CHESTPLATE.get()));
            setItemSlot(EquipmentSlot.LEGS, new ItemStack(ThunderArmor.LEGGINGS.get()));
            setItemSlot(EquipmentSlot.FEET, new ItemStack(ThunderArmor.BOOTS.get()));
            // Zero drop chance keeps the armour from dropping on death.
            for (EquipmentSlot s : new EquipmentSlot[] { EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET })
                setDropChance(s, 0f);
        }
        // The main hand is overwritten on every call, so changing kind, dining or post and calling
        // equip again is enough to regear.
        setItemSlot(EquipmentSlot.MAINHAND, held);
        setDropChance(EquipmentSlot.MAINHAND, 0f);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults match the idle states the accessors test: -1 for ENCHANT_T and WRATH_T means no
        // ceremony and calm, and -1 ids mean no player and no target.
        builder.define(KIND, Kind.TRADESMAN.ordinal());
        builder.define(SKIN, 0);
        builder.define(ACTION, ACT_NONE);
        builder.define(ENCHANT_T, -1);
        builder.define(ENCHANT_ITEM, ItemStack.EMPTY);
        builder.define(ENCHANTER_ID, -1);
        builder.define(DINING, false);
        builder.define(WRATH_T, -1);
        builder.define(WRATH_TARGET, -1);
        builder.define(SUMMONED, false);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win when goals compete: floating first, then trading and facing the
        // customer, then combat, work, travel and strolling, with looking around last.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new TradeWithPlayerGoal(this));
        goalSelector.addGoal(1, new LookAtTradingPlayerGoal(this));
        // Knights fight while patrolling or escorting; einherjar only while enraged.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 0.7, true) {
            public boolean canUse() {
                return (kind() == Kind.KNIGHT && roam < 0
                        || kind() == Kind.EINHERJAR && wrath > 0) && super.canUse();
            }
            public boolean canContinueToUse() {
                return (kind() != Kind.EINHERJAR || wrath > 0) && super.canContinueToUse();
            }
        });
        // Knights with a negative roam target the nearest Monster; randomInterval 10 makes them
        // look about once every ten ticks, with line of sight needed but not a reachable path.
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Monster.class, 10, true, false, null) {
            public boolean canUse() { return kind() == Kind.KNIGHT && roam < 0 && super.canUse(); }
        });
        // Work first, then travel and wandering, then looking around.
          goalSelector.addGoal(3, new AsgardianGoals.Work(this));
          goalSelector.addGoal(4, new AsgardianGoals.Travel(this));
          goalSelector.addGoal(4, new AsgardianGoals.Escort(this));
          // Only positive-roam bodies are walked back into their restriction; sentinels and fixed
          // posts have none.
          goalSelector.addGoal(4, new MoveTowardsRestrictionGoal(this, 0.45) {
            public boolean canUse() { return roam > 0 && super.canUse(); }
       	});
        // Strolls only with positive roam, or as a WANDER with dwell left, and never during an
        // action such as a spar.
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.4) {
            public boolean canUse() {
                return (roam > 0 || roam == WANDER && dwell > 0) && action() == ACT_NONE && super.canUse();
            }
        });
        goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 8f, 1f));
        // Only positive-roam bodies glance around at random; post-keepers' heads are clamped in
        // tick anyway.
        goalSelector.addGoal(10, new RandomLookAroundGoal(this) {
            public boolean canUse() { return roam > 0 && super.canUse(); }
        });
    }

    @Override
    public Component getTypeName() {
        // The tradesman's second face is named merchant, matching skinName.
        if (kind() == Kind.TRADESMAN && skin() == 1)
            return Component.translatable("entity.melmelix.asgardian.merchant");
        return Component.translatable("entity.melmelix.asgardian." + kind().id());
    }
    @Override public Component speakerName() { return getDisplayName(); }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand clicks, dead bodies and bodies already trading pass, so each click is handled
        // once on the main hand.
        if (hand != InteractionHand.MAIN_HAND || !isAlive() || isTrading()) return InteractionResult.PASS;

        // The client just reports success so the arm swings; every decision is made on the server.
        if (level().isClientSide) return InteractionResult.SUCCESS;
        // Summoned bodies outside a story only talk; they don't trade.
        if (summoned() && !Summoned.story(this)) {
            if (player instanceof ServerPlayer sp) summonedTalk(sp);
            return InteractionResult.CONSUME;
        }
        // Odin's checks come before the generic handling: mid-ceremony or mid-wrath he refuses,
        // and a plain Mjolnir in the main hand starts the ceremony unless the player has a bonded
        // one.
        if (player instanceof ServerPlayer sp && kind() == Kind.ODIN) {
            if (enchanting() || wrathT() >= 0) {
                Dialogue.say(sp, this, Component.translatable("dialogue.melmelix.odin.not_now"), 50);
                return InteractionResult.CONSUME;
            }
            // A plain Mjolnir in hand is taken for enchanting, unless the player has a bonded one.
            if (MjolnirItem.plain(sp.getMainHandItem())) {
                if (OrcSmithEntity.hasBondedMjolnir(sp)) {
                    Dialogue.say(sp, this, Component.translatable("dialogue.melmelix.odin.enchant_bonded"), 100);
                    return InteractionResult.CONSUME;
                }
                beginEnchant(sp);
                return InteractionResult.CONSUME;
            }
        }
        // Trading kinds open the merchant screen, at level 1, only when updateTrades produced
        // offers; civilians answer with a chat line and the rest go through greet. Every server
        // path ends in CONSUME.
        if (player instanceof ServerPlayer sp)
            if (kind().trades()) {
                if (!getOffers().isEmpty()) {
                    setTradingPlayer(player);
                    openTradingScreen(player, getDisplayName(), 1);
                }
            } else if (kind() == Kind.CIVILIAN) chat(List.of(sp));
            else greet(sp);
        return InteractionResult.CONSUME;
    }

    /**
     * Translation keys are numbered from 1: knights draw from 5 lines, Odin and einherjar from 4
     * each, and other kinds get a civilian chat line.
     */
    private void summonedTalk(ServerPlayer player) {
        switch (kind()) {
            case KNIGHT -> Summoned.chat(this, Component.translatable(
                    "dialogue.melmelix.knight." + (1 + random.nextInt(5))), player);
            case ODIN -> Dialogue.say(player, this, Component.translatable(
                    "dialogue.melmelix.summoned.odin." + (1 + random.nextInt(4))), 100);
            case EINHERJAR -> Summoned.chat(this, Component.translatable(
                    "dialogue.melmelix.einherjar." + (1 + random.nextInt(4))), player);
            default -> chat(List.of(player));
        }
    }

    /**
     * Reached by Odin, knights, einherjar and the heir, and by choose when Odin's back button is
     * picked; the heir shares the knights' lines.
     */
    private void greet(ServerPlayer player) {
        if (kind() == Kind.ODIN) {
            // The meeting is recorded on every talk with Odin, before any early return.
            QuestLog.odinMet(player);
            TrialOfTheRelic.noteTalk(player, false);
            NpcBook.met(player, NpcBook.Npc.ODIN);
        }
        // Odin's pending comments and remarks come before his menu.
        if (kind() == Kind.ODIN && (odinComment(player) || odinRemarks(player))) return;
        if (kind() == Kind.ODIN) {
            // The greeting wording depends on the Bifrost gate; the options come from odinOptions,
            // which choose rebuilds to map the picked index to a key.
            boolean worthy = Worthiness.atLeast(player, Gate.BIFROST);
            List<Component> options = new ArrayList<>();
            for (String key : odinOptions(player)) options.add(Component.translatable("dialogue.melmelix.odin." + key));
            // Marks the menu so choose reads the next pick as a main-menu index.
            ODIN_MENU.put(player.getUUID(), "main");
            Dialogue.show(player, this, Component.translatable("dialogue.melmelix.odin." + (worthy ? "greet_worthy" : "greet")), options);
            return;
        }
        if (kind() == Kind.EINHERJAR) {
            Dialogue.say(player, this, Component.translatable(
                    "dialogue.melmelix.einherjar." + (1 + random.nextInt(4))), 80);
            return;
        }
        int line = 1 + random.nextInt(5);
        Dialogue.say(player, this, Component.translatable("dialogue.melmelix.knight." + line), 80);
    }

    /** Odin's Aether remarks: to its bearer, during the Malekith fight, and after it. True if one was shown. */
    private boolean odinRemarks(ServerPlayer player) {
        MinecraftServer srv = player.server;
        AetherLore lore = AetherLore.get(srv);
        AetherQuest.catchUp(player);
        // The bearer is the player whose UUID AetherLore holds; a null bearer means nobody has it.
        boolean bearer = lore.bearer() != null && lore.bearer().equals(player.getUUID());
        boolean fight = BossFights.get("malekith") != null;
        boolean beaten = ArtifactRegistry.get(srv.overworld()).isPlaced("malekith_defeated");
        // Remarks 1 (to the bearer) and 2 (about another bearer) are told once each, tracked by
        // AetherLore.hear; the convergence notice instead repeats on every talk while the Malekith
        // fight is registered.
        if (bearer && !AetherLore.heard(player, 1)) {
            AetherLore.hear(player, 1);
            answer(player, Component.translatable("dialogue.melmelix.odin.aether_bearer"));
            return true;
        }
        if (!bearer && fight) {
            Dialogue.say(player, this, Component.translatable("dialogue.melmelix.odin.convergence_begun"), 160);
            return true;
        }
        // Naming another bearer needs the fight won and a stored bearer name.
        if (!bearer && beaten && !lore.bearerName().isEmpty() && !AetherLore.heard(player, 2)) {
            AetherLore.hear(player, 2);
            answer(player, Component.translatable("dialogue.melmelix.odin.aether_other", lore.bearerName()));
            return true;
        }
        return false;
    }

    /** Shows Odin's comment on the earliest milestone the player hasn't heard about yet, one per
     * milestone. True once a line is showing. */
    private boolean odinComment(ServerPlayer player) {
        MinecraftServer srv = player.server;
        // Bitmask of what Odin has already commented on for this player: artifact bits plus the
        // two extra bits above.
        int done = player.getData(ModAttachments.ODIN_COMMENTED.get());
        Milestones.Artifact next = null; int nextOrder = Integer.MAX_VALUE;
        // Finds the lowest sort key among uncommented artifacts, skipping the Tesseract always and
        // the Mind artifact in story mode.
        for (Milestones.Artifact a : Milestones.Artifact.values()) {
            if (a == Milestones.Artifact.TESSERACT || (done & a.bit()) != 0) continue;
            if (a == Milestones.Artifact.MIND && StoryMode.on(player.server)) continue;
            int order = Milestones.order(srv, a);
            // An artifact with no milestone order only counts once odinReturnReady allows it.
            if (order <= 0 && !QuestProgress.odinReturnReady(player, a)) continue;
            // Milestones without an order sort after every ordered one.
            int key = order > 0 ? order : 1000 + a.ordinal();
            // Example: an artifact with order 3 keys at 3 and an unordered one with ordinal 2 keys
            // at 1002, so the ordered one is picked; the strict < keeps the first found on a tie.
            if (key < nextOrder && QuestProgress.odinMayRemark(player, a)) { next = a; nextOrder = key; }
        }
        int gauntlet = Milestones.gauntletOrder(srv);
        // The gauntlet comment wins when its order beats the best artifact key; with no candidate,
        // nextOrder stays at Integer.MAX_VALUE, so any ordered gauntlet wins.
        if (gauntlet > 0 && (done & ODIN_GAUNTLET_BIT) == 0 && gauntlet < nextOrder) {
            player.setData(ModAttachments.ODIN_COMMENTED.get(), done | ODIN_GAUNTLET_BIT);
            ODIN_MENU.put(player.getUUID(), "answer");
            String maker = Milestones.gauntletMaker(srv);
            // An empty maker or the player's own name gives the personal line; otherwise the line
            // names the maker.
            Component said = (maker.isEmpty() || maker.equals(player.getGameProfile().getName()))
                    ? Component.translatable("dialogue.melmelix.odin.comment.gauntlet")
                    : Component.translatable("dialogue.melmelix.odin.comment.gauntlet.other", maker);
            Dialogue.show(player, this, said, List.of(Component.translatable("dialogue.melmelix.odin.continue")));
            return true;
        }
        if (next == null) return false;
        // The first time SOUL comes up only the beast bit is set, so the beast line shows now and
        // the SOUL comment itself follows on the next talk.
        if (next == Milestones.Artifact.SOUL && (done & ODIN_BEAST_BIT) == 0) {
            player.setData(ModAttachments.ODIN_COMMENTED.get(), done | ODIN_BEAST_BIT);
            ODIN_MENU.put(player.getUUID(), "answer");
            Dialogue.show(player, this,
                    Component.translatable("dialogue.melmelix.odin.comment.soul_beast"),
                    List.of(Component.translatable("dialogue.melmelix.odin.continue")));
            return true;
        }
        // The bit is stored before the line is built, so the Aether recursion below can't pick the
        // same artifact again and always ends.
        player.setData(ModAttachments.ODIN_COMMENTED.get(), done | next.bit());
        Component line;
        if (next == Milestones.Artifact.AETHER) {
            AetherLore lore = AetherLore.get(srv);
            boolean bearer = lore.bearer() != null && lore.bearer().equals(player.getUUID());
            // Already told through a remark: skip to the next comment.
            if (AetherLore.heard(player, 1) || AetherLore.heard(player, 2))
                return odinComment(player);
            // The bearer hears remark 1, anyone else hears remark 2 naming the bearer, and with no
            // bearer at all the line names another obtainer when Milestones has one, else the
            // plain Aether comment.
            if (bearer) {
                AetherLore.hear(player, 1);
                line = Component.translatable("dialogue.melmelix.odin.aether_bearer");
            } else if (!lore.bearerName().isEmpty()) {
                AetherLore.hear(player, 2);
                line = Component.translatable("dialogue.melmelix.odin.aether_other", lore.bearerName());
            } else
                line = otherClaimed(player, next) != null
                        ? otherClaimed(player, next)
                        : Component.translatable("dialogue.melmelix.odin.comment.aether");
        } else {
            Component other = otherClaimed(player, next);
            line = other != null ? other
                    : Component.translatable("dialogue.melmelix.odin.comment." + next.id());
        }
        ODIN_MENU.put(player.getUUID(), "answer");
        Dialogue.show(player, this, line, List.of(Component.translatable("dialogue.melmelix.odin.continue")));
        return true;
    }

    /** The comment naming whoever else obtained the artifact, or null if nobody else did. */
    private static Component otherClaimed(ServerPlayer player, Milestones.Artifact a) {
        // An empty obtainer name means nobody, and a player StoryProgress counts as bearer gets no
        // "other" line.
        String who = Milestones.obtainer(player.server, a);
        if (who.isEmpty() || StoryProgress.bearer(player, a)) return null;
        return Component.translatable("dialogue.melmelix.odin.comment." + a.id() + ".other", who);
    }

    /** Shows a line with a single button back to the main menu. */
    private void answer(ServerPlayer player, Component line) {
        // Both answer forms set the menu to "answer", whose only button, index 0, leads back to
        // greet.
        ODIN_MENU.put(player.getUUID(), "answer");
        Dialogue.show(player, this, line, List.of(Component.translatable("dialogue.melmelix.odin.back")));
    }

    private void answer(ServerPlayer player, String key) {
        answer(player, Component.translatable("dialogue.melmelix.odin." + key));
    }
    /** Which of Odin's menus each player's next choice answers. */
    private static final Map<UUID, String> ODIN_MENU = new HashMap<>();

    /**
     * choose resolves an index against a freshly rebuilt list, so the list must come out the same
     * as when greet showed it. Four fixed questions come first, ask_patch and farewell last.
     */
    private static List<String> odinOptions(ServerPlayer player) {
        List<String> keys = new ArrayList<>(List.of("ask_who", "ask_asgard", "ask_relics", "ask_forge"));
        // Aether questions follow AetherQuest's stage: 0 offers the task only when the Aether gate
        // passes and, in story mode, the stone quest was told; 1 repeats it, 2 asks for findings,
        // 3 and 5 ask if ready, 4 waits for the convergence.
        int stage = AetherQuest.stage(player);
        boolean worthy = FreeRoam.passes(player, Gate.AETHER);
        if (!retired(player, Milestones.Artifact.AETHER) && open(player, "the_infinite")) {
            if (stage == 0 && worthy && (StoryMode.off(player.server) || StoneQuests.told(player, Milestones.Artifact.AETHER))) {
                keys.add("ask_task");
            } else if (stage == 1) keys.add("ask_task_again");
            else if (stage == 2) keys.add("ask_findings");
            else if (stage == 3 || stage == 5) keys.add("ask_ready");
            else if (stage == 4) keys.add("ask_convergence");
        }
        int orb = StoneQuests.orb(player);
        // The Orb question needs stage 1 or higher, an unclaimed orb, not retired, the Collector's
        // word outside story mode, the Orb gate and the quest unlocked.
        if (orb >= 1 && !StoneQuests.orbClaimed(player.server) && !retired(player, Milestones.Artifact.ORB)
                && (StoryMode.on(player.server) || collectorTold(player, Milestones.Artifact.ORB))
                && FreeRoam.passes(player, Gate.ORB)
                && open(player, "the_orb")) {
            // The "again" wording comes once the said level reaches 2: the story stage in story
            // mode, otherwise the ORB_QUEST attachment that choose raises to 2.
            int orbSaid = StoryMode.on(player.server) ? orb
                    : player.getData(ModAttachments.ORB_QUEST.get());
            keys.add(orbSaid >= 2 ? "ask_orb_again" : "ask_orb");
        }
        int eye = StoneQuests.eye(player);
        if (eye >= 1 && !retired(player, Milestones.Artifact.EYE)
                && open(player, "come_to_bargain")) {
            keys.add(eye >= 2 ? "ask_eye_again" : "ask_eye");
        }
        int mind = StoneQuests.mind(player);
        // Mind questions exist only outside story mode, from stage 1 until stage 5.
        if (StoryMode.off(player.server) && mind >= 1 && mind < 5 && !retired(player, Milestones.Artifact.MIND)) {
            keys.add(mind >= 2 ? "ask_mind_again" : "ask_mind");
        }
        // Soul needs the Collector's mention; it reads "again" once Vormir is open, which outside
        // story mode means VORMIR_OPEN is 2, as choose sets it.
        if ((player.getData(ModAttachments.COLLECTOR_TOLD.get()) & Milestones.Artifact.SOUL.bit()) != 0
                && !retired(player, Milestones.Artifact.SOUL)
                && open(player, "soul_for_a_soul")) {
            boolean vormir = StoryMode.on(player.server) ? StoneQuests.vormirOpen(player)
                    : player.getData(ModAttachments.VORMIR_OPEN.get()) == 2;
            keys.add(vormir ? "ask_soul_again" : "ask_soul");
        }
        if (TrialOfTheRelic.askable(player) && !TrialOfTheRelic.won(player)
                && StoneClaims.siteOpen(player.server, Milestones.Artifact.TESSERACT))
            keys.add("ask_tesseract");
        // A null from MindGate adds no option.
        String tracker = MindGate.odinOption(player);
        if (tracker != null) keys.add(tracker);
        keys.add("ask_patch");
        keys.add("farewell");
        return keys;
    }
    private static boolean open(ServerPlayer player, String quest) {
        return QuestProgress.unlocked(player, quest);
    }

    /** Whether the Collector has told the player about this artifact. */
    private static boolean collectorTold(ServerPlayer player, Milestones.Artifact a) {
        return (player.getData(ModAttachments.COLLECTOR_TOLD.get()) & a.bit()) != 0;
    }

    // An artifact's questions retire once its story is done or its stone has been gathered.
    private static boolean retired(ServerPlayer player, Milestones.Artifact a) {
        // Only ORB and AETHER also retire through the gathered-stones mask, on bits 2 and 4; any
        // other artifact retires only when its story is done.
        if (StoryProgress.done(player, a)) return true;
        int bit = switch (a) {
            case ORB -> 2;
            case AETHER -> 4;
            default -> 0;
        };
        return bit != 0 && (player.getData(ModAttachments.STONES_GATHERED.get()) & bit) != 0;
    }

    @Override
    public void skipDialogue(ServerPlayer player) {
        // Only the player the hammer is enchanted for may fast-forward the ceremony.
        if (kind() != Kind.ODIN || !enchanting() || !player.getUUID().equals(enchanter)
                || !(level() instanceof ServerLevel level)) return;
        // Repeats tickEnchant while the ceremony runs and the body exists, passing 600 to
        // fastForward as its bound.
        Dialogue.fastForward(this, () -> enchanting() && !isRemoved(), () -> tickEnchant(level), 600);
    }

    @Override
    public CutsceneSkip.Scene skippableScene() {
        // Offers the ceremony as a skippable scene watched only by the enchanter, and only while
        // online in the same level; the UUID is captured now, so the watcher stays that player.
        if (kind() != Kind.ODIN || !enchanting() || !(level() instanceof ServerLevel level)) return null;
        UUID who = enchanter;
        return CutsceneSkip.Scene.of(this, this::enchanting, () -> tickEnchant(level))
                .watchedBy(() -> {
                    ServerPlayer p = who == null ? null : level.getServer().getPlayerList().getPlayer(who);
                    return p != null && p.level() == level ? List.of(p) : List.of();
                });
    }

    /**
     * Answers Odin's dialogue. ODIN_MENU is static, keyed by player UUID and shared by every Odin;
     * a missing entry reads as "main". Each sub-menu first resets the entry to main, so a later
     * pick is read against the main menu. While his wrath runs, every pick is ignored.
     */
    @Override
    public void choose(ServerPlayer player, int option) {
        if (kind() != Kind.ODIN) return;
        if (wrathT() >= 0) return;
        String menu = ODIN_MENU.getOrDefault(player.getUUID(), "main");
        if (menu.equals("patch")) {
            ODIN_MENU.put(player.getUUID(), "main");
            // Patch menu: 0 goes back to greet, 1 (the rude answer) starts Odin's wrath against
            // this player.
            if (option == 0) greet(player);
            else if (option == 1) OdinsWrath.begin(this, player);
            return;
        }
        if (menu.equals("answer")) {
            ODIN_MENU.put(player.getUUID(), "main");
            if (option == 0) greet(player);
            return;
        }
        if (menu.equals("trial")) {
            ODIN_MENU.put(player.getUUID(), "main");
            if (option == 0) {
                // Trial accepted: begin may still refuse, and the refusal line tells busy apart
                // from locked.
                if (TrialOfTheRelic.begin(player)) Dialogue.say(player, this,
                        Component.translatable("dialogue.melmelix.odin.trial.go"), 60);
                else answer(player, TrialOfTheRelic.busy(player)
                        ? Component.translatable("dialogue.melmelix.odin.trial.busy")
                        : TrialOfTheRelic.lockedLine(player));
            } else if (option == 1) answer(player, "trial.not_ready");
            return;
        }
        if (menu.equals("ready")) {
            ODIN_MENU.put(player.getUUID(), "main");
            if (option == 0) {
                // Stage 4 is the one odinOptions maps to ask_convergence.
                AetherQuest.set(player, 4);
                answer(player, "ready");
            } else if (option == 1) answer(player, "not_ready");
            return;
        }
        List<String> keys = odinOptions(player);
        // Indexes outside the rebuilt list, such as from an outdated screen, do nothing.
        if (option < 0 || option >= keys.size()) return;
        switch (keys.get(option)) {
            case "ask_who" -> answer(player, "who");
            case "ask_asgard" -> answer(player, "asgard");
            case "ask_relics" -> answer(player, "relics");
            case "ask_forge" -> answer(player, "forge");
            case "ask_task", "ask_task_again" -> {
                AetherQuest.set(player, 1);
                answer(player, FreeRoam.withRecommended(player,
                        Component.translatable("dialogue.melmelix.odin.aether"), Milestones.Artifact.AETHER));
            }
            // Findings move the quest to stage 3 and at once ask whether the player is ready,
            // through the ready menu.
            case "ask_findings" -> {
                AetherQuest.set(player, 3);
                askReady(player, "findings");
            }
            case "ask_ready" -> askReady(player, "ready_again");
            case "ask_convergence" -> answer(player, "convergence_wait");
            case "ask_orb", "ask_orb_again" -> {
                // Raises the orb quest to 2 when either the stage or the ORB_QUEST attachment is
                // below 2, and announces the opened path only then.
                if (StoneQuests.orb(player) < 2
                        || player.getData(ModAttachments.ORB_QUEST.get()) < 2) {
                    StoneQuests.setOrb(player, 2);
                    player.sendSystemMessage(Component.translatable("message.melmelix.morag.opened").withStyle(ChatFormatting.GOLD));
                }
                answer(player, FreeRoam.withRecommended(player,
                        Component.translatable("dialogue.melmelix.odin.orb"), Milestones.Artifact.ORB));
            }
            case "ask_eye", "ask_eye_again" -> {
                if (StoneQuests.eye(player) < 2) StoneQuests.setEye(player, 2);
                answer(player, FreeRoam.withRecommended(player,
                        Component.translatable("dialogue.melmelix.odin.eye"), Milestones.Artifact.EYE));
            }
            case "ask_mind", "ask_mind_again" -> {
                if (StoneQuests.mind(player) < 2) player.setData(ModAttachments.MIND_QUEST.get(), 2);
                // Reads the stage after the possible raise, so a player at 4 or above hears the
                // compass version.
                boolean compass = StoneQuests.mind(player) >= 4;
                answer(player, FreeRoam.withRecommended(player,
                        Component.translatable(compass
                                ? "dialogue.melmelix.odin.mind_compass"
                                : "dialogue.melmelix.odin.mind"), Milestones.Artifact.MIND));
            }
            case "ask_tracker", "ask_tracker_again" -> {
                MindGate.odinSends(player);
                answer(player, "mind_end");
            }
            case "ask_soul", "ask_soul_again" -> {
                StoneQuests.openVormir(player);
                // VORMIR_OPEN 2 is the value odinOptions tests to show ask_soul_again.
                if (StoryMode.off(player.server)) player.setData(ModAttachments.VORMIR_OPEN.get(), 2);
                answer(player, FreeRoam.withRecommended(player,
                        Component.translatable("dialogue.melmelix.odin.soul"), Milestones.Artifact.SOUL));
            }
            case "ask_tesseract" -> {
                // Checks run in order: already won, unworthy, still locked out, busy; only then is
                // the trial offered through the trial menu.
                if (TrialOfTheRelic.won(player)) answer(player, TrialOfTheRelic.declined(player));
                else if (!TrialOfTheRelic.worthy(player)) answer(player, TrialOfTheRelic.unworthyLine(player));
                else if (TrialOfTheRelic.lockedMinutes(player) > 0) answer(player, TrialOfTheRelic.lockedLine(player));
                else if (TrialOfTheRelic.busy(player)) answer(player, "trial.busy");
                else {
                    ODIN_MENU.put(player.getUUID(), "trial");
                    Dialogue.show(player, this, Component.translatable("dialogue.melmelix.odin.trial.offer"),
                            List.of(Component.translatable("dialogue.melmelix.odin.trial.answer_ready"),
                                    Component.translatable("dialogue.melmelix.odin.trial.answer_not_ready")));
                }
            }
            case "ask_patch" -> {
                ODIN_MENU.put(player.getUUID(), "patch");
                Dialogue.show(player, this,
                        Component.translatable("dialogue.melmelix.odin.patch"),
                        List.of(Component.translatable("dialogue.melmelix.odin.back"),
                                Component.translatable("dialogue.melmelix.odin.answer_stupid")));
            }
            default -> {} // farewell
        }
    }

    /**
     * Opens the ready menu, where choose maps 0 to quest stage 4 and 1 to a decline.
     */
    private void askReady(ServerPlayer player, String line) {
        ODIN_MENU.put(player.getUUID(), "ready");
        Dialogue.show(player, this, Component.translatable("dialogue.melmelix.odin." + line),
                List.of(Component.translatable("dialogue.melmelix.odin.answer_ready"),
                        Component.translatable("dialogue.melmelix.odin.answer_not_ready")));
    }

    // === ENCHANTING THE HAMMER ===

    public int enchantT() { return entityData.get(ENCHANT_T); }
    /**
     * The ceremony runs whenever ENCHANT_T is 0 or more.
     */
    public boolean enchanting() { return enchantT() >= 0; }
    public ItemStack enchantItem() { return entityData.get(ENCHANT_ITEM); }
    public int enchanterId() { return entityData.get(ENCHANTER_ID); }
    /** Server-side Asgardians currently enchanting, held weakly. */
    private static final Set<AsgardianEntity> ENCHANTING = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Number of civilian chat keys; chat picks one from 1 to 24.
     */
    public static final int CHAT_LINES = 24;

    /** True if any Asgardian is mid-ceremony. */
    public static boolean anyEnchanting() {
        // Prunes stale entries only when asked and skips the scan when empty. The set holds
        // entities weakly, so collected ones also drop out.
        if (ENCHANTING.isEmpty()) return false;
        ENCHANTING.removeIf(a -> a.isRemoved() || !a.enchanting());
        return !ENCHANTING.isEmpty();
    }
    /**
     * Only the server registers, so anyEnchanting counts server entities alone.
     */
    private void trackEnchanting() { if (!level().isClientSide && enchanting()) ENCHANTING.add(this); }

    /** Where the hammer hangs during the ceremony: in front of him. */
    public Vec3 hammerSpot() {
        // Yaw 0 faces +z: with rad 0 the offset is (0, 1.5, 1.7), and at yaw 90 it is (-1.7, 1.5,
        // 0).
        float rad = getYRot() * Mth.DEG_TO_RAD;
        return position().add(-Mth.sin(rad) * 1.7, 1.5, Mth.cos(rad) * 1.7);
    }

    /**
     * Copies the held hammer and empties the hand, so the item lives only in ENCHANT_ITEM until
     * finishEnchant hands it over; starting at tick 0 also registers the body in ENCHANTING.
     */
    private void beginEnchant(ServerPlayer player) {
        ItemStack hammer = player.getMainHandItem().copy();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        enchanter = player.getUUID();
        entityData.set(ENCHANT_ITEM, hammer);
        entityData.set(ENCHANTER_ID, player.getId());
        entityData.set(ENCHANT_T, 0);
        trackEnchanting();
        Dialogue.say(player, this, Component.translatable("dialogue.melmelix.odin.enchant_begin"), 120);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.NEUTRAL, 1.2f, 0.6f);
    }

    private void tickEnchant(ServerLevel level) {
        int t = enchantT();
        Vec3 at = hammerSpot();
        // The enchanter is looked up by UUID each tick; the synced id is -1 when the player is
        // offline, in another level or 48 or more blocks away, and is written only when it
        // changes.
        ServerPlayer who = enchanter == null ? null : level.getServer().getPlayerList().getPlayer(enchanter);
        int id = who != null && who.level() == level && who.distanceToSqr(this) < 48 * 48 ? who.getId() : -1;
        if (enchanterId() != id) entityData.set(ENCHANTER_ID, id);
        SoundSource src = SoundSource.NEUTRAL;
        // Tick 120 also lies in the 20..239 gathering range, so both blocks run on that tick.
        if (t == E_WORDS) {
            // The words go to the enchanter as speech and to other nearby players as a chat line.
            Component words = Component.translatable("dialogue.melmelix.odin.enchant");
            if (who != null) Dialogue.say(who, this, Component.translatable("dialogue.melmelix.odin.enchant"), 210);
            for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(16)))
                if (p != who) Dialogue.line(p, getDisplayName(), words, 210);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_AMBIENT, src, 1.5f, 0.6f);
            BlockPos lp = BlockPos.containing(at);
            // The light goes only into air, so no block is replaced, and nothing is recorded for
            // removal otherwise.
            if (level.getBlockState(lp).isAir()) {
                level.setBlock(lp, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15), 3);
                enchantLight = lp;
            }
        }
        if (t >= E_ARRIVE && t < E_GLOW) { // energy gathering around the hammer
            // p runs from 0 at tick 20 toward 1 at tick 240, 220 being their gap. Example: tick
            // 130 gives p = 0.5, so 2 + 2 = 4 enchant particles; over the phase the chime pitch
            // rises from 0.6 to about 1.4.
            float p = (t - E_ARRIVE) / 220f;
            for (int i = 0; i < 2 + (int) (p * 4); i++) {
                double ang = random.nextDouble() * Math.PI * 2, r = 1.2 + random.nextDouble() * 1.5;
                // With count 0, sendParticles uses the offsets as a velocity, so each particle
                // flies along its own random direction.
                level.sendParticles(ParticleTypes.ENCHANT, at.x, at.y, at.z, 0,
                        Math.cos(ang) * r, 0.3 + random.nextDouble(), Math.sin(ang) * r, 1);
            }
            if (t % 3 == 0)
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 1 + (int) (p * 4), 0.25, 0.3, 0.25, 0.05 + p * 0.2);
            if (t % 20 == 0)
                level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE, src, 1f, 0.6f + p * 0.8f); // rising chime
        } else if (t == E_GLOW) { // the hammer becomes enchanted
            // The enchanted flag is set on a copy which is written back to the synced slot, so
            // clients get the changed stack.
            ItemStack hammer = enchantItem().copy();
            hammer.set(ModComponents.MJOLNIR_ENCHANTED.get(), true);
            entityData.set(ENCHANT_ITEM, hammer);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER, src, 0.8f, 1.4f);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_ACTIVATE, src, 1.5f, 1.2f);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_LEVELUP, src, 1f, 0.7f);
            level.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 40, 0.1, 0.1, 0.1, 0.25);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 40, 0.5, 0.5, 0.5, 0.5);
        } else if (t > E_GLOW && t < E_RETURN) {
            if (t % 2 == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 2, 0.3, 0.35, 0.3, 0.1);
                level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 1, 0.4, 0.4, 0.4, 0.01);
            }
        } else if (t == E_RETURN) {
            // The light goes at 266, before the finish at 290; finishEnchant then finds it already
            // cleared.
            clearEnchantLight(level);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_RETURN, src, 1f, 0.6f);
        }
        // The finish test comes after the effects, and no effect matches 290, so that tick just
        // ends the ceremony; otherwise the counter moves on by one. A full run takes 291 server
        // ticks.
        if (t >= E_DONE) finishEnchant(level);
        else entityData.set(ENCHANT_T, t + 1);
    }

    /** Ends the ceremony and hands the hammer back, or drops it if the enchanter is gone. */
    private void finishEnchant(ServerLevel level) {
        // All ceremony state is cleared first. done is read from the hammer, so a ceremony cut
        // short before tick 240 returns it plain and without the enchanted message.
        ItemStack hammer = enchantItem().copy();
        ServerPlayer who = enchanter == null ? null : level.getServer().getPlayerList().getPlayer(enchanter);
        boolean done = !MjolnirItem.plain(hammer);
        entityData.set(ENCHANT_T, -1);
        entityData.set(ENCHANT_ITEM, ItemStack.EMPTY);
        entityData.set(ENCHANTER_ID, -1);
        enchanter = null;
        clearEnchantLight(level);
        if (hammer.isEmpty()) return;
        if (who != null && who.isAlive()) {
            // A full inventory drops the hammer at the player instead.
            if (!who.getInventory().add(hammer))
                HeavyItemEntity.dropNear(who.level(), who.position().add(0, 0.3, 0), hammer);
            if (done) who.displayClientMessage(
                    Component.translatable("message.melmelix.mjolnir.enchanted").withStyle(ChatFormatting.GOLD), true);
            who.level().playSound(null, who.getX(), who.getY(), who.getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.6f, 0.7f);
        } else {
            // With the enchanter offline or dead, the hammer drops under its hang spot at this
            // body's feet height.
            Vec3 at = hammerSpot();
            HeavyItemEntity.dropNear(level, new Vec3(at.x, getY(), at.z), hammer);
        }
    }

    /** Removes the ceremony's light block, if it is still there. */
    private void clearEnchantLight(ServerLevel level) {
        // Removes the block only while it is still LIGHT, so anything placed there since is left
        // alone.
        if (enchantLight != null && level.getBlockState(enchantLight).is(Blocks.LIGHT))
            level.setBlock(enchantLight, Blocks.AIR.defaultBlockState(), 3);
        enchantLight = null;
    }

    /** Removed mid-ceremony: hand the hammer back and clear the light first. */
    @Override
    public void remove(Entity.RemovalReason reason) {
        // shouldDestroy is false for unloading, where the ceremony is saved instead; on a kill or
        // discard the hammer is returned before removal.
        if (!level().isClientSide && reason.shouldDestroy() && enchanting() && level() instanceof ServerLevel level)
            finishEnchant(level);
        super.remove(reason);
    }

    // === TRADES ===
    @Override
    protected void updateTrades() {
        // The merchant base class calls this when offers are first needed; only trading kinds add
        // any. Each sale reads price in gold, optional extra uru ingots, and goods: the warrior's
        // sword costs 18 gold plus 2 uru ingots.
        MerchantOffers offers = getOffers();
        ItemLike coin = Items.GOLD_INGOT;
        switch (kind()) {
            case WARRIOR -> {
                offers.add(sell(18, coin, 2, ModItems.URU_INGOT.get(), new ItemStack(ModItems.URU_SWORD.get())));
                offers.add(sell(20, coin, 2, ModItems.URU_INGOT.get(), new ItemStack(ModItems.URU_SPEAR.get())));
                offers.add(sell(16, coin, 1, ModItems.URU_INGOT.get(), new ItemStack(ModItems.URU_BOW.get())));
                offers.add(sell(2, coin, 0, null, new ItemStack(Items.ARROW, 16)));
                offers.add(sell(4, coin, 0, null, new ItemStack(Items.SHIELD)));
                offers.add(buy(8, Items.IRON_INGOT, 3));
            }
            case FARMER -> {
                offers.add(sell(1, coin, 0, null, new ItemStack(Items.BREAD, 6)));
                offers.add(sell(2, coin, 0, null, new ItemStack(Items.COOKED_BEEF, 4)));
                offers.add(sell(2, coin, 0, null, new ItemStack(Items.COOKED_MUTTON, 4)));
                offers.add(sell(1, coin, 0, null, new ItemStack(Items.APPLE, 4)));
                offers.add(sell(1, coin, 0, null, new ItemStack(Items.HONEY_BOTTLE, 2)));
                offers.add(sell(3, coin, 0, null, new ItemStack(Items.GOLDEN_CARROT, 4)));
                offers.add(sell(2, coin, 0, null, new ItemStack(Items.CAKE)));
                offers.add(sell(8, coin, 0, null, new ItemStack(Items.GOLDEN_APPLE)));
                offers.add(buy(20, Items.WHEAT, 1));
                offers.add(buy(20, Items.CARROT, 1));
                offers.add(buy(20, Items.POTATO, 1));
            }
            case BLACKSMITH -> {
                offers.add(sell(12, coin, 2, ModItems.URU_INGOT.get(), new ItemStack(ModItems.URU_HELMET.get())));
                offers.add(sell(20, coin, 4, ModItems.URU_INGOT.get(), new ItemStack(ModItems.URU_CHESTPLATE.get())));
                offers.add(sell(18, coin, 3, ModItems.URU_INGOT.get(), new ItemStack(ModItems.URU_LEGGINGS.get())));
                offers.add(sell(10, coin, 2, ModItems.URU_INGOT.get(), new ItemStack(ModItems.URU_BOOTS.get())));
                offers.add(sell(14, coin, 2, ModItems.URU_INGOT.get(), new ItemStack(ModItems.URU_PICKAXE.get())));
                offers.add(sell(14, coin, 2, ModItems.URU_INGOT.get(), new ItemStack(ModItems.URU_AXE.get())));
                offers.add(sell(8, coin, 1, ModItems.URU_INGOT.get(), new ItemStack(ModItems.URU_SHOVEL.get())));
                offers.add(sell(8, coin, 1, ModItems.URU_INGOT.get(), new ItemStack(ModItems.URU_HOE.get())));
                // The one sale not paid in gold: 3 uru ore for one ingot.
                offers.add(sell(3, ModItems.URU_ORE.get(), 0, null, new ItemStack(ModItems.URU_INGOT.get())));
                offers.add(buy(6, Items.IRON_INGOT, 2));
                offers.add(buy(16, Items.COAL, 1));
            }
            case TRADESMAN -> {
                offers.add(sell(1, coin, 0, null, new ItemStack(Items.LEATHER, 6)));
                offers.add(sell(1, coin, 0, null, new ItemStack(Items.OAK_LOG, 8)));
                offers.add(sell(1, coin, 0, null, new ItemStack(Items.SPRUCE_LOG, 8)));
                offers.add(sell(6, coin, 0, null, new ItemStack(ModItems.URU_INGOT.get())));
                offers.add(sell(5, coin, 0, null, new ItemStack(ModItems.URU_ORE.get(), 2)));
                offers.add(sell(1, coin, 0, null, new ItemStack(ModItems.ASGARDIAN_STONE.get(), 8)));
                offers.add(sell(1, coin, 0, null, new ItemStack(ModItems.ASGARDIAN_TILES.get(), 8)));
                offers.add(sell(2, coin, 0, null, new ItemStack(ModItems.ASGARDIAN_GOLD.get(), 8)));
                offers.add(sell(2, coin, 0, null, new ItemStack(ModItems.ASGARDIAN_GOLD_FLUTED.get(), 8)));
                offers.add(sell(1, coin, 0, null, new ItemStack(ModItems.ASGARDIAN_WINDOW.get(), 8)));
                offers.add(sell(2, coin, 0, null, new ItemStack(ModItems.ASGARDIAN_LAMP.get(), 4)));
                offers.add(sell(4, coin, 0, null, new ItemStack(ModItems.RADIANT_GOLD.get(), 4)));
                offers.add(buy(2, Items.EMERALD, 1));
            }
            default -> {}
        }
    }

    /**
     * The second cost is added only when oil is positive and oilItem is given. Each offer allows
     * 16 uses before a restock, gives 2 xp and has a price multiplier of 0.05.
     */
    private static MerchantOffer sell(int price, ItemLike paying, int oil, ItemLike oilItem, ItemStack result) {
        Optional<ItemCost> b = oil > 0 && oilItem != null ? Optional.of(new ItemCost(oilItem, oil)) : Optional.empty();
        return new MerchantOffer(new ItemCost(paying, price), b, result, 16, 2, 0.05f);
    }

    /** Buys {@code goods} of the item for {@code paying} gold ingots. */
    private static MerchantOffer buy(int goods, ItemLike item, int paying) {
        // Example: buy(20, Items.WHEAT, 1) takes 20 wheat for 1 gold ingot.
        return new MerchantOffer(new ItemCost(item, goods), new ItemStack(Items.GOLD_INGOT, paying), 16, 2, 0.05f);
    }

    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
        // Drops an orb worth 3 to 6 xp when the offer rewards experience.
        if (offer.shouldRewardExp())
            level().addFreshEntity(new ExperienceOrb(level(), getX(), getY() + 0.5, getZ(), 3 + random.nextInt(4)));
    }

    @Override
    public boolean showProgressBar() { return false; }
    @Override
    protected SoundEvent getTradeUpdatedSound(boolean sellingGoods) {
        return sellingGoods ? SoundEvents.VILLAGER_YES : SoundEvents.VILLAGER_NO;
    }
    @Override
    public SoundEvent getNotifyTradeSound() { return SoundEvents.VILLAGER_YES; }
    @Override // no ambient sound
    protected SoundEvent getAmbientSound() { return null; }
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) { return null; }

    @Override
    public void tick() {
        super.tick();
        // Dining disables collision every tick on both sides; the eating effects run on the client
        // only.
        if (dining()) {
            noPhysics = true;
            if (level().isClientSide) tickEating();
        }
        if (level().isClientSide) return;
        // A body loaded without a saved post takes its current spot as post.
        if (post == null) {
            post = position();
            postYaw = getYRot();
        }
        if (kind() == Kind.ODIN) {
            // Odin in his hall ignores physics; a summoned Odin collides normally.
            noPhysics = !summoned();
            // The ceremony and the wrath advance here, once per server tick, and only for Odin.
            if (enchanting()) tickEnchant((ServerLevel) level());
            if (wrathT() >= 0) OdinsWrath.tick(this, (ServerLevel) level());
        }
        // dwell counts down here; WANDER strolling stops once it reaches 0.
        if (dwell > 0) dwell--;
        // A spar ends once the partner is gone, dead or more than 8 blocks away.
        if (action() == ACT_SPAR && tickCount % 20 == 0) {
            // The partner is looked up by UUID every 20 ticks; a missing UUID counts as gone.
            Entity partner = sparWith == null ? null : ((ServerLevel) level()).getEntity(sparWith);
            if (partner == null || !partner.isAlive() || partner.distanceToSqr(this) > 64) {
                setAction(ACT_NONE);
                sparWith = null;
            }
        }
        // Civilians now and then chat when a player is close by.
        if (kind() == Kind.CIVILIAN && --chatCooldown <= 0) {
            // After the cooldown, a check runs every 40 ticks: with a non-spectator within 5
            // blocks there is a 1-in-3 chance to chat to everyone within 12, and chat resets the
            // cooldown to 500..1199 ticks.
            chatCooldown = 40;
            List<ServerPlayer> near = ((ServerLevel) level()).getEntitiesOfClass(ServerPlayer.class,
                    getBoundingBox().inflate(5), p -> !p.isSpectator());
            if (!near.isEmpty() && random.nextInt(3) == 0)
                chat(((ServerLevel) level()).getEntitiesOfClass(ServerPlayer.class,
                        getBoundingBox().inflate(12), p -> !p.isSpectator()));
        }
        if (kind() == Kind.EINHERJAR) {
            // Placed einherjar run OdinsVault's per-tick logic; summoned ones skip it.
            if (!summoned()) OdinsVault.tick(this);
            if (wrath > 0) {
                // Calm down when the wrath runs out, the foe is gone or in creative/spectator,
                // or the chase has led more than 24 blocks from the post.
                LivingEntity foe = getTarget();
                // Example: a strike sets wrath to 400, so anger lasts at most 400 ticks; a squared
                // distance over 576 (24 blocks) from the post also ends it.
                if (--wrath <= 0 || foe == null || !foe.isAlive() || position().distanceToSqr(post) > 24 * 24
                        || foe instanceof Player p && (p.isCreative() || p.isSpectator())) {
                    wrath = 0;
                    setTarget(null);
                    setAggressive(false);
                }
            } else if (!summoned() && position().distanceToSqr(post) > 2 * 2) {
                // Off the post: walk back to it.
                if (getNavigation().isDone()) getNavigation().moveTo(post.x, post.y, post.z, 0.6);
                // Returning skips post-holding and restocking this tick; einherjar never trade, so
                // only the post logic is missed.
                return;
            }
        }
        if (keepsPost()) {
            // OdinsWrath.at may return the post itself or another spot; the identity test picks
            // the tolerance: within 0.2 blocks (0.04 squared) of the post no snap happens, while
            // any other spot is snapped to almost exactly.
            Vec3 stand = OdinsWrath.at(this, post);
            if (position().distanceToSqr(stand) > (stand == post ? 0.04 : 1e-6))
                moveTo(stand.x, stand.y, stand.z, postYaw, 0);
            // Motion is zeroed and body yaw, including the previous-tick value, is pinned so the
            // body neither drifts nor interpolates away.
            setDeltaMovement(Vec3.ZERO);
            setYRot(postYaw);
            setYBodyRot(postYaw);
            yBodyRotO = postYaw;
            // postStill locks head and pitch too; otherwise the head keeps its turn within 40
            // degrees: post yaw 90 with head at 150 wraps to 60, clamps to 40 and is set to 130.
            if (postStill) {
                setYHeadRot(postYaw);
                setXRot(0f);
            } else {
                // The head may turn at most 40 degrees either side of the post's yaw.
                setYHeadRot(postYaw + Mth.clamp(Mth.wrapDegrees(getYHeadRot() - postYaw), -40f, 40f));
            }
        } else if (roam > 0 && action() == ACT_NONE && position().distanceToSqr(post) > (roam + 12) * (roam + 12)) {
            // An idle roamer more than roam + 12 blocks away is teleported home; with roam 12 that
            // is past 24 blocks, a squared distance over 576.
            moveTo(post.x, post.y, post.z, getYRot(), 0);
        }
        // Day index from total day time. Example: 49500 gives day 2 and time of day 1500, past
        // 1000, so uses reset unless the last restock was day 2; as lastRestock starts at 0, day 0
        // never restocks.
        long day = level().getDayTime() / 24000;
        // Wares restock once a day, after early morning.
        if (kind().trades() && day != lastRestock && level().getDayTime() % 24000 > 1000) {
            lastRestock = day;
            getOffers().forEach(MerchantOffer::resetUses);
        }
    }

    /** Sends a random civilian chat line to the given players. */
    private void chat(List<ServerPlayer> to) {
        // Every chat, including one from a click, pushes the ambient timer out to 500..1199 ticks.
        chatCooldown = 500 + random.nextInt(700);
        Component line = Component.translatable("chat.melmelix.civilian." + (1 + random.nextInt(CHAT_LINES)));
        // Formatted as "<name> line", like player chat, but sent as a system message.
        Component said = Component.literal("<").append(getDisplayName()).append("> ").append(line);
        for (ServerPlayer p : to) p.sendSystemMessage(said);
    }

    /** Only damage that bypasses invulnerability can hurt them. */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Every damage source without the bypasses-invulnerability tag is refused.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Striking an einherjar turns every einherjar within 16 blocks on the attacker.
        if (kind() == Kind.EINHERJAR && !level().isClientSide
                && source.getEntity() instanceof Player p && !p.isCreative() && !p.isSpectator())
            for (AsgardianEntity guard : level().getEntitiesOfClass(AsgardianEntity.class,
                    getBoundingBox().inflate(16), g -> g.kind() == Kind.EINHERJAR)) {
                // The wrath is set before the invulnerability check below, so even a blow that
                // deals no damage angers them; creative and spectator players are exempt.
                guard.wrath = 400;
                guard.setTarget(p);
            }
        // Damage reaches the usual handling only when it bypasses invulnerability.
        return !isInvulnerableTo(source) && super.hurt(source, amount);
    }

    @Override
    public boolean isPushable() { return !keepsPost(); }
    @Override public void knockback(double x, double y, double z) { }
    /**
     * They never despawn for distance, can't be leashed and never change dimension.
     */
    @Override public boolean removeWhenFarAway(double distanceSq) { return false; }
    @Override public boolean canBeLeashed() { return false; }
    @Override public boolean canChangeDimensions(net.minecraft.world.level.Level from,
                                                 net.minecraft.world.level.Level to) { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Kind is saved as its id string rather than its ordinal.
        tag.putString("Kind", kind().id());
        tag.putInt("Skin", skin());
        tag.putInt("Roam", roam);
        tag.putBoolean("Dining", dining());
        tag.putFloat("PostYaw", postYaw);
        tag.putLong("Restock", lastRestock);
        // A ceremony in progress is saved with its hammer so the hammer isn't lost.
        if (enchanting() && !enchantItem().isEmpty()) {
            tag.putInt("EnchantT", enchantT());
            // The hammer is written with the level's registry access so its components are saved.
            tag.put("EnchantItem", enchantItem().save(registryAccess()));
            if (enchanter != null) tag.putUUID("Enchanter", enchanter);
            // The light position is packed into a long, read back with BlockPos.of.
            if (enchantLight != null) tag.putLong("EnchantLight", enchantLight.asLong());
        }
        // Post is saved as three doubles only when known; a load without it lets tick take the
        // current spot.
        if (post != null) {
            tag.putDouble("PostX", post.x);
            tag.putDouble("PostY", post.y);
            tag.putDouble("PostZ", post.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Unknown kind ids load as TRADESMAN.
        entityData.set(KIND, Kind.of(tag.getString("Kind")).ordinal());
        entityData.set(SKIN, tag.getInt("Skin"));
        roam = tag.getInt("Roam");
        entityData.set(DINING, tag.getBoolean("Dining"));
        // DINING is set directly rather than through setDining, so gravity is turned off here by
        // hand; equip at the end picks the dish.
        if (dining()) setNoGravity(true);
        postYaw = tag.getFloat("PostYaw");
        lastRestock = tag.getLong("Restock");
        if (tag.contains("PostX")) {
            post = new Vec3(tag.getDouble("PostX"), tag.getDouble("PostY"), tag.getDouble("PostZ"));
            // The home restriction is rebuilt here from post and a positive roam.
            if (roam > 0) restrictTo(BlockPos.containing(post), roam);
        }
        // SUMMONED is recomputed from Summoned rather than read from the tag.
        entityData.set(SUMMONED, Summoned.is(this));
        if (kind() == Kind.ODIN && !summoned()) setNoGravity(true);
        // Resume a ceremony that was in progress when saved.
        if (tag.contains("EnchantT") && tag.contains("EnchantItem")) {
            entityData.set(ENCHANT_ITEM, ItemStack.parseOptional(registryAccess(), tag.getCompound("EnchantItem")));
            entityData.set(ENCHANT_T, tag.getInt("EnchantT"));
            // Registers for anyEnchanting, and tick continues from the saved tick; with no saved
            // enchanter, finishEnchant drops the hammer.
            trackEnchanting();
            enchanter = tag.hasUUID("Enchanter") ? tag.getUUID("Enchanter") : null;
            enchantLight = tag.contains("EnchantLight") ? BlockPos.of(tag.getLong("EnchantLight")) : null;
        }
        // Gear is rebuilt from kind, dining and post, overwriting the loaded main hand.
        equip();
        // Any action such as a spar is dropped on load; sparWith is not saved either.
        setAction(ACT_NONE);
    }
}
