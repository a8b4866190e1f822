/*
 * Plain holder that bundles an inventory name, a list of string-keyed maps, a billing Inventory
 * and the IabHelper that produced it, so they can be passed around as one object. The no-argument
 * constructor leaves the list empty and the other fields null. The full constructor stores the
 * given list reference as is, so it may set the list to null.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InventoryInfo {

	// category data list
	private List<HashMap<String, String>> mCategoryList = new ArrayList<HashMap<String, String>>();

	// name of background inventory
	private String mInventoryName;

	// billing inventory
	private Inventory mInventory;

	private IabHelper mIabHelper;

	public InventoryInfo() {
		super();
	}

	/**
	 * Stores references only, so later changes to the passed list show through getCategoryList.
	 */
	public InventoryInfo(String mInventoryName, List<HashMap<String, String>> mCategoryList,
			Inventory mInventory, IabHelper mIabHelper) {
		super();
		this.mInventoryName = mInventoryName;
		this.mCategoryList = mCategoryList;
		this.mInventory = mInventory;
		this.mIabHelper = mIabHelper;
	}

	public Inventory getInventory() {
		return mInventory;
	}

	public String getInventoryName() {
		return mInventoryName;
	}

	public List<HashMap<String, String>> getCategoryList() {
		return mCategoryList;
	}

	public void setInventory(Inventory inventory) {
		this.mInventory = inventory;
	}

	public void setInventoryName(String inventoryName) {
		this.mInventoryName = inventoryName;
	}

	public void setCategoryList(List<HashMap<String, String>> categoryList) {
		this.mCategoryList = categoryList;
	}

	public IabHelper getIabHelper() {
		return mIabHelper;
	}

	public void setIabHelper(IabHelper mIabHelper) {
		this.mIabHelper = mIabHelper;
	}

}
