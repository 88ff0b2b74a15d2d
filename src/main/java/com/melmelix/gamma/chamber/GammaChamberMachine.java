/*
 * Builds a chamber multiblock from layout codes over a grid seven wide, seven deep and four high
 * around the origin, and passes its lifecycle events to the tank and reaction helpers. Forming
 * syncs the tanks with the forming player, and breaking calls the reaction helper before it
 * disconnects the tanks. status reports, for each player, tank placement and charge, or the tubing
 * and reagent state when no charge is running, then the worn unit and any reaction. Activation
 * needs four full tanks, an empty unit worn, and no reaction at the chamber or tied to the player,
 * and re-syncs the tanks before arming.
 */
package com.melmelix.gamma.chamber;

import com.melmelix.accessory.CoreSlot;
import com.melmelix.gamma.materials.GammaMaterials;
import com.melmelix.gamma.materials.GammaTankBlock;
import com.melmelix.gamma.materials.GammaTankBlockEntity;
import com.melmelix.ironman.lab.supe.SupeFormed;
import com.melmelix.ironman.lab.supe.SupeMachine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * The Gamma Chamber multiblock: four gamma tanks around the chamber are
 * charged, and a player wearing an empty gamma unit arms the reaction.
 */
public class GammaChamberMachine extends SupeMachine {

    public static final String ID = "gamma_chamber";
    private static final String KEY_PREFIX = "supe.melmelix.gamma_chamber.";

    public GammaChamberMachine() {
        super(ID, 20);
    }

    @Override
    protected List<Part> buildParts() {
        List<Part> out = new ArrayList<>();
        // Scans y from 0 to 3 and x and z from -3 to 3 relative to the origin, 196 cells in all,
        // ordered by y, then z, then x. It keeps only the cells whose layout code maps to a part.
        for (int y = 0; y <= 3; y++) {
            for (int z = -3; z <= 3; z++) {
                for (int x = -3; x <= 3; x++) {
                    Part p = part(x, y, z);
                    if (p != null) out.add(p);
                }
            }
        }
        return out;
    }

    /**
     * Maps a cell's layout code to the expected state and the predicate that accepts what is
     * actually there. Codes outside 0 to 7 return null, so that cell is not checked at all, unlike
     * code 0, which yields an air part.
     */
    private static Part part(int x, int y, int z) {
        int k = ChamberLayout.at(x, y, z);
        return switch (k) {
            case 0 -> Part.air(x, y, z);
            case 1 -> Part.block(x, y, z, Blocks.IRON_BLOCK);
            // Tinted and plain glass accept each other, so either kind works in any glass cell;
            // the state given is only the expected one.
            case 2 -> Part.of(x, y, z, Blocks.TINTED_GLASS.defaultBlockState(),
                    GammaChamberMachine::glass);
            case 3 -> Part.of(x, y, z, Blocks.GLASS.defaultBlockState(),
                    GammaChamberMachine::glass);
            // Iron door: 4 is the lower half, 5 the upper half.
            case 4, 5 -> {
                DoubleBlockHalf half = k == 4
                        ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER;
                // Only the block is tested, so a door with any facing or half matches; FACING and
                // HALF only shape the expected state.
                yield Part.of(x, y, z,
                        Blocks.IRON_DOOR.defaultBlockState()
                                .setValue(DoorBlock.FACING, Direction.SOUTH)
                                .setValue(DoorBlock.HALF, half),
                        s -> s.is(Blocks.IRON_DOOR));
            }
            // Facing down is only the expected state; a lightning rod in any orientation matches.
            case 6 -> Part.of(x, y, z,
                    Blocks.LIGHTNING_ROD.defaultBlockState()
                            .setValue(LightningRodBlock.FACING, Direction.DOWN),
                    s -> s.is(Blocks.LIGHTNING_ROD));
            // Gamma tank facing its slot's direction; an empty replaceable spot also matches.
            case 7 -> {
                // y is not passed, so tank cells stacked at the same x and z share one direction.
                Direction face = ChamberTanks.DIRS[tankIndex(x, z)];
                yield Part.of(x, y, z,
                        GammaMaterials.GAMMA_TANK.get().defaultBlockState()
                                .setValue(GammaTankBlock.FACING, face),
                        s -> s.getBlock() instanceof GammaTankBlock
                                || s.canBeReplaced());
            }
            default -> null;
        };
    }

    private static boolean glass(BlockState s) {
        return s.is(Blocks.TINTED_GLASS) || s.is(Blocks.GLASS);
    }

    /**
     * Searches ChamberLayout.TANKS in order for the (x, z) pair. A pair that is not found falls
     * back to index 0 and so takes the first slot's direction instead of failing.
     */
    static int tankIndex(int x, int z) {
        for (int i = 0; i < ChamberLayout.TANKS.length; i++) {
            if (ChamberLayout.TANKS[i][0] == x && ChamberLayout.TANKS[i][1] == z) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public boolean needsPower() {
        return false;
    }

    @Override
    public boolean unlocked(ServerPlayer player) {
        return afterQuest(player, "the_suns_going_down");
    }

    @Override
    public void onFormed(ServerLevel level, SupeFormed formed, ServerPlayer player) {
        super.onFormed(level, formed, player);
        ChamberTanks.sync(level, formed, player);
    }

    @Override
    public void onBroken(ServerLevel level, SupeFormed formed) {
        GammaReaction.broken(level, formed);
        ChamberTanks.disconnect(level, formed);
    }

    @Override
    public List<Component> status(ServerPlayer player, SupeFormed formed) {
        List<Component> out = new ArrayList<>();
        ServerLevel level = player.serverLevel();

        int placed = ChamberTanks.placed(level, formed);
        int full = ChamberTanks.full(level, formed);
        // Ticked only when all four tanks are placed; the placed count fills the message.
        out.add(line(KEY_PREFIX + "tanks", placed == 4, placed));
        // Charge details appear only when all four tanks are in place and at least one is not
        // full.
        if (placed == 4 && full < 4) {
            float charge = GammaFeed.progress(level, formed);
            // A negative progress means no charge is running. Otherwise, for example, 0.374
            // becomes round(37.4), shown as 37.
            if (charge >= 0f) {
                out.add(Component.translatable(KEY_PREFIX + "charging",
                        Math.round(charge * 100f)).withStyle(ChatFormatting.GREEN));
            } else {
                out.add(Component.translatable(KEY_PREFIX + "tanks_spent",
                        4 - full).withStyle(ChatFormatting.RED));
                BlockPos lt = GammaFeed.lineTank(level, formed);
                out.add(line(KEY_PREFIX + "tubing", lt != null));
                // Bits are read only when a line tank is found and holds a gamma tank block
                // entity; otherwise they are 0 and the reagents line shows a cross.
                int bits = lt != null
                        && level.getBlockEntity(lt) instanceof GammaTankBlockEntity tbe
                        ? GammaFeed.reagents(level, tbe) : 0;
                // Ticked only when bits equals 7, binary 111; any other value, including a partial
                // set, shows a cross.
                out.add(line(KEY_PREFIX + "reagents", bits == 7,
                        GammaFeed.loaded(bits)));
            }
        }

        // The empty unit is checked first, so it wins if both checks would pass. A full unit shows
        // as a yellow note rather than a tick or cross.
        if (CoreSlot.emptyGammaWorn(player)) {
            out.add(line(KEY_PREFIX + "unit_worn", true));
        } else if (CoreSlot.gammaWorn(player)) {
            out.add(Component.translatable(KEY_PREFIX + "unit_full")
                    .withStyle(ChatFormatting.YELLOW));
        } else {
            out.add(line(KEY_PREFIX + "unit_needed", false));
        }
        // A reaction at this chamber adds a final line saying whether it is running or only armed.
        GammaReaction.Run run = GammaReaction.at(level, formed);
        if (run != null) {
            out.add(Component.translatable(run.running()
                    ? KEY_PREFIX + "running" : KEY_PREFIX + "armed")
                    .withStyle(ChatFormatting.GREEN));
        }
        return out;
    }

    /**
     * Prefixes a tick or cross and colours the line green or gray; args fill the translation's
     * placeholders.
     */
    private static Component line(String key, boolean ok, Object... args) {
        return Component.literal(ok ? "✔ " : "✖ ")
                .append(Component.translatable(key, args))
                .withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.GRAY);
    }

    @Override
    public boolean canActivate(ServerPlayer player, SupeFormed formed) {
        ServerLevel level = player.serverLevel();
        // Refuses a second reaction at the same chamber and a second reaction for the same player.
        return ChamberTanks.full(level, formed) == 4
                && CoreSlot.emptyGammaWorn(player)
                && GammaReaction.at(level, formed) == null
                && GammaReaction.of(player) == null;
    }

    @Override
    public void activate(ServerPlayer player, SupeFormed formed) {
        // The checks are repeated so that this method enforces them by itself. On failure an
        // action-bar message is shown and nothing changes; on success the tanks are re-synced
        // without a player before the reaction is armed.
        if (!canActivate(player, formed)) {
            player.displayClientMessage(Component.translatable(
                    KEY_PREFIX + "not_ready").withStyle(ChatFormatting.RED), true);
            return;
        }
        ChamberTanks.sync(player.serverLevel(), formed, null);
        GammaReaction.arm(player, formed, false);
    }

    /** The chamber's centre: the structure origin. */
    public static BlockPos middle(SupeFormed formed) {
        return formed.origin();
    }
}
