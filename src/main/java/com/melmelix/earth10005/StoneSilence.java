/*
 * Keeps stone powers from working while a player is inside the level that Earth10005.isLevel
 * accepts. refuses is the gate for using an ability: outside that level it leaves the decision to
 * PowerSuppression.refuses, and inside it refuses only when the player is silenced for STONES and
 * the ability is a stone power. quiet turns off running stone abilities and ends flight, adding
 * slow falling if the player was airborne. The event handlers call quiet on arrival by dimension
 * change or login, and every tenth tick while MIND flight is active. NOTED limits how often each
 * player sees the action-bar notice and is cleared on logout.
 */
package com.melmelix.earth10005;

import com.melmelix.ability.HeldAbilities;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.flight.Flight;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.power.suppress.PowerSuppression;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "melmelix")
public final class StoneSilence {

    /**
     * Minimum gap in game ticks between two notices to one player; 30 ticks is 1.5 seconds at 20
     * ticks per second.
     */
    public static final int NOTE_GAP = 30;
    /**
     * Slow-falling duration granted by quiet: 200 ticks, or 10 seconds.
     */
    private static final int FALL_GUARD = 200;
    /** Who last got the silenced-stones notice, and at which game time. */
    private static final Map<UUID, Long> NOTED = new HashMap<>();

    /** Toggle abilities that are silenced along with the non-toggle ones. */
    private static final Set<GemAbility> OFF_BY_PRESS = EnumSet.of(
            GemAbility.PROJECTILE_HALT, GemAbility.TIME_FLOW, GemAbility.TIME_FREEZE,
            GemAbility.DAY_SHIFT, GemAbility.INVISIBILITY, GemAbility.ALL_SIGHT,
            GemAbility.NIGHT_VISION, GemAbility.FLIGHT, GemAbility.INTANGIBILITY,
            GemAbility.OPEN_EYE);

    private StoneSilence() {}

    public static boolean silenced(Entity e) {
        return PowerSuppression.silenced(e, PowerSuppression.Power.STONES);
    }

    public static boolean stoneBar(HeldAbilities.Kind kind) {
        return kind == HeldAbilities.Kind.GAUNTLET
                || kind == HeldAbilities.Kind.STONE
                || kind == HeldAbilities.Kind.EYE;
    }

    public static boolean mutes(Player player, HeldAbilities.Bar bar) {
        return PowerSuppression.mutesBar(player, bar);
    }

    /** Does any stone bar grant {@code ability}, while every other granting bar is a stone bar? */
    public static boolean isStonePower(Player player, GemAbility ability) {
        boolean stone = false;
        for (HeldAbilities.Bar bar : HeldAbilities.bars(player)) {
            for (GauntletData.Entry e : bar.entries()) {
                if (e.ability() != ability) continue;
                // A single non-stone bar granting the ability makes it not a stone power, even if
                // stone bars also grant it; with no granting bar at all the result stays false.
                if (!stoneBar(bar.kind())) return false;
                stone = true;
            }
        }
        return stone;
    }

    public static boolean refuses(ServerPlayer player, GemAbility ability) {
        // Outside the level this class adds nothing and the general suppression rule decides
        // alone.
        if (!Earth10005.isLevel(player.level())) return PowerSuppression.refuses(player, ability);
        if (!silenced(player) || !isStonePower(player, ability)) return false;
        note(player);
        return true;
    }

    public static void note(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        Long last = NOTED.get(player.getUUID());
        // Skips only when the last notice was under NOTE_GAP ticks ago: with last 100, now 120 is
        // skipped and now 130 shows; now >= last makes an earlier game time, such as 50, show and
        // reset the entry.
        if (last != null && now - last < NOTE_GAP && now >= last) return;
        NOTED.put(player.getUUID(), now);
        player.displayClientMessage(Component.translatable(
                "message.melmelix.earth_10005.stones_silent"
        ).withStyle(ChatFormatting.DARK_GREEN), true);
    }

    public static void quiet(ServerPlayer player) {
        // Silences every non-toggle stone ability plus the toggles in OFF_BY_PRESS; any other
        // stone toggle is left running.
        ServerAbilities.silence(player, a -> (!a.isToggle() || OFF_BY_PRESS.contains(a))
                && isStonePower(player, a));
        // Read before Flight.stop, so the fall guard still knows the player had been flying.
        boolean flew = Flight.isFlying(player);
        Flight.stop(player);
        // Resetting fall distance and adding slow falling keeps ended flight from becoming a
        // damaging fall; creative and spectator players are left alone.
        if ((flew || !player.onGround())
                && !player.isCreative() && !player.isSpectator()) {
            player.resetFallDistance();
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, FALL_GUARD, 0,
                    false, false, true));
        }
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!Earth10005.isLevel(event.getTo())) return;
        quiet(p);
        // Shows the notice only when the player holds at least one gauntlet, stone or eye bar.
        if (!HeldAbilities.bars(p).stream().filter(b -> stoneBar(b.kind())).toList().isEmpty()) {
            note(p);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && Earth10005.isLevel(p.level())) {
            quiet(p);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Checks only on ticks where tickCount ends in 3 modulo 10 (3, 13, 23 and so on) rather
        // than on every tick.
        if (p.tickCount % 10 != 3 || !Earth10005.isLevel(p.level())) return;
        Flight.State s = Flight.state(p);
        // Flight drawn from MIND is cut off again at each check for as long as the player stays in
        // the level.
        if (s != null && s.source() == Flight.Source.MIND) {
            quiet(p);
            note(p);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the entry so the map keeps no players who have left.
        NOTED.remove(event.getEntity().getUUID());
    }
}
