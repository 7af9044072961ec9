/*
 * Shows saved bookmarks in a list built from two parallel JSON string arrays, links and titles,
 * kept in MainActivity's bookmark preferences. onCreateView starts a LoadBookmarks task that
 * decodes both arrays with Gson and fills a SimpleAdapter on the UI thread, and pull-to-refresh
 * runs the same task. A tap opens the row's link in a BrowserFragment. A long press asks for
 * confirmation, then removes the entry from both arrays at one index, writes them back and
 * reloads. The host activity must implement onBackPressedFragmentListener, which onAttach checks
 * and onResume uses to hide its bookmark and search controls.
 */
package com.prinetec.m3u8capturer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

    public class BookmarkFragment extends Fragment  {

    private ListView listView;
    /**
     * Rows for the adapter, each a map from MainActivity.TAG_TITLE and TAG_LINK to strings; each
     * load replaces it with a new list.
     */
    private ArrayList<HashMap<String, String>> listRowData;
    /**
     * Layout that the list view shows in place of the rows when its adapter is empty.
     */
    private LinearLayout linearLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListAdapter adapter;

    /**
     * Host activity cast to its callback interface in onAttach; onResume relies on it already
     * being set.
     */
    private onBackPressedFragmentListener mCallBack;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {


        // The view is inflated without attaching it, because a fragment returns its root rather
        // than adding it to the container.
        View view = inflater.inflate(
                R.layout.bookmark_fragment, container, false);

        listView = view.findViewById(R.id.listView);
        linearLayout = view.findViewById(R.id.emptyList);

        // Initialize the refresh layout.
        mSwipeRefreshLayout= view.findViewById(R.id.swipeToRefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {
                // reload content
                new LoadBookmarks().execute();
            }
        });

        // Initialize the refresh layout.
        mSwipeRefreshLayout= view.findViewById(R.id.swipeToRefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {
                // reload content
                new LoadBookmarks().execute();
            }
        });
        // First fill of the list; this runs on each view creation, so coming back to this fragment
        // rereads the preferences.
        new LoadBookmarks().execute();

        // Open the clicked bookmark in the browser
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            final int position, long id) {

                        // The adapter is the SimpleAdapter set by LoadBookmarks, so the item is
                        // one of the HashMaps in listRowData; the instanceof check skips anything
                        // else.
                        Object itemCount = listView.getAdapter().getItem(position);

                        if (itemCount instanceof Map) {

                            Map swap = (Map) itemCount;
                            BrowserFragment fragment;
                            Bundle bundle = new Bundle();
                            fragment = new BrowserFragment();

                            // The stored link is passed under the argument key url.
                            bundle.putString("url", String.valueOf(swap.get(MainActivity.TAG_LINK)));
                            fragment.setArguments(bundle);

                            // Replaces whatever is in content_frame without adding the change to
                            // the back stack.
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.content_frame, fragment).commit();
                        }
                    }
                });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                Object itemCount = listView.getAdapter().getItem(i);

                if (itemCount instanceof Map) {

                    Map swap = (Map) itemCount;

                    // The title handed over is the one shown in the row, which may be a generated
                    // Bookmark N label rather than the stored string.
                    deleteBookmark(String.valueOf(swap.get(MainActivity.TAG_TITLE)),String.valueOf(swap.get(MainActivity.TAG_LINK)));



                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });


        return view;
    }

    /**
     * Shows a yes/no dialog, and only yes changes storage. If either stored array is missing,
     * nothing is written and the dialog just closes.
     */
    private void deleteBookmark(final String title,final String link) {
        new AlertDialog.Builder(getActivity())
                //set message, title, and icon
                .setTitle(getActivity().getResources().getString(R.string.del))
                .setMessage(getActivity().getResources().getString(R.string.confirm))
                .setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String link_json = MainActivity.bookmarkSharedPreferences.getString("links", null);
                        String title_json = MainActivity.bookmarkSharedPreferences.getString("title", null);
                        SharedPreferences.Editor editor;
                        if (link_json != null && title_json != null) {
                            ArrayList<String> links;
                            ArrayList<String> tiltes;
                            Gson gson = new Gson();
                            links = gson.fromJson(link_json, new TypeToken<ArrayList<String>>() {
                            }.getType());
                            tiltes = gson.fromJson(title_json, new TypeToken<ArrayList<String>>() {
                            }.getType());
                            // Remove link and title at the same position so both lists stay aligned
                            int index = links.indexOf(link);
                            // The link was found, so both entries at that index are dropped; the
                            // size check covers a titles array shorter than links.
                            if (index >= 0) {
                                links.remove(index);
                                if (index < tiltes.size()) {
                                    tiltes.remove(index);
                                }
                            } else {
                                // The link was not found, so List.remove(Object) drops the first
                                // title equal to the given one, if any, and leaves links
                                // unchanged.
                                tiltes.remove(title);
                            }
                            editor = MainActivity.bookmarkSharedPreferences.edit();
                            editor.putString("links", new Gson().toJson(links));
                            editor.putString("title", new Gson().toJson(tiltes));
                            // apply writes to disk asynchronously, but the in-memory preferences
                            // already hold the new arrays, so the reload below reads them.
                            editor.apply();

                            new LoadBookmarks().execute();
                        }

                        dialog.dismiss();
                    }

                })
                .setNegativeButton(getActivity().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
        @Override
        public void onResume() {
            super.onResume();
            // Hides the host's bookmark and search controls while this list is shown.
            mCallBack.setVisibilityBookMark(false);
            mCallBack.setVisibilitySearch(false);
        }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            mCallBack = (onBackPressedFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onBackPressedFragmentListener");
        }
    }
    /**
     * An AsyncTask runs only once, so every load creates a new instance; its String parameter,
     * progress and result are not used.
     */
    private class LoadBookmarks extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Reads the saved bookmarks and fills the list on the UI thread
         */
        protected String doInBackground(String... args) {

            // All work is posted to the UI thread because it touches views; the background thread
            // only queues it, so onPostExecute may stop the spinner before the list is refilled.
            // The fragment may be detached by now; then there is nothing to fill.
            final Activity activity = getActivity();
            if (activity == null) {
                return null;
            }
            activity.runOnUiThread(new Runnable() { public void run() {
                String link_json = MainActivity.bookmarkSharedPreferences.getString("links", null);
                String title_json = MainActivity.bookmarkSharedPreferences.getString("title", null);
                // A fresh list on each run; when either array is missing, the adapter is not
                // replaced and the list view keeps its previous rows.
                listRowData = new ArrayList<HashMap<String, String>>();
                if (link_json != null && title_json != null) {
                    Log.i("BookFrag","null degil");

                    ArrayList<String> links, tiltes;
                    Gson gson = new Gson();
                    links = gson.fromJson(link_json, new TypeToken<ArrayList<String>>() {
                    }.getType());
                    tiltes = gson.fromJson(title_json, new TypeToken<ArrayList<String>>() {
                    }.getType());

                    Log.i("BookFrag-size",String.valueOf(links.size()));


                    // Titles are read by the link index, so each link needs a title at the same
                    // position; an empty title becomes a numbered label, e.g. the third link gets
                    // Bookmark 3.
                    for (int i = 0; i < links.size(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();

                        if(tiltes.get(i).length() == 0){
                            map.put(MainActivity.TAG_TITLE, "Bookmark " + (i+1));
                        }else{
                            map.put(MainActivity.TAG_TITLE, tiltes.get(i));
                        }
                        map.put(MainActivity.TAG_LINK, links.get(i));
                        listRowData.add(map);
                    }

                    // Maps TAG_TITLE to R.id.title and TAG_LINK to R.id.link in each
                    // bookmark_list_row; an array saved as [] yields no rows, so the empty view
                    // appears.
                    adapter = new SimpleAdapter(activity, listRowData, R.layout.bookmark_list_row, new String[]{MainActivity.TAG_TITLE, MainActivity.TAG_LINK}, new int[]{R.id.title, R.id.link});
                    listView.setAdapter(adapter);
                }
                Log.i("BookFrag", "null");

                linearLayout.setVisibility(View.VISIBLE);
                // setEmptyView makes the list view show this layout whenever its adapter is null
                // or empty and hide it otherwise.
                listView.setEmptyView(linearLayout);
                }
            });
            return null;
        }

        /**
         * Stops the refresh indicator
         */
        protected void onPostExecute(String args) {
            mSwipeRefreshLayout.setRefreshing(false);

        }



    }
}
