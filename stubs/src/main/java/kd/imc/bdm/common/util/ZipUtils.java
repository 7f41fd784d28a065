package kd.imc.bdm.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Replacement of the base-data module (kd.imc.bdm): zip archives. */
public class ZipUtils {
    /** One file's bytes packed as a zip with one entry of the given name. */
    public static byte[] compressFileDataToZIP(byte[] data, String name) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            zos.putNextEntry(new ZipEntry(name));
            zos.write(data);
            zos.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bos.toByteArray();
    }

    /** Zips every file under dir (paths relative to it) into zipPath; false when dir has nothing. */
    public static boolean fileToZip(File dir, String zipPath) {
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) return false;
        try (OutputStream os = new FileOutputStream(zipPath); ZipOutputStream zos = new ZipOutputStream(os)) {
            add(zos, dir, "");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private static void add(ZipOutputStream zos, File f, String prefix) throws IOException {
        File[] files = f.listFiles();
        if (files == null) return;
        for (File c : files) {
            if (c.isDirectory()) { add(zos, c, prefix + c.getName() + "/"); continue; }
            zos.putNextEntry(new ZipEntry(prefix + c.getName()));
            zos.write(Files.readAllBytes(c.toPath()));
            zos.closeEntry();
        }
    }
}
