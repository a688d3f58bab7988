/*
 * Shows a checkable, searchable list of contacts taken from GetCommonUsers.commonUserList and
 * records the ticked numbers and names in two static lists. On creation a background task first
 * shows the list cached as JSON in default shared preferences under popupCUList. It then
 * constructs GetCommonUsers on a worker thread, writes the resulting list back to that cache and
 * redraws the list with the selection cleared. Each checkbox click updates the selection lists and
 * the counter nr, and invalidateOptionsMenu makes onPrepareOptionsMenu show the done item only
 * while nr is above zero. The search view filters the adapter by name.
 */
package com.selridex.hello;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PopupContacts extends Activity {

    /**
     * Numbers and names of ticked contacts, paired by index: entry i of one list belongs with
     * entry i of the other. Being static, they outlive the activity and are shared by every
     * instance.
     */
    public static final ArrayList<String> selectedNoList = new ArrayList<>();
    public static final ArrayList<String> selectedNameList = new ArrayList<>();
    /**
     * Count of ticked rows; it changes with each tick or untick and decides whether the done item
     * shows.
     */
    private static int nr = 0;
    private SharedPreferences appSharedPrefs;
    private SharedPreferences.Editor prefsEditor;
    private ListView lvcontacts;
    private ImageView ivprogress;
    /**
     * Null until displayListView runs; each refresh replaces it with a new adapter.
     */
    private MyCustomAdapter dataAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_contacts);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = appSharedPrefs.edit();
        lvcontacts = findViewById(R.id.lvcontacts);
        ivprogress = findViewById(R.id.ivprogress);
        ivprogress.setVisibility(View.INVISIBLE);
        // The progress image's drawable must be an AnimationDrawable or this cast fails;
        // setVisible with restart true starts the frames from the first one, while the view stays
        // hidden until the task shows it.
        AnimationDrawable frameAnimation = (AnimationDrawable) ivprogress.getDrawable();
        frameAnimation.setCallback(ivprogress);
        frameAnimation.setVisible(true, true);
        getPopupContacts();
    }

    private void getPopupContacts() {
        // Selection is cleared and the menu refreshed before loading, so the done item is hidden
        // while nothing is ticked.
        clearSelection();
        invalidateOptionsMenu();
        new GetPopupContacts(this).execute();
    }

    public static void clearSelection() {
        // Removing a list from itself empties it; nr is reset too so the counter matches the empty
        // lists.
        selectedNoList.removeAll(selectedNoList);
        selectedNameList.removeAll(selectedNameList);
        nr = 0;
    }

    private void displayListView() {
        // The adapter gets its own copy of the shared list, so filtering it never shrinks
        // GetCommonUsers.commonUserList.
        dataAdapter = new MyCustomAdapter(this, R.layout.list_items, new ArrayList<Contacts>(GetCommonUsers.commonUserList));
        lvcontacts.setAdapter(dataAdapter);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (nr == 0) {
            menu.findItem(R.id.action_done).setVisible(false);
        } else {
            menu.findItem(R.id.action_done).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.popup_contacts, menu);
        final MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menuItem.getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setQueryHint("Search Contact");
            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Text is lowercased here and again in filter; returning false lets the search
                    // view keep its default handling.
                    String text = newText.toString().toLowerCase(Locale.getDefault());
                    dataAdapter.filter(text);
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String s) {
                    return false;
                }

            };
            searchView.setOnQueryTextListener(queryTextListener);

        }
        // Keeps the search field expanded instead of collapsed to an icon.
        searchView.setIconifiedByDefault(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_done:
                String tempText = "";
                for (int i = 0; i < selectedNoList.size(); i++) {
                    tempText = tempText + selectedNoList.get(i).toString() + ", " + selectedNameList.get(i).toString() + "\n";
                }
                // Done closes the activity without clearing the selection, so the static lists
                // still hold the ticked pairs afterwards; back clears them.
                finish();
                break;
            case R.id.action_search:

                break;
            case android.R.id.home:

                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back clears the selection after the base class handles the press, so leaving this way
        // discards all ticks.
        super.onBackPressed();
        clearSelection();
    }

    /**
     * Loads the contact list in three steps tied to AsyncTask's threads: cache on the UI thread,
     * refresh on a worker thread, redraw on the UI thread.
     */
    class GetPopupContacts extends AsyncTask<Void, Void, Void> {

        private Context context;

        public GetPopupContacts(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before the background work, so the cached list
            // appears at once while the refresh runs.
            ivprogress.setVisibility(View.VISIBLE);
            String cuList = appSharedPrefs.getString("popupCUList", null);
            if (cuList != null) {
                // The cached JSON replaces the shared list only when the key exists; otherwise the
                // list is shown as GetCommonUsers.commonUserList already holds it.
                GetCommonUsers.commonUserList = (new Gson()).fromJson(cuList, new TypeToken<List<Contacts>>() {
                }.getType());
            }
            displayListView();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs on a worker thread; whatever commonUserList holds after this constructor
            // returns is what gets serialized and cached next.
            new GetCommonUsers(context);
            JsonArray jsCUListArray = (new Gson()).toJsonTree(GetCommonUsers.commonUserList).getAsJsonArray();
            prefsEditor.putString("popupCUList", jsCUListArray.toString());
            // commit writes synchronously, which stays off the UI thread here; the key matches the
            // one read in onPreExecute.
            prefsEditor.commit();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ivprogress.setVisibility(View.INVISIBLE);
            // The refreshed rows show unticked, so the selection is dropped with them.
            clearSelection();
            invalidateOptionsMenu();
            displayListView();


        }
    }

    private class MyCustomAdapter extends ArrayAdapter<Contacts> {

        /**
         * contactList is the same list the ArrayAdapter shows, so changing it in filter changes
         * the rows; arraylist is the unfiltered copy that every filter starts from.
         */
        private List<Contacts> contactList;
        private ArrayList<Contacts> arraylist;


        public MyCustomAdapter(Context context, int textViewResourceId,
                               List<Contacts> contactList) {
            super(context, textViewResourceId, contactList);
            this.contactList = contactList;
            arraylist = new ArrayList<Contacts>();
            arraylist.addAll(contactList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.v("ConvertView", String.valueOf(position));
            ViewHolder holder = null;
            // New rows get a ViewHolder and a click listener once; recycled rows reuse both
            // through the view's tag.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.list_items, null);
                holder = new ViewHolder();
                holder.cbdata = convertView.findViewById(R.id.cbData);
                holder.tvname = convertView.findViewById(R.id.tvname);
                holder.tvcode = convertView.findViewById(R.id.tvcode);
                convertView.setTag(holder);
                holder.cbdata.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckBox cb = (CheckBox) view;
                        // The tag holds the contact currently bound to this row, set at the end of
                        // getView, so a recycled checkbox acts on its present contact.
                        Contacts contact = (Contacts) cb.getTag();

                        contact.setSelected(cb.isChecked());
                        if (contact.isSelected() == true) {
                            // Example: ticking a contact with number 5551 and name Ann appends
                            // 5551 and Ann at the same index and raises nr from 0 to 1, which
                            // makes the done item visible.
                            selectedNoList.add(contact.getPno().toString().trim());
                            selectedNameList.add(contact.getName().toString().trim());
                            nr++;
                            invalidateOptionsMenu();

                        } else {
                            // The entry that pairs this number with this name leaves both lists
                            // at once, so they stay paired by index.
                            for (int i = 0; i < selectedNoList.size(); i++) {
                                // Only the first matching pair goes; with pairs (5551, Ann) and
                                // (5552, Bo), unticking Bo removes index 1 from both lists.
                                if (selectedNoList.get(i).equals(contact.getPno().toString().trim())
                                        && selectedNameList.get(i).equals(contact.getName().toString().trim())) {
                                    selectedNoList.remove(i);
                                    selectedNameList.remove(i);
                                    break;
                                }
                            }
                            // nr drops even when no pair matched, so it follows ticks and unticks
                            // rather than the list size.
                            nr--;
                            invalidateOptionsMenu();
                        }

                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Contacts contact = contactList.get(position);
            holder.tvname.setText(contact.getName().toString().trim());
            holder.tvcode.setText(contact.getPno().toString().trim());
            // The checkbox state comes from the contact, not the recycled view, so ticks survive
            // scrolling and filtering.
            holder.cbdata.setChecked(contact.isSelected());
            holder.cbdata.setTag(contact);

            return convertView;

        }

        // Shows only the contacts whose name contains the given text
        public void filter(String charText) {
            // Example: with names Anna, Dan and Bob, the text an keeps Anna and Dan; empty text
            // restores the full list.
            charText = charText.toLowerCase(Locale.getDefault());
            contactList.clear();
            if (charText.length() == 0) {
                contactList.addAll(arraylist);
            } else {
                for (Contacts ls : arraylist) {
                    if (ls.getName().toLowerCase(Locale.getDefault())
                            .contains(charText)) {
                        contactList.add(ls);
                    }
                }
            }
            // Tells the list view to redraw from the changed contactList.
            notifyDataSetChanged();
        }

        /**
         * Caches the row's views so findViewById runs only when a row is first inflated.
         */
        private class ViewHolder {

            TextView tvname, tvcode;
            CheckBox cbdata;
        }

    }
}
