/*
 * List view with one extra "more" row, added as a footer, or as a header when the tag is "addTop",
 * that shows either a prompt or a spinner. Clicking that row while it is idle and shown switches
 * it to refreshing and calls the OnRefreshListener. Callers call setFooterRefreshComplete when
 * their load ends, and assertFooterRefreshBegin marks a refresh started from code.
 * setFooterContent redraws the row from isShowFooter and footerRefreshState, collapsing it when it
 * is hidden and idle.
 */
package com.norroro.kxg.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norroro.kxg.R;

public class MoreItemList extends ListView implements View.OnClickListener {
	
	protected static final int REFRESH_NOW = 2;		
	protected static final int REFRESH_DONE = 3;
	
	protected Context _context;
	
	private View _footer;
	private ProgressBar _footerProgress;
	private TextView _footerText; 
	
	private boolean isShowFooter = true;
	private int footerRefreshState = REFRESH_DONE;
	
	private int FooterRefreshHeight = 0;
	
	private boolean isTop = false;
	
	protected OnRefreshListener _refreshListener = null;

	public MoreItemList(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		
		String tag = String.valueOf(getTag());
		if(tag != null && tag.equals("addTop")) isTop = true;	
		
		addFooter();
		setFooterContent();
		
		if(isTop == true) {
			setDividerHeight(0);
		} else {
			setDivider(getResources().getDrawable(R.color.general_divider_color));
			setDividerHeight(1);
		}
		
		setBackgroundColor(getResources().getColor(android.R.color.transparent));
		setCacheColorHint(getResources().getColor(android.R.color.transparent));
		
	}
	
	/**
	 * Measures a view that is not yet attached so its natural height is known: a positive layout
	 * height is used exactly, and otherwise the height is left unspecified.
	 */
	protected void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}	
	
	public boolean isEmpty() {
		boolean retval = false;
		// The wrapping adapter counts the extra row too, so a count of 1 means there are no data
		// rows.
		if(getAdapter().getCount() == 1) retval = true;
		return retval;
	}
	
	public void setOnRefreshListener(OnRefreshListener _refreshListener) {
		this._refreshListener = _refreshListener;
	}
	
	@Override
	public void onClick(View v) {
		if(footerRefreshState == REFRESH_DONE && isShowFooter) {
			footerRefreshState = REFRESH_NOW;
			
			setFooterContent();
			
			if(_refreshListener != null) _refreshListener.OnRefresh(false);
			
		}
	}
	
	/**
	 * Only stores the flag; the row changes on the next setFooterContent call, for example from
	 * setFooterRefreshComplete.
	 */
	public void setShowFooter(boolean show) { 
		this.isShowFooter = show;
	}
	
	public void assertFooterRefreshBegin() {
		if(footerRefreshState != REFRESH_NOW) {
			footerRefreshState = REFRESH_NOW;
			setFooterContent();
		}
	}
	
	public void setFooterRefreshComplete() {
		footerRefreshState = REFRESH_DONE;
		setFooterContent();
	}
	
	private void addFooter() {
		
		_footer = LayoutInflater.from(_context).inflate(R.layout.ctrl_list_footer, this, false);
		
		_footerProgress = (ProgressBar)_footer.findViewById(R.id.list_footer_progress);
		_footerText = (TextView)_footer.findViewById(R.id.list_footer_text);
		
		_footer.setOnClickListener(this);
		
		measureView(_footer);			

		// Kept as the padding offset that hides the row.
		FooterRefreshHeight = _footer.getMeasuredHeight();		

		
		if(isTop == true) addHeaderView(_footer);
		else addFooterView(_footer);
		
	}
	
	private void setFooterContent() {
		
		// A refresh in progress keeps the row visible even when the footer is switched off.
		if(isShowFooter == false && footerRefreshState != REFRESH_NOW) {
			// A top padding of minus the measured height hides the row; for example, a 48-pixel
			// row gets a top padding of -48.
			_footer.setPadding(0, -FooterRefreshHeight, 0, 0);
		} else {
			
			if(footerRefreshState == REFRESH_NOW) {
				_footerProgress.setVisibility(View.VISIBLE);
				_footerText.setText("正在刷新...");
			} else if(footerRefreshState == REFRESH_DONE) {
				_footerProgress.setVisibility(View.GONE);
				_footerText.setText("更  多");
			}
			
			_footer.setPadding(0, 0, 0, 0);
		}
		
		_footer.invalidate();
	}
	
	public interface OnRefreshListener {
		public void OnRefresh(boolean isUpSide);
	}
	
	
}
