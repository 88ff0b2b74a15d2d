package com.melmelix.hydra;

import com.melmelix.bossfight.BossFights;
import com.melmelix.quest.QuestLog;
import com.melmelix.world.ArtifactRegistry;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Red Skull's End: once the skull is beaten in the ice cave, the End's dragon rises as the
 * {@link SkullDragon}. The fight is kept in {@link BossFights} over the main island while a skull
 * dragon lives; when it falls, the win is recorded and the Red Skull is found on Vormir from then
 * on ({@link #onVormir}). Boss tests spawn a test dragon of their own, which records nothing.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SkullDragonFight {
    private SkullDragonFight() {}

    /** Fight id handed to {@link BossFights}. */
    public static final String FIGHT = "skull_dragon";
    /** Recorded once the skull dragon is beaten. */
    public static final String BEATEN = "skull_dragon_beaten";

    /** The arena: the main island around the exit portal. */
    private static final double ARENA_R = 150.0;
    /** Offense values handed to {@link BossFights} for the kept fight. */
    private static final double OFFENSE = 0.90, OFFENSE_CAP = 3.30;
    /** The End's obsidian towers stand on a ring of this radius around the portal. */
    private static final double TOWER_RING = 42.0;
    /** How close to a tower's axis building counts as tower work. */
    private static final double TOWER_REACH = 7.0;

    /** The skull dragon the fight follows, or null. */
    private static UUID dragon;

    /** Has the skull dragon been beaten, so that the Red Skull waits on Vormir? */
    public static boolean onVormir(MinecraftServer server) {
        return server != null && ArtifactRegistry.get(server.overworld()).isPlaced(BEATEN);
    }

    /** Whether a skull dragon fight is under way. */
    public static boolean engaged() {
        return dragon != null;
    }

    /** Forgets the win, so the End's dragon rises as the skull dragon again. */
    public static void forget(MinecraftServer server) {
        if (server == null) return;
        ArtifactRegistry.get(server.overworld()).forget(BEATEN);
    }

    /** Points a player who just finished chapter 3.1 at the Red Skull's End, while it stands. */
    public static void ch31Hint(ServerPlayer p) {
        if (onVormir(p.server)) return;
        p.sendSystemMessage(Component.translatable("message.melmelix.skull_dragon.hint")
                .withStyle(ChatFormatting.DARK_RED));
    }

    /** Whether {@code pos} is on or right by one of the End's towers, where building is allowed. */
    public static boolean towerWork(ServerLevel level, BlockPos pos) {
        if (level.dimension() != Level.END) return false;
        for (int i = 0; i < 10; i++) {
            double a = 2.0 * (-Math.PI + Math.PI / 10.0 * i);
            double dx = pos.getX() + 0.5 - Math.floor(TOWER_RING * Math.cos(a));
            double dz = pos.getZ() + 0.5 - Math.floor(TOWER_RING * Math.sin(a));
            if (dx * dx + dz * dz <= TOWER_REACH * TOWER_REACH) return true;
        }
        return false;
    }

    /** A fighter walks away from the fight. Returns whether they were one of its fighters. */
    public static boolean abandon(ServerPlayer p) {
        BossFights.Fight f = BossFights.get(FIGHT);
        if (f == null || !f.isFighter(p)) return false;
        BossFights.leave(p);
        return true;
    }

    /** Kills a skull dragon outright (the boss slayer); it counts as beaten. */
    public static boolean slay(EnderDragon d) {
        if (!(d.level() instanceof ServerLevel level)) return false;
        d.setHealth(0.0F);
        d.getPhaseManager().setPhase(EnderDragonPhase.DYING);
        won(level, d);
        return true;
    }

    // ---- boss tests --------------------------------------------------------------------------

    /** Why a test cannot start now, or null when it can. */
    public static String testRefusal(MinecraftServer server) {
        if (server.getLevel(Level.END) == null) return "no_level";
        // A real fight in progress is not interrupted.
        if (engaged()) return "busy";
        return null;
    }

    /** Where a tested player lands: on the island, south of the exit portal. */
    public static Vec3 testLanding(ServerLevel end) {
        int y = end.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 24);
        return new Vec3(0.5, Math.max(y, 60), 24.5);
    }

    /** Starts a test fight: a test skull dragon rises over the portal. */
    public static boolean testStart(ServerLevel end, ServerPlayer p) {
        EnderDragon d = EntityType.ENDER_DRAGON.create(end);
        if (d == null) return false;
        SkullDragon.convert(d, true);
        d.moveTo(0.5, 128.0, 0.5, end.random.nextFloat() * 360.0F, 0.0F);
        d.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
        if (!end.addFreshEntity(d)) return false;
        dragon = d.getUUID();
        keep(end, d);
        return true;
    }

    /** Ends a test fight: the test dragon goes and the fight is released. */
    public static void testEnd(MinecraftServer server) {
        ServerLevel end = server.getLevel(Level.END);
        if (end != null) {
            for (EnderDragon d : end.getDragons()) {
                if (SkullDragon.isTest(d)) d.discard();
            }
        }
        dragon = null;
        BossFights.end(FIGHT);
    }

    // ---- the running fight -------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ServerLevel end = server.getLevel(Level.END);
        if (end == null) return;
        EnderDragon d = dragon == null ? null : end.getEntity(dragon) instanceof EnderDragon e ? e : null;
        if (d != null) {
            if (!d.isAlive() || d.dragonDeathTime > 0) {
                won(end, d);
            } else {
                keep(end, d);
            }
            return;
        }
        if (dragon != null) {
            // Gone without dying (unloaded or removed): the fight is off.
            dragon = null;
            BossFights.end(FIGHT);
        }
        // Once a second: after the Red Skull's defeat the End's own dragon rises as the skull
        // dragon, while players are there and it has not been beaten.
        if (server.getTickCount() % 20 != 7 || end.players().isEmpty()
                || onVormir(server) || !RedSkullFight.defeated(server)) return;
        for (EnderDragon e : end.getDragons()) {
            if (!e.isAlive() || e.dragonDeathTime > 0) continue;
            if (!SkullDragon.is(e)) SkullDragon.convert(e, false);
            dragon = e.getUUID();
            keep(end, e);
            break;
        }
    }

    private static void keep(ServerLevel end, EnderDragon d) {
        BossFights.keep(FIGHT, end, new Vec3(0.5, 64.0, 0.5), ARENA_R)
                .boss(d)
                .offense(OFFENSE, OFFENSE_CAP);
    }

    /** The skull dragon fell: end the fight and, unless it was a test, record the win. */
    private static void won(ServerLevel end, EnderDragon d) {
        dragon = null;
        boolean test = SkullDragon.isTest(d);
        QuestLog.slainBy(end.getServer(), FIGHT, FIGHT);
        BossFights.end(FIGHT);
        if (test) return;
        ArtifactRegistry.get(end.getServer().overworld()).placed(BEATEN, Level.END, BlockPos.ZERO);
        for (ServerPlayer p : end.players()) {
            p.sendSystemMessage(Component.translatable("message.melmelix.skull_dragon.won")
                    .withStyle(ChatFormatting.AQUA));
        }
    }
}
