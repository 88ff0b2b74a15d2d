package com.melmelix.space.shipyard;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * One fitted module: a <b>type</b>, its <b>tier</b>, and for a weapon which beam it is.
 * Immutable, so a loadout can be compared by value.
 *
 * <p>Tier is clamped to the type's ladder the moment a module is made, so nothing downstream
 * has to ask whether a unit is shaped legally. Weapons default to the laser, and anything
 * that is not a weapon always carries the laser as its kind.
 */
public record ShipModule(ModuleType type, int tier, WeaponKind kind) {

    /**
     * The type is stored by its lowercase id and the kind defaults to "laser" when absent; an
     * unknown type becomes ENGINE here, unlike load, which returns null.
     */
    public static final Codec<ShipModule> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("type").forGetter(m -> m.type.lower()),
            Codec.INT   .fieldOf("tier").forGetter(ShipModule::tier),
            Codec.STRING.optionalFieldOf("kind", "laser").forGetter(m -> m.kind.id()))
            .apply(i, (t, tier, k) -> {
                ModuleType type = ModuleType.byId(t);
                WeaponKind kind = WeaponKind.byId(k);
                return new ShipModule(type == null ? ModuleType.ENGINE : type, tier, kind);
            }));

    /**
     * The network form sends ordinals, so both sides must share the same enum order.
     */
    public static final StreamCodec<ByteBuf, ShipModule> STREAM = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, m -> m.type.ordinal(),
            ByteBufCodecs.VAR_INT, ShipModule::tier,
            ByteBufCodecs.VAR_INT, m -> m.kind.ordinal(),
            (t, tier, k) -> new ShipModule(ModuleType.byOrdinal(t), tier, WeaponKind.byOrdinal(k)));

    public ShipModule {
        if (type == null) type = ModuleType.ENGINE;
        // Clamps into the type's ladder, so a tier of 0 or 99 becomes the type's min or max.
        tier = Math.max(type.minTier(), Math.min(type.maxTier(), tier));
        // A non-weapon, or a weapon with a null kind, always ends up with LASER, so equality never
        // depends on a stray kind.
        kind = type == ModuleType.WEAPON && kind != null ? kind : WeaponKind.LASER;
    }

    public static ShipModule of(ModuleType type, int tier) { return new ShipModule(type, tier, WeaponKind.LASER); }

    public static ShipModule weapon(WeaponKind kind, int tier) { return new ShipModule(ModuleType.WEAPON, tier, kind); }

    public boolean is(WeaponKind k) { return type == ModuleType.WEAPON && kind == k; }

    /** Can this module go in that mount? */
    public boolean fits(ShipFrames.Mount mount) {
        return switch (mount) {
            case ENGINE  -> type == ModuleType.ENGINE;
            case REACTOR -> type == ModuleType.REACTOR;
            case PLATING -> type == ModuleType.PLATING;
            case SHIELD  -> type == ModuleType.SHIELD;
            case CARGO   -> type == ModuleType.CARGO;
            case JUMP    -> type == ModuleType.JUMP_DRIVE;
            // A weapon fits only the mount its kind names; a laser kind cannot go into a pod mount
            // unless its kind's mount is POD.
            case GUN, POD, TURRET -> type == ModuleType.WEAPON && kind.mount() == mount;
        };
    }

    // --- serialisation ----------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("type", type.lower());
        t.putInt("tier", tier);
        // Only weapons write a kind; on load a missing kind is passed to byId and the constructor
        // then settles it.
        if (type == ModuleType.WEAPON) t.putString("kind", kind.id());
        return t;
    }

    /** Null rather than guesswork for anything it cannot read, so a broken save shows an empty slot. */
    public static ShipModule load(CompoundTag t) {
        if (t == null || !t.contains("type")) return null;
        ModuleType type = ModuleType.byId(t.getString("type"));
        // An unknown type gives null so the slot shows empty instead of a guessed module.
        if (type == null) return null;
        return new ShipModule(type, t.getInt("tier"), WeaponKind.byId(t.getString("kind")));
    }

    // --- presentation -----------------------------------------------------------------

    /**
     * The display name: the tier as a roman numeral, and the weapon's name for a weapon or the
     * type's name for anything else.
     */
    public Component name() {
        Component what = type == ModuleType.WEAPON ? Component.translatable(kind.langKey())
                                                   : Component.translatable(type.langKey());
        return Component.translatable("gui.melmelix.shipyard.module_name", roman(tier), what);
    }

    /** The research node this module counts towards. */
    public String researchId() { return ShipyardResearch.moduleId(type, tier); }

    /** Tier as a roman numeral, in plain letters; tiers outside 1 to 6 as digits. */
    public static String roman(int tier) {
        return switch (tier) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            default -> Integer.toString(tier);
        };
    }

    /**
     * Read a module off an item stack. Null for anything that is not a module item.
     *
     * <p>A module item without its stats, or with stats of another type, takes the type's
     * floor.
     */
    public static ShipModule of(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        if (!(stack.getItem() instanceof ShipModuleItem item)) return null;
        ShipModule m = stack.get(ShipyardRegistry.MODULE.get());
        // Stats missing or for another type fall back to the item's own type at its lowest tier.
        if (m == null || m.type != item.type()) return of(item.type(), item.type().minTier());
        return m;
    }

    /** The stack for this module, with its stats on it. */
    public ItemStack stack() {
        ItemStack s = new ItemStack(ShipyardRegistry.item(type));
        // The stack carries this very record as its component, so the item and the module compare
        // equal.
        s.set(ShipyardRegistry.MODULE.get(), this);
        return s;
    }
}
