/*
 * Full-screen title view that holds a title image and a progress bar, both inflated from its own
 * layout and kept in fields so callers can update them while the screen shows.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belratix.app.R;

public class TitleScreenView extends FrameLayout
{
    protected ImageView titleImage;
    protected ProgressBar progressBar;
    
    public TitleScreenView(Context context)
    {
        super(context);
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.title_screen_view, this, true);
        titleImage = (ImageView) findViewById(R.id.title_image);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning true consumes every touch, so no touch reaches the views underneath the title
        // screen.
        return true;
    }
}
