package com.melmelix.mischief.loki;

import com.melmelix.mischief.MischiefHooks;
import com.melmelix.mischief.nyc.NycCity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Runs Loki fights. One at a time, per dimension.
 */
@EventBusSubscriber(modid = "melmelix")
public final class LokiBattle {
    private LokiBattle() {}

    /** One fight. */
    public static final class Fight {
        /**
         * Key of this fight in FIGHTS; the server tick looks the level up by it and drops the
         * fight if that level is gone.
         */
        final ResourceKey<Level> dim;
        /** The arena. Party members who stray out of it are pulled back in. */
        final AABB arena;
        /** Where a player is put back when no safe spot is known for them. */
        final Vec3 home;
        /**
         * True for the tower fight from begin, false for a command test: decides whether the hook
         * fires MischiefHooks, whether summons are released or discarded, and whether an empty
         * arena heals him or ends the fight.
         */
        final boolean story;
        /**
         * <u>Who is being fought.</u><br>
         * Anyone alive and not in creative who enters the arena is added,
         * and nobody is ever dropped.
         */
        final Set<UUID> party = new LinkedHashSet<>();
        /** Where each of them last stood on the ground inside the arena. */
        final Map<UUID, Vec3> safe = new HashMap<>();
        /**
         * Null only until start links it; every reader checks for null or removal before use.
         */
        LokiBossEntity boss;
        float damageScale = 1F;
        boolean defeated;
        boolean hooked;
        /**
         * Counts ticks since defeat; BEAT and MEND are measured against it, and a test fight is
         * called off at BEAT + 120.
         */
        int downTicks;
        /**
         * Consecutive ticks with no fighters; reset to zero as soon as one is back.
         */
        int emptyTicks;
        int ticks;
        final LokiSetPieces.State fx = new LokiSetPieces.State();
        /** Who was fighting when he went down, for the rewards. */
        final Set<UUID> victors = new LinkedHashSet<>();

        Fight(ResourceKey<Level> dim, AABB arena, Vec3 home, boolean story) {
            this.dim = dim;
            this.arena = arena;
            this.home = home;
            this.story = story;
        }
        /** Party members near the arena who are alive and neither spectating nor in creative. */
        List<ServerPlayer> fighters(ServerLevel level) {
            var out = new ArrayList<ServerPlayer>();
            for (var p : level.players())
                if (party.contains(p.getUUID()) && p.isAlive() && !p.isSpectator()
                        && !p.isCreative() && arena.inflate(2.0).contains(p.position()))
                    out.add(p);
            return out;
        }
        /**
         * <u>Everyone here.</u><br>
         * The party plus anyone else close to the arena.
         */
        List<ServerPlayer> everyone(ServerLevel level) {
            var out = new ArrayList<ServerPlayer>();
            for (var p : level.players())
                if (party.contains(p.getUUID()) || arena.inflate(8.0).contains(p.position()))
                    out.add(p);
            return out;
        }

        /** <u>He is down.</u> The hook runs later. */
        void defeated(ServerLevel level, LokiBossEntity loki) {
            if (defeated) return;
            defeated = true;
            downTicks = 0;
            // Victors are taken at the moment of defeat, so the hook can credit them even after
            // they leave.
            for (var p : fighters(level)) victors.add(p.getUUID());
            // Reset the hex for everyone now.
            for (var p : everyone(level)) LokiNetwork.hex(p, 0);
        }

        /**
         * Runs once, BEAT ticks after defeat, or earlier when start clears the fight first. Reads
         * boss without a null check, which holds because tick and start only get here while boss
         * is present.
         */
        void hook(ServerLevel level) {
            if (hooked) return;
            hooked = true;
            // Credit who beat him, not only who is still in the
            // arena: someone may have stepped out since.
            var who = new ArrayList<>(fighters(level));
            for (var id : victors) {
                var p = level.getServer().getPlayerList().getPlayer(id);
                // Only players still online and in this level are credited; the contains check
                // keeps anyone from being counted twice.
                if (p != null && p.level() == level && !who.contains(p)) who.add(p);
            }
            if (story)
                MischiefHooks.lokiDefeated(level, boss, boss.position(), who);
            else
                for (var p : everyone(level))
                    p.displayClientMessage(
                            Component.translatable("commands.melmelix.boss.loki.won"),
                            true);
        }
    }

    private static final Map<ResourceKey<Level>, Fight> FIGHTS = new HashMap<>();

    /** Ticks after his defeat before the hook runs. */
    public static final int BEAT = 100;
    /** Ticks after his defeat before the set pieces are restored. */
    public static final int MEND = 160;

    /**
     * <u>The story fight.</u><br>
     * Loki comes down on the tower, at the first landmark that lies
     * inside its arena, or else at the arena's centre.
     *
     * <p>
     * Returns false if the fight could not be started.
     */
    public static boolean begin(ServerLevel level, List<ServerPlayer> party) {
        var pad = NycCity.towerArena();
        var at = NycCity.landmark("tower_platform");
        // Each fallback also covers a landmark outside the arena, not only a missing one.
        if (at == null || !pad.contains(at)) at = NycCity.landmark("tower_penthouse");
        if (at == null || !pad.contains(at)) at = pad.getCenter();
        return start(level, pad, at, true, party) != null;
    }

    /**
     * <u>Adds a player to the fight in their dimension</u>, if it is
     * still going.
     */
    public static void join(ServerPlayer p) {
        var f = FIGHTS.get(p.level().dimension());
        if (f != null && !f.defeated) f.party.add(p.getUUID());
    }

    /** Is he alive and the fight not yet over. */
    public static boolean active(ServerLevel level) {
        var f = FIGHTS.get(level.dimension());
        // Stays true after defeat until the hook has run, so the victory window still counts as an
        // active fight.
        return f != null && (!f.defeated || !f.hooked)
                && f.boss != null && f.boss.isAlive() && !f.boss.isRemoved();
    }

    /** Is there a fight in this dimension. */
    static boolean fighting(ServerLevel level) {
        return FIGHTS.containsKey(level.dimension());
    }

    /**
     * <u>The boss</u>, if there is one in this dimension.
     */
    @Nullable
    public static Entity loki(ServerLevel level) {
        var f = FIGHTS.get(level.dimension());
        return f == null || f.boss == null || f.boss.isRemoved() ? null : f.boss;
    }

    /** <u>A party member, dead.</u> He taunts, and their safe spot is forgotten. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Ignored after defeat, so he does not taunt over someone dying while he is down.
        if (event.getEntity() instanceof ServerPlayer p) {
            var fight = FIGHTS.get(p.level().dimension());
            if (fight == null || fight.defeated || fight.boss == null
                    || !fight.party.contains(p.getUUID())) return;
            fight.boss.taunt(p.serverLevel(), "fallen", true);
            fight.safe.remove(p.getUUID());
        }
    }

    /**
     * <u>Call it off.</u><br>
     * Ends the fight in this dimension and clears away what it left.
     */
    public static void callOff(ServerLevel level) {
        // Removed first, so a tick or a second call running during cleanup finds no fight.
        var fight = FIGHTS.remove(level.dimension());
        if (fight == null) return;
        // Everyone near, not only the fighters, so nobody who
        // stepped out keeps the hex or the music.
        for (var p : fight.everyone(level)) {
            LokiNetwork.hex(p, 0);
            LokiNetwork.send(p, new LokiNetwork.Music(0));
        }
        LokiSetPieces.restore(level, true);
        LokiSetPieces.clearCracks(level, fight);
        // Summons are discarded in a test and released in the story.
        if (!fight.story) LokiSetPieces.discardThralls(level, fight);
        else LokiSetPieces.releaseThralls(level, fight);
        // Boss bar is emptied even when the entity is already removed, because the bar outlives
        // the entity.
        if (fight.boss != null) {
            fight.boss.bossBar.removeAllPlayers();
            if (!fight.boss.isRemoved()) {
                LokiBossEntity.puff(level, fight.boss.position());
                fight.boss.discard();
            }
        }
        // Everything he brought with him goes too.
        var box = fight.arena.inflate(16);
        for (var l : level.getEntitiesOfClass(LokiBossEntity.class, box, e -> true))
            l.discard();
        for (var s : level.getEntitiesOfClass(LokiShotEntity.class, box, e -> true))
            s.discard();
        for (var pod : level.getEntitiesOfClass(LokiPodEntity.class, box.inflate(64), e -> true))
            pod.discard();
    }

    /**
     * <u>Bring him.</u> At most one fight per dimension; returns null if
     * one is still running or he could not be spawned.
     */
    @Nullable
    public static LokiBossEntity start(
            ServerLevel level, AABB arena, Vec3 at, boolean story, List<ServerPlayer> party) {
        var old = FIGHTS.get(level.dimension());
        if (old != null) {
            // A finished fight, or one whose boss is gone, is
            // cleared to make room.
            if (old.defeated || old.boss == null || old.boss.isRemoved()) {
                // A defeat whose hook has not run yet gets it now, before the fight is cleared.
                if (old.defeated && !old.hooked && old.boss != null && !old.boss.isRemoved())
                    old.hook(level);
                callOff(level);
            } else return null;
        }
        var spot = ground(level, at, arena);
        if (spot == null) spot = at; // a bad place beats no place at all
        var fight = new Fight(level.dimension(), arena, spot, story);
        for (var p : party) fight.party.add(p.getUUID());
        var loki = new LokiBossEntity(LokiRegistry.LOKI.get(), level);
        // Face the first party member rather than a fixed direction.
        var facing = 180F;
        // atan2 gives the angle from +X, while Minecraft yaw 0 faces +Z, hence the -90. A player
        // due +Z gives atan2 = 90°, so facing is 0.
        if (!party.isEmpty()) {
            var nearest = party.get(0).position();
            facing = (float) Math.toDegrees(Math.atan2(
                    nearest.z - spot.z, nearest.x - spot.x)) - 90F;
        }
        loki.moveTo(spot.x, spot.y, spot.z, facing, 0F);
        loki.setYHeadRot(facing);
        loki.setYBodyRot(facing);
        loki.fight = fight;
        fight.boss = loki;
        // Scaled before setHealth so he starts at the new maximum.
        loki.scaleFor(party.size());
        loki.setHealth(loki.getMaxHealth());
        // Up, so that the intro brings him down.
        loki.moveTo(spot.x, spot.y + 9, spot.z, facing, 0F);
        loki.beginIntro();
        // FIGHTS is only filled once the entity is really in the world; otherwise the half-built
        // fight is dropped.
        if (!level.addFreshEntity(loki)) return null;
        FIGHTS.put(level.dimension(), fight);
        LokiBossEntity.puff(level, spot.add(0, 9, 0));
        return loki;
    }

    /**
     * <u>Where to stand.</u><br>
     * Scans from three blocks above {@code at} down to six below for two
     * free blocks over a solid one, and returns the top of that block,
     * if it lies inside {@code bounds} when given.
     */
    @Nullable
    public static Vec3 ground(Level level, Vec3 at, @Nullable AABB bounds) {
        // Tries ten heights, top down, so the highest fitting floor wins. A floor outside bounds
        // does not end the search; lower ones are still tried.
        int by = (int) Math.floor(at.y);
        for (int dy = 3; dy >= -6; dy--) {
            var feet = BlockPos.containing(at.x, by + dy, at.z);
            var under = feet.below();
            if (!level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()) continue;
            if (!level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()) continue;
            var shape = level.getBlockState(under).getCollisionShape(level, under);
            if (shape.isEmpty()) continue;
            var y = under.getY() + shape.max(Direction.Axis.Y);
            // Max with the feet block keeps the spot from sinking below a short shape, such as a
            // slab or carpet.
            var out = new Vec3(at.x, Math.max(y, feet.getY()), at.z);
            // Checked 0.1 above, so a spot lying exactly on the arena floor still counts as
            // inside.
            if (bounds == null || bounds.contains(out.add(0, 0.1, 0))) return out;
        }
        return null;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (FIGHTS.isEmpty()) return;
        var server = event.getServer();
        // Copied because tick and callOff can remove entries while we loop.
        for (var fight : new ArrayList<>(FIGHTS.values())) {
            var level = server.getLevel(fight.dim);
            if (level == null) {
                FIGHTS.remove(fight.dim);
                continue;
            }
            tick(level, fight);
        }
    }

    private static void tick(ServerLevel level, Fight fight) {
        fight.ticks++;
        var loki = fight.boss;
        if (loki == null || loki.isRemoved()) {
            // The boss is gone: drop his bar and the fight.
            if (loki != null) loki.bossBar.removeAllPlayers();
            // Removes only this fight, not one that has already taken its place.
            if (FIGHTS.get(fight.dim) == fight) FIGHTS.remove(fight.dim);
            return;
        }

        // Set pieces tick even after defeat, so the restore at MEND still plays out.
        LokiSetPieces.tick(level, fight);
        if (fight.defeated) {
            fight.downTicks++;
            if (fight.downTicks == 50) loki.taunt(level, "defeat", true);
            if (fight.downTicks == BEAT) fight.hook(level);
            if (fight.downTicks == MEND) {
                LokiSetPieces.restore(level, true);
                LokiSetPieces.clearCracks(level, fight);
            }
            // A test fight ends on its own after that.
            if (!fight.story && fight.downTicks >= BEAT + 120) callOff(level);
            return;
        }

        // <u>Containment.</u> Anyone alive in the arena joins the
        // party, and party members who stray out are pulled back.
        for (var p : level.players()) {
            if (p.isSpectator() || !p.isAlive()) continue;
            var in = fight.arena.contains(p.position());
            // Creative players never join, and are never pulled back if already in the party.
            if (in && !p.isCreative()) fight.party.add(p.getUUID());
            if (!fight.party.contains(p.getUUID()) || p.isCreative()) continue;
            if (in) {
                // Only remember spots on the ground.
                if (p.onGround()) fight.safe.put(p.getUUID(), p.position());
            } else if (fight.arena.inflate(48.0).contains(p.position()))
                pullBack(level, fight, p);
        }

        var fighters = fight.fighters(level);
        // Every 10 ticks: rescale him for the party present, show the
        // boss bar to players near the arena, and update who hears
        // the fight.
        if (fight.ticks % 10 == 0) {
            var count = 0;
            for (var p : level.players())
                if (fight.party.contains(p.getUUID()) && p.isAlive() && !p.isSpectator()) count++;
            // Counts party members anywhere in the level, not only inside the arena; the minimum
            // of one keeps him from scaling to zero.
            loki.scaleFor(Math.max(1, count));
            var lenS = 6;
            var shown = new HashSet<>(loki.bossBar.getPlayers());
            for (var p : level.players()) {
                var want = fight.arena.inflate(lenS).contains(p.position());
                if (want && !shown.contains(p)) loki.bossBar.addPlayer(p);
                else if (!want && shown.contains(p)) loki.bossBar.removePlayer(p);

                LokiSetPieces.hear(p, fight, fight.arena.inflate(12.0).contains(p.position()));
            }
        }

        if (fighters.isEmpty()) {
            fight.emptyTicks++;
            // With nobody fighting, a story fight heals him fully
            // once; a test fight ends.
            if (fight.emptyTicks == 400 && fight.story) loki.setHealth(loki.getMaxHealth());
            if (!fight.story && fight.emptyTicks >= 600) callOff(level);
        } else fight.emptyTicks = 0;
    }

    /**
     * <u>Puts a player back</u> on their last safe spot, or at home,
     * with particles at both ends.
     */
    private static void pullBack(ServerLevel level, Fight fight, ServerPlayer p) {
        // Death clears a player's safe spot, so after respawning they are pulled back to home.
        var to = fight.safe.getOrDefault(p.getUUID(), fight.home);
        LokiBossEntity.ring(level, p.position().add(0, 1, 0), 0.6,
                LokiBossEntity.GREEN, 1.2F, 10);
        p.teleportTo(level, to.x, to.y, to.z, Set.of(), p.getYRot(), p.getXRot());
        // Zeroed velocity and fall distance, with hurtMarked set to push the motion to the client,
        // keep the pull from flinging or hurting the player.
        p.setDeltaMovement(Vec3.ZERO);
        p.hurtMarked = true;
        p.resetFallDistance();
        level.sendParticles(new DustParticleOptions(
                        LokiBossEntity.GREEN, 1.4F), to.x, to.y + 1, to.z, 24, 0.3, 0.6, 0.3, 0.02);
        p.displayClientMessage(
                Component.translatable("message.melmelix.loki.pulled"), true);
    }

    /** Fights do not outlive the server. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        FIGHTS.clear();
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("melmelix")
                .then(Commands.literal("boss").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("loki")
                /* <u>Bring a copy of Loki to you, for testing.</u> */
                .executes(ctx -> test(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                .then(Commands.literal("end")
                        .executes(ctx -> end(ctx.getSource())))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> test(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))));
    }

    private static int test(CommandSourceStack source, ServerPlayer player) {
        var level = player.serverLevel();
        var old = FIGHTS.get(level.dimension());
        if (old != null && !old.defeated && old.boss != null && !old.boss.isRemoved()) {
            source.sendFailure(
                    Component.translatable("commands.melmelix.boss.loki.busy"));
            return 0;
        }
        // Inside the tower arena, use it; elsewhere, build a small
        // arena around the player. He comes down eight blocks ahead.
        AABB arena;
        Vec3 at;
        var pad = NycCity.towerArena();
        if (NycCity.here(player) && pad.contains(player.position())) {
            arena = pad;
            // Pitch 0 keeps the offset level: eight blocks straight ahead along the player's yaw.
            at = player.position().add(Vec3.directionFromRotation(0, player.getYRot()).scale(8));
        } else {
            var c = player.position();
            arena = new AABB(c.x - 18, c.y - 4, c.z - 18, c.x + 18, c.y + 14, c.z + 18);
            at = c.add(Vec3.directionFromRotation(0, player.getYRot()).scale(8));
        }
        var loki = start(level, arena, at, false, List.of(player));
        if (loki == null) {
            source.sendFailure(
                    Component.translatable("commands.melmelix.boss.loki.busy"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("commands.melmelix.boss.loki.started",
                player.getDisplayName()), true);
        return 1;
    }

    private static int end(CommandSourceStack source) {
        var level = source.getLevel();
        if (!FIGHTS.containsKey(level.dimension())) {
            source.sendFailure(
                    Component.translatable("commands.melmelix.boss.loki.none"));
            return 0;
        }
        callOff(level);
        source.sendSuccess(
                () -> Component.translatable("commands.melmelix.boss.loki.ended"), true);
        return 1;
    }
}
