/*
 * Players put materials or salvage credit toward a station stage's repair. Both paths fill the
 * same per-stage progress array from remaining(), record the amount as the player's share, then go
 * through afterInput. When every cost line is met, afterInput calls complete(), which sets the
 * stage's repaired bit, clears its progress and shares, pays rewards in proportion to the shares
 * taken out first, and announces the restore. The status methods remaining, fraction and overall
 * read the same progress data for display.
 */
package com.melmelix.space.station;

import com.melmelix.ironman.lab.computer.LabDesktop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Donation-restore for the mega station: players bring the materials a repair
 * still lacks (or spend salvage credit), the station banks each deposit as a
 * share, and on the final deposit restores the stage, hands out the reward
 * pro-rata to that share and announces the restore.
 */
public final class Repairs {
    private Repairs() {
    }

    /** True if {@code stage} can be repaired now: the station uses its shared base and the stage's dependencies are fixed. */
    public static boolean open(Station station, int stage) {
        // Stage dependencies are a bitmask, and every required bit must already be set. For
        // example, requires = 0b0110 with repaired = 0b0111 masks to 0b0110 and passes. With
        // repaired = 0b0011 it masks to 0b0010 and fails.
        return station.shared() && stage >= 0 && stage < MegaLayout.stageCount() && !station.repaired(stage)
                && (station.repaired() & MegaLayout.requires(stage)) == MegaLayout.requires(stage);
    }

    /** Items each cost line still lacks, as a parallel array (all zero once restored). */
    public static int[] remaining(Station station, int stage) {
        List<LabDesktop.Cost> cost = MegaLayout.cost(stage);
        int[] have = station.progress(stage);
        int[] out = new int[cost.size()];
        for (int i = 0; i < out.length; i++) {
            // A progress array that is missing or shorter than the cost list counts its missing
            // lines as zero, so stored data that predates a cost change still reads.
            int h = have != null && i < have.length ? have[i] : 0;
            // Clamping keeps over-filled lines at zero. With cost 64 and have 40 the result is 24;
            // with have 70 it is 0, not -6.
            out[i] = station.repaired(stage) ? 0 : Math.max(0, cost.get(i).count() - h);
        }
        return out;
    }

    /** Fraction of the stage's required items already banked, 0..1. */
    public static float fraction(Station station, int stage) {
        if (station.repaired(stage)) {
            return 1f;
        }
        List<LabDesktop.Cost> cost = MegaLayout.cost(stage);
        int[] have = station.progress(stage);
        long need = 0;
        long got = 0;
        for (int i = 0; i < cost.size(); i++) {
            need += cost.get(i).count();
            // Each line is capped at its own cost so surplus on one line can't hide a shortfall on
            // another. With costs 10 and 30 and have 15 and 5, got is 10 + 5, giving 15/40 =
            // 0.375.
            got += have == null || i >= have.length ? 0 : Math.min(have[i], cost.get(i).count());
        }
        // A stage with no cost reports 0 here unless it is already repaired.
        return need == 0 ? 0f : (float) got / need;
    }

    /** Overall restoration across every stage, item-weighted, 0..1. */
    public static float overall(Station station) {
        double need = 0;
        double got = 0;
        for (int i = 0; i < MegaLayout.stageCount(); i++) {
            int w = 0;
            for (LabDesktop.Cost c : MegaLayout.cost(i)) {
                w += c.count();
            }
            need += w;
            // Each stage counts by its total item count, so large repairs move the overall figure
            // more than small ones. Repaired stages count in full because fraction returns 1.
            got += w * fraction(station, i);
        }
        return need == 0 ? 0f : (float) (got / need);
    }

    private static void say(ServerPlayer p, String key, ChatFormatting style, Object... args) {
        p.displayClientMessage(Component.translatable(key, args).withStyle(style), false);
    }

    /**
     * Consume from the player's inventory whatever the stage still lacks,
     * up to the shortfall. Returns the items banked as their share.
     */
    public static int deposit(ServerPlayer p, Station station, int stage) {
        if (!open(station, stage)) {
            say(p, "message.melmelix.station.repair.closed", ChatFormatting.GRAY);
            return 0;
        }
        List<LabDesktop.Cost> cost = MegaLayout.cost(stage);
        // The shortfall is computed before have() so need[] reflects the banked amounts before
        // this deposit.
        int[] need = remaining(station, stage);
        // have() returns the live array stored in the station, so the increments below change
        // station progress directly.
        int[] have = have(station, stage, cost.size());
        Inventory inv = p.getInventory();

        int total = 0;
        for (int i = 0; i < cost.size(); i++) {
            if (need[i] <= 0) {
                continue;
            }
            Item item = cost.get(i).item().get();
            int n;
            // In creative mode the whole shortfall is counted without taking any items.
            if (p.getAbilities().instabuild) {
                n = need[i];
            } else {
                n = 0;
                for (int k = 0; k < inv.getContainerSize() && n < need[i]; k++) {
                    ItemStack st = inv.getItem(k);
                    if (st.is(item)) {
                        // Stacks are shrunk in place, and the scan stops as soon as this line's
                        // shortfall is covered, so nothing beyond it is taken.
                        int take = Math.min(need[i] - n, st.getCount());
                        st.shrink(take);
                        n += take;
                    }
                }
            }
            have[i] += n;
            total += n;
        }
        // When nothing matched, the method returns without crediting, logging or saving.
        if (total <= 0) {
            say(p, "message.melmelix.station.repair.nothing", ChatFormatting.GRAY);
            return 0;
        }
        inv.setChanged();
        // Shares are recorded before afterInput, because afterInput may complete the stage.
        // complete removes the share map to pay rewards, so a share added afterwards would miss
        // the payout.
        credit(p, station, stage, total);
        p.playNotifySound(SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.4F, 1.6F);
        afterInput(p, station, stage, total);
        return total;
    }

    /**
     * Spend the player's banked salvage credit toward a stage instead, filling
     * its cost lines in order.
     */
    public static int applyCredit(ServerPlayer p, Station station, int stage) {
        if (!open(station, stage)) {
            say(p, "message.melmelix.station.repair.closed", ChatFormatting.GRAY);
            return 0;
        }
        StationSalvage salvage = StationSalvage.get(p.server);
        int credit = salvage.credit(p.getUUID());
        if (credit <= 0) {
            say(p, "message.melmelix.station.repair.no_credit", ChatFormatting.GRAY);
            return 0;
        }
        List<LabDesktop.Cost> cost = MegaLayout.cost(stage);
        int[] need = remaining(station, stage);
        int[] have = have(station, stage, cost.size());
        int total = 0;
        // Credit fills lines in cost order until it runs out. With credit 50 and need [30, 40],
        // the lines get 30 and 20, and total is 50.
        for (int i = 0; i < cost.size() && credit > 0; i++) {
            int n = Math.min(credit, need[i]);
            have[i] += n;
            credit -= n;
            total += n;
        }
        if (total <= 0) {
            return 0;
        }
        // Only the amount actually used is deducted, as a negative addition.
        salvage.addCredit(p.getUUID(), -total);
        credit(p, station, stage, total);
        p.playNotifySound(SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.5F, 1.4F);
        afterInput(p, station, stage, total);
        return total;
    }

    /**
     * The progress array is resized to the current number of cost lines, keeping the overlapping
     * prefix, and stored back so callers write into the map's own array.
     */
    private static int[] have(Station station, int stage, int lines) {
        int[] have = station.progressMap().get(stage);
        if (have == null || have.length != lines) {
            int[] grown = new int[lines];
            if (have != null) {
                System.arraycopy(have, 0, grown, 0, Math.min(lines, have.length));
            }
            have = grown;
            station.progressMap().put(stage, have);
        }
        return have;
    }

    private static void credit(ServerPlayer p, Station station, int stage, int n) {
        // Shares build up per stage and per player across many deposits and credit spends.
        station.shares.computeIfAbsent(stage, k -> new HashMap<>()).merge(p.getUUID(), n, Integer::sum);
        station.addPoints(p.getUUID(), p.getGameProfile().getName(), n);
    }

    private static void afterInput(ServerPlayer p, Station station, int stage, int n) {
        MinecraftServer server = p.server;
        Stations data = Stations.get(server);
        // The percentage is computed after this input was banked, so the message shows the new
        // level.
        int pct = Math.round(fraction(station, stage) * 100f);
        say(p, "message.melmelix.station.repair.deposited", ChatFormatting.AQUA,
                n, Component.translatable(MegaLayout.stageLang(stage)), pct);
        boolean done = true;
        for (int r : remaining(station, stage)) {
            // Every line must be at or below zero, so a stage with no cost lines counts as done on
            // any input.
            done &= r <= 0;
        }
        if (done) {
            complete(server, station, stage);
        } else {
            data.log(station, p.serverLevel().getGameTime(), "gui.melmelix.station.log.contributed",
                    p.getGameProfile().getName());
        }
        // The save flag and client sync run on both branches. complete() also does both itself.
        data.changed();
        StationNetwork.syncAll(server);
    }

    /**
     * Restore the stage, pay out the reward pro-rata to each helper's share and
     * announce the restore.
     */
    public static void complete(MinecraftServer server, Station station, int stage) {
        // This guard makes repeated calls for a restored stage do nothing, so rewards are paid
        // once.
        if (station.repaired(stage)) {
            return;
        }
        Stations data = Stations.get(server);
        long time = server.overworld().getGameTime();
        // The bit is set before celebrate() so overall() already counts this stage as fully
        // restored.
        station.setRepaired(station.repaired() | (1L << stage));
        station.progressMap().remove(stage);
        // Shares are taken out of the station and passed to reward(). A stage with no recorded
        // shares pays nothing.
        Map<UUID, Integer> shares = station.shares.remove(stage);
        Mega.repairsChanged(server, station);
        data.log(station, time, "gui.melmelix.station.log.restored", MegaLayout.stageLang(stage));
        data.changed();
        reward(server, station, stage, shares == null ? Map.of() : shares);
        celebrate(server, station, stage);
        StationNetwork.syncAll(server);
    }

    /** Split the stage's reward across the helpers' shares. */
    static void reward(MinecraftServer server, Station station, int stage, Map<UUID, Integer> shares) {
        int total = 0;
        for (int v : shares.values()) {
            total += v;
        }
        if (total <= 0) {
            return;
        }
        List<LabDesktop.Cost> prize = MegaLayout.rewards(stage);
        StationSalvage salvage = StationSalvage.get(server);
        for (Map.Entry<UUID, Integer> e : shares.entrySet()) {
            float share = (float) e.getValue() / total;
            List<ItemStack> give = new ArrayList<>();
            for (LabDesktop.Cost c : prize) {
                // Every helper gets at least one of each prize line, so the handed-out total can
                // exceed the listed count. With 10 items and shares 0.75 and 0.25, round(7.5) = 8
                // and round(2.5) = 3, which makes 11.
                int n = Math.max(1, Math.round(c.count() * share));
                give.add(new ItemStack(c.item().get(), n));
            }
            // Stage-specific extras.
            give.addAll(MegaLayout.specialRewards(stage, server, e.getKey()));
            // XP is a 25% base plus 75% scaled by share. With a reward of 100 and a share of 0.25,
            // that is round(25 + 18.75) = 44.
            int xp = Math.round(MegaLayout.rewardXp(stage) * (0.25f + 0.75f * share));
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p != null) {
                p.giveExperiencePoints(xp);
                for (ItemStack st : give) {
                    if (!p.getInventory().add(st)) {
                        p.drop(st, false);
                    }
                }
                p.displayClientMessage(Component.translatable("message.melmelix.station.repair.reward",
                        Component.translatable(MegaLayout.stageLang(stage)), Math.round(share * 100f), xp)
                        .withStyle(ChatFormatting.GOLD), false);
            } else {
                // Offline: bank the items as salvage instead.
                for (ItemStack st : give) {
                    // Offline helpers get their items stored as salvage for later delivery or
                    // withdrawal. This branch grants no XP.
                    salvage.store(e.getKey(), st);
                }
            }
        }
    }

    /** A stage just came online: announce it to everyone, with a title for players aboard the station. */
    static void celebrate(MinecraftServer server, Station station, int stage) {
        Component name = Component.translatable(MegaLayout.stageLang(stage));
        Component line = Component.translatable("message.melmelix.station.repair.restored_all",
                name, Math.round(overall(station) * 100f)).withStyle(ChatFormatting.AQUA);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            p.displayClientMessage(line, false);
            // A title goes only to players in the stations dimension who are inside this station's
            // plot. Everyone online gets the chat line and the toast sound.
            boolean aboard = Stations.isStations(p.level()) && station.inPlot(p.getX(), p.getZ());
            if (aboard) {
                // The packet gives fade-in, stay and fade-out times in ticks, and it is sent
                // before the title and subtitle text.
                p.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
                p.connection.send(new ClientboundSetTitleTextPacket(
                        Component.translatable("message.melmelix.station.repair.title").withStyle(ChatFormatting.AQUA)));
                p.connection.send(new ClientboundSetSubtitleTextPacket(
                        name.copy().withStyle(ChatFormatting.WHITE)));
                p.playNotifySound(SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.0F, 0.8F);
            }
            p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.7F, 1.0F);
        }
    }

}
