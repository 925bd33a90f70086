/*
 * Shows installed packages, given as package names, as rows with icon, label, version and APK
 * size. It checks a row's box when its package name is in checkedPackages, and colors its text
 * green when a file named label_version.apk is in the backup folder. The constructor fills
 * backupFileNames through loadBackupFiles, and getView compares each row against that list. A call
 * to loadBackupFiles rebuilds the list, but rows already drawn keep their color until they are
 * drawn again.
 */
package quavero.sendfilesandapps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BackedUpAppsAdapter extends ArrayAdapter<String> {

	Context context;
	List<String> packageNames;
	int layoutResId;
	PackageManager packageManager;
	ArrayList<String> checkedPackages;
	ArrayList<String> backupFileNames;

	public BackedUpAppsAdapter(Context context, int resource,
			List<String> objects, ArrayList<String> checkedPackages) {
		super(context, resource, objects);

		// This is the same list passed to super, and getView reads package names from it by
		// position; addPackageNames appends to it.
		this.packageNames = objects;
		this.context = context;
		this.layoutResId = resource;
		packageManager = context.getPackageManager();
		this.checkedPackages = checkedPackages;

		//Get names of backed up files from the backup directory
		backupFileNames = new ArrayList<>();
		// backupFileNames must exist before this call, because loadBackupFiles clears it and then
		// fills it.
		loadBackupFiles();
	}

	protected void loadBackupFiles()
	{
		//Reload the names of the backed up apk files
		backupFileNames.clear();

		File backupDir = new File(
				Environment
						.getExternalStorageDirectory(),
				context.getResources()
						.getString(
								R.string.backed_up_apps_saving_folder_name));
		
		// list() returns null if the folder is missing or unreadable, and then the backup list
		// stays empty.
		String[] names = backupDir.list();

		if (names != null)
		{
			
			for (int i = 0; i < names.length; i++) {
				
				if (names[i].endsWith(".apk"))
					{
						// A name without "_" is rewritten to name_version.apk from the archive's
						// versionName, so "Foo.apk" at version 1.2 becomes "Foo_1.2.apk". A name
						// that already has "_" is kept as it is.
						if (!names[i].contains("_"))
						{
							
							try{
								
								File f = new File(backupDir, names[i]);
								
								PackageInfo packageInfo = packageManager.getPackageArchiveInfo(f.getAbsolutePath(), 0);
								
								if (packageInfo != null)
								{
									packageInfo.applicationInfo.sourceDir = f.getAbsolutePath();
									packageInfo.applicationInfo.publicSourceDir = f.getAbsolutePath();
									String versionName = packageInfo.versionName;
									String fileNameWithVersion = names[i].substring(0, names[i].lastIndexOf(".apk")) + "_" + versionName + ".apk";
									names[i] = fileNameWithVersion;
								}

							}
							catch(Exception e)
							{
								
							}
						}
						
						// Every .apk name is added, whether it was rewritten, kept, failed to
						// parse or threw.
						backupFileNames.add(names[i]);
					}
				
			}

		}
	}
	
	public void addPackageNames(Collection<? extends String> items) {
		packageNames.addAll(items);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A reused row is reset first. If the lookup below fails, the row shows blank instead of
		// the previous row's text, green color, icon or check.
		if (convertView != null) {

			CheckBox checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox1);
			checkBox.setChecked(false);

			TextView textView = (TextView) convertView
					.findViewById(R.id.textView1);
			textView.setText("");
			textView.setTextColor(Color.BLACK);

			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.imageView1);
			imageView.setImageDrawable(null);
		}

		else {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutResId, parent, false);

		}

		// An error here, such as a package name that is no longer installed, is printed, and the
		// reset or newly inflated row is returned.
		try {

			ApplicationInfo appInfo = packageManager.getApplicationInfo(
					packageNames.get(position), 0);
			
			
			PackageInfo packageInfo = packageManager.getPackageInfo(packageNames.get(position), 0);
			
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.imageView1);
			imageView.setImageDrawable(appInfo.loadIcon(packageManager));

			TextView textView = (TextView) convertView
					.findViewById(R.id.textView1);
			String versionName = packageInfo.versionName;	
			String name = appInfo.loadLabel(packageManager).toString();

			// Get the size of the file
			String sourceDir = appInfo.sourceDir;
			File file = new File(sourceDir);

			String size = "";
			long bytes = file.length();

			// 1048576000 is 1000 × 1048576. For example, 1572864 bytes gives 1.5MB, while 2047
			// bytes gives "1KB" because the KB case divides as whole numbers.
			if (bytes >= 1048576000) // Giga byte
			{
				DecimalFormat format = new DecimalFormat("#.##");
				float number = (float) 1048576000.0;
				size = format.format(bytes / number) + "GB";
			} else if (bytes >= 1048576) // Mega byte
			{
				DecimalFormat format = new DecimalFormat("#.##");
				double number = 1048576.0;
				size = format.format(bytes / number) + "MB";
			} else if (bytes >= 1024) // Kilo byte
			{
				size = Long.toString((bytes / 1024)) + "KB";
			} else
				size = Long.toString(bytes) + " byte";
			
			String sizeString = context.getResources().getString(R.string.size) + ": " + size;
			String versionString = context.getResources().getString(R.string.version) + ": " + versionName;

			// Set the text
			textView.setText(name + "\n" + versionString + "\n" + sizeString);
			
			//Check is the item is already backed up
			String fileName = name + "_" + versionName + ".apk";
			
			if (backupFileNames.contains(fileName))
			{
				//Set the text color to green
				textView.setTextColor(Color.rgb(15,130,15));
			}

			CheckBox checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox1);

			if (checkedPackages.contains(packageNames.get(position))) {
				checkBox.setChecked(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

}
