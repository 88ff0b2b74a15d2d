// Stand-in for the host's BrewingStandBlockEntity: three bottles, an ingredient, blaze powder fuel, and the brew.
package net.minecraft.world.level.block.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.brewing.IBrewingRecipe;
import net.neoforged.neoforge.event.brewing.PotionBrewEvent;

/** Slots 0-2 the bottles, 3 the ingredient, 4 the fuel. */
public class BrewingStandBlockEntity extends BlockEntity implements Container, MenuProvider {
    /** The brewing recipes collected by RegisterBrewingRecipesEvent when the server started. */
    public static List<IBrewingRecipe> recipes = List.of();

    private final NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);
    private int brewTime;
    private int fuel;

    public BrewingStandBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BREWING_STAND, pos, state);
    }

    /**
     * A blaze powder gives 20 brews; a brew takes one of them and 400 ticks, and stops if the
     * ingredient and bottles no longer make anything.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, BrewingStandBlockEntity stand) {
        if (stand.fuel <= 0 && stand.items.get(4).is(Items.BLAZE_POWDER)) {
            stand.fuel = 20;
            stand.items.get(4).shrink(1);
        }
        if (stand.brewTime > 0) {
            if (!stand.brewable()) stand.brewTime = 0;
            else if (--stand.brewTime == 0) stand.brew();
        } else if (stand.fuel > 0 && stand.brewable()) {
            stand.fuel--;
            stand.brewTime = 400;
        }
    }

    private boolean brewable() {
        for (int i = 0; i < 3; i++) {
            if (!output(items.get(i)).isEmpty()) return true;
        }
        return false;
    }

    private ItemStack output(ItemStack bottle) {
        for (IBrewingRecipe r : recipes) {
            ItemStack out = r.getOutput(bottle, items.get(3));
            if (!out.isEmpty()) return out;
        }
        return ItemStack.EMPTY;
    }

    /** Each bottle the ingredient works on becomes the recipe's output, and one ingredient is used. */
    private void brew() {
        if (NeoForge.EVENT_BUS.post(new PotionBrewEvent.Pre(items)).isCanceled()) return;
        for (int i = 0; i < 3; i++) {
            ItemStack out = output(items.get(i));
            if (!out.isEmpty()) items.set(i, out);
        }
        // Only shrinks the ingredient; Minecraft also puts back or drops its crafting remainder,
        // and NeoForge posts PotionBrewEvent.Post after the brew.
        items.get(3).shrink(1);
        setChanged();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.brewing");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new BrewingStandMenu(containerId, inventory, this);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // A slot out of range throws here; Minecraft gives an empty stack for it.
        return items.get(slot).split(amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return items.set(slot, ItemStack.EMPTY);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    @Override
    public boolean stillValid(Player player) {
        // Only checks removal; Minecraft also needs the player within reach of the stand.
        return !isRemoved();
    }

    @Override
    public void clearContent() {
        items.clear();
    }
}
