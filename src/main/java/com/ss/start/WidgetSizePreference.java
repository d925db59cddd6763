/*
 * Shows a live preview of the app widget whose id is stored under "widgetId" in the default
 * preferences and lets the user resize it by dragging edge handles. onCreateView builds the frame
 * once and reuses it afterwards. update puts the widget view in the frame and posts attachResizer,
 * which lays the handle overlay over the widget after layout. onTouch records the starting size on
 * ACTION_DOWN, updateResizer resizes the overlay while the finger moves, and ACTION_UP copies the
 * size to the widget and saves it as "widgetWidth" and "widgetHeight".
 */
package com.ss.start;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class WidgetSizePreference extends Preference implements View.OnTouchListener {
    private RelativeLayout frame;
    /**
     * The overlay is this many pixels larger than the widget on every side, so its handles sit
     * just outside the widget's edges.
     */
    private final int RESIZER_MARGIN = 20;
    private View resizer;
    /**
     * -1 means no widget is shown; update compares this with the stored id, so an unchanged id
     * does not rebuild the preview.
     */
    private int widgetId = -1;
    private int downRawX;
    private int downRawY;
    private int oldWidth;
    private int oldHeight;

    public WidgetSizePreference(Context context) {
        super(context);
    }

    public WidgetSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetSizePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View preferenceView;

        // The frame is built only once; later calls return its existing FrameLayout parent, so the
        // preview and overlay survive being rebound.
        if (frame == null) {
            FrameLayout layout = new FrameLayout(getContext());
            preferenceView = layout;
            frame = new RelativeLayout(getContext());
            frame.setBackgroundResource(R.drawable.check_repeat);
            layout.addView(frame, ViewGroup.LayoutParams.MATCH_PARENT, 
                           U.PixelFromDP(getContext(), 200));
            // Called only after frame is assigned, because update does nothing while frame is
            // null.
            update();

            // Inflated here but added to the frame only by attachResizer, once the widget has a
            // size.
            resizer = View.inflate(getContext(), R.layout.resizer, null);
            setOnTouchListenerForResizer();
        } else {
        	preferenceView = (View) frame.getParent();
        }

        return preferenceView;
    }

	public void update() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        int newId = prefs.getInt("widgetId", -1);
        // Rebuilds only when the stored id changed, is positive and the frame exists; a stored 0
        // matches neither branch and leaves the preview as it is.
        if (widgetId != newId && newId > 0 && frame != null) {
        	int width = prefs.getInt("widgetWidth", 0);
        	int height = prefs.getInt("widgetHeight", 0);
        	
            frame.removeAllViews();
            // Set before the provider lookup, so if info is null or createView fails, the same id
            // is not retried until the stored id changes.
            widgetId = newId;
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(getContext().getApplicationContext());
            AppWidgetHost widgetHost = new AppWidgetHost(getContext().getApplicationContext(), 0);
            AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(widgetId);
            if (info != null) {
                AppWidgetHostView hv;
                try {
                    hv = widgetHost.createView(getContext(), widgetId, info);
                } catch (OutOfMemoryError e) {
					e.printStackTrace();
					return;
				}
                // A stored 0 means no size was saved yet, so the width and height fall back to
                // values computed from the provider info.
                if (width == 0) {
					width = U.getMinWidgetWidth(getContext(), info);
				}
                if (height == 0) {
					height = U.getMinWidgetHeight(getContext(), info);
				}
                RelativeLayout.LayoutParams params = 
                		new RelativeLayout.LayoutParams(width, height);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                frame.addView(hv, params);

                // Posted so that attachResizer runs after the layout pass, when the widget has a
                // real width and height; called directly, both would still be 0 and it would
                // return early.
                frame.post(new Runnable() {
					@Override
					public void run() {
						attachResizer();
					}
				});
            }
        } else if (newId < 0 && frame != null) {
            frame.removeAllViews();
            widgetId = newId;
        }
    }

    private void attachResizer() {
    	// Index 0 is the widget, because update empties the frame and adds the widget before the
    	// overlay is added.
    	View child = frame.getChildAt(0);
    	if (child == null) {
    		return;
    	}
    	
    	int width = child.getWidth();
    	int height = child.getHeight();
    	
    	// Returns while either side is still 0, meaning the widget has not been laid out.
    	if (width * height <= 0) {
    		return;
    	}
    	
        // A 300x200 widget gets a 340x240 overlay, centred, with -20 margins on all four sides, so
        // its border extends 20 px past each widget edge.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                width + RESIZER_MARGIN * 2, 
                height + RESIZER_MARGIN * 2);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.bottomMargin = -RESIZER_MARGIN;
        params.rightMargin = -RESIZER_MARGIN;
        params.topMargin = -RESIZER_MARGIN;
        params.leftMargin = -RESIZER_MARGIN;
        // A view can have only one parent, so the overlay is detached before it is added again
        // when attachResizer runs a second time.
        if (resizer.getParent() != null) {
            ViewGroup oldParent = (ViewGroup) resizer.getParent();
            oldParent.removeView(resizer);
        }
        frame.addView(resizer, params);
    }

    private void setOnTouchListenerForResizer() {
        resizer.findViewById(R.id.pickerT).setOnTouchListener(this);
        resizer.findViewById(R.id.pickerB).setOnTouchListener(this);
        resizer.findViewById(R.id.pickerL).setOnTouchListener(this);
        resizer.findViewById(R.id.pickerR).setOnTouchListener(this);
        
        // The overlay body listens too, so touches that land between the handles are also consumed
        // by onTouch.
        resizer.setOnTouchListener(this);
    }

    /**
     * Hides the four handle images while a handle is being dragged.
     */
    private void onTouchDownResizer() {
        ((ImageView) resizer.findViewById(R.id.pickerT)).setImageResource(R.drawable.transparent);
        ((ImageView) resizer.findViewById(R.id.pickerB)).setImageResource(R.drawable.transparent);
        ((ImageView) resizer.findViewById(R.id.pickerL)).setImageResource(R.drawable.transparent);
        ((ImageView) resizer.findViewById(R.id.pickerR)).setImageResource(R.drawable.transparent);
    }

    /**
     * Restores the handle images: the height marker on top and bottom, the width marker on left
     * and right.
     */
    private void onTouchUpResizer() {
        ((ImageView) resizer.findViewById(R.id.pickerT)).setImageResource(R.drawable.camera_crop_height);
        ((ImageView) resizer.findViewById(R.id.pickerB)).setImageResource(R.drawable.camera_crop_height);
        ((ImageView) resizer.findViewById(R.id.pickerL)).setImageResource(R.drawable.camera_crop_width);
        ((ImageView) resizer.findViewById(R.id.pickerR)).setImageResource(R.drawable.camera_crop_width);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        int rawX = (int) ev.getRawX();
        int rawY = (int) ev.getRawY();
        RelativeLayout.LayoutParams params;
    	switch (ev.getAction()) {
    	// Records the widget's current size and the raw screen position; raw coordinates are used
    	// because the touched views change size during the drag.
    	case MotionEvent.ACTION_DOWN:
    		View widget = frame.getChildAt(0);
        	oldWidth = widget.getWidth();
        	oldHeight = widget.getHeight();
            if (v != resizer) {
            	onTouchDownResizer();
			}
            downRawX = rawX;
            downRawY = rawY;
            // Keeps the frame's ancestors, such as the scrolling preference list, from taking over
            // the gesture until it ends.
            frame.requestDisallowInterceptTouchEvent(true);
    		break;
    	case MotionEvent.ACTION_MOVE:
            updateResizer(v, rawX, rawY);
    		break;
    	case MotionEvent.ACTION_CANCEL:
            // A cancelled gesture puts the resizer back to its starting size, shows the handles
            // again and saves nothing.
            params = (RelativeLayout.LayoutParams) resizer.getLayoutParams();
            params.width = oldWidth + RESIZER_MARGIN * 2;
            params.height = oldHeight + RESIZER_MARGIN * 2;
            frame.updateViewLayout(resizer, params);
            onTouchUpResizer();
            frame.requestDisallowInterceptTouchEvent(false);
    		break;
    	case MotionEvent.ACTION_UP:
            onTouchUpResizer();
            // Applies the final finger position to the overlay before its size is copied to the
            // widget.
            updateResizer(v, rawX, rawY);
            
            widget = frame.getChildAt(0);
            params = (RelativeLayout.LayoutParams) widget.getLayoutParams();
            // The widget size is the overlay size less the margin on both sides, for example
            // 340x240 back to 300x200; it is saved so update uses it the next time.
            params.width = resizer.getWidth() - RESIZER_MARGIN * 2;
            params.height = resizer.getHeight() - RESIZER_MARGIN * 2;
            frame.updateViewLayout(widget, params);
            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("widgetWidth", params.width);
            editor.putInt("widgetHeight", params.height);
            editor.commit();
            
            frame.requestDisallowInterceptTouchEvent(false);
    		break;
    	}
        return true;
    }

    private void updateResizer(View v, int rawX, int rawY) {
        // Starts from the size at ACTION_DOWN, so each move is measured from where the gesture
        // began rather than added to the previous move.
        int width = oldWidth + RESIZER_MARGIN * 2;
        int height = oldHeight + RESIZER_MARGIN * 2;
        // the widget stays centered, so each edge moves both sides
        switch (v.getId()) {
            case R.id.pickerT:
                // Dragging the top handle up by 15 px makes rawY - downRawY = -15, so the height
                // grows by 30.
                height -= (rawY - downRawY) * 2;
                break;
            case R.id.pickerB:
                height += (rawY - downRawY) * 2;
                break;
            case R.id.pickerR:
                width += (rawX - downRawX) * 2;
                break;
            case R.id.pickerL:
                width -= (rawX - downRawX) * 2;
                break;
        }
        
        RelativeLayout.LayoutParams params = 
        		(RelativeLayout.LayoutParams) resizer.getLayoutParams();
        // A handle dragged past the centre leaves the widget one pixel, not a zero or negative size.
        params.width = Math.max(width, RESIZER_MARGIN * 2 + 1);
        params.height = Math.max(height, RESIZER_MARGIN * 2 + 1);
        frame.updateViewLayout(resizer, params);
    }  
}
