/*
 * Downloads a URL to a file with a blocking HTTP GET and returns whether the whole body was
 * written. Before connecting, it ensures the directory exists, claims the URL in activeUrls, takes
 * an exclusive lock on the target file and empties the file. Each chunk is written to the file and
 * then passed to the optional StreamListener and ProgressListener. On success,
 * ProgressListener.onEnd runs before StreamListener.onFinish. On an exception, the partial file is
 * deleted.
 */
package cn.uc.paysdk.upgrade.net;

import cn.uc.paysdk.upgrade.util.IoUtils;
import cn.uc.paysdk.upgrade.util.UpgradeLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 下载文件
 * 
 * <pre>
 * 		支持以下特性：
 * 	1. 同一进程内，对同一URL仅允许一个下载动作：URL被下载中的，立即失败；
 * 	2. 同一进程内，不同的URL下载都可以并行执行；
 * 	3. 进程间通过独占文件锁保持一致性；
 * </pre>
 */
public class Downloader 
{
    public static final String LOG_TAG = "Downloader";
    /**
     * URLs being downloaded. The set is synchronized, and the add below is the check, so two
     * threads cannot start the same URL at once.
     */
    private static Set<String> activeUrls = Collections.synchronizedSet(new HashSet<String>());

    /**
     * 阻塞式下载文件，无进度条
     * 
     * @param url
     *            要下载的URL
     * @param downloadDir
     *            下载到--目录
     * @param downloadFile
     *            下载到--文件
     * @return 下载成功返回true;下载失败返回false;
     */
    public static boolean download(String url, String downloadDir, String downloadFile)
    {
        // Same download with no progress or stream callbacks.
        return download(url, downloadDir, downloadFile, null, null);
    }

    /**
     * 阻塞式下载文件
     * 
     * @param url
     *            要下载的URL
     * @param downloadDir
     *            下载到--目录
     * @param downloadFile
     *            下载到--文件
     * @return 下载成功返回true;下载失败返回false;
     */
    public static boolean download(String url, String downloadDir, String downloadFile, ProgressListener progressListener,
            StreamListener streamListener)
    {
        UpgradeLogger.logDebug(LOG_TAG, String.format("HTTP后台下载：url=%s,saveTo: %s", url, downloadFile));

        if (progressListener != null)
        {
            // onStart runs before any check, and every return path below calls onEnd, so the two
            // always pair up.
            progressListener.onStart();
        }

        // 创建下载目录
        File downloadDirPathFile = new File(downloadDir);
        if (!downloadDirPathFile.exists())
        {
            if (!downloadDirPathFile.mkdirs())
            {
                UpgradeLogger.logWarn(LOG_TAG, "创建下载目录失败");
                if (progressListener != null)
                {
                    progressListener.onEnd();
                }
                return false;
            }
        }

        // 同一URL正在下载时直接失败
        if (!activeUrls.add(url))
        {
            UpgradeLogger.logDebug(LOG_TAG, "已经存在下载");
            if (progressListener != null)
            {
                progressListener.onEnd();
            }
            return false;
        }

        // 进行下载
        // The file is opened for append, which does not truncate it; it is emptied only once the
        // lock is held, so a second process's data is kept when tryLock fails.
        File saveToFile = new File(downloadFile);
        FileOutputStream fos = null;
        InputStream is = null;
        FileLock fileLock = null;
        try
        {
            fos = new FileOutputStream(saveToFile, true);
            // 独占文件，获取文件锁
            fileLock = fos.getChannel().tryLock();
            if (fileLock != null && fileLock.isValid())
            {
                UpgradeLogger.logDebug(LOG_TAG, "获取下载文件锁成功");
                fos.getChannel().truncate(0);
            }
            else
            {
                UpgradeLogger.logDebug(LOG_TAG, "下载文件已经被其他线程/进程锁定");
                if (progressListener != null)
                {
                    progressListener.onEnd();
                }
                // This return still passes through finally, which closes the stream and frees the
                // URL; the file is not deleted because the catch is not entered.
                return false;
            }

            URL urlObj = new URL(url);
            HttpURLConnection httpUrlConnect = (HttpURLConnection) urlObj.openConnection();
            UpgradeLogger.logDebug(LOG_TAG, "下载开始: " + downloadFile);

            is = httpUrlConnect.getInputStream();

            byte[] buffer = new byte[4096];
            int read;
            int totalRead = 0;
            while ((read = is.read(buffer)) != -1)
            {
                // A running total: chunks of 4096 and 1000 bytes give onProgress(4096) and then
                // onProgress(5096).
                totalRead += read;
                fos.write(buffer, 0, read);

                if (streamListener != null)
                {
                    // The same buffer is refilled on the next read, so a listener must use the
                    // bytes before returning.
                    streamListener.onData(buffer, 0, read);
                }
                if (progressListener != null)
                {
                    progressListener.onProgress(totalRead);
                }
            }
            fos.flush();

            if (progressListener != null)
            {
                progressListener.onEnd();
            }
            if (streamListener != null)
            {
                streamListener.onFinish();
            }
            UpgradeLogger.logDebug(LOG_TAG, "下载成功: " + downloadFile);
            return true;
        }
        catch (Exception e)
        {
            if (progressListener != null)
            {
                progressListener.onEnd();
            }
            e.printStackTrace();
            // 失败删除下载文件
            saveToFile.delete();
            return false;
        }
        finally
        {
            try
            {
                if (fileLock != null)
                {
                    // The lock is released before the stream that owns its channel is closed.
                    fileLock.release();
                }

                IoUtils.closeQuietly(fos);
                IoUtils.closeQuietly(is);
            }
            catch (Exception ce)
            {
                ce.printStackTrace();
            }
            // Runs on every path that got past the add, including the lock-failure return, so the
            // URL can be downloaded again.
            activeUrls.remove(url);
        }
    }

    /**
     * Optional progress callbacks; onStart and onEnd bracket every call to download.
     */
    public interface ProgressListener
    {
        /** 准备开始 **/
        void onStart();

        /**
         * 进度
         * 
         * @param totalRead
         *            已读数据长度
         */
        void onProgress(int totalRead);

        /** 结束 **/
        void onEnd();
    }

    /**
     * 数据流下载监听
     */
    public interface StreamListener
    {
        /**
         * 接收到数据时调用
         * 
         * @param buffer
         *            数据缓冲区
         * @param offset
         *            起始位置
         * @param length
         *            数据长度
         */
        void onData(byte[] buffer, int offset, int length);

        /**
         * 数据完成
         */
        void onFinish();
    }
}
