package selvavan;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.launchwrapper.Launch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the packaged mod jar from a game directory's mods/ through the launcher. */
public class LaunchIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void coremodInModsRemapsFisksClassToNashorn15() throws Exception {
        File game = PluginTest.game(tmp, true, true);
        File modJar = new File(System.getProperty("modJar"));
        Files.copy(modJar.toPath(), new File(game, "mods/" + modJar.getName()).toPath());
        try (ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(new File(game, "mods/fisk.jar")))) {
            jar.putNextEntry(new ZipEntry("com/fiskmods/heroes/Eval.class"));
            jar.write(TransformerTest.fiskClass());
        }
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Launch.main(new String[] { game.getPath(), "com.fiskmods.heroes.Eval", "6 * 7" });
        } finally {
            System.setOut(out);
        }
        // JDK 17 has no Nashorn: only the installed nashorn-core-15.7.jar can have computed this.
        String[] lines = printed.toString().trim().split("\\R");
        assertEquals("42", lines[lines.length - 1]);
    }
}
