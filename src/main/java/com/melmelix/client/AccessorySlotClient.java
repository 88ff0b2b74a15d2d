package com.melmelix.client;

import com.melmelix.accessory.AccessoryContainer;
import com.melmelix.accessory.CapeContainer;
import com.melmelix.accessory.CoreContainer;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.storm.Weapon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ContainerScreenEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Draws slot frames behind the accessory, cape and core slots on the player
 * inventory screens (a darker frame when the core slot is closed), and a
 * tooltip when hovering the empty core slot with nothing on the cursor.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class AccessorySlotClient {
    private AccessorySlotClient() {}

    @SubscribeEvent
    public static void onBackground(ContainerScreenEvent.Render.Background event) {
        AbstractContainerScreen<?> screen = event.getContainerScreen();
        // Only the survival and creative inventories get frames. Other container screens are left
        // alone.
        if (!(screen instanceof InventoryScreen) && !(screen instanceof CreativeModeInventoryScreen)) return;
        // Frame every active slot backed by one of the extra containers.
        for (Slot slot : screen.getMenu().slots) {
            // Inactive slots are skipped, for example slots on creative tabs that are not shown.
            if (!slot.isActive()) continue;
            if (slot.container instanceof AccessoryContainer || slot.container instanceof CapeContainer) {
                // The frame starts one pixel up and left of the 16px slot so it surrounds it as an
                // 18px box.
                frame(event.getGuiGraphics(), screen.getGuiLeft() + slot.x - 1,
                        screen.getGuiTop() + slot.y - 1, false);
            } else if (slot.container instanceof CoreContainer core) {
                frame(event.getGuiGraphics(), screen.getGuiLeft() + slot.x - 1,
                        screen.getGuiTop() + slot.y - 1,
                        CoreSlot.closed(core.player()));
            }
        }
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) return;
        if (!(screen instanceof InventoryScreen) && !(screen instanceof CreativeModeInventoryScreen)) return;
        Slot slot = screen.getSlotUnderMouse();
        if (slot == null || !(slot.container instanceof CoreContainer core)) return;
        // Stay out of the real slot's way: an item's own tooltip covers any hover.
        if (slot.hasItem() || !screen.getMenu().getCarried().isEmpty()) return;
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("slot.melmelix.core"));
        // A closed slot shows what closed it instead of the description.
        Weapon by = CoreSlot.closedBy(core.player());
        lines.add(by != null
                ? CoreSlot.closedText(by).withStyle(ChatFormatting.RED)
                : Component.translatable("slot.melmelix.core.desc").withStyle(ChatFormatting.GRAY));
        event.getGuiGraphics().renderComponentTooltip(Minecraft.getInstance().font, lines,
                event.getMouseX(), event.getMouseY());
    }

    private static void frame(GuiGraphics g, int x, int y, boolean closed) {
        // The closed slot gets a darker fill. A dark top-left edge and a white bottom-right edge
        // give the sunken slot look.
        g.fill(x, y, x + 18, y + 18, closed ? 0xFF6B6B6B : 0xFF8B8B8B);
        g.fill(x, y, x + 17, y + 1, 0xFF373737);
        g.fill(x, y, x + 1, y + 17, 0xFF373737);
        g.fill(x + 1, y + 17, x + 18, y + 18, 0xFFFFFFFF);
        g.fill(x + 17, y + 1, x + 18, y + 18, 0xFFFFFFFF);
    }
}
