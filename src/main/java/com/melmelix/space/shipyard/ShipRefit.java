package com.melmelix.space.shipyard;

import com.melmelix.ironman.design.SuitResearch;
import com.melmelix.ironman.research.ResearchNodes;
import com.melmelix.space.factory.FactoryComputerBlock;
import com.melmelix.space.factory.FactoryData;
import com.melmelix.space.galaxy.JumpDrive;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.StationComputerBlock;
import com.melmelix.space.station.Stations;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The server side of refitting a ship.
 *
 * <p>This moves items out of a player's inventory and writes onto an entity, so it checks:
 *
 * <ul>
 *   <li>The player must be close to the bay computer, and standing in that station's plot.</li>
 *   <li>The ship must be docked at this station or parked in its plot near the computer,
 *       alive, without passengers, and not jumping.</li>
 *   <li>{@link SpaceshipEntity#command Command} must accept.</li>
 *   <li>The module must fit the slot and the frame's tier cap, and is consumed from the
 *       inventory only once all of that has held.</li>
 * </ul>
 *
 * <p>Study only buys research nodes of the space section, and only at a station computer.
 */
public final class ShipRefit {

    private ShipRefit() {}

    /** How close the player must be to the bay computer to touch it. */
    public static final double REACH = 8.0;
    /** Horizontal reach of the search for parked ships around the computer. */
    public static final double REACH_SHIPS = 120.0;

    // --- The console ------------------------------------------------------------------

    /** The station behind the screen, or null if the screen is not a screen you may use. */
    static Station station(ServerPlayer p, BlockPos pos, boolean studyOnly) {
        if (p.isSpectator()) return null;
        if (!(p.level() instanceof ServerLevel level)) return null;
        if (!Stations.isStations(level) || !level.isLoaded(pos)) return null;
        // Compared squared to avoid a square root: 8 blocks means a squared distance of 64.
        if (p.distanceToSqr(pos.getCenter()) > REACH * REACH) return null;

        Block b = level.getBlockState(pos).getBlock();
        // A study request needs a station computer; other requests also accept a factory computer.
        if (!(b instanceof StationComputerBlock) && (studyOnly || !(b instanceof FactoryComputerBlock))) return null;

        Station s = Stations.get(level.getServer()).atPos(pos);
        // The player must stand inside the plot of the station that owns this position.
        if (s == null || !s.inPlot(p.getX(), p.getZ())) return null;
        return s;
    }

    /** The ships this screen may legitimately be about: docked at it, or parked in its plot. */
    static List<SpaceshipEntity> ships(ServerLevel level, Station s, BlockPos computer) {
        // A LinkedHashSet keeps docked ships first and drops a ship that is both docked and parked
        // in range.
        Set<SpaceshipEntity> out = new LinkedHashSet<>();

        FactoryData.State st = FactoryData.get(level.getServer()).peek(s.id());
        if (st != null) {
            for (FactoryData.Bay bay : st.bays) {
                if (bay.docked == null) continue;
                if (level.getEntity(bay.docked) instanceof SpaceshipEntity ship) out.add(ship);
            }
        }
        // Anything parked in the plot near the computer, however it got there.
        AABB box = new AABB(computer).inflate(REACH_SHIPS, 48, REACH_SHIPS);
        for (SpaceshipEntity ship : level.getEntitiesOfClass(SpaceshipEntity.class, box)) {
            if (ship.parked() && s.inPlot(ship.getX(), ship.getZ())) out.add(ship);
        }
        // Ships with riders, dead ships or ships mid-jump are removed last, whichever way they
        // were found.
        out.removeIf(sh -> !sh.isAlive() || !sh.getPassengers().isEmpty() || JumpDrive.jumping(sh));
        return new java.util.ArrayList<>(out);
    }

    private static boolean docked(ServerLevel level, Station s, UUID id) {
        FactoryData.State st = FactoryData.get(level.getServer()).peek(s.id());
        if (st == null) return false;
        for (FactoryData.Bay bay : st.bays) if (id.equals(bay.docked)) return true;
        return false;
    }

    // --- Opening the screen -----------------------------------------------------------

    static void ask(ServerPlayer p, BlockPos computer) {
        Station s = station(p, computer, false);
        if (s == null) return;
        ServerLevel level = p.serverLevel();

        List<ShipyardNetwork.Entry> list = new java.util.ArrayList<>();
        for (SpaceshipEntity ship : ships(level, s, computer)) {
            // Ships the player may not command are left off the list.
            if (!ship.mayCommand(p)) continue;
            String name = ship.hasCustomName() ? ship.getCustomName().getString() : "";
            list.add(new ShipyardNetwork.Entry(
                    ship.getId(),
                    ship.tier().ordinal(),
                    name,
                    ship.loadout().save(),
                    1F - ship.damage() / Math.max(1F, ship.maxDamage()),
                    ship.tank() <= 0F ? 0F : ship.energy() / ship.tank(),
                    docked(level, s, ship.getUUID())));
        }
        PacketDistributor.sendToPlayer(p, new ShipyardNetwork.Bay(computer, list));
    }

    // --- Studying a module ------------------------------------------------------------

    static void study(ServerPlayer p, BlockPos computer, String id) {
        if (station(p, computer, true) == null) return;
        ResearchNodes.Node n = ResearchNodes.byId(id);
        // Only nodes of the space section may be bought here, whatever id the client sends.
        if (n == null || n.section() != ResearchNodes.Section.SPACE) return;

        SuitResearch.Result r = ResearchNodes.buy(p, id);
        if (r != SuitResearch.Result.BOUGHT) {
            // Say what stopped it, in words. A bare refusal here would read as a broken button.
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.shipyard.study." + r.name().toLowerCase(java.util.Locale.ROOT),
                    n.xp()).withStyle(ChatFormatting.RED), true);
        } else {
            p.playNotifySound(SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.6F, 1.5F);
        }
    }

    // --- Installing a module ----------------------------------------------------------

    static void fit(ServerPlayer p, ShipyardNetwork.Fit m) {
        Station s = station(p, m.computer(), false);
        if (s == null) return;
        ServerLevel level = p.serverLevel();

        Entity e = level.getEntity(m.entityId());
        // The ship must be one this screen may reach right now; otherwise the list is resent so
        // the client drops the stale entry.
        if (!(e instanceof SpaceshipEntity ship) || ships(level, s, m.computer()).contains(ship) == false) {
            say(p, "message.melmelix.shipyard.refit.gone", ChatFormatting.RED);
            ask(p, m.computer());
            return;
        }
        if (!ship.command(p)) return;

        ShipLoadout l = ship.loadout();
        ShipModule old = l.get(m.slot());

        if (m.invSlot() < 0) {
            // Without a module from the inventory: this empties the slot, into the inventory.
            if (old == null) return;
            // setLoadout returns stacks for the player; they are handed over before the removed
            // module itself.
            give(p, ship.setLoadout(l.with(m.slot(), null)));
            give(p, old.stack());
            fx(level, ship, false);
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.shipyard.refit.removed", old.name()).withStyle(ChatFormatting.AQUA), true);
        } else {
            // Negative values mean "remove" above; values past the inventory end are ignored.
            if (m.invSlot() >= p.getInventory().getContainerSize()) return;
            ItemStack stack = p.getInventory().getItem(m.invSlot());
            ShipModule mod = ShipModule.of(stack);
            if (mod == null) return;

            String why = l.refuse(m.slot(), mod);
            if (why != null) {
                // The cap is passed as an argument so the refusal text can quote it.
                p.displayClientMessage(Component.translatable(why, ShipFrames.cap(ship.tier())).withStyle(ChatFormatting.RED), true);
                return;
            }
            // Everything checks out, so now consuming it is allowed - not before.
            if (!p.getAbilities().instabuild) stack.shrink(1);

            give(p, ship.setLoadout(l.with(m.slot(), mod)));
            // A module that was already in the slot goes back to the player, so a swap loses
            // nothing.
            if (old != null) give(p, old.stack());

            fx(level, ship, true);
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.shipyard.refit.installed", mod.name(), ship.rating()).withStyle(ChatFormatting.AQUA), true);
            if (mod.type() == ModuleType.JUMP_DRIVE && ship.fit().jumpBlock() != null) {
                p.sendSystemMessage(Component.translatable(ship.fit().jumpBlock()).withStyle(ChatFormatting.GOLD));
            }
        }

        // A derate below 1 means draw exceeds output; the player is warned after either action.
        if (ship.fit().derate() < 1F) {
            p.sendSystemMessage(Component.translatable("message.melmelix.shipyard.refit.overdraw",
                    ModuleInfo.num(ship.fit().powerDraw()), ModuleInfo.num(ship.fit().powerOut()))
                    .withStyle(ChatFormatting.GOLD));
        }
        // The screen is refreshed after every change so the client shows the new loadout.
        ask(p, m.computer());
    }

    // --- Feedback ---------------------------------------------------------------------

    private static void fx(ServerLevel level, SpaceshipEntity ship, boolean in) {
        // An anvil when fitting, a trapdoor when removing.
        level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
                in ? SoundEvents.ANVIL_USE : SoundEvents.IRON_TRAPDOOR_OPEN,
                SoundSource.BLOCKS, 0.7F, in ? 1.5F : 0.8F);
        level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.5F, in ? 1.7F : 1.2F);
        // A few sparks over the hull, so "it did something" is visible from the dock.
        double r = ship.tier().size().hitWidth() * 0.5;
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, ship.getX(), ship.getY() + ship.getBbHeight() * 0.6,
                ship.getZ(), 24, r, ship.getBbHeight() * 0.3, r, 0.1);
    }

    private static void say(ServerPlayer p, String key, ChatFormatting style) {
        p.displayClientMessage(Component.translatable(key).withStyle(style), true);
    }

    private static void give(ServerPlayer p, List<ItemStack> stacks) {
        for (ItemStack s : stacks) give(p, s);
    }

    private static void give(ServerPlayer p, ItemStack s) {
        if (s.isEmpty()) return;
        // Whatever does not fit in the inventory is dropped at the player rather than lost.
        if (!p.addItem(s)) p.drop(s, false);
    }
}
