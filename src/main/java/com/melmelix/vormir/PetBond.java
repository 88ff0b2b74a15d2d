package com.melmelix.vormir;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Bond timers for tamed animals. A pet is bonded once {@link #BOND_TICKS} of
 * overworld game time have passed since it was tamed.
 *
 * <p>The tame time is kept in the saved {@link Roster}, together with the
 * pet's owner and a roster name: its custom name, or its kind and the lowest
 * number free among that owner's unnamed pets of the same kind. Names are
 * unique per owner. The tame time is also mirrored into the entity's
 * persistent data.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class PetBond {
    /** 20 days × 24,000 ticks. */
    public static final long BOND_TICKS = 20L * 24_000L;
    /**
     * Key under which the tame time is mirrored into the entity's persistent data. It is read back
     * by remaining() when the pet has no roster record.
     */
    private static final String TAMED_AT = "melmelix_tamed_at";

    /** Tamed pets given a name tag this tick; their names are synced after the tick. */
    private static final List<Entity> RENAMED = new ArrayList<>();

    private PetBond() {}

    /** The bond clock: the overworld game time, saved with the world and
     * unaffected by {@code /time} and sleeping. */
    static long now(MinecraftServer server) {
        // Always reads the overworld clock, even for pets in other dimensions, so every pet is
        // measured against one clock.
        return server.overworld().getGameTime();
    }

    private static long now(Entity e) {
        // A client-side entity gets 0. Only server entities reach the roster paths.
        return e.level() instanceof ServerLevel l ? now(l.getServer()) : 0L;
    }

    private static boolean tamed(Entity e) {
        return (e instanceof TamableAnimal t && t.isTame())
                || (e instanceof AbstractHorse h && h.isTamed());
    }

    /**
     * The bond records, saved with the overworld. When a pet dies its record
     * is dropped.
     */
    public static final class Roster extends SavedData {
        private static final String ID = "melmelix_pet_bonds";
        /**
         * Keyed by the pet's UUID. Insertion order keeps list output and suggestions stable across
         * saves and loads.
         */
        final Map<UUID, Pet> byPet = new LinkedHashMap<>();

        /** The roster from the overworld data storage, created on first use. */
        public static Roster get(MinecraftServer server) {
            return server.overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Roster::new, Roster::load, null), ID);
        }

        /** Every owner with a living pet on record. */
        public Set<String> owners() {
            // Case-insensitive, so owner names differing only in case collapse into one
            // suggestion.
            Set<String> out = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (Pet p : byPet.values()) out.add(p.ownerName);
            return out;
        }

        /** An owner's living pets. */
        public List<Pet> petsOf(String owner) {
            List<Pet> out = new ArrayList<>();
            for (Pet p : byPet.values()) if (p.ownerName.equalsIgnoreCase(owner)) out.add(p);
            return out;
        }

        /** One pet by its name, as shown on the roster. */
        public Pet find(String owner, String name) {
            for (Pet p : petsOf(owner)) if (p.name().equalsIgnoreCase(name)) return p;
            return null;
        }

        /**
         * Re-taming a known pet keeps its kind and type, and replaces its owner and tame time. Its
         * name is then recomputed against the new owner's pets.
         */
        void track(Entity e, UUID owner, String ownerName, long at) {
            Pet rec = byPet.get(e.getUUID());
            if (rec == null) {
                String id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString();
                rec = new Pet(e.getUUID(), owner, ownerName, kindOf(e), id, at);
                byPet.put(e.getUUID(), rec);
            } else {
                rec.owner = owner;
                rec.ownerName = ownerName;
                rec.tamedAt = at;
                rec.number = 0;
            }
            applyName(rec, e.hasCustomName() ? e.getCustomName().getString() : null);
            setDirty();
        }

        /** Bring the record's name in line with the entity's custom name. */
        void syncName(Entity e) {
            Pet rec = byPet.get(e.getUUID());
            if (rec == null) return;
            String want = e.hasCustomName() ? e.getCustomName().getString() : null;
            boolean changed;
            if (want == null) {
                // With no custom name, a record that still carries a custom name, or has no number
                // yet, must be renamed. An already numbered record keeps its number.
                changed = rec.custom != null || rec.number == 0;
            } else {
                // A name matching the record, with or without its "#n" suffix,
                // counts as unchanged.
                changed = rec.custom == null || !(want.trim().equals(rec.custom)
                        || want.trim().equals(baseOf(rec.custom)));
            }
            if (changed) {
                applyName(rec, want);
                setDirty();
            }
        }

        private void applyName(Pet rec, String customName) {
            if (customName == null || customName.isBlank()) {
                rec.custom = null;
                // A pet that loses its name keeps any number it already has. It is only given a
                // fresh one when it had none.
                if (rec.number == 0) rec.number = freeNumber(rec);
                return;
            }
            // A given name frees the numbered slot; a clash with another of
            // the owner's pets gets a "#n" suffix.
            rec.number = 0;
            String name = customName.trim();
            String unique = name;
            // The suffix starts at 2. For example, a second "Rex" becomes "Rex#2" and a third
            // becomes "Rex#3". The comparison ignores case.
            for (int n = 2; clash(rec, unique); n++) unique = name + "#" + n;
            rec.custom = unique;
        }

        /** Strip a "#n" collision suffix for comparison with a live name. */
        private static String baseOf(String custom) {
            int i = custom.lastIndexOf('#');
            // The suffix is only stripped when there is text before the '#'. "Rex#2" gives "Rex",
            // while "#2" and "Rex#a" are left as they are.
            return i > 0 && custom.substring(i + 1).chars().allMatch(Character::isDigit)
                    ? custom.substring(0, i) : custom;
        }

        private boolean clash(Pet self, String name) {
            for (Pet p : byPet.values())
                if (p != self && p.owner.equals(self.owner) && p.name().equalsIgnoreCase(name)) return true;
            return false;
        }

        private int freeNumber(Pet self) {
            Set<Integer> used = new HashSet<>();
            for (Pet p : byPet.values())
                if (p != self && p.owner.equals(self.owner) && p.custom == null
                        && p.kind.equals(self.kind)) used.add(p.number);
            int n = 1;
            while (used.contains(n) || clash(self, self.kind + n)) n++;
            return n;
        }

        private static String kindOf(Entity e) {
            // Turns the registry path into the kind. For example, "skeleton_horse" becomes
            // "SkeletonHorse", and empty parts from doubled underscores are skipped.
            String path = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();
            StringBuilder b = new StringBuilder();
            for (String part : path.split("_"))
                if (!part.isEmpty()) b.append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1));
            return b.toString();
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (Pet p : byPet.values()) {
                CompoundTag t = new CompoundTag();
                t.putUUID("Pet", p.pet);
                t.putUUID("Owner", p.owner);
                t.putString("OwnerName", p.ownerName);
                t.putString("Kind", p.kind);
                t.putString("Type", p.type);
                t.putInt("Number", p.number);
                if (p.custom != null) t.putString("Custom", p.custom);
                t.putLong("TamedAt", p.tamedAt);
                list.add(t);
            }
            tag.put("Pets", list);
            return tag;
        }

        static Roster load(CompoundTag tag, HolderLookup.Provider registries) {
            Roster r = new Roster();
            ListTag list = tag.getList("Pets", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.getCompound(i);
                // Entries without both UUIDs are dropped silently. Other missing fields load as
                // empty strings, 0 or null.
                if (!t.hasUUID("Pet") || !t.hasUUID("Owner")) continue;
                Pet p = new Pet(t.getUUID("Pet"), t.getUUID("Owner"),
                        t.getString("OwnerName"), t.getString("Kind"),
                        t.getString("Type"), t.getLong("TamedAt"));
                p.number = t.getInt("Number");
                p.custom = t.contains("Custom") ? t.getString("Custom") : null;
                r.byPet.put(p.pet, p);
            }
            return r;
        }
    }

    /** One pet's record on the roster. */
    public static final class Pet {
        final UUID pet;
        UUID owner;
        String ownerName;
        final String kind;   // capitalized; the unnamed name is kind + number
        final String type;   // entity type registry id
        /**
         * 0 means unnamed-numbering is off; unnamed pets get numbers from 1 upward.
         */
        int number;          // 0 while a custom name is set
        String custom;       // renames win, unique per owner
        long tamedAt;

        Pet(UUID pet, UUID owner, String ownerName, String kind, String type, long tamedAt) {
            this.pet = pet;
            this.owner = owner;
            this.ownerName = ownerName;
            this.kind = kind;
            this.type = type;
            this.tamedAt = tamedAt;
        }

        /** The roster name: the custom name, or the kind and a free number. */
        public String name() { return custom != null ? custom : kind + number; }
        public String type() { return type; }
        public String ownerName() { return ownerName; }
        public long tamedAt() { return tamedAt; }
        public UUID uuid() { return pet; }
    }

    static String ownerName(MinecraftServer server, UUID owner) {
        ServerPlayer online = server.getPlayerList().getPlayer(owner);
        // The online profile comes first, then the profile cache. If neither knows the owner, the
        // UUID string is used as the name.
        if (online != null) return online.getGameProfile().getName();
        var cache = server.getProfileCache();
        if (cache != null) {
            var profile = cache.get(owner);
            if (profile.isPresent()) return profile.get().getName();
        }
        return owner.toString();
    }

    /** A newly tamed animal is recorded under its tamer. */
    @SubscribeEvent
    public static void onTame(AnimalTameEvent event) {
        Entity pet = event.getAnimal();
        long at = now(pet);
        // The tame time is mirrored even when there is no tamer, so remaining() still works
        // without a roster record.
        pet.getPersistentData().putLong(TAMED_AT, at);
        if (pet.level() instanceof ServerLevel level && event.getTamer() != null) {
            Roster.get(level.getServer()).track(pet, event.getTamer().getUUID(),
                event.getTamer().getGameProfile().getName(), at);
        }
    }

    /** A tamed pet loading in: a known record restores the entity's tame time
     * and syncs its name; otherwise the pet gets a tame time if it has none
     * and is recorded under its owner. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        if (event.getLevel().isClientSide || !tamed(e)) return;
        if (!(e.level() instanceof ServerLevel level)) return;
        Roster roster = Roster.get(level.getServer());
        Pet rec = roster.byPet.get(e.getUUID());
        if (rec != null) {
            // The roster is authoritative. It overwrites the entity's copy so that command changes
            // made while the pet was unloaded take effect.
            e.getPersistentData().putLong(TAMED_AT, rec.tamedAt);
            roster.syncName(e);
            return;
        }
        // Keeps an older mirrored tame time. Only pets with no record at all start their timer
        // now.
        if (!e.getPersistentData().contains(TAMED_AT)) {
            e.getPersistentData().putLong(TAMED_AT, now(e));
        }
        // Horses and tamables without an owner UUID get a timer but no roster record.
        UUID owner = e instanceof OwnableEntity o ? o.getOwnerUUID() : null;
        if (owner != null) {
            roster.track(e, owner, ownerName(level.getServer(), owner),
                e.getPersistentData().getLong(TAMED_AT));
        }
    }

    /**
     * Runs last, so it can see whether another handler cancelled the death. A cancelled death
     * keeps the record.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        if (event.getEntity().level() instanceof ServerLevel level) {
            Roster roster = Roster.get(level.getServer());
            if (roster.byPet.remove(event.getEntity().getUUID()) != null) roster.setDirty();
        }
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().isClientSide) return;
        // Queued instead of synced right away, because the name tag applies the custom name after
        // this event. Syncing now would still see the old name.
        if (event.getItemStack().is(Items.NAME_TAG) && tamed(event.getTarget())) RENAMED.add(event.getTarget());
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        if (RENAMED.isEmpty()) return;
        Roster roster = Roster.get(event.getServer());
        // Pets that died or were removed since the click are skipped.
        for (Entity e : RENAMED) if (e.isAlive()) roster.syncName(e);
        RENAMED.clear();
    }

    /** Ticks left before this pet is bonded. */
    public static long remaining(Entity pet) {
        Long at = null;
        if (pet.level() instanceof ServerLevel level) {
            Pet rec = Roster.get(level.getServer()).byPet.get(pet.getUUID());
            if (rec != null) at = rec.tamedAt;
        }
        if (at == null) {
            // A pet with no known tame time reports a full bond still to go.
            if (!pet.getPersistentData().contains(TAMED_AT)) return BOND_TICKS;
            at = pet.getPersistentData().getLong(TAMED_AT);
        }
        // Clamped at 0. A tame time in the future, for example after a world swap, gives more than
        // BOND_TICKS left rather than a negative age.
        return Math.max(0, BOND_TICKS - (now(pet) - at));
    }

    public static boolean bonded(Entity pet) {
        return remaining(pet) <= 0;
    }

    /** Move a record's tame time (saved and mirrored to the loaded entity). */
    static void setTamedAt(MinecraftServer server, Pet rec, long at) {
        rec.tamedAt = at;
        Roster.get(server).setDirty();
        // Stops at the first loaded copy. If the pet is unloaded, it picks the time up from the
        // roster in onJoin.
        for (ServerLevel level : server.getAllLevels()) {
            Entity e = level.getEntity(rec.pet);
            if (e != null) {
                e.getPersistentData().putLong(TAMED_AT, at);
                return;
            }
        }
    }
}
