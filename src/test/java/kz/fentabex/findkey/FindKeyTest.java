/*
 * Tests FindKey against a real folder tree under its Linux prefix. setUp creates empty key and
 * non-key files, then calls init(). Each test checks folder listings, path joining, the Windows
 * prefix, or key search. tearDown deletes the whole tree, ROOT included, deepest entries first.
 */
package kz.fentabex.findkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs each call on a key tree made under /home/user/TumarCSP, the folder init() picks on Linux.
 */
public class FindKeyTest {
    private static final File ROOT = new File(FindKey.LINUXFILEPREFIX);
    private FindKey findKey;

    @Before
    public void setUp() throws IOException {
        // The mix covers both extensions in differing case, a name ending in PFX with no dot, text
        // files that must be skipped, and one key two folders deep.
        createFiles("a.pfx", "B.P12", "keyPFX", "notes.txt", "org/dept/b.p12", "org/c.txt");
        findKey = new FindKey();
        findKey.init();
    }

    private static void createFiles(String... names) throws IOException {
        for (String name : names) {
            File file = new File(ROOT, name);
            // mkdirs creates intermediate folders such as org/dept before createNewFile, which
            // would fail without them.
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
    }

    @After
    public void tearDown() throws IOException {
        try (Stream<Path> paths = Files.walk(ROOT.toPath())) {
            // Reverse order puts each child before its parent, since a path sorts after its own
            // prefix, so every folder is already empty when it is deleted.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void getFilesInListsKeyFilesOfTheFolder() {
        // B.P12 comes before a.pfx, so listings are ordered with uppercase first. A ".." segment
        // yields nothing, and so does a missing name or a plain file.
        assertArrayEquals(new String[]{"B.P12", "a.pfx", "keyPFX"}, findKey.getFilesIn(new String[]{}));
        assertArrayEquals(new String[]{"b.p12"}, findKey.getFilesIn(new String[]{"org", "dept"}));
        assertArrayEquals(new String[0], findKey.getFilesIn(new String[]{".."}));
        assertArrayEquals(new String[0], findKey.getFilesIn(new String[]{"..", "TumarCSP2"}));
        assertArrayEquals(new String[0], findKey.getFilesIn(new String[]{"missing"}));
        assertArrayEquals(new String[0], findKey.getFilesIn(new String[]{"notes.txt"}));
    }

    @Test
    public void getDirsInListsFolders() {
        new File(ROOT, "Mail").mkdir();
        assertArrayEquals(new String[]{"Mail", "org"}, findKey.getDirsIn(new String[]{}));
        assertArrayEquals(new String[]{"dept"}, findKey.getDirsIn(new String[]{"org"}));
        assertArrayEquals(new String[0], findKey.getDirsIn(new String[]{".."}));
        assertArrayEquals(new String[0], findKey.getDirsIn(new String[]{"missing"}));
    }

    @Test
    public void getPathJoinsSegments() {
        assertEquals("/a/b", findKey.getPath(new String[]{"a", "b"}));
        assertEquals("", findKey.getPath(new String[]{}));
    }

    @Test
    public void getFullPathStartsWithThePlatformPrefix() {
        assertEquals("/home/user/TumarCSP/org", findKey.getFullPath("/org"));
        String osName = System.getProperty("os.name");
        try {
            System.setProperty("os.name", "Windows 10");
            // init() is rerun after os.name changes, because the prefix is chosen there. The
            // finally block restores the property so later tests keep the Linux prefix.
            findKey.init();
            assertEquals("c:\\TumarCSP/org", findKey.getFullPath("/org"));
        } finally {
            System.setProperty("os.name", osName);
        }
    }

    @Test
    public void findFirstKeyGivesTheFirstTopLevelKey() {
        assertEquals("/B.P12", findKey.findFirstKey());
        for (String name : new String[]{"a.pfx", "B.P12", "keyPFX"})
            new File(ROOT, name).delete();
        // The result is empty even though org/dept/b.p12 remains, so only top-level files count.
        assertEquals("", findKey.findFirstKey());
    }

    @Test
    public void findKeysFindsKeysAtAnyDepth() throws IOException {
        String[] keys = findKey.findKeys();
        Arrays.sort(keys);
        assertArrayEquals(new String[]{"/B.P12", "/a.pfx", "/keyPFX", "/org/dept/b.p12"}, keys);
        tearDown();
        try {
            assertArrayEquals(new String[0], findKey.findKeys());
        } finally {
            // ROOT is recreated because tearDown's Files.walk throws if its start folder is
            // missing.
            ROOT.mkdir();
        }
    }

    @Test
    public void mainPrintsKeysOfTumarCSPAndTopLevelFolders() throws IOException {
        createFiles("TumarCSP/k2.p12", "TumarCSP/k1.pfx", "TumarCSP/notes.txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            FindKey.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // The expected output holds the key names of the nested TumarCSP folder, then the
        // top-level folder names, each sorted and ended by "\n".
        assertEquals("[k1.pfx, k2.p12]\n[TumarCSP, org]\n", out.toString());
    }
}
