// Stand-in for AppIntro (AndroidX build), which no registry here serves in a form this code
// compiles against; only the members this app calls.
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/** Slide showing a title, an image and a description on a coloured background. */
public class AppIntroFragment extends Fragment {

  public static AppIntroFragment newInstance(CharSequence title, CharSequence description,
      int imageDrawable, int bgColor) {
    Bundle args = new Bundle();
    args.putCharSequence("title", title);
    args.putCharSequence("desc", description);
    args.putInt("drawable", imageDrawable);
    args.putInt("bg_color", bgColor);
    AppIntroFragment fragment = new AppIntroFragment();
    fragment.setArguments(args);
    return fragment;
  }

  public static AppIntroFragment newInstance(CharSequence title, CharSequence description,
      int imageDrawable, int bgColor, int titleColor, int descColor) {
    AppIntroFragment fragment = newInstance(title, description, imageDrawable, bgColor);
    fragment.requireArguments().putInt("title_color", titleColor);
    fragment.requireArguments().putInt("desc_color", descColor);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Bundle args = requireArguments();
    Context context = requireContext();
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER_HORIZONTAL);
    layout.setBackgroundColor(args.getInt("bg_color"));
    layout.addView(text(args, "title", "title_color"));
    ImageView image = new ImageView(context);
    image.setImageResource(args.getInt("drawable"));
    // The image takes the space left between the two texts.
    layout.addView(image,
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    layout.addView(text(args, "desc", "desc_color"));
    return layout;
  }

  // Text colours apply only when newInstance was given them.
  private TextView text(Bundle args, String key, String colorKey) {
    TextView view = new TextView(requireContext());
    view.setText(args.getCharSequence(key));
    if (args.containsKey(colorKey)) {
      view.setTextColor(args.getInt(colorKey));
    }
    return view;
  }
}
