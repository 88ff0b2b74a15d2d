package com.melmelix.rider.quest;

import com.melmelix.quest.StoryMode;
import com.melmelix.rider.lucifer.LuciferEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Chapter 6's Lucifer. With story mode on, talking, choosing and skipping go through {@link RiderTalk};
 * with it off he behaves as a plain {@link LuciferEntity}.
 */
public class StoryLuciferEntity extends LuciferEntity {

    public StoryLuciferEntity(EntityType<? extends StoryLuciferEntity> type, Level level) {
        super(type, level);
    }

    public void hold() {
        // He holds his place with no target and the largest possible int as the duration.
        setup(null, Integer.MAX_VALUE);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main hand is handled, so a single click doesn't trigger the dialogue twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer sp && storyOff(sp)) {
            return super.mobInteract(player, hand);
        }
        // Only while he is not leaving or sunk into the ground.
        if (player instanceof ServerPlayer talker && !leaving() && sink(0.0f) < 0.3f) {
            getLookControl().setLookAt(talker);
            RiderTalk.lucifer(this, talker);
        }
        // The interaction is reported as handled even when nothing is said, so it never falls
        // through to another action.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public void choose(ServerPlayer player, int option) {
        if (storyOff(player)) {
            super.choose(player, option);
            return;
        }
        RiderTalk.luciferChoose(this, player, option);
    }

    @Override
    protected boolean keepsHisPlace() {
        return true;
    }

    private static boolean storyOff(ServerPlayer p) {
        // Story mode counts as on unless the player and server are both known and StoryMode says
        // it is off.
        return p != null && p.server != null && StoryMode.off(p.server);
    }

    @Override
    public void skipDialogue(ServerPlayer player) {
        RiderTalk.luciferSkip(this, player);
    }
}
