package com.melmelix.worthy;

import com.melmelix.ability.HeldAbilities;
import com.melmelix.gauntlet.CreativeGauntletItem;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GauntletItem;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.options.WorthinessOptions;
import com.melmelix.pointbreak.jotun.JotunKit;
import com.melmelix.quest.StoryMode;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.StormbreakerItem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * The general weapon-worthiness lock.
 *
 * <p>Each god weapon has one {@link Gate}, and a player who does not meet it is stopped from
 * wielding the weapon: attacks with it are cancelled and the player is warned.
 *
 * <p>Mjolnir's gate is the binding: the enchanted hammer needs both the worthiness and the
 * hammer moment.
 */
@EventBusSubscriber(modid = "melmelix")
public final class WeaponLock {

    /** Ticks between two warnings to one player. */
    private static final int WARN_EVERY = 40;

    /**
     * Last warning time per player, in game ticks. Entries are only dropped when the server stops,
     * so one map outlives every level.
     */
    private static final Map<UUID, Long> WARNED = new HashMap<>();

    private WeaponLock() {}

    /** Whether the weapon lock applies in this level. */
    public static boolean on(Level level) {
        // Story mode is checked first, so a story-less world is never locked, whatever the option
        // says.
        if (StoryMode.off(level)) {
            return false; // a world with no story has no locks
        }
        // With no level or on the client, the option's own value is read; on the server it is read
        // for that server.
        return level == null || level.isClientSide()
                ? WorthinessOptions.WEAPON_LOCK.get()
                : WorthinessOptions.WEAPON_LOCK.get(level.getServer());
    }

    /** The lock on this stack, or null where there is no weapon to lock. */
    public static Gate gate(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        if (stack.getItem() instanceof MjolnirItem) {
            // Only the enchanted hammer is bound; a plain one is not locked
            return MjolnirItem.enchanted(stack) ? Gate.BINDING : null;
        }
        if (stack.getItem() instanceof StormbreakerItem) {
            return Gate.STORMBREAKER;
        }
        if (stack.getItem() instanceof GauntletItem && !CreativeGauntletItem.is(stack)) {
            return Gate.GAUNTLET;
        }
        return null;
    }

    /**
     * May this player wield the stack? Yes for anything not locked, in creative, with the lock
     * off, for a player who meets the gate, and for the Jotun's own kit when the player wields it.
     */
    public static boolean canWield(Player player, ItemStack stack) {
        Gate gate = gate(stack);
        // A stack with no gate passes before the player is looked at, so a null player may hold
        // anything unlocked.
        if (gate == null || player == null || player.isCreative() || !on(player.level())) {
            return true;
        }
        // && binds tighter than ||: the Jotun's kit passes on its own, even where worthiness or
        // the hammer moment fall short.
        return Worthiness.get(player) >= gate.of(player)
                && (gate != Gate.BINDING || Worthiness.hammerMoment(player))
                || JotunKit.isStory(stack) && JotunKit.wields(player);
    }

    /** Whether the player meets the binding and may lift Mjolnir. No warning is given. */
    public static boolean mayLiftMjolnir(Player player) {
        // Unlike canWield this needs no stack, so any Jotun wielder may lift Mjolnir, and a null
        // player may too.
        return player == null || player.isCreative() || !on(player.level())
                || Worthiness.get(player) >= Gate.BINDING.of(player) && Worthiness.hammerMoment(player)
                || JotunKit.wields(player);
    }

    /** A denied use is warned; returns true when the caller must give way. */
    public static boolean refuse(Player player, ItemStack stack) {
        if (canWield(player, stack)) {
            return false;
        }
        // Only a server player is warned; on the client the use is still refused, just silently.
        if (player instanceof ServerPlayer sp) {
            warn(sp, stack);
        }
        return true;
    }

    /**
     * Warns the player when the ability comes from a held bar whose source stack they may not
     * wield.
     */
    public static void refuseAbility(ServerPlayer player, GemAbility ability) {
        // Only the first bar whose source is locked and holds the ability is warned about, and
        // only once per call.
        for (HeldAbilities.Bar bar : HeldAbilities.bars(player)) {
            if (canWield(player, bar.source())) {
                continue;
            }
            for (GauntletData.Entry e : bar.entries()) {
                if (e.ability() == ability) {
                    warn(player, bar.source());
                    return;
                }
            }
        }
    }

    /** The recall abilities are never locked out. */
    public static boolean exempt(GemAbility ability) {
        return ability == GemAbility.RECALL_MJOLNIR || ability == GemAbility.RECALL_STORMBREAKER;
    }

    private static void warn(ServerPlayer player, ItemStack stack) {
        long now = player.serverLevel().getGameTime();
        Long last = WARNED.get(player.getUUID());
        // The now >= last test lets a clock that ran backwards (a new level, a changed time) warn
        // again at once, not wait.
        if (last != null && now - last < WARN_EVERY && now >= last) {
            return;
        }
        // The time is stored before the message is chosen, so a locked hint also starts the quiet
        // spell.
        WARNED.put(player.getUUID(), now);
        Gate gate = gate(stack);
        // Worthiness not unlocked yet: the locked hint is the whole message
        if (!Worthiness.unlocked(player)) {
            player.displayClientMessage(Worthiness.lockedHint(player).copy()
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // The binding has its own message; other gates show the required strength
        Component msg = gate == Gate.BINDING
                ? Component.translatable("message.melmelix.mjolnir.cannot_lift")
                : Component.translatable("message.melmelix.weapon.not_strong_enough",
                        gate == null ? 0 : gate.get(player.server));
        player.displayClientMessage(msg.copy().withStyle(ChatFormatting.RED), true);
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (refuse(player, player.getMainHandItem())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Game times restart with each world, so stale times from a stopped server are dropped
        // here.
        WARNED.clear();
    }
}
