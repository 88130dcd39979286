/*
 * Holds a fixed catalogue of 36 gift entries, each pairing an ID with a drawable and an advanced
 * flag, entries 25 to 35 being advanced. The catalogue is built once into a shared static array on
 * the first call to any accessor or the adapter constructor. The lookup methods hand out entries
 * from that array, and the adapter shows a caller-filled list of entries as image cells tagged
 * with their IDs.
 */
package com.norroro.kxg.ds;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norroro.kxg.R;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;

public class Gift {

	/**
	 * EntityID equals the entry's slot in the catalogue array, so an ID read from a cell tag can
	 * be passed to getGiftEntityByIndex.
	 */
	public static class GiftEntity{
		public int EntityID;
		public int ResourceID;
		public boolean isAdvanced;
		public GiftEntity(int id,int resid,boolean advance){
			this.EntityID=id;
			this.ResourceID=resid;
			this.isAdvanced=advance;
		}
	}
	public static class GiftEntityAdapter extends BaseAdapter{
		public ArrayList<GiftEntity> _data;
		/**
		 * The catalogue is built here, but _data starts empty and the caller fills it with the
		 * entries to show.
		 */
		public GiftEntityAdapter(){
			Gift.assertGiftEntity();
			_data=new ArrayList<GiftEntity>();
		}
		@Override
		public int getCount() {
			return _data.size();
		}

		@Override
		public Object getItem(int position) {
			return _data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New cells get the list-item background once; recycled cells keep it and only their
			// image and tag, the boxed EntityID, are replaced.
			if (convertView==null){
				convertView=new ImageView(_Runtime.getAppContext());
				((ImageView) convertView).setBackgroundResource(R.drawable.listitem_bg);
			}
			((ImageView) convertView).setImageDrawable(_Runtime.getAppContext().getResources().getDrawable(_data.get(position).ResourceID));
			((ImageView) convertView).setTag(_data.get(position).EntityID);
			return convertView;
		}
		
	}
	
	/**
	 * assertGiftEntity fills exactly this many slots, indices 0 to 35.
	 */
	private static final int EntityNumber=36;
	private static GiftEntity[] Entities=null;
	
	
	/**
	 * 返回礼物实体类
	 */
	public static GiftEntity getGiftEntityByIndex(int index){
		assertGiftEntity();
		// Indices of 36 or more fall back to the general gift in slot 0; for example, index 40
		// returns Entities[0].
		return index<EntityNumber?Entities[index]:Entities[0];
	}
	/**
	 * 返回生日贺星实体类（取礼包对应项）
	 */
	public static GiftEntity getBirthdayEntity(){
		assertGiftEntity();
		// The birthday entity shares slot 2 with a regular gift, so changing that slot changes
		// both.
		return Entities[2];
	}
	/**
	 * 返回所有礼物实体类
	 */
	public static GiftEntity[] getEntities(){
		assertGiftEntity();
		// Returns the shared array itself, so writes into it change what every accessor returns.
		return Entities;
	}
	
	/**
	 * 判断是否需要初始化实体类并初始化
	 */
	static private void assertGiftEntity(){
		// The null check makes this a one-time build; later calls reuse the same array.
		if(Entities==null){
			Entities=new GiftEntity[EntityNumber];
			Entities[0]=new GiftEntity(0,R.drawable.gift_general,false);
			Entities[1]=new GiftEntity(1,R.drawable.gift_bolanggu,false);
			Entities[2]=new GiftEntity(2,R.drawable.gift_dangao,false);
			Entities[3]=new GiftEntity(3,R.drawable.gift_qiqiu,false);
			Entities[4]=new GiftEntity(4,R.drawable.gift_cunqian,false);
			Entities[5]=new GiftEntity(5,R.drawable.gift_hanbao,false);
			Entities[6]=new GiftEntity(6,R.drawable.gift_pingguo,false);
			Entities[7]=new GiftEntity(7,R.drawable.gift_xiangjiao,false);
			Entities[8]=new GiftEntity(8,R.drawable.gift_xigua,false);
			Entities[9]=new GiftEntity(9,R.drawable.gift_xiong,false);
			Entities[10]=new GiftEntity(10,R.drawable.gift_bingjiling,false);
			Entities[11]=new GiftEntity(11,R.drawable.gift_shuiqiang,false);
			Entities[12]=new GiftEntity(12,R.drawable.gift_qiu,false);
			Entities[13]=new GiftEntity(13,R.drawable.gift_shu,false);
			Entities[14]=new GiftEntity(14,R.drawable.gift_fudao,false);
			Entities[15]=new GiftEntity(15,R.drawable.gift_caibi,false);
			Entities[16]=new GiftEntity(16,R.drawable.gift_zongzi,false);
			Entities[17]=new GiftEntity(17,R.drawable.gift_zhentou,false);
			Entities[18]=new GiftEntity(18,R.drawable.gift_tongche,false);
			Entities[19]=new GiftEntity(19,R.drawable.gift_wanjuche,false);
			Entities[20]=new GiftEntity(20,R.drawable.gift_fengzheng,false);
			Entities[21]=new GiftEntity(21,R.drawable.gift_mihua,false);
			Entities[22]=new GiftEntity(22,R.drawable.gift_mofang,false);
			Entities[23]=new GiftEntity(23,R.drawable.gift_feiji,false);
			Entities[24]=new GiftEntity(24,R.drawable.gift_youxiji,false);
			Entities[25]=new GiftEntity(25,R.drawable.gift_dadangao,true);
			Entities[26]=new GiftEntity(26,R.drawable.gift_zuanshi,true);
			Entities[27]=new GiftEntity(27,R.drawable.gift_huangjin,true);
			Entities[28]=new GiftEntity(28,R.drawable.gift_fangzi,true);
			Entities[29]=new GiftEntity(29,R.drawable.gift_qiche,true);
			Entities[30]=new GiftEntity(30,R.drawable.gift_gangqin,true);
			Entities[31]=new GiftEntity(31,R.drawable.gift_shouji,true);
			Entities[32]=new GiftEntity(32,R.drawable.gift_tiqin,true);
			Entities[33]=new GiftEntity(33,R.drawable.gift_xiangji,true);
			Entities[34]=new GiftEntity(34,R.drawable.gift_wawa,true);
			Entities[35]=new GiftEntity(35,R.drawable.gift_boshi,true);
			
		}
	}
}
