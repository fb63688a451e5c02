package com.melvivan.flameboss;

import android.app.Activity;
import android.content.Intent;

public class themeUtils {
    public static final int FLAMEBOSS = 1;
    public static final int BGE = 2;

    // currently selected theme
    private static int cTheme;

    /* Set the theme of the Activity, and restart it by creating a new Activity of the same type.
     */
    public static void changeToTheme(MainActivity activity, int theme)
    {
        cTheme = theme;
        activity.finish();

        activity.startActivity(new Intent(activity, activity.getClass()));
    }

    /** Set the theme of the activity, according to the configuration. */
    public static void onActivityCreateSetTheme(Activity activity, boolean firstRun)
    {
        switch (cTheme)
        {
            case FLAMEBOSS:
                if(firstRun) {
                        activity.setTheme(R.style.MainTheme);
                        FbUI.BGEskin = false;
                } else
                        activity.setTheme(R.style.AppTheme);
                break;
            case BGE:
                if(firstRun) {
                        activity.setTheme(R.style.BGEMainTheme);
                        FbUI.BGEskin = true;
                } else
                        activity.setTheme(R.style.BGEAppTheme);
                break;
            default:
                // no theme chosen yet: follow the current skin
                if(firstRun) {
                        if (FbUI.BGEskin) {
                                activity.setTheme(R.style.BGEMainTheme);
                                cTheme = BGE;
                        } else {
                                activity.setTheme(R.style.MainTheme);
                                cTheme = FLAMEBOSS;
                        }
                }
                break;
        }
    }
 }
