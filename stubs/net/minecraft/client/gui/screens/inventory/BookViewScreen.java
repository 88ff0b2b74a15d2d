// Stand-in for the host's BookViewScreen: only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

public class BookViewScreen extends Screen {
    private final BookAccess book;

    public BookViewScreen(BookAccess book) {
        super(Component.empty());
        this.book = book;
    }

    public record BookAccess(List<? extends FormattedText> pages) {
    }
}
