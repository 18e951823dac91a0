package com.elbetro.app.map;

/**
 * Fields have package-private access and no initializers, so they start null.
 */
public class MapItem {
	 String province;	//省份
	 String city;		//城市
	 String district;	//区县
	 String street;		//街道
	 String streetNumber;  //街道门牌号

}
