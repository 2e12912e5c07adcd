/*
 * Base class for tables exposed through a content provider. Each table's name, content type and
 * content URI come from the concrete subclass's simple class name, and every column list is seeded
 * with _id and LOCAL_JID. Its query, insert and delete overloads take StringBuilder where clauses
 * and pass their text to the DBBasicTable methods. Callers build those clauses with
 * getLocalJidString and getWhereString, then hand the builder over.
 */
package com.oblezo.android.engine.xmpp.contentProvider;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.oblezo.android.pico.DBProvider;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class DBBaseTable extends DBBasicTable {

    public final static String LOCAL_JID 			= "LOCAL_JID";

	public final static String DESC 				= " DESC ";

	public final static String COLLATE_NOCASE_ASC 	= " COLLATE NOCASE ASC ";

    protected String localJid;

	@Override
	public List<DBColumn> setColumnList(){
	    List<DBColumn> cl = new ArrayList<DBColumn>();
    	
		cl.add(new DBColumn("_id", null, int.class));
		cl.add(new DBColumn(LOCAL_JID, null, String.class));	
		
		return cl;
	}

	/**
	 * getSimpleName is taken from the runtime class, so a subclass named XMPPContactsTable gets
	 * its table name, content type and URI path all equal to XMPPContactsTable.
	 */
	@Override
	public String setTableName(){
		return this.getClass().getSimpleName();
	}
	
	@Override
	public String setContentType(){
		return this.getClass().getSimpleName();
	}

	@Override
	public Uri setContentUri(){
		return getUri(this.getClass().getSimpleName());
	}

	@Override
	public String setTag(){
		return tableName;
	}

	public String getExtendColumn(String Column){
		return tableName +"."+Column;
	}

	private Uri getUri(String tableName) {

        Uri uri = null;

        try {
			uri = Uri.parse("content://" + DBProvider.AUTHORITY + "/" + tableName);
        } catch (Exception e) {
        
        	Log.e(TAG, "", e);

        }

        return uri;

    }

    /**
     * Lowercased so it matches the lowercased LOCAL_JID values that rows such as XMPPPresence
     * store; a null argument throws NullPointerException.
     */
    public void setLocalJid(String xmppJid){
    	localJid = xmppJid.toLowerCase();
    }

    public boolean query(DBObject item, StringBuilder where, String orderBuy){

        return super.query(item, where.toString(), orderBuy);
    }

    /**
     * Defaults the order to _id. Like every overload here except insert(DBObject, StringBuilder),
     * a null where throws NullPointerException from toString.
     */
    public boolean query(DBObject item, StringBuilder where){

        return super.query(item, where.toString(), "_id");
    }

    public boolean query(DBObject item, List selectedColumns,
    		StringBuilder where, String[] groupByColumns, String orderBuy){

        return super.query(item, selectedColumns, where.toString(), groupByColumns,
        		orderBuy);
    }

    public boolean query(DBObject item, List selectedColumns,
    		StringBuilder where, String orderBuy){

        return super.query(item, selectedColumns, where.toString(), orderBuy);
    }

    public boolean query(DBObject item, List selectedColumns, StringBuilder where){

        return super.query(item, selectedColumns, where.toString(), null);
    }

    public long queryCount(StringBuilder where){

        return super.queryCount(where.toString());
    }

    public boolean queryStrings(String column, List<String> item, StringBuilder where,
    		String orderBuy){

        return super.queryStrings(column, item, where.toString(), orderBuy);
    }

    public boolean queryLimit(StringBuilder where, int m){

        return super.queryLimit(where.toString(), m);
    }

    public long insert(DBObject item){

        return super.insert(item, null);
    }

    public void insert(ContentValues values, StringBuilder where){

        super.insert(values, where.toString(), false);
    }

    /**
     * Same base insert as the void insert above, but with true as the last argument and the base
     * method's boolean result returned.
     */
    public boolean insertIfNoUpdate(ContentValues values, StringBuilder where){

        return super.insert(values, where.toString(), true);
    }

    public boolean ifExistQuery(StringBuilder where){

        return super.ifExistQuery(where.toString());
    }

    public Cursor queryCursor(StringBuilder where, String orderBy){

    	return super.queryCursor(where.toString(), orderBy, null);
    }

    public Cursor queryCursor(StringBuilder where, String orderBy,
    		String[] selectedColumns){

    	return super.queryCursor(where.toString(), orderBy, selectedColumns);
    }

    /**
     * Unlike the other overloads, this one allows a null where and passes it on as a null clause.
     */
    public long insert(DBObject item, StringBuilder where){

        String whereClause = null;

        if (where != null)
        	whereClause = where.toString();

        return super.insert(item, whereClause);
    }

    public void deleteDBObject(StringBuilder where){
        super.deleteDBObject(where.toString());
    }
	
	public Cursor join(String joinedTable, String onColumn, String where){

    	return join(null, joinedTable, onColumn, where, null);
		
	}

    public StringBuilder getLocalJidString(){
		
		// A null localJid is appended by StringBuilder as the text null, giving LOCAL_JID =
		// 'null'.
		StringBuilder result = new StringBuilder();
		
		// single quotes are doubled so the value stays inside the SQL literal
		result.append(LOCAL_JID)
        		.append(" = '")
        		.append(localJid == null ? null : localJid.replace("'", "''")).append("'");

        return result;
        
    }

    /**
     * Appends one comparison only when value is non-null, so optional filters can be chained:
     * getWhereString(sb, true, "JID", true, "O'Neil@Host") appends " AND JID = 'o''neil@host'".
     * The value is lowercased but the column is not, so matches assume the column holds lowercased
     * data.
     */
    public StringBuilder getWhereString(StringBuilder txt, boolean requireAnd,
                                        String comparedColumn, boolean isEqual,
                                        String value){

		if (value != null){

			if (requireAnd)
				txt.append(" AND ");

			txt.append(comparedColumn);

			if (isEqual)
				txt.append(" = '");
			else
				txt.append(" <> '");

			// single quotes are doubled so the value stays inside the SQL literal
			txt.append(value.toLowerCase().replace("'", "''")).append("'");

		}

		return txt;
        
    }
    
    /**
     * An empty builder first gets the filler clause _id <> '-1', so an empty builder with columns
     * "JID" becomes "_id <> '-1') GROUP BY (JID".
     */
    public void setGroupBy(StringBuilder sb, String columns){
    	
    	if (sb.toString().equals(""))
    		getWhereString(sb, false, "_id", false, "-1");
    	
    	sb.append(")" + " GROUP BY " + "(" + columns);

    }

	public static synchronized String turnStrToEmpty(String input){

        if (input == null)
        	return "";
        else
        	return input;

    }
	
    /**
     * Returns null when decoding fails: decodeByteArray gives null for bytes it cannot decode, and
     * a null array throws inside the try, which logs it.
     */
    public Bitmap blobToBitmap(byte[] bb){
    	
    	Bitmap rc = null;
    			
        try{
        	
        	rc = BitmapFactory.decodeByteArray(bb, 0, bb.length);
        	
        }catch (Throwable e){
        
        	Log.d(TAG, "bitmap exeption", e);
        
        }
        
        return rc;
        
	} 
	
}
