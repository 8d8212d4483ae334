/*
 * Calls each public FileUtils method on real files under a fresh temporary folder and pins its
 * result on good input and on null, empty, missing or wrong-kind paths. Small helpers build paths
 * under the folder, create files with asserted success, read files back as text and turn found
 * files into sorted relative names, so results compare regardless of listing order. A few cases
 * deliberately write bare names into the working directory and remove them in finally blocks.
 */
package com.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every public method of FileUtils works when called.
 */
public class FileUtilsTest {
    /**
     * JUnit makes a new folder before each test and deletes it afterwards, so tests never see each
     * other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Joined with '/', which the FileUtils calls below also accept for nested paths.
     */
    private String path(String rel) {
        return tmp.getRoot().getPath() + "/" + rel;
    }

    /**
     * Asserting here makes a failed setup fail at the point of creation rather than later.
     */
    private String make(String rel, String content) {
        assertTrue(FileUtils.createFile(path(rel), content));
        return path(rel);
    }

    private String read(String path) {
        return new String(FileUtils.getFileBytes(path));
    }

    /**
     * Cuts the root path plus its separator, then sorts, so results compare regardless of listing
     * order.
     */
    private List<String> rel(List<File> files) {
        List<String> names = new ArrayList<String>();
        int cut = tmp.getRoot().getPath().length() + 1;
        for (File f : files) {
            names.add(f.getPath().substring(cut));
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Sorts in place and returns the same list for use inside an assertion.
     */
    private static List<String> sorted(List<String> names) {
        Collections.sort(names);
        return names;
    }

    @Test
    public void md5AndByte2hex() throws Exception {
        // Two lower-case digits per byte with the leading zero kept, so 0x0A gives "0a".
        assertEquals("0aff007f", FileUtils.byte2hex(new byte[] {0x0A, (byte) 0xFF, 0x00, 0x7F}));
        assertEquals("", FileUtils.byte2hex(null));
        // 1100 bytes: one full 1024-byte read, then a partial one.
        String big = make("big.txt", new String(new char[1100]).replace('\0', 'a'));
        assertEquals("6e1dea73a281415ec0b17c675cf3c917", FileUtils.getFileMD5(new File(big)));
        // The well-known MD5 of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtils.getFileMD5(new File(make("abc", "abc"))));
        assertNull(FileUtils.getFileMD5(null));
        // A directory and a missing file both give null, just as a null argument does.
        assertNull(FileUtils.getFileMD5(tmp.getRoot()));
        assertNull(FileUtils.getFileMD5(new File(path("missing"))));
    }

    @Test
    public void parsePathAndName() {
        assertArrayEquals(new String[] {"a/b", "c.txt"}, FileUtils.parseFilePathAndName("a/b/c.txt"));
        // Backslash works as a separator too, and the split is at the last one.
        assertArrayEquals(new String[] {"a\\b", "c.txt"}, FileUtils.parseFilePathAndName("a\\b\\c.txt"));
        // A leading separator leaves an empty path part.
        assertArrayEquals(new String[] {"", "c.txt"}, FileUtils.parseFilePathAndName("/c.txt"));
        assertNull(FileUtils.parseFilePathAndName(""));
        // The name splits at its last dot, so "a.tar.gz" gives "a.tar" and "gz", with the path
        // dropped.
        assertArrayEquals(new String[] {"a.tar", "gz"}, FileUtils.parseFileName("/a.tar.gz"));
        // No dot gives an empty extension.
        assertArrayEquals(new String[] {"README", ""}, FileUtils.parseFileName("README"));
        assertNull(FileUtils.parseFileName(null));
        // A bare name has no path part and keeps its whole name.
        assertArrayEquals(new String[] {"", "c.txt"}, FileUtils.parseFilePathAndName("c.txt"));
    }

    @Test
    public void createSizeAndBytes() {
        String nested = path("a/b/c.txt");
        // Given a file path, createDirs makes only the parent directories.
        assertTrue(FileUtils.createDirs(nested));
        assertTrue(new File(path("a/b")).isDirectory());
        // The file named in the path is not created.
        assertFalse(FileUtils.pathIsExist(nested));
        // Directories that already exist still count as success.
        assertTrue(FileUtils.createDirs(nested));
        assertFalse(FileUtils.createDirs(null));

        // createFile with no content makes the missing parents and an empty file.
        assertTrue(FileUtils.createFile(path("x/y/empty.txt")));
        assertTrue(FileUtils.pathIsExist(path("x/y/empty.txt")));
        assertEquals(0, FileUtils.getFileSize(path("x/y/empty.txt")));
        assertFalse(FileUtils.createFile(""));

        String data = make("x/z/data.txt", "hello world");
        assertEquals(11, FileUtils.getFileSize(data));
        assertEquals(11, FileUtils.getFileSize(new File(data)));
        assertEquals("hello world", read(data));
        // New content replaces the old completely, so reading gives "hi" rather than "hi" followed
        // by the rest of "hello world".
        assertTrue(FileUtils.createFile(data, "hi"));
        assertEquals("hi", read(data));
        // Null content leaves the existing file as it was and still reports success.
        assertTrue(FileUtils.createFile(data, null));
        assertEquals("hi", read(data));
        assertFalse(FileUtils.createFile(null, "x"));

        assertEquals(0, FileUtils.getFileSize(path("missing")));
        // A directory has size 0, as a missing file does.
        assertEquals(0, FileUtils.getFileSize(tmp.getRoot()));
        assertNull(FileUtils.getFileBytes(path("missing")));
        assertFalse(FileUtils.pathIsExist(null));
    }

    @Test
    public void findFlatAndRecursive() {
        for (String f : new String[] {"a.log", "a_log", "ab.txt", "abc.txt", "sub/c.log", "sub/deep/a.log"}) {
            make(f, "x");
        }
        String root = tmp.getRoot().getPath();
        // The '.' in a pattern is literal, so "a_log" is not matched.
        assertEquals(Arrays.asList("a.log"), rel(FileUtils.findFiles(root, "a.log", false)));
        // A recursive search descends into sub and sub/deep.
        assertEquals(Arrays.asList("a.log", "sub/c.log", "sub/deep/a.log"),
                rel(FileUtils.findFiles(root, "*.log", true)));
        // A null pattern matches every name, and a flat search lists files only, never the sub
        // directory.
        assertEquals(Arrays.asList("a.log", "a_log", "ab.txt", "abc.txt"),
                rel(FileUtils.findFiles(root, null, false)));
        assertEquals(Arrays.asList("ab.txt"), rel(FileUtils.findFiles(root, "a?.txt", false)));
        // '?' matches exactly one character, never none.
        assertEquals(Arrays.asList("abc.txt"), rel(FileUtils.findFiles(root, "ab?.txt", false)));
        // No name has exactly one character between "a" and ".log" at any depth.
        assertTrue(FileUtils.findFiles(root, "a?.log", true).isEmpty());
        // A missing root gives null, not an empty list.
        assertNull(FileUtils.findFiles(path("missing"), "*", true));

        Pattern any = Pattern.compile(".*");
        // filePattern on a plain file rather than a directory gives null.
        assertNull(FileUtils.filePattern(new File(path("a.log")), any));
        // filePatternAll on a plain file returns that file itself.
        assertEquals(Arrays.asList("a.log"), rel(FileUtils.filePatternAll(new File(path("a.log")), any)));
        assertNull(FileUtils.filePatternAll(new File(path("missing")), any));
    }

    @Test
    public void copyVariants() {
        String src = make("src.txt", "copy me");
        File srcFile = new File(src);
        // A String destination gets its missing parent directories created.
        assertTrue(FileUtils.copyFile(src, path("out/1/c1.txt")));
        assertEquals("copy me", read(path("out/1/c1.txt")));
        assertTrue(FileUtils.copyFile(srcFile, path("out/2/c2.txt")));
        assertEquals("copy me", read(path("out/2/c2.txt")));

        String dest = make("c3.txt", "a longer old content");
        // A File-to-File copy truncates a longer destination, so no old bytes remain.
        assertTrue(FileUtils.copyFile(srcFile, new File(dest)));
        assertEquals("copy me", read(dest));
        // The File-to-File overload does not create a missing parent directory.
        assertFalse(FileUtils.copyFile(srcFile, new File(path("nodir/c4.txt"))));

        File missing = new File(path("missing"));
        assertFalse(FileUtils.copyFile(missing.getPath(), path("out/c5.txt")));
        assertFalse(FileUtils.copyFile(missing, path("out/c5.txt")));
        assertFalse(FileUtils.copyFile(missing, new File(path("c5.txt"))));
        // Failed copies leave no destination file behind.
        assertFalse(FileUtils.pathIsExist(path("out/c5.txt")));

        // A destination with no '/' is a name in the working directory.
        try {
            assertTrue(FileUtils.copyFile(src, "FileUtilsTest-c6.txt"));
            assertTrue(FileUtils.copyFile(srcFile, "FileUtilsTest-c6.txt"));
            assertEquals("copy me", read("FileUtilsTest-c6.txt"));
        } finally {
            new File("FileUtilsTest-c6.txt").delete();
        }
    }

    @Test
    public void gzipRoundTrip() {
        // 3003 bytes, larger than any small buffer, so the round trip spans several reads.
        String text = new String(new char[3000]).replace('\0', 'z') + "end";
        String src = make("src.txt", text);
        assertTrue(FileUtils.gzipFile(src, path("gz/a.gz")));
        assertTrue(FileUtils.unGzipFile(path("gz/a.gz"), path("out/a.txt")));
        assertEquals(text, read(path("out/a.txt")));
        assertTrue(FileUtils.gzipFile(new File(src), path("gz/b.gz")));
        assertTrue(FileUtils.unGzipFile(new File(path("gz/b.gz")), path("out/b.txt")));
        assertEquals(text, read(path("out/b.txt")));

        assertFalse(FileUtils.gzipFile(path("missing"), path("gz/c.gz")));
        // A byte-for-byte copy of valid gzip data under an upper-case extension.
        assertTrue(FileUtils.copyFile(path("gz/a.gz"), path("gz/upper.GZ")));
        // The extension check is case-sensitive, so ".GZ" is refused despite valid content.
        assertFalse(FileUtils.unGzipFile(path("gz/upper.GZ"), path("out/c.txt")));
        // A ".gz" name with plain text inside fails to decompress.
        assertFalse(FileUtils.unGzipFile(make("plain.gz", "not gzip"), path("out/d.txt")));
        assertFalse(FileUtils.unGzipFile(path("missing.gz"), path("out/e.txt")));

        // Destinations with no '/' are names in the working directory.
        try {
            assertTrue(FileUtils.gzipFile(src, "FileUtilsTest-f.gz"));
            assertTrue(FileUtils.unGzipFile("FileUtilsTest-f.gz", "FileUtilsTest-f.txt"));
            assertEquals(text, read("FileUtilsTest-f.txt"));
        } finally {
            new File("FileUtilsTest-f.gz").delete();
            new File("FileUtilsTest-f.txt").delete();
        }
    }

    @Test
    public void listFilesAndDirs() {
        make("f1", "1");
        make("f2", "2");
        make("d1/inner", "3");
        assertTrue(new File(path("d2")).mkdir());
        String root = tmp.getRoot().getPath();
        // Only names come back, and directories, including the empty d2, are listed with the
        // files.
        assertEquals(Arrays.asList("d1", "d2", "f1", "f2"), sorted(FileUtils.listAllFiles(root)));
        assertEquals(Arrays.asList("f1", "f2"), sorted(FileUtils.listFiles(root)));
        assertEquals(Arrays.asList("d1", "d2"), sorted(FileUtils.listDirs(root)));
        // A path to a plain file gives null.
        assertNull(FileUtils.listAllFiles(path("f1")));
        assertNull(FileUtils.listFiles(path("missing")));
        assertNull(FileUtils.listDirs(path("missing")));
    }

    @Test
    public void deleteDirAllAndMatch() {
        String one = make("one.txt", "1");
        assertTrue(FileUtils.deleteFile(one));
        assertFalse(FileUtils.deleteFile(one));
        File two = new File(make("two.txt", "2"));
        assertTrue(FileUtils.deleteFile(two));
        assertFalse(FileUtils.deleteFile(two));
        List<File> files = Arrays.asList(new File(make("p1", "1")), new File(make("p2", "2")), two);
        // The list still holds the already-deleted two, and the call must not fail on it.
        FileUtils.deleteFiles(files);
        assertFalse(FileUtils.pathIsExist(path("p1")) || FileUtils.pathIsExist(path("p2")));

        String dir = path("d");
        for (String f : new String[] {"d/a.tmp", "d/keep.txt", "d/sub/b.tmp", "d/sub/deep/c.txt"}) {
            make(f, "x");
        }
        // deleteFile refuses a directory that has contents.
        assertFalse(FileUtils.deleteFile(dir));
        // Only matches directly in d go; sub/b.tmp survives.
        assertTrue(FileUtils.deleteMatchFiles(dir, "*.tmp"));
        assertEquals(Arrays.asList("d/keep.txt", "d/sub/b.tmp", "d/sub/deep/c.txt"),
                rel(FileUtils.findFiles(dir, "*", true)));
        // The recursive variant also removes sub/b.tmp.
        assertTrue(FileUtils.deleteMatchThoroFiles(dir, "*.tmp"));
        assertEquals(Arrays.asList("d/keep.txt", "d/sub/deep/c.txt"), rel(FileUtils.findFiles(dir, "*", true)));
        // Directories stay even when matching files are removed from them.
        assertTrue(FileUtils.pathIsExist(path("d/sub")));

        // Empties the directory but keeps the directory itself.
        assertTrue(FileUtils.deleteAllFiles(dir));
        assertEquals(0, new File(dir).list().length);
        assertFalse(FileUtils.deleteAllFiles(path("missing")));
        make("d/sub/deep/c.txt", "x");
        // Removes the directory along with its nested contents.
        assertTrue(FileUtils.deleteDir(dir));
        assertFalse(FileUtils.pathIsExist(dir));
        assertFalse(FileUtils.deleteDir(dir));
        // A missing directory has nothing to delete.
        assertFalse(FileUtils.deleteMatchFiles(dir, "*.tmp"));
        assertFalse(FileUtils.deleteMatchThoroFiles(dir, "*.tmp"));
    }
}
