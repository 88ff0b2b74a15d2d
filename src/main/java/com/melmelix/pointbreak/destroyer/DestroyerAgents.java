package com.melmelix.pointbreak.destroyer;

import com.melmelix.hydra.BulletEntity;
import com.melmelix.registry.ModEntities;
import com.melmelix.shield.ShieldAgentEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The squad of Shield Agents spawned at the gate, each fighting the Destroyer
 * on his own. A downed agent can be rescued by a player holding shift beside
 * him; he then walks back to the gate and leaves.
 */
final class DestroyerAgents {

    /** Tag of this encounter's defenders. */
    static final String TAG = "melmelix_destroyer_defender";
    /** Tag of a downed defender. */
    static final String DOWN_TAG = "melmelix_destroyer_downed";

    static final int SQUAD = 5;
    static final int TEST_SQUAD = 3;
    /** Ticks of unbroken shift-hold to rescue a downed agent. */
    static final int DRAG = 30;
    private static final Vector3f RED = new Vector3f(1.0f, 0.25f, 0.2f);

    private final DestroyerFight.Run run;

    /** UUIDs of the spawned defenders. */
    final Set<UUID> defenders = new LinkedHashSet<>();
    /** UUID → the run tick he was downed. Entry = down, however briefly. */
    final Map<UUID, Integer> downed = new HashMap<>();
    /** UUID → the run tick a rescued agent started walking back to the gate. */
    private final Map<UUID, Integer> leaving = new HashMap<>();
    private final Map<UUID, Integer> nextShot = new HashMap<>();
    private final Map<UUID, Integer> drag = new HashMap<>();
    private final Set<UUID> toldDowned = new HashSet<>();

    DestroyerAgents(DestroyerFight.Run run) {
        this.run = run;
    }

    void spawnSquad(Vec3 gate) {
        ServerLevel level = run.level;
        int n = run.test ? TEST_SQUAD : SQUAD;
        for (int i = 0; i < n; i++) {
            ShieldAgentEntity a = new ShieldAgentEntity(ModEntities.SHIELD_AGENT.get(), level);
            // A row beside the gate, every other agent set back a little.
            Vec3 at = DestroyerEntity.ground(level, gate.add((i - (n - 1) * 0.5) * 2.2, 2.0, (i % 2) * 1.5));
            a.moveTo(at.x, at.y, at.z, 180f, 0f);
            a.addTag(TAG);
            a.setPersistenceRequired(); // no despawning during the fight
            level.addFreshEntity(a);
            defenders.add(a.getUUID());
            nextShot.put(a.getUUID(), run.t + 40 + i * 9);
        }
    }

    void tick() {
        ServerLevel level = run.level;
        DestroyerEntity boss = run.boss;

        for (UUID id : List.copyOf(defenders)) {
            Entity e = level.getEntity(id);
            // A defender that has unloaded, died or been discarded is dropped from the squad for
            // good; nothing re-adds him.
            if (!(e instanceof ShieldAgentEntity a) || !a.isAlive()) {
                defenders.remove(id);
                continue;
            }
            if (downed.containsKey(id)) {
                continue; // lying down: does nothing until restored
            }
            Integer left = leaving.get(id);
            if (left != null) {
                // A rescued agent walking back to the gate: gone on arrival or after 300 ticks.
                if (run.t - left > 300 || a.position().distanceToSqr(run.gate()) < 9.0) {
                    a.discard();
                    defenders.remove(id);
                }
                continue;
            }
            // With no live boss, or while the run holds the boss, agents stand still rather than
            // keep the last path.
            if (boss == null || !boss.isAlive() || run.holdBoss()) {
                a.getNavigation().stop();
                continue;
            }

            a.getLookControl().setLookAt(boss, 30f, 30f);
            // Ring the boss at 13-19 blocks; stagger so the ring doesn't march as one.
            if ((run.t + id.hashCode()) % 30 == 0) {
                Vec3 from = boss.position();
                Vec3 off = a.position().subtract(from).multiply(1, 0, 1);
                // Under 1 block from the boss there is no stable direction, so +X is used to avoid
                // normalizing near zero.
                off = off.lengthSqr() < 1.0 ? new Vec3(1, 0, 0) : off.normalize();
                // Up to ±0.7 radians of swing around the agent's current bearing, so agents drift
                // around the ring instead of only in and out.
                double ang = (level.random.nextDouble() - 0.5) * 1.4;
                Vec3 want = from.add(off.yRot((float) ang).scale(13 + level.random.nextDouble() * 6));
                // Targets within 6 blocks of the arena edge, or outside it, are dropped; the agent
                // keeps his old path.
                if (run.inside(want, 6.0)) {
                    a.getNavigation().moveTo(want.x, want.y, want.z, 1.15);
                }
            }
            // Fire at the boss's body when in range and in sight.
            int shot = nextShot.getOrDefault(id, 0);
            if (run.t >= shot && a.distanceTo(boss) < 34.0 && a.hasLineOfSight(boss)) {
                // The next shot comes 26 to 55 ticks later; it is only rescheduled when a shot is
                // actually fired.
                nextShot.put(id, run.t + 26 + level.random.nextInt(30));
                Vec3 muzzle = a.getEyePosition().add(a.getLookAngle().scale(0.9)).subtract(0, 0.25, 0);
                BulletEntity.fire(a, muzzle,
                        boss.position().add(0, 2.5 + level.random.nextDouble() * 2.0, 0),
                        1, 1.0f, 2.6, 2.0);
            }
        }

        // Downed agents stay on the ground: the sleeping pose is reapplied until they stand.
        for (UUID id : List.copyOf(downed.keySet())) {
            Entity e = level.getEntity(id);
            if (e instanceof ShieldAgentEntity a && a.isAlive()) {
                a.getNavigation().stop();
                if (!a.hasPose(Pose.SLEEPING)) {
                    a.setPose(Pose.SLEEPING);
                }
                if (run.t % 10 == 0) {
                    level.sendParticles(new DustParticleOptions(RED, 1.2f),
                            a.getX(), a.getY() + 1.1, a.getZ(), 2, 0.15, 0.1, 0.15, 0.0);
                }
            } else {
                // Gone or dead: no longer counted as downed.
                downed.remove(id);
            }
        }

        // Carrying: hold shift near a downed agent for DRAG ticks of unbroken
        // crouch to rescue him. Stepping away snaps the hold, and a half-drag
        // does not stick.
        if (!downed.isEmpty()) {
            dragging(level);
        } else {
            // With no one downed, partial holds are reset so a later downing starts every player
            // at zero.
            drag.clear();
        }
    }

    private void dragging(ServerLevel level) {
        for (ServerPlayer p : run.players(run.story)) {
            ShieldAgentEntity near = null;
            // Only one agent per player is considered, the first in the map's iteration order
            // within range.
            if (p.isShiftKeyDown() && p.isAlive() && p.level() == level) {
                for (UUID id : downed.keySet()) {
                    if (level.getEntity(id) instanceof ShieldAgentEntity a
                            && a.distanceToSqr(p) < 2.6 * 2.6) { // within 2.6 blocks
                        near = a;
                        break;
                    }
                }
            }
            if (near == null) {
                // A hold broken for even one tick loses all progress; the empty actionbar message
                // is sent only when there was a bar to wipe.
                if (drag.remove(p.getUUID()) != null) {
                    p.displayClientMessage(Component.empty(), true); // wipe our bar only
                }
                continue;
            }
            int k = drag.getOrDefault(p.getUUID(), 0) + 1;
            drag.put(p.getUUID(), k);
            StringBuilder bar = new StringBuilder();
            // Filled segments are k*10/DRAG with integer division: at DRAG 30, k=15 fills 5 of 10.
            for (int i = 0; i < 10; i++) bar.append(i < k * 10 / DRAG ? '|' : '.');
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.destroyer.dragging", bar.toString()
            ).withStyle(ChatFormatting.AQUA), true); // actionbar progress bar
            // Progress is cleared before rescue so the next downed agent near this player starts
            // from zero.
            if (k >= DRAG) {
                drag.remove(p.getUUID());
                rescue(near, p);
            }
        }
    }

    private void rescue(ShieldAgentEntity a, ServerPlayer by) {
        // Removal comes first so the downed-pose loop in tick does not lay him down again.
        downed.remove(a.getUUID());
        standUp(a);
        a.setHealth(a.getMaxHealth());
        ServerLevel level = run.level;
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, a.getX(), a.getY() + 1.0, a.getZ(),
                8, 0.4, 0.5, 0.4, 0.0);
        level.playSound(null, a.getX(), a.getY(), a.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5f, 1.6f);
        // An agent downed but not in defenders is stood up and healed but not sent away or tracked
        // as leaving.
        if (defenders.contains(a.getUUID())) {
            // Back to the gate: walk off, then discard.
            leaving.put(a.getUUID(), run.t);
            Vec3 g = run.gate();
            a.getNavigation().moveTo(g.x, g.y, g.z, 1.3);
        }
        int line = level.random.nextInt(4); // agent_thanks0..3
        by.sendSystemMessage(Component.translatable("message.melmelix.destroyer.agent_thanks" + line)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        run.rescued(by);
    }

    static boolean isAgent(Entity e) {
        return e instanceof ShieldAgentEntity;
    }

    /** Knock a defender flat: throw, half health, downed tag. Each unworthy player is told once. */
    void down(ShieldAgentEntity a, Vec3 from) {
        // A second hit on a downed agent does nothing, so health is halved and players are told at
        // most once per downing.
        if (downed.containsKey(a.getUUID())) return;
        downed.put(a.getUUID(), run.t);
        Vec3 push = a.position().subtract(from).multiply(1, 0, 1);
        // If the hit comes from his own spot the push is only vertical instead of normalizing a
        // zero vector.
        push = push.lengthSqr() < 1.0E-4 ? Vec3.ZERO : push.normalize();
        a.push(push.x * 0.8, 0.35, push.z * 0.8);
        a.hurtMarked = true; // sync the knockback to clients
        // Halving never drops below 1 health, so being downed never kills.
        a.setHealth(Math.max(1.0f, a.getHealth() * 0.5f));
        a.setNoAi(true);
        a.setPose(Pose.SLEEPING);
        a.setTarget(null);
        a.addTag(DOWN_TAG);
        run.level.playSound(null, a.getX(), a.getY(), a.getZ(),
                SoundEvents.PLAYER_HURT, SoundSource.NEUTRAL, 1.0f, 0.8f);
        for (ServerPlayer p : run.players(run.story)) {
            // toldDowned lasts the life of this object, so each unworthy player gets the message
            // once per run, however many agents fall.
            if (!run.worthy.contains(p.getUUID()) && toldDowned.add(p.getUUID())) {
                p.sendSystemMessage(Component.translatable("message.melmelix.destroyer.agent_down")
                        .withStyle(ChatFormatting.YELLOW));
            }
        }
    }

    /**
     * Static so callers without the squad object can revive an agent; it does not touch the downed
     * map.
     */
    static void standUp(ShieldAgentEntity a) {
        a.removeTag(DOWN_TAG);
        a.setNoAi(false);
        a.setPose(Pose.STANDING);
    }

    boolean isDowned(Entity e) {
        return downed.containsKey(e.getUUID());
    }

    /** A random standing, non-leaving agent near the boss inside the arena, or null. */
    LivingEntity pick(DestroyerEntity boss) {
        // Targets must be standing, not heading home, and at least 2 blocks inside the arena.
        List<ShieldAgentEntity> all = new ArrayList<>();
        for (ShieldAgentEntity a : run.level.getEntitiesOfClass(ShieldAgentEntity.class,
                new AABB(boss.blockPosition()).inflate(28, 8, 28),
                a -> a.isAlive() && !downed.containsKey(a.getUUID())
                        && !leaving.containsKey(a.getUUID())
                        && run.inside(a.position(), 2))) {
            all.add(a);
        }
        return all.isEmpty() ? null : all.get(run.level.random.nextInt(all.size()));
    }

    /** Stand up every downed agent and remove all defenders. */
    void end() {
        ServerLevel level = run.level;
        // Downed agents are stood up before discard, so a survivor outside defenders is left
        // standing, not flat.
        for (UUID id : downed.keySet()) {
            if (level.getEntity(id) instanceof ShieldAgentEntity a) standUp(a);
        }
        downed.clear();
        for (UUID id : defenders) {
            Entity e = level.getEntity(id);
            if (e != null) {
                level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 1.0, e.getZ(),
                        6, 0.3, 0.5, 0.3, 0.02);
                e.discard();
            }
        }
        defenders.clear();
    }
}
