/*
 * Lists the radio sleep items and offers a context menu to edit, delete, copy or mark an item as
 * favorite. The activity owns the views and routes menu choices, while the inner
 * RadioEditorController calls DataProvider and rebuilds the list adapter. Adding, copying,
 * deleting and returning from RadioEditorActivity reload the whole list; setting a favorite only
 * redraws it. The favorite is stored as an item ID in PREF_FAV_SLEEP_ITEM_ID, with -1 meaning
 * none.
 */
package com.selnovel.nightradiobuzzer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selnovel.nightradiobuzzer.adapters.RadioItemsAdapter;
import com.selnovel.nightradiobuzzer.datamodel.RadioSleepItem;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.utils.DataProvider;

import java.util.List;

public class RadioActivity extends NRActivity {
	//gui
	private ViewGroup mContentView = null;
	private Context mContext = null;
	private ListView mDataView = null;

	 private RadioEditorController mController = null;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	/**
	 * The controller must exist before fillData and before any menu callback, since all of them go
	 * through it.
	 */
	private void init()
	{
		mContext = this;		
		mContentView = (ViewGroup)View.inflate(mContext, R.layout.radioeditoractivity, null);
		setContentView(mContentView);
		mDataView = (ListView)mContentView.findViewById(R.id.lvData);		
		 mController = new RadioEditorController(mContext,mDataView);
		 mController.fillData();
		 
		 registerForContextMenu(mDataView);
	}
	
	/**
	 * Opens the editor without an "Id" extra and uses request code 0, the same code as editing.
	 */
	public void btnAddNewItem_click(View sender)
	{
		try
		{
			Intent intent = new Intent(mContext,RadioEditorActivity.class);
			startActivityForResult(intent,0);
		}
		catch (Exception e)
		{
			showError(e);
		}
	}
	
	/**
	 * Reloads for any result code, so returning from a cancelled edit also reloads the list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		mController.fillData();
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {	
		super.onCreateContextMenu(menu, v, menuInfo);
		try
		{
			setMenuHeader(menu,menuInfo);
			   MenuInflater inflater = getMenuInflater();
			    inflater.inflate(R.menu.contextmenu_radios, menu);
		}
		catch (Exception e)
		{
			showError(e);
		}
	}
	
	/**
	 * Uses the Label of the long-pressed row as the menu title.
	 */
	private void setMenuHeader(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo){
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		RadioSleepItem clickedItem= (RadioSleepItem)mDataView.getItemAtPosition(info.position);	    
	    menu.setHeaderTitle(clickedItem.Label);		
	}
		@Override
		public boolean onContextItemSelected(MenuItem item) {		
			try
			{				
				// rsi stays null when no menu info is attached. The method returns true for every
				// selection, including IDs not listed here.
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				int menuItemIndex = item.getItemId();
				RadioSleepItem rsi = null;
					if(info!=null)
						 rsi = (RadioSleepItem)mDataView.getItemAtPosition(info.position);
				if(menuItemIndex==R.id.muEdit)
					mController.handleEdit(rsi);
				else if (menuItemIndex==R.id.muDelete)
					mController.handleDelete(rsi);
				else if (menuItemIndex == R.id.muCopy)
					mController.onCopy(rsi);
				else if (menuItemIndex == R.id.muSetFavorite)
					mController.onSetAsFavorite(rsi);	
				//add there else if for extra context items
			}
			catch (Exception e)
			{
				showError(e);
			}
			return true;
		}	 

	/**
	 * mAdapter is replaced on each fillData, so onSetAsFavorite updates whichever adapter is
	 * current.
	 */
	private final class RadioEditorController {
		private DataProvider mDataProvider = null;
		private Context mContext = null;
		private ListView mListView;
		private RadioItemsAdapter mAdapter;
		
		public RadioEditorController(Context context,ListView lv)
		{
			mContext = context;
			mListView = lv;
			mDataProvider = ((NBApplication)context.getApplicationContext()).getDataProvider();			
		}
		
		//menu inflating and item clicks are handled by RadioActivity
	
		public void onCopy(RadioSleepItem rsi)
		{
			// Copies four fields but not ID, and adds the copy through addNewRadioSleepItem.
			RadioSleepItem copy = new RadioSleepItem();
			copy.Label = rsi.Label;
			copy.Minutes = rsi.Minutes;
			copy.Stream = rsi.Stream;
			copy.StreamPlayer = rsi.StreamPlayer;
			mDataProvider.addNewRadioSleepItem(copy);
			fillData();
		}	
		
		public void fillData()
		{			 
			List<RadioSleepItem> data = mDataProvider.getRadioSleepItems();
			// Defaults to -1 when no favorite is stored; the adapter receives this ID to mark the
			// favorite row.
			long favId = getApp().getPropertyProvider().getLong(R.string.PREF_FAV_SLEEP_ITEM_ID, -1L);
			mAdapter = new RadioItemsAdapter(mContext, data, favId);
			mListView.setAdapter(mAdapter);
		}
		public void handleEdit(RadioSleepItem rsi)
		{
			Intent i = new Intent(mContext, RadioEditorActivity.class);
			// The editor receives the item's ID under the key "Id".
			i.putExtra("Id", rsi.ID);
			startActivityForResult(i, 0);
		}
		
		public void handleDelete(RadioSleepItem rsi)
		{
			// Deleting the favorite first resets the preference to -1, so the stored ID never
			// points to a removed item.
			long favId = getApp().getPropertyProvider().getLong(R.string.PREF_FAV_SLEEP_ITEM_ID, -1L);
			if(favId == rsi.ID)
				getApp().getPropertyProvider().setProperty(R.string.PREF_FAV_SLEEP_ITEM_ID, -1L);
			mDataProvider.deleteRadioSleepItem(rsi.ID);				
			fillData();
		}
		
		public void onSetAsFavorite(RadioSleepItem rsi){
			// Only one ID is stored, so the new favorite replaces the old one. The current adapter
			// is updated in place instead of reloading the list.
			getApp().getPropertyProvider().setProperty(R.string.PREF_FAV_SLEEP_ITEM_ID, rsi.ID);
			if(mAdapter!=null)
			{
				mAdapter.setFavId(rsi.ID);
				mAdapter.notifyDataSetChanged();
			}
			
		}		
	}
}
