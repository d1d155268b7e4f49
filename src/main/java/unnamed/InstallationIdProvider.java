/*
 * Gives each installation a random UUID string that persists in the file assist_inst_file in the
 * app's private files directory. The file is created on first use and its contents are cached in a
 * static field for later calls. getInstallationId is synchronized, so two threads cannot create or
 * read the file at the same time.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public final class InstallationIdProvider {
    private static String installationId;

    public static synchronized String getInstallationId(Context context) {
        // Once the value is cached, later calls return it without touching the file. After a
        // failure nothing is cached, so the next call tries again.
        if (installationId == null) {
            File installation = new File(context.getFilesDir(), "assist_inst_file");
            try {
                if (!installation.exists()) {
                    FileOutputStream out = new FileOutputStream(installation);
                    try {
                        out.write(UUID.randomUUID().toString().getBytes());
                    } finally {
                        out.close();
                    }
                }
                installationId = readIdFile(installation);
            } catch (IOException e) {
                // The placeholder is returned but not cached, so a later call can still create or
                // read the file.
                return "No InstallationId";
            } catch (RuntimeException e2) {
                return "No InstallationId";
            }
        }
        return installationId;
    }

    /**
     * Reads the whole file into one array sized from the file length. The int cast assumes the
     * length fits in an int, which holds for a 36-character UUID.
     */
    private static String readIdFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[((int) f.length())];
        try {
            f.readFully(bytes);
        } finally {
            f.close();
        }
        // Decodes with the platform default charset, the same one getBytes used when the file was
        // written.
        return new String(bytes);
    }
}
