/*
 * Shows the files and folders of one directory as cards in a RecyclerView and handles taps on
 * them. Binding a row sets its icon from the file extension, a size line for files, a pressed look
 * on touch, and a checkbox tied to the shared WiFi_sending_Activity.selectedFiles list. Tapping a
 * file opens it in another app by MIME type. Tapping a folder rewrites the browser fragment's
 * state: its current directory, listing, search and hidden-file lists, and saved scroll positions.
 * It then fills the adapter's list with the folder's sorted contents. The adapter list and the
 * fragment's currentFiles are separate lists that the folder tap keeps equal.
 */
package quavero.sendfilesandapps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class FileListAdapter extends RecyclerView.Adapter {


     /**
      * Holds the child views of one inflated card. Their ids must exist in the card layout, or
      * findViewById returns null and binding fails. The details text starts empty until
      * bindFileViewHolder fills it.
      */
     public static class FileViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        ImageView photoView;
        TextView detailsText;
        CardView cardView;
        CheckBox checkBox;

         public FileViewHolder(CardView v) {
            super(v);
            cardView = v;
             layout = cardView.findViewById(R.id.lay_out);
             checkBox = cardView.findViewById(R.id.checkBox);
            detailsText = cardView.findViewById(R.id.details_textview);
            detailsText.setText("");
            photoView = cardView.findViewById(R.id.photo_imageView);


        }
    }

    /**
     * The list the adapter displays. It is the caller's list object, and a folder tap clears and
     * refills it in place, so the caller sees the change.
     */
    ArrayList<File> files;
    Context context;
    /**
     * The fragment whose fields the folder-tap handler reads and overwrites: searchEditText,
     * currentDir, currentFiles, searchResults, hiddenFiles, scrollPositions, showHiddenFiles and
     * canNavigateUp.
     */
    FileBrowserFragment browser ;
    RecyclerView recyclerView;

    public FileListAdapter(Context context, ArrayList<File> files, FileBrowserFragment browser, RecyclerView recyclerView) {
        this.context = context;
        this.files = files;
        this.browser = browser;
        this.recyclerView = recyclerView;
    }

    /**
     * Only empties the list; the caller must call notifyDataSetChanged for the view to update.
     */
    public void clear() {
        files.clear();
    }

    // Create new views (invoked by the layout manager)
    public FileViewHolder createFileViewHolder(ViewGroup parent,  int viewType) {
        // create a new view
        CardView v = (CardView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wifi_files_card_view, parent, false);

        return new FileViewHolder(v);
    }

    /**
     * One value shared by every row, not kept per card. Zero means not captured yet: the first
     * ACTION_DOWN stores that card's elevation, and every later release restores that stored
     * value.
     */
    float savedElevation = 0;

    // Replace the contents of a view (invoked by the layout manager)
    public void bindFileViewHolder(FileViewHolder holder, final int position) {

        final CardView cardView = holder.cardView;


        // Captured as final so each listener built below acts on the file bound at this position.
        final File file = files.get(position);

        // Flattens the card while it is pressed and restores its elevation on release or cancel.
        holder.layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        if (savedElevation == 0){
                            savedElevation = cardView.getCardElevation();
                        }
                        cardView.setCardElevation(0);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        cardView.setCardElevation(savedElevation);
                        break;
                    case MotionEvent.ACTION_CANCEL: {
                        cardView.setCardElevation(savedElevation);
                        break;
                    }
                    default:
                        break;

                }

                // Returning false leaves the event unconsumed, so the click listener below still
                // receives the tap.
                return false;
            }
        });
        holder.layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A regular file is handed to an app through an ACTION_VIEW intent; failures end
                // in a toast or a logged stack trace.
                if (file.isFile()) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String fileName = file.getName();
                        // lastIndexOf gives -1 when there is no dot, so dotPos becomes 0, and a
                        // trailing dot gives the name length; both are rejected. For "a.pdf" the
                        // dot is at 1, so the extension starts at 2 and reads "pdf" ("PDF" is
                        // lowercased for the MIME lookup).
                        int dotPos = fileName.lastIndexOf('.') + 1;
                        if(dotPos > 0 && dotPos < fileName.length()) {
                            // getMimeTypeFromExtension returns null for unknown extensions, and
                            // that case falls to the toast. A found type whose start fails, for
                            // example when no app is installed, is caught and shown with the same
                            // toast.
                            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dotPos).toLowerCase(Locale.ROOT));
                            if (mime != null) {
                                intent.setDataAndType(Uri.fromFile(file), mime);
                                try {
                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(context, R.string.no_sutable_app_for_opening, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText( context, R.string.no_sutable_app_for_opening, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(context, R.string.no_sutable_app_for_opening, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (file.isDirectory()){
                    // The search box is emptied first, so the folder's plain listing replaces any
                    // search in progress.
                    browser.searchEditText.setText("");
                    browser.currentDir = new File(file.getAbsolutePath());
                    // The row in the full listing, not in search results, is the one to return to.
                    int listingPosition = browser.currentFiles.indexOf(file);
                    files.clear();
                    browser.searchResults.clear();//Nejprve ruší hledání a až potom vkládá soubory!
                    browser.currentFiles.clear();
                    browser.hiddenFiles.clear();
                    // listFiles returns null when the folder cannot be read. The lists cleared
                    // above then stay empty, and no scroll position is pushed.
                    File filesInDir[] = file.listFiles();
                    if (filesInDir != null) {
                        ArrayList<File> currentDirFiles = new ArrayList<File>();
                        ArrayList<File> currentFolders = new ArrayList<File>();
                        // With hidden files shown, hidden entries are listed and also recorded in
                        // hiddenFiles. Otherwise they are only recorded. Entries that are neither
                        // file nor directory are dropped in both cases.
                        if (browser.showHiddenFiles) {
                            for (File f:filesInDir){
                                if (f.isDirectory()){
                                    currentFolders.add(f);
                                    if (f.isHidden()){
                                        browser.hiddenFiles.add(f);
                                    }
                                } else if (f.isFile()){
                                    currentDirFiles.add(f);
                                    if (f.isHidden()){
                                        browser.hiddenFiles.add(f);
                                    }
                                }
                            }
                        } else {
                            for (File f:filesInDir){
                                if (f.isDirectory()){
                                    if (f.isHidden()){
                                        browser.hiddenFiles.add(f);
                                    } else {
                                        currentFolders.add(f);
                                    }
                                } else if (f.isFile()){
                                    if (f.isHidden()){
                                        browser.hiddenFiles.add(f);
                                    } else {
                                        currentDirFiles.add(f);
                                    }
                                }
                            }
                        }
                        // Case-insensitive name order: "b.txt", "A.txt" and "c.txt" sort to A.txt,
                        // b.txt, c.txt.
                        Collections.sort(currentDirFiles, new Comparator() {
                            @Override
                            public int compare(Object obj1, Object obj2) {
                                return compareByName((File) obj1, (File)obj2);
                            }

                            public int compareByName(File obj1, File obj2) {
                                return obj1.getName().compareToIgnoreCase(obj2.getName());
                            }
                        });
                        Collections.sort(currentFolders, new Comparator() {
                            @Override
                            public int compare(Object obj1, Object obj2) {
                                return compareByName((File) obj1, (File)obj2);
                            }

                            public int compareByName(File obj1, File obj2) {
                                return obj1.getName().compareToIgnoreCase(obj2.getName());
                            }
                        });
                        // Folders come before files. The adapter list is then filled from
                        // currentFiles, so both lists hold the same order.
                        browser.currentFiles.addAll(currentFolders);
                        browser.currentFiles.addAll(currentDirFiles);
                        files.addAll(browser.currentFiles);
                        // Needed because the adapter list was changed directly without item-level
                        // notifications.
                        notifyDataSetChanged();
                        try {
                            // The tapped row's place in the listing is stored before the new
                            // folder is scrolled to the top.
                            browser.scrollPositions.add(listingPosition);
                            recyclerView.scrollToPosition(0);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Set even when the folder could not be listed.
                    browser.canNavigateUp=true;
                }
            }
        });


        // The holder may be recycled from another file. Removing its old listener stops the
        // setChecked below from adding or removing that other file in the selection.
        holder.checkBox.setOnCheckedChangeListener(null);
        if (WiFi_sending_Activity.selectedFiles.contains(file))
            holder.checkBox.setChecked(true);
        else
            holder.checkBox.setChecked(false);
        // The contains check keeps a file in the shared selection at most once, and
        // onSelectionAdded runs only on a real addition. Callback exceptions are logged, not
        // passed on, so the list change still stands.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (b) {
                            if (!WiFi_sending_Activity.selectedFiles.contains(file)) {
                                WiFi_sending_Activity.selectedFiles.add(file);
                                try {
                                    browser.onSelectionAdded();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            try {
                                // remove returns true only when the file was present, so
                                // onSelectionRemoved runs once per actual removal.
                                if (WiFi_sending_Activity.selectedFiles.remove(file)) {
                                    browser.onSelectionRemoved();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        String fileName = file.getName();

        // Starts from a transparent image so a recycled holder never keeps the previous file's
        // icon; folders and files then set their own.
        holder.photoView.setImageDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));

        if (file.isFile()) {
            // endsWith is case-sensitive, so "SCAN.PDF" gets the generic file icon. Each file gets
            // exactly one icon, from the first matching branch.
            if (fileName.endsWith(".pdf")) {
                holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.pdf_file));
            } else if (fileName.endsWith(".xml") || fileName.endsWith(".rtf") || fileName.endsWith(".xls")) {
                holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.text_file));
            } else if (fileName.endsWith(".txt")) {
                holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.text_file));
            } else if (fileName.endsWith(".doc") || fileName.endsWith(".docx")) {
                holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.doc_file));
            } else if (fileName.endsWith(".apk")) {
                holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.android_app));
            } else if (fileName.endsWith(".html")) {
                holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.html_file));
            } else if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
                holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.image));
            } else if (fileName.endsWith(".mp4") || fileName.endsWith(".3gp") || fileName.endsWith(".avi")) {
                holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.video));
            } else if (fileName.endsWith(".mp3") || fileName.endsWith(".amr") || fileName.endsWith(".wav") || fileName.endsWith(".ogg")) {
                holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.music));
            } else if (fileName.endsWith(".zip") || fileName.endsWith(".rar")) {
                holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.zip_file));
            } else {
                holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.file));
            }
            // Sizes of 1 MiB and more use whole mebibytes, since the long division drops the
            // remainder before Double.toString. 2,621,440 bytes gives 2 and shows "2.0 MB".
            // Smaller files use whole kibibytes: 5,000 bytes shows "4 KB".
            if (files.get(position).length() >= 1024 * 1024)
                fileName = fileName + "\n" + Double.toString(files.get(position).length() / (1024 * 1024)) + " MB";
            if (files.get(position).length() < 1024 * 1024)
                fileName = fileName + "\n" + Long.toString(files.get(position).length() / 1024) + " KB";
        }
        // Only the folder icon is set; folders get no size line.
        if (file.isDirectory()) {
            holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.folder));
        }
        holder.detailsText.setText(fileName);


    }

    /**
     * Appends without notifying; the caller must refresh the view.
     */
    public void addFiles(Collection<? extends File> collection){
        files.addAll(collection);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates FileViewHolder instances.
        bindFileViewHolder((FileViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFileViewHolder(parent, viewType);
    }
}
