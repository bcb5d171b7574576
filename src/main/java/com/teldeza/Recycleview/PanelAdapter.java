/*
 * Shows a list of panel names in a RecyclerView and reports taps, drags and selection changes
 * through HandleEventsListener. A long press enters edit mode, where taps toggle selection. A row
 * can be dragged by its handle or swiped to delete. Swiped and batch-removed panels leave the list
 * at once, but DBManager deletes them only when their undo snackbar is dismissed without undo.
 * Names serve as row ids, so lookups, removals and the selection all work by value.
 */
package com.teldeza.Recycleview;

import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.v4.util.Pair;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldeza.DBManager;
import com.teldeza.Helper;
import com.teldeza.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;

/**
 * View Adapter used for the recycler view
 */
public class PanelAdapter extends RecyclerView.Adapter<PanelAdapter.ViewHolder>
        implements SwipeDragHandler.ItemTouchHandle {
    /**
     * The caller's list, changed in place by moves, deletes, undo and add. Names are found with
     * contains, indexOf and remove, so each name is expected to appear once.
     */
    private ArrayList<String> dataSet;
    /**
     * Names selected in edit mode. It is reassigned rather than cleared, so a list given to
     * startEditMode is the one later toggles change.
     */
    private ArrayList<String> selected;
    private HandleEventsListener eventsListener;
    private boolean editMode;
    private RecyclerView recyclerView;
    private int lastPosition = -1;
    /**
     * True while addAll is posting rows; BtmPaddingDecor reads it through isAddingStarted.
     */
    private boolean addingStarted = false;

    /**
     * The undo bar for swipe deletions. It is null when no bar owns pending deletions, so the next
     * swipe builds a new one.
     */
    private Snackbar snackbar = null;
    /**
     * Swipe deletions not yet written to DBManager, as (position, name) pairs. Undo pops the
     * newest one.
     */
    private Stack<Pair<Integer, String>> removed;

    public PanelAdapter(ArrayList<String> list, HandleEventsListener eventsListener) {
        removed = new Stack<>();
        selected = new ArrayList<>();
        editMode = false;
        this.dataSet = list;
        this.eventsListener = eventsListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.panel_view, parent, false);
        // Kept for showUndoSnackBar and removeSelected, which need its resources and anchor the
        // snackbar on it, so they depend on a holder having been created.
        recyclerView = (RecyclerView) parent;
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Handlers below read holder.id instead of the captured position, which goes stale after
        // moves and deletions.
        holder.id = dataSet.get(position);
        holder.name.setText(holder.id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.itemView.setTransitionName(holder.id);
        }
        // A recycled holder may carry another row's highlight, so the background is set at once to
        // match this name's selection state.
        selectInit(holder.itemView, selected.contains(holder.id));
        holder.handle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                final int action = MotionEventCompat.getActionMasked(ev);
                if (action == MotionEvent.ACTION_DOWN) {
                    eventsListener.onStartDrag(holder);
                }
                // Returning false leaves the event unconsumed; the drag is started through the
                // listener on ACTION_DOWN.
                return false;
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Ignores presses while the row is being dragged, or when its name has already
                // left dataSet while the row is still shown.
                if (holder.inDrag || !dataSet.contains(holder.id)) {
                    return true;
                }
                if (!editMode) {
                    editMode = true;
                    eventsListener.onEditModeChanged(true);
                }
                onItemClicked(holder);
                return true;
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.inDrag || !dataSet.contains(holder.id)) {
                    return;
                }
                if (editMode) {
                    onItemClicked(holder);
                } else {
                    eventsListener.onItemClick(holder.itemView, holder.id);
                }
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Called for every holder attached, not once per list.
        eventsListener.onReady();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Moves the item by swapping it with each neighbour in turn. Moving from 1 to 3 in
        // [a,b,c,d] swaps 1,2 and then 2,3, giving [a,c,d,b].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++)
                Collections.swap(dataSet, i, i + 1);
        } else
            for (int i = fromPosition; i > toPosition; i--)
                Collections.swap(dataSet, i, i - 1);
        notifyItemMoved(fromPosition, toPosition);
        // Scrolls to the top whenever the first row takes part in the move.
        if (fromPosition == 0 || toPosition == 0)
            eventsListener.scrollToIndex(0);
    }

    @Override
    public void onDelete(int pos) {
        // The position is recorded before removal so that undo can put the name back at the same
        // index.
        removed.push(new Pair<>(pos, dataSet.get(pos)));
        dataSet.remove(removed.peek().second);
        safeDelete(removed.peek().first);
        // Only the list changes here. The database delete waits for the snackbar to be dismissed.
        showUndoSnackBar(removed.peek().second);
    }

    @Override
    public boolean enableTouch() {
        // Touch is off in edit mode, where taps and long presses select rows instead.
        return !editMode;
    }

    public boolean isAddingStarted() {
        return addingStarted;
    }

    private void add(String item) {
        // A refresh while the list was still loading has listed it already.
        if (dataSet.contains(item))
            return;
        dataSet.add(item);
        int newSize = dataSet.size();
        notifyItemInserted(newSize - 1);
        // Also rebinds from the new row on, so rows whose last-row state changed are laid out
        // again.
        notifyItemRangeChanged(newSize - 1, newSize);
    }

    private void add(ArrayList<String> items) {
        // Removes from the given list the names already present. For items [x,y] with y already
        // listed, only x is appended, as one inserted row at newSize-1.
        items.removeAll(dataSet);
        if (items.isEmpty())
            return;
        dataSet.addAll(items);
        int newSize = dataSet.size();
        notifyItemRangeInserted(newSize - items.size(), items.size());
        notifyItemRangeChanged(newSize - items.size(), newSize);
    }

    /**
     * Adds entire panel data to the recyclerview in a smooth animation.
     * @param panels the data
     * @param linearLayoutManager the layout manager in the recycleview, used to track progress of view.
     */
    public void addAll(final ArrayList<String> panels, LinearLayoutManager linearLayoutManager) {
        // Sleeps between posts, so it must run off the main thread. Each add is posted to the main
        // looper and lands about 100 ms after the one before.
        addingStarted = true; //close input while adding items
        // Rows are posted one at a time until i-2 passes the last visible position. With position
        // 5 visible last, rows 0 to 7 arrive singly and 8 onward come in one post. With nothing
        // visible (-1), only rows 0 and 1 arrive singly.
        for (int i = 0; i < panels.size(); ++i) {
            //Add all remaining items at once once we are past
            //the last visible position.
            if (i - 2 > linearLayoutManager.findLastVisibleItemPosition()) {
                final int finalI = i;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> subList = new ArrayList<String>(panels.subList(finalI, panels.size()));
                        add(subList);
                    }
                });
                break;
            }
            //Posts a new item to the list on the main thread.
            final String panel_name = panels.get(i);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                        add(panel_name);
                }
            });
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}
        }
        addingStarted = false;
    }

    /**
     * Shows an undo snackbar message after deletion of panel,
     * in case user wants to undo it.
     * @param deletedName name of the deleted panel
     */
    private void showUndoSnackBar(String deletedName) {
        // With a bar already open, only its text changes to the newest name and it is shown again.
        // Earlier deletions stay on the stack and are committed together.
        if (snackbar != null) {
            snackbar.setText(deletedName + " " +  recyclerView.getResources().
                    getString(R.string.deleted));
            snackbar.show();
            return;
        }
        snackbar = Snackbar
                .make(recyclerView, deletedName + " " + recyclerView.getResources().
                        getString(R.string.deleted), Snackbar.LENGTH_LONG)
                .setActionTextColor(Helper.getSelectedColor(recyclerView.getContext()))
                .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        // Any dismissal other than the undo button commits the deletions, unless undo
                        // has already put a new bar for the remaining panels in this one's place.
                        if (event != DISMISS_EVENT_ACTION && snackbar == PanelAdapter.this.snackbar) {
                            // Every pending swipe deletion is popped and deleted under the "slide"
                            // source, and the bar is released so the next swipe builds a new one.
                            if (!removed.empty()) {
                                //Delete the panels permanently (if they were not recovered)
                                DBManager dbm = DBManager.getActiveInstance();
                                while (!removed.empty())
                                    dbm.deletePanel(removed.pop().second, "slide");
                                PanelAdapter.this.snackbar = null;
                            }
                        }
                    }
                });
        snackbar.setAction(recyclerView.getResources().getString(R.string.action_settings_undo),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo restores only the newest deletion. Because the stack is last-in
                        // first-out, each recorded index is valid again when it is popped.
                        Pair<Integer, String> undo = removed.pop();
                        dataSet.add(undo.first, undo.second);
                        safeInsert(undo.first);
                        // Scrolls to the top for index 0, or to the end when the row sits in the
                        // last four slots. With 10 rows after reinsertion, index 7 or more scrolls
                        // to 9.
                        if (undo.first == 0)
                            eventsListener.scrollToIndex(0);
                        else if (undo.first >= dataSet.size() - 3)
                            eventsListener.scrollToIndex(dataSet.size() - 1);
                        // The bar just used closes with DISMISS_EVENT_ACTION and commits nothing.
                        // A new bar is made for the next pending name, and it becomes the one
                        // whose dismissal commits.
                        if (!removed.empty()) {
                            //Show remaining undo if exist
                            snackbar = null;
                            showUndoSnackBar(removed.peek().second);
                        }
                    }
                });
        snackbar.show();
    }

    public ArrayList<String> getSelected() {
        return selected;
    }

    private ArrayList<String> getDataSet() {
        return dataSet;
    }

    /**
     * Enables the option for selecting panels by holding press on a panel.
     * @param selected list of initial selected panels.
     */
    public void startEditMode(ArrayList<String> selected) {
        // Held by reference, so later toggles change the caller's list.
        this.selected = selected;
        editMode = true;
        eventsListener.onEditModeChanged(true);
        eventsListener.onSelectedCountChanged(selected.size());
    }

    /**
     * Disables the option of selecting panels from the recycler view
     */
    public void finishEditMode() {
        editMode = false;
        selected = new ArrayList<>();
        // Rebinding every row lets selectInit clear each highlight.
        notifyDataSetChanged();
    }

    /**
     * Rebinds the rows from idx onward. When idx becomes the last row, the previous row, formerly
     * last, is also rebound, since BtmPaddingDecor pads only the last row.
     */
    private void safeInsert(int idx) {
        notifyItemInserted(idx);
        notifyItemRangeChanged( idx, dataSet.size());
        if (idx == dataSet.size() - 1)
            notifyItemChanged(idx - 1);
    }

    /**
     * Must run after the name leaves dataSet. idx equal to the new size means the last row was
     * removed, so row idx-1 is now last and is rebound.
     */
    private void safeDelete(int idx) {
        notifyItemRemoved(idx);
        notifyItemRangeChanged(idx, dataSet.size());
        if (idx == dataSet.size())
            notifyItemChanged(idx - 1);
    }

    /**
     * Removes the selected panels while editing mode
     */
    public void removeSelected() {
        // Indexes are taken before any removal, so they are the original positions.
        final ArrayList<Pair<Integer, String>> selectedPairs = new ArrayList<>();
        for (String s : selected)
            selectedPairs.add(new Pair<>(dataSet.indexOf(s), s));
        // Sorts in descending order, so removing the highest first keeps the lower recorded
        // indexes valid. With positions 2 and 5, removing 2 first would shift 5 to 4.
        Collections.sort(selectedPairs, new Comparator<Pair<Integer, String>>() {
            @Override
            public int compare(Pair<Integer, String> o1, Pair<Integer, String> o2) {
                return o2.first.compareTo(o1.first);
            }
        });
        for (Pair<Integer, String> del : selectedPairs) {
            dataSet.remove(del.second);
            safeDelete(del.first);
        }
        // Selection ends here, but selectedPairs keeps the removed names for undo and for the
        // final delete.
        editMode = false;
        eventsListener.onEditModeChanged(false);
        selected = new ArrayList<>();

        //Show undo snackbar for removed panels.
        String message = recyclerView.getResources().
                getQuantityString(R.plurals.panel_deleted,
                        selectedPairs.size(),
                        selectedPairs.size());
        Snackbar
                .make(recyclerView, message, Snackbar.LENGTH_LONG)
                .setActionTextColor(Helper.getSelectedColor(recyclerView.getContext()))
                .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        // Any dismissal other than the undo button, such as a timeout or a swipe,
                        // deletes every removed panel under the "Menu" source.
                        if (event != DISMISS_EVENT_ACTION) {
                            DBManager dbm = DBManager.getActiveInstance();
                            for (Pair<Integer, String> del : selectedPairs)
                                dbm.deletePanel(del.second, "Menu");
                        }
                    }
                })
                .setAction(recyclerView.getResources().getString(R.string.action_settings_undo),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Ascending order lets each insert land at its final index. With
                                // (2,a) and (5,b), a goes to 2 first, then b to 5, which restores
                                // the original list.
                                Collections.sort(selectedPairs, new Comparator<Pair<Integer, String>>() {
                                    @Override
                                    public int compare(Pair<Integer, String> lhs, Pair<Integer, String> rhs) {
                                        return lhs.first.compareTo(rhs.first);
                                    }
                                });
                                for (Pair<Integer, String> del : selectedPairs) {
                                    dataSet.add(del.first, del.second);
                                    safeInsert(del.first);
                                }
                                // The scroll choice uses the smallest restored index, with the
                                // same rule as single-panel undo.
                                if (selectedPairs.get(0).first == 0)
                                    eventsListener.scrollToIndex(0);
                                else if (selectedPairs.get(0).first >= dataSet.size() - 3)
                                    eventsListener.scrollToIndex(dataSet.size() - 1);
                                ArrayList<String> selected = new ArrayList<>();
                                for (Pair<Integer, String> s : selectedPairs)
                                    selected.add(s.second);
                                // The restored panels become the selection again and edit mode
                                // resumes.
                                startEditMode(selected);
                            }
                        })
                .show();
    }

    private void onItemClicked(ViewHolder holder) {
        // Toggles the row. Removing the last selected name leaves edit mode.
        if (!selected.contains(holder.id)) {
            selected.add(holder.id);
            eventsListener.onSelectedCountChanged(selected.size());
            select(holder.itemView, true);
        } else {
            selected.remove(holder.id);
            eventsListener.onSelectedCountChanged(selected.size());
            select(holder.itemView, false);
            if (selected.isEmpty()) {
                editMode = false;
                eventsListener.onEditModeChanged(false);
                selected = new ArrayList<>();
            }
        }
    }

    /**
     * Select an view (cell panel in recycleview) - paint its color (put it in selected state)
     */
    public static void select(View itemView, boolean select) {
        // The row background must be a TransitionDrawable, or the cast fails. The change is
        // animated over 300 ms.
        TransitionDrawable trans = (TransitionDrawable) itemView.getBackground();
        if (select)
            trans.startTransition(300);
        else
            trans.reverseTransition(300);
    }

    private static void selectInit(View itemView, boolean select) {
        TransitionDrawable trans = (TransitionDrawable) itemView.getBackground();
        // A duration of 0 jumps straight to the selected layer, and resetTransition returns to the
        // first layer without animation.
        if (select) trans.startTransition(0);
        else trans.resetTransition();
    }

    /**
     * Animates new views with a slide-in animation.
     * @param view the view to animate
     * @param position adapter position of the view
     */
    private void setAnimation(View view, int position) {
        // Only positions beyond the highest one animated so far slide in, so scrolling back does
        // not replay the animation.
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_in_animation);
            view.startAnimation(animation);
            lastPosition = position;
        }
    }

    public interface HandleEventsListener {
        void onReady();

        void onStartDrag(RecyclerView.ViewHolder viewHolder);

        void onItemClick(View image, String name);

        void onEditModeChanged(boolean editMode);

        void onSelectedCountChanged(int selectedCount);

        void scrollToIndex(int index);
    }

    /**
     * inDrag blocks clicks and long presses on this row while the touch helper holds it.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
            implements SwipeDragHandler.ItemTouchViewHolder {
        TextView name;
        ImageView handle;
        String id;
        boolean inDrag;

        ViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.panel_name);
            handle = (ImageView) v.findViewById(R.id.handle);
            inDrag = false;
        }

        @Override
        public void onSelected() {
            // Set when the touch helper picks up this row, which is also highlighted.
            inDrag = true;
            select(itemView, true);
        }

        @Override
        public void onClear(PanelAdapter adapter, boolean edit) {
            inDrag = false;
            select(itemView, false);
            // Outside edit mode, the whole current order is saved through DBManager once the drag
            // ends.
            if (!edit)
                DBManager.getActiveInstance().updateSortedPositionByList(adapter.getDataSet());
        }
    }

}
