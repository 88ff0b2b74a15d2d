// Stand-in for the host's Tool: only the members this mod calls.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.Optional;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record Tool(List<Rule> rules, float defaultMiningSpeed, int damagePerBlock) {
    public float getMiningSpeed(BlockState state) {
        for (Rule rule : rules) {
            if (rule.speed().isPresent() && rule.matches(state)) {
                return rule.speed().get();
            }
        }
        return defaultMiningSpeed;
    }

    public boolean isCorrectForDrops(BlockState state) {
        for (Rule rule : rules) {
            if (rule.correctForDrops().isPresent() && rule.matches(state)) {
                return rule.correctForDrops().get();
            }
        }
        return false;
    }

    /**
     * Matches a tag or a block list, where the game's rule holds a single holder set.
     */
    public record Rule(List<Block> blocks, TagKey<Block> tag, Optional<Float> speed, Optional<Boolean> correctForDrops) {
        boolean matches(BlockState state) {
            return tag != null ? state.is(tag) : blocks.contains(state.getBlock());
        }

        public static Rule minesAndDrops(List<Block> blocks, float speed) {
            return new Rule(List.copyOf(blocks), null, Optional.of(speed), Optional.of(true));
        }

        public static Rule minesAndDrops(TagKey<Block> tag, float speed) {
            return new Rule(List.of(), tag, Optional.of(speed), Optional.of(true));
        }

        public static Rule overrideSpeed(TagKey<Block> tag, float speed) {
            return new Rule(List.of(), tag, Optional.of(speed), Optional.empty());
        }
    }
}
