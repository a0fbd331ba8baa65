// Stand-in for AppIntro (AndroidX build), which no registry here serves in a form this code
// compiles against; only the members this app calls.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/** Pages through the added slides with Skip, Next and Done buttons in a bottom bar. */
public class AppIntro2 extends AppCompatActivity {

  private final List<Fragment> slides = new ArrayList<>();
  private ViewPager pager;
  private View skip, next, done;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.appintro2);
    pager = findViewById(R.id.view_pager);
    skip = findViewById(R.id.skip);
    next = findViewById(R.id.next);
    done = findViewById(R.id.done);
    pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
        FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
      @Override
      public int getCount() {
        return slides.size();
      }

      @Override
      public Fragment getItem(int position) {
        return slides.get(position);
      }
    });
    pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        updateButtons();
      }
    });
    skip.setOnClickListener(v -> onSkipPressed(currentSlide()));
    next.setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() + 1));
    done.setOnClickListener(v -> onDonePressed(currentSlide()));
    updateButtons();
  }

  public void addSlide(Fragment fragment) {
    slides.add(fragment);
    pager.getAdapter().notifyDataSetChanged();
    updateButtons();
  }

  public void showSkipButton(boolean show) {
    skip.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  public void showStatusBar(boolean show) {
    getWindow().setFlags(show ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  public void onSkipPressed(Fragment currentFragment) {
  }

  public void onDonePressed(Fragment currentFragment) {
  }

  private Fragment currentSlide() {
    return slides.isEmpty() ? null : slides.get(pager.getCurrentItem());
  }

  // Next shows on every slide but the last, where Done takes its place.
  private void updateButtons() {
    boolean last = pager.getCurrentItem() >= slides.size() - 1;
    next.setVisibility(last ? View.GONE : View.VISIBLE);
    done.setVisibility(last ? View.VISIBLE : View.GONE);
  }
}
