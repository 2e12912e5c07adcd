package com.oblezo.android.engine.xmpp.contentProvider;

public class DBColumn<T> {

  /* Column name */
  public String columnName;
  
  /* Column value*/
  public T columnValue;
  
  /* the column type, 
   * Integer int_col = 0;
	 * Integer.TYPE == int_col.TYPE => so basicly use Integer.TYPE as type. (could also use int.class)
   */
  public Class<?> columnType;
  
  /**
   * The type should be a primitive TYPE such as Integer.TYPE, since the type checks compare with
   * ==.
   */
  public DBColumn(String _columnName, T _columnValue, Class<?> _columnType){
    this.columnName = _columnName;
    this.columnValue = _columnValue;
    this.columnType = _columnType;
  }
  
}
