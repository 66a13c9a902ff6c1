/*
 * A ListView that lets the user drag a row by its drag_icon handle and drop it at a new place. On
 * a press, onInterceptTouchEvent checks for a drop listener and a touch over the handle, snapshots
 * the row into a bitmap and shows it in a separate floating window. onTouchEvent then moves that
 * window, works out the target row, resizes rows to open a gap, and auto-scrolls near the top or
 * bottom. On release it removes the floating view, then either cancels the move (delete mode 1,
 * released far right) or calls DropListener.drop(from, to), and restores row heights. deleteMode
 * comes from the "Music" preferences at construction, and setDropListener must be called before
 * any drag can start.
 */
package com.talrotia.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.telvezo.ssplus.android.huajin.R;

public class TouchInterceptor
  extends ListView
{
  private GestureDetector gestureDetector;
  private DropListener dropListener;
  private ImageView dragView;
  private WindowManager windowManager;
  private WindowManager.LayoutParams windowParams;
  /**
   * Adapter position the dragged row would land on; drop receives it as the target.
   */
  private int dropPosition;
  /**
   * Adapter position of the grabbed row, passed to drop as the origin.
   */
  private int sourcePosition;
  /**
   * Distance from the grabbed row's top to the touch point, so the floating copy keeps that point
   * under the finger.
   */
  private int touchOffsetY;
  /**
   * Raw screen y minus list y at the press; adding it turns list coordinates into window
   * coordinates.
   */
  private int screenYOffset;
  /**
   * Mode 1 fades the floating row and lets a release far right cancel the move; mode 0 lets the
   * row follow the finger sideways; other values do neither.
   */
  private int deleteMode = -1;
  
  /**
   * Measured from the touched row at the press and given to every non-target row while dragging.
   */
  private int itemHeight;
  private int itemHalfHeight;
  private int collapsedHeight;
  /**
   * List y above which the list scrolls up (upper) or below which it scrolls down (lower) during a
   * drag.
   */
  private int scrollUpperLimit;
  private int scrollLowerLimit;
  private int listHeight;
  /**
   * Scratch rectangle reused for hit tests and bounds, so events allocate none.
   */
  private Rect hitRect = new Rect();
  private Bitmap dragBitmap;
  private final int touchSlop;

public TouchInterceptor(Context context, AttributeSet attrset) {
	super(context, attrset);
	SharedPreferences prefs = context.getSharedPreferences("Music", Context.MODE_PRIVATE);
	deleteMode = prefs.getInt("deletemode", -1);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    getResources();
    // WRAP_CONTENT is kept until a touch measures a real row. collapsedHeight is not
    // reassigned here, so the target row keeps wrap-content height.
    itemHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    collapsedHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
}
  
  /**
   * Once the finger reaches the top third, the upper limit widens to a third of the list height;
   * the lower limit works the same way past the bottom third. Example: list 900 px, press at y 100
   * with slop 16 gives an upper limit of 84; after the finger reaches y 300 it becomes 300.
   */
  private void adjustScrollBounds(int y) {
	    if (y >= this.listHeight / 3) {
	      this.scrollUpperLimit = (this.listHeight / 3);
	    }
	    if (y <= 2 * this.listHeight / 3) {
	      this.scrollLowerLimit = (2 * this.listHeight / 3);
	    }
	  }
  
  /**
   * Uses the same y formula as startDrag, so the grabbed point stays under the finger.
   */
  private void updateDragView(int x,int y)
  {
      float alpha = 1.0F;    
      if (deleteMode == 1) 
      { 
	      int rowWidth = this.dragView.getWidth();
	      int halfWidth = rowWidth / 2;
	      // fade out while dragged over the right half
	      if (x > halfWidth) 
	      {
	        // Example: row 400 px wide, x 300 gives (400 - 300) / 200 = 0.5, falling to 0 at the
	        // right edge.
	        alpha = (float) (rowWidth - x) / halfWidth;
	      }
	      this.windowParams.alpha = alpha;
      }    
      // Only in mode 0 does the copy slide sideways; otherwise x stays at the 0 set by startDrag.
      if (deleteMode == 0) 
      { 
        this.windowParams.x = x;
      }
      this.windowParams.y = (y - this.touchOffsetY + this.screenYOffset);
      this.windowManager.updateViewLayout(this.dragView, this.windowParams);
  }

  
  /**
   * Probes the list half a row above the floating row's top edge. A row found at or above the
   * source is shifted down by one, because the source still takes its slot. Example: row height
   * 100, touchOffsetY 30, y 330 gives a probe at 250; with position 0 first visible this hits
   * position 2, and with source 4 the result is 3. The result is -1 if the probe is below every
   * row, and 0 if nothing is found above the top.
   */
  private int findDropPosition(int y)
  {
	    int adjustY = y - touchOffsetY - itemHalfHeight;
	    int index = 0;
	    
	    index = findPositionAt(0, adjustY);
	    if (index < 0 && adjustY >= 0) {
	      // A point on a divider hits no row, so look just past the divider.
	      index = findPositionAt(0, adjustY + getDividerHeight());
	    }
	    if (index >= 0) {
	      if (index <= sourcePosition) {
	        index++;
	      }
	    } else if (adjustY < 0) {
	      index = 0;
	    }
	    return index;
  }
  
  /**
   * Returns the adapter position of the visible child whose hit rectangle holds the point,
   * scanning from the last child, or -1 if none does.
   */
  private int findPositionAt(int x,int y)
  {
        // above the list top: look one item lower and step back
        if (y < 0)
        {
          int position = findPositionAt(x,itemHeight + y);
          // A result of 0 or -1 falls through to the plain scan with the negative y.
          if (position > 0)
            return position - 1;
        }

        int index = -1;
        Rect hitRect = this.hitRect;
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
          View child = getChildAt(i);    
          child.getHitRect(hitRect);
          if (hitRect.contains(x,y))
          {
            index = getFirstVisiblePosition() + i;
            break;
          }
        }

	    return index;
  }
  
  /**
   * Shows the bitmap in its own window at the touch's screen height; the flags keep that window
   * from taking focus or touches, so events still reach the list. The bitmap is kept so that
   * stopDrag can recycle it.
   */
  private void startDrag(Bitmap bitmap,int y)
  {
	  // Removes any leftover floating view and bitmap first.
	  stopDrag();

	    windowParams = new WindowManager.LayoutParams();
	    windowParams.gravity = Gravity.TOP;
	    windowParams.x = 0;
	    windowParams.y = (y - touchOffsetY + screenYOffset);
	    windowParams.height = LayoutParams.WRAP_CONTENT;
	    windowParams.width = LayoutParams.WRAP_CONTENT;
	    windowParams.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
	        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | 
	        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
	        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | 
	        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	    
	    windowParams.format = PixelFormat.TRANSLUCENT;
	    windowParams.windowAnimations = 0;    

	    Context context = getContext();
	    ImageView floatView = new ImageView(context);
	    
	    floatView.setImageBitmap(bitmap);
	    this.dragBitmap = bitmap;

	    this.windowManager = ((WindowManager)context.getSystemService("window"));
	    this.windowManager.addView(floatView, this.windowParams);
	    this.dragView = floatView;    
  }
  
  private void stopDrag()
  {
      // Each step checks for null, so this does nothing when no drag is showing.
      if (this.dragView != null)
      {
        WindowManager wm = (WindowManager)getContext().getSystemService("window");
        wm.removeView(this.dragView);
        // The image is detached before the bitmap is recycled, so the view no longer refers to it.
        this.dragView.setImageDrawable(null);
        this.dragView = null;
      }
	    if (this.dragBitmap != null)
	    {
	      this.dragBitmap.recycle();
	      this.dragBitmap = null;
	    }
  }
  
  /**
   * Sets each child back to wrap-content height and visible. When the index runs past the last
   * child, it lays the list out and tries the same index again, because rows growing back can
   * change which rows are present; the loop ends when a fresh layout still has no child there.
   * With rebuildAdapter, the adapter is first reattached and the first visible row is put back at
   * its old offset.
   */
  private void resetItemHeights(boolean rebuildAdapter)
  {
	    int i = 0;
	    while (true) {
	      View child = getChildAt(i);
	      if (child == null) {
	        if (rebuildAdapter) {
	          int firstPosition = getFirstVisiblePosition();
	          int firstTop = getChildAt(0).getTop();
	          setAdapter(getAdapter());
	          setSelectionFromTop(firstPosition, firstTop);
	        }
	        layoutChildren();
	        child = getChildAt(i);
	        if (child == null) {
	          break;
	        }        
	      }
	        ViewGroup.LayoutParams params = child.getLayoutParams();
	        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	        child.setLayoutParams(params);
	        child.setVisibility(View.VISIBLE);
	        i++;
	    }
  }
  
  public boolean onInterceptTouchEvent(MotionEvent event)
  {
    // A drag starts only on a press while a drop listener is set; returning true below claims the
    // rest of the gesture for onTouchEvent.
    if ((dropListener != null) && (event.getAction() == MotionEvent.ACTION_DOWN))
    {
      int x = (int)event.getX();
      int y = (int)event.getY();
      
      event.getRawX();
      int rawY = (int)event.getRawY();
      int touchedPosition = pointToPosition(x, y);
      
      if (touchedPosition != AdapterView.INVALID_POSITION)
      {
        ViewGroup item = (ViewGroup)getChildAt(touchedPosition - getFirstVisiblePosition());
        // Measured before the handle test, so they describe the touched row even if no drag
        // starts.
        itemHeight = item.getHeight();
        itemHalfHeight = (itemHeight / 2);
        touchOffsetY = (y - item.getTop());
        screenYOffset = (rawY - y);

        View dragHandle = item.findViewById(R.id.drag_icon);
        
        dragHandle.getDrawingRect(this.hitRect);
        
        if (dragHandle.getVisibility() == View.VISIBLE && x >= dragHandle.getLeft() && x <= dragHandle.getLeft() + dragHandle.getWidth())
        {
        	item.setDrawingCacheEnabled(true);        
          	// The cache is copied before caching is turned off, because turning it off discards
          	// the cache bitmap.
          	Bitmap snapshot = Bitmap.createBitmap(item.getDrawingCache());
          	item.setDrawingCacheEnabled(false);

          	startDrag(snapshot, y);
          	dropPosition = touchedPosition; 
          	sourcePosition = touchedPosition;
      
          	listHeight = getHeight();
          	int touchSlop = this.touchSlop;
          	// Example: list 900 px, y 450, slop 16 gives limits 300 and 600; a press at y 100
          	// gives an upper limit of 84.
          	scrollUpperLimit = Math.min(y - touchSlop, listHeight / 3);
          	scrollLowerLimit = Math.max(y + touchSlop, 2 * listHeight / 3);
          	return true;
        }
        // A press off the handle removes any floating row still shown.
        stopDrag();
      }
    }

    return super.onInterceptTouchEvent(event);
  }

  public boolean onTouchEvent(MotionEvent event)
  {
    if (gestureDetector != null)
      gestureDetector.onTouchEvent(event);
    // Without a listener or a floating view, the list handles touches itself; during a drag every
    // event is consumed.
    if ((dropListener == null) || (dragView == null))
      return super.onTouchEvent(event);

    switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	    case MotionEvent.ACTION_MOVE:
	    	
	        int x = (int)event.getX();
	        int y = (int)event.getY();
	        updateDragView(x,y);
	        
	        int position = findDropPosition(y);
	        
	        
	        if (position >= 0 || position == AdapterView.INVALID_POSITION) {
	          if ((event.getAction() == MotionEvent.ACTION_DOWN) || (position != dropPosition)) {
	            // -1 means the probe fell below the last row, so the last visible row becomes the
	            // target; rows are resized only on a press or when the target changes.
	            dropPosition = (position == -1 ? getLastVisiblePosition() : position);

	            updateItemVisibility();
	          }
	          
	          adjustScrollBounds(y);
	          
	          int scrollStep = 0;
	          if (y > scrollLowerLimit) {
	            // Example: list 900 px with lower limit 600 puts the midpoint at 750, so y 800
	            // scrolls 16 px per event and y 650 scrolls 4; going up, the fast zone is below
	            // half the upper limit.
	            scrollStep = y > (scrollLowerLimit + listHeight) / 2 ? 16 : 4;
	          } else if (y < scrollUpperLimit) {
	            scrollStep = y < scrollUpperLimit / 2 ? -16 : -4;
	          }
	          
	          if (scrollStep != 0) {
	            // Takes the row at the list's vertical middle, probing 64 px plus a divider lower
	            // if the middle lands on a divider.
	            position = pointToPosition(0, listHeight / 2);
	            if (position == AdapterView.INVALID_POSITION) {
	              position = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
	            }
	            View child = getChildAt(position - getFirstVisiblePosition());
	            if (child != null) {
	              // Scrolls by re-anchoring the middle row scrollStep px higher.
	              setSelectionFromTop(position, child.getTop() - scrollStep);
	            }
	          }
	        }

	        return true;
        default:
        	return true;
        case MotionEvent.ACTION_UP:       	
        case MotionEvent.ACTION_CANCEL:
        	// The floating row's bounds are read before stopDrag discards it; its drawing rect
        	// starts at 0, so right is its width.
        	Rect rect = this.hitRect;    
            dragView.getDrawingRect(rect);

            stopDrag();

            // Example: a 400 px row released at x above 300 cancels the move and rebuilds the rows
            // from the adapter.
            if (deleteMode == 1 && event.getX() > rect.right * 3 / 4)
            {
            	resetItemHeights(true);
            	return true;
            }   
            
            // drop receives the original and target positions, and only when the target is a valid
            // adapter position.
            if (dropListener != null && (dropPosition >= 0 && dropPosition < getCount())){
            	dropListener.drop(sourcePosition, dropPosition);
            }
            
            resetItemHeights(false);
            return true;

    }

}
  
  public void setDragListener(DragListener listener){}
  
  private void updateItemVisibility() {
	    View sourceView = getChildAt(sourcePosition - getFirstVisiblePosition());
	    
	    int dropViewChild = dropPosition - getFirstVisiblePosition();
	    // When dropping below the source, the source still takes a child slot above the target, so
	    // the target child index moves one further. Example: first visible 10, source 12, drop 14
	    // gives child index 5.
	    if (dropPosition > sourcePosition) {
	    	dropViewChild++;
	    }
	    for (int i = 0; ; i++) {
		      View child = getChildAt(i);
		      if (child == null) {
		        break;
		      }

		      int height = itemHeight;
		      int visibility = View.VISIBLE;
		      if (child.equals(sourceView)) 
		      {
		        // The hidden source shrinks to 1 px only when the target differs from it; over its
		        // own slot it keeps full height.
		        if (dropPosition != sourcePosition) {
		          height = 1;
		        }
		        visibility = View.INVISIBLE;
		      } 
		      else 
		      {
		        if ((i == dropViewChild) && 
		          (dropPosition < getCount() - 1)) {
		          height = collapsedHeight;
		        }
		      }
		      ViewGroup.LayoutParams params = child.getLayoutParams();
		      params.height = height;
		      child.setLayoutParams(params);
		      child.setVisibility(visibility);
	    }
  }

  public void setDropListener(DropListener dropListener)
  {
    this.dropListener = dropListener;
  }

  public void setRemoveListener(RemoveListener removeListener){}

  public static abstract interface DragListener
  {
	  
  }

  public static abstract interface DropListener
  {
    /**
     * Called on release with the dragged row's position and a target within the adapter's count.
     */
    public abstract void drop(int from, int to);
  }

  public static abstract interface RemoveListener
  {
	  
  }
  
}
