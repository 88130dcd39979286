/*
 * Shows every gift entity from Gift.getEntities in a four-column grid. A tap returns the tapped
 * entity's EntityID to the caller in the "giftid" extra and closes the screen.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ds.Gift;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util._Runtime;

public class act_10_new_gift_choose extends act_00_base
{
	public final static void GoThere(Activity from)
	{
		Intent i=new Intent(_Runtime.getAppContext(),act_10_new_gift_choose.class);
		
		// Request code RESULT_CONTENT is the one act_10_new_gift checks before reading "giftid".
		from.startActivityForResult(i,RESULT_CONTENT);
	}
	    
    protected GridView _grid;
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.act_10_new_gift_choose);	
				
		_navigator=(NavigationBar)findViewById(R.id.act_10_navigator_4);
		_navigator.setTitleText("选择礼物");
		setBackButtonOnNavigator();
		
		_grid=(GridView)findViewById(R.id.act_10_gift_grid);
		_grid.setNumColumns(4);
		// Spacing is 8 density units truncated to whole pixels, e.g. density 1.5 gives 12 and 1.33
		// gives 10.
		_grid.setHorizontalSpacing((int)(MiscHelper.CurrentDensity*8));
		_grid.setVerticalSpacing((int)(MiscHelper.CurrentDensity*8));
		
		Gift.GiftEntityAdapter adapter=new Gift.GiftEntityAdapter();
		// Entries are copied one by one into the adapter's own list, in the order getEntities
		// returns them.
		for(Gift.GiftEntity g:Gift.getEntities())
			adapter._data.add(g);
		_grid.setAdapter(adapter);
	
		_grid.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent,View v,int position,long id)
					{
						Gift.GiftEntity gift=(Gift.GiftEntity)parent.getItemAtPosition(position);
						// A null item is ignored and the screen stays open.
						if(gift!=null)
						{
							setResultAndReturnBack(new Intent().putExtra("giftid",gift.EntityID));
						}
					}
				});
	}
}
