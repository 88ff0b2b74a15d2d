package com.melmelix.ironman.fab;

import com.melmelix.ironman.bench.BenchRegistry;
import com.melmelix.ironman.bench.part.PartData;
import com.melmelix.ironman.bench.part.SuitPartItem;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Reads and builds the individual part items consumed by the suit-assembly gantry.
 *
 * <p>The item's {@link PartData} supplies the part's owning design and tier; the part type
 * comes from the item itself.
 */
public final class GantryParts {

    private GantryParts() {}

    /** What a part item is for. */
    public record Part(SuitParts.Type type, UUID design, int tier) {}

    /** Typed read of any {@link SuitPartItem part} item. */
    public static Part read(ItemStack stack) {
        // Null, empty, an unknown type id or missing part data all read as "not a part" (null).
        if (stack == null || stack.isEmpty()) return null;
        String id = SuitPartItem.typeOf(stack);
        SuitParts.Type type = id == null ? null : SuitParts.Type.byId(id);
        PartData data = type == null ? null : SuitPartItem.data(stack);
        if (data == null) return null;
        // Universal parts drop their design id, so they fit any design.
        return new Part(type, type.universal() ? null : data.designId(), data.tier());
    }

    public static boolean is(ItemStack stack) {
        return read(stack) != null;
    }

    /** The part item for a type, or EMPTY if the type has no part item. */
    public static ItemStack make(SuitParts.Type type, CustomSuitData suit, int tier) {
        Item item = type == null ? null : BenchRegistry.part(type.id);
        // A type with no registered part item yields EMPTY, never an untyped stack.
        if (item == null) return ItemStack.EMPTY;   // no part item for this type
        ItemStack stack = new ItemStack(item);
        // Universal parts and calls with no suit get no PartData, so the item carries no design or
        // tier. Otherwise the tier is floored at 1.
        if (suit != null && !type.universal()) {
            stack.set(BenchRegistry.PART.get(), new PartData(Optional.of(suit.designId()), suit.name(),
                    Math.max(1, tier), suit.builtinMark()));
        }
        return stack;
    }

    /** Can this part seat in a build of this design? (parts without a design fit anything) */
    public static boolean fits(Part part, UUID design) {
        // A null part never fits; a null design on the part fits every build.
        return part != null && (part.design() == null || part.design().equals(design));
    }
}
