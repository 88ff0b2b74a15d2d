/*
 * Runs a timed punishment driven by a per-entity tick counter read through wrathT and written
 * through setWrath: begin sets it to 0, tick advances it once per call, bolts fall on the target
 * from BOLT0 to KILL and the last one calls smite, and at DONE everything resets to idle. stand,
 * arms, time and at turn the same counter into pose and position values so the animation follows
 * the server timeline. smite puts the player in DOOMED for the length of the kill, which lets the
 * event handlers force the damage and death through. The same mark diverts drops and experience
 * into the Keep saved data, and onRespawn hands them back once.
 */
package com.melmelix.world.asgard;

import com.melmelix.MelmeLixMod;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.item.SafeStacks;
import com.melmelix.npc.Dialogue;
import com.melmelix.power.ModDamage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Odin's scripted punishment: he rises, calls lightning down on the target and the last bolt kills; the victim's items and levels are held until respawn. */
@EventBusSubscriber(modid = "melmelix")
public final class OdinsWrath {
    /**
     * Every bolt and the smite use this type, and each handler below acts only on sources of this
     * type.
     */
    public static final ResourceKey<DamageType> DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id("odins_wrath"));

    /**
     * Timeline in ticks counted from begin; the derived values below depend on these, so changing
     * one shifts the rest.
     */
    public static final int STAND = 16;
    public static final int ARMS = 30;
    public static final int BOLT0 = 32;
    public static final int BOLT_GAP = 5;
    public static final int BOLTS = 9;
    /**
     * 32 + 5 * 8 = 72, so nine bolts land on ticks 32, 37, …, 72 and only the last one kills.
     */
    public static final int KILL = BOLT0 + BOLT_GAP * (BOLTS - 1);
    /**
     * With KILL at 72, LOWER is 84, SIT is 92 and DONE is 110, which is SIT plus the 18-tick
     * sit-down used in stand.
     */
    public static final int LOWER = KILL + 12;
    public static final int SIT = KILL + 20;
    public static final int DONE = SIT + 18;
    /**
     * Distance in blocks from his post to the spot where he stands during the wrath.
     */
    private static final double STEP = 1.8;

    private OdinsWrath() {}

    /**
     * Smoothstep 3p² − 2p³ on a clamped input, so it eases in and out; p = 0.25 gives 0.15625 and
     * p = 0.5 gives 0.5.
     */
    private static float smooth(float p) {
        p = Mth.clamp(p, 0f, 1f);
        return p * p * (3f - 2f * p);
    }

    /** 0 seated, 1 standing; rises at the start and sits back down after the killing blow. */
    public static float stand(float t) {
        // A negative time means no wrath is running; time returns -1 in that case.
        if (t < 0) return 0;
        if (t < STAND) return smooth(t / STAND);
        if (t < SIT) return 1;
        // Eases down over 18 ticks from SIT; at t = 101 this gives 1 − smooth(0.5) = 0.5, and it
        // reaches 0 at DONE.
        return 1 - smooth((t - SIT) / 18f);
    }

    /** 0 resting, 1 raised; lowered again before he sits. */
    public static float arms(float t) {
        // The arms start rising at tick 14, two ticks before he is fully up, and reach 1 at 14 +
        // 16 = 30, which is ARMS.
        if (t < STAND - 2) return 0;
        if (t < ARMS) return smooth((t - (STAND - 2)) / 16f);
        if (t < LOWER) return 1;
        // Lowering takes 8 ticks from 84, so the arms are down exactly at SIT = 92.
        return 1 - smooth((t - LOWER) / 8f);
    }

    /**
     * Adds the partial tick for smooth rendering; the idle value -1 makes both stand and arms
     * return 0.
     */
    public static float time(AsgardianEntity odin, float partial) {
        int t = odin.wrathT();
        return t < 0 ? -1 : t + partial;
    }

    /** Starts the wrath against the player unless one is already running or he is enchanting. */
    static void begin(AsgardianEntity odin, ServerPlayer player) {
        // A counter of 0 or more means a wrath is already running, so a second begin is ignored.
        if (odin.wrathT() >= 0 || odin.enchanting() || !(odin.level() instanceof ServerLevel level)) return;
        // Both the UUID and the entity id are kept; tick looks the player up by UUID and then
        // checks that the entity id still matches.
        odin.wrathTarget = player.getUUID();
        // The spot is computed once here and reused by at on every tick of the wrath.
        odin.wrathSpot = standSpot(odin, level);
        odin.setWrath(0, player.getId());
        Dialogue.say(player, odin, Component.translatable("dialogue.melmelix.odin.insolent"), 32);
        // tick renews the hold on the target each tick up to KILL, so this initial hold only
        // covers the start.
        Cutscenes.hold(player, 82);
        level.playSound(null, odin.getX(), odin.getY(), odin.getZ(),
                SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.NEUTRAL, 1f, 0.6f);
    }

    /** A floor a step ahead of his post with two clear blocks above it; falls back to the post itself. */
    private static Vec3 standSpot(AsgardianEntity odin, ServerLevel level) {
        // Without a post he measures from where he currently stands.
        Vec3 post = odin.post() != null ? odin.post() : odin.position();
        float yaw = odin.getYRot() * Mth.DEG_TO_RAD;
        // Forward vector for Minecraft yaw; at yaw 0 the offset is (0, 0, 1.8), one step toward
        // +Z.
        Vec3 ahead = post.add(-Mth.sin(yaw) * STEP, 0, Mth.cos(yaw) * STEP);
        // Checks five block heights, from one above the post down to three below, top first, so
        // the first solid block found is the highest floor.
        for (int y = Mth.floor(post.y) + 1; y >= Mth.floor(post.y) - 3; y--) {
            BlockPos b = BlockPos.containing(ahead.x, y, ahead.z);
            VoxelShape shape = level.getBlockState(b).getCollisionShape(level, b);
            if (shape.isEmpty()) continue;
            // A solid block without two clear blocks above it ends the search and falls back to
            // the post, instead of looking lower.
            if (!level.getBlockState(b.above()).getCollisionShape(level, b.above()).isEmpty()) break;
            if (!level.getBlockState(b.above(2)).getCollisionShape(level, b.above(2)).isEmpty()) break;
            // He stands on the top of the collision shape; a bottom slab at y = 64 has max 0.5,
            // giving a height of 64.5.
            return new Vec3(ahead.x, b.getY() + shape.max(Direction.Axis.Y), ahead.z);
        }
        // The fallback stands him at the post itself.
        return post;
    }

    /** Position during the wrath: lerped from his post to the stand spot, with a small lift midway. */
    static Vec3 at(AsgardianEntity odin, Vec3 post) {
        // When idle, or when the spot or post is missing, the caller's post is returned unchanged.
        if (odin.wrathT() < 0 || odin.wrathSpot == null || post == null) return post;
        float s = stand(odin.wrathT());
        Vec3 p = post.lerp(odin.wrathSpot, s);
        // sin(s·π) is 0 at both ends and peaks at 0.35 blocks when s = 0.5, so the move arcs
        // upward.
        return p.add(0, Math.sin(s * Math.PI) * 0.35, 0);
    }

    /** Advances the wrath by one tick: sounds, sparks, bolts on the target and the killing blow. */
    static void tick(AsgardianEntity odin, ServerLevel level) {
        int t = odin.wrathT();
        ServerPlayer target = odin.wrathTarget == null ? null
                : level.getServer().getPlayerList().getPlayer(odin.wrathTarget);
        // A target in another level, or one whose entity id differs from the stored id, is treated
        // as absent for this tick.
        if (target != null && (target.level() != level || target.getId() != odin.wrathTargetId())) target = null;
        if (target == null && odin.wrathTargetId() >= 0) odin.setWrath(t, -1);   // target gone or changed: drop the id
        // A dead target keeps its stored id but gets no further holds or bolts.
        if (target != null && !target.isAlive()) target = null;
        if (target != null && t <= KILL) Cutscenes.hold(target, 8);   // held in place until the killing blow

        // Thunder at tick 18, right after he finishes standing.
        if (t == STAND + 2) {
            level.playSound(null, odin.getX(), odin.getY() + 2, odin.getZ(),
                    SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 1.2f, 0.7f);
        }
        // Sparks above him on even ticks from 24 to 72, which makes 25 bursts.
        if (t >= BOLT0 - 8 && t <= KILL && t % 2 == 0) {
            Vec3 c = odin.position().add(0, 2.6, 0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 4, 0.5, 0.3, 0.5, 0.15);
        }
        // Bolts need a target; without one the timeline still runs to DONE, so the animation
        // finishes with no bolts.
        if (t >= BOLT0 && t <= KILL && (t - BOLT0) % BOLT_GAP == 0 && target != null) {
            boolean last = t == KILL;
            Vec3 at = target.position();
            // Thunder at the target; the last bolt is louder.
            level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.WEATHER, last ? 3f : 1.6f, 0.8f + level.random.nextFloat() * 0.4f);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_IMPACT,
                    SoundSource.WEATHER, last ? 2f : 1f, 0.9f + level.random.nextFloat() * 0.3f);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 1, at.z,
                    last ? 60 : 20, 0.4, 0.8, 0.4, 0.4);
            level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 1, at.z, last ? 30 : 8, 0.3, 0.6, 0.3, 0.12);
            if (last) {
                level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 1, at.z, 1, 0, 0, 0, 0);
                smite(target, level);
            } else {
                // Earlier bolts only broadcast a damage event and take no health.
                level.broadcastDamageEvent(target, ModDamage.source(level, DAMAGE));
            }
        }

        // The else branch reads the id after any reset above, so a dropped target id stays
        // dropped.
        if (t >= DONE) {
            odin.setWrath(-1, -1);
            odin.wrathTarget = null;
            odin.wrathSpot = null;
        } else {
            odin.setWrath(t + 1, odin.wrathTargetId());
        }
    }

    /** Releases the player from any wrath aimed at them; returns whether there was one. */
    public static boolean spare(ServerPlayer p) {
        // Only Asgardians in the player's current level are searched.
        if (!(p.level() instanceof ServerLevel level)) return false;
        boolean was = false;
        for (AsgardianEntity odin : level.getEntities(
                EntityTypeTest.forClass(AsgardianEntity.class),
                (Predicate<AsgardianEntity>) o -> p.getUUID().equals(o.wrathTarget))) {
            // The timer is kept and only the target is cleared, so he finishes his animation but
            // no more bolts fall.
            odin.wrathTarget = null;
            if (odin.wrathT() >= 0) odin.setWrath(odin.wrathT(), -1);
            was = true;
        }
        return was;
    }

    // ---- The smite: kill the invulnerable, keep the inventory ----

    private static final Set<UUID> DOOMED = ConcurrentHashMap.newKeySet();

    /** Kills the player even when invulnerable; the invulnerable ability is restored if they still live. */
    static void smite(ServerPlayer p, ServerLevel level) {
        // Spectators are never smitten.
        if (p.isSpectator()) return;
        DamageSource source = ModDamage.source(level, DAMAGE);
        // The ability flag is saved so it can be restored if the player survives.
        boolean invulnerable = p.getAbilities().invulnerable;
        // Marks the player so the event handlers below force the damage and death through.
        DOOMED.add(p.getUUID());
        // The steps after hurt are fallbacks: if the huge hit does not kill, health is set to 0
        // and die is called, and health is zeroed again if the player is still present.
        try {
            p.getAbilities().invulnerable = false;
            p.setInvulnerable(false);
            p.invulnerableTime = 0;
            p.setAbsorptionAmount(0);
            p.hurt(source, 1.0E30f);
            if (p.isAlive() && !p.isRemoved()) { p.setHealth(0); p.die(source); }
            if (!p.isRemoved() && p.getHealth() > 0) p.setHealth(0);
        } finally {
            DOOMED.remove(p.getUUID());
            // The flag is restored only when the player is still alive, and abilities are synced
            // to the client either way.
            if (p.isAlive() && invulnerable) p.getAbilities().invulnerable = true;
            p.onUpdateAbilities();
        }
    }

    /**
     * LOW priority with receiveCanceled means this runs after most handlers and also sees events
     * they cancelled, so it can undo the cancel and restore the full amount.
     */
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
    public static void onIncoming(LivingIncomingDamageEvent e) {
        if (DOOMED.contains(e.getEntity().getUUID()) && e.getSource().is(DAMAGE)) {
            e.setCanceled(false);
            e.setAmount(1.0E30f);
        }
    }

    /** Sets the damage back to the full amount after other handlers have run. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre e) {
        // Ordinary damage taken during the smite is left alone; only this damage type from a
        // DOOMED player is raised.
        if (DOOMED.contains(e.getEntity().getUUID()) && e.getSource().is(DAMAGE)) e.setNewDamage(1.0E30f);
    }

    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent e) {
        // Only cancelled deaths are changed; health is zeroed again in case a canceller healed the
        // player.
        if (DOOMED.contains(e.getEntity().getUUID()) && e.isCanceled()) {
            e.setCanceled(false);
            if (e.getEntity().getHealth() > 0) e.getEntity().setHealth(0);
        }
    }

    /** Holds the smitten player's drops until respawn instead of dropping them. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(LivingDropsEvent e) {
        // Runs last, and a drop event that someone else already cancelled is left untouched.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (!DOOMED.contains(p.getUUID()) || e.isCanceled()) return;
        Keep k = keep(p.server);
        // Items are appended, so several deaths before one respawn add up in the same list.
        List<ItemStack> list = k.items.computeIfAbsent(p.getUUID(), id -> new ArrayList<>());
        for (ItemEntity item : e.getDrops()) if (!item.getItem().isEmpty()) list.add(item.getItem().copy());
        k.setDirty();
        // Cancelling means no item entities spawn; the copies above are the only record of the
        // items.
        e.setCanceled(true);
    }

    /** Stores the level and progress instead of dropping experience. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onXpDrop(LivingExperienceDropEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (!DOOMED.contains(p.getUUID()) || e.isCanceled()) return;
        Keep k = keep(p.server);
        // The level is stored as a float next to the progress and cast back to an int when read.
        k.xp.put(p.getUUID(), new float[] {p.experienceLevel, p.experienceProgress});
        k.items.computeIfAbsent(p.getUUID(), id -> new ArrayList<>());   // entry exists even with no items
        k.setDirty();
        e.setCanceled(true);
    }

    /** Gives the held items back and restores the stored level if it is higher than the current one. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        // Leaving the End is not a death, so held items wait for a real respawn.
        if (!(e.getEntity() instanceof ServerPlayer p) || e.isEndConquered()) return;
        Keep k = keep(p.server);
        // Both entries are removed, so each item is handed back only once.
        List<ItemStack> owed = k.items.remove(p.getUUID());
        float[] xp = k.xp.remove(p.getUUID());
        if (owed == null && xp == null) return;
        k.setDirty();
        if (owed != null) for (ItemStack stack : owed) {
            // Stacks that do not fit in the inventory are dropped at the player.
            if (!stack.isEmpty() && !p.getInventory().add(stack)) p.drop(stack, false);
        }
        // The level is only raised, never lowered; a stored level 30 with progress 0.5 sets level
        // 30 and half the points needed for the next level.
        if (xp != null && p.experienceLevel < (int) xp[0]) {
            p.setExperienceLevels((int) xp[0]);
            p.setExperiencePoints(Math.round(xp[1] * p.getXpNeededForNextLevel()));
        }
    }

    /**
     * One shared record in overworld storage covers every dimension; it is created empty on first
     * use.
     */
    static Keep keep(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Keep::new, Keep::load, null), "melmelix_odins_wrath");
    }

    /**
     * Holds pending items and levels per player UUID; setDirty must be called after each change so
     * the data is saved.
     */
    static final class Keep extends SavedData {
        final Map<UUID, List<ItemStack>> items = new HashMap<>();
        final Map<UUID, float[]> xp = new HashMap<>();

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            // Only players in items are written, which is why onXpDrop makes sure an items entry
            // exists even for experience alone.
            for (UUID id : items.keySet()) {
                CompoundTag t = new CompoundTag();
                t.putUUID("Player", id);
                ListTag stacks = new ListTag();
                for (ItemStack stack : items.get(id)) SafeStacks.saveInto(stacks, stack, registries);
                t.put("Items", stacks);
                float[] x = xp.get(id);
                if (x != null) { t.putInt("XpLevel", (int) x[0]); t.putFloat("XpProgress", x[1]); }
                list.add(t);
            }
            tag.put("Kept", list);
            return tag;
        }

        static Keep load(CompoundTag tag, HolderLookup.Provider registries) {
            Keep k = new Keep();
            ListTag list = tag.getList("Kept", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.getCompound(i);
                // Entries without a player UUID are skipped.
                if (!t.hasUUID("Player")) continue;
                List<ItemStack> stacks = new ArrayList<>();
                ListTag l = t.getList("Items", Tag.TAG_COMPOUND);
                // Stacks that fail to parse are left out, so a player may get back fewer items.
                for (int j = 0; j < l.size(); j++) ItemStack.parse(registries, l.getCompound(j)).ifPresent(stacks::add);
                k.items.put(t.getUUID("Player"), stacks);
                // A missing XpProgress reads as 0.
                if (t.contains("XpLevel")) k.xp.put(t.getUUID("Player"),
                        new float[] {t.getInt("XpLevel"), t.getFloat("XpProgress")});
            }
            return k;
        }
    }
}
