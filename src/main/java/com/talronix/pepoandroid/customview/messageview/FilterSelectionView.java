/*
 * Builds a horizontally scrolling row of filter buttons from a list of filter names and reports
 * taps to a listener. The constructor inflates the layout, keeps only the names found in
 * SUPPORTED_FILTERS and adds one icon-and-label item per remaining name to the inner container,
 * each item sized from the screen width. Taps on any item reach onClick, which forwards the item's
 * tag (the filter name) through the weakly held FilterListener. Callers take the scroll view from
 * getView, which yields null when no supported filter remains.
 */
package com.talronix.pepoandroid.customview.messageview;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talronix.pepoandroid.customview.typeface.PepoSemiBoldTextView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class FilterSelectionView extends HorizontalScrollView implements View.OnClickListener {

  public static final int MIN_ITEM_WIDTH = ResourceHelper.getDimensionValue(R.dimen.dp_50);
  /**
   * Allowed filter names. Their order here doesn't matter, since items follow the order of the
   * list passed to the constructor.
   */
  public final ArrayList<String> SUPPORTED_FILTERS = new ArrayList<>(Arrays.asList("featured", "trending", "spotlights", "by_guest_user", "my_posts"));
  ArrayList<String> filters;
  HorizontalScrollView scrollView;
  private LinearLayout container;
  /**
   * Held weakly, so this view doesn't keep the listener alive; once the listener is collected,
   * taps are dropped.
   */
  private WeakReference<FilterListener> listenerRef;

  public FilterSelectionView(Context context, ArrayList<String> filterList) {
    super(context);
    this.filters = filterList;
    View view = LayoutInflater.from(context).inflate(R.layout.channel_filter_selection_layout, this, false);
    this.scrollView = view.findViewById(R.id.scroll_view);
    this.container = scrollView.findViewById(R.id.main_ll);
    populateFilters(context);
  }

  public void setmListener(FilterListener listener) {
    listenerRef = new WeakReference<>(listener);
  }

  private FilterListener getmListener() {
    return listenerRef != null ? listenerRef.get() : null;
  }

  /**
   * Returns null rather than an empty row when filtering left no names, so callers can skip adding
   * it.
   */
  public HorizontalScrollView getView() {
    return filters.size() > 0 ? scrollView : null;
  }

  /**
   * Keeps caller order and duplicates; for example ["trending", "unknown", "trending"] gives
   * ["trending", "trending"].
   */
  private ArrayList<String> getSupportedFilters() {
    ArrayList<String> supportedFilters = new ArrayList<>();
    for (int i = 0; i < filters.size(); i++) {
      String filtername = filters.get(i);
      if (SUPPORTED_FILTERS.contains(filtername)) {
        supportedFilters.add(filtername);
      }
    }
    return supportedFilters;
  }

  private void populateFilters(Context context) {
    // Replaces the caller's list with the supported subset, so the size check in getView counts
    // only names that produce items.
    filters = getSupportedFilters();
    if (filters.size() > 0) {
      // Integer division splits AppGlobals.screenWidthPx evenly across items. For example,
      // 1000 / 4 = 250 is kept, while 150 / 4 = 37 is raised to MIN_ITEM_WIDTH.
      int itemWidth = AppGlobals.screenWidthPx / filters.size();
      itemWidth = itemWidth <= MIN_ITEM_WIDTH ? MIN_ITEM_WIDTH : itemWidth;

      // One params object is shared by every item, so all items get the same width and centred
      // gravity.
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      layoutParams.width = itemWidth;
      layoutParams.gravity = Gravity.CENTER;

      for (int i = 0; i < filters.size(); i++) {
        LinearLayout filterItemView = createFilterItem(filters.get(i), context);
        filterItemView.setLayoutParams(layoutParams);
        container.addView(filterItemView);
      }
    }
  }

  private LinearLayout createFilterItem(String filter, Context context) {
    LinearLayout linearLayout = new LinearLayout(context);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    ImageView filterIcon = new ImageView(context);
    PepoSemiBoldTextView filterText = new PepoSemiBoldTextView(context);
    filterText.setTextColor(ResourceHelper.getColorValue(R.color.color_75a9b0));
    filterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
    filterText.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    textViewParams.gravity = Gravity.CENTER_HORIZONTAL;
    textViewParams.topMargin = 0;
    filterText.setLayoutParams(textViewParams);
    linearLayout.addView(filterIcon);
    linearLayout.addView(filterText);

    // Only supported names reach here, so each item gets a tag. The tag, not the view id, tells
    // items apart in onClick.
    switch (filter) {
      case "trending":
        linearLayout.setTag("trending");
        filterIcon.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.icon_hot));
        filterText.setText("trending".toUpperCase());
        break;
      case "featured":
        linearLayout.setTag("featured");
        filterIcon.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.icon_featured));
        filterText.setText("featured".toUpperCase());
        break;
      case "by_guest_user":
        linearLayout.setTag("by_guest_user");
        filterIcon.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.icon_q_a));
        filterText.setText("Q&A");
        break;
      case "spotlights":
        linearLayout.setTag("spotlights");
        filterIcon.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.icon_spotlights));
        filterText.setText("spotlights".toUpperCase());
        break;
      case "my_posts":
        linearLayout.setTag("my_posts");
        filterIcon.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.icon_my_posts));
        filterText.setText("MY POSTS");
        break;
    }

    // Every item gets the same id, so the id alone can't identify which filter was tapped.
    linearLayout.setId(R.id.filter_item);
    linearLayout.setOnClickListener(this);

    int[] padding = new int[2];
    padding[0] = ResourceHelper.getDimensionValue(R.dimen.dp_6);
    padding[1] = ResourceHelper.getDimensionValue(R.dimen.dp_5);
    ResourceHelper.getDimensionValue(R.dimen.dp_1);

    // Only vertical padding is applied: the top comes from dp_6 and the bottom from dp_5.
    linearLayout.setPadding(0, padding[0], 0, padding[1]);

    return linearLayout;
  }

  @Override
  public void onClick(View v) {
    FilterListener listener = getmListener();
    if (getmListener() != null) {
      // Every tag set in createFilterItem is a String filter name, so the cast holds for items
      // built here.
      listener.onFilterSelected((String) v.getTag());
    }
  }

  public interface FilterListener {
    void onFilterSelected(String filter);
  }
}
