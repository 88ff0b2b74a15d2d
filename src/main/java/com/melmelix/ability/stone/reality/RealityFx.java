package com.melmelix.ability.stone.reality;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.power.ModDamage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Shared helpers for the Reality powers: delayed tasks, Mastery scaling, aether damage, targeting
 * rules and the red particle feedback.
 */
public final class RealityFx {
    public static final Vector3f RED = new Vector3f(0.95F, 0.15F, 0.2F);
    /** The dark red the particles fade into. */
    public static final Vector3f DARK = new Vector3f(0.3F, 0.03F, 0.06F);

    /** The mod's aether damage type used by Reality powers. */
    public static final ResourceKey<DamageType> AETHER = ResourceKey.create(Registries.DAMAGE_TYPE,
            MelmeLixMod.id("aether"));

    private RealityFx() {}

    // ------------------------------------------------------------------------ later()

    private static final List<Runnable> LATER = new ArrayList<>();

    /** Runs {@code task} on the next server tick. */
    public static void later(Runnable task) {
        // Not synchronized; only safe to call from the server thread, where Tasks drains the list.
        LATER.add(task);
    }

    /** Starts the cooldown on the next tick unless the player has been removed. {@code scaled} picks the
     *  normal cooldown; otherwise the penalty cooldown. */
    public static void cooldownLater(ServerPlayer player, GemAbility ability, int ticks, boolean scaled) {
        later(() -> {
            // The player object is captured now; by the next tick it may have logged out or been
            // replaced by respawn, in which case the cooldown is dropped.
            if (!player.isRemoved()) {
                if (scaled) ServerAbilities.startCooldown(player, ability, ticks);
                else ServerAbilities.startPenaltyCooldown(player, ability, ticks);
            }
        });
    }

    @EventBusSubscriber(modid = "melmelix")
    public static final class Tasks {
        private Tasks() {}

        @SubscribeEvent
        public static void onServerTick(ServerTickEvent.Post event) {
            if (LATER.isEmpty()) return;
            // copy first: tasks may queue new tasks for the following tick
            List<Runnable> now = new ArrayList<>(LATER);
            LATER.clear();
            for (Runnable r : now) {
                r.run();
            }
        }

        @SubscribeEvent
        public static void onServerStopping(ServerStoppingEvent event) {
            // Drops queued tasks so they cannot fire against players of a stopped server.
            LATER.clear();
        }
    }

    // ------------------------------------------------------------------------ mastery

    /** Reality Mastery ∈ [0, 1], reaching 1 at 6000 XP ({@link com.melmelix.mastery.Mastery}). */
    public static float mastery(ServerPlayer player) {
        int xp = com.melmelix.mastery.Mastery.xp(player,
                com.melmelix.gauntlet.GemType.REALITY);
        // Linear: 3000 XP gives 0.5; anything from 6000 up is clamped to 1.
        return xp <= 0 ? 0.0F : Math.min(1.0F, xp / 6000.0F);
    }

    // ------------------------------------------------------------------------ aether

    /** The {@link #AETHER} damage source caused by {@code caster}, built through {@link ModDamage}. */
    public static DamageSource source(ServerPlayer caster) {
        return ModDamage.source(caster.serverLevel(), AETHER, caster, caster);
    }

    /** Deals {@code amount} aether damage from {@code caster} to {@code target}, keeps the target's
     *  invulnerability time if it survives, and heals the caster by {@code lifesteal ×} the health
     *  actually lost. Returns the health lost. */
    public static float drain(LivingEntity target, ServerPlayer caster, float amount, float lifesteal) {
        float before = target.getHealth();
        // Saved before hurt() because a successful hit sets fresh invulnerability frames.
        int inv = target.invulnerableTime;
        target.hurt(source(caster), amount);
        // Reality ignores i-frames on survivors — each cast is a discrete ability use.
        if (target.isAlive()) target.invulnerableTime = inv;
        // Measured from health, so damage absorbed by armour, absorption or cancelled events is
        // not counted; clamped at 0 in case health rose.
        float lost = Math.max(0F, before - target.getHealth());
        // No heal across levels or for a removed caster, e.g. when the caster changed dimension
        // before a delayed drain.
        if (lost > 0F && lifesteal > 0F && !caster.isRemoved() && caster.level() == target.level())
            caster.heal(lost * lifesteal);
        return lost;
    }

    /** The caster's offense scale from {@link com.melmelix.power.Stones#offenseScale}. */
    public static float offense(ServerPlayer caster) {
        return com.melmelix.power.Stones.offenseScale(caster);
    }

    // ------------------------------------------------------------------------ targeting

    /** Whether {@code e} (or the entity it belongs to) counts as a boss. */
    public static boolean boss(Entity e) {
        if (e == null) return false;
        // Checked on the root entity so parts and riders of a boss count as the boss.
        Entity root = com.melmelix.bossfight.CrowdControl.root(e);
        return com.melmelix.power.BossSlayer.boss(root) != null
                || com.melmelix.power.BossSlayer.soulStone(root)
                || root instanceof com.melmelix.bossfight.Slayable
                || root.getType().is(net.neoforged.neoforge.common.Tags.EntityTypes.BOSSES)
                || com.melmelix.bossfight.BossFights.of(root) != null;
    }

    /** A vanilla boss (warden, wither, ender dragon) that is not one of the mod's own creatures, a
     *  skull dragon, part of a boss fight, slayable, a soul-stone boss or risen undead. */
    public static boolean vanillaBoss(Entity e) {
        if (e == null) return false;
        // Ender dragon parts resolve to their parent dragon directly; other entities go through
        // CrowdControl.root.
        Entity root = e instanceof net.minecraft.world.entity.boss.EnderDragonPart part
                ? part.parentMob : com.melmelix.bossfight.CrowdControl.root(e);
        // The exclusions run first, so a warden, wither or dragon that is also one of these
        // returns false.
        if (root == null || modCreature(root)
                || com.melmelix.hydra.SkullDragon.is(root)
                || com.melmelix.bossfight.BossFights.of(root) != null
                || root instanceof com.melmelix.bossfight.Slayable
                || com.melmelix.power.BossSlayer.soulStone(root)
                || com.melmelix.power.UndeadArmy.isRisen(root)) return false;
        net.minecraft.world.entity.EntityType<?> t = root.getType();
        return t == net.minecraft.world.entity.EntityType.WARDEN
                || t == net.minecraft.world.entity.EntityType.WITHER
                || t == net.minecraft.world.entity.EntityType.ENDER_DRAGON;
    }

    /** Whether the stack is one of the mod's relic items (gauntlets, gems, rods, hammers, containers,
     *  eyes). */
    public static boolean relic(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        var item = stack.getItem();
        return item instanceof com.melmelix.gauntlet.GauntletItem
                || item instanceof com.melmelix.gauntlet.CreativeGauntletItem
                || item instanceof com.melmelix.gauntlet.GemItem
                || item instanceof com.melmelix.ronan.CosmiRodItem
                || item instanceof com.melmelix.storm.StormbreakerItem
                || item instanceof com.melmelix.storm.MjolnirItem
                || item instanceof com.melmelix.storm.ReservedSlotItem
                || item instanceof com.melmelix.container.ContainerItem
                || item instanceof com.melmelix.eye.EyeItem;
    }

    /** Does this entity carry a relic? Item entities and item frames by their item; container
     *  entities always; players by their inventory; other mobs by their equipment and inventory. */
    public static boolean holdsRelic(Entity e) {
        if (e instanceof net.minecraft.world.entity.item.ItemEntity item) return relic(item.getItem());
        if (e instanceof net.minecraft.world.entity.decoration.ItemFrame frame)
            return relic(frame.getItem());
        // Container entities count without checking contents.
        if (e instanceof com.melmelix.container.ContainerEntity) return true;
        if (e instanceof net.minecraft.world.entity.player.Player p) {
            var inv = p.getInventory();
            // Players return here; their equipment is not walked separately because armour and
            // offhand sit in the inventory slots.
            for (int i = 0; i < inv.getContainerSize(); i++) if (relic(inv.getItem(i))) return true;
            return false;
        }
        // equipment covers what a mob wears or holds; the inventory walk covers mobs that carry items
        if (e instanceof net.minecraft.world.entity.LivingEntity living)
            for (var slot : net.minecraft.world.entity.EquipmentSlot.values())
                if (relic(living.getItemBySlot(slot))) return true;
        if (e instanceof net.minecraft.world.entity.npc.InventoryCarrier carrier) {
            var inv = carrier.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) if (relic(inv.getItem(i))) return true;
        }
        return false;
    }

    /** Whether {@code e} is one of this mod's own entity types. */
    public static boolean modCreature(net.minecraft.world.entity.Entity e) {
        // Compared against the literal mod id, so it must match the registry namespace used for
        // the mod's entities.
        return "melmelix".equals(net.minecraft.world.entity.EntityType.getKey(e.getType())
                .getNamespace());
    }

    /** A fair target: a living thing that is not the caster, not an armour stand, not spared by
     *  PowerBlast, not being dusted, not warded by the Conqueror, not the caster's own pet, and not an
     *  invulnerable entity or a player the caster may not harm. */
    public static boolean touchable(Entity e, ServerPlayer caster) {
        // Order matters for cheapness: non-living, dead and self are rejected before calling into
        // the other systems.
        if (!(e instanceof LivingEntity living) || !living.isAlive() || e == caster) return false;
        if (e instanceof net.minecraft.world.entity.decoration.ArmorStand) return false;
        if (com.melmelix.power.PowerBlast.spared(e, caster)) return false;
        if (com.melmelix.power.Dust.isDusting(e)) return false;
        if (com.melmelix.quantum.conqueror.ConquerorEntity.wards(e)) return false;
        if (e instanceof net.minecraft.world.entity.OwnableEntity pet
                && caster.getUUID().equals(pet.getOwnerUUID())) return false;
        // Players are judged by game mode and PvP rules rather than isInvulnerable.
        if (e instanceof Player p) return !p.isCreative() && !p.isSpectator()
                && caster.canHarmPlayer(p);
        // Non-player entities flagged invulnerable (e.g. by command) are excluded.
        return !e.isInvulnerable();
    }

    /** Whether a Forcefield shields {@code e}. */
    public static boolean shielded(Entity e) {
        return com.melmelix.power.Forcefield.shields(e);
    }

    // ------------------------------------------------------------------------ feedback

    /** {@code e}'s middle — where the particles belong (not the feet). */
    public static Vec3 middle(Entity e) {
        // Half the bounding-box height above the feet; e.g. a 1.8-tall player gives y + 0.9.
        return e.position().add(0.0, e.getBbHeight() / 2.0, 0.0);
    }

    /** A burst of red dust fading into dark red, plus half as many dark red particles. */
    public static void puff(ServerLevel level, Vec3 at, int count, double spread) {
        level.sendParticles(new DustColorTransitionOptions(RED, DARK, 1.3F),
                at.x, at.y, at.z, count, spread, spread, spread, 0.0);
        // max(1, …) keeps at least one dark particle when count is 1, where count / 2 would be 0.
        level.sendParticles(new DustParticleOptions(DARK, 1.6F),
                at.x, at.y, at.z, Math.max(1, count / 2), spread, spread, spread, 0.0);
    }

    /** Tells the caster that a forcefield turned the power away from {@code target}, with sparks and
     *  a sound at the target. */
    public static void deflected(ServerPlayer caster, Entity target) {
        caster.displayClientMessage(Component.translatable("message.melmelix.reality.forcefield",
                target.getDisplayName()).withStyle(net.minecraft.ChatFormatting.AQUA), true);
        Vec3 c = middle(target);
        caster.serverLevel().sendParticles(ParticleTypes.ELECTRIC_SPARK,
                c.x, c.y, c.z, 12, 0.6, 0.8, 0.6, 0.05);
        caster.serverLevel().playSound(null, c.x, c.y, c.z,
                SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 1.0F, 1.6F);
    }
}
