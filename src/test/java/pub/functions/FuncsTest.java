/*
 * Checks the FsFuncs file helpers and the JsonFuncs accessors. The file test writes one file into
 * a temporary folder, gzips it, copies it and deletes the folder. The JSON test reads keys that
 * hold values, JSON null, or nothing.
 */
package pub.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FuncsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void fsFuncsRules() throws Exception {
        // getDir drops the last path segment and leaves no trailing slash.
        assertEquals("a/b", FsFuncs.getDir("a/b/c.txt"));
        assertEquals("c.txt", FsFuncs.getFileName("a/b/c.txt"));

        File dir = temp.newFolder("outer");
        File file = new File(dir, "inner/data.txt");
        file.getParentFile().mkdirs();
        // Repeated non-ASCII text, so the content is multi-byte UTF-8 and compresses.
        Files.write(file.toPath(), "商城商城商城".getBytes("UTF-8"));
        byte[] zipped = FsFuncs.getGZippedContent(file.getPath());
        byte[] unzipped = new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes();
        // Decompressing getGZippedContent must give back exactly what getContent reads.
        assertArrayEquals(FsFuncs.getContent(file.getPath()), unzipped);

        File copy = new File(dir, "copy.txt");
        FsFuncs.copyFile(file, copy);
        // The copy matches the unzipped bytes, so the file, the copy and the round trip all agree.
        assertArrayEquals(unzipped, Files.readAllBytes(copy.toPath()));

        // dir still holds inner/data.txt and copy.txt, so delete must remove a non-empty tree.
        FsFuncs.delete(dir);
        assertFalse(dir.exists());
    }

    @Test
    public void jsonFuncsGiveDefaultsForMissingAndNullKeys() throws Exception {
        JSONObject json = new JSONObject("{\"s\":\"x\",\"i\":3,\"d\":1.5,\"b\":true,\"o\":{},\"n\":null}");
        assertEquals("x", JsonFuncs.getString(json, "s"));
        // A JSON null read with no default gives an empty string.
        assertEquals("", JsonFuncs.getString(json, "n"));
        assertEquals("dflt", JsonFuncs.getString(json, "missing", "dflt"));
        assertEquals(Integer.valueOf(3), JsonFuncs.getInt(json, "i", null));
        // A JSON null gives the default passed in, here null.
        assertNull(JsonFuncs.getInt(json, "n", null));
        assertEquals(Double.valueOf(1.5), JsonFuncs.getDouble(json, "d"));
        // A missing key read with no default gives 0.
        assertEquals(Double.valueOf(0), JsonFuncs.getDouble(json, "missing"));
        assertEquals(true, JsonFuncs.getBoolean(json, "b", false));
        assertEquals(false, JsonFuncs.getBoolean(json, "n", false));
        // An empty object is returned as itself, not replaced by the default.
        assertEquals(0, JsonFuncs.getJSONObject(json, "o", null).length());
        assertNull(JsonFuncs.getJSONObject(json, "missing", null));
    }
}
