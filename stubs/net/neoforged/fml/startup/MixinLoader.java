// Stand-in for the host's transforming class loader: loads the game, the loader and the mods through the
// served Mixin library, so the mixins of the mods' mixin configs are applied to their targets as they load.
package net.neoforged.fml.startup;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Loads the stand-in and the mods itself and everything else through its parent. It can be the JVM's
 * system class loader (-Djava.system.class.loader, as the tests use it), or made by the launcher.
 */
public final class MixinLoader extends ClassLoader {
    /** Packages this loader defines itself: the host stand-in and the mods. */
    private static final List<String> OWN = List.of("net.minecraft.", "net.neoforged.", "com.mojang.", "com.melmelix.");
    /** The loader's own machinery stays with the parent, which the Mixin library also lives in. */
    private static final List<String> PARENT = List.of("net.neoforged.fml.startup.Mixin");

    private IMixinTransformer transformer;
    private boolean starting;

    static {
        registerAsParallelCapable();
    }

    public MixinLoader(ClassLoader parent) {
        super(parent);
    }

    /** The side whose mixins apply: "client" or "server", from the fml.dist property. */
    static MixinEnvironment.Side side() {
        return "client".equals(System.getProperty("fml.dist")) ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (OWN.stream().noneMatch(name::startsWith) || PARENT.stream().anyMatch(name::startsWith)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = bytes(name);
                if (bytes == null) throw new ClassNotFoundException(name);
                bytes = transformer().transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** The untransformed bytes of a class on the class path, or null. */
    byte[] bytes(String name) {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /** Starts Mixin on first use, with every mixin config named by a mods.toml on the class path. */
    private synchronized IMixinTransformer transformer() {
        if (transformer == null) {
            if (starting) throw new IllegalStateException("Mixin asked for a class while starting");
            starting = true;
            System.setProperty("mixin.service", MixinService.class.getName());
            MixinService.loader = this;
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(side());
            for (String config : MixinService.configs()) Mixins.addConfiguration(config);
            MixinService.gotoDefault();
            transformer = MixinService.transformer();
        }
        return transformer;
    }
}
