/*
 * Shows a four-page swipeable tutorial with a close button that finishes the activity. The image
 * file names go to TutorialPagerAdapter, which backs the ViewPager. Whenever a page is selected,
 * the listener passes its index to updatePagerImage so the indicator image matches the visible
 * page.
 */
package com.dorrero.android.demoapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.dorrero.android.brandmarkapp.R;

import adapter.TutorialPagerAdapter;

import java.util.ArrayList;

public class TutorialActivity extends Activity {
    private ArrayList<String> pageImages = new ArrayList<String>();
    private TutorialPagerAdapter pagerAdapter;
    private ImageView pagerImage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        ((ImageButton) findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        pagerImage = (ImageView) findViewById(R.id.ivPager);
        // List order is page order, so name n becomes page n and lines up with case n in
        // updatePagerImage.
        pageImages.add("t1.gif");
        pageImages.add("t2.gif");
        pageImages.add("t3.gif");
        pageImages.add("t4.gif");
        pagerAdapter = new TutorialPagerAdapter(TutorialActivity.this, pageImages);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // The page listener is attached only after this call, so the indicator for page 0 comes
        // from the layout, not from updatePagerImage.
        pager.setCurrentItem(0);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
            
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int currPage) {
                updatePagerImage(currPage);
            }
        });
    }
    
    /**
     * Maps page index 0–3 to its indicator drawable; any other index leaves the image unchanged,
     * so adding a page here needs a matching case.
     */
    public void updatePagerImage(int currPage) {
        switch (currPage) {
        case 0:
            pagerImage.setImageResource(R.drawable.tab1);
            break;
        case 1:
            pagerImage.setImageResource(R.drawable.tab2);
            break;
        case 2:
            pagerImage.setImageResource(R.drawable.tab3);
            break;
        case 3:
            pagerImage.setImageResource(R.drawable.tab4);
            break;
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
          // Re-applies these system UI flags every time the window gains focus.
          getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                           | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
      }    
}
