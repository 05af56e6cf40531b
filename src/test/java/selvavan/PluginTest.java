package selvavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.minecraft.launchwrapper.Launch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Two Remapping*Adapter classes among others, as lwjgl3ify's forge patches hold them. */
    static final String[] PATCHES = { "org/objectweb/asm/commons/RemappingClassAdapter.class",
        "org/objectweb/asm/commons/Remapper.class", "org/objectweb/asm/commons/RemappingMethodAdapter.class",
        "org/objectweb/asm/tree/ClassNode.class" };

    /** A game directory as lwjgl3ify's relauncher leaves it. */
    static File game(TemporaryFolder tmp, boolean config, boolean lwjgl3ify) throws IOException {
        File game = tmp.newFolder("game");
        new File(game, "mods").mkdirs();
        if (config) {
            new File(game, "config").mkdirs();
            Files.write(new File(game, "config/lwjgl3ify-relauncher.json").toPath(), "{}".getBytes());
        }
        if (lwjgl3ify) lwjgl3ifyJar(new File(game, "mods/lwjgl3ify-2.1.0.jar"), PATCHES);
        return game;
    }

    /** An lwjgl3ify jar whose forge patches hold the given classes. */
    static void lwjgl3ifyJar(File file, String... patchClasses) throws IOException {
        ByteArrayOutputStream patches = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(patches)) {
            for (String name : patchClasses) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
            }
        }
        try (ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(file))) {
            jar.putNextEntry(new ZipEntry("me/eigenraven/lwjgl3ify/relauncher/forgePatches.zip"));
            jar.write(patches.toByteArray());
        }
    }

    static void load(File game) {
        Launch.minecraftHome = game;
        new Plugin();
    }

    static String[][] pinned() throws Exception {
        Field libs = Plugin.class.getDeclaredField("LIBS");
        libs.setAccessible(true);
        return (String[][]) libs.get(null);
    }

    static String sha1(File file) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()))) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    @Test
    public void installsThePinnedJars() throws Exception {
        File game = game(tmp, true, true);
        load(game);
        for (String[] lib : pinned()) assertEquals(lib[1], sha1(new File(game, "lwjgl3ify-nashorn/" + lib[0])));
        assertEquals(6, new File(game, "lwjgl3ify-nashorn").list().length);
    }

    @Test
    public void extractsOnlyTheRemappingAdaptersIntoTheLegacyJar() throws Exception {
        File game = game(tmp, true, true);
        load(game);
        List<String> names = new ArrayList<>();
        try (ZipFile legacy = new ZipFile(new File(game, "lwjgl3ify-nashorn-patch/asm-commons-legacy.jar"))) {
            for (ZipEntry entry : Collections.list(legacy.entries())) names.add(entry.getName());
        }
        Collections.sort(names);
        assertEquals("[org/objectweb/asm/commons/RemappingClassAdapter.class, "
            + "org/objectweb/asm/commons/RemappingMethodAdapter.class]", names.toString());
    }

    @Test
    public void rewritesAlteredAndTruncatedJarsAndKeepsVerifiedOnes() throws Exception {
        File game = game(tmp, true, true);
        load(game);
        File altered = new File(game, "lwjgl3ify-nashorn/asm-9.11.jar");
        File truncated = new File(game, "lwjgl3ify-nashorn/asm-tree-9.11.jar");
        File verified = new File(game, "lwjgl3ify-nashorn/nashorn-core-15.7.jar");
        byte[] bytes = Files.readAllBytes(altered.toPath());
        bytes[100] ^= 1;
        Files.write(altered.toPath(), bytes);
        Files.write(truncated.toPath(), new byte[10]);
        verified.setLastModified(1000000000000L);
        load(game);
        assertEquals(pinned()[1][1], sha1(altered));
        assertEquals(pinned()[3][1], sha1(truncated));
        assertEquals(1000000000000L, verified.lastModified());
    }

    @Test
    public void writesNothingWithoutTheRelauncherConfig() throws Exception {
        File game = game(tmp, false, true);
        load(game);
        assertArrayEquals(new String[] { "mods" }, game.list());
    }

    @Test
    public void withoutLwjgl3ifyAdaptersOnlyTheLegacyJarIsMissingUntilALaterStart() throws Exception {
        File game = game(tmp, true, false);
        load(game);
        assertEquals(6, new File(game, "lwjgl3ify-nashorn").list().length);
        File legacy = new File(game, "lwjgl3ify-nashorn-patch/asm-commons-legacy.jar");
        assertFalse(legacy.exists());
        File lwjgl3ify = new File(game, "mods/lwjgl3ify-2.1.0.jar");
        lwjgl3ifyJar(lwjgl3ify);
        load(game);
        assertFalse(legacy.exists());
        lwjgl3ifyJar(lwjgl3ify, PATCHES);
        load(game);
        assertTrue(legacy.isFile());
    }

    @Test
    public void keepsAnExistingLegacyJar() throws Exception {
        File game = game(tmp, true, true);
        File legacy = new File(game, "lwjgl3ify-nashorn-patch/asm-commons-legacy.jar");
        assertTrue(legacy.getParentFile().mkdirs());
        Files.write(legacy.toPath(), "kept".getBytes());
        load(game);
        assertEquals("kept", new String(Files.readAllBytes(legacy.toPath())));
    }
}
