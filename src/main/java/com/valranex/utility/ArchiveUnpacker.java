package com.valranex.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip (java.util.zip) or 7z (native Un7zip) archive into a folder; an unpacked .ecm is
 * decoded to .bin with the native UnEcm.
 */
public class ArchiveUnpacker {

    /**
     * Unpacks archive into dir, dropping the entries' folders, and returns the unpacked files.
     * Throws IOException when the archive is damaged, holds no file, or the native library fails.
     */
    public static List<File> unpack(File archive, File dir) throws IOException {
        List<File> files = new ArrayList<File>();
        if (Analytics.isSevenZipArchive(archive.getPath())) {
            // 7z goes through a scratch folder, so that exactly its files are known afterwards.
            File tmp = new File(dir, ".un7zip");
            tmp.mkdirs();
            try {
                int rc = Un7zip.un7zip(archive.getPath(), tmp.getPath());
                if (rc != 0) throw new IOException("un7zip: " + rc);
                moveFiles(tmp, dir, files);
            } catch (LinkageError e) {
                throw new IOException(e.toString());
            } finally {
                Analytics.deleteDirectory(tmp);
            }
        } else {
            ZipInputStream in = new ZipInputStream(new FileInputStream(archive));
            try {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;
                    File f = new File(dir, new File(entry.getName()).getName());
                    try {
                        copy(in, f);
                    } catch (IOException e) {
                        f.delete();
                        throw e;
                    }
                    files.add(f);
                }
            } finally {
                in.close();
            }
        }
        if (files.isEmpty()) throw new IOException("no file in " + archive.getName());

        for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            if (!FileUtility.getExtension(f.getName()).equalsIgnoreCase("ecm")) continue;
            // "game.bin.ecm" and "game.ecm" both become "game.bin".
            String base = Analytics.getBaseName(f.getName());
            if (!FileUtility.getExtension(base).equalsIgnoreCase("bin")) base += ".bin";
            File bin = new File(dir, base);
            try {
                int rc = UnEcm.dec(f.getPath(), bin.getPath());
                if (rc != 0) throw new IOException("UnEcm: " + rc);
            } catch (LinkageError e) {
                throw new IOException(e.toString());
            }
            f.delete();
            files.set(i, bin);
        }
        return files;
    }

    private static void moveFiles(File from, File dir, List<File> files) throws IOException {
        for (File f : from.listFiles()) {
            if (f.isDirectory()) {
                moveFiles(f, dir, files);
            } else {
                File to = new File(dir, f.getName());
                to.delete();
                if (!f.renameTo(to)) throw new IOException("cannot move " + f.getName());
                files.add(to);
            }
        }
    }

    private static void copy(InputStream in, File f) throws IOException {
        OutputStream out = new FileOutputStream(f);
        try {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
