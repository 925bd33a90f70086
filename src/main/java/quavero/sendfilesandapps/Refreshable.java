/*
 * Contract for screens that can redraw their shown data on request.
 */
package quavero.sendfilesandapps;

public interface Refreshable {
    void refresh();
}
