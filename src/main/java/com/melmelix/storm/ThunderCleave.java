package com.melmelix.storm;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.registry.ModSounds;
import com.melmelix.storm.charge.BreakerMoves;
import com.melmelix.storm.charge.ChargeFxPayload;
import com.melmelix.storm.charge.StormCharge;
import com.melmelix.storm.charge.Terrain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Stormbreaker's cleave: after a short wind-up the hammer strikes and a wall of lightning
 *  travels forward along the ground, hurting, igniting and knocking back everything it covers
 *  once each, and tearing up terrain along its path. */
@EventBusSubscriber(modid = "melmelix")
public final class ThunderCleave {

    /**
     * WIND_UP is counted in server ticks; SPEED times the tick count gives distance, so LENGTH 44
     * at 1.8 per tick takes 25 steps (45 blocks travelled).
     */
    public static final int WIND_UP = 8;                  // ticks of wind-up before it fires (~0.4 s)
    public static final double LENGTH = 44.0;             // how far the wall travels before it dies
    public static final double SPEED = 1.8;               // blocks per tick it advances
    public static final double HALF_WIDTH = 6.0;          // the wall's reach off its own line
    public static final double HEIGHT = 7.0;              // how high above the ground the wall hits
    /** Half width of the strip of terrain swept along the wall's path. */
    public static final double RIP_HALF_WIDTH = 2.5;
    public static final int RIP_BUDGET = 60;              // budget passed to the terrain sweep per step
    public static final double START = 1.0;               // blocks out in front where the wall rises
    public static final float BASE = 14.0F;               // base damage before scaling
    /**
     * One moving wall. hit holds entity ids so each entity is struck at most once for the whole
     * wall's life.
     */
    private static final class Wall {
        final ServerLevel level; final UUID owner; final Vec3 dir; final float damage;
        Vec3 pos; double travelled; final Set<Integer> hit = new HashSet<>();
        Wall(ServerLevel level, UUID owner, Vec3 pos, Vec3 dir, float damage) {
            this.level = level; this.owner = owner; this.pos = pos; this.dir = dir; this.damage = damage;
        }
    }

    /**
     * Keyed by player UUID, so a player can wind up only one cleave at a time; the value is ticks
     * wound up so far.
     */
    private static final Map<UUID, Integer> WINDING = new HashMap<>();
    private static final List<Wall> WALLS = new ArrayList<>();

    private ThunderCleave() {}

    public static void register() {
        ServerAbilities.register(GemAbility.THUNDER_CLEAVE, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) {
                // A second press during wind-up is refused, and state reports 1 until the wind-up
                // ends.
                if (WINDING.containsKey(player.getUUID())) return false;
                if (!StormArts.holds(player, Weapon.STORMBREAKER)) return false;
                WINDING.put(player.getUUID(), 0);
                StormCharge.broadcastPose(player, 7); // cleave wind-up pose
                // Slowed while winding up.
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, WIND_UP + 2, 3, false, false, true));
                ServerLevel level = player.serverLevel();
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        ModSounds.LIGHTNING_CRACKLE.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.6F, 1.6F);
                return true;
            }
            @Override public int state(ServerPlayer player) { return WINDING.containsKey(player.getUUID()) ? 1 : 0; }
        });
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (WINDING.isEmpty() && WALLS.isEmpty()) return;

        Iterator<Map.Entry<UUID, Integer>> it = WINDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> e = it.next();
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(e.getKey());
            // Death, leaving, or dropping the hammer cancels the wind-up and resets the pose; a
            // player who is gone gets no pose reset.
            if (p == null || !p.isAlive() || !StormArts.holds(p, Weapon.STORMBREAKER)) { // wind-up cancelled
                it.remove();
                if (p != null) StormCharge.broadcastPose(p, 0);
                continue;
            }
            int t = e.getValue() + 1;
            e.setValue(t);
            ServerLevel level = p.serverLevel();

            // Sparks at the hammer head, raised over the main-arm shoulder.
            float yaw = p.yBodyRot * Mth.DEG_TO_RAD;
            double side = p.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
            Vec3 head = p.position().add(-Mth.cos(yaw) * side * 1.1 + Mth.sin(yaw) * 0.5,
                    p.getBbHeight() * 0.95, -Mth.sin(yaw) * side * 1.1 - Mth.cos(yaw) * 0.5);
            // Spark count grows with the tick: 4 on the first tick, 11 on the eighth.
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, head.x, head.y, head.z, 3 + t, 0.3, 0.3, 0.3, 0.15);

            // With WIND_UP 8 the blow fires on the eighth tick after the press.
            if (t >= WIND_UP) {
                it.remove();
                fire(p);
            }
        }

        // Walls fired this tick are ticked in the same pass, so a new wall takes its first step at
        // once.
        tickWalls(event.getServer());
    }

    /** The blow lands: a strike at the player's feet and a wall sent out forward. */
    private static void fire(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Vec3 dir = facing(p);
        p.swing(StormArts.is(p.getMainHandItem(), Weapon.STORMBREAKER) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
        // A true return means the hook dealt with the cleave, and no wall is sent.
        if (BreakerMoves.onCleave.cleave(p, dir, BASE * StormArts.scale(p, Weapon.STORMBREAKER))) return;
        Vec3 start = p.position().add(dir.scale(START));
        Vec3 ground = StormArts.ground(level, start, 1, 4);
        // Without ground near the start point the wall starts at the player's own height.
        Vec3 from = ground != null ? ground : new Vec3(start.x, p.getY(), start.z);
        Wall w = new Wall(level, p.getUUID(), from, dir, BASE * StormArts.scale(p, Weapon.STORMBREAKER));
        WALLS.add(w);
        strike(p, w, p.position(), from); // covers the gap between the player and the wall's start
        wallFx(level, from, dir);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.PLAYERS, 2.4F, 0.8F);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.PLAYERS, 2.0F, 0.9F);
        ScreenFx.shake(p, 10, 0.6F);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    // Sends the directional wall effect to players nearby.
    private static void wallFx(ServerLevel level, Vec3 at, Vec3 dir) {
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 128,
                new ChargeFxPayload(41, -1,
                        at.x, at.y, at.z, 12F, ChargeFxPayload.packDir(dir.x, dir.z),
                        Math.round(70F), 0));
    }

    /**
     * Horizontal unit vector from yaw only; pitch is ignored, so the wall always runs flat.
     */
    static Vec3 facing(ServerPlayer p) {
        float yaw = p.getYRot() * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
    }

    private static void tickWalls(MinecraftServer server) {
        Iterator<Wall> it = WALLS.iterator();
        while (it.hasNext()) {
            Wall w = it.next();
            ServerPlayer owner = server.getPlayerList().getPlayer(w.owner);
            // A wall dies once its owner has logged out or changed dimension.
            if (owner == null || owner.serverLevel() != w.level) { it.remove(); continue; }

            Vec3 ahead = w.pos.add(w.dir.scale(SPEED));
            // Follow the ground up or down; no ground, or a rise of more than 2.5 blocks, stops the wall.
            Vec3 next = StormArts.ground(w.level, ahead, 3, 6);
            // Only a rise is capped; a drop is allowed as far as the ground search reaches.
            if (next == null || next.y > w.pos.y + 2.5) {
                w.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, ahead.x, w.pos.y + 1.0, ahead.z,
                        30, 0.6, 0.8, 0.6, 0.3); // the wall breaks up
                it.remove();
                continue;
            }
            strike(owner, w, w.pos, next);
            // Tear up terrain along the path, from the old point to the new one.
            Terrain.sweep(w.level, owner, w.pos, next, RIP_HALF_WIDTH, 1, 3, RIP_BUDGET);
            w.pos = next;
            w.travelled += SPEED;
            wallFx(w.level, next, w.dir);
            w.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, next.x, next.y + 1.2, next.z,
                    6, 3.0, 0.8, 3.0, 0.2);
            // Truncated distance runs 1, 3, 5, 7… in steps of 1.8, so the crackle plays on about
            // one step in three (travelled 3.6 → 3, 9.0 → 9).
            if ((int) w.travelled % 3 == 0)
                w.level.playSound(null, next.x, next.y, next.z, ModSounds.LIGHTNING_CRACKLE.get(),
                        SoundSource.PLAYERS, 0.9F, 1.1F);

            if (w.travelled >= LENGTH) it.remove();
        }
    }

    /** Hits everyone the wall covers between {@code from} and {@code to}, once per wall;
     *  spared entities are skipped. */
    private static void strike(ServerPlayer owner, Wall w, Vec3 from, Vec3 to) {
        // Horizontal unit vector at right angles to the direction of travel, used to measure the
        // distance across the wall.
        Vec3 side = new Vec3(-w.dir.z, 0, w.dir.x);
        // Box reaches HALF_WIDTH + 0.5 to either side, HEIGHT up and one block down; the exact
        // test below trims it.
        AABB box = new AABB(from, to).inflate(HALF_WIDTH + 0.5, 0, HALF_WIDTH + 0.5).expandTowards(0, HEIGHT, 0).expandTowards(0, -1, 0);
        for (LivingEntity e : StormArts.living(w.level, box)) {
            if (w.hit.contains(e.getId()) || StormArts.spared(owner, e)) continue;
            Vec3 rel = e.position().subtract(from);
            double across = Math.abs(rel.dot(side));
            double along = rel.dot(w.dir);
            // Only a short band along the wall counts, from 0.6 behind the step's start to 2.4
            // ahead, just over one 1.8 step.
            if (across > HALF_WIDTH + e.getBbWidth() * 0.5 || along < -0.6 || along > 2.4) continue;
            w.hit.add(e.getId());
            // Hurt cooldown is cleared so a recent hit does not absorb the wall's damage.
            e.invulnerableTime = 0;
            // At across 3 (half width) f is 0.8; at 6 or more it is 0.6.
            float f = (float) (1.0 - 0.4 * Math.min(1.0, across / HALF_WIDTH)); // full in the middle, 60% at the edge
            // Fire and knockback follow only when the hurt lands.
            if (Electric.hurt(e, StormArts.lightning(owner), w.damage * f)) {
                e.igniteForSeconds(3.0F);
                StormArts.knock(e, w.dir, 1.4, 0.6);
            }
            w.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                    10, 0.3, 0.4, 0.3, 0.3);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Walls already sent out are removed in tickWalls once the owner is gone.
        WINDING.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        WINDING.clear();
        WALLS.clear();
    }
}
