import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step: packs each folder of src/main/pak into the jar-root archive of the same name
 * (src/main/pak/co.pak/x.i becomes the entry "/x.i" of /co.pak), in the format ResourceArchive reads.
 * Usage: java PackArchives.java SOURCE_DIR OUTPUT_DIR
 */
public class PackArchives {
    public static void main(String[] args) throws IOException {
        new File(args[1]).mkdirs();
        for (File folder : new File(args[0]).listFiles(File::isDirectory)) {
            File[] files = folder.listFiles(File::isFile);
            Arrays.sort(files);
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(args[1], folder.getName())))) {
                for (File file : files) {
                    byte[] data = Files.readAllBytes(file.toPath());
                    out.writeUTF("/" + file.getName());
                    out.writeInt(data.length);
                    out.write(data);
                }
            }
        }
    }
}
