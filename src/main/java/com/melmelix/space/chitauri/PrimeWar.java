package com.melmelix.space.chitauri;

import com.melmelix.mischief.chitauri.ChitauriEntity;
import com.melmelix.mischief.chitauri.ChitauriRegistry;
import com.melmelix.mischief.chitauri.LeviathanEntity;
import com.melmelix.mischief.wreck.WreckRegistry;
import com.melmelix.space.chitauri.gen.PrimePlan;
import com.melmelix.world.wakanda.SafeSpawn;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.joml.Vector3f;

/**
 * Runs the war in the Prime level: squads and random events on the field,
 * guards and the Overseer in the foundry, and the regent aboard the ship.
 * Also registers the {@code /melmelix prime} commands.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PrimeWar {
    /**
     * Caps on powered hive and rogue soldiers near a player on the field
     * before more squads are sent.
     */
    public static final int FIELD_HIVE = 9, FIELD_ROGUE = 7;

    public static final int TOTAL_CAP = 70;

    private PrimeWar() {}

    /**
     * Ticks after the regent falls during which the link counts as cut:
     * hive squads and events stop, and the foundry and ship guards stand down.
     */
    public static final long LINK_CUT = 12 * 3000L;

    /** Ticks after the Overseer falls before it can appear again. */
    public static final long OVERSEER_BACK = 4 * 3000L;

    public static boolean regentDefeated(ServerLevel prime) {
        return linkCut(prime);
    }

    public static boolean linkCut(ServerLevel prime) {
        PrimeState s = PrimeState.get(prime);
        // The link counts as cut only while fewer than LINK_CUT ticks have passed since the regent
        // fell; a negative regentDownAt means it has not fallen since the last reset. With
        // LINK_CUT at 36000 ticks, a fall at tick 100000 keeps the link cut through tick 135999.
        return s.regentDownAt >= 0 && prime.getGameTime() - s.regentDownAt < LINK_CUT;
    }

    // ===== the hand that runs it =====

    /** Random field events. */
    private enum Event { BEAST, SHELLING, DROP, PUSH }

    private static final class Seat {
        long nextSpawn, nextEvent = -1, nextGuard;
        int squad;
        final List<long[]> shells = new ArrayList<>();
        /**
         * Pending signal lines: the game time to show each one and its
         * translation key. Each is removed once it has been sent.
         */
        final List<Object[]> lines = new ArrayList<>();
    }

    private static final Map<UUID, Seat> SEATS = new HashMap<>();
    private static UUID regent, overseer, beast;
    private static long beastUntil;

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !PrimeWorld.isPrime(level)) return;
        long now = level.getGameTime();
        if (level.players().isEmpty()) {
            // With nobody in the level every per-player seat is dropped, so pending shells and
            // signal lines are lost and a returning player starts with fresh timers.
            if (!SEATS.isEmpty()) SEATS.clear();
            return;
        }
        // Shells and signal lines run every tick so their timing stays exact.
        for (ServerPlayer p : level.players()) {
            // Seats are created here on every tick, before the once-a-second pass below reads them
            // with a plain get, so that pass never sees a missing seat for a present player.
            Seat seat = SEATS.computeIfAbsent(p.getUUID(), u -> new Seat());
            shells(level, seat, now);
            lines(p, seat, now);
        }

        // Everything below runs once every 20 ticks, so spawn and event timers only take effect on
        // these ticks even though they hold exact game times.
        if (now % 20 != 0) return;

        // Seats of players no longer in this level are dropped here rather than on logout.
        SEATS.keySet().removeIf(u -> level.getPlayerByUUID(u) == null);
        boolean cut = linkCut(level);
        PrimeState state = PrimeState.get(level);

        int total = 0;
        // The soldier count is taken once for the whole pass; each zone handler returns how many
        // it made and that is added, so players later in the list see the squads already sent this
        // pass when checked against TOTAL_CAP. The cap is only checked before a squad, so one
        // squad can carry the count a few past it.
        for (Entity e : level.getAllEntities()) if (e instanceof WarSoldierEntity) total++;

        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            Seat seat = SEATS.get(p.getUUID());
            // First visit: queue the four greeting lines, spaced out over time.
            if (state.greeted.add(p.getUUID())) {
                state.setDirty();
                for (int i = 0; i < 4; i++)
                    seat.lines.add(new Object[] {now + 60 + i * 110L, "melmelix.prime.signal." + (i + 1)});
            }
            switch (PrimeWorld.zone(p.getX(), p.getY(), p.getZ())) {
                case FIELD -> total += field(level, p, seat, now, cut, total);
                case FOUNDRY -> total += foundry(level, p, seat, now, cut, total, state);
                case SHIP -> total += ship(level, p, seat, now, cut, total, state);
                default -> {}
            }
        }

        // The beast leaves once its time is up and nobody is near, or when everyone is far away.
        if (beast != null) {
            Entity b = level.getEntity(beast);
            // A beast that is gone or dead just clears the slot; only a live one is removed.
            if (!(b instanceof LeviathanEntity lev) || !lev.isAlive()) beast = null;
            else if ((now > beastUntil && level.getNearestPlayer(lev, 90) == null)
                    || level.getNearestPlayer(lev, 400) == null) {
                lev.discard();
                beast = null;
            }
        }
    }

    /**
     * Counts live, powered soldiers of one side in a box r blocks out horizontally and 24 up and
     * down from the player; unpowered ones do not count toward the field caps.
     */
    private static int near(ServerLevel level, ServerPlayer p, double r, boolean rogue) {
        int n = 0;
        for (WarSoldierEntity s : level.getEntitiesOfClass(WarSoldierEntity.class,
                p.getBoundingBox().inflate(r, 24, r)))
            if (s.rogue() == rogue && s.isAlive() && s.powered()) n++;
        return n;
    }

    /** Non-spectator players within 64 blocks of a point, at least one. */
    private static int fighters(ServerLevel level, Vec3 at) {
        int n = 0;
        for (ServerPlayer p : level.players())
            if (!p.isSpectator() && p.position().distanceToSqr(at) < 4096) n++;
        // Never returns zero, since the result scales spawned enemies and a lone spectator or a
        // far point must still count as one fighter.
        return Math.max(1, n);
    }

    /** Spawns one soldier near a point, or nothing if no safe spot is found. */
    @Nullable
    private static WarSoldierEntity soldier(ServerLevel level, Vec3 near, double spread, int index,
                                            boolean rogue, ChitauriEntity.Kind kind, int rank,
                                            int fighters, int squad, @Nullable Vec3 goal) {
        Vec3 at = SafeSpawn.find(level, near, spread, index, false);
        if (!SafeSpawn.standable(level, at)) return null;
        // A spot more than 9 blocks above or below the requested point is refused, so a squad is
        // not placed on a roof or in a pit far from its front.
        if (Math.abs(at.y - near.y) > 9) return null;
        // Never within 12 blocks of a player.
        for (ServerPlayer p : level.players())
            if (p.position().distanceToSqr(at) < 144) return null;

        EntityType<WarSoldierEntity> type = rogue ? PrimeRegistry.UNLINKED.get() : PrimeRegistry.LEGIONARY.get();
        WarSoldierEntity s = type.create(level);
        if (s == null) return null;
        RandomSource r = level.getRandom();
        s.moveTo(at.x, at.y, at.z, r.nextFloat() * 360f, 0);
        // The second argument is a random 0 or 1.
        s.setup(kind, r.nextInt(2), fighters);
        s.rank(rank);
        s.squad = squad;
        s.objective = goal;
        level.addFreshEntity(s);
        return s;
    }

    private static ChitauriEntity.Kind kind(RandomSource r) {
        int k = r.nextInt(10);
        // Kinds are weighted 6 in 10 troopers, 2 in 10 brutes and 2 in 10 grenadiers.
        return k < 6 ? ChitauriEntity.Kind.TROOPER : k < 8 ? ChitauriEntity.Kind.BRUTE : ChitauriEntity.Kind.GRENADIER;
    }

    /** A squad, all spawned around one point and sharing one squad id. */
    private static int squad(ServerLevel level, Vec3 near, int n, boolean rogue, int rank, Seat seat,
                             @Nullable Vec3 goal) {
        // Squad ids are per seat and start above 1000; rogue squads are shifted by 50000 so their
        // ids stay apart from hive ids made from the same counter. The counter is not unique
        // across players.
        int made = 0, id = 1000 + (++seat.squad) + (rogue ? 50000 : 0);
        int f = fighters(level, near);
        for (int i = 0; i < n; i++)
            if (soldier(level, near, 5, i, rogue, kind(level.getRandom()), rank, f, id, goal) != null) made++;
        return made;
    }

    /* ===== the field ===== */

    private static int field(ServerLevel level, ServerPlayer p, Seat seat, long now, boolean cut, int total) {
        int made = 0;
        RandomSource r = level.getRandom();
        Vec3 pos = p.position();

        // A new seat waits 600 to 1199 ticks before its first event.
        if (seat.nextEvent < 0) seat.nextEvent = now + 600 + r.nextInt(600);
        // No squads are sent while the player is at height 104 or above.
        if (now >= seat.nextSpawn && total < TOTAL_CAP && p.getY() < 104) {
            seat.nextSpawn = now + 100 + r.nextInt(100);
            /*
             * Each front comes from a different side. {@code toFoundry} points
             * from the player toward the foundry; hive squads come from that
             * side and rogues from the opposite one, both turned by the same
             * random angle.
             */
            Vec3 toFoundry = new Vec3(-pos.x, 0, -pos.z);
            // Right at the origin there is no direction to the foundry, so a fixed one is used
            // instead of normalising a zero vector.
            toFoundry = toFoundry.lengthSqr() < 1 ? new Vec3(0, 0, 1) : toFoundry.normalize();
            // The turn is within about 0.8 radians either way of the line through the foundry.
            double a = (r.nextDouble() - 0.5) * 1.6;
            Vec3 hiveDir = toFoundry.yRot((float) a);
            Vec3 rogueDir = toFoundry.scale(-1).yRot((float) a);

            if (!cut && near(level, p, 70, false) < FIELD_HIVE) {
                Vec3 at = ground(level, pos.add(hiveDir.scale(34 + r.nextInt(14))));
                // Hive squads march toward a point 620 blocks down the z axis; rogue squads below
                // march toward one 182 blocks down it.
                made += squad(level, at, 3 + r.nextInt(2), false, 0, seat,
                        new Vec3(0, 65, -620));
            }
            if (near(level, p, 70, true) < FIELD_ROGUE) {
                Vec3 at = ground(level, pos.add(rogueDir.scale(30 + r.nextInt(14))));
                made += squad(level, at, 2 + r.nextInt(3), true, 0, seat,
                        new Vec3(0, 65, -182));
            }
        }

        if (now >= seat.nextEvent && !cut) {
            seat.nextEvent = now + 1500 + r.nextInt(1500);
            // Events are picked evenly from all four kinds; a beast pick while one is alive turns
            // into a drop.
            event(level, p, seat, Event.values()[r.nextInt(Event.values().length)], now);
        }
        return made;
    }

    private static Vec3 ground(ServerLevel level, Vec3 at) {
        BlockPos b = BlockPos.containing(at);
        // In an unloaded chunk the point is returned as given, not dropped to the ground.
        if (!level.hasChunkAt(b)) return at;
        return new Vec3(at.x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                b.getX(), b.getZ()) + 0.1, at.z);
    }

    private static void say(ServerPlayer p, String key, ChatFormatting colour) {
        // Shown on the action bar, not in chat.
        p.displayClientMessage(Component.translatable(key).withStyle(colour), true);
    }

    private static void event(ServerLevel level, ServerPlayer p, Seat seat, Event what, long now) {
        RandomSource r = level.getRandom();
        Vec3 pos = p.position();
        double a = r.nextDouble() * Math.PI * 2;

        switch (what) {
            case BEAST -> {
                if (beast != null) {
                    // Only one beast at a time; a drop happens instead.
                    event(level, p, seat, Event.DROP, now);
                    return;
                }
                Vec3 from = pos.add(Math.cos(a) * 150, 70, Math.sin(a) * 150);
                LeviathanEntity b = ChitauriRegistry.LEVIATHAN.get().create(level);
                // If the chunk where the beast would appear is not loaded, nothing happens and no
                // message is sent, while the next event is still scheduled.
                if (b == null || !level.hasChunkAt(BlockPos.containing(from))) return;
                b.moveTo(from.x, from.y, from.z, 0, 0);
                b.setup(fighters(level, pos), pos.subtract(from).multiply(1, 0, 1));
                b.focus = pos;
                level.addFreshEntity(b);
                beast = b.getUUID();
                // Past 2400 ticks the beast goes once no player is within 90 blocks.
                beastUntil = now + 2400;
                say(p, "melmelix.prime.event.beast", ChatFormatting.RED);
            }
            case SHELLING -> {
                // A line of seven shells walking across the player's area, marked before they land.
                Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
                // The line starts 22 blocks behind the player along the walk direction and 9 to 16
                // blocks to one side, so it passes beside the player rather than over them.
                Vec3 start = pos.add(dir.scale(-22)).add(new Vec3(-dir.z, 0, dir.x).scale(9 + r.nextInt(8)));
                for (int i = 0; i < 7; i++) {
                    Vec3 at = ground(level, start.add(dir.scale(i * 7.0)).add(
                            (r.nextDouble() - 0.5) * 4, 0, (r.nextDouble() - 0.5) * 4));
                    // Positions are stored as raw double bits in a long array with the landing
                    // time last; shells reads them back the same way. Shells land 50 ticks from
                    // now and then every 9 ticks, about 7 blocks apart.
                    seat.shells.add(new long[] {Double.doubleToLongBits(at.x), Double.doubleToLongBits(at.y),
                            Double.doubleToLongBits(at.z), now + 50 + i * 9});
                }
                say(p, "melmelix.prime.event.shelling", ChatFormatting.RED);
                level.playSound(null, p.blockPosition(), SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 1.5f, 0.5f);
            }
            case DROP -> {
                Vec3 at = ground(level, pos.add(Math.cos(a) * 26, 0, Math.sin(a) * 26));
                int f = fighters(level, pos);
                // Dropped squads share the hive id range and head to the player's position at the
                // time of the drop.
                int id = 1000 + (++seat.squad);
                for (int i = 0; i < 5; i++) {
                    WarSoldierEntity s = soldier(level, at, 6, i, false, kind(r), 0, f, id, pos);
                    if (s != null) {
                        // Lifted high above the spawn point so they fall in.
                        s.setPos(s.getX(), s.getY() + 36 + i * 3, s.getZ());
                        s.dropped();
                        level.sendParticles(new DustParticleOptions(new Vector3f(0.6f, 0.45f, 1f), 2), s.getX(),
                                s.getY(), s.getZ(), 12, 0.4, 0.4, 0.4, 0);
                    }
                }
                say(p, "melmelix.prime.event.drop", ChatFormatting.RED);
                level.playSound(null, BlockPos.containing(at), SoundEvents.TRIDENT_THUNDER.value(), SoundSource.HOSTILE, 2f, 0.6f);
            }
            case PUSH -> {
                // A rogue squad coming in from behind the player.
                Vec3 back = new Vec3(pos.x, 0, pos.z); // away from the foundry, which sits at origin
                back = back.lengthSqr() < 1 ? new Vec3(0, 0, -1) : back.normalize();
                Vec3 at = ground(level, pos.add(back.scale(28)));
                squad(level, at, 6, true, 0, seat, new Vec3(0, 65, -182));
                say(p, "melmelix.prime.event.push", ChatFormatting.AQUA);
                level.playSound(null, BlockPos.containing(at), SoundEvents.RAID_HORN.value(), SoundSource.NEUTRAL, 24f, 1.3f);
            }
        }
    }

    /** Live shells: show a warning while counting down, then explode. */
    private static void shells(ServerLevel level, Seat seat, long now) {
        Iterator<long[]> it = seat.shells.iterator();
        while (it.hasNext()) {
            long[] s = it.next();
            double x = Double.longBitsToDouble(s[0]), y = Double.longBitsToDouble(s[1]),
                    z = Double.longBitsToDouble(s[2]);
            long left = s[3] - now;
            if (left > 0) {
                // Markers show every third tick; the falling trail starts 1.6 blocks up per tick
                // left, so it comes down to the landing point as the count nears zero.
                if (left % 3 == 0) {
                    // A ring on the ground where it will land.
                    for (int i = 0; i < 10; i++) {
                        double t = i * Math.PI / 5 + now * 0.2;
                        level.sendParticles(new DustParticleOptions(new Vector3f(1f, 0.2f, 0.5f), 1.3f),
                                x + Math.cos(t) * 3.2, y + 0.2, z + Math.sin(t) * 3.2, 1, 0, 0, 0, 0);
                    }
                    level.sendParticles(ParticleTypes.END_ROD, x, y + left * 1.6, z, 2, 0.1, 1.5, 0.1, 0);
                }
                continue;
            }
            it.remove();
            // The blast breaks no blocks.
            level.explode(null, x, y + 0.5, z, 3.6f, false, Level.ExplosionInteraction.NONE);
            level.sendParticles(ParticleTypes.FLASH, x, y + 1, z, 1, 0, 0, 0, 0);
        }
    }

    /** Sends each queued signal line once its time has come. */
    private static void lines(ServerPlayer p, Seat seat, long now) {
        Iterator<Object[]> it = seat.lines.iterator();
        while (it.hasNext()) {
            Object[] l = it.next();
            // Lines are sent in list order once due; a line not yet due does not hold back later
            // ones.
            if (now < (long) l[0]) continue;
            it.remove();
            p.sendSystemMessage(Component.translatable("melmelix.prime.signal.who")
                    .withStyle(ChatFormatting.AQUA)
                    .append(Component.translatable((String) l[1]).withStyle(ChatFormatting.WHITE)));
        }
    }

    /* ===== the foundry ===== */

    private static int foundry(ServerLevel level, ServerPlayer p, Seat seat, long now, boolean cut, int total,
                               PrimeState state) {
        // Once the link is cut, neither guards nor the Overseer appear.
        if (cut) return 0;
        int storey = PrimeWorld.storey(p.getY());
        int made = 0;
        RandomSource r = level.getRandom();
        /*
         * Guard squads spawn around the player; higher storeys allow more of
         * them nearby, and from storey 3 up some squads are ranked.
         */
        if (now >= seat.nextGuard && total < TOTAL_CAP && near(level, p, 44, false) < 4 + storey) {
            seat.nextGuard = now + 140 + r.nextInt(120);
            double a = r.nextDouble() * Math.PI * 2;
            Vec3 at = p.position().add(Math.cos(a) * (18 + r.nextInt(10)), 0.5, Math.sin(a) * (18 + r.nextInt(10)));
            // Only points within 168 blocks of the origin on both axes get a squad; other rolls
            // still use up the timer.
            if (Math.max(Math.abs(at.x), Math.abs(at.z)) < 168) {
                // From storey 3 up, about one squad in three is ranked.
                int rank = storey >= 3 && r.nextInt(3) == 0 ? 1 : 0;
                made += squad(level, at, 2 + r.nextInt(2), false, rank, seat, p.position());
            }
        }

        // The Overseer appears on its dais when a player on storey 4 comes within 46 blocks.
        Vec3 dais = new Vec3(PrimePlan.OVERSEER[0] + 0.5, PrimePlan.OVERSEER[1], PrimePlan.OVERSEER[2] + 0.5);
        // The Overseer does not come back while a living one is known or until OVERSEER_BACK ticks
        // after the last one fell; a negative overseerDownAt means it has never fallen since
        // reset.
        if (storey == 4 && p.position().distanceToSqr(dais) < 46 * 46
                && alive(level, overseer) == null
                && (state.overseerDownAt < 0 || now - state.overseerDownAt > OVERSEER_BACK)
                && level.hasChunkAt(BlockPos.containing(dais))) {
            WarSoldierEntity o = PrimeRegistry.LEGIONARY.get().create(level);
            if (o != null) {
                o.moveTo(dais.x, dais.y, dais.z, 180, 0);
                // The Overseer is a ranked-2 brute and gets no squad id.
                o.setup(ChitauriEntity.Kind.BRUTE, 1, fighters(level, dais));
                o.rank(2);
                level.addFreshEntity(o);
                overseer = o.getUUID();
                level.playSound(null, o.blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 3f, 0.6f);
                for (ServerPlayer q : level.players())
                    if (q.position().distanceToSqr(dais) < 70 * 70)
                        say(q, "melmelix.prime.overseer.wakes", ChatFormatting.LIGHT_PURPLE);
                made++;
            }
        }
        return made;
    }

    @Nullable
    private static Entity alive(ServerLevel level, @Nullable UUID id) {
        Entity e = id == null ? null : level.getEntity(id);
        return e != null && e.isAlive() ? e : null;
    }

    /**
     * The Overseer fell: record the time and send the cipher line to
     * players within 80 blocks.
     */
    static void overseerDown(ServerLevel level, WarSoldierEntity o) {
        PrimeState s = PrimeState.get(level);
        s.overseerDownAt = level.getGameTime();
        s.setDirty();
        // Clearing the id lets a new Overseer appear once the wait has passed.
        overseer = null;
        for (ServerPlayer q : level.players())
            if (q.distanceToSqr(o) < 80 * 80)
                q.sendSystemMessage(Component.translatable("melmelix.prime.signal.who")
                        .withStyle(ChatFormatting.AQUA)
                        .append(Component.translatable("melmelix.prime.signal.cipher").withStyle(ChatFormatting.WHITE)));
    }

    /* ===== the ship ===== */

    private static int ship(ServerLevel level, ServerPlayer p, Seat seat, long now, boolean cut, int total,
                            PrimeState state) {
        if (cut) return 0;
        int made = 0;
        RandomSource r = level.getRandom();
        // Past x = 43 the player is on the bridge.
        boolean bridge = p.getX() > 43;

        if (!bridge && now >= seat.nextGuard && total < TOTAL_CAP && near(level, p, 40, false) < 5) {
            seat.nextGuard = now + 160 + r.nextInt(100);
            // Spawned ahead of the player, toward the bridge.
            Vec3 at = new Vec3(Math.min(36, p.getX() + 16 + r.nextInt(10)), 275.2,
                    (r.nextDouble() - 0.5) * 10);
            made += squad(level, at, 2 + r.nextInt(2), false, 1, seat, p.position());
        }

        // The regent appears when a non-creative player is on the bridge and none is alive.
        if (bridge) {
            // A creative player on the bridge does not bring the regent out.
            if (alive(level, regent) == null && !p.isCreative()) {
                RegentEntity g = PrimeRegistry.REGENT.get().create(level);
                if (g != null) {
                    g.moveTo(PrimePlan.REGENT[0] + 0.5, PrimePlan.REGENT[1], PrimePlan.REGENT[2] + 0.5, 90, 0);
                    g.setupRegent(fighters(level, g.position()));
                    level.addFreshEntity(g);
                    regent = g.getUUID();
                    level.playSound(null, g.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 3f, 0.6f);
                    // Title card for everyone on the ship.
                    for (ServerPlayer q : level.players())
                        if (PrimeWorld.zone(q.getX(), q.getY(), q.getZ()) == PrimeWorld.Zone.SHIP) {
                            q.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
                            q.connection.send(new ClientboundSetSubtitleTextPacket(
                                    Component.translatable("melmelix.prime.regent.subtitle").withStyle(ChatFormatting.GRAY)));
                            q.connection.send(new ClientboundSetTitleTextPacket(
                                    Component.translatable("entity.melmelix.hive_regent").withStyle(ChatFormatting.DARK_RED)));
                        }
                    made++;
                }
            }
        }
        return made;
    }

    /** Spawns {@code n} ranked soldiers in a ring around the bridge centre. */
    static void reinforce(ServerLevel level, RegentEntity by, int n) {
        // A throwaway seat, since these soldiers belong to no player.
        Seat seat = new Seat();
        Vec3 mid = new Vec3(PrimePlan.BRIDGE[0] + 0.5, PrimePlan.BRIDGE[1] + 0.2, PrimePlan.BRIDGE[2] + 0.5);
        int f = fighters(level, mid);
        for (int i = 0; i < n; i++) {
            // Soldiers are spread at equal angles on a 13-block ring; n must be above zero or the
            // angle divides by zero.
            double a = i * Math.PI * 2 / n;
            Vec3 at = mid.add(Math.cos(a) * 13, 0, Math.sin(a) * 13);
            // All reinforcements share squad id 900 and have no objective.
            WarSoldierEntity s = soldier(level, at, 2, i, false, kind(level.getRandom()), 1, f, 900, null);
            if (s != null)
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, s.getX(), s.getY() + 1, s.getZ(), 30, 0.3, 0.8, 0.3, 0.02);
        }
        level.playSound(null, BlockPos.containing(mid), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3f, 0.6f);
    }

    /** The regent left without dying; a new one can appear. */
    static void regentLeft(ServerLevel level) {
        regent = null;
    }

    /* ===== the hand being cut ===== */

    /** The regent is down: the link is cut, the hive powers down, and listeners are told. */
    static void regentDown(ServerLevel level, RegentEntity g) {
        regent = null;
        PrimeState s = PrimeState.get(level);
        s.regentDownAt = level.getGameTime();
        s.wins++;
        s.setDirty();

        // Every non-rogue Chitauri except the regent powers down; leviathans are severed.
        for (Entity e : level.getAllEntities()) {
            // Rogues are left as they are; the order of these checks means a leviathan is only
            // severed if it is not a Chitauri soldier.
            if (e instanceof ChitauriEntity c && !c.rogue() && c != g) c.powerDown();
            else if (e instanceof LeviathanEntity lev) lev.sever();
        }
        // Players on the ship are passed to the listeners.
        List<ServerPlayer> aboard = new ArrayList<>();
        for (ServerPlayer q : level.players()) {
            q.connection.send(new ClientboundSetTitlesAnimationPacket(10, 80, 30));
            q.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.translatable("melmelix.prime.won.subtitle").withStyle(ChatFormatting.GRAY)));
            q.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable("melmelix.prime.won.title").withStyle(ChatFormatting.AQUA)));
            q.sendSystemMessage(Component.translatable("melmelix.prime.signal.who").withStyle(ChatFormatting.AQUA)
                    .append(Component.translatable("melmelix.prime.signal.won").withStyle(ChatFormatting.WHITE)));
            if (PrimeWorld.zone(q.getX(), q.getY(), q.getZ()) == PrimeWorld.Zone.SHIP) aboard.add(q);
        }
        level.playSound(null, g.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 6f, 0.5f);
        // Listeners run after the titles and power-down, in the order they were added.
        for (var l : WON_LISTENERS) l.accept(level, aboard);
    }

    /**
     * Called when the regent falls, with the level and the players aboard
     * the ship.
     */
    public static final java.util.List<BiConsumer<ServerLevel, List<ServerPlayer>>> WON_LISTENERS = new ArrayList<>();

    /*
     * A leviathan killed in Prime, unless it was severed, drops alloy, a
     * power core and data shards.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof LeviathanEntity lev) || !(lev.level() instanceof ServerLevel level)) return;
        // Severed leviathans drop nothing.
        if (!PrimeWorld.isPrime(level) || lev.severed()) return;
        Vec3 at = lev.centre();
        // The loot lands at the killing player's feet, or at the beast otherwise.
        Entity k = event.getSource().getEntity();
        Vec3 to = k instanceof ServerPlayer sp ? sp.position() : at;
        for (ItemStack st : List.of(new ItemStack(WreckRegistry.CHITAURI_ALLOY.get(), 8),
                new ItemStack(PrimeRegistry.POWER_CORE.get()),
                new ItemStack(PrimeRegistry.DATA_SHARD.get(), 3))) {
            ItemEntity it = new ItemEntity(level, to.x, to.y + 0.5, to.z, st);
            it.setPickUpDelay(10);
            level.addFreshEntity(it);
        }
    }

    /* ===== commands ===== */

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> c = Commands.literal("prime")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("go").executes(ctx -> go(ctx.getSource(),
                        0, 66, -620)))
                .then(Commands.literal("foundry").executes(ctx -> go(ctx.getSource(),
                        0, 65, -188)))
                .then(Commands.literal("ship").executes(ctx -> go(ctx.getSource(),
                        PrimePlan.LIFT_TOP[0], PrimePlan.LIFT_TOP[1], PrimePlan.LIFT_TOP[2])))
                // Makes the caller's next field event fire on the next check.
                .then(Commands.literal("event").executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    // Setting the time to zero fires an event on the next check, unless the link
                    // is cut.
                    if (PrimeWorld.isPrime(p.level())) SEATS.computeIfAbsent(p.getUUID(), u -> new Seat()).nextEvent = 0;
                    return 1;
                }))
                .then(Commands.literal("reset").executes(ctx -> {
                    ServerLevel prime = ctx.getSource().getServer().getLevel(PrimeWorld.LEVEL);
                    if (prime != null) {
                        PrimeState s = PrimeState.get(prime);
                        // Resetting both times to -1 ends any link cut and lets the Overseer
                        // appear at once.
                        s.regentDownAt = -1;
                        s.overseerDownAt = -1;
                        s.setDirty();
                    }
                    return 1;
                }));
        event.getDispatcher().register(Commands.literal("melmelix").then(c));
    }

    private static int go(CommandSourceStack source, int x, int y, int z) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        ServerLevel prime = source.getServer().getLevel(PrimeWorld.LEVEL);
        if (prime == null) return 0;
        p.teleportTo(prime, x + 0.5, y, z + 0.5, 0f, 0f);
        return 1;
    }
}
