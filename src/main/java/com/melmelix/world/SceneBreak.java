package com.melmelix.world;

import com.melmelix.MelmeLixMod;
import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.chambers.MalekithEntity;
import com.melmelix.chambers.MalekithFight;
import com.melmelix.forge.ForgeEntity;
import com.melmelix.hydra.SkullDragonFight;
import com.melmelix.knowhere.CasinoJackpot;
import com.melmelix.magic.MagicFreeze;
import com.melmelix.ronan.RonanFight;
import com.melmelix.sanctum.Astral;
import com.melmelix.sanctum.SanctumArena;
import com.melmelix.sanctum.TimeJourney;
import com.melmelix.soulstone.SoulStoneFight;
import com.melmelix.svartalfheim.ConvergenceHold;
import com.melmelix.westview.WestviewArena;
import com.melmelix.world.asgard.OdinsWrath;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Scene break. When an operator moves a player with <code>/tp</code>, <code>/teleport</code> or
 * <code>/spreadplayers</code>, any story scene holding that player (fights, gates, freezes, cutscenes) is ended so the
 * command goes through.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SceneBreak {
    private SceneBreak() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Players an operator's command broke out of a scene, stamped with the server tick it happened in. */
    private static final Map<UUID, Integer> FORCED = new ConcurrentHashMap<>();

    /** Command teleports only — the events a scene break answers. */
    private static boolean command(EntityTeleportEvent event) {
        // Other teleport causes, such as ender pearls or chorus fruit, never break a scene.
        return event instanceof EntityTeleportEvent.TeleportCommand
                || event instanceof EntityTeleportEvent.SpreadPlayersCommand;
    }

    /** Was this entity broken out of a scene by an operator's command during the current server tick? */
    public static boolean forced(Entity e) {
        Integer t = FORCED.get(e.getUUID());
        // The stamp is compared with the current tick, so a stamp from an earlier tick reads as
        // false even before onServerTick clears it.
        return t != null && e.getServer() != null && t == e.getServer().getTickCount();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCommandTeleport(EntityTeleportEvent event) {
        if (!command(event) || event.isCanceled() || event.getEntity().level().isClientSide()) {
            return;
        }
        // Every command teleport is noted, non-player entities included, before the player check
        // below.
        RealmGuard.noteCommand(event.getEntity());
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Cancelled here so listeners in between skip it; onCommandTeleportLast lets it through again.
        if (breakFor(p)) {
            // The tick stamp lets onCommandTeleportLast recognise this same teleport and undo the
            // cancel; it is cleared at the end of the tick.
            FORCED.put(p.getUUID(), p.server.getTickCount());
            event.setCanceled(true);
        }
    }

    /**
     * Receives cancelled events so it can reverse the early cancel once every listener in between
     * has been skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onCommandTeleportLast(EntityTeleportEvent event) {
        // Only a teleport cancelled by onCommandTeleport in this tick is let through; a cancel
        // from any other listener on a player not forced this tick stays in place.
        if (command(event) && event.getEntity() instanceof ServerPlayer p && forced(p)) {
            event.setCanceled(false);
        }
    }

    /**
     * Runs one break-off step so that a throw in one system doesn't skip the others. Returns the step's own result;
     * a failure is logged and counts as false.
     */
    private static boolean step(String what, BooleanSupplier end) {
        try {
            // A step returns true only when it actually ended something for this player.
            return end.getAsBoolean();
        } catch (RuntimeException e) {
            LOGGER.error("Infinity Bound: couldn't end {} for an operator's teleport", what, e);
            return false;
        }
    }

    public static boolean breakFor(ServerPlayer p) {
        // A player already held by a cutscene, lock, fight or hold counts as in a scene even if no
        // step below reports ending anything.
        boolean in = Cutscenes.isHeld(p) || TeleportLock.locked(p) || fighting(p)
                || ConvergenceHold.holds(p);
        in |= step("the forge", () -> ForgeEntity.abortAndRefund(p));
        in |= step("Odin's wrath", () -> OdinsWrath.spare(p));
        in |= step("the Time Journey", () -> TimeJourney.letGo(p));
        in |= step("the casino jackpot", () -> CasinoJackpot.letGo(p));
        in |= step("an astral projection", () -> {
            // Not astral means nothing to end, so this step leaves the result unchanged.
            if (!Astral.isAstral(p)) return false;
            Astral.end(p);
            return true;
        });
        in |= step("the Red Skull's End fight", () -> SkullDragonFight.abandon(p));
        in |= step("Ronan's fight", () -> RonanFight.abandon(p));
        in |= step("Malekith's fight", () -> malekith(p));
        in |= step("the Ancient One's trial", () -> {
            SanctumArena a = SanctumArena.find(p);
            return a != null && a.abandon(p);
        });
        in |= step("Westview's fight", () -> {
            // Westview is only looked up when the player stands in that dimension.
            if (!p.level().dimension().location().equals(MelmeLixMod.id("westview"))) return false;
            WestviewArena a = WestviewArena.find(p.level());
            return a != null && a.abandon(p);
        });
        in |= step("the Soul Stone's fight", () -> {
            // Only the current Soul Stone fighter fails the fight; anyone else leaves it running.
            if (!p.getUUID().equals(SoulStoneFight.fighter(p.server))) return false;
            SoulStoneFight.fail(p.server, false);
            return true;
        });
        // The shared releases run last and only when some scene held the player, after each system
        // has ended its own part.
        if (in) {
            step("the fights", () -> { BossFights.leave(p); return true; });
            step("a freeze", () -> { MagicFreeze.unfreeze(p); return true; });
            step("the cutscene", () -> { Cutscenes.release(p); return true; });
        }
        return in;
    }

    private static boolean fighting(ServerPlayer p) {
        for (String id : BossFights.ids()) {
            BossFights.Fight f = BossFights.get(id);
            if (f != null && f.isFighter(p)) {
                return true;
            }
        }
        return false;
    }

    /** Takes an engaged fighter out of Malekith's fight in the Chambers; the fight is called off if no other fighter is left. */
    private static boolean malekith(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel level) || !MalekithFight.isChambers(level)) return false;
        MalekithEntity m = MalekithFight.boss(level);
        List<ServerPlayer> all = MalekithFight.fighters(level);
        BossFights.Fight f = BossFights.get("malekith");
        // Either the shared fight registry or Malekith's own fighter list may name the player.
        boolean fighter = f != null && f.isFighter(p) || all.contains(p);
        if (m == null || !m.engaged() || !fighter) return false;
        // Dead and exempt players don't count as fighters left behind, so they don't keep the
        // fight going.
        boolean others = all.stream().anyMatch(o -> o != p && o.isAlive() && !BossFights.exempt(o));
        if (!others) MalekithFight.callOff(level, false);   // the last fighter walking out ends the fight
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs after every tick, so a stamp never outlives the tick it was made in.
        if (!FORCED.isEmpty()) {
            FORCED.clear();
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Stamps hold player UUIDs and tick counts, which mean nothing on the next server start.
        FORCED.clear();
    }
}
