/*
 * Bean for one tbl_sharelists row, read and written by ShareListItemDao. The three uid fields
 * together identify the rows that deleteShareListItemByCondition removes.
 */
package com.philips.simplyshare.pojo;

import com.philips.simplyshare.db.sql.ColumnMapping;
import com.philips.simplyshare.db.sql.TableMapping;

@TableMapping(tableName = "tbl_sharelists")
public class ShareListItem {

    /**
     * Left null on new items, since saveBookMark never writes it; it is filled from the row when
     * the DAO reads items back.
     */
    @ColumnMapping(columnName = "id", columnType = "INTEGER", isPrimary = true, isAutoincrement = true)
    private Integer id;

    @ColumnMapping(columnName = "rendererUid", columnType = "TEXT")
    private String rendererUid;

    @ColumnMapping(columnName = "serverUid", columnType = "TEXT")
    private String serverUid;

    @ColumnMapping(columnName = "listItemUid", columnType = "TEXT")
    private String listItemUid;

    @ColumnMapping(columnName = "listItemName", columnType = "TEXT")
    private String listItemName;

    /**
     * The column name is an SQL keyword; ShareListItemDao reads it by its bare name through
     * getColumnIndex and writes it with a quoted key.
     */
    @ColumnMapping(columnName = "index", columnType = "INTEGER")
    private Integer index;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getRendererUid() {
        return rendererUid;
    }

    public void setRendererUid(String rendererUid) {
        this.rendererUid = rendererUid;
    }

    public String getServerUid() {
        return serverUid;
    }

    public void setServerUid(String serverUid) {
        this.serverUid = serverUid;
    }

    public String getListItemUid() {
        return listItemUid;
    }

    public void setListItemUid(String listItemUid) {
        this.listItemUid = listItemUid;
    }

    public String getListItemName() {
        return listItemName;
    }

    public void setListItemName(String listItemName) {
        this.listItemName = listItemName;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }
}
