/*
 * Pager adapter that builds one page per entry of titles and fills each page's two text views from
 * the lists at that position. Each page is the inflated view itself, added to and removed from the
 * pager container directly. No page state is saved or restored.
 */
package com.talronix.pepoandroid.customview;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.production.R;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

    private ArrayList<String> titles, subtitles;
    private LayoutInflater inflater;

    public ImagePagerAdapter(ArrayList<String> titles, ArrayList<String> subtitles) {
        this.titles = titles;
        this.subtitles = subtitles;
        inflater = LayoutInflater.from(AppGlobals.application);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // The page count comes from titles alone, so subtitles needs at least as many entries or
        // instantiateItem throws.
        return titles.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.sliding_images_layout, container, false);
        assert view != null;
        TextView titleTv = view.findViewById(R.id.getting_started_text);
        TextView subtitleTv = view.findViewById(R.id.getting_started_name);
        titleTv.setText(titles.get(position));
        // The subtitle is shown after a fixed prefix character and a space.
        subtitleTv.setText("\ud83d\udcf7 "+subtitles.get(position));
        container.addView(view, 0);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the page view itself as the key object.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
