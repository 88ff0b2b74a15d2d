// Stand-in for the host's OwnableEntity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();

    default LivingEntity getOwner() {
        UUID id = getOwnerUUID();
        if (id == null || !(this instanceof Entity self) || self.level() == null) return null;
        return self.level().getPlayerByUUID(id);
    }
}
