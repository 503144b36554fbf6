// Stand-in for the hololo tutorial library's TutorialActivity (not served): a pager of steps with next and prev; next on the last step finishes.
package com.hololo.tutorial.library;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draralin.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends AppCompatActivity {
    private final List<Step> steps = new ArrayList<>();
    private ViewPager pager;
    private StepsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_activity);
        pager = findViewById(R.id.viewPager);
        adapter = new StepsAdapter();
        pager.setAdapter(adapter);
        findViewById(R.id.next).setOnClickListener(view -> {
            if (pager.getCurrentItem() < steps.size() - 1) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            } else {
                finish();
            }
        });
        findViewById(R.id.prev).setOnClickListener(view -> {
            if (pager.getCurrentItem() > 0) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });
    }

    public void addFragment(Step step) {
        steps.add(step);
        adapter.notifyDataSetChanged();
    }

    private final class StepsAdapter extends FragmentStatePagerAdapter {
        StepsAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            StepFragment fragment = new StepFragment();
            Bundle arguments = new Bundle();
            arguments.putSerializable("step", steps.get(position));
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public int getCount() {
            return steps.size();
        }
    }

    /** Shows a step: its picture, title, content and summary on its background colour. */
    public static class StepFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Step step = (Step) getArguments().getSerializable("step");
            LinearLayout page = new LinearLayout(getContext());
            page.setOrientation(LinearLayout.VERTICAL);
            page.setGravity(Gravity.CENTER);
            int padding = Math.round(24 * getResources().getDisplayMetrics().density);
            page.setPadding(padding, padding, padding, padding);
            if (step.backgroundColor != 0) {
                page.setBackgroundColor(step.backgroundColor);
            }
            if (step.drawable != 0) {
                ImageView image = new ImageView(getContext());
                image.setImageResource(step.drawable);
                page.addView(image);
            }
            addText(page, step.title, 24, true);
            addText(page, step.content, 16, false);
            addText(page, step.summary, 14, false);
            return page;
        }

        private void addText(LinearLayout page, String text, int sizeSp, boolean bold) {
            if (text != null) {
                TextView view = new TextView(getContext());
                view.setText(text);
                view.setTextSize(sizeSp);
                view.setGravity(Gravity.CENTER);
                view.setTextColor(0xffffffff);
                if (bold) {
                    view.setTypeface(Typeface.DEFAULT_BOLD);
                }
                page.addView(view);
            }
        }
    }
}
