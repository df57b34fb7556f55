/*
 * Shows one GifImageView per entry of the pages list, each playing the GIF asset at that path.
 * getCount follows the list's size, so the list must not change while the pager shows it; pages
 * are built and added to the container on demand and removed when the pager drops them.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * One tutorial page per GIF asset name, in the order given.
 */
public class TutorialPagerAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<String> pages;

    public TutorialPagerAdapter(Context context, ArrayList<String> pages) {
        this.context = context;
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity check is enough
        // here.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GifImageView page = new GifImageView(context);
        try {
            // A missing or unreadable asset only logs the IOException; the page is still added and
            // shows nothing.
            page.setImageDrawable(new GifDrawable(context.getAssets(), pages.get(position)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
