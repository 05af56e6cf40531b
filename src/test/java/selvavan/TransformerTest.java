package selvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class TransformerTest {

    @Test
    public void selfCheckPasses() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Transformer.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("remap self-check OK", printed.toString().trim());
    }

    static byte[] fiskClass() throws Exception {
        return Files.readAllBytes(Paths.get(TransformerTest.class.getResource("/com/fiskmods/heroes/Eval.class").toURI()));
    }

    @Test
    public void passesOtherClassesThroughUntouched() throws Exception {
        Transformer transformer = new Transformer();
        byte[] nashornUser = fiskClass();
        assertSame(nashornUser, transformer.transform("other.Eval", "other.Eval", nashornUser));
        assertNull(transformer.transform("com.fiskmods.heroes.Missing", "com.fiskmods.heroes.Missing", null));
        byte[] plain = { (byte) 0xca, (byte) 0xfe, (byte) 0xba, (byte) 0xbe, 0, 0, 0, 52, 0, 1 };
        assertSame(plain, transformer.transform("com.fiskmods.heroes.Plain", "com.fiskmods.heroes.Plain", plain));
        // tag 2 is no constant-pool type
        byte[] unknownTag = ("\u00ca\u00fe\u00ba\u00be\0\0\0\u0034\0\u0002\u0002jdk.nashorn.Test")
            .getBytes(StandardCharsets.ISO_8859_1);
        assertSame(unknownTag, transformer.transform("com.fiskmods.heroes.Odd", "com.fiskmods.heroes.Odd", unknownTag));
    }
}
