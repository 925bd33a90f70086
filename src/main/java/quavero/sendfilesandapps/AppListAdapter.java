/*
 * Binds a list of package names to rows that show each app's icon, label, version and APK size,
 * with a check box ticked when the name is in the selected list. The adapter keeps the very lists
 * it was given: packages is the same list handed to ArrayAdapter, so addPackages grows the data
 * the adapter counts, and changes made elsewhere to selected show on the next getView.
 */
package quavero.sendfilesandapps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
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

public class AppListAdapter extends ArrayAdapter<String> {

    Context context;
    int resourceId;
    List<String> packages;
    /**
     * Package names whose rows are drawn checked; this class only reads the list and never changes
     * it when a box is clicked.
     */
    List<String> selected;
    PackageManager packageManager;

    public AppListAdapter(Context context, int resource, List<String> objects, ArrayList<String> selectedItems) {
        super(context, resource, objects);
        this.packages = objects;
        this.context = context;
        this.resourceId = resource;
        this.packageManager = context.getPackageManager();
        this.selected = selectedItems;
    }

    /**
     * Appends to the shared backing list, so the new names become rows the next time the list is
     * redrawn.
     */
    public void addPackages(Collection<? extends String> collection) {
        packages.addAll(collection);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is cleared first, so a failed lookup below leaves a blank row rather than
        // the previous package's icon, text or tick.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = layoutInflater.inflate(resourceId, parent, false);
        } else {
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
            checkBox.setChecked(false);
            TextView infoTextView = (TextView) convertView.findViewById(R.id.textView1);
            infoTextView.setText("");
            infoTextView.setTextColor(Color.BLACK);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
            imageView.setImageDrawable(null);
        }

        try {

            // Both lookups throw when the package is not installed; the catch below then leaves
            // the row in its cleared state.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packages.get(position), 0);

            PackageInfo packageInfo = packageManager.getPackageInfo(packages.get(position), 0);

            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
            imageView.setImageDrawable(applicationInfo.loadIcon(packageManager));

            TextView infoTextView = (TextView) convertView.findViewById(R.id.textView1);
            String version = packageInfo.versionName;
            String name = applicationInfo.loadLabel(packageManager).toString();

            String appSource = applicationInfo.sourceDir;

            // Size of the APK file at sourceDir, which File.length reports as 0 when the file
            // cannot be read.
            long apkBytes = new File(appSource).length();

            String apkSize = "";

            // Picks the largest fitting unit: 5,242,880 bytes is at least 1,048,576, giving
            // 5242880/1048576 = 5.0 and "5MB" under "#.##", while 1,500 bytes gives integer
            // 1500/1024 = 1 and "1KB"; GB starts at 1000 × 1,048,576 bytes.
            if (apkBytes >= 1048576L * 1000L) {
                apkSize = new DecimalFormat("#.##").format((float) apkBytes / 1048576000f) + "GB";
            } else if (apkBytes >= 1048576L) {
                apkSize = new DecimalFormat("#.##").format((double) apkBytes / 1048576d) + "MB";
            } else if (apkBytes >= 1024L) {
                apkSize = Long.toString(apkBytes / 1024L) + "KB";
            } else {
                apkSize = Long.toString(apkBytes) + " byte";
            }

            infoTextView.setText(name + "\n" + context.getResources().getString(R.string.version) + ": " + version + "\n" + context.getResources().getString(R.string.size) + ": " + apkSize);

            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);

            // Only ever sets the tick; clearing it is left to the reset of recycled rows above.
            if (selected.contains(packages.get(position))) {
                checkBox.setChecked(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return convertView;

    }
}
