/*
 * Answers a client's scan request with a readout built on the server from the live entity. The
 * handler runs a per-player throttle, then requires an active halo or Hulkbuster piloting, then
 * requires a scannable living entity within reach; only after all three pass does it stamp the
 * time and send the reply. The shared LAST map ties the throttle to the logout handler, which
 * clears a player's entry.
 */
package com.melmelix.ironman.suitfx.hud;

import com.melmelix.ironman.hulkbuster.HulkbusterPilot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The server's half of the readout: every fact is read here from the entity, never taken from
 * the client.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HaloScan {

    /**
     * Game tick of the last reply sent to each player, keyed by UUID; requests that fail a check
     * do not update it.
     */
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();

    /**
     * Only these four slots count toward the durability average, so held items are ignored.
     */
    private static final EquipmentSlot[] ARMOUR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private HaloScan() {
    }

    /**
     * With SERVER_MIN_GAP 4 and a reply at tick 100, requests at ticks 101 to 103 are dropped
     * silently; at 104 the difference is 4, which is not below 4, so it passes.
     */
    static void handle(ServerPlayer player, HaloPayloads.ScanRequest request) {
        long now = player.level().getGameTime();
        Long last = LAST.get(player.getUUID());
        if (last != null && now - last < HaloHud.SERVER_MIN_GAP) {
            return;
        }
        // Piloting a Hulkbuster also allows a scan.
        if (!HaloHud.active(player) && !HulkbusterPilot.piloting(player)) {
            return;
        }

        // An unknown id gives no living entity, so the instanceof test fails and the request ends
        // without a reply.
        Entity entity = player.serverLevel().getEntity(request.entityId());
        // Scan reach, squared (about 126 blocks).
        if (!(entity instanceof LivingEntity target)
                || !HaloHud.scannable(player, target)
                || target.distanceToSqr(player) > 15869.999999999995) {
            return;
        }
        // The stamp is written only here, after every check has passed.
        LAST.put(player.getUUID(), now);
        PacketDistributor.sendToPlayer(player, reply(target));
    }

    public static HaloPayloads.ScanReply reply(LivingEntity target) {
        // Average durability left across the damageable armour pieces, as a percentage; -1 when
        // there are none.
        float left = 0;
        int pieces = 0;
        for (EquipmentSlot slot : ARMOUR) {
            ItemStack s = target.getItemBySlot(slot);
            // The max-damage guard keeps the division below from dividing by zero.
            if (!s.isEmpty() && s.isDamageableItem() && s.getMaxDamage() > 0) {
                // A piece with max 100 and damage 25 adds 0.75; with a second piece adding 0.5,
                // left is 1.25 over 2 pieces, and Math.round(62.5) gives 63.
                left += 1F - (float) s.getDamageValue() / s.getMaxDamage();
                pieces++;
            }
        }
        int durability = pieces == 0 ? -1 : Math.round(100F * left / pieces);

        // Attack: the attack-damage attribute when the target has one, else its main-hand weapon.
        float attack = target.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE)
                ? (float) target.getAttributeValue(Attributes.ATTACK_DAMAGE)
                : weaponDamage(target.getMainHandItem());

        List<HaloPayloads.Effect> effects = new ArrayList<>();
        for (MobEffectInstance e : target.getActiveEffects()) {
            // Effects with no registry key are left out of the readout.
            ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(e.getEffect().value());
            if (id != null) {
                effects.add(new HaloPayloads.Effect(id,
                        e.isInfiniteDuration() ? -1 : e.getDuration(), e.getAmplifier()));
            }
        }
        // Longest-running twelve (infinite durations first).
        effects.sort(Comparator.<HaloPayloads.Effect>comparingInt(
                e -> e.duration() < 0 ? Integer.MAX_VALUE : e.duration()).reversed());
        // Trimming after the sort keeps the longest-running effects in the reply itself, not just
        // in what the codec writes.
        if (effects.size() > HaloPayloads.ScanReply.MAX_EFFECTS) {
            effects = new ArrayList<>(effects.subList(0, HaloPayloads.ScanReply.MAX_EFFECTS));
        }

        return new HaloPayloads.ScanReply(target.getId(), target.getHealth(),
                target.getMaxHealth(), target.getArmorValue(), durability, attack,
                List.copyOf(effects));
    }

    /**
     * The sum of the stack's additive main-hand attack-damage modifiers, never below zero; 0 for
     * an empty stack.
     */
    public static float weaponDamage(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0F;
        }
        // A one-element array lets the lambda add to the sum; modifiers of any other operation are
        // skipped, and modifiers of +5 and -7 total -2, so 0 is returned.
        double[] sum = {0.0};
        stack.forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
            if (attribute.is(Attributes.ATTACK_DAMAGE)
                    && modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
                sum[0] += modifier.amount();
            }
        });
        return (float) Math.max(0, sum[0]);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST.remove(event.getEntity().getUUID());
    }
}
