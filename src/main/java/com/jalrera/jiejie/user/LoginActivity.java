/*
 * Hosts the login flow and offers static helpers that other screens call when they need a
 * signed-in user. showIfNotLogin checks UserManager. When a user is logged in it passes RESULT_OK
 * straight to the caller's onActivityResult; otherwise it may show a toast and start this activity
 * for a result through show, which turns either a Fragment or a Context into one Intent carrying
 * the mode. onCreate marks the result as canceled, then either finishes at once for a user already
 * logged in or places SignInPhoneFragment, whose later steps share the mobile field. finish sets
 * the exit animation and handles the static snackbar.
 */
package com.jalrera.jiejie.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.main.MySnackBar;
import com.jalrera.library.SaveState;
import com.jalrera.library.util.Utility;

public class LoginActivity extends JieJieActivity {
    /**
     * Intent extra key for the mode; onCreate falls back to MODE_SIGN_IN when the extra is absent.
     */
    public static final String KEY_MODE = "MODE";
    public static final int MODE_SIGN_IN = 1;

    @SaveState
    private int mMode;
    /**
     * Static, so it is shared by every instance. Only the MySnackBar overload of showIfNotLogin
     * sets it. finish() dismisses it if the user is still not logged in, and lets it go.
     */
    private static MySnackBar snackbar;

    private boolean mSwitched;

    /**
     * Stores the snackbar in the static field before delegating, so finish() can act on it however
     * the login screen closes.
     */
    public static boolean showIfNotLogin(Fragment fragment, int requestCode, MySnackBar mySnackbar) {
        snackbar = mySnackbar;
        return showIfNotLogin(fragment, requestCode, true);
    }

    public static boolean showIfNotLogin(Fragment fragment, int requestCode) {
        return showIfNotLogin(fragment, requestCode, true);
    }

    public static boolean showIfNotLogin(Fragment fragment, int requestCode, boolean needToast) {
        return showIfNotLoginInternal(fragment, requestCode, needToast);
    }

    public static boolean showIfNotLogin(Context context, int requestCode) {
        return showIfNotLogin(context, requestCode, true);
    }

    public static boolean showIfNotLogin(Context context, int requestCode, boolean needToast) {
        return showIfNotLoginInternal(context, requestCode, needToast);
    }

    /**
     * param is either a Fragment or a Context. The Fragment path yields no Activity, and a Context
     * path only acts when Utility.getActivity resolves an Activity from it. Returns true only when
     * a user is already logged in. In that case no screen opens, and the caller's onActivityResult
     * receives requestCode with RESULT_OK, so one handler serves both outcomes.
     */
    private static boolean showIfNotLoginInternal(Object param, int requestCode, boolean needToast) {
        Fragment fragment = null;
        if (param instanceof Fragment) {
            fragment = (Fragment) param;
        }
        Activity activity = null;
        if (param instanceof Context) {
            activity = Utility.getActivity((Context) param);
        }
        Context context = fragment != null ? fragment.getContext() : (Context) param;
        boolean ret;
        if (UserManager.hasLogin()) {
            // Already logged in: report the result straight back to the caller
            if (fragment != null) {
                fragment.onActivityResult(requestCode, Activity.RESULT_OK, null);
            } else if (activity != null) {
                // Activity.onActivityResult is protected and cannot be called directly from here,
                // so it is called by reflection using its name and parameter types.
                Utility.invokeMethod(activity, "onActivityResult",
                        new Class[]{int.class, int.class, Intent.class},
                        new Object[]{requestCode, Activity.RESULT_OK, null}, null);
            }
            ret = true;
        } else {
            if (needToast) {
                Toast.makeText(context, R.string.not_login_now, Toast.LENGTH_SHORT).show();
            }

            if (fragment != null) {
                show(fragment, LoginActivity.MODE_SIGN_IN, requestCode);
            } else if (activity != null) {
                show(context, LoginActivity.MODE_SIGN_IN, requestCode);
            }
            ret = false;
        }
        return ret;
    }

    /**
     * Passes -1, the value that makes showInternal call startActivity with no result expected.
     */
    public static void show(Fragment fragment, int mode) {
        show(fragment, mode, -1);
    }

    public static void show(Fragment fragment, int mode, int requestCode) {
        showInternal(fragment, mode, requestCode);
    }

    public static void show(Context context, int mode) {
        show(context, mode, -1);
    }

    public static void show(Context context, int mode, int requestCode) {
        showInternal(context, mode, requestCode);
    }

    private static void showInternal(Object param, int mode, int requestCode) {
        Fragment fragment = null;
        if (param instanceof Fragment) {
            fragment = (Fragment) param;
        }
        Activity activity = null;
        if (param instanceof Context) {
            activity = Utility.getActivity((Context) param);
        }
        Context context = fragment != null ? fragment.getContext() : (Context) param;
        Intent it = new Intent(context, LoginActivity.class);
        it.putExtra(KEY_MODE, mode);

        // Request codes are limited to the lower 16 bits
        if (fragment != null) {
            // Example: requestCode 0x10005 is sent as 0x0005. A value of -1 skips masking and
            // starts the activity without a result.
            if (requestCode != -1) {
                fragment.startActivityForResult(it, requestCode & 0xFFFF);
            } else {
                fragment.startActivity(it);
            }
        } else if (activity != null) {
            if (requestCode != -1) {
                activity.startActivityForResult(it, requestCode & 0xFFFF);
            } else {
                activity.startActivity(it);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.push_bottom_in, R.anim.slide_none);
        setContentView(R.layout.activity_login);

        // Set first, so leaving by back, or finishing without a later setResult(RESULT_OK),
        // reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);

        // On recreation the fragment manager restores the current fragment, so a new one is placed
        // only on first creation.
        if (savedInstanceState == null) {
            int mode = getIntent().getIntExtra(KEY_MODE, MODE_SIGN_IN);
            // A sign-in request for a user who is already logged in ends immediately with
            // RESULT_OK instead of showing the form.
            if (mode == MODE_SIGN_IN && UserManager.hasLogin()) {
                Toast.makeText(this, R.string.has_login, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            } else {
                showSignIn();
            }
        }
    }

    @Override
    public void finish() {
        // overridePendingTransition has to follow finish() so that it applies to the closing
        // transition.
        super.finish();
        if (snackbar != null) {
            if (snackbar.mSnackbar.isShown() && !UserManager.hasLogin()) {
                snackbar.dismiss();
            }
            // Cleared in every case, so the static field does not keep a snackbar from an earlier
            // screen alive.
            snackbar = null;
        }
        overridePendingTransition(R.anim.slide_none, R.anim.push_bottom_out);
    }

    /**
     * Phone number passed between steps: SignInPhoneFragment sets it, and SignInFragment and
     * SignUpFragment read it on their first creation.
     */
    public String mobile;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    private void showSignIn() {
        Fragment fragment = Fragment.instantiate(this, SignInPhoneFragment.class.getName());
        switchFragment(fragment);
    }

    private void switchFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replaces without a back stack entry, so the first step is the root and back leaves the
        // activity.
        fragmentTransaction.replace(R.id.content_view, fragment);
        // commitAllowingStateLoss lets the commit go through even after state has been saved,
        // though the transaction may then not be restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

}
