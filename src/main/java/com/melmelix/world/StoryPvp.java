package com.melmelix.world;

import com.melmelix.ability.stone.soul.BoundEchoes;
import com.melmelix.party.Parties;
import com.melmelix.party.PartyData;
import com.melmelix.power.UndeadArmy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Story PvP — damage between players.
 *
 * <p>Every hurt is traced back to the {@linkplain #playerBehind(net.minecraft.world.entity.Entity) player behind it},
 * so a summon's or projectile's blow is judged like its player's own. A hit on a player is refused when the server has
 * PvP off, or when both are party allies and the attacker's friendly fire is off. It is cancelled before damage lands.
 */
@EventBusSubscriber(modid = "melmelix")
public final class StoryPvp {
    private StoryPvp() {
    }

    /** Last time (server game-time) an attacker was told — so a spamming attacker gets one line, not twenty. */
    private static final Map<UUID, Long> TOLD = new HashMap<>();

    /**
     * The player behind an entity, if there is one: the player itself, the owner of a bound echo or of risen undead,
     * or, following owners for up to five steps, whoever owns it.
     */
    public static ServerPlayer playerBehind(Entity e) {
        // The limit of five stops loops where owners point at each other; a longer chain counts as
        // having no player behind it.
        for (int i = 0; i < 5 && e != null; i++) {
            if (e instanceof ServerPlayer p) {
                return p;
            }
            ServerPlayer echo = BoundEchoes.ownerOf(e);
            if (echo != null) {
                return echo;
            }
            UUID risen = UndeadArmy.ownerOf(e);
            if (risen != null && e.getServer() != null) {
                // Risen undead whose owner is offline lead to no player, and the search stops
                // there.
                return e.getServer().getPlayerList().getPlayer(risen);
            }
            Entity next = null;
            if (e instanceof OwnableEntity o) {
                next = o.getOwner();
            }
            // Ownable owners win over traceable ones, so a tamed projectile-like entity follows
            // its tamer.
            if (next == null && e instanceof TraceableEntity t) {
                next = t.getOwner();
            }
            e = next;
        }
        return null;
    }

    /** Is hurting {@code victim} from {@code attacker} refused? */
    public static boolean blocked(ServerPlayer attacker, ServerPlayer victim) {
        if (attacker == null || victim == null || attacker == victim) {
            // Hits with no player behind them are never refused here.
            return false; // self-damage, mishaps and environment are never "PvP"
        }
        // 1. The server's PvP switch: off means no player can be hit by another.
        if (!attacker.server.isPvpAllowed()) {
            return true;
        }
        // 2. On: party allies are safe unless the attacker has friendly fire on.
        return Parties.allies(attacker, victim) && !PartyData.get(attacker.server).friendlyFire(attacker.getUUID());
    }

    /** Would a hit on {@code target} from {@code by} be refused? */
    public static boolean shields(Entity target, Entity by) {
        return target instanceof ServerPlayer victim && by != null && !by.level().isClientSide
                && blocked(playerBehind(by), victim);
    }

    /** Cancels refused hits and tells the attacker why, at most once every 40 ticks. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim) || event.isCanceled()) {
            return;
        }
        DamageSource src = event.getSource();
        ServerPlayer attacker = playerBehind(src.getEntity());
        // Falls back on the direct entity when the credited source entity leads to no player.
        if (attacker == null) {
            attacker = playerBehind(src.getDirectEntity());
        }
        if (!blocked(attacker, victim)) {
            return;
        }
        event.setCanceled(true);
        long now = attacker.serverLevel().getGameTime();
        Long last = TOLD.get(attacker.getUUID());
        // now < last covers game time going backwards, e.g. after a time reset, which would
        // otherwise hold the message back.
        if (last == null || now - last >= 40 || now < last) {
            TOLD.put(attacker.getUUID(), now);
            // PvP still on means the hit was refused for party allies; off means server PvP is the
            // reason.
            boolean ally = attacker.server.isPvpAllowed();
            attacker.displayClientMessage(Component
                            .translatable(ally ? "message.melmelix.party.ally_hit" : "message.melmelix.pvp.off")
                            .withStyle(ChatFormatting.YELLOW),
                    true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry means a returning attacker is told on the first refused hit.
        TOLD.remove(event.getEntity().getUUID());
    }
}
