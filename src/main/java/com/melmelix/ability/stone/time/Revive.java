package com.melmelix.ability.stone.time;

import com.melmelix.accessory.AccessorySlot;
import com.melmelix.accessory.CapeSlot;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.gauntlet.GemType;
import com.melmelix.mastery.Mastery;
import com.melmelix.storm.ReservedSlotItem;
import com.melmelix.world.RealmGuard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Time Stone's Revive: brings a player back to the place and state of a recent death.
 *
 * <pre>
 *   I   GATHER    a dead player's corpse spot gathers a ring                     30 ticks
 *   II  REWIND    a respawned player is walked back along their path          ~60 ticks
 *   III UNDO      the player is held at the death spot                           30 ticks
 *   — revived with the death's health, food, effects and items —               60 ticks of grace
 * </pre>
 *
 * <p>Unless {@code keepInventory} was on, {@link #things} gives back the death's items from its own
 * drops and from what the player now carries; everything else is dropped at their feet. Items with
 * {@code PREVENT_EQUIPMENT_DROP} enchantments are recreated if missing. Experience comes back from
 * the death's orbs that are still in the world.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Revive {

    private Revive() {}

    /** How long after a death it can still be revived, in ticks. */
    public static final int WINDOW = 1200;

    public static final int GATHER  = 30;
    /** Rewind is scaled to the length of the path, so it takes about this many ticks. */
    public static final int REWIND_TICKS = 60;
    public static final int UNDO    = 30;
    /** Ticks of damage immunity after a revive. */
    public static final int GRACE   = 60;

    /** The job's phases. */
    private static final int GATHERING = 0, REWINDING = 1, UNDOING = 2;

    // ── Capture ──────────────────────────────────────────────────────────────────────────────────

    /** One recorded position of the player's path since respawn, one per tick. */
    private static final class Frame {
        final ResourceKey<Level> dim; final double x, y, z; final float yRot, xRot;
        Frame(ServerPlayer p) {
            this.dim = p.level().dimension();
            this.x = p.getX(); this.y = p.getY(); this.z = p.getZ();
            this.yRot = p.getYRot(); this.xRot = p.getXRot();
        }
    }

    private static final class Death {
        final UUID id; final ResourceKey<Level> dim; final Vec3 pos; final float yRot, xRot;
        /** Health before the killing blow, or max health if that was not known. */
        final float health;
        final int food; final float saturation, exhaustion;
        final List<MobEffectInstance> effects = new ArrayList<>();
        final int xpLevel; final float xpProgress;
        final ItemStack[] inv;
        final ItemStack accessory, core, cape;
        final int selected; final boolean keep; final GameType mode;
        final int tick;

        /** The death's own loot and orbs, matched by UUID when the revive completes. */
        final Set<UUID> drops = new HashSet<>();
        final Set<UUID> orbs  = new HashSet<>();
        int droppedXp;

        boolean respawned;
        /** Positions since respawn, one per tick, capped at {@link #WINDOW} + 2 entries. */
        final ArrayList<Frame> path = new ArrayList<>();

        Death(ServerPlayer p, float health, int tick) {
            this.id = p.getUUID();
            this.dim = p.level().dimension();
            this.pos = p.position();
            this.yRot = p.getYRot(); this.xRot = p.getXRot();
            this.health = health;
            this.food = p.getFoodData().getFoodLevel();
            this.saturation = p.getFoodData().getSaturationLevel();
            this.exhaustion = p.getFoodData().getExhaustionLevel();
            for (MobEffectInstance e : p.getActiveEffects()) effects.add(new MobEffectInstance(e));
            this.xpLevel = p.experienceLevel;
            this.xpProgress = p.experienceProgress;
            Inventory inv = p.getInventory();
            this.inv = new ItemStack[inv.getContainerSize()];
            for (int i = 0; i < this.inv.length; i++) this.inv[i] = inv.getItem(i).copy();
            this.accessory = AccessorySlot.get(p).copy();
            this.core = CoreSlot.get(p).copy();
            this.cape = CapeSlot.get(p).copy();
            this.selected = inv.selected;
            this.keep = p.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY);
            this.mode = p.gameMode.getGameModeForPlayer();
            this.tick = tick;
        }

        int points() {
            return Revive.points(xpLevel, xpProgress);
        }
    }

    /** A revive in flight. GATHER runs while dead; REWIND walks the path recorded since respawn
     *  backward; UNDO holds the player at the death spot. A player who has already respawned skips
     *  GATHER and starts in REWIND. */
    private static final class Job {
        final Death d; final UUID caster;
        int phase; int age;
        /** Next path frame to visit, counting down. */
        int frame;
        /** Frames passed per tick, so the whole path takes about {@link #REWIND_TICKS} ticks. */
        final int step;
        Job(Death d, UUID caster, int phase) {
            this.d = d; this.caster = caster; this.phase = phase;
            this.frame = d.path.size() - 1;
            // crosses the whole path in REWIND_TICKS ticks at the smallest whole step that gets there
            this.step = Math.max(2, (int) Math.ceil(d.path.size() / (double) REWIND_TICKS));
        }
    }

    private static final Map<UUID, Death>   DEATHS = new HashMap<>();
    private static final Map<UUID, Job>     JOBS   = new HashMap<>();
    private static final Map<UUID, Integer> GRACES = new HashMap<>();
    /** Health as it stood when the latest hit landed, used as the revived health. */
    private static final Map<UUID, Float> BEFORE = new HashMap<>();

    /** The death the loot events will be attributed to; cleared every server tick. */
    private static Death capturing;
    /** The death a respawning player belongs to — set only around that one respawn, so our
     *  position override can never move a player who is not in mid-revive. */
    private static Death reviving;

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre event) {
        // LOWEST priority reads health after other handlers have run but before damage is applied.
        if (event.getEntity() instanceof ServerPlayer p) BEFORE.put(p.getUUID(), p.getHealth());
    }

    // ── Death ────────────────────────────────────────────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;

        // Dying during a revive cancels it.
        Job cut = JOBS.remove(p.getUUID());
        if (cut != null) overlay(p, 0, 0);
        GRACES.remove(p.getUUID());

        Float before = BEFORE.remove(p.getUUID());
        // Spectators and deaths in mod dimensions are not recorded, and any older death for the
        // player is dropped.
        if (p.isSpectator() || RealmGuard.modDimension(p.level().dimension())) { DEATHS.remove(p.getUUID()); return; }
        // A recorded health of zero or below, or none at all, falls back to max health.
        float health = (before != null && before > 0f) ? before : p.getMaxHealth();
        Death d = new Death(p, health, p.server.getTickCount());
        DEATHS.put(p.getUUID(), d);
        capturing = d;
    }

    /** How much experience the death dropped. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onXpDrop(LivingExperienceDropEvent event) {
        Death d = capturing;
        if (d != null && d.id.equals(event.getEntity().getUUID()))
            d.droppedXp = Math.max(0, event.getDroppedExperience());
    }

    /** Experience orbs spawned near the death while it is being captured belong to it. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Death d = capturing;
        // Orbs within 3 blocks (squared distance below 9) of the death spot, in the same
        // dimension, count as the death's own.
        if (d != null && event.getEntity() instanceof ExperienceOrb orb && !event.getLevel().isClientSide()
                && event.getLevel().dimension() == d.dim && orb.position().distanceToSqr(d.pos) < 9)
            d.orbs.add(orb.getUUID());
    }

    /** Receives canceled events too, so capture ends even when nothing drops. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDrops(LivingDropsEvent event) {
        Death d = capturing;
        if (d == null || !d.id.equals(event.getEntity().getUUID())) return;
        // Capture ends at the first drops event for this death, so later orbs and items are not
        // attributed to it.
        capturing = null;
        // A canceled drop event still ends capture but records no drops.
        if (event.isCanceled()) return;
        for (var ie : event.getDrops()) d.drops.add(ie.getUUID());
    }

    // ── Respawn ──────────────────────────────────────────────────────────────────────────────────

    /** Starts the death's path at the respawn point. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || event.isEndConquered()) return;
        Death d = DEATHS.get(p.getUUID());
        // The respawn performed by revive itself must not restart the path it is replaying.
        if (d == null || d == reviving) return;
        d.respawned = true;
        d.path.clear();
        d.path.add(new Frame(p));
    }

    /** Records one frame a tick while the respawned player is alive and no job is running. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (DEATHS.isEmpty() || !(event.getEntity() instanceof ServerPlayer p)) return;
        Death d = DEATHS.get(p.getUUID());
        if (d == null || !d.respawned || JOBS.containsKey(p.getUUID()) || !p.isAlive()) return;
        // Recording stops after WINDOW + 2 frames, so the path never grows past this cap.
        if (d.path.size() < WINDOW + 2) d.path.add(new Frame(p));
    }

    /** A player respawned by a revive respawns at the death spot. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRespawnPosition(PlayerRespawnPositionEvent event) {
        Death d = reviving;
        if (d == null || !d.id.equals(event.getEntity().getUUID())) return;
        net.minecraft.server.MinecraftServer server = event.getEntity().getServer();
        ServerLevel level = server == null ? null : server.getLevel(d.dim);
        if (level != null)
            event.setDimensionTransition(new net.minecraft.world.level.portal.DimensionTransition(
                    level, d.pos, Vec3.ZERO, d.yRot, d.xRot, net.minecraft.world.level.portal.DimensionTransition.DO_NOTHING));
    }

    // ── Casting ──────────────────────────────────────────────────────────────────────────────────

    /** Starts a revive for every recent death in this level within {@code radius} of {@code centre};
     *  returns how many were started. */
    static int begin(ServerPlayer caster, ServerLevel level, BlockPos centre, double radius) {
        if (DEATHS.isEmpty()) return 0;
        net.minecraft.server.MinecraftServer server = caster.server;
        int now = server.getTickCount();
        Vec3 c = Vec3.atCenterOf(centre);
        int n = 0;
        for (Death d : new ArrayList<>(DEATHS.values())) {
            // A death older than WINDOW ticks, or one already being revived, is skipped.
            if (d.dim != level.dimension() || now - d.tick > WINDOW || JOBS.containsKey(d.id)) continue;
            double dx = d.pos.x - c.x, dz = d.pos.z - c.z;
            // The area is a cylinder: horizontal distance within radius and height difference
            // within radius.
            if (dx * dx + dz * dz > radius * radius || Math.abs(d.pos.y - c.y) > radius) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(d.id);
            if (p == null) continue;
            boolean dead = p.isDeadOrDying();
            // A living player can only be walked back if they respawned and are not in a mod dimension
            if (!dead && (!d.respawned || RealmGuard.modDimension(p.level().dimension()))) {
                // Only players who respawned are told; a player who is alive but never respawned
                // is skipped without a message.
                if (d.respawned) TimeFx.tell(caster, "restore.revive_unreachable", p.getDisplayName());
                continue;
            }

            Job job = new Job(d, caster.getUUID(), dead ? GATHERING : REWINDING);
            JOBS.put(d.id, job);
            n++;
            caster.sendSystemMessage(Component.translatable("message.melmelix.restore.revived", p.getDisplayName()));
            if (dead) {
                overlay(p, 3, GATHER);
            } else {
                p.stopRiding();
                if (p.isSleeping()) p.stopSleeping();
                p.stopFallFlying();
                p.closeContainer();
                // The overlay length is the number of rewind ticks, path frames divided by the
                // step, with a minimum of 1.
                overlay(p, 1, Math.max(1, d.path.size() / job.step));
                TimeFx.tell(p, "restore.rewinding");
            }
        }
        if (n > 0) Mastery.award(caster, GemType.TIME, 12 * n, true);
        return n;
    }

    // ── Ticking ──────────────────────────────────────────────────────────────────────────────────

    /** True while a living player is in REWIND or UNDO; such a player cannot act or be hurt. */
    public static boolean rewinding(Entity e) {
        if (JOBS.isEmpty() || !(e instanceof ServerPlayer p)) return false;
        Job j = JOBS.get(p.getUUID());
        // A job in GATHERING does not hold a living player; only REWIND and UNDO do.
        return j != null && j.phase != GATHERING && p.isAlive();
    }

    /** Expires graces and old deaths, and advances every running job. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Capture can last only for the tick of the death; anything spawned later is never
        // attributed to it.
        capturing = null;
        net.minecraft.server.MinecraftServer server = event.getServer();
        int now = server.getTickCount();
        if (!GRACES.isEmpty()) GRACES.values().removeIf(t -> t < now);
        // A death is kept past WINDOW while its job runs, so revive still finds it.
        if (!DEATHS.isEmpty()) DEATHS.values().removeIf(d -> now - d.tick > WINDOW && !JOBS.containsKey(d.id));
        if (JOBS.isEmpty()) return;
        for (Job job : new ArrayList<>(JOBS.values())) {
            ServerPlayer p = server.getPlayerList().getPlayer(job.d.id);
            ServerLevel deathLevel = server.getLevel(job.d.dim);
            // A job is abandoned when the player logs off or the death's level is no longer
            // loaded.
            if (p == null || deathLevel == null) { JOBS.remove(job.d.id); continue; }
            job.age++;
            switch (job.phase) {
                case GATHERING -> gather(job, p, deathLevel);
                case REWINDING -> rewind(job, p, deathLevel);
                default        -> undo(job, p, deathLevel);
            }
        }
    }

    // ── Gather ───────────────────────────────────────────────────────────────────────────────────

    private static void gather(Job job, ServerPlayer p, ServerLevel level) {
        Vec3 at = job.d.pos;
        double r = 1.6 * (1 - job.age / (double) GATHER) + 0.3;
        TimeFx.ring(level, at.x, at.y + 0.1 + job.age * 0.06, at.z, r, 12, job.age * 0.4);
        if (job.age % 8 == 1) level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1f, 0.5f + (job.age / (float) GATHER));
        if (job.age >= GATHER) { JOBS.remove(job.d.id); revive(job, p, level); }
    }

    // ── Rewind ───────────────────────────────────────────────────────────────────────────────────

    private static void rewind(Job job, ServerPlayer p, ServerLevel deathLevel) {
        if (!p.isAlive()) { JOBS.remove(job.d.id); return; }

        Vec3 was = p.position();
        Frame f = null;
        // Frames from another dimension are skipped rather than teleported to; only the last
        // matching frame within this tick's step is used.
        for (int i = 0; i < job.step && job.frame >= 0; i++) {
            Frame g = job.d.path.get(job.frame--);
            if (g.dim == p.level().dimension()) f = g;
        }
        if (f != null) {
            p.teleportTo(p.serverLevel(), f.x, f.y, f.z, Set.of(), f.yRot, f.xRot);
            ServerLevel level = p.serverLevel();
            TimeFx.line(level, was.add(0, 1, 0), p.position().add(0, 1, 0), 0.7f);
            TimeFx.motes(level, p, 4, 1f);
            if (job.age % 6 == 1) level.playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f,
                    1.6f - Math.min(1f, job.age / (float) REWIND_TICKS));
        }
        hold(p);

        // Frames remain, so the rewind goes on next tick; the jump to the death spot below happens
        // only once the path is used up.
        if (job.frame >= 0) return;

        // Path exhausted: jump to the death spot and start UNDO.
        ServerLevel level = p.serverLevel();
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, p.getX(), p.getY() + 1, p.getZ(), 40, 0.4, 0.8, 0.4, 0.05);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.PLAYERS, 1f, 0.5f);

        Vec3 at = job.d.pos;
        // This is the only place the rewind crosses dimensions: the path frames stay in the
        // player's current level.
        p.teleportTo(deathLevel, at.x, at.y, at.z, Set.of(), job.d.yRot, job.d.xRot);
        job.phase = UNDOING; job.age = 0;
        overlay(p, 2, UNDO);
    }

    // ── Undo ─────────────────────────────────────────────────────────────────────────────────────

    private static void undo(Job job, ServerPlayer p, ServerLevel deathLevel) {
        if (!p.isAlive()) { JOBS.remove(job.d.id); return; }
        Vec3 at = job.d.pos;
        // A distance of 0.2 blocks squared (0.04) is allowed before the player is pulled back to
        // the death spot.
        if (p.level() != deathLevel || p.position().distanceToSqr(at) > 0.04)
            p.teleportTo(deathLevel, at.x, at.y, at.z, Set.of(), job.d.yRot, job.d.xRot);
        hold(p);
        TimeFx.ring(deathLevel, at.x, at.y + 0.1 + job.age * 0.06, at.z, 1.2, 10, -job.age * 0.4);
        if (job.age >= UNDO) { JOBS.remove(job.d.id); revive(job, p, deathLevel); }
    }

    /** Keeps the player still, unhurt by falling and not burning. */
    private static void hold(ServerPlayer p) {
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0f;
        p.clearFire();
    }

    // ── Revive ───────────────────────────────────────────────────────────────────────────────────

    private static void revive(Job job, ServerPlayer p, ServerLevel level) {
        Death d = job.d;
        net.minecraft.server.MinecraftServer server = level.getServer();
        boolean wasDead = p.isDeadOrDying();

        if (wasDead) {
            // Health is set above zero before respawning; the same value is applied again, clamped
            // to max health, once the state is restored.
            p.setHealth(Math.max(1f, d.health));
            // Marks this death as the one being revived so onRespawnPosition moves only this
            // player; the finally block clears it even if respawn throws, so no later respawn is
            // redirected.
            reviving = d;
            // Respawn hands back a new player object; everything below must use the returned p,
            // not the dead one.
            try { p = server.getPlayerList().respawn(p, true, Entity.RemovalReason.KILLED); }
            finally { reviving = null; }
        } else {
            p.closeContainer();
        }

        if (p.level() != level || p.position().distanceToSqr(d.pos) > 0.04)
            p.teleportTo(level, d.pos.x, d.pos.y, d.pos.z, Set.of(), d.yRot, d.xRot);
        if (p.isSpectator() && d.mode != GameType.SPECTATOR) p.setGameMode(d.mode);

        // Items and experience are only exchanged when the death actually dropped them.
        int lost = 0;
        if (!d.keep) {
            int gained = wasDead ? 0 : points(p.experienceLevel, p.experienceProgress);
            lost = things(d, p, server);
            experience(d, p, server, gained);
        }

        p.removeAllEffects();
        for (MobEffectInstance e : d.effects) p.addEffect(new MobEffectInstance(e));
        p.setHealth(Math.max(1f, Math.min(p.getMaxHealth(), d.health)));
        p.getFoodData().setFoodLevel(d.food);
        p.getFoodData().setSaturation(d.saturation);
        p.getFoodData().setExhaustion(d.exhaustion);
        p.clearFire();
        p.setAirSupply(p.getMaxAirSupply());
        p.fallDistance = 0f;
        p.setDeltaMovement(Vec3.ZERO);
        p.hurtMarked = true;

        DEATHS.remove(d.id);
        GRACES.put(d.id, server.getTickCount() + GRACE);

        ServerLevel at = p.serverLevel();
        TimeFx.ring(at, p.getX(), p.getY() + 0.1, p.getZ(), 1.4, 24, 0);
        TimeFx.ring(at, p.getX(), p.getY() + 1.0, p.getZ(), 1.0, 18, 0.5);
        TimeFx.motes(at, p, 30, 1.3f);
        at.sendParticles(new DustParticleOptions(TimeFx.GREEN, 1.6f), p.getX(), p.getY() + 1, p.getZ(), 40, 0.6, 1.0, 0.6, 0);
        at.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1f, 1.4f);
        at.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.4f, 0.7f);

        overlay(p, 0, 20);
        if (lost > 0) TimeFx.tell(p, "restore.revive_lost", lost);
        else          TimeFx.tell(p, "restore.revive_you");

        ServerPlayer caster = server.getPlayerList().getPlayer(job.caster);
        if (caster != null && caster != p) TimeFx.tell(caster, "restore.revive_done", p.getDisplayName());
    }

    // ── Items ────────────────────────────────────────────────────────────────────────────────────

    /** Puts the death's items back into their slots, taken from the death's drops and from what the
     *  player carries now; the rest is dropped at the player's feet. Returns how many items were lost. */
    private static int things(Death d, ServerPlayer p, net.minecraft.server.MinecraftServer server) {
        Inventory inv = p.getInventory();

        // What they carry now, emptied out of the inventory and accessory slots.
        List<ItemStack> carried = new ArrayList<>();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty()) carried.add(s.copy());
        }
        // The live inventory is emptied once everything is copied out; from here on the only items
        // are the carried copies and the drops.
        inv.clearContent();
        for (ItemStack s : new ItemStack[] { AccessorySlot.get(p), CoreSlot.get(p), CapeSlot.get(p) })
            if (!s.isEmpty()) carried.add(s.copy());
        AccessorySlot.set(p, ItemStack.EMPTY);
        CoreSlot.set(p, ItemStack.EMPTY);
        CapeSlot.set(p, ItemStack.EMPTY);
        // Reserved-slot items are thrown away here, not dropped at the player's feet.
        carried.removeIf(s -> s.getItem() instanceof ReservedSlotItem);

        // The death's own drops that still exist, found by UUID.
        List<net.minecraft.world.entity.item.ItemEntity> drops = new ArrayList<>();
        for (UUID id : d.drops) {
            for (ServerLevel lv : server.getAllLevels())
                if (lv.getEntity(id) instanceof net.minecraft.world.entity.item.ItemEntity ie
                        && ie.isAlive() && !ie.getItem().isEmpty()) { drops.add(ie); break; }
        }

        int slots = d.inv.length;
        ItemStack[] want = new ItemStack[slots + 3];
        System.arraycopy(d.inv, 0, want, 0, slots);
        want[slots] = d.accessory; want[slots + 1] = d.core; want[slots + 2] = d.cape;

        // Settle every slot BEFORE putting anything back: exact matches first for all slots.
        ItemStack[] got = new ItemStack[want.length];
        int lost = 0;
        for (int i = 0; i < want.length; i++) {
            ItemStack w = want[i];
            got[i] = ItemStack.EMPTY;
            // Reserved-slot items are neither restored nor counted as lost; they are also removed
            // from carried items above.
            if (w.isEmpty() || w.getItem() instanceof ReservedSlotItem) { want[i] = ItemStack.EMPTY; continue; }
            int n = takeExact(w, w.getCount(), drops, carried);
            if (n > 0) got[i] = w.copyWithCount(n);
        }

        // Then empty slots take the same item with other components; items that cannot drop are
        // recreated, and what is still missing counts as lost.
        for (int i = 0; i < want.length; i++) {
            ItemStack w = want[i];
            if (w.isEmpty()) continue;
            if (got[i].isEmpty()) got[i] = takeSame(w, drops, carried);
            int missing = w.getCount() - got[i].getCount();
            // Items that cannot be dropped are recreated in full, but only into a slot that is
            // empty or holds the identical item, so a stack with other components is never
            // replaced.
            if (missing > 0 && EnchantmentHelper.has(w, EnchantmentEffectComponents.PREVENT_EQUIPMENT_DROP)
                    && (got[i].isEmpty() || ItemStack.isSameItemSameComponents(got[i], w))) {
                got[i] = w.copyWithCount(w.getCount());
                missing = 0;
            }
            // Slots short because a same-item stack was smaller than wanted also count as lost.
            lost += Math.max(0, missing);
        }

        for (int i = 0; i < slots; i++) inv.setItem(i, got[i]);
        AccessorySlot.set(p, got[slots]);
        CoreSlot.set(p, got[slots + 1]);
        CapeSlot.set(p, got[slots + 2]);

        // A bad saved hotbar index is ignored. The packet keeps the client's selected slot in step
        // with the server.
        if (d.selected >= 0 && d.selected < Inventory.getSelectionSize()) {
            inv.selected = d.selected;
            p.connection.send(new ClientboundSetCarriedItemPacket(d.selected));
        }
        inv.setChanged();

        // Leftover drops and carried items are dropped again at the player's feet.
        for (var ie : drops) {
            if (ie.isAlive() && !ie.getItem().isEmpty()) {
                carried.add(ie.getItem().copy());
                ie.discard();
            }
        }
        for (ItemStack s : carried) {
            if (s.isEmpty()) continue;
            net.minecraft.world.entity.item.ItemEntity e =
                    new net.minecraft.world.entity.item.ItemEntity(p.level(), p.getX(), p.getY() + 0.3, p.getZ(), s);
            e.setDefaultPickUpDelay();
            e.setDeltaMovement(Vec3.ZERO);
            p.level().addFreshEntity(e);
        }
        p.inventoryMenu.broadcastChanges();
        return lost;
    }

    /** Takes up to {@code n} items identical to {@code w} — first from the drops, then from what is
     *  carried — and returns how many were taken. */
    private static int takeExact(ItemStack w, int n, List<net.minecraft.world.entity.item.ItemEntity> drops,
                                 List<ItemStack> carried) {
        int got = 0;
        for (var ie : drops) {
            if (got >= n) break;
            ItemStack s = ie.getItem();
            if (ie.isAlive() && ItemStack.isSameItemSameComponents(s, w)) got += takeFrom(ie, n - got);
        }
        for (ItemStack s : carried) {
            if (got >= n) break;
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, w)) {
                int t = Math.min(n - got, s.getCount());
                s.shrink(t);
                got += t;
            }
        }
        return got;
    }

    /** Takes one stack of the same item, whatever its components (for example other durability). */
    private static ItemStack takeSame(ItemStack w, List<net.minecraft.world.entity.item.ItemEntity> drops,
                                      List<ItemStack> carried) {
        for (var ie : drops) {
            ItemStack s = ie.getItem();
            if (ie.isAlive() && !s.isEmpty() && ItemStack.isSameItem(s, w)) {
                // The drop's own components, such as durability, are copied before takeFrom can
                // discard or shrink the entity.
                ItemStack real = s.copy();
                int t = takeFrom(ie, Math.min(w.getCount(), s.getCount()));
                return real.copyWithCount(t);
            }
        }
        for (ItemStack s : carried) {
            if (!s.isEmpty() && ItemStack.isSameItem(s, w))
                return s.split(Math.min(w.getCount(), s.getCount()));
        }
        return ItemStack.EMPTY;
    }

    /** Take up to {@code n} from a dropped stack; the entity SURVIVES if anything is left on it. */
    private static int takeFrom(net.minecraft.world.entity.item.ItemEntity e, int n) {
        ItemStack s = e.getItem();
        int t = Math.min(n, s.getCount());
        if (t <= 0) return 0;
        // A stack taken completely removes its entity, so it cannot be matched again.
        if (t >= s.getCount()) e.discard();
        else {
            // The stack is replaced with a shrunk copy through setItem rather than shrunk in
            // place, so the entity's item is updated.
            ItemStack rest = s.copy();
            rest.shrink(t);
            e.setItem(rest);
        }
        return t;
    }

    private static void experience(Death d, ServerPlayer p, net.minecraft.server.MinecraftServer server, int gained) {
        // Orbs of the death that are still in the world are taken back.
        int back = 0;
        for (UUID id : d.orbs) {
            for (ServerLevel lv : server.getAllLevels())
                if (lv.getEntity(id) instanceof ExperienceOrb orb && orb.isAlive()) {
                    back += orb.getValue();
                    orb.discard();
                    break;
                }
        }
        // Capped at the amount dropped, so orbs from other sources within the capture radius
        // cannot raise the total above the death's own.
        back = Math.min(back, d.droppedXp);
        int was = d.points();
        // Points at death, minus what dropped, plus the orbs recovered and anything earned since
        // respawn. Example: 100 points at death, 50 dropped, 30 orbs recovered and 10 gained gives
        // 100 - 50 + 30 + 10 = 90.
        int total = Math.max(0, was - d.droppedXp + back) + Math.max(0, gained);
        int l; float prog;
        // When nothing was lost or gained, the stored level and progress are used as they are, so
        // rounding in points() cannot shift the bar.
        if (total == was) { // keeps the death's bar EXACTLY
            l = d.xpLevel; prog = d.xpProgress;
        } else {
            l = 0;
            int rest = total;
            // Rebuilds the level from the point total; the 100_000 bound stops the loop on very
            // large totals.
            while (rest >= need(l) && l < 100_000) { rest -= need(l); l++; }
            // Example: 20 points are 7 for level 0, then 9 for level 1, leaving 4 of the 11 needed
            // for level 2, so level 2 at progress 4/11.
            prog = rest / (float) need(l);
        }
        p.setExperienceLevels(l);
        p.experienceProgress = prog;
        p.totalExperience = total;
    }

    /** Total experience points for a level and bar progress. */
    static int points(int level, float progress) {
        long sum = 0;
        // Summed as a long and clamped to Integer.MAX_VALUE below, so very high levels cannot
        // overflow.
        for (int l = 0; l < level && l < 100_000; l++) sum += need(l);
        sum += Math.round(progress * need(level));
        return (int) Math.min(Integer.MAX_VALUE, sum);
    }

    /** Points needed to go from {@code level} to the next one. */
    private static int need(int level) {
        // Points from one level to the next: 7 + 2·level below 15, 37 + 5·(level − 15) from 15 to
        // 29, and 112 + 9·(level − 30) from 30. Level 0 needs 7 and level 15 needs 37.
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    // ── Overlay and protection ───────────────────────────────────────────────────────────────────

    private static void overlay(ServerPlayer p, int phase, int ticks) {
        // Phase 0 with a short duration ends any overlay that is showing.
        PacketDistributor.sendToPlayer(p, new TimeFxPayload(2, phase, new int[0], new float[] { ticks }));
    }

    /** No damage while rewinding or during the grace after a revive. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // HIGHEST priority cancels damage before other handlers see it.
        if ((JOBS.isEmpty() && GRACES.isEmpty()) || !(event.getEntity() instanceof ServerPlayer p)) return;
        if (rewinding(p) || GRACES.containsKey(p.getUUID())) event.setCanceled(true);
    }

    /** A rewinding player cannot attack or interact. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (rewinding(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent public static void onUseItem(PlayerInteractEvent.RightClickItem e) { if (rewinding(e.getEntity())) e.setCanceled(true); }
    @SubscribeEvent public static void onUseBlock(PlayerInteractEvent.RightClickBlock e) { if (rewinding(e.getEntity())) e.setCanceled(true); }
    @SubscribeEvent public static void onHitBlock(PlayerInteractEvent.LeftClickBlock e) { if (rewinding(e.getEntity())) e.setCanceled(true); }
    @SubscribeEvent public static void onUseEntity(PlayerInteractEvent.EntityInteract e) { if (rewinding(e.getEntity())) e.setCanceled(true); }
    @SubscribeEvent public static void onBreak(BlockEvent.BreakEvent e) { if (rewinding(e.getPlayer())) e.setCanceled(true); }
    @SubscribeEvent public static void onPlace(BlockEvent.EntityPlaceEvent e) { if (rewinding(e.getEntity())) e.setCanceled(true); }

    // ── Hygiene ──────────────────────────────────────────────────────────────────────────────────

    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        DEATHS.remove(id); JOBS.remove(id); GRACES.remove(id); BEFORE.remove(id);
    }

    @SubscribeEvent public static void onServerStopping(ServerStoppingEvent event) {
        DEATHS.clear(); JOBS.clear(); GRACES.clear(); BEFORE.clear();
        capturing = null; reviving = null;
    }
}
