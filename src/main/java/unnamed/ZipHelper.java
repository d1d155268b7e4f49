/*
 * Imports a zipped profile into a BallisticModel's profilesDir and exports a profile directory as
 * a zip. unzipProfile2 reads the archive twice through the ContentResolver: the first pass looks
 * only at the first entry to pick a folder name that no existing directory uses, and the second
 * writes every file entry into that folder before BallisticModel.sanityCheckProfileDir checks it.
 * zipProfile walks the input directory, storing top-level files under passphrase as the root
 * folder and recursing through addFolderToZip so nested files keep their relative path.
 */
package unnamed;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipHelper {

    /**
     * Returns the chosen folder name, or empty text when the first entry gives no usable name or
     * names up to -9999 are all taken; files then land directly in profilesDir.
     */
    public static String unzipProfile2(Uri intentData, ContentResolver cr, BallisticModel editedProfile1) throws IOException {
        LogHelper.logMessage("ZipHelper", String.format("unzipProfile(), uri: %s", intentData.toString()));
        InputStream fis2 = cr.openInputStream(intentData);
        ZipInputStream zis2 = new ZipInputStream(new BufferedInputStream(fis2));
        String bestTarget = "";
        try {
            ZipEntry ze1;
            // top-level folder of the archive, taken from its first entry
            String topDirectory = null;
            ze1 = zis2.getNextEntry();
            if (ze1 != null) {
                File ze1File = new File(ze1.getName());
                // For a file entry the folder comes from its parent path, so name/data.txt yields
                // name.
                if (!ze1.isDirectory()) {
                    ze1File = ze1File.getParentFile();
                }
                topDirectory = ze1File.getName();
                // Removes one trailing slash so the name works as a single child folder.
                if (topDirectory.endsWith("/")) {
                    topDirectory = topDirectory.substring(0, topDirectory.length() - 1);
                }
                // Empty, . and .. would point at profilesDir or its parent, so they leave
                // bestTarget empty.
                if (!topDirectory.isEmpty() && !topDirectory.equals(".") && !topDirectory.equals("..")) {
                    File proposedTarget = new File(editedProfile1.profilesDir, topDirectory);
                    if (proposedTarget.isDirectory()) {
                        // find a numbered name that is not taken yet
                        int rnds = 2;
                        while (rnds < 10000) {
                            String rndTopDirectory = String.format(Locale.ENGLISH, "%s-%d", topDirectory, rnds);
                            File rndProposedTarget = new File(editedProfile1.profilesDir, rndTopDirectory);
                            if (!rndProposedTarget.isDirectory()) {
                                bestTarget = rndTopDirectory;
                                break;
                            }
                            rnds++;
                        }
                    } else {
                        bestTarget = topDirectory;
                    }
                }
            }
            // A ZipInputStream cannot rewind, so both streams are closed and the Uri reopened to
            // read entries from the start.
            zis2.close();
            fis2.close();
            fis2 = cr.openInputStream(intentData);
            zis2 = new ZipInputStream(new BufferedInputStream(fis2));
            LogHelper.logMessage("ZipHelper", String.format("unzipProfile()"));
            byte[] buffer = new byte[8192];
            File dest = new File(editedProfile1.profilesDir, bestTarget);
            // The mkdirs result is unchecked; if the folder is missing, opening the first output
            // file throws.
            dest.mkdirs();
            ze1 = zis2.getNextEntry();
            while (ze1 != null) {
                if (!ze1.isDirectory()) {
                    // Only the last path component is kept, so nested entries land flat in dest
                    // and a later entry with the same name overwrites an earlier one.
                    File ze1File = new File(ze1.getName());
                    String fileName = ze1File.getName();
                    File newFile = new File(dest, fileName);
                    FileOutputStream fosWrite = new FileOutputStream(newFile);
                    try {
                        int len;
                        // read returns -1 at the end of the current entry, not the archive, so
                        // this copies exactly one file.
                        while ((len = zis2.read(buffer)) != -1) {
                            fosWrite.write(buffer, 0, len);
                        }
                    } finally {
                        fosWrite.close();
                    }
                }
                ze1 = zis2.getNextEntry();
            }
            // topDirectory is the archive's own folder name, which differs from dest's name when a
            // numbered suffix was added, and is null for an archive with no entries.
            BallisticModel.sanityCheckProfileDir(dest, topDirectory);
            return bestTarget;
        } finally {
            // If the first pass throws, zis2 still holds the first stream and is closed here.
            zis2.close();
        }
    }

    /**
     * Failures opening the output or listing the input reach the outer catch and are only logged,
     * so callers get no signal; a failure on one top-level file is logged and the loop moves on.
     */
    public static void zipProfile(File input, File output, String passphrase) {
        try {
            FileOutputStream fos = new FileOutputStream(output);
            ZipOutputStream zos = new ZipOutputStream(fos);
            try {

            File[] files = input.listFiles();
            System.out.println("Adding directory: " + input.getName());
            for (int i = 0; i < files.length; i++) {
                // Call addFolderToZip for each subfolder of input
                if (files[i].isDirectory()) {
                    addFolderToZip(zos, files[i], passphrase);
                } else {
                    try {
                        System.out.println("tAdding file: " + files[i].getName());
                        byte[] buf = new byte[1024];
                        int len;
                        FileInputStream in = new FileInputStream(files[i]);
                        try {
                        // passphrase becomes the archive's root folder, which unzipProfile2 later
                        // reads back from the first entry as the folder name.
                        zos.putNextEntry(new ZipEntry(passphrase + "/" + files[i].getName()));
                        while ((len = in.read(buf)) > 0) {
                            zos.write(buf, 0, len);
                        }
                        zos.closeEntry();
                        } finally {
                            in.close();
                        }
                    } catch (IOException ex) {
                        System.out.println("IOException :" + ex);
                        LogHelper.logException(ex);
                    }
                }
            }

            } finally {
                zos.close();
            }
        } catch (Exception ex) {
            LogHelper.logException(ex);
        }
    }

    /**
     * superfolder is the path already built above folder, and each level appends folder's name.
     * Unlike zipProfile, IOExceptions here are only printed, not passed to LogHelper.
     */
    private static void addFolderToZip(ZipOutputStream zos, File folder, String superfolder) {
        File[] files = folder.listFiles();
        System.out.println("Adding directory: " + folder.getName());
        for (int i = 0; i < files.length; i++) {
            // Call addFolderToZip for each subfolder of folder
            if (files[i].isDirectory()) {
                addFolderToZip(zos, files[i], superfolder + "/" + folder.getName());
            } else {
                try {
                    System.out.println("tAdding file: " + files[i].getName());
                    byte[] buf = new byte[1024];
                    int len;
                    FileInputStream in = new FileInputStream(files[i]);
                    try {
                    zos.putNextEntry(new ZipEntry(superfolder + "/" + folder.getName() + "/" + files[i].getName()));
                    while ((len = in.read(buf)) > 0) {
                        zos.write(buf, 0, len);
                    }
                    zos.closeEntry();
                    } finally {
                        in.close();
                    }
                } catch (IOException ex) {
                    System.out.println("IOException :" + ex);
                }
            }
        }
    }
}
