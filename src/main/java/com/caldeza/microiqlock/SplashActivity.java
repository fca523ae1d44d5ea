/*
 * Launch screen that prepares session and language state before handing off to MainActivity.
 * onCreate copies the saved user and pass into tempuser and temppass when userpasschecked is set,
 * or blanks them, and marks appstarting. It then applies the stored locale, or a fallback based on
 * the device, before inflating the layout. Next it starts the welcome and logo animations and
 * posts a delayed task that starts MainActivity and finishes this activity. The delay comes from
 * splashMillis, which SettingsActivity writes.
 */
package com.caldeza.microiqlock;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.Locale;

@SuppressWarnings("ALL")
public class SplashActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        TinyDB userpassMemory = new TinyDB(getBaseContext());
        TinyDB appStartMemory = new TinyDB(getBaseContext());

        //Activare Locale
        // Initialize  Language Configuration
        Configuration conf = getBaseContext().getResources().getConfiguration();
        Locale locale;

        // Both TinyDB objects read the same default preferences. The temporary credentials are
        // rewritten on every launch: copied from the saved values when userpasschecked is true,
        // and emptied otherwise, including when the key is missing.
        if (userpassMemory.getBoolean("userpasschecked")) {
            userpassMemory.putString("tempuser", userpassMemory.getString("user"));
            userpassMemory.putString("temppass", userpassMemory.getString("pass"));
        }
        else {
            userpassMemory.putString("tempuser", "");
            userpassMemory.putString("temppass", "");
        }

        appStartMemory.putBoolean("appstarting", true);

        // An empty or unrecognized stored code falls back to the device language. Only en, es and
        // fr are taken from the device and anything else becomes English; for example, device de
        // gives en, while a stored ro gives ro.
        switch (appStartMemory.getString("locale")){
            case "en":
                locale = new Locale("en");
                break;
            case "es":
                locale = new Locale("es");
                break;
            case "fr":
                locale = new Locale("fr");
                break;
            case "ro":
                locale = new Locale("ro");
                break;
            default:
                switch (Locale.getDefault().getLanguage().substring(0,2)) {
                    case "en":
                        locale = new Locale("en");
                        break;
                    case "es":
                        locale = new Locale("es");
                        break;
                    case "fr":
                        locale = new Locale("fr");
                        break;
                    default:
                        locale = new Locale("en");

                }
                break;
        }
        // The configuration is changed before setContentView, so the splash layout inflates with
        // the chosen language's resources.
        if (!conf.locale.equals(locale)) {
            conf.locale = locale;
            conf.setLocale(locale);
            getBaseContext().createConfigurationContext(conf);
            getBaseContext().getResources().updateConfiguration(conf, null);
        }


        /////////////////////////////////////////////////////////////////////////////////////////////

        setContentView(R.layout.activity_splash);
        setAnimation();


        int SPLASH_TIME_OUT;

        TinyDB splashMemory = new TinyDB(getBaseContext());
        // A missing key reads as 0 and gives the 5000 ms splash. Any nonzero value, such as the
        // 5000 stored when the Settings switch is off, gives 0 and moves on at once.
        if (splashMemory.getInt("splashMillis") == 0) { //DefaultValue
            SPLASH_TIME_OUT = 5000;
        }
        else {
            SPLASH_TIME_OUT = 0;
        }

        // Hides the navigation bar while the splash shows.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        //splash image change
        KenBurnsView kenBurns = findViewById(R.id.ken_burns_images);

        kenBurns.setImageResource(R.drawable.splash_background);


        // The Handler is created on the main thread, so the posted Runnable runs there after
        // SPLASH_TIME_OUT ms.
        new Handler().postDelayed(new Runnable() {

            /*
             * Showing splash screen with a timer. This will be useful when you
             * want to show case your app logo / company
             */

            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start your app main activity
                Intent i = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(i);

                // close this activity
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

    private void setAnimation() {

        //Welcome text animation

        View textViewWelcomeText = findViewById(R.id.welcome_text);

        // The welcome text shrinks from five times its size to normal while fading in, with all
        // three animators running together for 1200 ms after a 500 ms delay.
        ObjectAnimator scaleAnimX = ObjectAnimator.ofFloat(textViewWelcomeText, "scaleX", 5.f, 1.0f);
        scaleAnimX.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleAnimX.setDuration(1200);

        ObjectAnimator scaleAnimY = ObjectAnimator.ofFloat(textViewWelcomeText, "scaleY", 5.f, 1.0f);
        scaleAnimY.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleAnimY.setDuration(1200);

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(textViewWelcomeText, "alpha", 0.f, 1.0f);
        alphaAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        alphaAnim.setDuration(1200);


        AnimatorSet scaleAnim = new AnimatorSet();
        scaleAnim.play(scaleAnimX).with(scaleAnimY).with(alphaAnim);
        scaleAnim.setStartDelay(500);
        scaleAnim.start();

        // //logo slide-in animation
        findViewById(R.id.imagelogo).setAlpha(1.0f);

        // The logo is made fully opaque before its slide-in from the translate_top_to_center
        // animation starts.
        @SuppressLint("ResourceType") Animation animTranslate1 = AnimationUtils.loadAnimation(this, R.anim.translate_top_to_center);
        findViewById(R.id.imagelogo).startAnimation(animTranslate1);
    }
}
