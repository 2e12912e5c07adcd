package com.oblezo.android.engine.xmpp.contentProvider;

import android.content.ContentValues;

import java.util.List;

/**
 * This class is the template for all objects stored in the DB tables.
 */
public abstract class DBObject {

  /* the _id column value is mandatory, do not delete it */
  public long _id;
  
  /** 
   * Sets the values in the object as a list 
   * @param values
   */
  public abstract void setValues(List<DBColumn> values);
  
  
  
  /**
   * Gets the values into a content values
   * @return 
   */
  public abstract ContentValues getValues();
  

  /**
   * Create a new instance of this object
   */
  public abstract DBObject createNewObject();
  
  
  @SuppressWarnings("serial")
  public class UnsupportedDBClassException extends Exception {
    
    public UnsupportedDBClassException(String detailMessage) {
      super(detailMessage);
    }
    
    public UnsupportedDBClassException(String detailMessage, Throwable throwable) {
      super(detailMessage, throwable);
    }
  }
  
  /* put function for this objects */
  public void put(ContentValues cv, DBColumn column, Object value) throws UnsupportedDBClassException {
    if (column.columnType == Integer.TYPE) {
      cv.put(column.columnName, (Integer)value);
    } else if (column.columnType == Long.TYPE) {
      cv.put(column.columnName, (Long)value);
    } else if (column.columnType == String.class) {
      cv.put(column.columnName, (String)value);
    } else if (column.columnType == byte[].class) {
      cv.put(column.columnName, (byte[])value);
    } else if (column.columnType == Double.TYPE) {
      cv.put(column.columnName, (Double)value);
    } else if (column.columnType == Short.TYPE) {
      cv.put(column.columnName, (Short)value);
    } else if (column.columnType == Float.TYPE) {
      cv.put(column.columnName, (Float)value);
    } else {
      // A missing type is reported separately because getName on a null type would fail.
      if (column.columnType == null) {
        throw new UnsupportedDBClassException("The class type is not set");
      }
      throw new UnsupportedDBClassException("This class type is not supported: " + column.columnType.getName());
    }
  }
  
  /**
   * Any non-zero value counts as true.
   */
  public boolean intToBoolean(int bool) {
    if (bool == 0) {
      return false;
    } else {
      return true;
    }
  }
}
