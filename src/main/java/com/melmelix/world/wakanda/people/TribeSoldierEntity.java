package com.melmelix.world.wakanda.people;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * A tribe warrior. Shares the {@link RoyalGuardEntity} fight kit (spear, throwing, patrols,
 * grudge answers) but keeps its warrior kind; Jabari warriors carry a mace and hit harder.
 * Naturally spawned warriors left idle with no player watching are removed.
 */
public class TribeSoldierEntity extends RoyalGuardEntity {

    /** Consecutive server ticks of a natural soldier with no target. */
    private int idle;

    public TribeSoldierEntity(EntityType<? extends TribeSoldierEntity> type, Level level) {
        super(type, level);
        // The look is rolled as a river warrior; a later setLook may change it to another warrior
        // kind.
        setLook(CitizenKind.RIVER_WARRIOR, random.nextInt(CitizenKind.RIVER_WARRIOR.variants()));
    }

    /** Idle clean-up; server-side, after super. */
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // A naturally spawned soldier with no target for over a minute is removed once no
        // nearby player can see it.
        if (natural() && getTarget() == null) {
            idle++;
            // Checked only every 40 ticks once idle passes 1200 ticks, a full minute.
            if (idle > 1200 && tickCount % 40 == 0) {
                Player p = level().getNearestPlayer(this, 28.0);
                // Despawns unless a player within 28 blocks has line of sight to it.
                if (p == null || !p.hasLineOfSight(this)) discard();
            }
        } else {
            // Any target, or not being natural, resets the idle clock.
            idle = 0;
        }
    }

    @Override
    protected void dressFor(CitizenKind kind) {
        // Jabari warriors fight with a mace, the others with the spear; the weapon never drops.
        boolean club = kind == CitizenKind.JABARI_WARRIOR;
        ItemStack want = club ? new ItemStack(Items.MACE)
                : new ItemStack(PeopleRegistry.SPEAR_ITEM.get());
        // The weapon is only replaced if the item differs, so an existing stack of the right kind
        // is kept.
        if (!getMainHandItem().is(want.getItem())) {
            setItemSlot(EquipmentSlot.MAINHAND, want);
        }
        setDropChance(EquipmentSlot.MAINHAND, 0.0f);
        // Damage is set on every dress, overriding the base 7; readAdditionalSaveData leaves it
        // alone for soldiers.
        setBase(Attributes.ATTACK_DAMAGE, club ? 9.0 : 7.0);
    }
}
