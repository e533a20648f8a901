/*
 * Lets a view carry and expose the DataListItem it shows.
 */
package com.philips.simplyshare.view;

import com.philips.twonky.pojo.DataListItem;

public interface IData {

	public DataListItem getData();

	public void setData(DataListItem data);

}
