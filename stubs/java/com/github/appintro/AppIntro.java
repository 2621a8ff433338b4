// Stand-in for AppIntro 6 (com.github.appintro), which no registry here serves: only the members this app calls.
package com.github.appintro;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

public abstract class AppIntro extends AppCompatActivity {

    private final ArrayList<Fragment> slides = new ArrayList<>();
    private ViewPager2 pager;
    private Button nextButton;
    private FragmentStateAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                return slides.get(position);
            }

            @Override
            public int getItemCount() {
                return slides.size();
            }
        };
        pager = new ViewPager2(this);
        pager.setAdapter(adapter);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                nextButton.setText(position == slides.size() - 1 ? "Selesai" : "Lanjut");
            }
        });
        Button skipButton = new Button(this);
        skipButton.setText("Lewati");
        skipButton.setOnClickListener(v -> onSkipPressed(currentSlide()));
        nextButton = new Button(this);
        nextButton.setOnClickListener(this::onNextClick);
        LinearLayout bar = new LinearLayout(this);
        bar.addView(skipButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(nextButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private Fragment currentSlide() {
        return slides.isEmpty() ? null : slides.get(pager.getCurrentItem());
    }

    private void onNextClick(View view) {
        if (pager.getCurrentItem() < slides.size() - 1) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else {
            onDonePressed(currentSlide());
        }
    }

    protected void addSlide(Fragment fragment) {
        slides.add(fragment);
        adapter.notifyItemInserted(slides.size() - 1);
        nextButton.setText(pager.getCurrentItem() == slides.size() - 1 ? "Selesai" : "Lanjut");
    }

    protected void showStatusBar(boolean show) {
        if (show) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    protected void onSkipPressed(Fragment currentFragment) {
    }

    protected void onDonePressed(Fragment currentFragment) {
    }
}
