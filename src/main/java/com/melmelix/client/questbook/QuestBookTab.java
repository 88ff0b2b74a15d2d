package com.melmelix.client.questbook;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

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
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * A tab on the survival and creative inventory screens that opens the quest book. In the survival
 * inventory it hangs below the window, or turned against its right edge when there is no room
 * below; in the creative inventory it is a small square button.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class QuestBookTab {

    /**
     * One sheet holding two 26×28 faces side by side, plain then hovered; the blits pick a face by
     * u and treat the sheet as 52 wide.
     */
    private static final ResourceLocation TAB =
            MelmeLixMod.id("textures/gui/quest_book/tab.png");
    /**
     * Two 14-pixel faces side by side, plain then hovered, on a 28×14 sheet.
     */
    private static final ResourceLocation BUTTON =
            MelmeLixMod.id("textures/gui/quest_book/book_button.png");

    /** A tab's face texture is 26×28; it overlaps the window edge by JOIN pixels. */
    static final int TAB_W = 26;
    static final int TAB_H = 28;
    /**
     * The widget is only TAB_H - JOIN tall, so the JOIN pixels drawn over the window take no
     * clicks.
     */
    static final int JOIN = 4;

    /** Survival inventory size and the tab's x offset within it. */
    private static final int SURVIVAL_W = 176;
    private static final int SURVIVAL_H = 166;
    private static final int SURVIVAL_X = 146;

    /** The creative button: a 14-pixel square at this offset. */
    private static final int BUTTON_SIZE = 14;
    private static final int CREATIVE_X = 153;
    private static final int CREATIVE_Y = 36;

    /** Screen width from which the tab stays visible beside an open recipe book. */
    private static final int NARROW = 379;

    private QuestBookTab() {}

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) {
            // Both screen types are AbstractContainerScreens, so the cast cannot fail here.
            Tab tab = new Tab((AbstractContainerScreen<?>) screen);
            // Placed before it is added, so position and visibility are right before the first
            // render event.
            tab.place();
            // The listener is how the tab reaches the screen's children, where onRender finds it
            // again.
            event.addListener(tab);
        }
    }

    /** Re-seats the tab each frame: the recipe book and the creative tabs both change the layout. */
    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Pre event) {
        Screen screen = event.getScreen();
        if (!(screen instanceof InventoryScreen) && !(screen instanceof CreativeModeInventoryScreen)) return;
        for (GuiEventListener child : screen.children()) {
            if (child instanceof Tab tab) tab.place();
        }
    }

    /** Clears the client's quest book state on logout. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        QuestBookClient.clear();
    }

    static final class Tab extends AbstractWidget {

        private final AbstractContainerScreen<?> screen;
        private boolean creative;
        /**
         * True when a tab below the window would run off the bottom of the screen; it then sits
         * turned against the window's right edge instead.
         */
        private boolean side;

        Tab(AbstractContainerScreen<?> screen) {
            // The starting size is the below-window shape; place() sets the real size and
            // position.
            super(0, 0, TAB_W, TAB_H - JOIN, Component.translatable("gui.melmelix.quest_book.open"));
            this.screen = screen;
            setTooltip(Tooltip.create(Component.translatable("gui.melmelix.quest_book.open")));
        }

        void place() {
            creative = screen instanceof CreativeModeInventoryScreen;
            boolean clear = true;

            if (creative) {
                // Only shown while the creative inventory tab is selected.
                try {
                    // If this call fails, the creative button is hidden rather than shown over
                    // another tab.
                    clear = ((CreativeModeInventoryScreen) screen).isInventoryOpen();
                } catch (RuntimeException | LinkageError e) {
                    clear = false;
                }
                setWidth(BUTTON_SIZE);
                setHeight(BUTTON_SIZE);
                setX(screen.getGuiLeft() + CREATIVE_X);
                setY(screen.getGuiTop() + CREATIVE_Y);
            } else {
                if (screen instanceof InventoryScreen inv) {
                    try {
                        // If this check fails in the survival inventory, the tab stays shown.
                        clear = !inv.getRecipeBookComponent().isVisible() || screen.width >= NARROW;
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                }
                int bottom = screen.getGuiTop() + SURVIVAL_H;
                // For example, with a screen 200 high the window top is 17 and its bottom 183; 183
                // + 24 > 200, so the tab goes to the side.
                side = bottom + TAB_H - JOIN > screen.height;
                if (side) {
                    // Width and height are swapped, because the face is drawn turned a quarter
                    // turn.
                    setWidth(TAB_H - JOIN);
                    setHeight(TAB_W);
                    // Starts at the window's right edge; the turned face reaches JOIN pixels back
                    // over it.
                    setX(screen.getGuiLeft() + SURVIVAL_W);
                    // The turned tab's lower end sits 6 pixels above the window's bottom edge.
                    setY(bottom - TAB_W - 6);
                } else {
                    setWidth(TAB_W);
                    setHeight(TAB_H - JOIN);
                    setX(screen.getGuiLeft() + SURVIVAL_X);
                    setY(bottom);
                }
            }
            // Visibility and input go together, so a hidden tab can never be clicked.
            this.visible = clear;
            this.active = clear;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Blending lets the texture's transparent pixels show the screen behind them.
            RenderSystem.enableBlend();
            // 0 selects the plain face, 1 the hovered face.
            int u = isHovered() ? 1 : 0;
            if (creative) {
                g.blit(BUTTON, getX(), getY(), u * BUTTON_SIZE, 0, BUTTON_SIZE, BUTTON_SIZE,
                        BUTTON_SIZE * 2, BUTTON_SIZE);
            } else if (side) {
                // Turned a quarter turn so the tab's joining edge meets the window's right side.
                g.pose().pushPose();
                // After the -90° turn the face's x axis runs up the screen, so the origin goes to
                // the lower end, TAB_W down. The face's top rows, which are its joining edge, land
                // JOIN pixels inside the window.
                g.pose().translate(getX() - JOIN, getY() + TAB_W, 0);
                g.pose().mulPose(com.mojang.math.Axis.ZP.rotationDegrees(-90.0f));
                g.blit(TAB, 0, 0, u * TAB_W, 0, TAB_W, TAB_H, TAB_W * 2, TAB_H);
                g.pose().popPose();
            } else {
                // Drawn JOIN pixels above the widget, so the face's top rows cover the window's
                // bottom edge.
                g.blit(TAB, getX(), getY() - JOIN, u * TAB_W, 0, TAB_W, TAB_H, TAB_W * 2, TAB_H);
            }
            RenderSystem.disableBlend();
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            Minecraft mc = Minecraft.getInstance();
            // Only opens with a player present and nothing held on the cursor.
            if (mc.player == null || !screen.getMenu().getCarried().isEmpty()) return;
            // The screen is passed along with the call.
            QuestBookClient.open(screen);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            this.defaultButtonNarrationText(output);
        }
    }
}
