/*
 * Each server tick, a living non-spectator whose suit counts as broken gets slower movement and
 * weaker jumps and loses survival flight, and every 16 ticks sparks, smoke and sometimes a crackle
 * are spawned around them. Crouching still on the ground then starts a countdown, kept in a shared
 * per-player map of start ticks, after which suit pieces are moved into the inventory. Both
 * attribute modifiers are recomputed every tick, so they also drop away as soon as the player is
 * no longer down.
 */
package com.melmelix.ironman.suitfx;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suit.Mark1Armor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * A broken suit, wearing. The shell slows and stiffens, a faint electrical
 * fault plays across it, flight drops away. Stay still and crouch a few
 * seconds and the armour strips itself off into the inventory; pieces that
 * do not fit stay worn.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SuitPowerDown {

    private SuitPowerDown() {}

    /** Movement speed multiplier while broken. */
    public static final double SLOW = -0.55;
    /** Jump-strength loss — reads as a stiff, dragging suit. */
    public static final double HEAVY = -0.4;
    /** Ticks crouched and still before the suit strips off (~2.5 s). */
    public static final int STRIP_TICKS = 50;

    private static final ResourceLocation SPEED_ID =
        MelmeLixMod.id("suit_broken_speed");
    private static final ResourceLocation JUMP_ID =
        MelmeLixMod.id("suit_broken_jump");

    /** When each wearer started holding still; cleared the moment they move. */
    private static final Map<UUID, Integer> STRIP = new ConcurrentHashMap<>();

    /** Whether this player wears a broken suit — FAB-assembled or whole Mark I. */
    public static boolean down(Player player) {
        return player != null && !player.isSpectator()
            && SuitBreak.broken(player)
            && (SuitRuntime.worn(player).isPresent() || Mark1Armor.fullSet(player));
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        boolean down = player.isAlive() && down(player);

        // Runs even when not down: a zero amount removes the modifier, so repairing or unequipping
        // the suit restores normal movement.
        modifier(player, Attributes.MOVEMENT_SPEED, SPEED_ID, down ? SLOW : 0.0);
        modifier(player, Attributes.JUMP_STRENGTH, JUMP_ID, down ? HEAVY : 0.0);

        // Leaving the broken state resets any strip countdown, so it cannot resume from an old
        // start tick.
        if (!down) {
            STRIP.remove(player.getUUID());
            return;
        }

        // A broken suit drops the player out of flight. Creative keeps its wings.
        if (player.getAbilities().flying && !player.isCreative()) {
            // onUpdateAbilities sends the changed abilities to the client; without it the client
            // would keep flying.
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }

        ServerLevel level = player.serverLevel();
        // Once every 16 ticks, at a random point 0.35 blocks from the body and between 0.6 and 1.6
        // blocks above the feet.
        if (player.tickCount % 16 == 0) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
            double x = player.getX() + Math.cos(angle) * 0.35;
            double z = player.getZ() + Math.sin(angle) * 0.35;
            double y = player.getY() + 0.6 + player.getRandom().nextDouble() * 1.0;
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, z, 4, 0.08, 0.08, 0.08, 0.2);
            level.sendParticles(ParticleTypes.SMOKE, x, y + 0.1, z, 2, 0.05, 0.05, 0.05, 0.01);
            // About one effect burst in three also plays the burnout sound, with pitch between 1.5
            // and 1.8.
            if (player.getRandom().nextInt(3) == 0) {
                level.playSound(null, x, y, z, SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.PLAYERS,
                    0.25F, 1.5F + player.getRandom().nextFloat() * 0.3F);
            }
        }

        strip(player);
    }

    /** Crouched and still, the suit strips itself off the wearer. */
    private static void strip(ServerPlayer player) {
        // onground + barely moving + sneaking.
        boolean still = player.isShiftKeyDown()
            && player.onGround()
            && player.getDeltaMovement().horizontalDistanceSqr() < 1.0E-3 * 4;
        // Stillness needs sneaking, ground contact and a squared horizontal speed under 0.004,
        // about 0.063 blocks per tick; any break restarts the countdown.
        if (!still) {
            STRIP.remove(player.getUUID());
            return;
        }
        // Only the first still tick is stored; later ticks keep it, so held counts ticks since the
        // player began holding still.
        int since = STRIP.computeIfAbsent(player.getUUID(), k -> player.tickCount);
        int held = player.tickCount - since;
        if (held < STRIP_TICKS) {
            // Countdown in seconds, shown once a second.
            if (held % 20 == 0) {
                // Rounds the remaining ticks up to seconds: held 0 gives 69/20 = 3, held 20 gives
                // 2, held 40 gives 1.
                int left = (STRIP_TICKS - held + 19) / 20;
                player.displayClientMessage(
                    Component.translatable("message.melmelix.suit_broken.removing", left)
                        .withStyle(ChatFormatting.GRAY),
                    true);
            }
            return;
        }

        // Cleared before stripping so a player still crouching starts a fresh 50-tick count on
        // later ticks.
        STRIP.remove(player.getUUID());

        int kept = 0;
        for (EquipmentSlot slot : SuitRuntime.SLOTS) {
            ItemStack worn = player.getItemBySlot(slot);
            // Slots without a suit piece are left as they are.
            if (!SuitDefence.suitPiece(worn)) continue;
            ItemStack piece = worn.copy();
            // A copy is offered to the inventory; the slot is emptied only when the add succeeds
            // and consumes the whole copy, otherwise the piece stays worn and is counted as kept.
            if (!player.getInventory().add(piece) || !piece.isEmpty()) {
                kept++;
            } else {
                player.setItemSlot(slot, ItemStack.EMPTY);
            }
        }

        // Pushes the changed equipment and inventory slots to the client.
        player.inventoryMenu.broadcastChanges();

        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
            SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 0.9F, 0.7F);

        // Any piece left worn switches to the red "removed_full" message instead of the aqua
        // "removed" one.
        player.displayClientMessage(
            Component.translatable(kept > 0
                ? "message.melmelix.suit_broken.removed_full"
                : "message.melmelix.suit_broken.removed")
                .withStyle(kept > 0 ? ChatFormatting.RED : ChatFormatting.AQUA),
            true);
    }

    private static void modifier(ServerPlayer player, Holder<Attribute> attribute,
            ResourceLocation id, double v) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst == null) return;
        AttributeModifier cur = inst.getModifier(id);
        // A zero amount means the modifier should be absent.
        if (v == 0.0) {
            if (cur != null) inst.removeModifier(id);
            return;
        }
        // Skips the update when the same amount is already applied, so the attribute is not
        // touched every tick.
        if (cur != null && cur.amount() == v) return;
        // ADD_MULTIPLIED_TOTAL scales the final value by 1 + v: SLOW leaves 45 % of speed and
        // HEAVY 60 % of jump strength.
        inst.addOrUpdateTransientModifier(new AttributeModifier(id, v, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
}
