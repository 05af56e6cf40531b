/*
 * Forge early-loading plugin that readies a Java 17+ instance for a mod's scripting. It acts only
 * when the game home holds lwjgl3ify's relauncher config. It first copies the bundled Nashorn and
 * ASM jars into a library folder, checking each against its pinned SHA-1. It then builds a jar of
 * the Remapping*Adapter classes taken from lwjgl3ify's nested forge patches. Any failure is
 * printed and swallowed so loading goes on, and the plugin registers selvavan.Transformer for
 * every launch.
 */
package selvavan;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.minecraft.launchwrapper.Launch;

@IFMLLoadingPlugin.MCVersion("1.7.10")
@IFMLLoadingPlugin.Name("SelvaVan")
public class Plugin implements IFMLLoadingPlugin {

    /** Bundled Nashorn and ASM jars with their pinned SHA-1 hashes. */
    private static final String[][] LIBS = {
        { "nashorn-core-15.7.jar", "f959627b97cb21316906d3634fecf4ec04016bcd" },
        { "asm-9.11.jar", "2a2c870691d2220eb93492c88fdcd3711ab0fadb" },
        { "asm-commons-9.11.jar", "07ddfa7d6cee28f627af0bd246ef046e24e1b02a" },
        { "asm-tree-9.11.jar", "2e0298e7c0986f94e161de26d108c78d20547935" },
        { "asm-util-9.11.jar", "1d4e8839681014f2530b85a1969eb5b0d8af3dd7" },
        { "asm-analysis-9.11.jar", "f35f7706e93e0de19c256b3e7e7f43e792a8d571" }
    };

    public Plugin() {
        // When launchwrapper has not set a game home, paths resolve against the working directory.
        File home = Launch.minecraftHome != null ? Launch.minecraftHome : new File(".");
        // only needed when lwjgl3ify's relauncher is configured for this instance
        if (!new File(home, "config/lwjgl3ify-relauncher.json").isFile()) return;
        try {
            installLibs(new File(home, "lwjgl3ify-nashorn"));
            // the legacy Remapping*Adapter classes are extracted once from lwjgl3ify's forge patches
            File legacyAsm = new File(home, "lwjgl3ify-nashorn-patch/asm-commons-legacy.jar");
            // Only an existing file skips the step, and since the jar is moved in only once
            // complete, its presence means an earlier run finished.
            if (!legacyAsm.isFile()) extractLegacyAsm(new File(home, "mods"), legacyAsm);
        } catch (Throwable e) {
            System.err.println("[SelvaVan] Could not prepare Nashorn, "
                + "Fisk's Superheroes will fail on Java 17+");
            e.printStackTrace();
        }
    }

    /** Installed jars are verified against the pinned hashes on every launch, never trusted by name. */
    private static void installLibs(File dir) throws Exception {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        for (String[] entry : LIBS) {
            File target = new File(dir, entry[0]);
            // The jar on disk is re-hashed each launch, so a corrupted or swapped file is
            // extracted again and overwritten.
            if (target.isFile() && sha1(Files.readAllBytes(target.toPath())).equals(entry[1])) {
                continue; // already installed and verified
            }
            System.out.println("[SelvaVan] Extracting " + entry[0]);
            byte[] bytes;
            try (InputStream in = Plugin.class.getResourceAsStream("/selvavan/libs/" + entry[0])) {
                // getResourceAsStream returns null rather than throwing when the resource is
                // absent.
                if (in == null) throw new IOException("bundled " + entry[0] + " missing from the mod jar");
                bytes = readAll(in);
            }
            // The bundled copy is checked before writing; a mismatch stops the loop and leaves the
            // jars already handled in place.
            if (!sha1(bytes).equals(entry[1])) {
                throw new IOException("SHA-1 mismatch for bundled " + entry[0]);
            }
            Files.write(target.toPath(), bytes);
        }
    }

    /** Copies the Remapping*Adapter classes from lwjgl3ify's bundled forge patches into a standalone jar. */
    private static void extractLegacyAsm(File mods, File output) throws IOException {
        // Matches only digits and dots after the dash, e.g. lwjgl3ify-2.1.5.jar but not
        // lwjgl3ify-2.1.5-dev.jar; when several match, the first listed is used.
        File[] found = mods.listFiles((dir, name) -> name.matches("lwjgl3ify-[0-9.]+\\.jar"));
        // listFiles returns null when the mods folder is missing or not a directory.
        if (found == null || found.length == 0) throw new IOException("lwjgl3ify jar not found in " + mods);
        if (!output.getParentFile().isDirectory() && !output.getParentFile().mkdirs()) {
            throw new IOException("cannot create " + output.getParent());
        }
        // Written beside the output and moved into place only when complete, so a failed copy leaves
        // no jar that later launches would keep.
        File part = new File(output.getPath() + ".part");
        int count = 0;
        try (ZipFile zip = new ZipFile(found[0]);
             ZipInputStream in = new ZipInputStream(
                 zip.getInputStream(zip.getEntry("me/eigenraven/lwjgl3ify/relauncher/forgePatches.zip")));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(part))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // \w* admits any suffix, e.g. RemappingClassAdapter or RemappingMethodAdapter; all
                // other classes in the patches are dropped.
                if (!entry.getName().matches("org/objectweb/asm/commons/Remapping\\w*Adapter\\.class")) continue;
                // A fresh entry carries only the name, so no size or CRC from the source entry is
                // reused.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(readAll(in));
                out.closeEntry();
                count++;
            }
        }
        // The .part file stays behind here; the next attempt's FileOutputStream truncates it.
        if (count == 0) throw new IOException("no legacy ASM classes found in " + found[0].getName());
        // REPLACE_EXISTING lets the move succeed if the output appeared meanwhile.
        Files.move(part.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[65536];
        // Copies 64 KiB at a time until read reports end of stream.
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    private static String sha1(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, giving the 40-character form stored
        // in LIBS.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) out.append(String.format("%02x", b));
        return out.toString();
    }

    @Override
    public String[] getASMTransformerClass() {
        // Named by string so FML loads the transformer through its own class loader.
        return new String[] { "selvavan.Transformer" };
    }

    @Override
    public String getModContainerClass() {
        // Null here and below means the plugin supplies no mod container, setup class or access
        // transformer.
        return null;
    }

    @Override
    public String getSetupClass() {
        return null;
    }

    /**
     * Launch data is not needed, so it is ignored.
     */
    @Override
    public void injectData(Map<String, Object> data) {
    }

    @Override
    public String getAccessTransformerClass() {
        return null;
    }
}
