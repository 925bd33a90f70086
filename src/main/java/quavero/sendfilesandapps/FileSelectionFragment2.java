package quavero.sendfilesandapps;

/**
 * The html list of B_Main2Activity's others tab: the PDF list with the html type and icon.
 */
public class FileSelectionFragment2 extends PdfFilesFragment2 {

    public FileSelectionFragment2() {
        extension = "html";
        iconId = R.drawable.html_file;
    }
}
