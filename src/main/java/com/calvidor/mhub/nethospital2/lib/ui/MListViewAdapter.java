/*
 * Binds a list of key-value maps to rows inflated from one layout resource. For each row, the
 * value stored under from[i] is written into the child view with id to[i], and the way it is bound
 * depends on that view's class name. Only the first getCount() items are shown, which is the
 * smaller of a load limit and the item total, so callers page by adding items with addListItem and
 * raising the limit with setLoadCount. A set of selected positions tints rows and drives
 * removeItems, which deletes the selected maps from the shared list when deletion is enabled. An
 * optional OnItemChildListener sees each child view before the adapter binds it.
 */
package com.calvidor.mhub.nethospital2.lib.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AnalogClock;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DigitalClock;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MListViewAdapter extends BaseAdapter {

    private static final String TAG = LogConsts.TAG_PREFIX + "MListViewAdapter";
    private static final boolean debug = false;
    /**
     * Map key whose Integer value is applied as the text color of TextView, Button and CheckBox
     * children in that row.
     */
    public final static String TColor = "textColor";
    private int[] to;
    private ArrayList<HashMap<String, Object>> listItems;
    private String[] from;
    private int resource;
    /**
     * Size of the data at construction; it seeds both loadCount and itemcount.
     */
    private int counts;
    private OnItemChildListener mO;
    private LayoutInflater mInflater;
    /**
     * Selected row positions stored as boxed Integers; initView reads them for the pressed
     * background and removeItems consumes them.
     */
    private Set selectedId = new HashSet();
    /**
     * Map key whose Integer value is a drawable resource set as the whole row's background; it is
     * applied after the selection tint, so it wins.
     */
    public final static String FLAG = "flag";
    /**
     * Upper bound on rows shown; it starts at 7 and is lowered to the item total at construction,
     * so 3 items give a limit of 3 while 20 items keep 7.
     */
    private int loadCount = 7;
    private boolean canDelete = false;
    private boolean isItemDiscolor = true;
    /**
     * Running total of items held in listItems, kept in step by addListItem and removeItems.
     */
    private int itemcount;
    public static final int LIST0 = 0;
    public static final int LIST1 = 1;
    public static final int LIST2 = 2;

    /**
     * @param context 运行上下文
     * @param data List<Map<String, ?>>对象,其中内容为：
     *        Map<String, ?> map = new HashMap<String, ?>();
     *        map.put(from中的元素, List中图片id或String);
     *        map.put(from中的元素, List中图片id或String);
     *        map.put(from中的元素, List中图片id或String);
     *        value可以为文字，或资源的id
     * @param resource XML文件中布局文件 该布局空间i 与Map<String, ?>的key值对应的
     * @param from Map<String, ?>中的关键字
     * @param to XML中的Id
     */
    public MListViewAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
            String[] from, int[] to, OnItemChildListener oc) {
        mO = oc;
        mInflater = LayoutInflater.from(context);
        this.resource = resource;
        this.to = to;
        this.from = from;
        // data must be an ArrayList or this cast throws; the adapter keeps that same list and
        // later adds to and removes from it. With null data every count stays 0 until
        // addListItem starts a list.
        this.listItems = (ArrayList<HashMap<String, Object>>) data;
        if (data != null)
            counts = data.size();
        if (counts < loadCount)
            loadCount = counts;
        itemcount = counts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = newLayoutView(position, null);
        } else {
            view = convertView;
            // A recycled row may still carry a selection or FLAG background from its previous
            // position; resetting it to white first means initView only ever sets backgrounds and
            // never has to clear them.
            view.setBackgroundColor(Color.WHITE);
        }
        initView(view, position);
        return view;

    }

    // 总共的数量
    @Override
    public int getCount() {
        // Returns the smaller of loadCount and itemcount: a limit of 7 with 20 items shows 7 rows,
        // and a limit of 30 with 20 items shows 20.
        int count = loadCount;
        if (loadCount > itemcount)
            count = itemcount;
        return count;
    }

    @Override
    public Object getItem(int position) {
        return listItems.get(position);
    }

    // 这项的id
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Appends the given maps to the end of the list and raises itemcount, creating the list when
     * the adapter was built with null data. It does not notify the view, so new rows become
     * visible only once loadCount covers them, for example via setLoadCount, which also notifies.
     */
    public void addListItem(ArrayList<HashMap<String, Object>> items) {
        if (items != null) {
            if (listItems == null) {
                listItems = new ArrayList<HashMap<String, Object>>();
            }
            int length0 = items.size();
            int newlength = itemcount + length0;

            for (int i = 0; i < length0; i++) {
                listItems.add(items.get(i));
            }
            itemcount = newlength;
            Log.d(TAG, "listItem>>>>>>" + listItems.size());
        }
    }

    public int getLoadCount() {
        return loadCount;
    }

    /**
     * The list is redrawn at once; a limit above itemcount is allowed because getCount clamps it.
     */
    public void setLoadCount(int count) {
        loadCount = count;
        notifyDataSetChanged();
    }

    private void initView(View view, int position) {

        // The selection tint is applied first so that a FLAG background set just below overrides
        // it for that row.
        if (selectedId.contains(position) && isItemDiscolor)
            view.setBackgroundResource(R.drawable.pf_tableview_press);
        Map<String, ?> map = listItems.get(position);

        // 更新view项的背景色
        if (map.get(FLAG) != null)
            view.setBackgroundResource(((Integer) map.get(FLAG)).intValue());
        // 将看到的view设置 item在lv中所在的position
        view.setTag(Integer.valueOf(position));
        String[] From = from;
        int[] To = to;

        // Iterates over the view ids; when to is longer than from, the extra views get no map
        // value, and TextViews among them are given null text.
        int len = To.length, len1 = From.length;
        for (int i = 0; i < len; i++) {
            boolean isNeedSetRes = false;

            if (i < len1 && map.get(From[i]) != null)
                isNeedSetRes = true;

            View v = view.findViewById(To[i]);

            // The binding is picked by exact simple class name, so a subclass of a listed widget
            // that has its own class name gets only the listener callback below.
            String vStr = v.getClass().getSimpleName();

            // The listener runs before binding, so any property the adapter sets afterwards
            // replaces what the listener set on the same view.
            if (mO != null) {
                mO.getView(v, position, i);
            }
            if (vStr.equals("TextView")) {
                TextView wv = (TextView)v.findViewById(To[i]);;
                // A missing or null value gives null text, so a recycled row does not keep the
                // text of its previous item.
                wv.setText(i < len1 ? (String) map.get(From[i]) : null);
                if (map.get(TColor) != null)
                    wv.setTextColor(((Integer) map.get(TColor)).intValue());
            } else if (vStr.equals("ImageView")) {
                ImageView wv = (ImageView)v.findViewById(To[i]);
                if (isNeedSetRes) {
                    // An Integer value is taken as a drawable resource id; any other value falls
                    // back to a cast to Drawable.
                    try {
                        wv.setImageResource(((Integer) map.get(From[i]))
                                .intValue());
                    } catch (ClassCastException e) {
                        wv.setImageDrawable((Drawable) map
                                .get(From[i]));

                    }
                    wv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
            } else if (vStr.equals("DigitalClock")) {
                DigitalClock wv =(DigitalClock) v.findViewById(To[i]);
                if (isNeedSetRes) {
                    wv.setBackgroundResource(((Integer) map.get(From[i])).intValue());
                }
                // Child widgets are made non-focusable so that a tap on the row still reaches the
                // list's item click handling instead of being taken by the child.
                wv.setFocusableInTouchMode(false);
                wv.setFocusable(false);

            } else if (vStr.equals("Button")) {
                Button wv = (Button) v.findViewById(To[i]);
                if (isNeedSetRes) {
                    wv.setText((String) map.get(From[i]));
                    if (map.get(TColor) != null)
                        wv.setTextColor(((Integer) map.get(TColor))
                                .intValue());
                }
                wv.setFocusableInTouchMode(false);
                wv.setFocusable(false);

            } else if (vStr.equals("Spinner")) {
                Spinner wv = (Spinner)v.findViewById(To[i]);
                if (isNeedSetRes){
                    wv.setAdapter((SimpleAdapter) map.get(From[i]));
                }
                wv.setFocusableInTouchMode(false);
                wv.setFocusable(false);

            } else if (vStr.equals("CheckBox")) {
                CheckBox wv =(CheckBox) v.findViewById(To[i]);
                if (isNeedSetRes) {
                    // A String value becomes the label; a Boolean value fails the String cast with
                    // ClassCastException and is applied as the checked state instead.
                    try {
                        wv.setText((String) map.get(From[i]));
                    } catch (ClassCastException e) {
                        wv.setChecked((java.lang.Boolean) map
                                .get(From[i]));
                    }
                    if (map.get(TColor) != null)
                        wv.setTextColor(((Integer) map.get(TColor))
                                .intValue());
                }
                wv.setFocusableInTouchMode(false);
                wv.setFocusable(false);

            } else if (vStr.equals("ImageButton")) {
                ImageButton wv = (ImageButton)v.findViewById(To[i]);
                if (isNeedSetRes) {
                    // An Integer value is used as a background resource id; otherwise the value is
                    // set as the button's image drawable.
                    try {
                        wv.setBackgroundResource(((Integer) map
                                .get(From[i])).intValue());
                    } catch (ClassCastException e) {
                        wv.setImageDrawable((Drawable) map
                                .get(From[i]));
                    }
                }
                wv.setFocusableInTouchMode(false);
                wv.setFocusable(false);

            } else if (vStr.equals("RadioButton")) {
                RadioButton wv = (RadioButton)v.findViewById(To[i]);
                if (isNeedSetRes){
                    wv.setBackgroundResource(((Integer) map
                            .get(From[i])).intValue());
                }
                wv.setFocusableInTouchMode(false);
                wv.setFocusable(false);

            } else if (vStr.equals("AnalogClock")) {
                AnalogClock wv = (AnalogClock)v.findViewById(To[i]);
                if (isNeedSetRes) 
                    wv.setBackgroundResource(((Integer) map.get(From[i]))
                            .intValue());

            } else if (vStr.equals("ToggleButton")) {
                ToggleButton wv = (ToggleButton)v.findViewById(To[i]);
                if (isNeedSetRes){
                    wv.setChecked((java.lang.Boolean) map.get(From[i]));
                }
                wv.setFocusableInTouchMode(false);
                wv.setFocusable(false);
            }
        }

    }

    /**
     * Callback given each bound child view together with the row position and the index i into the
     * to and from arrays, so callers can attach listeners or extra state per child.
     */
    public interface OnItemChildListener {

        public void getView(View v, int position, int i);

    }

    private View newLayoutView(int position, ViewGroup parent) {
            return mInflater.inflate(resource, parent, false);
    }

    public int getItemcount() {
        return itemcount;
    }

    /**
     * 从数据源中删除
     */
    public void removeItems() {
        // Does nothing unless setCanDelete(true) was called, and in that case the selection is
        // also kept.
        if (canDelete) {

            int dn = 0;
            int length = selectedId.size();
            Object[] objIds = selectedId.toArray();
            // Positions are sorted ascending so that the shifting offset in the loop below stays
            // correct.
            int[] ids = sort(objIds);

            if (itemcount > 0){
                for (int i = 0; i < length; i++) {

                    // Each removal shifts later items down by one, so the n-th removed position is
                    // reduced by n: a selection of {2, 5} removes index 2, then index 4, which
                    // held the original item 5.
                    listItems.remove(ids[i] - dn);

                    dn++;
                }
                Log.d(TAG, listItems.size() + "");
            }

            selectedId.clear();

            // itemcount falls by the number of items actually removed; when itemcount was 0,
            // nothing is removed and only the selection is cleared.
            itemcount = itemcount - dn;

            // Keeps loadCount within the remaining total, so showing 7 of 8 items becomes showing
            // 5 after deleting 3.
            if (itemcount < loadCount) {
                loadCount = itemcount;
            }

            notifyDataSetChanged();
        }
    }

    // 返回被选中的item的id
    public List<Integer> getSelectedId() {
        // Returns a new list, so callers can change it without touching the selection; its order
        // follows the set's iteration, not row position.
        List<Integer> list = new ArrayList<Integer>();

        int length = selectedId.size();

        Object[] objIds = selectedId.toArray();

        for (int i = 0; i < length; i++) {
            if(objIds[i].toString() != null){
                list.add((Integer) objIds[i]);
            }
        }

        return list;
    }

    /**
     * Logs the one-based row number; duplicate ids are ignored.
     */
    public void addSelectedId(int id) {
        Log.d(TAG, "selected item is:" + (id + 1));
        if (!selectedId.contains(id))
            selectedId.add(id);
    }

    public void selectAll() {
        // Only positions below getCount() are selected.
        int len = getCount();
        for (int i = 0; i < len; i++) {
            addSelectedId(i);
        }
    }

    public void cancelAll() {
        // Clears only positions 0 to loadCount - 1.
        int len = loadCount;
        for (int i = 0; i < len; i++) {
            cancelSelectedId(i);
        }
    }

    public void cancelSelectedId(int id) {
        selectedId.remove(id);
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    /**
     * 更新数据源
     * 
     * @param value
     * @param position
     * @param vId
     */
    public void updateData(Object value, int position, long vId) {
        // Writes value into the row's map under the from key paired with view id vId; when no
        // entry of to equals vId, from[0] is used. The view is not refreshed here.
        HashMap<String, Object> s = listItems.get(position);
        String[] keys = from;

        int index = 0;

        int[] tos = to;
        int len = tos.length;
        for (int i = 0; i < len; i++) {
            if (tos[i] == vId) {
                index = i;
                break;
            }
        }

        s.put(keys[index], value);
    }

    public void setItemDiscolor(boolean isItemDiscolor) {
        this.isItemDiscolor = isItemDiscolor;
    }

    /**
     * Unboxes the Integer positions and orders them ascending by pairwise swaps: {5, 2, 3} becomes
     * {2, 5, 3} after i = 1 and {2, 3, 5} after i = 2.
     */
    private int[] sort(Object[] objIds) {
        int length = objIds.length;
        int[] ids = new int[length];
        // 转换数组
        for (int i = 0; i < length; i++) {
            int x = (Integer) objIds[i];
            ids[i] = x;
        }

        for (int i = 1; i < length; i++) {
            for (int j = 0; j < i; j++) {
                if (ids[j] > ids[i]) {
                    int x = ids[i];
                    ids[i] = ids[j];
                    ids[j] = x;
                }
            }
        }

        return ids;
    }
}
