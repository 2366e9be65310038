/*
 * Packs a directory tree into a ZIP file written beside it, with entry names relative to that
 * directory. create checks the input, deletes any old archive, and then reads the exclusion list.
 * addFilesToZip then walks the tree recursively, and one ZipOutputStream is shared by every level.
 * If an IOException occurs while writing, the partial archive is deleted before the exception is
 * rethrown. getZipFilePath is public so callers can predict the output path before creating it.
 */
package cyrevel.application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class InstallableZip {

    private static final String STANDARD_ZIP_PATH_SEPARATOR = "/";
    /**
     * The separator is prepended so that the name can be appended directly to the root's absolute
     * path.
     */
    private static final String EXCLUSIONS_FILE             = File.separator + "remote-operation-client.ignore";


    public static String create (final File directoryToZip) throws IOException {
        if (!directoryToZip.isDirectory ())
            throw new IllegalArgumentException (directoryToZip + " is not a directory");

        final String zipFilePath = getZipFilePath (directoryToZip);

        // Removing the old archive first means a stale ZIP cannot be left behind if writing fails.
        deleteZipFileIfExists (zipFilePath);

        final int rootDirIndex = directoryToZip.getAbsolutePath ().length () + 1; // +1 to skip the separator after the root directory

        try (FileOutputStream fileOutputStream = new FileOutputStream (zipFilePath);
                ZipOutputStream zipOutputStream = new ZipOutputStream (fileOutputStream)) {
            addFilesToZip (directoryToZip, rootDirIndex, getFilesToExclude (directoryToZip), zipOutputStream);
        } catch (final IOException ex) {
            // The half-written archive is removed so that a failed run leaves no truncated ZIP.
            deleteZipFileIfExists (zipFilePath);
            throw ex;
        }

        return zipFilePath;
    }

    /**
     * The archive is a sibling of the directory, for example /tmp/app gives /tmp/app.zip, so it is
     * never inside the tree being zipped.
     */
    public static String getZipFilePath (final File directoryToZip) {
        return directoryToZip.getAbsolutePath () + ".zip";
    }

    private static void deleteZipFileIfExists (final String zipFilePath) throws IOException {
        final File file = new File (zipFilePath);
        if (file.exists () && !file.delete ())
            throw new IOException ("Unable to delete existing ZIP file: " + zipFilePath);
    }

    /**
     * Each line of the exclusion file is concatenated unchanged onto the root path, so lines need
     * a leading separator. For example, "/logs" excludes /tmp/app/logs. The exclusion file itself
     * is always excluded. With no exclusion file, the list is empty.
     */
    private static List<File> getFilesToExclude (final File directoryToZip) throws IOException {
        final File appExclusionsFile = new File (directoryToZip.getAbsolutePath () + EXCLUSIONS_FILE);

        final List<File> filesToExclude = new ArrayList<> ();
        if (appExclusionsFile.exists ()) {
            filesToExclude.add (appExclusionsFile);

            try (Stream<String> lines = Files.lines (Paths.get (appExclusionsFile.toURI ()))) {
                filesToExclude.addAll (lines.map (filePath -> new File (directoryToZip.getAbsolutePath () + filePath)).collect (Collectors.toList ()));
            }
        }

        return filesToExclude;
    }

    private static void addFilesToZip (final File directory, final int rootDirIndex, final List<File> filesToExclude, final ZipOutputStream zipOutputStream)
            throws IOException {

        for (final File file : getFilesToZip (directory, filesToExclude)) {
            // Directories get their own entry too. putNextEntry closes any entry still open, so
            // directory entries are closed by the next call.
            zipOutputStream.putNextEntry (InstallableZip.createZipEntry (file, rootDirIndex));

            if (file.isFile ()) {
                writeFileToZip (zipOutputStream, file);
                zipOutputStream.closeEntry ();
            } else
                addFilesToZip (file, rootDirIndex, filesToExclude, zipOutputStream);

        }
    }

    private static ZipEntry createZipEntry (final File file, final int rootDirIndex) {
        // Example: the root /tmp/app gives index 9, so /tmp/app/lib/a.jar becomes "lib/a.jar".
        final String relativeToRootPath = file.getAbsolutePath ().substring (rootDirIndex);
        // Backslashes become "/" so Windows paths follow ZIP naming. A trailing "/" marks the
        // entry as a directory.
        String entryName = relativeToRootPath.replace ("\\", STANDARD_ZIP_PATH_SEPARATOR);

        if (file.isDirectory ()) {
            entryName += STANDARD_ZIP_PATH_SEPARATOR;
        }
        return new ZipEntry (entryName);
    }

    private static List<File> getFilesToZip (final File directory, final List<File> filesToExclude) throws IOException {
        try (Stream<Path> files = Files.list (Paths.get(directory.getAbsolutePath ()))) {
            // Hidden files are dropped. Exclusions are matched with File.equals, so paths must
            // match the listed form exactly.
            return files.map (Path::toFile).filter (f -> !f.isHidden () && !filesToExclude.contains (f)).collect (Collectors.toList ());
        }
    }

    private static void writeFileToZip (final ZipOutputStream zipOutputStream, final File file) throws IOException {
        try (final FileInputStream fileInputStream = new FileInputStream (file)) {
            final byte[] buffer = new byte[1024];
            int length;
            // Copies in chunks of up to 1024 bytes until read returns -1 at end of file.
            while ((length = fileInputStream.read (buffer)) > 0) {
                zipOutputStream.write (buffer, 0, length);
            }
        }
    }

}
