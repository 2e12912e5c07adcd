/*
 * Builds one lazily created registry that maps each table's content Uri to its table singleton. A
 * table is listed only if it is registered in the private constructor. The registry runs the
 * CREATE statement of every table on a given database, passes the local JID to all tables, and
 * clears all tables. It also returns a table's column list by Uri, which DBBasicTable uses when it
 * turns cursor rows into objects. Static helpers drop a table or add a column for schema changes.
 */
package com.oblezo.android.engine.xmpp.contentProvider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPGroupsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.db.XMPPNativeJidsTable;
import com.oblezo.android.engine.xmpp.db.XMPPPhonesTable;
import com.oblezo.android.engine.xmpp.db.XMPPPresencesTable;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.keypad.SyncAddressesTable;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncEmailsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.social.SocialContactsTable;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DBTables {
  private static DBTables instance;
  
  /**
   *  The list of tables in the DB 
   *  N.B. When adding new tables, they must be derived from DBBaseTable
   *  and added here to the constructor (see setTable).
   */
  public HashMap<Uri, DBBaseTable> tableList = new HashMap<Uri, DBBaseTable>();
  
  /**
   * A new table appears in createTables, clear and getColumns only after it is registered here.
   */
  private DBTables() {
    // READ above!!!
    setTable(XMPPContactsTable.getInstance());
    setTable(XMPPGroupsTable.getInstance());
    setTable(XMPPMessagesTable.getInstance());
    setTable(XMPPPhonesTable.getInstance());
    setTable(XMPPPresencesTable.getInstance());
    setTable(SyncContactsTable.getInstance());
    setTable(SyncPhonesTable.getInstance());
    setTable(XMPPMucsTable.getInstance());
    setTable(CallsTable.getInstance());
    setTable(SmsTable.getInstance());
    setTable(SocialContactsTable.getInstance());
    setTable(XMPPNativeJidsTable.getInstance());
    setTable(XMPPAttachedMessageTable.getInstance());
    setTable(SyncEmailsTable.getInstance());
    setTable(SyncAddressesTable.getInstance());
  }
  
  public static DBTables getInstance(){
    if (instance == null){
      instance = new DBTables();
    }
    return instance;
  }
  
  private void setTable(DBBaseTable table){
    // Tables are keyed by their content Uri, so a second table with an equal Uri replaces the
    // first.
    tableList.put(table.contentUri, table);
  }
  
  public void createTables(SQLiteDatabase db){
    // HashMap iteration order does not follow the registration order, so tables are created in an
    // unspecified order.
    for (DBBaseTable table:tableList.values()) {
      db.execSQL(table.createSQL());
    }
  }
  
  public void setLocalJid(String localJid){
    for (DBBaseTable table:tableList.values()) {
      table.setLocalJid(localJid);
    }
  }
  
  /**
   * Clears all data from all tables.
   */
  public void clear(){
    for (DBBaseTable table:tableList.values()) {
      table.clearAll();
    }
  }

  public List<DBColumn> getColumns(Uri contentUri) {
    // For a Uri that was never registered, get returns null and reading columnList throws
    // NullPointerException.
    return tableList.get(contentUri).columnList;
  }

  public Set<Uri> getTableUris() {
    return tableList.keySet();
  }
  
  static public void dropTable(SQLiteDatabase db, String tableName) {
    //noinspection all
    db.execSQL("DROP TABLE IF EXISTS " + tableName + "" );
  }
  
  /**
   * Any throwable is swallowed, so adding a column that already exists makes no change and reports
   * no error.
   */
  static public void addColumn(SQLiteDatabase db, String tableName, String columnName, String columnType) {
    try {
      //noinspection all
      db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType + "" );
    } catch(Throwable t){
    }
  }
}
