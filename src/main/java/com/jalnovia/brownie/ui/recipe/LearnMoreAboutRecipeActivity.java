/*
 * Full-screen explanation of advanced mode, opened from the recipe header's info icon.
 * getStartIntent packs a font color, a background color and a light-theme flag as extras; onCreate
 * requires them, resolves the colors, and themes the background, title bar, close icon, texts and
 * image. The close button goes back and finishes the screen.
 */
package com.jalnovia.brownie.ui.recipe;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;

public class LearnMoreAboutRecipeActivity extends BrownieActivity {

    /**
     * fontColor and backgroundColor must be color resource ids, not color values, because onCreate
     * passes them through ContextCompat.getColor.
     */
    public static Intent getStartIntent(Context context, int fontColor, int backgroundColor, boolean isLightTheme) {
        Intent intent = new Intent(context, LearnMoreAboutRecipeActivity.class);
        intent.putExtra("buttonFontColor", fontColor);
        intent.putExtra("buttonBackgroundColor", backgroundColor);
        intent.putExtra("buttonTheme", isLightTheme);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showTitleBar = true;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.learnmore_recipe_activity);

        int backgroundColor;
        int fontColor;
        boolean isLightTheme;
        Bundle extras = getIntent().getExtras();
        // Missing extras mean the activity was started without getStartIntent; it fails at once
        // instead of drawing with unknown colors.
        if (extras != null) {
            // An absent key reads as 0, and ContextCompat.getColor throws
            // Resources.NotFoundException for that id.
            backgroundColor = ContextCompat.getColor(getApplicationContext(), extras.getInt("buttonBackgroundColor"));
            fontColor = ContextCompat.getColor(getApplicationContext(), extras.getInt("buttonFontColor"));
            isLightTheme = extras.getBoolean("buttonTheme");
        } else {
            throw new RuntimeException("Additional information about the button not passed");
        }

        findViewById(R.id.learn_more_recipe_parent).setBackgroundColor(backgroundColor);
        titleBar.setBackgroundColor(backgroundColor);
        // The light theme gets the dark close icon; both variants share the same click listener.
        if (isLightTheme) {
            titleBar.setLeftResource(R.drawable.close_icon_dark, onLeftResourceClick);
        } else {
            titleBar.setLeftResource(R.drawable.close_icon, onLeftResourceClick);
        }
        ImageView mAdvModeImage = (ImageView) findViewById(R.id.adv_mode_image);
        TextView mAdvModeHeaderTxt = (TextView) findViewById(R.id.adv_mode_header_text);
        TextView mAdvModeDescTxt = (TextView) findViewById(R.id.adv_mode_text);

        mAdvModeHeaderTxt.setTextColor(fontColor);
        mAdvModeDescTxt.setTextColor(fontColor);
        // The description string is parsed as HTML, so tags in it become formatting rather than
        // visible text.
        mAdvModeDescTxt.setText(getSpannedText(getString(R.string.advanced_mode_desc)));
        if (isLightTheme) {
            mAdvModeImage.setImageResource(R.drawable.adv_mode_desc_info_dark);
        } else {
            mAdvModeImage.setImageResource(R.drawable.adv_mode_desc_info);
        }
    }

    /**
     * Field initializers run before onCreate, so this listener already exists when the title bar
     * receives it.
     */
    protected View.OnClickListener onLeftResourceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
            finish();
        }
    };

    @SuppressWarnings("deprecation")
    private Spanned getSpannedText(String Text) {
        // API 24 and above use the flags overload in legacy mode; older versions fall back to the
        // single-argument form.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(Text, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(Text);
    }
}
