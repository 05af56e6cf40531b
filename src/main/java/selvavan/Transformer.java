package selvavan;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.launchwrapper.IClassTransformer;

/**
 * Rewrites references to the JDK's {@code jdk.nashorn} package into {@code org.openjdk.nashorn} in
 * the mod's own class bytes. Only Fisk's classes are touched, and only on JVMs where the JDK does
 * not ship Nashorn, so everywhere else (and for every other mod) this is an identity transform that
 * shares the loader's byte array.
 */
public class Transformer implements IClassTransformer {

    /**
     * Decided once, when the class is loaded.
     */
    private static final boolean ACTIVE = !jdkHasNashorn();

    private static boolean jdkHasNashorn() {
        try {
            // initialize=false looks the class up without running its static initializer.
            Class.forName("jdk.nashorn.api.scripting.NashornScriptEngineFactory", false,
                ClassLoader.getSystemClassLoader());
            return true;
        } catch (Throwable e) {
            // any failure to find the class, linkage errors included, means no Nashorn
            return false;
        }
    }

    @Override
    public byte[] transform(String name, String transformedName, byte[] classBytes) {
        // A null byte array means the loader found no class, so it is passed on as it is.
        if (ACTIVE && classBytes != null && name != null && name.startsWith("com.fiskmods.")) {
            return remap(classBytes);
        }
        return classBytes;
    }

    /** Byte length of every constant-pool entry type other than tag 1 (Utf8, which is handled apart). */
    private static final int[] SIZES = new int[21];

    static {
        // Payload sizes follow the JVM constant-pool layout, for example 4 bytes for a Methodref,
        // 8 for a Long or Double and 2 for a Class.
        SIZES[3] = SIZES[4] = SIZES[9] = SIZES[10] = SIZES[11] = SIZES[12] = SIZES[17] = SIZES[18] = 4;
        SIZES[5] = SIZES[6] = 8;
        SIZES[7] = SIZES[8] = SIZES[16] = SIZES[19] = SIZES[20] = 2;
        SIZES[15] = 3;
    }

    /**
     * Renames {@code jdk.nashorn.*} strings in the constant pool. Returns the input untouched when
     * nothing matches; a class with an unknown constant-pool tag also passes through untouched.
     */
    static byte[] remap(byte[] classBytes) {
        // ISO-8859-1 maps each byte to exactly one char, so this scan and the decoding below keep
        // byte offsets and round-trip every byte unchanged.
        if (!new String(classBytes, StandardCharsets.ISO_8859_1).contains("jdk.nashorn")
            && !new String(classBytes, StandardCharsets.ISO_8859_1).contains("jdk/nashorn")) {
            return classBytes;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(classBytes.length + 64);
        // magic, version and pool count are copied verbatim; only the constant pool is walked.
        out.write(classBytes, 0, 10);
        // Big-endian u2; entries are numbered from 1 to cpCount - 1.
        int cpCount = ((classBytes[8] & 0xff) << 8) | (classBytes[9] & 0xff);
        int pos = 10;
        for (int i = 1; i < cpCount; i++) {
            int tag = classBytes[pos] & 0xff;
            if (tag == 1) {
                int len = ((classBytes[pos + 1] & 0xff) << 8) | (classBytes[pos + 2] & 0xff);
                String value = new String(classBytes, pos + 3, len, StandardCharsets.ISO_8859_1);
                // Each replacement adds 8 bytes, so "jdk.nashorn.Test" grows from 16 to 24 bytes
                // (0x18).
                value = value.replace("jdk.nashorn.", "org.openjdk.nashorn.")
                    .replace("jdk/nashorn/", "org/openjdk/nashorn/");
                byte[] encoded = value.getBytes(StandardCharsets.ISO_8859_1);
                out.write(1);
                out.write(encoded.length >> 8);
                out.write(encoded.length & 0xff);
                out.write(encoded, 0, encoded.length);
                // Advances by the original length, not the rewritten one.
                pos += 3 + len;
            } else if (tag < SIZES.length && SIZES[tag] != 0) {
                out.write(classBytes, pos, 1 + SIZES[tag]);
                pos += 1 + SIZES[tag];
                if (tag == 5 || tag == 6) {
                    i++; // a long/double entry burns the index after it, per the spec
                }
            } else {
                return classBytes; // unknown entry type: leave the class untouched
            }
        }
        // Fields, methods and attributes refer to the pool by index, and entry count and order are
        // unchanged, so the rest is copied verbatim.
        out.write(classBytes, pos, classBytes.length - pos);
        return out.toByteArray();
    }

    /** Synthetic self-check of {@link #remap}. */
    public static void main(String[] args) {
        // class header: magic, version 52, then the constant pool count
        byte[] prefix = {
            (byte) 0xca, (byte) 0xfe, (byte) 0xba, (byte) 0xbe, 0, 0, 0, 52,
            0, 4, // constant_pool_count
        };
        byte[] body = "jdk.nashorn.Test".getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream test = new ByteArrayOutputStream();
        test.write(prefix, 0, prefix.length);
        test.write(1);                    // #1  Utf8
        test.write(0);
        test.write(body.length);
        test.write(body, 0, body.length);
        // The Long takes slots #2 and #3, which is why the count is 4.
        test.write(new byte[] { 5, 0, 0, 0, 0, 0, 0, 0, 1 }, 0, 9); // #2 LONG + placeholder #3
        test.write(new byte[] { 'T', 'A', 'I', 'L' }, 0, 4);       // bytes that must survive
        byte[] remapped = remap(test.toByteArray());
        // the Utf8 length field becomes 0x0018, the length of the renamed string.
        String result = new String(remapped, StandardCharsets.ISO_8859_1);
        if (!result.contains("\0\u0018org.openjdk.nashorn.Test") || !result.endsWith("TAIL")) {
            throw new AssertionError("remap self-check failed");
        }
        System.out.println("remap self-check OK");
    }
}
