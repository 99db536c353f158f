package logi;

import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Gives every row an id that stays with its item through add, remove and move, so state stored per
 * id follows the item. Ids of removed rows go to freeIdList and are handed out again before any
 * new id is made.
 */
public abstract class AnimatedListAdapter<T> extends BaseAdapter {
    protected ArrayList<Long> freeIdList = new ArrayList<Long>();
    protected ArrayList<Long> idList = new ArrayList<Long>();
	protected HashMap<Long,Object> state = new HashMap<Long, Object>();//stores current AnimatedListView state
	
    /**
     * Indicates whether or not {@link #getItemId(int)} will always return the same
     * id for a specific item.
     * @return {@code true} always
     */
    @Override
    public boolean hasStableIds(){ return true; }
    
    @Override
    public long getItemId(int position){ return idList.get(position).longValue(); }

    /**
     * Creates&returns a new View for the given item.
     * @param pos The position of the item in the list where the view is to be placed into
     * @param item The item object which the view must represent
     * @return A new android View.
     */
    public abstract View getViewForItem(int pos, T item);
    
    /**
     * Updates the view associated with it with the data of the object.
     * @param view View object which is to be bind
     * @param item Data object is to be bind with a view
     */
    public abstract void bindItem(View view, T item);
    
    /**
     * Changes an existing container object with a new one.
     * @param selPos The position of the item to be changed
     * @param newItem The new item for that position
     */
    public abstract void change(int selPos, T newItem);

    /**
     * Adds a new container object to the underlying data source
     * @param addPos The position where the container is to be added
     * @param newItem the added item
     */
	public void add(int addPos, T newItem){
		if(freeIdList.size()>0){
			idList.add(addPos, freeIdList.remove(0));
		} else {
			// The ids in idList and freeIdList together are always exactly 0..k-1. So when
			// freeIdList is empty, idList.size() is unused: with ids {0,1,2} in use the next one
			// is 3.
			idList.add(addPos, new Long(idList.size()));
		}
	}
	
	/**
	 * Removes an existing container object from underlying data source.
	 * @param removalPos the position of the item to be removed
	 */
	public void remove(int removalPos){
		Long rem = idList.remove(removalPos);
		// The id becomes reusable, and its state is dropped so the next item given this id starts
		// with none.
		freeIdList.add(rem);
		state.remove(rem);
	}
	
	/**
	 * Moves an existing container object from current position to new position in data source.
	 * @param fromPos the current position of the object that has to be moved
	 * @param toPos new position of the object
	 */
	public void move(int fromPos, int toPos){
		// toPos is an index after the removal. The id moves with the item, so its state follows
		// it.
		idList.add(toPos, idList.remove(fromPos));
	}
	
	/**
	 * Gets stored state for the item at the given position
	 * @param position position of the item
	 * @return state associated with the item
	 */
	public Object getState(int position) {
		return state.get(idList.get(position));
	}
	
	/**
	 * Stores state for the item at the given position
	 * @param position position of the item
	 * @param itemState state to be saved for the item
	 */
	public void setState(int position, Object itemState) {
		state.put(idList.get(position), itemState);
	}

	/**
	 * Ids start equal to positions, 0..count-1, with no free ids and no stored state.
	 */
	protected void initilizeIdList(int count){
		idList.clear();
		freeIdList.clear();
		state.clear();
		for(int i=0;i<count;++i){
			idList.add(new Long(i));
		}
	}
}
