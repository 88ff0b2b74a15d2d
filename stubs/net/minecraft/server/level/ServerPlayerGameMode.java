// Stand-in for the host's ServerPlayerGameMode: only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** A player's game mode; changing it sets the player's abilities to match. It also breaks blocks for the player. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameType;
    }

    public boolean isCreative() {
        return gameType == GameType.CREATIVE;
    }

    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == null || this.gameType == gameType) {
            return false;
        }
        this.gameType = gameType;
        Abilities abilities = player.getAbilities();
        boolean creative = gameType == GameType.CREATIVE;
        boolean spectator = gameType == GameType.SPECTATOR;
        abilities.instabuild = creative;
        abilities.invulnerable = creative || spectator;
        abilities.mayfly = creative || spectator;
        abilities.flying = spectator || (creative && abilities.flying);
        abilities.mayBuild = gameType == GameType.SURVIVAL || creative;
        player.onUpdateAbilities();
        return true;
    }

    /**
     * The client's breaking of a block: its start is posted (a cancel stops it), then in creative the block is
     * broken at once, else it is hit; its stop (the client's progress reached 1) breaks the block.
     */
    public void handleBlockBreakAction(BlockPos pos, PlayerInteractEvent.LeftClickBlock.Action action, Direction face) {
        if (action == PlayerInteractEvent.LeftClickBlock.Action.STOP) {
            destroyBlock(pos);
            return;
        }
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face, action)).isCanceled()) return;
        if (isCreative()) destroyBlock(pos);
        else player.level().getBlockState(pos).attack(player.level(), pos, player);
    }

    /**
     * The player breaks the block: the break is posted, cancelled from the start where the held item can't attack
     * the block, and a cancelled one leaves it; the block is told (playerWillDestroy) and removed. Out of creative
     * the held tool mines it, and where the tool is right for its drops the block drops them for a copy of the tool
     * as it was. Returns whether it broke.
     */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        ItemStack tool = player.getMainHandItem();
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
        event.setCanceled(!tool.getItem().canAttackBlock(state, level, pos, player));
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return false;
        BlockEntity be = level.getBlockEntity(pos);
        state = state.getBlock().playerWillDestroy(level, pos, state, player);
        if (isCreative()) return level.removeBlock(pos, false);
        ItemStack copy = tool.copy();
        boolean drops = player.hasCorrectToolForDrops(state);
        tool.getItem().mineBlock(tool, level, state, pos, player);
        if (!level.removeBlock(pos, false)) return false;
        if (drops) state.getBlock().playerDestroy(level, player, pos, state, be, copy);
        return true;
    }
}
