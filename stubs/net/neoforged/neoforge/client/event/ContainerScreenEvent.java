// Stand-in for the host's ContainerScreenEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.bus.api.Event;

public class ContainerScreenEvent extends Event {
    private final AbstractContainerScreen<?> containerScreen;

    public ContainerScreenEvent(AbstractContainerScreen<?> containerScreen) {
        this.containerScreen = containerScreen;
    }

    public AbstractContainerScreen<?> getContainerScreen() {
        return containerScreen;
    }

    public static abstract class Render extends ContainerScreenEvent {
        private final GuiGraphics guiGraphics;

        public Render(AbstractContainerScreen<?> containerScreen, GuiGraphics guiGraphics) {
            super(containerScreen);
            this.guiGraphics = guiGraphics;
        }

        public GuiGraphics getGuiGraphics() {
            return guiGraphics;
        }

        public static class Background extends Render {
            public Background(AbstractContainerScreen<?> containerScreen, GuiGraphics guiGraphics) {
                super(containerScreen, guiGraphics);
            }
        }
    }
}
