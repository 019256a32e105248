/*
 * Manages plain-text .bak backup files in a backup folder on external storage that is named after
 * the app label. The constructor resolves and creates that folder, and throws if external storage
 * is not mounted, so every instance holds a folder path. The listing, saving and reading methods
 * all work inside that path, writing content as characters and reading it back whole into a
 * string.
 */
package com.teltanor.rsswidget.core;

import android.content.Context;
import android.os.Environment;

import com.teltanor.rsswidget.R;
import com.teltanor.rsswidget.utils.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class BackupManagement {

    private final String TAG = BackupManagement.class.getSimpleName();

    private final Context context;
    private final boolean SAVE_AS_BASE64 = false;
    private final File PATH_BACKUP;
    private final String FILE_EXTENSION = ".bak";

    public BackupManagement(Context context) throws ExternalStorageNotFoundException {

        this.context = context.getApplicationContext();

        String extStorageState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable; any other storage state leads to the exception
        // below.
        boolean isExtStorageWritable = (Environment.MEDIA_MOUNTED.equals(extStorageState));

        // For an app labelled "Feeds", the folder is <external storage root>/Feeds/backup/.
        if (isExtStorageWritable) {
            // PATH_BACKUP = ROOT_EXTERNAL_STORAGE/[Application Name]/backup/
            PATH_BACKUP = new File(Environment.getExternalStorageDirectory(),
                    String.format("%s%sbackup%s", this.context.getString(context.getApplicationInfo().labelRes),
                            File.separator, File.separator));
            // A failed mkdirs is only logged and the constructor still returns. While the folder
            // is missing, listFiles returns null and saveBackupFile returns false.
            if (!PATH_BACKUP.exists()) {
                if (PATH_BACKUP.mkdirs())
                    AppLog.info(TAG, String.format("Directory (%s) created successfully!",
                            PATH_BACKUP.getAbsolutePath()));
                else
                    AppLog.error(TAG, String.format("Failed to creake directory (%s)",
                            PATH_BACKUP.getAbsolutePath()));
            } else {
                AppLog.debug(TAG, String.format("Directory (%s) exists already",
                        PATH_BACKUP.getAbsolutePath()));
            }
        } else {
            throw new ExternalStorageNotFoundException(context);
        }

    }

    public static class ExternalStorageNotFoundException extends Exception {
        /**
         * The constructor is private, so only BackupManagement can raise this exception; its
         * message comes from a string resource.
         */
        private ExternalStorageNotFoundException(Context context) {
            super(context.getString(R.string.error_external_storage_not_found));
        }
    }

    /**
     * Accepts only regular files whose name ends in .bak (any case) after a dot that is not the
     * first character. For example, "widget3.BAK" passes, while ".bak" and "a.bak.txt" do not.
     */
    public File[] getBackupFiles() {
        return PATH_BACKUP.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isFile()) {
                    String fileName = file.getName();
                    if (fileName.lastIndexOf(".") > 0) {
                        int ext = fileName.lastIndexOf(".");
                        return (fileName.substring(ext)).equalsIgnoreCase(FILE_EXTENSION);
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });
    }

    public boolean saveBackupFile(String fileName, String fileContent) {

        // The extension is appended to the given name, so "widget3" becomes "widget3.bak". An
        // existing file of that name is overwritten because append is false.
        String filePath = String.format("%s%s", fileName, FILE_EXTENSION);
        File backupFile = new File(PATH_BACKUP, filePath);

        AppLog.debug(TAG, String.format("Creating backup file (%s)", backupFile.getAbsolutePath()));

        boolean isSaved = false;

        // The writer is closed even when writing or flushing throws.
        try (FileWriter fileWriter = new FileWriter(backupFile, false)) {

            fileWriter.append(fileContent);

            fileWriter.flush();
            fileWriter.close();

            // Reached only if append and flush did not throw, so true means the content was handed
            // to the file.
            isSaved = true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (isSaved) {
            AppLog.debug(TAG, String.format("File (%s) with size (%d bytes) saved successfully!",
                    backupFile.getAbsolutePath(), backupFile.length()));
        } else {
            AppLog.warn(TAG, String.format("Problem in saving backup file (%s)",
                    backupFile.getAbsolutePath()));
        }

        return isSaved;

    }

    public String getBackupFileContent(File backupFile) {

        String content = null;

        // File length in bytes is compared against Integer.MAX_VALUE, and longer files are refused
        // with an unchecked exception.
        final long MAX_FILE_SIZE_BYTES = Integer.MAX_VALUE;

        if (backupFile.length() > MAX_FILE_SIZE_BYTES) {
            throw new RuntimeException(String.format("File (%s) too big to read with size (%d bytes)",
                    backupFile.getAbsolutePath(), backupFile.length()));
        } else {

            StringBuffer fileContent = new StringBuffer();

            // Reads with the platform default charset in 1024-char chunks until read returns -1. A
            // missing file has length 0, so it passes the size check, then fails here with
            // FileNotFoundException and the method returns null.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(backupFile)))) {

                char[] buf = new char[1024];
                int numRead = 0;
                while ((numRead = br.read(buf, 0, buf.length)) > 0) {
                    fileContent.append(buf, 0, numRead);
                }

                br.close();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // whatever was read so far is returned, or null if nothing was read
                if (fileContent.length() > 0) {
                    content = fileContent.toString();
                }
                return content;
            }

        }

    }

}
