/*
 * Shows a scrolling emoji picker with category tabs and reports picked emojis to a listener.
 * initViews inflates the layout, finds the views, wires the back button and scroll tracking, then
 * calls populateEmojis, which fills items with each category name followed by that category's
 * emoji list, records each name's position on its tab and wires the tab clicks. Scrolling updates
 * the header text and selected tab from the first visible row, and a tab click scrolls the list to
 * its category. A clicked emoji is saved to recents and passed on with the chat and message ids
 * set beforehand.
 */
package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.emoji.ActivityEmojis;
import com.talronix.pepoandroid.customview.emoji.Emoji;
import com.talronix.pepoandroid.customview.emoji.EmojiLoader;
import com.talronix.pepoandroid.customview.emoji.FlagEmojis;
import com.talronix.pepoandroid.customview.emoji.FoodEmojis;
import com.talronix.pepoandroid.customview.emoji.NatureEmojis;
import com.talronix.pepoandroid.customview.emoji.ObjectEmojis;
import com.talronix.pepoandroid.customview.emoji.PlaceEmojis;
import com.talronix.pepoandroid.customview.emoji.RecentEmojis2;
import com.talronix.pepoandroid.customview.emoji.SmileyEmojis;
import com.talronix.pepoandroid.helpers.adapters.EmojiCategoryAdapter;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EmojiPickerView extends FrameLayout implements EmojiCategoryAdapter.EmojiClickListener {

    /**
     * Held weakly so the picker does not keep its listener alive; when it was never set or has
     * been cleared, callbacks are skipped.
     */
    private WeakReference<EmojiSelectionListener> listenerRef;

    public void setmListener(EmojiSelectionListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    private EmojiSelectionListener getmListener() {
        if (listenerRef != null) {
            return listenerRef.get();
        } else {
            return null;
        }
    }

    /**
     * Both ids are passed back unchanged with every pick and stay 0 if never set.
     */
    private long messageId;
    private long chatId;
    private String heading;
    private TextView allReactionsText;
    private TextView headerText;
    private ImageView backButton;
    private ListView emojiListView;
    private LinearLayout mainLayout;
    private EmojiCategoryAdapter emojiAdapter;
    /**
     * Maps each category key to its tab button and the position of its name in items; filled in
     * initViews before populateEmojis sets the positions.
     */
    private HashMap<String, CategoryTab> categoryTabs = new HashMap<>();
    private Context context;
    /**
     * Key of the selected tab; it has to be a key in categoryTabs, since the scroll and click
     * handlers look it up to deselect its button.
     */
    private String currentCategory;
    /**
     * Alternates a String category name with that category's ArrayList of Emoji, and is the same
     * list handed to the adapter.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private boolean hasRecent = false;

    public EmojiPickerView(Context context) {
        super(context);
        this.context = context;
    }

    public EmojiPickerView(Context context, String heading) {
        super(context);
        this.context = context;
        this.heading = heading;
    }

    public void setmMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void setmChatId(long chatId) {
        this.chatId = chatId;
    }

    public void setmHeading(String heading) {
        this.heading = heading;
        // A non-empty heading needs allReactionsText, which only initViews assigns; a null or
        // empty heading leaves the current text untouched.
        if (!TextUtils.isEmpty(this.heading)) {
            allReactionsText.setText(this.heading);
        }
    }

    public void initViews() {
        inflate(getContext(), R.layout.emojicons, this);


        allReactionsText = (TextView) findViewById(R.id.all_reactions);
        // Applies a heading given to the constructor now that the text view exists.
        setmHeading(heading);
        emojiListView = (ListView) findViewById(R.id.emoji_list_view);
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);

        // Keys must match the category names put in items by populateEmojis, because the scroll
        // handler looks tabs up by the name it reads from items.
        categoryTabs.put("recent", new CategoryTab((ImageButton) findViewById(R.id.emojis_tab_0)));
        categoryTabs.put("people", new CategoryTab((ImageButton) findViewById(R.id.emojis_tab_1)));
        categoryTabs.put("nature", new CategoryTab((ImageButton) findViewById(R.id.emojis_tab_2)));
        categoryTabs.put("food", new CategoryTab((ImageButton) findViewById(R.id.emojis_tab_3)));
        categoryTabs.put("activities", new CategoryTab((ImageButton) findViewById(R.id.emojis_tab_4)));
        categoryTabs.put("places", new CategoryTab((ImageButton) findViewById(R.id.emojis_tab_5)));
        categoryTabs.put("objects", new CategoryTab((ImageButton) findViewById(R.id.emojis_tab_6)));
        categoryTabs.put("flags", new CategoryTab((ImageButton) findViewById(R.id.emojis_tab_7)));
        categoryTabs.put("symbols", new CategoryTab((ImageButton) findViewById(R.id.emojis_tab_8)));

        headerText = (TextView) findViewById(R.id.header_category);
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                EmojiSelectionListener listener = getmListener();
                if (listener != null) {
                    listener.onBackPressed();
                }
            }
        });
        emojiListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int scrollState;
            private int firstVisible;
            private int totalCount;
            private int visibleCount;

            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {
                this.scrollState = scrollState;
                checkScrollEnd();
            }

            @Override
            public void onScroll(AbsListView listView, int firstVisible,
                                 int visibleCount, int totalCount) {
                this.firstVisible = firstVisible;
                this.visibleCount = visibleCount;
                this.totalCount = totalCount;

                // Keep the header text and the selected tab in sync with the visible category
                if (items.size() > 0) {

                    boolean updateHeader = true;
                    String category;

                    // A String at the first visible position is itself a category heading;
                    // otherwise that row is an emoji list and its heading sits one position
                    // earlier.
                    if (items.get(firstVisible) instanceof String) {
                        category = (String) items.get(firstVisible);
                        // Compared ignoring case; when the category is already shown, the tabs are
                        // left alone so the selection is not redone on every scroll frame.
                        if (category.equalsIgnoreCase(headerText.getText().toString())) {
                            updateHeader = false;
                        } else {
                            headerText.setText(category);
                        }
                    } else {
                        category = ((String) items.get(firstVisible - 1));
                        if (category.equalsIgnoreCase(headerText.getText().toString())) {
                            updateHeader = false;
                        } else {
                            headerText.setText(category);
                        }
                    }

                    if (updateHeader) {
                        // The old tab is deselected and the new one selected, so only one stays
                        // highlighted.
                        categoryTabs.get(currentCategory).getButton().setSelected(false);
                        categoryTabs.get(category).getButton().setSelected(true);
                        currentCategory = category;
                    }
                }

            }

            private void checkScrollEnd() {
                if (totalCount - firstVisible == visibleCount && scrollState == SCROLL_STATE_IDLE) {

                }
            }


        });
        // Returning true marks every touch on the main layout as handled, so it stops there
        // instead of reaching views behind the picker.
        mainLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // Runs last because it sets positions on the tabs created above and needs emojiListView.
        populateEmojis();
    }

    private void populateEmojis() {
        int index = 0;
        // Whether recents exist decides whether the recent section and its tab appear at all.
        ArrayList<Emoji> recentEmojis = RecentEmojis2.getRecents();
        emojiAdapter = new EmojiCategoryAdapter(this, context);
        emojiListView.setAdapter(emojiAdapter);

        // Each category adds two items, so index++ then index += 1 moves the position by two: with
        // recents, recent is 0, people 2, nature 4 and symbols 16; without them, people is 0 and
        // symbols 14.
        if (recentEmojis.size() > 0) {
            hasRecent = true;
            items.add("recent");
            categoryTabs.get("recent").setIndex(index++);
            items.add(recentEmojis);
            index += 1;
        }

        items.add("people");
        categoryTabs.get("people").setIndex(index++);
        items.add(SmileyEmojis.getSmileys());
        index += 1;

        items.add("nature");
        categoryTabs.get("nature").setIndex(index++);
        items.add(NatureEmojis.getNatureEmojis());
        index += 1;

        items.add("food");
        categoryTabs.get("food").setIndex(index++);
        items.add(FoodEmojis.getFoodEmojis());
        index += 1;

        items.add("activities");
        categoryTabs.get("activities").setIndex(index++);
        items.add(ActivityEmojis.getActivities());
        index += 1;

        items.add("places");
        categoryTabs.get("places").setIndex(index++);
        items.add(PlaceEmojis.getPlaces());
        index += 1;

        items.add("objects");
        categoryTabs.get("objects").setIndex(index++);
        items.add(ObjectEmojis.getObjects());
        index += 1;

        items.add("flags");
        categoryTabs.get("flags").setIndex(index++);
        items.add(FlagEmojis.getFlagEmojis());
        index += 1;

        items.add("symbols");
        categoryTabs.get("symbols").setIndex(index++);
        items.add(EmojiLoader.getEmojis());
        index += 1;

        // The adapter gets the list only after every section is in.
        emojiAdapter.setItems(items);

        if (hasRecent) {
            currentCategory = "recent";
        } else {
            currentCategory = "people";
            // Without recents the list starts at people, so the recent tab is hidden.
            categoryTabs.get("recent").getButton().setVisibility(GONE);
        }

        for (final Map.Entry<String, CategoryTab> entry : categoryTabs.entrySet()) {
            // Reduces to every tab when recents exist, and otherwise every tab but recent, which
            // gets no click handler.
            if (hasRecent || (!hasRecent && !entry.getKey().equalsIgnoreCase("recent"))) {
                entry.getValue().getButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int index = (entry.getValue()).getIndex();
                        // index + 1 is the emoji list row after the heading; it is placed 5 pixels
                        // below the top of the list.
                        emojiListView.setSelectionFromTop(index + 1, 5);
                        entry.getValue().getButton().setSelected(true);
                        categoryTabs.get(currentCategory).getButton().setSelected(false);
                        currentCategory = entry.getKey();
                        headerText.setText(entry.getKey());
                    }
                });
            }

        }
    }

    public void saveToRecent(Emoji emoji) {
        RecentEmojis2.addRecent(emoji, false);
    }

    @Override
    public void onEmojiClick(Emoji emoji) {
        // Saved before the listener is told, so the emoji reaches the recent store even when no
        // listener remains.
        saveToRecent(emoji);

        EmojiSelectionListener listener = getmListener();

        if (listener != null) {
            listener.onEmojiPicked(emoji, chatId, messageId);
        }
    }

    public interface EmojiSelectionListener {
        void onEmojiPicked(Emoji emoji, long chatId, long messageId);

        void onBackPressed();
    }

    /**
     * Pairs a tab button with the position of its category heading in items.
     */
    private class CategoryTab {
        ImageButton button;
        int index;

        public CategoryTab(ImageButton button) {
            this.button = button;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public ImageButton getButton() {
            return button;
        }
    }

}
