/*
 * GridView that shows caller-supplied ImageButtons directly as its cells, each at a fixed pixel
 * size. setMenuItems stores the list and installs an adapter that returns those buttons as row
 * views. onMeasure then picks the column count from the available width and narrows the width so
 * the grid fits its columns. setMenuItems must run before the first measure, because onMeasure
 * reads the item list.
 */
package com.nortevia.xecure.ui.menu;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;

import java.util.ArrayList;

public class XGridMenuView extends GridView {
	
	/**
	 * 2 dp converted to pixels; it is used for both the vertical and horizontal spacing and in the
	 * width calculation in onMeasure.
	 */
	private final int mSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
	private ArrayList<ImageButton> mMenuItems = null;
	private int mMenuItemWidth;
	private int mMenuItemHeight;
	
	/**
	 * Private and reached only through this(), so the item size is always set.
	 */
	private XGridMenuView(Context context) {
		super(context);
	}
	
	public XGridMenuView(Context context, int aMenuItemWidth, int aMenuItemHeight) {
		this(context);
		mMenuItemWidth = aMenuItemWidth;
		mMenuItemHeight = aMenuItemHeight;
	}
	
	public XGridMenuView(Context context, int aMenuItemWidth, int aMenuItemHeight, ArrayList<ImageButton> aMenuItems) {
		this(context, aMenuItemWidth, aMenuItemHeight);
		setMenuItems(aMenuItems);
	}
	
	private void initLayout() {
		setVerticalSpacing(mSpacing);
		setHorizontalSpacing(mSpacing);
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		setGravity(Gravity.CENTER);
		
		setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				if (mMenuItems == null) return 0;
				return mMenuItems.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View aView = convertView;
				
				if (aView != mMenuItems.get(position)) {
					// The caller's buttons are the row views themselves; a recycled view is
					// returned as is only when it is this position's button.
					aView = mMenuItems.get(position);
					aView.setLayoutParams(new AbsListView.LayoutParams(mMenuItemWidth, mMenuItemHeight));
				}
				
				return aView;
			}
			
		});
	}
	
	public ArrayList<ImageButton> getMenuItems() {
		return mMenuItems;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int aWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		// Example: a width of 480 px and an item width of 152 px give 3 columns; with only 2 items
		// this is capped at 2, and the width becomes 2*152 + 1*spacing, passed on as AT_MOST.
		int aNumColumn = aWidth / mMenuItemWidth;
		
		if (aNumColumn >= mMenuItems.size()) aNumColumn = mMenuItems.size();
		
		setNumColumns(aNumColumn);
		
		int aChildWidth = (mMenuItemWidth * aNumColumn) + 
				((aNumColumn - 1) * mSpacing);
		// If the width is smaller than one item, the column count is 0 and the sum comes out at
		// minus the spacing, which max clamps to 0.
		int aWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, aChildWidth),
				View.MeasureSpec.AT_MOST);
		super.onMeasure(aWidthMeasureSpec, heightMeasureSpec);
	}

	public void setMenuItems(ArrayList<ImageButton> aMenuItems) {
		mMenuItems = aMenuItems;
		// Needs at least one item, since get(0) throws on an empty list; the first button is made
		// focusable so XSlideMenuPanel can focus it when the panel opens.
		mMenuItems.get(0).setFocusableInTouchMode(true);
		initLayout();
	}
}
