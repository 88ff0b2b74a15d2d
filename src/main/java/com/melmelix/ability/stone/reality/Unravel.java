/*
 * Freezes living things that a player's gaze selects, for a fixed span of 200 ticks, and keeps
 * them frozen. The press goes to cast, which aims first with a ray and then with a cone. It turns
 * away shielded targets, targets already held, and bosses, and with high mastery it adds up to two
 * nearby enemies. start records each pick in HELD and tells watching clients. The server tick ages
 * every entry and pins it in place, then calls end when time runs out or the body dies, leaves, or
 * changes level. HELD is keyed by entity UUID and is the only shared state; the event handlers
 * check it through unravelled to cancel ticks, damage, projectiles and player actions.
 */
package com.melmelix.ability.stone.reality;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.StoneLimits;
import com.melmelix.ability.submenu.SubMenuHandler;
import com.melmelix.ability.submenu.SubMenuOption;
import com.melmelix.ability.submenu.SubMenus;
import com.melmelix.bossfight.CrowdControl;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.power.Aim;
import com.melmelix.power.Dust;
import com.melmelix.power.PowerBlast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Unravel (GemAbility.REALITY_UNRAVEL). The caster's gaze takes a living thing and holds it in the
 * chosen form for a fixed time. While held it cannot act, is pinned in place, takes no damage
 * except from sources that bypass invulnerability, and deals none. A mastered stone also takes a
 * few nearby enemies at once. Bosses and Odin refuse it.
 */
@EventBusSubscriber(
        modid = "melmelix"
)
public final class Unravel {

    /**
     * Form ids index FORM_KEYS and the icon array in options, and travel as the payload's form.
     * The payload's END (-1) and REFUSED (-2) fall outside this 0 to 3 range, so they cannot be
     * confused with a form.
     */
    public static final int COILS = 0;
    public static final int CUBES = 1;
    public static final int FOAM = 2;
    public static final int PETALS = 3;

    /**
     * Must match the length of FORM_KEYS and of the icon array, because options loops to FORMS and
     * formName wraps ids modulo this value.
     */
    public static final int FORMS = 4;
    private static final String[] FORM_KEYS = {"coils", "cubes", "foam", "petals"};

    /** Base gaze reach; mastery adds up to 8 more. */
    public static final double REACH = 24.0;
    /**
     * Equals REACH plus 8.0, the reach that cast computes when mastery is 1.0.
     */
    public static final double REACH_MASTERED = 32.0;
    /**
     * Cosine limit for the fallback cone. A candidate qualifies only if the cosine between its
     * direction and the look vector exceeds this, which is within about 9 degrees of the
     * crosshair.
     */
    private static final double ASSIST_COS = 0.9877;

    /** The unravel holds this long, then ends on its own. */
    public static final int TICKS = 200;
    public static final int TRANSITION = 10;

    /** Mastered (>= 75%): this many extra things around the aim are taken at once. */
    public static final float MULTI_MASTERY = 0.75F;
    /**
     * With mastery 0.8, cast takes the aimed target plus the two nearest qualifying enemies within
     * MULTI_RADIUS, so three bodies at most.
     */
    public static final int MULTI_EXTRA = 2;
    /**
     * Used twice: once to inflate the search box, and once as an exact distanceTo limit, so
     * corners of the box do not count.
     */
    public static final double MULTI_RADIUS = 3.5;

    /** Red-to-purple dust used for the motes. */
    private static final DustColorTransitionOptions MOTES = new DustColorTransitionOptions(RealityFx.RED, new Vector3f(0.55F, 0.1F, 0.6F), 1.1F);

    /** One held body. */
    private static final class Held {

        /**
         * Held strongly here until end removes the entry, so the tick can still inspect it after
         * death or removal.
         */
        final LivingEntity e;
        /**
         * Only the UUID is kept, which the handler's state check compares against the pressing
         * player.
         */
        final UUID caster;
        final int form;
        /**
         * Position captured at start; hold snaps players back to it every tick.
         */
        final Vec3 anchor;
        /**
         * Captured so the tick can notice a change of level and end the hold there.
         */
        final ServerLevel level;
        /**
         * Incremented once per server tick. It drives expiry, the mote rhythm, and the elapsed
         * value sent to late viewers.
         */
        int age;

        /**
         * The cast to ServerLevel requires construction on the server side, which holds because
         * start is only reached from a ServerPlayer's cast.
         */
        Held(LivingEntity e, UUID caster, int form) {
            this.e = e;
            this.caster = caster;
            this.form = form;
            this.anchor = e.position();
            this.level = (ServerLevel) e.level();
        }
    }

    /**
     * One entry per held entity. A second cast on the same body is rejected before start, so put
     * never overwrites a running hold.
     */
    private static final Map<UUID, Held> HELD = new ConcurrentHashMap<>();

    private Unravel() {
    }

    /**
     * Binds the ability press to cast and the form submenu to RealityForms, so the form a player
     * picked is the one the next cast uses.
     */
    public static void register() {
        ServerAbilities.register(GemAbility.REALITY_UNRAVEL, new AbilityHandler() {
            @Override
            public boolean press(final ServerPlayer player) {
                return Unravel.cast(player);
            }

            @Override
            public int state(final ServerPlayer player) {
                // Linear scan over HELD: reports 1 while any body this player unravelled is still
                // held, otherwise 0.
                for (final Held h : HELD.values()) if (h.caster.equals(player.getUUID())) return 1;
                return 0;
            }
        });

        SubMenus.register(GemAbility.REALITY_UNRAVEL, new SubMenuHandler() {
            @Override
            public List<SubMenuOption> options(final ServerPlayer player) {
                return Unravel.options(player);
            }

            @Override
            public void select(final ServerPlayer player, final int id, final SubMenuOption option) {
                // Stores the chosen id, then confirms it. The chime's pitch rises by 0.1 per id,
                // so PETALS (3) plays at 1.5.
                RealityForms.setUnravel(player, id);
                player.displayClientMessage(Component.translatable("message.melmelix.reality_unravel.form", formName(id)), true);
                player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F, 1.2F + id * 0.1F);
            }
        });
    }

    public static Component formName(final int form) {
        // floorMod keeps any id inside 0 to 3, for example -1 becomes 3 and 5 becomes 1, so a bad
        // stored value cannot overrun FORM_KEYS.
        return Component.translatable("submenu.melmelix.reality_unravel." + FORM_KEYS[Math.floorMod(form, FORMS)]);
    }

    private static List<SubMenuOption> options(final ServerPlayer player) {
        // The current choice gets the "chosen" label and 0xFFFFFF in the option, while the others
        // get plain names and 0.
        final int chosen = RealityForms.unravel(player);
        final ItemStack[] icons = {
                new ItemStack(Items.STRING),
                new ItemStack(Items.RED_CONCRETE),
                new ItemStack(Items.HEART_OF_THE_SEA),
                new ItemStack(Items.PINK_PETALS)};
        final List<SubMenuOption> out = new ArrayList<>();
        for (int i = 0; i < FORMS; i++) {
            final Component name = i == chosen ? Component.translatable("submenu.melmelix.reality_unravel.chosen", formName(i)) : formName(i);
            out.add(new SubMenuOption(FORM_KEYS[i], name, icons[i], 0, i == chosen ? 0xFFFFFF : 0, ""));
        }
        return out;
    }

    // ---------------------------------------------------------------- gates for every other handler

    /** Whether this entity is currently held. */
    public static boolean unravelled(final Entity e) {
        // A null entity returns false, so callers such as onJoin can pass a projectile's owner
        // without checking it. The isEmpty test avoids the lookup when nothing is held.
        return e != null && !HELD.isEmpty() && HELD.containsKey(e.getUUID());
    }

    // ---------------------------------------------------------------- the cast

    private static boolean cast(final ServerPlayer player) {
        final ServerLevel level = player.serverLevel();
        final float m = RealityFx.mastery(player);
        // Reach grows linearly with mastery, so mastery 0.5 gives 24 + 4 = 28 blocks.
        final double reach = REACH + 8.0 * m;
        final LivingEntity target = aim(player, reach);
        if (target == null) {
            player.displayClientMessage(Component.translatable("message.melmelix.reality_unravel.none"), true);
            return false;
        }
        // A shield is checked before the held and boss checks, so a shielded boss shows the
        // deflection rather than the refusal.
        if (RealityFx.shielded(target)) {
            RealityFx.deflected(player, target);
            return false;
        }
        // Recasting on a body already held fails quietly, with no message and no sound.
        if (unravelled(target)) return false;
        // too strong to unmake: show the refusal instead
        if (!unmakeable(target)) {
            refuse(player, target);
            return false;
        }

        final int form = RealityForms.unravel(player);
        final List<LivingEntity> picks = new ArrayList<>();
        picks.add(target);
        // Extra picks must pass the same reach, shield and boss filters as the main target, must
        // be hostile to the caster, and must not already be held. They are sorted by squared
        // distance to the target so the nearest are taken first.
        if (m >= MULTI_MASTERY) {
            final List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                    target.getBoundingBox().inflate(MULTI_RADIUS),
                    other -> other != target && !unravelled(other) && other.distanceTo(target) <= MULTI_RADIUS && reachable(other, player) && !RealityFx.shielded(other) && unmakeable(other) && enemy(other, player));
            near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(target)));
            for (int i = 0; i < near.size() && i < MULTI_EXTRA; i++) picks.add(near.get(i));
        }
        // Every pick gets the caster's currently chosen form.
        for (final LivingEntity e : picks) start(e, player, form);

        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 0.9F, 0.7F);
        // a mote stream from the caster to the target
        final Vec3 from = player.getEyePosition().add(player.getLookAngle().scale(0.8)).add(0.0, -0.3, 0.0);
        final Vec3 to = RealityFx.middle(target);
        final double len = from.distanceTo(to);
        for (double s = 0.6; s < len; s += 0.6) {
            final Vec3 p = from.add(to.subtract(from).scale(s / len));
            level.sendParticles(MOTES, p.x, p.y, p.z, 1, 0.04, 0.04, 0.04, 0.0);
        }
        // True only once at least the main target is held. Every earlier exit returns false.
        return true;
    }

    /** The precise ray first, then a forgiving cone around the look direction. */
    private static LivingEntity aim(final ServerPlayer player, final double reach) {
        // The hit is passed through CrowdControl.root and kept only if the result is living. A hit
        // whose result is not living returns null without trying the cone.
        final EntityHitResult hit = Aim.entity(player, reach,
                other -> other instanceof LivingEntity && reachable(other, player), 0.6);
        if (hit != null) {
            final Entity root = CrowdControl.root(hit.getEntity());
            return root instanceof LivingEntity le ? le : null;
        }
        final Vec3 eye = player.getEyePosition();
        final Vec3 look = player.getLookAngle();
        LivingEntity best = null;
        // Starting bestDot at the cone limit means the loop keeps the candidate most closely
        // aligned with the look vector, not the nearest one.
        double bestDot = ASSIST_COS;
        // The search box is the player's box swept reach blocks along the look vector and widened
        // by 3, so entities slightly off-axis are still gathered.
        for (final LivingEntity e : player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().expandTowards(look.scale(reach)).inflate(3.0),
                other -> reachable(other, player))) {
            final Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            final double d = to.length();
            // Skips anything beyond reach and anything almost exactly at the eye, where
            // normalising would divide by nearly zero.
            if (d > reach || d < 0.001) continue;
            final double dot = to.scale(1.0 / d).dot(look);
            if (dot <= bestDot) continue;
            // Line of sight is tested only for candidates that already beat the best alignment.
            // Any block collider between eye and centre disqualifies the candidate.
            if (player.serverLevel().clip(new ClipContext(eye, e.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() != HitResult.Type.MISS) continue;
            bestDot = dot;
            best = e;
        }
        return best;
    }

    /** Bosses and Odin cannot be unmade. */
    private static boolean unmakeable(final LivingEntity e) {
        return !StoneLimits.bossOrOdin(e);
    }

    /** Whether the caster's gaze can take this entity. */
    private static boolean reachable(final Entity e, final ServerPlayer caster) {
        // Whatever RealityFx.touchable accepts is enough. The fallback admits only invulnerable
        // living things, with the exclusions listed below.
        if (RealityFx.touchable(e, caster)) return true;
        // otherwise only living, invulnerable things that are not players, armor stands,
        // the caster, spared, being dusted or the caster's own pets
        return e instanceof LivingEntity le
                && le.isAlive()
                && e.isInvulnerable()
                && !(e instanceof Player)
                && !(e instanceof ArmorStand)
                && e != caster
                && !PowerBlast.spared(e, caster)
                && !Dust.isDusting(e)
                && !(e instanceof OwnableEntity pet && caster.getUUID().equals(pet.getOwnerUUID()));
    }

    /** Hostile to the caster: monsters, players, or mobs targeting the caster. */
    private static boolean enemy(final LivingEntity e, final ServerPlayer caster) {
        // && binds tighter than ||, so the mob-target test applies only to Mob instances. Any
        // Enemy or Player counts regardless of what it targets.
        return e instanceof Enemy
                || e instanceof Player
                || e instanceof Mob mob && mob.getTarget() == caster;
    }

    /** Tells the caster the target is too strong and shows the refusal on the target. */
    private static void refuse(final ServerPlayer player, final LivingEntity target) {
        player.displayClientMessage(Component.translatable("message.melmelix.reality_unravel.too_strong").withStyle(ChatFormatting.RED), true);
        // The REFUSED marker sits in the form slot with zero ticks, so clients show only the
        // refusal effect and nothing is added to HELD.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target, new UnravelPayload(target.getId(), UnravelPayload.REFUSED, 0, 0));
        final ServerLevel level = player.serverLevel();
        final Vec3 c = RealityFx.middle(target);
        RealityFx.puff(level, c, 10, target.getBbWidth() / 2.0 + 0.2);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 1.0F, 0.5F);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 0.6F, 1.4F);
    }

    // ---------------------------------------------------------------- start / end

    private static void start(final LivingEntity e, final ServerPlayer caster, final int form) {
        final Held h = new Held(e, caster.getUUID(), form);
        // The entry is stored before anything else, so every gate (tick cancel, damage,
        // interaction) applies from this point.
        HELD.put(e.getUUID(), h);

        if (e instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.setTarget(null);
        }
        e.setDeltaMovement(Vec3.ZERO);
        // Zeroing the velocity with hurtMarked set makes the server send the stopped motion to
        // clients, so a knocked-back body does not keep drifting on screen.
        e.hurtMarked = true;
        // Sends the full TICKS as time left and 0 elapsed. onStartTracking sends the same message
        // with live values for viewers who arrive later.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(e, new UnravelPayload(e.getId(), form, TICKS, 0));

        final ServerLevel level = h.level;
        final Vec3 c = RealityFx.middle(e);
        final double r = e.getBbWidth() / 2.0 + 0.2;
        RealityFx.puff(level, c, 16, r);
        level.sendParticles(MOTES, c.x, c.y, c.z, 24, r, e.getBbHeight() / 2.0, r, 0.02);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F, 0.5F);
        switch (form) {
            case COILS -> level.playSound(null, c.x, c.y, c.z, SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 1.4F, 0.6F);
            case CUBES -> level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 1.2F, 0.6F);
            case FOAM -> {
                level.playSound(null, c.x, c.y, c.z, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.PLAYERS, 1.4F, 0.8F);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.PUFFER_FISH_BLOW_UP, SoundSource.PLAYERS, 0.8F, 1.3F);
            }
            // Covers PETALS and any other id RealityForms may return.
            default -> {
                level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2F, 1.4F);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.PHANTOM_FLAP, SoundSource.PLAYERS, 0.4F, 1.8F);
            }
        }
        level.playSound(null, c.x, c.y, c.z, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.0F, 0.6F);
    }

    private static void end(final UUID id, final Held h) {
        // Removed first, so a re-entrant check sees the body as free. END is sent even if the
        // entity is gone, so clients always stop the effect.
        HELD.remove(id);
        final LivingEntity e = h.e;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(e, new UnravelPayload(e.getId(), UnravelPayload.END, 0, 0));
        // Release effects play only if the entity still exists in the level it was held in.
        if (e.isRemoved() || e.level() != h.level) return;
        final Vec3 c = RealityFx.middle(e);
        final double r = e.getBbWidth() / 2.0 + 0.3;
        RealityFx.puff(h.level, c, 22, r);
        h.level.sendParticles(MOTES, c.x, c.y, c.z, 30, r, e.getBbHeight() / 2.0, r, 0.15);
        h.level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0.0, 0.0, 0.0, 0.0);
        h.level.playSound(null, c.x, c.y, c.z, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.0F, 1.3F);
        h.level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2F, 0.8F);

        // released mobs start without a target
        if (e instanceof Mob mob) mob.setTarget(null);
    }

    // ---------------------------------------------------------------- lifetime

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        // Iterates a snapshot so end can remove entries during the loop.
        if (HELD.isEmpty()) return;
        final MinecraftServer server = event.getServer();
        for (final Map.Entry<UUID, Held> entry : new ArrayList<>(HELD.entrySet())) {
            final Held h = entry.getValue();
            final LivingEntity e = h.e;
            // Age is raised before the expiry test, so at age 200 the entry ends without a final
            // hold, giving exactly 200 held ticks.
            h.age++;
            final boolean over = h.age >= TICKS
                    || !e.isAlive() || e.isRemoved()
                    || e.level() != h.level
                    // a player who left is not in the player list any more
                    || e instanceof ServerPlayer p && server.getPlayerList().getPlayer(p.getUUID()) != p;
            if (over) {
                end(entry.getKey(), h);
                continue;
            }
            hold(h);
            // Every eighth tick emits two ambient motes, so 25 bursts over a full hold.
            if (h.age % 8 == 0) {
                final Vec3 c = RealityFx.middle(e);
                h.level.sendParticles(MOTES, c.x, c.y, c.z, 2, e.getBbWidth() / 2.0, e.getBbHeight() / 2.0, e.getBbWidth() / 2.0, 0.01);
            }
        }
    }

    /** Keeps the body pinned: players are snapped back to the anchor and slowed, others are stilled. */
    private static void hold(final Held h) {
        final LivingEntity e = h.e;
        // Players are not covered by the tick cancel, so they are pinned here instead. Moving more
        // than 0.1 blocks (squared distance above 0.01) teleports them back to the anchor with
        // their current rotation.
        if (e instanceof ServerPlayer p) {
            if (p.position().distanceToSqr(h.anchor) > 1.0e-2) {
                p.teleportTo(p.serverLevel(), h.anchor.x, h.anchor.y, h.anchor.z, Set.of(), p.getYRot(), p.getXRot());
            }
            p.fallDistance = 0.0F;
            // A 10-tick Slowness at amplifier 6, refreshed every tick, without ambient flag,
            // particles or icon. It lapses about 10 ticks after release.
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 6, false, false, false));
        } else {
            // the entity's own tick is cancelled while held, so run its damage and hurt timers down here
            if (e.invulnerableTime > 0) --e.invulnerableTime;
            // Without these decrements a held mob would stay immune to repeated hits, and stuck in
            // its hurt animation, until release.
            if (e.hurtTime > 0) --e.hurtTime;
            e.setDeltaMovement(Vec3.ZERO);
            e.fallDistance = 0.0F;
        }
    }

    /** Held non-player entities skip their tick entirely. */
    @SubscribeEvent
    public static void onEntityTick(final EntityTickEvent.Pre event) {
        // Client-side entities and players always tick. Only held non-player entities on the
        // server are frozen.
        if (HELD.isEmpty() || event.getEntity().level().isClientSide || event.getEntity() instanceof Player) return;
        final Held h = HELD.get(event.getEntity().getUUID());
        // A dead entry stops cancelling, so a body killed by damage that bypasses invulnerability
        // can run its death tick before the server tick ends the hold.
        if (h != null && h.e.isAlive()) event.setCanceled(true);
    }

    /** Held bodies take no damage unless it bypasses invulnerability, and deal none. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(final LivingIncomingDamageEvent event) {
        if (HELD.isEmpty()) return;
        // Only damage tagged as bypassing invulnerability gets through to a held body.
        if (unravelled(event.getEntity()) && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
            return;
        }
        final Entity by = event.getSource().getEntity();
        // Covers attacks whose source entity is held, such as a held player's melee or a held
        // mob's leftover effects.
        if (by != null && unravelled(by) && by.isAlive()) event.setCanceled(true);
    }

    /** Projectiles shot by a held entity are dropped as they spawn. */
    @SubscribeEvent
    public static void onJoin(final EntityJoinLevelEvent event) {
        if (HELD.isEmpty() || event.getLevel().isClientSide()) return;
        // Cancels projectiles at spawn, so a held archer's or player's shot never enters the
        // level.
        if (event.getEntity() instanceof Projectile shot && unravelled(shot.getOwner())) event.setCanceled(true);
    }

    // ---- held players cannot act, and held entities cannot be interacted with -----------

    @SubscribeEvent
    public static void onAttack(final AttackEntityEvent event) {
        // Each player gate below tests the acting player, so held players cannot attack, use
        // items, touch blocks, break or place.
        if (unravelled(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseItem(final PlayerInteractEvent.RightClickItem event) {
        if (unravelled(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseBlock(final PlayerInteractEvent.RightClickBlock event) {
        if (unravelled(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onHitBlock(final PlayerInteractEvent.LeftClickBlock event) {
        if (unravelled(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseEntity(final PlayerInteractEvent.EntityInteract event) {
        // Also tests the target, so no one can interact with a held body, for example to trade
        // with it or mount it.
        if (unravelled(event.getEntity()) || unravelled(event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseEntityAt(final PlayerInteractEvent.EntityInteractSpecific event) {
        if (unravelled(event.getEntity()) || unravelled(event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onBreak(final BlockEvent.BreakEvent event) {
        // BreakEvent exposes the player through getPlayer rather than getEntity.
        if (unravelled(event.getPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPlace(final BlockEvent.EntityPlaceEvent event) {
        if (unravelled(event.getEntity())) event.setCanceled(true);
    }

    /** A viewer that starts tracking a held body mid-unravel is sent its current state. */
    @SubscribeEvent
    public static void onStartTracking(final PlayerEvent.StartTracking event) {
        final Held h = HELD.isEmpty() ? null : HELD.get(event.getTarget().getUUID());
        if (h != null && event.getEntity() instanceof ServerPlayer viewer) {
            // Late viewers get the remaining ticks, clamped to 0 to 200, and the elapsed age. For
            // example age 50 sends 150 left and 50 elapsed, so the client effect resumes partway
            // through.
            PacketDistributor.sendToPlayer(viewer, new UnravelPayload(event.getTarget().getId(), h.form, Mth.clamp(TICKS - h.age, 0, TICKS), h.age));
        }
    }

    @SubscribeEvent
    public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        // Ends immediately on logout, sending END before the player leaves, instead of waiting for
        // the tick's player-list check.
        final Held h = HELD.get(event.getEntity().getUUID());
        if (h != null) end(event.getEntity().getUUID(), h);
    }

    @SubscribeEvent
    public static void onServerStopping(final ServerStoppingEvent event) {
        // Clears HELD without calling end, so no END packets or release effects are sent while the
        // server shuts down.
        HELD.clear();
    }
}
