/*
 * Builds one table-plus-selection for a SQLite query, update or delete in chained calls: table,
 * then any number of where, then one terminal call. Each where wraps its clause in parentheses and
 * joins it with AND, appending its arguments in order so the placeholders stay matched. Without
 * any where, the selection is null and the call applies to every row.
 */
package technology.grandma.rabbit.catalog;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects the table, selection and arguments of one provider call. Each non-empty selection is
 * put in parentheses and ANDed with the earlier ones, and its arguments follow theirs in order.
 * Every value reaches SQLite as a bound parameter.
 */
public class QueryBuilder {

    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<>();

    public QueryBuilder table(String table) {
        // Must be set before query, update or delete, which pass it straight to SQLiteDatabase.
        this.table = table;
        return this;
    }

    /**
     * A null or empty selection is skipped together with its arguments.
     */
    public QueryBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        // where("a=? OR b=?", "1", "2") then where("c=?", "3") gives "(a=? OR b=?) AND (c=?)" with
        // arguments 1, 2, 3; without the parentheses AND would bind tighter than the OR.
        this.selection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            Collections.addAll(this.selectionArgs, selectionArgs);
        }
        return this;
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String orderBy) {
        return db.query(table, projection, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, getSelection(), getSelectionArgs());
    }

    private String getSelection() {
        // Null rather than empty because SQLite treats a null selection as matching all rows.
        return selection.length() > 0 ? selection.toString() : null;
    }

    private String[] getSelectionArgs() {
        // An empty array when no where had arguments.
        return selectionArgs.toArray(new String[0]);
    }
}
