/*
 * Lets a player mark one mob at a time and, when that mob dies to them while marked, stores a copy
 * of it as a "soul" in the player's persistent data. The ability press goes to tap, which either
 * recalls the summoned echo or sets a mark. onDeath and onServerTick turn a marked death into a
 * call to bind, and onServerTick also lifts marks that have expired or lost their owner. The
 * stored list is read and written through list and save. The submenu shows that list and routes
 * selection to summon and removal to release. The static MARKS map is the only in-memory state; it
 * is cleared on logout and when the server stops, and the soul list is copied across respawn in
 * onClone.
 */
package com.melmelix.ability.stone.soul;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.submenu.SubMenuHandler;
import com.melmelix.ability.submenu.SubMenuOption;
import com.melmelix.ability.submenu.SubMenus;
import com.melmelix.bossfight.CrowdControl;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.mastery.Mastery;
import com.melmelix.mastery.SoulCharge;
import com.melmelix.npc.Summoned;
import com.melmelix.power.Aim;
import com.melmelix.power.BossSlayer;
import com.melmelix.power.Stones;
import com.melmelix.registry.ModEntities;
import com.melmelix.soulstone.forms.SoulForm;
import com.melmelix.westview.VisionEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Bound Souls: mark a mob, and if it dies to you while marked its soul is bound
 * into a stored list. Bound souls can later be summoned for Soul Charge from the
 * ability's submenu, recalled, or released. Mod bosses need all six stones.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BoundSouls {

    /** How far away a mob may be and still be marked. */
    public static final double MARK_RANGE = 24.0;

    /** How long a mark holds before it lets the mob go. */
    public static final int MARK_TICKS = 30 * 20;

    /** Mark duration for mod bosses. */
    public static final int BOSS_MARK_TICKS = 10 * 60 * 20;

    /** How many souls may be bound at once. */
    public static final int MAX_SOULS = 12;

    /** Rest between summons, by kind. */
    public static final int COOLDOWN_MOB = 45 * 20;
    /**
     * 64 * 20 = 1280 ticks for a vanilla boss.
     */
    public static final int COOLDOWN_VBOSS = 64 * 20;
    /**
     * 200 * 20 = 4000 ticks for a mod boss.
     */
    public static final int COOLDOWN_MBOSS = 200 * 20;

    /** Soul Charge each summon burns. */
    public static final int COST_MOB = 15;
    /**
     * The kind code is mapped to one of these costs by costOf.
     */
    public static final int COST_VBOSS = 40;
    public static final int COST_MBOSS = 60;

    /** How long after the owner's last hit a death still counts as theirs. */
    private static final int CREDIT_TICKS = 5 * 20;

    /**
     * Soul mastery XP given per bind, chosen by kind in bind.
     */
    private static final int XP_MOB = 4;
    private static final int XP_VBOSS = 150;
    /**
     * Integer arithmetic: 1000 * 3 = 3000, and 3000 / 10 = 300.
     */
    private static final int XP_MBOSS = 1000 * 3 / 10;

    /**
     * Kind codes stored under "kind" in each soul. costOf and cooldownOf treat any value other
     * than 1 or 2 as a mob.
     */
    public static final int KIND_MOB = 0;
    public static final int KIND_VBOSS = 1;
    public static final int KIND_MBOSS = 2;

    /** Player persisted data; the soul list is carried over on respawn in onClone. */
    private static final String PERSISTED = "PlayerPersisted";
    /**
     * Key of the ListTag of soul compounds inside the PERSISTED compound. Each soul holds id,
     * type, kind, then either summon or data, an optional name, and ready.
     */
    private static final String SOULS = "melmelix_bound_souls";

    /** One marked entity, its owner and when the mark expires. */
    private static final class Mark {
        /**
         * UUID of the player who set the mark. The mob itself is held as a live reference, not
         * looked up again.
         */
        final UUID owner;
        final Entity entity;
        /**
         * Game time at which the mark lapses. It is set from the owner's level clock and checked
         * against the entity's level clock in onServerTick.
         */
        final long until;

        /** Worst health fraction seen while marked. */
        float lowest = 1.0F;

        Mark(UUID owner, Entity entity, long until) {
            this.owner = owner;
            this.entity = entity;
            this.until = until;
        }
    }

    /**
     * Keyed by the marked entity's UUID, so each entity carries at most one mark. tap removes the
     * player's older marks before adding a new one, which also keeps each player to one mark.
     */
    private static final Map<UUID, Mark> MARKS = new HashMap<>();

    private BoundSouls() {
    }

    // ------------------------------------------------------------------
    //  What may be bound.
    // ------------------------------------------------------------------

    /** A mod boss is any entity that has a summon id. */
    public static boolean modBoss(Entity e) {
        // Because summonId returns null for SoulForm and soul-stone entities, neither is ever
        // treated as a mod boss.
        return summonId(e) != null;
    }

    /** Vanilla bosses, by class or by the bosses tag. */
    public static boolean vanillaBoss(Entity e) {
        // Mod bosses and soul stones are excluded first, so an entity is never both kinds. kindOf
        // checks modBoss before this.
        return !modBoss(e) && !BossSlayer.soulStone(e)
                && (e instanceof WitherBoss
                || e instanceof Warden
                || e instanceof EnderDragon
                || e instanceof ElderGuardian
                || e.getType().is(Tags.EntityTypes.BOSSES));
    }

    /** The id a mod boss is summoned back as, or null when it is not one. */
    static String summonId(Entity e) {
        // A null entity, a SoulForm or a soul-stone entity yields null, which makes modBoss false.
        if (e == null || e instanceof SoulForm || BossSlayer.soulStone(e)) {
            return null;
        }
        EntityType<?> t = e.getType();
        if (t == ModEntities.RONAN.get()) {
            return "ronan";
        }
        if (t == ModEntities.CELESTIAL.get()) {
            return "eson";
        }
        if (t == ModEntities.MALEKITH.get()) {
            return "malekith";
        }
        if (t == ModEntities.SORCERER_SUPREME.get()) {
            return "ancient_one";
        }
        if (t == ModEntities.WANDA.get()) {
            return "wanda";
        }
        if (t == ModEntities.ZOMBIE_THANOS.get()) {
            return "zombie_thanos";
        }
        if (t == ModEntities.UNDEAD_VISION.get()) {
            return "undead_vision";
        }
        if (t == ModEntities.UNDEAD_MALEKITH.get()) {
            return "undead_malekith";
        }
        if (t == ModEntities.UNDEAD_SORCERER.get()) {
            return "undead_ancient_one";
        }
        // Vision variants: 1 gives "white_vision", 2 gives "ultron", and anything else, for
        // example 0 or 5, gives "vision".
        if (t == ModEntities.VISION.get() && e instanceof VisionEntity v) {
            return switch (v.variant()) {
                case 1 -> "white_vision";
                case 2 -> "ultron";
                default -> "vision";
            };
        }
        return null;
    }

    static int kindOf(Entity e) {
        // Mod boss takes precedence over vanilla boss; everything else counts as a mob.
        return modBoss(e) ? KIND_MBOSS : vanillaBoss(e) ? KIND_VBOSS : KIND_MOB;
    }

    static int cooldownOf(int kind) {
        return kind == KIND_MBOSS ? COOLDOWN_MBOSS : kind == KIND_VBOSS ? COOLDOWN_VBOSS : COOLDOWN_MOB;
    }

    static int costOf(int kind) {
        return kind == KIND_MBOSS ? COST_MBOSS : kind == KIND_VBOSS ? COST_VBOSS : COST_MOB;
    }

    /** Why this soul may not be bound, as a translation key, or null. */
    private static String refusal(ServerPlayer player, Entity e) {
        // Checks run in order and the first failure wins. For example, a mod boss offered to a
        // player with a full list and fewer than six stones gets needs_six, not full.
        if (!(e instanceof Mob) || BoundEchoes.isEcho(e)) {
            return "message.melmelix.bound_souls.cannot";
        }
        if (BossSlayer.soulStone(e)) {
            return "message.melmelix.bound_souls.soul_stone";
        }
        if (e instanceof EnderDragon) {
            return "message.melmelix.bound_souls.dragon";
        }
        boolean boss = modBoss(e);
        // The guarded check applies only to non-bosses; mod bosses go on to the six-stone check
        // instead.
        if (!boss && Summoned.guarded(e.getType())) {
            return "message.melmelix.bound_souls.story";
        }
        if (boss && !Stones.allSix(player)) {
            return "message.melmelix.bound_souls.needs_six";
        }
        // With MAX_SOULS at 12, a stored list of 12 is refused. refusal runs both when marking and
        // again in bind, so a list that fills up in between is caught.
        if (souls(player).size() >= MAX_SOULS) {
            return "message.melmelix.bound_souls.full";
        }
        return null;
    }

    // ------------------------------------------------------------------
    //  Binding.
    // ------------------------------------------------------------------

    public static void register() {
        // press delegates to tap. state reports 1 while an echo is out and 0 otherwise.
        ServerAbilities.register(GemAbility.BOUND_SOULS, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return tap(player);
            }

            @Override
            public int state(ServerPlayer player) {
                return BoundEchoes.summoned(player) != null ? 1 : 0;
            }
        });

        // Each option's key is the soul's "id" string, so select and remove look the soul up by
        // that key.
        SubMenus.register(GemAbility.BOUND_SOULS, new SubMenuHandler() {
            @Override
            public List<SubMenuOption> options(ServerPlayer player) {
                return BoundSouls.options(player);
            }

            @Override
            public void select(ServerPlayer player, int index, SubMenuOption option) {
                summon(player, option.key());
            }

            @Override
            public void remove(ServerPlayer player, int index, SubMenuOption option) {
                release(player, option.key());
            }
        });
    }

    /**
     * Returns true only when something changed: a recall, a mark lifted or a mark set.
     */
    private static boolean tap(ServerPlayer player) {
        // Sneaking recalls the summoned echo instead of marking, and does nothing if no echo is
        // out.
        if (player.isShiftKeyDown()) {
            Entity out = BoundEchoes.summoned(player);
            if (out == null) {
                return false;
            }
            BoundEchoes.recall(player.getUUID(), true);
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.bound_souls.recalled", out.getDisplayName()), true);
            SubMenus.sync(player, GemAbility.BOUND_SOULS);
            return true;
        }

        EntityHitResult hit = Aim.entity(player, MARK_RANGE,
                (e) -> e != player && e instanceof LivingEntity, 0.3);
        if (hit == null) {
            player.displayClientMessage(
                    Component.translatable("message.melmelix.bound_souls.no_target"), true);
            return false;
        }

        // The mark is placed on the entity returned by CrowdControl.root, which may differ from
        // the entity that was hit.
        Entity target = CrowdControl.root(hit.getEntity());

        // Pressing on your own mark again lifts it.
        Mark existing = MARKS.get(target.getUUID());
        // Only the player's own mark is lifted here. If another player marked this entity, marking
        // goes on and MARKS.put replaces their entry, because the map is keyed by entity.
        if (existing != null && existing.owner.equals(player.getUUID())) {
            unmark(target.getUUID());
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.bound_souls.unmarked", target.getDisplayName()), true);
            return true;
        }

        // refusal runs before older marks are cleared, so a refused press leaves the player's
        // previous mark in place.
        String why = refusal(player, target);
        if (why != null) {
            player.displayClientMessage(Component.translatable(why, target.getDisplayName())
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }

        // One mark per player: drop any earlier one.
        for (Map.Entry<UUID, Mark> m : new ArrayList<>(MARKS.entrySet())) {
            if (m.getValue().owner.equals(player.getUUID())) {
                unmark(m.getKey());
            }
        }

        // 600 ticks (30 seconds) for ordinary targets and 12000 ticks (10 minutes) for mod bosses.
        int ticks = modBoss(target) ? BOSS_MARK_TICKS : MARK_TICKS;
        ServerLevel level = player.serverLevel();
        MARKS.put(target.getUUID(), new Mark(player.getUUID(), target,
                level.getGameTime() + ticks));

        // Tether effect from the marked entity to the player for the mark's duration.
        SoulFx.tracking(target, 2, target.getId(), player.getId(), ticks,
                SoulFx.middle(target));
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.4F, 0.6F);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.2F, 1.2F);

        player.displayClientMessage(Component.translatable(
                "message.melmelix.bound_souls.marked", target.getDisplayName()), true);
        return true;
    }

    /**
     * Removing a key that is absent does nothing. A live entity gets the tracking effect resent
     * with partner -1 and duration 0.
     */
    private static void unmark(UUID id) {
        Mark m = MARKS.remove(id);
        if (m != null && m.entity.isAlive()) {
            SoulFx.tracking(m.entity, 2, m.entity.getId(), -1, 0,
                    SoulFx.middle(m.entity));
        }
    }

    /**
     * LOW priority, so this runs after handlers at normal priority.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Returns early on the client and when no marks exist.
        if (dead.level().isClientSide || MARKS.isEmpty()) {
            return;
        }
        Mark m = MARKS.get(dead.getUUID());
        if (m == null) {
            return;
        }
        ServerPlayer owner = dead.getServer().getPlayerList().getPlayer(m.owner);
        // The mark is used up on any death, even when the owner is offline or in another level and
        // nothing is bound.
        MARKS.remove(dead.getUUID());
        if (owner == null || owner.level() != dead.level()) {
            return;
        }

        Entity by = event.getSource().getEntity();
        // The kill counts if the owner, the owner's echo, or a recent hit by the owner did it.
        boolean theirs = by == owner || BoundEchoes.ownerOf(by) == owner
                || (dead.getLastHurtByMob() == owner
                && dead.tickCount - dead.getLastHurtByMobTimestamp() < CREDIT_TICKS);
        if (theirs) {
            bind(owner, dead);
        }
    }

    /**
     * Tracks every marked entity: records its lowest health, binds a mod boss that
     * was removed after being brought low, and lifts marks that expired or whose
     * owner is gone or in another level.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (MARKS.isEmpty()) {
            return;
        }
        // Works on a copy so that MARKS.remove and unmark can change the map during the loop.
        for (Map.Entry<UUID, Mark> slot : new ArrayList<>(MARKS.entrySet())) {
            Mark m = slot.getValue();
            Entity e = m.entity;
            ServerPlayer owner = event.getServer().getPlayerList().getPlayer(m.owner);

            // A mob that died earlier already lost its mark in onDeath, so it is missing from this
            // fresh snapshot and is not bound twice.
            if (e.isRemoved()) {
                MARKS.remove(slot.getKey());
                Entity.RemovalReason why = e.getRemovalReason();

                // A mod boss may be removed without a death event; bind it if it was
                // brought low and its owner is nearby in the same level.
                if (owner != null && modBoss(e) && why != null && why.shouldDestroy()
                        && m.lowest <= 0.3F
                        && owner.level() == e.level()
                        && owner.distanceToSqr(e) < 96.0 * 96.0) {
                    // Binding a removed mod boss needs a destroying removal, lowest health at 0.3
                    // or below (6 of 20 qualifies, 7 of 20 does not), and the owner in the same
                    // level within 96 blocks (squared distance under 9216).
                    bind(owner, e);
                }
                continue;
            }

            // The max-health check avoids dividing by zero. lowest only ever goes down.
            if (e instanceof LivingEntity l && l.getMaxHealth() > 0.0F) {
                m.lowest = Math.min(m.lowest, l.getHealth() / l.getMaxHealth());
            }
            // Lifts the mark when the owner is offline, in another level, or the entity's level
            // time has reached until.
            if (owner == null || owner.level() != e.level() || e.level().getGameTime() >= m.until) {
                unmark(slot.getKey());
            }
        }
    }

    private static void bind(ServerPlayer owner, Entity dead) {
        // refusal runs again here, because the list or the player's stones may have changed since
        // the mark was set.
        String why = refusal(owner, dead);
        if (why != null) {
            owner.displayClientMessage(Component.translatable(why, dead.getDisplayName())
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        int kind = kindOf(dead);

        CompoundTag soul = new CompoundTag();
        // A fresh random UUID per soul, so two souls of the same type still have distinct submenu
        // keys.
        soul.putString("id", UUID.randomUUID().toString());
        soul.putString("type", BuiltInRegistries.ENTITY_TYPE.getKey(dead.getType()).toString());
        soul.putInt("kind", kind);
        // Mod bosses are stored only by summon id. Other mobs keep their stripped data, and when
        // sanitised returns null the soul has no "data" entry.
        if (kind == KIND_MBOSS) {
            soul.putString("summon", summonId(dead));
        } else {
            CompoundTag data = sanitised(dead);
            if (data != null) {
                soul.put("data", data);
            }
        }
        if (dead.hasCustomName() && dead.getCustomName() != null) {
            soul.putString("name", dead.getCustomName().getString());
        }
        // A ready time of 0 is never later than the game time, so a new soul can be summoned at
        // once.
        soul.putLong("ready", 0L);

        // list returns a copy, so the new soul is only kept once save writes the list back.
        ListTag list = list(owner);
        list.add(soul);
        save(owner, list);

        ServerLevel level = owner.serverLevel();
        // Soul effect from the body to the owner.
        SoulFx.near(level, 3, dead.getId(), owner.getId(),
                SoulFx.height(dead), SoulFx.middle(dead));
        level.playSound(null, dead.getX(), dead.getY(), dead.getZ(),
                SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.PLAYERS, 1.5F, 0.7F);

        owner.displayClientMessage(Component.translatable(
                "message.melmelix.bound_souls.bound", nameOf(soul))
                .withStyle(ChatFormatting.GOLD), true);

        // Soul mastery XP by kind.
        Mastery.award(owner, GemType.SOUL,
                kind == KIND_MBOSS ? XP_MBOSS : kind == KIND_VBOSS ? XP_VBOSS : XP_MOB,
                kind == KIND_MOB);
        SubMenus.sync(owner, GemAbility.BOUND_SOULS);
    }

    // ------------------------------------------------------------------
    //  The stored copy of a mob.
    // ------------------------------------------------------------------

    /**
     * The entity's saved data without state tied to its old body, place and
     * owner. Null if saving fails or the result is too large.
     */
    private static CompoundTag sanitised(Entity e) {
        // Serialises the entity and removes each listed key; removing a key that is absent is a
        // no-op. Any RuntimeException while saving yields null.
        try {
            CompoundTag t = e.saveWithoutId(new CompoundTag());
            for (String k : new String[] {
                    // identity, world and motion
                    "UUID", "Pos", "Motion", "Rotation", "Health", "HurtTime", "HurtByTimestamp",
                    "DeathTime", "FallDistance", "Fire", "Air", "OnGround", "PortalCooldown",
                    // things that want to come with it and cannot
                    "Passengers", "leash", "Leash", "Brain", "active_effects", "ActiveEffects",
                    "Tags", "Offers", "Gossips", "Inventory", "Items", "Xp", "LastRestock",
                    "RestocksToday", "LastGossipDecay",
                    // ownership, loot, attached data, patrols, anger and flags
                    "Owner", "Sitting", "InLove", "LoveCause",
                    "DeathLootTable", "DeathLootTableSeed",
                    "NeoForgeData", "ForgeData", "neoforge:attachments",
                    "PatrolTarget", "PatrolLeader", "Patrolling", "AngerTime", "AngryAt",
                    "HomePos", "Invul", "PersistenceRequired", "CanPickUpLoot",
                    "HandDropChances", "ArmorDropChances", "body_armor_drop_chance",
                    "SaddleItem", "DecorItem", "ChestedHorse", "Tame", "Temper", "anger",
                    "Glowing", "Invulnerable", "Silent", "NoAI" }) {
                t.remove(k);
            }
            // Oversized data is not kept.
            return t.toString().length() > 16 * 1024 ? null : t;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    //  Storage.
    // ------------------------------------------------------------------

    private static ListTag list(ServerPlayer player) {
        // Missing compounds or lists come back empty, so a new player starts with an empty list.
        // The copy keeps edits off the stored data until save.
        return player.getPersistentData().getCompound(PERSISTED).getList(SOULS, Tag.TAG_COMPOUND).copy();
    }

    private static void save(ServerPlayer player, ListTag list) {
        // PERSISTED is put back so that a compound created fresh by getCompound is attached to the
        // player.
        CompoundTag persisted = player.getPersistentData().getCompound(PERSISTED);
        persisted.put(SOULS, list);
        player.getPersistentData().put(PERSISTED, persisted);
    }

    static List<CompoundTag> souls(ServerPlayer player) {
        // Built from a copy, so changing a returned compound does not change stored data.
        List<CompoundTag> out = new ArrayList<>();
        ListTag list = list(player);
        for (int i = 0; i < list.size(); i++) {
            out.add(list.getCompound(i));
        }
        return out;
    }

    static CompoundTag soul(ServerPlayer player, String key) {
        // Linear search by id. Returns null when no soul has this key.
        for (CompoundTag s : souls(player)) {
            if (s.getString("id").equals(key)) {
                return s;
            }
        }
        return null;
    }

    /** Remove a soul for good. */
    static boolean drop(ServerPlayer player, String key) {
        ListTag list = list(player);
        // Removes the first soul whose id matches and saves. Returns false and writes nothing when
        // none matches.
        for (int i = 0; i < list.size(); i++) {
            if (list.getCompound(i).getString("id").equals(key)) {
                list.remove(i);
                save(player, list);
                return true;
            }
        }
        return false;
    }

    /** Set how long this soul rests before it can be summoned again. */
    static void rest(ServerPlayer player, String key, int ticks) {
        // Sets ready to the current overworld time plus ticks. An unknown key changes nothing.
        ListTag list = list(player);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag s = list.getCompound(i);
            if (s.getString("id").equals(key)) {
                s.putLong("ready", now(player) + ticks);
                save(player, list);
                return;
            }
        }
    }

    private static long now(ServerPlayer player) {
        // Soul cooldowns use the overworld clock, so they run the same in every dimension. Marks
        // use the clock of the level they are in.
        return player.server.overworld().getGameTime();
    }

    static EntityType<?> typeOf(CompoundTag soul) {
        // Returns null when the stored type string is not a registered entity type.
        Optional<EntityType<?>> t = EntityType.byString(soul.getString("type"));
        return t.orElse(null);
    }

    static Component nameOf(CompoundTag soul) {
        // Prefers the stored custom name, then the type's description, then the raw type string.
        if (soul.contains("name")) {
            return Component.literal(soul.getString("name"));
        }
        EntityType<?> t = typeOf(soul);
        return t == null ? Component.literal(soul.getString("type")) : t.getDescription();
    }

    // ------------------------------------------------------------------
    //  The wheel.
    // ------------------------------------------------------------------

    private static List<SubMenuOption> options(ServerPlayer player) {
        List<SubMenuOption> out = new ArrayList<>();
        // Each soul becomes one option, in stored order. The icon is empty when the type or its
        // spawn egg is unknown.
        String summoned = BoundEchoes.summonedKey(player);
        boolean six = Stones.allSix(player);
        long now = now(player);

        for (CompoundTag s : souls(player)) {
            String key = s.getString("id");
            int kind = s.getInt("kind");
            EntityType<?> type = typeOf(s);
            SpawnEggItem egg = type == null ? null : SpawnEggItem.byId(type);
            ItemStack icon = egg == null ? ItemStack.EMPTY : new ItemStack(egg);

            Component name = nameOf(s);
            // Label priority: the soul that is out, then a mod boss locked by the stone count,
            // then the Soul Charge cost.
            if (key.equals(summoned)) {
                name = Component.translatable("submenu.melmelix.bound_souls.out", name);
            } else if (kind == KIND_MBOSS && !six) {
                name = Component.translatable("submenu.melmelix.bound_souls.needs_six", name);
            } else {
                name = Component.translatable("submenu.melmelix.bound_souls.cost",
                        name, costOf(kind));
            }

            // Remaining rest in ticks, clamped to the int range and never negative. With ready
            // 5000 and now 4200 this gives 800; with ready 0 it gives 0.
            int cd = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, s.getLong("ready") - now));
            int tint = key.equals(summoned) ? 0xFFFFFF
                    : kind == KIND_MBOSS ? 0xE0262C
                    : kind == KIND_VBOSS ? 0xFFD54A
                    : 0x000000;
            ResourceLocation id = type == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(type);
            // The entity id string is empty when the type is unknown.
            out.add(new SubMenuOption(key, name, icon, cd, tint, id == null ? "" : id.toString()));
        }
        return out;
    }

    private static void summon(ServerPlayer player, String key) {
        CompoundTag soul = soul(player, key);
        if (soul == null) {
            return;
        }

        // Selecting the soul that is already out recalls it.
        if (key.equals(BoundEchoes.summonedKey(player))) {
            Entity out = BoundEchoes.summoned(player);
            BoundEchoes.recall(player.getUUID(), true);
            if (out != null) {
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.bound_souls.recalled", out.getDisplayName()), true);
            }
            SubMenus.sync(player, GemAbility.BOUND_SOULS);
            return;
        }

        long left = soul.getLong("ready") - now(player);
        if (left > 0L) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.bound_souls.resting", nameOf(soul), (left + 19L) / 20L)
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        int kind = soul.getInt("kind");
        ServerLevel level = player.serverLevel();

        // The six-stone and in-fight checks apply only to mod bosses.
        if (kind == KIND_MBOSS) {
            if (!Stones.allSix(player)) {
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.bound_souls.needs_six", nameOf(soul))
                        .withStyle(ChatFormatting.GRAY), true);
                return;
            }
            if (BoundEchoes.inFight(level, player.position())) {
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.bound_souls.in_fight")
                        .withStyle(ChatFormatting.GRAY), true);
                return;
            }
        }
        int cost = costOf(kind);
        // Charge is checked before spawning but taken only after a successful spawn, so a failed
        // spawn costs nothing.
        if (SoulCharge.get(player) < cost) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.soul.charge_short", cost, SoulCharge.get(player))
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        Entity e = BoundEchoes.spawn(player, soul);
        if (e == null) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.bound_souls.failed", nameOf(soul))
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        SoulCharge.add(player, -cost);
        player.displayClientMessage(Component.translatable(
                "message.melmelix.bound_souls.summoned", e.getDisplayName())
                .withStyle(ChatFormatting.GOLD), true);
        ServerAbilities.sync(player, GemAbility.BOUND_SOULS, 0);
        SubMenus.sync(player, GemAbility.BOUND_SOULS);
    }

    /** Let one go for good, recalling it first if it is out. */
    private static void release(ServerPlayer player, String key) {
        CompoundTag soul = soul(player, key);
        if (soul == null) {
            return;
        }
        // A soul that is out is recalled before its record is dropped.
        if (key.equals(BoundEchoes.summonedKey(player))) {
            BoundEchoes.recall(player.getUUID(), true);
        }
        drop(player, key);

        ServerLevel level = player.serverLevel();
        // The effect and sound play at the player, since the released soul has no body here.
        SoulFx.near(level, 5, player.getId(), 180, 0,
                SoulFx.middle(player));
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.5F, 1.4F);
        player.displayClientMessage(Component.translatable(
                "message.melmelix.bound_souls.released", nameOf(soul)), true);
        ServerAbilities.sync(player, GemAbility.BOUND_SOULS, 0);
    }

    // ------------------------------------------------------------------
    //  Cleanup, and carrying the collection across respawn.
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // Drops every mark owned by the leaving player directly, without going through unmark.
        MARKS.values().removeIf((m) -> m.owner.equals(id));
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData().getCompound(PERSISTED);
        // The new player's list is filled from the old one only when it does not already have one,
        // so an existing list is never overwritten.
        if (!old.contains(SOULS)) {
            return;
        }
        CompoundTag now = event.getEntity().getPersistentData().getCompound(PERSISTED);
        if (!now.contains(SOULS)) {
            now.put(SOULS, old.getList(SOULS, Tag.TAG_COMPOUND).copy());
            event.getEntity().getPersistentData().put(PERSISTED, now);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Marks hold live entity references, so all of them are dropped when the server stops.
        MARKS.clear();
    }

    // ------------------------------------------------------------------
    //  Shared with the rest of the ability.
    // ------------------------------------------------------------------

    /** Whether this entity is currently marked. */
    public static boolean marked(Entity e) {
        // The isEmpty test returns early before the lookup.
        return !MARKS.isEmpty() && MARKS.containsKey(e.getUUID());
    }

    static int count(ServerPlayer player) {
        return souls(player).size();
    }

    /** A point the given distance ahead of the player along its flattened look direction. */
    static Vec3 ahead(ServerPlayer player, double distance) {
        // The look vector is flattened onto the horizontal plane. When looking almost straight up
        // or down (squared length under 0.0001) the offset is zero and the player's own position
        // is returned.
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        flat = flat.lengthSqr() < 1.0E-4 ? Vec3.ZERO : flat.normalize();
        return player.position().add(flat.scale(distance));
    }
}
