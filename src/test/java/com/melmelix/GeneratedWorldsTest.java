package com.melmelix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.melmelix.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The worlds are generated: the realms' own ground, the overworld's sites and biomes. */
class GeneratedWorldsTest {

    private static ServerPlayer p() {
        return Host.player();
    }

    /** The first block that is not air under the player's feet, looking at most 16 blocks down; null if none. */
    private static BlockPos ground() {
        BlockPos at = p().blockPosition().below();
        for (int i = 0; i < 16; i++, at = at.below()) {
            if (!p().level().getBlockState(at).isAir()) return at;
        }
        return null;
    }

    @Test
    void eachRealmIsEnteredOnItsOwnGround() {
        String[][] trips = {
                {"melmelix bureau visit Dev", "melmelix bureau leave"},
                {"melmelix quantum enter", "melmelix quantum leave"},
                {"melmelix world 828", "melmelix world overworld"},
                {"melmelix prime go", null},
        };
        for (String[] trip : trips) {
            Host.standAt(-13000, -9000, 1);
            Host.run(trip[0]);
            try {
                assertNotEquals(Level.OVERWORLD, p().level().dimension(), trip[0]);
                assertNotNull(ground(), trip[0] + ": the ground under " + p().blockPosition());
            } finally {
                if (trip[1] != null) Host.run(trip[1]);
            }
        }
        Host.standAt(-13000, -9000, 1);
        Host.run("wakanda");
        // Wakanda's own ground stands high above the overworld's, right under the player's feet.
        assertFalse(p().level().getBlockState(p().blockPosition().below()).isAir(), "under " + p().blockPosition());
        Host.standAt(-13000, -9000, 1);
    }

    @Test
    void locateStructureFindsTonsbergInTheOverworld() {
        Host.standAt(-13200, -9000, 1);
        String out = Host.run("melmelix locate structure melmelix:tonsberg");
        assertTrue(out.contains("commands.melmelix.mind_locate.found [melmelix:tonsberg"), out);
    }

    @Test
    void theTesseractIsNotRefusedInTheDeepDark() {
        Host.standAt(-13400, -9000, 1);
        p().teleportTo(Host.overworld(), -13400.5, -30, -9000.5, 0f, 0f);
        String found = Host.run("melmelix locate biome minecraft:deep_dark");
        Matcher m = Pattern.compile("chat\\.coordinates \\[(-?\\d+), (-?\\d+), (-?\\d+)]").matcher(found);
        assertTrue(m.find(), found);
        BlockPos frame = new BlockPos(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        try {
            p().serverLevel().setBlock(frame, Blocks.REINFORCED_DEEPSLATE.defaultBlockState(), 3);
            String out = Host.capture(() -> Host.useOn(new ItemStack(ModItems.TESSERACT.get()), frame));
            assertFalse(out.contains("message.melmelix.tesseract.not_city"), out);
            assertTrue(out.contains("message.melmelix.tesseract.no_opening"), out);
        } finally {
            Host.standAt(-13400, -9000, 1);
        }
    }
}
