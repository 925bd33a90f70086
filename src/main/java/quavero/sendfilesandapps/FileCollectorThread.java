package quavero.sendfilesandapps;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Walks each root directory and adds one FileItem list per root to fileLists, in rootDirs order.
 * Stops after the current root once interrupted.
 */
public class FileCollectorThread extends Thread {
	ArrayList<File> rootDirs;
	ArrayList<ArrayList<FileItem>> fileLists;
	
	Context context;
	final int pendingIntentRequestCode = 35;
	final int notificationId = 37;
	NotificationManager notificationManager;
	/**
	 * Volatile so another thread can switch progress reporting on while the walk runs.
	 */
	volatile boolean reportProgress = false;
	long fileCount = 0;
	long lastNotifyTime = System.currentTimeMillis();
	
	public FileCollectorThread(Context context,ArrayList<File> root,ArrayList<ArrayList<FileItem>> filelists)
	{
		rootDirs = root;
		fileLists = filelists;
		this.context = context;
	}
	
	/**
	 * Walks d level by level: each pass replaces rootFiles with the children of the directories it
	 * found. Paths are "/" + d's name + the path below d, so /sdcard/Music/a/b.mp3 under
	 * /sdcard/Music becomes "/Music/a/b.mp3". Empty or unlistable directories are stored with a
	 * null File. Non-empty directories get no entry of their own.
	 */
	private void collectFiles(File d)
	{
		//Create a list to hold all the files under this directory
		ArrayList<FileItem> files = new ArrayList<>();
		
		//Get the files of this dir
		File[] arrFiles = d.listFiles();
		
		//Create a list of files and directories under the root folder
		ArrayList<File> rootFiles = new ArrayList<>();
		
		if (arrFiles != null)
			Collections.addAll(rootFiles, arrFiles);
		
		boolean foundDir = true;
		String prefix = "/" + d.getName();
		
		//Add the root folder name to the file list
		files.add(new FileItem(null, prefix,false));
		fileCount++;
		
		while(foundDir)
		{
			foundDir = false;
			
			//Create a list to hold the subfolder items
			ArrayList<File> newConstructedItems = new ArrayList<>();
			
			//Get more files inside all the directories
			for(File f:rootFiles)
			{
				
				if (f.isDirectory())
				{
					if (f.listFiles() != null && f.listFiles().length > 0)
							Collections.addAll(newConstructedItems,f.listFiles());
					else //Empty directory
					{
						//Path relative to the root folder's parent
						String entryPath = prefix + f.getAbsolutePath().substring(d.getAbsolutePath().length());
						
						//Add the file to the list
						files.add(new FileItem(null, entryPath,false));
						fileCount++;
						
						if (reportProgress)
							showPreparingNotification(false);
					}
					
					// Set for empty directories too, so the loop ends only after a level with no
					// directories at all.
					foundDir = true;
				}
				else
				{
					//Path relative to the root folder's parent
					String entryPath = prefix + f.getAbsolutePath().substring(d.getAbsolutePath().length());
					
					//Add the file to the list
					files.add(new FileItem(f, entryPath,false));
					fileCount++;
					
					if (reportProgress)
						showPreparingNotification(false);
									
				}
			}
			
			//Clear the old files list and add the new files on it
			rootFiles.clear();
			rootFiles.addAll(newConstructedItems);
		}
	
		//Add the directory files to the list
		fileLists.add(files);
	}
	
	private void showPreparingNotification(boolean force)
	{
		// Posts at most one update per second unless forced. run forces one after each root.
		if ((System.currentTimeMillis() - lastNotifyTime) > 1000 || force)
		{
			//Get system notification manager
			if (notificationManager == null)
				notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			//Create a notification builder
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			
			//Set notification properties
			builder.setContentTitle(context.getResources().getString(R.string.app_name));
			builder.setOngoing(true);
			builder.setContentText(Long.toString(fileCount) + " " + context.getResources().getString(R.string.prepareing_directories));
			builder.setWhen(System.currentTimeMillis());
			builder.setSmallIcon(R.drawable.ic_sending);
			
			// Show progress and make it indeterminate because we don't now the current progress
			builder.setProgress(100, 0, true);
			
			//Create a pending intent
			PendingIntent pendingIntent = PendingIntent.getActivity(context, pendingIntentRequestCode, new Intent(),PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);
			
			//Update notification
			if (!Thread.currentThread().isInterrupted())
				notificationManager.notify(notificationId, builder.build());
			
			//Update last notify time
			lastNotifyTime = System.currentTimeMillis();
		}
	}
	
	@Override
	public void run() {
		for(File f:rootDirs)
		{
			collectFiles(f);
			
			if (Thread.currentThread().isInterrupted())
				break;
			else
			{
				if (reportProgress)
					showPreparingNotification(true);
			}
			
		}

	}

}
