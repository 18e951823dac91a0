/*
 * Holds a byte id with its text and image file name.
 */
package com.elbetro.app.currentlocation;

public class ItemType {
	byte id;
	String text;
	String imageFile;
}
