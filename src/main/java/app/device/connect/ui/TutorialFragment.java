/*
 * Runs a paged tutorial: an intro screen while currentPage is -1, otherwise a ViewPager2 whose
 * pages come from string and icon resource arrays. onViewCreated loads the arrays, sets the
 * adapter, binds the page indicator and registers a page callback. Click listeners then change
 * currentPage and call refresh, and swipes update currentPage through the callback. currentPage
 * survives recreation through saved state, and a host activity that implements TutorialListener is
 * told about intro visibility and completion.
 */
package app.device.connect.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.motorola.zenvetra.R;
import com.motorola.zenvetra.ui.widgets.ViewPageIndicator;

import app.common.text.util.StringUtils;
import app.ui.binding.PagerBinding;
import app.util.AppLog;

public class TutorialFragment extends Fragment {

    /**
     * Null unless the host activity implements TutorialListener; when null, refresh and showPage
     * skip their notifications.
     */
    public TutorialListener listener;
    public PagerBinding binding;
    /**
     * -1 means the intro screen; 0 and up is the pager page to show.
     */
    public int currentPage = -1;

    public TutorialAdapter adapter;
    /**
     * Filled in onViewCreated; titles.length is the page count, and descriptions are read only for
     * pages 0 to 2.
     */
    public String[] titles, descriptions;
    /**
     * Obtained once per view in onViewCreated and recycled in onDestroyView.
     */
    public TypedArray tutorialIcons;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof TutorialListener) listener = (TutorialListener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131558464, container, false);
        // Each required lookup throws NullPointerException naming the resource when the layout
        // lacks that view.
        Button firstButton = findRequiredView(view, 2131362136);
        ConstraintLayout firstLayout = findRequiredView(view, 2131362137);
        ConstraintLayout secondLayout = findRequiredView(view, 2131362138);
        Button secondButton = findRequiredView(view, 2131362139);
        Guideline firstGuideline = findRequiredView(view, 2131362140);
        Guideline secondGuideline = findRequiredView(view, 2131362141);
        // not required, may be null
        Guideline thirdGuideline = view.findViewById(2131362142);
        ViewPageIndicator indicator = findRequiredView(view, 2131362143);
        Button thirdButton = findRequiredView(view, 2131362144);
        ConstraintLayout root = (ConstraintLayout) view;
        TextView firstText = findRequiredView(view, 2131362146);
        ViewPager2 pager = findRequiredView(view, 2131362147);
        ImageView firstImage = findRequiredView(view, 2131362148);
        ImageView secondImage = findRequiredView(view, 2131362149);
        TextView secondText = findRequiredView(view, 2131362150);
        ImageView thirdImage = findRequiredView(view, 2131362151);
        TextView thirdText = findRequiredView(view, 2131362152);
        ConstraintLayout thirdLayout = findRequiredView(view, 2131362153);
        ImageView fourthImage = findRequiredView(view, 2131362154);
        TextView fourthText = findRequiredView(view, 2131362155);
        TextView fifthText = findRequiredView(view, 2131362156);
        TextView sixthText = findRequiredView(view, 2131362157);
        // Rebuilt for every new view and cleared in onDestroyView, so the binding is valid only
        // between those two calls.
        binding = new PagerBinding(root, firstButton, firstLayout, secondLayout, secondButton, firstGuideline,
                secondGuideline, thirdGuideline, indicator, thirdButton, firstLayout, firstText, pager, firstImage,
                secondImage, secondText, thirdImage, thirdText, thirdLayout, fourthImage, fourthText, fifthText,
                sixthText);
        return root;
    }

    /**
     * Returns the view cast to the caller's type; getResourceName can itself throw
     * Resources.NotFoundException for an unknown ID.
     */
    private static <T extends View> T findRequiredView(View root, int id) {
        T view = root.findViewById(id);
        if (view == null) {
            String resourceName = root.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Order matters: the callbacks come off the pager while binding is still set, and only
        // then is binding cleared.
        ViewPageIndicator indicator = binding.indicator;
        ViewPager2 pager = binding.pager;
        // detach the indicator from the pager it is bound to
        if (pager != null) {
            ViewPager2 attachedPager = indicator.viewPager;
            // Acts only when the indicator follows this fragment's pager; an indicator attached
            // elsewhere is left alone.
            if (attachedPager == pager) {
                attachedPager.unregisterOnPageChangeCallback(indicator.pageChangeCallback);
                indicator.viewPager = null;
            }
        }
        binding.pager.unregisterOnPageChangeCallback(pageChangeCallback);
        binding = null;
        // After recycle the TypedArray must not be read again; a new view gets a fresh one in
        // onViewCreated.
        tutorialIcons.recycle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the page, -1 included, so recreation returns to the intro or to the same pager
        // page.
        outState.putInt("tutorial_page_key", currentPage);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            // The default 1 applies only when a non-null bundle lacks the key; with no bundle the
            // field keeps its value, which is -1 on a new instance.
            currentPage = savedInstanceState.getInt("tutorial_page_key", 1);
            AppLog.debug("TutorialFragment", StringUtils.newBuilder("index:").append(currentPage).toString());
        }

        // The arrays load before the adapter exists, because getItemCount and onBindViewHolder
        // read them.
        titles = getResources().getStringArray(2130903057);
        descriptions = getResources().getStringArray(2130903056);
        tutorialIcons = getResources().obtainTypedArray(2130903055);
        adapter = new TutorialAdapter();
        // The adapter has to be set first, since attaching the indicator to a pager without one
        // throws IllegalStateException below.
        binding.pager.setAdapter(adapter);
        ViewPageIndicator indicator = binding.indicator;
        ViewPager2 pager = binding.pager;
        // attach the indicator to the pager
        if (pager != null && indicator.viewPager != pager) {
            if (pager.getAdapter() == null) {
                throw new IllegalStateException("ViewPager does not have adapter instance.");
            }
            indicator.viewPager = pager;
            pager.registerOnPageChangeCallback(indicator.pageChangeCallback);
            indicator.invalidate();
        }
        // Keeps currentPage, the skip text and the next-button label in step with whatever page
        // the pager selects.
        binding.pager.registerOnPageChangeCallback(pageChangeCallback);

        binding.startButton.setOnClickListener(new TutorialStartClickListener(this));

        binding.backButton.setOnClickListener(new TutorialBackClickListener(this));

        // Clicking the skip text finishes the tutorial.
        binding.skipText.setOnClickListener(new TutorialFinishClickListener(this));

        binding.nextButton.setOnClickListener(new TutorialNextClickListener(this));

        refresh();
    }

    /**
     * Picks the screen from currentPage: -1 shows the intro footer and hides the pager, and any
     * other value shows the pager at that page.
     */
    public final void refresh() {
        if (currentPage == -1) {
            binding.footerLayout.setVisibility(View.VISIBLE);
            binding.pagerLayout.setVisibility(View.GONE);
            if (listener != null) listener.setIntroVisible(true);
        } else {
            showPage();
        }
    }

    public final void showPage() {
        binding.footerLayout.setVisibility(View.GONE);
        binding.pagerLayout.setVisibility(View.VISIBLE);
        // Clamps to 0, so a negative page never reaches setCurrentItem.
        binding.pager.setCurrentItem(currentPage < 0 ? 0 : currentPage);
        if (listener != null) listener.setIntroVisible(false);
    }

    /**
     * Both swipes and setCurrentItem changes reach onPageSelected.
     */
    public ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Writes the selected page back, so the back and next buttons step from the page the
            // user swiped to.
            TutorialFragment.this.currentPage = position;
            int orientation = getResources().getConfiguration().orientation;
            // The skip text shows only in landscape and only on page 0.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                binding.skipText.setVisibility(View.GONE);
            } else {
                binding.skipText.setVisibility(
                        (position == 0) ? View.VISIBLE : View.GONE
                );
            }
            // Position 3 matches TutorialNextClickListener, which finishes on that page instead of
            // advancing; for example, page 2 shows the next label and page 3 shows finish.
            binding.nextButton.setText(position == 3 ? R.string.tutorial_finish : R.string.tutorial_next);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
        }
    };

    /**
     * setIntroVisible receives true when refresh shows the intro and false when showPage shows the
     * pager. onFinish is called by the next button on page 3 and by the skip text.
     */
    public interface TutorialListener {
        void setIntroVisible(boolean state);

        void onFinish();
    }

    public class TutorialAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(2131558535, parent, false);
            return new TutorialViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TutorialViewHolder viewHolder = (TutorialViewHolder) holder;
            // A missing or non-resource entry yields 0, which removes the icon background.
            viewHolder.icon.setBackgroundResource(tutorialIcons.getResourceId(position, 0));
            viewHolder.title.setText(titles[position]);
            // Pages 0 to 2 show the title and description and hide the divider; later pages do the
            // reverse. INVISIBLE keeps each view's space, so the layout does not shift between
            // pages.
            if (position < 3) {
                viewHolder.title.setVisibility(View.VISIBLE);
                viewHolder.description.setVisibility(View.VISIBLE);
                viewHolder.description.setText(descriptions[position]);
                viewHolder.divider.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.title.setVisibility(View.INVISIBLE);
                viewHolder.description.setVisibility(View.INVISIBLE);
                viewHolder.divider.setVisibility(View.VISIBLE);
            }
        }
    }

    public class TutorialViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView description;
        public View divider;

        public TutorialViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.page_title);
            description = itemView.findViewById(R.id.page_description);
            divider = itemView.findViewById(R.id.divider);
            // The spoke view shows only on TIRAMISU and later; older releases hide it with GONE.
            itemView.findViewById(R.id.spoke).setVisibility(
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? View.GONE : View.VISIBLE
            );
        }
    }
}
