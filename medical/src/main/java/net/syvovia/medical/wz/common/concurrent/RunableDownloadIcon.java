/*
 * Runnable that downloads another user's avatar and stores it under the local user's icon folder
 * when FileUtil reports the stored icon as missing or of the wrong size. The expected size and
 * file name come from the peer's icon info. The bytes go first to a uniquely named cache file, and
 * only a file whose length matches is copied into place before the cache copy is deleted. IO
 * errors are printed and not rethrown.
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
import net.syvovia.medical.wz.common.FileUtil;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.http.HttpJob;

/**
 * 下载头像线程
 */
public class RunableDownloadIcon implements Runnable {

	private Job job;// 对方的job
	private Job myJob;// 我的job
	private Context context;// 上下文

	public RunableDownloadIcon(Job job, Context context, Job myjob) {
		this.job = job;
		this.context = context;
		this.myJob = myjob;
	}

	@Override
	public void run() {
		download(job);
	}

	/**
	 * 下载文件
	 * 
	 * @param job
	 */
	private void download(Job job) {
		if (!FileUtil.isIconSizeCorrect(myJob,context,job.getUser().getIconInfo())) {
			String iconInfo = job.getUser().getIconInfo();
			// The icon info must hold a size and a name separated by "/", e.g. "2048/a.png" gives
			// size 2048 and name a.png. A value without a slash or with a non-numeric size throws
			// out of run before any request is made.
			String iconName = iconInfo.split("/")[1];
			int size = Integer.parseInt(iconInfo.split("/")[0]);
			
			// A null stream ends the method with no file created.
			InputStream is = HttpJob.downloadIcon(job.getId());
			if (is != null) {
				File tmpDownloadFile = new File(context.getCacheDir(),
						Common.getCacheFileName());
				while (tmpDownloadFile.exists()) {
					tmpDownloadFile = new File(context.getCacheDir(),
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

				// Compared with the size parsed from the icon info; a short or failed download
				// lands in the else branch and its cache file is deleted.
				if (tmpDownloadFile.length() == size) {
					String path = FileUtil.getFolderName(myJob) + "/icon/"
							+ Uri.parse(iconName).getLastPathSegment();// 保存为自己的icon
					File file = new File(context.getFilesDir(), path);
					// Only the last path segment of the name is used, and the result must still
					// resolve inside the icon folder of the local user's folder; otherwise the
					// cache file is dropped and nothing is written.
					if (!isWithin(new File(context.getFilesDir(),
							FileUtil.getFolderName(myJob) + "/icon"), file)) {
						tmpDownloadFile.delete();
						return;
					}
					boolean mkdirs = file.mkdirs();
					boolean delete = false;
					if (file.exists()) {
						delete = file.delete();
					}
					if (delete && mkdirs) {
						file = new File(context.getFilesDir(), path);
					}
					InputStream fis = null;
					OutputStream fos = null;
					try {
						fis = new FileInputStream(tmpDownloadFile);
						fos = new FileOutputStream(file);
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
				} else {
					tmpDownloadFile.delete();
				}
			}
		}else{
			// 文件完整不需要重复下载
			Log.v("file", "文件完整不需要重复下载");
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
	 * Same check as in the attachment downloader: the canonical target path must start with the
	 * canonical base plus a separator, and an IOException counts as outside.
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

	public Job getJob() {
		return job;
	}

	public void setJob(Job job) {
		this.job = job;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
