// Stand-in for the host's SpawnEggItem: only the members this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new HashMap<>();

    private final EntityType<?> type;

    public SpawnEggItem(EntityType<?> type, Item.Properties properties) {
        super(properties);
        this.type = type;
        if (type != null) {
            BY_ID.put(type, this);
        }
    }

    public static SpawnEggItem byId(EntityType<?> type) {
        return BY_ID.get(type);
    }

    public EntityType<?> getDefaultType() {
        return type;
    }

    /**
     * Used on a block, the egg spawns its entity in that block when it has no collision, else on the
     * clicked face; the egg is used up (not in creative).
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Unlike the game, a click on a spawner does not set its entity type, entity data on the
        // stack is ignored, and the spawn height is not adjusted for the block's shape.
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        BlockPos at = state.getCollisionShape(level, pos).isEmpty() ? pos : pos.relative(context.getClickedFace());
        Entity entity = getDefaultType().create(level);
        if (entity == null) {
            return InteractionResult.CONSUME;
        }
        entity.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.random.nextFloat() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            FinalizeSpawnEvent event = NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(),
                    mob.getZ(), MobSpawnType.SPAWN_EGG, false));
            if (event.isSpawnCancelled()) {
                return InteractionResult.CONSUME;
            }
            if (!event.isCanceled()) {
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.SPAWN_EGG, null);
            }
        }
        level.addFreshEntityWithPassengers(entity);
        context.getItemInHand().consume(1, context.getPlayer());
        return InteractionResult.CONSUME;
    }
}
