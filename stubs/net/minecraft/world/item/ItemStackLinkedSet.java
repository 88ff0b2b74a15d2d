// Stand-in for the host's ItemStackLinkedSet: only the members this mod calls.
package net.minecraft.world.item;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ItemStackLinkedSet {
    /** A set of stacks that are equal when they hold the same item and components (the count is ignored). */
    public static Set<ItemStack> createTypeAndComponentsSet() {
        return new AbstractSet<>() {
            private final Map<Key, ItemStack> map = new LinkedHashMap<>();

            @Override
            public boolean add(ItemStack stack) {
                return map.putIfAbsent(new Key(stack), stack) == null;
            }

            @Override
            public boolean contains(Object o) {
                return o instanceof ItemStack stack && map.containsKey(new Key(stack));
            }

            @Override
            public boolean remove(Object o) {
                return o instanceof ItemStack stack && map.remove(new Key(stack)) != null;
            }

            @Override
            public Iterator<ItemStack> iterator() {
                return map.values().iterator();
            }

            @Override
            public int size() {
                return map.size();
            }
        };
    }

    private record Key(ItemStack stack) {
        @Override
        public boolean equals(Object o) {
            return o instanceof Key other && ItemStack.isSameItemSameComponents(stack, other.stack);
        }

        @Override
        public int hashCode() {
            return stack.getItem().hashCode();
        }
    }
}
