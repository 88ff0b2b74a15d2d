package com.melmelix.copter;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.soul.BoundEchoes;
import com.melmelix.bossfight.BossGriefing;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.power.ModRules;
import com.melmelix.power.PowerBlast;
import com.melmelix.power.PowerUp;
import com.melmelix.power.Stones;
import com.melmelix.registry.ModEntities;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Thanoscopter's weapons: piloted fire, missile barrage and Baby Titan.
 */
@EventBusSubscriber(modid = "melmelix")
public final class CopterAttack {

    private CopterAttack() {
    }

    static void register() {
        ServerAbilities.register(GemAbility.COPTER_ATTACK, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) { return toggle(player); }
            // Only action 3 fires the gun; other action codes are ignored.
            @Override public void action(ServerPlayer player, int action) { if (action == 3) fire(player); }
            @Override public int state(ServerPlayer player) {
                ThanoscopterEntity c = piloted(player);
                return c != null && c.attackMode() ? 1 : 0;
            }
        });
        ServerAbilities.register(GemAbility.COPTER_MISSILES, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) { return missiles(player); }
        });
        ServerAbilities.register(GemAbility.COPTER_BABY, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) { return baby(player); }
            @Override public int state(ServerPlayer player) { return baby(player.getUUID()) != null ? 1 : 0; }
        });
    }

    // --- pilot query -------------------------------------------------------

    /** The copter the player is piloting, or null. */
    public static ThanoscopterEntity piloted(Player player) {
        return player != null && player.getVehicle() instanceof ThanoscopterEntity c
                && c.getControllingPassenger() == player ? c : null;
    }

    /** True while the player is piloting in attack mode. */
    public static boolean attacking(Player player) {
        ThanoscopterEntity c = piloted(player);
        return c != null && c.attackMode();
    }

    private static final Map<UUID, BabyTitanEntity> BABIES = new ConcurrentHashMap<>();
    private static final Map<UUID, Barrage> BARRAGES = new ConcurrentHashMap<>();

    // --- the onboard gun ---------------------------------------------------

    static final double RANGE = 96.0;
    static final double BOLT_SPEED = 3.6;
    static final float BOLT_DAMAGE = 2.5f;
    static final double MISSILE_RANGE = 48.0;
    static final int BARRAGE = 10;      // rockets per volley
    static final int BARRAGE_GAP = 2;   // ticks between launches
    static final int BABY_LIFE = 1200;  // ticks the Baby Titan lasts
    private static final Map<UUID, Long> LAST_SHOT = new ConcurrentHashMap<>();

    /** World position of a point on the airframe, given as model-pixel offsets (sideways, down, along the body). */
    static Vec3 at(ThanoscopterEntity c, double fromBack, double height, double right) {
        float yaw = c.getYRot() * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);     // nose direction
        double tx = Mth.cos(yaw), tz = Mth.sin(yaw);       // sideways
        // Offsets are in model pixels (16 per block). Model y grows downward, so a height of 16.5
        // puts the point at 1.501 - 1.03 ≈ 0.47 blocks above the entity origin.
        double up = 1.501 - height / 16.0;                 // model y runs downward
        return new Vec3(c.getX() + tx * fromBack / 16.0 - fx * right / 16.0, c.getY() + up,
                c.getZ() + tz * fromBack / 16.0 - fz * right / 16.0);
    }

    /** Tip of gun barrel {@code which}. */
    static Vec3 muzzle(ThanoscopterEntity c, int which) {
        // Barrel 0 and barrel 1 mirror each other across the body; only the sign of the first
        // offset changes.
        return at(c, which == 0 ? 17.5 : -17.5, 16.5, -16.5);
    }

    /** Tip of the missile pod on side {@code which}. */
    static Vec3 pod(ThanoscopterEntity c, int which) {
        return at(c, which == 0 ? 14.0 : -14.0, 18.0, -9.5);
    }

    private static boolean missiles(ServerPlayer player) {
        ThanoscopterEntity c = piloted(player);
        if (c == null || !c.armed()) {
            tell(player, "message.melmelix.copter_attack.need_attack", ChatFormatting.RED);
            return false;
        }
        // lock onto the strongest nearby threat, by current health
        LivingEntity target = strongest(player, c.position(), MISSILE_RANGE);
        ServerLevel level = player.serverLevel();
        // The target is stored by entity id, with -1 for none, and looked up again each launch, so
        // a target that dies or unloads mid-volley sends the remaining rockets at the crosshair
        // instead. A new press replaces any barrage still in flight and restarts the count.
        BARRAGES.put(player.getUUID(), new Barrage(target == null ? -1 : target.getId(),
                level.getGameTime()));
        level.playSound(null, c.getX(), c.getY(), c.getZ(), SoundEvents.DISPENSER_LAUNCH, SoundSource.PLAYERS,
                1f, 0.7f);
        if (target != null)
            tell(player, "message.melmelix.copter_missiles.locked", ChatFormatting.GOLD,
                    target.getDisplayName());
        else
            tell(player, "message.melmelix.copter_missiles.aimed", ChatFormatting.GOLD);
        return true;
    }

    private static boolean toggle(ServerPlayer player) {
        ThanoscopterEntity c = piloted(player);
        if (c == null)
            return false;
        boolean on = !c.attackMode();
        c.setAttack(on);
        c.level().playSound(null, c.getX(), c.getY() + 1, c.getZ(),
                on ? SoundEvents.PISTON_EXTEND : SoundEvents.PISTON_CONTRACT, SoundSource.PLAYERS, 0.9f, 0.6f);
        c.level().playSound(null, c.getX(), c.getY() + 1, c.getZ(), SoundEvents.IRON_DOOR_OPEN,
                SoundSource.PLAYERS, 0.7f, on ? 0.7f : 0.55f);
        tell(player, on ? "message.melmelix.copter_attack.on" : "message.melmelix.copter_attack.off",
                on ? ChatFormatting.GOLD : ChatFormatting.YELLOW);
        return true;
    }

    private static void fire(ServerPlayer player) {
        ThanoscopterEntity c = piloted(player);
        if (c == null || !c.armed())
            return;
        ServerLevel level = player.serverLevel();
        // at most one shot per player per tick
        long now = level.getGameTime();
        // A single game time per player gates firing, so repeated fire actions within one tick
        // produce only one bolt.
        Long last = LAST_SHOT.get(player.getUUID());
        if (last != null && last == now)
            return;
        LAST_SHOT.put(player.getUUID(), now);
        // fired() supplies the barrel index (0 or 1) passed to muzzle, so the gun side comes from
        // the copter's state.
        int side = c.fired();
        Vec3 muzzle = muzzle(c, side);
        Vec3 aim = aimPoint(player, c);
        Vec3 dir = aim.subtract(muzzle);
        // lengthSqr < 16 means the aim point is within 4 blocks of the muzzle. Aiming from there
        // would send the bolt sideways or backwards, so the pilot's look direction is used
        // instead.
        if (dir.lengthSqr() < 16)
            dir = player.getLookAngle(); // aim point too close to the muzzle: follow the look direction
        dir = dir.normalize();
        // small random spread
        dir = dir.add(level.random.triangle(0, 0.012), level.random.triangle(0, 0.012), level.random.triangle(0, 0.012))
                .normalize();
        // random saturated colour
        int colour = Mth.hsvToRgb(level.random.nextFloat(), 0.75f + level.random.nextFloat() * 0.25f, 1f);
        CosmicBoltEntity bolt = CosmicBoltEntity.create(level, player, muzzle, dir.scale(BOLT_SPEED), colour,
                BOLT_DAMAGE, now % 3 == 0);
        level.addFreshEntity(bolt);
        // the shot sound alternates between a rocket blast and a chime by tick
        if (now % 2 == 0)
            level.playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.FIREWORK_ROCKET_BLAST,
                    SoundSource.PLAYERS, 0.5f, 1.7f + level.random.nextFloat() * 0.3f);
        else
            level.playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 0.6f, 1.6f + level.random.nextFloat() * 0.4f);
    }

    /** Ray along the pilot's look to the first non-ally entity, else the first block, else the far point. */
    static Vec3 aimPoint(ServerPlayer player, ThanoscopterEntity copter) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(RANGE));
        HitResult block = player.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // The entity search is limited to the segment ending at the first block hit, so entities
        // behind a wall are never picked.
        if (block.getType() != HitResult.Type.MISS)
            end = block.getLocation();
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player.level(), player, eye, end,
                new AABB(eye, end).inflate(1), e -> e != copter && e.isPickable() && !e.isSpectator()
                        && !ally(player, e));
        return hit != null ? hit.getLocation() : end;
    }

    // --- missile barrage ---------------------------------------------------

    private static final class Barrage {
        final int target;
        int fired;
        long next;

        Barrage(int target, long next) {
            this.target = target;
            this.next = next;
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (BARRAGES.isEmpty())
            return;
        for (var en : BARRAGES.entrySet()) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(en.getKey());
            ThanoscopterEntity c = player == null ? null : piloted(player);
            Barrage b = en.getValue();
            // A barrage ends when the pilot is offline or no longer piloting, the copter is
            // disarmed, or all BARRAGE rockets are out. The two-argument remove drops only this
            // Barrage, so a newer one stored by another press during the loop is kept.
            if (c == null || !c.armed() || b.fired >= BARRAGE) {
                BARRAGES.remove(en.getKey(), b);
                continue;
            }
            ServerLevel level = player.serverLevel();
            if (level.getGameTime() < b.next)
                continue;
            // The next launch is due BARRAGE_GAP ticks later, so ten rockets take about 20 ticks
            // from the first launch.
            b.next = level.getGameTime() + BARRAGE_GAP;
            Entity t = b.target < 0 ? null : level.getEntity(b.target);
            LivingEntity target = t instanceof LivingEntity l && l.isAlive() ? l : null;
            // fired is bumped before launch, so i runs 0..BARRAGE-1. Even i use pod 0 and odd i
            // use pod 1; i / 2 counts pairs, so for i = 4 and 5 (pair 2) the vertical offset is
            // +0.15 and the sideways push is 0.55.
            int i = b.fired++;
            int side = i % 2;
            float yaw = c.getYRot() * Mth.DEG_TO_RAD;
            Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));      // nose direction
            Vec3 left = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
            // alternate pods, staggered vertically
            Vec3 from = pod(c, side).add(0, (i / 2) % 2 == 0 ? 0.15 : -0.15, 0);
            // launch outward to the pod's side, forward and slightly down
            Vec3 v = forward.scale(0.45).add(left.scale((side == 0 ? 1 : -1) * (0.45 + 0.05 * (i / 2))))
                    .add(0, -0.10 + 0.04 * ((i / 2) % 3), 0);
            // no target: aim at the crosshair point
            Vec3 aim = target != null ? null : aimPoint(player, c);
            level.addFreshEntity(CopterMissileEntity.create(level, player, from, v, target, aim, 2));
            level.playSound(null, from.x, from.y, from.z, SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS,
                    0.9f, 0.7f + level.random.nextFloat() * 0.3f);
        }
    }

    /** Releases a Baby Titan from the copter; only one per owner at a time. */
    private static boolean baby(ServerPlayer player) {
        ThanoscopterEntity c = piloted(player);
        if (c == null || !c.armed()) {
            tell(player, "message.melmelix.copter_attack.need_attack", ChatFormatting.RED);
            return false;
        }
        if (baby(player.getUUID()) != null) {
            tell(player, "message.melmelix.copter_baby.already", ChatFormatting.YELLOW);
            return false;
        }
        ServerLevel level = player.serverLevel();
        BabyTitanEntity baby = new BabyTitanEntity(ModEntities.BABY_TITAN.get(), level);
        // drop it from the copter, moving forward and down
        Vec3 from = at(c, 0, 26, -4);
        float yaw = c.getYRot() * Mth.DEG_TO_RAD;
        baby.moveTo(from.x, from.y - 0.6, from.z, c.getYRot(), 0);
        baby.launch(player, new Vec3(-Mth.sin(yaw) * 0.55, -0.7, Mth.cos(yaw) * 0.55), BABY_LIFE);
        // The baby is stored only after the level accepts it; a rejected spawn leaves no stale
        // entry blocking the next release.
        if (!level.addFreshEntity(baby))
            return false;
        BABIES.put(player.getUUID(), baby);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1f, 0.8f);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.GOAT_SCREAMING_LONG_JUMP,
                SoundSource.PLAYERS, 0.8f, 1.6f);
        tell(player, "message.melmelix.copter_baby.released", ChatFormatting.LIGHT_PURPLE);
        return true;
    }

    /** The owner's live Baby Titan, or null; entries whose entity was removed are dropped. */
    static BabyTitanEntity baby(UUID owner) {
        BabyTitanEntity b = BABIES.get(owner);
        // Removed entities are purged lazily here, so a map entry alone does not mean a live baby.
        if (b != null && b.isRemoved()) {
            BABIES.remove(owner, b);
            return null;
        }
        return b;
    }

    static void babyGone(UUID owner, BabyTitanEntity baby) {
        // Removes only when the stored entity is this one, so an older baby's removal cannot clear
        // a newer baby's entry.
        BABIES.remove(owner, baby);
    }

    /** An owner's copter is gone: the baby vanishes with it, and the shot gate and barrage are dropped. */
    static void copterGone(MinecraftServer server, UUID owner) {
        // The unconditional remove here takes whatever baby is stored, unlike babyGone.
        BabyTitanEntity b = BABIES.remove(owner);
        if (b != null && !b.isRemoved())
            b.poof();
        LAST_SHOT.remove(owner);
        BARRAGES.remove(owner);
    }

    // --- friendly fire policy ----------------------------------------------

    /** Whether {@code e} must be spared by the owner's copter weapons: the owner, their vehicle and
     *  passengers, their Baby Titan, copter, echoes and pets, allies, and anything spared by power blasts. */
    public static boolean ally(Player owner, Entity e) {
        // The owner, whatever they ride, and whatever rides them count as allies before any type
        // checks.
        if (e == null || e == owner || e.getVehicle() == owner || owner.getVehicle() == e)
            return true;
        if (e instanceof BabyTitanEntity b)
            return owner.getUUID().equals(b.ownerId());
        if (e instanceof ThanoscopterEntity c)
            return owner.getUUID().equals(c.owner());
        if (BoundEchoes.isEcho(e)) {
            ServerPlayer o = BoundEchoes.ownerOf(e);
            // An echo whose owner cannot be resolved is treated as an ally.
            return o == null || o == owner;
        }
        if (e instanceof OwnableEntity pet && owner.getUUID().equals(pet.getOwnerUUID()))
            return true;
        return owner.isAlliedTo(e) || PowerBlast.spared(e, owner);
    }

    /** True when {@code owner} has been fighting {@code e} recently: either side. */
    static boolean fighting(LivingEntity owner, Entity e) {
        // Both directions use a 200-tick (10 s) window measured against the owner's tickCount.
        return owner.getLastHurtByMob() == e && owner.tickCount - owner.getLastHurtByMobTimestamp() < 200
                || owner.getLastHurtMob() == e && owner.tickCount - owner.getLastHurtMobTimestamp() < 200;
    }

    /** Something worth shooting for {@code owner}: monsters, mobs targeting the owner, and anything the
     *  owner has been fighting recently. Players only count while fighting the owner and not in creative. */
    static boolean hostile(ServerPlayer owner, LivingEntity e) {
        // Ally filtering comes first, so an ally's pet or the owner's own echo is never hostile
        // even if it is a Monster or fighting the owner.
        if (!e.isAlive() || e.isSpectator() || e instanceof ArmorStand || !e.isAttackable() || ally(owner, e))
            return false;
        if (e instanceof Player p)
            return !p.isCreative() && fighting(owner, p);
        // Monsters are always hostile; other mobs only while targeting or fighting the owner.
        return e instanceof Enemy
                || e instanceof Mob m && m.getTarget() == owner
                || fighting(owner, e);
    }

    /** Damage scaled by the owner's power-up and stone offense multipliers. */
    static float scaled(Player owner, float base) {
        if (owner == null)
            return base;
        return base * PowerUp.damageScale(owner) * Stones.offenseScale(owner);
    }

    /** Whether copter weapons may break blocks in a level: the world rule and the boss-fight griefing rule. */
    static boolean destructive(ServerLevel level) {
        return ModRules.destructive(level) && BossGriefing.allowed(level);
    }

    /** Strongest (by health) living hostile within {@code range} of {@code at}, or null. */
    static LivingEntity strongest(ServerPlayer owner, Vec3 at, double range) {
        LivingEntity best = null;
        // Starting at 0 means an entity must have positive health to be chosen; with equal health
        // the first found wins.
        float most = 0;
        AABB box = new AABB(at, at).inflate(range);
        for (LivingEntity e : owner.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && hostile(owner, e) && e.distanceToSqr(at) <= range * range)) {
            if (e.getHealth() > most) {
                most = e.getHealth();
                best = e;
            }
        }
        return best;
    }

    private static void tell(ServerPlayer player, String key, ChatFormatting colour, Object... args) {
        // true shows the message on the action bar rather than in chat.
        player.displayClientMessage(Component.translatable(key, args).withStyle(colour), true);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // All per-player state is static, so it is cleared on shutdown to keep entities and
        // entries from carrying into the next server started in the same JVM.
        LAST_SHOT.clear();
        BARRAGES.clear();
        BABIES.clear();
    }
}
