/*
 * Runs a timed laptop boot that unlocks story progress flag 32 for one player. use() checks the
 * player's Iron Man progress, records the user and start tick, and freezes the player. serverTick
 * then measures elapsed game time against start to play effects, cancel the boot, complete it at
 * tick 90 or clear it from tick 170. The user and start fields are saved and synced to clients,
 * and client loads feed them into WorkbenchAnims for the animation.
 */
package com.melmelix.ironman.workshop;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.story.IronManProgress;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LaptopBlockEntity extends BlockEntity {
    public static final int ONLINE_TICKS = 80;

    /**
     * One fixed modifier id, so hold() can check whether the freeze is already applied and remove
     * exactly that modifier.
     */
    private static final ResourceLocation HOLD_ID = MelmeLixMod.id("laptop_hold");

    /** The player being booted — synced so every viewer can animate. */
    private UUID user;
    /** Server-time tick the boot started; drives the client animation timeline. */
    private long start;

    public LaptopBlockEntity(BlockPos pos, BlockState state) {
        super(Workshop.LAPTOP_BE.get(), pos, state);
    }

    public UUID user() { return user; }
    public long start() { return start; }

    /**
     * Open the laptop: starts a 90-tick boot during which the player can't walk/jump.
     * Completing the boot sets progress flag 32.
     */
    public void use(Player player) {
        // Runs only on the server for a real server player, so a client-side call changes nothing.
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) return;
        long now = server.getGameTime();
        // A boot counts as running while fewer than 90 ticks have passed; for example start 1000
        // and now 1050 gives 50, so the click is refused, and the current user gets no message.
        if (user != null && now - start < 90) {
            if (!user.equals(player.getUUID())) say(player, "message.melmelix.laptop.busy", ChatFormatting.GRAY);
            return;
        }
        var rec = IronManProgress.of(sp);
        // Needs all four suit pieces and progress flag 4 not yet set.
        if (rec.suitPieces < 4 || rec.has(4)) {
            say(player, "message.melmelix.laptop.no_suit", ChatFormatting.GRAY);
            server.playSound(null, getBlockPos(), SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.4f, 0.6f);
            return;
        }
        // Already unlocked.
        if (rec.has(32)) {
            say(player, "message.melmelix.laptop.already", ChatFormatting.AQUA);
            return;
        }
        // The fields are set before changed() so the synced packet already carries the new user
        // and start.
        user = player.getUUID();
        start = now;
        hold(player, true);
        changed();
        say(player, "message.melmelix.laptop.booting", ChatFormatting.GREEN);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, LaptopBlockEntity be) {
        if (!(level instanceof ServerLevel server) || be.user == null) return;
        // Elapsed ticks since the boot began; a start later than the current time gives a negative
        // value, which the last branch clears.
        long t = server.getGameTime() - be.start;
        Player player = server.getPlayerByUUID(be.user);
        if (t < 90) {
            // Keep the user pinned; cancel if they walked off.
            if (player == null || !player.isAlive() || player.distanceToSqr(pos.getCenter()) > 9) {
                // May pass null when the player is offline, which hold() ignores.
                hold(player, false);
                be.user = null;
                be.changed();
                return;
            }
            // Every 3 ticks there is a key click, with a random pitch between 1.7 and 2.1.
            if (t % 3 == 0) server.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.2f, 1.7f + server.getRandom().nextFloat() * 0.4f);
            // Every 5 ticks the arms swing, switching hands: t=0 main, t=5 off, t=10 main.
            if (t % 5 == 0) player.swing(t / 5 % 2 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
            // Beeps at t=10, 30, 50 and 70.
            if (t % 20 == 10) server.playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.15f, 1.4f);
        } else if (t == 90) {
            hold(player, false);
            if (player instanceof ServerPlayer sp) {
                var rec = IronManProgress.of(sp);
                rec.set(32, true);
                IronManProgress.changed(sp);
                say(sp, "message.melmelix.laptop.online", ChatFormatting.GREEN);
            }
            server.playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.6f, 2f);
            server.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.5f, 1.6f);
            // The user is kept after completion so clients can finish the animation; it is only
            // cleared at t=170.
            be.changed();
        } else if (t >= 170 || t < 0) {
            be.user = null;
            be.changed();
        }
    }

    private static void say(Player player, String key, ChatFormatting color) {
        // The true argument shows the text above the hotbar instead of in chat.
        player.displayClientMessage(Component.translatable(key).withStyle(color), true);
    }

    private static void hold(Player player, boolean on) {
        if (player == null) return;
        for (Holder<Attribute> attr : List.of(Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH)) {
            AttributeInstance inst = player.getAttribute(attr);
            if (inst == null) continue;
            if (on && !inst.hasModifier(HOLD_ID)) {
                // Multiplies the final value by (1 + -1), so movement speed and jump strength both
                // become 0.
                inst.addTransientModifier(new AttributeModifier(HOLD_ID, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            } else if (!on && inst.hasModifier(HOLD_ID)) {
                inst.removeModifier(HOLD_ID);
            }
        }
    }

    /** Frees a mid-boot user so they aren't left frozen. */
    public void released() {
        // Unfreezes the user if they are online, then drops the user.
        if (user != null && level instanceof ServerLevel server) hold(server.getPlayerByUUID(user), false);
        user = null;
    }

    private void changed() {
        setChanged();
        // The client update makes the level request getUpdatePacket(), which is how viewers
        // receive user and start.
        if (level != null) { BlockState s = getBlockState(); level.sendBlockUpdated(getBlockPos(), s, s, Block.UPDATE_CLIENT); }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putLong("start", start);
        // When user is null it is not written, and loadAdditional reads its absence as null.
        if (user != null) tag.putUUID("user", user);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        start = tag.getLong("start");
        user = tag.hasUUID("user") ? tag.getUUID("user") : null;
        // On the client, the bench's old animation is cleared first so a cancelled boot stops
        // animating.
        if (level != null && level.isClientSide) {
            WorkbenchAnims.clearBench(getBlockPos());
            if (user != null) WorkbenchAnims.set(user, WorkbenchAnims.TYPE, start, getBlockPos());
        }
    }

    /**
     * The update tag is the full save data, so clients get the same start and user fields the
     * server stores.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
