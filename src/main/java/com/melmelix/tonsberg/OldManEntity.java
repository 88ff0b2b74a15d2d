package com.melmelix.tonsberg;

import com.melmelix.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Old Man of the Tønsberg church, seated on the floor with his journal. He does nothing
 * but sit: no AI, no damage, not pushed. Talking to him reads the journal
 * ({@link TonsbergVillage#read}).
 */
public class OldManEntity extends Mob {

    public OldManEntity(EntityType<? extends OldManEntity> type, Level level) {
        super(type, level);
        setNoAi(true);
        setInvulnerable(true);
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0);
    }

    /** The Old Man at rest in the church of the village at {@code origin}, facing his plan facing. */
    public static OldManEntity atRest(ServerLevel level, BlockPos origin) {
        OldManEntity man = new OldManEntity(ModEntities.OLD_MAN.get(), level);
        Vec3 at = Vec3.atBottomCenterOf(TonsbergVillage.oldManCell(origin));
        // The church's turn turns his facing with it.
        float yaw = TonsbergBlocks.yaw(TonsbergLayout.OLD_MAN_FACING, TonsbergLayout.PARTS[1].rot());
        man.moveTo(at.x, at.y, at.z, yaw, 0f);
        man.setYHeadRot(yaw);
        man.setYBodyRot(yaw);
        return man;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer sp) {
            TonsbergVillage.read(sp, this);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
        // He pushes no one.
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }
}
