import com.quanovio.base.file.FileProcessing;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Uploads a local file through FileProcessing with a new name, downloads it back under the
 * returned name, prints both, then deletes the uploaded file.
 *
 * java -cp "target/classes:target/dependency/*" example/FileProcessingExample.java PROPERTIES FILE
 */
public class FileProcessingExample {

    public static void main(String[] args) throws Exception {
        Properties prop = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            prop.load(in);
        }
        new FileProcessing().setProp(prop);

        String name = FileProcessing.upLoadFile(new File(args[1]), "example", "card", true);
        File downloaded = FileProcessing.downloadFile(name, "card", "example");
        System.out.println("uploaded as: " + name);
        System.out.println("downloaded to: " + downloaded + " (" + downloaded.length() + " bytes)");
        FileProcessing.deleteFile(name, "card", "example");
    }
}
