/*
 * Shows a picker for one transit stop. It lays the board's options out as buttons in two columns,
 * filled column by column. Each button's label and tooltip show the destination, line, wait and
 * ride times. Every option button and the Clear button go through pick, which sends the stop and
 * the chosen destination to the server and then closes the screen.
 */
package com.melmelix.world.wakanda.transit.client;

import com.melmelix.world.wakanda.transit.TransitNetwork;
import com.melmelix.world.wakanda.transit.TransitServer;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Destination picker for a transit stop. Lists the board's options in two columns;
 * picking one sends a Choose to the server and closes the screen.
 */
public class DestinationScreen extends Screen {

  private final TransitNetwork.Board board;
  /**
   * Vertical pitch of each button row: buttons are 20 pixels tall, which leaves a 2-pixel gap.
   */
  private static final int ROW = 22;

  public DestinationScreen(TransitNetwork.Board board) {
    super(Component.translatable("screen.melmelix.maglev.title",
        TransitServer.stationName(board.stop())));
    this.board = board;
  }

  /** Per-line colors used for the line names on the destination buttons. */
  public static int color(String line) {
    // Returns a 24-bit RGB value for a line code; any code not listed, including an empty one,
    // falls back to white.
    switch (line) {
      case "A": return 0xF2C94C;
      case "B": return 0x5FE3E8;
      case "E": return 0x5A9CF0;
      case "M": return 0xB58CF0;
      case "S": return 0xF06A5A;
      case "N": return 0x7CD67A;
      case "W": return 0xF0904A;
      case "J": return 0xDDE4EA;
      default:  return 0xFFFFFF;
    }
  }

  @Override protected void init() {
    List<TransitNetwork.Option> opts = board.options();
    int cols = 2;
    // Each column is half of the screen width less a 40-pixel margin, capped at 260; at width 400
    // that gives (400-40)/2 = 180.
    int colW = Math.min(260, (width - 40) / cols);
    // Rounds up, so 5 options need 3 rows.
    int rows = (opts.size() + cols - 1) / cols;
    // Centres the block vertically but never starts above y 36, which keeps it clear of the title
    // and hint drawn at y 14 and 25.
    int top = Math.max(36, (height - rows * ROW - 40) / 2);
    int left = (width - cols * colW) / 2;

    for (int i = 0; i < opts.size(); i++) {
      TransitNetwork.Option o = opts.get(i);
      // Fills columns top to bottom: with 5 options and 3 rows, index 3 lands at column 1, row 0.
      int c = i / Math.max(1, rows);
      int r = i % Math.max(1, rows);
      // Button text: station, line name in the line's color, then the wait time.
      // Changes, when present, are a quieter suffix.
      MutableComponent label = TransitServer.stationName(o.dest()).copy();
      label.append(Component.literal("  ")).append(
          TransitServer.lineName(o.line()).copy().withStyle(s -> s.withColor(
              TextColor.fromRgb(color(o.line())))));
      label.append(Component.literal(" " + TransitClient.clockText(o.waitTicks()))
          .withStyle(ChatFormatting.GRAY));
      if (o.changes() > 0) {
        label.append(Component.translatable("screen.melmelix.maglev.changes",
            o.changes()).withStyle(ChatFormatting.DARK_AQUA));
      }
      // The 2-pixel inset and the 4-pixel narrower width leave a gap between the two columns.
      Button b = Button.builder(label, btn -> pick(o.dest()))
          .bounds(left + c * colW + 2, top + r * ROW, colW - 4, 20)
          // Tooltip: line, direction, wait time and ride time.
          .tooltip(Tooltip.create(Component.translatable(
              "screen.melmelix.maglev.tooltip",
              TransitServer.lineName(o.line()),
              TransitServer.stationName(o.toward()),
              TransitClient.clockText(o.waitTicks()),
              TransitClient.clockText(o.rideTicks()))))
          .build();
      addRenderableWidget(b);
    }
    // The Clear and Done buttons sit 8 pixels below the last option row.
    int by = top + rows * ROW + 8;
    // Clear sends an empty destination.
    addRenderableWidget(Button.builder(
            Component.translatable("screen.melmelix.maglev.clear"), btn -> pick(""))
        .bounds(width / 2 - 154, by, 150, 20).build());
    addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, btn -> onClose())
        .bounds(width / 2 + 4, by, 150, 20).build());
  }

  private void pick(String dest) {
    PacketDistributor.sendToServer(new TransitNetwork.Choose(board.stop(), dest));
    onClose();
  }

  /**
   * The game keeps running while the picker is open.
   */
  @Override public boolean isPauseScreen() { return false; }

  @Override
  public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
    super.render(g, mouseX, mouseY, pt);
    g.drawCenteredString(font, title, width / 2, 14, 0xF2C94C);
    g.drawCenteredString(font,
        Component.translatable("screen.melmelix.maglev.hint"),
        width / 2, 25, 0x8FF2F0);
  }
}
