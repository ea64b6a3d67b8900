/*
 * Finds storage locations and their free space. getExtSDCardPaths starts with the primary external
 * storage when it is mounted. It then scans the output of the mount command for further FAT, FUSE
 * or storage mounts, skipping system areas such as data, secure and obb, and returns each path
 * with its available bytes. A lazily created singleton serves callers. The private path helpers
 * read Environment paths or /proc/mounts, and fall back to the primary external storage path.
 */
package com.wireguard.mega.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SdcardUtil {
    private static SdcardUtil instance;

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized SdcardUtil getInstance() {
        if (instance == null)
            instance = new SdcardUtil();
        return instance;
    }

    @SuppressLint("SdCardPath")

    private String getPhoneCardPath() {
        // Returns the internal data directory path.
        return Environment.getDataDirectory().getPath();
    }

    private String getNormalSDCardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    private String getSDCardPath() {
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        java.io.BufferedInputStream in = null;
        BufferedReader inBr = null;
        try {
            process = runtime.exec("cat /proc/mounts");
            in = new java.io.BufferedInputStream(process.getInputStream());
            inBr = new BufferedReader(new InputStreamReader(in));
            String lineStr;
            while ((lineStr = inBr.readLine()) != null) {
                // Looks for a mount line naming both sdcard and .android_secure. The second
                // space-separated field is the mount point, and stripping the suffix gives the
                // card root, so "/mnt/sdcard/.android_secure" yields "/mnt/sdcard".
                if (lineStr.contains("sdcard")
                        && lineStr.contains(".android_secure")) {
                    String[] strArray = lineStr.split(" ");
                    if (strArray != null && strArray.length >= 5) {
                        return strArray[1].replace("/.android_secure", "");
                    }
                }
                if (process.waitFor() != 0) {
                    process.exitValue();
                }
            }
        } catch (Exception e) {
            // falls back to the default external storage path below
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (inBr != null)
                    inBr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when no line matched or reading failed.
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * A non-static inner class, so each instance is tied to an SdcardUtil and must be created
     * through one.
     */
    public class SDInfor {
        public String path;
        /**
         * Free space in bytes from getAvailableSize; it is 0 when the size could not be read.
         */
        public long size;

        public SDInfor() {
        }

        public SDInfor(String path, long size) {
            this.path = path;
            this.size = size;
        }
    }

    public List<SDInfor> getExtSDCardPaths() {
        List<SDInfor> paths = new ArrayList<SDInfor>();
        String state = Environment.getExternalStorageState();
        File extDir = Environment.getExternalStorageDirectory();
        // The primary storage is added first, and only when it is mounted and is an existing
        // directory.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            if (extDir.exists() && extDir.isDirectory()) {
                paths.add(new SDInfor(extDir.getAbsolutePath(), getAvailableSize(extDir.getAbsolutePath())));
            }
        }
        try {
            Process process = Runtime.getRuntime().exec("mount");
            InputStream is = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader bufReader = new BufferedReader(isr);

            String lineStr;

            while ((lineStr = bufReader.readLine()) != null) {
                // The filter checks the whole line, so a device name or option text containing an
                // excluded word such as "data" drops the line too.
                if ((lineStr.contains("fat") || lineStr.contains("fuse") || lineStr.contains("storage"))
                        && !lineStr.contains("data") && !lineStr.contains("secure") && !lineStr.contains("asec")
                        && !lineStr.contains("firmware") && !lineStr.contains("shell")
                        && !lineStr.contains("obb") && !lineStr.contains("legacy") && !lineStr.contains("tmpfs")) {

                    String[] strArray = lineStr.split(" ");
                    if (strArray == null || strArray.length <= 1)
                        continue;
                    // Field 1 of a space-split mount line is taken as the mount point.
                    String path = strArray[1];
                    if (path.contains("/") && !path.contains("data") && !path.contains("Data")) {
                        File file = new File(path);
                        // 防止相同路径的挂载
                        if (file != null && file.exists() && file.isDirectory()
                                && !path.equals(extDir.getAbsolutePath())) {
                            paths.add(new SDInfor(path, getAvailableSize(path)));
                        }
                    }

                }
            }
            bufReader.close();
            process.destroy();
        } catch (IOException e) {
            // On an I/O error the list keeps what was found so far, including the primary entry.
            e.printStackTrace();
        }
        return paths;
    }

    @SuppressWarnings("deprecation")
    private long getAvailableSize(String path) {
        long size = 0;
        try {
            final File file = new File(path);
            final StatFs statFs = new StatFs(file.getPath());
            final long blockSize = statFs.getBlockSize();
            final long availableBlocks = statFs.getAvailableBlocks();
            // Free bytes are block size times available blocks; 4096-byte blocks with 1000 free
            // give 4,096,000. On any error the size stays 0.
            size = blockSize * availableBlocks;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }
}
