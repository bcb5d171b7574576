/*
 * Runs a paged picture tutorial with one of two page sets: six pages normally, or two when the
 * intent carries search_page as true. The pager's pages, the page colors and the progress radio
 * buttons are built with matching lengths and indexed by the same pager position. While scrolling,
 * the background blends between neighboring colors, and on each page change the progress button
 * and the next and finish controls follow the selected page. For the full tutorial, finishing,
 * skipping or pressing back stores first_run as false in the default shared preferences and
 * returns RESULT_OK. The search tutorial just closes.
 */
package com.teldeza.Activities;

import android.animation.ArgbEvaluator;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.teldeza.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * One color per page, indexed by pager position. It must have the same length as the adapter's
     * page list.
     */
    private ArrayList<Integer> colors;
    private ViewPager page;
    /**
     * Last selected position, starting at 0. The next button moves forward by one from here.
     */
    private int currentPage;
    private ImageButton next;
    private Button finish;
    private ArrayList<RadioButton> progress;
    /**
     * True for the two-page search tutorial. It selects the page set and decides whether closing
     * records that the first run is over.
     */
    private boolean search_page;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Blends the current page's color toward the next one by the scroll fraction. For example,
        // positionOffset 0.5 between positions 0 and 1 gives the midpoint of the first two colors.
        // On the last position a color is blended with itself, so the list is never read past its
        // end.
        ArgbEvaluator evaluator = new ArgbEvaluator();
        int newColor = (Integer) evaluator.evaluate(positionOffset, colors.get(position), position == colors.size() - 1 ? colors.get(position) :
                colors.get(position + 1));
        page.setBackgroundColor(newColor);

    }

    @Override
    public void onPageSelected(int position) {
        this.currentPage = position;
        progress.get(position).setChecked(true);
        // Sets the exact page color, so the background does not stay on a blended value.
        page.setBackgroundColor(colors.get(currentPage));
        // The last position swaps the forward arrow for the finish button, and every other
        // position shows the arrow.
        if (position == colors.size() - 1) {
            next.setVisibility(View.GONE);
            finish.setVisibility(View.VISIBLE);
        } else {
            next.setVisibility(View.VISIBLE);
            finish.setVisibility(View.GONE);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {


        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";


        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber,
                                                      boolean search) {
            // The page number and page set go in the arguments, so a fragment rebuilt by the
            // system shows the same picture.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putBoolean("search_page", search);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(
                    R.layout.fragment_tutorial, container, false);
            ImageView image =
                    (ImageView) rootView.findViewById(R.id.image);
            int resource;
            // Normal pages 1 to 5 map to their own drawables, and any other number falls back to
            // the sixth. Search pages use center-crop scaling, with page 1 showing the first
            // search picture and any other number the second.
            if (!getArguments().getBoolean("search_page"))
                switch (getArguments().getInt(ARG_SECTION_NUMBER)) {

                    case 1:
                        resource = R.drawable.tutorial1;
                        break;
                    case 2:
                        resource = R.drawable.tutorial2;
                        break;
                    case 3:
                        resource = R.drawable.tutorial3;
                        break;
                    case 4:
                        resource = R.drawable.tutorial4;
                        break;
                    case 5:
                        resource = R.drawable.tutorial5;
                        break;
                    default:
                        resource = R.drawable.tutorial6;
                        break;

                }
            else {
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                switch (getArguments().getInt(ARG_SECTION_NUMBER)) {

                    case 1:
                        resource = R.drawable.search_page1;
                        break;
                    default:
                        resource = R.drawable.search_page2;

                }
            }
            image.setImageResource(resource);

            return rootView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        Bundle extras = getIntent().getExtras();
        // Missing extras count as the normal tutorial.
        search_page = (extras == null ? false : extras.getBoolean("search_page", false));

        // Sections are numbered from 1 while pager positions start at 0, so position 0 shows
        // section 1.
        PageAdapter adapter = new PageAdapter(getSupportFragmentManager());
        adapter.addFragment(PlaceholderFragment.newInstance(1, search_page));
        adapter.addFragment(PlaceholderFragment.newInstance(2, search_page));
        if (!search_page) {
            adapter.addFragment(PlaceholderFragment.newInstance(3, search_page));
            adapter.addFragment(PlaceholderFragment.newInstance(4, search_page));
            adapter.addFragment(PlaceholderFragment.newInstance(5, search_page));
            adapter.addFragment(PlaceholderFragment.newInstance(6, search_page));
        }
        page = (ViewPager) findViewById(R.id.container);
        page.setAdapter(adapter);

        next = (ImageButton) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ViewPager clamps an index past the end, and the arrow is hidden on the last page
                // in any case.
                page.setCurrentItem(currentPage + 1);
            }
        });
        finish = (Button) findViewById(R.id.finish);
        // Finish and skip share onClick, so both end the tutorial the same way.
        finish.setOnClickListener(this);
        findViewById(R.id.skip).setOnClickListener(this);
        colors = new ArrayList<>();
        colors.add(myGetColor(R.color.tutorial1));
        colors.add(myGetColor(R.color.tutorial2));
        if (!search_page) {
            colors.add(myGetColor(R.color.tutorial3));
            colors.add(myGetColor(R.color.tutorial4));
            colors.add(myGetColor(R.color.tutorial5));
            colors.add(myGetColor(R.color.tutorial6));
        }
        progress = new ArrayList<>();
        progress.add((RadioButton) findViewById(R.id.page0));
        progress.add((RadioButton) findViewById(R.id.page1));
        if (!search_page) {
            progress.add((RadioButton) findViewById(R.id.page2));
            progress.add((RadioButton) findViewById(R.id.page3));
            progress.add((RadioButton) findViewById(R.id.page4));
            progress.add((RadioButton) findViewById(R.id.page5));
        } else {
            // The search tutorial has only two pages, so the last four progress buttons are hidden
            // and left out of the list.
            findViewById(R.id.page2).setVisibility(View.GONE);
            findViewById(R.id.page3).setVisibility(View.GONE);
            findViewById(R.id.page4).setVisibility(View.GONE);
            findViewById(R.id.page5).setVisibility(View.GONE);
        }
        // The listener is registered only after colors and progress are filled, because its
        // callbacks index both lists.
        page.addOnPageChangeListener(this);

    }

    private int myGetColor(int id){

        return ContextCompat.getColor(getBaseContext(), id);

    }

    /**
     * Only the full tutorial writes first_run as false and sets RESULT_OK. apply() commits the
     * change to disk asynchronously.
     */
    @Override
    public void onClick(View v) {
        if (!search_page) {
            SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor edit = mySharedPreferences.edit();
            edit.putBoolean("first_run", false);
            edit.apply();
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Back behaves exactly like finish or skip.
     */
    @Override
    public void onBackPressed() {

        if (!search_page) {
            SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor edit = mySharedPreferences.edit();
            edit.putBoolean("first_run", false);
            edit.apply();
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Holds the pages in insertion order. The position passed to getItem is the index into that
     * list.
     */
    static class PageAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages have no titles.
            return "";
        }
    }
}
