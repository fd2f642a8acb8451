/*
 * Starts one embedded FTP server for the class whose user home is a shared temp folder, points
 * FileProcessing at it through properties before each test, then checks round trips and where
 * files land by reading the server's home folder directly. Files written by one test stay in that
 * folder for later ones.
 */
package com.quanovio.base.file;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * FileProcessing's FTP jobs against an embedded Apache FtpServer on a free loopback port.
 */
class FileProcessingFtpTest {

    /**
     * Static so the server started once in startServer can use it as the user's home; its contents
     * last across all tests of the class.
     */
    @TempDir
    static Path home;

    /**
     * A fresh folder per test for the local files that get uploaded.
     */
    @TempDir
    Path local;

    static FtpServer server;

    static int port;

    @BeforeAll
    static void startServer() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port, which is read back after start.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("demo");
        user.setPassword("demo");
        user.setHomeDirectory(home.toString());
        // Without write permission the user could only read, so uploads, folder creation and
        // deletes would fail.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        port = ((DefaultFtpServer) server).getListener("default").getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void configure() {
        // Resets the password each time because wrongPasswordFailsEveryJob sets a wrong one.
        setProp("demo");
    }

    static void setProp(String pwd) {
        Properties prop = new Properties();
        prop.setProperty("FILE_HOST", "127.0.0.1");
        prop.setProperty("FILE_USER", "demo");
        prop.setProperty("FILE_PWD", pwd);
        prop.setProperty("FILE_PORT", String.valueOf(port));
        prop.setProperty("TIME_OUT", "5000");
        // These folders sit under the user's home, so home/files, home/esb/up and home/esb/down
        // are where the assertions look.
        prop.setProperty("FILE_UPLOAD_PATH", "/files/");
        prop.setProperty("ESB_FTP_UPLOAD", "/esb/up/");
        prop.setProperty("ESB_FTP_DOWLOAD", "/esb/down/");
        new FileProcessing().setProp(prop);
    }

    private File localFile(String name, String text) throws Exception {
        return Files.write(local.resolve(name), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void upLoadFileWithNewNameIsDownloadedUnderThatName() throws Exception {
        String name = FileProcessing.upLoadFile(localFile("report.txt", "card data"), "biz", "card", true);

        // With the rename flag true the stored name differs from the local one but keeps its
        // suffix; the second upload checks that a name with no suffix still round-trips.
        assertNotEquals("report.txt", name);
        assertTrue(name.endsWith(".txt"));
        assertEquals("card data", read(FileProcessing.downloadFile(name, "card", "biz")));
        String plain = FileProcessing.upLoadFile(localFile("README", "no suffix"), "biz", "card", true);
        assertEquals("no suffix", read(FileProcessing.downloadFile(plain, "card", "biz")));
    }

    @Test
    void uploadedStreamIsDeletedThenDownloadThrows() throws Exception {
        String name = FileProcessing.uploadFileByInputStream("num.txt",
                new ByteArrayInputStream("num data".getBytes(StandardCharsets.UTF_8)), "biz", "num", false);

        // With the flag false the name is kept and the file lands directly in FILE_UPLOAD_PATH,
        // not in a folder named after "biz" or "num".
        assertEquals("num.txt", name);
        assertEquals("num data", read(home.resolve("files/num.txt").toFile()));
        FileProcessing.deleteFile(name, "num", "biz");
        assertFalse(Files.exists(home.resolve("files/num.txt")));
        // Downloading a deleted file fails inside FtpUtil, which removes the empty temp file and
        // throws RuntimeException.
        assertThrows(RuntimeException.class, () -> FileProcessing.downloadFile(name, "num", "biz"));
    }

    @Test
    void upLoadFileToEsbStoresUnderReturnedName() throws Exception {
        String name = FileProcessing.upLoadFileToEsb(localFile("esb.txt", "esb data"), "biz", "card", true);

        // The ESB upload also lands under FILE_UPLOAD_PATH, not ESB_FTP_UPLOAD.
        assertEquals("esb data", read(home.resolve("files/" + name).toFile()));
    }

    @Test
    void streamUploadLandsInEsbUploadFolder() throws Exception {
        FileProcessing.uploadFileByInputStream("out.xml", new ByteArrayInputStream("<a/>".getBytes(StandardCharsets.UTF_8)));

        assertEquals("<a/>", read(home.resolve("esb/up/out.xml").toFile()));
    }

    @Test
    void listFilesNamesOnlyMatchingFilesOfEsbDownloadFolder() throws Exception {
        // A folder whose name ends in .csv checks that only plain files are listed; the three
        // files are placed beside it in esb/down.
        Path down = Files.createDirectories(home.resolve("esb/down/folder.csv"));
        Files.write(down.resolveSibling("b.csv"), new byte[]{1});
        Files.write(down.resolveSibling("a.csv"), new byte[]{1});
        Files.write(down.resolveSibling("c.txt"), new byte[]{1});

        List<String> names = FileProcessing.listFiles(".csv");
        // Sorted so the check does not depend on the order the server lists in.
        Collections.sort(names);
        assertEquals(Arrays.asList("a.csv", "b.csv"), names);
    }

    @Test
    void downLoadFileFromEsbKeepsTheName() throws Exception {
        Files.createDirectories(home.resolve("esb/down"));
        Files.write(home.resolve("esb/down/in.dat"), "esb in".getBytes(StandardCharsets.UTF_8));

        File file = FileProcessing.downLoadFileFromEsb("in.dat");
        assertEquals("in.dat", file.getName());
        assertEquals("esb in", read(file));
    }

    @Test
    void mergeFileAppendsChunksInOrder() throws Exception {
        // Starts empty, so the result shows both calls appended rather than overwrote.
        File file = localFile("merged.bin", "");
        FileProcessing.mergeFile(file, new ByteArrayInputStream("first-".getBytes(StandardCharsets.UTF_8)));
        FileProcessing.mergeFile(file, new ByteArrayInputStream("second".getBytes(StandardCharsets.UTF_8)));

        assertEquals("first-second", read(file));
    }

    @Test
    void wrongPasswordFailsEveryJob() throws Exception {
        Files.createDirectories(home.resolve("esb/down"));
        // The file exists, so the failures below come from the refused login.
        Files.write(home.resolve("esb/down/secret.csv"), new byte[]{1});
        setProp("wrong");

        assertThrows(RuntimeException.class, () -> FileProcessing.downLoadFileFromEsb("secret.csv"));
        // Listing does not throw: FtpUtil.listFiles logs the error and returns an empty list.
        assertTrue(FileProcessing.listFiles(".csv").isEmpty());
        assertThrows(RuntimeException.class, () -> FileProcessing.upLoadFile(localFile("denied.txt", "x"), "biz", "card", false));
        assertThrows(RuntimeException.class, () -> FileProcessing.uploadFileByInputStream("denied.xml", new ByteArrayInputStream(new byte[]{1})));
    }
}
