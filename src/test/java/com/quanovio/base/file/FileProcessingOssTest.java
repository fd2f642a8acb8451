/*
 * Uploads, downloads, lists and deletes through FileProcessing's OSS methods against the in-memory
 * OSS stub, configured once with a base path and two business path properties. Objects stay in the
 * stub across tests, so tests that assert exact listings use a path no other test writes to.
 */
package com.quanovio.base.file;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import oss.OssStub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * FileProcessing's OSS jobs against the OSS stand-in in stubs/. OssUtil builds its client once per
 * JVM, so every test of the run shares the one stand-in started here.
 */
class FileProcessingOssTest {

    static HttpServer stub;

    @TempDir
    Path local;

    @BeforeAll
    static void startStub() throws Exception {
        // Port 0 gives a free port, which becomes the OSS endpoint below.
        stub = OssStub.start(0);
        Properties prop = new Properties();
        prop.setProperty("FILE_HOST", "127.0.0.1");
        prop.setProperty("FILE_USER", "demo");
        prop.setProperty("FILE_PWD", "demo");
        prop.setProperty("FILE_PORT", "21");
        prop.setProperty("TIME_OUT", "1000");
        prop.setProperty("FILE_UPLOAD_PATH", "/sys/");
        prop.setProperty("ESB_FTP_UPLOAD", "/esb/up/");
        prop.setProperty("ESB_FTP_DOWLOAD", "/esb/down/");
        prop.setProperty("OSS_NATIVE", "true");
        prop.setProperty("OSS_ENDPOINT", "http://127.0.0.1:" + stub.getAddress().getPort());
        prop.setProperty("OSS_ACCESSKEY", "id");
        prop.setProperty("OSS_ACCESSKEY_SECRET", "secret");
        prop.setProperty("OSS_BUCKETNAME", "bucket");
        // Keys of the base-path and business-path methods start with this, e.g. "base/base.txt"
        // and "base/img/note.txt".
        prop.setProperty("OSS_BASE_PATH", "base");
        // IMG_PATH and DOC_PATH are property names passed to the business-path methods, which read
        // the folder from them; "/img/" yields keys under "base/img/".
        prop.setProperty("IMG_PATH", "/img/");
        prop.setProperty("DOC_PATH", "/doc/");
        new FileProcessing().setProp(prop);
    }

    @AfterAll
    static void stopStub() {
        stub.stop(0);
    }

    private File localFile(String name, String text) throws Exception {
        return Files.write(local.resolve(name), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void upLoadFileWithNewNameIsDownloadedUnderThatName() throws Exception {
        String name = FileProcessing.upLoadFile(localFile("card.txt", "card data"), "biz", "card", true);

        assertNotEquals("card.txt", name);
        assertEquals("card data", read(FileProcessing.downloadFile(name, "card", "biz")));
        // FILE_UPLOAD_PATH's leading "/" is dropped on OSS.
        assertEquals("card data", read(FileProcessing.downloadInputStreamFromOss("sys/" + name)));
    }

    @Test
    void uploadedStreamIsDeletedThenDownloadThrows() throws Exception {
        String name = FileProcessing.uploadFileByInputStream("num.txt", stream("num data"), "biz", "num", false);

        assertEquals("num data", read(FileProcessing.downloadFile(name, "num", "biz")));
        FileProcessing.deleteFile(name, "num", "biz");
        // Once deleted, downloadFile throws RuntimeException, while the path-based downloads below
        // return null for a missing object.
        assertThrows(RuntimeException.class, () -> FileProcessing.downloadFile(name, "num", "biz"));
    }

    @Test
    void basePathUploadReturnsTheKey() throws Exception {
        String key = FileProcessing.uploadFileToOSSByInputStream("base.txt", stream("base data"), "svc");

        // The key is the base path, a slash and the name, while downloadFileFromOss reaches the
        // same object from the name alone.
        assertEquals("base/base.txt", key);
        assertEquals("base data", read(FileProcessing.downloadFileFromOss("base.txt")));
        assertEquals("base data", read(FileProcessing.downloadInputStreamFromOss(key)));
    }

    @Test
    void uploadFileToOssStoresUnderUploadPath() throws Exception {
        File file = localFile("plain.txt", "plain data");

        // This upload returns an empty string; the object key is the upload path followed by the
        // local file's own name.
        assertEquals("", FileProcessing.uploadFileToOss(file.getPath(), "plain/"));
        assertEquals("plain data", read(FileProcessing.downloadInputStreamFromOss("plain/plain.txt")));
    }

    @Test
    void givenPathUploadWithAndWithoutRename() throws Exception {
        File file = localFile("given.txt", "given data");

        // Spaces around the path are trimmed, since the object is found again under "given/";
        // without renaming the local name is returned.
        assertEquals("given.txt", FileProcessing.uploadToOssPath(file.getPath(), " given/ ", false));
        String renamed = FileProcessing.uploadToOssPath(file.getPath(), "given/", true);
        assertNotEquals("given.txt", renamed);
        assertTrue(renamed.endsWith(".txt"));
        assertEquals("given data", read(FileProcessing.downloadFromOssPath("given.txt", "given/")));
        assertEquals("given data", read(FileProcessing.downloadFromOssPath(renamed, "given/")));
        // A missing object gives null here, not an exception; a missing local file, below, does
        // throw.
        assertNull(FileProcessing.downloadFromOssPath("missing.txt", "given/"));
        assertThrows(RuntimeException.class, () -> FileProcessing.uploadToOssPath(local.resolve("missing.txt").toString(), "given/", false));
    }

    @Test
    void busiPathUploadsAndDownloads() throws Exception {
        File file = localFile("photo.png", "png data");

        // The file variant keeps the local name; the path variant with rename true makes a new
        // one.
        assertEquals("photo.png", FileProcessing.uploadToOssByBusiPathFile(file, "IMG_PATH"));
        String renamed = FileProcessing.uploadToOssByBusiPath(file.getPath(), "IMG_PATH", true);
        assertNotEquals("photo.png", renamed);
        String key = FileProcessing.uploadToOssByBusiPathInputStream("note.txt", "IMG_PATH", stream("note data"), false);
        assertEquals("base/img/note.txt", key);
        // Both failures come back as null: a file that does not exist and a stream that is already
        // closed.
        assertNull(FileProcessing.uploadToOssByBusiPathFile(local.resolve("missing.png").toFile(), "IMG_PATH"));
        InputStream closed = Files.newInputStream(file.toPath());
        closed.close();
        assertNull(FileProcessing.uploadToOssByBusiPathInputStream("closed.txt", "IMG_PATH", closed, false));

        // Downloading by business path keeps the object name as the local file name.
        File downloaded = FileProcessing.downloadFromOssByBusiPath("photo.png", "IMG_PATH");
        assertEquals("photo.png", downloaded.getName());
        assertEquals("png data", read(downloaded));
        assertEquals("png data", read(FileProcessing.downloadFromOssByBusiPathInputStream(renamed, "IMG_PATH")));
        assertEquals("note data", read(FileProcessing.downloadFromOssByBusiPathInputStream("note.txt", "IMG_PATH")));
    }

    @Test
    void busiPathListingReadsSubFoldersOnlyWhenAsked() {
        // Names containing "/" put sub/c.txt one level deeper, under base/doc/sub/.
        for (String name : new String[]{"a.txt", "b.csv", "sub/c.txt"}) {
            assertNotNull(FileProcessing.uploadToOssByBusiPathInputStream(name, "DOC_PATH", stream(name), false));
        }

        // Without recursion only direct objects are listed, in key order; with it sub/c.txt is
        // included, and a name of ".txt" leaves out b.csv.
        assertEquals(List.of("base/doc/a.txt", "base/doc/b.csv"),
                FileProcessing.listFromOssByNameAndBusiPath("", "DOC_PATH", false));
        assertEquals(List.of("base/doc/a.txt", "base/doc/b.csv", "base/doc/sub/c.txt"),
                FileProcessing.listFromOssByNameAndBusiPath("", "DOC_PATH", true));
        assertEquals(List.of("base/doc/a.txt", "base/doc/sub/c.txt"),
                FileProcessing.listFromOssByNameAndBusiPath(".txt", "DOC_PATH", true));
        // One listing page holds 100 keys.
        for (int i = 0; i <= 100; i++) {
            FileProcessing.uploadToOssByBusiPathInputStream("pages/" + i + ".txt", "DOC_PATH", stream("page"), false);
        }
        // 101 objects span two listing pages, so this count shows the listing follows on past the
        // first page.
        assertEquals(101, FileProcessing.listFromOssByNameAndBusiPath("pages/", "DOC_PATH", true).size());
    }

    @Test
    void busiPathDeleteRemovesTheObject() {
        FileProcessing.uploadToOssByBusiPathInputStream("old.txt", "IMG_PATH", stream("old"), false);

        // Delete reports true, and afterwards the business-path download gives null.
        assertTrue(FileProcessing.deleteOssFileByBusiPath("old.txt", "IMG_PATH"));
        assertNull(FileProcessing.downloadFromOssByBusiPath("old.txt", "IMG_PATH"));
    }
}
