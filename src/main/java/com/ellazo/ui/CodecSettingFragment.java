/*
 * Lets the user enable, disable and reorder audio and video codecs in two drag lists. onCreateView
 * loads each list from a saved string set, falling back to resource arrays when nothing is saved.
 * It then hides locked entries when the store's codec flag is set and sorts both lists;
 * onViewCreated wraps them in CodecAdapters. A checkbox toggle writes that list's ranks and
 * enabled flags straight to SettingsStore, and persistPriorities writes both lists and applies
 * them to the engine. The edit menu item switches both adapters into reorder mode, and a drag can
 * start only over a visible move handle.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import app.adapter.CodecAdapter;
import app.util2.ParsedItem;
import com.openvox.voxcon.R;
import com.ellazo.view.DragListView;
import settings.SettingsStore;
import app.contact2.PortSipEngine;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CodecSettingFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener, DragListView.DragModeJudge {
    
	Context context = null;
	
	/**
	 * Filled in onCreateView and passed to the adapters in setupCodecLists, so they must be loaded
	 * before onViewCreated runs. The save methods serialize these lists.
	 */
	List<ParsedItem> audioCodecs = null;
	List<ParsedItem> videoCodecs = null;
	
	/**
	 * Both are true and nothing in this class changes them, so both adapters are made editable.
	 */
	boolean audioCheckable = true;
	boolean videoCheckable = true;
	
	/**
	 * editMode flips with the edit menu item. editMenuVisible decides whether that item is shown,
	 * and it stays true here.
	 */
	boolean editMode = false;
	boolean editMenuVisible = true;

	CodecAdapter audioAdapter;
	CodecAdapter videoAdapter;
	
	/**
	 * Read from SettingsStore on each onCreateView. When true, locked codecs are hidden.
	 */
	boolean codecFlag = false;

	/**
	 * Removes this fragment, and also drops it from the shared map when clearFragmentOnBack is
	 * set, then shows the fragment stored under previousKey in backContainerId. It returns false
	 * when there is no previous key, no fragment under that key, or no container; in that case the
	 * caller handles the back press. It returns true once the previous fragment is shown.
	 */
	@Override
	public boolean onBackPressed(FragmentManager fm, Map<Integer, Fragment> fragments, Bundle args) {
		
		if(clearFragmentOnBack) {
			fragments.remove(fragmentKey);
		}
		
		fm.beginTransaction().remove(this).commit();
		BaseFragment target=(BaseFragment) fragments.get(previousKey);

		if ( previousKey==-1 || target==null || backContainerId.intValue()==-1) {
			//Here we remove the current fragment and return to previous.
			return false;
		}

		showFragment(getActivity(), fm, fragments, backContainerId, target);
		return true;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps items already in the menu, from the host or an earlier call, from
		// appearing twice.
		menu.clear();
		inflater.inflate(R.menu.menu_codec, menu);

		MenuItem menuItem = menu.findItem(R.id.menu_codec_edit);
		if(menuItem!=null) {
			menuItem.setVisible(editMenuVisible);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		context = getActivity();
		View view = inflater.inflate(R.layout.activity_main_setting_fragment_codec, null);

		// These fixed keys are the same ones the save methods write to. A null or empty set means
		// nothing has been saved yet, so the resource defaults are used.
		Set<String> savedAudioCodecs = SettingsStore.getStringSet(getActivity(), "jfhgjghj");
		Set<String> savedVideoCodecs = SettingsStore.getStringSet(getActivity(), "gfhdfh");

		if(savedAudioCodecs!=null && savedAudioCodecs.size()>0) {
			audioCodecs = ParsedItem.parseSet(savedAudioCodecs);
		} else {
			audioCodecs = ParsedItem.parseArray(getResources().getStringArray(R.array.audio_codecs));
		}
		if(savedVideoCodecs!=null && savedVideoCodecs.size()>0) {
			videoCodecs = ParsedItem.parseSet(savedVideoCodecs);
		} else {
			videoCodecs = ParsedItem.parseArray(getResources().getStringArray(R.array.video_codecs));
		}

		// Only locked items are touched. When the flag is false they are explicitly unhidden, so a
		// hidden state held in a saved item does not carry over.
		codecFlag = SettingsStore.getCodecFlag();
		for (ParsedItem item : audioCodecs) {
			if (item.isLocked())
			    item.setHidden(codecFlag);
		}
		for (ParsedItem item : videoCodecs) {
			if (item.isLocked())
				item.setHidden(codecFlag);
		}

		// A null comparator sorts by ParsedItem's natural ordering, and that ordering sets the
		// display order. The sets written by the save methods are HashSets and keep no order of
		// their own.
		Collections.sort(audioCodecs, null);
		Collections.sort(videoCodecs, null);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

        // Applies whatever the store holds when the view goes away. Ranks and enabled flags reach
        // the store only through a checkbox toggle or persistPriorities.
        SettingsStore.applySettings(getActivity(), PortSipEngine.getInstance());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_codec_edit:
			// Flipping editMode swaps the item title between finish and edit and switches both
			// adapters. notifyDataSetChanged redraws the rows so the new mode shows.
			editMode = !editMode;
			String title = getString(editMode ? R.string.string_finish : R.string.string_edit);
			item.setTitle(title);
			audioAdapter.setReorderMode(editMode);
			videoAdapter.setReorderMode(editMode);
			
			audioAdapter.notifyDataSetChanged();
			videoAdapter.notifyDataSetChanged();
			break;
		case android.R.id.home:
			activity.finish(); 
			break;
		}
		return true;
	}
	
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The lists are built before the toolbar. setSupportActionBar makes this toolbar hold the
		// codec menu.
		setupCodecLists(view);
		setupToolbar(view, getString(R.string.title_codec), true);
		
		Toolbar toolBar = view.findViewById(R.id.toolBar);
		activity.setSupportActionBar(toolBar);
	}
	
	private void setupCodecLists(View v) {

		DragListView audioList = v.findViewById(R.id.activity_main_fragment_setting_codec_audio);
		
		CompoundButton.OnCheckedChangeListener checklistener = new AudioCheckListener();
		audioAdapter = new CodecAdapter(getActivity(), audioCodecs, checklistener);
		audioList.setAdapter(audioAdapter);
		// Through isOverMoveHandle, the fragment decides on each touch whether a row may be dragged.
		audioList.setDragModeJudgeMent(this);
		audioAdapter.setEditable(audioCheckable);
		
		DragListView videoList = v.findViewById(R.id.activity_main_fragment_setting_codec_video);
		
		checklistener = new VideoCheckListener();
		videoAdapter = new CodecAdapter(getActivity(), videoCodecs, checklistener);
		videoAdapter.setEditable(videoCheckable);
		videoList.setAdapter(videoAdapter);
		videoList.setDragModeJudgeMent(this);
	}
	
	/**
	 * Compares against the view's bounds on screen, so x and y must also be screen coordinates.
	 * Rect.contains counts left and top as inside and right and bottom as outside. For example, a
	 * view at (100, 200) sized 50x40 contains (149, 239) but not (150, 220).
	 */
	private boolean isPointInside(View view, int x, int y) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int myX = location[0];
		int myY = location[1];
		int width = view.getWidth();
		int height = view.getHeight();
		Rect r = new Rect(myX, myY, myX+width, myY+height);
		return r.contains(x, y);
	}
	
	@Override
	public synchronized boolean isOverMoveHandle(View itemView,int itemPosition, int touchX, int touchY) {
		if (itemView == null || itemPosition == AdapterView.INVALID_POSITION)
			return false;
		
		ImageView iv = itemView.findViewById(R.id.activity_main_fragment_setting_codec_itemmover);
		if(iv.getVisibility()!=View.VISIBLE) {
			return false;
		}
		
		return isPointInside(iv, touchX, touchY);
	}


	public void onClick(View view) {
		switch(view.getId()) {
		
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}

    
    /**
     * Writes the audio list first, then the video list, each under its own key.
     */
    private void saveCodecs() {
        saveAudioCodecs();
        saveVideoCodecs();
    }
    
    /**
     * Each row's adapter position becomes its rank, so the third row gets rank 2. Every item in
     * audioCodecs is then turned into its string form, and that set replaces the stored one. Items
     * with equal strings collapse into a single entry.
     */
    private void saveAudioCodecs() {
        // Store each codec's position in the list as its rank.
        if(audioAdapter!=null) {
            int count = audioAdapter.getCount();
            for(int i = 0; i < count; ++i) {
                ParsedItem item = audioAdapter.getItem(i);
                item.setRank(i);
            }
        }
        
        Set<String> audioset = new HashSet<String>();
        if(audioCodecs!=null && audioCodecs.size()>=0){
            for (ParsedItem item:audioCodecs){
                audioset.add(item.toString());
            }
        }
        SettingsStore.putStringSet(getActivity(), "jfhgjghj", audioset);
    }
    
    /**
     * Works like the audio save: ranks come from adapter positions, then the string set is stored
     * under the video key.
     */
    private void saveVideoCodecs() {
        //Save video codec
        Set<String> videoset = new HashSet<String>();
        
        // Store each codec's position in the list as its rank.
        if(videoAdapter!=null) {
            int count = videoAdapter.getCount();
            for(int i = 0; i < count; ++i) {
                ParsedItem item = videoAdapter.getItem(i);
                item.setRank(i);
            }
        }
        
        if(videoCodecs!=null && videoCodecs.size()>=0){
            for (ParsedItem item:videoCodecs){
                videoset.add(item.toString());
            }
        }
        SettingsStore.putStringSet(getActivity(), "gfhdfh", videoset);
    }

	/**
	 * The checkbox tag must hold the row position as an Integer. The toggled item's enabled flag,
	 * together with every audio rank, is saved at once.
	 */
	class AudioCheckListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int position = (Integer)buttonView.getTag();
			if(audioAdapter!=null){
				ParsedItem item = audioAdapter.getItem(position);
				
				item.setEnabled(isChecked);
				saveAudioCodecs();
			}
		}
	}

	/**
	 * Video counterpart of the audio listener; it saves only the video key.
	 */
	class VideoCheckListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int position = (Integer)buttonView.getTag();
			if(videoAdapter!=null){
				ParsedItem item = videoAdapter.getItem(position);

				item.setEnabled(isChecked);
				saveVideoCodecs();
			}
		}
	}

    @Override
    public void persistPriorities() {
        saveCodecs();
        SettingsStore.applySettings(getActivity(), PortSipEngine.getInstance());
    }
}
