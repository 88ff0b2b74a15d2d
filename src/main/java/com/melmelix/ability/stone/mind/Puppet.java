/*
 * Lets a player take over a living entity they are looking at, steering it with their own input
 * and attacking through it until the hold ends. Pressing the ability runs start, which checks the
 * target and records a Hold under both the caster's and the puppet's UUID. Input packets update
 * that Hold. Mob puppets are steered in the entity tick events, while puppeted players get the
 * input forwarded each server tick. The server tick also checks every end condition in a fixed
 * order, and end undoes the marks, health bonus and client state, then starts the cooldown. The
 * static flags bypass and striking briefly open the damage and attack guards for the puppet's own
 * blows.
 */
package com.melmelix.ability.stone.mind;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.HeldAbilities;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.StoneLimits;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.power.Cognition;
import com.melmelix.power.PowerBlast;
import com.melmelix.power.PowerUp;
import com.melmelix.worthy.Worthiness;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Puppet: take direct control of a mob or another player for a while. The caster steers the puppet
 * with their own input and attacks through it. The hold ends when the caster presses the ability
 * again, time runs out, the puppet dies or disappears, it strays beyond {@link #LEASH} blocks
 * ({@link #LEASH_SIX} with all six stones) or into another dimension, or the caster takes
 * {@link #BREAK_DAMAGE} ({@link #BREAK_SIX}) damage. Bosses, Odin and the Ender Dragon can't be taken;
 * players only with all six stones or by a far worthier caster. Story characters are sent back to
 * where they were taken when released.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Puppet {

    /**
     * GRAB_RANGE is how far start searches along the caster's look. LEASH and LEASH_SIX are the
     * distances at which the server tick ends the hold. LEASH is also the search range for a
     * ranged mob's target in attack.
     */
    public static final double GRAB_RANGE = 24.0, LEASH = 32.0, LEASH_SIX = 48.0;
    /**
     * Durations in ticks at 20 per second: 60 s for a mob, 15 s for a player, and 25 s for a
     * player when the caster has all six stones.
     */
    public static final int MOB_TICKS = 20 * 60, PLAYER_TICKS = 20 * 15, PLAYER_TICKS_SIX = 20 * 25;
    /** Max-health bonus per power level, applied to a mob only while it is puppeted. */
    public static final double HEALTH_PER_LEVEL = 0.5;
    /**
     * Extra mob hold time per power level, added in start. At level 3 that is 1200 + 3 × 200 =
     * 1800 ticks (90 s).
     */
    public static final int TICKS_PER_LEVEL = 200;
    /**
     * A single id for the max-health modifier, so empower can find and replace it instead of
     * stacking a second one.
     */
    private static final ResourceLocation PUPPET_HEALTH_ID =
            MelmeLixMod.id("puppet_health");
    /**
     * Cooldowns of 15 s after a mob hold and 60 s after a player hold, picked in end by
     * Hold.player.
     */
    public static final int MOB_COOLDOWN = 20 * 15, PLAYER_COOLDOWN = 20 * 60;
    /** Damage the caster may take before the hold breaks. */
    public static final float BREAK_DAMAGE = 6, BREAK_SIX = 10;
    /** Worthiness lead a caster without all six stones needs to grab a player. */
    public static final int WORTH_GAP = 2500;
    /**
     * If no input packet has arrived for more than this many ticks, current() zeroes the puppet's
     * movement.
     */
    public static final int INPUT_STALE = 10;

    /**
     * Per-caster hold state. The server tick raises ticks until it reaches max. onDamage adds the
     * caster's damage to harm. input and lastInput keep the last packet and the tick it arrived.
     * attackReady is the earliest tick at which the next attack may fire.
     */
    private static final class Hold {
        final UUID caster;
        final Entity puppet;
        final boolean player;
        final int max;
        int ticks;
        float harm;
        PuppetInputPayload input;
        int lastInput, attackReady;
        final Vec3 home;                 // story characters only
        final float homeYaw, homePitch;

        final net.minecraft.world.entity.Entity homeSeat;   // story characters only — the vehicle they sat on

        Hold(UUID caster, Entity puppet, int max) {
            this.caster = caster;
            this.puppet = puppet;
            this.player = puppet instanceof Player;
            this.max = max;
            // The starting input has no movement and uses the puppet's current rotation, so it
            // doesn't turn before the first packet arrives.
            this.input = new PuppetInputPayload(0, 0, (byte) 0, puppet.getYRot(), puppet.getXRot());
            // Story characters are put back where they were taken when released.
            boolean keep = story(puppet);
            // home doubles as the switch for sendHome: a null home means the mob is left where it
            // was released.
            this.home = keep ? puppet.position() : null;
            this.homeYaw = puppet.getYRot();
            this.homePitch = puppet.getXRot();
            // Their vehicle too, so they can be seated again on release.
            this.homeSeat = keep ? puppet.getVehicle() : null;
        }
    }

    /**
     * BY_CASTER and BY_PUPPET are kept as mirror images. start fills both, end removes from both,
     * and the lookups run in both directions.
     */
    private static final Map<UUID, Hold> BY_CASTER = new HashMap<>();
    private static final Map<UUID, UUID> BY_PUPPET = new HashMap<>();   // puppet -> caster
    /**
     * Cooldowns queued by a toggle-off, keyed by caster and drained at the start of the next
     * server tick.
     */
    private static final Map<UUID, Integer> LATER = new HashMap<>();

    private Puppet() {}

    /**
     * Pressing while holding ends the hold with TOGGLE and reports success. Otherwise the result
     * of start decides whether the press counts.
     */
    public static void register() {
        ServerAbilities.register(GemAbility.PUPPET, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) {
                if (BY_CASTER.containsKey(player.getUUID())) {
                    end(player.server, player.getUUID(), End.TOGGLE);
                    return true;
                }
                return start(player);
            }
            @Override public int state(ServerPlayer player) {
                return BY_CASTER.containsKey(player.getUUID()) ? 1 : 0;   // while you hold the strings
            }
        });
    }

    /**
     * The isEmpty test is only a quick exit when no hold exists.
     */
    public static boolean controlling(Player player) {
        return !BY_CASTER.isEmpty() && BY_CASTER.containsKey(player.getUUID());
    }

    /** Story characters: named characters, or any non-hostile entity of this mod. Never players. */
    static boolean story(Entity e) {
        if (e instanceof Player) return false;
        // Because && binds tighter than ||, this reads as: a named story character, or a non-Enemy
        // whose entity type is in the melmelix namespace.
        return StoneLimits.storyCharacter(e) || !(e instanceof Enemy)
                && "melmelix".equals(net.minecraft.world.entity.EntityType.getKey(e.getType()).getNamespace());
    }

    public static boolean puppeted(Entity entity) {
        return !BY_PUPPET.isEmpty() && BY_PUPPET.containsKey(entity.getUUID());
    }
    public static java.util.UUID puppeteer(Entity entity) {
        // Returns null when nothing is held or the entity is null, otherwise the caster's UUID.
        return BY_PUPPET.isEmpty() || entity == null ? null : BY_PUPPET.get(entity.getUUID());
    }

    public static boolean blocks(ServerPlayer player, GemAbility ability) {
        if (BY_CASTER.isEmpty()) return false;
        // A caster is blocked from every ability except PUPPET, so they can still press it to let
        // go. A puppeted player is blocked from all abilities.
        return (controlling(player) && ability != GemAbility.PUPPET) || puppeted(player);
    }

    private static void say(ServerPlayer player, String key, Object... args) {
        // Shows the message in the action bar rather than in chat, under the
        // message.melmelix.puppet. key prefix.
        player.displayClientMessage(Component.translatable("message.melmelix.puppet." + key, args), true);
    }

    /**
     * Runs its checks in order and stops at the first one that fails with a message and false.
     * Only a target that passes every check gets a Hold, the client payloads, the mark and the
     * sounds.
     */
    private static boolean start(ServerPlayer player) {
        if (Cognition.isIntangible(player)) {
            say(player, "intangible");
            return false;
        }
        // Picks a living entity along the caster's look within GRAB_RANGE, never an armor stand.
        LivingEntity target = MindCommon.pick(player, player.getEyePosition(), player.getLookAngle(), GRAB_RANGE, 0.3, null,
                l -> !(l instanceof ArmorStand));
        if (target == null) {
            say(player, "none");
            return false;
        }
        if (StoneLimits.bossOrOdin(target) || target instanceof EnderDragon) {
            say(player, "boss", target.getDisplayName());
            return false;
        }
        if (story(target) && PowerBlast.spared(target, player)) {
            say(player, "cannot", target.getDisplayName());
            return false;
        }
        // Refuses a target that is already someone's puppet or that is itself holding a puppet.
        if (puppeted(target) || BY_CASTER.containsKey(target.getUUID())) {
            say(player, "taken", target.getDisplayName());
            return false;
        }

        boolean six = MindCommon.allSix(player);
        int max;
        if (target instanceof ServerPlayer victim) {
            if (MindCommon.untouchable(victim)) {
                say(player, "cannot", victim.getDisplayName());
                return false;
            }
            int mine = Worthiness.get(player), theirs = Worthiness.get(victim);
            // Both conditions must hold. With mine 6000 and theirs 3000, the gap is 3000 ≥ 2500
            // and 6000 ≥ 6000, so it passes. With mine 5000 and theirs 2600, the gap of 2400
            // fails. A negative theirs counts as 0 in the doubling test.
            boolean outscales = mine - theirs >= WORTH_GAP && mine >= 2 * Math.max(0, theirs);
            if (!six && !outscales) {
                say(player, "too_strong", victim.getDisplayName());
                return false;
            }
            max = six ? PLAYER_TICKS_SIX : PLAYER_TICKS;
        } else if (target instanceof Mob) {
            max = MOB_TICKS + TICKS_PER_LEVEL * PowerUp.level(player);   // longer with each power level
        } else {
            say(player, "cannot", target.getDisplayName());
            return false;
        }
        // At power level 2 the extra is 1.0, so a base of 20 becomes a maximum of 40, and a mob at
        // 10/20 ends up at 20/40.
        if (target instanceof Mob m) empower(m, HEALTH_PER_LEVEL * PowerUp.level(player));   // keeps the health fraction

        Hold hold = new Hold(player.getUUID(), target, max);
        // Counting from now means the first INPUT_STALE ticks are treated as fresh input.
        hold.lastInput = player.server.getTickCount();
        BY_CASTER.put(player.getUUID(), hold);
        BY_PUPPET.put(target.getUUID(), player.getUUID());
        // State byte 1 goes to the caster with the puppet's id and 2 goes to the victim with the
        // caster's id. end sends 0 to both to clear it.
        PacketDistributor.sendToPlayer(player, new PuppetStatePayload((byte) 1, target.getId(), max));
        if (target instanceof ServerPlayer victim) {
            PacketDistributor.sendToPlayer(victim, new PuppetStatePayload((byte) 2, player.getId(), max));
            victim.displayClientMessage(Component.translatable("message.melmelix.puppet.victim", player.getDisplayName())
                    .withColor(MindCommon.YELLOW), true);
            victim.setSprinting(false);
        }
        // The mark starts with the full duration, and the server tick refreshes it every 40 ticks
        // with the time left.
        MindCommon.mark(target, 1, max, player.getId(), null);
        player.serverLevel().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1, 0.7f);
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1, 0.6f);
        say(player, "on", target.getDisplayName());
        return true;
    }

    private enum End { TOGGLE, BROKEN, DIED, BODY_DIED, FAR, TIME, LOST, GONE }

    /**
     * Removing the Hold first makes repeat calls harmless. When onDeath, onLogout and the server
     * tick all try to end the same hold, only the first call does anything. Puppet-side cleanup
     * runs even when the caster is offline, while caster-side steps run only if they are still
     * connected.
     */
    private static void end(MinecraftServer server, UUID casterId, End why) {
        Hold hold = BY_CASTER.remove(casterId);
        if (hold == null) return;
        BY_PUPPET.remove(hold.puppet.getUUID());
        Cognition.forget(hold.puppet.getUUID());

        ServerPlayer caster = server.getPlayerList().getPlayer(casterId);
        Entity puppet = hold.puppet;
        // A live mob loses its health bonus while keeping its health fraction, drops its target
        // and keeps only a fifth of its horizontal speed before it may be sent home.
        if (puppet instanceof Mob mob && !mob.isRemoved()) {
            empower(mob, 0);
            MindCommon.release(mob);
            mob.setTarget(null);
            mob.setDeltaMovement(mob.getDeltaMovement().multiply(0.2, 1, 0.2));
            sendHome(mob, hold);   // story characters go back to where they were taken
        }
        if (!puppet.isRemoved()) MindCommon.unmark(puppet);
        if (puppet instanceof ServerPlayer victim && !victim.hasDisconnected()) {
            PacketDistributor.sendToPlayer(victim, new PuppetStatePayload((byte) 0, -1, 0));
            victim.displayClientMessage(Component.translatable("message.melmelix.puppet.freed")
                    .withColor(MindCommon.YELLOW), true);
        }

        if (caster == null || caster.hasDisconnected()) return;
        PacketDistributor.sendToPlayer(caster, new PuppetStatePayload((byte) 0, -1, 0));
        // Nausea for 80 ticks (4 s), only when the hold broke from damage or the puppet died.
        if (why == End.BROKEN || why == End.DIED) caster.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 80, 0, false, false, true));
        // BODY_DIED and GONE get no message here. For GONE the server tick sends "gone" itself
        // before calling end.
        if (why != End.BODY_DIED && why != End.GONE) {
            say(caster, switch (why) {
                case BROKEN -> "broken"; case DIED -> "died"; case FAR -> "far"; case TIME -> "time"; case LOST -> "lost"; default -> "off";
            });
        }
        caster.serverLevel().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 0.8f, 1.3f);
        int cooldown = hold.player ? PLAYER_COOLDOWN : MOB_COOLDOWN;
        // A cooldown queued in LATER is lost if the caster is offline when the next tick drains
        // it.
        if (why == End.TOGGLE) LATER.put(casterId, cooldown);   // applied on the next server tick
        else ServerAbilities.startCooldown(caster, GemAbility.PUPPET, cooldown);
    }

    /**
     * Does nothing unless home was recorded at grab time, which happens only for story characters.
     * A mob more than 0.5 blocks (squared 0.25) from home is teleported back, with particles at
     * both ends. It is then put back on its original vehicle, turned to its original rotation and
     * stopped.
     */
    private static void sendHome(Mob mob, Hold hold) {
        if (hold.home == null || !(mob.level() instanceof ServerLevel level)) return;
        if (mob.position().distanceToSqr(hold.home) > 0.25) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, mob.getX(), mob.getY() + mob.getBbHeight() / 2, mob.getZ(),
                    20, mob.getBbWidth() / 2, mob.getBbHeight() / 2, mob.getBbWidth() / 2, 0.02);   // vanishing act
            // Leave any vehicle other than the original seat; still seated means no teleport.
            if (mob.isPassenger() && mob.getVehicle() != hold.homeSeat) mob.stopRiding();
            if (!mob.isPassenger()) mob.teleportTo(hold.home.x, hold.home.y, hold.home.z);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, hold.home.x, hold.home.y + mob.getBbHeight() / 2, hold.home.z,
                    20, mob.getBbWidth() / 2, mob.getBbHeight() / 2, mob.getBbWidth() / 2, 0.02);
        }
        // Seat it again on its original vehicle if that still exists in this level.
        if (hold.homeSeat != null && !hold.homeSeat.isRemoved() && hold.homeSeat.level() == level
                && mob.getVehicle() != hold.homeSeat) mob.startRiding(hold.homeSeat, true);
        // Restores the rotation captured when the hold began, so the character faces the way it
        // did before.
        mob.setYRot(hold.homeYaw);
        mob.setXRot(hold.homePitch);
        mob.setYHeadRot(hold.homeYaw);
        mob.setYBodyRot(hold.homeYaw);
        // Drop any carried-over motion, pathing and fall distance.
        mob.getNavigation().stop();
        mob.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        mob.fallDistance = 0;
    }

    /** Set the puppet's max-health bonus (base × (1+extra); 0 removes it), keeping the health fraction. */
    private static void empower(Mob mob, double extra) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance inst =
                mob.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
        if (inst == null) return;
        float share = mob.getMaxHealth() > 0 ? mob.getHealth() / mob.getMaxHealth() : 1;
        if (inst.getModifier(PUPPET_HEALTH_ID) != null) inst.removeModifier(PUPPET_HEALTH_ID);
        if (extra > 0) inst.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                PUPPET_HEALTH_ID, extra,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        if (mob.isAlive()) mob.setHealth(Math.max(1, share * mob.getMaxHealth()));
    }

    /**
     * Packets from players who hold nothing are ignored. Movement is stored for the tick handlers
     * to use, while attack flag 8 fires at once if attackReady has passed.
     */
    public static void input(ServerPlayer sender, PuppetInputPayload raw) {
        Hold hold = BY_CASTER.get(sender.getUUID());
        if (hold == null) return;
        PuppetInputPayload in = raw.sane();
        int now = sender.server.getTickCount();
        hold.input = in;
        hold.lastInput = now;
        if (in.has((byte) 8) && now >= hold.attackReady) attack(sender, hold, in);
    }

    /** After {@link #INPUT_STALE} ticks without a packet the puppet stands still; only the look is kept. */
    private static PuppetInputPayload current(Hold hold, int now) {
        // With lastInput 100, tick 110 still returns the stored input. From tick 111 on, movement
        // and flags are zeroed and only yaw and pitch are kept.
        if (now - hold.lastInput <= INPUT_STALE) return hold.input;
        return new PuppetInputPayload(0, 0, (byte) 0, hold.input.yaw(), hold.input.pitch());
    }

    /**
     * Chooses the attack by puppet type and sets attackReady for each one: a player or blaze 10
     * ticks, a creeper 40, a ghast 30, a ranged mob 20, and any other mob 12. Each attack aims
     * along the caster's look, not the puppet's own.
     */
    private static void attack(ServerPlayer caster, Hold hold, PuppetInputPayload in) {
        int now = caster.server.getTickCount();
        Vec3 dir = MindCommon.dir(in.yaw(), in.pitch());
        Entity p = hold.puppet;
        // A puppeted player hits whatever is within 3 blocks of their eye along the caster's look.
        // While bypass is set, onAttack lets this hit through, and the finally block clears the
        // flag even if the attack throws.
        if (p instanceof ServerPlayer victim) {
            LivingEntity target = MindCommon.pick(victim, victim.getEyePosition(), dir, 3, 0.1, null, l -> true);
            victim.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
            if (target != null && target != victim) {
                bypass = true;   // the victim really strikes (it's them, swinging their arm)
                try { victim.attack(target); } finally { bypass = false; }
            }
            hold.attackReady = now + 10;
            return;
        }
        if (p instanceof Mob mob) {
            Vec3 eye = mob.getEyePosition();
            if (mob instanceof Creeper creeper) {
                creeper.ignite();
                hold.attackReady = now + 40;
            } else if (mob instanceof Ghast) {
                LargeFireball ball = new LargeFireball(mob.level(), mob, dir, 1);
                // Spawns the fireball 3 blocks out along the aim and half a block below the eye,
                // clear of the ghast's own body.
                ball.setPos(eye.x + dir.x * 3, eye.y - 0.5 + dir.y * 3, eye.z + dir.z * 3);
                mob.level().addFreshEntity(ball);
                mob.level().playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.GHAST_SHOOT, SoundSource.HOSTILE, 1.5f, 1);
                hold.attackReady = now + 30;
            } else if (mob instanceof net.minecraft.world.entity.monster.Blaze) {
                SmallFireball ball = new SmallFireball(mob.level(), mob, dir);
                ball.setPos(eye.x + dir.x, eye.y + dir.y, eye.z + dir.z);
                mob.level().addFreshEntity(ball);
                mob.level().playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 1, 1);
                hold.attackReady = now + 10;
            } else if (mob instanceof net.minecraft.world.entity.monster.RangedAttackMob ranged) {
                // Searches for a target up to LEASH blocks along the look.
                LivingEntity target = MindCommon.pick(mob, eye, dir, LEASH, 0.3, null, l -> true);
                mob.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                // With nothing in sight a witch throws a harming potion along the look.
                if (target == null && mob instanceof net.minecraft.world.entity.monster.Witch) {
                    net.minecraft.world.entity.projectile.ThrownPotion potion =
                            new net.minecraft.world.entity.projectile.ThrownPotion(mob.level(), mob);
                    potion.setItem(net.minecraft.world.item.alchemy.PotionContents.createItemStack(
                            net.minecraft.world.item.Items.SPLASH_POTION,
                            net.minecraft.world.item.alchemy.Potions.HARMING));
                    potion.shoot(dir.x, dir.y + 0.1, dir.z, 0.75f, 1);
                    mob.level().addFreshEntity(potion);
                    mob.level().playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.WITCH_THROW, SoundSource.HOSTILE, 1, 0.8f);
                } else {
                    ranged.performRangedAttack(target != null ? target : mob, 1);   // its real bow/throw
                    // Without a target the shot was aimed at the mob itself: turn it along the caster's look.
                    if (target == null) aimAlong(mob, dir);
                }
                hold.attackReady = now + 20;
            } else {
                // Melee reach is 2.5 blocks plus the mob's width. With no target in reach it only
                // swings.
                LivingEntity target = MindCommon.pick(mob, eye, dir, 2.5 + mob.getBbWidth(), 0.3, null, l -> true);
                if (target != null) {
                    striking = true;   // lets this blow past onIncoming
                    try { MindCommon.strike(mob, target); } finally { striking = false; }
                }
                else mob.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                hold.attackReady = now + 12;
            }
        }
    }

    /** Point the mob's fresh projectile(s) along the caster's look, keeping at least their speed. */
    private static void aimAlong(Mob mob, Vec3 dir) {
        // Only projectiles that this mob owns, that lie within 4 blocks and that have tickCount 0
        // are aimed, meaning the ones just made by performRangedAttack. A speed of at least 0.6
        // keeps a slow or zero-speed shot from falling short.
        for (net.minecraft.world.entity.projectile.Projectile p : mob.level().getEntitiesOfClass(
                net.minecraft.world.entity.projectile.Projectile.class, mob.getBoundingBox().inflate(4),
                x -> x.getOwner() == mob && x.tickCount == 0)) {
            double speed = Math.max(0.6, p.getDeltaMovement().length());
            p.shoot(dir.x, dir.y, dir.z, (float) speed, 1);
        }
    }

    /** Before the mob's own tick: steer it from the caster's input and turn it to the caster's look. */
    @SubscribeEvent
    public static void onEntityTickPre(net.neoforged.neoforge.event.tick.EntityTickEvent.Pre event) {
        // Runs only on the server, and only for the Mob object actually stored in the Hold. An
        // entity whose UUID maps to a hold for a different object is skipped.
        if (BY_PUPPET.isEmpty() || !(event.getEntity() instanceof Mob mob) || mob.level().isClientSide) return;
        UUID casterId = BY_PUPPET.get(mob.getUUID());
        Hold hold = casterId == null ? null : BY_CASTER.get(casterId);
        if (hold == null || hold.puppet != mob) return;

        PuppetInputPayload in = current(hold, mob.level().getServer().getTickCount());
        MindCommon.pacify(mob);
        // Pacifying before the mob's own tick keeps its AI from pursuing anything while the caster
        // steers.
        mob.setAggressive(false);   // natural targeting stays locked for the whole grip
        float yaw = in.yaw() * Mth.DEG_TO_RAD;               // vanilla's own strafe maths, by hand
        float sin = Mth.sin(yaw), cos = Mth.cos(yaw);
        // The input is rotated by the yaw. At yaw 0, wishX = strafe and wishZ = forward. At yaw
        // 90, wishX = −forward and wishZ = strafe.
        double wishX = in.strafe() * cos - in.forward() * sin;
        double wishZ = in.forward() * cos + in.strafe() * sin;
        double pace = MindCommon.pace(mob);
        // Input flags: 1 jump, 2 sneak, 4 sprint, 8 attack.
        if (in.has((byte) 4) && in.forward() > 0) pace *= 1.3;
        else if (in.has((byte) 2) && !MindCommon.flies(mob)) pace *= 0.35;
        // Jump gives +1 and sneak gives −1. A flyer also climbs or dives with the vertical part of
        // its look times forward input. The sum is clamped to [−1, 1] before drive.
        double up = (in.has((byte) 1) ? 1 : 0) - (in.has((byte) 2) ? 1 : 0);
        if (MindCommon.flies(mob)) up += in.forward() * MindCommon.dir(in.yaw(), in.pitch()).y * 1.2;
        MindCommon.drive(mob, wishX, wishZ, pace, Mth.clamp(up, -1, 1), in.has((byte) 1));
        MindCommon.face(mob, in.yaw(), in.pitch());
    }

    /** After the mob's own tick: calm it again and restore the caster's look. */
    @SubscribeEvent
    public static void onEntityTickPost(net.neoforged.neoforge.event.tick.EntityTickEvent.Post event) {
        // The mob's own tick may have turned or re-armed it, so this pacifies it again and uses
        // the stored look. Stale input keeps the same look anyway.
        if (BY_PUPPET.isEmpty() || !(event.getEntity() instanceof Mob mob) || mob.level().isClientSide) return;
        UUID casterId = BY_PUPPET.get(mob.getUUID());
        Hold hold = casterId == null ? null : BY_CASTER.get(casterId);
        if (hold == null || hold.puppet != mob) return;
        MindCommon.pacify(mob);
        mob.setAggressive(false);
        PuppetInputPayload in = hold.input;
        MindCommon.face(mob, in.yaw(), in.pitch());
    }

    /** A puppeted story character takes no damage, except damage that bypasses invulnerability. */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGH)
    public static void onStoryHarm(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        // HIGH priority makes this run before the normal-priority onIncoming handler for the same
        // event.
        if (BY_PUPPET.isEmpty() || event.getEntity().level().isClientSide) return;
        if (!puppeted(event.getEntity()) || !story(event.getEntity())
                || event.getSource().is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        event.setCanceled(true);
    }

    /** A puppeted story character can't change dimension. */
    @SubscribeEvent
    public static void onTravel(net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent event) {
        // Only story characters are held back. Other puppets may cross, and the server tick then
        // ends the hold as FAR.
        if (BY_PUPPET.isEmpty() || event.getEntity().level().isClientSide || !puppeted(event.getEntity())) return;
        if (story(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onTarget(net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent event) {
        if (BY_PUPPET.isEmpty() || !(event.getEntity() instanceof Mob mob) || mob.level().isClientSide) return;
        // Only setting a new target is cancelled. Clearing a target to null is still allowed.
        if (event.getNewAboutToBeSetTarget() != null && puppeted(mob)) event.setCanceled(true);
    }

    /**
     * bypass opens onAttack for a puppeted player's controlled swing, and striking opens
     * onIncoming for a mob's controlled strike. Each is set only around that one call.
     */
    private static boolean bypass, striking;   // set while the puppet's own attack runs, so the guards let it through

    @SubscribeEvent
    public static void onIncoming(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        // Cancels damage whose direct source is a puppeted mob, unless it is an explosion, so a
        // creeper ignited by the caster still harms. Projectile damage has the projectile as its
        // direct entity, so fireballs, arrows and potions are not stopped here.
        if (BY_PUPPET.isEmpty() || striking) return;
        net.minecraft.world.damagesource.DamageSource src = event.getSource();
        if (src.getDirectEntity() instanceof Mob mob && !mob.level().isClientSide && puppeted(mob)
                && !src.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION))
            event.setCanceled(true);   // a puppet's direct hits only land through its controlled strike
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();

        // Queued toggle-off cooldowns are applied first. Entries for players no longer online are
        // dropped when the map is cleared.
        if (!LATER.isEmpty()) {
            for (Map.Entry<UUID, Integer> e : List.copyOf(LATER.entrySet())) {
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                if (p != null) ServerAbilities.startCooldown(p, GemAbility.PUPPET, e.getValue());
            }
            LATER.clear();
        }
        if (BY_CASTER.isEmpty()) return;

        int now = server.getTickCount();
        // Iterates over a copy, because end removes entries from BY_CASTER during the loop.
        for (Map.Entry<UUID, Hold> e : List.copyOf(BY_CASTER.entrySet())) {
            Hold hold = e.getValue();
            ServerPlayer caster = server.getPlayerList().getPlayer(e.getKey());
            Entity puppet = hold.puppet;
            End why = null;
            // The order of these checks sets which reason wins. ticks is only incremented once the
            // caster, puppet, leash and damage checks have passed, so a tick that ends for another
            // reason doesn't count toward TIME.
            if (caster == null || caster.isRemoved() || !caster.isAlive() || caster.hasDisconnected()) {
                why = End.BODY_DIED;
            } else if (puppet.isRemoved() || !puppet.isAlive() || puppet instanceof ServerPlayer absent && absent.hasDisconnected()) {
                // DIED if the puppet is a living entity that is dead or dying. GONE for removal,
                // unloading or disconnection.
                why = puppet instanceof LivingEntity l && l.isDeadOrDying() ? End.DIED : End.GONE;
            } else if (puppet.level() != caster.level() || puppet.distanceTo(caster) > (MindCommon.allSix(caster) ? LEASH_SIX : LEASH)) {
                why = End.FAR;
            } else if (hold.harm >= (MindCommon.allSix(caster) ? BREAK_SIX : BREAK_DAMAGE)) {
                why = End.BROKEN;
            } else if (++hold.ticks >= hold.max) {
                why = End.TIME;
            } else if (!HeldAbilities.grants(caster, GemAbility.PUPPET) || Cutscenes.isHeld(caster)
                    || (puppet instanceof ServerPlayer guarded && MindCommon.untouchable(guarded))) {
                // LOST when the caster no longer has the ability granted, is held by a cutscene,
                // or the puppeted player has become untouchable.
                why = End.LOST;
            }

            if (why != null) {
                if (why == End.GONE && caster != null) say(caster, "gone");
                end(server, e.getKey(), why);
                continue;
            }

            // Every tick the victim's client gets the current movement with attack flag 8 cleared,
            // because attacks run on the server in attack.
            if (puppet instanceof ServerPlayer victim) {
                PuppetInputPayload in = current(hold, now);
                PacketDistributor.sendToPlayer(victim, new PuppetInputPayload(in.forward(), in.strafe(),
                        (byte) (in.flags() & ~8), in.yaw(), in.pitch()));
            }
            if (hold.ticks % 20 == 0) {
                // Seconds left, rounded up. With max 300 and ticks 20, (300 − 20 + 19) / 20 = 14.
                int left = (hold.max - hold.ticks + 19) / 20;
                Component hp = puppet instanceof LivingEntity l
                        ? Component.literal(" \u2764 " + Math.round(l.getHealth()) + "/" + Math.round(l.getMaxHealth()))
                        : Component.empty();
                caster.displayClientMessage(Component.translatable("message.melmelix.puppet.status",
                        puppet.getDisplayName(), left).append(hp).withColor(MindCommon.YELLOW), true);
            }
            // Refreshes the mark every 2 s with the ticks remaining.
            if (hold.ticks % 40 == 0) MindCommon.mark(puppet, 1, hold.max - hold.ticks, caster.getId(), null);
        }
    }

    /** Damage the caster takes counts toward breaking the hold. */
    @SubscribeEvent
    public static void onDamage(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post event) {
        // Counts the damage after reductions. With BREAK_DAMAGE 6, three hits of 2.5 total 7.5,
        // and the next server tick ends the hold as BROKEN.
        if (BY_CASTER.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) return;
        Hold hold = BY_CASTER.get(player.getUUID());
        if (hold != null) hold.harm += event.getNewDamage();
    }

    @SubscribeEvent
    public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        // Covers both roles. A dead caster ends their own hold, and a dead puppet ends its
        // caster's hold. An entity that is both is handled twice, but end ignores a hold that is
        // already gone.
        if (BY_CASTER.isEmpty() || event.getEntity().level().isClientSide) return;
        Entity dead = event.getEntity();
        MinecraftServer server = dead.getServer();
        if (server == null) return;
        if (BY_CASTER.containsKey(dead.getUUID())) end(server, dead.getUUID(), End.BODY_DIED);   // your body gave out
        UUID caster = BY_PUPPET.get(dead.getUUID());
        if (caster != null) end(server, caster, End.DIED);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A caster logging out ends their hold as BODY_DIED, which returns at once if they held
        // nothing. A puppeted player logging out ends their caster's hold as GONE.
        if (BY_CASTER.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) return;
        end(player.server, player.getUUID(), End.BODY_DIED);
        UUID caster = BY_PUPPET.get(player.getUUID());
        if (caster != null) end(player.server, caster, End.GONE);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A caster or a puppeted player changing dimension ends the related hold as FAR.
        if (BY_CASTER.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) return;
        end(player.server, player.getUUID(), End.FAR);
        UUID caster = BY_PUPPET.get(player.getUUID());
        if (caster != null) end(player.server, caster, End.FAR);
    }

    @SubscribeEvent
    public static void onServerStopping(net.neoforged.neoforge.event.server.ServerStoppingEvent event) {
        // Each release runs in its own try, so one failure still lets the others be released
        // before all maps and Cognition state are cleared.
        for (UUID casterId : List.copyOf(BY_CASTER.keySet())) {
            try { end(event.getServer(), casterId, End.GONE); }
            catch (RuntimeException e) { com.mojang.logging.LogUtils.getLogger().warn("Infinity Bound: couldn't let a puppet go on shutdown", e); }
        }
        BY_CASTER.clear();
        BY_PUPPET.clear();
        LATER.clear();
        Cognition.forgetAll();
    }

    /**
     * On the server, neither the caster nor a puppeted player may attack, use items, interact with
     * blocks or entities, or break blocks by themselves.
     */
    private static boolean handsOff(Player player) {
        // Applies only on the server and only while the player is a caster or a puppeted player.
        return !BY_CASTER.isEmpty() && !player.level().isClientSide && (controlling(player) || puppeted(player));
    }

    @SubscribeEvent
    public static void onAttack(net.neoforged.neoforge.event.entity.player.AttackEntityEvent event) {
        // bypass is the one exception: the swing made from attack for a puppeted player.
        if (!bypass && handsOff(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseItem(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem event) {
        if (handsOff(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseBlock(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
        if (handsOff(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onHitBlock(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock event) {
        if (handsOff(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseEntity(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract event) {
        // Besides locking the hands of casters and puppets, this stops any player from interacting
        // with a puppeted story character.
        if (handsOff(event.getEntity())) event.setCanceled(true);
        // Nobody may interact with a puppeted story character.
        else if (!BY_PUPPET.isEmpty() && !event.getLevel().isClientSide
                && puppeted(event.getTarget()) && story(event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onBreak(net.neoforged.neoforge.event.level.BlockEvent.BreakEvent event) {
        // Blocks breaking a block by the player's own hand while they are a caster or a puppet.
        if (handsOff(event.getPlayer())) event.setCanceled(true);
    }
}
