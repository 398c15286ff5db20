/*
 * Binds a list of Equip records to rows of the equipment_item layout, reusing row views through a
 * ViewHolder kept as each row's tag. The status given at construction decides which widgets are
 * hidden and which EquipManager icon table supplies the image. Taps on a row or on its rename
 * button go to one EquipItemClickListener. The listener reads back the tags set in getView to
 * recover the row position or the edited name.
 */
package com.tormetec.smartHome.WeighScale;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormetec.smartHome.R;

import java.util.List;

public class EquipItemAdapter  extends BaseAdapter
{
	public class ViewHolder 
	{
		public CheckBox	equipSelect;
		public int position;
		public EditText equipNameEV;
		public ImageView equipNameUpdateButton;
		public ImageView equipImage;
		public TextView equipTypeTV;
	}

	private List<Equip> mContentList;              
	private LayoutInflater mInflater;
	private EquipItemClickListener mListener;
	/**
	 * Set only in the constructor, so every row of one adapter shares it: 0 hides the rename
	 * button and uses the no-image icons, any other value hides the checkbox and uses the normal
	 * icons.
	 */
	private int mStatus;
	
	private static final String TAG = "EquipItemAdapter";
	
	public EquipItemAdapter(Context context, List<Equip> contentList , int status, EquipItemClickListener mListener){ 
		mContentList = contentList;  
		this.mInflater = LayoutInflater.from(context);
		this.mListener = mListener;
		this.mStatus = status;
	}

	@Override
	public int getCount() {
		Log.i(TAG,"getCount");
		return mContentList.size();
	}

	@Override
	public Object getItem(int position) {
		Log.i(TAG,"getItem");
		return mContentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		Log.i(TAG,"getItemId");
		// The position serves as the id, so an id follows the slot and not the Equip record.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Log.i(TAG,"getView");
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.equipment_item, null);
			holder = new ViewHolder();
			
			holder.equipSelect = (CheckBox)convertView.findViewById(R.id.select_equip);
			holder.equipNameEV = (EditText)convertView.findViewById(R.id.equip_name_et);
			holder.equipImage = (ImageView)convertView.findViewById(R.id.equip_image);
			holder.equipTypeTV = (TextView)convertView.findViewById(R.id.equip_type_et);
			holder.equipNameUpdateButton = (ImageView)convertView.findViewById(R.id.edit_name_btn);
			// Storing the holder as the tag lets recycled rows skip the findViewById calls, and
			// lets the click listener read the row position back from the row view.
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}

		Equip mEquip = mContentList.get(position);
		holder.equipNameEV.setText(mEquip._name);
		// The listener reads this Integer when the rename button is tapped, to know which row's
		// name was edited.
		holder.equipNameEV.setTag(position);
		holder.equipTypeTV.setText(mEquip._typeName);
		holder.equipNameUpdateButton.setOnClickListener(this.mListener);
		// The button's tag is the EditText, so the listener reaches both the current text and,
		// through the EditText's own tag, the row position.
		holder.equipNameUpdateButton.setTag( holder.equipNameEV);
		
		// Reassigned on every bind because a recycled row view may now show a different position.
		holder.position = position;
		convertView.setOnClickListener(this.mListener);
		// Each branch only ever sets GONE; this is enough because an adapter's status never
		// changes.
		if (mStatus == 0){
			holder.equipNameUpdateButton.setVisibility(View.GONE);
			// _equipType must be a key of this table (ET_WEIGH or ET_WEIGH_AT), since a missing
			// key yields null, which cannot be unboxed to the int resource id.
			holder.equipImage.setImageResource(EquipManager.BluenameGetNoImage.get(mEquip._equipType));
		}
		else{
			holder.equipSelect.setVisibility(View.GONE);
			holder.equipImage.setImageResource(EquipManager.BluenameGetImage.get(mEquip._equipType));
		}
		
		return convertView;
	}

	@SuppressLint("DefaultLocale")
	public static abstract class EquipItemClickListener implements android.view.View.OnClickListener 
	{
		@Override
		public void onClick(View v) 
		{
			if (v.getId() == R.id.edit_name_btn)
			{
				// Two tag steps: the button's tag is the EditText, and the EditText's tag is the
				// Integer position; the name is whatever text the field holds at tap time.
				equipUpdateNameOnClick((Integer)((View)v.getTag()).getTag(), ((EditText)v.getTag()).getText().toString());
			}
			else
			{
				// Any other clicked view is a row, whose tag is the ViewHolder; the null check
				// skips a view without one.
				ViewHolder holder = (ViewHolder)v.getTag();
				if(holder != null)
				{
					equipOnClick(holder.position);
				}
			}
		}
		
		public abstract void equipOnClick(int position);
		public abstract void equipUpdateNameOnClick(int position, String name);
		public abstract void equipDeleteOnClick(int position, View deleteView);
	}
}
