/*
 * Checks a remote properties file for a newer build and, if one exists, offers to download and
 * install it before the caller's work continues. checkUpdate starts UpdateChecker in the
 * background, and its onPostExecute either runs continueRunnable or calls askToUpdate, whose
 * Download button starts AppUpdater. AppUpdater saves the APK to a fixed path, keeps it only when
 * its package and signatures match the installed app, then opens the system installer. In the
 * forced case, declining or failing casts mContext to Activity and finishes it instead of
 * continuing.
 */
package code.magic.streamlive.libs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import code.magic.streamlive.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;

public class UpdateManager {
	private Context mContext;
	/**
	 * Runs on non-forced paths where no install starts: fetch failure, up-to-date app, Later, or
	 * failed download.
	 */
	private Runnable continueRunnable;
	/**
	 * Kept so the button handlers can dismiss the dialog that builder.show() returned.
	 */
	private AlertDialog alert;

	public UpdateManager(Context context, Runnable runnable) {
		this.mContext = context;
		this.continueRunnable = runnable;
	}

	public void checkUpdate() {
		new UpdateChecker().execute();
	}

	/**
	 * Falls back to 3 if the package lookup throws.
	 */
	private int getAppVersion() {
		int versionCode = 3;
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}

	/**
	 * Accepts the file only if it parses as an archive for this same package and carries at least
	 * one signature. Its signature array must also equal the installed app's element by element,
	 * and any exception counts as a mismatch.
	 */
	private boolean isSignedLikeThisApp(File apk) {
		try {
			PackageManager pm = mContext.getPackageManager();
			String packageName = mContext.getPackageName();
			PackageInfo archive = pm.getPackageArchiveInfo(
					apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
			if (archive == null || installed == null
					|| !packageName.equals(archive.packageName)
					|| archive.signatures == null
					|| archive.signatures.length == 0) {
				return false;
			}
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The app counts as current unless the server number is strictly greater. Server "5" against
	 * installed 4 gives false, "4" gives true, and a non-numeric value gives true, so a bad file
	 * never triggers an update.
	 */
	private boolean isUpToDate(String latestVersionCode) {
		boolean isUpToDate = true;
		try {
			int serverVersion = Integer.parseInt(latestVersionCode);
			int appVersion = getAppVersion();
			if (serverVersion > appVersion) {
				isUpToDate = false;
			}
		} catch (Exception e) {
		}
		return isUpToDate;
	}

	private void askToUpdate(final boolean forceUpdate, final String link) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("Update Available");
			builder.setMessage(R.string.update_message);
			String cancelTxt = "Later";
			if (forceUpdate) {
				cancelTxt = "Exit";
			}
			builder.setPositiveButton("Download",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (alert != null && alert.isShowing()) {
								alert.dismiss();
							}
							new AppUpdater(link, forceUpdate).execute();
						}
					});
			builder.setNegativeButton(cancelTxt,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (alert != null && alert.isShowing()) {
								alert.dismiss();
							}
							if (forceUpdate) {
								((Activity) mContext).finish();
							} else {
								continueRunnable.run();	
							}
						}
					});
			alert = builder.show();
			// Not cancelable, so back presses and outside taps cannot close it; only the buttons
			// lead on to download, exit or continuation.
			alert.setCancelable(false);
			alert.setCanceledOnTouchOutside(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class AppUpdater extends AsyncTask<Void, Integer, Boolean> {
		ProgressDialog dialog;
		String apkLink;
		boolean forceUpdate;

		public AppUpdater(String apkLink, boolean forceUpdate) {
			this.apkLink = apkLink;
			this.forceUpdate = forceUpdate;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				String message = "Downloading update";
				String title = "Update";
				dialog = new ProgressDialog(mContext);
				// initializing dialog
				dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setProgress(0);
				dialog.setMax(100);

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						dialog.show();
					}
				}, 200);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = false;
			try {
				URL url = new URL(apkLink);
				HttpURLConnection c = (HttpURLConnection) url.openConnection();

				// getting file length
				int lenghtOfFile = c.getContentLength();
				String PATH = "/mnt/sdcard/Download/";
				File file = new File(PATH);
				file.mkdirs();
				File outputFile = new File(file, "StreamUpdate.apk");
				// Removes any earlier download so a leftover APK from a previous run cannot be
				// installed in place of this one.
				if (outputFile.exists()) {
					outputFile.delete();
				}
				try (FileOutputStream fos = new FileOutputStream(outputFile);
						InputStream is = c.getInputStream()) {
					byte[] buffer = new byte[2048];
					int len1 = 0;
					int per = 0;
					int total = 0;

					while ((len1 = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len1);
						total += len1;
						// With 1,000,000 bytes reported and 500,000 read, 500000 / 1000000.0 * 100
						// gives 50 for the 0–100 dialog.
						per = (int) ((total / (double) lenghtOfFile) * 100);
						this.publishProgress(per);
					}
				} finally {
					c.disconnect();
				}
				// A file that fails the check is deleted, so it cannot be installed later from the
				// download folder.
				if (isSignedLikeThisApp(outputFile)) {
					result = true;
				} else {
					outputFile.delete();
					result = false;
				}
			} catch (Exception e) {
				result = false;
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (dialog != null) {
				dialog.setProgress(progress[0]);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Must name the same path doInBackground wrote, since the file itself is not
				// passed between the two methods.
				intent.setDataAndType(
						Uri.fromFile(new File(
								"/mnt/sdcard/Download/StreamUpdate.apk")),
						"application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			} else {
				Toast.makeText(mContext, "Update Error..", Toast.LENGTH_LONG)
						.show();
				if (forceUpdate) {
					((Activity) mContext).finish();

				} else {
					continueRunnable.run();
				}
			}

			// Posted after the delayed show, so it also closes a dialog not yet shown.
			if (dialog != null) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
					}
				}, 250);
			}
		}
	}

	class UpdateChecker extends AsyncTask<Void, Void, Void> {
		Properties properties = null;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				URL u = new URL(
						"http://static.tvapp.example/android_updates/android_updater.properties");
				HttpURLConnection con = (HttpURLConnection) u.openConnection();
				con.setRequestProperty("Connection", "close");
				// Only an HTTP 200 creates properties; any other status or exception leaves it
				// null, and onPostExecute then simply continues.
				if (con.getResponseCode() == 200) {
					properties = new Properties();
					try (InputStream is = con.getInputStream()) {
						properties.load(is);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (properties == null) {
				continueRunnable.run();
			} else {
				// Missing keys fall back to defaults: version "2", force off unless the value is
				// "1" in any case, and a built-in link.
				String lVersion = properties.getProperty("latest_version_code",
						"2");
				if (isUpToDate(lVersion)) {
					// we have latest app-version
					continueRunnable.run();
				} else {
					boolean isForceUpdate = properties.getProperty("force",
							"0").equalsIgnoreCase("1");
					String link = properties.getProperty("apk_link",
							"http://static.tvapp.example/tvapp-7-8-15.apk");
					askToUpdate(isForceUpdate, link);
				}
			}
		}

	}
}
