// Stand-in for the host's ServerPlayerGameMode: only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** A player's game mode; changing it sets the player's abilities to match. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameType;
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
     * The player uses the stack in its hand in the air: the use is posted (a cancelled one gives the
     * listener's result); unless the item cools down, it is used and the hand holds the stack it gives back.
     */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem e = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (e.isCanceled()) return e.getCancellationResult();
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> r = stack.getItem().use(level, player, hand);
        player.setItemInHand(hand, r.getObject());
        return r.getResult();
    }

    /**
     * The player uses the stack in its hand on the block it hit: the use is posted (a cancelled one gives
     * the listener's result); unless a listener denies it or the player sneaks holding something, the block
     * takes the stack, else (for the main hand) is used with no item; then, unless denied, the item is used
     * on the block.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock e = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit));
        if (e.isCanceled()) return e.getCancellationResult();
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean bypass = player.isSecondaryUseActive() && !(player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty());
        if (e.getUseBlock() != TriState.FALSE && !bypass) {
            ItemInteractionResult r = state.useItemOn(stack, level, player, hand, hit);
            if (r == ItemInteractionResult.SUCCESS || r == ItemInteractionResult.CONSUME) {
                return r == ItemInteractionResult.SUCCESS ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
            }
            if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult u = state.useWithoutItem(level, player, hit);
                if (u == InteractionResult.SUCCESS || u == InteractionResult.CONSUME) return u;
            }
        }
        if (stack.isEmpty() || e.getUseItem() == TriState.FALSE) return InteractionResult.PASS;
        return stack.getItem().useOn(new UseOnContext(player, hand, hit));
    }
}
