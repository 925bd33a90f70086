/*
 * Defines the SQLite file that records items sent and received. The send table keeps name, type,
 * state, path, time, receiver and failure cause, and the receive table keeps name, type, time and
 * sender. Callers pass the schema version; SQLiteOpenHelper calls onCreate once, when the file is
 * new, and onUpgrade when the version rises.
 */
package quavero.sendfilesandapps;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDatabaseHelper extends SQLiteOpenHelper {
    final String receivingLogTable;
    final String senderColumn;
    final String nameColumn, typeColumn, stateColumn, pathColumn, timeColumn, receiverColumn;
    final String failCauseColumn;
    final String sendLogTable;
    /**
     * The create statements write "_id" as literal text rather than using this field, so renaming
     * the column means changing both.
     */
    final String idColumn = "_id";


    public LogDatabaseHelper(Context context, int version) {
        super(context, "send_receive_log.db", null, version);
        sendLogTable = "send_log";
        nameColumn = "name";
        typeColumn = "type";
        stateColumn = "state";
        pathColumn = "path";
        timeColumn = "time";
        receiverColumn = "receiver";
        failCauseColumn = "f_cause";
        receivingLogTable = "receiving_log";
        senderColumn = "sender";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + sendLogTable
                + "(_id integer primary key, " + nameColumn
                + " text not null, " + typeColumn
                + " text, " + stateColumn
                + " integer not null, " + pathColumn
                + " text, " + timeColumn
                + " long, " + receiverColumn
                + " text, " + failCauseColumn
                + " text)");

        db.execSQL("create table " + receivingLogTable
                + "(_id integer primary key, " + nameColumn
                + " text not null, " + typeColumn
                + " text, " + timeColumn
                + " long, " + senderColumn
                + " text)");
    }

    /**
     * Raising the version passed to the constructor reaches this method, which leaves both tables
     * as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
