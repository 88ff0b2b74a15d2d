package com.melmelix.kolkata;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The Gamma dossier: using it opens the four-page read-only book on the client. */
public class GammaDossierItem extends Item {

    public GammaDossierItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer sp) KolkataNetwork.openDossier(sp);
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    /** Hands {@code p} the dossier unless they already carry one; dropped if the inventory is full. */
    public static void give(ServerPlayer p) {
        if (p.getInventory().contains(s -> s.is(KolkataRegistry.GAMMA_DOSSIER.get()))) return;
        ItemStack s = new ItemStack(KolkataRegistry.GAMMA_DOSSIER.get());
        if (!p.getInventory().add(s)) p.drop(s, false);
    }
}
