package logi;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ui.model.UIIngredient;

import java.util.ArrayList;

import logi.util.AnimListener;

/**
 * A list view which animates adding, removing and moving items of its
 * {@link AnimatedListAdapter} by translating the affected rows vertically,
 * and which reports finished operations to an {@link IAnimatedListViewListener}.
 * Only one operation should be run at a time; use {@link #isInTransition()} to check.
 */
public class AnimatedListView<T> extends ListView{
	private static final String TAG = "AnimatedListView";
	
	private IAnimatedListViewListener<T> observer;
	private volatile boolean isAnimInProgress = false;
	private volatile boolean isScrollInProgress = false;
	private boolean scrollingEnabled = true;
	/**
	 * Durations in milliseconds. MOVE_DURATION is used for row shifts on add and move and for the
	 * fade-in. DELETE_DURATION is set on each row's slide on remove.
	 */
	private final int MOVE_DURATION = 200;
	private final int DELETE_DURATION = 500;
	private OnScrollListener scrollListener = new OnScrollListener(){

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any non-idle scroll state counts as a transition for isInTransition(). The observer
			// is told once the state returns to idle.
			isScrollInProgress = scrollState != OnScrollListener.SCROLL_STATE_IDLE;
			if(!isScrollInProgress && observer != null)
				observer.onScrollComplete();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
	};

	/** Constructor 
	 * @param context A Context
	 */
	public AnimatedListView(Context context) {
		super(context);
		init(context);
	}

	/** Constructor 
	 * @param context A Context
	 * @param attrs An AttributeSet
	 */
	public AnimatedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/** Constructor 
	 * @param context A Context
	 * @param attrs An AttributeSet
	 * @param defStyle An int
	 */
	public AnimatedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
     * Registers the scroll listener of the list view
     * @param context {@link Context} The context for the list view
     */
	public void init(Context context){
		setOnScrollListener(scrollListener);
	}
	
	public void setAnimationListener(IAnimatedListViewListener<T> observer){
		this.observer = observer;
	}
	
	public void enableScrolling(boolean enable){
		this.scrollingEnabled = enable;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When scrolling is disabled, every touch is consumed here and reaches no row, so taps are
		// blocked as well as scrolls.
		if(scrollingEnabled)
			return super.dispatchTouchEvent(ev);
		else{
			return true;
		}
	}
	
	
	/**
     * Called by the owner of {@code this} instance in order to simulate an addition to the adapter.
     * If the new item falls within the visible rows, the following rows are shifted down before
     * the item is added and faded in.
     * @param addPos The position where the view is to be added into the list. Its value must be
     * between 0 and getCount() inclusive, otherwise the call to this method will be ignored.
     * @param item The T which must fill-in the newly added view's data
     */
    public void addItem(final int addPos, final T item){
    	isAnimInProgress = true;
    	@SuppressWarnings("unchecked")
		final AnimatedListAdapter<T> adapter = (AnimatedListAdapter<T>)this.getAdapter();
		if(addPos < 0 || addPos > adapter.getCount()){
			LAP.log(TAG, "addItem", "Invalid position for add. Should be between 0 and " + adapter.getCount() + " inclusive, but was " + addPos);
			isAnimInProgress = false;
			return;
		}
    	int firstVisPos = getFirstVisiblePosition();
    	int lastVisPos = getLastVisiblePosition();
    	// Rows below the visible group need no shifting, so the item is inserted at once and only
    	// the fade-in step remains.
    	if(addPos > lastVisPos){
    		//out of view - no shifting of visible rows needed
    		adapter.add(addPos, item);
        	adapter.notifyDataSetChanged();
        	prepareAddAnim(addPos);
    		return;
    	}
    	
    	//what we need to know is the height of the newly created row
    	View addedView = adapter.getViewForItem(addPos, item);
    	//force a pre-layout measure otherwise getHeight() returns 0
    	addedView.measure(
    			MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
    			MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    	// Height measured unconstrained; the visible rows are pushed down by exactly this amount
    	// to open the gap.
    	final int deltaY = addedView.getMeasuredHeight();

    	// If addPos lies above the first visible row, shifting starts at the first visible row.
    	// The adapter insert itself waits until this shift has finished.
    	animPreAdd(addPos, addPos < firstVisPos ? firstVisPos : addPos, lastVisPos, deltaY, firstVisPos, adapter, item);
    }
    
    /**
     * Called by the owner of {@code this} instance in order to simulate a removal from the
     * adapter. If the removed item is visible, the following rows are animated into place.
     * @param removePos The position of the T in the list that is to be removed. Its value must
     * be between 0 and getCount() - 1 inclusive, otherwise the call to this method will be
     * ignored.
     * @param toRemove The T to be removed
     * @param itemAnimation Optional animation played together with the row animations
     * @param endAction Optional action; if given, the item is removed from the adapter only
     * after the animation ends and this action has run
     */
    public void removeItem(final int removePos, final T toRemove, ObjectAnimator itemAnimation, Runnable endAction){
    	@SuppressWarnings("unchecked")
		final AnimatedListAdapter<T> adapter = (AnimatedListAdapter<T>)this.getAdapter();
		if(removePos < 0 || removePos >= adapter.getCount()){
			LAP.log(TAG, "removeItem", "Invalid position for remove. Should be between 0 and " + (adapter.getCount()-1) + " inclusive, but was " + removePos);
			return;
		}
    	int firstVisPos = getFirstVisiblePosition();
    	int lastVisPos = getLastVisiblePosition();
    	int deltaY = 0;
    	if(isBetween(removePos, firstVisPos, lastVisPos)){
    		//the given view needs to be removed and it is not out of view
        	int listViewPosition = removePos - firstVisPos;
        	View removedView = getChildAt(listViewPosition);
        	//deltaY means the height of the removed view
        	deltaY = removedView.getHeight();
        	LAP.log(TAG, "removeItem", "deltaY=" + deltaY);
    	}
    	isAnimInProgress = true;
    	// With an endAction the item stays in the adapter until the animation ends, and the rows
    	// below slide up over it. Without one it is removed now, and the rows below start deltaY
    	// lower and slide into place.
    	if(endAction == null) adapter.remove(removePos);
    	adapter.notifyDataSetChanged();
    	// A removal outside the visible rows is not animated, and the observer is told at once.
    	if(isBetween(removePos, firstVisPos, lastVisPos)){
    		prepareDeleteAnim(deltaY, removePos, toRemove, itemAnimation, endAction);
    	} else {
    		if(endAction != null){
    			endAction.run();
    			adapter.remove(removePos);
    			adapter.notifyDataSetChanged();
    		}
    		isAnimInProgress = false;
    		if(observer != null) observer.onItemRemoved(removePos, toRemove);
    	}
    }
    
    private void prepareDeleteAnim(final int deltaY, final int removePos, final T removedItem, final ObjectAnimator itemAnimation, final Runnable endAction){
    	final ViewTreeObserver vtObserver = getViewTreeObserver();
    	vtObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@SuppressWarnings("unchecked")
            @Override
		    public boolean onPreDraw() {
		    	// One-shot listener: it runs on the first frame after the layout requested by
		    	// notifyDataSetChanged, when the children show the new data.
		    	vtObserver.removeOnPreDrawListener(this);
		    	// If the list is now empty there are no rows to slide, so the operation completes
		    	// without an animation.
		    	if(((AnimatedListAdapter<T>)AnimatedListView.this.getAdapter()).getCount() == 0){
		    		if(endAction != null) endAction.run();
		    		LAP.log(TAG, "removeItem:onPreDraw", "Setting isAnimInProgress to false");
		    		isAnimInProgress = false;
		    		if(observer != null) observer.onItemRemoved(removePos, removedItem);
		    	} else {
		    		animDelete(deltaY, removePos, removedItem, itemAnimation, endAction);
		    	}
		        return true;
		    }
		});
    }
    
    /**
     * Called by the owner of {@code this} instance in order to simulate the moving the one of existing view
     * to a new position in the list. Note this method&animation only supports vertical movement. If the
     * position where a view is moved from and/or to are among the currently visible set of items, then the
     * movement is simulated in animated form; otherwise, for off-screen ranges, no animation is performed
     * for the off-screen participating views.
     * @param fromPos The position where the view is to be moved from. Its value must be between 0 and
     *                getCount() - 1 inclusive, otherwise the call to this method will be ignored. If
     *                this is the same value as toPos, this call will be ignored.
     * @param toPos The position where the view is to be moved to. Its value must be between 0 and
     *                getCount() - 1 inclusive, otherwise the call to this method will be ignored. If
     *                this is the same value as fromPos, this call will be ignored.
     */
    public void moveItem(int fromPos, int toPos){
		@SuppressWarnings("unchecked")
		final AnimatedListAdapter<T> adapter = (AnimatedListAdapter<T>)this.getAdapter();
		int upperBound = adapter.getCount() - 1;
		if(!isBetween(fromPos, 0, upperBound)){
			LAP.log(TAG, "moveItem", "Invalid 'from' position for move. Should be between 0 and " + upperBound + " inclusive, but was " + fromPos);
			return;
		}
		if(!isBetween(toPos, 0, upperBound)){
			LAP.log(TAG, "moveItem", "Invalid 'to' position for move. Should be between 0 and " + upperBound + " inclusive, but was " + toPos);
			return;
		}
		if(fromPos == toPos) {
			LAP.log(TAG, "moveItem", "Invalid 'from' and 'to' position for move. The value should be different. It is " + fromPos);
			return;
		}

    	isAnimInProgress = true;
    	// Worked out from the positions before the move, since the adapter order changes on the
    	// next line.
    	int rangeVisibility = findRangeVisibility(fromPos, toPos, getFirstVisiblePosition(), getLastVisiblePosition());
    	adapter.move(fromPos, toPos);
    	adapter.notifyDataSetChanged();
    	prepareMoveAnim(rangeVisibility, fromPos, toPos);
    }
    
    public void changeItem(int changePos, final T changedItem){
    	@SuppressWarnings("unchecked")
		final AnimatedListAdapter<T> adapter = (AnimatedListAdapter<T>)this.getAdapter();
    	int i = adapter.getCount() - 1;
		if(!isBetween(changePos, 0, i)){
			LAP.log(TAG, "changeItem", "Invalid 'changePos' position for move. Should be between 0 and " + i + " inclusive, but was " + changePos);
			return;
		}
		
		adapter.change(changePos, changedItem);
		// For an off-screen position getViewByPosition returns a new view that is not attached, so
		// binding it changes nothing on screen.
		adapter.bindItem(getViewByPosition(changePos), changedItem);
		if(observer != null)
			observer.onItemChanged(changePos);
    }
    
    public boolean isInTransition(){
    	return isAnimInProgress || isScrollInProgress;
    }
    
    /**
     * Returns 1 if both positions are visible, and 0 if both lie outside on the same side. It
     * returns 2 if exactly one is visible or the range spans the visible group. With rows 5..9
     * visible: 6→8 gives 1, 2→3 gives 0, 2→12 gives 2, 3→7 gives 2.
     */
    private int findRangeVisibility(int pos1, int pos2, int firstVisPos, int lastVisPos){
    	boolean b1 = isBetween(pos1, firstVisPos, lastVisPos);
    	boolean b2 = isBetween(pos2, firstVisPos, lastVisPos);
    	if(b1 && b2)
    		return 1; //both positions are inside visible group
    	if(!b1 && !b2){
    		int range0; //start move range
    		int range1; //end move range - should be greater than range0
    		if(pos1 < pos2) {
    			range0 = pos1;
    			range1 = pos2;
    		}
    		else {
    			range0 = pos2;
    			range1 = pos1;
    		}
    		if(range0 < firstVisPos && range1 > lastVisPos)
    			return 2; //move range spans the whole visible group
    		else
    			return 0; //both positions on the same side of the visible group
    	}
    	return 2;
    }
    
    private void prepareMoveAnim(final int rangeVisibility, final int fromPos, final int toPos){
    	// Nothing on screen changes order, so the move completes at once.
    	if(rangeVisibility==0){
    		//nothing visible to animate
    		LAP.log(TAG, "prepareMoveAnim", "Setting isAnimInProgress to false");
    		isAnimInProgress = false;
    		if(observer != null)
    			observer.onItemMoved(fromPos, toPos);
    		return;
    	}
    	final ViewTreeObserver vtObserver = getViewTreeObserver();
    	vtObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
		    public boolean onPreDraw() {
		    	vtObserver.removeOnPreDrawListener(this);
		        animMove(rangeVisibility, fromPos, toPos);
		        return true;
		    }
		});
    }
    
    private void animMove(final int rangeVisibility, final int fromPos, final int toPos){
    	int topY = 0;
		int lowY = 0;
		int firstVisPos = getFirstVisiblePosition();
    	// Derived from the child count after the new layout.
    	int lastVisPos = firstVisPos + getChildCount() - 1;
    	if(rangeVisibility == 1){

			
			// Worked example, down 2→5: rows 2..4 now hold the items that were 3..5, and row 5
			// holds the moved item. Then lowY is the height of rows 2..4 and topY the height of
			// row 5. Up 5→2 is the mirror: row 2 is the moved item and rows 3..5 are the shifted
			// ones.
			int lowerPos, higherPos, topOffsetPosNum, lowOffsetPosNum;
			if(fromPos<toPos){
				lowerPos=fromPos;
				higherPos=toPos;
				topOffsetPosNum=1;
				lowOffsetPosNum=toPos-fromPos;
			} else {
				lowerPos=toPos;
				higherPos=fromPos;
				topOffsetPosNum=fromPos-toPos;
				lowOffsetPosNum=1;
			}
			for(int position=lowerPos; position <= lowerPos+lowOffsetPosNum-1;position++){
				View view = getChildView(position, firstVisPos, lastVisPos);
				lowY += view.getHeight();
			}
			
			LAP.log(TAG, "animMove", "higherIndex=%d; moveDownCount=%d", higherPos, topOffsetPosNum);
			for(int position=higherPos-topOffsetPosNum+1; position <= higherPos;position++){
				View view = getChildView(position, firstVisPos, lastVisPos);
				topY += view.getHeight();
			}
			AnimatorSet listAnim = new AnimatorSet();
            ArrayList<Animator> animators = new ArrayList<Animator>(lowOffsetPosNum + topOffsetPosNum);
            
            for(int position=lowerPos; position <= lowerPos+lowOffsetPosNum-1;position++){
            	View view = getChildView(position, firstVisPos, lastVisPos);
            	// Each row of the first group starts where it stood before the move, offset by the
            	// other group's height, and slides to 0.
            	ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, new float[]{topY,0F});
            	animators.add(animator);

            }
            
            for(int position=higherPos-topOffsetPosNum+1; position <= higherPos;position++){
				View view = getChildView(position, firstVisPos, lastVisPos);
            	// Rows of the second group start lowY above their new place, which is where they
            	// were before the move.
            	ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, new float[]{-lowY,0F});
            	animators.add(animator);
            }
			
			listAnim.playTogether(animators);
		    listAnim.setDuration(MOVE_DURATION);
		    listAnim.addListener(new AnimListener(){
		        @Override
		        public void onAnimationEnd(Animator animation) {
		        	LAP.log(TAG, "onAnimationEnd", "animMove:Setting isAnimInProgress to false");
		            isAnimInProgress = false;
		            if(observer != null)
		    			observer.onItemMoved(fromPos, toPos);
		            super.onAnimationEnd(animation);
		        }
		    });
		    listAnim.start();
    	} else {
    		LAP.log(TAG, "onAnimationEnd", "Setting isAnimInProgress to false");
            isAnimInProgress = false;
            if(observer != null)
    			observer.onItemMoved(fromPos, toPos);
    	}
    }
    
	private View getChildView(final int position, final int firstVisPos, final int lastVisPos) {
		final int listViewPos = position - firstVisPos;
		View view = position > lastVisPos ?
                    getAdapter().getView(listViewPos, null, this) :
            		getChildAt(listViewPos); 
		return view;
	}
    
    private void prepareAddAnim(final int addPos){
    	final ViewTreeObserver vtObserver = getViewTreeObserver();
    	vtObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
		    public boolean onPreDraw() {
		    	vtObserver.removeOnPreDrawListener(this);
		    	@SuppressWarnings("unchecked")
				AnimatedListAdapter<T> adapter = (AnimatedListAdapter<T>)AnimatedListView.this.getAdapter(); 
		    	// If the list shrank below addPos before this frame, the fade-in is skipped.
		    	// onItemAdded is not called in that case.
		    	if(adapter.getCount()<addPos){
		    		LAP.log(TAG, "prepareAddAnim:onPreDraw", "Setting isAnimInProgress to false");
		    		isAnimInProgress = false;
		    	} else {
		    		animAdd(addPos);
		    	}
		        return true;
		    }
		});
    }
    
    private void animPreAdd(final int addPos, int fromPos, int toPos, int deltaY, int firstVisPos, final AnimatedListAdapter<T> adapter, final T item){
    	AnimatorSet listAnim = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<Animator>(toPos-fromPos+1);

        // Only visible rows from fromPos..toPos are pushed down by deltaY. Each resets to 0 at the
        // end, because the inserted row then takes that space in the layout.
        for(int listPos=fromPos - firstVisPos; listPos <= toPos-firstVisPos;listPos++){
        	final View view = getChildAt(listPos);
        	ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, new float[]{0F,deltaY});
	        animator.addListener(new AnimListener(){
	        	@Override
	            public void onAnimationEnd(Animator animation) {
	        		view.setTranslationY(0F);
	            }
	        });
        	animators.add(animator);
        }
		listAnim.playTogether(animators);
	    listAnim.setDuration(MOVE_DURATION);
	    listAnim.addListener(new AnimListener(){
	        @Override
	        public void onAnimationEnd(Animator animation) {
	        	// The item is inserted only after the gap has opened; the fade-in runs on the
	        	// following frame.
	        	adapter.add(addPos, item);
		    	adapter.notifyDataSetChanged();
		    	prepareAddAnim(addPos);
	        }
	    });
	    listAnim.start();

    }

    private void animAdd(final int addPos){
		// The new row may no longer be visible by this frame; then it is not faded and the add
		// completes at once.
		boolean visible = addPos >= this.getFirstVisiblePosition() && addPos <= this.getLastVisiblePosition();
    	if(visible){
    		ObjectAnimator animator = ObjectAnimator.ofFloat(getChildAt(addPos - this.getFirstVisiblePosition()), "alpha", 0.0F, 1.0F);
	    	animator.setDuration(MOVE_DURATION);
	        animator.addListener(new AnimListener(){
	            @Override
	            public void onAnimationEnd(Animator animation) {
	            	LAP.log(TAG, "animAdd:onAnimationEnd", "Setting isAnimInProgress to false");
    	            isAnimInProgress = false;
    	            if(observer != null)
    	    			observer.onItemAdded(addPos);
	            }
	        });
	        animator.start();
    	} else {
    		LAP.log(TAG, "animAdd", "Setting isAnimInProgress to false");
            isAnimInProgress = false;
            if(observer != null)
    			observer.onItemAdded(addPos);
    	}
    }
    
    private void animDelete(final int deltaY, final int deletePos, final T removedObject, ObjectAnimator itemAnimation, final Runnable endAction){
    	int firstVisiblePos = this.getFirstVisiblePosition();
    	int lastVisiblePos = this.getLastVisiblePosition();
    	
    	AnimatorSet listAnim = new AnimatorSet();
    	ArrayList<Animator> animators;
    	if(itemAnimation!=null){
    		animators = new ArrayList<Animator>(lastVisiblePos-firstVisiblePos+2);
    		animators.add(itemAnimation);
    	} else {
    		animators = new ArrayList<Animator>(lastVisiblePos-firstVisiblePos+1);
    	}
    	final AnimatedListAdapter<T> adapter = (AnimatedListAdapter<T>)this.getAdapter();
    	
        // Without an endAction the item is already gone, so sliding starts at deletePos, which now
        // holds the row that was below it. With one, the item is still present, so the rows after
        // it slide up by deltaY and the removal happens at the end.
        for(int position=endAction==null?deletePos:deletePos+1; position<adapter.getCount();position++){
        	ObjectAnimator animator;
        	View view = getChildView(position, firstVisiblePos, lastVisiblePos);
        	if(endAction==null){
        		animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, new float[]{deltaY,0F});
        	} else {
        		animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, new float[]{0F,-deltaY});
        	}
        	// The durations are set per row; the set itself is given none.
        	animator.setDuration(DELETE_DURATION);
        	
        	animators.add(animator);
        }
        listAnim.playTogether(animators);
	    listAnim.addListener(new AnimListener(){
	        @Override
	        public void onAnimationEnd(Animator animation) {
	        	if(endAction!=null){
	        		// endAction runs before the adapter removal, while the item is still in the
	        		// list.
	        		endAction.run();
	        		adapter.remove(deletePos);
	        		adapter.notifyDataSetChanged();
	        	}

            	LAP.log(TAG, "animDelete:onAnimationEnd", "Setting isAnimInProgress to false");
            	isAnimInProgress = false;
	            if(observer != null)
	    			observer.onItemRemoved(deletePos, removedObject);
	        }
	    });
	    listAnim.start();
    }
    
    /**
     * Returns a view in the underlying list adapter, by position.
     * @param pos The position to return
     * @return The view; null, if pos is outside 0 and getCount() - 1 of the underlying list adapter
     */
    public View getViewByPosition(int pos){
    	int upperBound = getAdapter().getCount() - 1;
    	if(!isBetween(pos, 0, upperBound)){
    		LAP.log(TAG, "getViewByPosition", "Invalid position. Should be between 0 and " + upperBound + " inclusive, but was " + pos);
    		return null;
    	}
    	final int firstListItemPosition = getFirstVisiblePosition();
    	final int lastListItemPosition = getLastVisiblePosition();

    	if(pos >= firstListItemPosition && pos <= lastListItemPosition){
    		LAP.log(TAG, "getViewByPosition", "pos %d is inside visible range", pos);
    		final int childIndex = pos - firstListItemPosition;
    		return getChildAt(childIndex);
    	} else {
    		LAP.log(TAG, "getViewByPosition", "pos %d is outside visible range of %d and %d", pos, firstListItemPosition, lastListItemPosition);
    		return getAdapter().getView(pos, null, this);
    	}
    }
    
    /**
     * Scrolls by at most one row. With scrollDown, a partly hidden top row is first shown fully,
     * otherwise the row above is brought in; the other direction does the same at the bottom.
     * Returns true only if a scroll was started, and false for an empty adapter.
     */
    public boolean smoothScroll(boolean scrollDown)
    {
    	if (this.getAdapter().getCount() == 0) return false;
    	
    	int tableTopPos = this.getFirstVisiblePosition();
    	if (scrollDown)
    	{
    		if (tableTopPos >= 0)
    		{
    			int nTopItemY = this.getChildAt(0).getTop();
    			// A negative top means the first visible row is partly scrolled off above.
    			if (nTopItemY < 0)
    			{
    				LAP.log(TAG, "smoothScroll", "Scroll down to display the item fully");
    				this.smoothScrollToPositionFromTop(tableTopPos, 0);
    				
    				return true;
    			}
    			else
    			{
    				if (tableTopPos > 0)
    				{
    					LAP.log(TAG, "smoothScroll", "Scroll down to display item up");
    					this.smoothScrollToPositionFromTop(tableTopPos - 1, 0);

    					return true;
    				}
    			}
    		}
    	}
    	else
    	{
    		int nListLastVisiblePos = this.getLastVisiblePosition();

    		if (nListLastVisiblePos <= this.getAdapter().getCount())
    		{
    			final int childIndex = nListLastVisiblePos - tableTopPos;

    			int nLastItemY = this.getChildAt(childIndex).getBottom();
    			// A bottom past the list height means the last visible row is clipped.
    			if (nLastItemY > this.getHeight())
    			{
    				LAP.log(TAG, "smoothScroll", "Scroll up to display the item fully");
    				this.smoothScrollToPosition(nListLastVisiblePos);

    				return true;
    			}
    			else
    			{
    				if (nListLastVisiblePos < (this.getAdapter().getCount() - 1))
    				{
    					LAP.log(TAG, "smoothScroll", "Scroll up to display item down");
    					this.smoothScrollToPosition(nListLastVisiblePos + 1);
    					
    					return true;
    				}
    			}
    		}
    	}
    	LAP.log(TAG, "smoothScroll", "NO Scroll");
    	return false;
    }
    
    private void printName(View v){
    	UIIngredient ingr = ((InstructionView)v).getInstruction().getGrp().get(0);
    	ingr.getGatewayId();
		LAP.log(TAG, "printName", "ingredientId=" + ingr.getIngredientId() + "; name=" + ingr.getName());
    }
    
    /**
     * Inclusive at both ends. With an empty adapter the upper bound is -1, so every position is
     * rejected.
     */
    private boolean isBetween(int x, int lower, int upper){
    	return x >= lower && x <= upper;
    }

    /**
     * Called after each operation has finished, including the no-animation paths. onItemChanged is
     * called right after the row is bound.
     */
    public static interface IAnimatedListViewListener<R>{
    	public void onItemAdded(int addedPos);
    	public void onItemRemoved(int removedPos, R removedItem);
    	public void onItemMoved(int fromPos, int toPos);
    	public void onItemChanged(int changedPos);
		public void onScrollComplete();
    }
}
