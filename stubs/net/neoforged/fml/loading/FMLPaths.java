// Stand-in for the host's FMLPaths: only the members this mod calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    /** The game directory; the launcher may point it elsewhere (e.g. a test's temp folder). */
    public static Path gameDir = Path.of(System.getProperty("melmelix.gameDir", "run"));

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }
}
