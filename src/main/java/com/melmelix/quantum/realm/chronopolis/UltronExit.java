/*
 * Runs the guardian's scripted exit one tick at a time, with tick() driven by the guardian's own
 * action tick counter. At T_GRIP the players then in the arena become its victims and are pinned
 * at a lifted spot stored in HELD. grip() enforces that spot every tick, and the event handlers
 * read HELD to cancel attacks, item and block use, and incoming damage. Once the action switches
 * to leaving, leave() grows the guardian over LEAVE_TICKS, then finish() strands the victims plus
 * any device carriers in the arena, releases them and removes the guardian. A separate server-tick
 * handler pulls item entities listed in FLYING into the guardian's hand, and all three static maps
 * are cleared when the server stops.
 */
package com.melmelix.quantum.realm.chronopolis;

import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.npc.Dialogue;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.construct.foundry.Foundry;
import com.melmelix.quantum.story.BeyondSite;
import com.melmelix.quantum.story.Comms;
import com.melmelix.quantum.story.QuantumQuest;
import com.melmelix.quantum.story.StoryRegistry;
import com.melmelix.quantum.story.Stranding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Ultron's exit sequence: he holds the players in the arena in place, sweeps the camera around
 * himself, then grows and vanishes, stranding everyone he held.
 */
@EventBusSubscriber(modid = "melmelix")
public final class UltronExit {
    private UltronExit() {}

    /**
     * Thresholds compared against actionTicks(): speech at 2, grip at 12, camera sweep and
     * orbiting particles from 60, the second line at 84, and the switch to leaving at 190 or
     * later.
     */
    static final int T_SAY = 2;
    static final int T_GRIP = 12, T_ACTIVATE = 60, T_LINE = 84, T_LEAVE = 190;
    /**
     * Length of the leaving phase; leave() reaches full scale and calls finish() once its counter
     * gets here.
     */
    static final int LEAVE_TICKS = 56;
    /**
     * Tag put on flung items so that onJoin refuses them when they are reloaded from disk.
     */
    static final String PULLED = "ib_ultron_pull";

    static final DustParticleOptions FORCE = new DustParticleOptions(new Vector3f(1f, 0.08f, 0.05f), 1.1f);
    static final DustParticleOptions FORCE_HOT = new DustParticleOptions(new Vector3f(1f, 0.5f, 0.44f), 0.8f);
    static final DustParticleOptions PYM_RED = new DustParticleOptions(new Vector3f(1f, 0.2f, 0.15f), 1.2f);
    static final DustParticleOptions PYM_BLUE = new DustParticleOptions(new Vector3f(0.3f, 0.55f, 1f), 1.2f);

    /**
     * HELD is filled only for players taken from VICTIMS, and finish() and abort() clear HELD
     * through that same VICTIMS list.
     */
    private static final Map<UUID, Vec3> HELD = new HashMap<>();            // player → where he is held
    private static final Map<Integer, Integer> FLYING = new HashMap<>();    // item id → ultron id
    private static final Map<Integer, List<UUID>> VICTIMS = new HashMap<>(); // ultron id → who he took

    /**
     * The isEmpty check is a cheap exit, because the handlers below call this for every attack,
     * interaction and damage event on any entity.
     */
    public static boolean held(Entity e) {
        return !HELD.isEmpty() && HELD.containsKey(e.getUUID());
    }

    static Component ultron() {
        return Component.translatable("entity.melmelix.chrono_guardian");
    }

    /**
     * f is the body facing on the horizontal plane and r is f turned a quarter turn, with all
     * offsets multiplied by the SCALE attribute so the point follows the growth in leave(); at
     * scale 1 it sits 1.1 ahead and 2.09 up, at 2.7 about 2.97 ahead and 5.64 up.
     */
    static Vec3 hand(ChronoGuardianEntity u) {
        Vec3 f = Vec3.directionFromRotation(0, u.yBodyRot);
        Vec3 r = new Vec3(-f.z, 0, f.x);
        float s = (float) u.getAttributeValue(Attributes.SCALE);
        return u.position().add(f.scale(1.1 * s)).add(r.scale(-0.02 * s)).add(0, 2.09 * s, 0);
    }

    /**
     * Only living players who are neither spectators nor in creative mode and are inside the arena
     * bounds count; the list feeds the speech at T_SAY, the victim choice at T_GRIP and the extra
     * stranding in finish().
     */
    static List<ServerPlayer> inLab(ServerLevel level) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (p.isAlive() && !p.isSpectator() && !p.isCreative()
                    && BeyondSite.inArena(p.getX(), p.getY(), p.getZ())) out.add(p);
        }
        return out;
    }

    /**
     * Keyed by the guardian's entity id and appended without duplicates, so a repeated call keeps
     * each UUID once.
     */
    static void victims(ChronoGuardianEntity u, List<ServerPlayer> who) {
        List<UUID> v = VICTIMS.computeIfAbsent(u.getId(), k -> new ArrayList<>());
        for (ServerPlayer p : who) if (!v.contains(p.getUUID())) v.add(p.getUUID());
    }

    /**
     * One-shot beats use == and continuous effects use >=, so each beat fires only if tick() runs
     * on that exact tick number.
     */
    static void tick(ChronoGuardianEntity u, ServerLevel level) {
        int t = u.actionTicks();
        if (u.action() == ChronoGuardianEntity.ACT_LEAVE) { leave(u, level, t); return; }

        List<ServerPlayer> lab = inLab(level);
        if (!lab.isEmpty()) u.face(lab.get(0).position(), 6);

        if (t == T_SAY) {
            level.playSound(null, u.getX(), u.getY() + 2, u.getZ(), ChronoRegistry.ROAR.get(),
                    SoundSource.HOSTILE, 2.5f, 0.55f);
            level.sendParticles(ParticleTypes.SONIC_BOOM, u.getX(), u.getY() + 1.9, u.getZ(), 1, 0, 0, 0, 0);
            for (ServerPlayer p : lab) {
                Comms.hangUp(p); // Ultron cuts the comms
                ScreenFx.shake(p, 20, 0.5f);
                Dialogue.line(p, ultron(), Component.translatable("dialogue.melmelix.ultron.enough"), 50);
            }
        }

        // Victims are fixed on this tick only; anyone entering the arena later is not gripped,
        // though finish() may still strand them.
        if (t == T_GRIP) {
            victims(u, lab);
            for (ServerPlayer p : players(u, level)) {
                Vec3 at = p.position();
                // lift as high as fits without colliding, down to a minimum of 0.4
                double lift = 1.8;
                while (lift > 0.4 && !level.noCollision(p, p.getBoundingBox().move(0, lift, 0))) lift -= 0.2;
                // If even the lowest lift still collides, the loop stops anyway and the player is
                // held at that height.
                HELD.put(p.getUUID(), at.add(0, lift, 0));
                level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.BEACON_POWER_SELECT,
                        SoundSource.HOSTILE, 1.5f, 0.5f);
            }
        }
        // Runs every tick from the grip onward, so the pinning holds until the action switches to
        // leaving.
        if (t >= T_GRIP) grip(u, level, t);

        if (t == T_ACTIVATE) {
            level.playSound(null, u.getX(), u.getY() + 2, u.getZ(), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.HOSTILE, 2.5f, 1.4f);
            orbit(u, level); // camera sweep around him
        }
        if (t >= T_ACTIVATE) {
            // k ramps from 0 at T_ACTIVATE to 1 after 130 ticks, speeding the spin and shrinking
            // the radius from 2.6 to 1.2; at t=125, k≈0.5, giving 0.33 rad per tick at radius 1.9.
            double k = Mth.clamp((t - T_ACTIVATE) / 130.0, 0, 1);
            for (int i = 0; i < 4; i++) {
                double a = t * (0.18 + 0.3 * k) + i * Math.PI / 2;
                double r = 2.6 - 1.4 * k;
                // Height cycles every 20 ticks from 0.4 to 2.8, with the four streams a quarter
                // cycle apart.
                double y = 0.4 + ((t * 0.05 + i * 0.25) % 1.0) * 2.4;
                level.sendParticles(i % 2 == 0 ? PYM_RED : PYM_BLUE,
                        u.getX() + Math.cos(a) * r, u.getY() + y, u.getZ() + Math.sin(a) * r, 1, 0, 0, 0, 0);
            }
            if (t % 10 == 0) level.playSound(null, u.getX(), u.getY() + 1, u.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1.6f, (float) (0.6 + k));
        }

        if (t == T_LINE) for (ServerPlayer p : players(u, level)) {
            Dialogue.line(p, ultron(), Component.translatable("dialogue.melmelix.ultron.outgrown"), 100);
        }

        // After act(ACT_LEAVE), the check at the top of tick() sends every later call to leave().
        if (t >= T_LEAVE) {
            u.act(ChronoGuardianEntity.ACT_LEAVE);
            level.playSound(null, u.getX(), u.getY() + 2, u.getZ(), SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.HOSTILE, 3.0f, 0.5f);
        }
    }

    /** Camera sweep around Ultron for everyone he holds, rising and closing in. */
    static void orbit(ChronoGuardianEntity u, ServerLevel level) {
        // Without living victims there is nobody to show the sweep to.
        List<ServerPlayer> who = players(u, level);
        if (who.isEmpty()) return;
        net.minecraft.world.phys.Vec3 c = u.position();
        double[] ar = BeyondSite.arenaCentre();
        List<SceneCam.Key> keys = new ArrayList<>();
        // The start angle points from the guardian toward the first victim, so the sweep begins on
        // that side.
        double a0 = Math.atan2(who.get(0).getZ() - c.z, who.get(0).getX() - c.x);
        // Eight keys (i = 0 to 7) cover 270 degrees, with the radius falling from 6.0 to 4.6 and
        // the height rising from 1.4 to 3.85 above the guardian.
        int n = 7;
        for (int i = 0; i <= n; i++) {
            double a = a0 + i * (Math.PI * 1.5 / n); // three-quarter turn in total
            double r = 6.0 - i * 0.2;
            // Each camera position goes through UltronAmbush.clamp together with the arena centre;
            // the first key gets 0 as its last argument and the rest get 18.
            net.minecraft.world.phys.Vec3 at = UltronAmbush.clamp(level, new net.minecraft.world.phys.Vec3(
                    c.x + Math.cos(a) * r, c.y + 1.4 + i * 0.35, c.z + Math.sin(a) * r), ar);
            keys.add(UltronAmbush.key(at, c.add(0, 2.0 + i * 0.12, 0), i == 0 ? 0 : 18));
        }
        SceneCam.play(who, new SceneCam.Path(keys, -1, true, false));
    }

    /** Comms static and a "line dead" notice. */
    static void lineDead(ServerPlayer p) {
        // Disconnected players are skipped, since sounds and messages are sent directly to their
        // connection.
        if (p.hasDisconnected()) return;
        p.playNotifySound(StoryRegistry.COMMS_STATIC.get(), SoundSource.MASTER, 1.0f, 0.8f);
        p.playNotifySound(StoryRegistry.COMMS_CLOSE.get(), SoundSource.MASTER, 0.6f, 0.5f);
        p.displayClientMessage(Component.translatable("message.melmelix.ultron.line_dead")
                .withStyle(ChatFormatting.DARK_GRAY), true);
    }

    /**
     * Turns victim UUIDs into players found in this level who are connected and alive; others are
     * skipped but stay in VICTIMS.
     */
    static List<ServerPlayer> players(ChronoGuardianEntity u, ServerLevel level) {
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID id : VICTIMS.getOrDefault(u.getId(), List.of())) {
            if (level.getPlayerByUUID(id) instanceof ServerPlayer p && !p.hasDisconnected() && p.isAlive())
                out.add(p);
        }
        return out;
    }

    static void grip(ChronoGuardianEntity u, ServerLevel level, int t) {
        Vec3 h = hand(u);
        for (ServerPlayer p : players(u, level)) {
            Vec3 at = HELD.get(p.getUUID());
            // Victims without a HELD spot are left alone.
            if (at == null) continue;
            // Bobs 0.06 up and down, with the player's entity id as phase so several held players
            // do not move in step.
            Vec3 want = at.add(0, Math.sin((t) * 0.21 + p.getId()) * 0.06, 0);
            // Teleports only after drifting more than about 0.14 blocks (the square root of 0.02);
            // otherwise zeroing the velocity is enough.
            if (p.position().distanceToSqr(want) > 0.02) p.teleportTo(want.x, want.y, want.z);
            p.setDeltaMovement(Vec3.ZERO);
            // Reset each tick so the lifted height is not counted as a fall.
            p.resetFallDistance();
            // Slowness at amplifier 10 for 10 ticks, renewed every tick, with the ambient flag,
            // particles and icon all off.
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 10, false, false, false));
            // On even ticks, two counter-rotating rings of ten particles at radius 0.75, one near
            // the feet and one a block higher.
            if (t % 2 == 0) {
                for (int ring = 0; ring < 2; ring++) {
                    double y = at.y + 0.3 + ring * 1.0 + Math.sin((t + ring * 9) * 0.15) * 0.15;
                    for (int i = 0; i < 10; i++) {
                        double a = t * 0.22 * (ring == 0 ? 1 : -1) + i * Math.PI * 2 / 10;
                        level.sendParticles(ring == 0 ? FORCE : FORCE_HOT,
                                at.x + Math.cos(a) * 0.75, y, at.z + Math.sin(a) * 0.75, 1, 0, 0, 0, 0);
                    }
                }
            }
            if (t % 6 == 0) { // tether of particles from his hand to the held player
                Vec3 d = at.add(0, 1.0, 0).subtract(h);
                // Nine points at tenths of the way from the hand to the player's chest, leaving
                // out both ends.
                for (int i = 1; i < 10; i++) {
                    Vec3 q = h.add(d.scale(i / 10.0));
                    level.sendParticles(FORCE, q.x, q.y, q.z, 1, 0.05, 0.05, 0.05, 0);
                }
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 1.0, at.z, 3, 0.3, 0.6, 0.3, 0.05);
            }
        }
    }

    /** Spawns a single, unpickable copy of the stack that is then pulled into Ultron's hand. */
    static void fling(ServerLevel level, ChronoGuardianEntity u, Vec3 from, ItemStack st, int i) {
        // Empty stacks produce nothing, and any other stack yields a single-item copy whatever its
        // count.
        if (st.isEmpty()) return;
        ItemEntity e = new ItemEntity(level, from.x, from.y, from.z, st.copyWithCount(1));
        // Never picked up, never despawning, with no gravity or physics, so only onServerTick
        // moves it.
        e.setNeverPickUp();
        e.setUnlimitedLifetime();
        e.setNoGravity(true);
        e.noPhysics = true;
        e.setDeltaMovement(Vec3.ZERO);
        e.addTag(PULLED);
        level.addFreshEntity(e);
        // Linked to the guardian's id so the tick handler knows whose hand to pull toward.
        FLYING.put(e.getId(), u.getId());
    }

    static void leave(ChronoGuardianEntity u, ServerLevel level, int t) {
        // k goes from 0 to 1 over 56 ticks, and the scale follows k squared, so growth starts
        // slowly; at t=28, k=0.5 and the scale is 1.425, reaching 2.7 at the end.
        float k = Math.min(1f, t / (float) LEAVE_TICKS);
        AttributeInstance sc = u.getAttribute(Attributes.SCALE);
        if (sc != null) sc.setBaseValue(1.0 + k * k * 1.7);

        // The particle spread uses k linearly, so at t=28 it is already 1.85 while the model is at
        // 1.425.
        double s = 1.0 + k * 1.7;
        for (int i = 0; i < 8; i++) {
            double a = t * 0.5 + i * Math.PI / 4;
            double r = 1.4 * s;
            level.sendParticles(i % 2 == 0 ? PYM_RED : PYM_BLUE, u.getX() + Math.cos(a) * r,
                    u.getY() + 0.4 + (i % 4) * 0.7 * s, u.getZ() + Math.sin(a) * r, 1, 0, 0, 0, 0.01);
        }
        level.sendParticles(ParticleTypes.END_ROD, u.getX(), u.getY() + 1.4 * s, u.getZ(),
                4, 0.6 * s, 0.9 * s, 0.6 * s, 0.02);
        // Every 6 ticks the chime pitch drops from 1.6 toward 0.6 and the shake grows from 0.2
        // toward 0.7.
        if (t % 6 == 0) {
            level.playSound(null, u.getX(), u.getY() + 1, u.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.HOSTILE, 2.0f, 1.6f - k);
            for (ServerPlayer p : players(u, level)) ScreenFx.shake(p, 8, 0.2f + 0.5f * k);
        }

        // Any call at or past LEAVE_TICKS plays the burst and runs finish().
        if (t >= LEAVE_TICKS) {
            level.sendParticles(ParticleTypes.FLASH, u.getX(), u.getY() + 1.5 * s, u.getZ(), 3, 0.5, 0.5, 0.5, 0);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, u.getX(), u.getY() + 1.5 * s, u.getZ(), 1, 0, 0, 0, 0);
            level.playSound(null, u.getX(), u.getY(), u.getZ(), SoundEvents.ENDERMAN_TELEPORT,
                    SoundSource.HOSTILE, 2.5f, 0.5f);
            level.playSound(null, u.getX(), u.getY(), u.getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 1.5f, 0.6f);
            for (ServerPlayer p : players(u, level)) ScreenFx.flash(p, 0xFFE0D0, 14);
            finish(u, level);
        }
    }

    static void finish(ChronoGuardianEntity u, ServerLevel level) {
        // The victim list is taken before VICTIMS is removed below, since players() reads it.
        List<ServerPlayer> who = players(u, level);
        // Releasing HELD first lets the event handlers stop cancelling these players' actions and
        // damage.
        for (UUID id : VICTIMS.getOrDefault(u.getId(), List.of())) HELD.remove(id);
        // Players in the arena carrying the device who weren't held are stranded as well.
        for (ServerPlayer p : inLab(level)) {
            if (!who.contains(p) && QuantumQuest.has(p, "qm.device")) {
                Stranding.strip(p);
                who.add(p);
            }
        }
        // From here on, players() returns nothing for this guardian.
        VICTIMS.remove(u.getId());
        u.stopFight();
        // Gets the full list, including the extra device carriers added above.
        Chronopolis.ultronGone(level, who);

        for (ServerPlayer p : who) {
            SceneCam.stop(p);
            Comms.unquiet(p);
            lineDead(p);
        }

        // The guardian is discarded only after every per-player step has used its position and id.
        u.discard();

        Foundry.ambushOver(level, who);
    }

    /**
     * Releases the victims without any effects; items still in FLYING are discarded by
     * onServerTick once this guardian is no longer alive.
     */
    static void abort(ChronoGuardianEntity u) {
        for (UUID id : VICTIMS.getOrDefault(u.getId(), List.of())) HELD.remove(id);
        VICTIMS.remove(u.getId());
    }

    // --- pulled items + held players -----------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Nothing is in flight on most ticks, so this returns before looking up the level.
        if (FLYING.isEmpty()) return;
        ServerLevel level = QuantumRealm.level(event.getServer());
        // Without the realm level no linked entity can be found, so every entry is dropped.
        if (level == null) { FLYING.clear(); return; }
        // Iterates over a copy because entries are removed inside the loop.
        for (var en : new ArrayList<>(FLYING.entrySet())) {
            Entity e = level.getEntity(en.getKey());
            Entity u = level.getEntity(en.getValue());
            // An item that vanished, or a guardian that is missing or dead, ends the pull and
            // removes the item if it still exists.
            if (e == null || !(u instanceof ChronoGuardianEntity g) || !g.isAlive()) {
                if (e != null) e.discard();
                FLYING.remove(en.getKey());
                continue;
            }
            Vec3 h = hand(g);
            Vec3 at = e.position();
            Vec3 d = h.subtract(at);
            double len = d.length();
            if (len < 0.35) {
                // Reached the hand: a spark and the item is gone.
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, h.x, h.y, h.z, 6, 0.1, 0.1, 0.1, 0.1);
                e.discard();
                FLYING.remove(en.getKey());
                continue;
            }
            // The step grows by 0.02 per tick of the item's age from 0.12 and is capped at the
            // remaining distance; at age 10 it moves 0.32 blocks.
            double step = Math.min(len, 0.12 + e.tickCount * 0.02);
            // Adds a small vertical wobble of up to 0.03.
            Vec3 to = at.add(d.scale(step / len)).add(0, Math.sin(e.tickCount * 0.4) * 0.03, 0);
            e.setPos(to.x, to.y, to.z);
            e.setDeltaMovement(Vec3.ZERO);
            if (e.tickCount % 3 == 0) // trail behind the item
                level.sendParticles(FORCE_HOT, at.x, at.y + 0.2, at.z, 1, 0, 0, 0, 0);
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // A tagged item saved mid-flight would come back with no FLYING entry to move it, so it is
        // refused on load.
        if (event.loadedFromDisk() && event.getEntity().getTags().contains(PULLED)) event.setCanceled(true);
    }

    /**
     * This and the next four handlers cancel the event for held players, covering attacks, item
     * use, block use, block hits and incoming damage.
     */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (held(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (held(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (held(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onHit(PlayerInteractEvent.LeftClickBlock event) {
        if (held(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        if (held(event.getEntity())) event.setCanceled(true); // held, not hurt
    }

    /**
     * The static maps hold entity ids and UUIDs that mean nothing to a later server in the same
     * process, so they are emptied here.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        HELD.clear();
        FLYING.clear();
        VICTIMS.clear();
    }
}
