/*
 * A contract for objects that release their resources when dispose is called.
 */
package com.cylalix.sc.imageedit.editimage.ui.imagezoom.utils;

public interface IDisposable {
	void dispose();
}
