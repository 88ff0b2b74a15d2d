/*
 * Turns one planned spawn into live entities in a world-generation level, shifting X and Z by the
 * level's `WakandaPlace` offsets. A true result means the spawn was handled, even when entity
 * creation failed. False means the level is not a `WorldGenLevel` or the kind is not recognised,
 * which lets `WakandaRegions` fall back to its own spawning.
 */
package com.melmelix.world.wakanda.region;

import com.melmelix.world.wakanda.WakandaPlace;
import com.melmelix.world.wakanda.people.CitizenSpawns;
import com.melmelix.world.wakanda.region.gen.Spawn;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.WorldGenLevel;

final class RegionSpawns {
    private RegionSpawns() {}

    /**
     * Kinds handled here are "villager:<profession>[:<type>]", "boat" and "label:<name>".
     */
    static boolean spawn(Object lvl, Spawn s) {
        if (!(lvl instanceof WorldGenLevel level)) return false;
        String k = s.kind();
        double ox = WakandaPlace.dx(level.getLevel());
        double oz = WakandaPlace.dz(level.getLevel());
        // `CitizenSpawns` gets the first chance at villager kinds; a vanilla villager is built
        // only when it returns false.
        if (k.startsWith("villager:") && CitizenSpawns.fromVillager(level, k,
                s.x() + ox, s.y(), s.z() + oz, s.yaw())) return true;
        if (k.startsWith("villager:")) {
            String[] p = k.split(":");
            Villager v = EntityType.VILLAGER.create(level.getLevel());
            // Still reports the spawn as handled, so the caller does not spawn a fallback
            // villager.
            if (v == null) return true;
            v.moveTo(s.x() + ox, s.y(), s.z() + oz, s.yaw(), 0f);
            // For example, "villager:farmer:savanna" splits into profession minecraft:farmer and
            // type minecraft:savanna. Without a third part the type is minecraft:plains. Every
            // villager is set to level 2.
            var prof = BuiltInRegistries.VILLAGER_PROFESSION.get(
                    ResourceLocation.withDefaultNamespace(p[1]));
            var type = BuiltInRegistries.VILLAGER_TYPE.get(
                    ResourceLocation.withDefaultNamespace(p.length > 2 ? p[2] : "plains"));
            v.setVillagerData(v.getVillagerData().setType(type).setProfession(prof).setLevel(2));
            // Persistence keeps the generated villager from despawning when no player is near.
            v.setPersistenceRequired();
            level.addFreshEntity(v);
            return true;
        }
        if (k.equals("boat")) {
            Boat b = new Boat(EntityType.BOAT, level.getLevel());
            // Every boat placed by a plan gets the mangrove variant.
            b.setVariant(Boat.Type.MANGROVE);
            b.moveTo(s.x() + ox, s.y(), s.z() + oz, s.yaw(), 0f);
            level.addFreshEntity(b);
            return true;
        }
        if (k.startsWith("label:")) {
            ArmorStand tag = new ArmorStand(level.getLevel(),
                    s.x() + ox, s.y(), s.z() + oz);
            // `substring(6)` drops the "label:" prefix, so "label:gate" becomes the key
            // label.melmelix.wakanda.gate.
            tag.setCustomName(Component.translatable(
                    "label.melmelix.wakanda." + k.substring(6)));
            tag.setCustomNameVisible(true);
            tag.setInvulnerable(true);
            tag.setSilent(true);
            tag.setNoGravity(true);
            // Marker and Invisible are set through NBT round-trip
            CompoundTag nbt = tag.saveWithoutId(new CompoundTag());
            nbt.putBoolean("Marker", true);
            nbt.putBoolean("Invisible", true);
            // Load re-reads the whole saved state, so the name, visibility and flags set above
            // survive only because they were saved into the tag first.
            tag.load(nbt);
            level.addFreshEntity(tag);
            return true;
        }
        // Any other kind is left for the caller's fallback.
        return false;
    }
}
