package com.melmelix.options.client;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * A gear button on the player inventory, opening {@link OptionsScreen}. It goes on the two screens that are the player's own,
 * inventory and creative, and on no other container screen.
 * <p>
 * The button is built on {@link ScreenEvent.Init.Post}, and repositioned on every {@link ScreenEvent.Render.Pre} so it follows
 * the screen and hides while the creative inventory tab is not open.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class OptionsGear
{
    /**
     * The texture holds two SIZE-square frames side by side, normal then hovered.
     */
    private static final ResourceLocation TEXTURE = MelmeLixMod.id("textures/gui/options_gear.png");

    private static final int SIZE = 14;

    /* offsets from the screen's top-left corner */
    private static final int SURVIVAL_X = 155;
    private static final int SURVIVAL_Y = 64;

    private static final int CREATIVE_X = 170;
    private static final int CREATIVE_Y = 36;

    private OptionsGear()
    {
    }

    /** Adds the button whenever a player-inventory screen is initialised. */
    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event)
    {
        Screen screen = event.getScreen();

        // Only the player's own inventory screens get the gear; other container screens are left
        // untouched.
        if (!(screen instanceof InventoryScreen) && !(screen instanceof CreativeModeInventoryScreen))
        {
            return;
        }

        // The cast holds because both accepted screen types are container screens.
        Gear gear = new Gear((AbstractContainerScreen<?>) screen);
        gear.place();

        event.addListener(gear);
    }

    /** Repositions the button before each frame of a player-inventory screen. */
    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Pre event)
    {
        Screen screen = event.getScreen();

        // Moving the gear every frame keeps it on place when the screen's left or top shifts, and
        // follows creative tab switches.
        if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen)
        {
            for (GuiEventListener child : screen.children())
            {
                if (child instanceof Gear gear)
                {
                    gear.place();
                }
            }
        }
    }

    /** The gear button itself. */
    static final class Gear extends AbstractWidget
    {
        private final AbstractContainerScreen<?> screen;

        Gear(AbstractContainerScreen<?> screen)
        {
            super(0, 0, SIZE, SIZE, Component.translatable("gui.melmelix.options.gear"));

            this.screen = screen;
            this.setTooltip(Tooltip.create(Component.translatable("gui.melmelix.options.gear")));
        }

        /**
         * Moves the button to its spot on the screen, and on the creative screen shows it only while the inventory tab is open.
         */
        void place()
        {
            // Each screen type has its own offset from the container's top-left.
            boolean creative = screen instanceof CreativeModeInventoryScreen;
            boolean visible = true;

            if (creative)
            {
                try
                {
                    /* a failing read hides the button rather than breaking the screen */
                    visible = ((CreativeModeInventoryScreen) screen).isInventoryOpen();
                }
                catch (RuntimeException | LinkageError e)
                {
                    visible = false;
                }
            }

            // Inactive as well as hidden, so a hidden gear cannot take clicks.
            this.visible = visible;
            this.active = visible;

            this.setX(screen.getGuiLeft() + (creative ? CREATIVE_X : SURVIVAL_X));
            this.setY(screen.getGuiTop() + (creative ? CREATIVE_Y : SURVIVAL_Y));
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
        {
            RenderSystem.enableBlend();
            // The u offset picks the hovered frame at x = SIZE, or the normal one at 0, from a
            // texture 2*SIZE wide.
            graphics.blit(TEXTURE, this.getX(), this.getY(), this.isHovered() ? (float) SIZE : 0.0F, 0.0F, SIZE, SIZE, 2 * SIZE, SIZE);
            RenderSystem.disableBlend();
        }

        @Override
        public void onClick(double mouseX, double mouseY)
        {
            Minecraft minecraft = Minecraft.getInstance();

            /* a player holding something is rearranging their inventory, not asking after the options */
            if (minecraft.player != null && screen.getMenu().getCarried().isEmpty())
            {
                OptionsClient.open(screen);
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narration)
        {
            this.defaultButtonNarrationText(narration);
        }
    }
}
