/*
 * Mutable record of one category on the edit screen: id, caption, icon name and grid position,
 * plus a copy constructor.
 */
package com.dalnerel.yellowandwhitepages.ui;

public class EditCategoryItem {
	
	public int pos;
	public String categoryId;
	public String categoryDesc;
	public String categoryIcon;
	
	public EditCategoryItem() {
    }

	public EditCategoryItem(EditCategoryItem ci) {
		pos = ci.pos;
		categoryId = ci.categoryId;
		categoryDesc = ci.categoryDesc;
		categoryIcon = ci.categoryIcon;
	}
	
}
