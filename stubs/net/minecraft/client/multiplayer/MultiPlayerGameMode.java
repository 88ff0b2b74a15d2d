// Stand-in for the host's MultiPlayerGameMode: only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The client's player's actions: an attack, the start and end of breaking a block, a use on an entity or block or in the air reach the server's
 * player (and the server's entity of the same id) on the server's next tick, as over the host's
 * connection, as do letting go of a used item, a click on a button or slot of the open menu and, before each
 * action and each tick, the client's selected hotbar slot once it changed. A use is also done at once on the
 * client's side (its player and its copies), whose result the client goes by.
 */
public class MultiPlayerGameMode {
    private boolean canHurtPlayer = true;
    private int carriedIndex;
    private BlockPos destroyBlockPos;
    private float destroyProgress;
    private int destroyDelay;

    public boolean canHurtPlayer() {
        return canHurtPlayer;
    }

    public void tick() {
        ensureHasSentCarriedItem();
    }

    private void ensureHasSentCarriedItem() {
        int selected = Minecraft.getInstance().player.getInventory().selected;
        if (selected != carriedIndex) onServer(sp -> sp.getInventory().selected = selected);
        carriedIndex = selected;
    }

    public void attack(Player player, Entity target) {
        ensureHasSentCarriedItem();
        onServer(sp -> {
            Entity e = sp.level().getEntity(target.getId());
            if (e != null) sp.attack(e);
        });
    }

    /**
     * An attack click on a block: the server starts breaking it. In creative it breaks at once, with a pause of 5
     * ticks before the next; in survival it is the block being broken, from no progress.
     */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        ensureHasSentCarriedItem();
        onServer(sp -> sp.gameMode.handleBlockBreakAction(pos, PlayerInteractEvent.LeftClickBlock.Action.START, face));
        if (Minecraft.getInstance().player.isCreative()) {
            destroyDelay = 5;
        } else {
            destroyBlockPos = pos;
            destroyProgress = 0.0F;
        }
        return true;
    }

    /**
     * The attack key held on a block, each tick: after the pause, in creative it is broken as by a click; in
     * survival the block being broken gains its destroy progress for the player, and at 1 the server breaks it;
     * another block is started on.
     */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        Player player = Minecraft.getInstance().player;
        if (destroyDelay > 0) {
            destroyDelay--;
        } else if (player.isCreative() || !pos.equals(destroyBlockPos)) {
            return startDestroyBlock(pos, face);
        } else {
            destroyProgress += player.level().getBlockState(pos).getDestroyProgress(player, player.level(), pos);
            if (destroyProgress >= 1.0F) {
                stopDestroyBlock();
                ensureHasSentCarriedItem();
                onServer(sp -> sp.gameMode.handleBlockBreakAction(pos, PlayerInteractEvent.LeftClickBlock.Action.STOP, face));
            }
        }
        return true;
    }

    /** The attack key let go, or looking at no block: the block being broken is given up. */
    public void stopDestroyBlock() {
        destroyBlockPos = null;
        destroyProgress = 0.0F;
    }

    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        ensureHasSentCarriedItem();
        onServer(sp -> {
            Entity e = sp.level().getEntity(target.getId());
            if (e != null) interactOn(sp, e, hand);
        });
        return interactOn(player, target, hand);
    }

    public InteractionResult useItemOn(Player player, InteractionHand hand, BlockHitResult hit) {
        ensureHasSentCarriedItem();
        onServer(sp -> useOn(sp, hand, hit));
        return useOn(player, hand, hit);
    }

    /** An empty hand uses nothing. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        ensureHasSentCarriedItem();
        if (player.getItemInHand(hand).isEmpty()) return InteractionResult.PASS;
        onServer(sp -> use(sp, hand));
        return use(player, hand);
    }

    public void releaseUsingItem(Player player) {
        ensureHasSentCarriedItem();
        onServer(ServerPlayer::releaseUsingItem);
        player.releaseUsingItem();
    }

    /** A button of the open menu clicked: the server's menu of that id takes it. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        onServer(sp -> {
            if (sp.containerMenu.containerId == containerId) sp.containerMenu.clickMenuButton(sp, buttonId);
        });
    }

    /** A click on a slot of the open menu: the server's menu of that id takes it, the client's predicts it at once. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        onServer(sp -> {
            if (sp.containerMenu.containerId == containerId) sp.containerMenu.clicked(slotId, button, clickType, sp);
        });
        player.containerMenu.clicked(slotId, button, clickType, player);
    }

    private static void onServer(Consumer<ServerPlayer> action) {
        ServerPlayer sp = PacketDistributor.serverPlayer.get();
        if (sp != null) sp.server.execute(() -> action.accept(sp));
    }

    /** The use is posted (a listener may cancel it), then the entity, else the held item, takes it. */
    private static InteractionResult interactOn(Player player, Entity e, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract posted = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, e));
        if (posted.isCanceled()) return posted.getCancellationResult();
        InteractionResult r = e.interact(player, hand);
        if (r != InteractionResult.SUCCESS && r != InteractionResult.CONSUME && e instanceof LivingEntity living) {
            r = player.getItemInHand(hand).getItem().interactLivingEntity(player.getItemInHand(hand), player, living, hand);
        }
        return r;
    }

    /**
     * The stack in the hand used in the air: the use is posted (a cancelled one gives the listener's result);
     * unless the item cools down, it is used and the hand holds the stack it gives back.
     */
    private static InteractionResult use(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        PlayerInteractEvent.RightClickItem e = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (e.isCanceled()) return e.getCancellationResult();
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> r = stack.getItem().use(player.level(), player, hand);
        player.setItemInHand(hand, r.getObject());
        return r.getResult();
    }

    /**
     * The stack in the hand used on the block that was hit: the use is posted (a cancelled one gives the
     * listener's result); unless a listener denies it or the player sneaks holding something, the block takes
     * the stack, else (for the main hand) is used with no item; then, unless denied, the item is used on the block.
     */
    private static InteractionResult useOn(Player player, InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = player.getItemInHand(hand);
        PlayerInteractEvent.RightClickBlock e = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit));
        if (e.isCanceled()) return e.getCancellationResult();
        BlockState state = player.level().getBlockState(hit.getBlockPos());
        boolean bypass = player.isSecondaryUseActive() && !(player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty());
        if (e.getUseBlock() != TriState.FALSE && !bypass) {
            ItemInteractionResult r = state.useItemOn(stack, player.level(), player, hand, hit);
            if (r == ItemInteractionResult.SUCCESS || r == ItemInteractionResult.CONSUME) {
                return r == ItemInteractionResult.SUCCESS ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
            }
            if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult u = state.useWithoutItem(player.level(), player, hit);
                if (u == InteractionResult.SUCCESS || u == InteractionResult.CONSUME) return u;
            }
        }
        if (stack.isEmpty() || e.getUseItem() == TriState.FALSE) return InteractionResult.PASS;
        return stack.getItem().useOn(new UseOnContext(player, hand, hit));
    }
}
