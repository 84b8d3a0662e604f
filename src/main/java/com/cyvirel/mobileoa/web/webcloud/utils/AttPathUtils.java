/*
 * Builds cache paths under the FILE_DIR folder. The folder sits on external storage when that
 * storage is mounted and has enough free space, and in the app's internal files directory
 * otherwise. getRootPath chooses the base. getCacheFile and getCacheDir append a caller-given
 * subfolder, and getCacheFile also creates that folder through the recursive makeDir. Free space
 * is always measured on external storage.
 */
package com.cyvirel.mobileoa.web.webcloud.utils;

import android.os.Environment;
import android.os.StatFs;

import com.calrezo.commonframework.common.base.user.LocalInfoControlCenter;

import java.io.File;

public class AttPathUtils {


    public static final String FILE_DIR = "eaec";

    /**
     * 获取缓存文件，目录不可用时返回null
     * @param fileName
     * @param ext
     * @param targetDir
     * @return
     */
    public static File getCacheFile(String fileName, String ext, String targetDir) {
        File file = null;
        // 获取缓存跟路径
        String cacheDir = getRootPath(null) + targetDir;
        file = new File(cacheDir);
        // Only the folder is created; the returned File for "name.ext" inside it is not created on
        // disk.
        if (file.exists() || makeDir(file)) {
            // 文件夹存在或建立成功则返回目标文件
            file = new File(cacheDir + "/" + fileName + "." + ext);
        } else {
            file = null;
        }
        return file;
    }

    public static String getCacheDir(String targetDir) {
        // 获取缓存跟路径
        return getRootPath(null) + targetDir;
    }

    /**
     * 递归创建文件夹
     *
     * @param file 要创建的文件夹
     */
    public static boolean makeDir(File file) {
        if (!file.getParentFile().exists())
            // 如果父目录不存在，创建其父目录
            makeDir(file.getParentFile());
        // The result reflects only this last mkdir, so it is false when the folder already exists,
        // and a failed parent creation is not reported separately.
        return file.mkdir();
    }

    /**
     * 获取缓存文件存放存放的根路径
     *
     * @param bytes
     * @return
     */
    public static String getRootPath(byte[] bytes) {
        boolean useExternal = true;
        if (!hasStorageCard()) {
            useExternal = false;
        } else {
            if (bytes == null) {
                // External storage is used only when it has at least SIZE_1M bytes free.
                if (AttPathUtils.SIZE_1M > getAvailableStore()) {
                    useExternal = false;
                }
            } else {
                // With data given, external storage is used only when its free space is at least
                // the data's length.
                if (bytes != null && bytes.length > getAvailableStore()) {
                    useExternal = false;
                }
            }
        }

        // The chosen directory File is turned into its path by string concatenation, followed by
        // the folder name and a trailing slash.
        return useExternal ? getSDCardDir() + "/" + FILE_DIR + "/" : getInternalDir() + "/" + FILE_DIR + "/";
    }

    /**
     * 获取应用内部存储目录
     *
     * @return
     */
    public static File getInternalDir() {
        String path = LocalInfoControlCenter.INSTANCES.getContext().getFilesDir().getPath();
        return new File(path);
    }

    /**
     * 获取外存目录
     *
     * @return
     */
    public static File getSDCardDir() {
        String path = Environment.getExternalStorageDirectory().getPath();
        return new File(path);
    }

    /**
     * 查看是否可以使用外部存储器
     *
     * @return
     */
    public static boolean hasStorageCard() {
        String status = Environment.getExternalStorageState();
        return status.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 1048576 bytes is 1024 × 1024, one mebibyte.
     */
    private static final long SIZE_1M = 1048576;

    /**
     * 获取存储器可用大小
     *
     * @return
     */
    public static long getAvailableStore() {
        long size = 0;

        // 取得sdcard文件路径
        File pathFile = Environment.getExternalStorageDirectory();

        String path = pathFile.getPath();
        if (path == null) {
            size = 0;
        } else {
            StatFs statfsFile = new StatFs(path);
            long nBlockSize = statfsFile.getBlockSize();
            long nBlocks = statfsFile.getBlockCount();
            long availableBlocks = statfsFile.getAvailableBlocks();
            // Free bytes are available blocks times block size, e.g. 1000 blocks × 4096 bytes =
            // 4,096,000 bytes, which clears the 1 MiB threshold.
            size = availableBlocks * nBlockSize;
        }
        return size;
    }
}
