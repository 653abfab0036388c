/*
 * Unpacks pass archives into folders and packs folders back into zip files, using commons-io for
 * copying and listing. unzip streams the entries one by one, and zipFolder walks the folder
 * recursively. The two round-trip: zipFolder names each entry relative to the source folder, and
 * unzip recreates those paths below its destination.
 */
package hk.solvalio.pass.walletapp.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ZipUtils {

    /**
     * Unpacks a zip stream into destDirectory, keeping the entries' folders. An entry that would
     * land outside destDirectory is skipped.
     */
    public static void unzip(InputStream inputStream, String destDirectory) throws IOException {
        File dest = new File(destDirectory);
        // The trailing separator makes the prefix check exact. Without it, a sibling folder such
        // as /data/pass2 would pass a check against /data/pass.
        String destPath = dest.getCanonicalPath() + File.separator;
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        try {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File file = new File(dest, entry.getName());
                // Canonical paths resolve .. and symlinks, so an entry named ../x.json resolves
                // outside destPath and is skipped.
                if (!file.getCanonicalPath().startsWith(destPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent folders are created even when the archive has no directory entries
                    // for them.
                    file.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        // Copies only the current entry, because the zip stream reports end of
                        // data at the entry boundary. Only out is closed here; the zip stream must
                        // stay open for the next entry.
                        IOUtils.copy(zipInputStream, out);
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            // Closing the zip stream also closes the inputStream that the caller passed in.
            zipInputStream.close();
        }
    }

    /**
     * Zips every file below srcFolder into zipFile, each entry named relative to srcFolder.
     */
    public static void zipFolder(String srcFolder, String zipFile) throws IOException {
        File src = new File(srcFolder);
        ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            // A null extension list means every file. Directories get no entries of their own, so
            // empty folders are not kept.
            for (File file : FileUtils.listFiles(src, null, true)) {
                // URI relativize gives forward-slash names. For example, source /tmp/p and file
                // /tmp/p/en.lproj/pass.strings give en.lproj/pass.strings.
                String name = src.toURI().relativize(file.toURI()).getPath();
                zipOutputStream.putNextEntry(new ZipEntry(name));
                FileUtils.copyFile(file, zipOutputStream);
                zipOutputStream.closeEntry();
            }
        } finally {
            zipOutputStream.close();
        }
    }

}
