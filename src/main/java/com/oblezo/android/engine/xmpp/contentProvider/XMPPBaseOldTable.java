/*
 * Adds an integer "old" column to the parent table's columns and a call that sets it through
 * insert, passing the local JID string.
 */
package com.oblezo.android.engine.xmpp.contentProvider;

import android.content.ContentValues;

import java.util.List;

public abstract class XMPPBaseOldTable extends DBBaseTable {
  public static final String OLD = "old";

  @Override
  public List<DBColumn> setColumnList() {
    List<DBColumn> ret = super.setColumnList();
    ret.add(new DBColumn<Integer>(OLD, null, Integer.TYPE));
    return ret;
  }

  public void markAllAsOld() {
    ContentValues cv = new ContentValues();
    cv.put(OLD, true);
    insert(cv, getLocalJidString());
  }
}
