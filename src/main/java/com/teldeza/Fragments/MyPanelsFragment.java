/*
 * Shows the saved panel names in a RecyclerView and lets the user open a panel, reorder or swipe
 * items, and select several for editing. Names come from DBManager. On first creation they are
 * loaded on a background thread and handed to PanelAdapter. After a restore they are read at once,
 * and the enter transition is held until the adapter calls onReady. The adapter calls back through
 * the HandleEventsListener methods for clicks, drags, selection counts and edit-mode changes,
 * while MainActivity calls the public methods from its action-bar menu. editMode hides the
 * floating button and blocks its new-panel popup.
 */
package com.teldeza.Fragments;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.teldeza.Activities.MainActivity;
import com.teldeza.Activities.PanelActivity;
import com.teldeza.DBManager;
import com.teldeza.Helper;
import com.teldeza.TeldeZaApp;
import com.teldeza.R;
import com.teldeza.Recycleview.BtmPaddingDecor;
import com.teldeza.Recycleview.PanelAdapter;
import com.teldeza.Recycleview.SwipeDragHandler;

import java.util.ArrayList;

public class MyPanelsFragment extends Fragment implements PanelAdapter.HandleEventsListener {
	RecyclerView recyclerView;
	RecyclerView.LayoutManager layoutManager;
	ItemTouchHelper touchHelper;

	/**
	 * Panel names passed to the adapter at creation; updatePanelList and updatePanelName change
	 * this same list object in place rather than replacing it.
	 */
	ArrayList<String> values;
	PanelAdapter panelAdapter;
	FloatingActionButton fab;
	View layout;
	LayoutInflater inflater;
	/**
	 * True while items are being selected. startEditMode sets it, both finish paths clear it, and
	 * the floating button checks it.
	 */
	boolean editMode = false;
	/**
	 * Guards onReady so the postponed enter transition is started at most once after each
	 * postpone.
	 */
	boolean isReady = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Helper.print("mypanels created");
		this.inflater = inflater;
		layout = inflater.inflate(R.layout.my_panels, container, false);

		values = new ArrayList<>();
		/*when restored, load the names directly and hold the enter transition until the list is ready*/
		if(savedInstanceState != null) {
			// Read synchronously, so the adapter below is created with the full list instead of
			// being filled later by the background thread.
			values = DBManager.getActiveInstance().getAllLayoutNames();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getActivity().postponeEnterTransition();
				isReady = false;
			}
		}

		recyclerView = (RecyclerView) layout.findViewById(R.id.recycle_view);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(container.getContext());
		recyclerView.setLayoutManager(layoutManager);
		panelAdapter = new PanelAdapter(values, this);
		recyclerView.setAdapter(panelAdapter);

		// Swipe and drag gestures go to the adapter through SwipeDragHandler; onStartDrag uses
		// this same touchHelper to begin a drag when the adapter asks.
		SwipeDragHandler handler = new SwipeDragHandler(panelAdapter);
		touchHelper = new ItemTouchHelper(handler);
		touchHelper.attachToRecyclerView(recyclerView);

		fab = (FloatingActionButton) layout.findViewById(R.id.fab1);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// In edit mode a click that still reaches the button, such as one forwarded by the
				// tutorial, opens nothing.
				if (!editMode) {
					((MainActivity)getActivity()).showNewPanelPopup();
				}
			}
		});

		/*for soft navigation, we need padding, the padding needs to be at least as large as the fab
		include two margins, one on the top and one on the bottom
		 */
		float new_padding = getResources().getDimension(R.dimen.fab_margin)*2 + getResources().getDimension(R.dimen.bottom_offset_dp);

		// Example: a 16 px fab margin and a 56 px bottom offset give 16*2 + 56 = 88 px of bottom
		// padding; the float is truncated to int.
		RecyclerView.ItemDecoration decor = new BtmPaddingDecor((int)new_padding);
		recyclerView.addItemDecoration(decor);
		/*first creation: load the panel names in the background*/
		if(savedInstanceState == null) {

			Thread thread = new Thread() {
				@Override
				public void run() {

					ArrayList<String> allLayouts = DBManager.getActiveInstance().getAllLayoutNames();
					panelAdapter.addAll(allLayouts, (LinearLayoutManager) recyclerView.getLayoutManager());
				}
			};
			thread.start();
		}

		return layout;
	}

	/**
	 * Entering edit mode runs the private startEditMode; leaving it tells MainActivity to finish
	 * edit mode and brings the button back.
	 */
	@Override
	public void onEditModeChanged(boolean inEditMode) {
		if(inEditMode) {
			startEditMode();
		} else {
			((MainActivity)getActivity()).finishEditMode();
			fab.show();
			editMode = false;
		}
	}

	/**
	 * Rename is offered only when exactly one item is selected. Share is offered for any count on
	 * NFC devices and otherwise only for one, so two selected without NFC hides both. The title
	 * shows the count.
	 */
	@Override
	public void onSelectedCountChanged(int count) {
		((MainActivity)getActivity()).showEditNameMenu(count==1);
		boolean hasNFC = Helper.hasNFC(getActivity().getPackageManager());
		((MainActivity)getActivity()).showShareMenu(hasNFC|| count ==1);
		getActivity().setTitle(Integer.toString(count));
	}

	/**
	 * Every open increments panel_open_counter, which onResume uses for the tutorial. While
	 * first_panel is true, or below Lollipop, the panel starts without animation; otherwise the
	 * tapped view is the shared element, with the panel name as its transition name. Both paths
	 * use request code 1 on the activity.
	 */
	@Override
	public void onItemClick(View view, String panelName) {
		/*open panelActivity and set this panel as the current panelName*/
		Intent intent = new Intent(getActivity(), PanelActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("panelName", panelName);
		intent.putExtras(bundle);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TeldeZaApp.getAppContext());
		SharedPreferences.Editor editor = preferences.edit();
		//** show tutorial, by counting how many times user have opened the panel
		int openCount = preferences.getInt("panel_open_counter", 0);
		editor.putInt("panel_open_counter", openCount+1);
		editor.apply();

		if (preferences.getBoolean("first_panel", true) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			getActivity().startActivityForResult(intent, 1);
		} else {
			/* not first time, then start animation*/
			ActivityOptionsCompat options = ActivityOptionsCompat
					.makeSceneTransitionAnimation(getActivity(), view, panelName);
			getActivity().startActivityForResult(intent, 1, options.toBundle());
		}

	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		touchHelper.startDrag(viewHolder);
	}

	@Override
	public void scrollToIndex(int index) {
		layoutManager.scrollToPosition(index);
	}

	/**
	 * Starts the transition postponed in onCreateView, only on Lollipop and later and only while
	 * isReady is still false.
	 */
	@Override
	public void onReady() {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && !isReady){
			getActivity().startPostponedEnterTransition();
			isReady = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TeldeZaApp.getAppContext());
		int numOpens = prefs.getInt("panel_open_counter", 0);
		// Only the exact value 3 triggers it, so the tutorial appears on every resume after the
		// third panel open and stops once a fourth open raises the counter to 4.
		if (numOpens == 3) {
			//display tutorial
			showTutorialNewPanel();
		}
	}

	/**
	 * The title starts at 1 and is later replaced by the count from onSelectedCountChanged. At
	 * this point the share menu is shown regardless of NFC.
	 */
	private void startEditMode() {
		getActivity().setTitle("1");
		Helper.hasNFC(getActivity().getPackageManager());
		((MainActivity)getActivity()).changeActionBar(R.menu.panel_menu);
		((MainActivity)getActivity()).showShareMenu(true);

		fab.hide();
		editMode=true;
	}


	public void startEditMode(ArrayList<String> layoutNames){
		panelAdapter.startEditMode(layoutNames);
	}

	public ArrayList<String> getSelectedPanels() {
		return panelAdapter.getSelected();
	}

	public boolean isOnlyOneSelected(){
		return (panelAdapter!=null && panelAdapter.getSelected().size()==1);
	}

	public void delete(){
		if(panelAdapter!=null)
			panelAdapter.removeSelected();
	}

	/**
	 * Returns an empty array when there is no adapter yet or nothing is selected, so callers never
	 * receive null.
	 */
	public String[] getSelectedPanelNames() {
		if (panelAdapter == null || panelAdapter.getSelected().isEmpty()) {
			return new String[0];
		} else {
			return panelAdapter.getSelected().toArray(new String[panelAdapter.getSelected().size()]);
		}
	}

	/**
	 * Unlike onEditModeChanged(false), this ends edit mode through the adapter and does not call
	 * MainActivity.
	 */
	public void finishEditMode() {
		panelAdapter.finishEditMode();
		editMode = false;
		fab.show();
	}

	public boolean getEditMode() {
		return editMode;
	}

	public void changePanelName() {
		if (panelAdapter != null && !panelAdapter.getSelected().isEmpty()) {
			String oldName = panelAdapter.getSelected().get(0);
			((MainActivity) getActivity()).showChooseNamePopup(oldName);
		}
	}

	/**
	 * oldName must be in the list; otherwise indexOf gives -1 and set throws
	 * IndexOutOfBoundsException. With duplicate names only the first match is renamed.
	 */
	public void updatePanelName(String oldName, String newName) {
		values.set(values.indexOf(oldName), newName);
	}

	/**
	 * Reloads on the calling thread, refills values in place, then redraws every row with
	 * notifyDataSetChanged.
	 */
	public void updatePanelList(){
		Helper.print("start updating panels");
		ArrayList<String> allLayouts = DBManager.getActiveInstance().getAllLayoutNames();

		values.clear();
		values.addAll(allLayouts);
		panelAdapter.notifyDataSetChanged();
		Helper.print("finish updating panels");
	}

	/**
	 * Highlights the floating button. Tapping outside does not dismiss it, tapping the button
	 * forwards a click to fab, and tapping the outer circle closes it through onTargetCancel.
	 */
	private void showTutorialNewPanel() {
		TapTarget tapTarget = TapTarget.forView(fab, getString(R.string.create_panel_title), getString(R.string.create_panel_content))
				.transparentTarget(true) // specify whether the target is transparent (displays the content underneath)
				.drawShadow(true)   // whether to draw a drop shadow or not
				.cancelable(false);
		TapTargetView.showFor(getActivity(), tapTarget, new TapTargetView.Listener() {
			@Override
			public void onTargetClick(TapTargetView view) {
				super.onTargetClick(view);
				fab.callOnClick();
			}

			@Override
			public void onOuterCircleClick(TapTargetView view) {
				super.onOuterCircleClick(view);
				super.onTargetCancel(view);
			}
		});
	}


}
