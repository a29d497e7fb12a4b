/*
 * Lists the picture file names that PictureStorage reports and shows each one as a horizontally
 * sliding row: a primary view with the name and a thumbnail decoded in the background, and a
 * delete panel beside it. onCreate must run before onCreateView, because it sets the touch slop
 * and creates the name list that onCreateView fills and hands to the adapter. The list is an
 * anonymous ListView subclass that claims a drag only once it is clearly vertical, which leaves
 * horizontal swipes to the rows. Clicks on both parts of a row come to this fragment's onClick:
 * the delete panel removes its file, and the primary view opens the file in an image viewer.
 */
package com.nordatra.ipctester.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordatra.ipctester.base.storage.PictureStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureListFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = PictureListFragment.class.getSimpleName();
    /**
     * Backing list handed to the adapter, so adapter.remove in onClick also removes the name from
     * here.
     */
    private List<String> mList;
    private CustomAdapter mAdapter;
    /**
     * Scaled paging touch slop in pixels, taken from the attached activity's configuration;
     * vertical travel must pass it before the list decides whether to intercept.
     */
    private float mTouchSlop;

    public static PictureListFragment newInstance() {
        PictureListFragment pictureListFragment = new PictureListFragment();
        return pictureListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewConfiguration configuration = ViewConfiguration
                .get(getActivity());
        mTouchSlop = ViewConfigurationCompat
                .getScaledPagingTouchSlop(configuration);
        mList = new ArrayList<String>();
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_picture, container,false);
        FrameLayout container1 = (FrameLayout) view.findViewById(R.id.content_fl);
        ListView listView = new ListView(getActivity()) {
            // Gesture state: the start point from ACTION_DOWN, whether a decision is still
            // pending, and that decision once made.
            float initialMotionX;
            float initialMotionY;
            boolean intercept;
            boolean checkWheatherIntercept;

            // Only vertical drags are left to the list; horizontal ones go to the item views.
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                Log.d(TAG, "list intercept action " + ev.getAction());
                switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initialMotionX = ev.getX();
                    initialMotionY = ev.getY();
                    checkWheatherIntercept = true;
                    intercept = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    checkWheatherIntercept = false;
                    intercept = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (checkWheatherIntercept) {
                        float xDiff = Math.abs(ev.getX() - initialMotionX);
                        float yDiff = Math.abs(ev.getY() - initialMotionY);

                        // The decision is made once, when vertical travel first passes the slop.
                        // With a slop of 16, dx 5 and dy 20 gives intercept; dx 30 and dy 20 gives
                        // no intercept for the rest of the gesture. Horizontal travel alone never
                        // settles it.
                        if (yDiff > PictureListFragment.this.mTouchSlop) {
                            checkWheatherIntercept = false;
                            if (yDiff > xDiff) {
                                intercept = true;
                            } else {
                                intercept = false;
                            }
                        }
                    }
                    // Until the list has chosen to intercept, returning false here keeps each move
                    // with the child row.
                    if (!intercept) {
                        return false;
                    }
                    break;
                default:
                    break;
                }
                // Down, up, cancel and intercepted moves still reach ListView's own handling, so
                // it tracks the gesture.
                return super.onInterceptTouchEvent(ev);
            }
        };
        container1.addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        PictureStorage.getPictrueList(mList);
        // Resource id 0 is never used, because getView builds every row itself.
        mAdapter = new PictureListFragment.CustomAdapter(getActivity(), 0, mList);
        listView.setAdapter(mAdapter);
        return view;
    }
    
    private class CustomAdapter extends ArrayAdapter<String> {

        public CustomAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }
        
        @Override
        public View getView(int position, View convertView,
                final ViewGroup parent) {
            final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Recycled views come only from this adapter, so convertView is always a
            // HorizontalSlideView or null.
            HorizontalSlideView layout = (HorizontalSlideView) convertView;
            if (layout == null) {
                layout = new HorizontalSlideView(getActivity());
                layout.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                // Inflated without a parent, so layout params are set explicitly on this view and
                // on the delete panel.
                View viewPrimary = layoutInflater.inflate(R.layout.picture_list_primary_item, null);
                viewPrimary.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                viewPrimary.setOnClickListener(PictureListFragment.this);
                layout.setPrimaryView(viewPrimary);

                View view = layoutInflater.inflate(R.layout.picture_delete, null); 
                // The delete panel is 120 dp wide in pixels, for example 240 px at density 2.0.
                view.setLayoutParams(new LinearLayout.LayoutParams(
                        (int)(120 * getResources().getDisplayMetrics().density),
                        ViewGroup.LayoutParams.MATCH_PARENT));
                view.setOnClickListener(PictureListFragment.this);
                layout.setSecondaryView(view);
            }
            // Runs for new and recycled rows alike, before the row is filled for this position.
            layout.setToItem(0);

            View view = layout.findViewById(R.id.delete_ll);
            final ImageView imageView = (ImageView) layout.findViewById(R.id.image_view);
            TextView textView = (TextView)layout.findViewById(R.id.text_view_primary);
            textView.setText(getItem(position));
            // The delete panel carries the file name, so onClick can remove the item without
            // knowing its position.
            view.setTag(getItem(position));

            final String path = PictureStorage.PICTURE_PATH + getItem(position);
            imageView.setTag(path); // a reused row shows only the picture of its current item
            // Each bind starts a new decode off the UI thread; decodeFile returns null when the
            // file can't be decoded, which then clears the image.
            new AsyncTask<String, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(String... params) {
                     return BitmapFactory.decodeFile(params[0]);
                }
                
                @Override
                protected void onPostExecute(Bitmap result) {
                    // If the row was rebound to another item while decoding, its tag differs and
                    // the stale bitmap is dropped.
                    if (path.equals(imageView.getTag())) {
                        imageView.setImageBitmap(result);
                    }
                }
                
            }.execute(path);
            
            return layout;
        }
    } 

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The delete panel is matched by its id, and the primary row by the id of its inflated
        // root view.
        if (id == R.id.delete_ll) {
            String name = (String) v.getTag();
            // The file is removed from storage first; then adapter.remove drops the name from
            // mList and refreshes the list.
            PictureStorage.removePicture(name);
            mAdapter.remove(name);
            Toast.makeText(getActivity(), name, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.picture_primary_item_rl) {
            // The file name is read back from the text that getView set on this row.
            TextView textView = (TextView) v.findViewById(R.id.text_view_primary);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(new File(PictureStorage.PICTURE_PATH +
                    textView.getText()));
            intent.setDataAndType(uri, "image/*");
            getActivity().startActivity(intent);
        }
        
    }

}
