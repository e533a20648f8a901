/*
 * Annotated bean for the tbl_Recent table: an autoincrement id, two bookmark strings, a title, a
 * date held in a varchar(20) column and a media type held in a varchar(2) column. TYPE converts
 * media types to and from the integers 1 to 3.
 */
package com.philips.simplyshare.pojo;

import com.philips.simplyshare.db.sql.ColumnMapping;
import com.philips.simplyshare.db.sql.TableMapping;

import java.util.Date;

@TableMapping(tableName = "tbl_Recent")
public class Recent {
    @ColumnMapping(columnName = "id", columnType = "INTEGER", isPrimary = true, isAutoincrement = true)
    private Integer id;
    @ColumnMapping(columnName = "serverBookMark", columnType = "TEXT")
    private String serverBookMark;
    @ColumnMapping(columnName = "bookMark", columnType = "TEXT")
    private String bookMark;
    @ColumnMapping(columnName = "title", columnType = "TEXT")
    private String title;
    @ColumnMapping(columnName = "date", columnType = "varchar(20)")
    private Date date;
    @ColumnMapping(columnName = "type", columnType = "varchar(2)")
    private TYPE type;


    /**
     * The toString of each constant returns the same text as its name.
     */
    public enum TYPE {
        PHOTOS {
            @Override
            public String toString() {
                return "PHOTOS";
            }
        },
        VIDEOS {
            @Override
            public String toString() {
                return "VIDEOS";
            }
        },
        MUSIC {
            @Override
            public String toString() {
                return "MUSIC";
            }
        };

        /**
         * MUSIC maps to 1, PHOTOS to 2 and VIDEOS to 3; type must not be null, because equals is
         * called on it.
         */
        public static int getTYPEValue(TYPE type) {
            return type.equals(MUSIC) ? 1 : (type.equals(PHOTOS) ? 2 : 3);
        }

        /**
         * Inverse of getTYPEValue for 1 and 2; every other value, such as 0 or 3, yields VIDEOS,
         * so round trips hold for all three types.
         */
        public static TYPE getValueToType(int intValue) {
            return intValue == 1 ? MUSIC : (intValue == 2 ? PHOTOS : VIDEOS);
        }
    }

    public Recent() {
    }

    /**
     * The first argument is the bookmark and the second the server bookmark; id stays null until
     * set, as with the no-argument constructor.
     */
    public Recent(String bookMark, String serverBookmark, String title,
                  TYPE type, Date date) {
        super();
        this.serverBookMark = serverBookmark;
        this.bookMark = bookMark;
        this.title = title;
        this.type = type;
        this.date = date;
    }


    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getBookMark() {
        return bookMark;
    }

    public void setBookMark(String bookMark) {
        this.bookMark = bookMark;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public Integer getId() {
        return id;
    }

    public String getServerBookMark() {
        return serverBookMark;
    }

    public void setServerBookMark(String serverBookMark) {
        this.serverBookMark = serverBookMark;
    }

    public void setId(Integer id) {
        this.id = id;
    }

}
