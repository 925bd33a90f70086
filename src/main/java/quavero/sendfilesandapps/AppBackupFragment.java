/*
 * Lists installed apps in label order and lets the user tick apps, filter them by label and open
 * an app's system settings page. It can also copy the APK file of each ticked app into a folder on
 * external storage. onActivityCreated builds the list on a worker thread, then on the UI thread
 * sets the adapter and the click, long-click and search listeners. onResume reloads through
 * loadPackageList when the show-system-apps preference has changed. The selection list is the host
 * activity's own list, so every tick here is followed by updateShareCount. On Android 6 and later
 * a backup first goes through the runtime storage-permission check, whose answer arrives in
 * onRequestPermissionsResult.
 */
package quavero.sendfilesandapps;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class AppBackupFragment extends Fragment {

	/**
	 * The host activity; onAttach casts the context to it, so this fragment can only be attached
	 * to a B_Main2Activity.
	 */
	B_Main2Activity activity;
	Context context;
	ListView appListView;
	/**
	 * Package names of every listed app in label order; loads replace it with a new list rather
	 * than editing it, and the search filter and selectAllApps read it.
	 */
	volatile ArrayList<String> allPackageNames;
	/**
	 * Matches for the current search text, rebuilt on each text change.
	 */
	ArrayList<String> filteredPackages;
	
	EditText searchBox;
	PackageManager packageManager;
	/**
	 * Created by the first background load and null until then, which is why several callers check
	 * it before use.
	 */
	volatile BackedUpAppsAdapter adapter;
	
	/**
	 * Holds the preference value used for the last load; onResume compares it with the stored
	 * value to decide whether to reload.
	 */
	volatile boolean showSystemApps;
	
	ProgressBar progressBar;
	/**
	 * onRequestPermissionsResult matches this code to send the storage answer back to the backup.
	 */
	final int storagePermissionRequestCode = 11;
	
	/**
	 * The same list object the activity holds, so selections made here reach the activity and the
	 * adapter without copying.
	 */
	volatile ArrayList<String> selectedPackages;

	/**
	 * Wall-clock time of the last onPause, used to measure how soon a permission answer arrives.
	 */
	long lastPauseTime = 0;

	public AppBackupFragment() {}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		activity = (B_Main2Activity) context;
		// Must be set before onActivityCreated, which passes this list to the adapter.
		selectedPackages = activity.selectedPackages;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.b_fragment_apps, container, false);
		appListView = (ListView) view.findViewById(R.id.listView1);
		searchBox = (EditText) view.findViewById(R.id.editText1);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);

		ImageButton backUpAppButton = (ImageButton) view.findViewById(R.id.back_up_apps_image_button);
		backUpAppButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Resources resources = getResources();
				// The order matters: the dialog's index 0, 1 or 2 selects the matching case in the
				// switch below.
				String[] items = {
						resources.getString(R.string.back_up_selected_apps),
						resources.getString(R.string.select_all_apps),
						resources.getString(R.string.deselect_all_apps)
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setNegativeButton(R.string.cancel, null);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								// Runtime permissions start at Android 6 (API 23); older versions
								// grant storage access at install, so the backup starts directly.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									checkStoragePermissionAndBackUp();
								} else {
									backUpSelectedApps();
								}
								break;
							case 1:
								selectAllApps();
								break;
							case 2:
								deselectAllApps();
								break;
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.show();
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		allPackageNames = new ArrayList<>();
		filteredPackages = new ArrayList<>();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String preferenceKey = getResources().getString(R.string.SHOW_SYSTEM_APPS_PREF_KEY);
		showSystemApps = prefs.getBoolean(preferenceKey, false);
		packageManager = context.getPackageManager();

		// Stays disabled until the search listener is attached, so no text can be typed before the
		// list exists.
		searchBox.setEnabled(false);
		// Querying packages and loading every label can be slow, so it runs off the UI thread; all
		// view changes are posted back with runOnUiThread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<PackageInfo> packages = packageManager.getInstalledPackages(0);

				// TreeMap keeps keys in case-sensitive string order, which becomes the display
				// order; each value is the package name.
				Map<String, String> packagesByLabel = new TreeMap<String, String>();
				for (PackageInfo packageInfo : packages) {
					if (showSystemApps) {
						String name = packageInfo.applicationInfo.loadLabel(packageManager).toString();
						// keep apps that share a label from overwriting each other
						while (packagesByLabel.containsKey(name)) {
							// For example, two apps labelled "Notes" get the keys "Notes" and
							// "Notes ", and the padded key sorts right after the plain one.
							name += " ";
						}
						packagesByLabel.put(name, packageInfo.packageName);
					} else {
						// Without system apps, only packages whose FLAG_SYSTEM bit is clear are
						// listed.
						if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
							String name = packageInfo.applicationInfo.loadLabel(packageManager).toString();
							while (packagesByLabel.containsKey(name)) {
								name += " ";
							}
							packagesByLabel.put(name, packageInfo.packageName);
						}
					}
				}
				ArrayList<String> names = new ArrayList<>();
				for (Map.Entry<String, String> entry : packagesByLabel.entrySet()) {
					if (entry.getValue() != null) {
						names.add(entry.getValue());
					}
				}
				allPackageNames = names;

				// The adapter gets its own copy, so clearing the adapter's rows later does not
				// empty allPackageNames.
				adapter = new BackedUpAppsAdapter(
						context,
						R.layout.custum_list_item_insatalled_app,
						new ArrayList<String>(allPackageNames),
						selectedPackages
				);

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						appListView.setAdapter(adapter);
						appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
													View view, int position, long id) {
								// The row's checkbox and the shared selection list are toggled
								// together, and the activity is then asked to recount.
								CheckBox appIsSelectedCheckBox = (CheckBox)view.findViewById(R.id.checkBox1);
								if (appIsSelectedCheckBox.isChecked()) {
									String pkg = (String)parent.getItemAtPosition(position);
									selectedPackages.remove(pkg);
									onAppDeselected();
									appIsSelectedCheckBox.setChecked(false);
								} else {
									String pkg = (String)parent.getItemAtPosition(position);
									selectedPackages.add(pkg);
									onAppSelected();
									appIsSelectedCheckBox.setChecked(true);
								}
							}
						});

						appListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

							@Override
							public boolean onItemLongClick(AdapterView<?> av, View view, int index, long id) {
								// Opens the system details page for the long-pressed package; a
								// failure to start it is only logged, and returning true consumes
								// the long press.
								try {
									String pkg = (String)av.getItemAtPosition(index);
									Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri.parse("package:"+pkg);
									intent.setData(uri);
									startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
								}

								return true;
							}
						});

						searchBox.addTextChangedListener(new TextWatcher() {

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {}

							@Override
							public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

							@Override
							public void afterTextChanged(Editable s) {
								// Matching ignores case: typing "CAM" becomes "cam" and keeps an
								// app labelled "Camera". Labels are fetched again from the
								// PackageManager on each change, and a package no longer installed
								// is skipped with its exception logged.
								filteredPackages.clear();
								String searchString = s.toString().toLowerCase(Locale.ROOT);
								if (searchString.length() > 0) {
									filteredPackages.clear();
									for (String pkg : allPackageNames) {
										try {
											if (packageManager.getApplicationInfo(pkg, 0).loadLabel(packageManager).toString().toLowerCase(Locale.ROOT).contains(searchString)) {
												filteredPackages.add(pkg);
											}
										} catch (PackageManager.NameNotFoundException e) {
											e.printStackTrace();
										}
									}
									adapter.clear();
									adapter.addPackageNames(filteredPackages);
									adapter.notifyDataSetChanged();
								} else {
									adapter.clear();
									adapter.addPackageNames(allPackageNames);
									adapter.notifyDataSetChanged();
								}

							}
						});

						// Search is enabled only once its listener exists, undoing the earlier
						// setEnabled(false).
						progressBar.setVisibility(View.INVISIBLE);
						searchBox.setEnabled(true);
					}
				});

			}
		}).start();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows so their checkboxes match the shared selection list; adapter is null
		// until the first load finishes.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String preferenceKey = getResources().getString(R.string.SHOW_SYSTEM_APPS_PREF_KEY);
		boolean newValueFromSettings = prefs.getBoolean(preferenceKey, false);
		// Reloads only when the stored preference differs from the value used for the last load.
		if (newValueFromSettings != showSystemApps) {
			showSystemApps = newValueFromSettings;
			progressBar.setVisibility(View.VISIBLE);
			// The visible list and the search are cleared before the reload, so old rows and
			// matches are not shown while it runs.
			allPackageNames.clear();
			filteredPackages.clear();
			searchBox.setText("");
			searchBox.setEnabled(false);
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
			}
			new Thread(new Runnable() {

				@Override
				public void run() {
					loadPackageList();
				}
			}).start();
		}
	}

	/**
	 * Both selection hooks only ask the activity to recount the selected items.
	 */
	private void onAppSelected() {
		activity.updateShareCount();
	}

	private void onAppDeselected() {
		activity.updateShareCount();
	}

	/**
	 * Builds the same label-ordered list as the first load and runs on the worker thread started
	 * in onResume; it refills the existing adapter instead of creating one.
	 */
	private void loadPackageList() {
		List<PackageInfo> packages = packageManager.getInstalledPackages(0);

		Map<String, String> packagesByLabel = new TreeMap<String, String>();
		for (PackageInfo packageInfo : packages) {
			// Labels are padded against every package seen, including system apps skipped below,
			// so a listed app can get a trailing space when a system app shares its label.
			String name = packageInfo.applicationInfo.loadLabel(packageManager).toString();
			// as in the first load, apps that share a label do not overwrite each other
			while (packagesByLabel.containsKey(name)) {
				name += " ";
			}
			if (showSystemApps) {
				packagesByLabel.put(name, packageInfo.packageName);
			} else {
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					packagesByLabel.put(name, packageInfo.packageName);
				}
			}
		}
		ArrayList<String> names = new ArrayList<>();
		for (Map.Entry<String, String> entry : packagesByLabel.entrySet()) {
			if (entry.getValue() != null){
				names.add(entry.getValue());
			}
		}
		allPackageNames = names;

		// The adapter backs a visible ListView, so it is refilled on the UI thread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The adapter is null while the first load still runs; that load lists the packages itself.
				if (adapter != null) {
					adapter.clear();
					adapter.addPackageNames(allPackageNames);
					adapter.notifyDataSetChanged();
				}
				progressBar.setVisibility(View.INVISIBLE);

				progressBar.setVisibility(View.INVISIBLE);
				searchBox.setEnabled(true);
			}
		});
	}

	/**
	 * Selects every listed package, not only the current search matches, then updates the count
	 * and redraws.
	 */
	private void selectAllApps() {
		selectedPackages.clear();
		selectedPackages.addAll(allPackageNames);
		activity.updateShareCount();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void deselectAllApps() {
		selectedPackages.clear();
		activity.updateShareCount();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Checks run in order: a non-empty selection, then mounted external storage, and each failure
	 * only shows a toast. Copying runs on a worker thread behind a progress dialog that cannot be
	 * cancelled.
	 */
	private void backUpSelectedApps() {
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getResources().getString(R.string.wait));
		if (!selectedPackages.isEmpty()) {
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				progressDialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// A Handler on the main looper lets this worker thread post toasts and the
						// final redraw to the UI thread.
						final Handler handler = new Handler(context.getMainLooper());
						// A package that can no longer be found, or a copy that fails, only shows a
						// toast; the other selected apps are still copied.
						for (String pkgName : selectedPackages) {
							try {
								ApplicationInfo appInfo = packageManager.getApplicationInfo(pkgName, 0);
								PackageInfo pkgInfo = packageManager.getPackageInfo(pkgName, 0);

								String source = appInfo.sourceDir;
								// The folder name comes from resources and sits under the external
								// storage root; it is created on first use.
								File folder = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.backed_up_apps_saving_folder_name));
								if (!folder.exists()) {
									folder.mkdir();
								}
								// Label "Notes" with versionName "2.1" gives "Notes_2.1.apk". A
								// second backup of the same version overwrites it, and a null
								// versionName gives "Notes_null.apk".
								String desFileName = appInfo.loadLabel(packageManager).toString() +"_"+ pkgInfo.versionName +".apk";
								File destinationFile = new File(folder, desFileName);
								copyFile(source, destinationFile);
							} catch (PackageManager.NameNotFoundException | IOException e) {
								e.printStackTrace();
								final String errMsg = e.toString();
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
									}
								});
							}

						}

						// Runs on this worker thread after every selected package has been tried;
						// only the redraw and closing the dialog go to the UI thread.
						adapter.loadBackupFiles();

						handler.post(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
								// Errors from closing the dialog are only logged, so they cannot
								// stop the redraw.
								if (progressDialog.isShowing()) {
									try {
										progressDialog.dismiss();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
					}
				}).start();
				// This toast appears as soon as the thread starts, before copying ends; its text
				// depends on whether primary external storage is removable.
				if (Environment.isExternalStorageRemovable()) {
					String basePath = getResources().getString(R.string.saved_to_sdcard);
					String backupFolder = getResources().getString(R.string.backed_up_apps_saving_folder_name);
					String message = basePath + "/" + backupFolder;
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				} else {
					String basePath = getResources().getString(R.string.saved_to_device_storage);
					String backupFolder = getResources().getString(R.string.backed_up_apps_saving_folder_name);
					String message = basePath + "/" + backupFolder;
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(getActivity(), R.string.sdcard_is_not_mounted, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(getActivity(), R.string.please_seleect_one_item, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Copies in 8 KB chunks; a 20 MB APK takes 2,560 reads. A failed copy closes both files,
	 * removes the partial backup and passes the IOException on to be reported.
	 */
	private void copyFile(String inputPath, File outputFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(inputPath);
			in = new BufferedInputStream(in);
			out = new FileOutputStream(outputFile);
			out = new BufferedOutputStream(out);
			int length = -1;
			byte[] buffer = new byte[8 * 1024];
			// read returns -1 at end of stream; each pass writes exactly the bytes just read, so
			// the last short chunk is not padded.
			while ((length = in.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, length);
			}

			in.close();
			// Flushing pushes the bytes still held in the buffered stream to the file before it is
			// closed.
			out.flush();
			out.close();

		} catch (IOException e) {
			e.printStackTrace();
			// out is set only after the destination opens, so a failure to open the source leaves
			// no file to delete.
			if (out != null) {
				outputFile.delete();
			}
			throw e;
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	private void checkStoragePermissionAndBackUp() {
		// If the permission is already granted, the backup starts now. Otherwise
		// shouldShowRequestPermissionRationale decides whether an explanation dialog comes before
		// the request, and the answer arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			backUpSelectedApps();
		} else {
			if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				AlertDialog.Builder rationaleBuilder = new AlertDialog.Builder(context);
				rationaleBuilder.setMessage(getResources().getString(R.string.the_application_need_write_storage_permission_for_apps_backup_rational));
				rationaleBuilder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, storagePermissionRequestCode);
					}
				});
				rationaleBuilder.setNegativeButton(R.string.cancel, null);
				rationaleBuilder.show();
			} else {
				requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, storagePermissionRequestCode);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// onRequestPermissionsResult compares the time of its answer with this value.
		lastPauseTime = System.currentTimeMillis();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// a result arriving right after the pause means the system answered without asking the user
		boolean permissionPopupWasShownRecently = (System.currentTimeMillis() - lastPauseTime) < 1000;
		// Pause at time t with the answer at t + 400 ms gives true and the settings dialog; an
		// answer at t + 2500 ms gives false and only a toast.
		switch (requestCode) {
			case storagePermissionRequestCode: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					backUpSelectedApps();
				} else {
					showPermissionDenied(permissionPopupWasShownRecently);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * When true, the dialog leads to this app's own details page, where the permission can be
	 * granted by hand; when false, a toast reports that the backup failed.
	 */
	private void showPermissionDenied(boolean showGoToSetting) {
		if (showGoToSetting) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(getResources().getString(R.string.the_app_need_write_storage_permission_go_settings_only_for_back_up));
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.go_to_app_setting, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.parse("package:" + context.getPackageName());
					intent.setData(uri);
					startActivity(intent);
				}
			});
			builder.show();
		} else {
			Toast.makeText(context, R.string.backing_up_failed_permission_denied, Toast.LENGTH_LONG).show();
		}
	}
}
