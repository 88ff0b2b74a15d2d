/*
 * Intercepts creative slot-set packets right after the packet is moved onto the server thread.
 * Packets for any slot other than the three custom ones go back to vanilla; for those three, this
 * hook decides the whole outcome.
 */
package com.melmelix.mixin;

import com.melmelix.accessory.AccessorySlot;
import com.melmelix.accessory.CapeSlot;
import com.melmelix.accessory.CoreSlot;

import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Handles creative-mode slot packets aimed at the accessory, cape and core
 * slots itself instead of vanilla. The packet is only applied for players
 * with infinite materials, and the stack is checked with the same filters
 * the slots use; a rejected stack resyncs the menu to the client.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class CreativeAccessorySlotMixin {

    @Shadow
    public ServerPlayer player;

    @Inject(
            method = "handleSetCreativeModeSlot",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/server/level/ServerLevel;)V",
                    shift = At.Shift.AFTER),
            cancellable = true,
            require = 0)
    private void melmelix$accessorySlot(ServerboundSetCreativeModeSlotPacket packet, CallbackInfo ci) {
        // Each index lookup gives a negative value when its slot is absent from the menu, so the
        // checks below only match slots that exist.
        int acc = AccessorySlot.index(player.inventoryMenu);
        int cape = CapeSlot.index(player.inventoryMenu);
        int core = CoreSlot.index(player.inventoryMenu);
        boolean isCape = cape >= 0 && packet.slotNum() == cape;
        boolean isCore = core >= 0 && packet.slotNum() == core;
        if (!isCape && !isCore && (acc < 0 || packet.slotNum() != acc)) {
            return;
        }
        // Cancelled before the permission check, so a packet for these slots from a player without
        // infinite materials is dropped rather than passed to vanilla.
        ci.cancel();
        if (!player.hasInfiniteMaterials()) {
            return;
        }
        ItemStack stack = packet.itemStack();
        Slot slot = player.inventoryMenu.getSlot(packet.slotNum());
        // An empty stack always clears the slot; the filters apply only to items being placed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else if (isCore
                ? !CoreSlot.accepts(player, stack)
                : isCape ? !CapeSlot.accepts(stack) : !AccessorySlot.accepts(player, stack)) {
            // Returns without broadcasting; the full resend alone puts the client's copy of the
            // slot back in line with the server.
            player.inventoryMenu.sendAllDataToRemote();
            return;
        } else {
            // Only one item is placed: a packet carrying 64 sets a stack of 1.
            slot.setByPlayer(stack.copyWithCount(1));
        }
        player.inventoryMenu.broadcastChanges();
    }
}
