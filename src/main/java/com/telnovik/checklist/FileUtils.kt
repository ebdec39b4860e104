/*
 * Writes and reads plain-text backups as .json files in a ChecklistBackup folder, and lists and
 * deletes those files. The folder is placed under the public Documents directory when external
 * storage is mounted, and under the app-specific external directory otherwise. Export, import and
 * listing all resolve that folder through getBackupDirectory, while import and delete accept any
 * path they are given. The object also reports the database path and empties or measures the app
 * cache by walking it recursively.
 */
package com.telnovik.checklist

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/**
 * 文件操作工具类，用于处理应用数据的导出、导入和缓存管理
 */
object FileUtils {
    private const val TAG = "FileUtils"
    /**
     * Used both as the subfolder under public Documents and as the type passed to
     * getExternalFilesDir.
     */
    private const val BACKUP_FOLDER = "ChecklistBackup"
    private const val BACKUP_EXTENSION = ".json"

    /**
     * 检查外部存储是否已挂载
     */
    fun hasExternalStoragePermission(context: Context): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    /**
     * 获取备份文件夹路径
     */
    fun getBackupDirectory(context: Context): File? {
        // When storage is not mounted it falls back to the app-specific external directory, and
        // that call can return null, which callers treat as unavailable.
        return if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            val mediaDir =
                File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                    BACKUP_FOLDER
                )
            // mkdirs also creates any missing parent directories, such as Documents itself.
            if (!mediaDir.exists()) {
                mediaDir.mkdirs()
            }
            mediaDir
        } else {
            // 使用应用私有目录
            context.getExternalFilesDir(BACKUP_FOLDER)
        }
    }

    /**
     * 导出数据到文件
     * @param context 应用上下文
     * @param fileName 导出文件名
     * @param content 要导出的数据
     * @return 导出是否成功
     */
    fun exportToFile(context: Context, fileName: String, content: String): Boolean {
        return try {
            val backupDir = getBackupDirectory(context)
            if (backupDir == null) {
                Log.e(TAG, "Backup directory not available")
                return false
            }

            // The extension is always appended, so fileName "weekly" becomes weekly.json, and an
            // existing file with that name is truncated and overwritten.
            val file = File(backupDir, "$fileName$BACKUP_EXTENSION")
            file.outputStream().use { output ->
                output.write(content.toByteArray())
            }
            Log.i(TAG, "Data exported to: ${file.absolutePath}")
            true
        } catch (e: IOException) {
            Log.e(TAG, "Error exporting data", e)
            false
        } catch (e: SecurityException) {
            Log.e(TAG, "Security exception when exporting data", e)
            false
        }
    }

    /**
     * 从文件导入数据
     * @param context 应用上下文
     * @param filePath 导入文件路径
     * @return 文件内容，如果导入失败则返回null
     */
    fun importFromFile(context: Context, filePath: String): String? {
        return try {
            // Any readable path is accepted, not only one inside the backup directory.
            val file = File(filePath)
            if (!file.exists()) {
                Log.e(TAG, "File does not exist: $filePath")
                return null
            }
            file.inputStream().use { input ->
                val bufferSize = maxOf(input.available(), DEFAULT_BUFFER_SIZE)
                // Initial capacity is the stream's available estimate but never below
                // DEFAULT_BUFFER_SIZE (8192), so a 100-byte file starts at 8192 and a 20000-byte
                // file at 20000, and the buffer still grows if the estimate is short.
                val buffer = ByteArrayOutputStream(bufferSize)
                input.copyTo(buffer)
                buffer.toByteArray().toString(Charsets.UTF_8)
            }
        } catch (e: IOException) {
            Log.e(TAG, "Error importing data", e)
            null
        } catch (e: SecurityException) {
            Log.e(TAG, "Security exception when importing data", e)
            null
        }
    }

    /**
     * 获取备份文件列表
     * @param context 应用上下文
     * @return 备份文件列表，包含文件名和路径
     */
    fun getBackupFiles(context: Context): List<BackupFileInfo> {
        val backupDir = getBackupDirectory(context)
        if (backupDir == null || !backupDir.exists()) {
            return emptyList()
        }

        // listFiles gives null when the directory cannot be read, which yields an empty list, and
        // otherwise keeps the file system's unsorted order. Names drop the extension, so
        // notes.json is listed as notes.
        return backupDir.listFiles(BackupFileFilter())
            ?.map { file ->
                BackupFileInfo(
                    name = file.name.removeSuffix(BACKUP_EXTENSION),
                    path = file.absolutePath,
                    size = file.length(),
                    lastModified = file.lastModified()
                )
            }
            ?: emptyList()
    }

    /**
     * 删除备份文件
     * @param filePath 文件路径
     * @return 删除是否成功
     */
    fun deleteBackupFile(filePath: String): Boolean {
        return try {
            val file = File(filePath)
            if (file.exists()) {
                // Returns false both for a missing file and for a failed delete, and File.delete
                // also fails on a non-empty directory.
                file.delete()
            } else {
                false
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Security exception when deleting file", e)
            false
        }
    }

    /**
     * 获取数据库文件路径
     */
    fun getDatabasePath(context: Context): String {
        // Only builds the path for the fixed database name, so the file does not need to exist.
        return context.getDatabasePath("checklist_app.sqlite").absolutePath
    }

    /**
     * 清除应用缓存
     */
    fun clearCache(context: Context): Boolean {
        // Catches every Exception, not just IO or security failures.
        return try {
            val cacheDir = context.cacheDir
            deleteFolderContents(cacheDir)
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing cache", e)
            false
        }
    }

    /**
     * 递归删除文件夹内容
     */
    private fun deleteFolderContents(folder: File): Boolean {
        // A missing path or a plain file counts as nothing to delete and reports success, and the
        // folder passed in is kept while only its contents go.
        if (!folder.exists() || !folder.isDirectory) {
            return true
        }

        val files = folder.listFiles()
        var allDeleted = true
        files?.forEach { file ->
            if (file.isDirectory) {
                // The subtree is emptied before its directory is deleted because File.delete
                // removes only empty directories, and allDeleted sits last in each chain so an
                // earlier failure does not short-circuit later deletions.
                allDeleted = deleteFolderContents(file) && file.delete() && allDeleted
            } else {
                allDeleted = file.delete() && allDeleted
            }
        }
        return allDeleted
    }

    /**
     * 获取缓存目录大小
     */
    fun getCacheSize(context: Context): Long {
        return try {
            val cacheDir = context.cacheDir
            calculateFolderSize(cacheDir)
        } catch (e: SecurityException) {
            Log.e(TAG, "Error calculating cache size", e)
            0L
        }
    }

    /**
     * 计算文件夹大小
     */
    private fun calculateFolderSize(folder: File): Long {
        var size = 0L
        // A missing folder or a plain file contributes 0.
        if (!folder.exists() || !folder.isDirectory) {
            return size
        }

        val files = folder.listFiles()
        // Sums file lengths recursively, with directories adding nothing of their own, so a.txt of
        // 100 bytes plus sub/b.txt of 50 bytes gives 150.
        files?.forEach { file ->
            size += if (file.isDirectory) {
                calculateFolderSize(file)
            } else {
                file.length()
            }
        }
        return size
    }

    /**
     * 备份文件信息
     */
    data class BackupFileInfo(
        val name: String,
        val path: String,
        val size: Long,
        val lastModified: Long
    )

    /**
     * 备份文件过滤器
     */
    private class BackupFileFilter : java.io.FileFilter {
        override fun accept(file: File): Boolean {
            return isBackupFile(file)
        }
    }

    /**
     * Accepts only regular files whose names end in .json, matched case-sensitively, so a
     * directory named old.json or a file named A.JSON is skipped.
     */
    private fun isBackupFile(file: File): Boolean {
        return file.isFile && file.name.endsWith(BACKUP_EXTENSION)
    }
}
