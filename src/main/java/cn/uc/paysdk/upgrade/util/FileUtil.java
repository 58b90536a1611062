/*
 * Static file-system helpers for the upgrade code: creating, renaming, copying and deleting files
 * and directories, writing bytes or a stream to a path, extracting zip archives and summing
 * directory sizes. Many methods take string paths and return false or null instead of throwing
 * when inputs are null or missing, logging failures through UpgradeLogger. Zip extraction runs
 * through unzipStream, which resolves every entry via entryFile so that an entry landing outside
 * the output directory aborts the extraction. unzipStream also hands each extracted file to an
 * optional FileCallback.
 */
package cn.uc.paysdk.upgrade.util;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

	public static final String TAG = "FileUtil";
	public static final int BUFFER_SIZE = 1024 * 8;

	public static boolean exists2(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}
	
	public static String readFileToString(File file) throws IOException {
		FileInputStream inputStream = new FileInputStream(file);
		// The buffer is sized by available() and filled by a single read; the bytes are decoded
		// with the platform default charset.
		int availableSize = inputStream.available();
		byte[] buffer = new byte[availableSize];
		inputStream.read(buffer);
		inputStream.close();
		return new String(buffer);
	}
	
	/**
	 * 建立目录
	 */
	public static boolean createDir(String dirPath) {
		// Returns true only when mkdirs creates the path, so an existing directory yields false. A
		// plain file at that path is deleted first so the directory can take its place.
		boolean ret = false;
		File dir = new File(dirPath);
		if (dir.exists()) {
			if (dir.isDirectory()) {
				return ret;
			} else {
				dir.delete();
			}
		}

		try {
			ret = dir.mkdirs();
		} catch (Exception e) {
			UpgradeLogger.logError(TAG, "create path error: dirPath = " + dirPath);
		}
		return ret;
	}

	/**
	 * 在新建的目录中创建文件，文件已存在时不做处理
	 */
	public static boolean createFile(String dirPath, String filePath) {
		boolean ret = false;
		File file = new File(filePath);
		if (!file.exists()) {
			try {
				if (createDir(dirPath)) {
					ret = file.createNewFile();
				}
			} catch (Exception e) {
				UpgradeLogger.logError(TAG, "create file error： dirPath = " + dirPath + " filePath = " + filePath);
			}
		}
		return ret;
	}

	/**
	 * 修改文件名
	 */
	public static void rename(String from, String to) {
		if (from == null || to == null) {
			return;
		}

		File fromFile = new File(from);
		if (fromFile.exists()) {
			File toFile = new File(to);
			fromFile.renameTo(toFile);
		}
	}

	public static void deleteChildren(String path){
		if(null == path){
			return;
		}
		// Deletes everything inside the directory but keeps the directory itself; a missing path
		// or a plain file does nothing.
		File file = new File(path);
		if (file != null && file.exists() && file.isDirectory()) {
			File[] files = file.listFiles();
			for(int i=0;i<files.length;i++){
				deleteRecursively(files[i].toString());
			}
		}
	}
	
	public static void deleteRecursively(String path) {
		if(null == path){
			return;
		}
		File file = new File(path);
		// Depth first: children are removed before the directory itself, because File.delete does
		// not remove a non-empty directory.
		if (file != null && file.exists()) {
			if(file.isDirectory()){//如果是目录则递归删除目录下的文件
				File[] files = file.listFiles();
				for(int i=0;i<files.length;i++){
					deleteRecursively(files[i].toString());
				}
			}
			file.delete();
		}
	}

	/**
	 * 创建一个新文件
	 */
	public static boolean createNewFile(String filePath) {
		boolean ret = false;
		File file = new File(filePath);
		if (!file.exists()) {
			try {
				ret = file.createNewFile();
			} catch (Exception e) {
				UpgradeLogger.logError(TAG, "create file2 error： " + " filePath = " + filePath);
			}
		}
		return ret;
	}

	/**
	 * file copy
	 * 
	 * @param ifCover 文件存在时是否覆盖
	 */
	public static boolean copyFile(String srFile, String dtFile,boolean ifCover) {
		if(srFile == null || dtFile == null){
			return false;
		}
		
		File src = new File(srFile);
		if(!src.exists()){
			return false;
		}
		
		boolean ret = false;
		
		try {
			File dst = new File(dtFile);
			// With ifCover false, an existing destination is left untouched and the call returns
			// false. With true, FileOutputStream truncates and overwrites it.
			if(!ifCover && dst.exists()){
				return false;
			}
			if(!dst.exists()){
				if(!dst.createNewFile()){
					return false;
				}
			}
			
			FileInputStream in = new FileInputStream(src);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(dst);

				byte[] buffer = new byte[BUFFER_SIZE];
				int len = 0; // 读入多少字节
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			} finally {
				IoUtils.closeQuietly(in);
				if (out != null) {
					out.close();
				}
			}
			// Reached only after a full copy; any exception from the streams falls to the catch
			// and yields false.
			return true;
		} catch (Exception e) {
			UpgradeLogger.logError(TAG, "copyFile failed, should check whether declared WRITE_EXTERNAL_STORAGE permission");
		}
		
		return ret;
	}

	public static boolean writeBytes(byte[] data, String dtFile,boolean ifCover){
		if(data == null || dtFile == null){
			return false;
		}

		boolean ret = false;
		
		try {
			File dst = new File(dtFile);
			// Same overwrite rule as copyFile; the whole array is written in one call, and
			// exceptions are logged and give false.
			if(!ifCover && dst.exists()){
				return false;
			}
			if(!dst.exists()){
				if(!dst.createNewFile()){
					return false;
				}
			}
			
			FileOutputStream out = new FileOutputStream(dst);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			UpgradeLogger.logError(TAG, "copyFile3 error, should check whether declared WRITE_EXTERNAL_STORAGE permission");
		}
		
		return ret;
	}
	
	public static File saveStream(InputStream inputStream, String target,boolean ifCover) throws IOException {
		File file = null;
		if(inputStream == null || target == null){
			return file;
		}
		
		File dst = new File(target);
		if (!ifCover && dst.exists()) {
			return file;
		}
		
		// Returns the destination File after copying the stream to its end. It returns null when
		// an argument is null, or when the file exists and ifCover is false. I/O errors propagate
		// to the caller instead of being logged.
		if(dst.exists()||dst.createNewFile()){
			byte[] buffer = new byte[BUFFER_SIZE];
			FileOutputStream out = new FileOutputStream(dst);
			try {
				int len = 0; // 读入多少字节
				while ((len = inputStream.read(buffer))>0) {
					out.write(buffer, 0, len);
				}
				inputStream.close();
			} finally {
				out.close();
			}
			file = dst;
		}
		
		return file;
	}

	public static long lastModified(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			return file.lastModified();
		}
		// 0 is also what File.lastModified returns when it cannot read the time, so callers cannot
		// tell that case from a missing file.
		return 0;
	}
	
	public static boolean unzip(Activity activity,String zipPath,String outDir){
		boolean ret = false;
		File zipFile = new File(zipPath);
		// A null activity or a missing zip returns false without opening anything; no callback is
		// passed on, so extracted files are not reported.
		if(activity==null || !zipFile.exists()){
			return ret;
		}
		try {
			InputStream zipStream = new FileInputStream(zipPath);
			ret = unzipStream(zipStream,outDir,null);
			return ret;
		} catch (Exception e) {
			UpgradeLogger.logError(TAG, "unzip failed, should check whether declared WRITE_EXTERNAL_STORAGE permission");
		}
		return ret;
	}
	
	public static boolean unzipStream(InputStream zipStream,String outDir,FileCallback<File> callback){
		boolean ret = false;
		try {
			File directory = new File(outDir);
			if (directory.exists() == false) {
				directory.mkdirs();
			}
			@SuppressWarnings("resource")
			ZipInputStream zipInputStream = new ZipInputStream(zipStream);
			ZipEntry zipEntry = zipInputStream.getNextEntry();

			while (zipEntry != null) {
				if (zipEntry.isDirectory()) {
					// for directory
					String name = zipEntry.getName();
					// Directory entries end with a separator, so the last character is dropped:
					// "res/img/" becomes "res/img".
					name = name.substring(0, name.length() - 1);
					File folder = entryFile(outDir, name);
					folder.mkdirs();
				} else {
					// for file
					File file = entryFile(outDir, zipEntry.getName());
					// Parents are created even when the archive has no directory entry for them,
					// so a lone entry "a/b/c.txt" still extracts.
					file.getParentFile().mkdirs();
					if (file.exists()) {
						file.delete();
					}
					FileOutputStream outputStream = new FileOutputStream(file);
					int b;
					byte[] buf = new byte[BUFFER_SIZE];
					while ((b = zipInputStream.read(buf)) > 0) {
						outputStream.write(buf, 0, b);
					}
					outputStream.flush();
					// sync forces the bytes to the storage device before the callback sees the
					// file.
					outputStream.getFD().sync();
					outputStream.close();
					if(callback != null){
						callback.onResult(file);
					}
				}
				zipEntry = zipInputStream.getNextEntry();
			}
			zipInputStream.close();
			ret = true;
		} catch (Exception e) {
			// Any failure, including an entry rejected by entryFile, ends extraction with false;
			// files already written stay on disk.
			UpgradeLogger.logError(TAG, "unzip2 failed, should check whether declared WRITE_EXTERNAL_STORAGE permission");
		}
		return ret;
	}

	private static File entryFile(String outDir, String name) throws IOException {
		// Both paths are resolved canonically, so ".." and symbolic links are followed before
		// comparing. With outDir "/data/up" and name "../x", the path becomes "/data/x", fails the
		// prefix test and throws.
		String basePath = new File(outDir).getCanonicalPath();
		File file = new File(outDir + File.separator + name);
		String path = file.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/data/upgrade" from passing as inside
		// "/data/up".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!path.equals(basePath) && !path.startsWith(prefix)) {
			throw new IOException("zip entry outside output directory: " + name);
		}
		return file;
	}
	
	/**
	 * 获取文件夹大小
	 * 
	 * @param file
	 *            File实例
	 * @return long 单位为B
	 */
	public static long getFolderSize(File file) {
		long size = 0;
		if (file != null && file.isDirectory()) {
			File flist[] = file.listFiles();
			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isFile()) {
					size = size + flist[i].length();
				} else if (flist[i].isDirectory()) {
					// A subdirectory adds its own length() as the file system reports it, plus the
					// sizes of everything below it.
					size = size + flist[i].length() + getFolderSize(flist[i]);
				}
			}
		}
		return size;
	}
	
	/**
	 * Get total size of a directory; 0 for a plain file or a missing path
	 */
	public static long getSize(String path){
		long size = 0;
		File file = new File(path);
		if(file.exists()){
			size = getFolderSize(file);
		}
		return size;
	}
}
