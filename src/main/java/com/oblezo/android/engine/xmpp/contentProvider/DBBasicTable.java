/*
 * Defines a base class for one database table. The subclass supplies its tag, content Uri, table
 * name, content type and column list through the abstract set* callbacks, which run once in the
 * constructor. It builds the table's CREATE statement from that column list. Reads, updates,
 * inserts and deletes go through the app's ContentResolver, and join alone runs raw SQL on the
 * provider's SQLiteDatabase. Most public operations take syncer.lock() first and call release() in
 * a finally block. Rows read from a cursor become DBObject instances through
 * createObjectFromCursor, which gets its column list from DBTables for this table's Uri.
 */
package com.oblezo.android.engine.xmpp.contentProvider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.DBProvider;
import com.oblezo.android.pico.ui.ThreadsSyncer;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the template for all tables in the DB.
 */
public abstract class DBBasicTable implements BaseColumns {
    /**
     * Filled from setTag() in the constructor and used as the log tag by the insert methods.
     */
    public String TAG;

    /* the following variables are filled from the set* functions implemented by derivatives */
    public Uri contentUri;
    public String tableName;
    public String contentType;
    /**
     * Read by createSQL to build the schema; any entry named _id is skipped there because the key
     * column is always added.
     */
    public List<DBColumn> columnList;

    /**
     * Page size used by the list query, so one large result is read in slices of at most 100 rows.
     */
    private static final int QUERY_LIMIT_SIZE = 100;

    /**
     * Created by initSyncer; every locked operation below pairs lock() with release() in a finally
     * block, so the lock is released even on an early return or exception.
     */
    protected ThreadsSyncer syncer;

    /* these functions should be implemented by derivatives */
    public abstract String setTag();

    public abstract Uri setContentUri();

    public abstract String setTableName();

    public abstract String setContentType();

    public abstract List<DBColumn> setColumnList();

    /**
     * The set* callbacks are called from this base constructor, which runs before the subclass's
     * own field initializers, so an implementation must not rely on the subclass's instance
     * fields.
     */
    public DBBasicTable() {
        TAG = setTag();

        //
        // call the following function from the elements to get the valuse into the variables
        //
        contentUri = setContentUri();
        tableName = setTableName();
        contentType = setContentType();
        columnList = setColumnList();

        // next line controls max number of parallel operations on this table
        initSyncer(1);
    }

    /**
     * Example: tableName "calls" with columns _id (any type), name (String.class) and time
     * (Long.TYPE) gives "create table if not exists calls (_id integer primary key autoincrement
     * ,name text,time long);".
     */
    public String createSQL() {
        StringBuilder sb = new StringBuilder();

        sb.append("create table if not exists ");
        sb.append(tableName);
        sb.append(" (");

        // add mandatory column
        sb.append(BaseColumns._ID);
        sb.append(" integer primary key autoincrement ");

        for (DBColumn col : columnList) {
            if (!BaseColumns._ID.equals(col.columnName)) {
                sb.append(",");
                sb.append(col.columnName);
                sb.append(" ");
                sb.append(DBBasicTable.getColumnType(col.columnType));
            }
        }
        sb.append(");");
        return sb.toString();
    }

    /*
     * should be called by constructor to init the sychronizer
     */
    public void initSyncer(int amountOfThreads) {
        syncer = new ThreadsSyncer(amountOfThreads);
    }

    /**
     * Matches by identity against the primitive class objects, so a column typed Integer.class
     * rather than Integer.TYPE (int.class) matches nothing; any unmatched type returns null.
     */
    private static String getColumnType(Object type) {
        String ret = null;
        if (type == Integer.TYPE) {
            ret = "integer";
        } else if (type == Long.TYPE) {
            ret = "long";
        } else if (type == String.class) {
            ret = "text";
        } else if (type == byte[].class) {
            ret = "blob";
        } else if (type == Double.TYPE) {
            ret = "double";
        } else if (type == Short.TYPE) {
            ret = "short";
        } else if (type == Float.TYPE) {
            ret = "float";
        }
        return ret;
    }

    /**
     * return true for success
     */
    public boolean query(DBObject dbObject, List rowsList, String whereString,
                         String orderStr) {
        // Same as the paged query below, with no selection arguments.
        return query(dbObject, rowsList, whereString, null, orderStr);
    }

    /**
     * return true for success
     */
    public boolean query(DBObject dbObject, List rowsList, String whereString, String[] args,
                         String orderStr) {
        Cursor cursor = null;
        syncer.lock();
        try {
            if (contentUri == null) {
                contentUri = setContentUri();
            }
            List<DBObject> tmpContacts = new ArrayList<DBObject>();
            // try to get count for over 100
            long numberOfRows = queryCount(whereString, args);
            // With no matching rows, this returns true and leaves rowsList untouched.
            if (numberOfRows == 0) {
                return true;
            }
            int index = 0;

            String orderInternal = orderStr;
            // Without a caller order, rows are sorted by _id so that consecutive LIMIT pages do
            // not overlap or skip rows.
            if (orderInternal == null) {
                orderInternal = BaseColumns._ID;
            }
            // Example with 250 rows: index 0 (0+100<250) fetches rows 0-99, index 100 (200<250)
            // fetches 100-199, and at index 200 (300<250 is false) the loop stops and the tail
            // query below fetches the last 50. With exactly 200 rows only one page is fetched here
            // and the tail reads rows 100-199.
            while (index + QUERY_LIMIT_SIZE < numberOfRows) {
                ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
                // The LIMIT offset, count clause is carried on the sort-order argument, because
                // ContentResolver.query has no separate limit parameter.
                String tmpOrder = orderInternal + " LIMIT '" + index + "', " + QUERY_LIMIT_SIZE + " ";
                cursor = resolver.query(contentUri, null, whereString, args, tmpOrder);

                // A failure on any page returns false, but rows from earlier pages have already
                // been added to rowsList.
                if (cursor == null) {
                    return false;
                }
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return false;
                }

                do {
                    DBObject contactObj = dbObject.createNewObject();
                    this.createObjectFromCursor(contactObj, cursor);
                    tmpContacts.add(contactObj);
                } while (cursor.moveToNext());
                cursor.close();

                index += QUERY_LIMIT_SIZE;

                // Each completed page is moved into the caller's list and the buffer is cleared
                // for the next one.
                rowsList.addAll(tmpContacts);
                tmpContacts.clear();
            }
            ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
            String tmpOrderInternal = orderInternal;

            // With 250 rows, index is 200 here and the clause becomes LIMIT '200', 50. With 80
            // rows the loop never ran, index is 0, and the query has no limit, so all 80 rows come
            // back in one cursor.
            if (index != 0) { // covering the case when rows count less then 100
                tmpOrderInternal += " LIMIT '" + index + "', "
                        + (numberOfRows - index) + " ";
            }
            // This tail query passes the same selection arguments as the paged queries above.
            cursor = resolver.query(contentUri, null, whereString, args, tmpOrderInternal);

            if (cursor == null) {
                return false;
            }
            // If the rows were removed between the count and this read, the empty cursor makes the
            // call return false.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return false;
            }

            do {
                DBObject contactObj = dbObject.createNewObject();
                this.createObjectFromCursor(contactObj, cursor);
                tmpContacts.add(contactObj);
            } while (cursor.moveToNext());
            cursor.close();

            rowsList.addAll(tmpContacts);
            tmpContacts.clear();
            return true;
        } finally {
            syncer.release();
        }
    }

    /**
     * Collects the string value of one column from every matching row, in the given order. It
     * returns false when the cursor is null or no row matches, and then ret is left unchanged.
     */
    public boolean queryStrings(String colName, List<String> ret, String whereString,
                                String orderStr) {
        Cursor cursor = null;
        syncer.lock();
        try {
            if (contentUri == null) {
                contentUri = setContentUri();
            }

            ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
            cursor = resolver.query(contentUri, null, whereString, null, orderStr);
            if (cursor == null) {
                return false;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return false;
            }

            do {
                String s = cursor.getString(cursor.getColumnIndex(colName));
                ret.add(s);
            } while (cursor.moveToNext());

            cursor.close();
            return true;
        } finally {
            syncer.release();
        }
    }

    /**
     * Returns the open cursor, or null from the resolver, without reading it; the caller must
     * close it. The lock only covers issuing the query, not the caller's use of the cursor.
     */
    public Cursor queryCursor(String whereString, String orderStr, String[] columnNames) {
        Cursor cursor = null;
        syncer.lock();
        try {
            if (contentUri == null) {
                contentUri = setContentUri();
            }

            String orderInternal = orderStr;

            ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
            cursor = resolver.query(contentUri, columnNames, whereString, null, orderInternal);

            return cursor;
        } finally {
            syncer.release();
        }
    }


    /**
     * Builds "_id = 'x' OR _id = 'y'" inside parentheses, appending to any existing where clause
     * with AND; an empty id list gives "( 0 )", which matches no row.
     */
    public Cursor queryPictures(String colName, List<String> indexes, StringBuilder whereQuery) {
        syncer.lock();
        try {
            if (contentUri == null)
                contentUri = setContentUri();
            if (whereQuery == null) {
                whereQuery = new StringBuilder();
                whereQuery.append(" ( ");
            } else {
                // The caller's StringBuilder is appended to in place, so its contents change after
                // the call.
                whereQuery.append(" AND (");
            }
            ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
            Cursor cursor;
            int size = indexes.size();
            for (int i = 0; i < size; i++) {
                whereQuery.append(BaseColumns._ID);
                whereQuery.append(" = '");
                // quotes are doubled so the id stays inside the SQL string literal
                whereQuery.append(String.valueOf(indexes.get(i)).replace("'", "''"));
                whereQuery.append("'");
                if (i < (size - 1))
                    whereQuery.append(" OR ");
                else
                    whereQuery.append(" ) ");
            }
            if (size == 0)
                whereQuery.append(" 0 ) ");
            // Only _id and colName are projected, and rows come back sorted by _id; the caller
            // owns and must close the returned cursor.
            cursor = resolver.query(contentUri, new String[]{BaseColumns._ID, colName},
                    whereQuery.toString(), null, BaseColumns._ID);
            return cursor;
        } finally {
            syncer.release();
        }
    }


    /**
     * query by where string.
     *
     * @param dbObject    : DBObject object to fill.
     * @param whereString : where string for the query, if NULL no query string is set.
     */
    // return true for success
    public boolean query(DBObject dbObject, String whereString, String orderStr) {
        // Fills the given object from the first matching row only; any further rows are ignored.
        // It returns false on a null cursor or when nothing matches.
        Cursor cursor = null;
        syncer.lock();
        try {
            if (contentUri == null) {
                contentUri = setContentUri();
            }

            ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
            cursor = resolver.query(contentUri, null, whereString, null, orderStr);
            if (cursor == null) {
                return false;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return false;
            }

            this.createObjectFromCursor(dbObject, cursor);
            cursor.close();

            return true;
        } finally {
            syncer.release();
        }
    }

    /**
     * get count for specific where query
     */
    public long queryCount(String whereString) {
        return queryCount(whereString, null);
    }

    /**
     * The resolver is asked for the single column count(*). A null or empty cursor yields 0, so a
     * failed query cannot be told apart from zero matches.
     */
    private long queryCount(String whereString, String[] args) {
        Cursor cursor = null;
        syncer.lock();
        try {
            if (contentUri == null) {
                contentUri = setContentUri();
            }

            ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
            cursor = resolver.query(contentUri, new String[]{"count(*)"}, whereString, args, null);
            if (cursor == null) {
                return 0;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return 0;
            }
            long ret = cursor.getLong(0);
            cursor.close();
            return ret;
        } finally {
            syncer.release();
        }
    }

    /**
     * deletes the rows matching the where query that are older than the row
     * at the given offset from the newest one
     */
    public boolean queryLimit(String whereString, int limit) {
        Cursor cursor = null;
        syncer.lock();
        try {
            if (contentUri == null) {
                contentUri = setContentUri();
            }

            ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
            // Sorting _id descending and skipping limit rows picks the row with the (limit+1)-th
            // newest id. Example: with limit 50 and ids 1..120, this gives id 70.
            String limitOffSet = BaseColumns._ID + " DESC LIMIT 1 OFFSET " + limit;
            cursor = resolver.query(contentUri, new String[]{BaseColumns._ID}, whereString, null, limitOffSet);
            if (cursor == null) {
                return false;
            }
            // If at most limit rows match, the cursor is empty, nothing is deleted and false is
            // returned.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return false;
            }
            long index = cursor.getLong(0);
            cursor.close();
            // Continuing the example, the delete clause becomes "<where> AND _id<70", which
            // removes ids 1..69 and keeps the newest 51 matching rows.
            whereString += " AND " + BaseColumns._ID + "<" + index;

            deleteDBObject(whereString);
            return true;
        } finally {
            syncer.release();
        }
    }


    /**
     * Returns true as soon as the cursor has at least one row; all columns are fetched only to
     * test for existence.
     */
    public boolean ifExistQuery(String whereString) {
        Cursor cursor = null;
        syncer.lock();
        try {
            if (contentUri == null) {
                contentUri = setContentUri();
            }
            ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
            cursor = resolver.query(contentUri, null, whereString, null, null);
            if (cursor == null) {
                return false;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return false;
            }
            cursor.close();
            return true;
        } finally {
            syncer.release();
        }
    }

    private void createObjectFromCursor(DBObject object, Cursor cursor) {
        // The column list comes from the DBTables registry by Uri, and each DBColumn.columnValue
        // in it is overwritten for the current row. Those column objects are reused for every row
        // read.
        List<DBColumn> tmpColumnList = DBTables.getInstance().getColumns(contentUri);
        for (DBColumn dbColumn : tmpColumnList) {
            // Each value is read with the cursor getter that matches the column's declared type; a
            // column whose type matches none of these branches keeps its previous columnValue.
            if (dbColumn.columnType == Integer.TYPE) {
                dbColumn.columnValue = cursor.getInt(cursor
                        .getColumnIndex(dbColumn.columnName));
            } else if (dbColumn.columnType == Long.TYPE) {
                dbColumn.columnValue = cursor.getLong(cursor
                        .getColumnIndex(dbColumn.columnName));
            } else if (dbColumn.columnType == String.class) {
                dbColumn.columnValue = cursor.getString(cursor
                        .getColumnIndex(dbColumn.columnName));
            } else if (dbColumn.columnType == byte[].class) {
                dbColumn.columnValue = cursor.getBlob(cursor
                        .getColumnIndex(dbColumn.columnName));
            } else if (dbColumn.columnType == Double.TYPE) {
                dbColumn.columnValue = cursor.getDouble(cursor
                        .getColumnIndex(dbColumn.columnName));
            } else if (dbColumn.columnType == Short.TYPE) {
                dbColumn.columnValue = cursor.getShort(cursor
                        .getColumnIndex(dbColumn.columnName));
            } else if (dbColumn.columnType == Float.TYPE) {
                dbColumn.columnValue = cursor.getFloat(cursor
                        .getColumnIndex(dbColumn.columnName));
            }
        }
        // The object copies what it needs from the filled columns; their values are replaced again
        // on the next row.
        object.setValues(tmpColumnList);
    }

    /**
     * Insert the object into the db.
     *
     * @param whereString a where string to update existing rows, if null will regard this as a
     *                    simple insert.
     * @return -1 on failure or row id for the new inserted line.
     */
    public long insert(DBObject object, String whereString) {
        // Works as an upsert: with a where string it first updates matching rows and inserts only
        // when the update touched none. It returns the new row id from an insert, and -1 when rows
        // were updated or anything threw.
        syncer.lock();
        try {
            if (contentUri == null) {
                contentUri = setContentUri();
            }

            // insert at unknown location location
            ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();

            if (whereString == null) {
                // if where string is null then regard this as simple insert
                return insert(resolver, object);
            }

            // No selection arguments are passed, so any values must already be written into
            // whereString.
            int nr = resolver.update(contentUri, object.getValues(), whereString, null);
            if (nr == 0) {
                return insert(resolver, object);
            }
            //the update was done, so return -1;
            return -1;

        } catch (Throwable t) {
            return -1;
        } finally {
            syncer.release();
        }
    }

    /**
     * Inserts through the resolver and returns the new row id; the same id, or -1, is also stored
     * in object._id. If the resolver throws, the throwable is swallowed, -1 is returned and _id is
     * left unchanged.
     */
    private long insert(ContentResolver resolver, DBObject object) {
        syncer.lock();
        long retId = -1;
        try {
            Uri id = resolver.insert(contentUri, object.getValues());
            String index = id.getPathSegments().get(1);
            try {
                retId = Long.parseLong(index);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
            object._id = retId;
        } catch (Throwable t) {
        } finally {
            syncer.release();
        }
        return retId;
    }


    /**
     * Bulk-inserts the values of all given objects in one resolver call; any throwable is
     * swallowed and the caller gets no result.
     */
    public void insert(List dbObjects) {
        syncer.lock();
        try {
            ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
            ContentValues[] contentValues = new ContentValues[dbObjects.size()];
            int index = 0;
            for (Object dbObject : dbObjects) {
                // Each element must be a DBObject; a cast failure ends up in the catch block
                // below, and no rows are inserted.
                contentValues[index] = ((DBObject) dbObject).getValues();
                index++;
            }
            // bulkInsert returns the number of rows the provider inserted, which is only logged.
            int amount = resolver.bulkInsert(contentUri, contentValues);
            Log.d(TAG, "inserted rows: " + amount);
        } catch (Throwable t) {
        } finally {
            syncer.release();
        }

    }

    /**
     * Insert the content values into the db.
     *
     * @param whereString      a where string to update existing rows, if null will regard this as a
     *                         simple insert.
     * @param insertIfNoUpdate insert the values when the update matched no rows
     * @return true only if the values were inserted after the update matched no rows
     */
    public boolean insert(ContentValues values, String whereString, boolean insertIfNoUpdate) {
        syncer.lock();
        try {
            if (contentUri == null) {
                contentUri = setContentUri();
            }
            boolean success = false;

            // insert at unknown location location
            ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
            if (whereString == null) {
                // if where string is null then regard this as simple insert
                Uri id = resolver.insert(contentUri, values);
                String index = id.getPathSegments().get(1);
                try {
                    Long.parseLong(index);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            } else {
                int nr = resolver.update(contentUri, values, whereString, null);
                // When the update matched rows, or insertIfNoUpdate is false, nothing is inserted
                // and the call returns false.
                if (nr == 0 && insertIfNoUpdate) {
                    resolver.insert(contentUri, values);
                    success = true;
                }
            }
            return success;
        } catch (Throwable t) {

        } finally {
            syncer.release();
        }
        return false;
    }


    /**
     * deletes the rows matching the where clause.
     *
     * @param whereClause
     *            is the SQL where clause
     */
    public void deleteDBObject(String whereClause) {
        deleteDBObject(whereClause, null);
    }

    /**
     * The delete is passed on to the resolver as is; the number of deleted rows is not returned.
     */
    public void deleteDBObject(String whereClause, String[] args) {
        syncer.lock();
        try {
            if (contentUri == null) {
                contentUri = setContentUri();
            }
            ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
            resolver.delete(contentUri, whereClause, args);
        } finally {
            syncer.release();
        }
    }


    /**
     * Runs SQL straight on the database, without going through the ContentResolver. Each argument
     * is concatenated into the statement as given, and no bind arguments are used. The returned
     * cursor must be closed by the caller.
     */
    public Cursor join(String select, String leftJoinTable, String column, String where, String orderBy) {
        syncer.lock();
        try {
            String selectParam = "*";
            if (select != null) {
                selectParam = select;
            }

            String whereStr = "";
            if (where != null) {
                whereStr = " WHERE " + where;
            }
            String orderByStr = "";
            if (orderBy != null) {
                orderByStr = " ORDER BY " + orderBy;
            }
            // Example: join(null, "b", "calls._id = b.ref", "b.x = 1", null) gives "SELECT * FROM
            // calls LEFT JOIN b ON calls._id = b.ref WHERE b.x = 1" when tableName is "calls".
            String dbQuery = "SELECT " + selectParam + " FROM " + tableName + " LEFT JOIN " + leftJoinTable + " ON " + column + whereStr + orderByStr;
            SQLiteDatabase db = getDB();
            Cursor cursor = db.rawQuery(dbQuery, null);
            return cursor;
        } finally {
            syncer.release();
        }
    }

    private SQLiteDatabase getDB() {
        return DBProvider.instance.getDB();
    }

    /**
     * delete all rows
     */
    public void clearAll() {
        syncer.lock();
        try {
            if (contentUri == null) {
                contentUri = setContentUri();
            }
            ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
            // A null where clause is passed on to the provider, which in SQLite deletes every row.
            resolver.delete(contentUri, null, null);
        } finally {
            syncer.release();
        }
    }

    /**
     * Logs every row ordered by _id. Unlike the other operations it takes no lock and does not
     * refresh a null contentUri.
     */
    public void printDB() {
        ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
        Cursor cursor = resolver.query(contentUri, null, null, null, BaseColumns._ID);
        printCursor(cursor);
    }

    /**
     * Logs each row as "name= value, " pairs under the tag "aaa" and then closes the cursor it was
     * given.
     */
    public static void printCursor(Cursor cursor) {
        Log.d("aaa", "============================================================================================");
        String row = "";
        cursor.moveToFirst();
        int cnt = 0;
        while (!cursor.isAfterLast()) {
            row = "";
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // A column whose value getString cannot read is left out of the row text instead
                // of stopping the dump.
                try {
                    row += cursor.getColumnName(i) + "= "
                            + cursor.getString(i) + ", ";
                } catch (Throwable t) {
                }
            }
            Log.d("aaa", "Row (" + cnt + ") " + row);

            cursor.moveToNext();
            cnt++;
        }
        cursor.close();
    }
}
