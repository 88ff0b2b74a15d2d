/*
 * Draws the station computer's Fuel tab as two equal panels, recomputed every frame from the given
 * width and height. The left panel shows the canister offers using the lot sizes and prices from
 * StationFuel, and its buttons send BUY_OIL or BUY_EMPTY requests. The right panel queries the
 * client level for ships inside StationFuel.hangar and draws one gauge row per ship. Setup
 * registers the tab at client setup with a constructor reference, so each instance receives the
 * Context it uses for station data, the computer position and its text and button helpers. Only
 * requests leave this class; the server decides what happens.
 */
package com.melmelix.space.fuel.client;

import com.melmelix.space.fuel.Oil;
import com.melmelix.space.fuel.StationFuel;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.Upgrade;
import com.melmelix.space.station.client.StationComputerTabs;
import com.melmelix.space.station.client.StationTab;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The station computer's Fuel tab: the oil depot on the left, where canisters
 * are bought, and the hangar on the right, listing every ship in the bay with
 * a fuel gauge and a Refuel-all button.
 */
public class FuelTab implements StationTab {
    private static final int LABEL = 0xFF8FA8C4, VALUE = 0xFFBFF4FF, GOLD = 0xFFFFC860, WARN = 0xFFFF7050;
    private static final int PANEL = 0xA0081420, EDGE = 0xFF2A6FB0, OIL_FACE = 0xA8701C;

    /**
     * Supplies the station, the computer position sent with every request, and the text and button
     * helpers used while rendering.
     */
    private final Context ctx;

    public FuelTab(Context ctx) {
        this.ctx = ctx;
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // Registers the tab under the id "fuel", with FuelTab::new as the factory that builds
            // a tab for each Context handed in.
            StationComputerTabs.register("fuel",
                    net.minecraft.network.chat.Component.translatable("gui.melmelix.station.tab.fuel"),
                    40, null, FuelTab::new);
        }
    }

    @Override
    public void render(GuiGraphics g, int x, int y, int w, int h, int mx, int my, float partial) {
        var mc = Minecraft.getInstance();
        Font font = mc.font;
        Station st = ctx.station();
        // Splits the width, less 12 px of margins and gap, into two panels; for w=300, half is 144
        // and the hangar panel starts at bx+148.
        int half = (w - 12) / 2;
        int bx = x + 4, by = y + 4;

        // ---- Depot ----
        g.fill(bx, by, bx + half, by + h - 8, PANEL);
        g.renderOutline(bx, by, half, h - 8, EDGE);
        ctx.text(g, Component.translatable("gui.melmelix.fuel.depot").getString(), bx + 6, by + 6, half - 12, GOLD);

        g.renderItem(new ItemStack(Oil.OIL_CANISTER.get()), bx + 6, by + 20);
        ctx.text(g, Component.translatable("gui.melmelix.fuel.buy_oil",
                StationFuel.LOT, StationFuel.LOT_PRICE).getString(), bx + 26, by + 21, half - 32, VALUE);
        ctx.text(g, Component.translatable("gui.melmelix.fuel.per_canister",
                com.melmelix.space.fuel.ShipFuel.litres(1500.0F))
                .getString(), bx + 26, by + 31, half - 32, LABEL);
        // Button width is capped at 60: half=144 gives 126/2=63, which becomes 60, while half=80
        // gives 31.
        int bw = Math.min(60, (half - 18) / 2);
        // The server clamps the lot count and multiplies it by LOT, so x1 buys 2 canisters and x4
        // buys 8.
        ctx.button(g, bx + 6, by + 44, bw, 14, "x1", true, OIL_FACE, mx, my,
                () -> StationFuel.send(ctx.computer(), StationFuel.BUY_OIL, 1));
        ctx.button(g, bx + 10 + bw, by + 44, bw, 14, "x" + 4, true, OIL_FACE, mx, my,
                () -> StationFuel.send(ctx.computer(), StationFuel.BUY_OIL, 4));

        g.renderItem(new ItemStack(Oil.EMPTY_CANISTER.get()), bx + 6, by + 66);
        ctx.text(g, Component.translatable("gui.melmelix.fuel.buy_empty",
                StationFuel.EMPTY_LOT, StationFuel.EMPTY_PRICE).getString(), bx + 26, by + 71, half - 32, VALUE);
        // Empty canisters are offered only as a single lot of EMPTY_LOT.
        ctx.button(g, bx + 6, by + 88, bw, 14, "x1", true, OIL_FACE, mx, my,
                () -> StationFuel.send(ctx.computer(), StationFuel.BUY_EMPTY, 1));

        // Counts emeralds in the client player's own inventory, and shows 0 while no player is
        // loaded.
        int coins = mc.player == null ? 0
                : mc.player.getInventory().countItem(net.minecraft.world.item.Items.EMERALD);
        ctx.text(g, Component.translatable("gui.melmelix.fuel.emeralds", coins).getString(),
                bx + 6, by + h - 20, half - 12, LABEL);

        // ---- Hangar fleet ----
        int hx = bx + half + 4;
        g.fill(hx, by, hx + half, by + h - 8, PANEL);
        g.renderOutline(hx, by, half, h - 8, EDGE);
        ctx.text(g, Component.translatable("gui.melmelix.fuel.hangar").getString(), hx + 6, by + 6, half - 12, GOLD);

        // A null station and a station without the hangar upgrade both fall through to the
        // no-hangar text.
        if (st != null && st.has(Upgrade.HANGAR)) {
            // Uses the same box as the server, but the server repeats its own ownership, command
            // and lifting checks, so a listed ship can still be skipped by Refuel all.
            var ships = mc.level == null ? java.util.List.<com.melmelix.space.ship.SpaceshipEntity>of()
                    : mc.level.getEntitiesOfClass(com.melmelix.space.ship.SpaceshipEntity.class,
                    StationFuel.hangar(st));
            int ly = by + 22;
            if (ships.isEmpty()) {
                ctx.text(g, Component.translatable("gui.melmelix.fuel.hangar_empty").getString(),
                        hx + 6, ly, half - 12, LABEL);
            }
            for (var ship : ships) {
                // Rows are 24 px apart and stop once ly passes by+h-40, which keeps them clear of
                // the button at by+h-30; with h=200, rows start at offsets 22 through 142, which
                // is six rows.
                if (ly > by + h - 40) break;
                String name = ship.hasCustomName() ? ship.getCustomName().getString()
                        : Component.translatable(ship.tier().langKey()).getString();
                ctx.text(g, name, hx + 6, ly, half - 12, VALUE);
                // The bar fill is clamped to 0..1, and below 0.2 both the bar and its label switch
                // to the warning colour.
                float f = com.melmelix.space.fuel.ShipFuel.fraction(ship);
                int barW = half - 50;
                // The dark trough is barW wide, and the fill sits 1 px inside it on each side, so
                // a full bar spans barW-2.
                g.fill(hx + 6, ly + 11, hx + 6 + barW, ly + 17, 0xFF0C1A28);
                g.fill(hx + 7, ly + 12, hx + 7 + (int) ((barW - 2) * Mth.clamp(f, 0, 1)),
                        ly + 16, f < 0.2F ? WARN : GOLD);
                // Oil-burning ships show litres from ShipFuel.fuel, while others show a rounded
                // percentage, so f=0.456 shows 46%.
                String l = ship.fit().fuel() == com.melmelix.space.ship.ShipTier.Fuel.OIL
                        ? com.melmelix.space.fuel.ShipFuel.litres(
                        com.melmelix.space.fuel.ShipFuel.fuel(ship)) + " L"
                        : Math.round(f * 100) + "%";
                ctx.text(g, l, hx + 10 + barW, ly + 10, 40, f < 0.2F ? WARN : VALUE);
                ly += 24;
            }
            // The button is enabled only if some ship is under 0.999 of full; anyMatch on an empty
            // list is false, so the button is disabled when the bay is empty.
            boolean any = ships.stream().anyMatch(
                    s -> com.melmelix.space.fuel.ShipFuel.fraction(s) < 0.999F);
            ctx.button(g, hx + 6, by + h - 30, half - 12, 14,
                    Component.translatable("gui.melmelix.fuel.refuel_all").getString(),
                    any, ctx.accent(), mx, my,
                    () -> StationFuel.send(ctx.computer(), StationFuel.REFUEL_HANGAR, 1));
        } else {
            ctx.text(g, Component.translatable("gui.melmelix.fuel.no_hangar").getString(),
                    hx + 6, by + 22, half - 12, LABEL);
        }
    }
}
