/*
 * Runnable that fetches one message attachment from the server unless FileUtil already reports the
 * local copy as complete. run only calls download. download streams the HTTP body into a freshly
 * named file in the cache directory and accepts it only when its length equals the size stored on
 * the message. It then copies the file into the job's folder under the files directory and deletes
 * the cache copy. After a successful size check it also removes a same-named file in the video or
 * voice save folder, chosen by the content's extension. Failures are printed or logged and never
 * thrown to the caller.
 */
package net.syvovia.medical.wz.common.concurrent;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.common.FileUtil;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.http.HttpMsg;

/**
 * 下载线程
 */
public class RunableDownload implements Runnable {

	private Job mJob;// 当前用户的job
	private Msg mMsg;// 要下载消息内容
	private Context mContext;// 上下文

	/**
	 * 构造方法
	 * 
	 * @param jobs
	 * @param msg
	 * @param recording
	 *            未使用
	 * @param context
	 */
	public RunableDownload(Job jobs, Msg msg, boolean recording, Context context) {
		mJob = jobs;
		mMsg = msg;
		mContext = context;
	}

	@Override
	public void run() {
		download();
	}

	/**
	 * 下载文件
	 */
	private void download() {
		if (FileUtil.isFileSizeCorrect(mMsg, mJob, mContext)) {
			// 文件完整不需要重复下载
			Log.v("file", "文件完整不需要重复下载");
		} else {
			// A null stream means nothing was fetched, so the method ends without creating or
			// touching any file.
			InputStream is = HttpMsg.download(mMsg.getId(), mJob.getId());
			if (is != null) {
				File tmpDownloadFile = new File(mContext.getCacheDir(),
						Common.getCacheFileName());
				// Names are regenerated until one is unused, so the FileOutputStream below never
				// overwrites an existing cache file.
				while (tmpDownloadFile.exists()) {
					tmpDownloadFile = new File(mContext.getCacheDir(),
							Common.getCacheFileName());
				}
				OutputStream os = null;
				try {
					os = new FileOutputStream(tmpDownloadFile);
					byte[] bytes = new byte[1024];
					int c;
					while ((c = is.read(bytes, 0, bytes.length)) != -1) {
						os.write(bytes, 0, c);
					}
					is.close();
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					closeQuietly(is);
					closeQuietly(os);
				}
				// This length check is the only completeness test: a read cut short by an
				// IOException leaves a shorter file, which falls to the else branch and is
				// deleted.
				if (tmpDownloadFile.length() == mMsg.getSize()) {
					String path = FileUtil.getFolderName(mJob) + "/"
							+ Uri.parse(mMsg.getUrl()).getLastPathSegment();
					File file = new File(mContext.getFilesDir(), path);
					// The target must resolve inside the job's folder. A last URL segment such as
					// ".." would resolve to the files directory itself, so it is rejected and the
					// cache file is dropped.
					if (!isWithin(new File(mContext.getFilesDir(),
							FileUtil.getFolderName(mJob)), file)) {
						tmpDownloadFile.delete();
						return;
					}
					boolean delete = false;
					if (file.exists()) {
						delete = file.delete();
					}
					if (delete) {
						file = new File(mContext.getFilesDir(), path);
					}
					InputStream fis = null;
					OutputStream fos = null;
					try {
						fis = new FileInputStream(
								tmpDownloadFile);
						fos = new FileOutputStream(
								file);
						byte[] bytes = new byte[1024];
						int c = 0;
						while ((c = fis.read(bytes, 0, bytes.length)) != -1) {
							fos.write(bytes, 0, c);
						}
						fis.close();
						fos.close();
						boolean delete2 = tmpDownloadFile.delete();
						if (delete2) {
							Log.v("file", tmpDownloadFile.getPath()
									+ "move files to " + file.getPath());
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						closeQuietly(fis);
						closeQuietly(fos);
					}
					
					//视频或语音时，删除本地已保存的同名文件
					if(mMsg.getContent().substring(mMsg.getContent().lastIndexOf(".")+1).equals("mp4")){
						//如果是视频
						tmpDownloadFile = new File(FileUtil.saveVideoPath+mMsg.getContent());
						if(isWithin(new File(FileUtil.saveVideoPath), tmpDownloadFile) && tmpDownloadFile.exists()){
							if(tmpDownloadFile.delete()){
								Log.v("file", FileUtil.saveVideoPath+mMsg.getContent()+"is deleted");
							}else{
								Log.v("file", FileUtil.saveVideoPath+mMsg.getContent()+"is deleted false");
							}
						}
					}else if(mMsg.getContent().substring(mMsg.getContent().lastIndexOf(".")+1).equals("wav")){
						tmpDownloadFile = new File(FileUtil.saveVoicePath+mMsg.getContent());
						if(isWithin(new File(FileUtil.saveVoicePath), tmpDownloadFile) && tmpDownloadFile.exists()){
							if(tmpDownloadFile.delete()){
								Log.v("file", FileUtil.saveVoicePath+mMsg.getContent()+"is deleted");
							}else{
								Log.v("file", FileUtil.saveVoicePath+mMsg.getContent()+"is deleted false");
							}
						}
					}
				} else {
					tmpDownloadFile.delete();
				}
			}
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and links. The added trailing separator stops a sibling with a
	 * longer name from passing, e.g. base /files/7 becomes /files/7/, so /files/70/a counts as
	 * outside. Any IOException also counts as outside.
	 */
	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	public Msg getMessage() {
		return mMsg;
	}

	public void setMessage(Msg msg) {
		mMsg = msg;
	}

	public Job getJob() {
		return mJob;
	}

	public void setJob(Job job) {
		mJob = job;
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		mContext = context;
	}
}
